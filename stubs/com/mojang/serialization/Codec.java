/* Stand-in for Mojang's serialization Codec (cannot be had here): turns a value into a saved tag and back. */
package com.mojang.serialization;

import java.util.function.Function;
import net.minecraft.nbt.Tag;

public interface Codec<A> {
    Tag encode(A value);
    A decode(Tag tag);

    static <A> Codec<A> of(Function<A, Tag> encoder, Function<Tag, A> decoder) {
        return new Codec<>() {
            @Override public Tag encode(A value) { return encoder.apply(value); }
            @Override public A decode(Tag tag) { return decoder.apply(tag); }
        };
    }

    /** Reads a value from another format: the input is turned into a tag through ops, then decoded. */
    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        try {
            return DataResult.success(decode(ops.toTag(input)));
        } catch (RuntimeException e) {
            return DataResult.error(e.getMessage() == null ? e.toString() : e.getMessage());
        }
    }

    default <B> Codec<B> xmap(Function<? super A, ? extends B> to, Function<? super B, ? extends A> from) {
        Codec<A> self = this;
        return of(b -> self.encode(from.apply(b)), t -> to.apply(self.decode(t)));
    }
}
