/*
 * Describes the hero suits that can be printed: each entry pairs a suit with the items it costs
 * and the armour pieces it yields. ALL is built once from the need, armourSet, bodySet and costs
 * helpers, and its list order is the index that byIndex resolves. A caller checks affordable,
 * calls charge to remove the cost from a player's inventory, then hands out pieces(). Charge
 * re-runs the affordability check itself, so nothing is taken from an inventory that falls short.
 */
package com.galriria.supesmod.block.entity;

import com.galriria.supesmod.item.HeroSuit;
import com.galriria.supesmod.registry.GalririaItems;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public record CradlePrint(
		/** The printed suit. */
		HeroSuit suit,
		/** The charged cost; built through {@link #need}. */
		List<Need> needs,
		/** The suit pieces, ordered head-to-toe. */
		List<Supplier<? extends Item>> pieceItems) {

	/** {@code count} of {@code item}. */
	public record Need(Supplier<Item> item, int count) {}

	private static Need need(Supplier<Item> item, int count) {
		return new Need(item, count);
	}

	/** The helmet/chest/legs/boots armour set. */
	private static List<Need> armourSet(Item helmet, Item chest, Item legs, Item boots) {
		// Each armour piece costs exactly one item. The lambdas capture the given Item so that
		// these needs hold a supplier like the extra needs passed to costs.
		return List.of(need(() -> helmet, 1), need(() -> chest, 1),
				need(() -> legs, 1), need(() -> boots, 1));
	}

	/** Chest/legs/boots only, no helmet. */
	private static List<Need> bodySet(Item chest, Item legs, Item boots) {
		return List.of(need(() -> chest, 1), need(() -> legs, 1), need(() -> boots, 1));
	}

	/**
	 * Returns an unmodifiable list with the armour needs first, then the extra needs in argument
	 * order. For SUPERMAN that is three netherite pieces followed by 6 blue, 5 red and 1 yellow
	 * wool, six needs in all.
	 */
	private static List<Need> costs(List<Need> armour, Need... rest) {
		var all = new ArrayList<>(armour);
		all.addAll(List.of(rest));
		return List.copyOf(all);
	}

	/** The printables, in selector order. */
	public static final List<CradlePrint> ALL = List.of(
			new CradlePrint(HeroSuit.CAPTAIN_AMERICA,
					costs(armourSet(Items.DIAMOND_HELMET, Items.DIAMOND_CHESTPLATE,
							Items.DIAMOND_LEGGINGS, Items.DIAMOND_BOOTS),
							need(() -> Items.BLUE_WOOL, 6), need(() -> Items.RED_WOOL, 3),
							need(() -> Items.WHITE_WOOL, 1), need(() -> Items.LEATHER, 2)),
					List.of(GalririaItems.CAPTAIN_AMERICA_HELMET, GalririaItems.CAPTAIN_AMERICA_CHESTPLATE,
							GalririaItems.CAPTAIN_AMERICA_LEGGINGS, GalririaItems.CAPTAIN_AMERICA_BOOTS)),
			new CradlePrint(HeroSuit.SPIDER_MAN,
					costs(armourSet(Items.IRON_HELMET, Items.IRON_CHESTPLATE,
							Items.IRON_LEGGINGS, Items.IRON_BOOTS),
							need(() -> Items.RED_WOOL, 6), need(() -> Items.BLUE_WOOL, 3),
							need(() -> Items.BLACK_WOOL, 1), need(() -> Items.STRING, 4)),
					List.of(GalririaItems.SPIDER_MAN_HELMET, GalririaItems.SPIDER_MAN_CHESTPLATE,
							GalririaItems.SPIDER_MAN_LEGGINGS, GalririaItems.SPIDER_MAN_BOOTS)),
			new CradlePrint(HeroSuit.SUPERMAN,
					costs(bodySet(Items.NETHERITE_CHESTPLATE, Items.NETHERITE_LEGGINGS,
							Items.NETHERITE_BOOTS),
							need(() -> Items.BLUE_WOOL, 6), need(() -> Items.RED_WOOL, 5),
							need(() -> Items.YELLOW_WOOL, 1)),
					List.of(GalririaItems.SUPERMAN_HELMET, GalririaItems.SUPERMAN_CHESTPLATE,
							GalririaItems.SUPERMAN_LEGGINGS, GalririaItems.SUPERMAN_BOOTS)),
			new CradlePrint(HeroSuit.SUPERGIRL,
					costs(bodySet(Items.DIAMOND_CHESTPLATE, Items.DIAMOND_LEGGINGS,
							Items.DIAMOND_BOOTS),
							need(() -> Items.BLUE_WOOL, 5), need(() -> Items.RED_WOOL, 5),
							need(() -> Items.YELLOW_WOOL, 1)),
					List.of(GalririaItems.SUPERGIRL_HELMET, GalririaItems.SUPERGIRL_CHESTPLATE,
							GalririaItems.SUPERGIRL_LEGGINGS, GalririaItems.SUPERGIRL_BOOTS)),
			new CradlePrint(HeroSuit.FANTASTIC_FOUR,
					costs(bodySet(Items.IRON_CHESTPLATE, Items.IRON_LEGGINGS,
							Items.IRON_BOOTS),
							need(() -> Items.BLUE_WOOL, 6), need(() -> Items.BLACK_WOOL, 2),
							need(() -> Items.WHITE_WOOL, 1), need(() -> Items.SLIME_BALL, 4)),
					List.of(GalririaItems.FANTASTIC_FOUR_HELMET, GalririaItems.FANTASTIC_FOUR_CHESTPLATE,
							GalririaItems.FANTASTIC_FOUR_LEGGINGS, GalririaItems.FANTASTIC_FOUR_BOOTS)),
			new CradlePrint(HeroSuit.INVINCIBLE,
					costs(armourSet(Items.DIAMOND_HELMET, Items.DIAMOND_CHESTPLATE,
							Items.DIAMOND_LEGGINGS, Items.DIAMOND_BOOTS),
							need(() -> Items.YELLOW_WOOL, 5), need(() -> Items.BLUE_WOOL, 4),
							need(() -> Items.BLACK_WOOL, 2)),
					List.of(GalririaItems.INVINCIBLE_HELMET, GalririaItems.INVINCIBLE_CHESTPLATE,
							GalririaItems.INVINCIBLE_LEGGINGS, GalririaItems.INVINCIBLE_BOOTS)),
			new CradlePrint(HeroSuit.WOLVERINE,
					costs(armourSet(Items.IRON_HELMET, Items.IRON_CHESTPLATE,
							Items.IRON_LEGGINGS, Items.IRON_BOOTS),
							need(() -> Items.YELLOW_WOOL, 5), need(() -> Items.BLUE_WOOL, 3),
							need(() -> Items.BLACK_WOOL, 2), need(() -> Items.LEATHER, 4)),
					List.of(GalririaItems.WOLVERINE_HELMET, GalririaItems.WOLVERINE_CHESTPLATE,
							GalririaItems.WOLVERINE_LEGGINGS, GalririaItems.WOLVERINE_BOOTS)),
			new CradlePrint(HeroSuit.BATMAN,
					costs(armourSet(Items.DIAMOND_HELMET, Items.DIAMOND_CHESTPLATE,
							Items.DIAMOND_LEGGINGS, Items.DIAMOND_BOOTS),
							need(() -> Items.BLACK_WOOL, 6), need(() -> Items.GRAY_WOOL, 3),
							need(() -> Items.YELLOW_WOOL, 1), need(() -> Items.PHANTOM_MEMBRANE, 2)),
					List.of(GalririaItems.BATMAN_HELMET, GalririaItems.BATMAN_CHESTPLATE,
							GalririaItems.BATMAN_LEGGINGS, GalririaItems.BATMAN_BOOTS)));

	/** {@code null} for an out-of-range index. */
	public static CradlePrint byIndex(int index) {
		// ALL has eight entries, so valid indices are 0 to 7. An index of -1 or 8 gives null
		// rather than an exception.
		return index < 0 || index >= ALL.size() ? null : ALL.get(index);
	}

	/** Fresh stacks of the pieces to print; suits without a helmet
	 * ({@code suit.helmet() == false}) skip their helmet piece. */
	public List<ItemStack> pieces() {
		// When suit.helmet() is true, every piece passes the filter. Otherwise any piece whose
		// item is an ArmorItem of type HELMET is dropped, so a four-piece list yields three
		// stacks. Each stack is newly made with a count of 1.
		return pieceItems.stream()
				.filter(s -> suit.helmet() || !(s.get() instanceof ArmorItem a
						&& a.getType() == ArmorItem.Type.HELMET))
				.map(s -> new ItemStack(s.get()))
				.toList();
	}

	/** The icon: the chest piece, present on every suit. */
	public ItemStack icon() {
		// Index 1 is the second entry of pieceItems, so every entry in ALL must list at least two
		// pieces.
		return new ItemStack(pieceItems.get(1).get());
	}

	/** Total of {@code item} in {@code inventory} (every matching stack summed). */
	public static int held(Inventory inventory, Item item) {
		// Counts across every slot the Inventory reports, so stacks split over several slots add
		// up. For example, 4 and 5 blue wool give 9.
		int total = 0;
		for (int i = 0; i < inventory.getContainerSize(); i++) {
			ItemStack stack = inventory.getItem(i);
			if (stack.is(item)) {
				total += stack.getCount();
			}
		}
		return total;
	}

	/** Every need met by what's carried. */
	public boolean affordable(Inventory inventory) {
		// Each need is compared with the full held total for its item. The first shortfall returns
		// false without checking the rest.
		for (Need n : needs) {
			if (held(inventory, n.item().get()) < n.count()) {
				return false;
			}
		}
		return true;
	}

	/** Drain the cost from {@code inventory}; no-op (false) when short on anything. */
	public boolean charge(Inventory inventory) {
		if (!affordable(inventory)) {
			return false;
		}
		// Walks the slots in index order and takes from each matching stack until the need is
		// filled. For 6 blue wool held as stacks of 4 and 5, it takes all 4 from the first and 2
		// from the second, leaving 3. Later needs see the stacks as already shrunk.
		for (Need n : needs) {
			int left = n.count();
			for (int i = 0; i < inventory.getContainerSize() && left > 0; i++) {
				ItemStack stack = inventory.getItem(i);
				if (stack.is(n.item().get())) {
					int take = Math.min(left, stack.getCount());
					stack.shrink(take);
					left -= take;
				}
			}
		}
		// Marks the inventory changed once, after all needs have been taken.
		inventory.setChanged();
		return true;
	}
}
