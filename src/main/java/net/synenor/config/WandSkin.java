/*
 * Lists the wand's visual themes, each pairing a lowercase id used for lookup with a translation
 * key for its displayed name.
 */
package net.synenor.config;

import net.minecraft.network.chat.Component;

/**
 * Visual themes for the wand.
 */
public enum WandSkin {
    AUTO("auto", "skin.synenor.auto"),
    DEFAULT("default", "skin.synenor.default"),
    AQUA_HEARTIA("aqua_heartia", "skin.synenor.aqua_heartia"),
    SHADOW_BLADE("shadow_blade", "skin.synenor.shadow_blade"),
    SILENT_WITCH("silent_witch", "skin.synenor.silent_witch"),
    COMMAND_STAFF("command_staff", "skin.synenor.command_staff"),
    ALASTOR_WAND("alastor_wand", "skin.synenor.alastor_wand"),
    FIST("fist", "skin.synenor.fist");

    private final String id;
    private final String translationKey;

    WandSkin(String id, String translationKey) {
        this.id = id;
        this.translationKey = translationKey;
    }

    public String getId() {
        return id;
    }

    public Component getDisplayName() {
        return Component.translatable(translationKey);
    }

    /**
     * Matching ignores case, so "FIST" resolves to FIST; a null or unknown id falls back to AUTO
     * instead of failing.
     */
    public static WandSkin fromId(String id) {
        for (WandSkin s : values()) {
            if (s.id.equalsIgnoreCase(id)) return s;
        }
        return AUTO;
    }
}
