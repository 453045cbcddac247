/*
 * Declares the mod's entity types as deferred entries in one register and supplies two event
 * handlers that give some of those types spawn rules and attributes. Each static field passes
 * ENTITIES.register a builder lambda that does not run until register(bus) has attached the
 * register to the mod bus and the entity-type registry event fires. Only after that do the
 * suppliers' get() calls return a type. The alien helper reuses one class for three types by
 * capturing a species, and onCreateAttributes pairs those types with attributes for the same
 * species.
 */
package com.galriria.supesmod.registry;

import com.galriria.supesmod.entity.AlienEntity;
import com.galriria.supesmod.entity.AstralBodyEntity;
import com.galriria.supesmod.entity.BlastProjectile;
import com.galriria.supesmod.entity.CentralBatteryEntity;
import com.galriria.supesmod.entity.GammaProjectile;
import com.galriria.supesmod.entity.HellSteed;
import com.galriria.supesmod.entity.InheritorEntity;
import com.galriria.supesmod.entity.IrradiatedSpider;
import com.galriria.supesmod.entity.KineticProjectile;
import com.galriria.supesmod.entity.LanternInhabitantEntity;
import com.galriria.supesmod.entity.MagneticDebrisEntity;
import com.galriria.supesmod.entity.MephistoEntity;
import com.galriria.supesmod.entity.MetalProjectile;
import com.galriria.supesmod.entity.MindKeeperEntity;
import com.galriria.supesmod.entity.NukeEntity;
import com.galriria.supesmod.entity.SpacePortalEntity;
import com.galriria.supesmod.entity.SpeedPortalEntity;
import com.galriria.supesmod.entity.SpeedforceEchoEntity;
import com.galriria.supesmod.entity.SuitDroneEntity;
import com.galriria.supesmod.entity.SymbioteEntity;
import com.galriria.supesmod.entity.ThrownHammerEntity;
import com.galriria.supesmod.entity.ThrownShieldEntity;
import com.galriria.supesmod.entity.ThrownSwordEntity;
import com.galriria.supesmod.entity.TitanHuskEntity;
import com.galriria.supesmod.entity.VestigeEntity;
import com.galriria.supesmod.entity.WakandanEntity;
import com.galriria.supesmod.entity.WebProjectile;
import com.galriria.supesmod.entity.WizardEntity;
import com.galriria.supesmod.power.StarshipEntity;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Holds every entity type of the mod under the "galriria" namespace; it is never instantiated and all
 * members are static.
 */
public final class GalririaEntities {
    private GalririaEntities() {}

