/*
 * Defines the single Forge SimpleChannel used by the wand and registers every payload on it,
 * pairing each payload class's write and read methods with a handler. Client-bound payloads run on
 * the client main thread and go to renderers, soundscapes, the cooldown receiver and the config
 * receiver. Server-bound payloads are checked for a sender and queued to the skill managers or to
 * config sync. The static send methods are the outgoing side used by ForgeNetworkHelper. register
 * must run before any send, and in the same order on client and server, because each payload's
 * discriminator comes from its registration position.
 */
package net.synenor.forge.platform;

import net.synenor.SyneNorMod;
import net.synenor.client.AtomicRenderer;
import net.synenor.client.BlockDominionRenderer;
import net.synenor.client.BlueRedRenderer;
import net.synenor.client.CannonPressureRenderer;
import net.synenor.client.ClientServerConfig;
import net.synenor.client.DrillWindRenderer;
import net.synenor.client.EarthDrillSoundscape;
import net.synenor.client.FugaRenderer;
import net.synenor.client.SyneNorCinematicEngine;
import net.synenor.client.SyneNorPostFxManager;
import net.synenor.client.ImpactDebrisRenderer;
import net.synenor.client.SilentGateRenderer;
import net.synenor.client.SingularityThreadRenderer;
import net.synenor.client.SkillCooldownClient;
import net.synenor.client.SpatialAuraRenderer;
import net.synenor.client.SupernovaAccretionRenderer;
import net.synenor.client.SupernovaSoundscape;
import net.synenor.client.SwordRainRenderer;
import net.synenor.config.SyneNorConfigSync;
import net.synenor.item.SyneNorItem;
import net.synenor.network.AtomicFxPayload;
import net.synenor.network.AtomicSkipPayload;
import net.synenor.network.BlockDominionInputPayload;
import net.synenor.network.BlockDominionStatePayload;
import net.synenor.network.BlueInputPayload;
import net.synenor.network.BlueRedPayload;
import net.synenor.network.CannonPressurePayload;
import net.synenor.network.CinematicFxPayload;
import net.synenor.network.DrillWindPayload;
import net.synenor.network.FugaFxPayload;
import net.synenor.network.SyneNorPacket;
import net.synenor.network.ImpactFxPayload;
import net.synenor.network.SelectSkillPayload;
import net.synenor.network.ServerConfigSyncPayload;
import net.synenor.network.ServerConfigUpdatePayload;
import net.synenor.network.SilentGateCancelPayload;
import net.synenor.network.SilentGatePayload;
import net.synenor.network.SingularityThreadsPayload;
import net.synenor.network.SkillCooldownPayload;
import net.synenor.network.SpatialAuraPayload;
import net.synenor.network.SwordRainCancelPayload;
import net.synenor.network.SwordRainPayload;
import net.synenor.skill.AtomicManager;
import net.synenor.skill.BlockDominionManager;
import net.synenor.skill.BlueRedManager;
import net.synenor.skill.SilentGateManager;
import net.synenor.skill.SwordRainManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class SyneNorForgeNetwork {
    /**
     * Both peers must report exactly this string, because the two predicates below reject any
     * other value; changing registration order or a payload's wire format therefore makes older
     * peers incompatible unless this string changes too.
     */
    private static final String PROTOCOL_VERSION = "1.4.0";
    /**
     * The client and server acceptance tests are identical equals checks against PROTOCOL_VERSION,
     * so a mismatch on either side refuses the channel.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("synenor", "main"),
            () -> PROTOCOL_VERSION,
            version -> PROTOCOL_VERSION.equals(version),
            version -> PROTOCOL_VERSION.equals(version)
    );

    private SyneNorForgeNetwork() {}

    public static void register() {
        // Discriminators come from index++ in call order: DrillWindPayload gets 0,
        // SpatialAuraPayload 1, and so on up to ServerConfigUpdatePayload at 20. Inserting or
        // moving a registration renumbers every later payload, so both sides must run this method
        // identically.
        int index = 0;
        // Each PLAY_TO_CLIENT consumer only delegates to a handle method, most of them
        // client-only, and then marks the packet handled.
        CHANNEL.messageBuilder(DrillWindPayload.class, index++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(DrillWindPayload::write)
                .decoder(DrillWindPayload::read)
                .consumerMainThread((payload, ctx) -> {
                    handleDrillWind(payload);
                    // Setting the packet handled tells Forge the message was consumed, and every
                    // consumer here does it last.
                    ctx.get().setPacketHandled(true);
                })
                .add();
        CHANNEL.messageBuilder(SpatialAuraPayload.class, index++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(SpatialAuraPayload::write)
                .decoder(SpatialAuraPayload::read)
                .consumerMainThread((payload, ctx) -> {
                    handleSpatialAura(payload);
                    ctx.get().setPacketHandled(true);
                })
                .add();
        // One CannonPressurePayload feeds two renderers, as shown in handleCannonPressure.
        CHANNEL.messageBuilder(CannonPressurePayload.class, index++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(CannonPressurePayload::write)
                .decoder(CannonPressurePayload::read)
                .consumerMainThread((payload, ctx) -> {
                    handleCannonPressure(payload);
                    ctx.get().setPacketHandled(true);
                })
                .add();
        CHANNEL.messageBuilder(SingularityThreadsPayload.class, index++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(SingularityThreadsPayload::write)
                .decoder(SingularityThreadsPayload::read)
                .consumerMainThread((payload, ctx) -> {
                    handleSingularityThreads(payload);
                    ctx.get().setPacketHandled(true);
                })
                .add();
        // ImpactFxPayload carries an fxType that handleImpactFx uses to choose extra soundscapes
        // before it calls the common receivers.
        CHANNEL.messageBuilder(ImpactFxPayload.class, index++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ImpactFxPayload::write)
                .decoder(ImpactFxPayload::read)
                .consumerMainThread((payload, ctx) -> {
                    handleImpactFx(payload);
                    ctx.get().setPacketHandled(true);
                })
                .add();
        CHANNEL.messageBuilder(CinematicFxPayload.class, index++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(CinematicFxPayload::write)
                .decoder(CinematicFxPayload::read)
                .consumerMainThread((payload, ctx) -> {
                    handleCinematicFx(payload);
                    ctx.get().setPacketHandled(true);
                })
                .add();
        CHANNEL.messageBuilder(AtomicFxPayload.class, index++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(AtomicFxPayload::write)
                .decoder(AtomicFxPayload::read)
                .consumerMainThread((payload, ctx) -> {
                    handleAtomic(payload);
                    ctx.get().setPacketHandled(true);
                })
                .add();
        CHANNEL.messageBuilder(FugaFxPayload.class, index++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(FugaFxPayload::write)
                .decoder(FugaFxPayload::read)
                .consumerMainThread((payload, ctx) -> {
                    handleFuga(payload);
                    ctx.get().setPacketHandled(true);
                })
                .add();
        CHANNEL.messageBuilder(SilentGatePayload.class, index++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(SilentGatePayload::write)
                .decoder(SilentGatePayload::read)
                .consumerMainThread((payload, ctx) -> {
                    handleSilentGate(payload);
                    ctx.get().setPacketHandled(true);
                })
                .add();
        CHANNEL.messageBuilder(BlueRedPayload.class, index++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(BlueRedPayload::write)
                .decoder(BlueRedPayload::read)
                .consumerMainThread((payload, ctx) -> {
                    handleBlueRed(payload);
                    ctx.get().setPacketHandled(true);
                })
                .add();
        CHANNEL.messageBuilder(BlockDominionStatePayload.class, index++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(BlockDominionStatePayload::write)
                .decoder(BlockDominionStatePayload::read)
                .consumerMainThread((payload, ctx) -> {
                    handleBlockDominion(payload);
                    ctx.get().setPacketHandled(true);
                })
                .add();
        // SkillCooldownPayload, at 11, is the last entry of the first client-bound block, and
        // server-bound payloads begin at 12.
        CHANNEL.messageBuilder(SkillCooldownPayload.class, index++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(SkillCooldownPayload::write)
                .decoder(SkillCooldownPayload::read)
                .consumerMainThread((payload, ctx) -> {
                    handleSkillCooldown(payload);
                    ctx.get().setPacketHandled(true);
                })
                .add();
        // This server-bound skill selection re-checks the sender against its inventory before
        // SyneNorItem.selectSkill may change the wand's mode.
        CHANNEL.messageBuilder(SelectSkillPayload.class, index++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(SelectSkillPayload::write)
                .decoder(SelectSkillPayload::read)
                .consumerMainThread((payload, ctx) -> {
                    // getSender is null when no server player sent the packet, and such a packet
                    // is then only marked handled.
                    ServerPlayer player = ctx.get().getSender();
                    if (player != null) {
                        // The checks and the mode change are queued together through enqueueWork,
                        // so they run as one unit against the sender's current state.
                        ctx.get().enqueueWork(() -> {
                            // Any failed gate returns without effect: m_6084_ must be true,
                            // m_5833_ and m_6117_ must be false, and payload.matchesHeldSlot must
                            // accept m_150109_().f_35977_.
                            if (!player.m_6084_() || player.m_5833_() || player.m_6117_()
                                    || !payload.matchesHeldSlot(player.m_150109_().f_35977_)) {
                                return;
                            }
                            // Slot 40 maps to the off hand and every other value to the main hand;
                            // for example slot 3 gives MAIN_HAND, so only the main-hand stack is
                            // examined next.
                            InteractionHand hand = payload.slot() == 40
                                    ? InteractionHand.OFF_HAND
                                    : InteractionHand.MAIN_HAND;
                            // The request is dropped unless the stack in that hand passes
                            // m_150930_ with SyneNorMod.GOD_WAND_ITEM, so a mode is never written
                            // to a stack that fails this test.
                            if (!player.m_21120_(hand).m_150930_(SyneNorMod.GOD_WAND_ITEM)) {
                                return;
                            }
                            // Re-selecting the mode already stored on the stack is a no-op, so
                            // selectSkill runs only when payload.mode() differs from the stored
                            // mode.
                            if (SyneNorItem.getSkillMode(player.m_21120_(hand)) == payload.mode()) {
                                return;
                            }
                            SyneNorItem.selectSkill(player, hand, payload.mode());
                        });
                    }
                    // The packet is marked handled whether or not work was queued, including when
                    // the sender is null.
                    ctx.get().setPacketHandled(true);
                })
                .add();
        // The sender and payload.startedAt() are passed unchanged to
        // AtomicManager.releaseMovement.
        CHANNEL.messageBuilder(AtomicSkipPayload.class, index++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(AtomicSkipPayload::write)
                .decoder(AtomicSkipPayload::read)
                .consumerMainThread((payload, ctx) -> {
                    ServerPlayer player = ctx.get().getSender();
                    if (player != null) {
                        ctx.get().enqueueWork(() -> AtomicManager.releaseMovement(player, payload.startedAt()));
                    }
                    ctx.get().setPacketHandled(true);
                })
                .add();
        // Only held() is read from the payload, and it goes with the sender to
        // BlueRedManager.input.
        CHANNEL.messageBuilder(BlueInputPayload.class, index++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(BlueInputPayload::write)
                .decoder(BlueInputPayload::read)
                .consumerMainThread((payload, ctx) -> {
                    ServerPlayer player = ctx.get().getSender();
                    if (player != null) {
                        ctx.get().enqueueWork(() -> BlueRedManager.input(player, payload.held()));
                    }
                    ctx.get().setPacketHandled(true);
                })
                .add();
        // The whole payload is handed to BlockDominionManager.handleInput, and no field is checked
        // here.
        CHANNEL.messageBuilder(BlockDominionInputPayload.class, index++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(BlockDominionInputPayload::write)
                .decoder(BlockDominionInputPayload::read)
                .consumerMainThread((payload, ctx) -> {
                    ServerPlayer player = ctx.get().getSender();
                    if (player != null) {
                        ctx.get().enqueueWork(() -> BlockDominionManager.handleInput(player, payload));
                    }
                    ctx.get().setPacketHandled(true);
                })
                .add();
        // Both cancel payloads, this one and SwordRainCancelPayload, follow the same pattern: the
        // sender and startedAt go to the manager's cancelFromClient.
        CHANNEL.messageBuilder(SilentGateCancelPayload.class, index++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(SilentGateCancelPayload::write)
                .decoder(SilentGateCancelPayload::read)
                .consumerMainThread((payload, ctx) -> {
                    ServerPlayer player = ctx.get().getSender();
                    if (player != null) {
                        ctx.get().enqueueWork(() -> SilentGateManager.cancelFromClient(player, payload.startedAt()));
                    }
                    ctx.get().setPacketHandled(true);
                })
                .add();
        // SwordRainPayload sits between two server-bound payloads and takes discriminator 17, so
        // its position in this sequence is part of the wire format.
        CHANNEL.messageBuilder(SwordRainPayload.class, index++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(SwordRainPayload::write)
                .decoder(SwordRainPayload::read)
                .consumerMainThread((payload, ctx) -> {
                    handleSwordRain(payload);
                    ctx.get().setPacketHandled(true);
                })
                .add();
        CHANNEL.messageBuilder(SwordRainCancelPayload.class, index++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(SwordRainCancelPayload::write)
                .decoder(SwordRainCancelPayload::read)
                .consumerMainThread((payload, ctx) -> {
                    ServerPlayer player = ctx.get().getSender();
                    if (player != null) {
                        ctx.get().enqueueWork(() -> SwordRainManager.cancelFromClient(player, payload.startedAt()));
                    }
                    ctx.get().setPacketHandled(true);
                })
                .add();
        // ServerConfigSyncPayload, at 19, is client-bound and lands in ClientServerConfig;
        // ServerConfigUpdatePayload, at 20, travels the other way.
        CHANNEL.messageBuilder(ServerConfigSyncPayload.class, index++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ServerConfigSyncPayload::write)
                .decoder(ServerConfigSyncPayload::read)
                .consumerMainThread((payload, ctx) -> {
                    handleServerConfigSync(payload);
                    ctx.get().setPacketHandled(true);
                })
                .add();
        CHANNEL.messageBuilder(ServerConfigUpdatePayload.class, index++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(ServerConfigUpdatePayload::write)
                .decoder(ServerConfigUpdatePayload::read)
                .consumerMainThread((payload, ctx) -> {
                    ServerPlayer player = ctx.get().getSender();
                    if (player != null) {
                        // No permission or value check happens in this handler before
                        // SyneNorConfigSync.handleClientUpdate receives the sender and the
                        // payload.
                        ctx.get().enqueueWork(() -> SyneNorConfigSync.handleClientUpdate(player, payload));
                    }
                    ctx.get().setPacketHandled(true);
                })
                .add();
    }

    /**
     * Sends through PacketDistributor.PLAYER to the single given player, whose supplier simply
     * returns that player.
     */
    public static void sendToPlayer(ServerPlayer player, SyneNorPacket packet) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }

    /**
     * Builds a TargetPoint from pos.f_82479_, pos.f_82480_, pos.f_82481_, the radius and
     * level.m_46472_(), then sends through PacketDistributor.NEAR to the players near that point
     * in the matching level.
     */
    public static void sendToNearby(ServerLevel level, Vec3 pos, double radius, SyneNorPacket packet) {
        CHANNEL.send(PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(
                pos.f_82479_, pos.f_82480_, pos.f_82481_, radius, level.m_46472_()
        )), packet);
    }

    /**
     * Uses the client's connection to the server; the payloads registered for that direction are
     * SelectSkill, AtomicSkip, BlueInput, BlockDominionInput, SilentGateCancel, SwordRainCancel
     * and ServerConfigUpdate.
     */
    public static void sendToServer(SyneNorPacket packet) {
        CHANNEL.sendToServer(packet);
    }

    /**
     * The client-only handlers from here on are reached only from PLAY_TO_CLIENT consumers, and
     * each forwards the decoded payload to its receivers.
     */
    @OnlyIn(Dist.CLIENT)
    private static void handleFuga(FugaFxPayload payload) {
        FugaRenderer.receive(payload);
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleSilentGate(SilentGatePayload payload) {
        SilentGateRenderer.receive(payload);
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleSwordRain(SwordRainPayload payload) {
        SwordRainRenderer.receive(payload);
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleBlueRed(BlueRedPayload payload) {
        BlueRedRenderer.receive(payload);
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleBlockDominion(BlockDominionStatePayload payload) {
        BlockDominionRenderer.receive(payload);
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleServerConfigSync(ServerConfigSyncPayload payload) {
        ClientServerConfig.receive(payload);
    }

    /**
     * Reached only from the client-bound SkillCooldownPayload consumer, and it forwards the
     * payload to SkillCooldownClient.receive.
     */
    private static void handleSkillCooldown(SkillCooldownPayload payload) {
        SkillCooldownClient.receive(payload);
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleAtomic(AtomicFxPayload payload) {
        AtomicRenderer.receive(payload);
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleDrillWind(DrillWindPayload payload) {
        DrillWindRenderer.receive(payload);
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleSpatialAura(SpatialAuraPayload payload) {
        SpatialAuraRenderer.receive(payload);
    }

    /**
     * One cannon pressure packet drives CannonPressureRenderer first and then
     * ImpactDebrisRenderer.
     */
    @OnlyIn(Dist.CLIENT)
    private static void handleCannonPressure(CannonPressurePayload payload) {
        CannonPressureRenderer.receive(payload);
        ImpactDebrisRenderer.receive(payload);
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleSingularityThreads(SingularityThreadsPayload payload) {
        SingularityThreadRenderer.receive(payload);
    }

    /**
     * fxType 4 also starts SupernovaSoundscape, and fxType 6 also starts EarthDrillSoundscape, at
     * the payload's position. Every type, those two included, then goes to the accretion renderer,
     * the debris renderer and SyneNorPostFxManager. For example fxType 6 reaches four receivers,
     * while fxType 2 reaches three.
     */
    @OnlyIn(Dist.CLIENT)
    private static void handleImpactFx(ImpactFxPayload payload) {
        if (payload.fxType() == 4) {
            SupernovaSoundscape.start(new Vec3(payload.x(), payload.y(), payload.z()));
        }
        if (payload.fxType() == 6) {
            EarthDrillSoundscape.start(new Vec3(payload.x(), payload.y(), payload.z()));
        }
        SupernovaAccretionRenderer.receive(payload);
        ImpactDebrisRenderer.receive(payload);
        // The post-effect trigger gets the position, fxType, durationTicks and intensity
        // unchanged, after both renderers have received the payload.
        SyneNorPostFxManager.triggerImpact(payload.x(), payload.y(), payload.z(), payload.fxType(), payload.durationTicks(), payload.intensity());
    }

    /**
     * Cinematic payloads are handed whole to SyneNorCinematicEngine.onCinematicEvent.
     */
    @OnlyIn(Dist.CLIENT)
    private static void handleCinematicFx(CinematicFxPayload payload) {
        SyneNorCinematicEngine.onCinematicEvent(payload);
    }
}
