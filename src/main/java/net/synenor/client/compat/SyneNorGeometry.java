/*
 * Batches procedural meshes for one frame. Callers set static render state (blend mode, depth,
 * culling, texture, color and the bluered/dominion shader flags), build meshes with begin and
 * queue them with draw, which snapshots that state into a Key. Each distinct Key maps to one
 * cached pipeline, and initialize prebuilds and registers the common ones. flush copies all queued
 * vertex data into a single GPU buffer, draws each mesh in its own render pass on the main target
 * in queue order, then reset closes the meshes and clears the arena. deferFlush and flushDeferred
 * store a view matrix so the flush can run later.
 */
package net.synenor.client.compat;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.BlendFactor;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.UniformType;
import com.mojang.renderpearl.api.vertex.VertexFormat;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.Consumer;

import net.synenor.client.AtomicPostFx;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.system.MemoryUtil;

/** Frame-batched geometry: meshes are queued with the current render state and drawn together on flush. */
public final class SyneNorGeometry {
    /**
     * Equality of this record drives the pipeline cache, so any new piece of render state must
     * become a field here or draws that differ in it would share one pipeline.
     */
    private record Key(PrimitiveTopology topology, boolean texture, boolean blend, int func,
                       boolean depth, boolean writeDepth, boolean cull, boolean colorWrite,
                       boolean bluered, boolean dominion) {}
    /**
     * color is a private copy taken at queue time; texture is only read when key.texture is set.
     */
    private record Draw(MeshData mesh, Key key, Identifier texture, Vector4f color) {}

    /**
     * 2 << 20 is 2,097,152 bytes; every BufferBuilder from begin writes here, and the arena is
     * cleared only in reset, after the queued meshes are closed.
     */
    private static final ByteBufferBuilder ARENA = new ByteBufferBuilder(2 << 20);
    private static final List<Draw> PENDING = new ArrayList<>();
    /**
     * Pipelines are never removed; the map size also numbers each pipeline's location.
     */
    private static final Map<Key, RenderPipeline> PIPELINES = new HashMap<>();
    /**
     * These flags persist across flushes; reset does not restore them.
     */
    private static boolean blend;
    private static boolean depth = true;
    /** Blend function selector: 0 translucent, 1 additive, 2 shade, 3 invert. */
    private static int func;
    private static boolean writeDepth = true, cull = true, texture, colorWrite = true, bluered, dominion;
    private static Identifier textureId;
    private static Vector4f color = new Vector4f(1F, 1F, 1F, 1F);
    /** View matrix captured by deferFlush and used by flushDeferred. */
    private static Matrix4f deferredView;

    /**
     * The returned builder shares ARENA, so its mesh stays backed by arena memory until reset.
     */
    public static BufferBuilder begin(PrimitiveTopology topology, VertexFormat format) { return new BufferBuilder(ARENA, topology, format); }

    public static void enableBlend() { blend = true; }
    public static void disableBlend() { blend = false; }
    public static void defaultBlendFunc() { func = 0; }
    public static void additiveBlend() { func = 1; }

    /** Shading blend: the scene color is scaled by one minus the source color. */
    public static void shadeBlend() { func = 2; }

