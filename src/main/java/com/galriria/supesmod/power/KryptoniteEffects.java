package com.galriria.supesmod.power;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Measures how strongly kryptonite affects a Kryptonian: kryptonite in their own inventory, held or worn
 * by those around them, lying in the world nearby, or the Lex suit's aura.
 */
public final class KryptoniteEffects {

    /** How far kryptonite reaches out to harm a power. */
    private static final double RADIUS = 10.0;

    private KryptoniteEffects() {}

    /**
     * How strongly kryptonite affects this Kryptonian: 0 = clear, 1 = a kryptonite sword or ring (their own
     * or someone's within {@link #RADIUS}) or kryptonite ore nearby, 2 = raw kryptonite held nearby, a
     * kryptonite block nearby or the Lex suit's aura, 3 = raw kryptonite in their own inventory. The
     * strongest reading wins.
     */
    public static int detect(ServerPlayer kryptonian) {
        // Every later step takes the maximum, so a reading is never lowered once set.
        int severity = 0;

        // Raw kryptonite anywhere in their own inventory.
        if (inventoryHasRaw(kryptonian)) severity = 3;

        // Anyone nearby holding or wearing kryptonite within the radius.
        AABB box = kryptonian.getBoundingBox().inflate(RADIUS);
        // The inflated box is a cube, and the distance check trims its corners so that only
        // entities within RADIUS count.
        for (LivingEntity other : kryptonian.level().getEntitiesOfClass(LivingEntity.class, box,
                candidate -> candidate != kryptonian && candidate.distanceTo(kryptonian) <= RADIUS)) {
            // Raw kryptonite outranks a sword or ring, so one holder counts once at the higher
            // level.
            if (holdsRaw(other)) severity = Math.max(severity, 2);
            else if (holdsSword(other) || wearsRing(other)) severity = Math.max(severity, 1);
        }

        // Their own kryptonite sword or ring.
        if (holdsSword(kryptonian) || wearsRing(kryptonian)) severity = Math.max(severity, 1);

        // Kryptonite blocks and ore in the world around them.
        severity = Math.max(severity, blockSeverity(kryptonian, box));

        // The Lex suit's aura counts as raw kryptonite nearby.
        if (LexSuit.auraOn(kryptonian)) severity = Math.max(severity, 2);

        return severity;
    }

    /**
     * Kryptonite blocks in the given box: 2 if any kryptonite block is there, 1 if only kryptonite ore,
     * 0 if neither.
     */
    private static int blockSeverity(ServerPlayer kryptonian, AABB box) {
        // Floor rather than a cast, so negative coordinates round down: -3.5 gives -4, not -3.
        int minX = (int) Math.floor(box.minX);
        int minY = (int) Math.floor(box.minY);
        int minZ = (int) Math.floor(box.minZ);
        int maxX = (int) Math.floor(box.maxX);
        int maxY = (int) Math.floor(box.maxY);
        int maxZ = (int) Math.floor(box.maxZ);
        net.minecraft.core.BlockPos.MutableBlockPos pos = new net.minecraft.core.BlockPos.MutableBlockPos();
        int sev = 0;
        // Inclusive bounds, so the partly covered block at each upper edge is read too.
        for (int x = minX; x <= maxX; x++)
            for (int y = minY; y <= maxY; y++)
                for (int z = minZ; z <= maxZ; z++) {
                    BlockState bs = kryptonian.level().getBlockState(pos.set(x, y, z));
                    // A block is the highest reading this scan can give, so it stops at once. Ore
                    // only records 1 and keeps looking.
                    if (bs.is(com.galriria.supesmod.registry.GalririaBlocks.KRYPTONITE_BLOCK.get())) return 2;
                    if (bs.is(com.galriria.supesmod.registry.GalririaBlocks.KRYPTONITE_ORE.get())) sev = 1;
                }
        return sev;
    }

    private static boolean inventoryHasRaw(Player player) {
        // Covers every slot the inventory reports, not only the hotbar.
        for (int i = 0; i < player.getInventory().getContainerSize(); i++)
            if (isRaw(player.getInventory().getItem(i))) return true;
        return false;
    }

    /** Whether this entity holds, wears or (as a player) carries kryptonite of any kind. */
    public static boolean carriesKryptonite(net.minecraft.world.entity.LivingEntity e) {
        // Only players have their whole inventory checked; other entities count by hands and ring
        // alone.
        return holdsRaw(e) || holdsSword(e) || wearsRing(e)
                || (e instanceof Player player && inventoryHasRaw(player));
    }

    private static boolean holdsRaw(LivingEntity player) {
        return isRaw(player.getMainHandItem()) || isRaw(player.getOffhandItem());
    }

    private static boolean isRaw(net.minecraft.world.item.ItemStack stack) {
        return stack.is(com.galriria.supesmod.registry.GalririaItems.KRYPTONITE_SHARD.get())
                || stack.is(com.galriria.supesmod.registry.GalririaItems.KRYPTONITE_BLOCK.get());
    }

    private static boolean holdsSword(LivingEntity player) {
        return player.getMainHandItem().is(com.galriria.supesmod.registry.GalririaItems.KRYPTONITE_SWORD.get())
                || player.getOffhandItem().is(com.galriria.supesmod.registry.GalririaItems.KRYPTONITE_SWORD.get());
    }

    /** Whether this entity wears a kryptonite ring. */
    private static boolean wearsRing(LivingEntity player) {
        // A missing value reads as no ring.
        return Boolean.TRUE.equals(player.getData(com.galriria.supesmod.registry.GalririaAttachments.KRYPTONITE_RING.get()));
    }
}
