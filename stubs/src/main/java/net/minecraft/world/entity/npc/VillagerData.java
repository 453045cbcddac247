// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.entity.npc;

/** What a villager is: here only its trade level (1 novice to 5 master). */
public class VillagerData {
    private final int level;

    /**
     * Any level is kept as given, where the game's constructor raises it to at least 1.
     */
    public VillagerData(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }
}
