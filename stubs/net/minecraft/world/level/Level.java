/*
 * Stand-in for Minecraft's Level (cannot be had here). A flat world: bedrock at the bottom,
 * stone, dirt, and grass at y=63, air above; water placed in it flows (FlowingFluid, every fifth tick
 * on the server). Changed blocks and block entities are kept per
 * position; the entities in the level are kept in a list and ticked in order. Sounds, particles and
 * level events are a device: they are counted by kind, nothing is played or drawn.
 */
package net.minecraft.world.level;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_end"));
    public static final int SURFACE_Y = 63;

    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    private final boolean clientSide;
    private final Long2ObjectOpenHashMap<BlockState> changed = new Long2ObjectOpenHashMap<>();
    private final Long2ObjectOpenHashMap<BlockEntity> blockEntities = new Long2ObjectOpenHashMap<>();
    /** The positions of water blocks, in the order they were placed. */
    private final it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet water = new it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet();
    private final ChunkSource chunkSource = new ChunkSource(this);
    private final WorldBorder worldBorder = new WorldBorder();
    private final RandomSource random = RandomSource.create();
    protected final List<Entity> entities = new ArrayList<>();
    /** How many sounds, particles and level events were sent, by kind. */
    public final Map<String, Integer> effectCounts = new TreeMap<>();
    protected long gameTime;
    private boolean raining;

    public Level(ResourceKey<Level> dimension, DimensionType type, boolean clientSide) {
        this.dimension = dimension;
        this.dimensionType = type;
        this.clientSide = clientSide;
    }

    public ResourceKey<Level> dimension() { return dimension; }
    public DimensionType dimensionType() { return dimensionType; }
    public boolean isClientSide() { return clientSide; }
    public ChunkSource getChunkSource() { return chunkSource; }
    /** The server running this level; none on a client. */
    public net.minecraft.server.MinecraftServer getServer() { return null; }
    public net.minecraft.world.damagesource.DamageSources damageSources() { return new net.minecraft.world.damagesource.DamageSources(net.minecraft.core.RegistryAccess.SERVER); }
    public WorldBorder getWorldBorder() { return worldBorder; }
    public RandomSource getRandom() { return random; }
    public long getGameTime() { return gameTime; }
    public boolean isRaining() { return raining; }
    public int getMinY() { return dimensionType.minY(); }
    public int getMaxY() { return dimensionType.minY() + dimensionType.height() - 1; }
    public int getHeight() { return dimensionType.height(); }
    public boolean isOutsideBuildHeight(int y) { return y < getMinY() || y > getMaxY(); }
    public boolean isInWorldBounds(BlockPos pos) {
        return !isOutsideBuildHeight(pos.getY()) && Math.abs(pos.getX()) < 30_000_000 && Math.abs(pos.getZ()) < 30_000_000;
    }
    public boolean hasChunkAt(BlockPos pos) { return chunkSource.hasChunk(pos.getX() >> 4, pos.getZ() >> 4); }

    /** The generated block at a height: what the flat world holds before anything changes it. */
    protected BlockState generated(int y) {
        if (y == getMinY()) return Blocks.BEDROCK.defaultBlockState();
        if (y < SURFACE_Y - 3) return Blocks.STONE.defaultBlockState();
        if (y < SURFACE_Y) return Blocks.DIRT.defaultBlockState();
        if (y == SURFACE_Y) return Blocks.GRASS_BLOCK.defaultBlockState();
        return Blocks.AIR.defaultBlockState();
    }

    public BlockState getBlockState(BlockPos pos) {
        if (isOutsideBuildHeight(pos.getY())) return Blocks.AIR.defaultBlockState();
        BlockState s = changed.get(pos.asLong());
        return s != null ? s : generated(pos.getY());
    }
    public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }

    /** Stores the state and drops the block entity of a replaced block; returns whether the block changed. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos.getY())) return false;
        BlockState old = getBlockState(pos);
        if (old == state) return false;
        long key = pos.asLong();
        if (old.getBlock() != state.getBlock()) blockEntities.remove(key);
        if (state == generated(pos.getY())) changed.remove(key);
        else changed.put(key, state);
        if (state.is(Blocks.WATER)) water.add(key);
        else water.remove(key);
        if (state.hasBlockEntity() && !blockEntities.containsKey(key)) blockEntities.put(key, new BlockEntity(pos.immutable(), state));
        return true;
    }
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) { return setBlock(pos, state, flags); }
    public boolean removeBlock(BlockPos pos, boolean moving) { return setBlock(pos, Blocks.AIR.defaultBlockState(), 3); }
    /** Turns the block to air, counting the break effect. */
    public boolean destroyBlock(BlockPos pos, boolean drop, Entity breaker, int recursionLeft) {
        BlockState old = getBlockState(pos);
        if (old.isAir()) return false;
        count("level_event:2001");
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }
    public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos.asLong()); }
    public void setBlockEntity(BlockEntity be) { blockEntities.put(be.getBlockPos().asLong(), be); }
    public void removeBlockEntity(BlockPos pos) { blockEntities.remove(pos.asLong()); }

    /** The positions of the water blocks, packed as longs. */
    public long[] waterPositions() { return water.toLongArray(); }

    /** The positions whose block differs from the generated world, packed as longs. */
    public it.unimi.dsi.fastutil.longs.LongSet changedPositions() { return changed.keySet(); }

    /** One above the highest non-air block of the column. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int y = getMaxY(); y >= getMinY(); y--) {
            if (!getBlockState(p.set(x, y, z)).isAir()) return y + 1;
        }
        return getMinY();
    }
    public boolean canSeeSky(BlockPos pos) { return pos.getY() >= getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ()); }
    /** Sky light is 15 where the sky is seen and 0 under cover; there is no block light. */
    public int getBrightness(LightLayer layer, BlockPos pos) { return layer == LightLayer.SKY && canSeeSky(pos) ? 15 : 0; }

    /** Whether any solid block's cube meets the box. */
    public boolean collidesWithBlocks(AABB box) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int x = (int) Math.floor(box.minX); x < Math.ceil(box.maxX); x++)
            for (int y = (int) Math.floor(box.minY); y < Math.ceil(box.maxY); y++)
                for (int z = (int) Math.floor(box.minZ); z < Math.ceil(box.maxZ); z++)
                    if (!getBlockState(p.set(x, y, z)).getCollisionShape(this, p).isEmpty()) return true;
        return false;
    }

    /**
     * Walks the block grid from the context's start to its end and returns the first block whose
     * shape the context counts (and, if asked, the first fluid), or a miss at the end.
     */
    public BlockHitResult clip(ClipContext ctx) {
        Vec3 from = ctx.getFrom(), to = ctx.getTo();
        Vec3 d = to.subtract(from);
        int x = (int) Math.floor(from.x), y = (int) Math.floor(from.y), z = (int) Math.floor(from.z);
        int sx = (int) Math.signum(d.x), sy = (int) Math.signum(d.y), sz = (int) Math.signum(d.z);
        double tdx = sx == 0 ? Double.MAX_VALUE : Math.abs(1 / d.x), tdy = sy == 0 ? Double.MAX_VALUE : Math.abs(1 / d.y), tdz = sz == 0 ? Double.MAX_VALUE : Math.abs(1 / d.z);
        double tx = sx == 0 ? Double.MAX_VALUE : tdx * (sx > 0 ? x + 1 - from.x : from.x - x);
        double ty = sy == 0 ? Double.MAX_VALUE : tdy * (sy > 0 ? y + 1 - from.y : from.y - y);
        double tz = sz == 0 ? Double.MAX_VALUE : tdz * (sz > 0 ? z + 1 - from.z : from.z - z);
        double t = 0;
        Direction face = null;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int guard = 0; guard < 4096 && t <= 1.0; guard++) {
            p.set(x, y, z);
            BlockState state = getBlockState(p);
            if (ctx.stops(state, this, p)) {
                Vec3 at = from.add(d.scale(t));
                return new BlockHitResult(at, face == null ? Direction.UP : face, p.immutable(), false);
            }
            if (tx <= ty && tx <= tz) { t = tx; tx += tdx; x += sx; face = sx > 0 ? Direction.WEST : Direction.EAST; }
            else if (ty <= tz) { t = ty; ty += tdy; y += sy; face = sy > 0 ? Direction.DOWN : Direction.UP; }
            else { t = tz; tz += tdz; z += sz; face = sz > 0 ? Direction.NORTH : Direction.SOUTH; }
        }
        return BlockHitResult.miss(to, Direction.UP, BlockPos.containing(to));
    }

    // ---- entities ----

    public boolean addFreshEntity(Entity e) {
        if (e == null || entities.contains(e)) return false;
        e.setLevel(this);
        entities.add(e);
        return true;
    }
    public void removeEntity(Entity e) { entities.remove(e); }
    public Iterable<Entity> getAllEntities() { return new ArrayList<>(entities); }
    public Entity getEntity(int id) {
        for (Entity e : entities) if (e.getId() == id) return e;
        return null;
    }
    public Entity getEntity(UUID id) {
        for (Entity e : entities) if (e.getUUID().equals(id)) return e;
        return null;
    }
    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities)
            if (e != except && !e.isRemoved() && e.getBoundingBox().intersects(box) && filter.test(e)) out.add(e);
        return out;
    }
    public List<Entity> getEntities(Entity except, AABB box) { return getEntities(except, box, e -> true); }
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities)
            if (type.isInstance(e) && !e.isRemoved() && e.getBoundingBox().intersects(box) && filter.test(type.cast(e))) out.add(type.cast(e));
        return out;
    }
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) { return getEntitiesOfClass(type, box, e -> true); }
    public List<? extends Player> players() {
        List<Player> out = new ArrayList<>();
        for (Entity e : entities) if (e instanceof Player p) out.add(p);
        return out;
    }
    /** The nearest player within range (any range when negative), or null. */
    public Player getNearestPlayer(double x, double y, double z, double range, boolean creativeAndSpectatorsToo) {
        Player best = null;
        double bestD = Double.MAX_VALUE;
        for (Player p : players()) {
            if (!creativeAndSpectatorsToo && (p.isCreative() || p.isSpectator())) continue;
            double d = p.distanceToSqr(x, y, z);
            if ((range < 0 || d < range * range) && d < bestD) { best = p; bestD = d; }
        }
        return best;
    }

    /** One game tick: every entity that is still in the level counts a tick and ticks; removed ones leave. */
    public void tick() {
        gameTime++;
        for (Entity e : new ArrayList<>(entities)) {
            if (e.isRemoved()) continue;
            e.tickCount++;
            e.yRotO = e.getYRot();
            e.tick();
        }
        entities.removeIf(Entity::isRemoved);
    }

    // ---- device output: counted only ----

    protected void count(String kind) { effectCounts.merge(kind, 1, Integer::sum); }
    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        count("sound:" + sound.location());
    }
    public void playSound(Player except, double x, double y, double z, net.minecraft.core.Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {
        playSound(except, x, y, z, sound.value(), source, volume, pitch);
    }
    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        count("sound:" + sound.location());
    }
    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
        count("particle:" + particle.getType());
    }
    public void levelEvent(int type, BlockPos pos, int data) { count("level_event:" + type); }
}
