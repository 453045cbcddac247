// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.food;

import net.minecraft.world.entity.player.Player;

/**
 * A player's food bar (0 to 20) and saturation. Exhaustion spends saturation, then food, a
 * point for each 4.0; every 80 ticks a full bar (18 or more) heals a point and an empty one
 * hurts a point (starving).
 */
public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5.0F;
    private float exhaustionLevel;
    private int tickTimer;

    public int getFoodLevel() {
        return foodLevel;
    }

    public void setFoodLevel(int foodLevel) {
        this.foodLevel = Math.max(0, Math.min(20, foodLevel));
    }

    public void setSaturation(float saturation) {
        this.saturationLevel = Math.max(0.0F, Math.min(foodLevel, saturation));
    }

    /** Adds food, and saturation of food times the modifier times two, each within the bar. */
    public void eat(int food, float saturationModifier) {
        foodLevel = Math.min(20, foodLevel + food);
        saturationLevel = Math.min(foodLevel, saturationLevel + food * saturationModifier * 2.0F);
    }

    public void addExhaustion(float exhaustion) {
        exhaustionLevel = Math.min(40.0F, exhaustionLevel + exhaustion);
    }

    public void tick(Player player) {
        while (exhaustionLevel >= 4.0F) {
            exhaustionLevel -= 4.0F;
            if (saturationLevel > 0.0F) saturationLevel = Math.max(0.0F, saturationLevel - 1.0F);
            else foodLevel = Math.max(0, foodLevel - 1);
        }
        if (++tickTimer < 80) return;
        tickTimer = 0;
        // Skips the game's fast healing on a full bar with saturation, the natural regeneration
        // rule and difficulty; starving never goes below 1 health here, where hard difficulty can
        // kill.
        if (foodLevel >= 18 && player.getHealth() > 0.0F && player.getHealth() < player.getMaxHealth()) {
            player.heal(1.0F);
            addExhaustion(6.0F);
        } else if (foodLevel <= 0 && player.getHealth() > 1.0F) {
            player.hurt(player.damageSources().starve(), 1.0F);
        }
    }
}
