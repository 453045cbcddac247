// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.world.level.block.state.BlockState;

/** A sign's front and back text, saved as "front_text" and "back_text". */
public class SignBlockEntity extends BlockEntity {
    private SignText frontText = new SignText();
    private SignText backText = new SignText();

    /**
     * Clients get the default empty update tag and no packet here; the game's sign sends its text.
     */
    public SignBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.SIGN, pos, state);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        // No is_waxed flag is saved, unlike the game.
        SignText.DIRECT_CODEC.encodeStart(NbtOps.INSTANCE, frontText).result().ifPresent(t -> tag.put("front_text", t));
        SignText.DIRECT_CODEC.encodeStart(NbtOps.INSTANCE, backText).result().ifPresent(t -> tag.put("back_text", t));
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        if (tag.contains("front_text")) {
            SignText.DIRECT_CODEC.parse(NbtOps.INSTANCE, tag.get("front_text")).result().ifPresent(t -> frontText = t);
        }
        if (tag.contains("back_text")) {
            SignText.DIRECT_CODEC.parse(NbtOps.INSTANCE, tag.get("back_text")).result().ifPresent(t -> backText = t);
        }
    }
}
