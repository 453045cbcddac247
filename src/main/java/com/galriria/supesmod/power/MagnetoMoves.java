package com.galriria.supesmod.power;

import com.galriria.supesmod.entity.MagneticDebrisEntity;
import com.galriria.supesmod.entity.MetalProjectile;
import com.galriria.supesmod.entity.SuitDroneEntity;
import com.galriria.supesmod.item.IronSuit;
import com.galriria.supesmod.item.IronSuitItem;
import com.galriria.supesmod.registry.GalririaAttachments;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Magneto's kit, per ability.
 *
 * FERROUS_OFFENSE: a tap fires a short barrage of metal shrapnel, taken from carried ingots, nuggets or
 * raw metal, or else ripped out of nearby metal blocks. Crouch crushes a metallic target; a magnetic
 * Wolverine is instead held up in the air and crushed over time.
 *
 * BATTLEFIELD_MANIPULATION: a tap raises a screen that pushes everything out of a ring around him.
 * Crouch strips the metal equipment off a single target into his inventory.
 *
 * EMP_PULSE knocks worn iron suits and suit drones offline; other living things nearby are stunned.
 *
 * MAGNETIC_FIELD: a tap lifts nearby metal blocks and metal item drops into orbit around him. Crouch
 * gathers the held pieces into a ball above his head and hurls it at the point he looks at.
 *
 * He can fly only while he wears metal armour or carries metal ingots, blocks, nuggets or raw metal.
 */
public final class MagnetoMoves {
    private MagnetoMoves() {}

    private static final int SLOT_OFFENSE = 0;
    private static final int SLOT_FIELD = 1;
    private static final int SLOT_EMP = 3;
    private static final int SLOT_ENV = 4;

    /**
     * Per-player move state. crushTarget is -1 while nothing is held.
     */
    private static final class State {
        int barrage;
        int shield;            // ticks of iron screen left
        int crushTarget = -1;  // entity id
        int crushTicks;
        Vec3 crushAnchor;
        Meteor meteor;
    }

    /** One meteor: held iron gathered into a ball above him, then fired at a point. */
    private static final class Meteor {
        /**
         * Parallel lists: piece i is placed at offset cells[i] from the centre.
         */
        final List<Integer> pieces = new ArrayList<>();
        final List<Vec3> cells = new ArrayList<>();
        Vec3 centre;       // the ball sits a few blocks above him
        Vec3 target;
        int gather;        // ticks since the ball was started
    }

    /**
     * One State per player UUID, created on first use and dropped by forget.
     */
    private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();
    /**
     * Entity UUID to the game time its knock-out ends.
     */
    private static final Map<UUID, Long> EMPED = new ConcurrentHashMap<>();

    private static State of(Player p) {
        return STATES.computeIfAbsent(p.getUUID(), k -> new State());
    }

    private static PowerData data(ServerPlayer p) {
        return p.getData(GalririaAttachments.POWER.get());
    }

    private static void say(ServerPlayer p, String key) {
        p.displayClientMessage(Component.translatable(key), true);
    }

    private static boolean ready(ServerPlayer p, int slot) {
        return data(p).getCooldown(slot) <= 0;
    }

    private static void cool(ServerPlayer p, int slot, int ticks) {
        data(p).setCooldown(slot, ticks);
        PowerManager.sync(p);
    }

    // ----- what counts as metal -----

    private static final String[] METALS = {"iron", "gold", "netherite", "vibranium", "adamantium",
            "chainmail", "copper", "anvil", "chain", "hellfire", "mark_", "war_machine"};

    /**
     * Matches substrings of the registry path and ignores the namespace, so any item whose path
     * contains a listed word counts, e.g. "iron_sword" through "iron".
     */
    public static boolean metal(ItemStack stack) {
        if (stack.isEmpty()) return false;
        if (stack.getItem() instanceof IronSuitItem) return true;
        String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
        for (String m : METALS) if (id.contains(m)) return true;
        return false;
    }

