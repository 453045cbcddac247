/*
 * Registers the operator-only /galriria command tree with Brigadier. The tree lets operators give,
 * remove and inspect powers, switch power terrain damage and server-wide ability settings, and run
 * debug actions on players. Each leaf node sends to a private static handler. The handler reads
 * the parsed arguments from the CommandContext, changes a player's data attachment or a static
 * config holder, pushes player changes to the client through the sync calls, and reports back
 * through sendSuccess or sendFailure. Many player commands come in two forms: one acts on the
 * caller through self, and one takes an explicit target player. Handlers return 1 on success, 0 on
 * refusal, or the number they read or set, and that return is the command's result.
 */
package com.galriria.supesmod.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.galriria.supesmod.event.CrashEvents;
import com.galriria.supesmod.power.CellRegen;
import com.galriria.supesmod.power.LanternColor;
import com.galriria.supesmod.power.LanternConfig;
import com.galriria.supesmod.power.MobPowers;
import com.galriria.supesmod.power.OneForAllWielder;
import com.galriria.supesmod.power.Power;
import com.galriria.supesmod.power.PowerData;
import com.galriria.supesmod.power.PowerManager;
import com.galriria.supesmod.power.ShazamTemple;
import com.galriria.supesmod.power.SpectrumManager;
import com.galriria.supesmod.power.GalririaRules;
import com.galriria.supesmod.power.GalririaSettings;
import com.galriria.supesmod.power.TitanPaths;
import com.galriria.supesmod.power.Titans;
import com.galriria.supesmod.power.TorchConfig;
import com.galriria.supesmod.power.VestigeDream;
import com.galriria.supesmod.power.VestigeQuirk;
import com.galriria.supesmod.registry.GalririaAttachments;

import java.util.Optional;
import java.util.function.BiFunction;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Builds the /galriria command tree. The permission check on the root covers every subcommand.
 */
public final class GalririaCommand {

    /**
     * The class only holds static builders and handlers, so the private constructor keeps it from
     * being instantiated.
     */
    private GalririaCommand() {
    }

    /** Debug crash event on the player - run with no argument to let CrashEvents choose, or name one. */
    private static int crash(CommandContext<CommandSourceStack> ctx, String which)
            throws CommandSyntaxException {
        // getPlayerOrException throws a CommandSyntaxException when the source is not a player,
        // such as the server console, so this debug command fails there before any event is
        // chosen.
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        CrashEvents.Kind kind = null;
        if (which != null) {
            // byId returns null for an id it does not know. A name that matches nothing is
            // therefore refused with result 0; it does not fall back to the random choice that a
            // missing name gets.
            kind = CrashEvents.Kind.byId(which);
            if (kind == null) {
                ctx.getSource().sendFailure(Component.literal("Unknown event: " + which));
                return 0;
            }
        }
        // The true flag on sendSuccess also echoes the summary to other operators and to the
        // server log, as with every state-changing reply in this class.
        Component summary = CrashEvents.trigger(player, kind);
        ctx.getSource().sendSuccess(() -> summary, true);
        return 1;
    }

    /** A boolean setting: "<flag> <value>". After the handler runs, GalririaSettings is told of the change. */
    private static <T extends ArgumentBuilder<CommandSourceStack, T>> T bool(
            T node, BiFunction<CommandContext<CommandSourceStack>, Boolean, Integer> run) {
        // T is the builder's own type, so node.then hands back the same literal and the caller can
        // keep chaining onto it. The child argument is always named "value" and parses true or
        // false. For example, "destruction all false" calls run with on = false and then calls
        // GalririaSettings.changed.
        return node.then(Commands.argument("value", BoolArgumentType.bool())
                .executes(ctx -> {
                    // The handler runs before GalririaSettings.changed, so the change notice always
                    // sees the new value, whatever the handler returns.
                    int result = run.apply(ctx, BoolArgumentType.getBool(ctx, "value"));
                    GalririaSettings.changed(ctx.getSource().getServer());
                    return result;
                }));
    }

    /**
     * Turns a boolean into the word used in every reply and status line here.
     */
    private static String onOff(boolean on) {
        return on ? "on" : "off";
    }

