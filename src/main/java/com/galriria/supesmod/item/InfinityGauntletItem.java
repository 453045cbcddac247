/*
 * Keeps track of which of six stones sit in a gauntlet, as an int bitmask stored in a data
 * component on the stack. Each Socket's bit is 1 shifted left by its ordinal. stones reads the
 * mask, has and complete test it, and socket sets a bit. unsocket clears a bit on the gauntlet the
 * player wears and hands that stone item back. The foil glint and the tooltip are both worked out
 * from the same mask.
 */
package com.galriria.supesmod.item;

import com.galriria.supesmod.compat.CuriosCompat;
import com.galriria.supesmod.registry.GalririaDataComponents;
import com.galriria.supesmod.registry.GalririaItems;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * The Infinity Gauntlet.
 *
 * <p>One Gauntlet item with a per-stone socket bitmask in
 * {@link GalririaDataComponents#GAUNTLET_STONES}: stones can be added later, and
 * each {@link Socket} can be detached again.
 */
public class InfinityGauntletItem extends Item {

    public enum Socket {
        SPACE, MIND, REALITY, POWER, TIME, SOUL;

        /**
         * SPACE is 1, MIND 2, REALITY 4, POWER 8, TIME 16 and SOUL 32, so reordering the constants
         * changes what every stored mask means.
         */
        public int bit() { return 1 << ordinal(); }

        public Item stone() {
            return switch (this) {
                case SPACE -> GalririaItems.SPACE_STONE.get();
                case MIND -> GalririaItems.MIND_STONE.get();
                case REALITY -> GalririaItems.REALITY_STONE.get();
                case POWER -> GalririaItems.POWER_STONE.get();
                case TIME -> GalririaItems.TIME_STONE.get();
                case SOUL -> GalririaItems.SOUL_STONE.get();
            };
        }

        /**
         * This is a linear search by item identity, and it returns null for any item that is not
         * one of the six stones.
         */
        public static Socket of(Item item) {
            for (Socket s : values()) {
                if (s.stone() == item) return s;
            }
            return null;
        }

        /**
         * For example, REALITY gives "item.galriria.reality_stone", which the tooltip and the
         * unsocket message both use.
         */
        public String key() {
            return "item.galriria." + name().toLowerCase(Locale.ROOT) + "_stone";
        }
    }

    /**
     * These are the six low bits (63), one per Socket. complete tests for equality with this
     * value, so a mask with any extra bit set would not count as complete.
     */
    public static final int ALL = 0b111111;

    public InfinityGauntletItem(Properties properties) {
        super(properties);
    }

    /**
     * A stack without the component reads as 0, meaning no stones.
     */
    public static int stones(ItemStack stack) {
        return stack.getOrDefault(GalririaDataComponents.GAUNTLET_STONES.get(), 0);
    }

    public static boolean has(ItemStack stack, Socket socket) {
        return (stones(stack) & socket.bit()) != 0;
    }

    public static boolean complete(ItemStack stack) {
        return stones(stack) == ALL;
    }

    /**
     * Returns false and leaves the stack untouched if the stone is already in. Otherwise mask
     * 0b000101 with TIME (16) becomes 0b010101 and the call returns true.
     */
    public static boolean socket(ItemStack stack, Socket socket) {
        int mask = stones(stack);
        if ((mask & socket.bit()) != 0) return false;
        stack.set(GalririaDataComponents.GAUNTLET_STONES.get(), mask | socket.bit());
        return true;
    }

    /** The Gauntlet a living entity wears, in its Curios slot or off hand. */
    public static ItemStack worn(LivingEntity entity) {
        // The Curios slot wins; otherwise the off hand is checked.
        ItemStack curio = CuriosCompat.inSlot(entity, "gauntlet");
        if (curio.getItem() instanceof InfinityGauntletItem) return curio;
        ItemStack off = entity.getOffhandItem();
        if (off.getItem() instanceof InfinityGauntletItem) return off;
        return ItemStack.EMPTY;
    }

    /** Detaches one stone into the inventory, dropping it if the inventory is full. */
    public static void unsocket(ServerPlayer player, String socketName) {
        Socket socket;
        try {
            // The name must match a constant exactly, so "TIME" works, but "time" or any unknown
            // name returns with nothing changed.
            socket = Socket.valueOf(socketName);
        } catch (IllegalArgumentException e) {
            return;
        }
        ItemStack glove = worn(player);
        if (glove.isEmpty() || !has(glove, socket)) return;

        // The bit is cleared on the stack returned by worn, so the worn gauntlet itself loses the
        // stone.
        glove.set(GalririaDataComponents.GAUNTLET_STONES.get(), stones(glove) & ~socket.bit());
        ItemStack stone = new ItemStack(socket.stone());
        // If the inventory cannot take the stone, it is dropped at the player instead.
        if (!player.getInventory().add(stone)) {
            player.drop(stone, false);
        }
        player.level().playSound(null, player.blockPosition(),
                SoundEvents.AMETHYST_BLOCK_BREAK, SoundSource.PLAYERS, 1f, 1.3f);
        // The true flag shows the message on the action bar rather than in chat.
        player.displayClientMessage(Component.translatable(
                "item.galriria.infinity_gauntlet.taken",
                Component.translatable(socket.key())), true);
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        return complete(stack);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context,
            List<Component> tooltip, TooltipFlag flag) {
        int mask = stones(stack);
        // An empty gauntlet gets this single line and none of the per-stone lines.
        if (mask == 0) {
            tooltip.add(Component.translatable("item.galriria.infinity_gauntlet.empty")
                    .withStyle(ChatFormatting.DARK_GRAY));
            return;
        }
        // Each of the six sockets gets a line in enum order: white with a filled dot if present,
        // dark grey with a hollow dot if missing.
        for (Socket socket : Socket.values()) {
            boolean in = (mask & socket.bit()) != 0;
            tooltip.add(Component.translatable(socket.key())
                    .withStyle(in ? ChatFormatting.WHITE : ChatFormatting.DARK_GRAY)
                    .append(Component.literal(in ? " ●" : " ○")));
        }
        if (mask == ALL) {
            tooltip.add(Component.translatable("item.galriria.infinity_gauntlet.complete")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
    }
}
