package com.galriria.supesmod.client;

import net.minecraft.client.Minecraft;

/** Client-side power dial: hold Shift and an ability key, then scroll to
 *  change that slot's percent. Also tracks quick taps and the Speedforce
 *  tier scroll. */
public final class ClientOfaDial {
    /** Percent change per scroll tick while dialing. */
    private static final int STEP = 5;

    /** Keybind slot currently being dialed, or -1. */
    private static int dialing = -1;
    /** Ticks a key must be held before it counts as a dial rather than a tap. */
    private static final int HOLD_TICKS = 8;

    /** Slot currently being dialed, else -1. */
    public static int dialingSlot() { return dialing; }

    public static boolean isOneForAll() {
        return ClientPowerState.getPower().filter(p -> p == com.galriria.supesmod.power.Power.ONE_FOR_ALL).isPresent();
    }

    public static boolean isStockpile() {
        return ClientPowerState.getPower().filter(p -> p == com.galriria.supesmod.power.Power.STOCKPILE).isPresent();
    }

    /** Powers that use the dial. */
    public static boolean dialable() { return isOneForAll() || isStockpile() || isRealitySize() || isExplosion(); }

    public static boolean isExplosion() {
        return ClientPowerState.getPower().filter(p -> p == com.galriria.supesmod.power.Power.EXPLOSION_QUIRK).isPresent();
    }

    /** Speedster: the scroll dials the Speedforce strength tier. */
    private static boolean isSpeedDial() {
        return ClientPowerState.getPower().filter(com.galriria.supesmod.power.Speedster::isSpeedforce).isPresent();
    }

    /** Reality Stone or Reality Manipulation. */
    private static boolean isRealitySize() {
        return ClientPowerState.getPower().filter(p ->
                p == com.galriria.supesmod.power.Power.REALITY_STONE
                        || p == com.galriria.supesmod.power.Power.REALITY_MANIPULATION).isPresent();
    }

    /** Reality powers dial only on keybind 2; everything else on any slot. */
    private static boolean dialableSlot(int slot) {
        // Slot index 1 is keybind 2.
        if (isRealitySize()) return slot == 1;
        return true;
    }

    /** Excess percent while in the ninth form, else 0. */
    public static int liveExcess() {
        if (!isNinth()) return 0;
        // With slot 0 toggled on, show its percent; otherwise the dialed slot's.
        return ClientPowerState.getToggle(0) ? ClientPowerState.getPercent(0)
                : (dialing >= 0 ? ClientPowerState.getPercent(dialing) : 0);
    }

    /** True for One For All in its ninth variant. */
    public static boolean isNinth() {
        return isOneForAll()
                && com.galriria.supesmod.power.OneForAllWielder.isNinth(ClientPowerState.getVariant());
    }

