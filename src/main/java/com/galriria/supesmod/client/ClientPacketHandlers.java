/*
 * Static entry points that turn server requests into client actions: each open method builds a
 * screen from the ids or lists it is given and hands it to Minecraft's setScreen, which replaces
 * whatever screen is open. downed instead changes a player's forced pose. Nothing is stored
 * between calls.
 */
package com.galriria.supesmod.client;

import com.galriria.supesmod.client.screen.ForgeScreen;
import com.galriria.supesmod.client.screen.GammaWheelScreen;
import com.galriria.supesmod.client.screen.RecallChoiceScreen;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;

/** Opens the server-requested screens on the client. */
public final class ClientPacketHandlers {

    private ClientPacketHandlers() {}

    public static void openMephistoDeal(int entityId) {
        Minecraft.getInstance().setScreen(new MephistoDealScreen(entityId));
    }

    public static void openTransferMenu(List<String> powers) {
        Minecraft.getInstance().setScreen(new TransferMenuScreen(powers));
    }

    public static void openRecallChoice(int current) {
        Minecraft.getInstance().setScreen(new RecallChoiceScreen(current));
    }

    public static void openGammaWheel(int wheel) {
        Minecraft.getInstance().setScreen(new GammaWheelScreen(wheel));
    }

    /**
     * Does nothing when no world is loaded or the id is not a player in it. When flat is true the
     * sleeping pose is forced so the player lies down; otherwise null drops the forced pose, and
     * the player goes back to normal pose selection.
     */
    public static void downed(int entityId, boolean flat) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != null && mc.level.getEntity(entityId) instanceof Player p) {
            p.setForcedPose(flat ? Pose.SLEEPING : null);
        }
    }

    public static void openForge() {
        Minecraft.getInstance().setScreen(new ForgeScreen());
    }

    public static void openBifrost(List<String> dimensions, int kind) {
        Minecraft.getInstance().setScreen(new BifrostScreen(dimensions, kind));
    }

    public static void openVault(List<String> powers, List<String> shelved) {
        Minecraft.getInstance().setScreen(new PowerVaultScreen(powers, shelved));
    }
}
