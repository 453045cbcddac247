package com.galriria.supesmod.client;

/** Client mirror of Thor's recall state, fed by the thor status sync. */
public final class ClientThorRecall {
    private ClientThorRecall() {}

    /**
     * Only hasBoth() interprets this value, and it treats 3 as both hammers bound.
     */
    private static int bound = 0; // hammers bound; 3 = both
    private static boolean away = false; // is either thrown
    private static int choice = 3; // recall bind choice

    /**
     * All three fields are replaced together and stored as given, without checks.
     */
    public static void set(int bound, boolean away, int choice) {
        ClientThorRecall.bound = bound;
        ClientThorRecall.away = away;
        ClientThorRecall.choice = choice;
    }

    public static boolean anythingAway() { return away; }
    public static int bound() { return bound; }
    public static int choice() { return choice; }
    public static boolean hasBoth() { return bound == 3; }
}
