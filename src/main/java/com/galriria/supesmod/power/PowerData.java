/*
 * Keeps a player's owned powers as an ordered list of Owned entries plus an index naming the
 * active one, along with many short-lived gauges and timers that live only in memory. CODEC writes
 * just the entry list and the active index, so every runtime field returns to its initializer
 * after a decode. Accessors reach an entry in one of three ways: the active entry through
 * activeOwned, which wraps the index with clampIndex; any entry by id through ownedById, which
 * returns the first match; or the ONE FOR ALL entry through ofa. Each entry carries its own
 * toggles, cooldowns and levels, so switching the active power changes what the slot-based methods
 * read and write without copying any state. Most gauge setters clamp their input, so callers can
 * add deltas freely.
 */
package com.galriria.supesmod.power;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/** Persisted power record: possibly several owned powers, one active.
 *  Per-ability toggles/cooldowns and the ONE FOR ALL tolerance/wounds belong
 *  to the owned entry that uses them. The runtime fields below are never encoded. */
public final class PowerData {

    /** Ability slots per power. */
    public static final int ABILITY_SLOTS = 5;

    /** One owned power with its own toggle/cooldown/tolerance state. */
    public static final class Owned {
        /**
         * Stored in the form Power.migrate returns. Every id lookup compares against this stored
         * value with equals.
         */
        private String id;
        /**
         * Never null once constructed: a null argument becomes Optional.empty(), and the PowerData
         * methods that reassign it use Optional.ofNullable.
         */
        private Optional<String> variant;
        private boolean arachnidSkin;
        /** Arachnid host flag; latched together with {@link #arachnidSkin} by
         *  {@link PowerData#markSymbioteArachnid}. */
        private boolean arachnidHost;
        /** Hidden entries are skipped when cycling or selecting by id; their
         *  toggles and other state stay in the entry. */
        private boolean hidden;
        /**
         * One flag per ability slot. It is persisted as a bit mask with bit i standing for slot i,
         * so slots 0 and 2 on encode as 5.
         */
        private final boolean[] toggles = new boolean[ABILITY_SLOTS];
        /**
         * Remaining cooldown ticks per slot. CODEC does not include them, so a decoded entry
         * starts with every slot at 0.
         */
        private final int[] cooldowns = new int[ABILITY_SLOTS];
        /**
         * The setters on PowerData clamp this to 0–1, but the constructor stores a decoded value
         * exactly as given.
         */
        private float tolerance;
        /** Per-ability level (0–100). Missing entries read 0. */
        private final int[] percents = new int[ABILITY_SLOTS];
        /**
         * Wound tick counts used by the ONE FOR ALL accessors. setBrokenArm and setBrokenLeg floor
         * them at 0; decoding does not.
         */
        private int brokenArm;
        private int brokenLeg;

        /** Full construction; null percents = fresh zeros. */
        public Owned(String id, Optional<String> variant, boolean arachnidSkin, boolean arachnidHost,
                     int togglesMask, boolean hidden, float tolerance, List<Integer> percents,
                     int brokenArm, int brokenLeg) {
            // Runs the base constructor first, so id migration, null variant handling and toggle
            // unpacking happen before the extra fields are filled.
            this(id, variant, arachnidSkin, arachnidHost, togglesMask);
            this.hidden = hidden;
            this.tolerance = tolerance;
            this.brokenArm = brokenArm;
            this.brokenLeg = brokenLeg;
            // Copies at most ABILITY_SLOTS values. Extra items are dropped and a short list leaves
            // the remaining slots at 0, so [40, 70] gives 40, 70, 0, 0, 0. Values are stored here
            // without the 0–100 clamp that setPercent applies.
            if (percents != null) {
                for (int i = 0; i < ABILITY_SLOTS && i < percents.size(); i++)
                    this.percents[i] = percents.get(i);
            }
        }

        /** Construction without tolerance, percents or wounds: those stay 0. */
        public Owned(String id, Optional<String> variant, boolean arachnidSkin, boolean arachnidHost,
                     int togglesMask, boolean hidden) {
            // Chains to the base constructor, so tolerance, percents and both wound counters keep
            // their default of 0.
            this(id, variant, arachnidSkin, arachnidHost, togglesMask);
            this.hidden = hidden;
        }

        public Owned(String id, Optional<String> variant, boolean arachnidSkin, boolean arachnidHost,
                     int togglesMask) {
            this.id = Power.migrate(id);
            this.variant = variant == null ? Optional.empty() : variant;
            this.arachnidSkin = arachnidSkin;
            this.arachnidHost = arachnidHost;
            // Unpacks bit i into slot i. Bits at or above ABILITY_SLOTS are ignored, so mask
            // 0b100011 turns on slots 0 and 1 only.
            for (int i = 0; i < ABILITY_SLOTS; i++) toggles[i] = (togglesMask & (1 << i)) != 0;
        }

        public String id() { return id; }
        public Optional<String> variant() { return variant; }
        public boolean arachnidSkin() { return arachnidSkin; }
        public boolean arachnidHost() { return arachnidHost; }
        public boolean hidden() { return hidden; }
        /**
         * Changes only visibility. PowerData.setPowerHidden does not move the active index, so a
         * hidden active entry stays active until something else selects another entry.
         */
        public void setHidden(boolean h) { hidden = h; }
        public float tolerance() { return tolerance; }
        public int brokenArm() { return brokenArm; }
        public int brokenLeg() { return brokenLeg; }

