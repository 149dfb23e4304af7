/*
 * Part of the NBT stand-in (cannot be had here): writes a tag tree as JSON through gson and
 * reads it back. Compounds become objects, lists arrays, and each plain value a one-key object
 * naming its type ({"int": 5}), so that every value reads back as the type it was written.
 */
package net.minecraft.nbt;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class NbtJson {
    public static final Logger LOGGER = LoggerFactory.getLogger("nbt");

    private NbtJson() {}

    public static String write(Tag tag) { return new GsonBuilder().setPrettyPrinting().create().toJson(toJson(tag)); }
    public static Tag read(String json) { return fromJson(JsonParser.parseString(json)); }

    private static JsonElement toJson(Tag tag) {
        if (tag instanceof CompoundTag c) {
            JsonObject o = new JsonObject();
            for (String k : c.keySet()) o.add(k, toJson(c.get(k)));
            JsonObject wrap = new JsonObject();
            wrap.add("compound", o);
            return wrap;
        }
        if (tag instanceof ListTag l) {
            JsonArray a = new JsonArray();
            for (int i = 0; i < l.size(); i++) a.add(toJson(l.get(i)));
            return a;
        }
        Object v = ((ValueTag) tag).value();
        JsonObject o = new JsonObject();
        // Any other value type is written as its text and reads back as a string, while
        // Minecraft's NBT keeps byte, short and array values as tags of their own types.
        if (v instanceof Integer i) o.addProperty("int", i);
        else if (v instanceof Long n) o.addProperty("long", n);
        else if (v instanceof Float f) o.addProperty("float", f);
        else if (v instanceof Double d) o.addProperty("double", d);
        else if (v instanceof Boolean b) o.addProperty("boolean", b);
        else o.addProperty("string", String.valueOf(v));
        return o;
    }

    private static Tag fromJson(JsonElement e) {
        if (e.isJsonArray()) {
            ListTag l = new ListTag();
            for (JsonElement x : e.getAsJsonArray()) l.add(fromJson(x));
            return l;
        }
        Map.Entry<String, JsonElement> only = e.getAsJsonObject().entrySet().iterator().next();
        JsonElement v = only.getValue();
        return switch (only.getKey()) {
            case "compound" -> {
                CompoundTag c = new CompoundTag();
                for (Map.Entry<String, JsonElement> f : v.getAsJsonObject().entrySet()) c.put(f.getKey(), fromJson(f.getValue()));
                yield c;
            }
            case "int" -> new ValueTag(v.getAsInt());
            case "long" -> new ValueTag(v.getAsLong());
            case "float" -> new ValueTag(v.getAsFloat());
            case "double" -> new ValueTag(v.getAsDouble());
            case "boolean" -> new ValueTag(v.getAsBoolean());
            default -> new ValueTag(v.getAsString());
        };
    }
}