    /** Inverting blend: src * (1 - dst) + dst * (1 - src); a white source inverts the scene color. */
    public static void invertBlend() { func = 3; }
    public static void colorWrite(boolean bool) { colorWrite = bool; }
    /**
     * Case 1 gives src*alpha + dst, case 2 gives dst*(1 - src), and any other value, including 0,
     * falls back to translucent.
     */
    private static BlendFunction blendFunction(int value) {
        return switch (value) {
            case 1 -> new BlendFunction(BlendFactor.SRC_ALPHA, BlendFactor.ONE);
            case 2 -> new BlendFunction(BlendFactor.ZERO, BlendFactor.ONE_MINUS_SRC_COLOR);
            case 3 -> new BlendFunction(BlendFactor.ONE_MINUS_DST_COLOR, BlendFactor.ONE_MINUS_SRC_COLOR);
            default -> BlendFunction.TRANSLUCENT;
        };
    }
    public static void enableDepthTest() { depth = true; }
    public static void disableDepthTest() { depth = false; }
    public static void depthMask(boolean bool) { writeDepth = bool; }
    public static void enableCull() { cull = true; }
    public static void disableCull() { cull = false; }
    public static void colored() { texture = false; }
    public static void textured() { texture = true; }
    /**
     * Only sampler 0 exists; the id is stored and resolved to a texture at flush time.
     */
    public static void setShaderTexture(int sampler, Identifier id) {
        if (sampler != 0) throw new IllegalArgumentException("God Wand geometry has one texture sampler");
        textureId = id;
    }
    public static void setShaderColor(float red, float green, float blue, float alpha) { color = new Vector4f(red, green, blue, alpha); }

    /** Selects the synenor_bluered shader for following draws. */
    public static void bluered(boolean bool) { bluered = bool; }

    /** Selects the synenor_dominion shader for following draws. */
    public static void dominion(boolean bool) { dominion = bool; }

    private static RenderPipeline pipeline(Key key) {
        // The location is numbered before insertion, so the first pipeline built is geometry/0,
        // the next geometry/1, and so on.
        return PIPELINES.computeIfAbsent(key, k -> {
            var layout = BindGroupLayout.builder()
                    .withUniform("DynamicTransforms", UniformType.UNIFORM_BUFFER)
                    .withUniform("Projection", UniformType.UNIFORM_BUFFER);
            // The bind group layout must list exactly the uniforms flush binds for this key,
            // including Globals for the two custom shaders.
            if (k.texture) layout.withUniform("Sampler0", UniformType.COMBINED_IMAGE_SAMPLER);
            if (k.bluered || k.dominion) layout.withUniform("Globals", UniformType.UNIFORM_BUFFER);
            // dominion wins over bluered, which wins over plain textured or colored shaders.
            String program = k.dominion ? "core/synenor_dominion"
                    : k.bluered ? "core/synenor_bluered"
                    : k.texture ? "core/position_tex_color" : "core/position_color";
            // The dominion shader takes UV coordinates even when texture is off, so its meshes
            // must be built with POSITION_TEX_COLOR.
            boolean uv = k.texture || k.dominion;
            var builder = RenderPipeline.builder()
                    .withLocation(Identifier.fromNamespaceAndPath("synenor", "geometry/" + PIPELINES.size()))
                    .withVertexShader(program).withFragmentShader(program)
                    .withBindGroupLayout(layout.build())
                    .withVertexBinding(0, uv
                            ? DefaultVertexFormat.POSITION_TEX_COLOR
                            : DefaultVertexFormat.POSITION_COLOR)
                    .withPrimitiveTopology(k.topology)
                    .withCull(k.cull)
                    .withColorTargetState(new ColorTargetState(k.blend
                            ? Optional.of(blendFunction(k.func))
                            : Optional.empty(),
                            ColorTargetState.DEFAULT.format(), k.colorWrite ? 0b1111 : 0))
                    .withDepthStencilState(new DepthStencilState(k.depth
                            ? CompareOp.GREATER_THAN_OR_EQUAL : CompareOp.ALWAYS_PASS, k.writeDepth));
            return builder.build();
        });
    }

    public static void initialize() { initialize(RenderPipelines::register); }

