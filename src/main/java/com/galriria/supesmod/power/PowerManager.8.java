package com.galriria.supesmod.power;
import com.galriria.supesmod.registry.GalririaAttachments;
import com.galriria.supesmod.registry.GalririaBlocks;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** Server-side power rules. */
public final class PowerManager {

    private static final ResourceLocation TRANSFORM_SCALE_ID = ResourceLocation.fromNamespaceAndPath("galriria",
            "transform_scale");

    /** Every tick, moves the transform progress one step toward the active/inactive target and
     * applies it as an ADD_VALUE scale modifier scaled between natural size and the biggest
     * active form's scale. */
    private static void updateTransformScale(ServerPlayer player, PowerData data) {
        // Erasure forces the target back to natural size even while a form is active.
        float target = (data.anyFormActive() && !Erasure.erased(data)) ? 1f : 0f;
        float progress = data.getTransformProgress();
        // Titans morph at half the speed of the other forms
        boolean titan = false;
        for (Titans.Kind k : Titans.Kind.values()) {
            if (data.hasPowerId(k.power.id())) {
                titan = true;
                break;
            }
        }
        float step = titan ? 0.025f : 0.05f; // 40 ticks vs 20 ticks for a full transform
        if (progress < target) {
            progress = Math.min(1f, progress + step);
        } else if (progress > target) {
            progress = Math.max(0f, progress - step);
        } else {
            // Once progress reaches the target nothing is re-applied, so the modifier keeps its
            // last amount until the target changes.
            return;
        }
        data.setTransformProgress(progress);
        net.minecraft.world.entity.ai.attributes.AttributeInstance scale =
                player.getAttribute(Attributes.SCALE);
        if (scale == null) {
            return;
        }
        // The old modifier is removed first because the same id can't be added twice, and so that
        // the amount does not stack across ticks.
        scale.removeModifier(TRANSFORM_SCALE_ID);
        // Below this threshold no modifier is left at all, so a finished transform-out leaves only
        // the natural scale.
        if (progress > 0.001f) {
            // Example: with a biggest form scale of 3.0 at progress 0.5, the modifier adds 1.0,
            // for a scale of 2.0.
            double amount = (biggestFormScale(data) - 1.0) * progress;
            scale.addTransientModifier(new AttributeModifier(TRANSFORM_SCALE_ID, amount,
                    AttributeModifier.Operation.ADD_VALUE));
        }
    }

    // ----- Hulk rage -------------------------

    private static final ResourceLocation RAGE_HP_ID = ResourceLocation.fromNamespaceAndPath("galriria",
            "rage_bonus/max_health");
    private static final ResourceLocation RAGE_ATK_ID = ResourceLocation.fromNamespaceAndPath("galriria",
            "rage_bonus/attack_damage");
    private static final ResourceLocation RAGE_TOUGH_ID = ResourceLocation.fromNamespaceAndPath("galriria",
            "rage_bonus/armor_toughness");

    /** Switches the form (toggle slot 0) on or off, then re-applies toggle effects and
     * attributes and syncs the change. */
    public static void setForm(ServerPlayer player, boolean on) {
        PowerData data = player.getData(GalririaAttachments.POWER.get());
        // Asking for the current state does nothing, so no broadcast or sync goes out.
        if (data.getToggle(0) == on) {
            return;
        }
        data.setToggle(0, on);
        // Effects and attributes are updated before the broadcast and sync so that clients receive
        // the new state.
        applyToggleEffects(player, data);
        PowerAttributes.apply(player);
        // Tell every client—including the transformer—which visual form to render now.
        broadcastForm(player);
        sync(player);
    }

    /** Turns off the given ability's toggle, if it is on, and recomputes toggle effects. */
    public static void dropToggle(ServerPlayer player, PowerAbility ability) {
        PowerData data = player.getData(GalririaAttachments.POWER.get());
        data.getPower().ifPresent(power -> {
            var list = effectiveAbilities(player, power);
            // Toggle slots are indexed by the ability's position in the effective ability list. An
            // ability not in that list is ignored.
            int slot = list.indexOf(ability);
            if (slot >= 0 && data.getToggle(slot)) {
                data.setToggle(slot, false);
                applyToggleEffects(player, data);
                sync(player);
            }
        });
    }

