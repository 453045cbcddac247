package com.galriria.supesmod.power;

import com.galriria.supesmod.compat.CuriosCompat;
import com.galriria.supesmod.entity.SuitDroneEntity;
import com.galriria.supesmod.item.IronSuit;
import com.galriria.supesmod.item.IronSuitItem;
import com.galriria.supesmod.registry.GalririaEntities;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The earpiece and bracelet gadgets: calling suits out of your inventory, your
 * ender chest, containers and drones, sentries, the house party, the Mark 7 pod,
 * the rescue, and piloting an ejected suit by remote.
 */
public final class Legion {
    /**
     * Radius in chunks of the sweep when calling. scan() uses the same value to tell which
     * remembered sites that sweep already covered, so both must stay equal. A radius of 10 means
     * 21 × 21 = 441 chunk lookups.
     */
    private static final int REACH_CHUNKS = 10;

    private Legion() {}

    /** The gadgets, with their translation keys and icons. */
    public enum Gadget {
        // earpiece gadgets
        CALL_SUIT("call_suit", "gadget_call"),
        SENTRY_MODE("sentry_mode", "suit_shield"),
        HOUSE_PARTY("house_party", "gadget_party"),
        CALL_MARK_7("call_mark_7", "gadget_call"),
        RECALL_SUIT("recall_suit", "suit_grab"),
        DETONATE("detonate", "suit_missile");

        /**
         * act() looks gadgets up by ordinal, so reordering or inserting constants changes which
         * gadget each number runs.
         */
        private final String id;
        private final String icon;

        Gadget(String id, String icon) {
            this.id = id;
            this.icon = icon;
        }

        /**
         * For example, CALL_SUIT gives "gadget.galriria.call_suit".
         */
        public String nameKey() {
            return "gadget.galriria." + id;
        }

        /** Texture of this gadget's icon. */
        public String iconPath() {
            // CALL_SUIT and CALL_MARK_7 share the same icon.
            return "textures/gui/ability/" + icon + ".png";
        }
    }

    public static boolean earpiece(LivingEntity entity) {
        // Only the curio slot named "glasses" is checked.
        return CuriosCompat.inSlot(entity, "glasses").getItem() instanceof com.galriria.supesmod.item.EarpieceItem;
    }

    /** The linked bracelet (empty stack if missing or unlinked). */
    public static net.minecraft.world.item.ItemStack bracelet(LivingEntity entity) {
        // Counts only a BraceletItem in the bracelet slot that carries a link.
        net.minecraft.world.item.ItemStack s = CuriosCompat.inSlot(entity, "bracelet");
        return s.getItem() instanceof com.galriria.supesmod.item.BraceletItem
                && s.has(com.galriria.supesmod.registry.GalririaDataComponents.BRACELET_LINK.get())
                ? s : net.minecraft.world.item.ItemStack.EMPTY;
    }

    /** Gadgets currently usable: the earpiece's three, and the Mark 7 call on a
     *  linked bracelet unless the Mark 7 is already worn. */
    public static java.util.List<Gadget> worn(Player player) {
        java.util.List<Gadget> list = new java.util.ArrayList<>();
        if (earpiece(player)) {
            list.add(Gadget.CALL_SUIT);
            list.add(Gadget.SENTRY_MODE);
            list.add(Gadget.HOUSE_PARTY);
        }
        IronSuit worn = IronSuit.worn(player);
        // A null means no suit is worn, so the Mark 7 call is offered.
        if (!bracelet(player).isEmpty() && (worn == null || worn.number() != 7))
            list.add(Gadget.CALL_MARK_7);
        return list;
    }

    /** One inventory slot holding a piece: look at it, or take it out. */
    private interface Slot {
        /**
         * peek() leaves the slot unchanged.
         */
        net.minecraft.world.item.ItemStack peek();
        /**
         * take() empties the slot and returns what was there; through an item handler it takes a
         * single item.
         */
        net.minecraft.world.item.ItemStack take();
    }

    /**
     * four is indexed by piece type and may hold nulls. A null at means the suit arrives from
     * arrival(). homeKind is 1 for the player, 2 for the ender chest and 3 for a block, which also
     * fills homeLevel and homePos.
     */
    private record Found(IronSuit suit, Slot[] four, net.minecraft.world.phys.Vec3 at,
                         int homeKind, net.minecraft.resources.ResourceKey<Level> homeLevel,
                         net.minecraft.core.BlockPos homePos) {}

    /** Groups the wanted pieces in the slots by suit; a suit is found once pieces
     *  1 to 3 are there (piece 0 is optional). */
    private static void gather(java.util.List<Slot> slots, net.minecraft.world.phys.Vec3 at,
                               java.util.function.Predicate<net.minecraft.world.item.ItemStack> wanted,
                               java.util.List<Found> out,
                               int homeKind, net.minecraft.resources.ResourceKey<Level> homeLevel,
                               net.minecraft.core.BlockPos homePos) {
        // EnumMap keeps suits in IronSuit declaration order, so finds from one source come out in
        // a fixed order.
        java.util.Map<IronSuit, Slot[]> sets = new java.util.EnumMap<>(IronSuit.class);
        for (Slot slot : slots) {
            net.minecraft.world.item.ItemStack stack = slot.peek();
            if (!(stack.getItem() instanceof IronSuitItem piece) || !wanted.test(stack)) continue;
            Slot[] four = sets.computeIfAbsent(piece.suit(), s -> new Slot[4]);
            // The piece type's ordinal is its index in the four. Types from 4 up are ignored, and
            // with duplicates the first slot in scan order wins.
            int i = piece.getType().ordinal();
            if (i < 4 && four[i] == null) four[i] = slot;
        }
        for (java.util.Map.Entry<IronSuit, Slot[]> e : sets.entrySet()) {
            Slot[] four = e.getValue();
            // A suit counts as found only with pieces 1, 2 and 3; a missing piece 0 stays null and
            // becomes an empty stack when taken.
            if (four[1] != null && four[2] != null && four[3] != null)
                out.add(new Found(e.getKey(), four, at, homeKind, homeLevel, homePos));
        }
    }

    /** A container's slots, with changed() run after each take. */
    private static java.util.List<Slot> of(net.minecraft.world.Container container, Runnable changed) {
        java.util.List<Slot> slots = new java.util.ArrayList<>();
        for (int i = 0; i < container.getContainerSize(); i++) {
            // The index is copied into a final for the anonymous class.
            final int at = i;
            slots.add(new Slot() {
                @Override
                public net.minecraft.world.item.ItemStack peek() {
                    return container.getItem(at);
                }
                @Override
                public net.minecraft.world.item.ItemStack take() {
                    // The whole stack leaves the slot without the container's own notice;
                    // changed() does the marking afterwards.
                    net.minecraft.world.item.ItemStack had = container.removeItemNoUpdate(at);
                    changed.run();
                    return had;
                }
            });
        }
        return slots;
    }

