/*
 * Wraps one Tesselator draw: begin opens a BufferBuilder in the given mode and vertex format, the
 * vertex overloads add positioned, coloured vertices through a matrix, and draw finishes and
 * uploads the buffer. Calls must run begin, vertex, then draw.
 */
package net.synenor.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import org.joml.Matrix4f;

public final class RenderHelper {
    private RenderHelper(){}

    public static BufferBuilder begin(VertexFormat.Mode mode, VertexFormat format){
        Tesselator tess = Tesselator.m_85913_();
        BufferBuilder bb = tess.m_85915_();
        bb.m_166779_(mode, format);
        return bb;
    }

    public static void draw(BufferBuilder bb){
        BufferBuilder.RenderedBuffer rendered = bb.m_231168_();
        // Uploads only when m_231168_ returns a buffer; a null result is skipped.
        if (rendered != null) BufferUploader.m_231202_(rendered);
    }

    public static void vertex(VertexConsumer vc, Matrix4f mat, float x, float y, float z, int r, int g, int b, int a){
        vc.m_252986_(mat, x, y, z).m_6122_(r,g,b,a).m_5752_();
    }

    public static void vertex(VertexConsumer vc, Matrix4f mat, float x, float y, float z, int color){
        // Reads an ARGB int, e.g. 0x80FF2000 gives a=128, r=255, g=32, b=0.
        int a = (color >>> 24) & 0xFF, r = (color >> 16) & 0xFF, g = (color >> 8) & 0xFF, b = color & 0xFF;
        vertex(vc, mat, x, y, z, r, g, b, a);
    }
}
