/* Stand-in for Mod Menu's ModMenuApi (not served by any registry): the "modmenu" entrypoint by which a mod offers its config screen in the mod list. */
package com.terraformersmc.modmenu.api;

public interface ModMenuApi {
    ConfigScreenFactory<?> getModConfigScreenFactory();
}
