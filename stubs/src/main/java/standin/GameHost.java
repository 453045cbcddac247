// Part of the stand-in host for galriria: loads the mod as the game and loader would, and plays typed verbs.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import mezz.jei.api.IModPlugin;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.standin.JeiCollector;
import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.gui.screens.inventory.MerchantScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.worldgen.biome.BiomeData;
import net.minecraft.locale.Language;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundMoveVehiclePacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.biome.OverworldBiomeBuilder;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.placement.BiomeFilter;
import net.minecraft.world.level.levelgen.placement.HeightRangePlacement;
import net.minecraft.world.level.levelgen.placement.HeightmapPlacement;
import net.minecraft.world.level.levelgen.placement.InSquarePlacement;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.placement.PlacementModifier;
import net.minecraft.world.level.levelgen.placement.RarityFilter;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.Villages;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.IContainerFactory;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import org.lwjgl.glfw.GLFW;
import terrablender.api.Region;
import terrablender.api.RegionType;
import terrablender.api.Regions;
import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

/**
 * The stand-in host: what the game and the loader do for a mod, and no more. It finds the mod's
 * {@code @Mod} classes through {@code META-INF/neoforge.mods.toml}, constructs them with a real
 * mod bus, fires the registry, setup and registration events, reads the mod's data files (lang,
 * tags over the game's own, blocks' loot tables, Curios slots, dimension types, dimensions,
 * structures, enchantments, recipes, world generation), starts a server (the overworld, the game's
 * Nether and End, the mod's dimensions) with an operator player and a client linked to it, and
 * then plays verbs typed one a line, printing what a player would see through {@link Out}:
 * <ul>
 * <li>{@code /<command>}; {@code tick [n]}; {@code key <mapping> [ticks|down|up]};
 * {@code use [item]}; {@code place <block> <x> <y> <z>}; {@code useon <x> <y> <z>} or
 * {@code useon <entity>} (the nearest one); {@code put <slot> <item> [count]} and
 * {@code take <slot>} in the open menu, or in the player's inventory when none is open (0-8
 * hotbar, 9-35 the rest, 36-39 armour from the feet up, 40 the offhand), or a curio slot by name;
 * {@code shift <slot>}; {@code point <x> <y>}, {@code click <x> <y> [right]}, {@code scroll <n>},
 * {@code type <text>} and {@code backspace [n]} (on the open screen's focused field),
 * {@code swing}, {@code jei};
 * {@code button <label>}; {@code hurt <amount> [damage type]}; {@code spawn <entity> <x> <y> <z> [baby]};
 * {@code attack <entity>}; {@code status}; {@code relog} (log out and in again);
 * {@code look <yaw> <pitch>}; {@code spawn player <name> <x> <y> <z>} (a second player, whom
 * {@code useon} and {@code attack} can name); {@code as <name> /<command>} or
 * {@code as <name> key ...}, {@code use}, {@code useon}, {@code attack} (played as that player, the
 * client taking that player's view); {@code break <x> <y> <z>} (mine a block);
 * {@code restart} (the server stops and starts again on the same world, its entities loaded from
 * disk); the game's commands include {@code /tp [player] <x> <y> <z>}, {@code /locate} and
 * {@code /execute in <dimension> run <command>}. The mouse verbs hold {@code key.use} or
 * {@code key.attack} while they act; pressed with {@code key}, those click at the last aim.</li>
 * <li>Each client tick draws a {@link Frame} after the open screen, running the mod's render
 * events, renderers and HUD layers ({@code key key.togglePerspective} switches the camera).</li>
 * <li>An id without a namespace is the mod's, else the game's. Besides the stand-in's lines the
 * host prints {@code [take] ...}, {@code [status] ...} and {@code [error] ...} (an unknown verb
 * or id, or a fault; the host goes on).</li>
 * </ul>
 *
 * <p>Loading happens once per JVM (deferred registers bind once); {@link #fresh()} gives a new
 * world and player without loading the mod again, {@link #run(String)} plays one verb and gives
 * the lines it printed.
 */
public final class GameHost {

    private GameHost() {}

    /** The name the player logs in with. */
    public static final String PLAYER_NAME = "Dev";
    private static final UUID PLAYER_ID =
            UUID.nameUUIDFromBytes(("OfflinePlayer:" + PLAYER_NAME).getBytes(StandardCharsets.UTF_8));
    /** An operator may run every command. */
    private static final int OPERATOR = 4;
    private static final String MOD_ANNOTATION = "Lnet/neoforged/fml/common/Mod;";
    private static final String JEI_ANNOTATION = "Lmezz/jei/api/JeiPlugin;";

    /**
     * Registries whose entries other entries' suppliers read are filled first (a block item reads
     * its block, a spawn egg its entity type, a block entity type its blocks…); the rest follow in
     * the order the game made them.
     */
    private static final List<String> REGISTRY_ORDER = List.of(
            "neoforge:attachment_types", "minecraft:data_component_type", "minecraft:sound_event",
            "minecraft:mob_effect", "minecraft:armor_material", "minecraft:block", "minecraft:entity_type",
            "minecraft:item", "minecraft:block_entity_type", "minecraft:menu", "minecraft:recipe_serializer",
            "minecraft:recipe_type", "minecraft:particle_type", "minecraft:worldgen/structure_type",
            "minecraft:worldgen/structure_piece", "minecraft:worldgen/feature", "minecraft:creative_mode_tab");

    /** The game's constant classes, loaded before the data files so that tags can name their entries. */
    private static final List<String> VANILLA_CONSTANTS = List.of(
            "net.minecraft.world.level.block.Blocks", "net.minecraft.world.item.Items",
            "net.minecraft.world.entity.EntityType", "net.minecraft.world.effect.MobEffects",
            "net.minecraft.sounds.SoundEvents", "net.minecraft.world.inventory.MenuType",
            "net.minecraft.world.item.alchemy.Potions");

    private static boolean loaded;
    private static String modId;
    private static ModRoot root;
    private static IEventBus modBus;
    private static final Map<String, KeyMapping> KEYS = new LinkedHashMap<>();
    private static final Map<ResourceLocation, DimensionType> DIMENSION_TYPES = new LinkedHashMap<>();
    private static Map<MenuType<?>, MenuScreens.ScreenConstructor<?, ?>> screens = Map.of();
    private static JeiCollector jei;

    private static Minecraft client;
    private static MinecraftServer server;
    private static RegistryAccess registries;
    private static ServerPlayer player;
    /** The menu the server opened last and the client menu made for it. */
    private static AbstractContainerMenu serverMenu;
    private static AbstractContainerMenu clientMenu;
    /** The server level the client's level shows. */
    private static ServerLevel linkedLevel;
    /** What the host last copied onto the client's player, to see what the client changed itself. */
    private static Vec3 mirroredPos = Vec3.ZERO;
    private static Vec3 mirroredMotion = Vec3.ZERO;
    private static float mirroredYRot;
    private static float mirroredXRot;
    private static boolean mirroredFlying;
    /** The pointer, in GUI units from the window's top left, and the screen it was last on. */
    private static int pointerX;
    private static int pointerY;
    private static Screen pointedScreen;
    /** The data values of the open menu, as the client's menu was last sent them. */
    private static final List<Integer> menuData = new ArrayList<>();
    /** What a restart keeps of the world (its levels and the player file) while the server starts again. */
    private static KeptWorld kept;

    // ---------------------------------------------------------------- public API

    /** Loads the mod (once per JVM) and starts a world with the player logged in (once, until {@link #fresh()}). */
    public static synchronized void start() {
        if (!loaded) {
            loaded = true;
            try {
                load();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("The mod could not be loaded", e);
            }
        }
        if (server == null) startWorld();
    }

    /** Ends the world (logout, server stopping) and starts a new one with a new player; the mod stays loaded. */
    public static synchronized void fresh() {
        start();
        stopWorld();
        startWorld();
    }

    /** Plays one verb and gives the lines it printed. */
    public static List<String> run(String verb) {
        start();
        List<String> lines = new ArrayList<>();
        Consumer<String> listener = lines::add;
        Out.listen(listener);
        try {
            play(verb);
        } finally {
            Out.unlisten(listener);
        }
        return lines;
    }

    public static ServerPlayer player() {
        start();
        return player;
    }

    public static MinecraftServer server() {
        start();
        return server;
    }

    public static Minecraft client() {
        start();
        return client;
    }

    /** What the mod's JEI plugin registered. */
    public static JeiCollector jei() {
        start();
        return jei;
    }

