package com.galriria.supesmod.client;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * Client-side cosmetic damage for the suits (CLIENT ONLY).
 *
 * A worn copy of the suit texture is built from the item's durability and, for
 * skins that tear, from the wearer's own health changes: a drop in health tears
 * the six texture regions (one of them hardest), healing closes them again, and
 * at full health the wear slowly fades. Each region takes the larger of the two
 * sources. The wound map decides how deep into a region a tear has reached;
 * cloth suits fray and shred, iron suits dent and shed their plating.
 * Built textures are cached by their quantised damage.
 */
public final class ClientSuitDamage {

    private ClientSuitDamage() {}

    /** Whether this skin tears from health loss as well as item wear. */
    public static boolean tears(String skinId) { return skinId.startsWith("wolverine"); }

    /**
     * The wound map is read once, on the first build, and its lowest byte per texel sets how deep
     * a wound must reach before that texel is hit.
     */
    private static final ResourceLocation MAP = ResourceLocation.fromNamespaceAndPath("galriria", "textures/effect/wound_map.png");

    /** Fraction of a heal that closes the tears. */
    private static final float MEND = 0.6F;
    /** The wound map is quantised into this many damage levels, which caps the texture-cache size. */
    private static final int STEPS = 12;
    /** Built wound textures above this are retired, least recently used first. */
    private static final int CACHE = 64;
    /** The wound map, and the per-skin originals it is blended onto. */
    private static NativeImage map;
    /**
     * Each base skin's original art is read once and kept, so later builds at new damage levels
     * don't re-read the resource.
     */
    private static final java.util.Map<ResourceLocation, NativeImage> SOURCES = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Built textures, keyed by their damage. An access-ordered LinkedHashMap
     * used as an LRU.
     */
    private static final java.util.LinkedHashMap<String, ResourceLocation> BUILT = new java.util.LinkedHashMap<>(16, 0.75F, true);
    /**
     * Holds the texture behind each BUILT key; entries are added and retired together with BUILT.
     */
    private static final java.util.Map<String, DynamicTexture> TEXTURES = new java.util.HashMap<>();

    /**
     * Per-player wear: the six texture regions, each with its own damage 0..1,
     * stored separately so a hit tears one region hardest rather than the whole
     * suit evenly. {@code lastHealth} drives knock (drop = hit) and mend
     * (rise = heal); {@code last} is the frame clock for the background fade.
     */
    private static final int REGIONS = 6;

    private static final class Wear {
        final float[] torn = new float[REGIONS];
        /**
         * Below zero means no health has been seen yet; the first update only records it.
         */
        float lastHealth = -1F;
        /**
         * Zero means never updated; the first update then assumes a 0.05 s frame.
         */
        long last;
    }

    /**
     * One entry per player, created the first time a tearing skin is drawn on them.
     */
    private static final java.util.Map<java.util.UUID, Wear> WEAR = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * The suit texture to actually draw for this frame - the intact one while the
     * wearer still shows no damage, a tattered build of the same art otherwise.
     * {@code stack} supplies the item-durability half.
     */
    public static ResourceLocation texture(AbstractClientPlayer p, ResourceLocation base, ItemStack stack,
                                           String seam, boolean plate) {
        // Durability as a fraction, e.g. 30 damage of 120 gives 0.25; non-damageable items or a
        // max of 0 give 0 and avoid dividing by zero.
        float item = stack.isDamageableItem() && stack.getMaxDamage() > 0
                ? (float) stack.getDamageValue() / stack.getMaxDamage() : 0F;
        // Every region carries at least the suit's own material wear; tearing
        // skins take the larger of that and the impact wear on that region.
        float[] regions = new float[REGIONS];
        java.util.Arrays.fill(regions, item);
        if (p != null && tears(seam)) {
            Wear w = WEAR.computeIfAbsent(p.getUUID(), id -> new Wear());
            update(w, p);
            for (int i = 0; i < REGIONS; i++) regions[i] = Math.max(regions[i], w.torn[i]);
        }
        int[] steps = new int[REGIONS];
        boolean any = false;
        // The material tag keeps cloth and plate builds of the same art from sharing a cache
        // entry.
        StringBuilder key = new StringBuilder(base.toString()).append(plate ? "#i" : "#c");
        for (int i = 0; i < REGIONS; i++) {
            // For example, 0.25 becomes step 3; wear below 1/24 rounds to 0 and counts as
            // undamaged.
            steps[i] = Math.round(regions[i] * STEPS);
            any |= steps[i] > 0;
            key.append(',').append(steps[i]);
        }
        // With every region at step 0 no texture is built or cached.
        if (!any) return base;
        ResourceLocation hit = BUILT.get(key.toString());
        if (hit != null) return hit;
        return build(key.toString(), base, steps, plate);
    }

