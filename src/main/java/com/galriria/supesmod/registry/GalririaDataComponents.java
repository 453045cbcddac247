/*
 * Declares the data component types that mod items store on their stacks, all registered through
 * one DeferredRegister in the galriria namespace. Each type pairs a save codec with a network
 * codec, so its value is written to disk with the stack and is also sent to clients. Items read
 * and write these through ItemStack get and set, using each holder's get(). register() must attach
 * the register to the mod event bus before any holder can resolve.
 */
package com.galriria.supesmod.registry;

import com.mojang.serialization.Codec;
import com.galriria.supesmod.item.InjectionContents;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Custom item data components. */
public final class GalririaDataComponents {

    private GalririaDataComponents() {
    }

    /**
     * Component ids take the "galriria" namespace, e.g. galriria:suit_alt. Renaming an id orphans data
     * already saved on stacks under the old one.
     */
    public static final DeferredRegister.DataComponents COMPONENTS =
            DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "galriria");

    /**
     * Every component here is both persistent, so saved with the stack, and network-synchronised,
     * so sent to clients. The two codecs must agree on the values they accept. For example, stowed
     * armour both saves and sends a list of any length. Its optional codecs allow
     * empty stacks in the list.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<InjectionContents>> INJECTION_CONTENTS =
            COMPONENTS.registerComponentType("injection_contents", builder -> builder
                    .persistent(InjectionContents.CODEC)
                    .networkSynchronized(InjectionContents.STREAM_CODEC));

    /** Stored arc charge. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> ARC_CHARGE =
            COMPONENTS.registerComponentType("arc_charge", builder -> builder
                    .persistent(Codec.INT)
                    .networkSynchronized(ByteBufCodecs.INT));

    /** Armour stacks stowed in this item. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<List<ItemStack>>> STOWED_ARMOUR =
            COMPONENTS.registerComponentType("stowed_armour", builder -> builder
                    .persistent(ItemStack.OPTIONAL_CODEC.listOf())
                    .networkSynchronized(ItemStack.OPTIONAL_STREAM_CODEC.apply(ByteBufCodecs.list())));

    /** Whether the suit is deployed. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Boolean>> SUIT_DEPLOYED =
            COMPONENTS.registerComponentType("suit_deployed", builder -> builder
                    .persistent(Codec.BOOL)
                    .networkSynchronized(ByteBufCodecs.BOOL));

    /** The symbiote colour id a symbiote container holds. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<String>> SYMBIOTE_COLOR =
            COMPONENTS.registerComponentType("symbiote_color", builder -> builder
                    .persistent(Codec.STRING)
                    .networkSynchronized(ByteBufCodecs.STRING_UTF8));

    /**
     * A boolean flag, saved and sent like SUIT_DEPLOYED. A stack that never had it set has no
     * value at all, and ItemStack.get returns null in that case rather than false.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Boolean>> SYMBIOTE_ARACHNID =
            COMPONENTS.registerComponentType("symbiote_arachnid", builder -> builder
                    .persistent(Codec.BOOL)
                    .networkSynchronized(ByteBufCodecs.BOOL));

    /** The lantern colour id of a ring or power battery. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<String>> LANTERN_COLOR =
            COMPONENTS.registerComponentType("lantern_color", builder -> builder
                    .persistent(Codec.STRING)
                    .networkSynchronized(ByteBufCodecs.STRING_UTF8));

    /** Which alternate treatment a suit piece wears. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<String>> SUIT_ALT =
            COMPONENTS.registerComponentType("suit_alt", builder -> builder
                    .persistent(Codec.STRING)
                    .networkSynchronized(ByteBufCodecs.STRING_UTF8));

    /**
     * THOR_OWNER and THOR_OWNER_NAME are separate components. Setting or removing one leaves the
     * other as it was, and the codecs do nothing to tie them together.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<String>> THOR_OWNER =
            COMPONENTS.registerComponentType("thor_owner", builder -> builder
                    .persistent(Codec.STRING)
                    .networkSynchronized(ByteBufCodecs.STRING_UTF8));

    /**
     * Sent with STRING_UTF8, which caps a string at 32767 characters on the wire, while
     * Codec.STRING saves a string of any length.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<String>> THOR_OWNER_NAME =
            COMPONENTS.registerComponentType("thor_owner_name", builder -> builder
                    .persistent(Codec.STRING)
                    .networkSynchronized(ByteBufCodecs.STRING_UTF8));

    /** Who owns a suit. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<String>> SUIT_OWNER =
            COMPONENTS.registerComponentType("suit_owner", builder -> builder
                    .persistent(Codec.STRING)
                    .networkSynchronized(ByteBufCodecs.STRING_UTF8));

    /**
     * Like the Thor pair, this is a separate component from SUIT_OWNER, and each is written on its
     * own.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<String>> SUIT_OWNER_NAME =
            COMPONENTS.registerComponentType("suit_owner_name", builder -> builder
                    .persistent(Codec.STRING)
                    .networkSynchronized(ByteBufCodecs.STRING_UTF8));

    /**
     * A plain string. Neither codec checks its format, so any value written is saved and sent
     * exactly as given.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<String>> BRACELET_LINK =
            COMPONENTS.registerComponentType("bracelet_link", builder -> builder
                    .persistent(Codec.STRING)
                    .networkSynchronized(ByteBufCodecs.STRING_UTF8));

    /** Who signed a contract. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<String>> CONTRACT_OWNER =
            COMPONENTS.registerComponentType("contract_owner", builder -> builder
                    .persistent(Codec.STRING)
                    .networkSynchronized(ByteBufCodecs.STRING_UTF8));

    /**
     * Paired with CONTRACT_OWNER only by use, as a separate string component that is saved and
     * synced on its own.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<String>> CONTRACT_OWNER_NAME =
            COMPONENTS.registerComponentType("contract_owner_name", builder -> builder
                    .persistent(Codec.STRING)
                    .networkSynchronized(ByteBufCodecs.STRING_UTF8));

    /** The stones set in a gauntlet. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> GAUNTLET_STONES =
            COMPONENTS.registerComponentType("gauntlet_stones", builder -> builder
                    .persistent(Codec.INT)
                    .networkSynchronized(ByteBufCodecs.VAR_INT));

    /**
     * Declared as a Supplier rather than a DeferredHolder, so callers can only call get() on it
     * and cannot read its registry key as they can for the other fields. It is registered the same
     * way as the rest.
     */
    public static final Supplier<DataComponentType<Boolean>> SWORD_AWAKENED =
            COMPONENTS.registerComponentType("sword_awakened",
                    b -> b.persistent(Codec.BOOL).networkSynchronized(ByteBufCodecs.BOOL));

    /**
     * An integer sent as a fixed four-byte INT, whereas GAUNTLET_STONES uses VAR_INT. Both are
     * saved with Codec.INT, so changing only the network codec leaves saved stacks readable.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> WEB_WINGS =
            COMPONENTS.registerComponentType("web_wings", builder -> builder
                    .persistent(Codec.INT)
                    .networkSynchronized(ByteBufCodecs.INT));

    /**
     * A long saved with Codec.LONG and sent as VAR_LONG, which uses fewer bytes for small
     * non-negative values and up to ten bytes for negative ones.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Long>> SUIT_FOLDING =
            COMPONENTS.registerComponentType("suit_folding", builder -> builder
                    .persistent(Codec.LONG)
                    .networkSynchronized(ByteBufCodecs.VAR_LONG));

    /**
     * Call this once with the mod event bus. Until the registry event has run, get() on any holder
     * above fails because the holder is still unbound.
     */
    public static void register(IEventBus modEventBus) {
        COMPONENTS.register(modEventBus);
    }
}
