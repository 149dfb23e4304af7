/*
 * Stand-in for Minecraft's Minecraft (cannot be had here): the client. One instance holds
 * the options, font, window (854x480 at GUI scale 2; nothing is shown), GUI with its open screen,
 * input handlers, sound manager, the class-path resources, and, while connected, the level, the
 * local player, its game mode and the connection. A client tick ticks the open screen, then the
 * level (unless a pausing screen is open), then finds what the crosshair is on, then handles the
 * attack key (a click starts an attack, holding it continues one), then ticks the sounds. The host
 * connects and disconnects it, ticks it and sets the partial tick of each frame; Fabric's client
 * events are the host's to fire.
 */
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.AtlasManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class Minecraft {
    /** How far the player reaches, in blocks, for what the crosshair is on. */
    private static final double REACH = 4.5;
    private static Minecraft instance;

    public final Options options = new Options();
    public final Font font = new Font();
    public final Gui gui = new Gui();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler(this);
    public final MouseHandler mouseHandler = new MouseHandler(this);
    public final GameRenderer gameRenderer;
    public LocalPlayer player;
    public ClientLevel level;
    /** The client's side of item use while connected; the host makes it with its connection. */
    public MultiPlayerGameMode gameMode;
    /** What the crosshair is on, found each tick; null without a player. */
    public HitResult hitResult;

    private final Window window = new Window(1L, 854, 480, 2);
    private final SoundManager soundManager = new SoundManager();
    private final ToastManager toastManager = new ToastManager();
    private final ResourceManager resourceManager = ResourceManager.ofClassPath(PackType.CLIENT_RESOURCES);
    private final TextureManager textureManager;
    private final AtlasManager atlasManager;
    private final ModelManager modelManager;
    private final BlockColors blockColors;
    private final EntityModelSet entityModels;
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher;
    private ClientPacketListener connection;
    private float partialTick;
    private final DeltaTracker deltaTracker = runsNormally -> partialTick;

    private Minecraft() {
        instance = this;
        textureManager = new TextureManager();
        atlasManager = new AtlasManager();
        modelManager = new ModelManager();
        blockColors = new BlockColors();
        entityModels = new EntityModelSet();
        blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
        gameRenderer = new GameRenderer();
    }

    /** The client, made on first use. */
    public static Minecraft getInstance() {
        if (instance == null) new Minecraft();
        return instance;
    }

    public Window getWindow() { return window; }
    public SoundManager getSoundManager() { return soundManager; }
    public ToastManager getToastManager() { return toastManager; }
    public ResourceManager getResourceManager() { return resourceManager; }
    public TextureManager getTextureManager() { return textureManager; }
    public AtlasManager getAtlasManager() { return atlasManager; }
    public ModelManager getModelManager() { return modelManager; }
    public BlockColors getBlockColors() { return blockColors; }
    public EntityModelSet getEntityModels() { return entityModels; }
    public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() { return blockEntityRenderDispatcher; }
    public DeltaTracker getDeltaTracker() { return deltaTracker; }
    /** The connection to the server, or null when not connected. */
    public ClientPacketListener getConnection() { return connection; }

    /** Whether the game is paused: a screen that pauses is open. */
    public boolean isPaused() {
        Screen screen = gui.screen();
        return screen != null && screen.isPauseScreen();
    }

    /** The window always has the focus here. */
    public boolean isWindowActive() { return true; }

    /** Runs the task on the client's thread, which is the caller's here: at once. */
    public void execute(Runnable task) { task.run(); }

    /** Opens the screen, sized to the window in GUI units, or closes the open one with null. */
    public void setScreenAndShow(Screen screen) {
        gui.setScreen(screen);
        if (screen != null) screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    /** For the host: the client joins a level as the player; the player is added to the level. */
    public void connect(ClientLevel level, LocalPlayer player) {
        this.level = level;
        this.player = player;
        this.connection = new ClientPacketListener();
        level.addFreshEntity(player);
    }

    /** For the host: the client leaves; the screen is closed. */
    public void disconnect() {
        setScreenAndShow(null);
        level = null;
        player = null;
        hitResult = null;
        connection = null;
        gameMode = null;
    }

    /** For the host: how far the frame about to be drawn is into the tick, 0 to 1. */
    public void setPartialTick(float partialTick) { this.partialTick = partialTick; }

    /** For the host: one client tick. */
    public void tick() {
        Screen screen = gui.screen();
        if (screen != null) screen.tick();
        if (level != null && !isPaused()) level.tick();
        pick();
        if (player != null) {
            while (options.keyAttack.consumeClick()) startAttack();
            continueAttack(screen == null && options.keyAttack.isDown());
        }
        soundManager.tick();
    }

    /** A click of the attack key: the player swings at what the crosshair is on; true if that is an entity. The stand-in client sends no attack (the host's attack lines are the server's part). */
    private boolean startAttack() {
        player.swing(InteractionHand.MAIN_HAND);
        return hitResult instanceof EntityHitResult;
    }

    /** Each tick, whether the attack key is held on the level: the stand-in client mines nothing. */
    private void continueAttack(boolean leftClick) {}

    /** The block in reach the player looks at, or a nearer entity on the same line. */
    private void pick() {
        if (player == null || level == null) {
            hitResult = null;
            return;
        }
        hitResult = player.pick(REACH, partialTick, false);
        Vec3 eye = player.getEyePosition(partialTick);
        double reach = hitResult.getType() == HitResult.Type.MISS ? REACH : Math.sqrt(eye.distanceToSqr(hitResult.getLocation()));
        Vec3 end = eye.add(player.getViewVector(partialTick).scale(reach));
        EntityHitResult entityHit = ProjectileUtil.getEntityHitResult(level, player, eye, end,
                player.getBoundingBox().expandTowards(end.subtract(eye)).inflate(1.0), e -> !e.isSpectator() && e.isPickable());
        if (entityHit != null) hitResult = entityHit;
    }
}
