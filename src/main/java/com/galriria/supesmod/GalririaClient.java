/*
 * Client-side startup for the mod, active only on the physical client. The constructor hooks
 * static registration callbacks onto the mod bus and subscribes many handler and renderer objects
 * to the game bus. The mod-bus callbacks link registry entries to their client counterparts:
 * screens, entity and block entity renderers, model layers, skin layers, tints, particles, sky
 * effects and extra models. onClientSetup then installs client hooks into shared power classes and
 * registers item model properties. Some of those properties are registered directly, and some
 * through enqueueWork.
 */
package com.galriria.supesmod;

import com.galriria.supesmod.client.AlienRenderer;
import com.galriria.supesmod.client.BeamRenderer;
import com.galriria.supesmod.client.BifrostRenderer;
import com.galriria.supesmod.client.CentralBatteryRenderer;
import com.galriria.supesmod.client.ClawsRenderer;
import com.galriria.supesmod.client.ClientCellRegen;
import com.galriria.supesmod.client.ClientChamberFade;
import com.galriria.supesmod.client.ClientCinematic;
import com.galriria.supesmod.client.ClientConstructInput;
import com.galriria.supesmod.client.ClientCrash;
import com.galriria.supesmod.client.ClientFlightLaunch;
import com.galriria.supesmod.client.ClientFloat;
import com.galriria.supesmod.client.ClientGear;
import com.galriria.supesmod.client.ClientHammerSteer;
import com.galriria.supesmod.client.ClientMind;
import com.galriria.supesmod.client.ClientOfaDial;
import com.galriria.supesmod.client.ClientPowerEvents;
import com.galriria.supesmod.client.ClientShake;
import com.galriria.supesmod.client.ClientShark;
import com.galriria.supesmod.client.ClientStarship;
import com.galriria.supesmod.client.ClientThorFx;
import com.galriria.supesmod.client.ClientWaterRun;
import com.galriria.supesmod.client.ClientWolverine;
import com.galriria.supesmod.client.CowlingRenderer;
import com.galriria.supesmod.client.FireTrailRenderer;
import com.galriria.supesmod.client.FirstPersonArms;
import com.galriria.supesmod.client.GadgetStrip;
import com.galriria.supesmod.client.InheritorRenderer;
import com.galriria.supesmod.client.IrradiatedSpiderRenderer;
import com.galriria.supesmod.client.MarkFiveCaseRenderer;
import com.galriria.supesmod.client.MarkFiveRigLayer;
import com.galriria.supesmod.client.MephistoModel;
import com.galriria.supesmod.client.MephistoRenderer;
import com.galriria.supesmod.client.MindScanOverlay;
import com.galriria.supesmod.client.NidavellirRenderer;
import com.galriria.supesmod.client.PilotRemainsRenderer;
import com.galriria.supesmod.client.PowerHudOverlay;
import com.galriria.supesmod.client.PowerSkinLayer;
import com.galriria.supesmod.client.SearchReadout;
import com.galriria.supesmod.client.ShazamFx;
import com.galriria.supesmod.client.SmokescreenParticle;
import com.galriria.supesmod.client.SpeedTrailRenderer;
import com.galriria.supesmod.client.StarshipRenderer;
import com.galriria.supesmod.client.SuitBeamRenderer;
import com.galriria.supesmod.client.SuitCapeLayer;
import com.galriria.supesmod.client.SuitCradleRenderer;
import com.galriria.supesmod.client.SuitDroneRenderer;
import com.galriria.supesmod.client.SuitFlightJets;
import com.galriria.supesmod.client.SuitHudOverlay;
import com.galriria.supesmod.client.SuitStandRenderer;
import com.galriria.supesmod.client.GalririaKeybinds;
import com.galriria.supesmod.client.SymbioteRenderer;
import com.galriria.supesmod.client.ThrownHammerRenderer;
import com.galriria.supesmod.client.ThrownShieldRenderer;
import com.galriria.supesmod.client.ThrownSwordRenderer;
import com.galriria.supesmod.client.TitanHuskRenderer;
import com.galriria.supesmod.client.TitanRender;
import com.galriria.supesmod.client.VestigeRenderer;
import com.galriria.supesmod.client.VormirAtmosphere;
import com.galriria.supesmod.client.WakandanModel;
import com.galriria.supesmod.client.WakandanRenderer;
import com.galriria.supesmod.client.WebGlobRenderer;
import com.galriria.supesmod.client.WebWingsLayer;
import com.galriria.supesmod.client.WebZipRenderer;
import com.galriria.supesmod.client.WhipRenderer;
import com.galriria.supesmod.client.WizardModel;
import com.galriria.supesmod.client.WizardRenderer;
import com.galriria.supesmod.client.fx.ActionFxRenderer;
import com.galriria.supesmod.client.fx.FlightBurstRenderer;
import com.galriria.supesmod.client.fx.HeldConstructRenderer;
import com.galriria.supesmod.client.fx.LanternBubbleRenderer;
import com.galriria.supesmod.client.fx.LanternDrillRenderer;
import com.galriria.supesmod.client.fx.MarkFiveFoldRenderer;
import com.galriria.supesmod.client.fx.RingTrailRenderer;
import com.galriria.supesmod.client.fx.SpaceRenderer;
import com.galriria.supesmod.client.fx.ThunderClapRenderer;
import com.galriria.supesmod.client.screen.CentrifugeScreen;
import com.galriria.supesmod.client.screen.ChargerScreen;
import com.galriria.supesmod.client.screen.CoalGeneratorScreen;
import com.galriria.supesmod.client.screen.DnaAnalyserScreen;
import com.galriria.supesmod.client.screen.GeneticChamberScreen;
import com.galriria.supesmod.client.screen.MixerScreen;
import com.galriria.supesmod.client.screen.StarkWorkbenchScreen;
import com.galriria.supesmod.client.screen.SuitCradleScreen;
import com.galriria.supesmod.client.screen.SuitStandScreen;
import com.galriria.supesmod.client.screen.SuitTailorScreen;
import com.galriria.supesmod.item.DarkMatterSwordItem;
import com.galriria.supesmod.item.HeroSuit;
import com.galriria.supesmod.item.InfinityGauntletItem;
import com.galriria.supesmod.item.InjectionContents;
import com.galriria.supesmod.item.LanternRingItem;
import com.galriria.supesmod.item.PowerBatteryItem;
import com.galriria.supesmod.item.SuitAlt;
import com.galriria.supesmod.item.SymbioteContainerItem;
import com.galriria.supesmod.power.Gambit;
import com.galriria.supesmod.power.LanternColor;
import com.galriria.supesmod.power.SymbioteColor;
import com.galriria.supesmod.power.Titans;
import com.galriria.supesmod.power.WaterRun;
import com.galriria.supesmod.registry.GalririaBlockEntities;
import com.galriria.supesmod.registry.GalririaBlocks;
import com.galriria.supesmod.registry.GalririaDataComponents;
import com.galriria.supesmod.registry.GalririaEntities;
import com.galriria.supesmod.registry.GalririaItems;
import com.galriria.supesmod.registry.GalririaMenus;
import com.galriria.supesmod.registry.GalririaParticles;

