/*
 * Holds the last synced stolen abilities, their translation keys and remaining tick counts, plus
 * the wall-clock time of that sync. render counts down from that time and draws one timer row per
 * key, only while the local player's power is ROGUE. abilities() passes the first two stolen
 * abilities to RogueMoves.list.
 */
package com.galriria.supesmod.client;

import com.galriria.supesmod.power.Power;
import com.galriria.supesmod.power.PowerAbility;
import com.galriria.supesmod.power.RogueMoves;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Rogue 偷来的能力及各自剩余时间的 HUD。[UI] 摆哪、多久告警。
 */
public final class ClientRogue {
    private ClientRogue() {}

    private static List<PowerAbility> stolen = List.of();
    private static List<String> names = List.of();
    private static List<Integer> left = List.of();
    private static long at;

    /**
     * Ordinals outside PowerAbility's range are skipped, so stolen can be shorter than abilities;
     * keys and remaining are stored as given and must line up index by index, since render reads
     * left.get(i) for each name.
     */
    public static void set(List<Integer> abilities, List<String> keys, List<Integer> remaining) {
        List<PowerAbility> list = new ArrayList<>();
        for (int o : abilities) {
            if (o >= 0 && o < PowerAbility.values().length) list.add(PowerAbility.values()[o]);
        }
        stolen = list;
        names = keys;
        left = remaining;
        at = System.currentTimeMillis();
    }

    /**
     * An empty first or second slot is passed as null.
     */
    public static List<PowerAbility> abilities() {
        return RogueMoves.list(
                stolen.size() > 0 ? stolen.get(0) : null,
                stolen.size() > 1 ? stolen.get(1) : null);
    }

    public static void render(GuiGraphics g, Minecraft mc) {
        if (names.isEmpty() || !ClientPowerState.getPower().map(p -> p == Power.ROGUE).orElse(false)) return;
        // Dividing by 50 ms assumes 20 ticks per second; 3 s after the sync gone is 60.
        int gone = (int) ((System.currentTimeMillis() - at) / 50); // 同步以来过了多少 tick
        // 从屏幕底部往上排，每行 12 像素。
        int y = g.guiHeight() - 14 - names.size() * 12;
        for (int i = 0; i < names.size(); i++) {
            int ticks = Math.max(0, left.get(i) - gone);
            if (ticks <= 0) continue; // 过期就不画，等下一次同步
            // Minutes are ticks / 1200 and seconds (ticks / 20) % 60, so 1500 ticks shows 1:15.
            String time = String.format("%d:%02d", ticks / 1200, (ticks / 20) % 60);
            Component line = Component.translatable(names.get(i)).append("  " + time);
            int w = mc.font.width(line);
            g.fill(4, y - 2, 4 + 6 + w, y + 10, 0x88000000);
            // 最后 5 秒闪烁告警。
            g.fill(4, y - 2, 6, y + 10, ticks < 100 && (gone / 5) % 2 == 0 ? 0xFFFF5555 : 0xFF59D973);
            g.drawString(mc.font, line, 8, y, 0xFFFFFFFF);
            y += 12;
        }
    }
}
