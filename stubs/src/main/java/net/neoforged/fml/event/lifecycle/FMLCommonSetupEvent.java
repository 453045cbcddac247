// Stand-in of the NeoForge loader API for galriria: not the loader's code, written from the mod's calls.
package net.neoforged.fml.event.lifecycle;

/** Mod-bus event for setup common to both sides, after the registries are filled. */
public class FMLCommonSetupEvent extends ParallelDispatchEvent {
}
