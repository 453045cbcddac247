// Stand-in of the NeoForge loader API for galriria: not the loader's code, written from the mod's calls.
package net.neoforged.neoforge.client.model.data;

/** Extra data a block's model may read when drawn; the mod only passes the empty one. */
public final class ModelData {

    public static final ModelData EMPTY = new ModelData();

    private ModelData() {}
}