        /**
         * Boxed copy used by the codec. It is always ABILITY_SLOTS long, so even a fresh entry
         * encodes five zeros.
         */
        List<Integer> percentList() {
            List<Integer> out = new ArrayList<>(ABILITY_SLOTS);
            for (int p : percents) out.add(p);
            return out;
        }

        /**
         * Inverse of the constructor's unpacking, so toggles survive an encode/decode round trip
         * unchanged.
         */
        int togglesMask() {
            int mask = 0;
            for (int i = 0; i < toggles.length; i++) if (toggles[i]) mask |= 1 << i;
            return mask;
        }

        /**
         * Each field name here is the persisted key. Every key except id has a default, so a
         * record missing any of them still decodes. Cooldowns are absent from the group and are
         * never written.
         */
        static final Codec<Owned> CODEC = RecordCodecBuilder.create(inst -> inst.group(
                Codec.STRING.fieldOf("id").forGetter(o -> o.id),
                Codec.STRING.optionalFieldOf("variant").forGetter(Owned::variant),
                Codec.BOOL.optionalFieldOf("arachnidSkin", false).forGetter(Owned::arachnidSkin),
                Codec.BOOL.optionalFieldOf("arachnidHost", false).forGetter(Owned::arachnidHost),
                Codec.INT.optionalFieldOf("toggles", 0).forGetter(Owned::togglesMask),
                Codec.BOOL.optionalFieldOf("hidden", false).forGetter(Owned::hidden),
                Codec.FLOAT.optionalFieldOf("tolerance", 0f).forGetter(Owned::tolerance),
                Codec.INT.listOf().optionalFieldOf("percents", List.of()).forGetter(Owned::percentList),
                Codec.INT.optionalFieldOf("brokenArm", 0).forGetter(Owned::brokenArm),
                Codec.INT.optionalFieldOf("brokenLeg", 0).forGetter(Owned::brokenLeg)
        ).apply(inst, (id, variant, as, ah, toggles, hidden, tol, pct, ba, bl) -> new Owned(
                id, variant, as, ah, toggles, hidden, tol, pct, ba, bl)));
    }

    /**
     * Order matters: active indexes into this list, cycling walks it in order, and lookups by id
     * return the first match.
     */
    private final List<Owned> owned = new ArrayList<>();
    /**
     * Can be out of range, for example right after a decode. Code that reads the active entry
     * passes it through clampIndex first.
     */
    private int active;

    public PowerData() {}

    /**
     * Decoding path. The list is filled before clampIndex runs, so a stored active of 5 with three
     * entries becomes 2, and any stored value with an empty list becomes 0.
     */
    private PowerData(List<Owned> owned, int active) {
        if (owned != null) this.owned.addAll(owned);
        this.active = clampIndex(active);
    }

    /**
     * Only these two fields round-trip. Everything declared below resets on decode.
     */
    public static final Codec<PowerData> CODEC = RecordCodecBuilder.create(inst -> inst.group(
            Owned.CODEC.listOf().optionalFieldOf("owned", List.of()).forGetter(d -> d.owned),
            Codec.INT.optionalFieldOf("active", 0).forGetter(d -> d.active)
    ).apply(inst, PowerData::new));

    // ----- runtime (never persisted) -----
    private Vec3 zipTarget;
    /**
     * Set together with zipTarget by startZip. clearZip resets both, nulling the target and
     * zeroing the ticks.
     */
    private int zipTicks;
    /**
     * These sets are handed out by reference, so callers add and remove block positions directly
     * on them.
     */
    private final Set<BlockPos> forcefieldBlocks = new HashSet<>();
    private final Set<BlockPos> lanternBlocks = new HashSet<>();
    /** Transform animation progress, clamped to 0–1. */
    private float transformProgress;
    /** Leap phase; setting it resets the leap tick counter. */
    private int leapState;
    private int leapTicks;
    private boolean gammaFallVulnerable;
    /** Rage gauge (0–1) and grace ticks. */
    private float rage;
    private int rageGrace;
    /** Last sent rage bucket (-1 = none yet). */
    private int rageBucket = -1;
    /** Lantern energy 0–1 per hand (main / other) and its last sent bucket. */
    private float lanternEnergy = 1f;
    /**
     * Energy for the other hand. The boolean overloads of the lantern methods pick between this
     * field and lanternEnergy.
     */
    private float lanternEnergyLeft = 1f;
    private int lanternBucket = -1;
    private int smashLandingTicks;
    /** Balance (-1 to 1), heat (0–1) and flame lock ticks. */
    private float balance;
    private float heat;
    private int flameLockTicks;
    private int prominenceTicks;
    /**
     * Starts at 0.35 rather than 0. setSweat and addSweat clamp it to 0–1.
     */
    private float sweat = 0.35f;
    private float absorbed;
    /** Blink scale (0–1), starts at 1. */
    private float blink = 1f;
    private int erasedTicks;
    private int reciproTicks;
    private int engineStallTicks;
    /** Fa Jin charge (0–1), burst ticks and burst power. */
    private float faJin;
    private int faJinBurstTicks;

    public int getFaJinBurstTicks() { return faJinBurstTicks; }
    /**
     * A negative tick count is stored as 0, the same floor used by the other tick setters here.
     */
    public void setFaJinBurstTicks(int t) { faJinBurstTicks = Math.max(0, t); }
    private float faJinBurstPower;

    public float getFaJinBurstPower() { return faJinBurstPower; }
    /**
     * Clamped to 0–1, so 1.4 stores 1 and -0.2 stores 0.
     */
    public void setFaJinBurstPower(float v) { faJinBurstPower = Math.max(0f, Math.min(1f, v)); }
    private float stockpile;
    private int crawlShown;

