package com.galriria.supesmod.power;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * A flier's loadout — nine quick slots, each empty, a builtin kind id, or {@code custom:<index>}
 * naming one of the flier's custom designs ({@link CustomConstruct}). The serialized form is
 * {@code {quick: [ids], custom: [designs]}}.
 */
public record ConstructLoadout(List<String> quick, List<CustomConstruct> custom) {

    /** The number of quick slots. */
    public static final int SLOTS = 9;

    /**
     * Both keys are optional and decode to empty lists, so quick may hold fewer than SLOTS ids;
     * nine() pads them.
     */
    public static final Codec<ConstructLoadout> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.listOf().optionalFieldOf("quick", List.of()).forGetter(ConstructLoadout::quick),
            CustomConstruct.CODEC.listOf().optionalFieldOf("custom", List.of()).forGetter(ConstructLoadout::custom)
    ).apply(i, ConstructLoadout::new));

    /** The default loadout: the builtin catalogue in order, padded with empty slots, and no designs. */
    public static ConstructLoadout fresh() {
        List<String> quick = new ArrayList<>();
        for (String id : ConstructKind.catalogue()) {
            // Nine builtin kinds fill exactly SLOTS; the guard drops any beyond nine.
            if (quick.size() < SLOTS) quick.add(id);
        }
        while (quick.size() < SLOTS) quick.add("");
        return new ConstructLoadout(List.copyOf(quick), List.of());
    }

    /** The quick slots normalized to exactly {@link #SLOTS} entries (padded or trimmed). */
    public List<String> nine() {
        List<String> out = new ArrayList<>(quick);
        while (out.size() < SLOTS) out.add("");
        // Trims or pads: 11 ids give the first 9; 4 ids give those 4 plus five "".
        return out.subList(0, SLOTS);
    }

    public String slot(int index) {
        List<String> all = nine();
        // An out-of-range index reads as an empty slot instead of throwing.
        return index >= 0 && index < SLOTS ? all.get(index) : "";
    }

    public ConstructLoadout withSlot(int index, String id) {
        List<String> out = new ArrayList<>(nine());
        // An out-of-range index leaves every slot unchanged, and null is stored as "". The result
        // always has exactly nine slots.
        if (index >= 0 && index < SLOTS) out.set(index, id == null ? "" : id);
        return new ConstructLoadout(List.copyOf(out), custom);
    }

    /** The design at {@code index}, or null if there is no such entry. */
    public CustomConstruct design(int index) {
        return index >= 0 && index < custom.size() ? custom.get(index) : null;
    }

    /** Replaces the design at {@code index}, or appends it when the index is out of range. */
    public ConstructLoadout withDesign(int index, CustomConstruct design) {
        List<CustomConstruct> out = new ArrayList<>(custom);
        if (index >= 0 && index < out.size()) out.set(index, design);
        else out.add(design);
        // quick is kept exactly as stored, not normalized to nine.
        return new ConstructLoadout(quick, List.copyOf(out));
    }

    /**
     * Design {@code index} deleted: slots naming that design empty out and slots naming a later
     * design renumber down, so no slot ends up pointing at a different design.
     */
    public ConstructLoadout withoutDesign(int index) {
        // Out of range: the same instance is returned untouched.
        if (index < 0 || index >= custom.size()) return this;
        List<CustomConstruct> designs = new ArrayList<>(custom);
        designs.remove(index);
        List<String> slots = new ArrayList<>(nine());
        for (int s = 0; s < slots.size(); s++) {
            int points = ConstructKind.customIndex(slots.get(s));
            // Deleting design 1 turns slots custom:0, custom:1, custom:2 into custom:0, "",
            // custom:1.
            if (points == index) slots.set(s, "");
            else if (points > index) slots.set(s, ConstructKind.CUSTOM + (points - 1));
        }
        return new ConstructLoadout(List.copyOf(slots), List.copyOf(designs));
    }
}