    /** Powers that use the Hulk's rage meter. */
    public static boolean isRageHulk(Power power) {
        return power == Power.HULK || power == Power.RED_HULK || power == Power.ABOMINATION;
    }

    /** Puts the ability on its own default cooldown. */
    public static void startCooldown(ServerPlayer player, PowerAbility ability) {
        PowerData data = player.getData(GalririaAttachments.POWER.get());
        data.getPower().ifPresent(power -> {
            var list = effectiveAbilities(player, power);
            // Cooldown slots use the same indexing. If the ability isn't in the list, nothing is
            // set or synced.
            int slot = list.indexOf(ability);
            if (slot >= 0) {
                data.setCooldown(slot, ability.cooldownTicks());
                sync(player);
            }
        });
    }

    /** Puts the ability on cooldown for the given number of ticks. */
    public static void startCooldown(ServerPlayer player, PowerAbility ability, int ticks) {
        PowerData data = player.getData(GalririaAttachments.POWER.get());
        data.getPower().ifPresent(power -> {
            var list = effectiveAbilities(player, power);
            int slot = list.indexOf(ability);
            if (slot >= 0) {
                data.setCooldown(slot, ticks);
                sync(player);
            }
        });
    }

    /** True while the given ability is still recharging, or when the player has no power. */
    public static boolean onCooldown(ServerPlayer player, PowerAbility ability) {
        PowerData data = player.getData(GalririaAttachments.POWER.get());
        return data.getPower().map(power -> {
            var list = effectiveAbilities(player, power);
            int slot = list.indexOf(ability);
            // A player with no power counts as on cooldown, but an ability missing from their list
            // does not.
            return slot >= 0 && data.getCooldown(slot) > 0;
        }).orElse(true);
    }

    /** Rage parameters per hulk variant, each multiplied by the rage value:
     * {maxHealth, attackDamage, armorToughness, scale, unused here}. */
    private static double[] rageParams(Power power) {
        if (power == Power.ABOMINATION) {
            // All zeros, so setRageModifier always removes the Abomination's rage modifiers
            // instead of adding them.
            return new double[]{0, 0, 0, 0.0, 0.0};
        }
        if (power == Power.RED_HULK) {
            return new double[]{5, 13.5, 6, 0.4, 0.0};
        }
        // A Hulk at full rage gets +10 max health, +27 attack damage, +12 armor toughness and 0.8
        // extra scale. The Red Hulk gets half of each.
        return new double[]{10, 27, 12, 0.8, 2.0};
    }

    /** Adds rage from damage taken while a rage hulk is transformed, and resets the drain grace. */
    public static void addRage(ServerPlayer player, float damage) {
        // Zero or negative damage adds nothing and does not restart the grace.
        if (damage <= 0) {
            return;
        }
        PowerData data = player.getData(GalririaAttachments.POWER.get());
        java.util.Optional<Power> maybe = data.getPower();
        // Only a rage hulk in form (toggle 0 on) gathers rage.
        if (maybe.isEmpty() || !isRageHulk(maybe.get()) || !data.getToggle(0)) {
            return;
        }
        // The Abomination's rage is not driven by damage
        if (maybe.get() == Power.ABOMINATION) {
            return;
        }
        // damage fills the meter; draining waits until the grace period runs out (see rageServerTick)
        data.setRage(data.getRage() + damage * 0.025f);
        // 40 ticks is a 2-second pause before draining resumes, restarted by every hit.
        data.setRageGrace(40);
    }

