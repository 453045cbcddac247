// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.FurnaceMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.FurnaceBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A furnace: what cooks in slot 0, the fuel in slot 1, the result in slot 2. While lit it burns
 * down its fuel, and while a smelting recipe's result fits, it cooks the input for the recipe's
 * cooking time; an unlit furnace lights on the next fuel when it has something to cook. Its menu
 * data: the burn time left, the fuel's whole burn time, the cooking progress and the cooking time.
 */
public class FurnaceBlockEntity extends RandomizableContainerBlockEntity implements MenuProvider {
    private int litTime;
    private int litDuration;
    private int cookingProgress;
    private int cookingTotalTime;
    private final ContainerData dataAccess = new ContainerData() {
        @Override
        public int get(int index) {
            return switch (index) {
                case 0 -> litTime;
                case 1 -> litDuration;
                case 2 -> cookingProgress;
                // Any index other than 0 to 2 gives the total cooking time here, where the game
                // gives 0 for indices past 3 and ignores sets to them.
                default -> cookingTotalTime;
            };
        }

        @Override
        public void set(int index, int value) {
            switch (index) {
                case 0 -> litTime = value;
                case 1 -> litDuration = value;
                case 2 -> cookingProgress = value;
                default -> cookingTotalTime = value;
            }
        }

        @Override
        public int getCount() {
            return 4;
        }
    };

    /**
     * No per-side slot rules or per-slot item checks for hoppers here; the game's furnace is a
     * worldly container that only takes fuel into slot 1.
     */
    public FurnaceBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.FURNACE, pos, state, 3);
    }

    private boolean isLit() {
        return litTime > 0;
    }

    public static void serverTick(ServerLevel level, BlockPos pos, BlockState state, FurnaceBlockEntity furnace) {
        boolean wasLit = furnace.isLit();
        boolean changed = false;
        if (furnace.isLit()) furnace.litTime--;
        ItemStack fuel = furnace.getItem(1);
        ItemStack input = furnace.getItem(0);
        if (furnace.isLit() || !fuel.isEmpty() && !input.isEmpty()) {
            RecipeHolder<SmeltingRecipe> recipe = input.isEmpty() ? null
                    : level.getRecipeManager().getRecipeFor(RecipeType.SMELTING, new SingleRecipeInput(input), level).orElse(null);
            if (!furnace.isLit() && furnace.canBurn(recipe)) {
                furnace.litTime = fuel.getBurnTime(RecipeType.SMELTING);
                furnace.litDuration = furnace.litTime;
                if (furnace.isLit()) {
                    changed = true;
                    ItemStack remainder = fuel.getCraftingRemainingItem();
                    fuel.shrink(1);
                    if (fuel.isEmpty()) furnace.setItem(1, remainder);
                }
            }
            if (furnace.isLit() && furnace.canBurn(recipe)) {
                if (++furnace.cookingProgress >= furnace.cookingTotalTime) {
                    furnace.cookingProgress = 0;
                    furnace.cookingTotalTime = recipe.value().getCookingTime();
                    furnace.burn(recipe);
                    changed = true;
                }
            } else {
                furnace.cookingProgress = 0;
            }
        } else if (furnace.cookingProgress > 0) {
            furnace.cookingProgress = Math.max(furnace.cookingProgress - 2, 0);
        }
        if (wasLit != furnace.isLit()) {
            changed = true;
            level.setBlock(pos, state.setValue(FurnaceBlock.LIT, furnace.isLit()), Block.UPDATE_ALL);
        }
        if (changed) furnace.setChanged();
    }

    /** A recipe's result fits in the result slot. */
    private boolean canBurn(RecipeHolder<SmeltingRecipe> recipe) {
        if (recipe == null) return false;
        ItemStack result = recipe.value().getResultItem(level.registryAccess());
        if (result.isEmpty()) return false;
        ItemStack out = getItem(2);
        if (out.isEmpty()) return true;
        return ItemStack.isSameItemSameComponents(out, result) && out.getCount() + result.getCount() <= out.getMaxStackSize();
    }

    /**
     * The input only shrinks by one here; the game's furnace also fills an empty bucket in the
     * fuel slot when it dries a wet sponge.
     */
    private void burn(RecipeHolder<SmeltingRecipe> recipe) {
        ItemStack result = recipe.value().assemble(new SingleRecipeInput(getItem(0)), level.registryAccess());
        ItemStack out = getItem(2);
        if (out.isEmpty()) setItem(2, result);
        else out.grow(result.getCount());
        getItem(0).shrink(1);
    }

    /** A new kind of input starts cooking from the beginning. */
    @Override
    public void setItem(int slot, ItemStack stack) {
        boolean same = slot == 0 && ItemStack.isSameItemSameComponents(getItem(0), stack);
        super.setItem(slot, stack);
        if (slot == 0 && !same && level instanceof ServerLevel server) {
            cookingTotalTime = server.getRecipeManager().getRecipeFor(RecipeType.SMELTING, new SingleRecipeInput(stack), level)
                    .map(r -> r.value().getCookingTime()).orElse(200);
            cookingProgress = 0;
            setChanged();
        }
    }

    @Override
    public Component getDisplayName() {
        // No custom name is kept; the game's furnace shows its custom name when it has one.
        return Component.translatable("container.furnace");
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return new FurnaceMenu(containerId, inventory, this, dataAccess);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        litTime = tag.getInt("BurnTime");
        cookingProgress = tag.getInt("CookTime");
        cookingTotalTime = tag.getInt("CookTimeTotal");
        litDuration = litTime;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        // Records and saves no recipes used, so smelting keeps no experience for the player,
        // unlike the game's furnace.
        super.saveAdditional(tag, registries);
        tag.putInt("BurnTime", litTime);
        tag.putInt("CookTime", cookingProgress);
        tag.putInt("CookTimeTotal", cookingTotalTime);
    }
}
