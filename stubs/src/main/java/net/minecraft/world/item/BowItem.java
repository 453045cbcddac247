// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.item;

/**
 * Unlike the game's bow, this stub neither draws nor shoots arrows.
 */
public class BowItem extends ProjectileWeaponItem {
    public BowItem(Properties properties) {
        super(properties);
    }
}