    /** Every complete suit that passes the filter: in your inventory, and when
     *  abroad also in your ender chest, in containers near you, and at the
     *  container sites remembered for you. */
    private static java.util.List<Found> scan(ServerPlayer player,
                                              java.util.function.Predicate<net.minecraft.world.item.ItemStack> wanted,
                                              boolean abroad) {
        // Finds are listed pockets first, then ender chest, then nearby containers, then
        // remembered sites. Callers that take the first match or get(0) therefore prefer the
        // inventory.
        java.util.List<Found> found = new java.util.ArrayList<>();
        net.minecraft.world.phys.Vec3 here = player.position();
        java.util.List<Slot> pockets = new java.util.ArrayList<>();
        // This is the live list of the main inventory; take() writes EMPTY into it directly.
        java.util.List<net.minecraft.world.item.ItemStack> ref = player.getInventory().items;
        for (int i = 0; i < ref.size(); i++) {
            final int at = i;
            pockets.add(new Slot() {
                @Override
                public net.minecraft.world.item.ItemStack peek() { return ref.get(at); }
                @Override
                public net.minecraft.world.item.ItemStack take() {
                    net.minecraft.world.item.ItemStack had = ref.get(at);
                    ref.set(at, net.minecraft.world.item.ItemStack.EMPTY);
                    return had;
                }
            });
        }
        // Inventory finds start at the player's position, and homeKind 1 sends them back to the
        // player.
        gather(pockets, here, wanted, found, 1, null, null); // 1 = self
        if (!abroad) return found;

        // The ender chest needs no change callback; its finds also start at the player's position.
        gather(of(player.getEnderChestInventory(), () -> {}), here, wanted, found, 2, null, null); // 2 = ender chest

        // Containers in the loaded chunks around you; their sites are remembered on the way.
        java.util.Set<net.minecraft.core.GlobalPos> seen = near(player, wanted, found, REACH_CHUNKS);

        // Remembered sites outside that sweep: load and read them, and forget
        // any that no longer hold your pieces.
        net.minecraft.server.MinecraftServer server = player.server;
        ServerLevel here2 = player.serverLevel();
        int cx = player.chunkPosition().x;
        int cz = player.chunkPosition().z;
        for (net.minecraft.core.GlobalPos site :
                com.galriria.supesmod.power.SuitSites.of(server, player.getUUID())) {
            // The same site is never read twice in one scan, which would list one suit twice and
            // take its pieces twice.
            if (seen.contains(site)) continue; // already read by near()
            ServerLevel level = server.getLevel(site.dimension());
            // Shifting by 4 turns a block coordinate into a chunk coordinate. For example, x = 35
            // gives 2 and x = -1 gives -1.
            int sx = site.pos().getX() >> 4;
            int sz = site.pos().getZ() >> 4;
            // Swept by near() without a find: nothing of yours is there any more.
            boolean looked = level == here2
                    && Math.abs(sx - cx) <= REACH_CHUNKS && Math.abs(sz - cz) <= REACH_CHUNKS
                    && level.getChunkSource().getChunkNow(sx, sz) != null;
            // A missing dimension drops the site. So does a site whose chunk near() has just swept
            // without a find, because near() would have added it to seen had it held a suit.
            if (level == null || looked) {
                com.galriria.supesmod.power.SuitSites.forget(server, player.getUUID(), site);
                continue;
            }
            // Loading the chunk here is what makes the block entity readable; a remembered site
            // far away is loaded on every scan that reaches it, including the call menu.
            level.getChunk(site.pos());
            net.minecraft.world.level.block.entity.BlockEntity be = level.getBlockEntity(site.pos());
            // The site is tested with anyOf, not with the caller's filter, so a site holding only
            // other suits of the player's is kept. It is forgotten only when no complete suit of
            // theirs is left there; loose single pieces do not keep it.
            if (be == null || block(level, be, anyOf(player), new java.util.ArrayList<>(), true) == 0) {
                com.galriria.supesmod.power.SuitSites.forget(server, player.getUUID(), site);
                continue;
            }
            // With far set, the suit has no start point, so it flies in from arrival().
            block(level, be, wanted, found, true);
        }
        return found;
    }

    /** Reads one block's pieces into out and returns how many suits it added.
     *  far leaves the position unset, so such a suit flies in from arrival(). */
    private static int block(ServerLevel level, net.minecraft.world.level.block.entity.BlockEntity be,
                             java.util.function.Predicate<net.minecraft.world.item.ItemStack> wanted,
                             java.util.List<Found> out, boolean far) {
        // The return value counts only the suits this call added, not what out already held.
        int before = out.size();
        // The position is kept in Found and in the change callback, so an immutable copy is taken.
        net.minecraft.core.BlockPos pos = be.getBlockPos().immutable();
        // A suit found nearby starts 0.2 above the block's bottom centre. For example, block (10,
        // 64, -3) gives (10.5, 64.2, -2.5).
        net.minecraft.world.phys.Vec3 at = far ? null
                : net.minecraft.world.phys.Vec3.atBottomCenterOf(pos).add(0, 0.2, 0);
        // Vanilla containers are read directly; any other block is read through its item-handler
        // capability.
        if (be instanceof net.minecraft.world.Container container) {
            gather(of(container, () -> {
                be.setChanged();
                // Flag 3 both updates neighbours and sends the change to clients.
                level.sendBlockUpdated(pos, be.getBlockState(), be.getBlockState(), 3);
            }), at, wanted, out, 3, level.dimension(), pos);
            return out.size() - before;
        }
        net.neoforged.neoforge.items.IItemHandler handler =
                level.getCapability(net.neoforged.neoforge.capabilities.Capabilities.ItemHandler.BLOCK, pos, null);
        if (handler == null) return 0;
        java.util.List<Slot> slots = new java.util.ArrayList<>();
        for (int i = 0; i < handler.getSlots(); i++) {
            final int slot = i;
            slots.add(new Slot() {
                @Override
                public net.minecraft.world.item.ItemStack peek() {
                    return handler.getStackInSlot(slot);
                }
                @Override
                public net.minecraft.world.item.ItemStack take() {
                    // Extracts one item from the slot, for real rather than simulated.
                    return handler.extractItem(slot, 1, false);
                }
            });
        }
        gather(slots, at, wanted, out, 3, level.dimension(), pos);
        return out.size() - before;
    }

    private static java.util.function.Predicate<net.minecraft.world.item.ItemStack> anyOf(ServerPlayer player) {
        // Matches any piece of the player's, callable or not.
        return s -> s.getItem() instanceof IronSuitItem && his(s, player);
    }