    /** Per-tick rage system: advances the transform progress, scales the player by rage and
     * growth, plays the transformation effects, updates the rage meter and its attribute bonuses,
     * and broadcasts the rage value. */
    private static void rageServerTick(ServerPlayer player, PowerData data, Power power) {
        boolean on = data.getToggle(0);
        double[] p = rageParams(power);

        // Unlike updateTransformScale there is no early return, so the scale and rage logic below
        // runs every tick.
        float target = on ? 1f : 0f;
        float progress = data.getTransformProgress();
        float step = 1f / 60f; // a 3s transformation
        if (progress < target) {
            progress = Math.min(1f, progress + step);
        } else if (progress > target) {
            progress = Math.max(0f, progress - step);
        }
        data.setTransformProgress(progress);
        float rage = data.getRage();
        // This is an ADD_VALUE on top of the natural scale of 1. A fully grown Hulk at rage 0.5
        // gets 0.5 + 0.8 * 0.5 = 0.9, so a scale of 1.9. The Abomination's scale factor is 0, so
        // its size never depends on rage.
        setScaleAmount(player, (0.5 + p[3] * rage) * growth(power, progress, on));
        // transformation effects, keyed to the tick of the growth
        if (on && progress < 1f) {
            // Progress moves in float steps of 1/60, so rounding turns it back into whole ticks 1
            // to 59 that can hit the exact tick checks in changing.
            changing(player, power, Math.round(progress * 60f));
        }

        if (on) {
            if (power == Power.ABOMINATION) {
                // rage only ever rises while transformed
                data.setRage(rage + 1f / 800f);
            } else if (!Gamma.holdsMeter(player)) {
                if (data.getRageGrace() > 0) {
                    data.setRageGrace(data.getRageGrace() - 1);
                } else if (rage > 0f) {
                    data.setRage(rage - 1f / 400f); // a full meter drains over 20s
                }
            }
            // Rage is read back from the data so the attributes and the broadcast use the stored
            // value.
            rage = data.getRage();
            applyRageAttributes(player, rage, p);
            if (power == Power.RED_HULK) {
                applyHeat(player, rage);
            }
        } else {
            // out of form the rage resets: to full for the Abomination, to empty otherwise
            float resting = power == Power.ABOMINATION ? 1f : 0f;
            if (rage != resting) {
                data.setRage(resting);
            }
            // The local value is set to resting so the broadcast below reports it even when it was
            // already there.
            rage = resting;
            clearRageAttributes(player);
        }
        broadcastRage(player, data, rage);
    }

    /** Growth curve while transforming in; the effect waypoints in {@link #changing} follow it.
     * Transforming out and the finished form follow the progress directly. */
    private static double growth(Power power, float progress, boolean on) {
        if (on && progress < 1f) {
            if (power == Power.ABOMINATION) {
                // holds until a quarter through, then grows in hard steps
                if (progress < 0.25f) {
                    return 0f;
                }
                // The steps land at progress 0.25, 0.45, 0.65 and 0.85 (growth 0.25, 0.5, 0.75 and
                // 1.0), which is ticks 15, 27, 39 and 51 of the 60-tick transform. Those are the
                // bone-crack ticks in changing. The 0.001 keeps float error from dropping a step
                // just below its integer.
                return Math.min(1.0, Math.floor((progress - 0.05f) * 5f + 0.001) / 4.0);
            }
            if (power == Power.RED_HULK) {
                // one smooth swell
                return progress * progress * (3.0 - 2.0 * progress);
            }
            // three eased steps, each finishing early and then holding
            double three = progress * 3.0, fn = Math.floor(three);
            // Each third of the progress eases in over its first 1/1.8 (about 56%) and then holds.
            // For example, progress 0.5 gives sub 0.9 and a growth of about 0.66.
            double sub = Math.min(1.0, (three - fn) * 1.8);
            return Math.min(1.0, (fn + sub * sub * (3.0 - 2.0 * sub)) / 3.0);
        }
        return progress;
    }

