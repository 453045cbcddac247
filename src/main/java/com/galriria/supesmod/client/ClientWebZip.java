package com.galriria.supesmod.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.phys.Vec3;

/**
 * Drawn web strands keyed by entity id, each running to a synced anchor point.
 */
public final class ClientWebZip {
    private ClientWebZip() {
    }

    /**
     * A drawn strand to an anchor. {@code colour} is the strand tint, {@code slimy} marks a
     * slimy strand.
     */
    public record Strand(Vec3 anchor, int colour, boolean slimy) {
    }

    /**
     * A concurrent map lets strands be set or removed while all() is being iterated, without
     * ConcurrentModificationException.
     */
    private static final Map<Integer, Strand> STRANDS = new ConcurrentHashMap<>();

    /**
     * Sync one entity's strand to its anchor; {@code anchor == null} clears just that strand.
     */
    public static void set(int entityId, Vec3 anchor, int colour, boolean slimy) {
        if (anchor == null) {
            STRANDS.remove(entityId);
        } else {
            // At most one strand per entity; a new anchor replaces the old one.
            STRANDS.put(entityId, new Strand(anchor, colour, slimy));
        }
    }

    public static Map<Integer, Strand> all() {
        // This is the live map itself, so callers see later updates.
        return STRANDS;
    }

    public static void clear() {
        STRANDS.clear();
    }

}
