package com.galriria.supesmod.block.entity;

import com.galriria.supesmod.menu.MixerMenu;
import com.galriria.supesmod.registry.GalririaBlockEntities;
import com.galriria.supesmod.registry.GalririaItems;

import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * A mixing machine. Inputs in slots 0-2; the output in slot 3. A batch cooks for a fixed span,
 * then consumes one of each ingredient and deposits the product.
 *
 * <p>Ingredients are matched by predicate, each against its own input slot.
 */
public class MixerBlockEntity extends MachineBlockEntity {

  public static final int SLOT_COUNT = 4;
  private static final int MAX_PROGRESS = 200;

  /** Input slots. */
  private static final int[] INPUTS = {0, 1, 2};
  /** The single slot products land in. */
  private static final int OUTPUT = 3;

  private int progress;

  /** Fraction of the current batch completed. */
  public float progressFraction() {
    // Progress never rests at MAX_PROGRESS because the tick resets it on reaching it, so this runs
    // from 0 up to 199/200 = 0.995.
    return progress / (float) MAX_PROGRESS;
  }

  /** One recipe: these ingredients give this product. */
  private record Recipe(List<Predicate<ItemStack>> inputs, Supplier<ItemStack> output) {}

  private static Predicate<ItemStack> is(Item item) {
    return stack -> stack.is(item);
  }

  /**
   * Built anew on each call, and matchingRecipe calls it every tick. List order settles ties: the
   * first recipe whose ingredients are all present wins, and input slots it does not use are
   * ignored. So DNA, fossil and blood vial together make pure serum.
   */
  private static List<Recipe> recipes() {
    return List.of(
        new Recipe(
            List.of(is(GalririaItems.ANALYSED_VILTRUMITE_DNA.get()), is(GalririaItems.VILTRUMITE_FOSSIL.get())),
            () -> new ItemStack(GalririaItems.PURE_VILTRUMITE_SERUM.get())),

        new Recipe(
            List.of(is(GalririaItems.ANALYSED_VILTRUMITE_DNA.get()), is(GalririaItems.HUMAN_BLOOD_VIAL.get())),
            () -> new ItemStack(GalririaItems.HYBRID_VILTRUMITE_SERUM.get())),

        new Recipe(
            List.of(
                is(GalririaItems.SUPER_SOLDIER_SERUM.get()),
                is(Items.GLOWSTONE_DUST),
                is(Items.FERMENTED_SPIDER_EYE)),
            () -> new ItemStack(GalririaItems.GAMMA_POTION.get())),

        new Recipe(
            List.of(
                is(GalririaItems.SUPER_SOLDIER_SERUM.get()),
                is(GalririaItems.BOTTLE_OF_COSMIC_ENERGY.get()),
                is(GalririaItems.GAMMA_POTION.get())),
            () -> new ItemStack(GalririaItems.ENHANCED_SUPER_SOLDIER_SERUM.get())),

        // One gamma bomb gives two matrix vials.
        new Recipe(
            List.of(is(GalririaItems.GAMMA_BOMB.get()), is(Items.REDSTONE), is(Items.LAVA_BUCKET)),
            () -> new ItemStack(GalririaItems.MATRIX_VIAL.get(), 2)));
  }

  public MixerBlockEntity(BlockPos pos, BlockState state) {
    super(GalririaBlockEntities.MIXER.get(), pos, state, SLOT_COUNT);
  }

  // ---------------------------------------------------------------------------------------------
  // The cycle
  // ---------------------------------------------------------------------------------------------

  public static void serverTick(
      Level level, BlockPos pos, BlockState state, MixerBlockEntity be) {
    Recipe match = be.matchingRecipe();

    // The product is fetched fresh for the room check. A matrix vial batch needs two free places,
    // so 63 vials in a slot that holds 64 block it and reset progress.
    if (match == null || !be.canOutput(match.output().get())) {
      // Nothing to make, or no room for the product: the batch starts over.
      if (be.progress != 0) {
        // Marked changed only when the value moves, so an idle mixer does not flag itself every
        // tick.
        be.progress = 0;
        be.setChanged();
      }
      return;
    }

    // The batch completes on the 200th qualifying tick in a row. Any tick without a match or room
    // in between starts it over from zero.
    be.progress++;
    if (be.progress >= MAX_PROGRESS) {
      be.progress = 0;
      be.consumeInputs(match);
      be.pushOutput(match.output().get());
    }
    be.setChanged();
  }

  private Recipe matchingRecipe() {
    for (Recipe recipe : recipes()) {
      if (assign(recipe) != null) return recipe;
    }
    return null;
  }

  /**
   * Matches each ingredient to a distinct input slot and returns the chosen slots, or null if any
   * ingredient finds no free slot. One stack never satisfies two ingredients.
   */
  private int[] assign(Recipe recipe) {
    // Greedy: each ingredient takes the first unused slot that passes its test. This finds a
    // pairing whenever no two of a recipe's tests accept the same stack. That holds for every
    // recipe here, since each tests for a different item.
    int[] assigned = new int[recipe.inputs().size()];
    boolean[] used = new boolean[INPUTS.length];
    for (int i = 0; i < recipe.inputs().size(); i++) {
      assigned[i] = -1;
      for (int s = 0; s < INPUTS.length; s++) {
        if (!used[s] && recipe.inputs().get(i).test(items.getStackInSlot(INPUTS[s]))) {
          used[s] = true;
          assigned[i] = INPUTS[s];
          break;
        }
      }
      if (assigned[i] < 0) return null;
    }
    return assigned;
  }

  private void consumeInputs(Recipe recipe) {
    // Runs the match again on the same inputs, which have not changed this tick. Null means
    // nothing is taken.
    int[] slots = assign(recipe);
    if (slots == null) return;
    for (int slot : slots) items.extractItem(slot, 1, false);
  }

  /** The output slot either is empty or already holds exactly this product with room to spare. */
  private boolean canOutput(ItemStack result) {
    ItemStack out = items.getStackInSlot(OUTPUT);
    if (out.isEmpty()) return true;
    // The counts are added, so a two-vial product needs room for two.
    return ItemStack.isSameItemSameComponents(out, result)
        && out.getCount() + result.getCount() <= out.getMaxStackSize();
  }

  private void pushOutput(ItemStack result) {
    ItemStack out = items.getStackInSlot(OUTPUT);
    if (out.isEmpty()) {
      // A copy, so the slot never holds the same object the caller passed in.
      items.setStackInSlot(OUTPUT, result.copy());
    } else {
      // Grows the slot's stack in place. canOutput has already checked that the sum fits.
      out.grow(result.getCount());
    }
  }

  // ---------------------------------------------------------------------------------------------
  // Persistence
  // ---------------------------------------------------------------------------------------------

  @Override
  protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
    super.saveAdditional(tag, registries);
    tag.putInt("Progress", progress);
  }

  @Override
  protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
    super.loadAdditional(tag, registries);
    // An absent key reads as 0, so a mixer saved without progress starts its batch from the
    // beginning.
    progress = tag.getInt("Progress");
  }

  // ---------------------------------------------------------------------------------------------
  // Menu
  // ---------------------------------------------------------------------------------------------

  @Override
  public Component getDisplayName() {
    return Component.translatable("block.galriria.mixer");
  }

  @Nullable
  @Override
  public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
    return new MixerMenu(containerId, playerInventory, this);
  }
}
