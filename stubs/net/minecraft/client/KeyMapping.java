/*
 * Stand-in for Minecraft's KeyMapping (cannot be had here): a named action bound to a key.
 * It is held while its key is held and counts each press as a click, which consumeClick takes back
 * one at a time. Every mapping made is known by its name.
 */
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class KeyMapping {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();

    private final String name;
    private final InputConstants.Key key;
    private final Category category;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, Category category) {
        this.name = name;
        this.key = keyCode < 0 ? InputConstants.UNKNOWN : new InputConstants.Key(type, keyCode);
        this.category = category;
        ALL.put(name, this);
    }

    public boolean isDown() { return isDown; }
    public void setDown(boolean down) { isDown = down; }

    /** Takes back one counted press; false when none is left. */
    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    /** The bound key's name, as shown in the controls list. */
    public Component getTranslatedKeyMessage() { return Component.literal(key.getName()); }
    public String saveString() { return key.getName(); }
    public boolean matches(KeyEvent event) {
        return key.getType() == InputConstants.Type.KEYBOARD && key.getValue() >= 0 && key.getValue() == event.key();
    }
    public boolean matchesMouse(MouseButtonEvent event) {
        return key.getType() == InputConstants.Type.MOUSE && key.getValue() == event.button();
    }

    /** For the host: the key is pressed down, which holds the mapping and counts a click. */
    public void press() {
        isDown = true;
        clickCount++;
    }

    /** For the host: the key is let go. */
    public void release() { isDown = false; }

    /** For the host and the input handlers: every mapping bound to the key is held or let go; pressing counts a click. */
    public static void set(InputConstants.Key key, boolean down) {
        for (KeyMapping m : mappingsOf(key)) {
            if (down) m.press();
            else m.release();
        }
    }

    /** For the host: the mapping made with that name, or null. */
    public static KeyMapping get(String name) { return ALL.get(name); }

    /** For the host: every mapping made so far, in order. */
    public static Collection<KeyMapping> all() { return ALL.values(); }

    private static List<KeyMapping> mappingsOf(InputConstants.Key key) {
        List<KeyMapping> out = new ArrayList<>();
        if (key.getValue() < 0) return out;
        for (KeyMapping m : ALL.values()) if (m.key.equals(key)) out.add(m);
        return out;
    }

    @Override public String toString() { return name + " [" + category.id() + ", " + key.getName() + (isDown ? ", held" : "") + (clickCount > 0 ? ", " + clickCount + " clicks" : "") + "]"; }

    /** A heading of the controls list that mappings are grouped under. */
    public record Category(Identifier id) {
        public static Category register(Identifier id) { return new Category(id); }
    }
}
