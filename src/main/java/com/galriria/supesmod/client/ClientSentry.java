/*
 * Holds the last darkness value and form state passed to set; isVoidActive is true only for state
 * 1.
 */
package com.galriria.supesmod.client;

/**
 * 哨兵黑暗值与形态状态的 client 缓存。[UI] 黑暗条挂哪、多显眼。
 */
public final class ClientSentry {
    private ClientSentry() {}

    private static float darkness = 0f;
    private static int state = 0; // 1 = VOID 激活

    /**
     * Both values are stored as given, with no range check.
     */
    public static void set(float d, int s) {
        darkness = d;
        state = s;
    }

    public static float getDarkness() {
        return darkness;
    }

    public static int getState() {
        return state;
    }

    public static boolean isVoidActive() {
        return state == 1;
    }
}
