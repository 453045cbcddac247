package com.galriria.supesmod.menu;

import java.util.function.IntUnaryOperator;

import net.minecraft.world.inventory.ContainerData;

/**
 * Sync payload for a machine screen. On the server, values are read
 * from the {@link IntUnaryOperator} source (where the block entity
 * lives); on the client they are what the server last broadcast.
 */
public final class MachineData implements ContainerData {

    private final int[] values;
    private final IntUnaryOperator source;
    private final boolean client;

    public MachineData(int count, boolean client, IntUnaryOperator source) {
        this.values = new int[count];
        this.client = client;
        this.source = source;
    }

    @Override
    public int get(int index) {
        // An out-of-range index reads as 0 instead of throwing.
        if (index < 0 || index >= values.length) {
            return 0;
        }
        // The server reads the live source on every call, while the client returns the last values
        // written by sync.
        return client ? values[index] : source.applyAsInt(index);
    }

    @Override
    public void set(int index, int value) {
        // Writes to an out-of-range index are ignored.
        if (index >= 0 && index < values.length) {
            values[index] = value;
        }
    }

    @Override
    public int getCount() {
        return values.length;
    }
}
