/*
 * Stores which emotion a pilot's remains carry and builds lantern-ring stacks in that colour. The
 * emotion and the tick the ring vanished are saved with the block, and the same data is sent to
 * clients. It defaults to "will" until setEmotion or a saved tag changes it.
 */
package com.galriria.supesmod.block.entity;

import com.galriria.supesmod.registry.GalririaBlockEntities;
import com.galriria.supesmod.registry.GalririaDataComponents;
import com.galriria.supesmod.registry.GalririaItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The remains of a pilot. Stores the emotion whose lantern ring these remains hand out.
 */
public class PilotRemainsBlockEntity extends BlockEntity {
    /** The emotion (lantern colour) of these remains. */
    private String emotion = "will";

    /**
     * saveAdditional does not write this flag, so each freshly loaded instance starts it at true.
     */
    public boolean seenRing = true;

    /** Tick when the ring vanished; -1 = still here. */
    public long ringGoneAt = -1L;

    /**
     * This flag is also left out of the saved tag, so it is false after every load.
     */
    public boolean primed;

    public PilotRemainsBlockEntity(BlockPos pos, BlockState state) {
        super(GalririaBlockEntities.PILOT_REMAINS.get(), pos, state);
    }

    public String emotion() {
        return emotion;
    }

    /**
     * Calling setChanged marks the block entity dirty so the new emotion is written on the next
     * save; the update packet is not sent by this alone.
     */
    public void setEmotion(String e) {
        emotion = e;
        setChanged();
    }

    /** A lantern ring coloured with this remains' emotion. */
    public ItemStack ring() {
        // A new stack is built on every call, so callers can hand it out or modify it without
        // touching other rings.
        ItemStack ring = new ItemStack(GalririaItems.LANTERN_RING.get());
        // The stack's colour component holds the emotion string as it is, so a ring from remains
        // set to "will" carries "will".
        ring.set(GalririaDataComponents.LANTERN_COLOR.get(), emotion);
        return ring;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // The tag keys here must match those read in loadAdditional; renaming one makes old saves
        // fall back to defaults.
        tag.putString("Emotion", emotion);
        tag.putLong("RingGoneAt", ringGoneAt);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Each key is checked before it is read, so a tag without it keeps the field default:
        // "will" for emotion and -1 for ringGoneAt.
        if (tag.contains("Emotion")) {
            emotion = tag.getString("Emotion");
        }
        if (tag.contains("RingGoneAt")) {
            ringGoneAt = tag.getLong("RingGoneAt");
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The client update tag reuses the saved data without id and position metadata, so clients
        // see the emotion and ringGoneAt.
        return saveWithoutMetadata(registries);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet's payload comes from getUpdateTag above.
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
