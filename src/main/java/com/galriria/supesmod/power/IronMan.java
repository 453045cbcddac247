package com.galriria.supesmod.power;

import com.galriria.supesmod.item.AiChip;
import com.galriria.supesmod.item.ArcReactor;
import com.galriria.supesmod.item.IronSuit;
import com.galriria.supesmod.item.IronSuitItem;
import com.galriria.supesmod.item.MarkFiveCaseItem;
import com.galriria.supesmod.network.GalririaNetwork;
import com.galriria.supesmod.registry.GalririaAttachments;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** The suit's powers: bulk, strength, cold, thrust, faceplate, flight, dials and weapons. */
public final class IronMan {

    // -- costs ----------------------------------------------------------------
    private static final int FLIGHT_COST = 6;
    private static final int FLAME_COST = 4;
    private static final int REPULSOR_COST = 220;

    /** Charge per step for one unibeam shot. */
    private static final int UNIBEAM_COST = 7500;

    /** Flight drains once every this many ticks. */
    private static final int DRAIN_EVERY = 5;

    private IronMan() {}

    /** The Mark 1's bulk. The modifier is transient, so it is placed and lifted
     *  here every server tick to stay in step with what is worn. */
    private static final ResourceLocation MK1_SCALE = ResourceLocation.fromNamespaceAndPath("galriria", "iron_man/mark_1_bulk");

    /** {@code Attributes.SCALE} adds this to the base of 1, so 0.2 is 1.2x. */
    private static final double MK1_SCALE_BONUS = 0.2;

