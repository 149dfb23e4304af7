/* Stand-in for Minecraft's TextureAtlas (cannot be had here): many images in one texture; each sprite asked for gets the next cell of a 64 x 64 grid. */
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;

public class TextureAtlas extends AbstractTexture {
    public static final Identifier LOCATION_BLOCKS = Identifier.withDefaultNamespace("textures/atlas/blocks.png");
    private static final int CELLS = 64;

    private final Map<Identifier, TextureAtlasSprite> sprites = new HashMap<>();

    public TextureAtlas(Identifier location) { super(location.toString()); }

    public TextureAtlasSprite getSprite(Identifier name) {
        return sprites.computeIfAbsent(name, n -> {
            int cell = sprites.size();
            if (cell >= CELLS * CELLS) throw new IllegalStateException("atlas is full");
            float size = 1f / CELLS;
            float u = cell % CELLS * size, v = cell / CELLS * size;
            return new TextureAtlasSprite(n, u, v, u + size, v + size);
        });
    }
}
