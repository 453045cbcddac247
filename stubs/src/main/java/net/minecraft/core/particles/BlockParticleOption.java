// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.core.particles;

import net.minecraft.world.level.block.state.BlockState;

/** A block-textured particle: its type and the block state it shows. */
public record BlockParticleOption(ParticleType<BlockParticleOption> type, BlockState state) implements ParticleOptions {
}
