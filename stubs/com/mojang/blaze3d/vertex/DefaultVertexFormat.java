/* Stand-in for Mojang's DefaultVertexFormat (cannot be had here): the vertex formats the mod builds meshes in. */
package com.mojang.blaze3d.vertex;

import com.mojang.renderpearl.api.vertex.VertexFormat;
import com.mojang.renderpearl.api.vertex.VertexFormat.Element;

public final class DefaultVertexFormat {
    private DefaultVertexFormat() {}

    public static final VertexFormat POSITION_COLOR = new VertexFormat("position_color", Element.POSITION, Element.COLOR);
    public static final VertexFormat POSITION_TEX_COLOR = new VertexFormat("position_tex_color", Element.POSITION, Element.UV0, Element.COLOR);
}
