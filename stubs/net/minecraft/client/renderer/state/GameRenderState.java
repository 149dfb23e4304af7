/* Stand-in for Minecraft's game render state, as GameRenderer.gameRenderState gives it (cannot be had here): everything copied out for the frame being drawn; here, the level. */
package net.minecraft.client.renderer.state;

import net.minecraft.client.renderer.state.level.LevelRenderState;

public class GameRenderState {
    public final LevelRenderState levelRenderState = new LevelRenderState();
}
