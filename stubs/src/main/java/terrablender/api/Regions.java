// Stand-in of the TerraBlender API for galriria: not TerraBlender's code, written from the mod's calls.
package terrablender.api;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

/** The regions mods registered, by name (registering a name again replaces the region). */
public final class Regions {

    private Regions() {}

    private static final Map<ResourceLocation, Region> REGIONS = new LinkedHashMap<>();

    public static void register(Region region) {
        REGIONS.put(region.getName(), region);
    }

    /** The regions registered so far, in order. */
    public static List<Region> get() {
        return List.copyOf(REGIONS.values());
    }
}
