// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.entity.decoration;

import net.minecraft.core.Rotations;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/** The armour stand: a still figure that wears equipment and may show arms in set poses. */
public class ArmorStand extends LivingEntity {
    /**
     * Nothing here saves or syncs the arm flag or poses, while the game keeps them in its save
     * data.
     */
    private boolean showArms;
    private Rotations leftArmPose = new Rotations(-10.0F, 0.0F, -10.0F);
    private Rotations rightArmPose = new Rotations(-15.0F, 0.0F, 10.0F);

    public ArmorStand(EntityType<? extends ArmorStand> type, Level level) {
        super(type, level);
    }

    public ArmorStand(Level level, double x, double y, double z) {
        this(EntityType.ARMOR_STAND, level);
        setPos(x, y, z);
    }

    public void setShowArms(boolean showArms) {
        this.showArms = showArms;
    }

    public void setLeftArmPose(Rotations pose) {
        this.leftArmPose = pose;
    }

    public void setRightArmPose(Rotations pose) {
        this.rightArmPose = pose;
    }

    @Override
    public void aiStep() {
        if (!isNoGravity()) super.aiStep();
    }
}
