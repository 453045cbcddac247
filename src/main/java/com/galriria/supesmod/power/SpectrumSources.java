package com.galriria.supesmod.power;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Sources that feed the player's emotional spectrum. Called from the events that source each
 * emotion, and periodically through {@link #ambient}.
 */
public final class SpectrumSources {
    private SpectrumSources() {}

    // ---- WILL: mastery in close combat, asserting yourself through danger ----

    /** Killing a hostile monster, weighted by how dangerous it was. */
    public static void killed(ServerPlayer player, LivingEntity dead) {
        float danger = danger(dead);
        // Monsters are checked first, so a mob that is both monster and tamable counts as WILL. A
        // zombie with 20 health and 3 attack has danger sqrt(60)/6, about 1.29, for 0.00077 WILL.
        if (dead instanceof Monster || dead.getType().getCategory() == MobCategory.MONSTER) {
            SpectrumManager.feel(player, LanternColor.WILL, 0.0006f * danger);
        } else if (dead instanceof TamableAnimal || dead.getType().getCategory() == MobCategory.CREATURE) {
            // Killing a peaceful animal reads as murder of the innocent -> anger.
            SpectrumManager.feel(player, LanternColor.RAGE, 0.001f * Math.max(1f, dead.getMaxHealth() / 10f));
        }
    }

    /** A rough measure of how dangerous a mob was, never below 0.5. */
    private static float danger(LivingEntity mob) {
        // Mobs without an attack attribute are treated as hitting for 2.
        double atk = mob.getAttributes().hasAttribute(Attributes.ATTACK_DAMAGE)
            ? mob.getAttributeValue(Attributes.ATTACK_DAMAGE) : 2.0;
        float hp = mob.getMaxHealth();
        // Attack is floored at 1 and the result at 0.5; 4 health and 2 attack give sqrt(8)/6,
        // about 0.47, raised to 0.5.
        return (float) Math.max(0.5, Math.sqrt(hp * Math.max(1.0, atk)) / 6.0);
    }

    // ---- LOVE / COMPASSION: caring for others ----

    /** Breeding an animal — bringing new life. */
    public static void bred(ServerPlayer player) {
        SpectrumManager.feel(player, LanternColor.LOVE, 0.004f);
    }

    /** Taming an animal — forming a bond, caring for something wild. */
    public static void tamed(ServerPlayer player) {
        SpectrumManager.feel(player, LanternColor.LOVE, 0.010f);
        SpectrumManager.feel(player, LanternColor.COMPASSION, 0.004f);
    }

    /** Tending to a creature, scaled by its maximum health. */
    public static void tended(ServerPlayer player, LivingEntity cared) {
        // A creature with 20 max health gives 0.0016; anything at 10 or less gives 0.0008.
        SpectrumManager.feel(player, LanternColor.COMPASSION, 0.0008f * Math.max(1f, cared.getMaxHealth() / 10f));
    }

    /** Healing, scaled by the amount healed. */
    public static void healed(ServerPlayer player, float amount) {
        // A zero or negative amount adds nothing, because feel ignores it.
        SpectrumManager.feel(player, LanternColor.COMPASSION, 0.0012f * amount);
    }

    /** A villager deal, scaled by the given level (at least 1). */
    public static void traded(ServerPlayer player, int level) {
        // Levels below 1 count as 1.
        SpectrumManager.feel(player, LanternColor.LOVE, 0.0012f * Math.max(1, level));
    }

    /** Sharing a night's rest with someone — trust and bond. */
    public static void sleptTogether(ServerPlayer player) {
        SpectrumManager.feel(player, LanternColor.LOVE, 0.006f);
    }

    /** Giving a gift to someone — a warm gesture. */
    public static void gave(ServerPlayer player) {
        SpectrumManager.feel(player, LanternColor.LOVE, 0.0015f);
    }

    // ---- HOPE: brightening the world (winning the community's defense, curing a zombie) ----

    /** Successfully defending the village in a raid, scaled by the level beaten. */
    public static void raidWon(ServerPlayer player, int level) {
        // Level 0 gives 0.030, level 2 gives 0.090; any level below 0 still gives 0.030.
        SpectrumManager.feel(player, LanternColor.HOPE, 0.030f * Math.max(1, level + 1));
    }

    /** Curing a zombie villager — restoring someone from the brink, hope's signature. */
    public static void cured(ServerPlayer player) {
        SpectrumManager.feel(player, LanternColor.HOPE, 0.025f);
        SpectrumManager.feel(player, LanternColor.COMPASSION, 0.015f);
    }

    // ---- Ambient: read from the place, the inventory and the company ----

    /** Periodic readings: fear from the surroundings, greed from the hoard, love from nearby pets. */
    public static void ambient(ServerPlayer player) {
        // Each reading calls feel on its own, so one of them can change the dominant emotion
        // before the rest run.
        sinkholed(player);
        drowning(player);
        hunted(player);
        greed(player);
        companionship(player);
    }

    /** A fall of at least 12 blocks adds fear, scaled by distance and capped. */
    public static void fell(ServerPlayer player, float distance) {
        if (distance < 12f) return;
        // 12 blocks gives 0.0048; the 0.012 cap is reached at 30 blocks.
        SpectrumManager.feel(player, LanternColor.FEAR, Math.min(0.012f, 0.0004f * distance));
    }

    /** How much one item of a stack is worth to the hoard. */
    private static float worth(ItemStack stack) {
        // Worth is per item, so a block counts the same as one ingot.
        if (stack.is(Items.NETHERITE_INGOT) || stack.is(Items.NETHERITE_BLOCK)
                || stack.is(Items.ANCIENT_DEBRIS) || stack.is(Items.NETHERITE_SCRAP)) return 8f;
        if (stack.is(Items.DIAMOND) || stack.is(Items.DIAMOND_BLOCK)) return 4f;
        if (stack.is(Items.EMERALD) || stack.is(Items.EMERALD_BLOCK)) return 3f;
        if (stack.is(Items.GOLD_INGOT) || stack.is(Items.GOLD_BLOCK)
                || stack.is(Items.RAW_GOLD) || stack.is(Items.GOLD_NUGGET)) return 1f;
        return 0f;
    }

    /** Hoard worth at which greed may climb all the way. */
    private static final float SATED = 600f;

    /** A hoard lets greed creep up to a level proportional to its worth. */
    private static void greed(ServerPlayer player) {
        float wealth = 0f;
        // Only the main inventory list is counted.
        for (ItemStack stack : player.getInventory().items) {
            float w = worth(stack);
            if (w > 0f) wealth += w * stack.getCount();
        }
        if (wealth <= 0f) return;
        // 50 diamonds are worth 200, earning 0.333; 600 or more earns the full 1.
        float earn = Math.min(1f, wealth / SATED);
        // Greed only grows while it is below what the hoard has earned.
        Spectrum s = SpectrumManager.of(player);
        // Greed rises only up to what the hoard has earned and is never lowered here.
        if (s.get(LanternColor.GREED) < earn) {
            SpectrumManager.feel(player, LanternColor.GREED, 0.0003f);
        }
    }

    private static final int DEEP = 0;

    /** Below DEEP, in the dark and out of sight of the sky, adds fear. */
    private static void sinkholed(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        BlockPos pos = player.blockPosition();
        // Needs all three: below y 0, block light of 1 or less, and no view of the sky.
        if (pos.getY() < DEEP && level.getBrightness(LightLayer.BLOCK, pos) <= 1
                && !level.canSeeSky(pos)) {
            SpectrumManager.feel(player, LanternColor.FEAR, 0.00004f);
        }
    }

    private static final int DROWNING_DEPTH = 20;

    /** Under water at least DROWNING_DEPTH blocks below the surface adds fear. */
    private static void drowning(ServerPlayer player) {
        if (!player.isUnderWater()) return;
        ServerLevel level = player.serverLevel();
        BlockPos pos = player.blockPosition();
        // The surface height comes from the WORLD_SURFACE heightmap; with a surface of 63, a
        // player at y 43 is 20 below and feels fear.
        int surface = level.getHeight(Heightmap.Types.WORLD_SURFACE, pos.getX(), pos.getZ());
        if (surface - pos.getY() >= DROWNING_DEPTH) {
            SpectrumManager.feel(player, LanternColor.FEAR, 0.00006f);
        }
    }

    private static final double TERROR = 24.0;

    /** A living Warden or Wither nearby adds a small, steady amount of fear. */
    private static void hunted(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        // The labelled break means one feel per pass, however many of these mobs are near.
        want: {
            for (Entity near : level.getEntities(player, player.getBoundingBox().inflate(TERROR),
                    e -> e instanceof Warden || e instanceof WitherBoss)) {
                // Entities that are no longer alive are skipped.
                if (near.isAlive()) {
                    SpectrumManager.feel(player, LanternColor.FEAR, 0.0002f);
                    break want;
                }
            }
        }
    }

    /** Radius around the player searched for their own tamed animals. */
    private static final double KENNEL = 12.0;

    /** Being near one of the player's own living tamed animals makes love creep up. */
    private static void companionship(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        want:
        {
            // Only tamed animals owned by this player count, within 12 blocks of their bounding
            // box.
            for (Entity near : level.getEntities(player, player.getBoundingBox().inflate(KENNEL),
                    e -> e instanceof TamableAnimal pet && pet.isTame()
                        && player.getUUID().equals(pet.getOwnerUUID()))) {
                if (near.isAlive()) {
                    SpectrumManager.feel(player, LanternColor.LOVE, 0.00004f);
                    break want;
                }
            }
        }
    }
}
