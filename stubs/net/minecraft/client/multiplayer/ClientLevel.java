/*
 * Stand-in for Minecraft's ClientLevel (cannot be had here): the level as the client holds
 * it, a client-side Level (the same flat world) with its world clocks. Local sounds go to the sound
 * manager; particles are counted like the level's others. Connected in-process, it reads the
 * server's level through for blocks, entities and game time, as the connection would send them; its
 * own entities (the local player) stand in for the server's with the same id, and only they tick here.
 */
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.client.ClientClockManager;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.AABB;

public class ClientLevel extends Level {
    private final ClientClockManager clockManager = new ClientClockManager();
    private final EnvironmentAttributes environmentAttributes = new EnvironmentAttributes();
    private Level server;

    public ClientLevel(ResourceKey<Level> dimension, DimensionType type) {
        super(dimension, type, true);
    }

    /** For the host: the server level this client level shows, or null for none. */
    public void readThrough(Level server) { this.server = server; }
    public Level readsThrough() { return server; }

    @Override public BlockState getBlockState(BlockPos pos) { return server != null ? server.getBlockState(pos) : super.getBlockState(pos); }
    @Override public BlockEntity getBlockEntity(BlockPos pos) { return server != null ? server.getBlockEntity(pos) : super.getBlockEntity(pos); }
    @Override public long getGameTime() { return server != null ? server.getGameTime() : super.getGameTime(); }

    /** The client's own entities, then the server's that none of them stands in for. */
    private List<Entity> view() {
        List<Entity> out = new ArrayList<>(entities);
        if (server != null) {
            for (Entity e : server.getAllEntities()) {
                if (entities.stream().noneMatch(own -> own.getId() == e.getId())) out.add(e);
            }
        }
        return out;
    }
    @Override public Iterable<Entity> getAllEntities() { return view(); }
    @Override public Entity getEntity(int id) {
        for (Entity e : view()) if (e.getId() == id) return e;
        return null;
    }
    @Override public Entity getEntity(UUID id) {
        for (Entity e : view()) if (e.getUUID().equals(id)) return e;
        return null;
    }
    @Override public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : view()) if (e != except && !e.isRemoved() && e.getBoundingBox().intersects(box) && filter.test(e)) out.add(e);
        return out;
    }
    @Override public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : view()) if (type.isInstance(e) && !e.isRemoved() && e.getBoundingBox().intersects(box) && filter.test(type.cast(e))) out.add(type.cast(e));
        return out;
    }
    @Override public List<? extends Player> players() {
        List<Player> out = new ArrayList<>();
        for (Entity e : view()) if (e instanceof Player p) out.add(p);
        return out;
    }

    public ClientClockManager clockManager() { return clockManager; }
    public EnvironmentAttributes environmentAttributes() { return environmentAttributes; }

    /** One client tick: the level's entities and its clocks. */
    @Override public void tick() {
        super.tick();
        clockManager.tick();
    }

    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
        Minecraft.getInstance().getSoundManager().play(new SimpleSoundInstance(sound, source, volume, pitch, getRandom(), x, y, z));
    }

    /** A particle shown however far away it is; counted, not drawn. */
    public void addAlwaysVisibleParticle(ParticleOptions particle, boolean ignoreRange, double x, double y, double z, double dx, double dy, double dz) {
        addParticle(particle, x, y, z, dx, dy, dz);
    }

    /** The environment values (sky color, light, ...) the level derives from its clocks each tick; nothing is cached here. */
    public static final class EnvironmentAttributes {
        public void invalidateTickCache() {}
    }
}
