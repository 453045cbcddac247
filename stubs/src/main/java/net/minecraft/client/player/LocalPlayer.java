// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * The player this client plays. Each tick its input is read from the movement key mappings (so the
 * stand-in host's "key" verb moves it; sneaking slows it), listeners of MovementInputUpdateEvent
 * may change it, it becomes the steering input, and then the living entity's own step runs.
 */
public class LocalPlayer extends AbstractClientPlayer {

    public Input input = new Input();
    /** For the host: the motion as the movement-input event left it this tick (the client's own steering). */
    public Vec3 steered = Vec3.ZERO;
    private final Minecraft minecraft;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, GameProfile profile) {
        super(level, profile);
        this.minecraft = minecraft;
    }

    @Override
    public void aiStep() {
        Options keys = minecraft.options;
        input.up = keys.keyUp.isDown();
        input.down = keys.keyDown.isDown();
        input.left = keys.keyLeft.isDown();
        input.right = keys.keyRight.isDown();
        input.forwardImpulse = (input.up ? 1.0F : 0.0F) - (input.down ? 1.0F : 0.0F);
        input.leftImpulse = (input.left ? 1.0F : 0.0F) - (input.right ? 1.0F : 0.0F);
        input.jumping = keys.keyJump.isDown();
        input.shiftKeyDown = keys.keyShift.isDown();
        if (input.shiftKeyDown) {
            // sneaking walks at 0.3 of the pace
            input.forwardImpulse *= 0.3F;
            input.leftImpulse *= 0.3F;
        }
        NeoForge.EVENT_BUS.post(new MovementInputUpdateEvent(this, input));
        steered = getDeltaMovement();
        xxa = input.leftImpulse;
        zza = input.forwardImpulse;
        setJumping(input.jumping);
        super.aiStep();
    }

    @Override
    public boolean isLocalPlayer() {
        return true;
    }

    @Override
    public boolean isShiftKeyDown() {
        return input.shiftKeyDown;
    }

    /** Closes the open menu and its screen. */
    @Override
    public void closeContainer() {
        super.closeContainer();
        minecraft.setScreen(null);
    }
}
