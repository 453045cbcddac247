package com.galriria.supesmod.power;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Queues the lines of a lantern oath and sends them to the player one at a
 * time.
 */
public final class OathScheduler {

    /** Ten ticks (half a second) per line. */
    private static final int GAP_TICKS = 10;

    private OathScheduler() {
    }

    private record Line(ServerPlayer player, Component text, long fireTick) {
    }

    /**
     * One queue is shared by all players and every access locks on it.
     */
    private static final List<Line> QUEUE = new ArrayList<>();

    /** How many lines each color's oath has. */
    private static int lineCount(LanternColor color) {
        // Greed's oath has three lines; every other color has four.
        return color == LanternColor.GREED ? 3 : 4;
    }

    public static void reciteOath(ServerPlayer player, LanternColor color) {
        long now = player.server.getTickCount();
        Style style = Style.EMPTY.withColor(TextColor.fromRgb(color.rgb()));
        int lines = lineCount(color);

        synchronized (QUEUE) {
            for (int i = 0; i < lines; i++) {
                Component line = Component.translatable(
                        "oath.galriria." + color.id() + "." + (i + 1)).withStyle(style);
                // First line after 5 ticks, then one every GAP_TICKS.
                long at = now + 5 + i * (long) GAP_TICKS;
                QUEUE.add(new Line(player, line, at));
            }
        }
    }

    /** Sends and removes every queued line whose tick has come. */
    public static void tick(MinecraftServer server) {
        long now = server.getTickCount();
        synchronized (QUEUE) {
            Iterator<Line> it = QUEUE.iterator();
            while (it.hasNext()) {
                Line line = it.next();
                // Using >= means a line that is late still fires.
                if (now >= line.fireTick) {
                    if (line.player.isAlive() && !line.player.hasDisconnected()) {
                        line.player.sendSystemMessage(line.text);
                    }
                    // The line is dropped even when it was not sent, so lines for dead or
                    // disconnected players never pile up.
                    it.remove();
                }
            }
        }
    }
}
