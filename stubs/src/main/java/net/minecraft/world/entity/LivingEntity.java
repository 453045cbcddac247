// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.CombatRules;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import org.jetbrains.annotations.Nullable;

/**
 * An entity with health (its maximum from the MAX_HEALTH attribute), absorption, attributes,
 * effects that tick down and end, equipment, and the damage rules: {@link #hurt} posts the
 * NeoForge damage events, takes armour, resistance and absorption off, lowers health and at
 * zero calls {@link #die}, which posts the death event. Each tick it falls under gravity.
 */
public abstract class LivingEntity extends Entity {
    private final AttributeMap attributes;
    private float health;
    private float absorption;
    private final Map<MobEffect, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    /** The stacks whose attribute modifiers the attributes hold, by slot. */
    private final Map<EquipmentSlot, ItemStack> lastEquipment = new EnumMap<>(EquipmentSlot.class);
    protected boolean dead;
    public int hurtTime;
    public int hurtDuration;
    public int deathTime;
    public float yBodyRot;
    public float yBodyRotO;
    public float yHeadRot;
    public float yHeadRotO;
    /** The steering input of this tick: strafe (left positive), up, forward; a mob's or a player's keys. */
    public float xxa;
    public float yya;
    public float zza;
    protected boolean jumping;
    /** The blow that started the invulnerable ticks (or the last bigger one): only more than it lands. */
    protected float lastHurt;
    public final WalkAnimationState walkAnimation = new WalkAnimationState();
    public boolean swinging;
    public InteractionHand swingingArm = InteractionHand.MAIN_HAND;
    private boolean fallFlying;
    private float sizedForScale = 1.0F;
    @Nullable
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    @Nullable
    private LivingEntity lastHurtMob;
    @Nullable
    protected Player lastHurtByPlayer;
    private ItemStack useItem = ItemStack.EMPTY;
    @Nullable
    private InteractionHand usedHand;
    private int useItemRemaining;
    @Nullable
    private List<ItemEntity> capturedDrops;
    @Nullable
    private BlockPos sleepingPos;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        AttributeSupplier supplier = DefaultAttributes.getSupplier(type);
        this.attributes = new AttributeMap(supplier != null ? supplier : Mob.createMobAttributes().add(Attributes.ATTACK_DAMAGE).build());
        this.health = getMaxHealth();
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder()
                .add(Attributes.MAX_HEALTH).add(Attributes.KNOCKBACK_RESISTANCE).add(Attributes.MOVEMENT_SPEED)
                .add(Attributes.ARMOR).add(Attributes.ARMOR_TOUGHNESS).add(Attributes.MAX_ABSORPTION)
                .add(Attributes.STEP_HEIGHT).add(Attributes.SCALE).add(Attributes.GRAVITY)
                .add(Attributes.SAFE_FALL_DISTANCE).add(Attributes.FALL_DAMAGE_MULTIPLIER).add(Attributes.JUMP_STRENGTH)
                .add(Attributes.EXPLOSION_KNOCKBACK_RESISTANCE).add(NeoForgeMod.SWIM_SPEED);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    // ---- attributes

    public AttributeMap getAttributes() {
        return attributes;
    }

