// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.item;

/** A weapon that shoots (bows and crossbows). */
public abstract class ProjectileWeaponItem extends Item {
    /**
     * None of the game class's ammunition or shooting methods are declared here.
     */
    public ProjectileWeaponItem(Properties properties) {
        super(properties);
    }
}