    /** Is this entity wearing the Mark 1 on chest, legs and feet? The helmet is
     *  not asked for. */
    public static boolean markOneFrame(LivingEntity entity) {
        for (EquipmentSlot slot : new EquipmentSlot[] {EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            ItemStack stack = entity.getItemBySlot(slot);
            // Any missing or foreign piece fails the frame. The helmet slot is never read.
            if (!(stack.getItem() instanceof IronSuitItem piece) || piece.suit() != IronSuit.MARK_1) return false;
        }
        return true;
    }

    /** Hold the bulk to the Mark 1 frame; the attribute is written only when it
     *  has to change. */
    private static void tickBulk(ServerPlayer player) {
        AttributeInstance scale = player.getAttribute(Attributes.SCALE);
        if (scale == null) return;

        boolean want = markOneFrame(player);
        boolean has = scale.getModifier(MK1_SCALE) != null;
        // The attribute is written only when wanting and having disagree, so a steady state costs
        // one lookup a tick.
        if (want == has) return;

        if (want) {
            // With the base of 1 this gives 1.2.
            scale.addTransientModifier(new AttributeModifier(MK1_SCALE, MK1_SCALE_BONUS, AttributeModifier.Operation.ADD_VALUE));
        } else {
            scale.removeModifier(MK1_SCALE);
        }
    }

    /** The suit's extra strength, as an attribute modifier placed and lifted here
     *  every server tick just as the Mark 1's bulk is. */
    private static final ResourceLocation SUIT_PUNCH = ResourceLocation.fromNamespaceAndPath("galriria", "iron_man/suit_punch");

    private static void tickStrength(ServerPlayer player) {
        AttributeInstance attack = player.getAttribute(Attributes.ATTACK_DAMAGE);
        if (attack == null) return;

        // Only a suit with a live reactor adds to the punch
        IronSuit suit = IronSuit.worn(player);
        boolean want = suit != null && ArcReactor.live(player);
        AttributeModifier has = attack.getModifier(SUIT_PUNCH);
        double bonus = want ? suit.attackBonus() : 0;

        // A stored amount equal to the wanted one means nothing is rewritten. With no suit and no
        // modifier the bonus is 0, and the remove below has nothing to take.
        if (has != null && has.amount() == bonus) return;
        attack.removeModifier(SUIT_PUNCH);
        if (want) {
            attack.addTransientModifier(new AttributeModifier(SUIT_PUNCH, bonus, AttributeModifier.Operation.ADD_VALUE));
        }
    }

    /** Lift the bulk outright. */
    public static void clearBulk(Player player) {
        AttributeInstance scale = player.getAttribute(Attributes.SCALE);
        if (scale != null) scale.removeModifier(MK1_SCALE);
    }

    // -- the cold -------------------------------------------------------------

    /** At or above this height the Mark 2 ices up, one frost point per tick,
     *  until it reaches {@link #FREEZE_TICKS}. */
    public static final int ICING_HEIGHT = 250;
    private static final int FREEZE_TICKS = 100;     // five seconds of warning

    /** How long an iced suit stays dead, how fast frost melts off, and how many
     *  struggles break it free early. */
    private static final int SHUTDOWN_TICKS = 100;
    private static final int THAW_RATE = 2;
    private static final int BREAK_FREE = 10;        // struggles to shatter the ice

    /** Frost built up, shutdown ticks left, and struggles banked. */
    private record Cold(int frost, int shutdown, int struggle) {}

    /**
     * This state lives only in memory, keyed by player.
     */
    private static final Map<UUID, Cold> COLD = new ConcurrentHashMap<>();

    /** The Mark 1's thrust: ticks of lift it holds, and how fast it recovers
     *  when not lifting. */
    private static final int MK1_BURN = 120;
    private static final int MK1_RECOVER = 2;

    /** How full the thrust must be before a burnt-out Mark 1 will start again. */
    private static final float MK1_RESTART = 0.6f;

    /** How far the Mark 2 has frozen: 0 for a clear suit, 1 for iced over. It is
     *  broadcast to everyone watching. */
    public static float frost(LivingEntity entity) {
        Cold c = COLD.get(entity.getUUID());
        // Frost runs from 0 to 100, so 50 reads as 0.5.
        return c == null ? 0f : c.frost() / (float) FREEZE_TICKS;
    }

    /** The wearer of an iced suit struggling: each heave is banked, and enough of
     *  them break the suit free at once. */
    public static void struggle(ServerPlayer player) {
        Cold c = COLD.get(player.getUUID());
        // Struggles outside a shutdown are ignored and never banked.
        if (c == null || c.shutdown() <= 0) return;   // only an iced suit can be struggled out of
        int heaves = c.struggle() + 1;

        // The tenth heave breaks free. Until then the pitch climbs 0.04 a heave, from 0.74 on the
        // first to 1.06 on the ninth.
        if (heaves < BREAK_FREE) {
            COLD.put(player.getUUID(), new Cold(c.frost(), c.shutdown(), heaves));
            player.displayClientMessage(Component.translatable(
                    "suit.galriria.breaking", heaves, BREAK_FREE), true);
            player.serverLevel().playSound(null, player.blockPosition(),
                    SoundEvents.GLASS_HIT, SoundSource.PLAYERS, 0.8f, 0.7f + heaves * 0.04f);
            return;
        }

        // The entry is removed before telling, so the broadcast reads frost 0.
        COLD.remove(player.getUUID());
        player.displayClientMessage(Component.translatable("suit.galriria.broke_free"), true);
        player.serverLevel().playSound(null, player.blockPosition(),
                SoundEvents.GLASS_BREAK, SoundSource.PLAYERS, 1.2f, 1.1f);
        tellCold(player);
    }

    /** A suit frozen shut, or one knocked out by an EMP. Grounds everything. */
    public static boolean iced(LivingEntity entity) {
        if (MagnetoMoves.emped(entity)) return true;
        Cold c = COLD.get(entity.getUUID());
        return c != null && c.shutdown() > 0;
    }

    private static void tickCold(ServerPlayer player, IronSuit suit) {
        var id = player.getUUID();
        // The default is not stored, so a player who never frosts never gets an entry.
        Cold c = COLD.getOrDefault(id, new Cold(0, 0, 0));

        if (c.shutdown() > 0) {
            int left = c.shutdown() - 1;
            // When the countdown ends the whole record goes back to zero. A rebooted suit comes
            // back with no frost and no struggles banked.
            COLD.put(id, left > 0 ? new Cold(c.frost(), left, c.struggle()) : new Cold(0, 0, 0));
            if (left == 0) {
                player.displayClientMessage(Component.translatable("suit.galriria.reboot"), true);
                tellCold(player);
            }
            return;
        }

        // Only the Mark 2 ices up, and only up high; otherwise frost thaws off.
        boolean freezing = suit == IronSuit.MARK_2 && player.getY() >= ICING_HEIGHT;
        // Frost grows by 1 a tick and melts by 2 a tick. Half-frozen at 50, it is clear again
        // after 25 ticks below the line.
        int frost = freezing ? c.frost() + 1 : c.frost() - THAW_RATE * 1;
        // Frost is held between 0 and 100.
        frost = Math.max(0, Math.min(FREEZE_TICKS, frost));

        if (frost >= FREEZE_TICKS) {
            // The shutdown opens with no struggles banked. Frost stays at the full 100, so frost()
            // reads 1 for the whole shutdown.
            COLD.put(id, new Cold(frost, SHUTDOWN_TICKS, 0));
            player.displayClientMessage(Component.translatable("suit.galriria.iced"), true);
            player.serverLevel().playSound(null, player.blockPosition(),
                    SoundEvents.GLASS_BREAK, SoundSource.PLAYERS, 1f, 0.6f);
            tellCold(player);
            return;
        }

        // Broadcasts go out only on change, so a suit sitting at zero sends nothing.
        if (frost != c.frost()) {
            COLD.put(id, new Cold(frost, 0, 0));
            tellCold(player);
        }
    }

    /** Everyone who can see this body learns its frost and whether it is iced. */
    private static void tellCold(ServerPlayer player) {
        GalririaNetwork.broadcastSuitFrost(player, frost(player), iced(player));
    }

    /** Taking the suit off takes the ice with it. */
    private static void forgetCold(ServerPlayer player) {
        // Nothing is broadcast for a player who had no cold.
        if (COLD.remove(player.getUUID()) != null) tellCold(player);
    }

    // -- the Mark 1's fuel ----------------------------------------------------

    private record Thrust(int burn, boolean spent) {}

    private static final Map<UUID, Thrust> THRUST = new ConcurrentHashMap<>();

    /** Burn the Mark 1's thrust while lifting, or recover it otherwise.
     *  Returns whether there is thrust left. */
    private static boolean tickThrust(ServerPlayer player, boolean lifting) {
        var id = player.getUUID();
        // A player with no entry yet starts with a full tank of 120 ticks, six seconds of lift.
        Thrust t = THRUST.getOrDefault(id, new Thrust(MK1_BURN, false));
        int burn = t.burn();
        boolean spent = t.spent();

        if (lifting && !spent) {
            burn = Math.max(0, burn - 1);
            if (burn == 0) {
                spent = true;
                player.displayClientMessage(Component.translatable("suit.galriria.thrusters"), true);
            }
        } else if (!lifting) {
            burn = Math.min(MK1_BURN, burn + MK1_RECOVER);
            // It will start again only once it has recovered enough, not the
            // moment the burn rises above zero.
            if (spent && burn >= MK1_BURN * MK1_RESTART) spent = false;
        }

        THRUST.put(id, new Thrust(burn, spent));
        return !spent;
    }

    private static void forgetThrust(Player player) {
        THRUST.remove(player.getUUID());
    }

    private static boolean spentThrust(Player player) {
        Thrust t = THRUST.get(player.getUUID());
        return t != null && t.spent();
    }

    // -- the faceplate --------------------------------------------------------

    /** Players whose faceplate is open. */
    private static final Set<UUID> FACEPLATE = ConcurrentHashMap.newKeySet();
    private static final float BASE_FLY_SPEED = 0.05f;

    public static boolean faceplateOpen(Player player) {
        return FACEPLATE.contains(player.getUUID());
    }

    /** Raise or shut the faceplate of a worn suit helmet, and tell everyone
     *  watching. */
    public static void toggleFaceplate(ServerPlayer player) {
        // Only a suit helmet on the head has a faceplate to move.
        if (!(player.getItemBySlot(EquipmentSlot.HEAD).getItem() instanceof IronSuitItem)) return;

        boolean open = !FACEPLATE.contains(player.getUUID());
        setFaceplate(player, open);

        player.displayClientMessage(Component.translatable(
                open ? "suit.galriria.faceplate_open" : "suit.galriria.faceplate_shut"), true);
        player.serverLevel().playSound(null, player.blockPosition(),
                open ? SoundEvents.IRON_TRAPDOOR_OPEN : SoundEvents.IRON_TRAPDOOR_CLOSE,
                SoundSource.PLAYERS, 0.7f, 1.6f);
    }

    private static void setFaceplate(ServerPlayer player, boolean open) {
        if (open) FACEPLATE.add(player.getUUID());
        else FACEPLATE.remove(player.getUUID());
        // Every change is broadcast, so viewers track the faceplate.
        GalririaNetwork.broadcastFaceplate(player, open);
    }

    // -- flight ---------------------------------------------------------------

    /** The suit's upkeep for one server tick: bulk, strength, flying speed, the
     *  cold, the Mark 1's thrust and the reactor's flight drain. */
    public static void tick(ServerPlayer player) {
        // Bulk, strength and flying speed run before the no-suit return, so taking the suit off
        // lifts them and restores the base flying speed.
        tickBulk(player);
        tickStrength(player);
        IronSuit suit = IronSuit.worn(player);
        tickFlySpeed(player, suit);

        if (suit == null) {
            updateFlight(player, false);
            forgetThrust(player);
            // A suit helmet still on the head keeps the faceplate as it was.
            if (faceplateOpen(player) && !(player.getItemBySlot(EquipmentSlot.HEAD).getItem() instanceof IronSuitItem)) {
                setFaceplate(player, false);
            }
            forgetCold(player);
            return;
        }

        tickCold(player, suit);
        // This is checked after tickCold, so the tick that ices the suit also grounds it.
        if (iced(player)) {
            updateFlight(player, false);
            return;
        }

        // The thrust is ticked before flight is decided, so grantsFlight sees a tank that ran dry
        // this same tick.
        if (suit == IronSuit.MARK_1) tickThrust(player, flying(player));
        else forgetThrust(player);

        updateFlight(player, grantsFlight(player));
        // The Mark 1 flies on its own thrust; every other suit draws on the reactor
        if (suit != IronSuit.MARK_1 && flying(player) && player.tickCount % DRAIN_EVERY == 0
                && !ArcReactor.drain(player, (int) (30.0 * suit.flightDrain()))) {
            updateFlight(player, false);
            player.displayClientMessage(Component.translatable("suit.galriria.flat"), true);
        }
    }

    /** Does the worn suit take a fall for its wearer? Not the Mark 1, and not an
     *  iced or unpowered suit. */
    public static boolean survivesFall(LivingEntity entity) {
        IronSuit suit = IronSuit.worn(entity);
        return suit != null && suit != IronSuit.MARK_1 && !iced(entity) && ArcReactor.live(entity);
    }

    public static boolean grantsFlight(ServerPlayer player) {
        IronSuit suit = IronSuit.worn(player);
        if (suit == null || iced(player) || !SuitKit.canFly(player)) return false;
        if (MarkFiveCaseItem.folding(player)) return false;
        // The Mark 1 needs no reactor to fly, only unspent thrust.
        return suit == IronSuit.MARK_1 ? !spentThrust(player) : ArcReactor.live(player);
    }

    private static float flySpeed(IronSuit suit) {
        return switch (suit) {
            // The Mark 1 flies slower than the unsuited base of 0.05.
            case MARK_1 -> 0.035f;
            case MARK_2 -> 0.075f;
            case MARK_3 -> 0.095f;
            case MARK_4 -> 0.11f;
            case MARK_5 -> 0.07f;
            default -> 0.11f;
        };
    }

    /** Set the flying speed to the worn suit's; creative and spectator players
     *  are left alone. */
    private static void tickFlySpeed(ServerPlayer player, IronSuit suit) {
        if (player.isCreative() || player.isSpectator()) return;
        float want = suit == null ? BASE_FLY_SPEED : flySpeed(suit);
        // The speed is compared with a tolerance and sent to the client only when it really
        // changes.
        if (Math.abs(player.getAbilities().getFlyingSpeed() - want) > 1e-5f) {
            player.getAbilities().setFlyingSpeed(want);
            player.onUpdateAbilities();
        }
    }

    private static boolean flying(ServerPlayer player) {
        return player.getAbilities().flying && !player.isCreative() && !player.isSpectator();
    }

    /** Grant or withdraw flight. It is withdrawn only while a suit is worn and no
     *  other power is held. */
    private static void updateFlight(ServerPlayer player, boolean allowed) {
        // Creative and spectator flight is never touched here.
        if (player.isCreative() || player.isSpectator()) return;
        Abilities abilities = player.getAbilities();
        if (allowed) {
            if (!abilities.mayfly) {
                abilities.mayfly = true;
                player.onUpdateAbilities();
            }
        } else if (abilities.mayfly && IronSuit.worn(player) != null
                && player.getData(GalririaAttachments.POWER.get()).getPower().isEmpty()) {
            abilities.mayfly = false;
            abilities.flying = false;
            player.onUpdateAbilities();
        }
    }

    // -- the dials ------------------------------------------------------------

    /** Every player's dial settings, keyed by player. A suit changing hands
     *  leaves the old owner's readings where the old owner left them. */
    private static final Map<UUID, int[]> DIALS = new ConcurrentHashMap<>();

    private static int[] dials(Player player) {
        // Every dial starts at 0 the first time a player's dials are read.
        return DIALS.computeIfAbsent(player.getUUID(), k -> new int[SuitDial.values().length]);
    }

    public static int dial(Player player, SuitDial which) {
        return dials(player)[which.ordinal()];
    }

    /** Set a dial, wrapping into its own length — so a stepper can march without
     *  worrying which end it stands on. */
    public static void setDial(Player player, SuitDial which, int index) {
        // With 5 options, -1 becomes 4 and 5 becomes 0.
        dials(player)[which.ordinal()] = Math.floorMod(index, which.options());
    }

    public static void forget(UUID player) {
        // Only the dials are dropped here.
        DIALS.remove(player);
    }

    // -- strength and cost ----------------------------------------------------

    /** Damage multiplier and charge cost for each step of a power dial. */
    private static float strengthDamage(int step) {
        // Steps outside 0 to 4 are clamped. Step 1 gives 0.5x damage and a cost of 1300.
        return new float[] {0.3f, 0.5f, 0.75f, 1.0f, 1.4f}[Math.max(0, Math.min(4, step))];
    }

    private static int strengthCost(int step) {
        return new int[] {600, 1300, 2400, 3750, 5200}[Math.max(0, Math.min(4, step))];
    }

    /** Are this body's dials read? Only when the worn suit has dials. */
    private static boolean dialled(ServerPlayer player) {
        IronSuit suit = IronSuit.worn(player);
        return suit != null && suit.dialled();
    }

    /** The repulsor dial's step, or step 1 for a suit without dials. */
    private static int repulsorStep(ServerPlayer player) {
        // A suit without dials always fires at step 1.
        return dialled(player) ? dial(player, SuitDial.REPULSOR_POWER) : 1;
    }

    private static int unibeamStep(ServerPlayer player) {
        return dialled(player) ? dial(player, SuitDial.UNIBEAM_POWER) : 1;
    }

    /** The worn suit's damage scale; 1 with no suit. */
    private static float suitDamage(ServerPlayer player) {
        IronSuit suit = IronSuit.worn(player);
        return suit == null ? 1f : (float) suit.damageScale();
    }

    /** The suit's current load: the dialled entry of its ordnance list, or flares
     *  with no suit. */
    private static SuitDial.Ordnance ordnanceLoad(ServerPlayer player) {
        IronSuit suit = IronSuit.worn(player);
        if (suit == null) return SuitDial.Ordnance.FLARES;
        List<SuitDial.Ordnance> loads = suit.ordnance();
        // The load is wrapped into this suit's list, so a dial set while wearing a suit with more
        // loads still lands on one. The list must not be empty, or floorMod divides by zero.
        return loads.get(Math.floorMod(dial(player, SuitDial.ORDNANCE), loads.size()));
    }

    // -- the repulsor ---------------------------------------------------------

    /** The colour the suit fires in: fixed for a lex suit, otherwise the worn AI
     *  chip's colour, or the default without one. */
    private static final int DEFAULT_LIGHT = 0x4FC8F0;

    public static int light(LivingEntity entity) {
        IronSuit on = IronSuit.worn(entity);
        if (on != null && on.lex()) return 0x39FF6A;
        AiChip chip = AiChip.worn(entity);
        // The mask drops any alpha byte and keeps only the RGB.
        return chip == null ? DEFAULT_LIGHT : chip.colour() & 0xFFFFFF;
    }

    /** How far a repulsor reaches, and what it does at full strength. */
    private static final double REPULSOR_RANGE = 28.0;
    private static final float REPULSOR_DAMAGE = 8.0f;
    private static final float UNIBEAM_DAMAGE = 20.0f;
    private static final double UNIBEAM_RANGE = 34.0;
    /** Ticks between the wounding strikes of a held repulsor. */
    private static final int BEAM_HIT_EVERY = 5;

    /** Ticks between broadcasts of the beam's light. */
    private static final int BEAM_TELL_EVERY = 3;
    private static final int FLARE_COST = 300;
    private static final int ROCKET_COST = 1400;

    /** One tick of the held repulsor: charge for it, strike every few ticks, and
     *  broadcast the beam's light. Returns whether it fired. */
    public static boolean repulsorBeam(ServerPlayer player, boolean both) {
        // A suit without arms has nothing to fire from
        if (SuitKit.armless(player)) return false;

        int step = repulsorStep(player);
        boolean rapid = SuitKit.rapid(player);

        // Charge is taken every tick the beam is held, not only on strike ticks. At step 1 that is
        // 1300 / 5 = 260 a tick, 520 with both hands, and 520 * 9 / 5 = 936 when rapid too.
        // Multiplying before dividing keeps the integer result exact.
        int perTick = Math.max(1, strengthCost(step) / 5) * (both ? 2 : 1);

        // Rapid fire costs 1.8x the charge
        if (!ArcReactor.drain(player, rapid ? perTick * 9 / 5 : perTick)) {
            player.displayClientMessage(Component.translatable("suit.galriria.flat"), true);
            return false;
        }
        SuitKit.fired(player);

        ServerLevel level = player.serverLevel();

        // The wounding strike, on its own slower cadence
        if (player.tickCount % BEAM_HIT_EVERY == 0) {
            // At step 1 with a damage scale of 1, one hand strikes for 8 * 0.5 = 4. Both hands
            // strike for 8, and both hands rapid for 14.4.
            float force = REPULSOR_DAMAGE * strengthDamage(step) * suitDamage(player) * (both ? 2f : 1f)
                    * (rapid ? 1.8f : 1f);

            // The Mark 43's beam is wider
            IronSuit dealer = IronSuit.worn(player);
            double driver = dealer != null && dealer.number() == 43 ? 0.9 : 0;
            // The width is 0.7 + 0.35 per step. Step 1 gives 1.05, or 1.95 for the Mark 43.
            strike(player, REPULSOR_RANGE,
                    0.7 + step * 0.35 + driver,
                    force,
                    both ? 1.2 : 0.7);

            level.playSound(null, player.blockPosition(), SoundEvents.BEACON_POWER_SELECT,
                    SoundSource.PLAYERS, 0.7f, both ? 1.1f : 1.5f);
        }

        // The light goes out every third tick, so viewers see the beam between strikes too.
        if (player.tickCount % BEAM_TELL_EVERY == 0) {
            GalririaNetwork.broadcastSuitFire(player, both ? 1 : 0, light(player), step, true);
        }
        return true;
    }

    /** The unibeam: one costly shot from the chest that cuts through everything
     *  along its line. */
    public static boolean unibeam(ServerPlayer player) {
        int step = unibeamStep(player);
        IronSuit chest = IronSuit.worn(player);
        // The step is counted from one, so even step 0 pays the full 7500. At step 1 with a cost
        // scale of 1.0 the shot draws 15000.
        if (!ArcReactor.drain(player, (int) (UNIBEAM_COST * (step + 1)
                * (chest == null ? 1.0 : chest.unibeamCost())))) {
            player.displayClientMessage(Component.translatable("suit.galriria.flat"), true);
            return false;
        }

        strike(player, UNIBEAM_RANGE, 1.6 + step * 0.6,
                UNIBEAM_DAMAGE * strengthDamage(step) * suitDamage(player),
                2.0 + step * 0.4);

        ServerLevel level = player.serverLevel();
        // Mode 2 marks the unibeam, and it is sent once, not held.
        GalririaNetwork.broadcastSuitFire(player, 2, light(player), step, false);
        level.playSound(null, player.blockPosition(), SoundEvents.BEACON_DEACTIVATE,
                SoundSource.PLAYERS, 2.0f, 0.6f);
        return true;
    }

    /** Cut a line of the world: wound and knock back every living thing between
     *  the suit and the first block in the way, each once. */
    private static void strike(ServerPlayer player, double range, double width,
                               float damage, double knockback) {
        ServerLevel level = player.serverLevel();
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        Vec3 end = eye.add(look.scale(range));

        BlockHitResult wall = level.clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player));
        // The strike ends at the first solid block, so nothing behind a wall is hit. Fluids do not
        // stop it.
        Vec3 stop = wall.getType() == HitResult.Type.BLOCK ? wall.getLocation() : end;

