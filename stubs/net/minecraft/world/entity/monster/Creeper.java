/* Stand-in for Minecraft's Creeper (not served by any registry): a hostile mob whose fuse swells toward exploding. */
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class Creeper extends Mob implements Enemy {
    private int swellDir = -1, swell;
    private boolean ignited;

    public Creeper(EntityType<? extends Creeper> type, Level level) { super(type, level); }

    public int getSwellDir() { return swellDir; }
    public void setSwellDir(int d) { swellDir = d; }
    public boolean isIgnited() { return ignited; }
    public int getSwell() { return swell; }

    @Override public void tick() {
        super.tick();
        swell = Math.max(0, Math.min(30, swell + swellDir));
    }
}
