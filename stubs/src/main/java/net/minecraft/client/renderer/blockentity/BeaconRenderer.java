// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.client.renderer.blockentity;

import net.minecraft.resources.ResourceLocation;

/** The beacon's beam. */
public class BeaconRenderer {

    public static final ResourceLocation BEAM_LOCATION = ResourceLocation.withDefaultNamespace("textures/entity/beacon_beam.png");
}
