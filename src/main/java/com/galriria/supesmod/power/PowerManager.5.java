package com.galriria.supesmod.power;
import com.galriria.supesmod.block.entity.MjolnirBlockEntity;
import com.galriria.supesmod.block.entity.StormbreakerBlockEntity;
import com.galriria.supesmod.item.ArcReactor;
import com.galriria.supesmod.item.IronSuit;
import com.galriria.supesmod.item.MarkFiveCaseItem;
import com.galriria.supesmod.item.ThorWeapon;
import com.galriria.supesmod.network.GalririaNetwork;
import com.galriria.supesmod.registry.GalririaAttachments;
import com.galriria.supesmod.registry.GalririaDataComponents;
import com.galriria.supesmod.registry.GalririaItems;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.entity.EntityTypeTest;

/**
 * Server-side driver for the Thor and suit powers: per-tick upkeep, client ability requests and
 * weapon recall.
 */
public final class PowerManager {
	/**
	 * At 20 ticks a second, god mode lasts 30 seconds and the penalty after it 20 minutes.
	 */
	public static final int GOD_MODE_TICKS = 600;
	public static final int GOD_PENALTY_TICKS = 24000;

	/**
	 * Fixed modifier ids let each bonus be rewritten in place every tick and found again by
	 * clearThorAttributes.
	 */
	private static final ResourceLocation THOR_ATK = ResourceLocation.fromNamespaceAndPath("galriria", "thor_bonus/attack_damage");
	private static final ResourceLocation THOR_SPD = ResourceLocation.fromNamespaceAndPath("galriria", "thor_bonus/movement_speed");
	private static final ResourceLocation THOR_HP = ResourceLocation.fromNamespaceAndPath("galriria", "thor_bonus/max_health");
	private static final ResourceLocation THOR_TOUGH = ResourceLocation.fromNamespaceAndPath("galriria", "thor_bonus/armor_toughness");
	private static final ResourceLocation THOR_ARMOR = ResourceLocation.fromNamespaceAndPath("galriria", "thor_bonus/armor");

