package com.galriria.supesmod.power;

import com.galriria.supesmod.block.LanternConstructBlock;
import com.galriria.supesmod.item.HeroSuitItem;
import com.galriria.supesmod.item.MjolnirItem;
import com.galriria.supesmod.item.ThorWeapon;
import com.galriria.supesmod.network.GalririaNetwork;
import com.galriria.supesmod.registry.GalririaAttachments;
import com.galriria.supesmod.registry.GalririaBlocks;
import com.galriria.supesmod.registry.GalririaDataComponents;
import com.galriria.supesmod.registry.GalririaItems;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

public final class PowerManager {

    /** Kree Energy Fists -- a transient bonus to melee damage. */
    private static final ResourceLocation KREE_FISTS =
            ResourceLocation.fromNamespaceAndPath("galriria", "energy_fists/attack_damage");

    /** Viltrumite age-bonus attribute modifiers. */
    private static final ResourceLocation VILT_ATK =
            ResourceLocation.fromNamespaceAndPath("galriria", "age_bonus/attack_damage");
    private static final ResourceLocation VILT_SPD =
            ResourceLocation.fromNamespaceAndPath("galriria", "age_bonus/movement_speed");
    private static final ResourceLocation VILT_HP =
            ResourceLocation.fromNamespaceAndPath("galriria", "age_bonus/max_health");
    private static final ResourceLocation VILT_TOUGH =
            ResourceLocation.fromNamespaceAndPath("galriria", "age_bonus/armor_toughness");
    private static final ResourceLocation VILT_ARMOR =
            ResourceLocation.fromNamespaceAndPath("galriria", "age_bonus/armor");

    /** Kryptonian solar-bonus attribute modifiers. */
    private static final ResourceLocation KRYPT_ATK =
            ResourceLocation.fromNamespaceAndPath("galriria", "solar_bonus/attack_damage");
    private static final ResourceLocation KRYPT_SPD =
            ResourceLocation.fromNamespaceAndPath("galriria", "solar_bonus/movement_speed");
    private static final ResourceLocation KRYPT_HP =
            ResourceLocation.fromNamespaceAndPath("galriria", "solar_bonus/max_health");
    private static final ResourceLocation KRYPT_TOUGH =
            ResourceLocation.fromNamespaceAndPath("galriria", "solar_bonus/armor_toughness");
    private static final ResourceLocation KRYPT_ARMOR =
            ResourceLocation.fromNamespaceAndPath("galriria", "solar_bonus/armor");

    /** Scales the model up over a transform, back to 1.0 when no form is held. */
    private static final ResourceLocation TRANSFORM_SCALE_ID =
            ResourceLocation.fromNamespaceAndPath("galriria", "transform_scale");

    /** Apply or clear a solar-charge attribute modifier (by stable id). */
    private static void setSolarModifier(ServerPlayer player, Holder<Attribute> attr, ResourceLocation id,
            double amount, AttributeModifier.Operation op) {
        AttributeInstance inst = player.getAttribute(attr);
        if (inst == null) return;
        inst.removeModifier(id);
        // Anything up to 0.001 counts as zero and leaves the modifier off. The old one is removed
        // first because adding a modifier whose id is already present fails.
        if (amount > 0.001) {
            inst.addTransientModifier(new AttributeModifier(id, amount, op));
        }
    }

    /** Drop every Kryptonian solar attribute modifier. */
    private static void clearKryptonianAttributes(ServerPlayer player) {
        for (ResourceLocation id : new ResourceLocation[] { KRYPT_ATK, KRYPT_SPD, KRYPT_HP, KRYPT_TOUGH, KRYPT_ARMOR }) {
            // The id-to-attribute mapping compares references, which works only because the array
            // holds these same constants. Anything unmatched falls through to ARMOR.
            removeRageModifier(player, id == KRYPT_ATK ? Attributes.ATTACK_DAMAGE
                    : id == KRYPT_SPD ? Attributes.MOVEMENT_SPEED
                    : id == KRYPT_HP ? Attributes.MAX_HEALTH
                    : id == KRYPT_TOUGH ? Attributes.ARMOR_TOUGHNESS : Attributes.ARMOR, id);
        }
    }

    /**
     * Move the solar charge into the 0-20 broadcast bucket, syncing only on change,
     * so the HUD stays correct without steady traffic.
     */
    private static void broadcastSolar(ServerPlayer player, PowerData data) {
        // A charge in 0-1 maps to 0-20. For example, 0.47 becomes round(9.4) = 9, so the client
        // hears of a change only about every 5%.
        int bucket = Math.round(data.getSolarCharge() * 20.0f);
        if (bucket != data.getSolarBucket()) {
            data.setSolarBucket(bucket);
            sync(player);
        }
    }

