// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.entity;

import java.util.Optional;
import java.util.function.Function;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.animal.Cat;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.Dolphin;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.ElderGuardian;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.Guardian;
import net.minecraft.world.entity.monster.ZombieVillager;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.EvokerFangs;
import net.minecraft.world.entity.projectile.LargeFireball;
import net.minecraft.world.entity.projectile.ShulkerBullet;
import net.minecraft.world.entity.projectile.WitherSkull;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

/**
 * A kind of entity: how to make one, its spawn group and size. The game's types the mod names
 * are registered as minecraft:<name>; those the mod only compares against make no entity.
 */
public class EntityType<T extends Entity> {
    public static final EntityType<Player> PLAYER = register("player",
            Builder.<Player>createNothing(MobCategory.MISC).sized(0.6F, 1.8F).eyeHeight(1.62F).clientTrackingRange(32));
    public static final EntityType<ItemEntity> ITEM = register("item",
            Builder.<ItemEntity>of(ItemEntity::new, MobCategory.MISC).sized(0.25F, 0.25F));
    public static final EntityType<FallingBlockEntity> FALLING_BLOCK = register("falling_block",
            Builder.<FallingBlockEntity>of(FallingBlockEntity::new, MobCategory.MISC).sized(0.98F, 0.98F));
    public static final EntityType<LightningBolt> LIGHTNING_BOLT = register("lightning_bolt",
            Builder.<LightningBolt>of(LightningBolt::new, MobCategory.MISC).sized(0.0F, 0.0F));
    public static final EntityType<ArmorStand> ARMOR_STAND = register("armor_stand",
            Builder.<ArmorStand>of(ArmorStand::new, MobCategory.MISC).sized(0.5F, 1.975F));
    public static final EntityType<Cat> CAT = register("cat",
            Builder.<Cat>of(Cat::new, MobCategory.CREATURE).sized(0.6F, 0.7F));
    public static final EntityType<Cow> COW = register("cow",
            Builder.<Cow>of(Cow::new, MobCategory.CREATURE).sized(0.9F, 1.4F));
    /**
     * The game puts the dolphin in WATER_CREATURE, not CREATURE, so checks on its spawn group
     * differ in this stub.
     */
    public static final EntityType<Dolphin> DOLPHIN = register("dolphin",
            Builder.<Dolphin>of(Dolphin::new, MobCategory.CREATURE).sized(0.9F, 0.6F));
    public static final EntityType<Creeper> CREEPER = register("creeper",
            Builder.<Creeper>of(Creeper::new, MobCategory.MONSTER).sized(0.6F, 1.7F));
    public static final EntityType<Guardian> GUARDIAN = register("guardian",
            Builder.<Guardian>of(Guardian::new, MobCategory.MONSTER).sized(0.85F, 0.85F));
    public static final EntityType<ElderGuardian> ELDER_GUARDIAN = register("elder_guardian",
            Builder.<ElderGuardian>of(ElderGuardian::new, MobCategory.MONSTER).sized(1.9975F, 1.9975F));
    public static final EntityType<Warden> WARDEN = register("warden",
            Builder.<Warden>of(Warden::new, MobCategory.MONSTER).sized(0.9F, 2.9F).fireImmune());
    public static final EntityType<WitherBoss> WITHER = register("wither",
            Builder.<WitherBoss>of(WitherBoss::new, MobCategory.MONSTER).sized(0.9F, 3.5F).fireImmune());
    public static final EntityType<LargeFireball> FIREBALL = register("fireball",
            Builder.<LargeFireball>of(LargeFireball::new, MobCategory.MISC).sized(1.0F, 1.0F));
    public static final EntityType<WitherSkull> WITHER_SKULL = register("wither_skull",
            Builder.<WitherSkull>of(WitherSkull::new, MobCategory.MISC).sized(0.3125F, 0.3125F));
    public static final EntityType<ShulkerBullet> SHULKER_BULLET = register("shulker_bullet",
            Builder.<ShulkerBullet>of(ShulkerBullet::new, MobCategory.MISC).sized(0.3125F, 0.3125F));
    public static final EntityType<EvokerFangs> EVOKER_FANGS = register("evoker_fangs",
            Builder.<EvokerFangs>of(EvokerFangs::new, MobCategory.MISC).sized(0.5F, 0.8F));
    public static final EntityType<Villager> VILLAGER = register("villager",
            Builder.<Villager>of(Villager::new, MobCategory.MISC).sized(0.6F, 1.95F).eyeHeight(1.62F));
    public static final EntityType<Wolf> WOLF = register("wolf",
            Builder.<Wolf>of(Wolf::new, MobCategory.CREATURE).sized(0.6F, 0.85F));
    public static final EntityType<ZombieVillager> ZOMBIE_VILLAGER = register("zombie_villager",
            Builder.<ZombieVillager>of(ZombieVillager::new, MobCategory.MONSTER).sized(0.6F, 1.95F).eyeHeight(1.74F));
    public static final EntityType<Mob> BLAZE = compared("blaze");
    public static final EntityType<Mob> BOGGED = compared("bogged");
    public static final EntityType<EnderMan> ENDERMAN = register("enderman",
            Builder.<EnderMan>of(EnderMan::new, MobCategory.MONSTER).sized(0.6F, 2.9F).eyeHeight(2.55F));
    public static final EntityType<Mob> ENDERMITE = compared("endermite");
    public static final EntityType<Mob> EVOKER = compared("evoker");
    public static final EntityType<Mob> GHAST = compared("ghast");
    public static final EntityType<Mob> ILLUSIONER = compared("illusioner");
    public static final EntityType<Mob> PIGLIN = compared("piglin");
    public static final EntityType<Mob> PILLAGER = compared("pillager");
    public static final EntityType<Mob> SHULKER = compared("shulker");
    public static final EntityType<Mob> SKELETON = compared("skeleton");
    public static final EntityType<Mob> STRAY = compared("stray");
    public static final EntityType<Mob> WITHER_SKELETON = compared("wither_skeleton");

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final boolean fireImmune;
    private final int clientTrackingRange;