    public int getCrawlShown() { return crawlShown; }
    public void setCrawlShown(int shown) { this.crawlShown = shown; }

    /**
     * Stores the target and count as given, with no checks.
     */
    public void startZip(Vec3 target, int ticks) { this.zipTarget = target; this.zipTicks = ticks; }
    public Vec3 getZipTarget() { return zipTarget; }
    public int getZipTicks() { return zipTicks; }
    public void setZipTicks(int ticks) { this.zipTicks = ticks; }
    public void clearZip() { zipTarget = null; zipTicks = 0; }
    public Set<BlockPos> getForcefieldBlocks() { return forcefieldBlocks; }
    public Set<BlockPos> getLanternBlocks() { return lanternBlocks; }

    public float getTransformProgress() { return transformProgress; }
    public void setTransformProgress(float p) { transformProgress = Math.max(0f, Math.min(1f, p)); }

    public int getLeapState() { return leapState; }
    /**
     * Changing the phase restarts the counter, so the first tickLeap after setLeapState returns 1.
     */
    public void setLeapState(int s) { leapState = s; leapTicks = 0; }
    /**
     * Pre-increment, so the returned value counts the current tick.
     */
    public int tickLeap() { return ++leapTicks; }

    public boolean isGammaFallVulnerable() { return gammaFallVulnerable; }
    public void setGammaFallVulnerable(boolean v) { gammaFallVulnerable = v; }

    public float getRage() { return rage; }
    public void setRage(float v) { rage = Math.max(0f, Math.min(1f, v)); }
    public int getRageGrace() { return rageGrace; }
    public void setRageGrace(int t) { rageGrace = Math.max(0, t); }
    public int getRageBucket() { return rageBucket; }
    public void setRageBucket(int b) { rageBucket = b; }

    public float getLanternEnergy() { return lanternEnergy; }
    /**
     * The no-argument getter reads only the main hand.
     */
    public float getLanternEnergy(boolean mainHand) { return mainHand ? lanternEnergy : lanternEnergyLeft; }
    public void setLanternEnergy(boolean mainHand, float v) {
        // Routing through setLanternEnergy(float) gives both hands the same 0–1 clamp.
        if (mainHand) setLanternEnergy(v);
        else lanternEnergyLeft = Math.max(0f, Math.min(1f, v));
    }
    /**
     * Overspending bottoms out at 0, so 0.3 minus 0.5 leaves 0. A negative amount refills, capped
     * at 1.
     */
    public void spendLantern(boolean mainHand, float amount) {
        setLanternEnergy(mainHand, getLanternEnergy(mainHand) - amount);
    }
    public float getLanternEnergyLeft() { return lanternEnergyLeft; }
    public void setLanternEnergyLeft(float v) { lanternEnergyLeft = Math.max(0f, Math.min(1f, v)); }
    public void setLanternEnergy(float v) { lanternEnergy = Math.max(0f, Math.min(1f, v)); }
    public int getLanternBucket() { return lanternBucket; }
    public void setLanternBucket(int b) { lanternBucket = b; }

    public int getSmashLandingTicks() { return smashLandingTicks; }
    public void setSmashLandingTicks(int t) { smashLandingTicks = Math.max(0, t); }

    public float getBalance() { return balance; }
    /**
     * The only gauge here with a negative range. addBalance(0.5) from 0.8 stops at 1.
     */
    public void setBalance(float v) { balance = Math.max(-1f, Math.min(1f, v)); }
    public void addBalance(float d) { setBalance(balance + d); }
    public float getHeat() { return heat; }
    public void setHeat(float v) { heat = Math.max(0f, Math.min(1f, v)); }
    /**
     * Adds through setHeat, so the sum is clamped: 0.7 plus 0.6 stays at 1.
     */
    public void addHeat(float d) { setHeat(heat + d); }
    public int getFlameLock() { return flameLockTicks; }
    public void setFlameLock(int t) { flameLockTicks = Math.max(0, t); }

    public int getProminenceTicks() { return prominenceTicks; }
    public void setProminenceTicks(int t) { prominenceTicks = Math.max(0, t); }
    /** Prominence target entity id (-1 = none). */
    private int prominenceTarget = -1;
    public int getProminenceTarget() { return prominenceTarget; }
    public void setProminenceTarget(int id) { prominenceTarget = id; }

    public float getSweat() { return sweat; }
    public void setSweat(float v) { sweat = Math.max(0f, Math.min(1f, v)); }
    public void addSweat(float d) { setSweat(sweat + d); }
    public float getAbsorbed() { return absorbed; }
    public void setAbsorbed(float v) { absorbed = Math.max(0f, Math.min(1f, v)); }
    public void addAbsorbed(float d) { setAbsorbed(absorbed + d); }
    private boolean erasedApplied;
    public boolean isErasedApplied() { return erasedApplied; }
    public void setErasedApplied(boolean flag) { this.erasedApplied = flag; }
    /** Entity ids seen by the matrix (stored as an immutable copy). */
    private java.util.List<Integer> matrixSeen = java.util.List.of();
    public java.util.List<Integer> getMatrixSeen() { return matrixSeen; }
    /**
     * List.copyOf makes an unmodifiable copy and throws NullPointerException for a null list or
     * null elements. Later changes to the caller's list are not seen here.
     */
    public void setMatrixSeen(java.util.List<Integer> ids) { this.matrixSeen = java.util.List.copyOf(ids); }

