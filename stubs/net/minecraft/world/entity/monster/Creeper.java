/* Stand-in for Minecraft's Creeper (cannot be had here): a hostile mob with a fuse; its swell direction says whether the fuse runs on or back. */
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class Creeper extends Mob implements Enemy {
    private int swellDir = -1;
    private boolean ignited;

    public Creeper(EntityType<? extends Creeper> type, Level level) { super(type, level); }

    public int getSwellDir() { return swellDir; }
    public void setSwellDir(int d) { swellDir = d; }
    public boolean isIgnited() { return ignited; }
}