        // The boxes overlap, so this set is what keeps any body from being hit twice by one
        // strike.
        Set<UUID> struck = new HashSet<>();
        // Walk the line so a beam cannot tunnel past a target.
        int steps = Math.max(1, (int) (eye.distanceTo(stop) / 0.8));
        for (int i = 1; i <= steps; i++) {
            Vec3 point = eye.lerp(stop, (double) i / steps);
            AABB gate = new AABB(point, point).inflate(width);
            for (var target : level.getEntitiesOfClass(LivingEntity.class, gate,
                    e -> e != player && e.isAlive() && !struck.contains(e.getUUID()))) {
                struck.add(target.getUUID());
                target.hurt(player.damageSources().playerAttack(player), damage);
                Vec3 away = target.position().subtract(player.position()).normalize();
                // Knockback pushes opposite to the x and z it is given, so the direction is
                // negated to throw targets away from the wearer.
                target.knockback(knockback, -away.x, -away.z);
                target.hurtMarked = true;
            }
        }
    }

    // -- the ordnance ---------------------------------------------------------

    /** What one press of this suit's ordnance button does. Returns whether it
     *  fired. */
    public static boolean ordnance(ServerPlayer player) {
        return switch (ordnanceLoad(player)) {
            case FLARES -> flares(player);
            case ROCKET -> rocket(player);
            // The dual repulsor is held, so a press fires nothing here
            case DUAL_REPULSOR -> false;
        };
    }

    /** Is this suit's ordnance the held kind? */
    public static boolean ordnanceIsHeld(ServerPlayer player) {
        return ordnanceLoad(player) == SuitDial.Ordnance.DUAL_REPULSOR;
    }

    /** A ring of flares around the wearer that blinds and slows everything
     *  nearby and makes mobs lose their target. */
    private static boolean flares(ServerPlayer player) {
        if (!ArcReactor.drain(player, FLARE_COST)) {
            player.displayClientMessage(Component.translatable("suit.galriria.flat"), true);
            return false;
        }

        ServerLevel level = player.serverLevel();
        for (var target : level.getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(10), e -> e != player && e.isAlive())) {
            // Both effects last 100 ticks, and amplifier 1 is Slowness II.
            target.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 100, 0, false, true, true));
            target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 100, 1, false, true, true));
            // Only the current target is dropped, so a mob may pick one again.
            if (target instanceof Mob mob) mob.setTarget(null);
        }

        for (int i = 0; i < 48; i++) {
            // Forty-eight flames are spaced evenly on a ring of radius 1.4.
            double a = Math.PI * 2 * i / 48;
            level.sendParticles(ParticleTypes.FLAME, player.getX() + Math.cos(a) * 1.4,
                    player.getY() + 1.0, player.getZ() + Math.sin(a) * 1.4, 3,
                    Math.cos(a) * 0.4, 0.25, Math.sin(a) * 0.4, 0.12);
        }
        level.playSound(null, player.blockPosition(), SoundEvents.FIREWORK_ROCKET_BLAST,
                SoundSource.PLAYERS, 2.0f, 1.2f);
        return true;
    }

    /** A rocket that lands where the wearer looks, up to 48 blocks away: it
     *  wounds and knocks back everything within 5 blocks, falling off with
     *  distance, and explodes. Blocks break only if the rules allow explosions. */
    private static boolean rocket(ServerPlayer player) {
        if (!ArcReactor.drain(player, ROCKET_COST)) {
            player.displayClientMessage(Component.translatable("suit.galriria.flat"), true);
            return false;
        }

        ServerLevel level = player.serverLevel();
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        Vec3 end = eye.add(look.scale(48.0));

        BlockHitResult wall = level.clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player));
        Vec3 stop = wall.getType() == HitResult.Type.BLOCK ? wall.getLocation() : end;
        Vec3 at = stop;

        for (var target : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(at, at).inflate(5), e -> e != player && e.isAlive())) {
            // Falloff is 1 at the centre and 0 at 5 blocks, and corners of the box beyond 5 clamp
            // to 0. Damage runs from 24 at the centre to 16.8 at 2.5 blocks and 9.6 at the edge,
            // where no knockback is left.
            double falloff = 1.0 - Math.min(1.0, target.position().distanceTo(at) / 5.0);
            target.hurt(player.damageSources().playerAttack(player),
                    (float) (24.0 * (0.4 + 0.6 * falloff)));
            Vec3 away = target.position().subtract(at).normalize();
            target.knockback(1.8 * falloff, -away.x, -away.z);
            target.hurtMarked = true;
        }

        // With explosions not allowed the blast still happens but leaves blocks standing.
        level.explode(player, at.x, at.y, at.z, 3.2f,
                GalririaRules.allows(GalririaRules.Destruction.EXPLOSIONS, level)
                        ? Level.ExplosionInteraction.MOB : Level.ExplosionInteraction.NONE);
        level.playSound(null, player.blockPosition(), SoundEvents.FIREWORK_ROCKET_LAUNCH,
                SoundSource.PLAYERS, 2.0f, 0.8f);
        return true;
    }

    // -- the flamethrower -----------------------------------------------------

    /** Every fifth tick, a short gout of fire ahead of the wearer that sets
     *  alight and burns whatever it catches. Nothing happens without charge. */
    public static void flamethrower(ServerPlayer player) {
        if (player.tickCount % 5 != 0) return;    // throttle the cast and the drain
        // Twenty charge every fifth tick averages the flame's cost of 4 a tick.
        if (!ArcReactor.drain(player, FLAME_COST * 5)) return;   // the flame's full draw

        ServerLevel level = player.serverLevel();
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        double reach = 7.0;
        Vec3 end = eye.add(look.scale(reach));

        // This is an axis-aligned box around the whole line, so aiming on a diagonal covers more
        // than the straight gout.
        for (var target : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(eye, end).inflate(1.4),
                e -> e != player && e.isAlive())) {
            target.igniteForSeconds(5);
            target.hurt(player.damageSources().inFire(), 3.0f);
        }

        // Server-side particles, so every viewer sees the same flame.
        for (int i = 1; i <= 14; i++) {
            Vec3 at = eye.lerp(end, i / 14.0);
            level.sendParticles(ParticleTypes.FLAME, at.x, at.y, at.z, 2, 0.16, 0.16, 0.16, 0.02);
        }
        level.playSound(null, player.blockPosition(), SoundEvents.FIRECHARGE_USE,
                SoundSource.PLAYERS, 0.6f, 1.4f);
    }
}
