/* Stand-in for Mojang's serialization JsonOps (cannot be had here): JSON (gson's tree) as a data format: objects become compound tags, arrays lists, and plain values value tags. */
package com.mojang.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.ValueTag;

public final class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();

    private JsonOps() {}

    @Override public Tag toTag(JsonElement e) {
        if (e.isJsonObject()) {
            CompoundTag c = new CompoundTag();
            for (Map.Entry<String, JsonElement> f : e.getAsJsonObject().entrySet()) c.put(f.getKey(), toTag(f.getValue()));
            return c;
        }
        if (e.isJsonArray()) {
            ListTag l = new ListTag();
            for (JsonElement x : e.getAsJsonArray()) l.add(toTag(x));
            return l;
        }
        if (e.isJsonNull()) throw new IllegalArgumentException("null is not a value");
        JsonPrimitive p = e.getAsJsonPrimitive();
        return new ValueTag(p.isBoolean() ? p.getAsBoolean() : p.isNumber() ? (Object) p.getAsNumber().doubleValue() : p.getAsString());
    }
}
