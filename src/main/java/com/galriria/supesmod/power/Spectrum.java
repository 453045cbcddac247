package com.galriria.supesmod.power;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.Mth;

/**
 * Lantern fill, one number from 0 to 1 per colour, and tracking of a tie between the top two
 * colours.
 */
public class Spectrum {
    public static final float SEED_MAX = 0.4f;

    /** Fill at which a colour is calling. */
    public static final float CALLING = 0.75f;

    // ------------------------------------------------------------------ data

    /** Largest gap between the top two colours that still counts as a tie. */
    public static final float TIE = 0.02f;

    /**
     * How many whole days two colours must sit within {@link #TIE} of each other before the tie
     * resolves.
     */
    public static final int TIE_DAYS = 3;

    /**
     * Indexed by colour ordinal, and saved in that order. Reordering LanternColor reorders saved
     * fills.
     */
    private final float[] fill = new float[LanternColor.values().length];
    private boolean seeded;

    // ------------------------------------------------- contested wear

    /**
     * Start of the current tie interval, or -1 when there is none. Counted in days, not ticks.
     */
    private long tieSince = -1;

    /**
     * The ids of the pair the interval is about. A change of pair starts a new interval.
     */
    private List<String> tied = List.of();

    private boolean bonded;

    public Spectrum() {
    }

    private Spectrum(List<Float> fill, boolean seeded, long tieSince, List<String> tied, boolean bonded) {
        // Missing saved entries stay 0. Extra entries are ignored.
        for (int i = 0; i < this.fill.length && i < fill.size(); i++) {
            this.fill[i] = fill.get(i);
        }
        this.seeded = seeded;
        this.tieSince = tieSince;
        this.tied = List.copyOf(tied);
        this.bonded = bonded;
    }

    /**
     * Every field is optional. An empty record decodes to all-zero fill, not seeded, no tie, not
     * bonded.
     */
    public static final Codec<Spectrum> CODEC = RecordCodecBuilder.create(inst -> inst.group(
            Codec.FLOAT.listOf().optionalFieldOf("fill", List.of()).forGetter(Spectrum::fillList),
            Codec.BOOL.optionalFieldOf("seeded", false).forGetter(s -> s.seeded),
            Codec.LONG.optionalFieldOf("tieSince", -1L).forGetter(s -> s.tieSince),
            Codec.STRING.listOf().optionalFieldOf("tied", List.of()).forGetter(s -> s.tied),
            Codec.BOOL.optionalFieldOf("bonded", false).forGetter(s -> s.bonded)
    ).apply(inst, Spectrum::new));

    private List<Float> fillList() {
        List<Float> out = new ArrayList<>(fill.length);
        for (float f : fill) {
            out.add(f);
        }
        return out;
    }

    public boolean seeded() {
        return seeded;
    }

    public void setSeeded(boolean seeded) {
        this.seeded = seeded;
    }

    public float get(LanternColor colour) {
        return fill[colour.ordinal()];
    }

    public void set(LanternColor colour, float value) {
        // Clamped to 0..1.
        fill[colour.ordinal()] = Mth.clamp(value, 0f, 1f);
    }

    /**
     * Add to one colour, clamped. Returns whether anything changed.
     */
    public boolean add(LanternColor colour, float amount) {
        float was = get(colour);
        set(colour, was + amount);
        // False when already at a bound. For example, at 1.0, adding 0.1 changes nothing.
        return get(colour) != was;
    }

    /**
     * A copy of every colour's fill.
     */
    public float[] all() {
        return fill.clone();
    }

    public void setAll(float[] values) {
        // Copies as many values as both arrays hold, as given, without the clamp that set applies.
        System.arraycopy(values, 0, fill, 0, Math.min(values.length, fill.length));
    }

    /**
     * The colour most filled, or null when every colour is empty.
     */
    public LanternColor dominant() {
        LanternColor best = null;
        float most = 0f;
        for (LanternColor c : LanternColor.values()) {
            // Strict comparison: a tie goes to the colour earlier in enum order.
            if (get(c) > most) {
                most = get(c);
                best = c;
            }
        }
        return best;
    }

    /**
     * Whether this colour has reached {@link #CALLING}.
     */
    public boolean calling(LanternColor colour) {
        return get(colour) >= CALLING;
    }

    /**
     * Whether this Lantern is bonded.
     */
    public boolean bonded() {
        return bonded;
    }

    public void setBonded(boolean bonded) {
        this.bonded = bonded;
    }

    /**
     * The ids of the two colours in the current tie interval.
     */
    public List<String> tiedPair() {
        return tied;
    }

    public long tieSince() {
        return tieSince;
    }

    /**
     * Note the current top pair on this whole day. Returns the pair once both have stayed tied at or
     * above {@link #CALLING} for {@link #TIE_DAYS} days; null otherwise.
     */
    public LanternColor[] noteTie(long day) {
        LanternColor first = null;
        LanternColor second = null;
        for (LanternColor c : LanternColor.values()) {
            // Strict comparisons: among equal fills, the earlier colour ranks first.
            if (first == null || get(c) > get(first)) {
                second = first;
                first = c;
            } else if (second == null || get(c) > get(second)) {
                second = c;
            }
        }
        // Only the top colour must reach CALLING. The second only needs to be within TIE of it.
        boolean level = first != null && second != null
                && get(first) >= CALLING
                && Math.abs(get(first) - get(second)) <= TIE;
        if (!level) {
            tieSince = -1;
            tied = List.of();
            return null;
        }
        List<String> pair = List.of(first.id(), second.id());
        // The pair is ordered, so if the two colours swap rank the interval restarts. The first
        // day of a new interval always returns null.
        if (tieSince < 0 || !pair.equals(tied)) {
            tieSince = day;
            tied = pair;
            return null;
        }
        // Noted first on day 10, the pair is returned from day 13 on.
        return day - tieSince >= TIE_DAYS ? new LanternColor[]{first, second} : null;
    }
}
