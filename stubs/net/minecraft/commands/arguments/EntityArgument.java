/*
 * Stand-in for Minecraft's EntityArgument (cannot be had here): a players argument. It takes @a (every
 * player), @p (the nearest player: the one running the command, or for the console the one nearest the world
 * origin), @s (the player running the command) or a player name, and finds the players when the command runs.
 */
package net.minecraft.commands.arguments;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public class EntityArgument implements ArgumentType<EntityArgument.Selector> {
    /** The parsed word, looked up when the command runs. */
    public record Selector(String text) {}

    private EntityArgument() {}

    public static EntityArgument players() { return new EntityArgument(); }

    @Override public Selector parse(String word) throws CommandSyntaxException {
        if (word.startsWith("@") && !List.of("@a", "@p", "@s").contains(word)) {
            throw new CommandSyntaxException(() -> "expected @a, @p, @s or a player name, found '" + word + "'");
        }
        return new Selector(word);
    }

    public static Collection<ServerPlayer> getPlayers(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        MinecraftServer server = source.getServer();
        ServerPlayer self = source.getPlayer();
        String text = context.getArgument(name, Selector.class).text();
        List<ServerPlayer> found = switch (text) {
            case "@a" -> List.copyOf(server.getPlayerList().getPlayers());
            case "@s" -> self == null ? List.of() : List.of(self);
            case "@p" -> {
                Vec3 from = self == null ? Vec3.ZERO : self.position();
                yield server.getPlayerList().getPlayers().stream()
                        .min(Comparator.comparingDouble(p -> p.distanceToSqr(from))).map(p -> List.of(p)).orElse(List.of());
            }
            default -> {
                ServerPlayer player = server.getPlayerList().getPlayerByName(text);
                yield player == null ? List.of() : List.of(player);
            }
        };
        if (found.isEmpty()) throw new CommandSyntaxException(() -> "No player was found");
        return found;
    }
}