    public float getBlink() { return blink; }
    public void setBlink(float v) { blink = Math.max(0f, Math.min(1f, v)); }
    public int getErasedTicks() { return erasedTicks; }
    public void setErasedTicks(int t) { erasedTicks = Math.max(0, t); }
    public int getReciproTicks() { return reciproTicks; }
    public void setReciproTicks(int t) { reciproTicks = Math.max(0, t); }

    public int getEngineStall() { return engineStallTicks; }
    public void setEngineStall(int t) { engineStallTicks = Math.max(0, t); }
    public float getFaJin() { return faJin; }
    public void setFaJin(float v) { faJin = Math.max(0f, Math.min(1f, v)); }
    public void addFaJin(float d) { setFaJin(faJin + d); }

    public float getStockpile() { return stockpile; }
    public void setStockpile(float v) { stockpile = Math.max(0f, Math.min(1f, v)); }
    public void addStockpile(float d) { setStockpile(stockpile + d); }
    private float kineticCharge;
    public float getKineticCharge() { return kineticCharge; }
    public void setKineticCharge(float v) { kineticCharge = Math.max(0f, Math.min(1f, v)); }
    public void addKineticCharge(float d) { setKineticCharge(kineticCharge + d); }
    /** Solar charge (0–1) and the last sent bucket (-1 = none yet). */
    private float solarCharge;
    public float getSolarCharge() { return solarCharge; }
    public void setSolarCharge(float v) { solarCharge = Math.max(0f, Math.min(1f, v)); }
    private int solarBucket = -1;
    public int getSolarBucket() { return solarBucket; }
    public void setSolarBucket(int b) { solarBucket = b; }
    private int solarFlareTicks;
    public int getSolarFlareTicks() { return solarFlareTicks; }
    public void setSolarFlareTicks(int t) { solarFlareTicks = Math.max(0, t); }
    private int solarPenaltyTicks;
    public int getSolarPenaltyTicks() { return solarPenaltyTicks; }
    public void setSolarPenaltyTicks(int t) { solarPenaltyTicks = Math.max(0, t); }
    private int kryptoniteTicks;
    public int getKryptoniteTicks() { return kryptoniteTicks; }
    public void setKryptoniteTicks(int t) { kryptoniteTicks = Math.max(0, t); }
    private int kryptoniteSeverity;
    public int getKryptoniteSeverity() { return kryptoniteSeverity; }
    /**
     * Stored unclamped, unlike the kryptonite tick count above it.
     */
    public void setKryptoniteSeverity(int s) { kryptoniteSeverity = s; }

    /** Darkness level, clamped to 0–1. */
    private float darkness;
    public float getDarkness() { return darkness; }
    public void setDarkness(float v) { darkness = Math.max(0f, Math.min(1f, v)); }

    /** Last sent darkness bucket (-1 = none yet). */
    private int darknessBucket = -1;
    public int getDarknessBucket() { return darknessBucket; }
    public void setDarknessBucket(int b) { darknessBucket = b; }

    private int voidTicks;
    public int getVoidTicks() { return voidTicks; }
    public void setVoidTicks(int t) { voidTicks = Math.max(0, t); }

    /** Active beam id ("" = none). */
    private String activeBeam = "";
    public String getActiveBeam() { return activeBeam; }
    /**
     * Null maps to "", which the field comment defines as none, so the getter never returns null.
     */
    public void setActiveBeam(String id) { activeBeam = id == null ? "" : id; }

    private int dynamicBeam = -1;
    public int getDynamicBeam() { return dynamicBeam; }
    /**
     * Any ordinal is stored unchecked. The initial value is -1.
     */
    public void setDynamicBeam(int ordinal) { dynamicBeam = ordinal; }

    /** Bifrost countdown and target (dimension "" = none). */
    private int bifrostTicks;
    private String bifrostDimension = "";
    private int bifrostX;
    private int bifrostY;
    private int bifrostZ;
    public int getBifrostTicks() { return bifrostTicks; }
    public void setBifrostTicks(int t) { bifrostTicks = Math.max(0, t); }
    public String getBifrostDimension() { return bifrostDimension; }
    public int getBifrostX() { return bifrostX; }
    public int getBifrostY() { return bifrostY; }
    public int getBifrostZ() { return bifrostZ; }
    /**
     * A null dimension is stored as "". The coordinates are kept exactly as given, and no method
     * here resets them.
     */
    public void setBifrostTarget(String dim, int x, int y, int z) {
        bifrostDimension = dim == null ? "" : dim;
        bifrostX = x;
        bifrostY = y;
        bifrostZ = z;
    }

    private boolean flyingBroadcast;
    public boolean getFlyingBroadcast() { return flyingBroadcast; }
    public void setFlyingBroadcast(boolean b) { flyingBroadcast = b; }

    /** Blast ability ordinal (-1 = none). */
    private int blastAbility = -1;
    private int blastTicks;

    public int getBlastAbility() { return blastAbility; }
    public void setBlastAbility(int o) { blastAbility = o; }
    public int getBlastTicks() { return blastTicks; }
    public void setBlastTicks(int t) { blastTicks = Math.max(0, t); }
    private int emberTicks;
    public int getEmberTicks() { return emberTicks; }
    public void setEmberTicks(int t) { emberTicks = Math.max(0, t); }
    private String gauntletWorking = "";
    public String getGauntletWorking() { return gauntletWorking; }
    public void setGauntletWorking(String w) { gauntletWorking = w == null ? "" : w; }
    /** Optic output level (1–5), default 3. */
    private int opticOutput = 3;
    private int boltCooldown;
    private int chestCharge;

