package com.galriria.supesmod.client;

import com.galriria.supesmod.power.ConstructCells;
import com.galriria.supesmod.power.ConstructKind;
import com.galriria.supesmod.power.CustomConstruct;
import com.galriria.supesmod.power.PlacedConstructs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;

/**
 * Client copy of every entity's standing constructs, as synced from the server. Their cells
 * are claimed in {@link ConstructCells} whenever the set changes.
 */
public final class ClientPlaced {

    private ClientPlaced() {}

    /** One standing construct: its design id, origin, hand and rotation. */
    public record Standing(String id, BlockPos at, boolean mainHand, int turn) {}

    private static final Map<Integer, List<Standing>> STANDING = new ConcurrentHashMap<>();

    /**
     * The four lists are read in parallel by index, so each must be at least as long as ids. Empty
     * ids drops the entity's entry.
     */
    public static void set(int entityId, List<String> ids, List<BlockPos> at,
                           List<Boolean> hands, List<Integer> turns) {
        if (ids.isEmpty()) {
            STANDING.remove(entityId);
        } else {
            List<Standing> out = new ArrayList<>(ids.size());
            for (int i = 0; i < ids.size(); i++) {
                out.add(new Standing(ids.get(i), at.get(i), hands.get(i), turns.get(i)));
            }
            // The stored list is unmodifiable, so callers of of() and all() cannot alter it.
            STANDING.put(entityId, List.copyOf(out));
        }
        // Cells are rebuilt from every entity's constructs, not only the one just set.
        claim();
    }

    /** Replace the claimed cells with those of every holder's standing constructs. */
    private static void claim() {
        List<BlockPos> claimed = new ArrayList<>();
        for (List<Standing> mine : STANDING.values()) {
            for (Standing one : mine) {
                // A construct whose design lookup returns null claims no cells.
                CustomConstruct c = ClientLoadout.get().design(ConstructKind.customIndex(one.id()));
                if (c != null) claimed.addAll(PlacedConstructs.cellsOf(c, one.at(), one.turn()));
            }
        }
        // The whole client-side cell set is replaced, so constructs removed from STANDING lose
        // their cells here.
        ConstructCells.replace(true, claimed);
    }

    public static List<Standing> of(int entityId) {
        return STANDING.getOrDefault(entityId, List.of());
    }

    public static Map<Integer, List<Standing>> all() {
        // This is the live map, not a copy.
        return STANDING;
    }

    public static void clear() {
        STANDING.clear();
        ConstructCells.clear(true); // drop the client-side claimed cells too
    }

    /** Re-resolve one standing construct's cells. */
    public static List<BlockPos> cellsOf(Standing one) {
        CustomConstruct c = ClientLoadout.get().design(ConstructKind.customIndex(one.id()));
        return c == null ? List.of() : PlacedConstructs.cellsOf(c, one.at(), one.turn());
    }
}
