// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

/** The sounds of a block material: its break and place sounds are "block.<name>.break" and ".place". */
public class SoundType {
    public static final SoundType STONE = new SoundType("stone");
    public static final SoundType WOOD = new SoundType("wood");
    public static final SoundType GRASS = new SoundType("grass");
    public static final SoundType GRAVEL = new SoundType("gravel");
    public static final SoundType SAND = new SoundType("sand");
    public static final SoundType WOOL = new SoundType("wool");
    public static final SoundType GLASS = new SoundType("glass");
    public static final SoundType METAL = new SoundType("metal");
    public static final SoundType ANVIL = new SoundType("anvil");
    public static final SoundType AMETHYST = new SoundType("amethyst_block");
    public static final SoundType DEEPSLATE = new SoundType("deepslate");
    public static final SoundType NETHERITE_BLOCK = new SoundType("netherite_block");
    public static final SoundType BONE_BLOCK = new SoundType("bone_block");
    public static final SoundType SNOW = new SoundType("snow");

    /**
     * Only break and place sounds exist here; the game's SoundType also has step, hit and fall
     * sounds plus a volume and pitch.
     */
    private final SoundEvent breakSound;
    private final SoundEvent placeSound;

    private SoundType(String name) {
        this.breakSound = sound(name, "break");
        this.placeSound = sound(name, "place");
    }

    private static SoundEvent sound(String name, String kind) {
        return SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace("block." + name + "." + kind));
    }

    public SoundEvent getBreakSound() { return breakSound; }
    public SoundEvent getPlaceSound() { return placeSound; }
}
