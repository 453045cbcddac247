package com.galriria.supesmod.power;

import com.galriria.supesmod.entity.ThrownSwordEntity;
import com.galriria.supesmod.item.DarkMatterSwordItem;
import com.galriria.supesmod.registry.GalririaAttachments;
import com.galriria.supesmod.registry.GalririaItems;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * The Cicada power.
 *
 * <ul>
 *   <li><b>Emergence</b> — when a TNT blast would be lethal to a player without a primary
 *       power, holding a dormant Dark Matter Sword and a Dark Matter Sample: the sword
 *       awakens, the Sample is spent, the player gains the Cicada power and is healed to
 *       full.</li>
 *   <li><b>Aura</b> — while armed, other players with a non-Cicada power within
 *       {@link #CARRIED_FIELD} blocks are kept erased.</li>
 *   <li><b>Dark Dagger</b> — throw the held sword as a ThrownSwordEntity, or recall it
 *       if one is already out.</li>
 * </ul>
 */
public final class Cicada {

    public static final int SLOT_THROW = 0;
    public static final double CARRIED_FIELD = 8.0;  // armed-only suppression radius (blocks)

    private static final int HOLD = 15;         // erase duration in ticks, refreshed every 5 ticks

    private Cicada() {}

    /** A lethal TNT blast with a dormant sword and a Sample in hand, and no primary power => emerge as Cicada. */
    public static boolean emergeOnLethal(ServerPlayer player, DamageSource source, float damage) {
        // Damage equal to current health counts as lethal; a player who already holds a primary
        // power never emerges.
        if (damage < player.getHealth() || PowerManager.hasPrimary(player)) return false;
        // Only a TNT explosion triggers emergence.
        if (!source.is(DamageTypeTags.IS_EXPLOSION) || !fromTnt(source)) return false;

        // The sword and the Sample may be in either hand; the main hand is checked first for each.
        ItemStack sword = dormantBlade(player);
        if (sword.isEmpty() || !holdingSample(player)) return false;

        // The sword awakens before the power is granted and before healing, so every return after
        // this point has applied the full emergence.
        DarkMatterSwordItem.awaken(sword);          // the dormant sword wakes
        PowerManager.grant(player, Power.CICADA);   // takes the Cicada power
        player.setHealth(player.getMaxHealth());    // healed back to full
        // Fire is cleared along with the heal so burning from the blast does not keep hurting the
        // restored player.
        player.clearFire();
        // Only one Sample is spent, and only after the grant; a stack of Samples keeps the rest.
        spendSample(player);

        // Emergence effects — soul-fire burst + heavy anvil smash
        net.minecraft.server.level.ServerLevel emergeLevel = player.serverLevel();
        emergeLevel.sendParticles(net.minecraft.core.particles.ParticleTypes.SOUL_FIRE_FLAME,
                player.getX(), player.getY() + 1, player.getZ(), 80, 0.6, 1.0, 0.6, 0.12);
        emergeLevel.playSound(null, player.blockPosition(),
                net.minecraft.sounds.SoundEvents.ANVIL_LAND,
                net.minecraft.sounds.SoundSource.PLAYERS, 1.4f, 0.5f);

        player.displayClientMessage(net.minecraft.network.chat.Component.translatable("power.galriria.cicada.emerged"), true);
        return true;
    }

    /** The direct or causing entity of the damage is a PrimedTnt. */
    private static boolean fromTnt(DamageSource source) {
        return source.getDirectEntity() instanceof net.minecraft.world.entity.item.PrimedTnt
                || source.getEntity() instanceof net.minecraft.world.entity.item.PrimedTnt;
    }

    /** The plain (not yet awakened) Dark Matter Sword in either hand, or empty. */
    private static ItemStack dormantBlade(ServerPlayer player) {
        for (ItemStack held : new ItemStack[]{player.getMainHandItem(), player.getOffhandItem()}) {
            if (DarkMatterSwordItem.is(held) && !DarkMatterSwordItem.awakened(held)) {
                return held;          // a plain, dormant blade
            }
        }
        return ItemStack.EMPTY;
    }

    private static boolean holdingSample(ServerPlayer player) {
        return player.getMainHandItem().is(GalririaItems.DARK_MATTER_SAMPLE.get())
                || player.getOffhandItem().is(GalririaItems.DARK_MATTER_SAMPLE.get());
    }

    private static void spendSample(ServerPlayer player) {
        for (ItemStack held : new ItemStack[]{player.getMainHandItem(), player.getOffhandItem()}) {
            if (held.is(GalririaItems.DARK_MATTER_SAMPLE.get())) {
                // Shrinks a single item from the first hand holding Samples, main hand before off
                // hand.
                held.shrink(1);
                return;
            }
        }
    }

    /** True if {@link DarkMatterSwordItem#held} finds a sword on the player (the "wield" for Cicada). */
    public static boolean armed(ServerPlayer player) {
        return !DarkMatterSwordItem.held(player).isEmpty();
    }

    /**
     * Suppressed by a nearby aura: a target holding any power other than Cicada has its
     * erased ticks raised to at least {@link #HOLD}. Targets without a power, or with
     * Cicada, are left alone.
     */
    public static void suppress(ServerPlayer target) {
        PowerData data = target.getData(GalririaAttachments.POWER.get());
        if (data.getPowerId().isEmpty() || data.hasPowerId(Power.CICADA.id())) return;
        // Only ever raises the erased ticks, so a longer erase already in place is never
        // shortened.
        if (data.getErasedTicks() < HOLD) {
            data.setErasedTicks(HOLD);
        }
    }

    /**
     * Per-tick while armed: every 5 ticks, suppress other players within
     * {@link #CARRIED_FIELD} blocks and emit smoke.
     */
    public static void tick(ServerPlayer player, PowerData data) {
        if (!armed(player)) return;   // the aura is bound to the blade in-hand
        // With the aura running every 5 ticks and HOLD at 15, each pass resets the erase to 15. A
        // target who leaves the field stays erased for up to 15 more ticks.
        if (player.tickCount % 5 != 0) return;

        // Suppress other living players within the field.
        net.minecraft.server.level.ServerLevel level = player.serverLevel();
        // The area is the carrier's bounding box grown by 8 blocks on every axis, a box rather
        // than a sphere, so targets near its corners are farther than 8 blocks away.
        for (ServerPlayer p : level.getEntitiesOfClass(ServerPlayer.class,
                player.getBoundingBox().inflate(CARRIED_FIELD),
                p -> p != player && p.isAlive())) {
            // Other Cicada holders are skipped inside suppress, so two armed carriers do not erase
            // each other.
            suppress(p);
        }

        // Field visuals — smoke around the carrier
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.SMOKE,
                player.getX(), player.getY() + 1, player.getZ(), 2, 0.3, 0.5, 0.3, 0.0);
    }

    /**
     * Throw the held sword, or — if one thrown by this player is already out anywhere —
     * recall it.
     */
    public static boolean throwOrRecall(ServerPlayer player) {
        ThrownSwordEntity thrown = planted(player);
        if (thrown != null) {                      // a dagger is out => recall
            recall(player, thrown);
            return true;
        }

        ItemStack sword = DarkMatterSwordItem.held(player);
        if (sword.isEmpty()) {
            player.displayClientMessage(
                    net.minecraft.network.chat.Component.translatable("power.galriria.cicada.no_dagger"), true);
            return false;
        }
        net.minecraft.server.level.ServerLevel level = player.serverLevel();
        ThrownSwordEntity proj = new ThrownSwordEntity(level, player, sword);
        // Zero roll, speed 2.6, inaccuracy 0.3.
        proj.shootFromRotation(player, player.getXRot(), player.getYRot(), 0.0F, 2.6F, 0.3F);
        level.addFreshEntity(proj);
        // The count is zeroed only after the projectile has been built from the stack and added to
        // the level.
        sword.setCount(0);  // it leaves your hand; the projectile carries the sword
        level.playSound(null, player.blockPosition(), net.minecraft.sounds.SoundEvents.TRIDENT_THROW.value(),
                net.minecraft.sounds.SoundSource.PLAYERS, 1.2f, 0.8f);
        return true;
    }

    // ---- Thrown-dagger presence (whether a dagger you shot is out) ----

    @Nullable
    private static ThrownSwordEntity planted(ServerPlayer player) {
        // Every level is searched, so a dagger in another dimension still counts as out. Only the
        // first live match is used.
        for (net.minecraft.server.level.ServerLevel level : player.server.getAllLevels()) {
            java.util.List<? extends ThrownSwordEntity> found = level.getEntities(
                    net.minecraft.world.level.entity.EntityTypeTest.forClass(ThrownSwordEntity.class),
                    s -> s.isAlive() && player.getUUID().equals(s.thrower()));
            if (!found.isEmpty()) return found.get(0);
        }
        return null;
    }

    private static void recall(ServerPlayer player, ThrownSwordEntity thrown) {
        // The sword goes back to the player before the projectile is discarded.
        giveSword(player, thrown.sword().copy());
        thrown.discard();
        player.level().playSound(null, player.blockPosition(), net.minecraft.sounds.SoundEvents.TRIDENT_RETURN,
                net.minecraft.sounds.SoundSource.PLAYERS, 1.2f, 1.2f);
        player.displayClientMessage(
                net.minecraft.network.chat.Component.translatable("power.galriria.cicada.returned"), true);
    }

    // ---- Re-acquiring the sword from anywhere (any dimension) ----

    /**
     * Recall an awakened Dark Matter Sword from any player inventory, any loose item, or
     * any container block entity in ticking chunks, across every loaded dimension.
     * Returns true if a sword was found and given back.
     */
    public static boolean callFromAnywhere(ServerPlayer player) {
        // Per level, player inventories are searched first, then loose items, then containers, and
        // the search stops at the first awakened sword. The caller's own inventory is included, so
        // a sword already carried counts as found.
        for (net.minecraft.server.level.ServerLevel level : player.server.getAllLevels()) {
            for (ServerPlayer other : level.players()) {
                if (pull(player, other.getInventory())) return true;
            }
            java.util.List<? extends ItemEntity> loose = level.getEntities(
                    net.minecraft.world.level.entity.EntityTypeTest.forClass(ItemEntity.class),
                    e -> e.isAlive() && wanted(e.getItem()));
            if (!loose.isEmpty()) {
                ItemEntity ie = loose.get(0);
                giveSword(player, ie.getItem().copy());
                ie.discard();
                return true;
            }
            // Only walk block entities in chunks that are actually ticking.
            for (net.minecraft.server.level.ChunkHolder holder
                    : level.getChunkSource().chunkMap.getChunks()) {
                // Null means the chunk is not ticking, and its block entities are skipped.
                net.minecraft.world.level.chunk.LevelChunk chunk = holder.getTickingChunk();
                if (chunk == null) continue;
                for (net.minecraft.world.level.block.entity.BlockEntity be : chunk.getBlockEntities().values()) {
                    if (be instanceof net.minecraft.world.Container c && pull(player, c)) return true;
                }
            }
        }
        return false;
    }

    /** The sword worth recalling: an awakened Dark Matter Sword (not a fresh, dormant one). */
    private static boolean wanted(ItemStack stack) {
        return DarkMatterSwordItem.is(stack) && DarkMatterSwordItem.awakened(stack);
    }

    /** Pull one awakened sword out of {@code container}, give it to {@code player}. */
    private static boolean pull(ServerPlayer player, net.minecraft.world.Container container) {
        // Only the first awakened sword in the container is taken. It is handed over before the
        // slot is emptied.
        for (int i = 0; i < container.getContainerSize(); i++) {
            ItemStack stack = container.getItem(i);
            if (wanted(stack)) {
                giveSword(player, stack.copy());
                container.setItem(i, ItemStack.EMPTY);
                container.setChanged();
                return true;
            }
        }
        return false;
    }

    private static void giveSword(ServerPlayer player, ItemStack sword) {
        // If the inventory cannot take the sword, it is dropped at the player instead.
        if (!player.getInventory().add(sword)) {
            player.drop(sword, false);
        }
    }

    /** Discards the player's thrown dagger, if one is out. */
    public static void clear(ServerPlayer player) {
        ThrownSwordEntity thrown = planted(player);
        if (thrown != null) thrown.discard();
    }

    /** True if the thrown (not-yet-recalled) dagger is currently out, anywhere. */
    public static boolean hasThrown(ServerPlayer player) {
        return planted(player) != null;
    }
}