    /** Advance a player's per-region wear: a drop in health tears the regions, recovery mends all. */
    private static void update(Wear w, AbstractClientPlayer p) {
        long now = System.nanoTime();
        // Seconds since the last frame, capped at 0.25 so a long pause doesn't fade much wear at
        // once.
        float dt = w.last == 0L ? 0.05F : Math.min(0.25F, (now - w.last) / 1_000_000_000F);
        w.last = now;

        // At least 1, so the ratios below never divide by zero.
        float max = Math.max(1F, p.getMaxHealth());
        float hp = p.getHealth();
        // Recording only, so the health already present when first seen never counts as a hit.
        if (w.lastHealth < 0F) { w.lastHealth = hp; return; }
        float drop = hp - w.lastHealth;
        w.lastHealth = hp;
        // Health is still recorded while dead, so a respawn at full health reads as a heal of max,
        // e.g. 1 × 1.05 × 0.6 = 0.63 off every region.
        if (hp <= 0F) return; // dead: leave the wear as it is

        if (drop < 0F) {
            // KNOCK: the blow lands on ONE random region hard, the rest take a share.
            float dmg = (-drop / max) * 1.6F;
            int hit = p.getRandom().nextInt(REGIONS);
            for (int i = 0; i < REGIONS; i++) {
                w.torn[i] = Math.min(1F, w.torn[i] + dmg * (i == hit ? 1F : 0.66F));
            }
        } else if (drop > 0F) {
            // MEND: a heal closes every region in step.
            float fix = (drop / max) * 1.05F * MEND;
            for (int i = 0; i < REGIONS; i++) {
                w.torn[i] = Math.max(0F, w.torn[i] - fix);
            }
        }
        // At full health the wear slowly fades on its own.
        if (hp >= max) {
            // At 0.05 per second, a fully torn region takes 20 seconds at full health to clear.
            for (int i = 0; i < REGIONS; i++) w.torn[i] = Math.max(0F, w.torn[i] - dt * 0.05F);
        }
    }

    // ---- texture synthesis ----

    /** Which damage region a texel of the 64x64 skin belongs to; -1 = ignore. */
    private static int region(int x, int y) {
        // The order of these tests matters; rows 16..47 with x of 56 or more fall through to -1
        // and are never damaged.
        if (y < 16) return 0;                                   // head
        if (y < 48 && x >= 16 && x < 40) return 1;              // body
        if (y < 48 && x >= 40 && x < 56) return 2;              // right arm
        if (y < 48 && x < 16) return 4;                         // right leg
        if (y >= 48 && x >= 32) return 3;                       // left arm
        if (y >= 48) return 5;                                  // left leg
        return -1;
    }