	/**
	 * Both flags are read before any countdown, so on the last flare tick the god bonus still
	 * applies. The penalty starts the tick the flare reaches zero and only counts down once the
	 * flare is over.
	 */
	private static void thorTick(ServerPlayer player, PowerData data) {
		boolean flare = data.getSolarFlareTicks() > 0;
		boolean base = data.getSolarPenaltyTicks() > 0;
		if (flare) {
			data.setSolarFlareTicks(data.getSolarFlareTicks() - 1);
			if (data.getSolarFlareTicks() == 0) {
				data.setSolarPenaltyTicks(GOD_PENALTY_TICKS);
			}
		} else if (base) {
			data.setSolarPenaltyTicks(data.getSolarPenaltyTicks() - 1);
		}
		// Depleted only while the penalty runs outside a flare, so god and depleted are never both
		// true here.
		applyThorAttributes(player, flare, base && !flare);

		if (flare) {
			// Effects last 40 ticks and are renewed every flare tick, so they lapse within two
			// seconds after the flare ends. Amplifier 3 is level IV.
			player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 40, 3, false, false, false));
			player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 40, 3, false, false, false));
			player.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 40, 5, false, false, false));
			player.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 40, 0, false, false, false));
			player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 40, 2, false, false, false));
			// Sparks every third tick to limit particle traffic.
			if (player.tickCount % 3 == 0) {
				ServerLevel level = (ServerLevel) player.level();
				level.sendParticles(ParticleTypes.ELECTRIC_SPARK, player.getX(), player.getY() + 1.0, player.getZ(),
						8, 0.5, 1.0, 0.5, 0.05);
			}
		}
		broadcastSolar(player, data);
	}

	/**
	 * Worked values for attack damage: normal 19, depleted 19 × 0.5 = 9.5, god 19 + 40 = 59. Speed
	 * is a total multiplier, so 0.4 is +40% and god 0.4 + 0.8 is +120%.
	 */
	private static void applyThorAttributes(ServerPlayer player, boolean god, boolean depleted) {
		float factor = depleted ? 0.5F : 1.0F;
		float bonusAtk = god ? 40.0F : 0.0F;
		float bonusSpd = god ? 0.8F : 0.0F;
		float bonusHp = god ? 100.0F : 0.0F;
		float bonusTough = god ? 20.0F : 0.0F;
		float bonusArmor = god ? 30.0F : 0.0F;
		setSolarModifier(player, Attributes.ATTACK_DAMAGE, THOR_ATK, 19.0F * factor + bonusAtk, AttributeModifier.Operation.ADD_VALUE);
		setSolarModifier(player, Attributes.MOVEMENT_SPEED, THOR_SPD, 0.4F * factor + bonusSpd, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
		setSolarModifier(player, Attributes.MAX_HEALTH, THOR_HP, 60.0F * factor + bonusHp, AttributeModifier.Operation.ADD_VALUE);
		setSolarModifier(player, Attributes.ARMOR_TOUGHNESS, THOR_TOUGH, 12.0F * factor + bonusTough, AttributeModifier.Operation.ADD_VALUE);
		setSolarModifier(player, Attributes.ARMOR, THOR_ARMOR, 20.0F * factor + bonusArmor, AttributeModifier.Operation.ADD_VALUE);
	}

	private static void clearThorAttributes(ServerPlayer player) {
		// Ids are compared by identity; any id other than the first four maps to armor.
		for (ResourceLocation id : new ResourceLocation[] { THOR_ATK, THOR_SPD, THOR_HP, THOR_TOUGH, THOR_ARMOR }) {
			removeRageModifier(player, id == THOR_ATK ? Attributes.ATTACK_DAMAGE
					: id == THOR_SPD ? Attributes.MOVEMENT_SPEED
					: id == THOR_HP ? Attributes.MAX_HEALTH
					: id == THOR_TOUGH ? Attributes.ARMOR_TOUGHNESS : Attributes.ARMOR, id);
		}
	}

	/** Whether the player is holding a Thor weapon in the main hand. */
	public static boolean holdsHammer(ServerPlayer player) {
		return ThorWeapon.is(player.getMainHandItem());
	}

	/** Client request: press/release a held Thor ability (hammer throw and recall). */
	public static void useThorHeld(ServerPlayer player, PowerAbility ability, boolean pressed) {
		PowerData data = player.getData(GalririaAttachments.POWER.get());
		boolean thor = data.getPower().orElse(null) == Power.THOR;
		boolean hammer = holdsHammer(player);
		if (!ThorAbilities.active(thor, hammer, data.getPower().isPresent(),
				ThorRecall.anythingAway(player))) return;
		if (!ThorAbilities.forState(thor, hammer, ThorRecall.anythingAway(player)).contains(ability)) return;
		// Only the hammer throw is held: pressing throws, releasing recalls.
		if (ability == PowerAbility.THROW_HAMMER) {
			if (pressed) {
				HammerThrow.throwHammer(player);
			} else {
				HammerThrow.recall(player);
			}
		}
	}

	/**
	 * At most one held suit ability per player. It is cleared on release, when tickSuit finds it
	 * no longer valid, or by forgetSuits.
	 */
	private static final Map<UUID, PowerAbility> SUIT_HELD = new ConcurrentHashMap<>();

	/** Tap-class suit abilities fire once here; held ones are driven in tickSuit. */
	public static void useSuitAbility(ServerPlayer player, PowerAbility ability) {
		IronSuit suit = IronSuit.worn(player);
		if (suit == null || !IronSuitAbilities.forSuit(suit).contains(ability)) return;
		if (SuitKit.separated(player) && !IronSuitAbilities.forPlayer(player).contains(ability)) return;
		if (MarkFiveCaseItem.folding(player)) return;
		if (IronMan.iced(player)) {
			player.displayClientMessage(Component.translatable("suit.galriria.iced"), true);
			return;
		}
		if (!ArcReactor.sufficient(player)) {
			player.displayClientMessage(Component.translatable("suit.galriria.insufficient"), true);
			return;
		}
		// These two go to the kit before the cooldown check, so this cooldown never gates them.
		if (ability == PowerAbility.SUIT_AB4 || ability == PowerAbility.SUIT_AB5) {
			SuitKit.use(player, suit, ability);
			return;
		}
		PowerData data = player.getData(GalririaAttachments.POWER.get());
		int slot = IronSuitAbilities.cooldownSlot(ability);
		if (ability.cooldownTicks() > 0 && data.getCooldown(slot) > 0) return;
		boolean fired = switch (ability) {
			case UNIBEAM -> IronMan.unibeam(player);
			case SUIT_ORDNANCE -> IronMan.ordnance(player);
			case LEX_DROP -> LexSuit.drop(player);
			case LEX_AXE -> LexSuit.axe(player);
			default -> false;
		};
		// A cooldown starts only when the ability actually fired.
		if (!fired) return;
		if (ability.cooldownTicks() > 0) {
			// suits 17 and 18 recharge the unibeam in half the standard time
			boolean unibeam = ability == PowerAbility.UNIBEAM
					&& (suit.number() == 17 || suit.number() == 18);
			// Halving truncates, for example 200 becomes 100 and 201 becomes 100.
			data.setCooldown(slot, unibeam ? ability.cooldownTicks() / 2 : ability.cooldownTicks());
			sync(player);
		}
	}

	/** Client request: open the picker for a tapped dialled suit ability. */
	public static void openSuitDial(ServerPlayer player, PowerAbility ability, int item) {
		IronSuit suit = IronSuit.worn(player);
		if (suit == null || !suit.dialled() || !IronSuitAbilities.forSuit(suit).contains(ability)) return;
		SuitDial dial = SuitDial.forAbility(ability);
		if (dial == null) return;
		int count = suit.dialOptions(dial);
		GalririaNetwork.openSuitDial(player, dial.ordinal(), IronMan.dial(player, dial), item, count);
	}

	/** Client request: pick a dialled suit option. */
	public static void setSuitDial(ServerPlayer player, int ordinal, int value) {
		SuitDial[] dials = SuitDial.values();
		// The ordinal comes from the client and is range-checked before indexing.
		if (ordinal < 0 || ordinal >= dials.length) return;
		IronSuit suit = IronSuit.worn(player);
		if (suit == null || !suit.dialled()) return;
		SuitDial dial = dials[ordinal];
		int count = suit.dialOptions(dial);
		// Wraps any client value into range, for example with 4 options -1 becomes 3 and 5 becomes
		// 1.
		int chosen = Math.floorMod(value, count);
		IronMan.setDial(player, dial, chosen);
		GalririaNetwork.syncSuitDials(player);
		player.displayClientMessage(dial == SuitDial.ORDNANCE
				? Component.translatable(suit.ordnance().get(chosen).labelKey())
				: Component.translatable(dial.optionKey(chosen)), true);
	}

	/** Client request: press/release a held suit ability. */
	public static void setSuitHeld(ServerPlayer player, PowerAbility ability, boolean pressed) {
		IronSuit suit = IronSuit.worn(player);
		// A release is accepted without a suit check, so a held ability can always be cleared.
		if (pressed && (suit == null || !IronSuitAbilities.forSuit(suit).contains(ability))) return;
		if (!pressed) {
			SUIT_HELD.remove(player.getUUID());
			return;
		}
		if (SuitKit.separated(player) && !IronSuitAbilities.forPlayer(player).contains(ability)) return;
		// Ordnance that isn't set to held fires once as a tap and is never stored.
		if (ability == PowerAbility.SUIT_ORDNANCE && !IronMan.ordnanceIsHeld(player)) {
			useSuitAbility(player, ability); // non-held ordnance fires once as a tap
			return;
		}
		// Crouching turns the Lex beam into a missile volley with its own 240-tick cooldown. It is
		// set only when missiles launch, and it never enters the held map.
		if (ability == PowerAbility.LEX_BEAM && player.isShiftKeyDown()) {
			PowerData data = player.getData(GalririaAttachments.POWER.get());
			int slot = IronSuitAbilities.cooldownSlot(ability);
			if (data.getCooldown(slot) > 0) return;
			if (LexSuit.missiles(player)) {
				data.setCooldown(slot, 240);
				sync(player);
			}
			return;
		}
		SUIT_HELD.put(player.getUUID(), ability);
	}

	/**
	 * The suit subsystems tick every time, whether or not anything is held.
	 */
	private static void tickSuit(ServerPlayer player) {
		IronMan.tick(player);
		SuitKit.tick(player);
		LexSuit.tick(player);
		PowerAbility held = SUIT_HELD.get(player.getUUID());
		if (held == null) return;
		IronSuit suit = IronSuit.worn(player);
		// A held ability is dropped once the suit is removed, no longer offers it, or is iced.
		if (suit == null || !IronSuitAbilities.forSuit(suit).contains(held) || IronMan.iced(player)) {
			SUIT_HELD.remove(player.getUUID());
			return;
		}
		switch (held) {
			case SUIT_ORDNANCE -> {
				// Held ordnance keeps firing only with two arms. Short-circuiting skips the beam
				// entirely when fewer than two arms are present.
				if (!IronMan.ordnanceIsHeld(player)
						|| !(SuitKit.arms(player) >= 2 && IronMan.repulsorBeam(player, true))) {
					SUIT_HELD.remove(player.getUUID());
				}
			}
			// The flamethrower never clears itself; only release or an invalid state stops it.
			case SUIT_FLAMETHROWER -> IronMan.flamethrower(player);
			case REPULSOR -> {
				// Crouching fires from both arms on undialled suits that have two.
				boolean both = player.isShiftKeyDown() && !suit.dialled()
						&& SuitKit.arms(player) >= 2;
				if (!IronMan.repulsorBeam(player, both)) SUIT_HELD.remove(player.getUUID());
			}
			case LEX_BEAM -> {
				if (!LexSuit.beam(player)) SUIT_HELD.remove(player.getUUID());
			}
			default -> {
			}
		}
	}

	/** Drops every player's held suit ability. */
	public static void forgetSuits() {
		SUIT_HELD.clear();
	}

	/** Client request: use one of the player's Thor abilities (tap trigger). */
	public static void useThorAbility(ServerPlayer player, PowerAbility ability) {
		PowerData data = player.getData(GalririaAttachments.POWER.get());
		boolean thor = data.getPower().orElse(null) == Power.THOR;
		boolean hammer = holdsHammer(player);
		if (!ThorAbilities.active(thor, hammer, data.getPower().isPresent(),
				ThorRecall.anythingAway(player))) return;
		if (!ThorAbilities.forState(thor, hammer, ThorRecall.anythingAway(player)).contains(ability)) return;

		int slot = ThorAbilities.cooldownSlot(ability);
		if (ability.cooldownTicks() > 0 && data.getCooldown(slot) > 0) return;

		// Abilities that yield false here (the Bifrost picker and the melee moves) set no cooldown
		// in this method.
		boolean fired = switch (ability) {
			case LIGHTNING_STRIKE -> GalririaAbilities.lightningStrike(player);
			case LIGHTNING_BEAM -> GalririaAbilities.lightningBeam(player);
			case BIFROST -> {
				Bifrost.openPicker(player);
				yield false;
			}
			case CALL_HAMMER -> {
				ThorRecall.call(player);
				yield true;
			}
			case GOD_MODE -> {
				godMode(player, data);
				yield true;
			}
			case ELECTROKINESIS, ASGARDIAN_BRAWLER, GOD_OF_THUNDER -> {
				ThorMoves.execute(player, ability);
				yield false;
			}
			default -> false;
		};

		if (fired && ability.cooldownTicks() > 0) {
			data.setCooldown(slot, ability.cooldownTicks());
			sync(player);
		}
	}

	private static void godMode(ServerPlayer player, PowerData data) {
		// Refused during a flare or its penalty, so god mode is available at most once per 600 +
		// 24000 ticks.
		if (data.getSolarFlareTicks() > 0 || data.getSolarPenaltyTicks() > 0) {
			player.displayClientMessage(Component.translatable("power.galriria.god_mode.cooldown"), true);
			return;
		}
		data.setSolarFlareTicks(GOD_MODE_TICKS);
		ServerLevel level = (ServerLevel) player.level();
		level.sendParticles(ParticleTypes.FLASH, player.getX(), player.getY() + 1.0, player.getZ(),
				1, 0.0, 0.0, 0.0, 0.0);
		level.sendParticles(ParticleTypes.ELECTRIC_SPARK, player.getX(), player.getY() + 1.0, player.getZ(),
				80, 0.8, 1.2, 0.8, 0.2);
		level.playSound(null, player.blockPosition(), SoundEvents.LIGHTNING_BOLT_THUNDER,
				SoundSource.PLAYERS, 1.0F, 1.2F);
		player.displayClientMessage(Component.translatable("power.galriria.god_mode"), true);
		sync(player);
	}

	/** Pull one weapon of the given kind to the player from wherever it is. */
	static boolean callOne(ServerPlayer player, int kind) {
		return callOne(player, kind, null);
	}

	/** Pull one weapon of the given kind, into the requested hand when known. */
	static boolean callOne(ServerPlayer player, int kind, InteractionHand into) {
		String uuid = player.getStringUUID();
		for (ServerLevel level : player.server.getAllLevels()) {
			for (ServerPlayer other : level.players()) {
				if (pullFromContainer(player, other.getInventory(), uuid, kind, into)) return true;
			}
			for (ItemEntity entity : level.getEntities(EntityTypeTest.forClass(ItemEntity.class),
					e -> e.isAlive()
							&& ThorWeapon.callable(e.getItem(), uuid)
							&& ThorRecall.kindOf(e.getItem()) == kind)) {
				// Copied before the entity is discarded so the returned stack doesn't depend on
				// the removed entity.
				ItemStack hammer = entity.getItem().copy();
				bindIfFree(player, hammer);
				giveHammer(player, hammer, into);
				entity.discard();
				flashArrival(player);
				return true;
			}
			// Only chunks already ticking are scanned here; weapons in unloaded chunks are reached
			// through the recorded sites.
			for (ChunkHolder holder : level.getChunkSource().chunkMap.getChunks()) {
				LevelChunk chunk = holder.getTickingChunk();
				if (chunk == null) continue;
				for (BlockEntity be : chunk.getBlockEntities().values()) {
					if (be instanceof Container chest
							&& pullFromContainer(player, chest, uuid, kind, into)) {
						return true;
					}
					if (kind == 2 && be instanceof StormbreakerBlockEntity sq
							&& (sq.owner().isEmpty() || sq.owner().equals(uuid))) {
						// A placed weapon holds no item stack, so one is built and the block's
						// owner copied onto it. An empty owner means unbound.
						ItemStack throne = new ItemStack(GalririaItems.STORMBREAKER.get());
						if (!sq.owner().isEmpty()) {
							throne.set(GalririaDataComponents.THOR_OWNER.get(), sq.owner());
							throne.set(GalririaDataComponents.THOR_OWNER_NAME.get(), sq.ownerName());
						} else {
							bindIfFree(player, throne);
						}
						// The block is removed before the weapon is handed over, so it exists in
						// only one place.
						level.removeBlock(be.getBlockPos(), false);
						giveHammer(player, throne, into);
						flashArrival(player);
						return true;
					}
					if (kind == 1 && be instanceof MjolnirBlockEntity ma
							&& (ma.owner().isEmpty() || ma.owner().equals(uuid))) {
						ItemStack altar = new ItemStack(GalririaItems.MJOLNIR.get());
						// A bound hammer keeps its owner; an unbound one is claimed by the caller.
						if (!ma.owner().isEmpty()) {
							altar.set(GalririaDataComponents.THOR_OWNER.get(), ma.owner());
							altar.set(GalririaDataComponents.THOR_OWNER_NAME.get(), ma.ownerName());
						} else {
							bindIfFree(player, altar);
						}
						level.removeBlock(be.getBlockPos(), false);
						giveHammer(player, altar, into);
						flashArrival(player);
						return true;
					}
				}
			}
		}
		return callFromRecordedSite(player, uuid, kind, into);
	}

	/** Recall a weapon resting at a recorded site, loading its chunk if needed. */
	private static boolean callFromRecordedSite(ServerPlayer player, String uuid,
			int kind, InteractionHand into) {
		// Sites are visited even when their chunk isn't loaded.
		for (MjolnirLocations.Site site : MjolnirLocations.all(player.server)) {
			ServerLevel level = player.server.getLevel(site.dimension());
			if (level == null) continue;
			BlockPos pos = site.pos();
			// The shift turns a block coordinate into a chunk coordinate, flooring negatives: x =
			// 37 gives 2, x = -1 gives -1.
			level.getChunk(pos.getX() >> 4, pos.getZ() >> 4);
			BlockEntity be = level.getBlockEntity(pos);
			String owner;
			String ownerName;
			boolean axe;
			if (be instanceof MjolnirBlockEntity altar) {
				owner = altar.owner();
				ownerName = altar.ownerName();
				axe = false;
			} else if (be instanceof StormbreakerBlockEntity throne) {
				owner = throne.owner();
				ownerName = throne.ownerName();
				axe = true;
			} else {
				// A site whose block entity is gone is forgotten so it isn't checked again.
				MjolnirLocations.forget(level, pos);
				continue;
			}
			// A site of the wrong kind or with another owner is skipped but kept.
			if ((axe ? 2 : 1) != kind || (!owner.isEmpty() && !owner.equals(uuid))) continue;
			ItemStack recovered = new ItemStack(axe
					? GalririaItems.STORMBREAKER.get() : GalririaItems.MJOLNIR.get());
			if (!owner.isEmpty()) {
				recovered.set(GalririaDataComponents.THOR_OWNER.get(), owner);
				recovered.set(GalririaDataComponents.THOR_OWNER_NAME.get(), ownerName);
			} else {
				bindIfFree(player, recovered);
			}
			level.removeBlock(pos, false);
			MjolnirLocations.forget(level, pos);
			giveHammer(player, recovered, into);
			flashArrival(player);
			return true;
		}
		return false;
	}

	private static boolean pullFromContainer(ServerPlayer player, Container container,
			String uuid, int kind, InteractionHand into) {
		// Takes the first matching slot only. The stack is copied before the slot is emptied.
		for (int i = 0; i < container.getContainerSize(); i++) {
			if (ThorWeapon.callable(container.getItem(i), uuid)
					&& ThorRecall.kindOf(container.getItem(i)) == kind) {
				ItemStack hammer = container.getItem(i).copy();
				container.setItem(i, ItemStack.EMPTY);
				bindIfFree(player, hammer);
				giveHammer(player, hammer, into);
				flashArrival(player);
				return true;
			}
		}
		return false;
	}

	/** Claim only an orphan; a weapon with an owner must never be silently
	 *  stolen by whoever summons it. */
	private static void bindIfFree(ServerPlayer player, ItemStack hammer) {
		// Binding also records the kind for the player so later recalls know what they own.
		if (ThorWeapon.owner(hammer).isEmpty()) {
			ThorWeapon.bind(hammer, player);
			ThorRecall.remember(player, ThorRecall.kindOf(hammer));
		}
	}

}
