// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.damagesource;

import java.util.List;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/**
 * The keys of the game's damage types (minecraft:<name>). Damage types are world data: the
 * host fills each world's damage type registry with {@link #bootstrap}, which also puts the
 * types into the tags the damage rules and the mod ask about.
 */
public final class DamageTypes {
    private DamageTypes() {
    }

    public static final ResourceKey<DamageType> CACTUS = key("cactus");
    public static final ResourceKey<DamageType> CRAMMING = key("cramming");
    public static final ResourceKey<DamageType> DRAGON_BREATH = key("dragon_breath");
    public static final ResourceKey<DamageType> DROWN = key("drown");
    public static final ResourceKey<DamageType> DRY_OUT = key("dry_out");
    public static final ResourceKey<DamageType> EXPLOSION = key("explosion");
    public static final ResourceKey<DamageType> FALL = key("fall");
    public static final ResourceKey<DamageType> FALLING_ANVIL = key("falling_anvil");
    public static final ResourceKey<DamageType> FALLING_BLOCK = key("falling_block");
    public static final ResourceKey<DamageType> FALLING_STALACTITE = key("falling_stalactite");
    public static final ResourceKey<DamageType> FELL_OUT_OF_WORLD = key("fell_out_of_world");
    public static final ResourceKey<DamageType> FLY_INTO_WALL = key("fly_into_wall");
    public static final ResourceKey<DamageType> FREEZE = key("freeze");
    public static final ResourceKey<DamageType> GENERIC = key("generic");
    public static final ResourceKey<DamageType> GENERIC_KILL = key("generic_kill");
    public static final ResourceKey<DamageType> HOT_FLOOR = key("hot_floor");
    public static final ResourceKey<DamageType> INDIRECT_MAGIC = key("indirect_magic");
    public static final ResourceKey<DamageType> IN_FIRE = key("in_fire");
    public static final ResourceKey<DamageType> IN_WALL = key("in_wall");
    public static final ResourceKey<DamageType> LAVA = key("lava");
    public static final ResourceKey<DamageType> LIGHTNING_BOLT = key("lightning_bolt");
    public static final ResourceKey<DamageType> MAGIC = key("magic");
    public static final ResourceKey<DamageType> MOB_ATTACK = key("mob_attack");
    public static final ResourceKey<DamageType> MOB_PROJECTILE = key("mob_projectile");
    public static final ResourceKey<DamageType> ON_FIRE = key("on_fire");
    public static final ResourceKey<DamageType> OUTSIDE_BORDER = key("outside_border");
    public static final ResourceKey<DamageType> PLAYER_ATTACK = key("player_attack");
    public static final ResourceKey<DamageType> PLAYER_EXPLOSION = key("player_explosion");
    public static final ResourceKey<DamageType> SONIC_BOOM = key("sonic_boom");
    public static final ResourceKey<DamageType> STALAGMITE = key("stalagmite");
    public static final ResourceKey<DamageType> STARVE = key("starve");
    public static final ResourceKey<DamageType> STING = key("sting");
    public static final ResourceKey<DamageType> SWEET_BERRY_BUSH = key("sweet_berry_bush");
    public static final ResourceKey<DamageType> THORNS = key("thorns");
    public static final ResourceKey<DamageType> THROWN = key("thrown");
    public static final ResourceKey<DamageType> TRIDENT = key("trident");
    public static final ResourceKey<DamageType> WITHER = key("wither");
    public static final ResourceKey<DamageType> WITHER_SKULL = key("wither_skull");

