/*
 * Round-trips every network payload the mod registers, and three saved codecs. The payload test
 * finds payload classes by listing the compiled network package and pairs them by TYPE id with the
 * codecs Loopback recorded. It builds sample values by reflection, encodes each into a
 * registry-aware buffer and decodes it back. Every mismatch is gathered before the test fails
 * once. The codec test parses JSON into a value and checks it writes the same JSON, then goes
 * through NBT and back and checks the NBT holds.
 */
package com.galriria.supesmod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galriria.supesmod.power.ConstructLoadout;
import com.galriria.supesmod.power.PowerData;
import com.galriria.supesmod.power.Spectrum;
import com.galriria.supesmod.registry.GalririaItems;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;

import io.netty.buffer.Unpooled;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.RecordComponent;
import java.lang.reflect.Type;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import standin.GameHost;
import standin.Loopback;

/** Every payload the mod registers, and the mod's saved codecs, come back as they went. */
class PayloadCodecsTest extends HostTest {

    /** The mod's payload classes by the id of their TYPE. */
    private static Map<ResourceLocation, Class<?>> payloadClasses() throws URISyntaxException, ClassNotFoundException {
        String pkg = "com.galriria.supesmod.network";
        // Reads the package as a directory on the class path. new File(URI) accepts only file
        // URIs, so this needs the test classes loaded from directories, not a jar.
        File dir = new File(PayloadCodecsTest.class.getClassLoader().getResource(pkg.replace('.', '/')).toURI());
        Map<ResourceLocation, Class<?>> found = new HashMap<>();
        for (String name : dir.list()) {
            // Skips non-class files and nested or anonymous classes, whose names hold "$".
            if (!name.endsWith(".class") || name.contains("$")) continue;
            // Strips the six characters of ".class".
            Class<?> c = Class.forName(pkg + "." + name.substring(0, name.length() - 6));
            if (!CustomPacketPayload.class.isAssignableFrom(c)) continue;
            try {
                // getField finds only public fields, and get(null) needs the field to be static. A
                // missing TYPE is reported as an AssertionError naming the class. Two classes with
                // the same id keep only the later one.
                Field type = c.getField("TYPE");
                found.put(((CustomPacketPayload.Type<?>) type.get(null)).id(), c);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(c + " has no TYPE", e);
            }
        }
        return found;
    }

    /** A value of the type, different for each n, that a payload could carry. */
    private static Object sample(Type type, int n) throws ReflectiveOperationException {
        // Takes the raw class of a parameterized type; a wildcard or type variable fails this cast
        // with ClassCastException.
        Class<?> raw = (Class<?>) (type instanceof ParameterizedType p ? p.getRawType() : type);
        // Values depend on n so fields get different values. A record's i-th component gets n + i
        // + 1, so a record of (int, String) sampled at n 1 becomes (2, "s3").
        if (raw == int.class || raw == Integer.class) return n;
        if (raw == float.class) return n + 0.5F;
        if (raw == double.class) return n + 0.25;
        // Odd n gives true, even n false.
        if (raw == boolean.class || raw == Boolean.class) return n % 2 == 1;
        if (raw == String.class) return "s" + n;
        // Five entries; "same" trims or pads them to the length that comes back.
        if (raw == int[].class) return new int[] {n, n + 1, n + 2, n + 3, n + 4};
        if (raw == float[].class) return new float[] {n + 0.5F, n + 1.5F, n + 2.5F, n + 3.5F, n + 4.5F};
        if (raw == BlockPos.class) return new BlockPos(n, n + 1, n + 2);
        if (raw == Vec3.class) return new Vec3(n + 0.5, n + 1.5, n + 2.5);
        // The count is n, so n must be positive for a non-empty stack. n starts at 1 and only
        // grows.
        if (raw == ItemStack.class) return new ItemStack(GalririaItems.KRYPTONITE_SHARD.get(), n);
        if (raw == List.class) {
            Type element = ((ParameterizedType) type).getActualTypeArguments()[0];
            // Two elements from n and n + 1, so a swap of order shows.
            return List.of(sample(element, n), sample(element, n + 1));
        }
        if (raw.isRecord()) {
            RecordComponent[] parts = raw.getRecordComponents();
            Object[] values = new Object[parts.length];
            Class<?>[] types = new Class<?>[parts.length];
            for (int i = 0; i < parts.length; i++) {
                values[i] = sample(parts[i].getGenericType(), n + i + 1);
                types[i] = parts[i].getType();
            }
            // Calls the canonical constructor, with component types in declaration order.
            return raw.getDeclaredConstructor(types).newInstance(values);
        }
        // Any other type, such as a long or an enum, fails the test with the type named.
        throw new AssertionError("no sample value of " + type);
    }

