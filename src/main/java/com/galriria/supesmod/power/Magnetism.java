package com.galriria.supesmod.power;

import com.galriria.supesmod.entity.MetalProjectile;
import com.galriria.supesmod.network.GalririaNetwork;
import com.galriria.supesmod.registry.GalririaAttachments;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;

/** The magnetism family: the Bolt, the sword Arsenal, reshaping held metal,
 *  and the charged iron meteor. Every item conversion and throw runs
 *  server-side against the player's real inventory.
 *
 *  Iron is counted in nuggets: one ingot (or raw iron, or iron ore) is 9,
 *  a block is 81. */
public final class Magnetism {
    public static final int SLOT_BOLT = 0;
    public static final int SLOT_ARSENAL = 1;
    public static final int SLOT_SHAPE = 2;
    public static final int SLOT_METEOR = 3;

    private Magnetism() {}

    // ---- iron value (1 ingot = 9 nuggets) ----

    private static final int INGOT = 9;
    private static final int BLOCK = 81;

    private static final Map<Item, Integer> IRON = new HashMap<>();
    static {
        IRON.put(Items.IRON_NUGGET, 1);

        // ores, ingots and blocks
        IRON.put(Items.IRON_INGOT, 9);
        IRON.put(Items.RAW_IRON, 9);
        IRON.put(Items.IRON_ORE, 9);
        IRON.put(Items.DEEPSLATE_IRON_ORE, 9);
        IRON.put(Items.IRON_BLOCK, 81);
        IRON.put(Items.RAW_IRON_BLOCK, 81);

        // tools, armour and buckets
        IRON.put(Items.IRON_SWORD, 18);
        IRON.put(Items.IRON_SHOVEL, 9);
        IRON.put(Items.IRON_PICKAXE, 27);
        IRON.put(Items.IRON_AXE, 27);
        IRON.put(Items.IRON_HOE, 18);
        IRON.put(Items.IRON_HELMET, 45);
        IRON.put(Items.IRON_CHESTPLATE, 72);
        IRON.put(Items.IRON_LEGGINGS, 63);
        IRON.put(Items.IRON_BOOTS, 36);
        IRON.put(Items.IRON_HORSE_ARMOR, 36);
        IRON.put(Items.BUCKET, 27);
        IRON.put(Items.WATER_BUCKET, 27);
        IRON.put(Items.LAVA_BUCKET, 27);
        IRON.put(Items.MILK_BUCKET, 27);

        // building and set pieces
        IRON.put(Items.IRON_DOOR, 18);
        IRON.put(Items.IRON_TRAPDOOR, 36);
        IRON.put(Items.IRON_BARS, 3);
        IRON.put(Items.CHAIN, 9);
        IRON.put(Items.CAULDRON, 63);
        IRON.put(Items.HOPPER, 45);
        IRON.put(Items.ANVIL, 279);
        IRON.put(Items.CHIPPED_ANVIL, 279);
        IRON.put(Items.DAMAGED_ANVIL, 279);
        IRON.put(Items.RAIL, 6);
        IRON.put(Items.ACTIVATOR_RAIL, 6);
        IRON.put(Items.DETECTOR_RAIL, 6);
        IRON.put(Items.MINECART, 45);
        IRON.put(Items.CHEST_MINECART, 45);
        IRON.put(Items.FURNACE_MINECART, 45);
        IRON.put(Items.HOPPER_MINECART, 90);
        IRON.put(Items.TNT_MINECART, 45);
        IRON.put(Items.SHEARS, 18);

        // misc iron gear
        IRON.put(Items.SHIELD, 9);
        IRON.put(Items.FLINT_AND_STEEL, 9);
        IRON.put(Items.COMPASS, 36);
        IRON.put(Items.CROSSBOW, 9);
        IRON.put(Items.PISTON, 9);
        IRON.put(Items.STICKY_PISTON, 9);
        IRON.put(Items.TRIPWIRE_HOOK, 9);
        IRON.put(Items.HEAVY_WEIGHTED_PRESSURE_PLATE, 18);
        IRON.put(Items.LIGHT_WEIGHTED_PRESSURE_PLATE, 18);
        IRON.put(Items.BLAST_FURNACE, 45);
        IRON.put(Items.SMITHING_TABLE, 18);
        IRON.put(Items.STONECUTTER, 9);
        IRON.put(Items.LANTERN, 9);
        IRON.put(Items.SOUL_LANTERN, 9);
        // Must follow the IRON_BLOCK entry, which it reads: 81 * 4 = 324 nuggets.
        IRON.put(Items.IRON_GOLEM_SPAWN_EGG, IRON.get(Items.IRON_BLOCK) * 4);
    }

