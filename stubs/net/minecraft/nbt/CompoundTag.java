/* Stand-in for Minecraft's CompoundTag (cannot be had here): named tags, with the typed getters and setters SyneNor calls. */
package net.minecraft.nbt;

import com.mojang.serialization.Codec;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class CompoundTag implements Tag {
    /** Stores a compound tag as itself. */
    public static final Codec<CompoundTag> CODEC = Codec.of(t -> t, t -> t instanceof CompoundTag c ? c : new CompoundTag());

    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public boolean contains(String key) { return tags.containsKey(key); }
    public Tag get(String key) { return tags.get(key); }
    public Tag put(String key, Tag tag) { return tags.put(key, tag); }
    public void remove(String key) { tags.remove(key); }
    public Set<String> keySet() { return tags.keySet(); }
    public int size() { return tags.size(); }
    public boolean isEmpty() { return tags.isEmpty(); }

    public void putInt(String key, int v) { tags.put(key, new ValueTag(v)); }
    public void putLong(String key, long v) { tags.put(key, new ValueTag(v)); }
    public void putFloat(String key, float v) { tags.put(key, new ValueTag(v)); }
    /**
     * Stores a Boolean here, so getInt on it gives empty; Minecraft stores a boolean as a byte of
     * 1 or 0, which getInt reads back as a number.
     */
    public void putBoolean(String key, boolean v) { tags.put(key, new ValueTag(v)); }
    public void putString(String key, String v) { tags.put(key, new ValueTag(v)); }

    private Optional<Object> value(String key) {
        return tags.get(key) instanceof ValueTag v ? Optional.of(v.value()) : Optional.empty();
    }
    private Optional<Number> number(String key) {
        return value(key).filter(Number.class::isInstance).map(Number.class::cast);
    }
    public Optional<Integer> getInt(String key) { return number(key).map(Number::intValue); }
    public Optional<Long> getLong(String key) { return number(key).map(Number::longValue); }
    public Optional<Boolean> getBoolean(String key) { return value(key).filter(Boolean.class::isInstance).map(Boolean.class::cast); }
    public Optional<String> getString(String key) { return value(key).filter(String.class::isInstance).map(String.class::cast); }
    public int getIntOr(String key, int d) { return getInt(key).orElse(d); }
    public long getLongOr(String key, long d) { return getLong(key).orElse(d); }
    public boolean getBooleanOr(String key, boolean d) { return getBoolean(key).orElse(d); }
    public String getStringOr(String key, String d) { return getString(key).orElse(d); }
    public Optional<CompoundTag> getCompound(String key) {
        return tags.get(key) instanceof CompoundTag c ? Optional.of(c) : Optional.empty();
    }
    public CompoundTag getCompoundOrEmpty(String key) { return getCompound(key).orElseGet(CompoundTag::new); }
    public Optional<ListTag> getList(String key) {
        return tags.get(key) instanceof ListTag l ? Optional.of(l) : Optional.empty();
    }
    public ListTag getListOrEmpty(String key) { return getList(key).orElseGet(ListTag::new); }

    public <T> void store(String key, Codec<T> codec, T value) { tags.put(key, codec.encode(value)); }
    public <T> Optional<T> read(String key, Codec<T> codec) {
        Tag t = tags.get(key);
        if (t == null) return Optional.empty();
        try {
            return Optional.ofNullable(codec.decode(t));
        } catch (RuntimeException e) {
            return Optional.empty();
        }
    }

    @Override public CompoundTag copy() {
        CompoundTag c = new CompoundTag();
        tags.forEach((k, v) -> c.tags.put(k, v.copy()));
        return c;
    }
    @Override public boolean equals(Object o) { return o instanceof CompoundTag c && c.tags.equals(tags); }
    @Override public int hashCode() { return tags.hashCode(); }
    @Override public String toString() { return tags.toString(); }
}