    /** Sweeps the loaded chunks around the player for block entities holding a
     *  complete suit of theirs, remembers those sites, and reads the wanted
     *  suits from them. Returns the sites found. */
    private static java.util.Set<net.minecraft.core.GlobalPos> near(
            ServerPlayer player,
            java.util.function.Predicate<net.minecraft.world.item.ItemStack> wanted,
            java.util.List<Found> out, int chunkReach) {
        java.util.Set<net.minecraft.core.GlobalPos> seen = new java.util.HashSet<>();
        ServerLevel level = player.serverLevel();
        java.util.function.Predicate<net.minecraft.world.item.ItemStack> any = anyOf(player);
        // scratch is cleared before each probe, so earlier blocks never count toward this one.
        java.util.List<Found> scratch = new java.util.ArrayList<>();
        int cx = player.chunkPosition().x;
        int cz = player.chunkPosition().z;
        // The sweep covers a (2r + 1)² square of chunks: 441 for r = 10 and 169 for r = 6.
        for (int dx = -chunkReach; dx <= chunkReach; dx++) {
            for (int dz = -chunkReach; dz <= chunkReach; dz++) {
                // getChunkNow never loads a chunk, so unloaded chunks in the square are skipped
                // rather than read.
                net.minecraft.world.level.chunk.LevelChunk chunk = level.getChunkSource()
                        .getChunkNow(cx + dx, cz + dz);
                if (chunk == null) continue;
                for (net.minecraft.world.level.block.entity.BlockEntity be : chunk.getBlockEntities().values()) {
                    scratch.clear();
                    // The first read uses the player's any-piece filter and only its count
                    // matters. A site is remembered whenever it holds a complete suit of theirs,
                    // even one the caller does not want.
                    if (block(level, be, any, scratch, false) == 0) continue;
                    seen.add(net.minecraft.core.GlobalPos.of(level.dimension(),
                                be.getBlockPos().immutable()));
                    com.galriria.supesmod.power.SuitSites.remember(player.server, player.getUUID(),
                            level.dimension(), be.getBlockPos());
                    // The second read of the same block collects only the wanted suits into out.
                    block(level, be, wanted, out, false);
                }
            }
        }
        return seen;
    }

    /** Yours: unowned, or marked with YOUR uuid. */
    private static boolean his(net.minecraft.world.item.ItemStack stack, Player player) {
        String owner = stack.get(com.galriria.supesmod.registry.GalririaDataComponents.SUIT_OWNER.get());
        // The owner is compared with the string form of the player's UUID.
        return owner == null || owner.isEmpty() || owner.equals(player.getUUID().toString());
    }

    /** Pieces of callable suits that are the player's. */
    private static java.util.function.Predicate<net.minecraft.world.item.ItemStack> legionOf(ServerPlayer player) {
        // Only suits marked callable can be called or join the party.
        return stack -> stack.getItem() instanceof IronSuitItem item
                && item.suit().callable()
                && his(stack, player);
    }

    /**
     * Drones are collected from every dimension, owned and alive only.
     */
    private static List<SuitDroneEntity> drones(ServerPlayer player) {
        List<SuitDroneEntity> list = new ArrayList<>();
        for (ServerLevel level : player.server.getAllLevels()) {
            list.addAll(level.getEntities(GalririaEntities.SUIT_DRONE.get(),
                    d -> d.ownedBy(player) && d.isAlive()));
        }
        return list;
    }

    /** Where a called suit appears: a random point 40 to 140 blocks out and 24
     *  up, kept inside the simulation distance. */
    public static net.minecraft.world.phys.Vec3 arrival(ServerPlayer player) {
        double a = player.getRandom().nextDouble() * Math.PI * 2;
        // This is the simulation distance in blocks less 20. A distance of 10 gives 140, 5 gives
        // 60 and 3 gives 28, which is raised to 40.
        int live = player.server.getPlayerList().getSimulationDistance() * 16 - 20;
        double r = Math.max(40.0, Math.min(140.0, live)); // inside the simulated ring
        // The point is always 24 blocks above the player; the ground there is not checked.
        return player.position().add(Math.cos(a) * r, 24, Math.sin(a) * r);
    }

    /**
     * Where each called mark came from, so sending it back returns it there;
     * {@code party} marks a drone taken out of the house party.
     */
    private record Origin(int kind, net.minecraft.resources.ResourceKey<Level> level,
                          net.minecraft.core.BlockPos pos, boolean party) {}
    /**
     * Kept only in memory, per player and mark number, so a newer call of a mark overwrites its
     * older origin.
     */
    private static final java.util.Map<java.util.UUID, java.util.Map<Integer, Origin>> ORIGINS
            = new java.util.concurrent.ConcurrentHashMap<>();

    private static void came(ServerPlayer player, int mark, Origin origin) {
        ORIGINS.computeIfAbsent(player.getUUID(), x -> new java.util.concurrent.ConcurrentHashMap<>())
                .put(mark, origin);
    }
    private static void sendHome(ServerPlayer player, SuitDroneEntity drone, Origin origin) {
        // While the house party is up, drones serve IN it rather than going home.
        if (partyUp(player)) {
            drone.setMode(4);
            // A drone joining the party takes the stored orders, defend when none were set.
            drone.setAssault(ASSAULT.getOrDefault(player.getUUID(), false));
            ring(player);
            return;
        }
        // With no origin, or kind 0, the drone's home becomes the player (kind 1).
        if (origin != null && origin.kind != 0) drone.setHome(origin.kind, origin.level, origin.pos);
        else drone.setHome(1, null, null);
        drone.goHome();
    }

    /** Sends the worn suit and every called drone back where it came from. */
    private static void sendBack(ServerPlayer player) {
        // An empty map stands in for players with no record; it is only read.
        java.util.Map<Integer, Origin> mine = ORIGINS.getOrDefault(player.getUUID(), java.util.Map.of());
        int sent = 0;
        // The worn suit leaves you and goes home too.
        IronSuit worn = IronSuit.worn(player);
        // Only a callable worn suit is ejected, in mode 8, which summonable() still accepts.
        // Without a recorded origin it goes home to the player.
        if (worn != null && worn.callable()) {
            Origin origin = mine.get(worn.number());
            SuitDroneEntity drone = eject(player, 8);
            if (drone != null) { sendHome(player, drone, origin); sent++; }
        }
        // Every called drone in mode 0 or 1.
        for (SuitDroneEntity drone : drones(player)) {
            int mode = drone.mode();
            if (!drone.carriesSuit()) continue;
            if (mode != 0 && mode != 1) continue;
            // Only marks called while their origin is held here are sent back; other drones stay
            // where they are.
            if (!mine.containsKey(drone.mark())) continue;
            sendHome(player, drone, mine.get(drone.mark()));
            sent++;
        }
        player.displayClientMessage(Component.translatable(sent == 0
                ? "gadget.galriria.nothing_back" : "gadget.galriria.sent_back", sent), true);
    }

