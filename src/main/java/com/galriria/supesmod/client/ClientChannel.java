/*
 * Keeps channelling state in three static fields that set overwrites together and the getters read
 * back; a null power id is stored as an empty string, so getPowerId never returns null.
 */
package com.galriria.supesmod.client;

/** Client-side copy of the local player's channelling state, set from pushed updates. */
public final class ClientChannel {
    private ClientChannel() {}

    /**
     * These zero and empty defaults are what the getters return until set is first called.
     */
    private static int type = 0;
    private static float progress = 0f;
    private static String powerId = "";

    public static void set(int newType, float newProgress, String newPowerId) {
        type = newType;
        progress = newProgress;
        powerId = newPowerId == null ? "" : newPowerId;
    }

    public static int getType() {
        return type;
    }

    public static float getProgress() {
        return progress;
    }

    public static String getPowerId() {
        return powerId;
    }
}
