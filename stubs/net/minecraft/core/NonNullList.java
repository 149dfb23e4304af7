/* Stand-in for Minecraft's NonNullList (cannot be had here): a fixed-size list that refuses nulls. */
package net.minecraft.core;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.Objects;

/**
 * clear() throws here; Minecraft's NonNullList resets each slot to the fill value.
 */
public class NonNullList<E> extends AbstractList<E> {
    private final Object[] items;

    private NonNullList(Object[] items) { this.items = items; }

    public static <E> NonNullList<E> withSize(int size, E fill) {
        Object[] a = new Object[size];
        Arrays.fill(a, Objects.requireNonNull(fill));
        return new NonNullList<>(a);
    }

    @SuppressWarnings("unchecked")
    @Override public E get(int i) { return (E) items[i]; }
    @SuppressWarnings("unchecked")
    @Override public E set(int i, E e) {
        E old = (E) items[i];
        items[i] = Objects.requireNonNull(e);
        return old;
    }
    @Override public int size() { return items.length; }
}
