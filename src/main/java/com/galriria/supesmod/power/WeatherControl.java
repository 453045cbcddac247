package com.galriria.supesmod.power;

import net.minecraft.server.level.ServerPlayer;

/**
 * <b>Weather control.</b> Pick one of three skies out of a dial — clear, rain,
 * or the thunderstorm — and the world's weather follows.
 */
public final class WeatherControl {

    /** The three skies, in dial order. Ids double as the lang key suffix. */
    public enum Sky {
        CLEAR, RAIN, STORM;

        /**
         * Locale.ROOT keeps the id stable under locales with other case rules, such as Turkish
         * dotted and dotless i.
         */
        public String id() { return name().toLowerCase(java.util.Locale.ROOT); }

        public String nameKey() { return "weather.galriria." + id(); }

        public String descKey() { return "weather.galriria." + id() + ".desc"; }

        public static Sky byId(String id) {
            // An unknown id gives null, and set() then does nothing.
            for (Sky sky : values()) if (sky.id().equals(id)) return sky;
            return null;
        }

        public static java.util.List<String> ids() {
            // The ids come out in declaration order, which is the dial order the menu shows.
            return java.util.Arrays.stream(values()).map(Sky::id).toList();
        }
    }

    /** Dial order: strike, beam, then weather. */
    public static final int SLOT_STRIKE = 0;
    public static final int SLOT_BEAM = 1;
    public static final int SLOT_WEATHER = 2;

    /** How long a chosen sky holds (ticks). */
    private static final int SPELL_TICKS = 24000;

    private WeatherControl() {}

    /** Opens the weather dial for the player. */
    public static void choose(ServerPlayer player) {
        com.galriria.supesmod.network.GalririaNetwork.openWeatherMenu(player, Sky.ids());
    }

    /** The dial answers: hold the chosen sky for a Minecraft day. */
    public static void set(ServerPlayer player, String id) {
        Sky sky = Sky.byId(id);
        if (sky == null) return;
        net.minecraft.server.level.ServerLevel level = player.serverLevel();
        switch (sky) {
            // The arguments are clear time, weather time, raining and thundering. 24000 ticks is
            // one Minecraft day: twenty minutes at 20 ticks a second.
            case CLEAR -> level.setWeatherParameters(SPELL_TICKS, 0, false, false);
            case RAIN -> level.setWeatherParameters(0, SPELL_TICKS, true, false);
            // Thunder is set together with rain, so the storm also rains.
            case STORM -> level.setWeatherParameters(0, SPELL_TICKS, true, true);
        }
        level.playSound(null, player.blockPosition(),
                net.minecraft.sounds.SoundEvents.BEACON_POWER_SELECT,
                net.minecraft.sounds.SoundSource.PLAYERS, 1.0F, sky == Sky.CLEAR ? 1.8F : 0.7F);
        player.displayClientMessage(net.minecraft.network.chat.Component.translatable("weather.galriria.set",
                net.minecraft.network.chat.Component.translatable(sky.nameKey()))
                .withStyle(net.minecraft.ChatFormatting.AQUA), true);
    }

    /** Hand particles while airborne, every other tick — server-driven, so other
     *  players see them too. */
    public static void tick(ServerPlayer player, PowerData data) {
        // Odd ticks and grounded players produce nothing, so particles appear at most ten times a
        // second.
        if (player.tickCount % 2 != 0 || player.onGround()) return;
        net.minecraft.server.level.ServerLevel level = player.serverLevel();
        // Horizontal unit vector to the player's right, used to place a puff at each hand.
        net.minecraft.world.phys.Vec3 look = player.getLookAngle();
        // (-z, 0, x) turns the look a quarter turn in the horizontal plane. Facing south (0, 0, 1)
        // gives (-1, 0, 0), which is west and the player's right.
        net.minecraft.world.phys.Vec3 right = new net.minecraft.world.phys.Vec3(-look.z, 0.0D, look.x);
        double len = right.length();
        // Looking straight up or down leaves no horizontal part, so +x stands in rather than
        // dividing by zero.
        right = len > 1.0E-4D ? right.scale(1.0D / len) : new net.minecraft.world.phys.Vec3(1.0D, 0.0D, 0.0D);
        // side is -1 and then +1, giving one puff per hand.
        for (int side = -1; side <= 1; side += 2) {
            net.minecraft.world.phys.Vec3 hand = player.getEyePosition()
                    .add(look.scale(0.35D)).add(0.0D, -0.55D, 0.0D).add(right.scale(0.42D * side));
            net.minecraft.world.phys.Vec3 trail = look.scale(-0.12D);
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.CLOUD, hand.x, hand.y, hand.z, 2, 0.06D, 0.06D, 0.06D, 0.0D);
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.END_ROD,
                    hand.x, hand.y, hand.z, 1, trail.x, trail.y, trail.z, 0.02D);
        }
    }
}