    private static final float BOLT_BASE = 4f;
    private static final float BOLT_MAX_BONUS = 16f;

    // ---- Colossus reshaping families (raw/ingot pass between forms) ----

    private static final List<Item> IRON_FORMS = List.of(
            Items.IRON_INGOT, Items.IRON_SWORD, Items.IRON_PICKAXE, Items.IRON_AXE, Items.IRON_SHOVEL, Items.IRON_HOE,
            Items.IRON_HELMET, Items.IRON_CHESTPLATE, Items.IRON_LEGGINGS, Items.IRON_BOOTS);
    private static final List<Item> GOLD_FORMS = List.of(
            Items.GOLD_INGOT, Items.GOLDEN_SWORD, Items.GOLDEN_PICKAXE, Items.GOLDEN_AXE, Items.GOLDEN_SHOVEL,
            Items.GOLDEN_HOE, Items.GOLDEN_HELMET, Items.GOLDEN_CHESTPLATE, Items.GOLDEN_LEGGINGS, Items.GOLDEN_BOOTS);
    private static final List<Item> NETHERITE_FORMS = List.of(
            Items.NETHERITE_INGOT, Items.NETHERITE_SWORD, Items.NETHERITE_PICKAXE, Items.NETHERITE_AXE,
            Items.NETHERITE_SHOVEL, Items.NETHERITE_HOE, Items.NETHERITE_HELMET, Items.NETHERITE_CHESTPLATE,
            Items.NETHERITE_LEGGINGS, Items.NETHERITE_BOOTS);
    private static final Map<Item, List<Item>> ORES = Map.ofEntries(
            Map.entry(Items.IRON_ORE, IRON_FORMS), Map.entry(Items.DEEPSLATE_IRON_ORE, IRON_FORMS), Map.entry(Items.RAW_IRON, IRON_FORMS),
            Map.entry(Items.GOLD_ORE, GOLD_FORMS), Map.entry(Items.DEEPSLATE_GOLD_ORE, GOLD_FORMS),
            Map.entry(Items.NETHER_GOLD_ORE, GOLD_FORMS), Map.entry(Items.RAW_GOLD, GOLD_FORMS));

    /** Iron value (in nuggets) of a stack. */
    public static int ironIn(ItemStack stack) {
        if (stack.isEmpty()) return 0;
        Integer known = IRON.get(stack.getItem());
        if (known == null) {
            // unknown modded metal: anything with "iron" in its registry id counts as an ingot
            var id = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(stack.getItem());
            // Each such item counts as one ingot, times the stack count like any known item.
            known = id != null && id.getPath().contains("iron") ? 9 : 0;
        }
        // Example: a stack of 64 ingots is 64 * 9 = 576 nuggets.
        return known * stack.getCount();
    }

    /** Total iron value carried in the inventory — the Bolt's ammunition. */
    public static int ironCarried(ServerPlayer player) {
        return ironIn(player.getInventory());
    }