    /** Poll keybind state each tick while Shift is held. Holding a key for
     *  HOLD_TICKS dials it; for One For All and Explosion a shorter press is
     *  recorded as a tap. */
    public static void update() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || !dialable() || !mc.player.isShiftKeyDown()) {
            dialing = -1;
            // Leaving Shift or losing a dialable power clears all hold counters, so no press
            // carries over.
            java.util.Arrays.fill(held, 0);
            return;
        }
        // Ninth form with slot 0 toggled on: no dialing.
        if (isNinth() && ClientPowerState.getToggle(0)) {
            dialing = -1;
            return;
        }
        // One For All & Explosion: holding past HOLD_TICKS dials, a shorter press
        // is a tap. The ultimate slot never dials; slot 0 dials only in the ninth
        // form or for Explosion.
        if (isOneForAll() || isExplosion()) {
            java.util.List<com.galriria.supesmod.power.PowerAbility> list = ClientPowerState.abilities();
            // The ultimate is taken to be the last ability, and only these three count as one.
            com.galriria.supesmod.power.PowerAbility last = list.isEmpty() ? null : list.get(list.size() - 1);
            boolean hasUltimate = last == com.galriria.supesmod.power.PowerAbility.UNITED_STATES_SMASH
                    || last == com.galriria.supesmod.power.PowerAbility.NINTH_PLUS_ULTRA
                    || last == com.galriria.supesmod.power.PowerAbility.EXP_ULTIMATE;
            int ult = hasUltimate ? list.size() - 1 : -1;
            for (int slot = 0; slot < com.galriria.supesmod.client.GalririaKeybinds.count(); slot++) {
                boolean down = com.galriria.supesmod.client.GalririaKeybinds.get(slot).isDown();
                if (down) {
                    held[slot]++;
                    boolean ninth = isNinth();
                    // Dialing starts on the tick a count reaches HOLD_TICKS (8). The early return
                    // leaves higher slots uncounted that tick.
                    if (slot != ult && (ninth || isExplosion() || slot != 0) && held[slot] >= HOLD_TICKS) {
                        dialing = slot;
                        return;
                    }
                } else {
                    // A press released before HOLD_TICKS is recorded as a tap.
                    if (held[slot] > 0 && held[slot] < HOLD_TICKS) {
                        // A tap is a release after 1 to 7 ticks. Only the latest tap is kept until
                        // takeTap reads it.
                        tap = slot;
                    }
                    held[slot] = 0;
                }
            }
            dialing = -1;
            return;
        }
        // Other dialable powers: any held dialable key dials at once.
        for (int slot = 0; slot < com.galriria.supesmod.client.GalririaKeybinds.count(); slot++) {
            // The first held dialable slot, in index order, wins.
            if (com.galriria.supesmod.client.GalririaKeybinds.get(slot).isDown() && dialableSlot(slot)) {
                dialing = slot;
                return;
            }
        }
        dialing = -1;
    }

    /** Ticks each keybind slot has been held. */
    private static final int[] held = new int[16];
    /** Slot tapped (released before HOLD_TICKS), else -1. */
    private static int tap = -1;

    /** True while Shift is down and any key is being held for One For All or
     *  Explosion. */
    public static boolean pending() {
        if (!isOneForAll() && !isExplosion()) return false;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || !mc.player.isShiftKeyDown()) return false;
        for (int s = 0; s < com.galriria.supesmod.client.GalririaKeybinds.count(); s++) {
            if (held[s] > 0) return true;
        }
        return false;
    }

    /** Consume the tapped slot (-1 if none), and clear it. */
    public static int takeTap() { int t = tap; tap = -1; return t; }

    /** Mouse scroll while dialing sends the percent change to the server. */
    @net.neoforged.bus.api.SubscribeEvent
    public void onScroll(net.neoforged.neoforge.client.event.InputEvent.MouseScrollingEvent event) {
        Minecraft mc = Minecraft.getInstance();
        // Speedforce: Shift+scroll steps the speed tier (1-5) when no slot is being dialed.
        if (dialing < 0 && isSpeedDial() && mc.player != null && mc.player.isShiftKeyDown()) {
            // Any scroll amount counts as one step up or down.
            int step = (int) Math.signum(event.getScrollDeltaY());
            if (step == 0) return;
            // The Speedforce tier is stored as slot 0's percent.
            int slot = 0;
            // A percent of 0 or less counts as tier 3.
            int pct = ClientPowerState.getPercent(slot);
            // The tier is the percent over 20, rounded and clamped to 1 to 5: 60 gives 3, 30 gives
            // 2, 100 gives 5.
            int lvl = pct <= 0 ? 3 : Math.max(1, Math.min(5, Math.round(pct / 20f)));
            int next = Math.max(1, Math.min(5, lvl + step));
            if (next != lvl) {
                net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                        new com.galriria.supesmod.network.SetPercentC2S(slot, com.galriria.supesmod.power.Speedster.percentFor(next)));
            }
            // The scroll is cancelled even at the tier limits, so it never reaches the hotbar.
            event.setCanceled(true);
            return;
        }
        if (dialing < 0) return;
        int dir = (int) Math.signum(event.getScrollDeltaY());
        if (dir == 0) return;
        // The percent is clamped to 0 to 100: 95 + 5 gives 100, and 100 + 5 stays 100, so no
        // packet goes out.
        int next = Math.max(0, Math.min(100, ClientPowerState.getPercent(dialing) + dir * STEP));
        if (next != ClientPowerState.getPercent(dialing)) {
            net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                    new com.galriria.supesmod.network.SetPercentC2S(dialing, next));
        }
        event.setCanceled(true);
    }
}