    private static ResourceKey<DamageType> key(String name) {
        return ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace(name));
    }

    /** For the host: registers every type above (its message id in camel case) and fills the tags. */
    public static void bootstrap(Registry<DamageType> registry) {
        // Only the message id and exhaustion are set here, while the game's damage types also
        // carry a difficulty scaling and a hurt effect.
        Registry.register(registry, CACTUS.location(), new DamageType("cactus", 0.1F));
        Registry.register(registry, CRAMMING.location(), new DamageType("cramming", 0.1F));
        Registry.register(registry, DRAGON_BREATH.location(), new DamageType("dragonBreath", 0.1F));
        Registry.register(registry, DROWN.location(), new DamageType("drown", 0.0F));
        Registry.register(registry, DRY_OUT.location(), new DamageType("dryOut", 0.1F));
        Registry.register(registry, EXPLOSION.location(), new DamageType("explosion", 0.1F));
        Registry.register(registry, FALL.location(), new DamageType("fall", 0.1F));
        Registry.register(registry, FALLING_ANVIL.location(), new DamageType("fallingAnvil", 0.1F));
        Registry.register(registry, FALLING_BLOCK.location(), new DamageType("fallingBlock", 0.1F));
        Registry.register(registry, FALLING_STALACTITE.location(), new DamageType("fallingStalactite", 0.1F));
        Registry.register(registry, FELL_OUT_OF_WORLD.location(), new DamageType("fellOutOfWorld", 0.0F));
        Registry.register(registry, FLY_INTO_WALL.location(), new DamageType("flyIntoWall", 0.1F));
        Registry.register(registry, FREEZE.location(), new DamageType("freeze", 0.1F));
        Registry.register(registry, GENERIC.location(), new DamageType("generic", 0.1F));
        Registry.register(registry, GENERIC_KILL.location(), new DamageType("genericKill", 0.0F));
        Registry.register(registry, HOT_FLOOR.location(), new DamageType("hotFloor", 0.1F));
        Registry.register(registry, INDIRECT_MAGIC.location(), new DamageType("indirectMagic", 0.0F));
        Registry.register(registry, IN_FIRE.location(), new DamageType("inFire", 0.1F));
        Registry.register(registry, IN_WALL.location(), new DamageType("inWall", 0.1F));
        Registry.register(registry, LAVA.location(), new DamageType("lava", 0.1F));
        Registry.register(registry, LIGHTNING_BOLT.location(), new DamageType("lightningBolt", 0.1F));
        Registry.register(registry, MAGIC.location(), new DamageType("magic", 0.0F));
        Registry.register(registry, MOB_ATTACK.location(), new DamageType("mobAttack", 0.1F));
        Registry.register(registry, MOB_PROJECTILE.location(), new DamageType("mobProjectile", 0.1F));
        Registry.register(registry, ON_FIRE.location(), new DamageType("onFire", 0.1F));
        Registry.register(registry, OUTSIDE_BORDER.location(), new DamageType("outsideBorder", 0.0F));
        Registry.register(registry, PLAYER_ATTACK.location(), new DamageType("playerAttack", 0.1F));
        Registry.register(registry, PLAYER_EXPLOSION.location(), new DamageType("playerExplosion", 0.1F));
        Registry.register(registry, SONIC_BOOM.location(), new DamageType("sonicBoom", 0.1F));
        Registry.register(registry, STALAGMITE.location(), new DamageType("stalagmite", 0.1F));
        Registry.register(registry, STARVE.location(), new DamageType("starve", 0.0F));
        Registry.register(registry, STING.location(), new DamageType("sting", 0.1F));
        Registry.register(registry, SWEET_BERRY_BUSH.location(), new DamageType("sweetBerryBush", 0.1F));
        Registry.register(registry, THORNS.location(), new DamageType("thorns", 0.1F));
        Registry.register(registry, THROWN.location(), new DamageType("thrown", 0.1F));
        Registry.register(registry, TRIDENT.location(), new DamageType("trident", 0.1F));
        Registry.register(registry, WITHER.location(), new DamageType("wither", 0.0F));
        Registry.register(registry, WITHER_SKULL.location(), new DamageType("witherSkull", 0.1F));
        // Only the tags below are filled, and only with types registered above, so is_drowning,
        // witch_resistant_to and bypasses_shield stay empty here. In the game, is_drowning holds
        // drown, witch_resistant_to holds magic, indirect_magic, sonic_boom and thorns, and
        // bypasses_shield is not empty. The game's is_projectile, is_explosion, is_fire and
        // is_fall also hold types that this stub does not define, such as arrow.
        registry.addToTag(TagKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace("is_fire")), List.of(IN_FIRE.location(), ON_FIRE.location(), LAVA.location(), HOT_FLOOR.location()));
        registry.addToTag(TagKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace("is_explosion")), List.of(EXPLOSION.location(), PLAYER_EXPLOSION.location()));
        registry.addToTag(TagKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace("is_fall")), List.of(FALL.location(), STALAGMITE.location()));
        registry.addToTag(TagKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace("is_freezing")), List.of(FREEZE.location()));
        registry.addToTag(TagKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace("is_lightning")), List.of(LIGHTNING_BOLT.location()));
        registry.addToTag(TagKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace("is_projectile")), List.of(THROWN.location(), TRIDENT.location(), WITHER_SKULL.location(), MOB_PROJECTILE.location()));
        registry.addToTag(TagKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace("bypasses_invulnerability")), List.of(FELL_OUT_OF_WORLD.location(), GENERIC_KILL.location()));
        registry.addToTag(TagKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace("bypasses_enchantments")), List.of(SONIC_BOOM.location()));
        registry.addToTag(TagKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace("bypasses_armor")), List.of(ON_FIRE.location(), IN_WALL.location(), CRAMMING.location(), DROWN.location(), FLY_INTO_WALL.location(), GENERIC.location(), WITHER.location(), DRAGON_BREATH.location(), STARVE.location(), FALL.location(), FREEZE.location(), STALAGMITE.location(), MAGIC.location(), INDIRECT_MAGIC.location(), FELL_OUT_OF_WORLD.location(), GENERIC_KILL.location(), SONIC_BOOM.location(), OUTSIDE_BORDER.location()));
    }
}