    /**
     * The payloads to send of that class: the values it names itself (its constants of its own
     * type, such as a step forward and back), else one built from its components.
     */
    private static List<Object> samples(Class<?> type) throws ReflectiveOperationException {
        List<Object> named = new ArrayList<>();
        for (Field f : type.getFields()) {
            // Only public static fields whose declared type is exactly the class count; constants
            // of a subclass or another type do not.
            if (Modifier.isStatic(f.getModifiers()) && f.getType() == type) named.add(f.get(null));
        }
        // With no such constants, one payload is built from sample at n 1. A class that is not a
        // record then fails in sample.
        return named.isEmpty() ? List.of(sample(type, 1)) : named;
    }

    /**
     * Whether what came back carries what was sent (item stacks, arrays and records by content).
     * An array of a fixed length on the wire (one entry per slot, dial or colour) comes back cut
     * to that length, or padded with zeros.
     */
    private static boolean same(Object a, Object b) throws ReflectiveOperationException {
        if (a instanceof ItemStack x && b instanceof ItemStack y) {
            // Stacks compare by count and by item with components, since ItemStack has no content
            // equals.
            return x.getCount() == y.getCount() && ItemStack.isSameItemSameComponents(x, y);
        }
        // The sent array is cut or zero-padded to the received length first. Sent {1, 2, 3, 4, 5}
        // matches received {1, 2, 3}, and sent {1, 2} matches received {1, 2, 0}.
        if (a instanceof int[] x && b instanceof int[] y) return Arrays.equals(Arrays.copyOf(x, y.length), y);
        if (a instanceof float[] x && b instanceof float[] y) return Arrays.equals(Arrays.copyOf(x, y.length), y);
        // Lists compare element by element with the same rules, so nested stacks and records
        // compare by content.
        if (a instanceof List<?> x && b instanceof List<?> y) {
            if (x.size() != y.size()) return false;
            for (int i = 0; i < x.size(); i++) if (!same(x.get(i), y.get(i))) return false;
            return true;
        }
        // Records of the same class compare component by component through their accessors,
        // recursing.
        if (a != null && b != null && a.getClass().isRecord() && a.getClass() == b.getClass()) {
            for (RecordComponent part : a.getClass().getRecordComponents()) {
                if (!same(part.getAccessor().invoke(a), part.getAccessor().invoke(b))) return false;
            }
            return true;
        }
        // Everything else compares with equals, and null matches only null.
        return Objects.equals(a, b);
    }