    /** Power terrain damage, with one switch per destruction kind. */
    private static LiteralArgumentBuilder<CommandSourceStack> destruction() {
        // Running bare "destruction" with no child prints the status report instead of changing
        // anything.
        LiteralArgumentBuilder<CommandSourceStack> node = Commands.literal("destruction")
                .executes(GalririaCommand::destructionStatus);

        // The master switch first - it overrules every switch below it.
        node.then(bool(Commands.literal("all"), (ctx, on) -> {
            // Only the master flag changes here; each per-kind switch keeps its own stored value,
            // so turning "all" back on restores whatever the individual switches held.
            GalririaRules.setWorldDestruction(on);
            ctx.getSource().sendSuccess(
                    () -> Component.literal("All power terrain damage: " + onOff(on)), true);
            return 1;
        }));

        // One literal is added per Destruction constant, named by its id(). A new enum constant
        // therefore gets a subcommand and a status line with no other change. The loop variable is
        // effectively final on each pass, so each lambda sets its own switch.
        for (GalririaRules.Destruction switchFor : GalririaRules.Destruction.values()) {
            node.then(bool(Commands.literal(switchFor.id()), (ctx, on) -> {
                GalririaRules.set(switchFor, on);
                // worldDestruction is read after the set, so the reply warns when the master
                // switch overrules this one. For example, with all off, "destruction X true"
                // answers "...: on (but all destruction is off)".
                ctx.getSource().sendSuccess(() -> Component.literal(
                        switchFor.description + ": " + onOff(on)
                                + (GalririaRules.worldDestruction() ? "" : " (but all destruction is off)")),
                        true);
                return 1;
            }));
        }

        // Block radius of the supernova, 0-24.
        node.then(Commands.literal("supernova_radius")
                .then(Commands.argument("blocks", IntegerArgumentType.integer(0, 24))
                        .executes(ctx -> {
                            // Brigadier enforces the 0-24 range while parsing, so a value such as
                            // 30 is rejected as a syntax error and this body never runs.
                            int radius = IntegerArgumentType.getInteger(ctx, "blocks");
                            TorchConfig.setNovaRadius(radius);
                            // This node is not built through bool, so it has to announce the
                            // change to GalririaSettings itself, after the new radius is stored.
                            GalririaSettings.changed(ctx.getSource().getServer());
                            ctx.getSource().sendSuccess(
                                    () -> Component.literal("Supernova block radius: " + radius), true);
                            return 1;
                        })));
        return node;
    }

    /**
     * The status shows the master flag, then each kind's own stored switch in enum order, then the
     * radius. A kind can read "on" while the master is off, which is why the master line comes
     * first. The false logging flag keeps the report to the caller.
     */
    private static int destructionStatus(CommandContext<CommandSourceStack> ctx) {
        boolean all = GalririaRules.worldDestruction();
        MutableComponent out = Component.literal("Power terrain damage - all: " + onOff(all));
        for (GalririaRules.Destruction switchFor : GalririaRules.Destruction.values()) {
            out.append("\n  " + switchFor.id() + ": "
                    + onOff(GalririaRules.enabled(switchFor)) + " - " + switchFor.description);
        }
        out.append("\n  supernova_radius: " + TorchConfig.novaRadius());
        ctx.getSource().sendSuccess(() -> out, false);
        return 1;
    }

