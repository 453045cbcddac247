package com.galriria.supesmod.power;

import com.galriria.supesmod.network.GalririaNetwork;
import com.galriria.supesmod.network.SyncRageS2C;
import com.galriria.supesmod.registry.GalririaAttachments;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.CombatRules;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

import org.joml.Vector3f;

/**
 * Wolverine. Bone claws for slashing and pouncing, an optional adamantium skeleton, a Feral Fury
 * gauge that fills in combat and can be cashed out into a timed berserk rage, and a healing factor
 * with a downed-and-revive state.
 */
public final class Wolverine {
    private Wolverine() {}         // static helpers only

    /** Toggle/cooldown slots of the BONE_CLAWS power. */
    public static final int SLOT_CLAWS = 0;
    public static final int SLOT_MASTERY = 1;
    public static final int SLOT_CLIMB = 2;
    public static final int SLOT_BLOCK = 3;

    /** Kept-NBT flag: does the player have an adamantium skeleton? */
    private static final String METAL = "GalririaAdamantium";

    /** Length of the adamantium bonding, in ticks. */
    public static final int BOND_TICKS = 1200;

    /** Per-player runtime state. Kept in memory only. */
    private static final class State {
        int pounce;             // ticks left in a crouch-leap
        Vec3 pounceDir;         // the horizontal heading of the current leap
        int berserk;            // ticks of berserk rage left
        int bond;               // ticks left in the adamantium bonding
        final Map<Holder<MobEffect>, Integer> afflicted = new HashMap<>();   // how long each bad effect has stuck
    }

    private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();

    private static State of(Player p) {
        return STATES.computeIfAbsent(p.getUUID(), k -> new State());
    }

    private static PowerData data(ServerPlayer p) {
        return p.getData(GalririaAttachments.POWER.get());
    }

    private static net.minecraft.nbt.CompoundTag kept(Player p) {
        net.minecraft.nbt.CompoundTag root = p.getPersistentData();
        // getCompound returns a new tag that isn't attached when the key is missing, so the
        // sub-tag is created first or writes would be lost. Only this PlayerPersisted sub-tag is
        // carried over to the respawned player, which is why the adamantium flag and the revive
        // stamp live in it.
        if (!root.contains("PlayerPersisted")) root.put("PlayerPersisted", new net.minecraft.nbt.CompoundTag());
        return root.getCompound("PlayerPersisted");
    }

    // --- adamantium: stored in the data kept across death ---

    public static boolean adamantium(Player p) {
        return kept(p).getBoolean(METAL);
    }

    public static void setAdamantium(ServerPlayer p, boolean metal) {
        kept(p).putBoolean(METAL, metal);
        GalririaNetwork.syncAdamantium(p, metal);
    }

    // --- the BONE_CLAWS power and its claws-out toggle ---

    public static boolean wolverine(Player p) {
        return PowerManager.hasPower(p, Power.BONE_CLAWS);
    }

    private static boolean clawsOut(ServerPlayer p) {
        return data(p).toggleFor(Power.BONE_CLAWS.id(), Wolverine.SLOT_CLAWS);
    }

    // --- berserk and bonding windows ---

    /** True while a berserk rage is running. */
    public static boolean berserk(Player p) {
        // Reads without creating state, so queries leave the map untouched.
        State s = STATES.get(p.getUUID());
        return s != null && s.berserk > 0;
    }

    /** True while the adamantium bonding is in progress. */
    public static boolean bonding(Player p) {
        State s = STATES.get(p.getUUID());
        return s != null && s.bond > 0;
    }

    private static void say(ServerPlayer p, String key) {
        p.displayClientMessage(Component.translatable(key), true);
    }

    private static void rage(ServerPlayer p, float by) {
        PowerData data = data(p);
        // Clamped to 0..1.
        data.setRage(Math.max(0f, Math.min(1f, data.getRage() + by)));
    }

    /** Deals a small unblockable hit with a burst of blood particles. */
    public static void popped(ServerPlayer p) {
        // Clearing invulnerability frames keeps a recent hit from swallowing this one. Vanilla
        // tags the generic kill type as bypassing invulnerability, so this also lands while
        // downed.
        p.invulnerableTime = 0;
        p.hurt(p.damageSources().source(DamageTypes.GENERIC_KILL), 2f);
        ServerLevel level = p.serverLevel();
        level.sendParticles(new DustParticleOptions(new Vector3f(0.6f, 0.05f, 0.05f), 1f),
                p.getX(), p.getY() + 1D, p.getZ(), 8, 0.3D, 0.2D, 0.3D, 0d);
    }

    // --- the actions handled here ---

    /** The abilities whose execution is routed to this class. */
    public static boolean owns(PowerAbility a) {
        return a == PowerAbility.CLAW_MASTERY || a == PowerAbility.BERSERKER_BARRAGE;
    }

