/* Stand-in for Minecraft's PostPass (cannot be had here): one full-screen pass of a post chain with its uniform buffers by block name. */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.DeviceCounters;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import java.util.Map;

public class PostPass {
    private final String name;
    private final Map<String, GpuBuffer> customUniforms;

    PostPass(String name, Map<String, GpuBuffer> customUniforms) {
        this.name = name;
        this.customUniforms = customUniforms;
    }

    /** One full-screen quad, drawn with the pass's uniform buffers, which must be open. */
    void draw() {
        customUniforms.values().forEach(GpuBuffer::checkOpen);
        DeviceCounters.countDraw(4);
    }

    void close() { customUniforms.values().forEach(GpuBuffer::close); }

    @Override public String toString() { return "PostPass[" + name + "]"; }
}
