// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.server;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.scores.Scoreboard;

/**
 * The server: its levels by dimension, players, registries, commands, recipes, scoreboard and tick
 * count.
 * The host builds it, adds the levels and ticks it; tasks handed to tell() run on the next tick.
 */
public class MinecraftServer {
    private static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));

    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(10);
    private final RegistryAccess registryAccess;
    private final Commands commands;
    private final Scoreboard scoreboard = new Scoreboard();
    private final RecipeManager recipeManager = new RecipeManager();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private int tickCount;

    public MinecraftServer(RegistryAccess registryAccess) {
        this.registryAccess = registryAccess;
        this.commands = new Commands(registryAccess);
    }

    public void addLevel(ResourceKey<Level> dimension, ServerLevel level) {
        levels.put(dimension, level);
    }

    /** The level of that dimension, or null when the server has none. */
    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public ServerLevel overworld() {
        return levels.get(OVERWORLD);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return Collections.unmodifiableCollection(levels.values());
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public Commands getCommands() {
        return commands;
    }

    public RecipeManager getRecipeManager() {
        return recipeManager;
    }

    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    public int getTickCount() {
        return tickCount;
    }

    /** Queues a task for the next tick, whichever thread hands it over. */
    public synchronized void tell(TickTask task) {
        // The task's tick is ignored, and the task always waits for the next tick. The game's
        // server also runs queued tasks between ticks while it waits.
        tasks.add(task);
    }

    /** One server tick: counts it and runs the queued work (work queued meanwhile waits for the next tick). */
    public void tick() {
        // This tick only counts and runs tasks. The game's server tick also ticks every level and
        // the players' connections; with this stub the host does that through each ServerLevel's
        // own tick.
        tickCount++;
        Runnable task;
        int n;
        synchronized (this) {
            n = tasks.size();
        }
        for (int i = 0; i < n; i++) {
            synchronized (this) {
                task = tasks.poll();
            }
            task.run();
        }
    }
}