    /**
     * Build and register a damaged copy of {@code base}: every opaque texel of a
     * damaged region is passed through the cloth or plate wound shading.
     * Returns {@code base} itself if the art or the wound map can't be read.
     */
    private static ResourceLocation build(String key, ResourceLocation base, int[] steps, boolean plate) {
        Minecraft mc = Minecraft.getInstance();
        NativeImage src;
        try {
            if (map == null) {
                // A missing resource throws from orElseThrow; every failure returns the intact
                // base, and the read is tried again on the next build.
                map = NativeImage.read(mc.getResourceManager().getResource(MAP).orElseThrow().open());
            }
            src = SOURCES.get(base);
            if (src == null) {
                src = NativeImage.read(mc.getResourceManager().getResource(base).orElseThrow().open());
                SOURCES.put(base, src);
            }
        } catch (Exception e) { return base; }
        // A skin that isn't 64x64 doesn't line up with the regions, so it is left untouched.
        if (src.getWidth() != 64 || src.getHeight() != 64) return base;

        // Bounded cache: retire the least recently used texture.
        if (BUILT.size() >= CACHE) {
            // With access order, the first key is the one used longest ago.
            String eldest = BUILT.keySet().iterator().next();
            ResourceLocation dead = BUILT.remove(eldest);
            TEXTURES.remove(eldest);
            mc.getTextureManager().release(dead);
        }

        DynamicTexture tex = new DynamicTexture(64, 64, true);
        NativeImage out = tex.getPixels();
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                int px = src.getPixelRGBA(x, y);
                int r = region(x, y);
                // Fully transparent texels, ignored regions and undamaged regions are copied
                // unchanged.
                if (r >= 0 && (px >>> 24) != 0 && steps[r] > 0) {
                    // Back to 0..1, e.g. step 3 gives 0.25.
                    float t = steps[r] / (float) STEPS;
                    int m = map.getPixelRGBA(x, y) & 0xFF;
                    px = plate ? plate(px, x, y, t, m) : cloth(px, x, y, t, m);
                }
                out.setPixelRGBA(x, y, px);
            }
        }
        tex.upload();
        // A fresh random path per build, so a rebuilt key never collides with a texture still
        // registered.
        ResourceLocation loc = ResourceLocation.fromNamespaceAndPath("galriria", "suit_damage/" + java.util.UUID.randomUUID());
        mc.getTextureManager().register(loc, tex);
        BUILT.put(key, loc);
        TEXTURES.put(key, tex);
        return loc;
    }

    /** Cloth: torn through near the wound, frayed and darkened around it, scuffed elsewhere. */
    private static int cloth(int px, int x, int y, float t, int m) {
        // Depth runs from 0 to about 8.63; at t = 0.25 texels with m up to 28 are cut through and
        // those up to 45 are frayed, while m = 255 is never cut.
        float depth = m / 254F * 8.6F;
        float holed = t * 7.4F - 0.3F;
        if (m < 255 && depth <= holed * 0.62F) return 0;   // torn through to nothing
        if (m < 255 && depth <= holed)         return darken(px, 0.45F); // frayed edge
        // Outside the cut the surface is scuffed with a scattered pattern.
        if (t > 0.08F && (x * 31 + y * 17) % 9 < Math.round(t * 5)) return darken(px, 0.7F);
        return px;
    }

    /** Plate: bare metal where the plating is shed, a darkened dent ring around it,
     *  scattered scratches and a worn coating beyond. */
    private static int plate(int px, int x, int y, float t, int m) {
        float depth = m / 254F * 8.6F;
        // Reach is 7t - 0.6, negative below about t = 0.086, so light wear only scratches; at t =
        // 0.25 the plate is shed where depth is at most 0.575.
        float reach = t * 28 * 0.25F - 0.6F;
        int h = hash(x, y);
        if (m < 255 && depth <= reach * 0.5F)  {         // the plate is shed: bare under-metal
            if (h % 11 == 0) return 0xFF1C4AC8;
            if (h % 13 == 0) return 0xFF2E7EC0;
            return (h & 1) == 0 ? 0xFF2A2626 : 0xFF1C1A1A;
        }
        if (m < 255 && depth <= reach)         { // the ring: panel bent in
            // The outer part of the ring is tinted, the inner part simply darkened.
            return depth > reach * 0.8F ? tint(darken(px, 0.45F), 0xFF183048, 0.35F) : darken(px, 0.22F);
        }
        if (t > 0.1F && (x + y * 2 + (h & 3)) % 9 == 0 && h % 5 < Math.round(t * 5)) {
            return tint(px, 0xFFC4C4C8, 0.55F);          // scratches
        }
        // The worn coating reaches 1.4 depth units past the ring, and only once t exceeds 0.3.
        if (t > 0.3F && m < 255 && depth <= reach + 1.4F) {
            return darken(px, 0.72F);                    // worn coating
        }
        return px;
    }

    /** Deterministic per-texel hash, stable across frames. */
    private static int hash(int x, int y) {
        int h = x * 73856093 ^ y * 19349663;
        // Masked to non-negative, so the % tests above never see a negative remainder.
        return (h ^ (h >>> 13)) & 0x7FFFFFFF;
    }

    /**
     * Scales the three colour channels by k and keeps alpha unchanged.
     */
    private static int darken(int abgr, float k) {
        int a = abgr & 0xFF000000;
        int b = (int) (((abgr >> 16) & 0xFF) * k);
        int g = (int) (((abgr >> 8) & 0xFF) * k);
        int r = (int) ((abgr & 0xFF) * k);
        return a | b << 16 | g << 8 | r;
    }

    /** Blend every colour channel towards {@code to} by {@code k}, keeping the alpha. */
    private static int tint(int abgr, int to, float k) {
        int a = abgr & 0xFF000000;
        int out = 0;
        for (int sh = 0; sh < 24; sh += 8) {
            int s = (abgr >> sh) & 0xFF;
            int e = (to >> sh) & 0xFF;
            // Masking keeps each blended channel inside its own byte.
            out |= (((int) (s + (e - s) * k)) & 0xFF) << sh;
        }
        return a | out;
    }

    /** The item-durability wear, 0..1. */
    public static float worn(ItemStack stack) {
        return stack.isDamageableItem() && stack.getMaxDamage() > 0
                ? (float) stack.getDamageValue() / stack.getMaxDamage() : 0F;
    }
}
