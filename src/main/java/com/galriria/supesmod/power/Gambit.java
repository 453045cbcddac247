/*
 * Runs one power's abilities on the server, keeping per-player timers in a State object looked up
 * by UUID. execute (and choose, for the ROYAL FLUSH wheel answer) starts an action, sets its
 * cooldown slot in PowerData and syncs it to the client. Multi-step actions only set a counter;
 * tick(p) advances those counters, fires the throw, sweep, card storm and overload effects, and
 * checks that player's mines. Time bombs sit in one shared list that tickBombs drains by game
 * time. incoming adjusts damage events, and forget drops a player's State and speed modifier.
 */
package com.galriria.supesmod.power;

import com.galriria.supesmod.entity.KineticProjectile;
import com.galriria.supesmod.network.GalririaNetwork;
import com.galriria.supesmod.registry.GalririaAttachments;
import com.galriria.supesmod.registry.GalririaItems;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

import org.joml.Vector3f;

/**
 * GAMBIT's abilities: <b>KINETIC PROJECTION</b> throws the held item (a crouch charges an
 * overcharged throw), <b>BO STAFF</b> vaults or sweeps, <b>ENVIRONMENTAL SABOTAGE</b> plants a time
 * bomb or a pressure mine, <b>SLEIGHT OF HAND</b> steals from a target, and <b>ROYAL FLUSH</b> opens a
 * wheel choosing between a card storm and an overload.
 */
public final class Gambit {
    private Gambit() {}

    /**
     * Wheel id passed to openGammaWheel when ROYAL FLUSH is pressed; the answer comes back through
     * choose.
     */
    public static final int WHEEL = 6;
    /**
     * Indices into PowerData's cooldown array, one per ability, so each ability cools down
     * independently.
     */
    private static final int SLOT_THROW = 0, SLOT_STAFF = 1, SLOT_SABOTAGE = 2;
    private static final int SLOT_SLEIGHT = 3, SLOT_FLUSH = 4;

    /**
     * Magenta dust (RGB 1, 0.2, 0.85, scale 1.4) shared by the vault, sweep ring, overload blast
     * and reflection particles.
     */
    private static final DustParticleOptions MAGENTA =
            new DustParticleOptions(new Vector3f(1f, 0.2f, 0.85f), 1.4f);
    /**
     * Id of the transient overload speed modifier; tick adds it at most once and removes it when
     * overload ends, and forget removes it too.
     */
    private static final ResourceLocation OVERLOAD = ResourceLocation.fromNamespaceAndPath("galriria", "gambit/overload");

    /**
     * Per-player timers; the -1 fields mean idle, and a value of 0 or more counts tick calls since
     * the action started.
     */
    private static final class State {
        int charge = -1;     // overcharge-throw charge
        int sweep = -1;      // bo-staff sweep strike
        int flush = -1;      // ROYAL FLUSH
        /**
         * Counts down from 400 in tick; any value above zero means overload is active.
         */
        int overload;        // overload ticks left

        /**
         * Ticks left during which tick zeroes fallDistance; vault sets 100 and the end of ROYAL
         * FLUSH sets 80.
         */
        int vaultGrace;
        /** Pressure mines; at most five, the oldest is dropped first. */
        final List<Mine> mines = new ArrayList<>();
    }

    /**
     * Pending time bomb: its dimension, target block, the game time it goes off, and the owner's
     * UUID, used to find the explosion source.
     */
    private record Bomb(ResourceKey<Level> level, BlockPos pos, long when, UUID owner) {}
    /**
     * Only position and dimension are stored; the owning player is the one whose State list holds
     * the mine.
     */
    private record Mine(ResourceKey<Level> level, BlockPos pos) {}

    /**
     * Entries are created lazily by of() and removed only by forget.
     */
    private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();
    /**
     * Shared by all players as a plain list; timeBomb appends and tickBombs removes through its
     * iterator.
     */
    private static final List<Bomb> BOMBS = new ArrayList<>();

    /**
     * Creates the State on first use; incoming and overloaded read STATES.get instead so that
     * merely checking does not add entries.
     */
    private static State of(Player p) { return STATES.computeIfAbsent(p.getUUID(), k -> new State()); }
    private static PowerData data(ServerPlayer p) { return p.getData(GalririaAttachments.POWER.get()); }

