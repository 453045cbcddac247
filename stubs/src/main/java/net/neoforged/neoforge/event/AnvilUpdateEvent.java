// Stand-in of the NeoForge loader API for galriria: not the loader's code, written from the mod's calls.
package net.neoforged.neoforge.event;

import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;
import org.jetbrains.annotations.Nullable;

/**
 * Posted when an anvil's inputs change. A listener that sets an output decides the result, its
 * experience cost and how many of the right-hand items it uses.
 */
public class AnvilUpdateEvent extends Event implements ICancellableEvent {

    private final ItemStack left;
    private final ItemStack right;
    @Nullable
    private final String name;
    @Nullable
    private ItemStack output;
    private long cost;
    private int materialCost;

    /**
     * Takes no player, while NeoForge's event also carries one, read through getPlayer.
     */
    public AnvilUpdateEvent(ItemStack left, ItemStack right, @Nullable String name, long cost) {
        this.left = left;
        this.right = right;
        this.name = name;
        this.cost = cost;
    }

    public ItemStack getLeft() {
        return left;
    }

    public ItemStack getRight() {
        return right;
    }

    @Nullable
    public String getName() {
        return name;
    }

    @Nullable
    public ItemStack getOutput() {
        return output;
    }

    public void setOutput(ItemStack output) {
        this.output = output;
    }

    public long getCost() {
        return cost;
    }

    public void setCost(long cost) {
        this.cost = cost;
    }

    public int getMaterialCost() {
        return materialCost;
    }

    public void setMaterialCost(int materialCost) {
        this.materialCost = materialCost;
    }
}
