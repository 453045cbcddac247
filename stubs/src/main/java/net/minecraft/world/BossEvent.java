// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world;

import net.minecraft.network.chat.Component;

/** A boss bar: its title, how full it is (0 to 1), its colour and style. */
public abstract class BossEvent {
    protected Component name;
    protected float progress = 1.0F;
    protected BossBarColor color;
    protected BossBarOverlay overlay;

    protected BossEvent(Component name, BossBarColor color, BossBarOverlay overlay) {
        this.name = name;
        this.color = color;
        this.overlay = overlay;
    }

    public Component getName() {
        return name;
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    /**
     * Only YELLOW exists here, while the game also has pink, blue, red, green, purple and white.
     */
    public enum BossBarColor {
        YELLOW
    }

    public enum BossBarOverlay {
        PROGRESS
    }
}
