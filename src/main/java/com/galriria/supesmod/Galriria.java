/*
 * Bootstraps the mod when the loader constructs it: the constructor hooks every content registry
 * onto the mod event bus, raises the armour attribute caps, and adds mod-bus listeners for entity
 * attributes, spawn placements, block entity capabilities and networking. It also queues the
 * worldgen region and the Curios slot rules for common setup. It then subscribes one handler
 * object per power area, plus one Curios listener, to the game event bus, and finally registers
 * the common config spec. Mod-bus work concerns loading and registration, while the game-bus
 * handlers react to events during play.
 */
package com.galriria.supesmod;

import com.mojang.logging.LogUtils;
import com.galriria.supesmod.compat.CuriosCompat;
import com.galriria.supesmod.event.AtlanteanEvents;
import com.galriria.supesmod.event.CellRegenEvents;
import com.galriria.supesmod.event.CosmosEvents;
import com.galriria.supesmod.event.CrashEvents;
import com.galriria.supesmod.event.FantasticEvents;
import com.galriria.supesmod.event.GhostRiderEvents;
import com.galriria.supesmod.event.KreeEvents;
import com.galriria.supesmod.event.MindEvents;
import com.galriria.supesmod.event.MobPowerEvents;
import com.galriria.supesmod.event.OsmosianEvents;
import com.galriria.supesmod.event.SandmanEvents;
import com.galriria.supesmod.event.SentryEvents;
import com.galriria.supesmod.event.ShazamEvents;
import com.galriria.supesmod.event.SpectrumEvents;
import com.galriria.supesmod.event.SpiderEvents;
import com.galriria.supesmod.event.SuitKitEvents;
import com.galriria.supesmod.event.GalririaEvents;
import com.galriria.supesmod.event.SymbioteEvents;
import com.galriria.supesmod.event.ThorEvents;
import com.galriria.supesmod.event.TitanEvents;
import com.galriria.supesmod.event.WolverineEvents;
import com.galriria.supesmod.event.WorthinessEvents;
import com.galriria.supesmod.network.GalririaNetwork;
import com.galriria.supesmod.power.PowerAttributes;
import com.galriria.supesmod.registry.GalririaArmorMaterials;
import com.galriria.supesmod.registry.GalririaAttachments;
import com.galriria.supesmod.registry.GalririaBlockEntities;
import com.galriria.supesmod.registry.GalririaBlocks;
import com.galriria.supesmod.registry.GalririaCreativeTab;
import com.galriria.supesmod.registry.GalririaDataComponents;
import com.galriria.supesmod.registry.GalririaEntities;
import com.galriria.supesmod.registry.GalririaFeatures;
import com.galriria.supesmod.registry.GalririaItems;
import com.galriria.supesmod.registry.GalririaMenus;
import com.galriria.supesmod.registry.GalririaMobEffects;
import com.galriria.supesmod.registry.GalririaParticles;
import com.galriria.supesmod.registry.GalririaRecipes;
import com.galriria.supesmod.registry.GalririaSounds;
import com.galriria.supesmod.registry.GalririaStructures;
import com.galriria.supesmod.worldgen.WakandaRegion;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;

import terrablender.api.Regions;

/**
 * The loader builds this class once and passes it the mod event bus and the mod container that the
 * constructor takes.
 */
@Mod(Galriria.MODID)
public class Galriria {

    public static final String MODID = "galriria";
    /**
     * One logger shared through a static field; used here for the load message.
     */
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Runs during mod construction, before the registration and setup events that these calls
     * attach to are posted.
     */
    public Galriria(IEventBus modEventBus, ModContainer modContainer) {
        // Deferred registers.
        GalririaBlocks.register(modEventBus);
        GalririaSounds.register(modEventBus);
        GalririaBlockEntities.register(modEventBus);
        GalririaArmorMaterials.register(modEventBus);
        GalririaItems.register(modEventBus);
        GalririaMenus.register(modEventBus);
        GalririaRecipes.register(modEventBus);
        GalririaDataComponents.register(modEventBus);
        GalririaAttachments.register(modEventBus);
        GalririaEntities.register(modEventBus);
        GalririaMobEffects.register(modEventBus);
        GalririaParticles.register(modEventBus);
        GalririaCreativeTab.register(modEventBus);

        // Raise the armour attribute caps.
        PowerAttributes.raiseArmourCaps();

        // Worldgen registers.
        GalririaStructures.register(modEventBus);
        GalririaFeatures.register(modEventBus);

        // Registry / bus listeners.
        modEventBus.addListener(GalririaEntities::onCreateAttributes);
        modEventBus.addListener(GalririaEntities::onRegisterSpawnPlacements);
        modEventBus.addListener(GalririaBlockEntities::registerCapabilities);
        modEventBus.addListener(GalririaNetwork::register);
        // Common setup may run mods in parallel, so the region and slot-rule registration goes
        // through enqueueWork, which runs it later on the main thread.
        modEventBus.addListener((FMLCommonSetupEvent event) -> event.enqueueWork(() -> {
            Regions.register(new WakandaRegion());
            CuriosCompat.registerSlotRules();
        }));

        // Power-driving game bus.
        NeoForge.EVENT_BUS.register(new GalririaEvents());
        NeoForge.EVENT_BUS.register(new SpectrumEvents());
        NeoForge.EVENT_BUS.register(new WorthinessEvents());
        NeoForge.EVENT_BUS.register(new FantasticEvents());
        NeoForge.EVENT_BUS.register(new SentryEvents());
        NeoForge.EVENT_BUS.register(new KreeEvents());
        NeoForge.EVENT_BUS.register(new CosmosEvents());
        NeoForge.EVENT_BUS.register(new SuitKitEvents());
        NeoForge.EVENT_BUS.register(new OsmosianEvents());
        NeoForge.EVENT_BUS.register(new SandmanEvents());
        NeoForge.EVENT_BUS.register(new AtlanteanEvents());
        NeoForge.EVENT_BUS.register(new GhostRiderEvents());
        NeoForge.EVENT_BUS.register(new SpiderEvents());
        NeoForge.EVENT_BUS.register(new SymbioteEvents());
        NeoForge.EVENT_BUS.register(new CrashEvents());
        NeoForge.EVENT_BUS.register(new ThorEvents());
        NeoForge.EVENT_BUS.register(new WolverineEvents());
        NeoForge.EVENT_BUS.register(new CellRegenEvents());
        NeoForge.EVENT_BUS.register(new MobPowerEvents());
        NeoForge.EVENT_BUS.register(new ShazamEvents());
        NeoForge.EVENT_BUS.register(new TitanEvents());
        NeoForge.EVENT_BUS.register(new MindEvents());
        // Unlike the objects above, this adds a single method as a listener, with its event type
        // taken from the method's parameter.
        NeoForge.EVENT_BUS.addListener(CuriosCompat::onCanUnequip);

        // A COMMON config is loaded on both client and server; Config.SPEC defines its entries.
        modContainer.registerConfig(ModConfig.Type.COMMON, Config.SPEC);

        // Logged once at the end of construction, after every registration call above has
        // returned.
        LOGGER.info("Galriria: registered genetics machines and items.");
    }
}