    /** The Bolt: fling a magnetic target in sight up and away, hurting it; with
     *  nothing magnetic to lift, hurl an iron ingot whose damage grows with the
     *  iron carried. */
    public static boolean bolt(ServerPlayer player) {
        // Wolverine's skeleton is magnetic — lift that instead
        LivingEntity body = Fantastic.target(player, 32.0);
        // A magnetic target is flung without any carried iron and without the no-iron check below.
        if (body != null && Wolverine.magnetic(body)) {
            Vec3 toss = player.getLookAngle();
            Fantastic.fling(body, toss.scale(1.8).add(0, 1.1, 0));
            body.hurt(player.damageSources().indirectMagic(player, player), 6f);
            if (body instanceof ServerPlayer logan) {
                ActionFx.send(logan, ActionFx.WOL_RAGDOLL, 30);
                logan.displayClientMessage(Component.translatable("power.galriria.wolverine.magnetised"), true);
            }
            player.serverLevel().playSound(null, body.blockPosition(),
                    SoundEvents.ANVIL_LAND, SoundSource.PLAYERS, 0.9f, 0.6f);
            return true;
        }

        // Counts the player's whole inventory through the Container overload of ironIn.
        int carried = ironCarried(player);
        if (carried <= 0) {
            player.displayClientMessage(Component.translatable("power.galriria.magneto.no_iron"), true);
            return false;
        }
        // The bonus reaches its 16 cap at about 411 nuggets (45.7 ingots), so the ingot peaks at
        // 20 damage. Example: one ingot carried gives 4 + 0.35 = 4.35. Carried iron only scales
        // damage and is never spent.
        float dmg = BOLT_BASE + Math.min(BOLT_MAX_BONUS, carried / 9f * 0.35f);
        ServerLevel level = player.serverLevel();
        // a hurled IRON INGOT, not a glowing orb
        MetalProjectile bolt = new MetalProjectile(level, player, new ItemStack(Items.IRON_INGOT), dmg, false, 0f);
        bolt.shootFromRotation(player, player.getXRot(), player.getYRot(), 0f, 2.4f, 0.6f);
        level.addFreshEntity(bolt);
        level.playSound(null, player.blockPosition(), SoundEvents.ANVIL_LAND, SoundSource.PLAYERS, 0.5f, 1.9f);
        return true;
    }

    // ---- Arsenal ----

    public static final int ARSENAL_MAX = 5;
    private static final int THROW_WEAR = 10;

    public static boolean isArsenalSword(ItemStack stack) {
        Item item = stack.getItem();
        return item == Items.IRON_SWORD || item == Items.GOLDEN_SWORD || item == Items.NETHERITE_SWORD;
    }

