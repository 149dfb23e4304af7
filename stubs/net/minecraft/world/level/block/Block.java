/* Stand-in for Minecraft's Block (cannot be had here): a block kind with its states, its properties, its tags and plain physical traits. */
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public class Block {
    public static final int UPDATE_CLIENTS = 2, UPDATE_ALL = 3, UPDATE_KNOWN_SHAPE = 16, UPDATE_SUPPRESS_DROPS = 32;
    private static final List<BlockState> ALL_STATES = new ArrayList<>();

    /** How a block behaves in the stand-in world: solid cube, passable plant-like block, fluid, or air. */
    public enum Kind { AIR, SOLID, PASSABLE, FLUID }

    private final Kind kind;
    private final float destroySpeed;
    private final boolean hasBlockEntity;
    private final Set<TagKey<Block>> tags;
    private final List<Property<?>> properties;
    private final Map<Map<Property<?>, Comparable<?>>, BlockState> states = new HashMap<>();
    private final BlockState defaultState;

    public Block(Kind kind, float destroySpeed) { this(kind, destroySpeed, false, Set.of()); }

    public Block(Kind kind, float destroySpeed, boolean hasBlockEntity, Set<TagKey<Block>> tags, Property<?>... properties) {
        this.kind = kind;
        this.destroySpeed = destroySpeed;
        this.hasBlockEntity = hasBlockEntity;
        this.tags = tags;
        this.properties = List.of(properties);
        Map<Property<?>, Comparable<?>> defaults = new HashMap<>();
        // Each property starts at its first listed value here, while the game's blocks choose
        // their default state with registerDefaultState.
        for (Property<?> p : properties) defaults.put(p, p.values().get(0));
        this.defaultState = stateFor(defaults);
    }

    /** The one state of this block with these property values. */
    public BlockState stateFor(Map<Property<?>, Comparable<?>> values) {
        // States exist here only once asked for and take ids in that order, while the game builds
        // every property combination of a block up front.
        return states.computeIfAbsent(Map.copyOf(values), v -> {
            BlockState s = new BlockState(this, v);
            ALL_STATES.add(s);
            return s;
        });
    }

    public static int getId(BlockState state) { return state == null ? 0 : Math.max(0, ALL_STATES.indexOf(state)); }
    public static BlockState stateById(int id) {
        return id >= 0 && id < ALL_STATES.size() ? ALL_STATES.get(id) : Blocks.AIR.defaultBlockState();
    }

    public Kind kind() { return kind; }
    public float defaultDestroyTime() { return destroySpeed; }
    public boolean hasBlockEntity() { return hasBlockEntity; }
    public boolean isTagged(TagKey<Block> tag) { return tags.contains(tag); }
    public List<Property<?>> properties() { return properties; }
    public BlockState defaultBlockState() { return defaultState; }
    @Override public String toString() {
        var id = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(this);
        return "Block{" + (id != null ? id : kind) + "}";
    }
}