    private EntityType(EntityFactory<T> factory, MobCategory category, EntityDimensions dimensions, boolean fireImmune,
            int clientTrackingRange) {
        this.factory = factory;
        this.category = category;
        this.dimensions = dimensions;
        this.fireImmune = fireImmune;
        this.clientTrackingRange = clientTrackingRange;
    }

    private static <T extends Entity> EntityType<T> register(String name, Builder<T> builder) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace(name), builder.build(name));
    }

    private static EntityType<Mob> compared(String name) {
        // These types make no entity here, unlike the game's, and keep the builder's default 0.6
        // by 1.8 size instead of their own.
        return register(name, Builder.<Mob>createNothing(MobCategory.MONSTER));
    }

    /** A new entity of this type in the level (not yet added to it), or null for a type that makes none. */
    @Nullable
    public T create(Level level) {
        return factory.create(this, level);
    }

    /** Makes the entity the tag's "id" names and loads it from the tag. */
    public static Optional<Entity> create(CompoundTag tag, Level level) {
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("id"));
        EntityType<?> type = id == null ? null : BuiltInRegistries.ENTITY_TYPE.get(id);
        Entity entity = type == null ? null : type.create(level);
        if (entity != null) entity.load(tag);
        return Optional.ofNullable(entity);
    }

    /**
     * Loads the saved entity and, inside it, its passengers (each mounted on it). Each loaded
     * entity goes through the function, which may change it or refuse it (null).
     */
    @Nullable
    public static Entity loadEntityRecursive(CompoundTag tag, Level level, Function<Entity, Entity> onLoad) {
        Entity entity = create(tag, level).map(onLoad).orElse(null);
        if (entity == null) return null;
        // The game saves passengers as a list under "Passengers" and mounts them in list order;
        // this stub reads a compound tag and mounts them in its key order.
        CompoundTag riders = tag.getCompound("Passengers");
        for (String key : riders.getAllKeys()) {
            Entity rider = loadEntityRecursive(riders.getCompound(key), level, onLoad);
            if (rider != null) rider.startRiding(entity, true);
        }
        return entity;
    }

    public boolean is(TagKey<EntityType<?>> tag) {
        return BuiltInRegistries.ENTITY_TYPE.wrapAsHolder(this).is(tag);
    }

    public MobCategory getCategory() {
        return category;
    }

    public EntityDimensions getDimensions() {
        return dimensions;
    }

    public float getWidth() {
        return dimensions.width();
    }

    public float getHeight() {
        return dimensions.height();
    }

    public boolean fireImmune() {
        return fireImmune;
    }

    /** How many chunks away a player starts to see (track) an entity of this type. */
    public int clientTrackingRange() {
        return clientTrackingRange;
    }

    public String getDescriptionId() {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(this);
        // For a type with no key the game gives "entity.unregistered_sadface"; this stub gives
        // "entity.unregistered".
        return id == null ? "entity.unregistered" : "entity." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }

    public Component getDescription() {
        return Component.translatable(getDescriptionId());
    }

    @Override
    public String toString() {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(this);
        // The game's toString returns the description id instead of this bracketed form.
        return "EntityType[" + id + "]";
    }

    /** Makes an entity of a type in a level. */
    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        @Nullable
        T create(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private EntityDimensions dimensions = EntityDimensions.scalable(0.6F, 1.8F);
        private boolean fireImmune;
        private int clientTrackingRange = 5;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public static <T extends Entity> Builder<T> createNothing(MobCategory category) {
            return new Builder<>((type, level) -> null, category);
        }

        /** The size, with the eyes at 85% of the height until eyeHeight says otherwise. */
        public Builder<T> sized(float width, float height) {
            dimensions = EntityDimensions.scalable(width, height).withEyeHeight(height * 0.85F);
            return this;
        }

        public Builder<T> eyeHeight(float eyeHeight) {
            dimensions = dimensions.withEyeHeight(eyeHeight);
            return this;
        }

        public Builder<T> fireImmune() {
            fireImmune = true;
            return this;
        }

        /** How many chunks away players track the entity. */
        public Builder<T> clientTrackingRange(int chunks) {
            clientTrackingRange = chunks;
            return this;
        }

        public Builder<T> updateInterval(int ticks) {
            // The interval is dropped here; the game's builder keeps it for the built type.
            return this;
        }

        public EntityType<T> build(String id) {
            // The id is ignored here; the game's builder uses it for a data-fixer type lookup.
            return new EntityType<>(factory, category, dimensions, fireImmune, clientTrackingRange);
        }
    }
}