    private static void say(ServerPlayer p, String key) {
        p.displayClientMessage(Component.translatable(key), true);
    }

    /**
     * True while the slot's cooldown is still positive.
     */
    private static boolean cooling(ServerPlayer p, int slot) { return data(p).getCooldown(slot) > 0; }

    /**
     * Sets the cooldown and pushes it to the client straight away.
     */
    private static void cool(ServerPlayer p, int slot, int ticks) {
        data(p).setCooldown(slot, ticks);
        PowerManager.sync(p);
    }

    /**
     * Damage factor from item rarity: EPIC 3, RARE 2.2, UNCOMMON 1.5, anything else 1.
     */
    private static float rarity(ItemStack st) {
        Rarity r = st.getRarity();
        return r == Rarity.EPIC ? 3f : r == Rarity.RARE ? 2.2f : r == Rarity.UNCOMMON ? 1.5f : 1f;
    }

    /**
     * True for exactly the five abilities that execute handles.
     */
    public static boolean owns(PowerAbility a) {
        return a == PowerAbility.KINETIC_PROJECTION || a == PowerAbility.BO_STAFF
                || a == PowerAbility.ENVIRONMENTAL_SABOTAGE || a == PowerAbility.SLEIGHT_OF_HAND
                || a == PowerAbility.ROYAL_FLUSH;
    }

    /**
     * Each case returns early while its slot is cooling. Crouching picks the alternate form, and
     * sabotage and sleight only start a cooldown when their helper reports success.
     */
    public static void execute(ServerPlayer p, PowerAbility a) {
        State s = of(p);
        boolean crouch = p.isShiftKeyDown();
        switch (a) {
            case KINETIC_PROJECTION -> {
                // Rejects a second press while a charge is running.
                if (cooling(p, SLOT_THROW) || s.charge >= 0) return;   // already charging
                if (p.getMainHandItem().isEmpty()) { say(p, "power.galriria.gambit.empty_hand"); return; }
                // Starting the charge only sets the counter; tick counts to 30 and then calls
                // throwHeld, which rechecks the hand at release.
                if (crouch) { s.charge = 0; cool(p, SLOT_THROW, 80); return; }   // OVERCHARGE THROW
                throwHeld(p, false);
                cool(p, SLOT_THROW, 6);
            }
            case BO_STAFF -> {
                if (cooling(p, SLOT_STAFF)) return;
                if (crouch) {
                    s.sweep = 0;                         // sweep strike
                    ActionFx.send(p, ActionFx.GB_SWEEP, 22);
                    cool(p, SLOT_STAFF, 70);
                } else {
                    vault(p, s);
                    cool(p, SLOT_STAFF, 50);
                }
            }
            case ENVIRONMENTAL_SABOTAGE -> {
                if (cooling(p, SLOT_SABOTAGE)) return;
                if (crouch) {
                    if (mine(p, s)) cool(p, SLOT_SABOTAGE, 40);
                } else if (timeBomb(p)) {
                    cool(p, SLOT_SABOTAGE, 60);
                }
            }
            case SLEIGHT_OF_HAND -> {
                if (cooling(p, SLOT_SLEIGHT)) return;
                if (sleight(p)) cool(p, SLOT_SLEIGHT, 40);
            }
            case ROYAL_FLUSH -> {
                // Only opens the wheel; no cooldown is set until choose receives the answer.
                if (cooling(p, SLOT_FLUSH) || s.flush >= 0 || s.overload > 0) return;
                GalririaNetwork.openGammaWheel(p, WHEEL);
            }
            default -> {}
        }
    }