import java.util.Arrays;

import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;

/** Client-only bootstrap — loaded only on the physical client. */
@Mod(value = "galriria", dist = Dist.CLIENT)
public class GalririaClient {
    /**
     * NeoForge passes this constructor the mod event bus and container. Each addListener call
     * picks its event type from the parameter of the method reference, so the order of these lines
     * does not decide the order in which the events fire.
     */
    public GalririaClient(IEventBus modEventBus, ModContainer container) {
        // Adds the standard NeoForge configuration screen as this mod's config entry, built from
        // whatever configs the mod container has registered.
        container.registerExtensionPoint(IConfigScreenFactory.class, ConfigurationScreen::new);
        modEventBus.addListener(GalririaClient::onRegisterScreens);
        modEventBus.addListener(GalririaClient::onClientSetup);
        modEventBus.addListener(GalririaKeybinds::onRegisterKeyMappings);
        modEventBus.addListener(ClientStarship::onRegisterKeys);
        modEventBus.addListener(PowerHudOverlay::onRegisterGuiLayers);
        modEventBus.addListener(MindScanOverlay::register);
        modEventBus.addListener(SuitHudOverlay::register);
        modEventBus.addListener(ClientChamberFade::register);
        modEventBus.addListener(GalririaClient::onRegisterRenderers);
        modEventBus.addListener(GalririaClient::onRegisterSkies);
        modEventBus.addListener(GalririaClient::onRegisterExtraModels);
        modEventBus.addListener(GalririaClient::onAddLayers);
        modEventBus.addListener(GalririaClient::onRegisterLayers);
        modEventBus.addListener(GalririaClient::onRegisterItemColors);
        modEventBus.addListener(GalririaClient::onRegisterBlockColors);
        modEventBus.addListener(GalririaClient::onRegisterParticles);
        // Registering an instance on the game bus subscribes its non-static event handler methods.
        // Each object below therefore reacts to game events for the rest of the session and is
        // never unregistered here.
        NeoForge.EVENT_BUS.register(new ClientPowerEvents());
        NeoForge.EVENT_BUS.register(new ClientStarship());
        // ClientStarship is registered as a game-bus instance and also gets a separate install
        // call. Its key-mapping registration was hooked onto the mod bus above.
        ClientStarship.install();
        NeoForge.EVENT_BUS.register(new ClientShark());
        NeoForge.EVENT_BUS.register(new ClientCrash());
        NeoForge.EVENT_BUS.register(new ClientShake());
        NeoForge.EVENT_BUS.register(new ClientFloat());
        NeoForge.EVENT_BUS.register(new ClientGear());
        NeoForge.EVENT_BUS.register(new ClientThorFx());
        NeoForge.EVENT_BUS.register(new ClientHammerSteer());
        NeoForge.EVENT_BUS.register(new ClientWolverine());
        NeoForge.EVENT_BUS.register(new ClientMind());
        // These renderer objects sit on the game bus like the handlers above, so they draw from
        // game events rather than through the entity renderer registry filled in
        // onRegisterRenderers.
        NeoForge.EVENT_BUS.register(new BeamRenderer());
        NeoForge.EVENT_BUS.register(new SpeedTrailRenderer());
        NeoForge.EVENT_BUS.register(new FireTrailRenderer());
        NeoForge.EVENT_BUS.register(new BifrostRenderer());
        NeoForge.EVENT_BUS.register(new NidavellirRenderer());
        NeoForge.EVENT_BUS.register(new SuitBeamRenderer());
        NeoForge.EVENT_BUS.register(new SuitFlightJets());
        NeoForge.EVENT_BUS.register(new ClientOfaDial());
        NeoForge.EVENT_BUS.register(new CowlingRenderer());
        NeoForge.EVENT_BUS.register(new SearchReadout());
        NeoForge.EVENT_BUS.register(new WhipRenderer());
        NeoForge.EVENT_BUS.register(new WebZipRenderer());
        NeoForge.EVENT_BUS.register(new ClawsRenderer());
        NeoForge.EVENT_BUS.register(new LanternDrillRenderer());
        NeoForge.EVENT_BUS.register(new HeldConstructRenderer());
        NeoForge.EVENT_BUS.register(new RingTrailRenderer());
        NeoForge.EVENT_BUS.register(new ClientConstructInput());
        NeoForge.EVENT_BUS.register(new LanternBubbleRenderer());
        NeoForge.EVENT_BUS.register(new ActionFxRenderer());
        NeoForge.EVENT_BUS.register(new ClientCellRegen());
        NeoForge.EVENT_BUS.register(new ShazamFx());
        NeoForge.EVENT_BUS.register(new TitanRender());
        NeoForge.EVENT_BUS.register(new SpaceRenderer());
        NeoForge.EVENT_BUS.register(new GadgetStrip());
        NeoForge.EVENT_BUS.register(new ClientFlightLaunch());
        NeoForge.EVENT_BUS.register(new ClientCinematic());
        NeoForge.EVENT_BUS.register(new ThunderClapRenderer());
        NeoForge.EVENT_BUS.register(new MarkFiveFoldRenderer());
        NeoForge.EVENT_BUS.register(new FlightBurstRenderer());
        NeoForge.EVENT_BUS.register(new FirstPersonArms());
        NeoForge.EVENT_BUS.register(new VormirAtmosphere());
    }

