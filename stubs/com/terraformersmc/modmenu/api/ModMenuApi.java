/* Stand-in for Mod Menu's ModMenuApi (cannot be had here): the "modmenu" entrypoint by which a mod offers its config screen in the mod list. */
package com.terraformersmc.modmenu.api;

public interface ModMenuApi {
    ConfigScreenFactory<?> getModConfigScreenFactory();
}
