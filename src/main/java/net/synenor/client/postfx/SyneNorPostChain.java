/*
 * Loads a post-processing graph from a JSON resource, sizes its targets to the current frame, and
 * runs it each frame with uniforms supplied from code. resize must succeed before process: it
 * reads and patches the definition, builds the PostChain, and swaps each pass's SyneNorConfig
 * buffer for a fresh one. process packs every such block from the values map, falling back to the
 * JSON defaults, uploads them, and runs the chain into the main render target.
 */
package net.synenor.client.postfx;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.resource.CrossFrameResourcePool;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.serialization.JsonOps;

import java.io.BufferedReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.synenor.client.SyneNorPostFxManager;
import net.synenor.config.SyneNorConfig;
import net.synenor.mixin.PostEffectProcessorAccessor;
import net.synenor.mixin.PostPassUniformsAccessor;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.PostChainConfig;
import net.minecraft.client.renderer.PostPass;
import net.minecraft.client.renderer.Projection;
import net.minecraft.client.renderer.ProjectionMatrixBuffer;
import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;
import org.lwjgl.system.MemoryStack;

/** One uploaded Mojang post graph with God Wand's own small uniform bindings. */
public final class SyneNorPostChain implements AutoCloseable {
    private final Identifier id;
    private final CrossFrameResourcePool pool = new CrossFrameResourcePool(2);
    private final Projection projection = new Projection();
    private final ProjectionMatrixBuffer projectionBuffer = new ProjectionMatrixBuffer("God Wand post projection");
    private final Map<String, float[]> values = new HashMap<>();
    private PostChain chain;
    private JsonObject definition;
    private int width, height, downsample;

    public SyneNorPostChain(String id) { this.id = Identifier.withDefaultNamespace(id); }
    /**
     * The varargs array is stored as given, so later changes to a caller's array show up in the
     * next upload. Values persist until replaced.
     */
    public void setUniform(String name, float... values) { this.values.put(name, values); }
    /**
     * The 16 floats are stored in JOML's column-major order, and Matrix4f.set(float[]) in process
     * reads them back the same way.
     */
    public void setUniform(String name, Matrix4f value) { values.put(name, value.get(new float[16])); }

    public void resize(int width, int height) throws Exception {
        int downsample = SyneNorConfig.CLIENT.bloomDownsample;
        // Rebuilds when the frame size or the configured downsample changes, or when no chain
        // exists, which includes a previous attempt that threw.
        if (chain != null && this.width == width && this.height == height && this.downsample == downsample) return;
        if (chain != null) { chain.close(); chain = null; }
        pool.clear();
        Minecraft minecraft = Minecraft.getInstance();
        // The definition is read from post_effect/<path>.json in the default namespace on every
        // rebuild.
        try (BufferedReader reader = minecraft.getResourceManager()
                .openAsReader(this.id.withPath("post_effect/" + this.id.getPath() + ".json"))) {
            definition = JsonParser.parseReader(reader).getAsJsonObject();
        }
        // Bloom targets ("emit"/"blur") get the bloom size, "half" targets half the frame size.
        for (var target : definition.getAsJsonObject("targets").entrySet()) {
            String name = target.getKey();
            // Names are matched by substring, and emit/blur is tested first, so a name containing
            // both blur and half gets the bloom size. The half size rounds up: a width of 1921
            // gives 961.
            if (name.contains("emit") || name.contains("blur")) {
                var object = target.getValue().getAsJsonObject();
                object.addProperty("width", SyneNorPostFxManager.bloomDimension(width));
                object.addProperty("height", SyneNorPostFxManager.bloomDimension(height));
            } else if (name.contains("half")) {
                var object = target.getValue().getAsJsonObject();
                object.addProperty("width", Math.max(1, (width + 1) / 2));
                object.addProperty("height", Math.max(1, (height + 1) / 2));
            }
        }
        // getOrThrow makes a malformed definition throw out of resize, which leaves chain null.
        PostChainConfig config = PostChainConfig.CODEC.parse(JsonOps.INSTANCE, definition).getOrThrow();
        projection.setupOrtho(0.1F, 1000.0F, width, height, false);
        chain = PostChain.load(config, minecraft.getTextureManager(), Set.of(PostChain.MAIN_TARGET_ID),
                this.id, projection, projectionBuffer);
        // Replace each pass's SyneNorConfig buffer with a writable one so its values can be
        // uploaded every frame in process().
        for (PostPass pass : ((PostEffectProcessorAccessor) chain).getPasses()) {
            var uniforms = ((PostPassUniformsAccessor) pass).synenor$uniforms();
            GpuBuffer old = uniforms.get("SyneNorConfig");
            if (old != null) {
                GpuBuffer dynamic = RenderSystem.getDevice().createBuffer(
                        () -> "God Wand dynamic post uniforms", 136, old.size());
                uniforms.put("SyneNorConfig", dynamic);
                old.close();
            }
        }
        // The sizes are recorded only after everything succeeds, so the early-return check never
        // matches a half-built chain.
        this.width = width; this.height = height; this.downsample = downsample;
    }

    public void process() {
        // Pass i of the loaded chain is paired with entry i of the JSON passes array, so the two
        // must keep the same order and count.
        List<PostPass> passes = ((PostEffectProcessorAccessor) chain).getPasses();
        JsonArray definitions = definition.getAsJsonArray("passes");
        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        try (MemoryStack stack = MemoryStack.stackPush()) {
            for (int index = 0; index < passes.size(); index++) {
                GpuBuffer buffer = ((PostPassUniformsAccessor) passes.get(index))
                        .synenor$uniforms().get("SyneNorConfig");
                if (buffer == null) continue;
                // The std140 block is sized to the buffer, and its fields are written in the order
                // the pass's JSON lists them.
                Std140Builder builder = Std140Builder.onStack(stack, (int) buffer.size());
                for (JsonElement element : definitions.get(index).getAsJsonObject()
                        .getAsJsonObject("uniforms").getAsJsonArray("SyneNorConfig")) {
                    JsonObject uniform = element.getAsJsonObject();
                    String name = uniform.get("name").getAsString();
                    float[] value = values.get(name);
                    // Without a value from setUniform, the JSON default is used: a single number
                    // becomes a one-element array, and an array is copied element by element.
                    if (value == null) {
                        JsonElement json = uniform.get("value");
                        value = new float[json.isJsonArray() ? json.getAsJsonArray().size() : 1];
                        for (int i = 0; i < value.length; i++) value[i] = json.isJsonArray()
                                ? json.getAsJsonArray().get(i).getAsFloat() : json.getAsFloat();
                    }
                    switch (uniform.get("type").getAsString()) {
                        // A value shorter than its type needs throws an index error.
                        case "float" -> builder.putFloat(value[0]);
                        case "vec2" -> builder.putVec2(value[0], value[1]);
                        case "vec3" -> builder.putVec3(value[0], value[1], value[2]);
                        case "matrix4x4" -> builder.putMat4f(new Matrix4f().set(value));
                        default -> throw new IllegalArgumentException("Unsupported post uniform " + name);
                    }
                }
                encoder.writeToBuffer(buffer.slice(), builder.get());
            }
            // All writes are submitted together, once, before the chain is processed.
            encoder.submit();
        }
        chain.process(Minecraft.getInstance().gameRenderer.mainRenderTarget(), pool);
        pool.endFrame();
    }

    @Override public void close() {
        // The chain is null if resize never ran or failed. The pool and projection buffer exist
        // from construction and are always closed.
        if (chain != null) chain.close();
        pool.close();
        projectionBuffer.close();
    }
}
