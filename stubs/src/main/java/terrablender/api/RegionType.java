// Stand-in of the TerraBlender API for galriria: not TerraBlender's code, written from the mod's calls.
package terrablender.api;

/** Which dimension a region's biomes are placed in. */
public enum RegionType {
    OVERWORLD,
    NETHER
}
