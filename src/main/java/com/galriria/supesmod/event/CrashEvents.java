package com.galriria.supesmod.event;

import com.galriria.supesmod.network.CrashEventS2C;
import com.galriria.supesmod.network.ScreenShakeS2C;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The world's "oh dear" events: ships crash and the planet answers. Every so
 * often (or on demand) a crashed vessel or burning meteor flies in from the
 * sky, lands near a random player in the overworld, leaves its structure
 * behind, and rocks anyone nearby with a screen shake.
 */
public final class CrashEvents {

    /** What falls. */
    public enum Kind {
        /**
         * The ordinal is sent to clients in CrashEventS2C, so reordering or inserting constants
         * changes what clients receive.
         */
        METEOR("meteor", "symbiote_meteor"),    // meteor craters of Symbiotes
        KRYPTONIAN("kryptonian", "kryptonian_ship"),
        VILTRUMITE("viltrumite", "viltrumite_ship"),
        KREE("kree", "kree_ship"),
        /**
         * A null structure means one of the seven corps hulls is picked at each start.
         */
        LANTERN("lantern", null);               // one of the corps ships at random

        public final String id;
        private final String structure;

        Kind(String id, String structure) {
            this.id = id;
            this.structure = structure;
        }

        String structure(RandomSource random) {
            if (structure != null) return structure;
            // One corps's hull at random.
            String[] corps = {"will_ship", "fear_ship", "rage_ship", "greed_ship",
                    "hope_ship", "compassion_ship", "love_ship"};
            return corps[random.nextInt(corps.length)];
        }

        public static Kind byId(String id) {
            for (Kind k : values()) if (k.id.equals(id)) return k;
            // Returns null for an unknown id. trigger treats a null kind as "pick at random".
            return null;
        }
    }

    /** How long the long fall takes (ticks). */
    private static final int FALL_TICKS = 140;
    /** Natural crash attempt cadence (ticks) and the odds of each attempt. */
    private static final int CHECK_EVERY = 1_200;
    /**
     * One check per 1,200 ticks (one minute), each with a 1 in 400 chance. That averages one
     * natural crash per 400 minutes of overworld time with players present.
     */
    private static final int ONE_IN = 400;

    /** A crash in the sky, waiting to land. */
    private record Falling(ServerLevel level, Kind kind, StructureStart start,
                           Vec3 impact, long lands) {}

    /**
     * Shared across levels and held only in memory here. The server tick thread adds to it and
     * drains it.
     */
    private static final List<Falling> FALLING = new ArrayList<>();

    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        ServerLevel overworld = event.getServer().overworld();
        long now = overworld.getGameTime();

        // Timing uses overworld game time. The isEmpty check runs before nextInt(size), so the
        // size is never 0.
        if (now % CHECK_EVERY == 0L && !overworld.players().isEmpty()
                && overworld.random.nextInt(ONE_IN) == 0) {
            List<ServerPlayer> players = overworld.players();
            ServerPlayer target = players.get(overworld.random.nextInt(players.size()));
            Kind[] kinds = Kind.values();
            start(target, kinds[overworld.random.nextInt(kinds.length)]);
        }