    public int getOpticOutput() { return opticOutput; }
    /**
     * Clamped to 1–5, so 7 stores 5 and 0 stores 1.
     */
    public void setOpticOutput(int v) { opticOutput = Math.max(1, Math.min(5, v)); }
    public int getBoltCooldown() { return boltCooldown; }
    public void setBoltCooldown(int t) { boltCooldown = Math.max(0, t); }
    public int getChestCharge() { return chestCharge; }
    public void setChestCharge(int t) { chestCharge = Math.max(0, t); }
    /** Shown speed level (-1 = none). */
    private int speedShown = -1;
    private boolean vibrating;
    private int meteorCharge;
    private double tendrilLastY;

    public int getSpeedShown() { return speedShown; }
    public void setSpeedShown(int level) { speedShown = level; }
    public boolean isVibrating() { return vibrating; }
    public void setVibrating(boolean value) { vibrating = value; }
    public int getMeteorCharge() { return meteorCharge; }
    public void setMeteorCharge(int t) { meteorCharge = Math.max(0, t); }

    public double getTendrilLastY() { return tendrilLastY; }
    public void setTendrilLastY(double v) { tendrilLastY = v; }
    private int tendrilStepCooldown;

    public int getTendrilStepCooldown() { return tendrilStepCooldown; }
    public void setTendrilStepCooldown(int t) { tendrilStepCooldown = Math.max(0, t); }
    private boolean tendrilsShown;

    public boolean getTendrilsShown() { return tendrilsShown; }
    public void setTendrilsShown(boolean t) { tendrilsShown = t; }
    private int cryoCharge;

    public int getCryoCharge() { return cryoCharge; }
    public void setCryoCharge(int t) { cryoCharge = Math.max(0, t); }
    private boolean clawsSingle;

    public boolean getClawsSingle() { return clawsSingle; }
    public void setClawsSingle(boolean s) { clawsSingle = s; }

    /** Last shown claw state: out, and single or not. */
    private boolean clawsShownOut;
    private boolean clawsShownSingle;
    public boolean getClawsShownOut() { return clawsShownOut; }
    public boolean getClawsShownSingle() { return clawsShownSingle; }
    /**
     * Both flags are written in one call so the out and single values always change together.
     */
    public void setClawsShown(boolean out, boolean single) {
        clawsShownOut = out;
        clawsShownSingle = single;
    }

    private boolean opticBlinding;
    public boolean getOpticBlinding() { return opticBlinding; }
    public void setOpticBlinding(boolean b) { opticBlinding = b; }
    private float opticShownScale;
    public float getOpticShownScale() { return opticShownScale; }
    public void setOpticShownScale(float s) { opticShownScale = s; }

    /** Last mind scan target (-1 = none). */
    private int mindScanTarget = -1;

    public int getMindScanTarget() { return mindScanTarget; }
    public void setMindScanTarget(int id) { mindScanTarget = id; }
    /** Reinforcement count (0–5). */
    private int reinforce;

    public int getReinforce() { return reinforce; }
    /**
     * Clamped to 0–5, so a count of 9 stores 5.
     */
    public void setReinforce(int n) { reinforce = Math.max(0, Math.min(5, n)); }

    private int emberBurnoutTicks;

    public int getEmberBurnoutTicks() { return emberBurnoutTicks; }
    public void setEmberBurnoutTicks(int t) { emberBurnoutTicks = Math.max(0, t); }
    private int voidLockoutTicks;

    public int getVoidLockoutTicks() { return voidLockoutTicks; }
    public void setVoidLockoutTicks(int t) { voidLockoutTicks = Math.max(0, t); }
    private boolean sentrySizeActive;

    public boolean isSentrySizeActive() { return sentrySizeActive; }
    public void setSentrySizeActive(boolean a) { sentrySizeActive = a; }
    private int channelType;

    public int getChannelType() { return channelType; }
    public void setChannelType(int t) { channelType = t; }
    /** Channel state: target (-1 = none), progress 0–1, power id ("" = none). */
    private int channelTarget = -1;
    private float channelProgress;
    private String transferChoice = "";
    private boolean transferMenuOpen;

    public String getTransferChoice() { return transferChoice; }
    /**
     * Null becomes "", keeping the getter non-null, matching the other string fields here.
     */
    public void setTransferChoice(String c) { transferChoice = c == null ? "" : c; }
    public boolean isTransferMenuOpen() { return transferMenuOpen; }
    public void setTransferMenuOpen(boolean b) { transferMenuOpen = b; }

    private String channelPowerId = "";
    private int channelBucket = -1;
    public int getChannelTarget() { return channelTarget; }
    public void setChannelTarget(int id) { channelTarget = id; }
    public float getChannelProgress() { return channelProgress; }
    /**
     * Clamped to 0–1, so progress pushed past completion stays at 1.
     */
    public void setChannelProgress(float p) { channelProgress = Math.max(0f, Math.min(1f, p)); }
    public String getChannelPowerId() { return channelPowerId; }
    public void setChannelPowerId(String id) { channelPowerId = id == null ? "" : id; }
    public int getChannelBucket() { return channelBucket; }
    public void setChannelBucket(int b) { channelBucket = b; }

    /**
     * floorMod wraps in both directions: with three entries, -1 maps to 2 and 4 maps to 1. An
     * empty list gives 0, which is not a usable index, so callers check for emptiness before
     * indexing.
     */
    private int clampIndex(int i) {
        if (owned.isEmpty()) return 0;
        return Math.floorMod(i, owned.size());
    }

    private Optional<Owned> activeOwned() {
        // Checks for emptiness before indexing, so with no owned powers every active-entry
        // accessor falls back to its default.
        return owned.isEmpty() ? Optional.empty() : Optional.of(owned.get(clampIndex(active)));
    }