    /**
     * Repeats the power, cooldown and active-effect checks because the answer arrives as a
     * separate call. Option 0 starts the card storm; any other value starts overload.
     */
    public static void choose(ServerPlayer p, int option) {
        State s = of(p);
        if (!PowerManager.hasPower(p, Power.GAMBIT) || cooling(p, SLOT_FLUSH)) return;
        if (s.flush >= 0 || s.overload > 0) return;
        if (option == 0) {
            // Starts the 71-tick flush sequence run by tick, launching the player upward first.
            s.flush = 0;
            Fantastic.fling(p, new Vec3(0, 1.4, 0));
            ActionFx.send(p, ActionFx.GB_FLUSH, 90);
            p.level().playSound(null, p.blockPosition(), SoundEvents.BOOK_PAGE_TURN,
                    SoundSource.PLAYERS, 2f, 0.6f);
            cool(p, SLOT_FLUSH, 1200);
        } else {
            // 400 ticks of overload, with a 1600-tick cooldown on the slot.
            s.overload = 400;
            ActionFx.send(p, ActionFx.PSY_WIDE, 16);
            p.level().playSound(null, p.blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1.4f, 1.6f);
            p.level().playSound(null, p.blockPosition(), SoundEvents.CREEPER_PRIMED, SoundSource.PLAYERS, 1.2f, 0.6f);
            say(p, "power.galriria.gambit.overload");
            cool(p, SLOT_FLUSH, 1600);
        }
    }

    // ===== suits ===============================================================================

    /** Suit 0-3, stored in the stack's custom data. */
    public static int suit(ItemStack stack) {
        // Missing custom data gives suit 0; the &3 keeps any stored int in 0..3, so 6 reads as 2.
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        return data == null ? 0 : data.copyTag().getInt("Suit") & 3;
    }

    // ===== throwing ============================================================================

    private static void throwHeld(ServerPlayer p, boolean overcharged) {
        ItemStack held = p.getMainHandItem();
        if (held.isEmpty()) return;

        // Playing cards fly as card projectiles carrying no item stack, with power 1 or 6 that
        // ignores rarity.
        if (held.is(GalririaItems.PLAYING_CARD.get())) {
            // The remaining stack switches to a different suit for the next throw.
            int suit = suit(held);
            KineticProjectile card = new KineticProjectile(p.level(), p, ItemStack.EMPTY,
                    overcharged ? 6f : 1f, overcharged, false);
            card.setCard(suit);
            // In creative the stack is not consumed.
            if (!p.isCreative()) held.shrink(1);
            if (!held.isEmpty()) {
                // The offset is 1 to 3, so the next suit always differs from the current one; suit
                // 3 becomes (4..6)&3, which is 0, 1 or 2.
                int next = (suit + 1 + p.getRandom().nextInt(3)) & 3;
                CustomData.update(DataComponents.CUSTOM_DATA, held, tag -> tag.putInt("Suit", next));
            }
            card.shootFromRotation(p, p.getXRot(), p.getYRot(), 0f, 2.8f, 0.6f);
            p.level().addFreshEntity(card);
            // The extra value alternates 0 and 1 with the tick parity.
            ActionFx.send(p, ActionFx.GB_THROW, 8, p.tickCount % 2);
            p.level().playSound(null, p.blockPosition(), SoundEvents.TRIDENT_THROW.value(),
                    SoundSource.PLAYERS, 0.8f, 1.8f);
            return;
        }

        boolean block = held.getItem() instanceof BlockItem;
        float mult = rarity(held);
        // Overcharge gives 6×rarity for any item; otherwise blocks get 2.2 and other items 1,
        // times rarity. A rare block thrown normally gets 2.2×2.2 = 4.84, and an epic item
        // overcharged gets 18.
        float power = overcharged ? 6f * mult : (block ? 2.2f : 1f) * mult;
        // split(1) takes one item out of the held stack; creative throws a copy and leaves the
        // stack as it is.
        ItemStack thrown = p.isCreative() ? held.copyWithCount(1) : held.split(1);
        KineticProjectile k = new KineticProjectile(p.level(), p, thrown, power, overcharged, block);
        // Blocks leave at speed 1.4 instead of 2.8.
        k.shootFromRotation(p, p.getXRot(), p.getYRot(), 0f, block ? 1.4f : 2.8f, 0.6f);
        p.level().addFreshEntity(k);
        ActionFx.send(p, ActionFx.GB_THROW, 8, p.tickCount % 2);
        p.level().playSound(null, p.blockPosition(), SoundEvents.TRIDENT_THROW.value(),
                SoundSource.PLAYERS, 0.8f, 1.8f);
    }

    // ===== VAULT ===============================================================================