    public static void execute(ServerPlayer p, PowerAbility a) {
        State s = of(p);
        PowerData data = data(p);
        switch (a) {
            case CLAW_MASTERY -> {
                // A slash costs 14 ticks of cooldown, a leap 80 (4 seconds).
                if (data.getCooldown(SLOT_MASTERY) > 0) return;
                if (!clawsOut(p)) {                                // mastery needs the claws out first
                    say(p, "power.galriria.wolverine.claws_in");
                    return;
                }
                if (p.isShiftKeyDown()) {                          // crouching makes it a leap, not a slash
                    pounce(p, s);
                    data.setCooldown(SLOT_MASTERY, 80);
                } else {
                    slash(p);
                    data.setCooldown(SLOT_MASTERY, 14);
                }
                PowerManager.sync(p);
            }
            case BERSERKER_BARRAGE -> {
                // A running rage can't be restarted.
                if (s.berserk > 0) return;
                if (data.getRage() < 0.95f) {                      // the gauge must be (nearly) full
                    say(p, "power.galriria.wolverine.not_full");
                    return;
                }
                data.setRage(0f);                                  // the rage cashes out into the burst
                // Strength IV and Speed III last exactly as long as the rage counter.
                s.berserk = 400;                                   // 20 seconds
                p.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 400, 3, false, true, true));
                p.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 400, 2, false, true, true));
                p.closeContainer();
                ActionFx.send(p, ActionFx.WOL_ROAR, 24);
                Level level = p.level();
                level.playSound(null, p.blockPosition(), SoundEvents.RAVAGER_ROAR, SoundSource.PLAYERS, 1.6f, 0.9f);
                level.playSound(null, p.blockPosition(), SoundEvents.WARDEN_ROAR, SoundSource.PLAYERS, 0.6f, 1.4f);
                say(p, "power.galriria.wolverine.berserk");
            }
            default -> {}
        }
    }

    /** One sweep of the claws: hits everything close in front, shoves each victim and adds a little
     *  Feral Fury per hit. */
    private static void slash(ServerPlayer p) {
        ServerLevel level = p.serverLevel();
        boolean metal = adamantium(p);          // adamantium claws shatter shields and weapons
        Vec3 look = p.getLookAngle().multiply(1D, 0D, 1D).normalize();
        // An attack damage attribute of 10 gives 11.5 per victim; with adamantium and claws out
        // the attribute already includes the +4 edge set in tick().
        float damage = (float) p.getAttributeValue(Attributes.ATTACK_DAMAGE) * 1.15f;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                p.getBoundingBox().inflate(3.5D, 1D, 3.5D), other -> other != p && other.isAlive())) {
            Vec3 to = e.position().subtract(p.position()).multiply(1D, 0D, 1D);
            // The box reaches 3.5 blocks past the player's own box; its corners are cut back to a
            // horizontal radius of 3.8.
            if (to.length() > 3.8D) continue;
            // A dot of at least 0.3 is about 72° either side of the heading. A victim on the
            // player's own spot has no direction and is always hit. Looking straight up or down
            // leaves a zero heading, and then only such overlapping victims are hit.
            if (to.lengthSqr() > 1.0E-4D && to.normalize().dot(look) < 0.3D) continue;   // only a cone in front
            if (metal) shatter(e);
            e.invulnerableTime = 0;             // don't let i-frames eat the hit
            e.hurt(p.damageSources().playerAttack(p), damage);
            if (!metal) e.addEffect(new MobEffectInstance(MobEffects.WITHER, 80, 1));   // bone claws leave festering cuts
            Fantastic.shove(e, p.position(), 0.4D, 0.15D);
            level.sendParticles(ParticleTypes.SWEEP_ATTACK, e.getX(), e.getY() + (double) e.getBbHeight() * 0.5D,
                    e.getZ(), 1, 0d, 0d, 0d, 0d);
            level.sendParticles(new DustParticleOptions(new Vector3f(0.55f, 0.02f, 0.02f), 1.2f),
                    e.getX(), e.getY() + (double) e.getBbHeight() * 0.5D, e.getZ(), 12, 0.3D, 0.3D, 0.3D, 0d);
            // Each victim adds to the gauge; three in one sweep add 0.12.
            rage(p, 0.04f);                     // rage per hit
        }
        ActionFx.send(p, ActionFx.WOL_SLASH, 8, p.tickCount % 2);
        level.playSound(null, p.blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 1f, 1.3f);
        level.playSound(null, p.blockPosition(), SoundEvents.TRIDENT_HIT, SoundSource.PLAYERS, 0.6f, 1.8f);
    }

    /** Adamantium breaks the victim's guard: a raised shield is destroyed, and a main-hand item
     *  with attribute modifiers or a ranged weapon is destroyed too. */
    private static void shatter(LivingEntity e) {
        ServerLevel level = (ServerLevel) e.level();
        if (e.isBlocking()) {
            InteractionHand hand = e.getUsedItemHand();
            ItemStack shield = e.getItemInHand(hand);
            // Any blocking item is lowered, but only a ShieldItem is destroyed.
            e.stopUsingItem();
            if (shield.getItem() instanceof ShieldItem) {
                e.setItemInHand(hand, ItemStack.EMPTY);
                level.playSound(null, e.blockPosition(), SoundEvents.SHIELD_BREAK, SoundSource.PLAYERS, 1.2f, 0.8f);
            }
        }
        // Read after the shield is cleared, so a shield in the main hand isn't counted again. Any
        // item with attribute modifiers counts, tools included.
        ItemStack held = e.getMainHandItem();
        boolean weapon = !held.isEmpty() && (!held.getAttributeModifiers().modifiers().isEmpty()
                || held.getItem() instanceof ProjectileWeaponItem);
        if (weapon) {
            e.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
            // The removed stack is still held here, so the particles show the broken item.
            level.sendParticles(new ItemParticleOption(ParticleTypes.ITEM, held),
                    e.getX(), e.getY() + 1.2D, e.getZ(), 16, 0.2D, 0.2D, 0.2D, 0.1d);
            level.playSound(null, e.blockPosition(), SoundEvents.ITEM_BREAK, SoundSource.PLAYERS, 1f, 0.8f);
        }
    }

    /** A leap towards the targeted entity, or along the look direction if there is none. */
    private static void pounce(ServerPlayer p, State s) {
        LivingEntity target = Fantastic.target(p, 15D);
        Vec3 dir = target != null ? target.position().subtract(p.position()) : p.getLookAngle().scale(15D);
        Vec3 flat = new Vec3(dir.x, 0D, dir.z);
        double reach = Math.min(15D, flat.length());
        // A target straight above or below leaves no horizontal heading, so the look direction is
        // used; if that is vertical too the leap goes straight up.
        Vec3 heading = flat.lengthSqr() > 1.0E-4D ? flat.normalize()
                : p.getLookAngle().multiply(1D, 0D, 1D).normalize();
        s.pounceDir = heading;
        s.pounce = 20;
        // Horizontal speed is 0.6 + reach × 0.075: 4 blocks gives 0.9, 15 or more gives 1.725.
        // Each block the target or look point lies above adds 0.06 of lift; 5 blocks up adds 0.3.
        Fantastic.fling(p, heading.scale(0.6D + reach * 0.075D)
                .add(0D, 0.42D + Math.max(0D, dir.y) * 0.06D, 0D));
        ActionFx.send(p, ActionFx.WOL_POUNCE, 16);
        p.level().playSound(null, p.blockPosition(), SoundEvents.RAVAGER_ATTACK, SoundSource.PLAYERS, 0.8f, 1.4f);
    }

    // ---- wounds: a visible per-body-part damage state -------------------------------------------

    /** Six body parts — head, torso and four limbs, in the order they are packed into the sent code. */
    private static final int HEAD = 0, BODY = 1, R_ARM = 2, L_ARM = 3, R_LEG = 4, L_LEG = 5;

    /** Per-player wound state, kept in memory only. */
    private static final class Wounds {
        final float[] open = new float[6];
        final boolean[] charred = new boolean[6];
        float lastHealth = -1f;
    }

    private static final Map<UUID, Wounds> WOUNDS = new ConcurrentHashMap<>();

    private static Wounds wounds(Player p) {
        return WOUNDS.computeIfAbsent(p.getUUID(), k -> new Wounds());
    }

    /** Opens a part's wound further, capped at 1, optionally marking it charred. */
    private static void open(Wounds w, int part, float by, boolean burn) {
        w.open[part] = Math.min(1f, w.open[part] + by);
        if (burn) w.charred[part] = true;
    }

    private enum Harm { BLOW, FALL, FIRE, BLAST, NONE }   // NONE: damage that leaves no wound

    private static Harm harm(DamageSource src) {
        // The excluded types are tested first, so they stay NONE even if they also carry the fire,
        // fall or explosion tags. Lightning counts as fire.
        if (src.is(DamageTypeTags.IS_DROWNING) || src.is(DamageTypeTags.IS_FREEZING)
                || src.is(DamageTypes.STARVE) || src.is(DamageTypes.MAGIC)
                || src.is(DamageTypes.INDIRECT_MAGIC) || src.is(DamageTypes.WITHER)
                || src.is(DamageTypes.IN_WALL) || src.is(DamageTypes.DRY_OUT)
                || src.is(DamageTypes.FELL_OUT_OF_WORLD)) {
            return Harm.NONE;   // the body isn't torn by these
        }
        if (src.is(DamageTypeTags.IS_FIRE) || src.is(DamageTypeTags.IS_LIGHTNING)) return Harm.FIRE;
        if (src.is(DamageTypeTags.IS_FALL)) return Harm.FALL;
        if (src.is(DamageTypeTags.IS_EXPLOSION)) return Harm.BLAST;
        return Harm.BLOW;
    }

    private static void wound(ServerPlayer p, DamageSource src, float amount) {
        Harm h = harm(src);
        if (h == Harm.NONE || amount <= 0f) return;
        Wounds w = wounds(p);
        // Max health is floored at 1 to keep the ratio finite. Example: 5 damage at 20 max health
        // gives 0.4, so each part opens 0.264, or 0.28 and charred for fire; one hit of about 95%
        // of max health opens every part fully.
        float scale = amount / Math.max(1f, p.getMaxHealth()) * 1.6f;   // damage relative to max health
        switch (h) {
            case FIRE -> {
                for (int i = 0; i < 6; i++) open(w, i, scale * 0.7f, true);
            }
            default -> {
                for (int i = 0; i < 6; i++) open(w, i, scale * 0.66f, false);   // every part takes a share
            }
        }
    }

    /** Closes the wounds in proportion to the health regained; at full health every wound closes. */
    private static void closeWounds(ServerPlayer p, float healed) {
        Wounds w = WOUNDS.get(p.getUUID());
        if (w == null) return;
        // Example: regaining 2 of 20 max health closes each part by 0.105.
        float by = healed / Math.max(1f, p.getMaxHealth()) * 1.05f;
        boolean full = p.getHealth() >= p.getMaxHealth();
        for (int i = 0; i < 6; i++) {
            w.open[i] = full ? 0f : Math.max(0f, w.open[i] - by);
            // Char marks stay until their part is fully closed.
            if (w.open[i] <= 0f) w.charred[i] = false;
        }
    }

    /** Sends the wound state as one packed int: four bits of openness per part, a charred bit per
     *  part from bit 24, and bit 30 for adamantium. Sent only while some part is open. */
    private static void bones(ServerPlayer p) {
        Wounds w = WOUNDS.get(p.getUUID());
        if (w == null) return;
        // Any health regained closes wounds, except while downed.
        float hp = p.getHealth();
        // A lastHealth of -1 marks the first sighting, so no heal is counted then. Health gained
        // while downed is dropped, not deferred, because lastHealth still moves.
        if (w.lastHealth >= 0f && hp > w.lastHealth && !downed(p)) closeWounds(p, hp - w.lastHealth);
        w.lastHealth = hp;
        // Health is tracked every tick; only the packet is limited to every fourth tick.
        if ((p.tickCount & 3) != 0) return;
        int code = 0;
        for (int i = 0; i < 6; i++) {
            // Openness 0..1 maps to 0..15. A torso at 0.5 gives round(7.5) = 8, sent as 8 << 4 =
            // 0x80. A part below 1/30 rounds to 0.
            int heat = Math.round(w.open[i] * 15f);
            code |= heat << (i * 4);
            if (w.charred[i]) {
                code |= 1 << (24 + i);
            }
        }
        // Only the low 24 openness bits count; charred or adamantium bits alone send nothing.
        if ((code & 0xFFFFFF) == 0) return;
        if (adamantium(p)) code |= 1 << 30;
        ActionFx.send(p, ActionFx.BC_BONES, 8, code);
    }

    // ---- downed state: a grace period after a lethal hit, then the revive ---------------------

    private static final Map<UUID, Integer> DOWNED = new ConcurrentHashMap<>();
    private static final int DOWN_TICKS = 130;

    public static boolean downed(Player p) {
        return DOWNED.containsKey(p.getUUID());
    }

    private static void tickDowned(ServerPlayer p) {
        Integer t = DOWNED.get(p.getUUID());
        if (t == null) return;
        // Incremented before use, so the first downed tick is 1 and the revive comes at tick 130,
        // 6.5 seconds in.
        t = t + 1;
        DOWNED.put(p.getUUID(), t);
        ServerLevel level = p.serverLevel();

        p.setData(GalririaAttachments.PENANCE_TICKS.get(), 3);
        // Horizontal and upward motion are cancelled; falling goes on. hurtMarked makes the server
        // resend the velocity to the client.
        p.setDeltaMovement(0D, Math.min(0D, p.getDeltaMovement().y), 0D);
        p.hurtMarked = true;
        if ((t & 1) == 0) ActionFx.send(p, ActionFx.BC_DEAD, 6, t);

        // Heartbeats at ticks 20, 48, 60, 72, 84 and 96.
        if (t < 100 && t % (t < 40 ? 20 : 12) == 0)                         // heartbeat, speeding up
            level.playSound(null, p.blockPosition(), SoundEvents.WARDEN_HEARTBEAT,
                    SoundSource.PLAYERS, 1f, 1.2f);
        if (t == 95) {                                          // the claws come out
            PowerData data = data(p);
            if (!data.toggleFor(Power.BONE_CLAWS.id(), SLOT_CLAWS)) {
                data.setToggleFor(Power.BONE_CLAWS.id(), SLOT_CLAWS, true);
                PowerAttributes.apply(p);
                PowerManager.broadcastForm(p);
                PowerManager.sync(p);
            }
            level.playSound(null, p.blockPosition(), SoundEvents.ARMOR_EQUIP_IRON.value(),
                    SoundSource.PLAYERS, 1.4f, 1.6f);
            level.playSound(null, p.blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 1.0f, 1.4f);
        }
        if (t == 112) level.playSound(null, p.blockPosition(), SoundEvents.RAVAGER_ROAR,
                SoundSource.PLAYERS, 1.2f, 1.1f);
        if (t >= DOWN_TICKS) {
            DOWNED.remove(p.getUUID());
            PowerData data = data(p);
            data.setRage(0.5f);
            // -1 never equals a computed notch, so the next tick broadcasts again.
            data.setRageBucket(-1);
            GalririaNetwork.broadcastRage(p, new SyncRageS2C(p.getId(), 0.5f));
            say(p, "power.galriria.wolverine.revived");
            // Faster healing until half health is back.
            RECOVERING.add(p.getUUID());
        }
    }

    /** Players healing at the faster post-revive rate until they reach half health. */
    private static final Set<UUID> RECOVERING = java.util.concurrent.ConcurrentHashMap.newKeySet();
    /** Last-seen health per player. */
    private static final Map<UUID, Float> LAST_HEALTH = new ConcurrentHashMap<>();

    /** Stores the current health and returns the previously stored one (the current one the first time). */
    private static float lastHealth(ServerPlayer p) {
        Float had = LAST_HEALTH.put(p.getUUID(), p.getHealth());
        return had == null ? p.getHealth() : had;
    }

    public static void tick(ServerPlayer p) {
        // tickDowned runs before bones, so on the revive tick health changes already close wounds.
        tickDowned(p);
        bones(p);
        if (wolverine(p) && !downed(p)) mend(p);
        State s = of(p);
        PowerData data = data(p);
        boolean metal = adamantium(p);
        // A 60-tick Resistance II refreshed every 20 ticks never lapses.
        if (p.tickCount % 20 == 0 && metal)
            p.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 60, 1, true, false, true));

        // Poison, wither and nausea are shaken off after 40 ticks, except during the bonding.
        if (s.bond <= 0) {
            for (Holder<MobEffect> bad : List.of(MobEffects.POISON, MobEffects.WITHER, MobEffects.CONFUSION)) {
                if (p.hasEffect(bad)) {
                    // Counts consecutive ticks per effect, 40 being 2 seconds. During bonding the
                    // counts are frozen, not reset.
                    int since = s.afflicted.merge(bad, 1, Integer::sum);
                    if (since >= 40) {
                        p.removeEffect(bad);
                        s.afflicted.remove(bad);
                    }
                    continue;
                }
                s.afflicted.remove(bad);
            }
        }

        // 0.0015 every other tick is 0.015 per second, so a full gauge empties in about 67
        // seconds.
        if (s.berserk <= 0 && p.tickCount % 2 == 0) rage(p, -0.0015f);   // the gauge slowly drains
        set(p, Attributes.ATTACK_SPEED, SPEED, data.getRage() * 1.6D, AttributeModifier.Operation.ADD_VALUE);
        set(p, Attributes.ATTACK_DAMAGE, METAL_EDGE, metal && clawsOut(p) ? 4D : 0D,
                AttributeModifier.Operation.ADD_VALUE);
        // The gauge has 21 notches, 0 to 20; rage 0.37 is notch 7. Changes within a notch aren't
        // broadcast.
        int bucket = Math.round(data.getRage() * 20f);     // only broadcast when the gauge moves a notch
        if (bucket != data.getRageBucket()) {
            data.setRageBucket(bucket);
            GalririaNetwork.broadcastRage(p, new SyncRageS2C(p.getId(), data.getRage()));
        }

        if (s.berserk > 0) {
            s.berserk--;
            if (p.tickCount % 5 == 0) ActionFx.send(p, ActionFx.WOL_RAGE, 8);
            // Only the player's own inventory may stay open during the rage.
            if (p.containerMenu != p.inventoryMenu) p.closeContainer();   // no menus while berserk
            if (s.berserk == 0) say(p, "power.galriria.wolverine.berserk_end");
        }

        if (metal && p.isInWater()) {                      // an adamantium skeleton sinks
            Vec3 v = p.getDeltaMovement();
            p.setDeltaMovement(v.x * 0.8D, Math.min(v.y, -0.12D), v.z * 0.8D);
            p.hurtMarked = true;
            // One extra air point every other tick, on top of normal drowning.
            if (p.isUnderWater() && p.tickCount % 2 == 0) p.setAirSupply(p.getAirSupply() - 1);
        }

        if (s.pounce > 0) tickPounce(p, s);
        if (s.bond > 0) tickBond(p, s);
        if (metal && clawsOut(p) && p.tickCount % 10 == 0) ActionFx.send(p, ActionFx.WOL_METAL, 14);
        if (data.toggleFor(Power.BONE_CLAWS.id(), SLOT_BLOCK) && p.tickCount % 5 == 0) ActionFx.send(p, ActionFx.WOL_GUARD, 8);
    }

    /** While leaping: the first living entity touched is hit, pinned and slowed, and the leap ends. */
    private static void tickPounce(ServerPlayer p, State s) {
        s.pounce--;
        // Reset every leap tick, so the leap causes no fall damage while it lasts.
        p.fallDistance = 0f;
        ServerLevel level = p.serverLevel();
        // Only the first entity found is struck; the loop returns after it.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, p.getBoundingBox().inflate(0.6D),
                other -> other != p && other.isAlive())) {
            e.invulnerableTime = 0;
            e.hurt(p.damageSources().playerAttack(p), (float) p.getAttributeValue(Attributes.ATTACK_DAMAGE));
            e.setData(GalririaAttachments.PENANCE_TICKS.get(), 40);
            // Slowness X for 2 seconds.
            e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 9, false, false, true));
            e.setDeltaMovement(0D, -0.5D, 0D);
            e.hurtMarked = true;
            p.setDeltaMovement(Vec3.ZERO);
            p.hurtMarked = true;
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                    level.getBlockState(e.blockPosition().below())), e.getX(), e.getY() + 0.1D, e.getZ(),
                    25, 0.4D, 0.1D, 0.4D, 0.15D);
            level.playSound(null, e.blockPosition(), SoundEvents.RAVAGER_STUNNED, SoundSource.PLAYERS, 0.8f, 1.2f);
            ActionFx.send(p, ActionFx.WOL_SLASH, 8, 0);
            rage(p, 0.08f);
            s.pounce = 0;
            return;
        }
        // The first four ticks ignore the ground, so a leap starting on the ground isn't ended on
        // takeoff.
        if (p.onGround() && s.pounce < 16) s.pounce = 0;   // landed without hitting anything
    }

    // ---- adamantium bonding ----------------------------------------------------------------------

    public static void beginBonding(ServerPlayer p) {
        State s = of(p);
        // 1200 ticks is 60 seconds of Wither IV and nausea, which tick() doesn't shed while
        // bonding.
        s.bond = BOND_TICKS;
        p.addEffect(new MobEffectInstance(MobEffects.WITHER, BOND_TICKS, 3));
        p.addEffect(new MobEffectInstance(MobEffects.CONFUSION, BOND_TICKS, 0));
        ActionFx.send(p, ActionFx.WOL_BOND, 20);
        p.level().playSound(null, p.blockPosition(), SoundEvents.ANVIL_USE, SoundSource.PLAYERS, 1.4f, 0.5f);
        say(p, "power.galriria.wolverine.bonding");
    }

    private static void tickBond(ServerPlayer p, State s) {
        s.bond--;
        ServerLevel level = p.serverLevel();
        if (p.tickCount % 5 == 0) {
            ActionFx.send(p, ActionFx.WOL_BOND, 8);
            level.sendParticles(new DustParticleOptions(new Vector3f(0.75f, 0.78f, 0.82f), 1.4f),
                    p.getX(), p.getY() + 1D, p.getZ(), 20, 0.3D, 0.8D, 0.3D, 0d);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, p.getX(), p.getY() + 1D, p.getZ(),
                    6, 0.3D, 0.8D, 0.3D, 0.1D);
        }
        if (p.tickCount % 30 == 0) {
            level.playSound(null, p.blockPosition(), SoundEvents.PLAYER_HURT, SoundSource.PLAYERS, 1f, 0.6f);
            level.playSound(null, p.blockPosition(), SoundEvents.GRINDSTONE_USE, SoundSource.PLAYERS, 0.8f, 0.6f);
        }
        // 0.25 a tick is 5 health per second, only for a Wolverine player.
        if (wolverine(p)) p.heal(0.25f);
        // A player not alive on the last tick gets no skeleton.
        if (s.bond == 0 && p.isAlive()) {                  // survived the bonding
            setAdamantium(p, true);
            p.removeEffect(MobEffects.WITHER);
            p.removeEffect(MobEffects.CONFUSION);
            level.playSound(null, p.blockPosition(), SoundEvents.ANVIL_LAND, SoundSource.PLAYERS, 1.4f, 0.7f);
            say(p, "power.galriria.wolverine.bonded");
        }
    }

    // ---- incoming damage --------------------------------------------------------------------------

    public static void incoming(LivingIncomingDamageEvent event) {
        DamageSource src = event.getSource();
        // Downed players only take damage that bypasses invulnerability.
        if (event.getEntity() instanceof Player down && downed(down)
                && !src.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            // Only damage tagged to bypass invulnerability, such as falling out of the world or
            // the kill command, reaches a downed player.
            event.setCanceled(true);
            return;
        }
        if (event.getEntity() instanceof ServerPlayer hurt && wolverine(hurt)) wound(hurt, src, event.getAmount());

        // Wolverine hitting something directly.
        if (src.getEntity() instanceof ServerPlayer logan && src.getDirectEntity() == logan
                && wolverine(logan) && event.getEntity() != logan) {
            // Reached only for hits the player lands in person: a projectile is its own direct
            // entity, and self-damage is excluded.
            State s = of(logan);
            rage(logan, 0.05f);
            // The amount here still comes before armour, so scaling it by half/full makes the
            // later armour step land close to half-armour damage. Example with armour 20,
            // toughness 0 and 10 damage: full armour leaves 4, half leaves 8, so the amount
            // becomes 20.
            if (adamantium(logan) && clawsOut(logan)) {        // adamantium claws ignore half the armour
                LivingEntity hit = event.getEntity();
                float armour = hit.getArmorValue();
                float toughness = (float) hit.getAttributeValue(Attributes.ARMOR_TOUGHNESS);
                float full = CombatRules.getDamageAfterAbsorb(hit, event.getAmount(), src, armour, toughness);
                float half = CombatRules.getDamageAfterAbsorb(hit, event.getAmount(), src, armour * 0.5f, toughness);
                // The guard avoids dividing by almost nothing when armour absorbs nearly the whole
                // hit.
                if (full > 0.01f) event.setAmount(event.getAmount() * half / full);
            }
            // Healing uses the amount after the adamantium scaling, before armour.
            if (s.berserk > 0) logan.heal(event.getAmount() * 0.6f);   // berserk lifesteal
        }

        // Wolverine being hit.
        if (event.getEntity() instanceof ServerPlayer logan && wolverine(logan)) {
            rage(logan, 0.06f);
            if (data(logan).toggleFor(Power.BONE_CLAWS.id(), SLOT_BLOCK)) {
                Vec3 from = src.getSourcePosition();
                boolean melee = src.getDirectEntity() instanceof LivingEntity;
                boolean shot = src.getDirectEntity() instanceof Projectile;
                // Damage with no source position, or from something other than a living attacker
                // or a projectile, is never blocked.
                if (from != null && (melee || shot)) {
                    Vec3 to = from.subtract(logan.position()).multiply(1D, 0D, 1D);
                    Vec3 facing = logan.getLookAngle().multiply(1D, 0D, 1D);
                    // Blocks melee and projectiles coming from in front.
                    if (to.lengthSqr() > 1.0E-4D && to.normalize().dot(facing.normalize()) > 0.2D) {
                        // A dot product above 0.2 is a front arc of roughly 78° to each side.
                        event.setCanceled(true);
                        logan.level().playSound(null, logan.blockPosition(), SoundEvents.ANVIL_PLACE,
                                SoundSource.PLAYERS, 0.6f, 1.8f);
                        logan.serverLevel().sendParticles(ParticleTypes.CRIT,
                                logan.getX() + facing.normalize().x * 0.6D, logan.getY() + 1.4D,
                                logan.getZ() + facing.normalize().z * 0.6D, 10, 0.2D, 0.2D, 0.2D, 0.2D);
                        // Adamantium blocks hurt back heavy or iron-golem attackers.
                        if (adamantium(logan) && melee
                                && (event.getAmount() >= 8f || src.getDirectEntity() instanceof IronGolem)) {
                            LivingEntity attacker = (LivingEntity) src.getDirectEntity();
                            // Reflects 60% of the hit as thorns damage, then pushes the attacker
                            // away from the player.
                            attacker.hurt(logan.damageSources().thorns(logan), event.getAmount() * 0.6f);
                            attacker.knockback(0.8D, logan.getX() - attacker.getX(), logan.getZ() - attacker.getZ());
                        }
                    }
                }
            }
        }
    }

    // ---- revive -----------------------------------------------------------------------------------

    /** Revive without a known cause. */
    public static boolean revive(ServerPlayer p, float amount) {
        return revive(p, amount, null);
    }

    /** Called with a would-be lethal amount: returns true if the death is prevented. Off cooldown,
     *  the player enters the downed state; on cooldown, they are just left at one health. */
    public static boolean revive(ServerPlayer p, float amount, net.minecraft.world.damagesource.DamageSource cause) {
        // A hit that leaves health above zero returns false and is not handled here.
        if (!wolverine(p) || p.getHealth() - amount > 0f) return false;

        long now = p.level().getGameTime();
        long last = kept(p).getLong("GalririaHealingRevive");
        // Ready when no revive is stamped, when REVIVE_COOLDOWN has passed (600 ticks, 30 seconds
        // at 20 ticks per second), or when the stamp lies ahead of the current game time, so a
        // stamp from a later clock can never lock the revive out.
        boolean ready = last == 0L || now - last >= REVIVE_COOLDOWN || now < last;
        // A downed player keeps refusing death here, without restamping the cooldown or restarting
        // the downed timer.
        if (downed(p)) return true;      // already downed — don't re-enter it

        if (ready) {
            kept(p).putLong("GalririaHealingRevive", now);
            p.setHealth(1f);
            p.removeEffect(MobEffects.POISON);
            p.removeEffect(MobEffects.WITHER);
            p.clearFire();
            DOWNED.put(p.getUUID(), 0);

            // The killing blow opens every wound fully (charred for fire); harmless causes open none.
            Wounds w = wounds(p);
            // With no cause the hit counts as a blow and every part opens fully; a NONE cause
            // leaves the wounds as they were.
            Harm h = cause == null ? Harm.BLOW : harm(cause);
            for (int i = 0; i < 6; i++) {
                switch (h) {
                    case NONE -> {}
                    case FIRE -> { w.open[i] = 1f; w.charred[i] = true; }
                    default -> w.open[i] = 1f;
                }
            }

            PowerData data = data(p);
            // The claws are forced in on going down; tickDowned pushes them back out at tick 95.
            if (data.toggleFor(Power.BONE_CLAWS.id(), SLOT_CLAWS)) {
                data.setToggleFor(Power.BONE_CLAWS.id(), SLOT_CLAWS, false);
                PowerAttributes.apply(p);
                PowerManager.broadcastForm(p);
                PowerManager.sync(p);
            }
        } else {
            p.setHealth(1f);
        }
        p.level().playSound(null, p.blockPosition(), net.minecraft.sounds.SoundEvents.PLAYER_BREATH,
                net.minecraft.sounds.SoundSource.PLAYERS, 1f, 0.6f);
        return true;
    }

    private static final long REVIVE_COOLDOWN = 600L;   // 30s

    // ---- healing factor -----------------------------------------------------------------------------

    private static void mend(ServerPlayer p) {
        if (p.getHealth() >= p.getMaxHealth() || p.isDeadOrDying()) return;
        if ((p.tickCount % 3) != 0) return;
        boolean recovering = RECOVERING.contains(p.getUUID());
        // after a revive: faster healing until half health is regained
        if (recovering && p.getHealth() >= p.getMaxHealth() * 0.5f) {
            RECOVERING.remove(p.getUUID());
            recovering = false;
        }
        // Every third tick: 0.2 is about 1.33 health per second, 0.7 about 4.67. From 1 to 10 of
        // 20 at the fast rate takes 13 heals, 39 ticks.
        float amount = recovering ? 0.70f : 0.20f;
        p.heal(amount);
        float ratio = p.getHealth() / Math.max(1f, p.getMaxHealth());
        if (ratio < 0.95f) {                  // the factor is visibly at work
            p.serverLevel().sendParticles(new DustParticleOptions(new Vector3f(0.95f, 0.55f, 0.55f), 0.6f),
                    p.getX(), p.getY() + 0.5D + p.getRandom().nextDouble(), p.getZ(),
                    2, 0.25D, 0.30D, 0.25D, 0d);
        }
    }

    // ---- attribute modifiers ------------------------------------------------------------------------

    private static final ResourceLocation SPEED =
            ResourceLocation.fromNamespaceAndPath("galriria", "wolverine/berserker_speed");
    private static final ResourceLocation METAL_EDGE =
            ResourceLocation.fromNamespaceAndPath("galriria", "wolverine/adamantium_edge");

    /** Sets a transient modifier, touching the attribute only when the amount actually changes;
     *  a near-zero amount removes it. */
    private static void set(ServerPlayer p, Holder<Attribute> attribute, ResourceLocation id, double amount,
                            AttributeModifier.Operation op) {
        AttributeInstance inst = p.getAttribute(attribute);
        if (inst == null) return;
        AttributeModifier had = inst.getModifier(id);
        // Zero means off; clear() passes 0 for both ids to strip them.
        if (Math.abs(amount) < 1.0E-4D) {
            if (had != null) inst.removeModifier(id);
            return;
        }
        // Small moves are ignored. The attack-speed bonus (rage × 1.6) shifts by 0.0024 per drain
        // step, so it is re-applied about every ninth step, not every tick. The old modifier goes
        // first because an attribute rejects a second modifier with the same id.
        if (had == null || Math.abs(had.amount() - amount) > 0.02D) {
            inst.removeModifier(id);
            inst.addTransientModifier(new AttributeModifier(id, amount, op));
        }
    }

    /** Removes every modifier this class adds. */
    public static void clear(ServerPlayer p) {
        set(p, Attributes.ATTACK_SPEED, SPEED, 0D, AttributeModifier.Operation.ADD_VALUE);
        set(p, Attributes.ATTACK_DAMAGE, METAL_EDGE, 0D, AttributeModifier.Operation.ADD_VALUE);
    }

    /**
     * Whether the claws can climb a block. Adamantium climbs any non-air block; bone claws need
     * dirt, wood or stone.
     */
    public static boolean climbable(BlockState state, boolean metal) {
        if (metal) return !state.isAir();
        return state.is(BlockTags.DIRT) || state.is(BlockTags.LOGS) || state.is(BlockTags.PLANKS)
                || state.is(BlockTags.BASE_STONE_OVERWORLD) || state.is(BlockTags.STONE_BRICKS)
                || state.is(Blocks.COBBLESTONE) || state.is(BlockTags.WOODEN_STAIRS)
                || state.is(BlockTags.WOODEN_SLABS) || state.is(Blocks.GRASS_BLOCK);
    }

    /** True for a Wolverine player with an adamantium skeleton. */
    public static boolean magnetic(LivingEntity e) {
        return e instanceof Player p && adamantium(p) && wolverine(p);
    }

    // ---- cleanup ------------------------------------------------------------------------------------

    /** Drops the runtime state of a player. */
    public static void forget(ServerPlayer p) {
        STATES.remove(p.getUUID());
    }
}
