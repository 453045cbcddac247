// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import standin.Out;

/**
 * Who runs a command: the entity (null for the console), its permission level, the server, and
 * the level it runs in (the entity's own, unless /execute in names another).
 */
public class CommandSourceStack {
    private final Entity entity;
    private final int permissionLevel;
    private final MinecraftServer server;
    private final ServerLevel level;

    public CommandSourceStack(Entity entity, int permissionLevel, MinecraftServer server) {
        // Only entity, permission, server and level are kept, while the game's source also carries
        // a position, rotation and name.
        this(entity, permissionLevel, server, entity != null && entity.level() instanceof ServerLevel own ? own
                : server.overworld());
    }

    private CommandSourceStack(Entity entity, int permissionLevel, MinecraftServer server, ServerLevel level) {
        this.entity = entity;
        this.permissionLevel = permissionLevel;
        this.server = server;
        this.level = level;
    }

    /** The same source, run in another level. */
    public CommandSourceStack withLevel(ServerLevel level) {
        return new CommandSourceStack(entity, permissionLevel, server, level);
    }

    public ServerLevel getLevel() {
        return level;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public Entity getEntity() {
        return entity;
    }

    /** The player running the command; anyone else fails with a message. */
    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) return player;
        throw new CommandSyntaxException(Component.literal("A player is required to run this command here"));
    }

    public MinecraftServer getServer() {
        return server;
    }

    /** Tells the source in chat (allowLogging, the echo to other operators, has no one to reach here). */
    public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
        sendFailure(message.get());
    }

    /** A player source is told as its chat shows it; the console prints a chat line. */
    public void sendFailure(Component message) {
        // The message is sent unstyled, so success and failure look alike here; the game colours a
        // failure red.
        if (entity instanceof ServerPlayer player) player.sendSystemMessage(message);
        else Out.line("[chat] " + message.getString());
    }
}