    @Nullable
    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return attributes.getInstance(attribute);
    }

    public double getAttributeValue(Holder<Attribute> attribute) {
        return attributes.getValue(attribute);
    }

    public int getArmorValue() {
        return (int) Math.floor(getAttributeValue(Attributes.ARMOR));
    }

    public float getScale() {
        AttributeInstance scale = getAttribute(Attributes.SCALE);
        return scale == null ? 1.0F : (float) scale.getValue();
    }

    /** The type's size for the pose, times the SCALE attribute. */
    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return super.getDimensions(pose).scale(getScale());
    }

    /** Invisible by its flag or while the invisibility effect lasts. */
    @Override
    public boolean isInvisible() {
        return super.isInvisible() || hasEffect(MobEffects.INVISIBILITY);
    }

    @Override
    public boolean isCurrentlyGlowing() {
        return super.isCurrentlyGlowing() || hasEffect(MobEffects.GLOWING);
    }

    public boolean canStandOnFluid(FluidState fluid) {
        return false;
    }

    // ---- health

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0.0F, Math.min(getMaxHealth(), health));
    }

    public float getMaxHealth() {
        return (float) getAttributeValue(Attributes.MAX_HEALTH);
    }

    public float getAbsorptionAmount() {
        return absorption;
    }

    public void setAbsorptionAmount(float amount) {
        this.absorption = Math.max(0.0F, Math.min(getMaxAbsorption(), amount));
    }

    public float getMaxAbsorption() {
        return (float) getAttributeValue(Attributes.MAX_ABSORPTION);
    }

    public boolean isDeadOrDying() {
        return health <= 0.0F;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && health > 0.0F;
    }

    /** Posts the heal event (which may change or cancel it), then adds the amount up to the maximum. */
    public void heal(float amount) {
        LivingHealEvent event = NeoForge.EVENT_BUS.post(new LivingHealEvent(this, amount));
        if (event.isCanceled()) return;
        amount = event.getAmount();
        if (amount > 0.0F && health > 0.0F) setHealth(health + amount);
    }

    // ---- damage

    /**
     * The damage rules. Refused (false) on a client, when dead, when invulnerable to the source.
     * Then: the incoming-damage event (cancel refuses; it may change the amount); within the
     * invulnerable time after a hit (unless the source bypasses invulnerability) only a blow
     * bigger than that hit lands, and only by its excess, with no new hurt time or knock-back;
     * armour and toughness unless the source bypasses armour, resistance unless it bypasses
     * invulnerability, the damage-pre event (sets the final amount), absorption first, then
     * health, the damage-post event. At zero health the entity dies.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (level().isClientSide || isInvulnerableTo(source) || isDeadOrDying()) return false;
        if (source.is(DamageTypeTags.IS_FIRE) && hasEffect(MobEffects.FIRE_RESISTANCE)) return false;
        LivingIncomingDamageEvent incoming = NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, source, amount));
        if (incoming.isCanceled()) return false;
        amount = incoming.getAmount();
        boolean fresh = invulnerableTime <= 10 || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
        if (!fresh && amount <= lastHurt) return false;
        float blow = amount;
        if (!fresh) amount -= lastHurt;
        lastHurt = blow;
        if (!source.is(DamageTypeTags.BYPASSES_ARMOR)) {
            amount = CombatRules.getDamageAfterAbsorb(this, amount, source, getArmorValue(),
                    (float) getAttributeValue(Attributes.ARMOR_TOUGHNESS));
        }
        MobEffectInstance resistance = getEffect(MobEffects.DAMAGE_RESISTANCE);
        if (resistance != null && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            amount = Math.max(0.0F, amount * (1.0F - 0.2F * (resistance.getAmplifier() + 1)));
        }
        amount = NeoForge.EVENT_BUS.post(new LivingDamageEvent.Pre(this, source, amount)).getNewDamage();
        float absorbed = Math.min(absorption, Math.max(0.0F, amount));
        setAbsorptionAmount(absorption - absorbed);
        float dealt = Math.max(0.0F, amount - absorbed);
        if (dealt > 0.0F) setHealth(health - dealt);
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(this, source, dealt));
        if (fresh) {
            invulnerableTime = 20;
            hurtDuration = 10;
            hurtTime = hurtDuration;
            hurtMarked = true;
        }
        if (source.getEntity() instanceof LivingEntity attacker) {
            setLastHurtByMob(attacker);
            attacker.setLastHurtMob(this);
            if (attacker instanceof Player player) setLastHurtByPlayer(player);
        }
        Entity direct = source.getDirectEntity();
        if (fresh && direct != null && !source.is(DamageTypeTags.IS_EXPLOSION)) {
            knockback(0.4, direct.getX() - getX(), direct.getZ() - getZ());
        }
        if (isDeadOrDying()) die(source);
        return true;
    }

    /**
     * Posts the death event; when nothing cancels it the entity is dead: its loot drops (through
     * the drops event) and a non-player is taken out of the level. A cancelled death leaves the
     * entity as the listeners left it (a listener that revives it heals it).
     */
    public void die(DamageSource source) {
        if (isRemoved() || dead) return;
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) return;
        dead = true;
        if (level() instanceof ServerLevel server) dropAllDeathLoot(server, source);
        if (!(this instanceof Player)) remove(RemovalReason.KILLED);
    }

    protected void dropAllDeathLoot(ServerLevel level, DamageSource source) {
        capturedDrops = new ArrayList<>();
        dropCustomDeathLoot(level, source, lastHurtByPlayer != null);
        List<ItemEntity> drops = capturedDrops;
        capturedDrops = null;
        if (!NeoForge.EVENT_BUS.post(new LivingDropsEvent(this, source, drops)).isCanceled()) {
            for (ItemEntity drop : drops) level.addFreshEntity(drop);
        }
    }

    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
    }

    /** While dying, drops are gathered for the drops event instead of being added at once. */
    @Override
    @Nullable
    public ItemEntity spawnAtLocation(ItemStack stack, float offsetY) {
        if (capturedDrops == null) return super.spawnAtLocation(stack, offsetY);
        if (stack.isEmpty()) return null;
        ItemEntity item = new ItemEntity(level(), getX(), getY() + offsetY, getZ(), stack);
        item.setDefaultPickUpDelay();
        capturedDrops.add(item);
        return item;
    }

    @Override
    public void kill() {
        hurt(damageSources().genericKill(), Float.MAX_VALUE);
    }

    /** Pushes away from the point (x, z) given relative to this entity, after the knock-back event and resistance. */
    public void knockback(double strength, double x, double z) {
        if (NeoForge.EVENT_BUS.post(new LivingKnockBackEvent(this)).isCanceled()) return;
        strength *= 1.0 - getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
        if (strength <= 0.0) return;
        hasImpulse = true;
        double length = Math.sqrt(x * x + z * z);
        if (length < 1.0E-5) return;
        Vec3 motion = getDeltaMovement();
        Vec3 push = new Vec3(x / length * strength, 0.0, z / length * strength);
        setDeltaMovement(motion.x / 2.0 - push.x, onGround() ? Math.min(0.4, motion.y / 2.0 + strength) : motion.y,
                motion.z / 2.0 - push.z);
    }

    /** Counts a fall (after the fall event) past the safe distance as damage. */
    @Override
    public boolean causeFallDamage(float fallDistance, float multiplier, DamageSource source) {
        LivingFallEvent event = NeoForge.EVENT_BUS.post(new LivingFallEvent(this, fallDistance, multiplier));
        if (event.isCanceled()) return false;
        double safe = getAttributeValue(Attributes.SAFE_FALL_DISTANCE);
        MobEffectInstance jump = getEffect(MobEffects.JUMP);
        if (jump != null) safe += jump.getAmplifier() + 1;
        int damage = (int) Math.ceil((event.getDistance() - safe) * event.getDamageMultiplier()
                * getAttributeValue(Attributes.FALL_DAMAGE_MULTIPLIER));
        if (damage <= 0) return false;
        hurt(source, damage);
        return true;
    }

    @Nullable
    public LivingEntity getLastHurtByMob() {
        return lastHurtByMob;
    }

    public int getLastHurtByMobTimestamp() {
        return lastHurtByMobTimestamp;
    }

    public void setLastHurtByMob(@Nullable LivingEntity mob) {
        this.lastHurtByMob = mob;
        this.lastHurtByMobTimestamp = tickCount;
    }

    @Nullable
    public LivingEntity getLastHurtMob() {
        return lastHurtMob;
    }

    public void setLastHurtMob(Entity entity) {
        this.lastHurtMob = entity instanceof LivingEntity living ? living : null;
    }

    public void setLastHurtByPlayer(@Nullable Player player) {
        this.lastHurtByPlayer = player;
    }

    public boolean canAttack(LivingEntity target) {
        return !(target instanceof Player player && (player.isCreative() || player.isSpectator()));
    }

    public boolean isBlocking() {
        return false;
    }

    public boolean doHurtTarget(Entity target) {
        return target.hurt(damageSources().mobAttack(this), (float) getAttributeValue(Attributes.ATTACK_DAMAGE));
    }

    // ---- effects

    public Collection<MobEffectInstance> getActiveEffects() {
        return List.copyOf(activeEffects.values());
    }

    public boolean hasEffect(Holder<MobEffect> effect) {
        return activeEffects.containsKey(effect.value());
    }

    @Nullable
    public MobEffectInstance getEffect(Holder<MobEffect> effect) {
        return activeEffects.get(effect.value());
    }

    public boolean canBeAffected(MobEffectInstance instance) {
        return true;
    }

    public boolean addEffect(MobEffectInstance instance) {
        return addEffect(instance, null);
    }

    /**
     * Adds the effect, or merges it into the one already there (the stronger or longer wins);
     * its attribute modifiers apply at its amplifier. Posts the effect-added event.
     */
    public boolean addEffect(MobEffectInstance instance, @Nullable Entity source) {
        if (!canBeAffected(instance)) return false;
        MobEffect effect = instance.getEffect().value();
        MobEffectInstance old = activeEffects.get(effect);
        if (old == null) {
            activeEffects.put(effect, instance);
            effect.addAttributeModifiers(attributes, instance.getAmplifier());
            effect.onEffectStarted(this, instance.getAmplifier());
        } else {
            int oldAmplifier = old.getAmplifier();
            if (!old.update(instance)) return false;
            if (old.getAmplifier() != oldAmplifier) {
                effect.removeAttributeModifiers(attributes);
                effect.addAttributeModifiers(attributes, old.getAmplifier());
            }
        }
        NeoForge.EVENT_BUS.post(new MobEffectEvent.Added(this, activeEffects.get(effect)));
        return true;
    }

    public boolean removeEffect(Holder<MobEffect> effect) {
        MobEffectInstance removed = activeEffects.remove(effect.value());
        if (removed == null) return false;
        effect.value().removeAttributeModifiers(attributes);
        return true;
    }

    public boolean removeAllEffects() {
        if (activeEffects.isEmpty()) return false;
        for (MobEffect effect : List.copyOf(activeEffects.keySet())) {
            activeEffects.remove(effect);
            effect.removeAttributeModifiers(attributes);
        }
        return true;
    }

    /** Each effect acts when its rule says so this tick, then counts down; an ended one is removed. */
    protected void tickEffects() {
        for (MobEffectInstance instance : List.copyOf(activeEffects.values())) {
            if (!instance.tick(this)) {
                MobEffect effect = instance.getEffect().value();
                activeEffects.remove(effect);
                effect.removeAttributeModifiers(attributes);
            }
        }
    }

    // ---- equipment and hands

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(getSlotForHand(hand));
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(getSlotForHand(hand), stack);
    }

    public static EquipmentSlot getSlotForHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND;
    }

    public ItemStack getMainHandItem() {
        return getItemBySlot(EquipmentSlot.MAINHAND);
    }

    public ItemStack getOffhandItem() {
        return getItemBySlot(EquipmentSlot.OFFHAND);
    }

    public HumanoidArm getMainArm() {
        return HumanoidArm.RIGHT;
    }

    public void swing(InteractionHand hand) {
        swing(hand, false);
    }

    public void swing(InteractionHand hand, boolean updateSelf) {
        swinging = true;
        swingingArm = hand;
    }

    public ItemStack getUseItem() {
        return useItem;
    }

    @Nullable
    public InteractionHand getUsedItemHand() {
        return usedHand;
    }

    public boolean isUsingItem() {
        return !useItem.isEmpty();
    }

    /** Starts using the held item for its use duration (the start event may cancel or change it). */
    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (stack.isEmpty() || isUsingItem()) return;
        LivingEntityUseItemEvent.Start event = NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Start(this, stack, stack.getUseDuration(this)));
        if (event.isCanceled()) return;
        useItem = stack;
        usedHand = hand;
        useItemRemaining = event.getDuration();
    }

    public void stopUsingItem() {
        useItem = ItemStack.EMPTY;
        usedHand = null;
        useItemRemaining = 0;
    }

    /**
     * One tick of using an item: it stops if the item left the hand; otherwise the tick event
     * (cancel stops, it may change the time left) and, when the time is up, the item finishes
     * (its result goes into the hand).
     */
    private void updateUsingItem() {
        if (getItemInHand(usedHand) != useItem) {
            stopUsingItem();
            return;
        }
        LivingEntityUseItemEvent.Tick event = NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Tick(this, useItem, useItemRemaining));
        if (event.isCanceled()) {
            stopUsingItem();
            return;
        }
        useItemRemaining = event.getDuration() - 1;
        if (useItemRemaining <= 0 && !level().isClientSide) {
            InteractionHand hand = usedHand;
            ItemStack result = useItem.finishUsingItem(level(), this);
            stopUsingItem();
            setItemInHand(hand, result);
        }
    }

    // ---- poses and states

    public boolean isFallFlying() {
        return fallFlying;
    }

    /** For the stand-in game: starts or ends gliding. */
    public void setFallFlying(boolean fallFlying) {
        this.fallFlying = fallFlying;
    }

    public boolean isSleeping() {
        return sleepingPos != null;
    }

    /** Lies down in the bed at pos. */
    public void startSleeping(BlockPos pos) {
        sleepingPos = pos.immutable();
        setPos(pos.getX() + 0.5, pos.getY() + 0.6875, pos.getZ() + 0.5);
        setDeltaMovement(Vec3.ZERO);
    }

    /** Gets up, standing on the bed. */
    public void stopSleeping() {
        if (sleepingPos != null) setPos(sleepingPos.getX() + 0.5, sleepingPos.getY() + 1.0, sleepingPos.getZ() + 0.5);
        sleepingPos = null;
    }

    public boolean isBaby() {
        return false;
    }

    public boolean onClimbable() {
        return false;
    }

    public float getSpeed() {
        return (float) getAttributeValue(Attributes.MOVEMENT_SPEED);
    }

    @Override
    public float getYHeadRot() {
        return yHeadRot;
    }

    @Override
    public void setYHeadRot(float yHeadRot) {
        this.yHeadRot = yHeadRot;
    }

    @Override
    public void setYBodyRot(float yBodyRot) {
        this.yBodyRot = yBodyRot;
    }

    protected float getVoicePitch() {
        return 1.0F;
    }

    @Nullable
    protected SoundEvent getHurtSound(DamageSource source) {
        return null;
    }

    @Nullable
    protected SoundEvent getDeathSound() {
        return null;
    }

    /** A living entity can be aimed at until it is removed. */
    @Override
    public boolean isPickable() {
        return !isRemoved();
    }

    /**
     * How well a looker sees this entity, as a share of its range: less while sneaking, much less
     * while invisible (more so the less armour shows), after LivingVisibilityEvent.
     */
    public double getVisibilityPercent(@Nullable Entity looker) {
        double visibility = isShiftKeyDown() ? 0.8 : 1.0;
        if (isInvisible()) {
            int worn = 0;
            for (EquipmentSlot slot : List.of(EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD)) {
                if (!getItemBySlot(slot).isEmpty()) worn++;
            }
            visibility *= 0.7 * Math.max(0.1, worn / 4.0);
        }
        return NeoForge.EVENT_BUS.post(new LivingEvent.LivingVisibilityEvent(this, looker, visibility)).getVisibilityModifier();
    }

    /** Whether a straight line from eye to eye passes no block. */
    public boolean hasLineOfSight(Entity other) {
        if (other.level() != level()) return false;
        Vec3 from = getEyePosition();
        Vec3 to = other.getEyePosition();
        return level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).getType() == HitResult.Type.MISS;
    }

    // ---- ticking

    @Override
    public void tick() {
        super.tick();
        if (isUsingItem()) updateUsingItem();
        aiStep();
        detectEquipmentUpdates();
        if (isDeadOrDying()) deathTime++;
        yBodyRotO = yBodyRot;
        yHeadRotO = yHeadRot;
    }

    /**
     * For each slot whose stack changed since the last tick, the old stack's attribute modifiers
     * for that slot leave the attributes and the new stack's join them.
     */
    private void detectEquipmentUpdates() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack old = lastEquipment.getOrDefault(slot, ItemStack.EMPTY);
            ItemStack now = getItemBySlot(slot);
            if (ItemStack.isSameItemSameComponents(old, now)) continue;
            old.forEachModifier(slot, (attribute, modifier) -> {
                AttributeInstance instance = getAttribute(attribute);
                if (instance != null) instance.removeModifier(modifier.id());
            });
            now.forEachModifier(slot, (attribute, modifier) -> {
                AttributeInstance instance = getAttribute(attribute);
                if (instance == null) return;
                instance.removeModifier(modifier.id());
                instance.addTransientModifier(modifier);
            });
            lastEquipment.put(slot, now.copy());
        }
    }

    /**
     * Counts the hurt and invulnerable timers down, keeps health within the maximum, resizes
     * after a change of the SCALE attribute, ticks the effects.
     */
    @Override
    public void baseTick() {
        super.baseTick();
        if (getScale() != sizedForScale) {
            sizedForScale = getScale();
            refreshDimensions();
        }
        if (invulnerableTime > 0) invulnerableTime--;
        if (hurtTime > 0) hurtTime--;
        if (health > getMaxHealth()) health = getMaxHealth();
        if (absorption > getMaxAbsorption()) absorption = getMaxAbsorption();
        tickEffects();
        swinging = false;
    }

    /**
     * Moves the entity by its steering input (mobs think first, see Mob), jumping off the ground
     * while it jumps, swings its legs as far as it went, and pushes what it bumps into.
     */
    public void aiStep() {
        if (isDeadOrDying() || isPassenger()) return;
        if (jumping && onGround()) jumpFromGround();
        double fromX = getX();
        double fromZ = getZ();
        xxa *= 0.98F;
        zza *= 0.98F;
        travel(new Vec3(xxa, yya, zza));
        double moved = Math.sqrt((getX() - fromX) * (getX() - fromX) + (getZ() - fromZ) * (getZ() - fromZ));
        walkAnimation.update((float) Math.min(moved * 4.0, 1.0), 0.4F);
        if (!level().isClientSide) pushEntities();
    }

    /** Pushes each pushable entity whose box overlaps this one's half a step apart. */
    protected void pushEntities() {
        for (Entity other : level().getEntities(this, getBoundingBox(), e -> e.isPushable() && !isPassengerOf(e))) {
            double dx = other.getX() - getX();
            double dz = other.getZ() - getZ();
            double distance = Math.max(Math.sqrt(dx * dx + dz * dz), 0.01);
            other.push(dx / distance * 0.05, 0.0, dz / distance * 0.05);
        }
    }

    private boolean isPassengerOf(Entity other) {
        return getVehicle() == other || other.getVehicle() == this;
    }

    public void setJumping(boolean jumping) {
        this.jumping = jumping;
    }

    /** Jumps by the jump strength plus 0.1 for each level of Jump Boost, rising at least that fast. */
    public void jumpFromGround() {
        MobEffectInstance boost = getEffect(MobEffects.JUMP);
        float power = (float) getAttributeValue(Attributes.JUMP_STRENGTH)
                + (boost == null ? 0.0F : 0.1F * (boost.getAmplifier() + 1));
        setDeltaMovement(getDeltaMovement().x, Math.max(power, getDeltaMovement().y), getDeltaMovement().z);
        hasImpulse = true;
        NeoForge.EVENT_BUS.post(new LivingEvent.LivingJumpEvent(this));
    }

    /**
     * One tick of movement: the steering input is added to the motion, by the movement speed on
     * the ground (every block here grips as stone does) and by the flying speed in the air; then
     * gravity (slow falling caps it, levitation lifts instead), the move, then drag, more on the
     * ground. A living entity with no gravity only drifts.
     */
    public void travel(Vec3 input) {
        moveRelative(onGround() ? getSpeed() : getFlyingSpeed(), input);
        Vec3 motion = getDeltaMovement();
        double dy = motion.y;
        MobEffectInstance levitation = getEffect(MobEffects.LEVITATION);
        if (levitation != null) {
            dy += (0.05 * (levitation.getAmplifier() + 1) - dy) * 0.2;
        } else {
            double gravity = getGravity();
            if (dy < 0.0 && hasEffect(MobEffects.SLOW_FALLING)) gravity = Math.min(gravity, 0.01);
            dy -= gravity;
        }
        setDeltaMovement(motion.x, dy, motion.z);
        move(MoverType.SELF, getDeltaMovement());
        double friction = onGround() ? 0.546 : 0.91;
        Vec3 after = getDeltaMovement();
        setDeltaMovement(after.x * friction, after.y * 0.98, after.z * friction);
    }

    /** How much a steering input counts in the air. */
    protected float getFlyingSpeed() {
        return 0.02F;
    }

    @Override
    protected double getDefaultGravity() {
        return getAttributeValue(Attributes.GRAVITY);
    }

    // ---- saving

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.put("attributes", attributes.save());
        tag.putFloat("Health", health);
        tag.putFloat("AbsorptionAmount", absorption);
        tag.putInt("HurtTime", hurtTime);
        tag.putInt("DeathTime", deathTime);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.contains("attributes")) attributes.load(tag.getList("attributes", Tag.TAG_COMPOUND));
        if (tag.contains("Health")) health = tag.getFloat("Health");
        absorption = tag.getFloat("AbsorptionAmount");
        hurtTime = tag.getInt("HurtTime");
        deathTime = tag.getInt("DeathTime");
    }
}
