/*
 * Builds the /synenor command tree and carries out its actions. Operators can lock the held wand
 * to one skill or unlock it, and owners can also reset skill cooldowns and edit the server config.
 * Every config handler follows the same order: write a field on SyneNorConfig.SERVER, call
 * validate, save with saveServer, send to players with broadcastAll, then report with a logged
 * success message. Skill choices are positions in SKILLS. Those positions become the skillMode
 * ints given to WandSkillLock, the skill.synenor.<n> translation keys and the bits of the
 * disabled-skill mask.
 */
package net.synenor.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.synenor.config.SyneNorConfig;
import net.synenor.config.SyneNorConfigSync;
import net.synenor.item.SyneNorItem;
import net.synenor.item.WandSkillLock;
import net.synenor.skill.SkillCooldowns;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class SyneNorCommands {

    /**
     * A skill name's index in this array is its skill mode everywhere in this class, so reordering
     * it changes which mode each subcommand locks or toggles and which mask bit it sets.
     */
    private static final String[] SKILLS = SyneNorConfig.SKILL_IDS;

    private SyneNorCommands() {}

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Operators run the wand commands; server owners also get reset_cooldowns and /synenor config.
        Predicate<CommandSourceStack> gm = Commands.hasPermission(Commands.LEVEL_GAMEMASTERS);
        Predicate<CommandSourceStack> owner = Commands.hasPermission(Commands.LEVEL_OWNERS);

        // The gm requirement on the root guards every subcommand, and owner branches add a second
        // check on top, so they need both.
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("synenor").requires(gm);

        LiteralArgumentBuilder<CommandSourceStack> lock = Commands.literal("lock");
        // Adds one literal per skill under lock, so /synenor lock followed by the name at
        // SKILLS[0] calls change with mode 0.
        for (int i = 0; i < SKILLS.length; i++) {
            // Copied into a final local because the lambda cannot capture the loop variable i,
            // which keeps changing.
            final int skill = i;
            lock.then(Commands.literal(SKILLS[i])
                    .executes(ctx -> change(ctx.getSource(), skill)));
        }
        root.then(lock);
        // Mode -1 is the unlock signal that change tests with skillMode < 0.
        root.then(Commands.literal("unlock")
                .executes(ctx -> change(ctx.getSource(), -1)));

        root.then(Commands.literal("reset_cooldowns")
                .requires(owner)
                .executes(ctx -> resetCooldowns(ctx.getSource(), List.of(ctx.getSource().getPlayerOrException())))
                .then(Commands.argument("targets", EntityArgument.players())
                        .executes(ctx -> resetCooldowns(ctx.getSource(), EntityArgument.getPlayers(ctx, "targets")))));

        // /synenor config …  (true server owners only)
        LiteralArgumentBuilder<CommandSourceStack> config =
                Commands.literal("config").requires(owner);
        config.then(Commands.literal("status")
                .executes(ctx -> configStatus(ctx.getSource())));
        config.then(Commands.literal("reload")
                .executes(ctx -> configReload(ctx.getSource())));
        config.then(Commands.literal("terrainDamage")
                .then(Commands.argument("enabled", BoolArgumentType.bool())
                        .executes(c -> setBool(c.getSource(), "terrainDamage",
                                BoolArgumentType.getBool(c, "enabled"),
                                v -> SyneNorConfig.SERVER.terrainDamage = v))));
        config.then(Commands.literal("pvp")
                .then(Commands.argument("enabled", BoolArgumentType.bool())
                        .executes(c -> setBool(c.getSource(), "pvp",
                                BoolArgumentType.getBool(c, "enabled"),
                                v -> SyneNorConfig.SERVER.pvp = v))));
        // The command literal is shorter than the field it sets, and the success message reports
        // the longer field name.
        config.then(Commands.literal("allowUnbreakable")
                .then(Commands.argument("enabled", BoolArgumentType.bool())
                        .executes(c -> setBool(c.getSource(), "blockDominionAllowUnbreakable",
                                BoolArgumentType.getBool(c, "enabled"),
                                v -> SyneNorConfig.SERVER.blockDominionAllowUnbreakable = v))));
        config.then(Commands.literal("landingCooldown")
                .then(Commands.argument("enabled", BoolArgumentType.bool())
                        .executes(c -> setBool(c.getSource(), "blockDominionLandingCooldown",
                                BoolArgumentType.getBool(c, "enabled"),
                                v -> SyneNorConfig.SERVER.blockDominionLandingCooldown = v))));
        LiteralArgumentBuilder<CommandSourceStack> spellTargets =
                Commands.literal("spellTargets");
        // opt is effectively final in the enhanced for loop, so each lambda keeps its own string,
        // and only these three values can reach setSpellTargets.
        for (String opt : new String[] {"no_pets", "all", "hostile"}) {
            spellTargets.then(Commands.literal(opt)
                    .executes(c -> setSpellTargets(c.getSource(), opt)));
        }
        config.then(spellTargets);
        // Brigadier rejects values outside 0 to 100 before the handler runs, and
        // cooldownMultiplier below is bounded to 0.1 to 10 the same way.
        config.then(Commands.literal("damageMultiplier")
                .then(Commands.argument("value", FloatArgumentType.floatArg(0f, 100f))
                        .executes(c -> setFloat(c.getSource(), "damageMultiplier",
                                FloatArgumentType.getFloat(c, "value"),
                                v -> SyneNorConfig.SERVER.damageMultiplier = v))));
        config.then(Commands.literal("cooldownMultiplier")
                .then(Commands.argument("value", FloatArgumentType.floatArg(0.1f, 10f))
                        .executes(c -> setFloat(c.getSource(), "cooldownMultiplier",
                                FloatArgumentType.getFloat(c, "value"),
                                v -> SyneNorConfig.SERVER.cooldownMultiplier = v))));
        // Seconds are bounded to 0..3600 here, and setWingMaxSeconds converts them to ticks.
        config.then(Commands.literal("wingMaxSeconds")
                .then(Commands.argument("seconds", IntegerArgumentType.integer(0, 3600))
                        .executes(c -> setWingMaxSeconds(c.getSource(),
                                IntegerArgumentType.getInteger(c, "seconds")))));
        LiteralArgumentBuilder<CommandSourceStack> skillCmd = Commands.literal("skill");
        LiteralArgumentBuilder<CommandSourceStack> enableSkill = Commands.literal("enable");
        LiteralArgumentBuilder<CommandSourceStack> disableSkill = Commands.literal("disable");
        // Each skill gets both an enable and a disable literal that share the same index.
        for (int i = 0; i < SKILLS.length; i++) {
            final int idx = i;
            enableSkill.then(Commands.literal(SKILLS[i])
                    .executes(c -> toggleSkill(c.getSource(), idx, true)));
            disableSkill.then(Commands.literal(SKILLS[i])
                    .executes(c -> toggleSkill(c.getSource(), idx, false)));
        }
        skillCmd.then(enableSkill);
        skillCmd.then(disableSkill);
        config.then(skillCmd);
        root.then(config);

        dispatcher.register(root);
    }

    // ---- /synenor config handlers ----

    private static int configStatus(CommandSourceStack source) {
        SyneNorConfig.Server s = SyneNorConfig.SERVER;
        // A null list and an empty list both display as none.
        String disabled = s.disabledSkills == null || s.disabledSkills.isEmpty()
                ? "none" : String.join(", ", s.disabledSkills);
        // Zero or negative ticks mean no limit. Otherwise ticks become whole seconds at 20 per
        // second by integer division, so 1810 ticks shows as 90s.
        String wingLimit = s.blockDominionWingMaxTicks <= 0 ? "unlimited"
                : (s.blockDominionWingMaxTicks / 20) + "s";
        // Locale.ROOT keeps a dot as the decimal separator whatever the server locale is. The
        // final false keeps the report to the caller instead of echoing it to other operators.
        source.sendSuccess(() -> Component.translatable("command.synenor.config_status",
                s.terrainDamage, s.pvp, s.spellTargets,
                String.format(Locale.ROOT, "%.2fx", s.damageMultiplier),
                String.format(Locale.ROOT, "%.2fx", s.cooldownMultiplier),
                s.blockDominionAllowUnbreakable, wingLimit, s.blockDominionLandingCooldown, disabled),
                false);
        return 1;
    }

    private static int configReload(CommandSourceStack source) {
        // Reload comes before broadcast, so players receive the values just read rather than the
        // earlier in-memory ones.
        SyneNorConfig.reloadServer();
        SyneNorConfigSync.broadcastAll(source.getServer());
        source.sendSuccess(() -> Component.translatable("command.synenor.config_reloaded"), true);
        return 1;
    }

    private static int setBool(CommandSourceStack source, String key, boolean value,
                               Consumer<Boolean> setter) {
        setter.accept(value);
        SyneNorConfig.SERVER.validate();
        SyneNorConfig.saveServer();
        SyneNorConfigSync.broadcastAll(source.getServer());
        // The message reports the value argument as given, not the field read back after validate.
        source.sendSuccess(() -> Component.translatable("command.synenor.config_set",
                key, String.valueOf(value)), true);
        return 1;
    }

    private static int setFloat(CommandSourceStack source, String key, float value,
                                Consumer<Float> setter) {
        setter.accept(value);
        SyneNorConfig.SERVER.validate();
        SyneNorConfig.saveServer();
        SyneNorConfigSync.broadcastAll(source.getServer());
        // Shown with two decimals, so 1.5 prints as 1.50.
        source.sendSuccess(() -> Component.translatable("command.synenor.config_set",
                key, String.format(Locale.ROOT, "%.2f", value)), true);
        return 1;
    }

    private static int setSpellTargets(CommandSourceStack source, String value) {
        // The string is not checked here, and only the three literals registered in register call
        // this method.
        SyneNorConfig.SERVER.spellTargets = value;
        SyneNorConfig.SERVER.validate();
        SyneNorConfig.saveServer();
        SyneNorConfigSync.broadcastAll(source.getServer());
        source.sendSuccess(() -> Component.translatable("command.synenor.config_set",
                "spellTargets", value), true);
        return 1;
    }

    private static int setWingMaxSeconds(CommandSourceStack source, int seconds) {
        // Seconds times 20 gives ticks, so 90 s becomes 1800. The clamp to 0..72000 matches the
        // 0..3600 argument range, so 3600 s gives exactly 72000.
        SyneNorConfig.SERVER.blockDominionWingMaxTicks = Math.min(72000, Math.max(0, seconds * 20));
        SyneNorConfig.SERVER.validate();
        SyneNorConfig.saveServer();
        SyneNorConfigSync.broadcastAll(source.getServer());
        // Zero is labelled unlimited, which matches how configStatus reads zero ticks.
        String shown = seconds == 0 ? "0 (unlimited)"
                : seconds + "s (" + SyneNorConfig.SERVER.blockDominionWingMaxTicks + " ticks)";
        source.sendSuccess(() -> Component.translatable("command.synenor.config_set",
                "blockDominionWingMaxTicks", shown), true);
        return 1;
    }

    private static int toggleSkill(CommandSourceStack source, int skillMode, boolean enable)
            throws CommandSyntaxException {
        // The list is edited in place. A null list is replaced by a new one that is stored back on
        // SERVER, so the additions below are kept.
        List<String> disabled = SyneNorConfig.SERVER.disabledSkills;
        if (disabled == null) {
            disabled = new ArrayList<>();
            SyneNorConfig.SERVER.disabledSkills = disabled;
        }
        String canonical = SKILLS[skillMode];
        if (enable) {
            // Enabling removes every entry that resolveSkillMode maps to this index, so an entry
            // spelled differently from the canonical name also goes. Nothing changes if no entry
            // matches.
            disabled.removeIf(e -> SyneNorConfig.resolveSkillMode(e) == skillMode);
        } else {
            // Disabling is refused if it would leave every skill disabled. With three skills
            // allMask is 7, so if skills 0 and 1 are already off (mask 3), disabling skill 2 gives
            // 7 and throws before anything is changed or saved.
            int newMask = SyneNorConfig.SERVER.disabledMask() | (1 << skillMode);
            int allMask = (1 << SKILLS.length) - 1;
            if (newMask == allMask) {
                throw new SimpleCommandExceptionType(
                        Component.translatable("command.synenor.config_all_disabled")).create();
            }
            // The canonical name is added only when no existing entry already resolves to this
            // index, so repeating the command does not create duplicates.
            boolean already = disabled.stream()
                    .anyMatch(e -> SyneNorConfig.resolveSkillMode(e) == skillMode);
            if (!already) disabled.add(canonical);
        }
        SyneNorConfig.SERVER.validate();
        SyneNorConfig.saveServer();
        SyneNorConfigSync.broadcastAll(source.getServer());
        // The skill name is sent as a translatable key built from the index, so each client shows
        // it in its own language.
        source.sendSuccess(() -> Component.translatable(
                enable ? "command.synenor.skill_enabled" : "command.synenor.skill_disabled",
                Component.translatable("skill.synenor." + skillMode)), true);
        return 1;
    }

    private static int resetCooldowns(CommandSourceStack source, Collection<ServerPlayer> players) {
        for (ServerPlayer player : players) {
            SkillCooldowns.reset(player);
        }
        source.sendSuccess(() -> Component.translatable(
                "command.synenor.cooldowns_reset", players.size()), true);
        // The number of players handled is the command result, so callers that read results see
        // how many were reset.
        return players.size();
    }

    private static int change(CommandSourceStack source, int skillMode)
            throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        ItemStack wand = player.getMainHandItem();
        // Only the main hand is checked, so a wand held in the off hand makes the command fail.
        if (!(wand.getItem() instanceof SyneNorItem)) {
            throw new SimpleCommandExceptionType(
                    Component.translatable("command.synenor.hold_wand")).create();
        }
        // While the player is using an item, the command fails and the wand's lock is left as it
        // was.
        if (player.isUsingItem()) {
            throw new SimpleCommandExceptionType(
                    Component.translatable("command.synenor.stop_casting")).create();
        }

        if (skillMode < 0) {
            WandSkillLock.unlock(wand);
        } else {
            WandSkillLock.lock(wand, skillMode);
        }
        // broadcastChanges sends the changed stack in the open menu to the client, so the held
        // wand updates right away.
        player.containerMenu.broadcastChanges();

        source.sendSuccess(() -> skillMode < 0
                        ? Component.translatable("command.synenor.unlocked")
                        : Component.translatable("message.synenor.skill_locked",
                                Component.translatable("skill.synenor." + skillMode)),
                true);
        return 1;
    }
}