    /** Builds the known state combinations up front and hands each pipeline to the register callback. */
    public static void initialize(Consumer<RenderPipeline> register) {
        // The loop index is not the blend selector: 0 means no blending, 1 means blended with func
        // 0 (translucent) and 2 means blended with func 1 (additive).
        for (var topology : new PrimitiveTopology[]{PrimitiveTopology.QUADS, PrimitiveTopology.TRIANGLES,
                PrimitiveTopology.TRIANGLE_STRIP, PrimitiveTopology.TRIANGLE_FAN}) {
            for (int func = 0; func < 3; func++)
                for (boolean writing : new boolean[]{false, true}) {
            pipeline(new Key(topology, false, func != 0, func == 2 ? 1 : 0, true, writing,
                    false, true, false, false));
                }
        }
        // Textured quads get the same three blend cases, with and without depth writes.
        for (int func = 0; func < 3; func++)
            for (boolean writing : new boolean[]{false, true}) {
                pipeline(new Key(PrimitiveTopology.QUADS, true, func != 0, func == 2 ? 1 : 0, true, writing,
                        false, true, false, false));
            }
        // Textured blended quads with all four blend functions, each with the depth test and depth
        // writes on or off.
        for (int func = 0; func < 4; func++) {
            for (boolean tested : new boolean[]{false, true}) {
                for (boolean writing : new boolean[]{false, true}) {
                    pipeline(new Key(PrimitiveTopology.QUADS, true, true, func, tested, writing,
                            false, true, false, false));
                }
            }
        }
        // Textured translucent quads that write depth but no color.
        pipeline(new Key(PrimitiveTopology.QUADS, true, true, 0, true, true,
                false, false, false, false));
        // bluered variants: textured, translucent or additive, with no depth writes.
        for (int func = 0; func < 2; func++)
            for (boolean tested : new boolean[]{false, true}) {
        pipeline(new Key(PrimitiveTopology.QUADS, true, true, func, tested, false,
                false, true, true, false));
            }
        // dominion variants: untextured, translucent or additive, with no depth writes.
        for (int func = 0; func < 2; func++)
            for (boolean tested : new boolean[]{false, true}) {
        pipeline(new Key(PrimitiveTopology.QUADS, false, true, func, tested, false,
                false, true, false, true));
            }
        // Every cached pipeline is registered, including any created before this call; keys
        // outside these sets (culling on, for example) are built on first use in flush and are
        // never passed to register.
        PIPELINES.values().forEach(register);
    }

    public static void draw(MeshData mesh) {
        if (mesh == null) return;
        // During the shadow pass nothing is queued.
        if (AtomicPostFx.inShadowPass()) {
            // Skipped meshes still own native memory and have to be closed.
            mesh.close();
            return;
        }
        // Topology comes from the mesh itself, and all other fields come from the current state,
        // so state changes after this call do not affect the queued draw.
        Key key = new Key(mesh.drawState().primitiveTopology(), texture, blend, func,
                depth, writeDepth, cull, colorWrite, bluered, dominion);
        PENDING.add(new Draw(mesh, key, textureId, new Vector4f(color)));
    }

    /**
     * Meshes are closed before the arena is cleared, since they may still refer to arena memory.
     */
    public static void reset() {
        for (Draw draw : PENDING) draw.mesh.close();
        PENDING.clear();
        ARENA.clear();
        deferredView = null;
    }

    /** Records the view matrix so the pending geometry can be drawn later by flushDeferred. */
    public static void deferFlush() {
        // A copy is kept so later changes to the model-view matrix do not alter the deferred
        // flush.
        deferredView = new Matrix4f(RenderSystem.getModelViewMatrixCopy());
    }
    public static void deferFlush(Matrix4fc view) { deferredView = new Matrix4f(view); }
    public static void flushDeferred() {
        if (deferredView == null) return;
        // The field is cleared before flushing, so a second call without a new deferFlush does
        // nothing.
        Matrix4f view = deferredView;
        deferredView = null;
        flush(view);
    }

    public static void flush() { flush(RenderSystem.getModelViewMatrixCopy()); }