    public int ownedCount() { return owned.size(); }
    /**
     * Returns 0 even when nothing is owned. Check hasPower or ownedCount before using it as an
     * index.
     */
    public int getActiveIndex() { return clampIndex(active); }
    public void setActiveIndex(int index) { this.active = clampIndex(index); }

    /** Cycle forward to the next visible owned power; returns the new active index. */
    public int cycleActive() { return cycleActive(1); }

    /** Step ±1 to the next visible owned index, wrapping; returns the active index. */
    public int cycleActive(int delta) {
        if (owned.isEmpty()) return active;
        // Only the sign of delta matters, so cycleActive(3) moves exactly like cycleActive(1).
        int step = delta < 0 ? -1 : 1;
        // Tries offsets 1 through size. The last offset lands back on the current entry, so a
        // visible active entry whose neighbours are all hidden is kept. With four entries, active
        // 3 and entry 0 hidden, a forward step skips 0 and selects 1.
        for (int n = 1; n <= owned.size(); n++) {
            int next = clampIndex(active + step * n);
            if (!owned.get(next).hidden()) { active = next; return active; }
        }
        return active; // every entry hidden: active stays
    }

    /** Select by power id, visible entries only; true if the active actually changed. */
    public boolean setActiveById(String id) {
        // The first visible entry with the id wins. If only hidden entries carry the id, the
        // method returns false and leaves active unchanged.
        for (int i = 0; i < owned.size(); i++) {
            Owned o = owned.get(i);
            if (!o.id.equals(id) || o.hidden()) continue;
            // Reselecting the entry that is already active reports false, so callers can tell when
            // the selection really changed.
            if (active == i) return false;
            active = i;
            return true;
        }
        return false;
    }

    public int visibleCount() {
        int n = 0;
        for (Owned o : owned) if (!o.hidden()) n++;
        return n;
    }

    /** Hide or show a power; returns false if it's unchanged or unowned. */
    public boolean setPowerHidden(String id, boolean hidden) {
        Optional<Owned> o = ownedById(id);
        // Returns false both when the id is unowned and when the flag already has the requested
        // value, so true means the state really flipped.
        if (o.isEmpty() || o.get().hidden() == hidden) return false;
        o.get().setHidden(hidden);
        return true;
    }

    public boolean isPowerHidden(String id) {
        return ownedById(id).map(Owned::hidden).orElse(false);
    }

    public boolean hasPowerId(String id) { return ownedById(id).isPresent(); }

    /** Every owned power id in list order, hidden ones included. */
    public List<String> ownedPowerIds() {
        List<String> ids = new ArrayList<>(owned.size());
        for (Owned o : owned) ids.add(o.id);
        return ids;
    }

    public Optional<Owned> ownedById(String id) {
        // Linear scan that returns the first entry whose stored id equals the argument.
        for (Owned o : owned) if (o.id.equals(id)) return Optional.of(o);
        return Optional.empty();
    }

    /** Add a power (refreshing an already-owned one's state) and make it active. */
    public Owned addPower(String id, String variant, boolean arachnidSkin, boolean arachnidHost) {
        // An existing entry keeps its toggles, cooldowns, levels, tolerance, wounds and hidden
        // flag. Only the variant and the two arachnid flags are replaced.
        Optional<Owned> existing = ownedById(id);
        Owned o;
        if (existing.isPresent()) {
            o = existing.get();
            o.variant = Optional.ofNullable(variant);
            o.arachnidSkin = arachnidSkin;
            o.arachnidHost = arachnidHost;
        } else {
            // A new entry starts with every toggle off and is appended at the end of the list.
            o = new Owned(id, Optional.ofNullable(variant), arachnidSkin, arachnidHost, 0);
            owned.add(o);
        }
        // Owned does not override equals, so indexOf locates this exact instance. The entry
        // becomes active even when it is hidden.
        active = owned.indexOf(o);
        return o;
    }

    /** Remove an owned power from data. */
    public void removePowerId(String id) {
        int idx = -1;
        // Removes only the first entry with the id.
        for (int i = 0; i < owned.size(); i++) if (owned.get(i).id.equals(id)) { idx = i; break; }
        if (idx < 0) return;
        owned.remove(idx);
        // Keeps the same entry active when an earlier one is removed. With entries A, B, C and
        // active 2 (C), removing A makes active 1, which is still C.
        if (idx < active) active--;
        // An index after the removed entry shifts down one, and an index past the new end is
        // pulled back to the last entry. An emptied list leaves 0.
        if (active >= owned.size()) active = Math.max(0, owned.size() - 1);
    }

    public Optional<String> getPowerId() { return activeOwned().map(Owned::id); }

    /**
     * Empty when nothing is owned or when Power.byId finds no Power for the active id.
     */
    public Optional<Power> getPower() { return getPowerId().flatMap(Power::byId); }

    public boolean hasPower() { return !owned.isEmpty(); }

    /** Drops every owned entry the keep-predicate rejects, then installs
     *  {@code id} fresh at slot 0 and makes it active. */
    public void replaceKeeping(String id, Predicate<String> keep) {
        // The predicate receives stored ids. A kept entry with the same id is not merged; the new
        // entry at slot 0 is the one ownedById returns first.
        owned.removeIf(o -> !keep.test(o.id()));
        owned.add(0, new Owned(id, Optional.empty(), false, false, 0));
        active = 0;
    }

