// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.level.entity;

import org.jetbrains.annotations.Nullable;

/** Picks the entities of one class out of a search. */
public interface EntityTypeTest<B, T extends B> {
    @Nullable
    T tryCast(B entity);

    Class<? extends B> getBaseClass();

    static <B, T extends B> EntityTypeTest<B, T> forClass(Class<T> type) {
        return new EntityTypeTest<>() {
            @Override
            public T tryCast(B entity) {
                return type.isInstance(entity) ? type.cast(entity) : null;
            }

            @Override
            public Class<? extends B> getBaseClass() {
                return type;
            }
        };
    }
}
