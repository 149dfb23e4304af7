/* Stand-in for Minecraft's PostChainConfig (cannot be had here): a post-processing graph as read from its JSON definition: the passes in order, each with its uniform blocks, a block being a list of {"name", "type", ...} entries; the other fields of a definition are not needed by a device that draws nothing. */
package net.minecraft.client.renderer;

import com.mojang.serialization.Codec;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public record PostChainConfig(List<Pass> passes) {
    /** Reads the definition (a JSON object arrives as a CompoundTag); a config is never written back. */
    public static final Codec<PostChainConfig> CODEC = Codec.of(
            config -> { throw new UnsupportedOperationException("post chain definitions are only read"); },
            PostChainConfig::read);

    public record Pass(Map<String, List<Uniform>> uniforms) {}

    public record Uniform(String name, String type) {}

    private static PostChainConfig read(Tag tag) {
        if (!(tag instanceof CompoundTag root)) throw new IllegalArgumentException("post chain definition is not an object");
        List<Pass> passes = new ArrayList<>();
        ListTag list = root.getList("passes").orElseThrow(() -> new IllegalArgumentException("post chain has no passes"));
        for (int i = 0; i < list.size(); i++) {
            if (!(list.get(i) instanceof CompoundTag pass)) throw new IllegalArgumentException("pass " + i + " is not an object");
            Map<String, List<Uniform>> blocks = new LinkedHashMap<>();
            CompoundTag uniforms = pass.getCompoundOrEmpty("uniforms");
            for (String block : uniforms.keySet()) {
                ListTag entries = uniforms.getList(block)
                        .orElseThrow(() -> new IllegalArgumentException("uniform block " + block + " is not a list"));
                List<Uniform> fields = new ArrayList<>();
                for (int j = 0; j < entries.size(); j++) {
                    CompoundTag entry = entries.getCompoundOrEmpty(j);
                    fields.add(new Uniform(
                            entry.getString("name").orElseThrow(() -> new IllegalArgumentException("uniform in " + block + " without a name")),
                            entry.getString("type").orElseThrow(() -> new IllegalArgumentException("uniform in " + block + " without a type"))));
                }
                blocks.put(block, List.copyOf(fields));
            }
            passes.add(new Pass(blocks));
        }
        return new PostChainConfig(List.copyOf(passes));
    }
}
