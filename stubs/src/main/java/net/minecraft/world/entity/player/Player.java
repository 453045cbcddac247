// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerWakeUpEvent;
import org.jetbrains.annotations.Nullable;
import standin.Loopback;
import standin.Out;

/**
 * A player: profile, inventory (whose held, armour and offhand slots are the equipment), food
 * bar, abilities, ender chest, item cooldowns, experience, the open menu. Messages to the
 * player are printed (see {@link #displayClientMessage}). A flying player does not fall.
 */
public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    protected FoodData foodData = new FoodData();
    private final SimpleContainer enderChestInventory = new SimpleContainer(27);
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    public int experienceLevel;
    public int totalExperience;
    public float experienceProgress;
    protected int attackStrengthTicker;
    @Nullable
    private Pose forcedPose;
    private int sleepCounter;

    public Player(Level level, BlockPos pos, float yRot, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.uuid = gameProfile.getId();
        this.gameProfile = gameProfile;
        this.inventoryMenu = new InventoryMenu(inventory, !level.isClientSide, this);
        this.containerMenu = inventoryMenu;
        // The player stands at the block's own height; the game's constructor places it one block
        // above pos.
        moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, 0.0F);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.ATTACK_DAMAGE, 1.0).add(Attributes.MOVEMENT_SPEED, 0.1)
                .add(Attributes.ATTACK_SPEED).add(Attributes.ATTACK_KNOCKBACK).add(Attributes.BLOCK_INTERACTION_RANGE)
                .add(Attributes.ENTITY_INTERACTION_RANGE).add(Attributes.BLOCK_BREAK_SPEED).add(Attributes.SUBMERGED_MINING_SPEED)
                .add(Attributes.FLYING_SPEED);
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    @Override
    public Component getName() {
        return Component.literal(gameProfile.getName());
    }

    @Override
    public String getScoreboardName() {
        return gameProfile.getName();
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    /** For the stand-in game: applies changed abilities (the stand-in has no client to tell). */
    public void onUpdateAbilities() {
        if (!abilities.mayfly) abilities.flying = false;
    }

    public FoodData getFoodData() {
        return foodData;
    }

    public SimpleContainer getEnderChestInventory() {
        return enderChestInventory;
    }

    public ItemCooldowns getCooldowns() {
        return cooldowns;
    }

    public boolean isCreative() {
        // Creative here is just instabuild; the game's players decide it from their game mode.
        return abilities.instabuild;
    }

    /** Whether this is the player the client plays (a server's players are not). */
    public boolean isLocalPlayer() {
        return false;
    }

    @Override
    public boolean isSpectator() {
        // Never a spectator here, whereas the game's players are one in spectator mode.
        return false;
    }

    public double blockInteractionRange() {
        return getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE);
    }

    public boolean isSecondaryUseActive() {
        return isShiftKeyDown();
    }

    /**
     * Shows a message to the player: above the hotbar ({@code [actionbar] text}) or in chat
     * ({@code [chat] text}); on the client while it shows another player's view, with that name.
     */
    public void displayClientMessage(Component message, boolean actionBar) {
        String shown = level().isClientSide ? Loopback.viewer() : "";
        Out.line((actionBar ? "[actionbar" : "[chat") + shown + "] " + message.getString());
    }

    public void sendSystemMessage(Component message) {
        displayClientMessage(message, false);
    }

    // ---- equipment from the inventory

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelected();
            case OFFHAND -> inventory.offhand.get(0);
            case BODY -> ItemStack.EMPTY;
            default -> inventory.armor.get(slot.getIndex());
        };
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.items.set(inventory.selected, stack);
            case OFFHAND -> inventory.offhand.set(0, stack);
            case BODY -> { }
            default -> inventory.armor.set(slot.getIndex(), stack);
        }
    }

    // ---- damage, attacking

    /** Invulnerable (creative) players take only damage that bypasses invulnerability. */
    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        return super.isInvulnerableTo(source)
                || abilities.invulnerable && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
    }

    public void causeFoodExhaustion(float exhaustion) {
        if (!abilities.invulnerable && !level().isClientSide) foodData.addExhaustion(exhaustion);
    }

    /** How far the attack cooldown has come back (0 to 1): ticks since the last attack over the time one hit takes. */
    public float getAttackStrengthScale(float partialTick) {
        float delay = (float) (20.0 / getAttributeValue(Attributes.ATTACK_SPEED));
        return Math.max(0.0F, Math.min(1.0F, (attackStrengthTicker + partialTick) / delay));
    }

    public void resetAttackStrengthTicker() {
        attackStrengthTicker = 0;
    }

    /**
     * Hits the target: posts the attack event (cancel stops it), then hurts it by the attack
     * damage and the weapon's sharpness bonus (0.5 a level and 0.5), scaled by how charged the
     * attack is, and pushes it away by the knock-back.
     */
    public void attack(Entity target) {
        if (NeoForge.EVENT_BUS.post(new AttackEntityEvent(this, target)).isCanceled() || !target.isAttackable()) return;
        float scale = getAttackStrengthScale(0.5F);
        int sharpness = EnchantmentHelper.getItemEnchantmentLevel(level(), Enchantments.SHARPNESS, getMainHandItem());
        // Unlike the game, there are no critical hits, sweeps, weapon wear or food exhaustion, and
        // a knocking-back sprinter neither slows nor stops sprinting.
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE) * (0.2F + scale * scale * 0.8F)
                + (sharpness > 0 ? 0.5F * sharpness + 0.5F : 0.0F) * scale;
        resetAttackStrengthTicker();
        if (target.hurt(damageSources().playerAttack(this), damage)) {
            double knockback = getAttributeValue(Attributes.ATTACK_KNOCKBACK) + (isSprinting() ? 1.0 : 0.0);
            if (knockback > 0 && target instanceof LivingEntity living) {
                living.knockback(knockback * 0.5, Math.sin(Math.toRadians(getYRot())), -Math.cos(Math.toRadians(getYRot())));
            }
            setLastHurtMob(target);
        }
    }

    public void disableShield() {
        cooldowns.addCooldown(Items.SHIELD, 100);
        stopUsingItem();
    }

    // ---- items and experience

    /**
     * Drops the stack in front of the player as an item that cannot be picked up for two
     * seconds, after the toss event (cancelled, nothing drops); null for an empty stack.
     */
    @Nullable
    public ItemEntity drop(ItemStack stack, boolean includeThrowerName) {
        return drop(stack, false, includeThrowerName);
    }

    @Nullable
    public ItemEntity drop(ItemStack stack, boolean throwRandomly, boolean includeThrowerName) {
        if (stack.isEmpty()) return null;
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        item.setPickUpDelay(40);
        Vec3 look = getLookAngle();
        item.setDeltaMovement(look.x * 0.3, look.y * 0.3 + 0.1, look.z * 0.3);
        if (level().isClientSide) return item;
        if (NeoForge.EVENT_BUS.post(new ItemTossEvent(item, this)).isCanceled()) return null;
        level().addFreshEntity(item);
        return item;
    }

    public void giveExperiencePoints(int points) {
        totalExperience = Math.max(0, totalExperience + points);
        experienceProgress += points / (float) getXpNeededForNextLevel();
        while (experienceProgress >= 1.0F) {
            float over = (experienceProgress - 1.0F) * getXpNeededForNextLevel();
            experienceLevel++;
            experienceProgress = over / getXpNeededForNextLevel();
        }
        // A loss never takes a level away here, since progress just stops at 0; the game steps
        // levels down instead.
        if (experienceProgress < 0.0F) experienceProgress = 0.0F;
    }

    public void giveExperienceLevels(int levels) {
        // Below 0 only the level is clamped here; the game also zeroes progress and total
        // experience and plays a level-up sound every fifth level.
        experienceLevel = Math.max(0, experienceLevel + levels);
    }

    /** Points from this level to the next: 7 + 2 per level up to 15, then 37 + 5, from 30 on 112 + 9 per level past 30. */
    public int getXpNeededForNextLevel() {
        if (experienceLevel >= 30) return 112 + (experienceLevel - 30) * 9;
        return experienceLevel >= 15 ? 37 + (experienceLevel - 15) * 5 : 7 + experienceLevel * 2;
    }

    // ---- menus

    public void closeContainer() {
        containerMenu.removed(this);
        containerMenu = inventoryMenu;
    }

    // ---- poses and movement

    public void setForcedPose(@Nullable Pose pose) {
        // The pose is only stored and never applied here, while the game's player takes it in
        // place of the pose it would compute.
        this.forcedPose = pose;
    }

    public void stopFallFlying() {
        setFallFlying(false);
    }

    // ---- digging

    /** How fast the player digs the block: the held tool's speed (with Efficiency), haste and mining fatigue, after BreakSpeed (cancelled: -1). */
    public float getDigSpeed(BlockState state, @Nullable BlockPos pos) {
        ItemStack tool = getMainHandItem();
        float speed = tool.getDestroySpeed(state);
        int efficiency = speed > 1.0F ? EnchantmentHelper.getItemEnchantmentLevel(level(), Enchantments.EFFICIENCY, tool) : 0;
        if (efficiency > 0) speed += efficiency * efficiency + 1;
        MobEffectInstance haste = getEffect(MobEffects.DIG_SPEED);
        if (haste != null) speed *= 1.0F + 0.2F * (haste.getAmplifier() + 1);
        MobEffectInstance fatigue = getEffect(MobEffects.DIG_SLOWDOWN);
        // From the third fatigue level on this gives 0.027 and 0.0081, where the game uses 0.0027
        // and 0.00081; nor is speed cut under water or off the ground here.
        if (fatigue != null) speed *= (float) Math.pow(0.3, Math.min(fatigue.getAmplifier() + 1, 4));
        PlayerEvent.BreakSpeed event = NeoForge.EVENT_BUS.post(new PlayerEvent.BreakSpeed(this, state, speed));
        return event.isCanceled() ? -1.0F : event.getNewSpeed();
    }

    /** Whether the block drops for the player: it needs no tool or the held one suits it, after HarvestCheck. */
    public boolean hasCorrectToolForDrops(BlockState state) {
        boolean right = !state.requiresCorrectToolForDrops() || getMainHandItem().isCorrectToolForDrops(state);
        return NeoForge.EVENT_BUS.post(new PlayerEvent.HarvestCheck(this, state, right)).canHarvest();
    }

    // ---- sleeping

    /** Lies down in the bed at pos; false (and awake) by day, unless it thunders. */
    public boolean startSleepInBed(BlockPos pos) {
        if (level().isDay() && !level().isThundering()) return false;
        startSleeping(pos);
        sleepCounter = 0;
        return true;
    }

    /** Gets out of bed, after PlayerWakeUpEvent; woken at once, the player has not slept. */
    public void stopSleepInBed(boolean wakeImmediately, boolean updateLevelForSleepingPlayers) {
        // updateLevelForSleepingPlayers is ignored here; the game then updates the level's count
        // of sleeping players.
        NeoForge.EVENT_BUS.post(new PlayerWakeUpEvent(this, wakeImmediately));
        stopSleeping();
        sleepCounter = wakeImmediately ? 0 : 100;
    }

    /** In bed for 100 ticks: the night may pass. */
    public boolean isSleepingLongEnough() {
        return isSleeping() && sleepCounter >= 100;
    }

    /** A sneaking rider gets off, as the game's ride tick has it (on the server); counts the time in bed; a sleeper wakes when day comes. */
    @Override
    public void tick() {
        if (!level().isClientSide && isShiftKeyDown() && isPassenger()) {
            stopRiding();
            setShiftKeyDown(false);
        }
        if (isSleeping()) {
            sleepCounter = Math.min(100, sleepCounter + 1);
            if (!level().isClientSide && level().isDay()) stopSleepInBed(false, true);
        }
        super.tick();
        attackStrengthTicker++;
        if (!level().isClientSide) foodData.tick(this);
        cooldowns.tick();
    }

    /** Ticks the inventory's items, picks up the items the player touches (on the server), then moves. */
    @Override
    public void aiStep() {
        inventory.tick();
        if (!level().isClientSide && isAlive()) {
            for (ItemEntity item : level().getEntitiesOfClass(ItemEntity.class, getBoundingBox().inflate(1.0, 0.5, 1.0), e -> !e.isRemoved())) {
                item.playerTouch(this);
            }
        }
        super.aiStep();
    }

    /** While flying the player only drifts (its motion eases off); otherwise it falls like any living entity. */
    @Override
    public void travel(Vec3 input) {
        if (abilities.flying && !isPassenger()) {
            // The input is ignored while flying, so the player cannot steer; in the game it steers
            // and only vertical motion is eased to 0.6.
            move(MoverType.SELF, getDeltaMovement());
            setDeltaMovement(getDeltaMovement().scale(0.6));
            resetFallDistance();
        } else {
            super.travel(input);
        }
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.put("Inventory", inventory.save(new net.minecraft.nbt.ListTag()));
        tag.putInt("SelectedItemSlot", inventory.selected);
        tag.putInt("XpLevel", experienceLevel);
        tag.putInt("XpTotal", totalExperience);
        tag.putFloat("XpP", experienceProgress);
        // Only the food level is kept; saturation, exhaustion, abilities and the ender chest are
        // not saved here, unlike the game.
        tag.putInt("foodLevel", foodData.getFoodLevel());
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        inventory.load(tag.getList("Inventory", net.minecraft.nbt.Tag.TAG_COMPOUND));
        inventory.selected = tag.getInt("SelectedItemSlot");
        experienceLevel = tag.getInt("XpLevel");
        totalExperience = tag.getInt("XpTotal");
        experienceProgress = tag.getFloat("XpP");
        if (tag.contains("foodLevel")) foodData.setFoodLevel(tag.getInt("foodLevel"));
    }
}
