/*
 * Keeps a list of timed columns. add stamps each one with the level's game time, and active
 * filters the list as it reads it and removes the expired columns. Columns leave the list only
 * when active is called.
 */
package com.galriria.supesmod.client;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

/** The Bifrost columns standing in the world, each for its own number of ticks. */
public final class ClientBifrost {
    private ClientBifrost() {}

    /** A column at a position, from a start game time, lasting totalTicks. */
    public record Column(Vec3 pos, long startTime, int totalTicks) {}

    /**
     * The list is copy-on-write, so active can remove entries while it loops: the loop walks a
     * snapshot.
     */
    private static final List<Column> COLUMNS = new CopyOnWriteArrayList<>();

    /** Adds a column starting now. With no level loaded the column is dropped. */
    public static void add(double x, double y, double z, int ticks) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        COLUMNS.add(new Column(new Vec3(x, y, z), mc.level.getGameTime(), ticks));
    }

    /** The columns still standing at the given game time; the ended ones are pruned. */
    public static List<Column> active(long gameTime) {
        if (COLUMNS.isEmpty()) return List.of();
        List<Column> live = new ArrayList<>(COLUMNS.size());
        for (Column c : COLUMNS) {
            // Added at 100 for 40 ticks, a column is returned through 139 and pruned at 140.
            if (gameTime >= c.startTime() + c.totalTicks()) COLUMNS.remove(c);
            else live.add(c);
        }
        // The caller gets a fresh list, so it does not shift when columns expire later.
        return live;
    }
}
