// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import org.jetbrains.annotations.Nullable;

/**
 * A blast: the blocks in its sphere that resist less than its force at that distance break
 * without drops (unless it keeps blocks), and entities within twice the radius are hurt. Listeners of
 * {@code ExplosionEvent.Detonate} may shorten the block list.
 */
public class Explosion {
    private static final SoundEvent SOUND = SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace("entity.generic.explode"));

    private final Level level;
    @Nullable
    private final Entity source;
    @Nullable
    private final DamageSource damageSource;
    private final ExplosionDamageCalculator damageCalculator;
    private final Vec3 center;
    private final float radius;
    private final boolean fire;
    private final BlockInteraction blockInteraction;

    public Explosion(Level level, @Nullable Entity source, @Nullable DamageSource damageSource,
                     @Nullable ExplosionDamageCalculator damageCalculator, double x, double y, double z, float radius,
                     boolean fire, BlockInteraction blockInteraction) {
        this.level = level;
        this.source = source;
        this.damageSource = damageSource;
        this.damageCalculator = damageCalculator != null ? damageCalculator : new ExplosionDamageCalculator();
        this.center = new Vec3(x, y, z);
        this.radius = radius;
        this.fire = fire;
        this.blockInteraction = blockInteraction;
    }

    public Vec3 center() {
        return center;
    }

    public float radius() {
        return radius;
    }

    void explode() {
        List<BlockPos> toBlow = new ArrayList<>();
        if (blockInteraction != BlockInteraction.KEEP) {
            // The game casts rays that weaken with distance and each block's resistance, so sturdy
            // blocks shield those behind; here each block in the sphere is tested alone.
            int r = (int) Math.ceil(radius);
            BlockPos middle = BlockPos.containing(center.x, center.y, center.z);
            for (int dx = -r; dx <= r; dx++) {
                for (int dy = -r; dy <= r; dy++) {
                    for (int dz = -r; dz <= r; dz++) {
                        BlockPos pos = middle.offset(dx, dy, dz);
                        double d = Math.sqrt(center.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5));
                        if (d > radius) continue;
                        BlockState state = level.getBlockState(pos);
                        if (state.isAir()) continue;
                        double force = radius * (1.0 - d / radius) * 3.0;
                        if (state.getBlock().getExplosionResistance() < force) toBlow.add(pos);
                    }
                }
            }
        }
        List<Entity> hit = level.getEntities(source, new AABB(center, center).inflate(radius * 2.0));
        // The game's Detonate event also lists the entities to hit, which listeners may change;
        // here it carries the blocks only.
        NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, toBlow));
        DamageSource how = damageSource != null || hit.isEmpty() ? damageSource : level.damageSources().explosion(source, source);
        for (Entity e : hit) {
            float amount = damageCalculator.getEntityDamageAmount(this, e);
            if (amount > 0) e.hurt(how, amount);
        }
        for (BlockPos pos : toBlow) {
            // Broken blocks drop nothing here, where the game's DESTROY drops their loot, and no
            // entity is knocked back.
            level.destroyBlock(pos, false, source);
        }
        if (fire) {
            for (BlockPos pos : toBlow) {
                if (level.random.nextInt(3) == 0 && level.getBlockState(pos).isAir()
                        && level.getBlockState(pos.below()).isSolid()) {
                    level.setBlockAndUpdate(pos, Blocks.FIRE.defaultBlockState());
                }
            }
        }
        level.playSound(null, center.x, center.y, center.z, SOUND, SoundSource.BLOCKS, 4.0F, 1.0F);
    }

    public enum BlockInteraction {
        KEEP,
        DESTROY
    }
}
