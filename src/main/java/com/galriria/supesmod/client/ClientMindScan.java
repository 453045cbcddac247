package com.galriria.supesmod.client;

import java.util.List;

/** Client-side Mind Scan state — the server-sent readout shown on the HUD. */
public final class ClientMindScan {
    private ClientMindScan() { }

    /**
     * -1 means no scanned entity.
     */
    private static int entityId = -1;
    private static List<String> lines = List.of();
    /** Status chip colour; 0 when there is none. */
    private static int chip;

    public static void set(int id, List<String> readout, int chipColour) {
        entityId = id;
        // A null readout becomes empty. Copying keeps later changes to the caller's list off the
        // HUD.
        lines = readout == null ? List.of() : List.copyOf(readout);
        chip = chipColour;
    }

    public static int chip() { return chip; }

    /** True while a chip colour is set. */
    public static boolean stark() { return chip != 0; }

    public static int entityId() { return entityId; }

    public static List<String> lines() { return lines; }

    public static void clear() {
        entityId = -1;
        lines = List.of();
        chip = 0;
    }
}
