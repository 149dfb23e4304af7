/*
 * Gives Mod Menu a factory that builds SyneNorConfigScreen from the parent screen whenever the
 * mod's config screen is opened.
 */
package net.synenor.fabric.client;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import net.synenor.client.gui.SyneNorConfigScreen;

/**
 * Registers the SyneNor config screen in Mod Menu's mod list.
 */
public class SyneNorModMenuApi implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        return SyneNorConfigScreen::new;
    }
}