    public void setPower(String id) {
        // Discards every entry along with its toggles, cooldowns and levels. A null id leaves no
        // power at all.
        owned.clear();
        active = 0;
        if (id != null) owned.add(new Owned(id, Optional.empty(), false, false, 0));
    }

    public Optional<String> getVariant() { return activeOwned().flatMap(Owned::variant); }

    public void setVariant(String variant) {
        // Does nothing when no entry is owned.
        activeOwned().ifPresent(o -> o.variant = Optional.ofNullable(variant));
    }

    /**
     * Resets the list, the index, transform progress and the zip. All other runtime gauges keep
     * their current values.
     */
    public void clear() {
        owned.clear();
        active = 0;
        transformProgress = 0f;
        clearZip();
    }

    /** The active power's Arachnid host flag. */
    public boolean activeArachnidHost() {
        return activeOwned().map(Owned::arachnidHost).orElse(false);
    }

    public Optional<Owned> symbiote() { return ownedById(Power.SYMBIOTE.id()); }

    /** Flags the owned symbiote entry, if any, as Arachnid skin and host. */
    public void markSymbioteArachnid() {
        // Latches both flags to true. Nothing happens if no symbiote entry is owned.
        symbiote().ifPresent(o -> {
            o.arachnidSkin = true;
            o.arachnidHost = true;
        });
    }

    /** Toggle {@code slot} for the active owned power. */
    public boolean getToggle(int slot) {
        // A slot outside 0–4, or having no active entry, reads as false.
        Owned o = activeOwned().orElse(null);
        return o != null && slot >= 0 && slot < o.toggles.length && o.toggles[slot];
    }

    public void setToggle(int slot, boolean value) {
        activeOwned().ifPresent(o -> {
            if (slot >= 0 && slot < o.toggles.length) o.toggles[slot] = value;
        });
    }

    /** Set {@code slot} for the owned entry with {@code id}, active or not. */
    public void setToggleFor(String id, int slot, boolean value) {
        ownedById(id).ifPresent(o -> {
            if (slot >= 0 && slot < o.toggles.length) o.toggles[slot] = value;
        });
    }

    /** Flip {@code slot} for the active power and return the new state. */
    public boolean toggleSlot(int slot) {
        // Reads the slot back after writing, so a bad slot or a missing active entry returns false
        // instead of a flipped value.
        setToggle(slot, !getToggle(slot));
        return getToggle(slot);
    }

    /** Active owned power's toggle bits. */
    public int togglesMask() { return activeOwned().map(Owned::togglesMask).orElse(0); }

    /** True when the active power has a form and its toggle 0 is on. */
    public boolean isFormActive() {
        // Needs both a resolvable Power that has a form and toggle 0 on. It does not use formSlot,
        // so the check always looks at slot 0.
        return getPower().filter(Power::hasForm).isPresent() && getToggle(0);
    }

    /** Per-power form toggle slot: 0 normally, 2 for Cryokinesis. */
    public static int formSlot(String id) {
        // Every id other than Cryokinesis, including null, maps to slot 0.
        return Power.CRYOKINESIS.id().equals(id) ? 2 : 0;
    }

    /** A named power's own form toggle. */
    public boolean formActiveFor(String id) {
        int slot = formSlot(id);
        // Only the upper bound is checked because formSlot returns only 0 or 2.
        return ownedById(id).map(o ->
                slot < o.toggles.length && o.toggles[slot]).orElse(false);
    }

    /* ===== ONE FOR ALL (acts on the owned ONE FOR ALL entry) ============= */

    private Optional<Owned> ofa() { return ownedById(Power.ONE_FOR_ALL.id()); }

    /**
     * Reads the ONE FOR ALL entry whatever power is active, and returns 0 when that entry is not
     * owned.
     */
    public float getTolerance() { return ofa().map(o -> o.tolerance).orElse(0f); }

    public void setTolerance(float value) {
        // Does nothing without a ONE FOR ALL entry, so tolerance cannot be stored before the power
        // is owned.
        ofa().ifPresent(o -> o.tolerance = Math.max(0f, Math.min(1f, value)));
    }

    /**
     * Clamped through setTolerance: 0.9 plus 0.3 stores 1.
     */
    public void addTolerance(float amount) { setTolerance(getTolerance() + amount); }

    /* ===== ability levels (ACTIVE owned entry) =========================== */

    /** Level (0–100) the ACTIVE entry put in {@code slot}. */
    public int getPercent(int slot) {
        // Reading a bad slot, or having no active entry, returns 0.
        return activeOwned().map(o ->
                (slot >= 0 && slot < o.percents.length) ? o.percents[slot] : 0).orElse(0);
    }

    /** Write a level into {@code slot} (clamped 0–100) for the active entry. */
    public void setPercent(int slot, int pct) {
        activeOwned().ifPresent(o -> {
            // An out-of-range slot is silently ignored. An in-range level is clamped, so 130
            // stores 100 and -5 stores 0.
            if (slot >= 0 && slot < o.percents.length)
                o.percents[slot] = Math.max(0, Math.min(100, pct));
        });
    }

    /* ===== resolve by id ================================================= */

    public void setVariantFor(String id, String variant) {
        ownedById(id).ifPresent(o -> o.variant = Optional.ofNullable(variant));
    }

    public Optional<String> getVariantFor(String id) {
        return ownedById(id).flatMap(o -> o.variant);
    }

    public int getPercentFor(String id, int slot) {
        return ownedById(id).map(o ->
                (slot >= 0 && slot < o.percents.length) ? o.percents[slot] : 0).orElse(0);
    }