    /** Trigger a solar flare; only a Kryptonian can. */
    public static void solarFlare(ServerPlayer player) {
        PowerData data = player.getData(GalririaAttachments.POWER.get());
        if (data.getPower().orElse(null) != Power.KRYPTONIAN) return;
        Kryptonian.solarFlare(player);
    }

    /**
     * Lantern upkeep: will, held wall and constructs are ticked, then every construct the
     * player has out drains energy. With every battery in use dry, all constructs vanish.
     */
    private static void lanternEnergyTick(ServerPlayer player, PowerData data) {
        Lantern.tickWill(player);
        holdLanternWall(player, data);
        HeldConstruct.tick(player, data);
        PlacedConstructs.tick(player, data);
        // Armour is shed while the Lantern form is active.
        if (data.formActiveFor(Power.LANTERN.id())) {
            Lantern.shedArmour(player);
        }
        if (LanternConfig.energyDepletion()) {
            int blocks = data.getLanternBlocks().size();
            // Constructs of the main colour drain the main battery; with a second spectrum
            // equipped, constructs of that colour drain the second battery.
            int mainTools = countConstructs(player, true);
            int otherTools = countConstructs(player, false);
            boolean building = mainTools > 0 || otherTools > 0 || blocks > 0;
            if (building) {
                float per = Lantern.thrift(player)
                        * SpectrumManager.drainFactor(player);
                boolean twoSpectrums = SpectrumManager.second(player) != null;
                // Placed blocks are paid from the battery of the hand chosen for walls.
                boolean hunker = (boolean) player.getData(GalririaAttachments.WALL_HAND.get());
                // Per call, the main battery pays 0.00018 per main-colour tool, plus 6e-05 per
                // placed block when the wall hand is true. With 3 tools, 10 blocks and per = 1.0
                // that is 0.00054 + 0.0006 = 0.00114. A second spectrum shifts the block cost to
                // the second battery when the wall hand is false.
                data.spendLantern(true,
                        (0.00018f * mainTools + (hunker ? 6e-05f * blocks : 0f)) * per);
                if (twoSpectrums) {
                    data.spendLantern(false,
                            (0.00018f * otherTools + (hunker ? 0f : 6e-05f * blocks)) * per);
                }
                // Every active battery dry: all constructs go.
                if (data.getLanternEnergy(true) <= 0f && (!twoSpectrums || data.getLanternEnergy(false) <= 0f)) {
                    clearLanternConstructs(player, data);
                }
            }
            // Construct tools lose durability once a second.
            if ((mainTools > 0 || otherTools > 0) && player.tickCount % 20 == 0) {
                decayConstructs(player);
            }
        }
        broadcastLanternEnergy(player, data);
    }

    /** Keep the lantern wall raised while its toggle is on and a battery still has energy. */
    private static void holdLanternWall(ServerPlayer player, PowerData data) {
        boolean lanternForm = data.getPower().orElse(null) == Power.LANTERN
                && data.formActiveFor(Power.LANTERN.id());
        // Sneaking lowers the wall. So does both batteries dropping to 0.005 or less.
        if (!lanternForm || player.isShiftKeyDown()) return;
        if (data.getLanternEnergy(true) <= 0.005f
                && data.getLanternEnergy(false) <= 0.005f) return;
        // An ability's index in the effective list is also its toggle slot. Without LANTERN_WALL
        // the wall is never held.
        int slot = effectiveAbilities(player, Power.LANTERN).indexOf(PowerAbility.LANTERN_WALL);
        if (slot < 0 || !data.getToggle(slot)) return;

        // A missing or unknown variant falls back to WILL. The enum ordinal becomes the EMOTION
        // block property, so LanternColor order must stay within that property's range.
        LanternColor colour = LanternColor.byId(data.getVariant().orElse(LanternColor.WILL.id()))
                .orElse(LanternColor.WILL);
        Lantern.holdWall(player, data,
                GalririaBlocks.LANTERN_CONSTRUCT.get().defaultBlockState()
                        .setValue(LanternConstructBlock.EMOTION, colour.ordinal()));
    }

    /** How many lantern-made things the player has out. */
    private static int countConstructs(ServerPlayer player) {
        return countConstructs(player, true) + countConstructs(player, false);
    }