    private static void vault(ServerPlayer p, State s) {
        // Leap forward along the horizontal look direction; fall damage is suppressed for a while.
        Vec3 look = p.getLookAngle().multiply(1, 0, 1);
        // Looking almost straight up or down leaves a near-zero horizontal vector (length under
        // 0.01), so the leap goes straight up instead of normalizing it.
        look = look.lengthSqr() < 1.0E-4 ? Vec3.ZERO : look.normalize();
        // Velocity is 1.1 forward plus 1.75 upward.
        Fantastic.fling(p, look.scale(1.1).add(0, 1.75, 0));
        s.vaultGrace = 100;
        ActionFx.send(p, ActionFx.GB_VAULT, 16);
        p.serverLevel().sendParticles(MAGENTA, p.getX(), p.getY(), p.getZ(), 30, 0.4, 0.1, 0.4, 0);
        p.level().playSound(null, p.blockPosition(), SoundEvents.MACE_SMASH_GROUND, SoundSource.PLAYERS, 1f, 1.2f);
    }

    /**
     * Runs when the sweep counter reaches 10. The box is 4.5 wide around the player and 1.5 up and
     * down, and the distance filter trims it to a 4.5-block radius.
     */
    private static void sweepHit(ServerPlayer p) {
        ServerLevel level = p.serverLevel();
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                p.getBoundingBox().inflate(4.5, 1.5, 4.5),
                e -> e != p && e.isAlive() && e.distanceTo(p) <= 4.5)) {
            // Clearing invulnerableTime lets the 13 damage land even on an entity hit moments ago.
            e.invulnerableTime = 0;
            e.hurt(p.damageSources().playerAttack(p), 13f);
            Fantastic.shove(e, p.position(), 2.0, 0.5);
        }
        // 24 particle bursts on a 3-block ring, each 2π/24 (15°) apart.
        for (int i = 0; i < 24; i++) {
            double a = (Math.PI * 2 * i) / 24;
            level.sendParticles(MAGENTA, p.getX() + Math.cos(a) * 3, p.getY() + 1,
                    p.getZ() + Math.sin(a) * 3, 2, 0.1, 0.1, 0.1, 0);
        }
        level.sendParticles(ParticleTypes.SWEEP_ATTACK, p.getX(), p.getY() + 1, p.getZ(), 6, 2, 0.2, 2, 0);
        level.playSound(null, p.blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 1.4f, 0.7f);
        level.playSound(null, p.blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 0.6f, 1.6f);
    }

    // ===== ENVIRONMENTAL SABOTAGE ==============================================================

    private static boolean timeBomb(ServerPlayer p) {
        // Casts a 32-block ray against block colliders, ignoring fluids; a miss returns false so
        // no cooldown is spent.
        Vec3 eye = p.getEyePosition();
        BlockHitResult hit = p.level().clip(new ClipContext(eye, eye.add(p.getLookAngle().scale(32)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        if (hit.getType() != HitResult.Type.BLOCK) return false;
        BlockPos at = hit.getBlockPos().immutable();
        // Goes off 60 game ticks later, measured in that dimension's game time.
        BOMBS.add(new Bomb(p.level().dimension(), at, p.level().getGameTime() + 60, p.getUUID()));
        ActionFx.send(p, ActionFx.GB_BOMB, 62, Vec3.atCenterOf(at), Vec3.ZERO, 0);
        ActionFx.send(p, ActionFx.GB_THROW, 8, 0);
        p.level().playSound(null, at, SoundEvents.BEACON_POWER_SELECT, SoundSource.BLOCKS, 1.2f, 2f);
        return true;
    }

    /**
     * Fails without a cooldown when the block below the feet is air, for example mid-jump.
     */
    private static boolean mine(ServerPlayer p, State s) {
        BlockPos under = p.blockPosition().below();
        if (p.level().getBlockState(under).isAir()) return false;
        // Keeps at most five mines; a sixth removes the oldest at index 0.
        if (s.mines.size() >= 5) s.mines.remove(0);
        s.mines.add(new Mine(p.level().dimension(), under.immutable()));
        ActionFx.send(p, ActionFx.GB_SWEEP, 8);
        p.level().playSound(null, under, SoundEvents.SCULK_CLICKING, SoundSource.PLAYERS, 0.6f, 1.6f);
        say(p, "power.galriria.gambit.mine");
        return true;
    }

    /**
     * Drops bombs whose dimension no longer loads. A bomb still waiting beeps when the time left
     * is a multiple of 10; once its time has passed it explodes with power 5 (TNT interaction) and
     * is removed.
     */
    public static void tickBombs(MinecraftServer server) {
        Iterator<Bomb> it = BOMBS.iterator();
        while (it.hasNext()) {
            Bomb b = it.next();
            ServerLevel level = server.getLevel(b.level());
            if (level == null) { it.remove(); continue; }
            long left = b.when() - level.getGameTime();
            if (left > 0) {
                // Pitch rises as time runs out: 60 ticks left gives 1.0, and 10 left gives about
                // 1.83.
                if (left % 10 == 0)
                    level.playSound(null, b.pos(), SoundEvents.NOTE_BLOCK_BIT.value(),
                            SoundSource.BLOCKS, 1f, 2f - left / 60f);
                continue;
            }
            Vec3 at = Vec3.atCenterOf(b.pos());
            // The owner may be offline, in which case the explosion has no source entity.
            ServerPlayer owner = server.getPlayerList().getPlayer(b.owner());
            level.explode(owner, at.x, at.y, at.z, 5f, Level.ExplosionInteraction.TNT);
            it.remove();
        }
    }

    // ===== SLEIGHT OF HAND =====================================================================

    private static boolean sleight(ServerPlayer p) {
        // Needs a target within 4.5 blocks; without one it returns false, so no cooldown.
        LivingEntity t = Fantastic.target(p, 4.5);
        if (t == null) { say(p, "power.galriria.gambit.no_target"); return false; }
        ActionFx.send(p, ActionFx.GB_SLEIGHT, 10);
        // A main-hand item is taken first and goes into the player's inventory, or is dropped at
        // the player if the inventory is full.
        ItemStack held = t.getMainHandItem();
        if (!held.isEmpty()) {
            ItemStack taken = held.copy();
            t.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
            if (!p.getInventory().add(taken)) p.drop(taken, false);
            p.level().playSound(null, p.blockPosition(), SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS, 1f, 1.4f);
            return true;
        }
        // Otherwise one random worn armour piece is knocked off and dropped at the target, not
        // given to the player.
        List<EquipmentSlot> worn = new ArrayList<>();
        for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST,
                EquipmentSlot.LEGS, EquipmentSlot.FEET})
            if (!t.getItemBySlot(slot).isEmpty()) worn.add(slot);
        // Returns true so the cooldown still applies even though nothing was taken.
        if (worn.isEmpty()) { say(p, "power.galriria.gambit.nothing_to_take"); return true; }
        EquipmentSlot slot = worn.get(p.getRandom().nextInt(worn.size()));
        ItemStack piece = t.getItemBySlot(slot).copy();
        t.setItemSlot(slot, ItemStack.EMPTY);
        t.spawnAtLocation(piece);
        p.level().playSound(null, t.blockPosition(), SoundEvents.ARMOR_EQUIP_LEATHER.value(),
                SoundSource.PLAYERS, 1f, 1.6f);
        return true;
    }

    // ===== ticking =============================================================================

    public static void tick(ServerPlayer p) {
        // Each counter below advances once per call, so its timings are counted in calls to tick.
        State s = of(p);
        ServerLevel level = p.serverLevel();

        if (p.tickCount % 20 == 0) {
            p.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 60, 0, true, false, true));
            p.addEffect(new MobEffectInstance(MobEffects.JUMP, 60, 1, true, false, true));
        }
        if (s.vaultGrace > 0) { s.vaultGrace--; p.fallDistance = 0; }

        // Overcharged throw: charge for 30 ticks, then release.
        if (s.charge >= 0) {
            // Effect every 3 ticks, a beep every 5 with pitch 0.6+charge/30 (1.1 at 15), and the
            // throw at 30, after the counter is reset.
            s.charge++;
            if (s.charge % 3 == 0) ActionFx.send(p, ActionFx.GB_CHARGE, 8, s.charge);
            if (s.charge % 5 == 0)
                level.playSound(null, p.blockPosition(), SoundEvents.NOTE_BLOCK_BIT.value(),
                        SoundSource.PLAYERS, 0.6f, 0.6f + s.charge / 30f);
            if (s.charge >= 30) { s.charge = -1; throwHeld(p, true); }
        }

        // Bo-staff sweep.
        if (s.sweep >= 0) {
            s.sweep++;
            // The hit lands at 10 and the state clears after 22.
            if (s.sweep == 10) sweepHit(p);
            if (s.sweep > 22) s.sweep = -1;
        }

        // ROYAL FLUSH: after the launch, hover and scatter 52 cards over 60 ticks.
        if (s.flush >= 0) {
            // Ticks 1–10 are the launch. From 11 to 70 horizontal speed is cut to 0.3× and
            // vertical speed to zero, and hurtMarked pushes that velocity to the client.
            s.flush++;
            p.fallDistance = 0;
            if (s.flush > 10) {
                p.setDeltaMovement(p.getDeltaMovement().multiply(0.3, 0, 0.3));
                p.hurtMarked = true;
                // thrown counts the cards due so far and before the cards due one tick earlier, so
                // the difference fires. At flush 23 that is 10 and 9, so card 9 fires; at flush 71
                // it is 52 and 51, so card 51 fires. The first card fires at flush 13.
                int thrown = (s.flush - 11) * 52 / 60;
                int before = (s.flush - 12) * 52 / 60;
                for (int i = Math.max(0, before); i < thrown && i < 52; i++) flushCard(p, i);
            }
            // Ends after the 52nd card and grants 80 ticks of fall grace.
            if (s.flush >= 71) { s.flush = -1; s.vaultGrace = 80; }
        }

        // OVERLOAD: speed boost and sparks while it lasts.
        AttributeInstance speed = p.getAttribute(Attributes.MOVEMENT_SPEED);
        if (s.overload > 0) {
            s.overload--;
            // ADD_MULTIPLIED_TOTAL with 2.0 multiplies final speed by 3. The null check keeps it
            // from being added twice.
            if (speed != null && speed.getModifier(OVERLOAD) == null)
                speed.addTransientModifier(new AttributeModifier(OVERLOAD, 2.0,
                        AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            if (p.tickCount % 5 == 0) ActionFx.send(p, ActionFx.GB_OVERLOAD, 8);
            if (p.tickCount % 2 == 0)
                level.sendParticles(ParticleTypes.ELECTRIC_SPARK, p.getX(), p.getY() + 1, p.getZ(),
                        2, 0.4, 0.7, 0.4, 0.2);
        } else if (speed != null && speed.getModifier(OVERLOAD) != null) {
            speed.removeModifier(OVERLOAD);
        }

        // Mines go off when a mob or another player stands on them.
        Iterator<Mine> it = s.mines.iterator();
        while (it.hasNext()) {
            Mine m = it.next();
            // Mines in other dimensions are kept but not checked.
            if (m.level() != level.dimension()) continue;
            // The trigger box is the mine's block widened 0.15 on each side and extended 1.2 up;
            // the Y filter only counts entities at least half a block above the mine block's base.
            AABB top = new AABB(m.pos()).inflate(0.15, 0, 0.15).expandTowards(0, 1.2, 0);
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, top,
                    e -> e != p && e.isAlive() && (e instanceof Mob || e instanceof Player)
                            && e.getY() >= m.pos().getY() + 0.5)) {
                Vec3 at = Vec3.atCenterOf(m.pos().above());
                // Explodes above the mine with the owner as source and power 3, then removes the
                // mine and stops at the first entity found.
                level.explode(p, at.x, at.y, at.z, 3f, Level.ExplosionInteraction.BLOCK);
                it.remove();
                break;
            }
        }
    }

    /**
     * Suits cycle with i%4. Yaw spreads up to 60° either side of the facing, and pitch 45–85 aims
     * downward. Every fourth card plays a sound.
     */
    private static void flushCard(ServerPlayer p, int i) {
        KineticProjectile k = new KineticProjectile(p.level(), p, ItemStack.EMPTY, 1.6f, false, false);
        k.setCard(i % 4);
        float yaw = p.getYRot() + (p.getRandom().nextFloat() - 0.5F) * 120;
        float pitch = 45 + p.getRandom().nextFloat() * 40;
        k.shootFromRotation(p, pitch, yaw, 0f, 2.2f, 1.0f);
        p.level().addFreshEntity(k);
        if (i % 4 == 0)
            p.level().playSound(null, p.blockPosition(), SoundEvents.TRIDENT_THROW.value(),
                    SoundSource.PLAYERS, 0.5f, 2f);
    }

    // ===== incoming ============================================================================

    public static void incoming(LivingIncomingDamageEvent event) {
        // While overloaded, his direct hits blast everything around the target.
        if (event.getSource().getEntity() instanceof ServerPlayer p
                && event.getSource().getDirectEntity() == p && event.getEntity() != p) {
            // Only hits where the player himself is the direct source count, so projectiles don't
            // trigger this. The blast's damage has a null direct entity, so its own hits don't
            // re-enter this branch. The struck target is inside the 2.5-block box too.
            State s = STATES.get(p.getUUID());
            if (s != null && s.overload > 0) {
                LivingEntity hit = event.getEntity();
                Vec3 at = hit.getBoundingBox().getCenter();
                for (LivingEntity e : p.serverLevel().getEntitiesOfClass(LivingEntity.class,
                        new AABB(at, at).inflate(2.5), t -> t != p && t.isAlive())) {
                    e.invulnerableTime = 0;
                    e.hurt(p.damageSources().explosion(null, p), 5f);
                    Fantastic.shove(e, at, 0.8, 0.3);
                }
                p.serverLevel().sendParticles(ParticleTypes.EXPLOSION, at.x, at.y, at.z, 1, 0, 0, 0, 0);
                p.serverLevel().sendParticles(MAGENTA, at.x, at.y, at.z, 20, 0.6, 0.6, 0.6, 0);
                p.level().playSound(null, hit.blockPosition(), SoundEvents.GENERIC_EXPLODE.value(),
                        SoundSource.PLAYERS, 0.7f, 1.5f);
            }
        }

        // The remaining checks apply only when a GAMBIT holder is the one being hurt.
        if (!(event.getEntity() instanceof ServerPlayer p) || !PowerManager.hasPower(p, Power.GAMBIT)) return;
        // Immune to his own explosions, including those of his thrown projectiles.
        if (event.getSource().is(DamageTypeTags.IS_EXPLOSION)
                && (event.getSource().getEntity() == p
                        || (event.getSource().getDirectEntity() instanceof KineticProjectile k
                                && k.getOwner() == p))) {
            // Cancels explosions caused by himself or by his own KineticProjectile, so his mines
            // and bombs do not hurt him while he is online.
            event.setCanceled(true);
            return;
        }
        // Fall damage is quartered, so 12 becomes 3.
        if (event.getSource().is(DamageTypeTags.IS_FALL)) event.setAmount(event.getAmount() * 0.25f);

        // While overloaded, a projectile hit from another living shooter is cancelled, and the
        // same amount is dealt back to the shooter as thorns damage.
        State s = STATES.get(p.getUUID());
        if (s != null && s.overload > 0
                && event.getSource().getDirectEntity() instanceof Projectile
                && event.getSource().getEntity() instanceof LivingEntity shooter && shooter != p) {
            // Overload reflects projectile damage back to the shooter.
            event.setCanceled(true);
            shooter.hurt(p.damageSources().thorns(p), event.getAmount());
            p.serverLevel().sendParticles(MAGENTA, p.getX(), p.getY() + 1, p.getZ(),
                    15, 0.4, 0.6, 0.4, 0);
        }
    }

    /**
     * Read-only check that never creates a State.
     */
    public static boolean overloaded(Player p) {
        State s = STATES.get(p.getUUID());
        return s != null && s.overload > 0;
    }

    /**
     * Clears all timers and mines for the player. Pending time bombs live in BOMBS and are not
     * affected.
     */
    public static void forget(ServerPlayer p) {
        STATES.remove(p.getUUID());
        AttributeInstance speed = p.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null) speed.removeModifier(OVERLOAD);
    }
}
