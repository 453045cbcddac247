// Stand-in of the Curios API for galriria: not Curios' code, written from the mod's calls.
package top.theillusivec4.curios.api;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.function.Predicate;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.items.ItemStackHandler;
import standin.Loopback;
import top.theillusivec4.curios.api.event.CurioCanUnequipEvent;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

/**
 * Curios: extra equipment slots by identifier. The host declares the slot types and which entity
 * types have which slots (from the Curios data); a living entity of such a type gets its own
 * slots, in slot order, the first time it is looked up. Other entities have no curio inventory.
 */
public final class CuriosApi {

    private CuriosApi() {}

    private record SlotType(int size, int order, List<ResourceLocation> validators) {}

    private static final Map<String, SlotType> SLOT_TYPES = new HashMap<>();
    private static final Map<EntityType<?>, List<String>> ENTITY_SLOTS = new HashMap<>();
    private static final Map<LivingEntity, ICuriosItemHandler> INVENTORIES = new WeakHashMap<>();
    /**
     * Only the curios:tag predicate from the static block below is registered here, while Curios
     * itself also registers predicates such as curios:all and curios:none, so a slot whose data
     * names those takes nothing in this stub.
     */
    private static final Map<ResourceLocation, Predicate<SlotResult>> PREDICATES = new LinkedHashMap<>();

    static {
        // Curios' own rule: a slot takes the items of the item tag curios:<slot identifier>.
        registerCurioPredicate(ResourceLocation.fromNamespaceAndPath("curios", "tag"), result -> result.stack().is(
                TagKey.create(Registries.ITEM, ResourceLocation.fromNamespaceAndPath("curios", result.slotContext().identifier()))));
    }

    /**
     * For the host: a slot type, how many stacks it holds, where it sorts among the others, and
     * the ids of the predicates that decide which stacks it takes.
     */
    public static void registerSlotType(String identifier, int size, int order, List<ResourceLocation> validators) {
        SLOT_TYPES.put(identifier, new SlotType(size, order, List.copyOf(validators)));
    }

    /** For the host: the slots an entity type has (added to those already given); unknown ids are skipped. */
    public static void setEntitySlots(EntityType<?> type, List<String> identifiers) {
        List<String> slots = ENTITY_SLOTS.computeIfAbsent(type, t -> new ArrayList<>());
        for (String id : identifiers) {
            if (SLOT_TYPES.containsKey(id) && !slots.contains(id)) slots.add(id);
        }
        slots.sort(Comparator.comparingInt((String id) -> SLOT_TYPES.get(id).order()).thenComparing(id -> id));
    }

    public static Optional<ICuriosItemHandler> getCuriosInventory(LivingEntity entity) {
        // The client's player sees the server player's slots, as Curios' sync packets show them.
        if (entity == Loopback.clientPlayer.get() && Loopback.serverPlayer.get() != null) entity = Loopback.serverPlayer.get();
        List<String> slots = ENTITY_SLOTS.get(entity.getType());
        if (slots == null) return Optional.empty();
        return Optional.of(INVENTORIES.computeIfAbsent(entity, e -> new Inventory(e, slots)));
    }

    /**
     * For the host: the entity takes the stack out of one of its curio slots, as from Curios'
     * screen. CurioCanUnequipEvent is asked first; FALSE keeps the stack where it is. Gives what
     * was taken (nothing when it stayed or the slot was empty).
     */
    public static ItemStack unequip(LivingEntity entity, String identifier, int index) {
        Optional<ICurioStacksHandler> handler = getCuriosInventory(entity).flatMap(i -> i.getStacksHandler(identifier));
        if (handler.isEmpty()) return ItemStack.EMPTY;
        IDynamicStackHandler stacks = handler.get().getStacks();
        ItemStack stack = stacks.getStackInSlot(index);
        if (stack.isEmpty()) return ItemStack.EMPTY;
        CurioCanUnequipEvent event = new CurioCanUnequipEvent(stack, new SlotContext(identifier, entity, index));
        NeoForge.EVENT_BUS.post(event);
        if (event.getUnequipResult() == TriState.FALSE) return ItemStack.EMPTY;
        stacks.setStackInSlot(index, ItemStack.EMPTY);
        return stack;
    }

    /**
     * For the host: the entity puts the stack into one of its empty curio slots, as on Curios'
     * screen, if one of the predicates the slot's data names takes it. False leaves the slot as it was.
     */
    public static boolean equip(LivingEntity entity, String identifier, int index, ItemStack stack) {
        Optional<ICurioStacksHandler> handler = getCuriosInventory(entity).flatMap(i -> i.getStacksHandler(identifier));
        if (handler.isEmpty() || !handler.get().getStacks().getStackInSlot(index).isEmpty()) return false;
        SlotResult result = new SlotResult(new SlotContext(identifier, entity, index), stack);
        for (ResourceLocation id : SLOT_TYPES.get(identifier).validators()) {
            if (getCurioPredicate(id).map(p -> p.test(result)).orElse(false)) {
                handler.get().getStacks().setStackInSlot(index, stack);
                return true;
            }
        }
        return false;
    }

    public static void registerCurioPredicate(ResourceLocation id, Predicate<SlotResult> predicate) {
        PREDICATES.put(id, predicate);
    }

    /** The predicate registered under that id, for slots whose data names it. */
    public static Optional<Predicate<SlotResult>> getCurioPredicate(ResourceLocation id) {
        return Optional.ofNullable(PREDICATES.get(id));
    }

    /** One living entity's curio slots: a handler of stacks per declared identifier. */
    private static final class Inventory implements ICuriosItemHandler {

        private static final class Stacks extends ItemStackHandler
                implements IDynamicStackHandler, ICurioStacksHandler {
            Stacks(int size) {
                super(size);
            }

            @Override
            public IDynamicStackHandler getStacks() {
                return this;
            }
        }

        private final LivingEntity entity;
        private final Map<String, Stacks> slots = new LinkedHashMap<>();

        Inventory(LivingEntity entity, List<String> identifiers) {
            this.entity = entity;
            for (String id : identifiers) slots.put(id, new Stacks(SLOT_TYPES.get(id).size()));
        }

        @Override
        public Optional<ICurioStacksHandler> getStacksHandler(String identifier) {
            return Optional.ofNullable(slots.get(identifier));
        }

        @Override
        public Optional<SlotResult> findFirstCurio(Predicate<ItemStack> filter) {
            for (Map.Entry<String, Stacks> e : slots.entrySet()) {
                Stacks stacks = e.getValue();
                for (int i = 0; i < stacks.getSlots(); i++) {
                    ItemStack stack = stacks.getStackInSlot(i);
                    if (!stack.isEmpty() && filter.test(stack)) {
                        return Optional.of(new SlotResult(new SlotContext(e.getKey(), entity, i), stack));
                    }
                }
            }
            return Optional.empty();
        }
    }
}