    /**
     * Constructs belonging to one hand: all of them for the main hand when no second spectrum
     * is equipped, otherwise only those of that hand's colour.
     */
    private static int countConstructs(ServerPlayer player, boolean mainHand) {
        LanternColor second = SpectrumManager.second(player);
        if (second == null) {
            if (!mainHand) return 0;
            int all = 0;
            for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
                ItemStack stack = player.getInventory().getItem(i);
                if (GalririaItems.isConstruct(stack)) all += stack.getCount();
            }
            return all;
        }
        int count = 0;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (!GalririaItems.isConstruct(stack)) continue;
            String colour = stack.get(GalririaDataComponents.LANTERN_COLOR.get());
            // A construct with no colour component gives null here, which never equals an id. Such
            // items count towards the main hand.
            boolean isSecond = second.id().equals(colour);
            // For the main hand this counts every construct not of the second colour. For the
            // second hand it counts only those of the second colour.
            if (isSecond != mainHand) count += stack.getCount();
        }
        return count;
    }

    /** Wear every damageable construct down by one point. */
    private static void decayConstructs(ServerPlayer player) {
        // This covers the main inventory list only. The offhand is handled separately below, and
        // the slot passed decides which equipment slot a break is reported for.
        for (ItemStack stack : player.getInventory().items) {
            if (GalririaItems.isConstruct(stack) && stack.isDamageableItem()) {
                stack.hurtAndBreak(1, player, EquipmentSlot.MAINHAND);
            }
        }
        ItemStack offhand = player.getOffhandItem();
        if (GalririaItems.isConstruct(offhand) && offhand.isDamageableItem()) {
            offhand.hurtAndBreak(1, player, EquipmentSlot.OFFHAND);
        }
    }

    /**
     * Make a construct out of the will  --  a held model, the drill, or a tool item coloured
     * by the hand that made it.
     */
    public static void construct(ServerPlayer player, String id) {
        PowerData data = player.getData(GalririaAttachments.POWER.get());
        if (data.getPower().orElse(null) != Power.LANTERN || id == null || id.isEmpty()) return;

        // Without a second spectrum every construct comes from the main hand; with one,
        // holding shift makes it from the second colour.
        boolean mainHand = SpectrumManager.second(player) == null
                || (!player.isShiftKeyDown()
                && Lantern.makingHand(player, data));
        // The 0.02 floor matches the charge taken at the end for item constructs.
        if (data.getLanternEnergy(mainHand) <= 0.02f) return;
        // Remember which hand made it, so the right colour is rendered.
        player.setData(GalririaAttachments.CONSTRUCT_HAND.get(), mainHand);

        // Data-defined custom shapes are always held models.
        if (ConstructKind.isCustom(id)) {
            HeldConstruct.summon(player, id);
            return;
        }

        ConstructKind kind = ConstructKind.byId(id);
        if (kind == null) return;

        if (kind == ConstructKind.DRILL) {
            LanternDrill.summon(player, data);
            return;
        }

        // Held constructs live in the palm, not the inventory.
        if (kind.held()) {
            HeldConstruct.summon(player, id);
            return;
        }

        ItemStack stack = kind.item();
        if (stack.isEmpty()) return;
        // Tag the item with the colour of the hand that made it.
        stack.set(GalririaDataComponents.LANTERN_COLOR.get(), mainHand
                ? data.getVariant().orElse(LanternColor.WILL.id())
                : SpectrumManager.second(player).id());
        // When the inventory cannot take the item it is dropped at the player.
        if (!player.getInventory().add(stack)) {
            player.drop(stack, false);
        }

        // Energy is spent only after the item has been handed over.
        data.spendLantern(mainHand, 0.02f);
        sync(player);
    }

    /**
     * Turn all of the player's lantern-made blocks into air and remove construct items.
     */
    public static void clearLanternConstructs(ServerPlayer player, PowerData data) {
        // The grip is released before any blocks or items go.
        LanternGrip.clear(player);
        ServerLevel level = (ServerLevel) player.level();
        for (BlockPos pos : data.getLanternBlocks()) {
            // Only positions still holding a construct block become air, so anything placed there
            // since is left alone.
            if (level.getBlockState(pos).is(GalririaBlocks.LANTERN_CONSTRUCT.get())) {
                level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
            }
        }
        // The list is emptied after the loop, so blocks missed here are no longer tracked.
        data.getLanternBlocks().clear();
        // Remove the construct items from the inventory.
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            if (GalririaItems.isConstruct(player.getInventory().getItem(i))) {
                player.getInventory().setItem(i, ItemStack.EMPTY);
            }
        }
    }

    /** Sync the lantern energy whenever either battery moves into a new 1/20 step. */
    private static void broadcastLanternEnergy(ServerPlayer player, PowerData data) {
        // Both batteries in one integer: the main one in 0-20, the second one in multiples of 32.
        int bucket = Math.round(data.getLanternEnergy(true) * 20f)
                + 32 * Math.round(data.getLanternEnergy(false) * 20f);
        if (bucket != data.getLanternBucket()) {
            data.setLanternBucket(bucket);
            sync(player);
        }
    }

    /**
     * Store and broadcast the crawl state. Without WALL_CRAWL among the player's abilities
     * the state is forced to 0, whatever the client sent.
     */
    public static void setCrawlState(
            ServerPlayer player, int state, int wallDir, int rollDeg, boolean moving) {
        PowerData data = player.getData(GalririaAttachments.POWER.get());
        // The client value is clamped to 0-4, so 7 becomes 4 and -1 becomes 0.
        int checked = Math.max(0, Math.min(4, state));
        if (checked != 0) {
            Power held = data.getPower().orElse(null);
            // With no power held, crawling is refused just as when WALL_CRAWL is absent.
            if (held == null || effectiveAbilities(player, held)
                    .indexOf(PowerAbility.WALL_CRAWL) < 0) {
                checked = 0;
            }
        }
        data.setCrawlShown(checked);
        // Others receive the checked state, never the raw one sent in.
        GalririaNetwork.broadcastCrawl(player, checked, wallDir, rollDeg, moving);
    }

    /** Cancel the slingshot and release the zip web. */
    public static void dropWebs(ServerPlayer player) {
        PowerData data = player.getData(GalririaAttachments.POWER.get());
        Slingshot.cancel(player);
        releaseZip(player, data);
    }

    /**
     * Let go of the zip  --  and tell everyone, so they stop rendering the web.
     */
    private static void releaseZip(ServerPlayer player, PowerData data) {
        // The broadcast is sent only when a zip exists, but the local zip state is cleared either
        // way.
        if (data.getZipTarget() != null) {
            GalririaNetwork.broadcastZip(player, null, 0, false);
        }
        data.clearZip();
    }

    /** Each tick pull the player towards the zip target until it is reached, blocked or timed out. */
    private static void handleZip(ServerPlayer player, PowerData data) {
        Vec3 anchor = data.getZipTarget();
        if (anchor == null) return;
        if (player.isShiftKeyDown()) {
            releaseZip(player, data);
            return;
        }
        // The zip also ends when its ticks run out, on a horizontal collision, or on death.
        if (data.getZipTicks() <= 0 || player.horizontalCollision || !player.isAlive()) {
            releaseZip(player, data);
            return;
        }
        // Distance and direction are measured from the middle of the player's box, not the feet.
        Vec3 from = player.position().add(0, player.getBbHeight() * 0.5, 0);
        // Within 2 blocks of the anchor the zip lets go, so the pull does not overshoot or jitter
        // around the target.
        if (from.distanceTo(anchor) < 2.0) {
            releaseZip(player, data);
            return;
        }
        Vec3 pull = anchor.subtract(from).normalize();
        // The pull runs at 1.6 blocks per tick along the straight line from body centre to anchor,
        // whatever the previous motion was.
        player.setDeltaMovement(pull.scale(1.6));
        // A velocity set on the server does not reach the player's own client on its own. The
        // impulse flag and the motion packet push it there.
        player.hasImpulse = true;
        // Resetting fall distance each tick means landing from a zip deals no fall damage.
        player.fallDistance = 0;
        player.connection.send(new ClientboundSetEntityMotionPacket(player));
        // One tick of zip budget is used per pull.
        data.setZipTicks(data.getZipTicks() - 1);
    }

    /** Re-derive flight/invisibility/night vision from the current state. */
    public static void refreshToggles(ServerPlayer player) {
        applyToggleEffects(player, player.getData(GalririaAttachments.POWER.get()));
    }

    /**
     * Apply flight, invisibility and night vision from every power the player holds.
     */
    private static void applyToggleEffects(ServerPlayer player, PowerData data) {
        Power power = data.getPower().orElse(null);
        // With no main power, flight and invisibility are left as they are.
        if (power == null) return;

        boolean fly = data.formActiveFor(Power.HUMAN_TORCH.id())
                || data.formActiveFor(Power.LANTERN.id());
        if (MindStone.grantsFlight(data)) fly = true;
        if (HeroSuitItem.beyond(player)) fly = true;
        if (Flame.hovering(player)) fly = true;
        if (data.formActiveFor(Power.SHAZAM.id())) fly = true;
        // A Kryptonian flies only while unblocked and holding some solar charge.
        if (power == Power.KRYPTONIAN && !kryptonianBlocked(data)
                && data.getSolarCharge() > 0f) fly = true;   // needs solar charge
        if (power == Power.VILTRUMITE) fly = true;
        if (power == Power.KREE_HYBRID) fly = true;
        if (data.hasPowerId(Power.TELEKINESIS.id()) || data.hasPowerId(Power.PHOENIX_FORCE.id()))
            fly = true;
        if (power == Power.ELECTRICITY) fly = true;
        if (power == Power.ROGUE) fly = true;
        if (power == Power.MAGNETO && MagnetoMoves.canFly(player)) fly = true;
        if (power == Power.SANDMAN && Sandman.flying(player)
                && !Sandman.glassed(player)) fly = true;
        if (power == Power.SENTRY) fly = true;
        if (power == Power.WEATHER) fly = true;
        if (power == Power.CICADA && Cicada.armed(player))
            fly = true;
        if (power == Power.FIRE_STORM && Firestorm.controlling(player))
            fly = true;
        // A Thor weapon in the main hand grants flight to Thor or anyone worthy.
        if ((data.hasPowerId(Power.THOR.id())
                || MjolnirItem.isWorthy(player))
                && ThorWeapon.is(player.getMainHandItem())) fly = true;

        boolean invisible = false;
        // A form-gated ability only counts while the form toggle (slot 0) is on.
        List<PowerAbility> abilities = effectiveAbilities(player, power);
        for (int i = 0; i < abilities.size(); i++) {
            PowerAbility ability = abilities.get(i);
            boolean permitted = !ability.isFormGatedFor(power, data.getVariant().orElse(""))
                    || data.getToggle(0);
            boolean on = data.getToggle(i) && permitted;
            if (ability == PowerAbility.INVISIBILITY && on) invisible = true;
        }
        // Invisibility toggled on any other owned power.
        for (String oid : data.ownedPowerIds()) {
            Power op = Power.byId(oid).orElse(null);
            // The index comes from the power's base ability list, and each owned power is read
            // through its own toggles. An unknown id gives -1 and is skipped.
            int oidx = op == null ? -1 : op.abilities().indexOf(PowerAbility.INVISIBILITY);
            if (oidx >= 0 && data.toggleFor(oid, oidx)) invisible = true;
        }
        if (Firestorm.riding(player)) {
            invisible = true;
        }
        if (Fantastic.cloaked(player)) {
            invisible = true;
        }

        updateFlight(player, fly);
        updateInvisibility(player, invisible);
        // && binds tighter than ||. The Symbiote needs its form toggle on, and the Atlantean needs
        // to be under water, while Bone Claws always grants night vision.
        updateNightVision(player,
                power == Power.SYMBIOTE && data.getToggle(0)
                || data.hasPowerId(Power.BONE_CLAWS.id())
                || data.hasPowerId(Power.ATLANTEAN.id()) && player.isUnderWater());   // Atlanteans only under water
    }

    private static final float RAGE_FILL_PER_HP = 0.025f;

    private static final int RAGE_GRACE_TICKS = 40;

    private static final float RAGE_DECAY = 0.0025f;

    /** Remove what the player's powers applied and clear state of powers no longer held. */
    private static void resetEffects(ServerPlayer player) {
        PowerData data = player.getData(GalririaAttachments.POWER.get());
        // Flight and invisibility are switched off first; the toggle effects are expected to
        // re-derive them afterwards.
        updateFlight(player, false);
        updateInvisibility(player, false);
        clearForcefield(player, data);

        // Without the Lantern power its constructs and will go, and the energy is refilled.
        if (!data.hasPowerId(Power.LANTERN.id())) {
            if (!data.getLanternBlocks().isEmpty()) {
                clearLanternConstructs(player, data);
            }
            Lantern.clearWill(player);
            // Losing the Lantern power refills the battery, so it starts full if the power
            // returns.
            data.setLanternEnergy(1.0f);
        }
        if (!data.hasPowerId(Power.KRYPTONIAN.id())) clearKryptonianAttributes(player);
        if (!data.hasPowerId(Power.VILTRUMITE.id())) clearViltrumiteAttributes(player);
        if (!data.hasPowerId(Power.OSMOSIAN.id())) {
            Osmosian.clear(player);
        }
        if (!data.hasPowerId(Power.SANDMAN.id())) {
            Sandman.clear(player);
        }
        if (!data.hasPowerId(Power.BONE_CLAWS.id())) {
            Wolverine.clear(player);
        }
        if (!data.hasPowerId(Power.ATLANTEAN.id())) {
            Atlantean.clear(player);
        }
        if (!data.hasPowerId(Power.THOR.id())) clearThorAttributes(player);
        if (!data.hasPowerId(Power.SENTRY.id())) clearSentryAttributes(player);
        if (!data.hasPowerId(Power.ONE_FOR_ALL.id())) OneForAll.clearOutputAttributes(player);
        if (!data.hasPowerId(Power.STOCKPILE.id())) Stockpile.clearStoredAttributes(player);
        if (!data.hasPowerId(Power.FA_JIN.id())) {
            FaJin.clearBurst(player);
        }
        if (!data.hasPowerId(Power.ENGINE.id())) Engine.clear(player);
        if (!data.hasPowerId(Power.FLOAT.id())) FloatQuirk.clear(player);
        if (!data.hasPowerId(Power.GEARSHIFT.id())) Gearshift.clear(player);
        if (!data.hasPowerId(Power.BLACKWHIP.id())) Blackwhip.clear(player);
        // Search state lives on the server, so it is cleared only when one exists.
        if (!data.hasPowerId(Power.SEARCH.id()) && player.getServer() != null) Search.clearAll(player.getServer());
        // The Kree fist bonus is removed on every reset, whatever powers are held.
        removeRageModifier(player, Attributes.ATTACK_DAMAGE, KREE_FISTS);

        // No forms held any more -> drop the transform progress and scale entirely.
        if (!data.anyFormActive()) {
            data.setTransformProgress(0f);
            removeScaleModifier(player);
        }
    }

    /** Drop the Viltrumite stats and their age-bonus modifiers. */
    private static void clearViltrumiteAttributes(ServerPlayer player) {
        Viltrumite.clearStats(player);
        removeRageModifier(player, Attributes.ATTACK_DAMAGE, VILT_ATK);
        removeRageModifier(player, Attributes.MOVEMENT_SPEED, VILT_SPD);
        removeRageModifier(player, Attributes.MAX_HEALTH, VILT_HP);
        removeRageModifier(player, Attributes.ARMOR_TOUGHNESS, VILT_TOUGH);
        removeRageModifier(player, Attributes.ARMOR, VILT_ARMOR);
    }

    private static void removeScaleModifier(ServerPlayer player) {
        AttributeInstance scale = player.getAttribute(Attributes.SCALE);
        if (scale != null) scale.removeModifier(TRANSFORM_SCALE_ID);
    }

    /**
     * The largest scale among the player's active forms (Bone Claws never counts, nor the
     * Symbiote while Arachnid is also held); 1.0 when none applies.
     */
    public static double biggestFormScale(PowerData data) {
        // The search starts at 1.0, so a form smaller than normal never shrinks the player and the
        // result is never below 1.
        double biggest = 1.0;
        for (String id : data.ownedPowerIds()) {
            if (!data.formActiveFor(id) || Power.BONE_CLAWS.id().equals(id)) continue;
            Power p = Power.byId(id).orElse(null);
            if (p == null || (p == Power.SYMBIOTE && data.hasPowerId(Power.ARACHNID.id()))) continue;
            biggest = Math.max(biggest, formScaleFor(p, data));
        }
        return biggest;
    }

    /**
     * The scale a form grows to. One For All keeps normal size for the ninth wielder and
     * grows to about 1.67 for every other variant.
     */
    public static double formScaleFor(Power power, PowerData data) {
        if (power == Power.ONE_FOR_ALL) {
            return OneForAllWielder.isNinth(
                    data.getVariant().orElse("")) ? 1.0 : 1.6666666666666665;
        }
        return power.formScale();
    }

    /**
     * Return the player to his own size at once: transform progress is reset and the scale
     * modifier removed.
     */
    public static void snapToOwnSize(ServerPlayer player) {
        PowerData data = player.getData(GalririaAttachments.POWER.get());
        data.setTransformProgress(0f);
        AttributeInstance scale = player.getAttribute(Attributes.SCALE);
        if (scale != null) scale.removeModifier(TRANSFORM_SCALE_ID);
    }

}
