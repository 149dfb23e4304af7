/* Stand-in for Minecraft's Camel (cannot be had here): a mount that can sit down. */
package net.minecraft.world.entity.animal.camel;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class Camel extends Mob {
    private boolean sitting;

    public Camel(EntityType<? extends Camel> type, Level level) { super(type, level); }

    public boolean isCamelSitting() { return sitting; }
}