    /** Is the house party up — anyone already serving in it? */
    private static boolean partyUp(ServerPlayer player) {
        for (SuitDroneEntity drone : drones(player))
            if (drone.mode() == 4) return true;
        return false;
    }

    /** Whether each player's house party attacks rather than defends. */
    private static final java.util.Map<java.util.UUID, Boolean> ASSAULT =
            new java.util.concurrent.ConcurrentHashMap<>();

    /** Sets the party's orders; with no party up, calls one. */
    private static void partyOrders(ServerPlayer player, boolean attack) {
        // The orders are stored even with no party up, so the next party starts under them.
        ASSAULT.put(player.getUUID(), attack);
        boolean serving = false;
        for (SuitDroneEntity drone : drones(player)) {
            if (drone.mode() != 4) continue;
            drone.setAssault(attack);
            serving = true;
        }
        // No party up: call one under the new orders.
        if (!serving) party(player);
        player.displayClientMessage(Component.translatable(
                attack ? "gadget.galriria.party_attack" : "gadget.galriria.party_defend"), true);
    }

    private static final java.util.Map<java.util.UUID, Long> RESCUED =
            new java.util.concurrent.ConcurrentHashMap<>();

    /** A suitless player at 30% health or less gets a random party drone sent to them. */
    private static void rescue(ServerPlayer player) {
        if (!player.isAlive() || IronSuit.worn(player) != null) return;
        // For example, with 20 max health the rescue comes only at 6 or less.
        if (player.getHealth() > player.getMaxHealth() * 0.3F) return; // the big hurt only
        long now = player.level().getGameTime();
        // A missing entry reads as 0, meaning no cooldown.
        if (RESCUED.getOrDefault(player.getUUID(), 0L) > now) return; // cooldown
        java.util.List<SuitDroneEntity> party = new java.util.ArrayList<>();
        for (SuitDroneEntity drone : drones(player)) {
            // Any drone of the player's already in mode 2 stops a rescue, whatever sent it.
            if (drone.mode() == 2) return; // one already answering
            if (drone.mode() == 4 && drone.carriesSuit()) party.add(drone);
        }
        if (party.isEmpty()) return;
        SuitDroneEntity chosen = party.get(player.getRandom().nextInt(party.size()));
        // Remember it was taken out of the party.
        came(player, chosen.mark(), new Origin(chosen.homeKind(), chosen.homeLevel(), chosen.homePos(), true));
        // Mode 2 sends the chosen drone to the player.
        chosen.setMode(2);
        // Re-space the rest of the party.
        ring(player);
        // 200 ticks is 10 s at 20 ticks a second. rescue() runs only every 10 ticks, so the wait
        // can run up to 10 ticks longer.
        RESCUED.put(player.getUUID(), now + 200L); // 10s before the next one comes
        player.displayClientMessage(Component.translatable(
                "gadget.galriria.rescue", Component.translatable("suit.galriria.mark_" + chosen.mark())), true);
    }

    /** Takes the found pieces out of their slots. */
    private static net.minecraft.world.item.ItemStack[] take(Found found) {
        // Missing pieces become EMPTY, never null, in the returned array.
        net.minecraft.world.item.ItemStack[] four = new net.minecraft.world.item.ItemStack[4];
        for (int i = 0; i < 4; i++)
            four[i] = found.four[i] == null ? net.minecraft.world.item.ItemStack.EMPTY
                    : found.four[i].take();
        return four;
    }

    private static SuitDroneEntity launch(ServerPlayer player, Found found, int mode,
                                          net.minecraft.world.phys.Vec3 from) {
        ServerLevel level = player.serverLevel();
        SuitDroneEntity drone = GalririaEntities.SUIT_DRONE.get().create(level);
        if (drone == null) return null;
        // Pieces leave their slots only after the entity exists, so a failed create leaves the
        // suit where it was stored.
        net.minecraft.world.item.ItemStack[] four = take(found);
        // The start point is taken in this order: the given point, then the Found's point, then
        // arrival().
        net.minecraft.world.phys.Vec3 at = from != null ? from
                : found.at != null ? found.at : arrival(player);
        drone.moveTo(at.x, at.y, at.z, player.getYRot(), 0);
        drone.become(found.suit, four, player, mode);
        drone.setHome(found.homeKind, found.homeLevel, found.homePos); // where it goes when sent home
        level.addFreshEntity(drone);
        level.playSound(null, net.minecraft.core.BlockPos.containing(at),
                SoundEvents.FIREWORK_ROCKET_LAUNCH, SoundSource.PLAYERS, 1.0F, 1.3F);
        return drone;
    }

    /** One drone per part: {part bit, index into the four stacks, or -1 for a
     *  part that carries none}. */
    private static final int[][] ORDER = {{16, 2}, {32, 3}, {2, 1}, {4, -1}, {8, -1}, {1, 0}};
    /**
     * Per player: {bits of parts still flying, game tick after which the wait stops}.
     */
    private static final java.util.Map<java.util.UUID, long[]> PIECES =
            new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Launches six part drones, one per row of ORDER; their bits 1 to 32 together make 0b111111 =
     * 63.
     */
    private static void pieces(ServerPlayer player, IronSuit suit,
                               net.minecraft.world.item.ItemStack[] four, net.minecraft.world.phys.Vec3 from) {
        ServerLevel level = player.serverLevel();
        for (int i = 0; i < ORDER.length; i++) {
            int slot = ORDER[i][1];
            // The stack this part carries, if any.
            net.minecraft.world.item.ItemStack carried = slot >= 0 && four[slot] != null
                    ? four[slot] : net.minecraft.world.item.ItemStack.EMPTY;
            SuitDroneEntity piece = GalririaEntities.SUIT_DRONE.get().create(level);
            // With no entity for this part, its stack goes to the inventory or drops at the
            // player. The part's bit stays set, so the wait ends only at the deadline in tick().
            if (piece == null) {
                if (!carried.isEmpty() && !player.getInventory().add(carried))
                    player.drop(carried, false);
                continue;
            }
            // Each part starts within 1.5 blocks sideways and 0 to 2 blocks above the start point.
            net.minecraft.world.phys.Vec3 at = from.add(
                    (player.getRandom().nextDouble() - 0.5) * 3, player.getRandom().nextDouble() * 2,
                    (player.getRandom().nextDouble() - 0.5) * 3);
            piece.moveTo(at.x, at.y, at.z, player.getYRot(), 0);
            // The last argument grows by 6 per part in ORDER order: 0, 6, 12 and so on up to 30.
            piece.becomePiece(suit, ORDER[i][0], slot, carried, player, i * 6);
            level.addFreshEntity(piece);
        }
        // Parts still on their way, and when to stop waiting for them.
        PIECES.put(player.getUUID(), new long[]{0b111111L, level.getGameTime() + 400});
        com.galriria.supesmod.power.ActionFx.send(player, ActionFx.SUIT_PIECES, 10, 0b111111);
        level.playSound(null, net.minecraft.core.BlockPos.containing(from),
                SoundEvents.FIREWORK_ROCKET_LAUNCH, SoundSource.PLAYERS, 1.0F, 1.6F);
    }