    /**
     * This must stay above every entry because static fields initialise in textual order, so an
     * entry placed before it would call register on a null reference. The namespace string
     * prefixes each id, giving names such as galriria:starship.
     */
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "galriria");

    /**
     * Width and height are in blocks and the tracking range is in chunks. updateInterval(1) sends
     * position updates every tick, where most projectiles here use 2 and the web projectile 10.
     * The build argument repeats the registry id, as every entry in this file does.
     */
    public static final Supplier<EntityType<StarshipEntity>> STARSHIP = ENTITIES.register(
            "starship", () -> EntityType.Builder.<StarshipEntity>of(StarshipEntity::new, MobCategory.MISC)
                    .sized(2.6f, 2.6f).clientTrackingRange(16).updateInterval(1).build("starship"));

    /**
     * The eyeHeight of 0.45 sits inside the 0.5-high box. Every eyeHeight given in this file is
     * below its box height, since a larger value would put the eye above the entity.
     */
    public static final Supplier<EntityType<IrradiatedSpider>> IRRADIATED_SPIDER = ENTITIES.register(
            "irradiated_spider", () -> EntityType.Builder.<IrradiatedSpider>of(IrradiatedSpider::new, MobCategory.MONSTER)
                    .sized(0.7f, 0.5f).eyeHeight(0.45f).clientTrackingRange(8).build("irradiated_spider"));

    public static final Supplier<EntityType<WebProjectile>> WEB_PROJECTILE = ENTITIES.register(
            "web_projectile", () -> EntityType.Builder.<WebProjectile>of(WebProjectile::new, MobCategory.MISC)
                    .sized(0.25f, 0.25f).clientTrackingRange(4).updateInterval(10).build("web_projectile"));

    public static final Supplier<EntityType<SymbioteEntity>> SYMBIOTE = ENTITIES.register(
            "symbiote", () -> EntityType.Builder.<SymbioteEntity>of(SymbioteEntity::new, MobCategory.MONSTER)
                    .sized(0.6f, 0.6f).eyeHeight(0.4f).clientTrackingRange(8).build("symbiote"));

    public static final Supplier<EntityType<VestigeEntity>> VESTIGE = ENTITIES.register(
            "vestige", () -> EntityType.Builder.<VestigeEntity>of(VestigeEntity::new, MobCategory.MONSTER)
                    .sized(0.6f, 1.8f).eyeHeight(1.62f).clientTrackingRange(10).build("vestige"));

    /**
     * Registers one AlienEntity type per call under the given id. The factory lambda captures
     * species, so every entity built from the returned type gets that species. Each id must be
     * unique within ENTITIES, and the same species must be passed again to AlienEntity.attributes
     * in onCreateAttributes.
     */
    private static Supplier<EntityType<AlienEntity>> alien(String id, AlienEntity.Species species) {
        return ENTITIES.register(id, () -> EntityType.Builder.<AlienEntity>of((type, level) -> new AlienEntity(type, level, species), MobCategory.MONSTER)
                .sized(0.6f, 1.95f).eyeHeight(1.74f).clientTrackingRange(10).build(id));
    }

    /**
     * These three differ only in id and species. For example, KREE_ALIEN yields galriria:kree,
     * whose factory builds AlienEntity with Species.KREE.
     */
    public static final Supplier<EntityType<AlienEntity>> KRYPTONIAN_ALIEN   = alien("kryptonian", AlienEntity.Species.KRYPTONIAN);
    public static final Supplier<EntityType<AlienEntity>> VILTRUMITE_ALIEN   = alien("viltrumite", AlienEntity.Species.VILTRUMITE);
    public static final Supplier<EntityType<AlienEntity>> KREE_ALIEN         = alien("kree",       AlienEntity.Species.KREE);

    /**
     * MobCategory decides which mob cap a spawned entity counts toward. CREATURE is used here and
     * for the inheritor, Wakandan, Mephisto and hell steed types, MONSTER for the spider,
     * symbiote, vestige, aliens and mind keeper, and MISC for the rest.
     */
    public static final Supplier<EntityType<LanternInhabitantEntity>> LANTERN_INHABITANT = ENTITIES.register(
            "lantern_inhabitant", () -> EntityType.Builder.<LanternInhabitantEntity>of(LanternInhabitantEntity::new, MobCategory.CREATURE)
                    .sized(0.6f, 1.8f).eyeHeight(1.62f).clientTrackingRange(10).build("lantern_inhabitant"));

    /**
     * A tracking range of 32 chunks, shared with the nuke and the speedforce echo, keeps this
     * entity synced to clients much farther away than the 4 to 16 used by the other types.
     */
    public static final Supplier<EntityType<CentralBatteryEntity>> CENTRAL_BATTERY = ENTITIES.register(
            "central_battery", () -> EntityType.Builder.<CentralBatteryEntity>of(CentralBatteryEntity::new, MobCategory.MISC)
                    .sized(1f, 1f).clientTrackingRange(32).build("central_battery"));

    /**
     * No updateInterval is set here, so the builder's default interval applies.
     */
    public static final Supplier<EntityType<TitanHuskEntity>> TITAN_HUSK = ENTITIES.register(
            "titan_husk", () -> EntityType.Builder.<TitanHuskEntity>of(TitanHuskEntity::new, MobCategory.MISC)
                    .sized(1f, 1f).clientTrackingRange(16).build("titan_husk"));

    public static final Supplier<EntityType<InheritorEntity>> INHERITOR = ENTITIES.register(
            "inheritor", () -> EntityType.Builder.<InheritorEntity>of(InheritorEntity::new, MobCategory.CREATURE)
                    .sized(0.6f, 1.8f).eyeHeight(1.62f).clientTrackingRange(10).build("inheritor"));

    public static final Supplier<EntityType<WizardEntity>> WIZARD = ENTITIES.register(
            "wizard", () -> EntityType.Builder.<WizardEntity>of(WizardEntity::new, MobCategory.MISC)
                    .sized(0.7f, 2.0f).eyeHeight(1.78f).clientTrackingRange(10).build("wizard"));

    public static final Supplier<EntityType<WakandanEntity>> WAKANDAN = ENTITIES.register(
            "wakandan", () -> EntityType.Builder.<WakandanEntity>of(WakandanEntity::new, MobCategory.CREATURE)
                    .sized(0.6f, 1.95f).eyeHeight(1.74f).clientTrackingRange(10).build("wakandan"));

    public static final Supplier<EntityType<SuitDroneEntity>> SUIT_DRONE = ENTITIES.register(
            "suit_drone", () -> EntityType.Builder.<SuitDroneEntity>of(SuitDroneEntity::new, MobCategory.MISC)
                    .sized(0.6f, 1.8f).eyeHeight(1.62f).clientTrackingRange(16).build("suit_drone"));

    /**
     * fireImmune() stops fire and lava from damaging the type. MIND_KEEPER is the only non-MISC
     * type here that gets it.
     */
    public static final Supplier<EntityType<MindKeeperEntity>> MIND_KEEPER = ENTITIES.register(
            "mind_keeper", () -> EntityType.Builder.<MindKeeperEntity>of(MindKeeperEntity::new, MobCategory.MONSTER)
                    .sized(0.9f, 2.6f).eyeHeight(2.35f).clientTrackingRange(16).fireImmune().build("mind_keeper"));

    public static final Supplier<EntityType<SpacePortalEntity>> SPACE_PORTAL = ENTITIES.register(
            "space_portal", () -> EntityType.Builder.<SpacePortalEntity>of(SpacePortalEntity::new, MobCategory.MISC)
                    .sized(2.4f, 2.4f).clientTrackingRange(12).fireImmune().build("space_portal"));

    /**
     * Without an eyeHeight call, the builder's default applies, which is a fraction of the height
     * (0.85 × 1.95 ≈ 1.66 here) rather than a set value.
     */
    public static final Supplier<EntityType<MephistoEntity>> MEPHISTO = ENTITIES.register(
            "mephisto", () -> EntityType.Builder.<MephistoEntity>of(MephistoEntity::new, MobCategory.CREATURE)
                    .sized(0.6f, 1.95f).clientTrackingRange(10).build("mephisto"));

    public static final Supplier<EntityType<BlastProjectile>> BLAST_PROJECTILE = ENTITIES.register(
            "blast_projectile", () -> EntityType.Builder.<BlastProjectile>of(BlastProjectile::new, MobCategory.MISC)
                    .sized(0.5f, 0.5f).clientTrackingRange(8).updateInterval(2).build("blast_projectile"));

    public static final Supplier<EntityType<HellSteed>> HELL_STEED = ENTITIES.register(
            "hell_steed", () -> EntityType.Builder.<HellSteed>of(HellSteed::new, MobCategory.CREATURE)
                    .sized(1.3964844f, 1.6f).clientTrackingRange(10).build("hell_steed"));

    public static final Supplier<EntityType<KineticProjectile>> KINETIC_PROJECTILE = ENTITIES.register(
            "kinetic_projectile", () -> EntityType.Builder.<KineticProjectile>of(KineticProjectile::new, MobCategory.MISC)
                    .sized(0.3f, 0.3f).clientTrackingRange(8).updateInterval(2).build("kinetic_projectile"));

    public static final Supplier<EntityType<AstralBodyEntity>> ASTRAL_BODY = ENTITIES.register(
            "astral_body", () -> EntityType.Builder.<AstralBodyEntity>of(AstralBodyEntity::new, MobCategory.MISC)
                    .sized(0.6f, 1.2f).clientTrackingRange(10).build("astral_body"));

    public static final Supplier<EntityType<MagneticDebrisEntity>> MAGNETIC_DEBRIS = ENTITIES.register(
            "magnetic_debris", () -> EntityType.Builder.<MagneticDebrisEntity>of(MagneticDebrisEntity::new, MobCategory.MISC)
                    .sized(0.75f, 0.75f).clientTrackingRange(10).updateInterval(1).build("magnetic_debris"));

    public static final Supplier<EntityType<MetalProjectile>> METAL_PROJECTILE = ENTITIES.register(
            "metal_projectile", () -> EntityType.Builder.<MetalProjectile>of(MetalProjectile::new, MobCategory.MISC)
                    .sized(0.5f, 0.5f).clientTrackingRange(8).updateInterval(2).build("metal_projectile"));

    public static final Supplier<EntityType<SpeedPortalEntity>> SPEED_PORTAL = ENTITIES.register(
            "speed_portal", () -> EntityType.Builder.<SpeedPortalEntity>of(SpeedPortalEntity::new, MobCategory.MISC)
                    .sized(3f, 3f).clientTrackingRange(12).fireImmune().build("speed_portal"));

    public static final Supplier<EntityType<ThrownSwordEntity>> THROWN_SWORD = ENTITIES.register(
            "thrown_sword", () -> EntityType.Builder.<ThrownSwordEntity>of(ThrownSwordEntity::new, MobCategory.MISC)
                    .sized(0.5f, 0.5f).clientTrackingRange(12).updateInterval(2).fireImmune().build("thrown_sword"));

    public static final Supplier<EntityType<GammaProjectile>> GAMMA_PROJECTILE = ENTITIES.register(
            "gamma_projectile", () -> EntityType.Builder.<GammaProjectile>of(GammaProjectile::new, MobCategory.MISC)
                    .sized(0.5f, 0.5f).clientTrackingRange(8).updateInterval(2).fireImmune().build("gamma_projectile"));

    public static final Supplier<EntityType<ThrownHammerEntity>> THROWN_HAMMER = ENTITIES.register(
            "thrown_hammer", () -> EntityType.Builder.<ThrownHammerEntity>of(ThrownHammerEntity::new, MobCategory.MISC)
                    .sized(0.7f, 0.7f).clientTrackingRange(10).updateInterval(1).fireImmune().build("thrown_hammer"));

    public static final Supplier<EntityType<NukeEntity>> NUKE = ENTITIES.register(
            "nuke", () -> EntityType.Builder.<NukeEntity>of(NukeEntity::new, MobCategory.MISC)
                    .sized(1f, 1f).clientTrackingRange(32).fireImmune().build("nuke"));

    public static final Supplier<EntityType<ThrownShieldEntity>> THROWN_SHIELD = ENTITIES.register(
            "thrown_shield", () -> EntityType.Builder.<ThrownShieldEntity>of(ThrownShieldEntity::new, MobCategory.MISC)
                    .sized(0.8f, 0.8f).clientTrackingRange(8).updateInterval(1).fireImmune().build("thrown_shield"));

    public static final Supplier<EntityType<SpeedforceEchoEntity>> SPEEDFORCE_ECHO = ENTITIES.register(
            "speedforce_echo", () -> EntityType.Builder.<SpeedforceEchoEntity>of(SpeedforceEchoEntity::new, MobCategory.MISC)
                    .sized(0.6f, 1.8f).clientTrackingRange(32).updateInterval(1).fireImmune().build("speedforce_echo"));

    /**
     * Call this once while the mod is being constructed, before the registry events fire. Until
     * then every supplier in this class is unbound and get() fails.
     */
    public static void register(IEventBus modEventBus) {
        ENTITIES.register(modEventBus);
    }

    /**
     * Nothing in this class subscribes this method; it takes effect only when added as a listener
     * for RegisterSpawnPlacementsEvent. REPLACE overrides any placement already registered for the
     * type. getRawBrightness with a darkening of 0 takes the higher of block and sky light without
     * the time-of-day reduction. So ground open to the sky reads 15 and passes even at night,
     * while a spot at light 8 fails because the test is strictly greater than 8.
     */
    public static void onRegisterSpawnPlacements(RegisterSpawnPlacementsEvent event) {
        // Wakandans spawn only on animal-spawnable ground in bright light.
        event.register(WAKANDAN.get(),
                SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (entityType, level, spawnType, pos, random) ->
                        level.getBlockState(pos.below()).is(BlockTags.ANIMALS_SPAWNABLE_ON)
                                && level.getRawBrightness(pos, 0) > 8,
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
    }

    /**
     * Supplies default attribute sets for the fourteen types listed, each built from that class's
     * own builder. Types registered above but absent here, such as the projectiles, get none from
     * this method. Like the spawn handler, it runs only if attached as a listener, and its get()
     * calls need the entity registry already filled.
     */
    public static void onCreateAttributes(EntityAttributeCreationEvent event) {
        event.put(IRRADIATED_SPIDER.get(), IrradiatedSpider.createAttributes().build());
        event.put(SYMBIOTE.get(), SymbioteEntity.createAttributes().build());
        event.put(MEPHISTO.get(), MephistoEntity.createAttributes().build());
        event.put(HELL_STEED.get(), HellSteed.createAttributes().build());
        event.put(VESTIGE.get(), VestigeEntity.attributes().build());
        event.put(MIND_KEEPER.get(), MindKeeperEntity.attributes().build());
        event.put(WAKANDAN.get(), WakandanEntity.attributes().build());
        event.put(WIZARD.get(), WizardEntity.attributes().build());
        event.put(INHERITOR.get(), InheritorEntity.attributes().build());
        event.put(LANTERN_INHABITANT.get(), LanternInhabitantEntity.attributes().build());
        // The species here must match the one given to alien() for the same field, or the type
        // would carry another species' attribute set.
        event.put(KRYPTONIAN_ALIEN.get(),  AlienEntity.attributes(AlienEntity.Species.KRYPTONIAN).build());
        event.put(VILTRUMITE_ALIEN.get(),  AlienEntity.attributes(AlienEntity.Species.VILTRUMITE).build());
        event.put(KREE_ALIEN.get(),        AlienEntity.attributes(AlienEntity.Species.KREE).build());
        event.put(SUIT_DRONE.get(), SuitDroneEntity.attributes().build());
    }
}