    /** Plays the transformation sounds and particles for the given tick of the growth. */
    private static void changing(ServerPlayer player, Power power, int tick) {
        net.minecraft.server.level.ServerLevel level = (net.minecraft.server.level.ServerLevel) player.level();
        double x = player.getX(), y = player.getY() + player.getBbHeight() * 0.5, z = player.getZ();
        net.minecraft.core.BlockPos at = player.blockPosition();
        if (power == Power.HULK) {
            // heartbeats on the growth steps
            if (tick == 1 || tick == 12 || tick == 21 || tick == 28) {
                level.playSound(null, at, net.minecraft.sounds.SoundEvents.WARDEN_HEARTBEAT,
                        net.minecraft.sounds.SoundSource.PLAYERS, 2.0F, 0.9F + tick * 0.02F);
            }
            if (tick == 18 || tick == 30) {
                level.playSound(null, at, net.minecraft.sounds.SoundEvents.WOOL_BREAK,
                        net.minecraft.sounds.SoundSource.PLAYERS, 1.2F, 0.6F);
            }
            if (tick == 36) {
                level.playSound(null, at, net.minecraft.sounds.SoundEvents.RAVAGER_ROAR,
                        net.minecraft.sounds.SoundSource.PLAYERS, 2.2F, 0.6F);
            }
        } else if (power == Power.RED_HULK) {
            if (tick % 2 == 0) { // steam, thickening as the transformation goes on
                level.sendParticles(net.minecraft.core.particles.ParticleTypes.CLOUD, x, y + 0.4, z,
                        1 + tick / 12, 0.3, 0.5, 0.3, 0.01);
            }
            if (tick > 14 && tick % 3 == 0) { // embers from tick 15 on
                level.sendParticles(net.minecraft.core.particles.ParticleTypes.SMALL_FLAME, x, y, z,
                        2 + tick / 10, 0.35, 0.6, 0.35, 0.01);
            }
            if (tick == 1 || tick == 16) {
                level.playSound(null, at, net.minecraft.sounds.SoundEvents.LAVA_EXTINGUISH,
                        net.minecraft.sounds.SoundSource.PLAYERS, 1.0F, 0.6F);
            }
            if (tick == 31) { // ignition
                level.playSound(null, at, net.minecraft.sounds.SoundEvents.FIRECHARGE_USE,
                        net.minecraft.sounds.SoundSource.PLAYERS, 1.6F, 0.5F);
                level.playSound(null, at, net.minecraft.sounds.SoundEvents.RAVAGER_ROAR,
                        net.minecraft.sounds.SoundSource.PLAYERS, 2.0F, 0.85F);
                level.sendParticles(net.minecraft.core.particles.ParticleTypes.FLAME, x, y, z,
                        90, 0.5, 0.8, 0.5, 0.12);
            }
        } else if (power == Power.ABOMINATION) {
            // bone cracks and bone particles on each growth step
            if (tick == 4 || tick == 15 || tick == 27 || tick == 39 || tick == 51) {
                level.playSound(null, at, net.minecraft.sounds.SoundEvents.SKELETON_HURT,
                        net.minecraft.sounds.SoundSource.PLAYERS, 1.6F, 0.5F + tick % 7 * 0.05F);
                level.playSound(null, at, net.minecraft.sounds.SoundEvents.BONE_BLOCK_BREAK,
                        net.minecraft.sounds.SoundSource.PLAYERS, 1.4F, 0.6F);
                level.sendParticles(new net.minecraft.core.particles.ItemParticleOption(
                                net.minecraft.core.particles.ParticleTypes.ITEM,
                                new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.BONE)),
                        x, y + 0.3, z, 10, 0.3, 0.4, 0.3, 0.08);
            }
            if (tick == 46) {
                level.playSound(null, at, net.minecraft.sounds.SoundEvents.RAVAGER_ROAR,
                        net.minecraft.sounds.SoundSource.PLAYERS, 2.2F, 0.45F);
            }
        }
    }

    /** Sets the transform scale modifier to the given ADD_VALUE amount, removing it when the
     * amount is negligible. */
    private static void setScaleAmount(ServerPlayer player, double amount) {
        net.minecraft.world.entity.ai.attributes.AttributeInstance scale =
                player.getAttribute(Attributes.SCALE);
        if (scale == null) {
            return;
        }
        scale.removeModifier(TRANSFORM_SCALE_ID);
        if (amount > 0.001) {
            scale.addTransientModifier(new AttributeModifier(TRANSFORM_SCALE_ID, amount,
                    AttributeModifier.Operation.ADD_VALUE));
        }
    }

    private static void applyRageAttributes(ServerPlayer player, float rage, double[] p) {
        double hp = p[0] * rage;
        // when the health bonus shrinks, keep enough of it that the player's current health
        // still fits under the new maximum
        var hp0 = player.getAttribute(Attributes.MAX_HEALTH);
        if (hp0 != null) {
            var had = hp0.getModifier(RAGE_HP_ID);
            double current = had == null ? 0 : had.amount();
            if (hp < current) {
                double without = hp0.getValue() - current; // max health with this buff stripped
                // Example: a 20 health base with a bonus of 10 gives a max of 30. At health 28 and
                // a new bonus of 5, without is 20, so the bonus is held at 8 and max health stays
                // at 28, which the current health still fits under. It keeps following health down
                // until it reaches the rage value.
                hp = Math.max(hp, Math.min(current, player.getHealth() - without));
            }
        }
        setRageModifier(player, Attributes.MAX_HEALTH, RAGE_HP_ID, hp);
        setRageModifier(player, Attributes.ATTACK_DAMAGE, RAGE_ATK_ID, p[1] * rage);
        setRageModifier(player, Attributes.ARMOR_TOUGHNESS, RAGE_TOUGH_ID, p[2] * rage);
    }

    private static void setRageModifier(ServerPlayer player,
                                        net.minecraft.core.Holder<Attribute> attr,
                                        ResourceLocation id, double amount) {
        net.minecraft.world.entity.ai.attributes.AttributeInstance inst = player.getAttribute(attr);
        if (inst == null) {
            return;
        }
        inst.removeModifier(id);
        if (amount > 0.001) {
            inst.addTransientModifier(new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_VALUE));
        }
    }

    private static void clearRageAttributes(ServerPlayer player) {
        removeRageModifier(player, Attributes.MAX_HEALTH, RAGE_HP_ID);
        removeRageModifier(player, Attributes.ATTACK_DAMAGE, RAGE_ATK_ID);
        removeRageModifier(player, Attributes.ARMOR_TOUGHNESS, RAGE_TOUGH_ID);
    }

    private static void removeRageModifier(ServerPlayer player, net.minecraft.core.Holder<Attribute> attr,
                                           ResourceLocation id) {
        net.minecraft.world.entity.ai.attributes.AttributeInstance inst = player.getAttribute(attr);
        if (inst != null) {
            inst.removeModifier(id);
        }
    }

    /** Pushes the rage value to clients whenever it moves into another twentieth-step bucket. */
    private static void broadcastRage(ServerPlayer player, PowerData data, float rage) {
        // With 20 buckets, rage 0.37 rounds to 7 and 0.38 to 8. A packet goes out only when the
        // meter crosses into another 5% step, not every tick.
        int bars = Math.round(rage * 20f);
        if (bars != data.getRageBucket()) {
            data.setRageBucket(bars);
            com.galriria.supesmod.network.GalririaNetwork.broadcastRage(player,
                    new com.galriria.supesmod.network.SyncRageS2C(player.getId(), rage));
        }
    }

    /** Sets the target on fire when hit by a transformed Red Hulk with at least 10% rage, for
     * 1 to 4 seconds depending on the rage. */
    public static void applyFireAspect(ServerPlayer attacker, Entity target) {
        PowerData data = attacker.getData(GalririaAttachments.POWER.get());
        if (data.getPower().orElse(null) != Power.RED_HULK || !data.getToggle(0)) {
            return;
        }
        float rage = data.getRage();
        if (rage < 0.1f) {
            return; // below 10% rage nothing catches fire
        }
        // Example: rage 0.2 gives t = 0.4, so 2.2 s, or 44 ticks.
        float t = Math.min(1f, (rage - 0.1f) / 0.25f); // 0 @ 10% rage -> 1 @ 35%
        int ticks = (int) ((1f + t * 3f) * 20f); // 1s -> 4s
        // Math.max keeps a longer burn the target already has.
        target.setRemainingFireTicks(Math.max(target.getRemainingFireTicks(), ticks));
    }

    /** Red Hulk's heat, scaled by rage: from 10% flame particles, from 36% nearby living
     * entities burn, from 85% nearby item entities are destroyed and blocks around him melt. */
    private static void applyHeat(ServerPlayer player, float rage) {
        if (rage < 0.1f) {
            return; // below 10% rage he doesn't burn
        }
        net.minecraft.server.level.ServerLevel level = (net.minecraft.server.level.ServerLevel) player.level();
        // Heat reaches everything within 2 blocks of the player's hitbox.
        net.minecraft.world.phys.AABB box = player.getBoundingBox().inflate(2.0);
        // visible fire scales with the rage
        if (player.tickCount % 3 == 0) {
            // The particle count runs from 4 at the lowest rage up to 12 at full rage.
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.FLAME,
                    player.getX(), player.getY() + 1.0, player.getZ(),
                    (int) (4 + rage * 8), 1.2, 1.0, 1.2, 0.01);
        }
        // from 36% rage nearby living entities catch fire
        if (rage >= 0.36f) {
            // Example: rage 0.48 gives t = 0.5, so 4 s, or 80 ticks.
            float t = Math.min(1f, (rage - 0.36f) / (0.6f - 0.36f)); // 0 @ 36% rage -> 1 @ 60%
            int ticks = (int) ((2f + t * 4f) * 20f);        // 2s -> 6s
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box,
                    e -> e != player && e.isAlive())) {
                e.setRemainingFireTicks(Math.max(e.getRemainingFireTicks(), ticks));
            }
        }
        // from 85% rage items burn away and blocks melt
        if (rage >= 0.85f) {
            for (net.minecraft.world.entity.item.ItemEntity item
                    : level.getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class, box)) {
                item.discard();
            }
            if (player.tickCount % 10 == 0) {
                meltBlocks(level, box);
            }
        }
    }

    /** Turns random solid, breakable, non-fluid blocks in the box into magma or, one time in
     * four, lava. */
    private static void meltBlocks(net.minecraft.server.level.ServerLevel level, net.minecraft.world.phys.AABB box) {
        net.minecraft.core.BlockPos min = net.minecraft.core.BlockPos.containing(box.minX, box.minY, box.minZ);
        net.minecraft.core.BlockPos max = net.minecraft.core.BlockPos.containing(box.maxX, box.maxY, box.maxZ);
        for (net.minecraft.core.BlockPos pos : net.minecraft.core.BlockPos.betweenClosed(min, max)) {
            net.minecraft.world.level.block.state.BlockState state = level.getBlockState(pos);
            // Air, blocks holding fluid (including waterlogged ones) and unbreakable blocks
            // (negative destroy speed) are left alone.
            if (state.isAir() || !state.getFluidState().isEmpty() || state.getDestroySpeed(level, pos) < 0.0f) {
                continue;
            }
            // Each qualifying block has a 6% chance per call. The caller runs this every 10 ticks.
            if (level.random.nextFloat() < 0.06f) {
                net.minecraft.world.level.block.state.BlockState molten = level.random.nextInt(4) == 0
                        ? net.minecraft.world.level.block.Blocks.LAVA.defaultBlockState()
                        : net.minecraft.world.level.block.Blocks.MAGMA_BLOCK.defaultBlockState();
                // betweenClosed hands out one mutable position that changes each step, so a fixed
                // copy is passed.
                level.setBlockAndUpdate(pos.immutable(), molten);
            }
        }
    }

    /** Flight for players without a power: granted while holding a Thor weapon in the main hand. */
    public static void updateWielderFlight(ServerPlayer player) {
        PowerData data = player.getData(GalririaAttachments.POWER.get());
        if (data.getPower().isPresent()) {
            return;
        }
        updateFlight(player, com.galriria.supesmod.item.ThorWeapon.is(player.getMainHandItem()));
    }

    private static void updateFlight(ServerPlayer player, boolean canFly) {
        if (player.isCreative() || player.isSpectator()) {
            return; // leave their abilities alone
        }
        // Grounding is checked before the other flight sources, so it takes flight away even when
        // a suit or Iron Man would grant it.
        if (ElectroMoves.grounded(player)) {
            canFly = false;
        } else if (!canFly
                && (IronMan.grantsFlight(player)
                || com.galriria.supesmod.item.HeroSuitItem.beyond(player))) {
            // Returning leaves mayfly as the other source set it instead of switching it off here.
            return; // another flight source owns this tick
        }
        net.minecraft.world.entity.player.Abilities abilities = player.getAbilities();
        if (abilities.mayfly == canFly) {
            // mayfly already matches; just make sure a player who may not fly isn't flying
            if (!canFly && abilities.flying) {
                abilities.flying = false;
                player.onUpdateAbilities();
            }
            return;
        }
        abilities.mayfly = canFly;
        if (!canFly) {
            abilities.flying = false;
        }
        // This sends the changed abilities to the client.
        player.onUpdateAbilities();
    }

    /** Adds or removes an endless, hidden invisibility effect to match the wanted state. */
    private static void updateInvisibility(ServerPlayer player, boolean invisible) {
        boolean has = player.hasEffect(MobEffects.INVISIBILITY);
        if (invisible && !has) {
            // A duration of -1 makes the effect endless. The three false flags make it
            // non-ambient, with no particles and no icon.
            player.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, -1, 0, false, false, false));
        } else if (!invisible && has) {
            player.removeEffect(MobEffects.INVISIBILITY);
        }
    }

    /** Adds or removes an endless, hidden night vision effect to match the wanted state. */
    private static void updateNightVision(ServerPlayer player, boolean cowlAbilityFelt) {
        boolean has = player.hasEffect(MobEffects.NIGHT_VISION);
        if (cowlAbilityFelt && !has) {
            // Same endless, hidden form as the invisibility effect.
            player.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, -1, 0, false, false, false));
        } else if (!cowlAbilityFelt && has) {
            player.removeEffect(MobEffects.NIGHT_VISION);
        }
    }

    // ----- forcefield --------------------------------------------------------

    /** The shell around the wielder: the outer layer of a 5x5x5 cube centred one block above the feet. */
    private static java.util.Set<net.minecraft.core.BlockPos> shellPositions(net.minecraft.core.BlockPos feet) {
        net.minecraft.world.phys.Vec3 center = new net.minecraft.world.phys.Vec3(feet.getX() + 0.5,
                feet.getY() + 1, feet.getZ() + 0.5);
        // The centre always falls inside the block one above the feet, so origin is the feet plus
        // one.
        net.minecraft.core.BlockPos origin = net.minecraft.core.BlockPos.containing(center);
        java.util.Set<net.minecraft.core.BlockPos> set = new java.util.HashSet<>();
        for (int dx = -2; dx <= 2; dx++) {
            for (int dy = -2; dy <= 2; dy++) {
                for (int dz = -2; dz <= 2; dz++) {
                    // Only cells at distance exactly 2 on some axis are kept: 125 minus the 27
                    // inner cells gives 98 shell positions.
                    if (Math.max(Math.max(Math.abs(dx), Math.abs(dy)), Math.abs(dz)) == 2) {
                        set.add(origin.offset(dx, dy, dz));
                    }
                }
            }
        }
        return set;
    }

    /** Keeps the forcefield shell around the wielder: removes placed blocks that are no longer
     * part of the shell and places forcefield blocks on shell positions that can be replaced. */
    private static void maintainForcefield(ServerPlayer player, PowerData data) {
        net.minecraft.server.level.ServerLevel level = (net.minecraft.server.level.ServerLevel) player.level();
        java.util.Set<net.minecraft.core.BlockPos> desired = shellPositions(player.blockPosition());
        java.util.Set<net.minecraft.core.BlockPos> placed = data.getForcefieldBlocks();
        // drop positions the shell has moved away from
        for (net.minecraft.core.BlockPos stale : new java.util.ArrayList<>(placed)) {
            if (!desired.contains(stale)) {
                // A position is cleared only if it still holds a forcefield block, so a block
                // placed there since is not destroyed.
                if (level.getBlockState(stale).is(GalririaBlocks.FORCEFIELD.get())) {
                    level.setBlockAndUpdate(stale, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState());
                }
                placed.remove(stale);
            }
        }
        for (net.minecraft.core.BlockPos spot : desired) {
            if (placed.contains(spot)) {
                continue;
            }
            // only replaceable blocks give way to the shell
            if (level.getBlockState(spot).canBeReplaced()) {
                level.setBlockAndUpdate(spot, GalririaBlocks.FORCEFIELD.get().defaultBlockState());
                // Spots that can't be replaced now are not recorded, so they are tried again on
                // the next call.
                placed.add(spot);
            }
        }
    }

    /** Removes the shell: placed positions that still hold a forcefield block become air. */
    private static void clearForcefield(ServerPlayer player, PowerData data) {
        java.util.Set<net.minecraft.core.BlockPos> placed = data.getForcefieldBlocks();
        if (placed.isEmpty()) {
            return;
        }
        net.minecraft.server.level.ServerLevel level = (net.minecraft.server.level.ServerLevel) player.level();
        for (net.minecraft.core.BlockPos spot : placed) {
            if (level.getBlockState(spot).is(GalririaBlocks.FORCEFIELD.get())) {
                level.setBlockAndUpdate(spot, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState());
            }
        }
        // The set is cleared after the loop, since the loop iterates over it.
        placed.clear();
    }

}