        Iterator<Falling> it = FALLING.iterator();
        while (it.hasNext()) {
            Falling f = it.next();
            // Each crash is compared with its own level's clock. It is removed through the
            // iterator only after it has landed.
            if (f.level().getGameTime() >= f.lands()) {
                land(f);
                it.remove();
            }
        }
    }

    /**
     * Starts a crash of the given kind near the target player in the overworld.
     * The structure is generated now and placed when it lands. Returns false if
     * no landing spot was found.
     */
    public static boolean start(ServerPlayer target, Kind kind) {
        // Only the overworld takes crashes; anywhere else returns false.
        if (!(target.level() instanceof ServerLevel level) || level.dimension() != Level.OVERWORLD) return false;
        RandomSource random = level.random;
        String path = kind.structure(random);
        Structure structure = level.registryAccess().registryOrThrow(Registries.STRUCTURE).get(
                ResourceLocation.fromNamespaceAndPath("galriria", path));
        // A structure id missing from the registry fails the crash instead of throwing.
        if (structure == null) return false;
        ChunkGenerator gen = level.getChunkSource().getGenerator();

        // A landing spot near the target: 4-12 chunks off, somewhere fitting.
        ChunkPos home = target.chunkPosition();
        // Up to 12 tries; if all are rejected, start returns false.
        for (int attempt = 0; attempt < 12; attempt++) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            // The radius is 4.5 to 11.5 chunks. Rounding to the chunk grid can drift it, so the
            // result is checked again below. For example, 45 degrees at 4.5 gives (3, 3), about
            // 4.24 chunks, which is kept.
            double chunks = 4.5 + random.nextDouble() * 7.0;
            ChunkPos at = new ChunkPos(
                    home.x + (int) Math.round(Math.cos(angle) * chunks),
                    home.z + (int) Math.round(Math.sin(angle) * chunks));
            int dx = at.x - home.x, dz = at.z - home.z;
            double d = Math.sqrt(dx * dx + dz * dz);
            if (d < 4.0 || d > 12.0) continue;

            StructureStart start = structure.generate(level.registryAccess(), gen, gen.getBiomeSource(),
                    level.getChunkSource().randomState(), level.getStructureManager(), level.getSeed(),
                    at, 0, level, b -> true);
            if (!start.isValid()) continue;

            BoundingBox box = start.getBoundingBox();
            // Centre of the bounding box, using integer division.
            int cx = (box.minX() + box.maxX()) / 2;
            int cz = (box.minZ() + box.maxZ()) / 2;
            // The impact height is the top surface block at the box centre.
            int ground = level.getHeight(Heightmap.Types.WORLD_SURFACE, cx, cz);
            Vec3 impact = new Vec3(cx + 0.5, ground, cz + 0.5);
            // Sky start: ~260 blocks out to a random side.
            double from = random.nextDouble() * Math.PI * 2.0;
            // The fall starts 260 blocks out horizontally and 320 blocks above the impact.
            Vec3 sky = impact.add(Math.cos(from) * 260.0, 320.0, Math.sin(from) * 260.0);
            // 140 ticks is a 7-second fall. The wreck is only written into the world when it
            // lands.
            long lands = level.getGameTime() + FALL_TICKS;
            FALLING.add(new Falling(level, kind, start, impact, lands));

            // Players within 600 blocks see it come down.
            CrashEventS2C packet = new CrashEventS2C(kind.ordinal(),
                    sky.x, sky.y, sky.z, impact.x, impact.y, impact.z, FALL_TICKS, path);
            for (ServerPlayer p : level.players()) {
                // Straight-line 3D distance, so height counts towards the 600-block limit.
                if (p.position().distanceTo(impact) < 600.0) {
                    PacketDistributor.sendToPlayer(p, packet);
                }
            }
            return true;
        }
        return false;
    }

    private static void land(Falling f) {
        ServerLevel level = f.level();
        StructureStart start = f.start();
        // Write the wreck in, one chunk at a time.
        BoundingBox box = start.getBoundingBox();
        ChunkGenerator gen = level.getChunkSource().getGenerator();
        ChunkPos min = new ChunkPos(chunkOf(box.minX()), chunkOf(box.minZ()));
        ChunkPos max = new ChunkPos(chunkOf(box.maxX()), chunkOf(box.maxZ()));
        // Each chunk is placed with a box clipped to that chunk and spanning the full build
        // height, so no block is written twice.
        ChunkPos.rangeClosed(min, max).forEach(cp -> start.placeInChunk(level, level.structureManager(), gen,
                level.getRandom(),
                new BoundingBox(cp.getMinBlockX(), level.getMinBuildHeight(), cp.getMinBlockZ(),
                        cp.getMaxBlockX(), level.getMaxBuildHeight(), cp.getMaxBlockZ()), cp));

        // Impact: explosion, fire and smoke, without breaking blocks.
        Vec3 at = f.impact();
        // NONE leaves blocks unbroken.
        level.explode(null, at.x, at.y + 1.0, at.z, 6.0F, Level.ExplosionInteraction.NONE);
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, at.x, at.y + 1.0, at.z, 3, 2.0, 1.0, 2.0, 0.0);
        level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, at.x, at.y + 1.0, at.z, 80, 4.0, 1.0, 4.0, 0.05);
        level.sendParticles(ParticleTypes.LAVA, at.x, at.y + 1.0, at.z, 60, 3.0, 1.0, 3.0, 0.0);
        level.sendParticles(ParticleTypes.FLAME, at.x, at.y + 1.0, at.z, 120, 3.0, 2.0, 3.0, 0.15);
        level.playSound(null, BlockPos.containing(at), SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.AMBIENT, 12.0F, 0.5F);
        level.playSound(null, BlockPos.containing(at), SoundEvents.LIGHTNING_BOLT_THUNDER,
                SoundSource.AMBIENT, 10.0F, 0.6F);

        // Shake the screens of players within 320 blocks, stronger the closer they are.
        for (ServerPlayer p : level.players()) {
            double d = p.position().distanceTo(at);
            if (d < 320.0) {
                // Strength falls off linearly with a floor of 0.15. At 80 blocks it is 0.75,
                // lasting 70 ticks. At 300 blocks it is 0.0625, raised to 0.15, lasting 46 ticks.
                float strength = (float) Math.max(0.15, 1.0 - d / 320.0);
                PacketDistributor.sendToPlayer(p, new ScreenShakeS2C(strength, 40 + (int) (40 * strength)));
            }
        }
    }

    private static int chunkOf(int block) {
        // An arithmetic shift rounds toward negative infinity, so -1 maps to -1 and -17 maps to
        // -2, matching chunk coordinates.
        return block >> 4;
    }

    /** Triggers a crash near the player, of a random kind if none is given. */
    public static Component trigger(ServerPlayer player, Kind kind) {
        // A null kind picks uniformly among all kinds, including LANTERN.
        Kind chosen = kind != null ? kind : Kind.values()[player.getRandom().nextInt(Kind.values().length)];
        return start(player, chosen)
                ? Component.literal("Incoming: " + chosen.id + " - look to the sky.")
                : Component.literal("Couldn't find somewhere for it to land.");
    }
}
