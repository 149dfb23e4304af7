/* Stand-in for Mojang's brigadier FloatArgumentType (cannot be had here): a decimal-number argument within bounds. */
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class FloatArgumentType implements ArgumentType<Float> {
    private final float min;
    private final float max;

    private FloatArgumentType(float min, float max) {
        this.min = min;
        this.max = max;
    }

    public static FloatArgumentType floatArg(float min, float max) { return new FloatArgumentType(min, max); }

    public static float getFloat(CommandContext<?> context, String name) { return context.getArgument(name, Float.class); }

    @Override public Float parse(String word) throws CommandSyntaxException {
        // Plain decimals only: Float.parseFloat would also take NaN, Infinity and hex forms.
        if (!word.matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)")) {
            throw new CommandSyntaxException(() -> "expected a number, found '" + word + "'");
        }
        float value = Float.parseFloat(word);
        if (value < min || value > max) {
            throw new CommandSyntaxException(() -> "the number must be from " + min + " to " + max + ", found " + word);
        }
        return value;
    }
}