    /** A living thing is metallic if it is an iron golem, a magnetic Wolverine, steel-skinned, or has
     *  anything metal equipped. */
    public static boolean metallic(LivingEntity e) {
        // Checks every slot, hands included; wearingMetal looks at armour only.
        if (e instanceof IronGolem || Wolverine.magnetic(e) || SteelSkin.steeled(e)) return true;
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (metal(e.getItemBySlot(slot))) return true;
        }
        return false;
    }

    private static boolean wearingMetal(Player p) {
        for (EquipmentSlot slot : new EquipmentSlot[]{
                EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            if (metal(p.getItemBySlot(slot))) return true;
        }
        return false;
    }

    private static boolean carriesMetal(Player p) {
        Inventory inv = p.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            String id = BuiltInRegistries.ITEM.getKey(s.getItem()).getPath();
            // Needs both a metal name and a raw form, so a carried iron sword does not allow
            // flight.
            if (!s.isEmpty() && metal(s) && (id.contains("ingot") || id.contains("_block")
                    || id.contains("nugget") || id.contains("raw_"))) {
                return true;
            }
        }
        return false;
    }

    /** He flies only while he wears metal armour or carries raw metal in his inventory. */
    public static boolean canFly(Player p) {
        return wearingMetal(p) || carriesMetal(p);
    }

    // ----- EMP -----

    /** Mark an entity as knocked offline until the given game time. */
    public static void knockOut(LivingEntity e, long until) {
        EMPED.put(e.getUUID(), until);
    }

    public static boolean emped(LivingEntity e) {
        Long until = EMPED.get(e.getUUID());
        // Strictly later: at the recorded tick the entity is back online. Expired entries stay in
        // the map and read as false.
        return until != null && until > e.level().getGameTime();
    }

    // ----- what he can rip out of the world -----

    private static boolean metalBlock(BlockState s) {
        return s.is(BlockTags.IRON_ORES) || s.is(BlockTags.GOLD_ORES) || s.is(BlockTags.COPPER_ORES)
                || s.is(Blocks.IRON_BLOCK) || s.is(Blocks.GOLD_BLOCK)
                || s.is(Blocks.RAW_IRON_BLOCK) || s.is(Blocks.RAW_GOLD_BLOCK)
                || s.is(BlockTags.ANVIL) || s.is(Blocks.IRON_BARS) || s.is(Blocks.IRON_DOOR)
                || s.is(Blocks.IRON_TRAPDOOR) || s.is(Blocks.CHAIN) || s.is(Blocks.CAULDRON)
                || s.is(Blocks.HOPPER) || s.is(Blocks.HEAVY_WEIGHTED_PRESSURE_PLATE)
                || s.is(Blocks.LIGHT_WEIGHTED_PRESSURE_PLATE) || s.is(Blocks.LANTERN)
                || s.is(Blocks.RAIL) || s.is(Blocks.COPPER_BLOCK) || s.is(Blocks.NETHERITE_BLOCK)
                || s.is(Blocks.ANCIENT_DEBRIS);
    }

    public static boolean owns(PowerAbility ability) {
        return ability == PowerAbility.FERROUS_OFFENSE
                || ability == PowerAbility.BATTLEFIELD_MANIPULATION
                || ability == PowerAbility.EMP_PULSE
                || ability == PowerAbility.MAGNETIC_FIELD;
    }

    public static void execute(ServerPlayer p, PowerAbility ability) {
        State s = of(p);
        boolean crouch = p.isShiftKeyDown();
        switch (ability) {
            case FERROUS_OFFENSE -> {
                // Cooldown is checked before the crouch branch. Crush, disarm, meteor and lift
                // start their cooldown only on success, but the EMP always does.
                if (!ready(p, SLOT_OFFENSE)) return;
                if (crouch) {
                    if (crush(p, s)) cool(p, SLOT_OFFENSE, 120);
                } else if (s.barrage <= 0) {
                    s.barrage = 6;
                    ActionFx.send(p, ActionFx.MAG_PUSH, 24);
                    cool(p, SLOT_OFFENSE, 40);
                }
            }
            case BATTLEFIELD_MANIPULATION -> {
                if (!ready(p, SLOT_FIELD)) return;
                if (crouch) {
                    if (disarm(p)) cool(p, SLOT_FIELD, 100);
                } else {
                    // The screen lasts 200 ticks, half of its 400-tick cooldown.
                    s.shield = 200;
                    ActionFx.send(p, ActionFx.MAG_SHIELD, 10);
                    p.level().playSound(null, p.blockPosition(), SoundEvents.BEACON_ACTIVATE,
                            SoundSource.PLAYERS, 1.2F, 0.7F);
                    cool(p, SLOT_FIELD, 400);
                }
            }
            case EMP_PULSE -> {
                if (!ready(p, SLOT_EMP)) return;
                emp(p);
                cool(p, SLOT_EMP, 900);
            }
            case MAGNETIC_FIELD -> {
                if (!ready(p, SLOT_ENV)) return;
                if (crouch) {
                    if (meteor(p)) cool(p, SLOT_ENV, 60);
                } else if (levitate(p)) {
                    cool(p, SLOT_ENV, 100);
                }
            }
            default -> {}
        }
    }

    // ----- shrapnel -----

    /** One shot of the barrage: a piece of carried metal, or else a metal block torn out nearby. */
    private static boolean shrapnel(ServerPlayer p) {
        ServerLevel level = p.serverLevel();
        ItemStack ammo = ItemStack.EMPTY;
        Vec3 from = p.getEyePosition();
        // carried ingots, nuggets and raw metal are used first.
        Inventory inv = p.getInventory();
        // The loop stops at the first stack that qualifies; split takes one item out of that
        // inventory stack.
        for (int i = 0; i < inv.getContainerSize() && ammo.isEmpty(); i++) {
            ItemStack st = inv.getItem(i);
            String id = BuiltInRegistries.ITEM.getKey(st.getItem()).getPath();
            if (metal(st) && (id.contains("ingot") || id.contains("raw_") || id.contains("nugget"))) {
                ammo = st.split(1);
            }
        }
        if (ammo.isEmpty()) {
            // nothing loose on him: rip some metal out of the world.
            BlockPos c = p.blockPosition();
            // A 17 by 13 by 17 box searched in order. The first metal block that may be taken is
            // used, and the rule check runs for each candidate.
            for (BlockPos pos : BlockPos.betweenClosed(c.offset(-8, -6, -8), c.offset(8, 6, 8))) {
                BlockState b = level.getBlockState(pos);
                if (metalBlock(b) && level.mayInteract(p, pos)
                        && GalririaRules.allows(GalririaRules.Destruction.MAGNETIC, level)) {
                    // A block with no item form is fired as an iron ingot.
                    ammo = new ItemStack(b.getBlock().asItem().equals(Items.AIR)
                            ? Items.IRON_INGOT : b.getBlock().asItem());
                    // The shot leaves from the torn-out block rather than his eyes, but still
                    // flies along his look.
                    from = Vec3.atCenterOf(pos);
                    // Removed without a drop; the shot stands in for it.
                    level.removeBlock(pos, false);
                    level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, b),
                            from.x, from.y, from.z, 12, 0.3, 0.3, 0.3, 0.1);
                    break;
                }
            }
        }
        if (ammo.isEmpty()) {
            say(p, "power.galriria.magneto.no_metal_near");
            return false;
        }
        MetalProjectile shot = new MetalProjectile(level, p, ammo, 9.0F, true, 0.0F);
        shot.setPos(from.x, from.y, from.z);
        shot.shootFromRotation(p, p.getXRot(), p.getYRot(), 0.0F, 3.2F, 2.0F);
        level.addFreshEntity(shot);
        level.playSound(null, p.blockPosition(), SoundEvents.ANVIL_LAND, SoundSource.PLAYERS,
                0.4F, 1.9F);
        return true;
    }

    // ----- crush -----

    /** Crush a metallic target: a magnetic Wolverine is held up and crushed over time, anyone else
     *  takes one heavy hit and has their metal armour damaged. */
    private static boolean crush(ServerPlayer p, State s) {
        LivingEntity target = Fantastic.target(p, 24.0);
        if (target == null) { say(p, "power.galriria.magneto.no_target"); return false; }
        if (!metallic(target)) { say(p, "power.galriria.magneto.no_metal_on"); return false; }
        ServerLevel level = p.serverLevel();
        ActionFx.send(p, ActionFx.MAG_CRUSH, 20);
        // a magnetic Wolverine is lifted five blocks up and held there; tickCrush does the rest.
        if (Wolverine.magnetic(target)) {
            // Stores the entity id, so tickCrush looks the target up every tick and ends the hold
            // once it is gone.
            s.crushTarget = target.getId();
            s.crushTicks = 120;
            // Fixed at cast: five blocks above where the target stood then.
            s.crushAnchor = target.position().add(0, 5, 0);
            level.playSound(null, target.blockPosition(), SoundEvents.ANVIL_USE, SoundSource.PLAYERS,
                    1.2F, 0.5F);
            return true;
        }
        // anyone else is crushed at once.
        target.invulnerableTime = 0;
        target.hurt(p.damageSources().source(DamageTypes.GENERIC_KILL, p), 14.0F);
        // Slowness IV for five seconds.
        target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 100, 3));
        // his armour takes a quarter of its durability.
        for (EquipmentSlot slot : new EquipmentSlot[]{
                EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            ItemStack armour = target.getItemBySlot(slot);
            if (metal(armour) && armour.isDamageableItem()) {
                // A quarter of max durability by integer division. An iron chestplate with 240
                // loses 60; an item with less than 4 loses nothing.
                armour.hurtAndBreak(armour.getMaxDamage() / 4, target, slot);
            }
        }
        Vec3 c = target.getBoundingBox().getCenter();
        level.sendParticles(ParticleTypes.CRIT, c.x, c.y, c.z, 30, 0.3, 0.5, 0.3, 0.2);
        level.playSound(null, target.blockPosition(), SoundEvents.ANVIL_DESTROY, SoundSource.PLAYERS,
                1.0F, 0.7F);
        level.playSound(null, target.blockPosition(), SoundEvents.IRON_GOLEM_DAMAGE, SoundSource.PLAYERS,
                1.0F, 0.6F);
        return true;
    }

    private static void tickCrush(ServerPlayer p, State s) {
        ServerLevel level = p.serverLevel();
        Entity e = level.getEntity(s.crushTarget);
        // The decrement only runs once the target is found alive, so a 120-tick hold pins it for
        // 119 ticks. Damage lands at 114, 108 … 6 ticks left: 19 hits of 2, or 38 in all. A target
        // that dies, unloads or is not living ends the hold.
        if (!(e instanceof LivingEntity target) || !target.isAlive() || --s.crushTicks <= 0) {
            s.crushTarget = -1;
            return;
        }
        // keep the target pinned at the anchor.
        target.teleportTo(s.crushAnchor.x, s.crushAnchor.y, s.crushAnchor.z);
        target.setDeltaMovement(Vec3.ZERO);
        target.fallDistance = 0.0F;
        // Refreshed to 4 each tick, so it runs out within four ticks of the hold ending.
        target.setData(GalririaAttachments.PENANCE_TICKS.get(), 4);
        // a held player sees the strain every few ticks; damage lands every six, a grinding sound every twenty.
        if (target instanceof ServerPlayer sp && s.crushTicks % 5 == 0) {
            ActionFx.send(sp, ActionFx.WOL_BOND, 8);
        }
        if (s.crushTicks % 6 == 0) {
            target.invulnerableTime = 0;
            target.hurt(p.damageSources().source(DamageTypes.GENERIC_KILL, p), 2.0F);
            level.sendParticles(ParticleTypes.CRIT, target.getX(), target.getY() + 1, target.getZ(),
                    8, 0.3, 0.5, 0.3, 0.1);
        }
        if (s.crushTicks % 20 == 0) {
            level.playSound(null, target.blockPosition(), SoundEvents.ANVIL_USE, SoundSource.PLAYERS,
                    0.8F, 0.6F);
        }
        // he is lifting the whole time.
        if (p.tickCount % 4 == 0) ActionFx.send(p, ActionFx.MAG_CRUSH, 8);
    }

    // ----- disarm -----

    /** Strip every piece of metal off one target into his inventory, dropping what does not fit. */
    private static boolean disarm(ServerPlayer p) {
        LivingEntity target = Fantastic.target(p, 24.0);
        if (target == null) { say(p, "power.galriria.magneto.no_target"); return false; }
        int taken = 0;
        // Every slot, hands included, not just armour.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack st = target.getItemBySlot(slot);
            // iron suit pieces are not taken.
            if (metal(st) && !(st.getItem() instanceof IronSuitItem)) {
                ItemStack copy = st.copy();
                target.setItemSlot(slot, ItemStack.EMPTY);
                // Inventory.add shrinks the stack by what fitted, so only the remainder is
                // dropped.
                if (!p.getInventory().add(copy)) p.drop(copy, false);
                p.serverLevel().sendParticles(new ItemParticleOption(
                        ParticleTypes.ITEM, st), target.getX(), target.getY() + 1, target.getZ(),
                        10, 0.3, 0.5, 0.3, 0.2);
                taken++;
            }
        }
        if (taken == 0) { say(p, "power.galriria.magneto.no_metal_on"); return false; }
        ActionFx.send(p, ActionFx.MAG_PULL, 14, target.getId());
        p.level().playSound(null, target.blockPosition(), SoundEvents.ARMOR_EQUIP_IRON.value(),
                SoundSource.PLAYERS, 1.4F, 0.6F);
        p.level().playSound(null, p.blockPosition(), SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS,
                1.0F, 0.6F);
        return true;
    }

    // ----- shield -----

    private static void tickShield(ServerPlayer p, State s) {
        // Decremented first so the closing sound plays on the tick it reaches zero.
        s.shield--;
        if (p.tickCount % 5 == 0) ActionFx.send(p, ActionFx.MAG_SHIELD, 8);
        ServerLevel level = p.serverLevel();
        Vec3 c = p.position().add(0, 1.0, 0);
        double r = 4.0;
        // He is left out of the query. His own debris is skipped so the screen does not scatter
        // his orbit.
        for (Entity e : level.getEntities(p, new AABB(c, c).inflate(r + 1.5),
                other -> other.isAlive() && !(other instanceof MagneticDebrisEntity)
                        && !(other instanceof Projectile pr && pr.getOwner() == p))) {
            Vec3 off = e.position().add(0, e.getBbHeight() * 0.5, 0).subtract(c);
            double d = off.length();
            // Distance runs from a point a block above his feet to the entity's mid-height. The
            // query box is wider (5.5) so this check still sees everything near the edge.
            if (d >= r + 0.6) continue;
            // An entity exactly at the centre has no direction, so it is pushed along +x rather
            // than normalising a zero vector.
            Vec3 out = d < 0.001 ? new Vec3(1, 0, 0) : off.normalize();
            // projectiles are pushed outward; everything else is set down outside the ring.
            if (e instanceof Projectile) {
                e.setDeltaMovement(out.scale(0.3));
            } else {
                // Set down 4.7 from the centre, past the 4.6 cut-off, so it is not caught again
                // next tick unless it moves back in. Half its height is taken off so its middle
                // lands on the ring.
                Vec3 to = c.add(out.scale(r + 0.7)).subtract(0, e.getBbHeight() * 0.5, 0);
                e.teleportTo(to.x, to.y, to.z);
                e.setDeltaMovement(out.scale(0.4));
            }
            e.hurtMarked = true;
        }
        if (s.shield == 0) {
            level.playSound(null, p.blockPosition(), SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS,
                    1.0F, 0.8F);
        }
    }

    // ----- EMP -----

    private static void emp(ServerPlayer p) {
        ServerLevel level = p.serverLevel();
        long until = level.getGameTime() + 600L; // the suit is off for thirty seconds
        // A 24-block box around him, not a sphere; he himself is excluded.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, p.getBoundingBox().inflate(24),
                other -> other != p && other.isAlive())) {
            // iron suits and suit drones are knocked offline; everything else is stunned instead.
            if (IronSuit.worn(e) != null || e instanceof SuitDroneEntity) {
                EMPED.put(e.getUUID(), until);
                if (e instanceof ServerPlayer sp) {
                    sp.displayClientMessage(Component.translatable("power.galriria.magneto.emp_hit"), true);
                }
                level.sendParticles(ParticleTypes.ELECTRIC_SPARK, e.getX(), e.getY() + 1, e.getZ(),
                        30, 0.4, 0.8, 0.4, 0.2);
            } else {
                e.setData(GalririaAttachments.PENANCE_TICKS.get(), 100);
                // Slowness X for five seconds, with particles hidden but the icon shown.
                e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 100, 9, false, false, true));
                if (e instanceof Mob mob) {
                    mob.setTarget(null);
                    mob.getNavigation().stop();
                }
            }
        }
        ActionFx.send(p, ActionFx.MAG_EMP, 24, p.position().add(0, 1, 0), Vec3.ZERO, 0);
        level.playSound(null, p.blockPosition(), SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS,
                2.0F, 0.5F);
        level.playSound(null, p.blockPosition(), SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.PLAYERS,
                1.2F, 1.6F);
    }

    // ----- magnetic field -----

    private static List<MagneticDebrisEntity> held(ServerPlayer p) {
        // Pieces he owns within 48 blocks that are neither thrown nor already in a ball.
        return p.serverLevel().getEntitiesOfClass(MagneticDebrisEntity.class,
                p.getBoundingBox().inflate(48),
                d -> d.owner().filter(p.getUUID()::equals).isPresent() && !d.thrown() && !d.inBall());
    }

    private static boolean levitate(ServerPlayer p) {
        ServerLevel level = p.serverLevel();
        // New pieces take slot numbers after those already held. The cap of 30 counts both blocks
        // and item drops.
        int slot = held(p).size();
        int lifted = 0;
        BlockPos c = p.blockPosition();
        for (BlockPos pos : BlockPos.betweenClosed(c.offset(-10, -6, -10), c.offset(10, 6, 10))) {
            if (slot >= 30) break;
            BlockState b = level.getBlockState(pos);
            if (metalBlock(b) && level.mayInteract(p, pos)
                    && GalririaRules.allows(GalririaRules.Destruction.MAGNETIC, level)) {
                // A door is lifted in its default state, not with its current facing or half.
                BlockState lift = b.getBlock() instanceof DoorBlock
                        ? b.getBlock().defaultBlockState() : b;
                level.removeBlock(pos, false);
                if (b.getBlock() instanceof DoorBlock) {
                    level.removeBlock(pos.above(), false);
                }
                Vec3 at = Vec3.atCenterOf(pos);
                level.addFreshEntity(new MagneticDebrisEntity(level, p, lift, ItemStack.EMPTY, at, slot++));
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, b),
                        at.x, at.y, at.z, 10, 0.3, 0.3, 0.3, 0.1);
                lifted++;
            }
        }
        // Same 10 by 6 by 10 reach as the block scan.
        for (ItemEntity item : level.getEntitiesOfClass(ItemEntity.class,
                p.getBoundingBox().inflate(10, 6, 10), i -> metal(i.getItem()))) {
            if (slot >= 30) break;
            level.addFreshEntity(new MagneticDebrisEntity(level, p, Blocks.AIR.defaultBlockState(),
                    item.getItem(), item.position(), slot++));
            item.discard();
            lifted++;
        }
        if (lifted == 0) {
            say(p, "power.galriria.magneto.no_metal_near");
            return false;
        }
        ActionFx.send(p, ActionFx.MAG_LIFT, 24);
        level.playSound(null, p.blockPosition(), SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS,
                1.2F, 0.5F);
        level.playSound(null, p.blockPosition(), SoundEvents.ANVIL_USE, SoundSource.PLAYERS,
                0.6F, 0.5F);
        return true;
    }

    /** Crouch-cast: collect the orbit into a ball over his head, then fire it at the block he looks at. */
    private static boolean meteor(ServerPlayer p) {
        State s = of(p);
        // One meteor at a time. Returning false leaves the cooldown unstarted.
        if (s.meteor != null) return false;
        List<MagneticDebrisEntity> pieces = held(p);
        if (pieces.isEmpty()) { say(p, "power.galriria.magneto.nothing_held"); return false; }
        Meteor m = new Meteor();
        m.centre = p.position().add(0, 5, 0);
        // ballCells returns at least as many cells as pieces, so cells.get(i) always exists. Piece
        // i is paired with cell i.
        List<Vec3> cells = ballCells(pieces.size());
        for (int i = 0; i < pieces.size(); i++) {
            pieces.get(i).joinBall();
            m.pieces.add(pieces.get(i).getId());
            m.cells.add(cells.get(i));
        }
        s.meteor = m;
        ActionFx.send(p, ActionFx.MAG_LIFT, 26);
        p.level().playSound(null, p.blockPosition(), SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS,
                1.2F, 0.4F);
        return true;
    }

    /** Up to {@code n} grid cells of a cube around the centre, nearest first. */
    private static List<Vec3> ballCells(int n) {
        List<int[]> all = new ArrayList<>();
        int r = 1;
        while (((2 * r + 1) * (2 * r + 1) * (2 * r + 1)) * 0.5 < n) r++;
        for (int x = -r; x <= r; x++) for (int y = -r; y <= r; y++) for (int z = -r; z <= r; z++) {
            all.add(new int[]{x, y, z});
        }
        // Ordered by squared distance: the centre, then six face neighbours, then twelve edges,
        // then eight corners. Seven pieces therefore form the centre plus a cross. The sort is
        // stable, so ties keep the x, y, z loop order.
        all.sort((a, b) -> Integer.compare(a[0] * a[0] + a[1] * a[1] + a[2] * a[2],
                b[0] * b[0] + b[1] * b[1] + b[2] * b[2]));
        List<Vec3> out = new ArrayList<>();
        for (int i = 0; i < n && i < all.size(); i++) out.add(new Vec3(all.get(i)[0], all.get(i)[1], all.get(i)[2]));
        return out;
    }

    private static void tickMeteor(ServerPlayer p, State s) {
        Meteor m = s.meteor;
        ServerLevel level = p.serverLevel();
        m.gather++;
        if (m.target == null) {
            // hang the ball over his head while it gathers.
            m.centre = p.position().add(0, 5 + Math.min(1.0, m.gather / 20.0), 0);
            // The target is fixed once, on tick 26; turning afterwards does not steer the ball.
            if (m.gather >= 26) {
                // fire: at the block he is looking at, or 48 blocks along his look if there is none.
                Vec3 eye = p.getEyePosition();
                Vec3 far = eye.add(p.getLookAngle().scale(48.0));
                BlockHitResult hit = level.clip(new ClipContext(eye, far, ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE, p));
                // Fluids are ignored, so water does not stop the aim.
                m.target = hit.getType() == HitResult.Type.BLOCK ? hit.getLocation() : far;
                ActionFx.send(p, ActionFx.MAG_SLAM, 18);
                level.playSound(null, p.blockPosition(), SoundEvents.WITHER_SHOOT, SoundSource.PLAYERS,
                        1.2F, 0.4F);
            }
        } else {
            // falling.
            Vec3 to = m.target.subtract(m.centre);
            // Starts at 0.62 on the first falling tick, adds 0.12 a tick and caps at 2.6 from the
            // eighteenth.
            double speed = Math.min(2.6, 0.5 + (m.gather - 26) * 0.12);
            // Impact happens as soon as the target is within one step, so the ball never passes
            // it.
            if (to.length() <= speed) {
                impact(p, m);
                // Clears the meteor and returns before the placing loop, since its pieces have
                // landed.
                s.meteor = null;
                return;
            }
            m.centre = m.centre.add(to.normalize().scale(speed));
            level.sendParticles(ParticleTypes.CRIT, m.centre.x, m.centre.y, m.centre.z, 4, 1.0, 1.0, 1.0, 0.0);
        }
        boolean any = false;
        for (int i = 0; i < m.pieces.size(); i++) {
            Entity e = level.getEntity(m.pieces.get(i));
            if (e instanceof MagneticDebrisEntity d && d.isAlive()) {
                d.ballTo(m.centre.add(m.cells.get(i)).subtract(0, 0.5, 0));
                any = true;
            }
        }
        // If every piece is gone, the meteor is dropped without an impact.
        if (!any) s.meteor = null; // none of its pieces are left
    }

    private static void impact(ServerPlayer p, Meteor m) {
        ServerLevel level = p.serverLevel();
        Vec3 at = m.target;
        // Both values grow with the pieces recorded at cast, alive or not. With 8 pieces the
        // radius is 3 + 2 × 1.2 = 5.4 and damage is 8 + 9.6 = 17.6. The falloff divides by radius
        // + 1, so someone at the edge still takes about 2.75.
        double radius = 3.0 + Math.cbrt(m.pieces.size()) * 1.2;
        float damage = 8.0F + m.pieces.size() * 1.2F;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(at, at).inflate(radius), other -> other != p && other.isAlive())) {
            double d = e.position().distanceTo(at);
            // Cuts the box down to a sphere, measured to the feet.
            if (d > radius) continue;
            e.invulnerableTime = 0;
            e.hurt(p.damageSources().fallingBlock(p), (float) (damage * (1.0 - d / (radius + 1.0))));
            // A horizontal push away from the impact. Vec3.normalize gives zero for a zero vector,
            // so someone standing right on the point is only lifted.
            Fantastic.fling(e, e.position().subtract(at).multiply(1, 0, 1).normalize().scale(0.6)
                    .add(0, 0.5, 0));
        }
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, at.x, at.y + 0.5, at.z,
                1, 0, 0, 0, 0);
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                level.getBlockState(BlockPos.containing(at).below())), at.x, at.y + 0.2, at.z,
                80, radius * 0.5, 0.3, radius * 0.5, 0.3);
        level.playSound(null, BlockPos.containing(at), SoundEvents.ANVIL_LAND, SoundSource.PLAYERS,
                2.0F, 0.5F);
        level.playSound(null, BlockPos.containing(at), SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.PLAYERS, 1.6F, 0.7F);
        // Only pieces still present are landed.
        for (Integer id : m.pieces) {
            Entity e = level.getEntity(id);
            if (e instanceof MagneticDebrisEntity d) d.land();
        }
    }

    // ----- per-tick -----

    public static void tick(ServerPlayer p) {
        State s = of(p);

        // the barrage: one shot every three ticks while it lasts.
        if (s.barrage > 0 && p.tickCount % 3 == 0) {
            // A failed shot ends the barrage; its cooldown was already spent at cast.
            if (!shrapnel(p)) s.barrage = 0;
            else s.barrage--;
        }

        // the crush holds a target up until it breaks.
        if (s.crushTarget >= 0) tickCrush(p, s);

        // the screen.
        if (s.shield > 0) tickShield(p, s);

        // the meteor sits over his head, then falls when he fires it.
        if (s.meteor != null) tickMeteor(p, s);

        // metal projectiles closing in on him are stopped.
        repel(p);
    }

    /** Stop metal projectiles (arrows, metal shots, missiles, rockets, tridents, hammers) that are
     *  closing in on him and let them drop. */
    private static void repel(ServerPlayer p) {
        ServerLevel level = p.serverLevel();
        Vec3 c = p.position().add(0, 1.0, 0);
        for (Projectile pr
                : level.getEntitiesOfClass(Projectile.class,
                p.getBoundingBox().inflate(3.0), e -> e.getOwner() != p)) {
            String id = BuiltInRegistries.ENTITY_TYPE.getKey(pr.getType()).getPath();
            boolean metalShot = pr instanceof AbstractArrow
                    || pr instanceof MetalProjectile
                    || id.contains("missile") || id.contains("rocket")
                    || id.contains("trident") || id.contains("hammer");
            if (!metalShot) continue;
            Vec3 v = pr.getDeltaMovement();
            Vec3 to = c.subtract(pr.position());
            // Stopped only within 2.6 of his chest point and while its velocity still points
            // toward him.
            if (to.length() <= 2.6 && v.dot(to) > 0) {
                // stopped mid-air and dropped.
                pr.setDeltaMovement(0, -0.1, 0);
                pr.hurtMarked = true;
                level.sendParticles(ParticleTypes.ENCHANTED_HIT, pr.getX(), pr.getY(), pr.getZ(),
                        4, 0.1, 0.1, 0.1, 0.0);
                // Sound plays only every third tick so a volley does not flood it.
                if (p.tickCount % 3 == 0) {
                    level.playSound(null, pr.blockPosition(), SoundEvents.CHAIN_PLACE, SoundSource.PLAYERS,
                            0.5F, 1.6F);
                }
            }
        }
    }

    public static void incoming(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // Uses get, not of, so taking damage never creates state for a player who has not used a
        // move.
        State s = STATES.get(p.getUUID());
        if (s == null) return;
        // the crush breaks if the holder is struck by an entity.
        if (s.crushTarget >= 0 && event.getSource().getEntity() != null) {
            s.crushTarget = -1;
        }
    }

    /**
     * Drops this player's state, ending any barrage, screen, crush or meteor. Knock-outs in EMPED
     * are kept.
     */
    public static void forget(ServerPlayer p) {
        STATES.remove(p.getUUID());
    }
}
