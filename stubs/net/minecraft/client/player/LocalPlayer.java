/*
 * Stand-in for Minecraft's LocalPlayer (cannot be had here): the player this client plays
 * as, in the client level. Each tick it reads its input from the key mappings (sneaking follows
 * the sneak key), then lives as any player does.
 */
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    public ClientInput input;

    public LocalPlayer(ClientLevel level) {
        super(level);
        this.input = new KeyboardInput(Minecraft.getInstance().options);
    }

    @Override public void tick() {
        input.tick();
        setShiftKeyDown(input.keyPresses.shift());
        super.tick();
    }
}
