package com.galriria.supesmod.entity;

import com.galriria.supesmod.power.SpiderMoves;
import com.galriria.supesmod.power.SymbioteColor;
import com.galriria.supesmod.registry.GalririaEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

import org.joml.Vector3f;

/**
 * The spider's web shot - a cobweb projectile. The plain web slows its target
 * and leaves a cobweb; light and heavy webs strike or cocoon it instead.
 */
public class WebProjectile extends ThrowableItemProjectile {
    private static final int SLOWNESS_TICKS = 60;

    /**
     * An empty string means no tint. Synced so the client can draw the tinted trail and burst.
     */
    private static final EntityDataAccessor<String> DATA_COLOR =
            SynchedEntityData.defineId(WebProjectile.class, EntityDataSerializers.STRING);

    /** 0 = plain cobweb, 1 = strike (light), 2 = cocoon (heavy). */
    private static final EntityDataAccessor<Integer> DATA_MODE =
            SynchedEntityData.defineId(WebProjectile.class, EntityDataSerializers.INT);

    public WebProjectile(EntityType<? extends WebProjectile> entityType, Level level) {
        super(entityType, level);
    }

    public WebProjectile(Level level, LivingEntity shooter) {
        super(GalririaEntities.WEB_PROJECTILE.get(), shooter, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Defaults give an untinted plain cobweb. setHeavy only ever writes 1 or 2, so a web stays
        // plain only if setHeavy is never called.
        builder.define(DATA_COLOR, "");
        builder.define(DATA_MODE, 0);
    }

    /** The firing Symbiote's colour id (or empty) so the web shows its tint. */
    public void setSymbioteColor(String colorId) {
        // Null is stored as empty, so webTint reads it as no tint.
        this.entityData.set(DATA_COLOR, colorId == null ? "" : colorId);
    }

    /** Light (strike) or heavy (cocoon) web. */
    public void setHeavy(boolean heavy) {
        this.entityData.set(DATA_MODE, heavy ? 2 : 1);
    }

    public int mode() {
        return this.entityData.get(DATA_MODE);
    }

    /** Tint used for the flying strand trail and the impact burst. */
    public int webTint() {
        String id = this.entityData.get(DATA_COLOR);
        // 0 doubles as "no tint". An unknown id also yields 0, and so does a colour whose display
        // value is 0.
        if (id.isEmpty()) return 0;
        return SymbioteColor.byId(id).map(SymbioteColor::displayColor).orElse(0);
    }

    @Override
    public void tick() {
        super.tick();
        // Client side only, and only for tinted webs.
        if (this.level().isClientSide() && webTint() != 0) {
            // A tinted strand trails behind the flying web.
            this.level().addParticle(dust(webTint(), 1.1F), getX(), getY(), getZ(), 0.0, 0.0, 0.0);
        }
    }

    /**
     * Reads the RGB bytes of a packed ARGB int and ignores alpha. For example, 0xFF3366CC gives
     * (0.2, 0.4, 0.8).
     */
    private static DustParticleOptions dust(int argb, float scale) {
        return new DustParticleOptions(
                new Vector3f(((argb >> 16) & 0xFF) / 255F, ((argb >> 8) & 0xFF) / 255F, (argb & 0xFF) / 255F),
                scale);
    }

    @Override
    protected Item getDefaultItem() {
        return Items.COBWEB;
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        super.onHitEntity(result);
        // Effects, damage and block placement happen on the server only.
        if (this.level().isClientSide()) return;

        Entity target = result.getEntity();
        if (mode() != 0) {
            // Light and heavy webs: strike or cocoon the target.
            if (target instanceof LivingEntity victim) {
                if (mode() == 2) {
                    SpiderMoves.cocoon(victim, getOwner(), this);
                } else {
                    SpiderMoves.strike(victim, getOwner(), this);
                }
            }
            // Light and heavy webs skip the slowness, damage and cobweb below. A non-living target
            // hit by them gets nothing here.
            return; // no physical cobweb blocks for these webs
        }
        if (target instanceof LivingEntity living) {
            living.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, SLOWNESS_TICKS, 0));
            living.hurt(damageSources().thrown(this, getOwner()), 1.0F);
        }

        // Plain web: also leave a cobweb block at the impact.
        placeCobweb(target.blockPosition());
    }

    @Override
    protected void onHit(HitResult result) {
        super.onHit(result);
        if (!this.level().isClientSide()) {
            // Cobweb pop on impact for light and heavy webs.
            if (mode() != 0 && this.level() instanceof ServerLevel sl) {
                // A heavy web pops three times as many particles as a light one.
                int count = mode() == 2 ? 30 : 10;
                sl.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.COBWEB.defaultBlockState()),
                        getX(), getY(), getZ(), count, 0.2, 0.2, 0.2, 0.05);
            }
            // super.onHit has already dispatched to onHitEntity, so entity effects are applied
            // before the projectile is removed.
            burst();
            discard();
        }
    }

    /** Shower dust in the Symbiote's colour at the impact point. */
    private void burst() {
        int tint = webTint();
        if (tint != 0 && this.level() instanceof ServerLevel sl) {
            sl.sendParticles(dust(tint, 1.4F), getX(), getY(), getZ(), 20, 0.25, 0.25, 0.25, 0.0);
        }
    }

    private void placeCobweb(BlockPos pos) {
        if (this.level().getBlockState(pos).canBeReplaced()) {
            this.level().setBlockAndUpdate(pos, Blocks.COBWEB.defaultBlockState());
        }
    }
}