    public void setPercentFor(String id, int slot, int pct) {
        ownedById(id).ifPresent(o -> {
            if (slot >= 0 && slot < o.percents.length)
                o.percents[slot] = Math.max(0, Math.min(100, pct));
        });
    }

    /** The active entry's full level vector. */
    public int[] percentArray() {
        int[] out = new int[ABILITY_SLOTS];
        // Built through getPercent, so it is zero-filled when nothing is active. It is a fresh
        // array on every call, so changing it does not affect stored levels.
        for (int i = 0; i < ABILITY_SLOTS; i++) out[i] = getPercent(i);
        return out;
    }

    public int getBrokenArm() { return ofa().map(o -> o.brokenArm).orElse(0); }

    /**
     * Targets the ONE FOR ALL entry even when another power is active.
     */
    public void setBrokenArm(int ticks) { ofa().ifPresent(o -> o.brokenArm = Math.max(0, ticks)); }

    public int getBrokenLeg() { return ofa().map(o -> o.brokenLeg).orElse(0); }

    public void setBrokenLeg(int ticks) { ofa().ifPresent(o -> o.brokenLeg = Math.max(0, ticks)); }

    /** Toggle read for a SPECIFIC owned power (resolves by id, not active). */
    public boolean toggleFor(String id, int slot) {
        Owned o = ownedById(id).orElse(null);
        return o != null && slot >= 0 && slot < o.toggles.length && o.toggles[slot];
    }

    /** The form-bearing power the body is showing: ACTIVE first, else an
     *  owned one whose form toggle is on. */
    public Optional<Owned> formOwned() {
        Owned act = activeOwned().orElse(null);
        // The active entry wins even if an earlier entry also has its form on. Otherwise the first
        // match in list order is returned.
        if (act != null && formActiveFor(act.id)) return Optional.of(act);
        for (Owned o : owned) if (formActiveFor(o.id)) return Optional.of(o);
        return Optional.empty();
    }

    /** Like {@link #formOwned()} but skipping Bone Claws. */
    public Optional<Owned> renderFormOwned() {
        Owned act = activeOwned().orElse(null);
        if (act != null && formActiveFor(act.id) && !isClaws(act.id)) return Optional.of(act);
        // Bone Claws entries are passed over, so a later entry with a form can be returned
        // instead.
        for (Owned o : owned) if (formActiveFor(o.id) && !isClaws(o.id)) return Optional.of(o);
        return Optional.empty();
    }

    private static boolean isClaws(String id) {
        return Power.BONE_CLAWS.id().equals(id);
    }

    public boolean anyFormActive() { return formOwned().isPresent(); }

    /** Form toggle (slot 0) of the owned symbiote, if any. */
    public boolean symbioteFormActive() {
        // Uses slot 0 directly rather than formSlot.
        return symbiote().map(o -> o.toggles.length > 0 && o.toggles[0]).orElse(false);
    }

    public void setSymbioteFormActive(boolean on) {
        symbiote().ifPresent(o -> { if (o.toggles.length > 0) o.toggles[0] = on; });
    }

    /* ===== per-ability cooldowns (ACTIVE owned entry) ==================== */

    public int getCooldown(int slot) {
        Owned o = activeOwned().orElse(null);
        return (o != null && slot >= 0 && slot < o.cooldowns.length) ? o.cooldowns[slot] : 0;
    }

    /** Clear the cooldown of {@code slot} on the active power. */
    public void clearCooldown(int slot) {
        activeOwned().ifPresent(o -> {
            if (slot >= 0 && slot < o.cooldowns.length) o.cooldowns[slot] = 0;
        });
    }

    public void setCooldown(int slot, int ticks) {
        // When GalririaRules.cooldowns() returns false the write is skipped and the existing value
        // stays. clearCooldown has no such check and still zeroes a slot.
        if (!GalririaRules.cooldowns()) return; // cooldowns disabled by rule
        activeOwned().ifPresent(o -> {
            if (slot >= 0 && slot < o.cooldowns.length) o.cooldowns[slot] = Math.max(0, ticks);
        });
    }

    /** Cooldown of {@code slot} for the owned entry with {@code id}. */
    public int cooldownFor(String id, int slot) {
        return ownedById(id).map(o ->
                (slot >= 0 && slot < o.cooldowns.length) ? o.cooldowns[slot] : 0).orElse(0);
    }

    /** Set a slot's cooldown for the owned entry with {@code id}. */
    public void setCooldownFor(String id, int slot, int ticks) {
        // Applies the same rule check as setCooldown before writing to the named entry.
        if (!GalririaRules.cooldowns()) return; // cooldowns disabled by rule
        ownedById(id).ifPresent(o -> {
            if (slot >= 0 && slot < o.cooldowns.length) o.cooldowns[slot] = Math.max(0, ticks);
        });
    }

    public int[] getCooldowns() {
        Owned o = activeOwned().orElse(null);
        // Returns the active entry's own array, so writes to it go straight into that entry. With
        // nothing active, a new zero array is returned.
        return o != null ? o.cooldowns : new int[ABILITY_SLOTS];
    }

    /** Tick down every owned power's cooldowns; returns whether any changed. */
    public boolean tickCooldowns() {
        // Covers hidden and inactive entries as well. Each positive slot drops by 1 per call, so
        // [3, 0, 1] becomes [2, 0, 0] and the call returns true. When every slot is already zero
        // it returns false.
        boolean changed = false;
        for (Owned o : owned) {
            for (int i = 0; i < o.cooldowns.length; i++) {
                if (o.cooldowns[i] > 0) { o.cooldowns[i]--; changed = true; }
            }
        }
        return changed;
    }
}