    /** A part landed: clear its bit, and finish once every part is in. */
    public static void pieceArrived(ServerPlayer player, int part) {
        long[] state = PIECES.get(player.getUUID());
        // Landings after the set finished or timed out are ignored.
        if (state == null) return;
        // part is one of the ORDER bits; clearing a bit already cleared changes nothing.
        state[0] &= ~part;
        if (state[0] != 0) {
            // Show the parts still missing.
            com.galriria.supesmod.power.ActionFx.send(player, ActionFx.SUIT_PIECES, 10, (int) state[0]);
            return;
        }
        PIECES.remove(player.getUUID());
        com.galriria.supesmod.power.ActionFx.stop(player, ActionFx.SUIT_PIECES);
        ServerLevel level = player.serverLevel();
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.ELECTRIC_SPARK,
                player.getX(), player.getY() + 1, player.getZ(), 40, 0.4, 0.8, 0.4, 0.3);
        com.galriria.supesmod.power.Fantastic.sound(player,
                SoundEvents.ARMOR_EQUIP_NETHERITE.value(), 1.4F, 1.0F);
        com.galriria.supesmod.power.Fantastic.sound(player,
                SoundEvents.BEACON_ACTIVATE, 0.8F, 1.8F);
    }

    /** Brings a found suit to the player: as one drone, or piece by piece. */
    private static void bring(ServerPlayer player, Found found) {
        // The origin is recorded before the pieces leave, so sending the suit back returns it to
        // that store.
        came(player, found.suit.number(), new Origin(found.homeKind, found.homeLevel, found.homePos, false));
        if (found.suit.piecewise()) {
            net.minecraft.world.phys.Vec3 from = found.at != null ? found.at : arrival(player);
            pieces(player, found.suit, take(found), from);
        } else {
            // While a party is up the suit comes in mode 2, otherwise in mode 1.
            launch(player, found, partyUp(player) ? 2 : 1, null);
        }
    }

    /**
     * Only drones in modes 0, 3, 4 and 8 can be called; the other modes are neither listed nor
     * called.
     */
    private static boolean summonable(SuitDroneEntity drone) {
        IronSuit suit = IronSuit.byNumber(drone.mark());
        int mode = drone.mode();
        return suit != null && suit.callable() && drone.carriesSuit()
                && (mode == 0 || mode == 3
                    || mode == 4 || mode == 8);
    }

    /** Calls a drone that is already out to the player. */
    private static void summon(ServerPlayer player, SuitDroneEntity drone) {
        IronSuit suit = IronSuit.byNumber(drone.mark());
        boolean relax = drone.mode() == 4; // taken out of the party
        came(player, drone.mark(), new Origin(drone.homeKind(), drone.homeLevel(), drone.homePos(), relax));
        if (suit != null && suit.piecewise()) {
            // Nearby drones split up where they are; far ones come from arrival().
            net.minecraft.world.phys.Vec3 from = drone.level() == player.level()
                    && drone.distanceToSqr(player) < 96 * 96 ? drone.position() : arrival(player);
            // The stacks are taken off the drone before it is discarded, so they move into the
            // parts rather than vanish.
            net.minecraft.world.item.ItemStack[] four = drone.strip();
            drone.discard();
            pieces(player, suit, four, from);
        } else {
            boolean party = false;
            // The drone itself is left out because it may still be in mode 4.
            for (SuitDroneEntity other : drones(player))
                if (other != drone && other.mode() == 4) party = true;
            drone.setMode(party ? 2 : 1);
        }
        // Re-space the party it left.
        if (relax) ring(player);
    }

    /** Spreads the party drones evenly around the player. */
    private static void ring(ServerPlayer player) {
        List<SuitDroneEntity> party = new ArrayList<>();
        for (SuitDroneEntity drone : drones(player))
            if (drone.mode() == 4) party.add(drone);
        for (int i = 0; i < party.size(); i++)
            party.get(i).setPlace(i, party.size());
    }

    /** Runs a gadget; arg picks the mark or the party orders, negative for none. */
    public static void act(ServerPlayer player, int ordinal, int arg) {
        // The ordinal comes from outside, so out-of-range values are dropped.
        if (ordinal < 0 || ordinal >= Gadget.values().length) return;
        switch (Gadget.values()[ordinal]) {
            case CALL_SUIT -> {
                if (!earpiece(player)) return;
                // Shift-call sends everything home at once.
                if (arg < 0 && player.isShiftKeyDown()) { sendBack(player); return; }
                if (arg < 0) {
                    // Each callable mark once: drones first, then stored suits.
                    java.util.List<Integer> marks = new java.util.ArrayList<>();
                    for (SuitDroneEntity d : drones(player)) {
                        if (summonable(d) && !marks.contains(d.mark())) marks.add(d.mark());
                    }
                    // This scans abroad, so opening the menu can load remembered chunks.
                    for (Found f : scan(player, legionOf(player), true)) {
                        if (!marks.contains(f.suit.number())) marks.add(f.suit.number());
                    }
                    // The menu lists marks in ascending number.
                    marks.sort(null);
                    net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(
                            player, new com.galriria.supesmod.network.OpenLegionS2C(marks));
                } else {
                    // A drone that is already out comes first, then a stored suit.
                    for (SuitDroneEntity d : drones(player)) {
                        // A drone that is already out is used before any stored copy of the same
                        // mark.
                        if (summonable(d) && d.mark() == arg) {
                            IronSuit suit = IronSuit.byNumber(arg);
                            summon(player, d);
                            player.displayClientMessage(Component.translatable(
                                    "gadget.galriria.called", Component.translatable(suit.nameKey())), true);
                            return;
                        }
                    }
                    for (Found f : scan(player, legionOf(player), true)) {
                        if (f.suit.number() == arg) {
                            bring(player, f);
                            player.displayClientMessage(Component.translatable(
                                    "gadget.galriria.called", Component.translatable(f.suit.nameKey())), true);
                            return;
                        }
                    }
                }
            }
            // These three gadgets run without checking for the earpiece.
            case CALL_MARK_7 -> callBracelet(player);
            case RECALL_SUIT -> recall(player);
            case DETONATE -> detonate(player);
            case SENTRY_MODE -> {
                if (!earpiece(player)) return;
                // Shift-SENTRY calls back the nearest sentry.
                if (player.isShiftKeyDown()) {
                    SuitDroneEntity out = null;
                    for (SuitDroneEntity drone : drones(player)) {
                        if (drone.mode() != 3 || !drone.carriesSuit()) continue;
                        // The first sentry is taken whatever its level; later ones replace it only
                        // when in the player's level and closer.
                        if (out == null || (drone.level() == player.level()
                                && drone.distanceToSqr(player) < out.distanceToSqr(player))) out = drone;
                    }
                    if (out != null) { out.setMode(2); player.displayClientMessage(
                            Component.translatable("gadget.galriria.sentry_back"), true); }
                    else player.displayClientMessage(Component.translatable("gadget.galriria.no_sentry"), true);
                } else sentry(player);
            }
            case HOUSE_PARTY -> {
                if (!earpiece(player)) return;
                // 1 = defend, 2 = attack; anything else toggles the party.
                if (arg == 1 || arg == 2) partyOrders(player, arg == 2);
                else party(player);
            }
        }
    }

    /**
     * eject() fills four[i] from SLOTS[i], so index 0 is head through 3 feet.
     */
    private static final net.minecraft.world.entity.EquipmentSlot[] SLOTS = {
        net.minecraft.world.entity.EquipmentSlot.HEAD, net.minecraft.world.entity.EquipmentSlot.CHEST,
        net.minecraft.world.entity.EquipmentSlot.LEGS, net.minecraft.world.entity.EquipmentSlot.FEET,
    };

    /**
     * Only worn pieces of the worn suit are removed; any other armour stays on.
     */
    private static SuitDroneEntity eject(ServerPlayer player, int mode) {
        IronSuit suit = IronSuit.worn(player);
        if (suit == null) {
            player.displayClientMessage(Component.translatable("gadget.galriria.no_suit"), true);
            return null;
        }
        ServerLevel level = player.serverLevel();
        net.minecraft.world.item.ItemStack[] four = new net.minecraft.world.item.ItemStack[4];
        for (int i = 0; i < 4; i++) {
            net.minecraft.world.item.ItemStack worn = player.getItemBySlot(SLOTS[i]);
            if (worn.getItem() instanceof IronSuitItem item && item.suit() == suit) {
                // The piece is copied before its slot is cleared.
                four[i] = worn.copy();
                player.setItemSlot(SLOTS[i], net.minecraft.world.item.ItemStack.EMPTY);
            } else four[i] = net.minecraft.world.item.ItemStack.EMPTY;
        }
        SuitDroneEntity drone = GalririaEntities.SUIT_DRONE.get().create(level);
        if (drone == null) return null;
        drone.moveTo(player.getX(), player.getY(), player.getZ(), player.getYRot(), 0);
        drone.become(suit, four, player, mode);
        level.addFreshEntity(drone);
        level.sendParticles(ParticleTypes.CLOUD, player.getX(), player.getY() + 1, player.getZ(),
                30, 0.4, 0.8, 0.4, 0.05);
        com.galriria.supesmod.power.Fantastic.sound(player, SoundEvents.ARMOR_EQUIP_NETHERITE.value(), 1.2F, 0.7F);
        return drone;
    }

    private static void sentry(ServerPlayer player) {
        SuitDroneEntity drone = eject(player, 3);
        if (drone == null) return;
        // Step back out of the suit, which stays standing guard.
        net.minecraft.world.phys.Vec3 back = player.getLookAngle().multiply(-1.2, 0, -1.2);
        player.teleportTo(player.getX() + back.x, player.getY(), player.getZ() + back.z);
        player.displayClientMessage(Component.translatable("gadget.galriria.sentry"), true);
    }

    /** Toggles the house party: a live party is sent home; otherwise idle drones
     *  and every stored suit gather into one around the player. */
    private static void party(ServerPlayer player) {
        List<SuitDroneEntity> mine = drones(player);
        boolean up = mine.stream().anyMatch(d -> d.mode() == 4);
        // A party that is up is ended by sending each member home.
        if (up) {
            for (SuitDroneEntity drone : mine)
                if (drone.mode() == 4) drone.goHome();
            player.displayClientMessage(Component.translatable("gadget.galriria.party_over"), true);
            return;
        }
        // Drones in mode 0 or 3 join, and every stored suit is launched.
        List<SuitDroneEntity> party = new ArrayList<>();
        for (SuitDroneEntity drone : mine) {
            int mode = drone.mode();
            if ((mode == 0 || mode == 3) && drone.carriesSuit()) {
                drone.setMode(4);
                party.add(drone);
            }
        }
        // Every stored callable suit joins, including those in far remembered containers, which
        // fly in from arrival().
        for (Found found : scan(player, legionOf(player), true)) {
            SuitDroneEntity drone = launch(player, found, 4, null);
            if (drone != null) party.add(drone);
        }
        // Carry the current orders, then fit the ring.
        boolean attack = ASSAULT.getOrDefault(player.getUUID(), false);
        for (SuitDroneEntity d : party) d.setAssault(attack);
        // Places are handed out over the whole party, joined drones and new launches alike.
        for (int i = 0; i < party.size(); i++) party.get(i).setPlace(i, party.size());
        int count = party.size();
        player.displayClientMessage(count == 0
            ? Component.translatable("gadget.galriria.no_legion")
            : Component.translatable("gadget.galriria.party", count), true);
        if (count > 0)
            com.galriria.supesmod.power.Fantastic.sound(player, SoundEvents.RAID_HORN.value(), 4.0F, 1.4F);
    }

    /** Calls the Mark 7: retasks one that is already out, else launches the suit
     *  linked to the worn bracelet. A falling player gets the catch effect. */
    private static void callBracelet(ServerPlayer player) {
        net.minecraft.world.item.ItemStack bracelet = bracelet(player);
        if (bracelet.isEmpty()) return;
        String link = bracelet.get(com.galriria.supesmod.registry.GalririaDataComponents.BRACELET_LINK.get());
        // Any Mark 7 drone already out in a mode other than 2 is turned toward the player.
        for (SuitDroneEntity drone : drones(player)) // retask a Mark 7 already out
            if (drone.mark() == 7 && drone.carriesSuit() && drone.mode() != 2) {
                net.minecraft.world.phys.Vec3 v = player.getKnownMovement();
                // Falling means airborne and either fallen more than 2 blocks or sinking faster
                // than 0.4 per tick.
                if (!player.onGround() && (player.fallDistance > 2 || v.y < -0.4)) {
                    // The catch effect lasts at most 600 ticks, 30 s.
                    CATCHING.put(player.getUUID(), player.level().getGameTime() + 600L);
                    com.galriria.supesmod.power.ActionFx.send(player, ActionFx.STARFISH, 10);
                }
                drone.setMode(2);
                return;
            }
        // Only the suit carrying this bracelet's link answers.
        java.util.List<Found> found = scan(player,
                stack -> link != null && link.equals(stack.get(
                    com.galriria.supesmod.registry.GalririaDataComponents.BRACELET_LINK.get())), true);
        if (found.isEmpty()) {
            player.displayClientMessage(Component.translatable("gadget.galriria.no_mark_7"), true);
            return;
        }
        net.minecraft.world.phys.Vec3 v = player.getKnownMovement();
        if (!player.onGround() && (player.fallDistance > 2 || v.y < -0.4)) {
            CATCHING.put(player.getUUID(), player.level().getGameTime() + 600L);
            com.galriria.supesmod.power.ActionFx.send(player, ActionFx.STARFISH, 10);
        }
        // The first find is used, so a Mark 7 in the inventory wins.
        launch(player, found.get(0), 2, null);
        player.displayClientMessage(Component.translatable("gadget.galriria.pod"), true);
    }

    /** Recalls drones in mode 6 or 7 and ends piloting. */
    public static void recall(ServerPlayer player) {
        for (SuitDroneEntity drone : drones(player))
            if (drone.mode() == 6
                    || drone.mode() == 7) drone.recall();
        endRemote(player);
    }

    /** Blows up a projected Mark 42; block damage follows the explosions rule. */
    private static void detonate(ServerPlayer player) {
        for (SuitDroneEntity drone : drones(player)) {
            // Only one projected Mark 42 blows up per use.
            if (drone.mode() != 6 || drone.mark() != 42) continue;
            net.minecraft.world.phys.Vec3 at = drone.position().add(0, 1, 0);
            ServerLevel level = (ServerLevel) drone.level();
            // Hurts everything around except the player and the drone.
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                    drone.getBoundingBox().inflate(6), e -> e != player && e != drone && e.isAlive())) {
                double far = e.position().distanceTo(drone.position());
                // Resetting invulnerableTime lets the hit land even right after other damage.
                e.invulnerableTime = 0;
                // Within 1.5 blocks the damage is 350; further out it falls off linearly, for
                // example 40 at 3 blocks and 20 at 4.5.
                e.hurt(player.damageSources().explosion(player, player), far < 1.5 ? 350 : (float)(80 * (1 - far / 6)));
            }
            // Blocks are only broken when the explosions rule allows it.
            level.explode(player, at.x, at.y, at.z, 4F,
                    GalririaRules.allows(GalririaRules.Destruction.EXPLOSIONS, level)
                        ? Level.ExplosionInteraction.MOB : Level.ExplosionInteraction.NONE);
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.EXPLOSION_EMITTER, at.x, at.y, at.z, 3, 1, 1, 1, 0);
            // The drone is recalled after the blast rather than destroyed.
            drone.recall();
            return;
        }
    }

    /** Ejects the suit onto the targeted mob within 24 blocks, clamps it there
     *  and knocks the mob's held item loose. */
    public static boolean project(ServerPlayer player) {
        LivingEntity mark = com.galriria.supesmod.power.Fantastic.target(player, 24);
        // A drone can never be the target of a projected suit.
        if (mark == null || mark instanceof SuitDroneEntity) return false;
        SuitDroneEntity drone = eject(player, 6);
        if (drone == null) return false;
        drone.setClampTarget(mark);
        // The drone is moved onto the mob at once instead of flying there.
        drone.setPos(mark.getX(), mark.getY(), mark.getZ()); // clamp onto it now
        net.minecraft.world.item.ItemStack held = mark.getMainHandItem();
        if (!held.isEmpty()) {
            // A copy is dropped before the hand is cleared.
            mark.spawnAtLocation(held.copy());
            mark.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND,
                    net.minecraft.world.item.ItemStack.EMPTY);
        }
        com.galriria.supesmod.power.ActionFx.send(player, ActionFx.SUIT_OUT, 10, 42);
        com.galriria.supesmod.power.Fantastic.sound(player, SoundEvents.ANVIL_LAND, 0.8F, 1.4F);
        return true;
    }

    /** Modifier id that roots the player's body while piloting. */
    private static final net.minecraft.resources.ResourceLocation PILOTING
            = net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("galriria", "suit_piloting");
    /** Who is piloting which drone: player uuid to drone id. */
    private static final java.util.Map<java.util.UUID, Integer> PILOTS
            = new java.util.concurrent.ConcurrentHashMap<>();

    /** Ejects the suit as a drone the player flies through its camera while
     *  their own body stays rooted in place. */
    public static boolean remote(ServerPlayer player) {
        SuitDroneEntity drone = eject(player, 7);
        if (drone == null) return false;
        drone.setPos(player.getX(), player.getY() + 0.5, player.getZ());
        // The entity id is resolved in the player's own level by drive() and tick().
        PILOTS.put(player.getUUID(), drone.getId());
        player.setCamera(drone);
        root(player, true);
        com.galriria.supesmod.power.ActionFx.send(player, ActionFx.SUIT_OUT, 10, 47);
        // The client gets the drone's entity id to follow.
        com.galriria.supesmod.power.ActionFx.send(player, ActionFx.REMOTE, 10, drone.getId());
        player.displayClientMessage(Component.translatable("gadget.galriria.remote"), true);
        return true;
    }

    /** Roots or frees the player's body: no walking and no jumping. */
    private static void root(ServerPlayer player, boolean on) {
        for (net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> attr
                : java.util.List.of(net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED,
                    net.minecraft.world.entity.ai.attributes.Attributes.JUMP_STRENGTH)) {
            net.minecraft.world.entity.ai.attributes.AttributeInstance inst = player.getAttribute(attr);
            if (inst == null) continue;
            // The old modifier is removed first, so rooting twice never adds a second modifier
            // under the same id.
            inst.removeModifier(PILOTING);
            // ADD_MULTIPLIED_TOTAL with -1 multiplies the final value by 0, which stops walking
            // and jumping outright.
            if (on) inst.addTransientModifier(new net.minecraft.world.entity.ai.attributes.AttributeModifier(
                    PILOTING, -1.0, net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    private static void endRemote(ServerPlayer player) {
        // When the player is not piloting, nothing happens, so repeated calls do no harm.
        if (PILOTS.remove(player.getUUID()) == null) return;
        player.setCamera(player);
        root(player, false);
        com.galriria.supesmod.power.ActionFx.stop(player, ActionFx.REMOTE);
    }

    /** Steers the drone the player is piloting. */
    public static void drive(ServerPlayer player, float forward, float strafe, float up, boolean fire) {
        Integer id = PILOTS.get(player.getUUID());
        // Steering needs the drone still in the player's level, in mode 7 and owned by them.
        if (id == null || !(player.level().getEntity(id) instanceof SuitDroneEntity drone)
                || drone.mode() != 7 || !drone.ownedBy(player)) return;
        // Clamp each axis to [-1, 1].
        drone.drive(Math.max(-1, Math.min(1, forward)), Math.max(-1, Math.min(1, strafe)),
                Math.max(-1, Math.min(1, up)), fire);
    }

    /** Players the Mark 7 is catching, with the tick the catch ends. */
    private static final java.util.Map<java.util.UUID, Long> CATCHING = new java.util.concurrent.ConcurrentHashMap<>();
    /** When each caught player starts hovering. */
    private static final java.util.Map<java.util.UUID, Long> HOVER = new java.util.concurrent.ConcurrentHashMap<>();
    /** Ticks from the catch to the hover. */
    public static final int WRAP_TICKS = 30;

    public static void caught(ServerPlayer player) {
        long now = player.level().getGameTime();
        // A catch already under way, or any catch in the air, ends in a hover.
        if (CATCHING.containsKey(player.getUUID()) || !player.onGround()) {
            // WRAP_TICKS is 30 ticks, 1.5 s.
            CATCHING.put(player.getUUID(), now + WRAP_TICKS);
            HOVER.put(player.getUUID(), now + WRAP_TICKS);
            com.galriria.supesmod.power.PowerManager.graceFall(player, 200);
        }
    }

    /** Keeps the catch effect up while the player falls, and starts the hover when it is due. */
    private static void tickCatch(ServerPlayer player) {
        long now = player.level().getGameTime();
        Long until = CATCHING.get(player.getUUID());
        if (until != null) {
            // The catch ends on timeout or on landing.
            if (now > until || player.onGround()) { CATCHING.remove(player.getUUID()); com.galriria.supesmod.power.ActionFx.stop(player, ActionFx.STARFISH); }
            else if (player.tickCount % 5 == 0) com.galriria.supesmod.power.ActionFx.send(player, ActionFx.STARFISH, 10);
        }
        Long hover = HOVER.get(player.getUUID());
        if (hover != null && now >= hover) {
            HOVER.remove(player.getUUID());
            // The hover starts only if the player is still airborne and allowed to fly.
            if (!player.onGround() && player.getAbilities().mayfly) {
                player.getAbilities().flying = true;
                player.onUpdateAbilities();
                com.galriria.supesmod.power.Fantastic.fling(player, Vec3.ZERO);
                // Clearing fallDistance keeps the hover from counting as a fall.
                player.fallDistance = 0;
                ServerLevel level = player.serverLevel();
                level.sendParticles(ParticleTypes.FLAME, player.getX(), player.getY(), player.getZ(), 60, 0.3, 0.1, 0.3, 0.12);
                level.sendParticles(ParticleTypes.CLOUD, player.getX(), player.getY(), player.getZ(), 30, 0.4, 0.1, 0.4, 0.08);
                com.galriria.supesmod.power.Fantastic.sound(player, SoundEvents.FIRECHARGE_USE, 1.6F, 0.7F);
            }
        }
    }

    /**
     * Runs each tick. The sweep every 200 ticks uses a filter that matches nothing, so it collects
     * no suits but still remembers sites holding suits within 6 chunks. Adding the entity id
     * spreads players over different ticks.
     */
    public static void tick(ServerPlayer player) {
        tickCatch(player);
        // Rescue is checked every 10 ticks, half a second.
        if (player.tickCount % 10 == 0) rescue(player);

        // Stop waiting for suit parts after the deadline; keep the HUD fresh until then.
        long[] pieces = PIECES.get(player.getUUID());
        if (pieces != null) {
            // Once the deadline passes, the HUD is cleared even if parts are still missing.
            if (player.level().getGameTime() > pieces[1]) { PIECES.remove(player.getUUID()); com.galriria.supesmod.power.ActionFx.stop(player, ActionFx.SUIT_PIECES); }
            else if (player.tickCount % 5 == 0) com.galriria.supesmod.power.ActionFx.send(player, ActionFx.SUIT_PIECES, 10, (int) pieces[0]);
        }
        // Keep the remembered container sites up to date.
        if ((player.tickCount + player.getId()) % 200 == 0) // every 10s, staggered per player
            near(player, stack -> false, new java.util.ArrayList<>(), 6);

        Integer id = PILOTS.get(player.getUUID());
        if (id == null) return;
        Entity flown = player.level().getEntity(id);
        // Stop piloting once the drone is gone or no longer remote.
        if (!(flown instanceof SuitDroneEntity drone) || !drone.isAlive()
                || drone.mode() != 7) {
            endRemote(player);
        }
    }

    /** Sends every drone home when the player leaves. */
    public static void logout(ServerPlayer player) {
        // Every owned drone is sent home, in all dimensions.
        for (SuitDroneEntity drone : drones(player)) drone.goHomeNow(player);
    }

    /** Drops the player's catch, suit-part and piloting state. */
    public static void forget(ServerPlayer player) {
        CATCHING.remove(player.getUUID());
        HOVER.remove(player.getUUID());
        PIECES.remove(player.getUUID());
        // endRemote also returns the camera and frees the body.
        endRemote(player);
    }

    /** Calls the player's Mark 44, dropping it in from 70 blocks above. */
    public static boolean veronica(ServerPlayer player) {
        // The Mark 44 is called by type alone, without the callable check.
        java.util.List<Found> found = scan(player,
                stack -> stack.getItem() instanceof IronSuitItem item
                        && item.suit() == IronSuit.MARK_44 && his(stack, player), true);
        if (!found.isEmpty()) {
            // The suit drops in from 70 blocks above the player, not from arrival().
            launch(player, found.get(0), 2, player.position().add(0, 70, 0));
            com.galriria.supesmod.power.Fantastic.sound(player, SoundEvents.FIREWORK_ROCKET_LARGE_BLAST, 2.0F, 0.5F);
            player.displayClientMessage(Component.translatable("suit.galriria.veronica"), true);
            return true;
        }
        player.displayClientMessage(Component.translatable("suit.galriria.no_veronica"), true);
        return false;
    }

    /** Whether the entity is one of the player's own drones. */
    public static boolean friendly(Entity entity, Player player) {
        return entity instanceof SuitDroneEntity drone && drone.ownedBy(player);
    }

    /** Mobs pass over a drone in mode 5 or 6 (mode 6 is a projected suit). */
    public static boolean ignored(Mob mob, LivingEntity target) {
        // Modes 5 and 6 make a drone a target that mobs ignore.
        return target instanceof SuitDroneEntity drone
                && (drone.mode() == 5
                    || drone.mode() == 6);
    }

    /** Entity classes to spare. */
    public static java.util.Set<Class<?>> spared() {
        return java.util.Set.of(SuitDroneEntity.class);
    }
}