    /** Starts the host and plays the verbs read from standard input, one a line. */
    public static void main(String[] args) throws IOException {
        start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            play(line);
        }
        stopWorld();
    }

    // ---------------------------------------------------------------- loading the mod

    private static void load() throws ReflectiveOperationException {
        URL toml = GameHost.class.getClassLoader().getResource("META-INF/neoforge.mods.toml");
        if (toml == null) throw new IllegalStateException("No META-INF/neoforge.mods.toml on the class path");
        modId = readModId(toml);
        root = ModRoot.of(toml);

        // The client exists before the mods are constructed, as in the game (a client-only mod
        // class may reach for Minecraft.getInstance()).
        client = new Minecraft();
        // The event bus logs through log4j's API, which has no implementation on this class path:
        // its own simple logger stands in, instead of a warning that there is none.
        System.getProperties().putIfAbsent("log4j2.loggerContextFactory",
                "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        modBus = BusBuilder.builder().build();
        ModContainer container = new ModContainer(modId);
        List<Class<?>> modClasses = new ArrayList<>();
        for (Class<?> c : root.classesAnnotated(MOD_ANNOTATION)) {
            Mod mod = c.getAnnotation(Mod.class);
            if (mod != null && modId.equals(mod.value()) && Arrays.asList(mod.dist()).contains(Dist.CLIENT)) {
                modClasses.add(c);
            }
        }
        if (modClasses.isEmpty()) throw new IllegalStateException("No @Mod(\"" + modId + "\") class beside " + toml);
        // The common class first, then the client-only one (this host is a client with its integrated server).
        modClasses.sort(Comparator.comparing(c -> c.getAnnotation(Mod.class).dist().length == 1));
        for (Class<?> c : modClasses) {
            construct(c.getConstructor(IEventBus.class, ModContainer.class), modBus, container);
        }

        fireRegistryEvents();
        for (String name : VANILLA_CONSTANTS) {
            try {
                Class.forName(name, true, GameHost.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                // the stand-in has no such class: the mod names none of its constants
            }
        }

        EntityAttributeCreationEvent attributes = postMod(new EntityAttributeCreationEvent());
        attributes.getAttributes().forEach(DefaultAttributes::put);
        postMod(new RegisterSpawnPlacementsEvent());
        postMod(new RegisterCapabilitiesEvent());
        FMLCommonSetupEvent common = postMod(new FMLCommonSetupEvent());
        common.runEnqueuedWork();
        FMLClientSetupEvent clientSetup = postMod(new FMLClientSetupEvent());
        clientSetup.runEnqueuedWork();
        postMod(new RegisterPayloadHandlersEvent());
        RegisterKeyMappingsEvent keys = postMod(new RegisterKeyMappingsEvent());
        for (KeyMapping k : keys.getMappings()) KEYS.put(k.getName(), k);
        screens = postMod(new RegisterMenuScreensEvent()).getScreens();
        screens.put(MenuType.MERCHANT, (MenuScreens.ScreenConstructor<MerchantMenu, MerchantScreen>) MerchantScreen::new);
        // Drawing registrations: the renderers and HUD layers each frame runs; the stand-in draws nothing.
        RegisterGuiLayersEvent guiLayers = postMod(new RegisterGuiLayersEvent());
        client.getEntityModels().addLayers(postMod(new EntityRenderersEvent.RegisterLayerDefinitions()).getLayers());
        EntityRenderersEvent.RegisterRenderers renderers = postMod(new EntityRenderersEvent.RegisterRenderers());
        postMod(new EntityRenderersEvent.AddLayers(Frame.build(client, modClasses.get(0), renderers, guiLayers),
                client.getEntityModels()));
        postMod(new RegisterColorHandlersEvent.Item());
        postMod(new RegisterColorHandlersEvent.Block());
        postMod(new RegisterParticleProvidersEvent());
        postMod(new ModelEvent.RegisterAdditional());
        postMod(new RegisterDimensionSpecialEffectsEvent());
        jei = runJeiPlugins();

        readLanguage();
        readTags();
        readLoot();
        readCurios();
    }

    private static void construct(java.lang.reflect.Constructor<?> constructor, Object... args)
            throws ReflectiveOperationException {
        try {
            constructor.newInstance(args);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException r) throw r;
            if (e.getCause() instanceof Error err) throw err;
            throw e;
        }
    }

    /** The first mod id of the toml file. */
    private static String readModId(URL toml) {
        try (InputStream in = toml.openStream()) {
            Matcher m = Pattern.compile("(?m)^\\s*modId\\s*=\\s*\"([^\"]+)\"").matcher(
                    new String(in.readAllBytes(), StandardCharsets.UTF_8));
            if (!m.find()) throw new IllegalStateException("No modId in " + toml);
            return m.group(1);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static <E extends Event> E postMod(E event) {
        modBus.post(event);
        return event;
    }

    private static <E extends Event> E post(E event) {
        NeoForge.EVENT_BUS.post(event);
        return event;
    }

    /** Posts RegisterEvent once for each registry, in REGISTRY_ORDER first. */
    private static void fireRegistryEvents() {
        net.neoforged.neoforge.registries.NeoForgeRegistries.ATTACHMENT_TYPES.key();
        List<Registry<?>> all = new ArrayList<>();
        for (Registry<?> r : BuiltInRegistries.REGISTRY) all.add(r);
        all.sort(Comparator.comparingInt(r -> {
            int i = REGISTRY_ORDER.indexOf(r.key().location().toString());
            return i < 0 ? REGISTRY_ORDER.size() : i;
        }));
        for (Registry<?> r : all) modBus.post(new RegisterEvent(r.key(), r));
    }

    /** Constructs each {@code @JeiPlugin} class of the mod and calls its register methods as JEI does. */
    private static JeiCollector runJeiPlugins() throws ReflectiveOperationException {
        JeiCollector collector = new JeiCollector();
        for (Class<?> c : root.classesAnnotated(JEI_ANNOTATION)) {
            if (!IModPlugin.class.isAssignableFrom(c)) continue;
            IModPlugin plugin = (IModPlugin) c.getConstructor().newInstance();
            plugin.registerItemSubtypes(collector);
            plugin.registerCategories(collector);
            plugin.registerRecipes(collector);
            plugin.registerRecipeCatalysts(collector);
            plugin.registerGuiHandlers(collector);
        }
        return collector;
    }

    // ---------------------------------------------------------------- data files

    private static void readLanguage() {
        for (String name : root.names("assets/", "/lang/en_us.json")) {
            try (InputStream in = root.open(name)) {
                Language.getInstance().load(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /**
     * Tags of the game's fixed registries: the game's own ({@link GameTags}), to which the mod's
     * data ({@code data/<ns>/tags/<registry path>/<path>.json}) adds; each tag's entries, with the
     * entries of the tags it names ({@code #ns:tag}), go into the registry, where {@code is(tag)}
     * and the tag look-ups read them.
     */
    private static void readTags() {
        Map<String, Map<ResourceLocation, List<String>>> byRegistry = new TreeMap<>();
        GameTags.TAGS.forEach((registry, tags) -> tags.forEach((tag, values) -> byRegistry
                .computeIfAbsent("minecraft:" + registry, k -> new LinkedHashMap<>())
                .put(ResourceLocation.parse(tag), new ArrayList<>(values))));
        Pattern path = Pattern.compile("data/([^/]+)/tags/(.+)\\.json");
        for (String name : root.names("data/", ".json")) {
            Matcher m = path.matcher(name);
            if (!m.matches()) continue;
            String rest = m.group(2);
            for (Registry<?> r : BuiltInRegistries.REGISTRY) {
                String registryPath = r.key().location().getPath();
                if (rest.startsWith(registryPath + "/")) {
                    List<String> values = new ArrayList<>();
                    for (JsonElement e : json(name).getAsJsonArray("values")) {
                        values.add(e.isJsonObject() ? e.getAsJsonObject().get("id").getAsString() : e.getAsString());
                    }
                    byRegistry.computeIfAbsent(r.key().location().toString(), k -> new LinkedHashMap<>())
                            .computeIfAbsent(ResourceLocation.fromNamespaceAndPath(m.group(1),
                                    rest.substring(registryPath.length() + 1)), k -> new ArrayList<>()).addAll(values);
                    break;
                }
            }
        }
        byRegistry.forEach((registryId, tags) -> {
            Registry<?> registry = BuiltInRegistries.REGISTRY.get(ResourceLocation.parse(registryId));
            tags.keySet().forEach(tag -> addTag(registry, tag, tags));
        });
    }

    private static <T> void addTag(Registry<T> registry, ResourceLocation tag,
            Map<ResourceLocation, List<String>> tags) {
        Set<ResourceLocation> ids = new LinkedHashSet<>();
        collectTag(tag, tags, ids, new LinkedHashSet<>());
        registry.addToTag(TagKey.create(registry.key(), tag), ids);
    }

    private static void collectTag(ResourceLocation tag, Map<ResourceLocation, List<String>> tags,
            Set<ResourceLocation> into, Set<ResourceLocation> seen) {
        if (!seen.add(tag)) return;
        for (String value : tags.getOrDefault(tag, List.of())) {
            if (value.startsWith("#")) {
                collectTag(ResourceLocation.parse(value.substring(1)), tags, into, seen);
            } else {
                into.add(ResourceLocation.parse(value));
            }
        }
    }

    /** The blocks' loot tables ({@code data/<ns>/loot_table/blocks/<path>.json}), played as blocks break. */
    private static void readLoot() {
        Pattern table = Pattern.compile("data/([^/]+)/loot_table/blocks/(.+)\\.json");
        Map<ResourceLocation, JsonObject> tables = new LinkedHashMap<>();
        for (String name : root.names("data/", ".json")) {
            Matcher m = table.matcher(name);
            if (m.matches()) tables.put(ResourceLocation.fromNamespaceAndPath(m.group(1), m.group(2)), json(name));
        }
        Block.lootTables = new BlockLoot(tables);
    }

    /**
     * Curios slot types ({@code curios/slots/<id>.json}, with the predicates named by "validators",
     * curios:tag when none are) and each entity type's slots ({@code curios/entities}).
     */
    private static void readCurios() {
        Pattern slot = Pattern.compile("data/[^/]+/curios/slots/(.+)\\.json");
        for (String name : root.names("data/", ".json")) {
            Matcher m = slot.matcher(name);
            if (!m.matches()) continue;
            JsonObject o = json(name);
            List<ResourceLocation> validators = new ArrayList<>();
            if (o.has("validators")) o.getAsJsonArray("validators").forEach(e -> validators.add(ResourceLocation.parse(e.getAsString())));
            else validators.add(ResourceLocation.fromNamespaceAndPath("curios", "tag"));
            CuriosApi.registerSlotType(m.group(1), o.has("size") ? o.get("size").getAsInt() : 1,
                    o.has("order") ? o.get("order").getAsInt() : 1000, validators);
        }
        Pattern entities = Pattern.compile("data/[^/]+/curios/entities/.+\\.json");
        for (String name : root.names("data/", ".json")) {
            if (!entities.matcher(name).matches()) continue;
            JsonObject o = json(name);
            List<String> slots = new ArrayList<>();
            o.getAsJsonArray("slots").forEach(e -> slots.add(e.getAsString()));
            for (JsonElement e : o.getAsJsonArray("entities")) {
                EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse(e.getAsString()));
                if (type != null) CuriosApi.setEntitySlots(type, slots);
            }
        }
    }

    /**
     * Fills the world's data registries (damage types, the mod's structures and enchantments,
     * world generation) and reads the dimension types.
     */
    private static RegistryAccess readDataRegistries() {
        RegistryAccess access = new RegistryAccess();
        DamageTypes.bootstrap(access.addRegistry(Registries.DAMAGE_TYPE));
        Registry<Structure> structures = access.addRegistry(Registries.STRUCTURE);
        Villages.bootstrap(structures);
        Registry<Enchantment> enchantments = access.addRegistry(Registries.ENCHANTMENT);
        Enchantments.bootstrap(enchantments);
        Pattern dimensionType = Pattern.compile("data/([^/]+)/dimension_type/(.+)\\.json");
        Pattern structure = Pattern.compile("data/([^/]+)/worldgen/structure/(.+)\\.json");
        Pattern enchantment = Pattern.compile("data/([^/]+)/enchantment/(.+)\\.json");
        for (String name : root.names("data/", ".json")) {
            Matcher m = dimensionType.matcher(name);
            if (m.matches()) {
                JsonObject o = json(name);
                DIMENSION_TYPES.put(ResourceLocation.fromNamespaceAndPath(m.group(1), m.group(2)),
                        new DimensionType(!o.has("has_skylight") || o.get("has_skylight").getAsBoolean(),
                                o.has("has_ceiling") && o.get("has_ceiling").getAsBoolean(),
                                o.has("min_y") ? o.get("min_y").getAsInt() : -64, o.has("height") ? o.get("height").getAsInt() : 384,
                                o.has("logical_height") ? o.get("logical_height").getAsInt() : 384));
                continue;
            }
            m = structure.matcher(name);
            if (m.matches()) {
                ResourceLocation id = ResourceLocation.fromNamespaceAndPath(m.group(1), m.group(2));
                Structure s = decodeStructure(id, json(name));
                if (s != null) Registry.register(structures, id, s);
                continue;
            }
            m = enchantment.matcher(name);
            if (m.matches()) {
                ResourceLocation id = ResourceLocation.fromNamespaceAndPath(m.group(1), m.group(2));
                DataResult<Enchantment> e = Enchantment.DIRECT_CODEC.parse(JsonOps.INSTANCE, json(name));
                if (e.isSuccess()) Registry.register(enchantments, id, e.getOrThrow());
                else System.err.println("[host] enchantment " + id + ": " + e);
            }
        }
        readWorldgen(access);
        return access;
    }

    /** A structure decoded through the codec of the structure type its "type" names. */
    private static Structure decodeStructure(ResourceLocation id, JsonObject o) {
        ResourceLocation typeId = ResourceLocation.parse(o.get("type").getAsString());
        StructureType<?> type = BuiltInRegistries.STRUCTURE_TYPE.get(typeId);
        if (type == null) {
            System.err.println("[host] structure " + id + ": unknown type " + typeId);
            return null;
        }
        DataResult<? extends Structure> result = type.codec().codec().parse(JsonOps.INSTANCE, o);
        if (!result.isSuccess()) {
            System.err.println("[host] structure " + id + ": " + result);
            return null;
        }
        return result.getOrThrow();
    }

    private static JsonObject json(String name) {
        try (InputStream in = root.open(name)) {
            return new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // ---------------------------------------------------------------- the world

    private static void startWorld() {
        registries = readDataRegistries();
        server = new MinecraftServer(registries);
        ServerLifecycleHooks.setCurrentServer(server);
        readRecipes();
        server.addLevel(Level.OVERWORLD, new ServerLevel(server, Level.OVERWORLD, overworldGenerator()));
        server.addLevel(Level.NETHER, new ServerLevel(server, Level.NETHER, gameDimension("nether_wastes")));
        server.addLevel(Level.END, new ServerLevel(server, Level.END, new DimensionType(false, false, 0, 256, 256), gameDimension("the_end")));
        Pattern dimension = Pattern.compile("data/([^/]+)/dimension/(.+)\\.json");
        for (String name : root.names("data/", ".json")) {
            Matcher m = dimension.matcher(name);
            if (!m.matches()) continue;
            ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION,
                    ResourceLocation.fromNamespaceAndPath(m.group(1), m.group(2)));
            DimensionType type = DIMENSION_TYPES.get(ResourceLocation.parse(json(name).get("type").getAsString()));
            ChunkGenerator generator = flatGenerator(json(name));
            server.addLevel(key, type == null ? new ServerLevel(server, key, generator)
                    : new ServerLevel(server, key, type, generator));
        }
        if (kept != null) kept.levels().forEach((key, saved) -> saved.loadInto(server.getLevel(key)));
        Loopback.registries = () -> registries;
        Loopback.serverPlayer = () -> player;
        Loopback.clientPlayer = () -> client.player;
        Loopback.SENT.clear();
        Loopback.HELD_FROM.clear();
        VIEWS.clear();
        ServerPlayer.menuListener = GameHost::openScreen;
        ServerGamePacketListenerImpl.packetListener = GameHost::clientPacket;
        server.getPlayerList().respawner = GameHost::respawn;

        post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        post(new ServerStartedEvent(server));

        ServerLevel home = kept == null ? server.overworld() : server.getLevel(kept.old().level().dimension());
        player = new ServerPlayer(server, home, new GameProfile(PLAYER_ID, PLAYER_NAME));
        player.setGameMode(GameType.SURVIVAL);
        if (kept != null) kept.loadPlayer(player);
        home.addNewPlayer(player);
        server.getPlayerList().addPlayer(player);
        joinClient();
        post(new PlayerEvent.PlayerLoggedInEvent(player));
        settle();
    }

    private static void stopWorld() {
        if (server == null) return;
        // The player lets go of every key before leaving, and the client sees them up on one more
        // frame, so no key counts as still held in the next world.
        for (KeyMapping key : KeyMapping.all()) key.setDown(false);
        post(new ClientTickEvent.Pre());
        post(new ClientTickEvent.Post());
        for (ServerPlayer other : server.getPlayerList().getPlayers()) {
            if (other != player) post(new PlayerEvent.PlayerLoggedOutEvent(other));
        }
        post(new PlayerEvent.PlayerLoggedOutEvent(player));
        post(new ClientPlayerNetworkEvent.LoggingOut());
        player.disconnect();
        server.getPlayerList().removePlayer(player);
        post(new ServerStoppingEvent(server));
        client.setScreen(null);
        client.player = null;
        client.level = null;
        client.hitResult = null;
        ServerLifecycleHooks.setCurrentServer(null);
        server = null;
        player = null;
        serverMenu = null;
        clientMenu = null;
    }

    /** The client's level and player for the server player's level: same id, linked level. */
    private static void joinClient() {
        linkedLevel = player.serverLevel();
        ClientLevel level = new ClientLevel(linkedLevel);
        LocalPlayer local = new LocalPlayer(client, level, player.getGameProfile());
        local.setId(player.getId());
        client.level = level;
        client.player = local;
        client.gameMode = new MultiPlayerGameMode(client);
        client.gameMode.setLocalMode(player.gameMode.getGameModeForPlayer());
        mirror();
    }

    /**
     * The player brought back after death: a new server player (same profile) at the respawn
     * point, keeping the data attachments that copy on death, and a new client player for it.
     * (Only the dead are respawned here, so nothing else is kept whatever keepAll says.) A
     * respawn point whose bed is gone is dropped, and the player told, as in the game.
     */
    private static ServerPlayer respawn(ServerPlayer old, boolean keepAll) {
        ServerLevel level = server.getLevel(old.getRespawnDimension());
        BlockPos spawn = old.getRespawnPosition();
        boolean bed = spawn != null && level != null && level.getBlockState(spawn).getBlock() instanceof BedBlock;
        if (!bed) level = server.overworld();
        if (!old.isRemoved()) old.remove(Entity.RemovalReason.KILLED);
        ServerPlayer back = new ServerPlayer(server, level, old.getGameProfile());
        back.copyDataOnDeathFrom(old);
        back.setGameMode(old.gameMode.getGameModeForPlayer());
        if (bed) {
            back.setRespawnPosition(old.getRespawnDimension(), spawn, false);
            back.moveTo(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5);
        } else if (spawn != null) {
            back.sendSystemMessage(Component.translatable("block.minecraft.spawn.not_valid"));
        }
        level.addNewPlayer(back);
        player = back;
        joinClient();
        post(new PlayerEvent.PlayerRespawnEvent(back));
        return back;
    }

    /**
     * The player logs out and logs in again: a new server player (same profile) takes what the
     * player file keeps (its saved tag and the attachments that have a codec), and a new client
     * player joins for it.
     */
    private static void relog() {
        ServerPlayer old = player;
        post(new PlayerEvent.PlayerLoggedOutEvent(old));
        post(new ClientPlayerNetworkEvent.LoggingOut());
        old.disconnect();
        server.getPlayerList().removePlayer(old);
        old.remove(Entity.RemovalReason.DISCARDED);
        ServerPlayer back = new ServerPlayer(server, old.serverLevel(), old.getGameProfile());
        back.load(old.saveWithoutId(new net.minecraft.nbt.CompoundTag()));
        back.loadSavedDataFrom(old);
        back.setGameMode(old.gameMode.getGameModeForPlayer());
        back.serverLevel().addNewPlayer(back);
        server.getPlayerList().addPlayer(back);
        player = back;
        joinClient();
        post(new PlayerEvent.PlayerLoggedInEvent(back));
    }

    /**
     * What the game's connection does after each step: a dead player sees the death screen and
     * respawns, menus opened or closed on one side follow on the other, and the client's player
     * takes the server player's state.
     */
    private static void settle() {
        // Only the host's own player has a death screen to respawn from (not one whose view the client shows).
        if (player.isDeadOrDying() && player.getUUID().equals(PLAYER_ID)) {
            Out.line("[screen] DeathScreen You Died!");
            server.getPlayerList().respawn(player, false, Entity.RemovalReason.KILLED);
        }
        if (serverMenu != null && player.containerMenu != serverMenu) {
            // the server closed the menu: the client's screen closes too
            if (client.screen instanceof AbstractContainerScreen<?>) client.setScreen(null);
            client.player.containerMenu = client.player.inventoryMenu;
            serverMenu = null;
            clientMenu = null;
        } else if (serverMenu != null && !(client.screen instanceof AbstractContainerScreen<?>)) {
            // the client closed the screen: the server closes the menu
            player.closeContainer();
            serverMenu = null;
            clientMenu = null;
        }
        if (serverMenu != null && clientMenu != null && serverMenu.slots.size() == clientMenu.slots.size()) {
            for (int i = 0; i < serverMenu.slots.size(); i++) {
                clientMenu.slots.get(i).set(serverMenu.slots.get(i).getItem().copy());
            }
        }
        mirror();
    }

    /**
     * Copies the server player's state onto the client's player (place, motion, facing,
     * attributes, health, effects, abilities, inventory, game mode), as the game's packets do.
     */
    private static void mirror() {
        LocalPlayer local = client.player;
        if (linkedLevel != player.serverLevel()) {
            joinClient();
            return;
        }
        local.setPos(player.getX(), player.getY(), player.getZ());
        local.setDeltaMovement(player.getDeltaMovement());
        local.setYRot(player.getYRot());
        local.setXRot(player.getXRot());
        local.setYHeadRot(player.getYHeadRot());
        local.setOnGround(player.onGround());
        local.fallDistance = player.fallDistance;
        BuiltInRegistries.ATTRIBUTE.holders().forEach(GameHost::mirrorAttribute);
        local.setHealth(player.getHealth());
        for (MobEffectInstance effect : local.getActiveEffects()) {
            if (!player.hasEffect(effect.getEffect())) local.removeEffect(effect.getEffect());
        }
        for (MobEffectInstance effect : player.getActiveEffects()) {
            MobEffectInstance mine = local.getEffect(effect.getEffect());
            if (mine == null || mine.getAmplifier() != effect.getAmplifier()
                    || mine.getDuration() < effect.getDuration()) {
                local.removeEffect(effect.getEffect());
                local.addEffect(new MobEffectInstance(effect));
            }
        }
        local.getAbilities().flying = player.getAbilities().flying;
        local.getAbilities().mayfly = player.getAbilities().mayfly;
        local.getAbilities().instabuild = player.getAbilities().instabuild;
        local.getAbilities().invulnerable = player.getAbilities().invulnerable;
        local.getAbilities().setFlyingSpeed(player.getAbilities().getFlyingSpeed());
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            local.getInventory().setItem(i, player.getInventory().getItem(i).copy());
        }
        local.getInventory().selected = player.getInventory().selected;
        if (!player.isUsingItem() && local.isUsingItem()) local.stopUsingItem();
        client.gameMode.setLocalMode(player.gameMode.getGameModeForPlayer());
        mirroredPos = local.position();
        mirroredMotion = local.getDeltaMovement();
        mirroredYRot = local.getYRot();
        mirroredXRot = local.getXRot();
        mirroredFlying = local.getAbilities().flying;
        mirrorVehicle();
    }

    /** One attribute of the client's player takes the server player's base value and modifiers. */
    private static void mirrorAttribute(Holder<Attribute> attribute) {
        AttributeInstance from = player.getAttribute(attribute);
        AttributeInstance to = client.player.getAttribute(attribute);
        if (from == null || to == null) return;
        to.setBaseValue(from.getBaseValue());
        for (AttributeModifier modifier : List.copyOf(to.getModifiers())) {
            if (!from.hasModifier(modifier.id())) to.removeModifier(modifier.id());
        }
        for (AttributeModifier modifier : from.getModifiers()) {
            if (!modifier.equals(to.getModifier(modifier.id()))) to.addOrUpdateTransientModifier(modifier);
        }
    }

    /**
     * What the client's own code changed on its player (position, motion, facing, flying) and
     * whether it sneaks go to the server player, as the game's movement and command packets do;
     * so does the place of a vehicle it steers.
     */
    private static void forwardClientMovement() {
        LocalPlayer local = client.player;
        if (!local.position().equals(mirroredPos)) player.setPos(local.getX(), local.getY(), local.getZ());
        if (!local.getDeltaMovement().equals(mirroredMotion)) player.setDeltaMovement(local.getDeltaMovement());
        if (local.getYRot() != mirroredYRot) player.setYRot(local.getYRot());
        if (local.getXRot() != mirroredXRot) player.setXRot(local.getXRot());
        if (local.getAbilities().flying != mirroredFlying) player.getAbilities().flying = local.getAbilities().flying;
        player.setShiftKeyDown(local.isShiftKeyDown());
        forwardVehicle();
    }

    /** The server opened a menu: the client makes its own from the extra data and opens the registered screen. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void openScreen(ServerPlayer who, AbstractContainerMenu menu, Component title,
            RegistryFriendlyByteBuf extraData) {
        post(new PlayerContainerEvent.Open(who));
        LocalPlayer local = client.player;
        AbstractContainerMenu mine = menu.getType().constructor() instanceof IContainerFactory<?> factory
                ? factory.create(menu.containerId, local.getInventory(), extraData)
                : menu.getType().create(menu.containerId, local.getInventory());
        serverMenu = menu;
        clientMenu = mine;
        local.containerMenu = mine;
        MenuScreens.ScreenConstructor screen = screens.get(menu.getType());
        if (screen == null) {
            Out.line("[error] no screen registered for menu " + BuiltInRegistries.MENU.getKey(menu.getType()));
            return;
        }
        client.setScreen(screen.create(mine, local.getInventory(), title));
        menuData.clear();
        menu.setSynchronizer((m, index, value) -> syncData(mine, index, value));
        menu.broadcastChanges();
    }

    // ---------------------------------------------------------------- verbs

    /** Plays one line; an unknown verb or id, or a fault, prints an error line and the host goes on. */
    public static synchronized void play(String line) {
        start();
        String text = line.strip();
        if (text.isEmpty() || text.startsWith("#")) return;
        try {
            if (text.startsWith("/")) {
                command(player, text.substring(1));
            } else {
                String[] a = text.split("\\s+");
                switch (a[0]) {
                    case "tick" -> tick(a.length > 1 ? number(a, 1) : 1);
                    case "key" -> key(arg(a, 1), a.length > 2 ? a[2] : "1");
                    case "use" -> use(a.length > 1 ? a[1] : null);
                    case "place" -> place(arg(a, 1), pos(a, 2));
                    case "useon" -> {
                        if (a.length == 2) useOnEntity(a[1]);
                        else useOn(pos(a, 1));
                    }
                    case "put" -> put(arg(a, 1), arg(a, 2), a.length > 3 ? number(a, 3) : 1);
                    case "take" -> take(arg(a, 1));
                    case "button" -> button(text.substring(a[0].length()).strip());
                    case "hurt" -> hurt(amount(arg(a, 1)), a.length > 2 ? a[2] : null);
                    case "spawn" -> {
                        if (arg(a, 1).equals("player")) spawnPlayer(arg(a, 2), pos(a, 3));
                        else spawn(arg(a, 1), pos(a, 2), a.length > 5 ? a[5] : null);
                    }
                    case "attack" -> attack(arg(a, 1));
                    case "status" -> status();
                    case "relog" -> relog();
                    case "point" -> point(number(a, 1), number(a, 2));
                    case "click" -> click(number(a, 1), number(a, 2), a.length > 3 && a[3].equals("right"));
                    case "scroll" -> scroll(amount(arg(a, 1)));
                    case "type" -> type(text.substring(a[0].length()).strip());
                    case "backspace" -> backspace(a.length > 1 ? number(a, 1) : 1);
                    case "swing" -> swing();
                    case "jei" -> jeiPages();
                    case "look" -> look(amount(arg(a, 1)), amount(arg(a, 2)));
                    case "as" -> as(arg(a, 1), text.substring(a[0].length()).strip().substring(a[1].length()).strip());
                    case "shift" -> shift(number(a, 1));
                    case "break" -> breakBlock(pos(a, 1));
                    case "restart" -> restart();
                    default -> Out.line("[error] unknown verb: " + a[0]);
                }
            }
        } catch (HostError e) {
            Out.line("[error] " + e.getMessage());
        } catch (RuntimeException | Error e) {
            Out.line("[error] " + e);
            e.printStackTrace();
        }
        if (server != null) settle();
    }

    /** Runs a command as the given player; a failure prints the command's message as the game's chat does. */
    private static void command(ServerPlayer who, String input) {
        CommandSourceStack source = new CommandSourceStack(who, OPERATOR, server);
        try {
            server.getCommands().getDispatcher().execute(input, source);
        } catch (CommandSyntaxException e) {
            who.sendSystemMessage(Component.literal(e.getMessage()));
        } catch (RuntimeException e) {
            who.sendSystemMessage(Component.literal("An unexpected error occurred trying to execute that command"));
            e.printStackTrace();
        }
    }

    /** n game ticks: the client's tick (input, the local player), then the server's (levels, entities, players). */
    private static void tick(int n) {
        for (int i = 0; i < n; i++) {
            LocalPlayer local = client.player;
            post(new ClientTickEvent.Pre());
            handleKeybinds();
            tickClientVehicle();
            post(new PlayerTickEvent.Pre(local));
            // The client's player steps (input, its living tick); where it goes is the server
            // player's to work out, so the client's own move is undone, keeping the motion as
            // its movement-input listeners left it.
            Vec3 pos = local.position();
            local.steered = local.getDeltaMovement();
            local.tick();
            local.setPos(pos.x, pos.y, pos.z);
            local.setDeltaMovement(local.steered);
            post(new PlayerTickEvent.Post(local));
            forwardInput();
            post(new ClientTickEvent.Post());
            drawScreen();
            Frame.draw(client);
            forwardClientMovement();

            post(new ServerTickEvent.Pre(server));
            server.tick();
            for (ServerLevel level : server.getAllLevels()) {
                List<ServerPlayer> players = level.players();
                for (ServerPlayer p : players) post(new PlayerTickEvent.Pre(p));
                level.tick(() -> true);
                for (ServerPlayer p : players) {
                    if (!p.isRemoved()) post(new PlayerTickEvent.Post(p));
                }
            }
            post(new ServerTickEvent.Post(server));
            settle();
        }
    }

    /**
     * Holds a key mapping the mod registered (or one of the game's) for that many ticks, then lets
     * it go, and one tick passes so that a second press counts apart; "down" and "up" instead of a
     * count press it or let it go with one tick between, so it can be held through other verbs
     * (sneaking while using). An open screen hears the key go down and up, as in the game; a press
     * the screen takes does not reach the mapping.
     */
    private static void key(String name, String how) {
        KeyMapping key = KEYS.containsKey(name) ? KEYS.get(name) : KeyMapping.byName(name);
        if (key == null) throw new HostError("unknown key mapping: " + name + " (the mod's: " + KEYS.keySet() + ")");
        int code = key.getKey().getValue();
        if (!how.equals("up")) {
            if (client.screen == null || !client.screen.keyPressed(code, 0, 0)) key.setDown(true);
            if (how.equals("down")) {
                tick(1);
                return;
            }
        }
        try {
            if (!how.equals("up")) tick(Math.max(1, number(how)));
        } finally {
            key.setDown(false);
            if (client.screen != null) client.screen.keyReleased(code, 0, 0);
        }
        tick(1);
    }

    /** The client's event for the attack or use key going off; true when a listener cancelled the click. */
    private static boolean keyTriggered(boolean attack) {
        var event = new InputEvent.InteractionKeyMappingTriggered(attack, !attack, InteractionHand.MAIN_HAND);
        return post(event).isCanceled();
    }

    /** The player leaves an open screen (as with Escape) before acting in the world. */
    private static void leaveScreen() {
        if (client.screen != null) client.screen.onClose();
        settle();
    }

    /** Right-clicks the air with the main-hand item (put there first when named). */
    private static void use(String itemId) {
        if (itemId != null) player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item(itemId)));
        leaveScreen();
        aimAtAir();
        pressMouse(false);
    }

    /**
     * A right click at the air: for each hand the empty-hand event or the item's use, on the
     * client and then on the server.
     */
    private static void useAir() {
        LocalPlayer local = client.player;
        for (InteractionHand hand : InteractionHand.values()) {
            if (local.getItemInHand(hand).isEmpty()) {
                post(new PlayerInteractEvent.RightClickEmpty(local, hand));
                continue;
            }
            useItem(local, hand);
            InteractionResult result = useItem(player, hand);
            if (result.consumesAction()) break;
        }
    }

    /** The aim is at nothing, along the client player's look. */
    private static void aimAtAir() {
        Vec3 eye = client.player.getEyePosition();
        client.hitResult = BlockHitResult.miss(eye.add(client.player.getLookAngle().scale(4.5)), Direction.UP,
                BlockPos.containing(eye));
    }

    /**
     * A mouse button pressed at the aim ({@code client.hitResult}), as the game plays it: the
     * loader's mouse event (a listener may take the press), then the button's mapping goes down
     * with a click that the client's tick takes (the mod's client code first, then the game acts
     * on the aim); the button is held while an item is being used (at most five seconds), then
     * let go, and one tick passes so a second press counts apart.
     */
    private static void pressMouse(boolean attack) {
        int button = attack ? GLFW.GLFW_MOUSE_BUTTON_LEFT : GLFW.GLFW_MOUSE_BUTTON_RIGHT;
        KeyMapping key = attack ? client.options.keyAttack : client.options.keyUse;
        if (!mouseButton(button, GLFW.GLFW_PRESS)) {
            key.setDown(true);
            try {
                tick(1);
                for (int i = 0; i < 100 && player.isUsingItem(); i++) tick(1);
                if (player.isUsingItem()) player.stopUsingItem();
            } finally {
                key.setDown(false);
            }
        }
        mouseButton(button, GLFW.GLFW_RELEASE);
        tick(1);
    }

    /**
     * The game's right click as its client tick takes it: the use key's event, then the aimed
     * entity, block or the air is used.
     */
    private static void startUseItem() {
        if (keyTriggered(false)) return;
        if (client.hitResult instanceof EntityHitResult entity) interact(entity.getEntity());
        else if (client.hitResult instanceof BlockHitResult block && block.getType() != HitResult.Type.MISS) useOnBlock(block);
        else useAir();
    }

    /**
     * The game's left click as its client tick takes it: the attack key's event, then the aimed
     * entity is hit, or the empty left click (client side) goes out; a block is the break verb's.
     */
    private static void startAttack() {
        if (keyTriggered(true)) return;
        if (client.hitResult instanceof EntityHitResult entity) player.attack(entity.getEntity());
        else if (!(client.hitResult instanceof BlockHitResult block) || block.getType() == HitResult.Type.MISS) {
            post(new PlayerInteractEvent.LeftClickEmpty(client.player));
        }
    }

    /** The item's use on one side: RightClickItem (its cancellation answers instead), then the item. */
    private static InteractionResult useItem(Player who, InteractionHand hand) {
        ItemStack stack = who.getItemInHand(hand);
        if (stack.isEmpty()) return InteractionResult.PASS;
        PlayerInteractEvent.RightClickItem event = post(new PlayerInteractEvent.RightClickItem(who, hand));
        if (event.isCanceled()) return event.getCancellationResult();
        InteractionResultHolder<ItemStack> result = stack.use(who.level(), who, hand);
        ItemStack out = result.getObject();
        if (out != stack || out.isEmpty()) who.setItemInHand(hand, out.isEmpty() ? ItemStack.EMPTY : out);
        return result.getResult();
    }

    private static void place(String blockId, BlockPos pos) {
        Block block = BuiltInRegistries.BLOCK.get(id(blockId, BuiltInRegistries.BLOCK, "block"));
        ServerLevel level = player.serverLevel();
        BlockState state = block.defaultBlockState();
        level.setBlock(pos, state, Block.UPDATE_ALL);
        block.setPlacedBy(level, pos, state, player, new ItemStack(block.asItem()));
    }

    /**
     * Right-clicks the block at pos, as the game does on each side: RightClickBlock (its
     * cancellation answers instead), the block's use with the item, its use without one, then the item's use on the
     * block; if nothing took the click, the item's use in the air.
     */
    private static void useOn(BlockPos pos) {
        leaveScreen();
        client.hitResult = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
        pressMouse(false);
    }

    private static void useOnBlock(BlockHitResult hit) {
        for (InteractionHand hand : InteractionHand.values()) {
            useItemOn(client.player, client.level, hand, hit);
            InteractionResult result = useItemOn(player, player.serverLevel(), hand, hit);
            if (result.consumesAction()) return;
            if (result == InteractionResult.FAIL) return;
            if (!player.getItemInHand(hand).isEmpty()) {
                useItem(client.player, hand);
                if (useItem(player, hand).consumesAction()) break;
            }
        }
    }

    private static InteractionResult useItemOn(Player who, Level level, InteractionHand hand, BlockHitResult hit) {
        BlockPos pos = hit.getBlockPos();
        PlayerInteractEvent.RightClickBlock event = post(new PlayerInteractEvent.RightClickBlock(who, hand, pos));
        if (event.isCanceled()) return event.getCancellationResult();
        ItemStack stack = who.getItemInHand(hand);
        BlockState state = level.getBlockState(pos);
        // Sneaking with something in hand skips the block and goes to the item.
        if (!who.isSecondaryUseActive() || who.getMainHandItem().isEmpty() && who.getOffhandItem().isEmpty()) {
            ItemInteractionResult withItem = state.useItemOn(stack, level, who, hand, hit);
            if (withItem.consumesAction()) return withItem == ItemInteractionResult.SUCCESS ? InteractionResult.SUCCESS
                    : InteractionResult.CONSUME;
            if (withItem == ItemInteractionResult.FAIL) return InteractionResult.FAIL;
            if (withItem == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION
                    && hand == InteractionHand.MAIN_HAND) {
                InteractionResult without = state.useWithoutItem(level, who, hit);
                if (without.consumesAction()) return without;
            }
        }
        if (!stack.isEmpty()) {
            return stack.useOn(new UseOnContext(level, who, hand, stack, hit));
        }
        return InteractionResult.PASS;
    }

    /** Puts items into a slot of the open menu (the player's inventory when none is open), if the slot takes them. */
    private static void put(int index, String itemId, int count) {
        Slot slot = slot(index);
        ItemStack stack = new ItemStack(item(itemId), count);
        if (!slot.mayPlace(stack)) throw new HostError("slot " + index + " does not take " + itemId);
        slot.set(stack);
        slot.setChanged();
    }

    /** Takes the items out of a slot of the open menu into the player's inventory. */
    private static void take(int index) {
        Slot slot = slot(index);
        if (!slot.hasItem()) throw new HostError("slot " + index + " is empty");
        if (!slot.mayPickup(player)) throw new HostError("slot " + index + " cannot be taken from");
        ItemStack taken = slot.remove(slot.getItem().getCount());
        slot.onTake(player, taken);
        Out.line("[take] " + describe(taken));
        if (!player.getInventory().add(taken)) player.drop(taken, false);
    }

    private static Slot slot(int index) {
        AbstractContainerMenu menu = player.containerMenu;
        if (index < 0 || index >= menu.slots.size()) {
            throw new HostError("no slot " + index + " (the open menu has " + menu.slots.size() + ")");
        }
        return menu.slots.get(index);
    }

    private static void button(String label) {
        if (client.screen == null) throw new HostError("no screen is open");
        if (!client.screen.pressButton(label)) {
            List<String> labels = new ArrayList<>();
            for (var child : client.screen.children()) {
                if (child instanceof AbstractWidget w) labels.add(w.getMessage().getString());
            }
            throw new HostError("no button \"" + label + "\" on " + screenName() + " (its buttons: " + labels + ")");
        }
    }

    private static float amount(String text) {
        try {
            return Float.parseFloat(text);
        } catch (NumberFormatException e) {
            throw new HostError("not a number: " + text);
        }
    }

    private static void hurt(float amount, String damageTypeId) {
        DamageSource source = damageTypeId == null ? player.damageSources().generic()
                : player.damageSources().source(ResourceKey.create(Registries.DAMAGE_TYPE, id(damageTypeId,
                        registries.registryOrThrow(Registries.DAMAGE_TYPE), "damage type")));
        player.hurt(source, amount);
    }

    /**
     * Spawns an entity as a command does: a mob is finalized (FinalizeSpawnEvent may cancel it),
     * then it joins; "baby" makes one that grows up a baby.
     */
    private static void spawn(String entityId, BlockPos pos, String age) {
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(id(entityId, BuiltInRegistries.ENTITY_TYPE, "entity"));
        ServerLevel level = player.serverLevel();
        Entity entity = type.create(level);
        if (entity == null) throw new HostError("entity " + entityId + " cannot be spawned");
        if (age != null) baby(entity, age);
        entity.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0.0F, 0.0F);
        if (entity instanceof Mob mob) {
            FinalizeSpawnEvent event = post(new FinalizeSpawnEvent(mob, level, MobSpawnType.COMMAND));
            if (event.isSpawnCancelled()) return;
            mob.finalizeSpawn(level, level.getCurrentDifficultyAt(pos), MobSpawnType.COMMAND, null);
        }
        level.addFreshEntity(entity);
    }

    /**
     * Right-clicks the nearest entity of that type: the use key's event on the client, then for
     * each hand EntityInteract (its cancellation answers instead), the entity's own interaction and
     * the held item's use on a living one. The client sees the server's entities themselves, so
     * only the server side interacts.
     */
    private static void useOnEntity(String entityId) {
        Entity target = nearest(entityId);
        leaveScreen();
        client.hitResult = new EntityHitResult(target);
        pressMouse(false);
    }

    private static void interact(Entity target) {
        for (InteractionHand hand : InteractionHand.values()) {
            var event = post(new PlayerInteractEvent.EntityInteract(player, hand, target));
            if (event.isCanceled()) {
                if (event.getCancellationResult().consumesAction()) break;
                continue;
            }
            InteractionResult result = target.interact(player, hand);
            ItemStack stack = player.getItemInHand(hand);
            if (!result.consumesAction() && !stack.isEmpty() && target instanceof LivingEntity living) {
                result = stack.getItem().interactLivingEntity(stack, player, living, hand);
            }
            if (result.consumesAction()) break;
        }
    }

    /** Hits the nearest entity of that type: the left button at it (the attack key's event on the client, then the player's attack). */
    private static void attack(String entityId) {
        Entity target = nearest(entityId);
        leaveScreen();
        client.hitResult = new EntityHitResult(target);
        pressMouse(true);
    }

    /** The other player of that name, or the entity of that type nearest the player, in the player's level. */
    private static Entity nearest(String entityId) {
        ServerPlayer named = server.getPlayerList().getPlayerByName(entityId);
        if (named != null && named != player && named.level() == player.level()) return named;
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(id(entityId, BuiltInRegistries.ENTITY_TYPE, "entity"));
        Entity target = null;
        for (Entity e : player.serverLevel().getAllEntities()) {
            if (e == player || e.getType() != type || e.isRemoved()) continue;
            if (target == null || e.distanceToSqr(player) < target.distanceToSqr(player)) target = e;
        }
        if (target == null) throw new HostError("no " + entityId + " in " + player.level().dimension().location());
        return target;
    }

    private static void status() {
        Out.line(String.format(Locale.ROOT, "[status] health %.1f/%.1f", player.getHealth(), player.getMaxHealth()));
        Out.line(String.format(Locale.ROOT, "[status] position %.1f %.1f %.1f in %s", player.getX(), player.getY(),
                player.getZ(), player.level().dimension().location()));
        List<String> effects = new ArrayList<>();
        for (MobEffectInstance e : player.getActiveEffects()) {
            effects.add(BuiltInRegistries.MOB_EFFECT.getKey(e.getEffect().value()) + " " + (e.getAmplifier() + 1)
                    + (e.getDuration() < 0 ? " (infinite)" : " (" + e.getDuration() + " ticks)"));
        }
        Out.line("[status] effects " + (effects.isEmpty() ? "none" : String.join(", ", effects)));
        Out.line("[status] held " + describe(player.getMainHandItem()));
        AbstractContainerMenu menu = player.containerMenu;
        Out.line("[status] screen " + screenName() + ", menu "
                + (menu == player.inventoryMenu ? "none" : menu.getClass().getSimpleName()));
        screenStatus();
    }

    // ---------------------------------------------------------------- screens, pointer and the game's keys

    /** The open screen, which a pointer verb needs. */
    private static Screen openedScreen() {
        if (client.screen == null) throw new HostError("no screen is open");
        return client.screen;
    }

    /** When a screen opens over the world, the game lets the mouse go at the window's centre. */
    private static void followPointer() {
        if (client.screen != null && pointedScreen == null) {
            pointerX = client.getWindow().getGuiScaledWidth() / 2;
            pointerY = client.getWindow().getGuiScaledHeight() / 2;
        }
        pointedScreen = client.screen;
    }

    /** One frame of the open screen, drawn at the pointer between the render events, as the game draws each frame. */
    private static void drawScreen() {
        followPointer();
        Screen screen = client.screen;
        if (screen == null) return;
        GuiGraphics graphics = new GuiGraphics(client, client.renderBuffers().bufferSource());
        if (post(new ScreenEvent.Render.Pre(screen, graphics)).isCanceled()) return;
        screen.render(graphics, pointerX, pointerY, 0.0F);
        post(new ScreenEvent.Render.Post(screen, graphics));
    }

    /** The pointer moves to x, y: the screen hears the move, and the next frame is drawn there. */
    private static void point(int x, int y) {
        Screen screen = openedScreen();
        followPointer();
        pointerX = x;
        pointerY = y;
        screen.mouseMoved(x, y);
        drawScreen();
    }

    /** A mouse button pressed and let go at x, y, on the screen open at each moment. */
    private static void click(int x, int y, boolean right) {
        point(x, y);
        int button = right ? GLFW.GLFW_MOUSE_BUTTON_RIGHT : GLFW.GLFW_MOUSE_BUTTON_LEFT;
        if (!mouseButton(button, GLFW.GLFW_PRESS) && client.screen != null) client.screen.mouseClicked(x, y, button);
        if (!mouseButton(button, GLFW.GLFW_RELEASE) && client.screen != null) client.screen.mouseReleased(x, y, button);
    }

    /** The loader's event for a mouse button, before the game sees it; true when a listener took it. */
    private static boolean mouseButton(int button, int action) {
        return post(new InputEvent.MouseButton.Pre(button, action)).isCanceled();
    }

    /** Characters typed on the open screen, one by one: its focused field takes them. */
    private static void type(String chars) {
        Screen screen = openedScreen();
        chars.chars().forEach(c -> screen.charTyped((char) c, 0));
    }

    /** The backspace key pressed n times on the open screen: its focused field loses a character each time. */
    private static void backspace(int n) {
        Screen screen = openedScreen();
        for (int i = 0; i < n; i++) {
            screen.keyPressed(GLFW.GLFW_KEY_BACKSPACE, 0, 0);
            screen.keyReleased(GLFW.GLFW_KEY_BACKSPACE, 0, 0);
        }
    }

    /**
     * The mouse wheel: an open screen scrolls; with none, the loader's scroll event goes out and,
     * unless a listener takes it, the hotbar selection moves (up goes left).
     */
    private static void scroll(float amount) {
        if (client.screen != null) {
            followPointer();
            client.screen.mouseScrolled(pointerX, pointerY, 0.0, amount);
            return;
        }
        if (post(new InputEvent.MouseScrollingEvent(amount)).isCanceled()) return;
        player.getInventory().selected = Math.floorMod(player.getInventory().selected - (int) Math.signum(amount), 9);
    }

    /** A left click at nothing: the mouse event, the attack key's event, then the empty left click (client side). */
    private static void swing() {
        leaveScreen();
        aimAtAir();
        pressMouse(true);
    }

    /**
     * The game's own keys as its client tick reads them while no screen is open: a hotbar key
     * selects that slot (the server is told), the inventory key opens the inventory screen, the
     * drop key tosses one of the held item, and a click of the attack or use button acts on the
     * aim (the air, unless a verb aimed it); letting go of the use button stops using an item.
     */
    private static void handleKeybinds() {
        if (client.screen != null) return;
        KeyMapping[] slots = client.options.keyHotbarSlots;
        for (int i = 0; i < slots.length; i++) {
            if (slots[i].consumeClick()) player.getInventory().selected = client.player.getInventory().selected = i;
        }
        if (client.options.keyInventory.consumeClick()) client.setScreen(new InventoryScreen(client.player));
        if (client.options.keyTogglePerspective.consumeClick()) {
            client.options.setCameraType(CameraType.values()[(client.options.getCameraType().ordinal() + 1) % 3]);
        }
        while (client.options.keyDrop.consumeClick()) dropHeld();
        while (client.options.keyAttack.consumeClick()) startAttack();
        while (client.options.keyUse.consumeClick()) startUseItem();
        if (player.isUsingItem() && !client.options.keyUse.isDown()) player.stopUsingItem();
    }

    /**
     * The drop key: one of the held item leaves the hand and the server's player tosses it
     * (ItemTossEvent, which may refuse it); the hand swings when something went.
     */
    private static void dropHeld() {
        ItemStack held = player.getInventory().getSelected();
        if (player.isSpectator() || held.isEmpty()) return;
        player.drop(held.split(1), false, true);
        client.player.swing(InteractionHand.MAIN_HAND);
    }

    /** A data value of the server's menu reaches the client's, as the game's packet carries it. */
    private static void syncData(AbstractContainerMenu clientSide, int index, int value) {
        while (menuData.size() <= index) menuData.add(0);
        menuData.set(index, value);
        clientSide.setData(index, value);
    }

    /** The open menu's data values and the held item's tooltip, which the client builds and the loader's event extends. */
    private static void screenStatus() {
        if (clientMenu != null && !menuData.isEmpty()) {
            Out.line("[status] menu data " + String.join(", ", menuData.stream().map(String::valueOf).toList()));
        }
        ItemStack held = client.player.getMainHandItem();
        if (held.isEmpty()) return;
        List<Component> lines = new ArrayList<>();
        lines.add(held.getHoverName());
        held.getItem().appendHoverText(held, Item.TooltipContext.EMPTY, lines, TooltipFlag.NORMAL);
        for (Component line : post(new ItemTooltipEvent(held, lines)).getToolTip()) {
            Out.line("[status] tooltip " + line.getString());
        }
    }

    /** What the mod's JEI plugin registered: each category with its recipe count, and its catalysts. */
    private static void jeiPages() {
        for (IRecipeCategory<?> category : jei.categories) {
            ResourceLocation uid = category.getRecipeType().getUid();
            Out.line("[jei] " + uid + " " + category.getTitle().getString() + " "
                    + jei.recipes.getOrDefault(category.getRecipeType(), List.of()).size() + " recipes");
            List<String> catalysts = new ArrayList<>();
            for (ItemStack stack : jei.catalysts.getOrDefault(category.getRecipeType(), List.of())) {
                catalysts.add(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
            }
            if (!catalysts.isEmpty()) Out.line("[jei] " + uid + " catalysts " + String.join(", ", catalysts));
        }
    }

    // ---------------------------------------------------------------- moving, aiming, riding, a second player

    /** The client's player turns; the new facing reaches the server as the game's movement packet brings it. */
    private static void look(float yaw, float pitch) {
        LocalPlayer local = client.player;
        local.setYRot(yaw);
        local.setXRot(pitch);
        local.setYHeadRot(yaw);
        forwardClientMovement();
        player.setYHeadRot(player.getYRot());
    }

    /**
     * The client player's step reaches the server as the game's movement packet does, before
     * anything the client sends later in its tick: the server player walks by its movement
     * input, and jumps when the client jumped off the ground.
     */
    private static void forwardInput() {
        LocalPlayer local = client.player;
        player.xxa = local.input.leftImpulse;
        player.zza = local.input.forwardImpulse;
        if (local.input.jumping && player.onGround() && !player.isPassenger()) player.jumpFromGround();
    }

    /** The client ticks the vehicle its player rides (its own copy), as the game's client level does. */
    private static void tickClientVehicle() {
        Entity copy = client.player.getVehicle();
        if (copy != null && !copy.isRemoved()) copy.tick();
    }

    /**
     * The vehicle the server player rides, as the client has it: its own copy (made from the
     * vehicle's saved data, sharing its id, as the game's packets make one), ridden by the
     * client's player. Each step the copy takes the server's synched data and, unless this client
     * steers it, the server's place and motion.
     */
    private static void mirrorVehicle() {
        LocalPlayer local = client.player;
        Entity vehicle = player.getVehicle();
        Entity copy = local.getVehicle();
        if (copy != null && (vehicle == null || copy.getId() != vehicle.getId())) {
            local.stopRiding();
            copy = null;
        }
        if (vehicle == null) return;
        if (copy == null) {
            copy = vehicle.getType().create(client.level);
            if (copy == null) return;
            copy.load(vehicle.saveWithoutId(new CompoundTag()));
            copy.setId(vehicle.getId());
            local.startRiding(copy, true);
        }
        copy.getEntityData().assignValues(vehicle.getEntityData());
        if (!copy.isControlledByLocalInstance()) {
            copy.lerpTo(vehicle.getX(), vehicle.getY(), vehicle.getZ(), vehicle.getYRot(), vehicle.getXRot(), 3);
            copy.setDeltaMovement(vehicle.getDeltaMovement());
        }
    }

    /** A vehicle this client steers goes where the client moved it, as the game's vehicle-move packet tells the server. */
    private static void forwardVehicle() {
        Entity copy = client.player.getVehicle();
        Entity vehicle = player.getVehicle();
        if (copy == null || vehicle == null || copy.getId() != vehicle.getId() || !copy.isControlledByLocalInstance()) {
            return;
        }
        vehicle.move(MoverType.PLAYER, copy.position().subtract(vehicle.position()));
        vehicle.setPos(copy.getX(), copy.getY(), copy.getZ());
        vehicle.setYRot(copy.getYRot());
        vehicle.setXRot(copy.getXRot());
    }

    /** A game packet that reaches the client: the server moving the vehicle the client steers puts its copy there. */
    private static void clientPacket(ServerPlayer to, Packet<?> packet) {
        if (to != player || !(packet instanceof ClientboundMoveVehiclePacket move)) return;
        Entity copy = client.player.getVehicle();
        if (copy != null && copy.isControlledByLocalInstance()) {
            copy.moveTo(move.getX(), move.getY(), move.getZ(), move.getYRot(), move.getXRot());
        }
    }

    /** A second player logs in at the place: a server player with no client of its own. */
    private static void spawnPlayer(String name, BlockPos pos) {
        if (server.getPlayerList().getPlayerByName(name) != null) throw new HostError("player " + name + " is already in");
        ServerPlayer other = new ServerPlayer(server, player.serverLevel(), new GameProfile(
                UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name));
        other.setGameMode(GameType.SURVIVAL);
        other.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0.0F, 0.0F);
        other.serverLevel().addNewPlayer(other);
        server.getPlayerList().addPlayer(other);
        Out.line("[chat] " + name + " joined the game");
        post(new PlayerEvent.PlayerLoggedInEvent(other));
    }

    /**
     * Plays a command, or a key, use, useon or attack, as another player: the command runs with
     * that player as its source; for the rest the one client takes that player's point of view
     * for the verb's ticks (see {@link #view}), so what its code sends reaches the server as sent
     * by that player, who has no client of its own; then the client is the host's player's again.
     */
    private static void as(String name, String verb) {
        ServerPlayer other = server.getPlayerList().getPlayerByName(name);
        if (other == null || other == player) throw new HostError("no other player " + name);
        String[] a = verb.split("\\s+");
        if (verb.startsWith("/")) {
            command(other, verb.substring(1));
        } else if (List.of("key", "use", "useon", "attack").contains(a[0])) {
            ServerPlayer self = player;
            view(other);
            try {
                play(verb);
            } finally {
                view(self);
            }
        } else {
            throw new HostError("as plays a command, key, use, useon or attack, not: " + verb);
        }
    }

    /** What the client shows of a player, kept while it shows another's: the keys held, the open screen and menu. */
    private record View(Set<KeyMapping> keys, Screen screen, AbstractContainerMenu serverMenu,
            AbstractContainerMenu clientMenu) {}

    private static final Map<UUID, View> VIEWS = new LinkedHashMap<>();

    /**
     * The client takes the player's point of view: the keys that player holds, its open screen
     * and menu, what the server last sent it of each type, and its own id and state (place,
     * inventory, effects…) on the client's player.
     */
    private static void view(ServerPlayer who) {
        Set<KeyMapping> down = new LinkedHashSet<>();
        for (KeyMapping key : KeyMapping.all()) if (key.isDown()) down.add(key);
        VIEWS.put(player.getUUID(), new View(down, client.screen, serverMenu, clientMenu));
        View theirs = VIEWS.getOrDefault(who.getUUID(), new View(Set.of(), null, null, null));
        for (KeyMapping key : KeyMapping.all()) key.setDown(theirs.keys().contains(key));
        client.screen = theirs.screen();
        serverMenu = theirs.serverMenu();
        clientMenu = theirs.clientMenu();
        client.player.containerMenu = clientMenu != null ? clientMenu : client.player.inventoryMenu;
        client.player.setId(who.getId());
        player = who;
        Loopback.view(who);
        mirror();
    }

    // ---------------------------------------------------------------- items: curios, shift-clicks, recipes

    /** put and take name a slot of the open menu by its number, or one of the player's curio slots by its identifier. */
    private static void put(String slot, String itemId, int count) {
        if (slot.matches("-?\\d+")) {
            put(number(slot), itemId, count);
            return;
        }
        if (!curioStacks(slot).getStackInSlot(0).isEmpty()) throw new HostError("curio slot " + slot + " is not empty");
        if (!CuriosApi.equip(player, slot, 0, new ItemStack(item(itemId), count))) {
            throw new HostError("curio slot " + slot + " does not take " + itemId);
        }
    }

    private static void take(String slot) {
        if (slot.matches("-?\\d+")) {
            take(number(slot));
            return;
        }
        if (curioStacks(slot).getStackInSlot(0).isEmpty()) throw new HostError("curio slot " + slot + " is empty");
        ItemStack taken = CuriosApi.unequip(player, slot, 0);
        if (taken.isEmpty()) throw new HostError("curio slot " + slot + " cannot be taken from");
        Out.line("[take] " + describe(taken));
        if (!player.getInventory().add(taken)) player.drop(taken, false);
    }

    private static IDynamicStackHandler curioStacks(String identifier) {
        return CuriosApi.getCuriosInventory(player).flatMap(i -> i.getStacksHandler(identifier))
                .orElseThrow(() -> new HostError("no curio slot " + identifier)).getStacks();
    }

    /** The recipes of the data files ({@code data/<ns>/recipe/<path>.json}) go to the server's recipe manager. */
    private static void readRecipes() {
        Pattern recipe = Pattern.compile("data/([^/]+)/recipe/(.+)\\.json");
        Map<ResourceLocation, JsonObject> files = new LinkedHashMap<>();
        for (String name : root.names("data/", ".json")) {
            Matcher m = recipe.matcher(name);
            if (m.matches()) files.put(ResourceLocation.fromNamespaceAndPath(m.group(1), m.group(2)), json(name));
        }
        server.getRecipeManager().apply(files);
    }

    /**
     * A shift-click on a slot of the open menu: the open screen takes the click (and may refuse
     * it) and hands it to the server's menu, as the game's click packet does; with no screen open
     * the player's own menu takes it.
     */
    private static void shift(int index) {
        slot(index);
        if (client.screen instanceof AbstractContainerScreen<?> screen) screen.clickSlot(index, ClickType.QUICK_MOVE);
        else player.containerMenu.clicked(index, 0, ClickType.QUICK_MOVE, player);
    }

    // ---------------------------------------------------------------- worldgen

    /** TerraBlender's weight for the game's own overworld layout beside the regions mods add. */
    private static final int VANILLA_REGION_WEIGHT = 10;
    /** The data's structure sets by id, read with the world's registries. */
    private static Map<ResourceLocation, StructureSet> structureSets = Map.of();

    /**
     * Reads world generation: the game's biomes and the data's (worldgen/biome: temperature,
     * spawners); the placed features (worldgen/placed_feature, with their configured features)
     * that the loader's biome modifiers (neoforge/biome_modifier, add_features) add to biomes; and
     * the structure sets (worldgen/structure_set).
     */
    private static void readWorldgen(RegistryAccess access) {
        Registry<Biome> biomes = access.addRegistry(Registries.BIOME);
        BiomeData.bootstrap(biomes);
        dataFiles("worldgen/biome").forEach((id, o) -> Registry.register(biomes, id,
                new Biome(o.get("temperature").getAsFloat(), mobSettings(o))));
        Map<ResourceLocation, ConfiguredFeature<?, ?>> configured = new LinkedHashMap<>();
        dataFiles("worldgen/configured_feature").forEach((id, o) -> {
            Feature<?> feature = BuiltInRegistries.FEATURE.get(ResourceLocation.parse(o.get("type").getAsString()));
            DataResult<? extends ConfiguredFeature<?, ?>> result = feature == null
                    ? DataResult.error(() -> "unknown feature " + o.get("type"))
                    : feature.configuredCodec().codec().parse(JsonOps.INSTANCE, o);
            if (result.isSuccess()) configured.put(id, result.getOrThrow());
            else System.err.println("[host] configured feature " + id + ": " + result);
        });
        Map<ResourceLocation, PlacedFeature> placed = new LinkedHashMap<>();
        dataFiles("worldgen/placed_feature").forEach((id, o) -> {
            List<PlacementModifier> placement = new ArrayList<>();
            for (JsonElement e : o.getAsJsonArray("placement")) placement.add(placementModifier(e.getAsJsonObject()));
            ConfiguredFeature<?, ?> feature = configured.get(ResourceLocation.parse(o.get("feature").getAsString()));
            if (feature != null) placed.put(id, new PlacedFeature(feature, placement));
            else System.err.println("[host] placed feature " + id + ": unknown feature " + o.get("feature"));
        });
        dataFiles("neoforge/biome_modifier").forEach((id, o) -> {
            if (!o.get("type").getAsString().equals("neoforge:add_features")) {
                System.err.println("[host] biome modifier " + id + ": unknown type " + o.get("type"));
                return;
            }
            HolderSet<Biome> where = HolderSet.of(Registries.BIOME, entries(o.get("biomes")));
            List<PlacedFeature> features = entries(o.get("features")).stream()
                    .map(f -> placed.get(ResourceLocation.parse(f))).filter(Objects::nonNull).toList();
            biomes.holders().filter(where::contains).forEach(b -> b.value().getGenerationSettings().features().addAll(features));
        });
        Registry<Structure> structures = access.registryOrThrow(Registries.STRUCTURE);
        Map<ResourceLocation, StructureSet> sets = new LinkedHashMap<>();
        sets.put(Villages.VILLAGES, Villages.set(structures));
        dataFiles("worldgen/structure_set").forEach((id, o) -> {
            List<StructureSet.StructureSelectionEntry> entries = new ArrayList<>();
            for (JsonElement e : o.getAsJsonArray("structures")) {
                Structure structure = structures.get(ResourceLocation.parse(e.getAsJsonObject().get("structure").getAsString()));
                if (structure != null) entries.add(new StructureSet.StructureSelectionEntry(structure,
                        e.getAsJsonObject().get("weight").getAsInt()));
            }
            JsonObject placement = o.getAsJsonObject("placement");
            if (entries.isEmpty() || !placement.get("type").getAsString().equals("minecraft:random_spread")) {
                System.err.println("[host] structure set " + id + ": no structure, or not a random_spread placement");
                return;
            }
            sets.put(id, new StructureSet(entries, new RandomSpreadStructurePlacement(placement.get("spacing").getAsInt(),
                    placement.get("separation").getAsInt(), placement.get("salt").getAsInt())));
        });
        structureSets = sets;
    }

    /** The data files of one kind ({@code data/<ns>/<kind>/<path>.json}) by id. */
    private static Map<ResourceLocation, JsonObject> dataFiles(String kind) {
        Map<ResourceLocation, JsonObject> out = new LinkedHashMap<>();
        Pattern file = Pattern.compile("data/([^/]+)/" + Pattern.quote(kind) + "/(.+)\\.json");
        for (String name : root.names("data/", ".json")) {
            Matcher m = file.matcher(name);
            if (m.matches()) out.put(ResourceLocation.fromNamespaceAndPath(m.group(1), m.group(2)), json(name));
        }
        return out;
    }

    /** A data field that holds one id or tag, or a list of them. */
    private static List<String> entries(JsonElement element) {
        if (element.isJsonPrimitive()) return List.of(element.getAsString());
        List<String> out = new ArrayList<>();
        element.getAsJsonArray().forEach(e -> out.add(e.getAsString()));
        return out;
    }

    /** A biome's "spawners" by category, and its "creature_spawn_probability" (0.1 unless given). */
    private static MobSpawnSettings mobSettings(JsonObject biome) {
        Map<MobCategory, List<MobSpawnSettings.SpawnerData>> spawners = new LinkedHashMap<>();
        JsonObject data = biome.has("spawners") ? biome.getAsJsonObject("spawners") : new JsonObject();
        for (Map.Entry<String, JsonElement> category : data.entrySet()) {
            List<MobSpawnSettings.SpawnerData> list = new ArrayList<>();
            for (JsonElement e : category.getValue().getAsJsonArray()) {
                JsonObject s = e.getAsJsonObject();
                EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse(s.get("type").getAsString()));
                if (type != null) list.add(new MobSpawnSettings.SpawnerData(type, s.get("weight").getAsInt(),
                        s.get("minCount").getAsInt(), s.get("maxCount").getAsInt()));
            }
            spawners.put(MobCategory.valueOf(category.getKey().toUpperCase(Locale.ROOT)), list);
        }
        return new MobSpawnSettings(biome.has("creature_spawn_probability")
                ? biome.get("creature_spawn_probability").getAsFloat() : 0.1F, spawners);
    }

    /** One placement modifier of a placed feature's data. */
    private static PlacementModifier placementModifier(JsonObject o) {
        String type = o.get("type").getAsString();
        return switch (type) {
            case "minecraft:rarity_filter" -> RarityFilter.onAverageOnceEvery(o.get("chance").getAsInt());
            case "minecraft:in_square" -> InSquarePlacement.spread();
            case "minecraft:heightmap" -> HeightmapPlacement.onHeightmap(Heightmap.Types.valueOf(o.get("heightmap").getAsString()));
            case "minecraft:biome" -> BiomeFilter.biome();
            case "minecraft:height_range" -> {
                JsonObject height = o.getAsJsonObject("height");
                if (!height.get("type").getAsString().equals("minecraft:uniform")) {
                    throw new IllegalStateException("height_range: only a uniform height is read");
                }
                yield HeightRangePlacement.uniform(height.getAsJsonObject("min_inclusive").get("absolute").getAsInt(),
                        height.getAsJsonObject("max_inclusive").get("absolute").getAsInt());
            }
            default -> throw new IllegalStateException("unknown placement modifier " + type);
        };
    }

    /**
     * The overworld's generator: a biome source over the game's layout and each overworld region's
     * (TerraBlender's part: it asks each registered region for its biomes), every structure set,
     * and chunks decorated.
     */
    private static ChunkGenerator overworldGenerator() {
        Registry<Biome> biomes = registries.registryOrThrow(Registries.BIOME);
        List<MultiNoiseBiomeSource.Layout> layouts = new ArrayList<>();
        layouts.add(layout(VANILLA_REGION_WEIGHT, biomes, new OverworldBiomeBuilder()::addBiomes));
        for (Region region : Regions.get()) {
            if (region.getType() == RegionType.OVERWORLD) {
                layouts.add(layout(region.getWeight(), biomes, mapper -> region.addBiomes(biomes, mapper)));
            }
        }
        return new ChunkGenerator(new MultiNoiseBiomeSource(layouts), List.copyOf(structureSets.values()), true);
    }

    private static MultiNoiseBiomeSource.Layout layout(int weight, Registry<Biome> biomes,
            Consumer<Consumer<Pair<Climate.ParameterPoint, ResourceKey<Biome>>>> adder) {
        Map<Climate.ParameterPoint, Holder<Biome>> points = new LinkedHashMap<>();
        adder.accept(p -> biomes.getHolder(p.second()).ifPresent(b -> points.put(p.first(), b)));
        return new MultiNoiseBiomeSource.Layout(weight, points);
    }

    /** The game's Nether or End: flat like the rest, its one biome, every structure set, decorated. */
    private static ChunkGenerator gameDimension(String biome) {
        return new ChunkGenerator(new FixedBiomeSource(registries.<Biome>registryOrThrow(Registries.BIOME).getHolderOrThrow(
                ResourceKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace(biome)))),
                List.copyOf(structureSets.values()), true);
    }

    /**
     * A flat dimension's generator, from its "generator" settings: its biome, the structure sets
     * it names ("structure_overrides"; all when absent) and whether it has "features".
     */
    private static ChunkGenerator flatGenerator(JsonObject dimension) {
        JsonObject settings = dimension.getAsJsonObject("generator").getAsJsonObject("settings");
        Holder<Biome> biome = registries.<Biome>registryOrThrow(Registries.BIOME).getHolderOrThrow(
                ResourceKey.create(Registries.BIOME, ResourceLocation.parse(settings.get("biome").getAsString())));
        List<StructureSet> sets = new ArrayList<>(structureSets.values());
        if (settings.has("structure_overrides")) {
            sets.clear();
            for (String id : entries(settings.get("structure_overrides"))) {
                StructureSet set = structureSets.get(ResourceLocation.parse(id));
                if (set != null) sets.add(set);
            }
        }
        return new ChunkGenerator(new FixedBiomeSource(biome), sets,
                settings.has("features") && settings.get("features").getAsBoolean());
    }

    // ---------------------------------------------------------------- breaking, babies and a restart

    /**
     * Mines the block at pos, as the game does on each side: the attack key's event,
     * LeftClickBlock (cancelled, nothing happens), the progress a tick (which asks BreakSpeed and
     * HarvestCheck), then, unless the server's own progress breaks it at once (or the player is in
     * creative), the attack held until the client's progress reaches the whole block and the
     * server's reaches 0.7 of it; the server breaks it (BreakEvent) and it drops what it may.
     */
    private static void breakBlock(BlockPos pos) {
        ServerLevel level = player.serverLevel();
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) throw new HostError("no block at " + text(pos));
        leaveScreen();
        client.hitResult = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
        // The left button is held while mining; its click is the one this verb plays.
        KeyMapping attack = client.options.keyAttack;
        attack.setDown(true);
        attack.consumeClick();
        try {
            mine(pos, level, state);
        } finally {
            attack.setDown(false);
        }
    }

    private static void mine(BlockPos pos, ServerLevel level, BlockState state) {
        if (keyTriggered(true)) return;
        if (post(new PlayerInteractEvent.LeftClickBlock(client.player, pos)).isCanceled()) return;
        if (post(new PlayerInteractEvent.LeftClickBlock(player, pos)).isCanceled()) return;
        if (!player.isCreative()) {
            float local = state.getDestroyProgress(client.player, client.level, pos);
            if (state.getDestroyProgress(player, level, pos) < 1.0F) {
                if (local <= 0.0F) throw new HostError(BuiltInRegistries.BLOCK.getKey(state.getBlock()) + " cannot be broken");
                int held = (int) Math.ceil(1.0F / local);
                tick(held);
                if (level.getBlockState(pos) != state) return;
                if (state.getDestroyProgress(player, level, pos) * (held + 1) < 0.7F) {
                    throw new HostError("the server saw " + text(pos) + " not yet broken");
                }
            }
        }
        player.gameMode.destroyBlock(pos);
    }

    private static String text(BlockPos pos) {
        return pos.getX() + " " + pos.getY() + " " + pos.getZ();
    }

    private static void baby(Entity entity, String age) {
        if (!age.equals("baby")) throw new HostError("not an age: " + age + " (baby)");
        if (!(entity instanceof AgeableMob ageable)) throw new HostError(entity.getType() + " has no babies");
        ageable.setBaby(true);
    }

    /**
     * The server stops (logout, ServerStoppingEvent) and saves the world as the game does (each
     * level's blocks, block entities through their save, time, changed saved data and entities;
     * the player file), then starts again on the same world, the player logging in where they were.
     */
    private static void restart() {
        ServerPlayer old = player;
        List<ServerLevel> levels = new ArrayList<>();
        server.getAllLevels().forEach(levels::add);
        stopWorld();
        Map<ResourceKey<Level>, KeptLevel> saved = new LinkedHashMap<>();
        for (ServerLevel level : levels) saved.put(level.dimension(), KeptLevel.of(level));
        kept = new KeptWorld(saved, old);
        try {
            startWorld();
        } finally {
            kept = null;
        }
    }

    /** A saved world: its levels and the player, whose file is their saved tag and attachments. */
    private record KeptWorld(Map<ResourceKey<Level>, KeptLevel> levels, ServerPlayer old) {
        void loadPlayer(ServerPlayer back) {
            back.load(old.saveWithoutId(new net.minecraft.nbt.CompoundTag()));
            back.loadSavedDataFrom(old);
            back.setGameMode(old.gameMode.getGameModeForPlayer());
        }
    }

    /**
     * A saved level: the chunks generated in it, the blocks set in it, its block entities' tags,
     * its time, its saved data files, and its entities other than players (each with its riders).
     */
    private record KeptLevel(Set<Long> chunks, Map<Long, BlockState> blocks,
            List<net.minecraft.nbt.CompoundTag> blockEntities, long gameTime, long dayTime,
            Map<String, net.minecraft.nbt.CompoundTag> data, List<CompoundTag> entities) {

        static KeptLevel of(ServerLevel level) {
            List<net.minecraft.nbt.CompoundTag> blockEntities = new ArrayList<>();
            for (var be : level.blockEntityList()) blockEntities.add(be.saveWithFullMetadata(level.registryAccess()));
            List<CompoundTag> entities = new ArrayList<>();
            for (Entity e : level.getAllEntities()) {
                CompoundTag tag = new CompoundTag();
                if (!(e instanceof Player) && e.saveAsPassenger(tag)) entities.add(tag);
            }
            return new KeptLevel(Set.copyOf(level.getChunkSource().chunkMap.generated()),
                    Map.copyOf(level.placedBlocks()), blockEntities, level.getGameTime(), level.getDayTime(),
                    Map.copyOf(level.getDataStorage().save()), entities);
        }

        void loadInto(ServerLevel level) {
            level.getChunkSource().chunkMap.generated().addAll(chunks);
            level.placedBlocks().putAll(blocks);
            for (var tag : blockEntities) {
                BlockPos pos = new BlockPos(tag.getInt("x"), tag.getInt("y"), tag.getInt("z"));
                var be = net.minecraft.world.level.block.entity.BlockEntity.loadStatic(pos, level.getBlockState(pos), tag,
                        level.registryAccess());
                if (be != null) level.setBlockEntity(be);
            }
            level.setGameTime(gameTime);
            level.setDayTime(dayTime);
            level.getDataStorage().read(data);
            for (CompoundTag tag : entities) EntityType.loadEntityRecursive(tag, level, e -> level.addEntity(e, true) ? e : null);
        }
    }

    // ---------------------------------------------------------------- small helpers

    private static String screenName() {
        return client.screen == null ? "none" : client.screen.getClass().getSimpleName();
    }

    private static String describe(ItemStack stack) {
        return stack.isEmpty() ? "nothing" : stack.getCount() + " " + BuiltInRegistries.ITEM.getKey(stack.getItem());
    }

    private static Item item(String itemId) {
        return BuiltInRegistries.ITEM.get(id(itemId, BuiltInRegistries.ITEM, "item"));
    }

    /** The id, if the registry holds it; a bare path means the mod's namespace. */
    private static ResourceLocation id(String text, Registry<?> registry, String what) {
        ResourceLocation id = ResourceLocation.tryParse(text.contains(":") ? text : modId + ":" + text);
        if (id == null || !registry.containsKey(id)) {
            ResourceLocation vanilla = ResourceLocation.tryParse(text);
            if (vanilla != null && registry.containsKey(vanilla)) return vanilla;
            throw new HostError("unknown " + what + ": " + text);
        }
        return id;
    }

    private static BlockPos pos(String[] a, int from) {
        return new BlockPos(number(a, from), number(a, from + 1), number(a, from + 2));
    }

    private static String arg(String[] a, int i) {
        if (i >= a.length) throw new HostError("missing argument " + i + " of " + a[0]);
        return a[i];
    }

    private static int number(String[] a, int i) {
        return number(arg(a, i));
    }

    private static int number(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            throw new HostError("not a whole number: " + text);
        }
    }

    /** A verb that cannot be played as typed: printed as an error line. */
    private static final class HostError extends RuntimeException {
        HostError(String message) {
            super(message);
        }
    }

    /** The class-path root (a directory or a jar) that holds the mod's toml: its classes and data files. */
    private record ModRoot(List<String> entries, Path dir, JarFile jar) {

        static ModRoot of(URL toml) {
            try {
                if ("jar".equals(toml.getProtocol())) {
                    JarFile jar = ((JarURLConnection) toml.openConnection()).getJarFile();
                    List<String> names = jar.stream().map(JarEntry::getName).filter(n -> !n.endsWith("/")).toList();
                    return new ModRoot(names, null, jar);
                }
                Path dir = Paths.get(toml.toURI()).getParent().getParent();
                try (Stream<Path> files = Files.walk(dir)) {
                    List<String> names = files.filter(Files::isRegularFile)
                            .map(p -> dir.relativize(p).toString().replace('\\', '/')).sorted().toList();
                    return new ModRoot(names, dir, null);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } catch (URISyntaxException e) {
                throw new IllegalStateException(e);
            }
        }

        List<String> names(String prefix, String suffix) {
            return entries.stream().filter(n -> n.startsWith(prefix) && n.endsWith(suffix)).toList();
        }

        InputStream open(String name) throws IOException {
            return jar != null ? jar.getInputStream(jar.getEntry(name)) : Files.newInputStream(dir.resolve(name));
        }

        /** The classes whose bytes name the annotation (checked again by the caller once loaded). */
        List<Class<?>> classesAnnotated(String descriptor) throws ClassNotFoundException {
            byte[] needle = descriptor.getBytes(StandardCharsets.UTF_8);
            List<Class<?>> found = new ArrayList<>();
            for (String name : names("", ".class")) {
                try (InputStream in = open(name)) {
                    if (!contains(in.readAllBytes(), needle)) continue;
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                String className = name.substring(0, name.length() - ".class".length()).replace('/', '.');
                found.add(Class.forName(className, false, GameHost.class.getClassLoader()));
            }
            return found;
        }

        private static boolean contains(byte[] hay, byte[] needle) {
            outer:
            for (int i = 0; i <= hay.length - needle.length; i++) {
                for (int j = 0; j < needle.length; j++) {
                    if (hay[i + j] != needle[j]) continue outer;
                }
                return true;
            }
            return false;
        }
    }
}