    /**
     * The requires check on the root runs before any child, so a source below permission level 2
     * can neither see nor run any subcommand in the tree.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("galriria")
                .requires(src -> src.hasPermission(2))
                .then(Commands.literal("power")
                        .then(Commands.literal("add")
                                .then(Commands.argument("power", StringArgumentType.word())
                                        .suggests((ctx, sb) -> SharedSuggestionProvider
                                                .suggest(java.util.Arrays.stream(Power.values())
                                                        .map(Power::id), sb))
                                        .executes(ctx -> add(ctx, self(ctx), null))
                                        .then(Commands.argument("target", EntityArgument.player())
                                                .executes(ctx -> add(ctx,
                                                        EntityArgument.getPlayer(ctx, "target"), null)))
                                        .then(Commands.literal("variant")
                                                .then(Commands.argument("variant", StringArgumentType.word())
                                                        .suggests((ctx, sb) -> SharedSuggestionProvider
                                                                .suggest(java.util.Arrays.stream(
                                                                                OneForAllWielder.values())
                                                                        .map(OneForAllWielder::id), sb))
                                                        .executes(ctx -> add(ctx, self(ctx),
                                                                StringArgumentType.getString(ctx, "variant")))
                                                        .then(Commands.argument("target", EntityArgument.player())
                                                                .executes(ctx -> add(ctx,
                                                                        EntityArgument.getPlayer(ctx, "target"),
                                                                        StringArgumentType.getString(ctx, "variant"))))))))
                        .then(Commands.literal("remove")
                                .executes(ctx -> remove(ctx, self(ctx)))
                                .then(Commands.argument("target", EntityArgument.player())
                                        .executes(ctx -> remove(ctx, EntityArgument.getPlayer(ctx, "target")))))
                        .then(Commands.literal("get")
                                .executes(ctx -> get(ctx, self(ctx)))
                                .then(Commands.argument("target", EntityArgument.player())
                                        .executes(ctx -> get(ctx, EntityArgument.getPlayer(ctx, "target")))))
                        .then(Commands.literal("list").executes(GalririaCommand::list)))
                .then(destruction())
                // Server-wide ability settings
                .then(Commands.literal("settings")
                        .then(bool(Commands.literal("cooldowns"), (ctx, on) -> {
                            // Turning cooldowns off also clears the cooldowns already running for
                            // online players. Turning them back on does not restore what was
                            // cleared.
                            GalririaRules.setCooldowns(on);
                            if (!on) clearAllCooldowns(ctx.getSource().getServer());
                            ctx.getSource().sendSuccess(
                                    () -> Component.literal("Ability cooldowns: " + onOff(on)), true);
                            return 1;
                        }))
                        .then(bool(Commands.literal("suit_durability"), (ctx, on) -> {
                            GalririaRules.setSuitDurability(on);
                            ctx.getSource().sendSuccess(
                                    () -> Component.literal("Suit durability: " + onOff(on)), true);
                            return 1;
                        }))
                        .then(bool(Commands.literal("lantern_energy_depletion"), (ctx, on) -> {
                            // Only the LanternConfig flag changes here; the reply does not touch
                            // any player's stored energy.
                            LanternConfig.setEnergyDepletion(on);
                            ctx.getSource().sendSuccess(
                                    () -> Component.literal("Lantern energy depletion: " + onOff(on)), true);
                            return 1;
                        }))
                        // Powered mobs: one switch turns them on, a percentage sets how many
                        // spawns get a power.
                        .then(bool(Commands.literal("powered_mobs"), (ctx, on) -> {
                            // The reply includes the current spawn chance, so an operator turning
                            // mobs on can see how often they will appear without a second command.
                            MobPowers.setEnabled(on);
                            GalririaSettings.changed(ctx.getSource().getServer());
                            ctx.getSource().sendSuccess(
                                    () -> Component.literal("Powered mobs: " + onOff(on)
                                            + " (" + MobPowers.chance() + "% of spawns)"), true);
                            return 1;
                        }))
                        .then(Commands.literal("powered_mob_chance")
                                .executes(ctx -> {
                                    // With no percent given, the node only reports. It returns the
                                    // chance as the command result, so, for example, 25% yields
                                    // result 25 for anything that stores command results.
                                    int chance = MobPowers.chance();
                                    ctx.getSource().sendSuccess(
                                            () -> Component.literal("Powered mob chance: " + chance + "%"), false);
                                    return chance;
                                })
                                .then(Commands.argument("percent", IntegerArgumentType.integer(0, 100))
                                        .executes(ctx -> {
                                            // The 0-100 range is checked by the argument parser.
                                            // The setting is stored before
                                            // GalririaSettings.changed runs, so that notice sees
                                            // the new chance.
                                            int chance = IntegerArgumentType.getInteger(ctx, "percent");
                                            MobPowers.setChance(chance);
                                            GalririaSettings.changed(ctx.getSource().getServer());
                                            ctx.getSource().sendSuccess(
                                                    () -> Component.literal("Powered mob chance: " + chance + "%"), true);
                                            return chance;
                                        })))
                        // Cellular Regeneration rate in percent; 0 means no regeneration.
                        .then(Commands.literal("cellular_regeneration_rate")
                                .executes(ctx -> {
                                    // The read-only form returns the rate itself as the command
                                    // result, the same as the powered mob chance node.
                                    int rate = CellRegen.ratePercent();
                                    ctx.getSource().sendSuccess(
                                            () -> Component.literal("Cellular Regeneration rate: " + rate + "%"), false);
                                    return rate;
                                })
                                .then(Commands.argument("percent", IntegerArgumentType.integer(0, 100_000))
                                        .executes(ctx -> {
                                            // The argument allows up to 100_000 percent. A rate of
                                            // 250 is therefore stored as 250 and shown as "250%".
                                            int rate = IntegerArgumentType.getInteger(ctx, "percent");
                                            CellRegen.setRatePercent(rate);
                                            GalririaSettings.changed(ctx.getSource().getServer());
                                            ctx.getSource().sendSuccess(() -> Component.literal(
                                                    "Cellular Regeneration rate: " + rate + "%"
                                                            + (rate == 0 ? " (no regeneration)" : "")), true);
                                            return rate;
                                        }))))
                // Debug tools for testing.
                .then(Commands.literal("debug")
                        .then(Commands.literal("event")
                                .executes(ctx -> crash(ctx, null))
                                .then(Commands.argument("kind", StringArgumentType.word())
                                        .suggests((ctx, sb) -> SharedSuggestionProvider
                                                .suggest(java.util.Arrays.stream(CrashEvents.Kind.values())
                                                        .map(k -> k.id), sb))
                                        .executes(ctx -> crash(ctx,
                                                StringArgumentType.getString(ctx, "kind")))))
                        .then(Commands.literal("karma")
                                .then(Commands.literal("get")
                                        .executes(ctx -> getKarma(ctx, self(ctx)))
                                        .then(Commands.argument("target", EntityArgument.player())
                                                .executes(ctx -> getKarma(ctx, EntityArgument.getPlayer(ctx, "target")))))
                                .then(Commands.literal("set")
                                        .then(Commands.argument("value", IntegerArgumentType.integer())
                                                .executes(ctx -> setKarma(ctx, self(ctx)))
                                                .then(Commands.argument("target", EntityArgument.player())
                                                        .executes(ctx -> setKarma(ctx, EntityArgument.getPlayer(ctx, "target"))))))
                                .then(Commands.literal("add")
                                        .then(Commands.argument("value", IntegerArgumentType.integer())
                                                .executes(ctx -> addKarma(ctx, self(ctx)))
                                                .then(Commands.argument("target", EntityArgument.player())
                                                        .executes(ctx -> addKarma(ctx, EntityArgument.getPlayer(ctx, "target")))))))
                        .then(Commands.literal("spectrum")
                                .then(Commands.literal("get")
                                        .executes(ctx -> getSpectrum(ctx, self(ctx)))
                                        .then(Commands.argument("target", EntityArgument.player())
                                                .executes(ctx -> getSpectrum(ctx, EntityArgument.getPlayer(ctx, "target")))))
                                .then(Commands.literal("set")
                                        .then(Commands.argument("emotion", StringArgumentType.word())
                                                .suggests((c, b) -> SharedSuggestionProvider.suggest(EMOTIONS, b))
                                                .then(Commands.argument("percent", IntegerArgumentType.integer(0, 100))
                                                        .executes(ctx -> setSpectrum(ctx, self(ctx)))
                                                        .then(Commands.argument("target", EntityArgument.player())
                                                                .executes(ctx -> setSpectrum(ctx, EntityArgument.getPlayer(ctx, "target")))))))
                                .then(Commands.literal("add")
                                        // negatives allowed: this is also how you cool one off
                                        .then(Commands.argument("emotion", StringArgumentType.word())
                                                .suggests((c, b) -> SharedSuggestionProvider.suggest(EMOTIONS, b))
                                                .then(Commands.argument("percent", IntegerArgumentType.integer(-100, 100))
                                                        .executes(ctx -> addSpectrum(ctx, self(ctx)))
                                                        .then(Commands.argument("target", EntityArgument.player())
                                                                .executes(ctx -> addSpectrum(ctx, EntityArgument.getPlayer(ctx, "target")))))))
                                // Offer a ring of the given emotion to the player.
                                .then(Commands.literal("ring")
                                        .then(Commands.argument("emotion", StringArgumentType.word())
                                                .suggests((c, b) -> SharedSuggestionProvider.suggest(EMOTIONS, b))
                                                .executes(ctx -> offerRing(ctx, self(ctx)))
                                                .then(Commands.argument("target", EntityArgument.player())
                                                        .executes(ctx -> offerRing(ctx, EntityArgument.getPlayer(ctx, "target")))))))
                        .then(Commands.literal("oneforall_tolerance")
                                .then(Commands.argument("percent", IntegerArgumentType.integer(0, 100))
                                        .executes(ctx -> setTolerance(ctx, self(ctx)))
                                        .then(Commands.argument("target", EntityArgument.player())
                                                .executes(ctx -> setTolerance(ctx,
                                                        EntityArgument.getPlayer(ctx, "target"))))))
                        .then(Commands.literal("viltrumite_age")
                                .then(Commands.argument("age", IntegerArgumentType.integer(0))
                                        .executes(ctx -> setAge(ctx, self(ctx)))
                                        .then(Commands.argument("target", EntityArgument.player())
                                                .executes(ctx -> setAge(ctx, EntityArgument.getPlayer(ctx, "target"))))))
                        .then(Commands.literal("injury_heal_rate")
                                .executes(ctx -> {
                                    // The read-only form returns the current multiplier as the
                                    // command result.
                                    int rate = com.galriria.supesmod.power.OfaNinth.healRate();
                                    ctx.getSource().sendSuccess(
                                            () -> Component.literal("Injury heal rate: " + rate + "x"), false);
                                    return rate;
                                })
                                .then(Commands.argument("rate", IntegerArgumentType.integer(1, 100))
                                        .executes(ctx -> {
                                            int rate = IntegerArgumentType.getInteger(ctx, "rate");
                                            com.galriria.supesmod.power.OfaNinth.setHealRate(rate);
                                            ctx.getSource().sendSuccess(
                                                    () -> Component.literal("Injury heal rate: " + rate + "x"
                                                            + (rate >= 100 ? " (instant)" : "")), true);
                                            return rate;
                                        })))
                        // Chance of the Rock of Eternity; karma 50+ is still needed.
                        .then(Commands.literal("shazam_chance")
                                .executes(ctx -> {
                                    // Reads the chance without changing it and returns it as the
                                    // command result.
                                    int pct = ShazamTemple.chance();
                                    ctx.getSource().sendSuccess(
                                            () -> Component.literal("Rock of Eternity chance: " + pct + "%"), false);
                                    return pct;
                                })
                                .then(Commands.argument("percent", IntegerArgumentType.integer(0, 100))
                                        .executes(ctx -> {
                                            int pct = IntegerArgumentType.getInteger(ctx, "percent");
                                            // The reply repeats the karma rule because this
                                            // percentage does not replace the karma requirement.
                                            ShazamTemple.setChance(pct);
                                            ctx.getSource().sendSuccess(
                                                    () -> Component.literal("Rock of Eternity chance: " + pct + "%"
                                                            + " (karma 50+ still needed)"), true);
                                            return pct;
                                        })))
                        // Spawn an Inheritor holding the given titan, two blocks ahead of the player.
                        .then(Commands.literal("inheritor")
                                .then(Commands.argument("titan", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider
                                                .suggest(java.util.List.of("attack", "armored", "colossal"), b))
                                        .executes(ctx -> {
                                            // The name is upper-cased with Locale.ROOT so that
                                            // valueOf matches the enum names whatever the server's
                                            // default locale is. For example, "attack" becomes
                                            // ATTACK. The suggestion list is fixed, but any
                                            // constant name of Titans.Kind is accepted.
                                            String t = StringArgumentType.getString(ctx, "titan")
                                                    .toUpperCase(java.util.Locale.ROOT);
                                            Titans.Kind k;
                                            // valueOf throws IllegalArgumentException for a name
                                            // that is not a constant. That exception is the only
                                            // check on the word, and it is turned into a failure
                                            // with result 0.
                                            try { k = Titans.Kind.valueOf(t); }
                                            catch (IllegalArgumentException e) {
                                                ctx.getSource().sendFailure(Component.literal("Unknown titan: "
                                                        + t.toLowerCase(java.util.Locale.ROOT)));
                                                return 0;
                                            }
                                            // The inheritor always spawns next to the calling
                                            // player, so this node needs a player source and has
                                            // no target form.
                                            ServerPlayer p = ctx.getSource().getPlayerOrException();
                                            // The look vector is scaled by 2 on x and z, and its y
                                            // is dropped. Looking level along +x, the look is
                                            // (1,0,0), so the spawn point is 2 blocks ahead at
                                            // foot height. Looking steeply up or down shrinks the
                                            // horizontal part, so the spawn lands closer, down to
                                            // about the player's own position.
                                            var made = TitanPaths.spawnInheritor(p.serverLevel(),
                                                    p.position().add(p.getLookAngle().multiply(2, 0, 2)), k);
                                            // A null result from spawnInheritor is still sent
                                            // through sendSuccess as "Couldn't spawn it", but the
                                            // command result is 0.
                                            ctx.getSource().sendSuccess(() -> Component.literal(made == null
                                                            ? "Couldn't spawn it"
                                                            : "Spawned the " + t.toLowerCase(java.util.Locale.ROOT)
                                                                    + " Inheritor - it holds the titan now"),
                                                    true);
                                            return made == null ? 0 : 1;
                                        })))
                        // Land the player on a Lantern corps homeworld by id.
                        .then(Commands.literal("lantern_world")
                                .then(Commands.argument("planet", StringArgumentType.word())
                                        .suggests((ctx, sb) -> SharedSuggestionProvider
                                                .suggest(java.util.List.of("oa", "qward", "ysmault",
                                                        "okaara", "odym", "zamaron", "nok"), sb))
                                        .executes(ctx -> {
                                            // The id must match a Body id exactly, with case
                                            // mattering. That body must also have a non-null corps
                                            // in LanternWorlds. The suggestions are a fixed list
                                            // that is not read from either enum.
                                            String id = StringArgumentType.getString(ctx, "planet");
                                            for (com.galriria.supesmod.power.Cosmos.Body b
                                                    : com.galriria.supesmod.power.Cosmos.Body.values()) {
                                                if (b.id().equals(id)
                                                        && com.galriria.supesmod.power.LanternWorlds
                                                        .corps(b) != null) {
                                                    // On a match the player is landed and the command
                                                    // returns 1 at once with no reply of its own. Any
                                                    // message comes from Cosmos.land.
                                                    com.galriria.supesmod.power.Cosmos.land(
                                                            ctx.getSource().getPlayerOrException(), b);
                                                    return 1;
                                                }
                                            }
                                            // This is reached only when no body passed both tests.
                                            ctx.getSource().sendFailure(
                                                    Component.literal("No such Lantern homeworld: " + id));
                                            return 0;
                                        })))
                        // Summon Shazam for the player, or for a named target.
                        .then(Commands.literal("shazam_summon")
                                .executes(ctx -> {
                                    // The summon result is not checked, so the command always
                                    // returns 1 once a player is found.
                                    ShazamTemple.summon(ctx.getSource().getPlayerOrException());
                                    return 1;
                                })
                                .then(Commands.argument("target", EntityArgument.player())
                                        .executes(ctx -> {
                                            ShazamTemple.summon(EntityArgument.getPlayer(ctx, "target"));
                                            return 1;
                                        })))
                        .then(Commands.literal("ghostrider_reset")
                                .executes(ctx -> resetGhostRider(ctx, self(ctx)))
                                .then(Commands.argument("target", EntityArgument.player())
                                        .executes(ctx -> resetGhostRider(ctx, EntityArgument.getPlayer(ctx, "target")))))
                        // Start a vestige dream now, into the named quirk or the first open one.
                        .then(Commands.literal("vestige_dream")
                                .executes(ctx -> vestigeDream(ctx, null))
                                .then(Commands.argument("quirk", StringArgumentType.word())
                                        .executes(ctx -> vestigeDream(ctx, StringArgumentType.getString(ctx, "quirk"))))));
        dispatcher.register(root);
    }

    /**
     * Used by every form with no target argument, so those forms fail with a command error when
     * run from a non-player source.
     */
    private static ServerPlayer self(CommandContext<CommandSourceStack> ctx)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        return ctx.getSource().getPlayerOrException();
    }

    /**
     * The power id is checked here, but the variant string is passed on as typed. Its suggestions
     * list OneForAllWielder ids, and this method accepts a variant with any power.
     */
    private static int add(CommandContext<CommandSourceStack> ctx, ServerPlayer target, String variant) {
        String id = StringArgumentType.getString(ctx, "power");
        // Power.byId gives an empty Optional for an unknown id, which is reported and returns 0
        // before anything is granted.
        Optional<Power> power = Power.byId(id);
        if (power.isEmpty()) {
            ctx.getSource().sendFailure(Component.literal("Unknown power: " + id));
            return 0;
        }
        if (variant == null) {
            PowerManager.grant(target, power.get());
        } else {
            PowerManager.grant(target, power.get(), variant);
        }
        // The power name is a translatable component, so each receiving client shows it in its own
        // language.
        ctx.getSource().sendSuccess(() -> Component.literal("Gave ")
                .append(Component.translatable(power.get().nameKey()))
                .append(" to " + target.getGameProfile().getName()), true);
        return 1;
    }

    private static int setAge(CommandContext<CommandSourceStack> ctx, ServerPlayer target) {
        // Age is parsed as zero or more and stored unchanged as the new Viltrumite age.
        int age = IntegerArgumentType.getInteger(ctx, "age");
        target.setData(com.galriria.supesmod.registry.GalririaAttachments.VILTRUMITE_AGE.get(), age);
        // The last-day stamp is set to the current game day, which is game time divided by 24000
        // ticks per day. For example, game time 50_000 gives day 2.
        target.setData(com.galriria.supesmod.registry.GalririaAttachments.VILTRUMITE_LAST_DAY.get(),
                target.level().getGameTime() / 24000L);
        ctx.getSource().sendSuccess(() -> Component.literal("Set "
                + target.getGameProfile().getName() + "'s Viltrumite age to " + age), true);
        return age;
    }

    private static int getKarma(CommandContext<CommandSourceStack> ctx, ServerPlayer target) {
        // Reads the stored karma and returns it as the command result, so the value can be
        // captured as well as read in chat.
        int k = target.getData(com.galriria.supesmod.registry.GalririaAttachments.KARMA.get());
        ctx.getSource().sendSuccess(() -> Component.literal(
                target.getGameProfile().getName() + " has karma: " + k), false);
        return k;
    }

    private static int setKarma(CommandContext<CommandSourceStack> ctx, ServerPlayer target) {
        int v = IntegerArgumentType.getInteger(ctx, "value");
        // The new value is stored on the player first and then sent to that player's client with
        // syncKarma.
        target.setData(com.galriria.supesmod.registry.GalririaAttachments.KARMA.get(), v);
        com.galriria.supesmod.network.GalririaNetwork.syncKarma(target, v);
        ctx.getSource().sendSuccess(() -> Component.literal("Set "
                + target.getGameProfile().getName() + "'s karma to " + v), true);
        return v;
    }

    private static int addKarma(CommandContext<CommandSourceStack> ctx, ServerPlayer target) {
        int d = IntegerArgumentType.getInteger(ctx, "value");
        // This is plain int addition, so with an unbounded delta a sum past Integer.MAX_VALUE
        // wraps to a negative number. For example, 2_147_483_000 + 1_000 gives a negative karma.
        int v = target.getData(com.galriria.supesmod.registry.GalririaAttachments.KARMA.get()) + d;
        target.setData(com.galriria.supesmod.registry.GalririaAttachments.KARMA.get(), v);
        com.galriria.supesmod.network.GalririaNetwork.syncKarma(target, v);
        ctx.getSource().sendSuccess(() -> Component.literal(
                target.getGameProfile().getName() + "'s karma is now " + v), true);
        return v;
    }

    /**
     * The match ignores case, so "Foo" and "FOO" find the same quirk. A null which never matches,
     * so quirk stays null.
     */
    private static int vestigeDream(CommandContext<CommandSourceStack> ctx, String which)
            throws CommandSyntaxException {
        VestigeQuirk quirk = null;
        for (VestigeQuirk q : VestigeQuirk.values()) {
            if (q.name().equalsIgnoreCase(which)) quirk = q;
        }
        // An unknown or absent quirk lets force fall back to the first open one.
        Component refused = VestigeDream.force(self(ctx), quirk);
        // force returns a message explaining a refusal, or null when the dream was started. The
        // message is passed straight to sendFailure.
        if (refused != null) {
            ctx.getSource().sendFailure(refused);
            return 0;
        }
        return 1;
    }

    /**
     * All four Ghost Rider flags are cleared and the client is synced with false. The power is
     * removed only when it is currently GHOST_RIDER; any other power is left alone.
     */
    private static int resetGhostRider(CommandContext<CommandSourceStack> ctx, ServerPlayer target) {
        target.setData(com.galriria.supesmod.registry.GalririaAttachments.GHOST_RIDER_DEALT.get(), false);
        target.setData(com.galriria.supesmod.registry.GalririaAttachments.GHOST_RIDER_AWAITING.get(), false);
        target.setData(com.galriria.supesmod.registry.GalririaAttachments.GHOST_RIDER_ACTIVE.get(), false);
        target.setData(com.galriria.supesmod.registry.GalririaAttachments.GHOST_RIDER_FORCED_DONE.get(), false);
        com.galriria.supesmod.network.GalririaNetwork.syncGhostRider(target, false);
        if (PowerManager.get(target).orElse(null) == Power.GHOST_RIDER) PowerManager.remove(target);
        ctx.getSource().sendSuccess(() -> Component.literal("Reset Ghost Rider state for "
                + target.getGameProfile().getName() + " (Mephisto can visit again)"), true);
        return 1;
    }

    /**
     * Reports success whether or not the target had a power beforehand.
     */
    private static int remove(CommandContext<CommandSourceStack> ctx, ServerPlayer target) {
        PowerManager.remove(target);
        ctx.getSource().sendSuccess(
                () -> Component.literal("Removed power from " + target.getGameProfile().getName()), true);
        return 1;
    }

    /**
     * Returns 1 whether or not a power is found. An empty Optional shows as "none".
     */
    private static int get(CommandContext<CommandSourceStack> ctx, ServerPlayer target) {
        Optional<Power> power = PowerManager.get(target);
        Component name = power.map(p -> Component.translatable(p.nameKey()))
                .orElse(Component.literal("none"));
        ctx.getSource().sendSuccess(() -> Component.literal(
                target.getGameProfile().getName() + " has power: ").append(name), false);
        return 1;
    }

    /**
     * Joins the ids with commas, skipping the comma after the last one, and returns the count. For
     * example, three powers give "Powers: a, b, c" and result 3.
     */
    private static int list(CommandContext<CommandSourceStack> ctx) {
        StringBuilder sb = new StringBuilder("Powers: ");
        Power[] powers = Power.values();
        for (int i = 0; i < powers.length; i++) {
            sb.append(powers[i].id());
            if (i < powers.length - 1) sb.append(", ");
        }
        ctx.getSource().sendSuccess(() -> Component.literal(sb.toString()), false);
        return powers.length;
    }

    /**
     * Works only for players whose PowerData holds the One For All id. Anyone else is refused with
     * result 0 before anything changes.
     */
    private static int setTolerance(CommandContext<CommandSourceStack> ctx, ServerPlayer target) {
        int percent = IntegerArgumentType.getInteger(ctx, "percent");
        PowerData data = target.getData(GalririaAttachments.POWER.get());
        if (!data.hasPowerId(Power.ONE_FOR_ALL.id())) {
            ctx.getSource().sendFailure(Component.literal(
                    target.getGameProfile().getName() + " does not carry One For All"));
            return 0;
        }
        // Percent is stored as a fraction, so 45 becomes 0.45f. Integer division is avoided by
        // dividing by the float 100f. The change is followed by a sync so the client sees it.
        data.setTolerance(percent / 100f);
        PowerManager.sync(target);
        ctx.getSource().sendSuccess(() -> Component.literal("Tolerance set to " + percent
                + "% for " + target.getGameProfile().getName()), true);
        return 1;
    }

    /** Reset every player's ability cooldowns - used when cooldowns are switched off. */
    private static void clearAllCooldowns(MinecraftServer server) {
        // Only players online now are visited, so offline players keep their cooldowns. Slots 0
        // through 4 are cleared, and each player is synced after their slots are reset.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            PowerData data = player.getData(com.galriria.supesmod.registry.GalririaAttachments.POWER.get());
            for (int slot = 0; slot < 5; slot++) data.clearCooldown(slot);
            PowerManager.sync(player);
        }
    }

    /**
     * Built once when the class loads, from the id of each LanternColor. It feeds the emotion
     * suggestions on every spectrum node.
     */
    private static final String[] EMOTIONS = java.util.Arrays.stream(LanternColor.values())
            .map(LanternColor::id).toArray(String[]::new);

    /**
     * An unknown emotion throws a CommandSyntaxException. Brigadier shows it as a command error,
     * and the calling handler stops before changing anything.
     */
    private static LanternColor emotion(CommandContext<CommandSourceStack> ctx)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        String id = StringArgumentType.getString(ctx, "emotion");
        return LanternColor.byId(id).orElseThrow(() -> new com.mojang.brigadier.exceptions
                .SimpleCommandExceptionType(Component.literal("No such emotion: " + id)).create());
    }

    private static int getSpectrum(CommandContext<CommandSourceStack> ctx, ServerPlayer target) {
        // of returns the player's spectrum, read here only for display.
        var spectrum = SpectrumManager.of(target);
        // Strongest first
        java.util.List<LanternColor> order = new java.util.ArrayList<>(java.util.Arrays.asList(LanternColor.values()));
        // b and a are swapped in the comparator to sort from strongest to weakest. List.sort is
        // stable, so equal strengths keep their enum order.
        order.sort((a, b) -> Float.compare(spectrum.get(b), spectrum.get(a)));
        StringBuilder out = new StringBuilder(target.getGameProfile().getName() + ":");
        for (LanternColor colour : order) {
            // Each strength is a fraction shown as a rounded percent. For example, 0.456 shows as
            // "46%".
            out.append(' ').append(colour.id()).append(' ')
                    .append(Math.round(spectrum.get(colour) * 100f)).append('%');
        }
        ctx.getSource().sendSuccess(() -> Component.literal(out.toString()), false);
        return 1;
    }

    private static int setSpectrum(CommandContext<CommandSourceStack> ctx, ServerPlayer target)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        LanternColor colour = emotion(ctx);
        int percent = IntegerArgumentType.getInteger(ctx, "percent");
        var spectrum = SpectrumManager.of(target);
        // Percent becomes a fraction, so 70 is stored as 0.7. The whole spectrum is then written
        // back to the attachment and synced.
        spectrum.set(colour, percent / 100f);
        target.setData(com.galriria.supesmod.registry.GalririaAttachments.SPECTRUM.get(), spectrum);
        SpectrumManager.sync(target);
        ctx.getSource().sendSuccess(() -> Component.literal(target.getGameProfile().getName()
                + "'s " + colour.id() + " is now " + percent + "%"), true);
        return 1;
    }

    private static int addSpectrum(CommandContext<CommandSourceStack> ctx, ServerPlayer target)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        LanternColor colour = emotion(ctx);
        int percent = IntegerArgumentType.getInteger(ctx, "percent");
        // The delta lies between -1.0 and 1.0 because the argument allows -100 to 100. feel only
        // raises an emotion, so a negative delta is taken off here and stored before the sync.
        if (percent < 0) {
            var spectrum = SpectrumManager.of(target);
            spectrum.add(colour, percent / 100f);
            target.setData(com.galriria.supesmod.registry.GalririaAttachments.SPECTRUM.get(), spectrum);
        } else {
            // Non-negative deltas, zero included, go through feel.
            SpectrumManager.feel(target, colour, percent / 100f);
        }
        SpectrumManager.sync(target);
        ctx.getSource().sendSuccess(() -> Component.literal(target.getGameProfile().getName()
                + "'s " + colour.id() + " is now "
                + Math.round(SpectrumManager.of(target).get(colour) * 100f) + "%"), true);
        return 1;
    }

    private static int offerRing(CommandContext<CommandSourceStack> ctx, ServerPlayer target)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        LanternColor colour = emotion(ctx);
        // The reply is sent regardless of what offer does with the ring.
        SpectrumManager.offer(target, colour);
        ctx.getSource().sendSuccess(() -> Component.literal("A ring of " + colour.id()
                + " goes to " + target.getGameProfile().getName()), true);
        return 1;
    }
}
