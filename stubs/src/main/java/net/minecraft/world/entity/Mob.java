// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import org.jetbrains.annotations.Nullable;

/**
 * A living entity with a mind: goal and target selectors (filled by registerGoals), a target,
 * straight-line navigation and a look control. On the server, unless its AI is off, each tick
 * runs the target goals, then the goals, then navigation, before it moves.
 */
public abstract class Mob extends LivingEntity {
    public final GoalSelector goalSelector = new GoalSelector();
    public final GoalSelector targetSelector = new GoalSelector();
    protected PathNavigation navigation;
    protected LookControl lookControl;
    @Nullable
    private LivingEntity target;
    private boolean persistenceRequired;
    private boolean noAi;
    protected int xpReward;
    private final Map<EquipmentSlot, Float> dropChances = new EnumMap<>(EquipmentSlot.class);

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.navigation = new PathNavigation(this);
        this.lookControl = new LookControl(this);
        if (level != null && !level.isClientSide) registerGoals();
    }

    public static AttributeSupplier.Builder createMobAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.FOLLOW_RANGE, 16.0).add(Attributes.ATTACK_KNOCKBACK);
    }

    protected void registerGoals() {
    }

    public PathNavigation getNavigation() {
        return navigation;
    }

    public LookControl getLookControl() {
        return lookControl;
    }

    @Nullable
    public LivingEntity getTarget() {
        return target;
    }

    /** Changes the target, after the change-target event (which may cancel or replace it). */
    public void setTarget(@Nullable LivingEntity target) {
        LivingChangeTargetEvent event = NeoForge.EVENT_BUS.post(new LivingChangeTargetEvent(this, target));
        if (event.isCanceled()) return;
        this.target = event.getNewAboutToBeSetTarget();
    }

    public boolean isNoAi() {
        return noAi;
    }

    public void setNoAi(boolean noAi) {
        this.noAi = noAi;
    }

    public void setPersistenceRequired() {
        persistenceRequired = true;
    }

    /** Whether the mob would despawn far from players (the stand-in never despawns mobs). */
    public boolean removeWhenFarAway(double distanceSqr) {
        return true;
    }

    protected boolean shouldDespawnInPeaceful() {
        return false;
    }

    /** Called when a spawner, command or structure places the mob; the mob's own setup goes here. */
    @Nullable
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType spawnType,
            @Nullable SpawnGroupData groupData) {
        // The group data is returned untouched here; the game's Mob.finalizeSpawn also adds a
        // random follow-range bonus and sometimes makes the mob left-handed.
        return groupData;
    }

    /** Turns to face the entity at once. */
    public void lookAt(Entity entity, float maxYRotChange, float maxXRotChange) {
        // Both rotation limits are ignored here, so the mob faces the entity in one step; the
        // game's Mob.lookAt turns at most maxYRotChange and maxXRotChange degrees per call.
        double dx = entity.getX() - getX();
        double dz = entity.getZ() - getZ();
        double dy = entity.getEyeY() - getEyeY();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        setYRot((float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0));
        setXRot((float) -Math.toDegrees(Math.atan2(dy, horizontal)));
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        return mobInteract(player, hand);
    }

    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    @Nullable
    protected SoundEvent getAmbientSound() {
        return null;
    }

    @Override
    public void aiStep() {
        if (!level().isClientSide && !noAi && !isDeadOrDying()) serverAiStep();
        super.aiStep();
    }

    protected void serverAiStep() {
        targetSelector.tick();
        goalSelector.tick();
        navigation.tick();
        // No control is ticked here, unlike the game, which ticks the move, look and jump controls
        // after customServerAiStep.
        customServerAiStep();
    }

    /** A mob's own thinking after its goals. */
    protected void customServerAiStep() {
    }

    /** The chance (0 to 1; above 1 always, undamaged) that the item in the slot drops when the mob dies; 8.5% unless set. */
    public void setDropChance(EquipmentSlot slot, float chance) {
        dropChances.put(slot, chance);
    }

    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = getItemBySlot(slot);
            float chance = dropChances.getOrDefault(slot, 0.085F);
            // A stack dropped by chance keeps its damage here; the game's Mob first gives a
            // damageable stack with a chance of 1 or less random damage.
            if (!stack.isEmpty() && (chance > 1.0F || recentlyHit && getRandom().nextFloat() < chance)) {
                spawnAtLocation(stack);
                setItemSlot(slot, ItemStack.EMPTY);
            }
        }
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("PersistenceRequired", persistenceRequired);
        tag.putBoolean("NoAI", noAi);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        persistenceRequired = tag.getBoolean("PersistenceRequired");
        noAi = tag.getBoolean("NoAI");
    }
}
