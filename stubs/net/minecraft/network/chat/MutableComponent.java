/* Stand-in for Minecraft's MutableComponent (cannot be had here): a literal text or a translation key with arguments. */
package net.minecraft.network.chat;

import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Map;

public class MutableComponent implements Component {
    /** The loaded language: translation key to text. The host fills it from the mods' lang files. */
    public static final Map<String, String> LANGUAGE = new HashMap<>();

    private final String literal;
    private final String key;
    private final Object[] args;
    private final StringBuilder siblings = new StringBuilder();

    MutableComponent(String literal, String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
    }

    public String getKey() { return key; }

    private Style style = Style.EMPTY;

    public MutableComponent withStyle(java.util.function.UnaryOperator<Style> change) { style = change.apply(style); return this; }
    public MutableComponent append(String text) { siblings.append(text); return this; }
    public MutableComponent append(Component c) { siblings.append(c.getString()); return this; }

    /** The literal text, or the translation with its arguments filled in (the key itself when there is none). */
    @Override public String getString() {
        if (literal != null) return literal + siblings;
        String pattern = LANGUAGE.getOrDefault(key, key);
        Object[] shown = new Object[args.length];
        for (int i = 0; i < args.length; i++) shown[i] = args[i] instanceof Component c ? c.getString() : args[i];
        try {
            return String.format(pattern, shown) + siblings;
        } catch (IllegalFormatException e) {
            return pattern + siblings;
        }
    }
    @Override public String toString() { return getString(); }
}