    /**
     * Requests extra model locations so they are loaded and baked even though no block or item
     * model points to them. A renderer can then fetch HELD and FLAT from the model manager at draw
     * time.
     */
    static void onRegisterExtraModels(net.neoforged.neoforge.client.event.ModelEvent.RegisterAdditional event) {
        event.register(MarkFiveCaseRenderer.HELD);
        event.register(MarkFiveCaseRenderer.FLAT);
    }

    static void onRegisterParticles(net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent event) {
        // A sprite-set provider gets the sprites listed in the particle's definition file and
        // builds each smokescreen particle from them, so the SMOKESCREEN type needs a matching
        // definition.
        event.registerSpriteSet(GalririaParticles.SMOKESCREEN.get(), SmokescreenParticle.Provider::new);
    }

    /**
     * Links each model layer key to the method that builds its mesh. Renderers and layers later
     * bake these by key from the entity model set, so a key used elsewhere with no entry here has
     * nothing to bake.
     */
    static void onRegisterLayers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        event.registerLayerDefinition(SuitStandRenderer.SUIT, SuitStandRenderer::suitLayer);
        event.registerLayerDefinition(MarkFiveRigLayer.RIG,
                com.galriria.supesmod.client.MarkFiveRig::mesh);
        event.registerLayerDefinition(WakandanRenderer.LAYER, WakandanModel::createLayer);
        event.registerLayerDefinition(MephistoRenderer.LAYER, MephistoModel::createLayer);
        event.registerLayerDefinition(WizardRenderer.LAYER, WizardModel::createLayer);
    }

    /** Register our custom sky effects under `galriria:space` / `galriria:planet`. */
    static void onRegisterSkies(net.neoforged.neoforge.client.event.RegisterDimensionSpecialEffectsEvent event) {
        // Dimension types select these effects through the id in their effects field, so
        // galriria:space and galriria:planet must match the data files exactly.
        event.register(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("galriria",
                "space"), new com.galriria.supesmod.client.fx.SpaceRenderer.SpaceEffects());
        // Registered the same way as space, under a separate id with its own effects object.
        event.register(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("galriria",
                "planet"), new com.galriria.supesmod.client.fx.SpaceRenderer.PlanetEffects());
    }

    /**
     * Tells the client which renderer factory builds the renderer for each entity and block entity
     * type. A type that is spawned without an entry here has no renderer.
     */
    static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Block entity renderers are bound to block entity types, not to blocks, so each factory
        // is keyed by the registered type.
        event.registerBlockEntityRenderer(GalririaBlockEntities.SUIT_STAND.get(), SuitStandRenderer::new);
        event.registerBlockEntityRenderer(GalririaBlockEntities.SUIT_CRADLE.get(), SuitCradleRenderer::new);
        event.registerBlockEntityRenderer(GalririaBlockEntities.PILOT_REMAINS.get(), PilotRemainsRenderer::new);
        event.registerEntityRenderer(GalririaEntities.STARSHIP.get(), StarshipRenderer::new);
        event.registerEntityRenderer(GalririaEntities.IRRADIATED_SPIDER.get(), IrradiatedSpiderRenderer::new);
        event.registerEntityRenderer(GalririaEntities.WAKANDAN.get(), WakandanRenderer::new);
        // The Kryptonian, Viltrumite and Kree types share the one AlienRenderer factory, which is
        // called once per type, so each type gets its own renderer instance.
        event.registerEntityRenderer(GalririaEntities.KRYPTONIAN_ALIEN.get(), AlienRenderer::new);
        event.registerEntityRenderer(GalririaEntities.VILTRUMITE_ALIEN.get(), AlienRenderer::new);
        event.registerEntityRenderer(GalririaEntities.KREE_ALIEN.get(), AlienRenderer::new);
        event.registerEntityRenderer(GalririaEntities.SUIT_DRONE.get(), SuitDroneRenderer::new);
        event.registerEntityRenderer(GalririaEntities.WEB_PROJECTILE.get(), WebGlobRenderer::new);
        event.registerEntityRenderer(GalririaEntities.VESTIGE.get(), VestigeRenderer::new);
        event.registerEntityRenderer(GalririaEntities.SYMBIOTE.get(), SymbioteRenderer::new);
        event.registerEntityRenderer(GalririaEntities.MEPHISTO.get(), MephistoRenderer::new);
        event.registerEntityRenderer(GalririaEntities.WIZARD.get(), WizardRenderer::new);
        event.registerEntityRenderer(GalririaEntities.INHERITOR.get(), InheritorRenderer::new);
        event.registerEntityRenderer(GalririaEntities.TITAN_HUSK.get(), TitanHuskRenderer::new);
        event.registerEntityRenderer(GalririaEntities.CENTRAL_BATTERY.get(), CentralBatteryRenderer::new);
        event.registerEntityRenderer(GalririaEntities.LANTERN_INHABITANT.get(),
                com.galriria.supesmod.client.LanternInhabitantRenderer::new);
        event.registerEntityRenderer(GalririaEntities.HELL_STEED.get(),
                com.galriria.supesmod.client.HellSteedRenderer::new);
        event.registerEntityRenderer(GalririaEntities.SPACE_PORTAL.get(),
                com.galriria.supesmod.client.SpacePortalRenderer::new);
        event.registerEntityRenderer(GalririaEntities.MIND_KEEPER.get(),
                com.galriria.supesmod.client.MindKeeperRenderer::new);
        event.registerEntityRenderer(GalririaEntities.NUKE.get(),
                com.galriria.supesmod.client.NukeRenderer::new);
        event.registerEntityRenderer(GalririaEntities.GAMMA_PROJECTILE.get(),
                com.galriria.supesmod.client.GammaProjectileRenderer::new);
        event.registerEntityRenderer(GalririaEntities.THROWN_HAMMER.get(), ThrownHammerRenderer::new);
        event.registerEntityRenderer(GalririaEntities.SPEEDFORCE_ECHO.get(),
                com.galriria.supesmod.client.SpeedforceEchoRenderer::new);
        event.registerEntityRenderer(GalririaEntities.THROWN_SHIELD.get(), ThrownShieldRenderer::new);
        event.registerEntityRenderer(GalririaEntities.THROWN_SWORD.get(), ThrownSwordRenderer::new);
        event.registerEntityRenderer(GalririaEntities.SPEED_PORTAL.get(),
                com.galriria.supesmod.client.SpeedPortalRenderer::new);
        event.registerEntityRenderer(GalririaEntities.KINETIC_PROJECTILE.get(),
                com.galriria.supesmod.client.KineticProjectileRenderer::new);
        event.registerEntityRenderer(GalririaEntities.ASTRAL_BODY.get(),
                com.galriria.supesmod.client.AstralBodyRenderer::new);
        event.registerEntityRenderer(GalririaEntities.MAGNETIC_DEBRIS.get(),
                com.galriria.supesmod.client.MagneticDebrisRenderer::new);
        event.registerEntityRenderer(GalririaEntities.METAL_PROJECTILE.get(),
                com.galriria.supesmod.client.MetalProjectileRenderer::new);
        event.registerEntityRenderer(GalririaEntities.BLAST_PROJECTILE.get(),
                com.galriria.supesmod.client.BlastRenderer::new);
        // Both block entity renderers are registered after the entity renderers. Order does not
        // matter within this event, since every entry is keyed by its own type.
        event.registerBlockEntityRenderer(GalririaBlockEntities.STORMBREAKER.get(),
                com.galriria.supesmod.client.StormbreakerBlockRenderer::new);
        event.registerBlockEntityRenderer(GalririaBlockEntities.PARTICLE_ACCELERATOR.get(),
                com.galriria.supesmod.client.ParticleAcceleratorRenderer::new);
    }

    static void onAddLayers(EntityRenderersEvent.AddLayers event) {
        // Add the power, wings, cape and rig layers to every player skin model.
        for (var model : event.getSkins()) {
            // getSkin returns the renderer for one player skin model. The cast type fixes it as a
            // player renderer, so layers can be added for AbstractClientPlayer with a PlayerModel.
            LivingEntityRenderer<net.minecraft.client.player.AbstractClientPlayer,
                    net.minecraft.client.model.PlayerModel<net.minecraft.client.player.AbstractClientPlayer>> renderer =
                    event.getSkin(model);
            // A skin with no player renderer is skipped rather than failing. The remaining skins
            // still get their layers.
            if (renderer != null) {
                // Layers draw in the order they are added. PowerSkinLayer draws first, and the rig
                // draws last, over the wings and cape. PowerSkinLayer receives the entity model
                // set so it can bake its own models.
                renderer.addLayer(new PowerSkinLayer(renderer, event.getEntityModels()));
                renderer.addLayer(new WebWingsLayer(renderer));
                renderer.addLayer(new SuitCapeLayer(renderer));
                // MarkFiveRigLayer is given the whole AddLayers event instead of just the model
                // set, so it reads what it needs from the event directly.
                renderer.addLayer(new MarkFiveRigLayer(renderer, event));
            }
        }
    }

    /** Item tints: lantern constructs by their stored colour, web wings by their DyedItemColor. */
    static void onRegisterItemColors(net.neoforged.neoforge.client.event.RegisterColorHandlersEvent.Item event) {
        // The tint applies only to tint index 0. Every other layer returns opaque white, which
        // leaves its texture unchanged. The high byte is alpha, set to 0xFF so the tinted layer
        // stays fully opaque.
        net.minecraft.client.color.item.ItemColor tint = (stack, tintIndex) -> {
            if (tintIndex != 0) {
                return 0xFFFFFFFF;
            }
            // The colour id is read from the stack's LANTERN_COLOR component. A stack without the
            // component is drawn untinted.
            String id = stack.get(GalririaDataComponents.LANTERN_COLOR.get());
            // A known id gives its rgb with full alpha, so 0x00FF00 becomes 0xFF00FF00. An id that
            // LanternColor.byId cannot resolve falls back to 0xFFFFFF, which is plain white as
            // well.
            return id == null ? 0xFFFFFFFF
                    : 0xFF000000 | com.galriria.supesmod.power.LanternColor.byId(id)
                            .map(com.galriria.supesmod.power.LanternColor::rgb).orElse(0xFFFFFF);
        };
        // Every construct in LANTERN_CONSTRUCTS is registered with the same tint function, so any
        // colour change here affects all of them together.
        for (var construct : GalririaItems.LANTERN_CONSTRUCTS) {
            event.register(tint, construct.get());
        }
        // Web wings use the vanilla dyed-colour component instead of the lantern component.
        event.register((stack, tintIndex) -> {
            if (tintIndex != 0) return 0xFFFFFFFF;
            var dyed = stack.get(net.minecraft.core.component.DataComponents.DYED_COLOR);
            // Undyed wings use 0xE4E7EC. A dyed colour is masked to its low 24 bits before full
            // alpha is added, so whatever sits in the top byte of rgb() is replaced: a dye of
            // 0x3366CC gives 0xFF3366CC.
            return 0xFF000000 | (dyed == null ? 0xE4E7EC : (dyed.rgb() & 0xFFFFFF));
        }, GalririaItems.WEB_WINGS.get());
    }

    /** Block tints — the lantern cage takes the colour of its EMOTION state. */
    static void onRegisterBlockColors(net.neoforged.neoforge.client.event.RegisterColorHandlersEvent.Block event) {
        // The block tint ignores the world and position and depends only on the block state. Tint
        // indexes other than 0, or a null state, return opaque white.
        event.register((state, view, pos, tintIndex) -> {
            if (tintIndex != 0 || state == null) return 0xFFFFFFFF;
            // The EMOTION property value is passed straight to LanternColor.byIndex, so the
            // property's range and the index lookup in LanternColor must agree for every state the
            // block can take.
            return 0xFF000000 | com.galriria.supesmod.power.LanternColor
                    .byIndex(state.getValue(com.galriria.supesmod.block.LanternCageBlock.EMOTION)).rgb();
        }, GalririaBlocks.LANTERN_CAGE.get());
        // The brick reads its own EMOTION state the same way.
        event.register((state, view, pos, tintIndex) -> {
            // The same rule as the cage, but it reads the EMOTION property declared on
            // LanternCageBrickBlock. That is a separate property object, so using the cage's
            // EMOTION here would not match the brick's states.
            if (tintIndex != 0 || state == null) return 0xFFFFFFFF;
            return 0xFF000000 | com.galriria.supesmod.power.LanternColor
                    .byIndex(state.getValue(com.galriria.supesmod.block.LanternCageBrickBlock.EMOTION)).rgb();
        }, GalririaBlocks.LANTERN_CAGE_BRICK.get());
    }

    /**
     * Links each menu type to its screen constructor. When a menu of that type opens, the client
     * builds the matching screen, so a menu type left out here has no screen.
     */
    static void onRegisterScreens(RegisterMenuScreensEvent event) {
        event.register(GalririaMenus.STARK_WORKBENCH.get(), StarkWorkbenchScreen::new);
        event.register(GalririaMenus.SUIT_CRADLE.get(), SuitCradleScreen::new);
        event.register(GalririaMenus.SUIT_TAILOR.get(), SuitTailorScreen::new);
        event.register(GalririaMenus.SUIT_STAND.get(), SuitStandScreen::new);
        event.register(GalririaMenus.COAL_GENERATOR.get(), CoalGeneratorScreen::new);
        event.register(GalririaMenus.CHARGER.get(), ChargerScreen::new);
        event.register(GalririaMenus.GENETIC_CHAMBER.get(), GeneticChamberScreen::new);
        event.register(GalririaMenus.CENTRIFUGE.get(), CentrifugeScreen::new);
        event.register(GalririaMenus.MIXER.get(), MixerScreen::new);
        event.register(GalririaMenus.DNA_ANALYSER.get(), DnaAnalyserScreen::new);
    }

    static void onClientSetup(FMLClientSetupEvent event) {
        // Installs a client-side check into Titans: a player counts as colossal when
        // TitanRender.out, looked up by the player's entity id, reports COLOSSAL. Shared code that
        // calls Titans.clientColossal therefore gets the client's view of that state.
        Titans.clientColossal = p -> TitanRender.out(p.getId()) == Titans.Kind.COLOSSAL;
        // Gives WaterRun the client's qualification check, so shared water-running code can ask
        // the client whether a player qualifies.
        WaterRun.clientGate(ClientWaterRun::qualifies);

        // Suit pieces expose their selected alt as a 1-based index into SuitAlt.ALL (0 = none).
        for (var piece : Arrays.stream(HeroSuit.values()).flatMap(h -> GalririaItems.piecesOf(h).stream()).toList()) {
            // The loop visits every piece item of every HeroSuit value, and each one gets the same
            // suit_alt property.
            ItemProperties.register(piece.get(), ResourceLocation.fromNamespaceAndPath("galriria", "suit_alt"),
                    (stack, level, entity, seed) -> {
                        // A stack with no selected alt returns 0, which model overrides read as
                        // the base look.
                        String id = SuitAlt.on(stack);
                        if (id == null) {
                            return 0.0f;
                        }
                        // The counter goes up before the comparison, so the first entry of
                        // SuitAlt.ALL gives 1, not 0. An id matching the third entry gives 3, and
                        // an id not found in the list falls through to 0, the same as no alt.
                        int i = 0;
                        for (SuitAlt alt : SuitAlt.ALL) {
                            i++;
                            if (alt.id().equals(id)) {
                                return i;
                            }
                        }
                        return 0.0f;
                    });
        }
        // The card's suit value is divided by 4, so a suit value of 2 gives 0.5. Override
        // thresholds in the card's model must therefore be written in quarters.
        ItemProperties.register(GalririaItems.PLAYING_CARD.get(), ResourceLocation.fromNamespaceAndPath("galriria", "suit"),
                (stack, level, entity, seed) -> Gambit.suit(stack) / 4f);
        // The sword's property is binary: 1 when DarkMatterSwordItem.awakened is true, otherwise
        // 0.
        ItemProperties.register(GalririaItems.DARK_MATTER_SWORD.get(),
                ResourceLocation.fromNamespaceAndPath("galriria", "awakened"),
                (stack, level, entity, seed) -> DarkMatterSwordItem.awakened(stack) ? 1f : 0f);
        // The stones value is divided by 63, so 63 gives 1.0 and 21 gives about 0.333. Model
        // thresholds have to use the same scale.
        ItemProperties.register(GalririaItems.INFINITY_GAUNTLET.get(),
                ResourceLocation.fromNamespaceAndPath("galriria", "stones"),
                (stack, level, entity, seed) -> InfinityGauntletItem.stones(stack) / 63f);
        // Blocking overlay for the shields while they are the item in use.
        for (var shield : java.util.List.of(GalririaItems.VIBRANIUM_SHIELD, GalririaItems.CAPTAIN_SHIELD,
                GalririaItems.LANTERN_SHIELD)) {
            // Returns 1 only while the holder is using an item and that item is this exact stack
            // object, compared by reference. The same shield held in the other hand therefore
            // stays unraised. With no entity, as when the item is drawn without a holder, the
            // value is 0.
            ItemProperties.register(shield.get(), ResourceLocation.fromNamespaceAndPath("galriria", "blocking"),
                    (stack, level, entity, seed) ->
                            entity != null && entity.isUsingItem() && entity.getUseItem() == stack ? 1f : 0f);
        }
        // enqueueWork runs the block on the main thread after the parallel setup stage, one task
        // at a time. The registrations above this call run on the setup event's own thread.
        event.enqueueWork(() -> {
            ItemProperties.register(GalririaItems.BASIC_INJECTION.get(),
                    ResourceLocation.fromNamespaceAndPath("galriria", "contents"),
                    (stack, level, entity, seed) -> {
                        // getOrDefault turns a missing component into InjectionContents.EMPTY, so
                        // the lambda needs no null check.
                        InjectionContents c = stack.getOrDefault(GalririaDataComponents.INJECTION_CONTENTS.get(),
                                InjectionContents.EMPTY);
                        // Power is checked before blood. A syringe with power shows 1 whatever its
                        // blood flag is, blood alone shows 0.5, and neither shows 0.
                        return c.hasPower() ? 1f : c.blood() ? 0.5f : 0f;
                    });
            // The container's stored symbiote colour as its ordinal (-1 = none).
            ItemProperties.register(GalririaItems.SYMBIOTE_CONTAINER.get(),
                    ResourceLocation.fromNamespaceAndPath("galriria", "symbiote_color"),
                    (stack, level, entity, seed) -> {
                        // An empty container, or one whose stored id SymbioteColor.byId does not
                        // resolve, returns -1, which is below every ordinal.
                        String id = SymbioteContainerItem.storedColor(stack);
                        var c = id == null ? null : SymbioteColor.byId(id).orElse(null);
                        // A known colour returns its enum ordinal, so reordering SymbioteColor
                        // changes which model override each colour selects.
                        return c == null ? -1f : c.ordinal();
                    });
            // The battery shares the ring's lantern_color property.
            ResourceLocation lanternProp = ResourceLocation.fromNamespaceAndPath("galriria", "lantern_color");
            // A ring with no colour, or with an id LanternColor.byId does not know, returns -1.
            // Otherwise it returns the colour's ordinal.
            ItemProperties.register(GalririaItems.LANTERN_RING.get(), lanternProp, (stack, level, entity, seed) -> {
                String id = LanternRingItem.colorOf(stack);
                return id == null ? -1f : LanternColor.byId(id).map(Enum::ordinal).orElse(-1);
            });
            // The battery registers under the same lantern_color key and the same ordinal scale as
            // the ring, so both item models can use the same thresholds.
            ItemProperties.register(GalririaItems.POWER_BATTERY.get(), lanternProp, (stack, level, entity, seed) -> {
                String id = PowerBatteryItem.colorOf(stack);
                return id == null ? -1f : LanternColor.byId(id).map(Enum::ordinal).orElse(-1);
            });
        });
    }
}
