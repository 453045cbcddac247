package com.galriria.supesmod.client;

import com.galriria.supesmod.power.Power;
import com.galriria.supesmod.power.PowerCategory;

import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * Client-side cache of tracked players' transformation forms, used to pick replacement skins. For each
 * entity it stores the primary form plus any extra forms kept on, so that combined skins (for example
 * {@code lantern_fused/<base>_<ring>} or {@code symbiote_lantern/...}) can be chosen.
 *
 * <p>Replaced wholesale per entity on each {@link #set} call.
 */
public final class ClientFormStates {
    private ClientFormStates() {}

    /**
     * One stored form. {@code variant} is the symbiote variant or the ring's colour, empty otherwise.
     * {@code active} marks whether the form is currently worn; extra forms are always stored as active.
     */
    public record Form(Power power, String variant, boolean active, boolean arachnid, int output, int owned) {}

    /**
     * Keyed by entity id. Values are immutable copies; set() swaps the whole list instead of
     * editing it in place.
     */
    private static final Map<Integer, List<Form>> STATES = new java.util.concurrent.ConcurrentHashMap<>();
    /** Entity ids of lanterns currently shown maskless — from the sync packet. */
    private static final java.util.Set<Integer> MASKLESS = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /** True if this lantern is currently shown maskless. */
    public static boolean lanternMaskless(int entityId) { return MASKLESS.contains(entityId); }

    /** Per-entity horizontal shift for the maskless lantern face layer; absent means 0. */
    private static final Map<Integer, Integer> MASK_SHIFT = new java.util.concurrent.ConcurrentHashMap<>();
    public static int lanternMaskShift(int entityId) { return MASK_SHIFT.getOrDefault(entityId, 0); }
    /** Sets or clears (on 0) the mask shift for one entity. */
    public static void setMaskShift(int entityId, int shift) {
        if (shift == 0) {
            MASK_SHIFT.remove(entityId);
        } else {
            MASK_SHIFT.put(entityId, shift);
        }
    }

    /** Replaces a player's forms wholesale — the primary one plus any extra suits they keep ON (for combining). */
    public static void set(int entityId, String powerId, String variant, boolean active, boolean arachnid, int output, int owned,
            List<String> extraIds, List<String> extraVariants, boolean maskless, int maskShift) {
        // Zero is removed rather than stored, so lanternMaskShift's default of 0 stands for "no
        // shift".
        if (maskShift == 0) {
            MASK_SHIFT.remove(entityId);
        } else {
            MASK_SHIFT.put(entityId, maskShift);
        }
        if (maskless) {
            MASKLESS.add(entityId);
        } else {
            MASKLESS.remove(entityId);
        }
        // An unknown power id adds no primary form. The extras are still added, and get() then
        // returns the first extra.
        java.util.Optional<Power> prim = Power.byId(powerId);
        java.util.List<Form> forms = new java.util.ArrayList<>();
        // A null variant is stored as "", so the isEmpty() checks further down never see null.
        prim.ifPresent(p -> forms.add(new Form(p, variant == null ? "" : variant, active, arachnid, output, owned)));
        if (extraIds != null) {
            for (int i = 0; i < extraIds.size(); i++) {
                // A missing or short variant list gives "" for the remaining extras.
                String s = extraVariants != null && i < extraVariants.size() ? extraVariants.get(i) : "";
                // Extras copy arachnid, output and owned from the primary arguments and are always
                // marked active.
                Power.byId(extraIds.get(i)).ifPresent(
                        p -> forms.add(new Form(p, s == null ? "" : s, true, arachnid, output, owned)));
            }
        }
        // Removing the entry instead of storing an empty list keeps trackedIds() limited to
        // entities that have forms.
        if (forms.isEmpty()) STATES.remove(entityId);
        else STATES.put(entityId, List.copyOf(forms));
    }

    /** The player's primary form, if any. */
    public static java.util.Optional<Form> get(int entityId) {
        List<Form> f = STATES.get(entityId);
        return (f == null || f.isEmpty()) ? java.util.Optional.empty() : java.util.Optional.of(f.get(0));
    }

    /** Every stored form (primary first, then any extras). */
    public static List<Form> all(int entityId) {
        return STATES.getOrDefault(entityId, List.of());
    }

    /** Entity ids that currently have any stored form. */
    public static java.util.Set<Integer> trackedIds() {
        // Live key view of the concurrent map, so it reflects later set() and clear() calls.
        return STATES.keySet();
    }

    /** The replacement skin of the primary form, or empty when it has none. */
    public static java.util.Optional<ResourceLocation> replacementSkin(int entityId) {
        // No wearer is passed, so this never fuses with a ring and never gives way to a symbiote.
        return get(entityId).flatMap(ClientFormStates::replacementSkinFor);
    }

    /** True if any stored form (not just the primary) has a replacement skin. */
    public static boolean anyReplacement(int entityId) {
        for (Form f : all(entityId)) if (replacementSkinFor(f).isPresent()) return true;
        return false;
    }

    /** True if any stored form with a replacement skin also covers the head. */
    public static boolean replacementCoversHead(int entityId) {
        for (Form f : all(entityId)) {
            if (replacementSkinFor(f).isEmpty()) continue;
            if (coversHead(f)) return true;
        }
        return false;
    }

    /** Whether a form's replacement skin covers the head. */
    private static boolean coversHead(Form f) {
        if (f.power() == Power.SHAZAM) return false; // head left bare
        // The lantern's head is handled separately, depending on the mask state.
        if (f.power() == Power.LANTERN) return false;
        return true;
    }

    /** True if a lantern form with a replacement skin is drawn with its mask on (not maskless). */
    public static boolean replacementMasksFace(int entityId) {
        for (Form f : all(entityId)) {
            if (replacementSkinFor(f).isEmpty()) continue;
            // The maskless flag is read for the entity id argument, not from the form.
            if (f.power() == Power.LANTERN && !lanternMaskless(entityId)) return true;
        }
        return false;
    }

    private static String symbioteDir(Form f) {
        if (f.arachnid()) return "symbiote_arachnid/";
        // Arachnid takes precedence over output. When not arachnid, output 1 selects the tainted
        // directory.
        return f.output() == 1 ? "symbiote_tainted/" : "symbiote/";
    }

    /** The player's active lantern ring form, or null. */
    private static Form activeRing(int entityId) {
        // Returns the first matching form in stored order, so the primary wins over extras.
        for (Form o : all(entityId)) if (o.power() == Power.LANTERN && o.active() && !o.variant().isEmpty()) return o;
        return null;
    }

    /** True if the player has a non-arachnid Symbiote form currently worn. */
    private static boolean activeSymbiote(int entityId) {
        for (Form o : all(entityId)) if (o.power() == Power.SYMBIOTE && o.active() && !o.variant().isEmpty() && !o.arachnid()) return true;
        return false;
    }

    /** The replacement texture for one stored form, or empty. */
    public static java.util.Optional<ResourceLocation> replacementSkinFor(Form f) {
        return replacementSkinFor(f, null);
    }

    /** Wearer-aware form of {@link #replacementSkinFor(Form)}, which resolves collisions with the wearer's other forms. */
    public static java.util.Optional<ResourceLocation> replacementSkinFor(Form f, @org.jetbrains.annotations.Nullable LivingEntity wearer) {
        if (f == null) return java.util.Optional.empty();
        // A primary skin gives way to a worn symbiote, and fuses with an active lantern ring.
        String prim = primarySkin(f);
        if (prim != null) {
            // symbioteUp also counts arachnid symbiotes, so a primary skin hides under any worn
            // symbiote.
            if (wearer != null && symbioteUp(wearer.getId())) return java.util.Optional.empty();
            Form r = wearer == null ? null : activeRing(wearer.getId());
            // Example: primary "shazam" with ring variant "blue" gives
            // galriria:textures/entity/lantern_fused/shazam_blue.png.
            if (r != null) return java.util.Optional.of(entity("lantern_fused/" + prim + "_" + r.variant()));
            return java.util.Optional.of(entity(prim));
        }
        // A worn symbiote has no skin while the Raimi suit suppresses it.
        if (f.power() == Power.SYMBIOTE && f.active() && !f.variant().isEmpty()) {
            // Checked before the ring fusion, so a suppressed symbiote also drops its fused
            // lantern skin.
            if (raimi(wearer)) return java.util.Optional.empty();
            // A lantern ring over a non-arachnid symbiote uses the fused symbiote_lantern/<tint>_<variant>_<ring> skin.
            Form ring = wearer == null ? null : activeRing(wearer.getId());
            // Arachnid symbiotes skip the fusion and fall through to symbiote_arachnid/<variant>.
            if (ring != null && !f.arachnid()) return java.util.Optional.of(entity(
                    "symbiote_lantern/" + (f.output() == 1 ? "tainted_" : "plain_") + f.variant() + "_" + ring.variant()));
            return java.util.Optional.of(entity(symbioteDir(f) + f.variant()));
        }
        // A lantern ring alone; it yields to a worn symbiote or a primary skin, which carry the ring themselves.
        if (f.power() == Power.LANTERN && f.active() && !f.variant().isEmpty()) {
            // Only a non-arachnid symbiote takes over the ring here, which matches the fusion rule
            // above. A primary skin takes over regardless.
            if (wearer != null && (activeSymbiote(wearer.getId()) || primarySkinUp(wearer.getId()))) return java.util.Optional.empty();
            return java.util.Optional.of(entity("lantern/" + f.variant()));
        }
        // Black Panther needs no variant, only the active flag.
        if (f.power() == Power.BLACK_PANTHER && f.active()) return java.util.Optional.of(entity("black_panther"));
        return java.util.Optional.empty();
    }

    /**
     * The primary skin name for a form, or null. The Thing always has one; Gamma powers, Steel Skin, Shazam
     * and Cryokinesis only while active.
     */
    private static String primarySkin(Form f) {
        // Checked before the active test, so a Thing form always has a skin.
        if (f.power() == Power.THING) return "thing"; // shown even when not active
        if (!f.active()) return null;
        // Gamma powers use their own id as the skin name.
        if (f.power().category() == PowerCategory.GAMMA) return f.power().id();
        if (f.power() == Power.STEEL_SKIN) return "steel_skin";
        if (f.power() == Power.SHAZAM) return "shazam";
        if (f.power() == Power.CRYOKINESIS) return "cryokinesis";
        return null;
    }

    /** True if any stored form has a primary skin. */
    private static boolean primarySkinUp(int entityId) {
        for (Form o : all(entityId)) if (primarySkin(o) != null) return true;
        return false;
    }

    /** True if a Symbiote form is worn (arachnid included). */
    private static boolean symbioteUp(int entityId) {
        // Unlike activeSymbiote, this counts arachnid forms too.
        for (Form o : all(entityId)) if (o.power() == Power.SYMBIOTE && o.active() && !o.variant().isEmpty()) return true;
        return false;
    }

    /** True if the wearer is a player whose Raimi suit suppresses the symbiote skin. */
    private static boolean raimi(@org.jetbrains.annotations.Nullable LivingEntity wearer) {
        return wearer instanceof net.minecraft.world.entity.player.Player p
                && com.galriria.supesmod.power.RaimiSuit.suppressesSymbioteSkin(p);
    }

    /**
     * The symbiote skin of the first stored Symbiote form with a variant, or empty. Unlike
     * {@link #replacementSkin}, this doesn't require the form to be active and ignores other forms.
     */
    public static java.util.Optional<ResourceLocation> symbioteSkin(int entityId) {
        return symbioteSkin(entityId, null);
    }

    /** Wearer-aware symbiote skin — empty while the wearer's Raimi suit suppresses it. */
    public static java.util.Optional<ResourceLocation> symbioteSkin(int entityId, @org.jetbrains.annotations.Nullable LivingEntity wearer) {
        for (Form f : all(entityId)) {
            // The active flag is ignored here. The Raimi check runs only once a symbiote form with
            // a variant is found.
            if (f.power() != Power.SYMBIOTE || f.variant().isEmpty()) continue;
            if (raimi(wearer)) return java.util.Optional.empty();
            return java.util.Optional.of(entity(symbioteDir(f) + f.variant()));
        }
        return java.util.Optional.empty();
    }

    private static ResourceLocation entity(String path) {
        // Every skin name maps to galriria:textures/entity/<name>.png.
        return ResourceLocation.fromNamespaceAndPath("galriria", "textures/entity/" + path + ".png");
    }

    /** Drops all stored forms. */
    public static void clear() {
        // Only the forms are dropped. The maskless and mask-shift entries stay.
        STATES.clear();
    }
}