    @Test
    @SuppressWarnings("unchecked")
    void everyRegisteredPayloadRoundTripsThroughItsCodec() throws Exception {
        Map<ResourceLocation, Class<?>> classes = payloadClasses();
        Map<ResourceLocation, StreamCodec<? super RegistryFriendlyByteBuf, ?>> codecs = Loopback.codecs();
        // The id sets must match, so a payload class with no registered codec, or a codec with no
        // class, fails before any round trip.
        assertEquals(classes.keySet(), codecs.keySet(), "the payload types registered against those written");
        List<String> faults = new ArrayList<>();
        for (var entry : codecs.entrySet()) {
            // Unchecked cast so encode and decode accept any Object.
            var codec = (StreamCodec<RegistryFriendlyByteBuf, Object>) entry.getValue();
            for (Object payload : samples(classes.get(entry.getKey()))) {
                // A new buffer per payload, carrying the server's registry access that
                // registry-backed codecs such as item stacks need.
                RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(),
                        GameHost.server().registryAccess());
                try {
                    codec.encode(buf, payload);
                    Object back = codec.decode(buf);
                    // A mismatch is reported first. Only a matching decode is checked for leftover
                    // bytes, which would mean encode wrote more than decode read.
                    if (!same(payload, back)) faults.add(entry.getKey() + ": sent " + payload + ", got " + back);
                    else if (buf.readableBytes() != 0) faults.add(entry.getKey() + ": " + buf.readableBytes() + " bytes left");
                } catch (RuntimeException e) {
                    // A RuntimeException in encode or decode is recorded, not thrown, so one bad
                    // codec does not hide the rest.
                    faults.add(entry.getKey() + ": " + e);
                } finally {
                    // Released in finally, whether the round trip passed, failed or threw.
                    buf.release();
                }
            }
        }
        // One failure lists every fault, one per line.
        assertTrue(faults.isEmpty(), () -> String.join("\n", faults));
    }

    /**
     * The value the JSON decodes to writes the same JSON back; written to NBT and read from
     * there, it writes the same NBT again.
     */
    private static <T> void roundTrips(Codec<T> codec, String json) {
        JsonElement given = new JsonParser().parse(json);
        // getOrThrow throws if the JSON does not parse into a value.
        T value = codec.parse(JsonOps.INSTANCE, given).getOrThrow();
        // Compares JSON trees, so key order in the text does not matter. A field dropped, changed
        // or added by the codec fails here.
        assertEquals(given, codec.encodeStart(JsonOps.INSTANCE, value).getOrThrow());
        Tag nbt = codec.encodeStart(NbtOps.INSTANCE, value).getOrThrow();
        T back = codec.parse(NbtOps.INSTANCE, nbt).getOrThrow();
        // The NBT written from the read-back value must equal the first NBT, so a value that reads
        // back differently from NBT shows even when the JSON passed.
        assertEquals(nbt, codec.encodeStart(NbtOps.INSTANCE, back).getOrThrow());
    }

    @Test
    void theSavedCodecsRoundTripThroughNbt() {
        // Every field away from its default, so a field lost or swapped on the way shows.
        String power = """
                {"owned": [{"id": "one_for_all", "variant": "nana", "arachnidSkin": true, "arachnidHost": true,
                "toggles": 5, "hidden": true, "tolerance": 0.5, "percents": [10, 20, 30, 40, 50], "brokenArm": 3, "brokenLeg": 4},
                {"id": "kryptonian", "variant": "zod", "arachnidSkin": true, "arachnidHost": true, "toggles": 2,
                "hidden": true, "tolerance": 0.25, "percents": [60, 70, 80, 90, 100], "brokenArm": 1, "brokenLeg": 2}], "active": 1}""";
        // Two owned powers with active index 1 pointing at the second, so a lost index or swapped
        // entries changes the written JSON.
        roundTrips(PowerData.CODEC, power);
        String spectrum = """
                {"fill": [0.125, 0.25, 0.375, 0.5, 0.625, 0.75, 0.875], "seeded": true, "tieSince": 12,
                "tied": ["will", "fear"], "bonded": true}""";
        // Seven fill values, each a different binary fraction, so no rounding can hide a swap.
        roundTrips(Spectrum.CODEC, spectrum);
        String loadout = """
                {"quick": ["wall", "", "custom:0"], "custom": [{"name": "gate",
                "cells": [{"at": 801, "block": "minecraft:stone", "facing": 3}, {"at": 2, "block": "minecraft:glass", "facing": 0}]}]}""";
        roundTrips(ConstructLoadout.CODEC, loadout);
    }
}
