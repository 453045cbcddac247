// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.CalculateDetachedCameraDistanceEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The eye the world is seen from: a position and a yaw/pitch (degrees; yaw 0 looks south, +z,
 * pitch up to 90 looks down), with the look, up and left vectors that follow from them.
 */
public class Camera {

    private Vec3 position = Vec3.ZERO;
    private float xRot;
    private float yRot;
    private final Vector3f forwards = new Vector3f(0.0F, 0.0F, 1.0F);
    private final Vector3f up = new Vector3f(0.0F, 1.0F, 0.0F);
    private final Vector3f left = new Vector3f(1.0F, 0.0F, 0.0F);
    private final Quaternionf rotation = new Quaternionf();

    /**
     * Puts the camera at the entity's eyes, looking where it looks; a detached (third-person)
     * camera steps back from there, and the reversed one turns round first. How far back is
     * asked through CalculateDetachedCameraDistanceEvent (4 blocks unless a listener says
     * otherwise), times the entity's scale.
     */
    public void setup(BlockGetter level, Entity entity, boolean detached, boolean thirdPersonReverse,
                      float partialTick) {
        // Turns round on thirdPersonReverse even when not detached, and reads the entity's angles
        // without partialTick; the game turns only a detached camera and interpolates the angles.
        setRotation(entity.getYRot() + (thirdPersonReverse ? 180.0F : 0.0F),
                thirdPersonReverse ? -entity.getXRot() : entity.getXRot());
        setPosition(entity.getEyePosition(partialTick));
        if (detached) {
            float scale = entity instanceof LivingEntity living ? living.getScale() : 1.0F;
            float distance = NeoForge.EVENT_BUS.post(new CalculateDetachedCameraDistanceEvent(4.0F, scale)).getDistance();
            // Steps back the full distance without asking the level, where the game pulls the
            // camera in front of blocks in the way.
            move(-distance * scale, 0.0F, 0.0F);
        }
    }

    /** The loader's way to set the angles that ViewportEvent.ComputeCameraAngles ended with. */
    public void setAnglesInternal(float yRot, float xRot) {
        setRotation(yRot, xRot);
    }

    protected void setRotation(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = xRot;
        double yaw = Math.toRadians(yRot);
        double pitch = Math.toRadians(xRot);
        float sinY = (float) Math.sin(yaw);
        float cosY = (float) Math.cos(yaw);
        float sinP = (float) Math.sin(pitch);
        float cosP = (float) Math.cos(pitch);
        forwards.set(-sinY * cosP, -sinP, cosY * cosP);
        up.set(-sinY * sinP, cosP, cosY * sinP);
        left.set(cosY, 0.0F, sinY);
        rotation.rotationYXZ((float) (Math.PI - yaw), (float) -pitch, 0.0F);
    }

    protected void setPosition(Vec3 position) {
        this.position = position;
    }

    /** Along the camera's own forward, up and left axes. */
    protected void move(float forward, float upward, float leftward) {
        position = position.add(
                forwards.x() * forward + up.x() * upward + left.x() * leftward,
                forwards.y() * forward + up.y() * upward + left.y() * leftward,
                forwards.z() * forward + up.z() * upward + left.z() * leftward);
    }

    public Vec3 getPosition() {
        return position;
    }

    public float getXRot() {
        return xRot;
    }

    public float getYRot() {
        return yRot;
    }

    public Vector3f getLookVector() {
        return forwards;
    }

    public Vector3f getUpVector() {
        return up;
    }

    public Vector3f getLeftVector() {
        return left;
    }

    public Quaternionf rotation() {
        return rotation;
    }
}
