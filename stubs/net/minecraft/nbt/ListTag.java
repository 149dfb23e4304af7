/* Stand-in for Minecraft's ListTag (cannot be had here): an ordered list of tags. */
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;

/**
 * Not a java.util.List here, so no for-each or remove; Minecraft's ListTag is one.
 */
public class ListTag implements Tag {
    private final List<Tag> list = new ArrayList<>();

    public boolean add(Tag t) { return list.add(t); }
    public int size() { return list.size(); }
    public Tag get(int i) { return list.get(i); }
    public CompoundTag getCompoundOrEmpty(int i) {
        return i >= 0 && i < list.size() && list.get(i) instanceof CompoundTag c ? c : new CompoundTag();
    }
    @Override public ListTag copy() {
        ListTag l = new ListTag();
        list.forEach(t -> l.add(t.copy()));
        return l;
    }
    @Override public boolean equals(Object o) { return o instanceof ListTag l && l.list.equals(list); }
    @Override public int hashCode() { return list.hashCode(); }
    @Override public String toString() { return list.toString(); }
}