    /** The stored blades (parsed copies — edits need {@link #setArsenal}). */
    public static List<ItemStack> arsenal(ServerPlayer player) {
        CompoundTag root = player.getData(GalririaAttachments.MAGNETO_ARSENAL.get());
        ListTag list = root.getList("Swords", Tag.TAG_COMPOUND);
        List<ItemStack> out = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            // Entries that fail to parse, or parse empty, are skipped, and the next setArsenal
            // writes the list without them.
            ItemStack stack = ItemStack.parse(player.registryAccess(), list.getCompound(i)).orElse(ItemStack.EMPTY);
            if (!stack.isEmpty()) out.add(stack);
        }
        return out;
    }

    private static void setArsenal(ServerPlayer player, List<ItemStack> swords) {
        ListTag list = new ListTag();
        for (ItemStack stack : swords) {
            if (!stack.isEmpty()) list.add(stack.save(player.registryAccess()));
        }
        // A fresh root replaces the whole attachment, so only the "Swords" list survives a save.
        CompoundTag root = new CompoundTag();
        root.put("Swords", list);
        player.setData(GalririaAttachments.MAGNETO_ARSENAL.get(), root);
        GalririaNetwork.broadcastArsenal(player, swords);
    }

    /** Arsenal key: shift HURLS the newest sword, plain STORES the held one. */
    public static boolean arsenalPress(ServerPlayer player) {
        return player.isShiftKeyDown() ? fireSword(player) : storeSword(player);
    }

    private static boolean storeSword(ServerPlayer player) {
        ItemStack held = player.getMainHandItem();
        if (!isArsenalSword(held)) {
            player.displayClientMessage(Component.translatable("power.galriria.magneto.no_sword"), true);
            return false;
        }
        List<ItemStack> swords = arsenal(player);
        // The full check runs before anything is taken, so a full arsenal leaves the held sword in
        // hand.
        if (swords.size() >= ARSENAL_MAX) {
            player.displayClientMessage(
                    Component.translatable("power.galriria.magneto.arsenal_full", ARSENAL_MAX), true);
            return false;
        }
        // The copy must come before shrink. Copying a single sword after shrinking it would copy
        // an empty stack.
        ItemStack taken = held.copyWithCount(1);
        held.shrink(1);
        swords.add(taken);
        setArsenal(player, swords);
        player.serverLevel().playSound(null, player.blockPosition(),
                SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS, 0.7f, 0.6f);
        return true;
    }

    /** The sword's own attack damage scaled up as a crit — the hurl IS the blow. */
    private static float critDamage(ItemStack sword) {
        float dmg = 1f;
        for (var entry : sword.getAttributeModifiers().modifiers()) {
            if (entry.attribute().value() == Attributes.ATTACK_DAMAGE.value()) {
                dmg += (float) entry.modifier().amount();
            }
        }
        // The 1 stands for the base attack damage. Example: a sword modifier of 5 gives (1 + 5) *
        // 1.5 = 9.
        return dmg * 1.5f;
    }

    private static boolean fireSword(ServerPlayer player) {
        List<ItemStack> swords = arsenal(player);
        if (swords.isEmpty()) {
            player.displayClientMessage(Component.translatable("power.galriria.magneto.arsenal_empty"), true);
            return false;
        }
        ItemStack sword = swords.remove(swords.size() - 1); // newest in, first out
        // Capped at max damage minus one, so throwing wear alone never breaks a blade.
        sword.setDamageValue(Math.min(sword.getMaxDamage() - 1, sword.getDamageValue() + THROW_WEAR));
        // The sword leaves the stored list before the projectile spawns, so the same blade cannot
        // be fired twice.
        setArsenal(player, swords);

        ServerLevel level = player.serverLevel();
        MetalProjectile blade = new MetalProjectile(level, player, sword, critDamage(sword), true, 0f);
        blade.shootFromRotation(player, player.getXRot(), player.getYRot(), 0f, 2.8f, 0.4f);
        level.addFreshEntity(blade);
        level.playSound(null, player.blockPosition(),
                SoundEvents.TRIDENT_THROW.value(), SoundSource.PLAYERS, 0.9f, 1.3f);
        return true;
    }

    /** Losing magnetism: the stored blades fall back to inventory/ground and any
     *  meteor charge or held-open lids let go. */
    public static void clear(ServerPlayer player) {
        closeLids(player);
        List<ItemStack> swords = arsenal(player);
        if (!swords.isEmpty()) {
            for (ItemStack sword : swords) {
                // A blade that does not fit in the inventory is dropped rather than lost.
                if (!player.getInventory().add(sword)) player.drop(sword, false);
            }
            setArsenal(player, List.of());
        }
        PowerData d = player.getData(GalririaAttachments.POWER.get());
        if (d.getMeteorCharge() > 0) {
            d.setMeteorCharge(0);
            GalririaNetwork.broadcastMeteor(player, 0f);
        }
    }

    // ---- Colossus molecular reshaping ----

    private static List<Item> familyOf(ItemStack stack) {
        Item item = stack.getItem();
        // Ores and raw metal are checked first and lead into their metal's forms. No form leads
        // back to an ore, so reshaping ore is one-way.
        if (ORES.containsKey(item)) return ORES.get(item);
        if (IRON_FORMS.contains(item)) return IRON_FORMS;
        if (GOLD_FORMS.contains(item)) return GOLD_FORMS;
        if (NETHERITE_FORMS.contains(item)) return NETHERITE_FORMS;
        return null;
    }

    /** Send the held metal's family to the client's shape menu. */
    public static void chooseShape(ServerPlayer player) {
        List<Item> family = familyOf(player.getMainHandItem());
        if (family == null) {
            player.displayClientMessage(Component.translatable("power.galriria.magneto.no_metal"), true);
            return;
        }
        List<String> ids = new ArrayList<>();
        for (Item item : family) {
            var id = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(item);
            if (id != null) ids.add(id.toString());
        }
        GalririaNetwork.openMetalMenu(player, ids);
    }

    /** Reshape one held item into the chosen member of its family; anything
     *  outside the family, or the same item, is ignored. */
    public static void shape(ServerPlayer player, String itemId) {
        ItemStack held = player.getMainHandItem();
        List<Item> family = familyOf(held);
        if (family == null) return;
        var key = net.minecraft.resources.ResourceLocation.tryParse(itemId);
        // A malformed id gives null. Any unknown id is rejected by the family check, since no
        // family contains it.
        Item target = key == null ? null : net.minecraft.core.registries.BuiltInRegistries.ITEM.get(key);
        if (target == null || !family.contains(target) || target == held.getItem()) return;

        // Exactly one item is reshaped per call, whatever its iron value: one raw iron becomes one
        // chestplate.
        held.shrink(1);
        ItemStack made = new ItemStack(target);
        // The name is taken before the add, which empties the stack it moves in.
        Component name = made.getHoverName();
        // An item that does not fit in the inventory is dropped at the player's feet instead of
        // being lost.
        if (!player.getInventory().add(made)) player.drop(made, false);
        player.serverLevel().playSound(null, player.blockPosition(),
                SoundEvents.ANVIL_USE, SoundSource.PLAYERS, 0.8f, 1.4f);
        player.displayClientMessage(
                Component.translatable("power.galriria.magneto.reshaped", name), true);
    }

    // ---- the meteor: drawing in iron, building the planet-cracker ----

    /** Charge ticks for a full meteor. */
    public static final int MAX_CHARGE = 60;
    private static final int MAX_COST = 9 * 24; // iron (in nuggets) behind a full charge

    private static final float METEOR_DAMAGE = 30f;
    private static final float METEOR_FLOOR = 10f;
    private static final double METEOR_REACH = 16;

    /** Per-tick: builds meteor charge while the meteor toggle is on, and lets
     *  everything go once it is off. */
    public static void tick(ServerPlayer player, PowerData d) {
        // Toggle index 3 is the same value as SLOT_METEOR.
        boolean charging = d.getPower().orElse(null) == Power.MAGNETO && d.getToggle(3);
        if (!charging) {
            stopMeteor(player, d);
            return;
        }
        if (d.getMeteorCharge() < MAX_CHARGE) {
            // iron in reach is only checked every fourth tick; the other ticks charge freely
            boolean fuel = player.tickCount % 4 != 0 || ironInReach(player) > 0;
            if (fuel) {
                d.setMeteorCharge(d.getMeteorCharge() + 1);
                // Clients hear only about even charge values, which is 30 updates for a full
                // charge.
                if (d.getMeteorCharge() % 2 == 0) broadcastCharge(player, d);
            } else if (player.tickCount % 20 == 0) {
                player.displayClientMessage(
                        Component.translatable("power.galriria.magneto.nothing_near"), true);
            }
        }
        // Runs even at full charge, so the draw-in effect and held lids persist while the toggle
        // stays on.
        drawIn(player, d);
    }

    /** Container positions each player currently holds open while charging. */
    private static final java.util.Map<java.util.UUID, java.util.Set<BlockPos>> OPENED =
            new java.util.HashMap<>();

    private static void drawIn(ServerPlayer player, PowerData d) {
        // Runs every third tick, and only while some charge is held.
        if (d.getMeteorCharge() <= 0 || player.tickCount % 3 != 0) return;
        ServerLevel level = player.serverLevel();
        // A point 2.4 blocks above the feet, above the player's head, where every streak ends.
        Vec3 eyes = player.position().add(0, 2.4, 0);
        // a held breath, not a scatter: she draws the world to herself
        level.sendParticles(ParticleTypes.CRIT, eyes.x, eyes.y, eyes.z, 3, 0.4, 0.2, 0.4, 0.01);

        List<Found> chests = containersInReach(player);
        holdOpen(player, chests);
        for (Found f : chests) streak(level, Vec3.atCenterOf(f.pos()), eyes);

        // and PEOPLE: every other player inside the reach streaks toward her too
        for (ServerPlayer other : othersInReach(player)) {
            streak(level, other.position().add(0, 1, 0), eyes);
        }
    }

    private static List<ServerPlayer> othersInReach(ServerPlayer player) {
        // A box inflated by 16 is a 32-block cube, so players near its corners count from up to
        // about 27.7 blocks away. Containers use a true 16-block sphere instead.
        return player.serverLevel().getEntitiesOfClass(ServerPlayer.class,
                new net.minecraft.world.phys.AABB(player.position(), player.position()).inflate(16),
                p -> p != player && p.isAlive());
    }

    private record Found(BlockPos pos, Container container) {}

    /** Containers holding iron within the meteor's reach. */
    private static List<Found> containersInReach(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        Vec3 centre = player.position();
        // These bounds are the chunk columns covering the reach square. hasChunk skips unloaded
        // ones, so the scan never loads chunks.
        int minX = net.minecraft.core.SectionPos.blockToSectionCoord(centre.x - METEOR_REACH);
        int maxX = net.minecraft.core.SectionPos.blockToSectionCoord(centre.x + METEOR_REACH);
        int minZ = net.minecraft.core.SectionPos.blockToSectionCoord(centre.z - METEOR_REACH);
        int maxZ = net.minecraft.core.SectionPos.blockToSectionCoord(centre.z + METEOR_REACH);
        List<Found> found = new ArrayList<>();
        double reach = METEOR_REACH * METEOR_REACH;
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                if (!level.hasChunk(x, z)) continue;
                for (var entry : level.getChunk(x, z).getBlockEntities().entrySet()) {
                    if (!(entry.getValue() instanceof Container container)) continue;
                    // Distance is measured to the block's centre, squared against 16 * 16 = 256.
                    if (Vec3.atCenterOf(entry.getKey()).distanceToSqr(centre) > reach) continue;
                    if (ironIn(container) > 0) found.add(new Found(entry.getKey(), container));
                }
            }
        }
        return found;
    }

    private static int ironIn(Container container) {
        int sum = 0;
        for (int i = 0; i < container.getContainerSize(); i++) sum += ironIn(container.getItem(i));
        return sum;
    }

    /** Open each reachable container's lid once, when it is first seen, and
     *  remember it so {@link #closeLids} can shut it later. */
    private static void holdOpen(ServerPlayer player, List<Found> reachable) {
        java.util.Set<BlockPos> open =
                OPENED.computeIfAbsent(player.getUUID(), u -> new java.util.HashSet<>());
        for (Found f : reachable) {
            // Set.add is false for positions already held, so each lid opens and sounds only once
            // per charging spell.
            if (open.add(f.pos())) lid(player.serverLevel(), f.pos(), true);
        }
    }

    private static void closeLids(ServerPlayer player) {
        // Removing the entry first means a player's lids are closed once, and positions in
        // unloaded chunks are dropped without being revisited.
        java.util.Set<BlockPos> open = OPENED.remove(player.getUUID());
        if (open == null) return;
        ServerLevel level = player.serverLevel();
        for (BlockPos pos : open) if (level.isLoaded(pos)) lid(level, pos, false);
    }

    /** Open or close a lid: lidded block entities get the block's own event,
     *  barrels get their OPEN state. Anything without a lid is left entirely
     *  alone. */
    private static void lid(ServerLevel level, BlockPos pos, boolean open) {
        net.minecraft.world.level.block.state.BlockState state = level.getBlockState(pos);
        Block block = state.getBlock();
        if (level.getBlockEntity(pos) instanceof net.minecraft.world.level.block.entity.LidBlockEntity) {
            level.blockEvent(pos, block, 1, open ? 1 : 0);
        } else if (block instanceof net.minecraft.world.level.block.BarrelBlock
                && state.hasProperty(net.minecraft.world.level.block.BarrelBlock.OPEN)) {
            level.setBlock(pos, state.setValue(net.minecraft.world.level.block.BarrelBlock.OPEN, open), 3);
        } else return;
        // the left half of a double chest stays quiet so the pair sounds once
        boolean right = !state.hasProperty(
                net.minecraft.world.level.block.ChestBlock.TYPE)
                || state.getValue(net.minecraft.world.level.block.ChestBlock.TYPE)
                        != net.minecraft.world.level.block.state.properties.ChestType.LEFT;
        if (right) level.playSound(null, pos, sound(block, open), SoundSource.BLOCKS,
                0.5f, level.random.nextFloat() * 0.1f + 0.9f);
        // Only closing schedules a block tick, 5 ticks later.
        if (!open) level.scheduleTick(pos, block, 5);
    }

    private static SoundEvent sound(Block block, boolean open) {
        if (block instanceof net.minecraft.world.level.block.BarrelBlock) {
            return open ? SoundEvents.BARREL_OPEN : SoundEvents.BARREL_CLOSE;
        }
        if (block instanceof net.minecraft.world.level.block.EnderChestBlock) {
            return open ? SoundEvents.ENDER_CHEST_OPEN : SoundEvents.ENDER_CHEST_CLOSE;
        }
        if (block instanceof net.minecraft.world.level.block.ShulkerBoxBlock) {
            return open ? SoundEvents.SHULKER_BOX_OPEN : SoundEvents.SHULKER_BOX_CLOSE;
        }
        return open ? SoundEvents.CHEST_OPEN : SoundEvents.CHEST_CLOSE;
    }

    /** Let every held-open lid shut immediately. */
    public static void dropLids(ServerPlayer player) {
        closeLids(player);
    }

    /** Cut charging off: every held lid shuts and the charge resets. */
    public static void stopMeteor(ServerPlayer player, PowerData d) {
        closeLids(player);
        if (d.getMeteorCharge() > 0) {
            d.setMeteorCharge(0);
            broadcastCharge(player, d);
        }
    }

    /** What the build could draw on: the carried iron if any, otherwise 1 when
     *  another player in reach carries iron or an iron-holding container is in
     *  reach, else 0. */
    private static int ironInReach(ServerPlayer player) {
        int carried = ironCarried(player);
        // Carried iron is returned in full. Any outside source reports just 1, since callers only
        // test for a positive value.
        if (carried > 0) return carried;
        for (ServerPlayer other : othersInReach(player)) {
            if (ironIn(other.getInventory()) > 0) return 1;
        }
        return containersInReach(player).isEmpty() ? 0 : 1;
    }

    /** Spend up to {@code wanted} iron (in nuggets) from the player's own
     *  inventory first, then the containers in reach, then other players in
     *  reach. Returns the iron actually taken. */
    private static int consume(ServerPlayer player, int wanted) {
        int paid = takeFrom(player.getInventory(), wanted);
        // Stopping here keeps containers and other players untouched whenever the player's own
        // iron covers the bill.
        if (paid >= wanted) return paid;
        for (Found f : containersInReach(player)) {
            paid += takeFrom(f.container(), wanted - paid);
            if (paid >= wanted) break;
        }
        // This loop may still run after the container loop has covered the bill, but takeFrom
        // takes nothing once wanted - paid is zero or less.
        for (ServerPlayer other : othersInReach(player)) {
            paid += takeFrom(other.getInventory(), wanted - paid);
            if (paid >= wanted) break;
        }
        return paid;
    }

    /** Spend from one container, slot by slot, taking whole items and rounding
     *  up, so it may pay a little over the bill. Returns the iron (in nuggets)
     *  paid. */
    private static int takeFrom(Container container, int wanted) {
        int paid = 0;
        for (int s = 0; s < container.getContainerSize() && paid < wanted; s++) {
            ItemStack stack = container.getItem(s);
            int per = ironIn(stack.copyWithCount(1)); // one item's iron value
            if (per <= 0) continue;
            // Rounds up to whole items, so the bill can be overpaid. Example: 20 nuggets wanted
            // from ingots (9 each) gives (20 + 8) / 9 = 3 ingots, 27 paid. When nothing is owed
            // the loop condition already stops it, so a zero or negative wanted takes nothing.
            int take = Math.min(stack.getCount(), Math.max(1, (wanted - paid + per - 1) / per));
            // This shrinks the stack that getItem returned, and setChanged follows so the
            // container records the change.
            stack.shrink(take);
            container.setChanged();
            paid += take * per;
        }
        return paid;
    }

    /** A short line of crit particles between two points — the drawn-in
     *  iron's trail. */
    private static void streak(ServerLevel level, Vec3 from, Vec3 to) {
        for (int k = 1; k <= 10; k++) {
            Vec3 p = from.lerp(to, k / 10.0);
            level.sendParticles(ParticleTypes.CRIT, p.x, p.y, p.z, 1, 0.02, 0.02, 0.02, 0.0);
        }
    }

    /** Loose the meteor. Without charge nothing is thrown; with charge but no
     *  iron in reach to pay for it, it fizzles with a hint. Either way the
     *  charge resets. */
    public static boolean release(ServerPlayer player, PowerData d) {
        int charge = d.getMeteorCharge();
        // the charge is paid for in iron from everything in reach
        int cost = Math.max(9, Math.round(charge / (float) MAX_CHARGE * MAX_COST));
        // Payment happens before stopMeteor, because stopMeteor resets the charge and closes the
        // lids.
        int paid = charge > 0 ? consume(player, cost) : 0;
        stopMeteor(player, d);
        if (charge <= 0) return false;
        if (paid <= 0) {
            player.displayClientMessage(
                    Component.translatable("power.galriria.magneto.nothing_near"), true);
            return false;
        }
        // less iron paid means a weaker, smaller meteor
        float fill = Math.min(1f, paid / (float) MAX_COST);
        ServerLevel level = player.serverLevel();
        MetalProjectile meteor = new MetalProjectile(
                level, player, new ItemStack(net.minecraft.world.item.Items.IRON_BLOCK),
                METEOR_FLOOR + (METEOR_DAMAGE - METEOR_FLOOR) * fill, false, 1f + fill * 7f);
        meteor.setOrbSize(orbRadius(fill));
        meteor.shootFromRotation(player, player.getXRot(), player.getYRot(), 0f, 1.6f, 0.2f);
        level.addFreshEntity(meteor);
        level.playSound(null, player.blockPosition(),
                SoundEvents.IRON_GOLEM_DAMAGE, SoundSource.PLAYERS, 1.4f, 0.6f);
        return true;
    }

    /** Whole ingots behind a charge fraction, at least one. */
    public static int ingotCost(float wound) {
        // Integer division drops leftover nuggets. Example: wound 0.5 gives round(108) / 9 = 12
        // ingots, and wound 0.02 gives 4 / 9 = 0, raised to 1.
        return Math.max(1, Math.round(Math.max(0f, Math.min(1f, wound)) * MAX_COST) / 9);
    }

    /** The meteor orb's radius for a fill fraction: 0.3 when empty, 1.55 blocks
     *  when full, growing with the cube root so its volume tracks the iron. */
    public static float orbRadius(float fill) {
        // Example: fill 0.5 gives 0.3 + 1.25 * 0.794, about 1.29 blocks.
        return 0.3f + 1.25f * (float) Math.cbrt(Math.max(0f, Math.min(1f, fill)));
    }

    private static void broadcastCharge(ServerPlayer player, PowerData d) {
        GalririaNetwork.broadcastMeteor(player, d.getMeteorCharge() / (float) MAX_CHARGE);
    }
}