    public static void flush(Matrix4fc modelView) {
        if (PENDING.isEmpty()) return;
        Minecraft client = Minecraft.getInstance();
        var target = client.gameRenderer.mainRenderTarget();
        var device = RenderSystem.getDevice();
        // Size of the combined upload; it assumes each mesh's remaining bytes equal vertexCount *
        // vertexSize, which the slicing below relies on.
        int bytes = PENDING.stream().mapToInt(p -> p.mesh.vertexBuffer().remaining()).sum();
        ByteBuffer upload = MemoryUtil.memAlloc(bytes);
        GpuBuffer buffer = null;
        try {
            // Textures are looked up before anything is uploaded, so a textured draw with no
            // texture id throws here; the finally block still frees memory and discards the queue.
            AbstractTexture[] textures = new AbstractTexture[PENDING.size()];
            for (int i = 0; i < PENDING.size(); i++) {
                Draw draw = PENDING.get(i);
                if (draw.key.texture) textures[i] = client.getTextureManager().getTexture(Objects.requireNonNull(draw.texture));
            }
            // Each put advances the source buffer's position, and flip then sets the limit to the
            // total bytes written.
            for (Draw draw : PENDING) upload.put(draw.mesh.vertexBuffer());
            upload.flip();
            buffer = device.createBuffer(() -> "God Wand frame geometry", 32, upload);
            var encoder = device.createCommandEncoder();
            // Running byte offset of the current mesh: if the first mesh has 4 vertices of 16
            // bytes, its size is 64 and the second slice starts at offset 64.
            long offset = 0L;
            for (int i = 0; i < PENDING.size(); i++) {
                Draw draw = PENDING.get(i);
                MeshData.DrawState state = draw.mesh.drawState();
                int size = state.vertexCount() * state.format().getVertexSize();
                // A shared sequential index buffer for the topology, grown to at least indexCount,
                // supplies indices since meshes carry none of their own.
                RenderSystem.AutoStorageIndexBuffer indices =
                        RenderSystem.getSequentialBuffer(state.primitiveTopology());
                GpuBuffer index = indices.getBuffer(state.indexCount());
                // Each draw gets its own transform entry with the flush's view matrix and the
                // color captured at draw time.
                GpuBufferSlice dynamic = RenderSystem.getDynamicUniforms().writeTransform(
                        new Matrix4f(modelView), draw.color, new Vector3f(), new Matrix4f());
                // One pass per draw, with no clear of color or depth, so earlier contents of the
                // main target are kept.
                try (RenderPass pass = encoder.createRenderPass(() -> "God Wand procedural geometry",
                        target.getColorTextureView(), Optional.empty(),
                        target.getDepthTextureView(), OptionalDouble.empty())) {
                    // Keys that initialize did not prebuild are created and cached here on first
                    // use.
                    pass.setPipeline(RenderSystem.getCompiledPipeline(pipeline(draw.key)));
                    pass.setUniform("Projection", RenderSystem.getProjectionMatrixBuffer());
                    pass.setUniform("DynamicTransforms", dynamic);
                    if (draw.key.bluered || draw.key.dominion) pass.setUniform("Globals", RenderSystem.getGlobalSettingsUniform());
                    if (draw.key.texture) {
                        AbstractTexture sampled = textures[i];
                        pass.setUniform("Sampler0", sampled.getTextureView(), sampled.getSampler());
                    }
                    pass.setVertexBuffer(0, buffer.slice(offset, size));
                    pass.setIndexBuffer(index, indices.type());
                    pass.drawIndexed(state.indexCount(), 1, 0, 0, 0);
                }
                // Advances past this mesh's vertices so the next slice lines up with the next
                // buffer copied in the upload loop.
                offset += size;
            }
            // All passes are submitted together after recording.
            encoder.submit();
        } finally {
            if (buffer != null) {
                GpuBuffer submitted = buffer;
                // The buffer is closed only after the GPU fence, because the submitted commands
                // still read from it.
                RenderSystem.queueFencedTask(submitted::close);
            }
            MemoryUtil.memFree(upload);
            // Runs even when an exception is thrown, so a failed flush drops all queued draws
            // instead of drawing them again.
            reset();
        }
    }
}
