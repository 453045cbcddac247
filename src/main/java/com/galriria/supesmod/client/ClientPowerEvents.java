package com.galriria.supesmod.client;

import com.mojang.math.Axis;
import com.galriria.supesmod.block.entity.ParticleAcceleratorBlockEntity;
import com.galriria.supesmod.client.fx.RingTrailRenderer;
import com.galriria.supesmod.client.fx.SpaceRenderer;
import com.galriria.supesmod.client.screen.SpectrumScreen;
import com.galriria.supesmod.item.IronSuit;
import com.galriria.supesmod.item.IronSuitItem;
import com.galriria.supesmod.item.MarkFiveCaseItem;
import com.galriria.supesmod.item.SkinSuit;
import com.galriria.supesmod.network.BulwarkC2S;
import com.galriria.supesmod.network.FloatInputC2S;
import com.galriria.supesmod.network.LanternUseC2S;
import com.galriria.supesmod.network.LeapChargeC2S;
import com.galriria.supesmod.network.OpenSocketsC2S;
import com.galriria.supesmod.network.PointLaunchC2S;
import com.galriria.supesmod.network.RequestMetalMenuC2S;
import com.galriria.supesmod.network.RequestOpticMenuC2S;
import com.galriria.supesmod.network.RequestSuitDialC2S;
import com.galriria.supesmod.network.RequestTransferMenuC2S;
import com.galriria.supesmod.network.RequestWeatherMenuC2S;
import com.galriria.supesmod.network.SetHeldC2S;
import com.galriria.supesmod.network.SlingC2S;
import com.galriria.supesmod.network.StowSuitC2S;
import com.galriria.supesmod.network.StruggleC2S;
import com.galriria.supesmod.network.SuitAbilityC2S;
import com.galriria.supesmod.network.SuitHeldC2S;
import com.galriria.supesmod.network.SwitchPowerC2S;
import com.galriria.supesmod.network.ThorAbilityC2S;
import com.galriria.supesmod.network.ThorHeldC2S;
import com.galriria.supesmod.network.ToggleFaceplateC2S;
import com.galriria.supesmod.network.UseAbilityC2S;
import com.galriria.supesmod.power.ActionFx;
import com.galriria.supesmod.power.Cyclops;
import com.galriria.supesmod.power.Intangibility;
import com.galriria.supesmod.power.Power;
import com.galriria.supesmod.power.PowerAbility;

import java.util.List;
import java.util.Optional;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class ClientPowerEvents {

    /** Ceiling-crawl pivot lift while flipping onto the ceiling. */
    private static final double CEILING_LIFT = 0.65;
    /** Ticks the wall crawl lets go for after a zip or point launch. */
    private static final int WALL_RELEASE = 12;
    /** Pivot lift at full hang. */
    private static final double PERCH_PIVOT_Y = 0.75;
    private static final double SQUAT_PRESS = 0.75;
    private static final double CLIMB_SPEED = 0.15;

    /**
     * Vertical speed per tick while phasing inside blocks, positive climbing with jump and
     * negative sinking with sneak.
     */
    private static final double PHASE_CLIMB = 0.18;

    /** Ticks of holding for a full leap charge. */
    private static final int LEAP_MAX_CHARGE_TICKS = 40;

    /**
     * Indexed by ability-key slot. GalririaKeybinds.count() must stay at or below this length, or the
     * slot loops go out of bounds.
     */
    private final boolean[] lastHeld = new boolean[5];
    /**
     * Previous isDown per slot, used to find the rising edge. Each strip updates it while it is
     * active.
     */
    private final boolean[] wasPressed = new boolean[5];

    /** Leap charge state, sampled between key-down and key-up. */
    private boolean leapCharging;
    private int leapChargeTicks;

    /** Last-seen jump key, for the struggle rising edge. */
    private boolean wasJumping;

    /** Last {rising, sinking} flags sent for float, to send only on change. */
    private boolean floatRising, floatSinking;

    /** Hold-to-menu counters (transfer/optic/weather/metal). */
    private int transferHeldTicks;
    private boolean transferRequested;
    private int opticHeldTicks;
    private boolean opticRequested;
    private int weatherHeldTicks;
    private boolean weatherRequested;
    private int metalHeldTicks;
    private boolean metalRequested;

    /** Inventory buttons for the power codex and spectrum screens. */
    private CodexButton codexButton;
    private SpectrumButton spectrumButton;

    /** Hold this many ticks on the power key to open the wheel (taps cycle). */
    private static final int WHEEL_HOLD_TICKS = 7;
    private int switchHeldTicks;
    /** Set once the hold crossed the threshold — its release doesn't cycle. */
    private boolean wheelOpened;

    /** One struggle packet per jump rising edge while iced. */
    private void tickStruggle() {
        Minecraft mc = Minecraft.getInstance();
        boolean down = mc.options.keyJump.isDown();
        boolean pressed = down && !wasJumping;
        wasJumping = down;
        // wasJumping is updated even when not iced, so a jump already held when the freeze starts
        // does not send a struggle.
        if (pressed && mc.player != null && ClientSuitFrost.iced(mc.player.getId()))
            PacketDistributor.sendToServer(new StruggleC2S());
    }

    @SubscribeEvent
    public void onInteractKey(InputEvent.InteractionKeyMappingTriggered event) {
        if (!event.isUseItem()) return;
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (p == null || !p.isShiftKeyDown()) return;
        if (!p.getMainHandItem().isEmpty() || !p.getOffhandItem().isEmpty()) return;

        // Shift + empty hands + crosshair on nothing: toggle the faceplate. A
        // block or entity under the crosshair leaves the normal use.
        if (mc.hitResult != null && mc.hitResult.getType() == HitResult.Type.MISS) {
            if (!(p.getItemBySlot(EquipmentSlot.HEAD).getItem() instanceof IronSuitItem)) {
                return;
            }
            PacketDistributor.sendToServer(new ToggleFaceplateC2S());
            // Cancelled without a swing, so the toggle consumes the use and shows no arm swing.
            event.setSwingHand(false);
            event.setCanceled(true);
        }
    }

    /** Use with empty hands (not sneaking) on nothing while the Mark 5 from
     *  its case is worn stows it back into the case. */
    @SubscribeEvent
    public void onStowSuit(InputEvent.InteractionKeyMappingTriggered event) {
        if (!event.isUseItem()) return;
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        // Shift is excluded here so this does not compete with the faceplate toggle on the same
        // key.
        if (p == null || p.isShiftKeyDown()) return;
        if (!p.getMainHandItem().isEmpty() || !p.getOffhandItem().isEmpty()) return;
        if (mc.hitResult == null || mc.hitResult.getType() != HitResult.Type.MISS) return;
        if (IronSuit.worn(p) != IronSuit.MARK_5) return;
        // Only a chest piece that came from the case is stowed. A Mark 5 worn any other way is
        // left alone.
        if (!(MarkFiveCaseItem.fromCase(p.getItemBySlot(EquipmentSlot.CHEST)))) return;
        PacketDistributor.sendToServer(new StowSuitC2S());
        event.setSwingHand(false);
        event.setCanceled(true);
    }

    /**
     * Locks body and head rotation every client tick: Echo-touched players
     * keep their current yaw, players inside a particle accelerator face the
     * machine's front.
     */
    @SubscribeEvent
    public void onFaceFront(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        for (Player p : mc.level.players()) {
            if (ClientEcho.touching(p)) {
                // The O copies are set too, so partial-tick interpolation has nothing to blend and
                // the locked yaw does not wobble.
                p.yBodyRot = p.getYRot();
                p.yBodyRotO = p.getYRot();
                p.yHeadRot = p.getYRot();
                p.yHeadRotO = p.getYRot();
                continue;
            }
            ParticleAcceleratorBlockEntity machine = ClientChamber.machine(p);
            if (machine == null) continue;
            float yaw = machine.frontYaw();
            p.yBodyRot = yaw;
            p.yBodyRotO = yaw;
            p.yHeadRot = yaw;
            p.yHeadRotO = yaw;
            // Entity rotation is locked too, not just the rendered body.
            p.setYRot(yaw);
            p.yRotO = yaw;
            // Pitch is held level.
            float pitch = 0f;
            p.setXRot(pitch);
            p.xRotO = pitch;
        }
    }

    /** Chamber + Echo: the held player gets no movement input. */
    @SubscribeEvent
    public void onMovementInput(MovementInputUpdateEvent event) {
        // Either state is enough. All movement flags are cleared, sneak included.
        if (!ClientChamber.inside(event.getEntity())
                && !ClientEcho.touching(event.getEntity())) return;
        net.minecraft.client.player.Input in = event.getInput();
        in.forwardImpulse = 0f;
        in.leftImpulse = 0f;
        in.up = in.down = in.left = in.right = false;
        in.jumping = false;
        in.shiftKeyDown = false;
    }

    @SubscribeEvent
    public void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        ClientPowerState.clientTick();

        ClientBlastCharge.tick();
        tickTransformAnims();

        ClientClaws.tickAll();
        ClientLanternDrill.tick();
        ClientSling.tick();

        ClientWallCrawl.tickBodies();

        ClientSpiderAir.tick();
        ClientTendrils.tickAll();
        ClientMeteor.tickAll();

        ClientSpeedBolt.tick();
        SpeedTrailRenderer.tick();
        RingTrailRenderer.tick();
        SpeedforceAtmosphere.tick();
        NidavellirAtmosphere.tick();
        SuitThrusters.tick();
        // The suit-up effect pauses while the local Mark 5 is folding.
        if (!com.galriria.supesmod.client.MarkFiveAssembly.folding(
                mc.player == null ? -1 : mc.player.getId())) SuitUpEffect.tick();
        MarkFiveAssembly.tick();
        tickStruggle();
        FireTrailRenderer.tick();
        com.galriria.supesmod.client.ClientChestCharge.tickAll();

        LocalPlayer player = mc.player;
        // Everything above keeps ticking with a screen open. Key polling and phasing below wait
        // until no screen is shown.
        if (player == null || mc.screen != null) return;

        // Arachnid: cancel the stuck-in-block speed multiplier (cobwebs etc).
        if (ClientPowerState.getPower().filter(p -> p == Power.ARACHNID)
                .isPresent()) {
            // A zero vector is the value vanilla treats as not stuck, so webs and similar blocks
            // stop slowing the player.
            player.stuckSpeedMultiplier = Vec3.ZERO;
        }

        pollKeybinds();
        pollPointLaunch(mc);
        pollLanternUse(mc);
        pollBulwark(mc);
        pollFloatInput(mc);
        tickTransferMenu();
        tickOpticMenu();
        tickWeatherMenu();
        tickMetalMenu();

        handlePhasing(player);
    }

    /** Float: sends the rise/sink flags only when they change. */
    private void pollFloatInput(Minecraft mc) {
        boolean owns = ClientPowerState.owns(Power.FLOAT);
        boolean rise = owns && mc.options.keyJump.isDown();
        boolean sink = owns && mc.options.keyShift.isDown();
        // Both flags start false, so nothing is sent until a key first goes down. Losing Float
        // makes both false and sends one release.
        if (rise != floatRising || sink != floatSinking) {
            floatRising = rise;
            floatSinking = sink;
            PacketDistributor.sendToServer(new FloatInputC2S(rise, sink));
        }
    }

    /** All For One (slot 2) or Transference (slot 1): hold the key to
     *  request the transfer menu. */
    private void tickTransferMenu() {
        Power active = ClientPowerState.getPower().orElse(null);
        // All For One uses key index 1 and Transference uses key index 0. Any other power clears
        // the hold.
        int giveSlot = active == Power.ALL_FOR_ONE ? 1
                : active == Power.TRANSFERENCE ? 0 : -1;
        if (giveSlot < 0) {
            transferHeldTicks = 0;
            transferRequested = false;
            return;
        }
        if (GalririaKeybinds.get(giveSlot).isDown()) {
            transferHeldTicks++;
            // 20 ticks, about one second at 20 ticks a second. The request goes once per hold
            // until the key is released.
            if (transferHeldTicks >= 20 && !transferRequested) {
                transferRequested = true;
                PacketDistributor.sendToServer(RequestTransferMenuC2S.INSTANCE);
            }
        } else {
            transferHeldTicks = 0;
            transferRequested = false;
        }
    }

    /** Cyclops with a visor: hold the first ability key to request the
     *  optic menu. */
    private void tickOpticMenu() {
        LocalPlayer p = Minecraft.getInstance().player;
        boolean can = p != null
                && ClientPowerState.getPower().filter(x -> x == Power.CYCLOPS).isPresent()
                && Cyclops.visor(p);
        if (!can) {
            opticHeldTicks = 0;
            opticRequested = false;
            return;
        }
        if (GalririaKeybinds.get(0).isDown()) {
            opticHeldTicks++;
            if (opticHeldTicks >= 10 && !opticRequested) { // ~0.5 s hold
                opticRequested = true;
                PacketDistributor.sendToServer(RequestOpticMenuC2S.INSTANCE);
            }
        } else {
            opticHeldTicks = 0;
            opticRequested = false;
        }
    }

    /** Weather: hold the third ability key to open the weather menu. */
    private void tickWeatherMenu() {
        if (ClientPowerState.getPower().filter(p -> p == Power.WEATHER).isEmpty()) {
            weatherHeldTicks = 0;
            weatherRequested = false;
            return;
        }
        if (GalririaKeybinds.get(2).isDown()) {
            weatherHeldTicks++;
            if (weatherHeldTicks >= 10 && !weatherRequested) { // ~0.5 s hold
                weatherRequested = true;
                PacketDistributor.sendToServer(RequestWeatherMenuC2S.INSTANCE);
            }
        } else {
            weatherHeldTicks = 0;
            weatherRequested = false;
        }
    }

    /** Magneto: hold the third ability key to open the metal menu. */
    private void tickMetalMenu() {
        if (ClientPowerState.getPower().filter(p -> p == Power.MAGNETO).isEmpty()) {
            metalHeldTicks = 0;
            metalRequested = false;
            return;
        }
        if (GalririaKeybinds.get(2).isDown()) {
            metalHeldTicks++;
            if (metalHeldTicks >= 10 && !metalRequested) { // ~0.5 s hold
                metalRequested = true;
                PacketDistributor.sendToServer(RequestMetalMenuC2S.INSTANCE);
            }
        } else {
            metalHeldTicks = 0;
            metalRequested = false;
        }
    }

    /** Shakes the rendered model in place while vibrating — pose stack only,
     *  the hitbox stays put. */
    private void vibrate(net.neoforged.neoforge.client.event.RenderPlayerEvent.Pre event,
                         AbstractClientPlayer player) {
        if (!ClientVibration.on(player.getId())) return;
        // Time runs 3.1 times faster than ticks. The three prime-ish rates keep the wobble from
        // looking periodic. The offset peaks at 0.055 sideways and 0.055 × 0.45 ≈ 0.025
        // vertically.
        float t = (player.tickCount + event.getPartialTick()) * 3.1f;
        float amount = 0.055f;
        event.getPoseStack().translate(
                Math.sin(t * 7.3f) * amount,
                Math.sin(t * 11.1f) * amount * 0.45f,
                Math.cos(t * 8.7f) * amount);
    }

    private void handlePhasing(LocalPlayer player) {
        if (!ClientPowerState.phasing()) return;
        player.fallDistance = 0f;
        // Only while inside blocks: jump climbs, sneak sinks, otherwise hover.
        if (!insideSomething(player)) return;

        Vec3 m = player.getDeltaMovement();
        double dy = 0;
        // Jump wins when jump and sneak are both down.
        if (player.input.jumping)           dy =  PHASE_CLIMB;
        else if (player.input.shiftKeyDown) dy = -PHASE_CLIMB;

        // Per-axis check against phase-proof blocks, so only the axis that
        // would clip is stopped.
        double px = player.getX(), py = player.getY(), pz = player.getZ();
        // Each horizontal axis is tested alone, so only the axis that would clip is zeroed and the
        // player can slide along proof blocks.
        if (Intangibility.wouldClipProof(player, px + m.x, py, pz)) m = new Vec3(0, m.y, m.z);
        if (Intangibility.wouldClipProof(player, px, py, pz + m.z)) m = new Vec3(m.x, m.y, 0);
        // The vertical test uses dy, the new vertical speed, not the current m.y.
        if (dy != 0 && Intangibility.wouldClipProof(player, px, py + dy, pz)) dy = 0;

        // The vertical speed is always replaced by dy, so with neither key down the player hovers
        // at zero vertical speed.
        player.setDeltaMovement(m.x, dy, m.z);
        player.resetFallDistance();
    }

    /** Whether any non-air block overlaps the slightly shrunk bounding box. */
    private boolean insideSomething(LocalPlayer player) {
        // Shrunk by 0.05 so a box that only touches a block face does not count as inside it.
        AABB box = player.getBoundingBox().deflate(0.05);
        for (BlockPos pos : BlockPos.betweenClosed(
                BlockPos.containing(box.minX, box.minY, box.minZ),
                BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
            if (!player.level().getBlockState(pos).isAir()) return true;
        }
        return false;
    }

    /** Adds the power-codex and spectrum buttons on inventory open. */
    @SubscribeEvent
    public void onInventoryInit(net.neoforged.neoforge.client.event.ScreenEvent.Init.Post event) {
        if (event.getScreen() instanceof InventoryScreen inv) {
            // Codex at left + 126 and spectrum at left + 148, 22px apart, both 22px above the
            // vertical centre.
            codexButton = new CodexButton(inv.getGuiLeft() + 126, inv.height / 2 - 22, b ->
                    net.minecraft.client.Minecraft.getInstance()
                            .setScreen(new PowerCodexScreen()));
            event.addListener(codexButton);
            // The spectrum button sits one slot over.
            spectrumButton = new SpectrumButton(inv.getGuiLeft() + 148, inv.height / 2 - 22,
                    b -> net.minecraft.client.Minecraft.getInstance().setScreen(new SpectrumScreen()));
            event.addListener(spectrumButton);
        }
    }

    @SubscribeEvent
    public void onInventoryRenderPre(net.neoforged.neoforge.client.event.ScreenEvent.Render.Pre event) {
        // Keep the buttons matched to the inventory's left edge, which moves
        // when the recipe book opens or the GUI scale changes.
        if (codexButton != null && event.getScreen() instanceof InventoryScreen inv) {
            // Set again every frame, because getGuiLeft moves when the recipe book toggles and
            // init does not run again.
            codexButton.setPosition(inv.getGuiLeft() + 126, inv.height / 2 - 22);
            // Codex at 126, spectrum one slot (22px) over.
            if (spectrumButton != null)
                spectrumButton.setPosition(inv.getGuiLeft() + 148, inv.height / 2 - 22);
        }
    }

    /** Karma plaque left of the inventory panel: the current total, tinted
     *  by which side of zero it sits on. */
    @SubscribeEvent
    public void onInventoryRender(net.neoforged.neoforge.client.event.ScreenEvent.Render.Post event) {
        if (!(event.getScreen() instanceof InventoryScreen inv)) return;
        net.minecraft.client.gui.GuiGraphics g = event.getGuiGraphics();
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        int karma = ClientKarma.get();
        int w = 100, h = 26;
        int x = inv.getGuiLeft() - w - 6, y = inv.getGuiTop();
        // With the inventory panel too close to the left edge to fit the 100-wide plaque, it is
        // skipped.
        if (x < 2) return; // No room on this screen size.
        int accent = karma > 0 ? 0xFF66DD66 : karma < 0 ? 0xFFDD6666 : 0xFFB0B0B0;
        g.fill(x - 1, y - 1, x + w + 1, y + h + 1, 0xFF2B2B2E);
        g.fill(x, y, x + w, y + h, 0xF01A1A1D);
        g.fill(x, y, x + w, y + 1, 0xFF4A4A4E); // top rim
        g.drawString(mc.font,
                Component.translatable("gui.galriria.karma"),
                x + 6, y + 5, 0xFFE8E8E8, false);
        // Positive values get a "+". Negative values already carry "-", and zero shows as "0".
        String value = (karma > 0 ? "+" : "") + karma;
        g.drawString(mc.font, value, x + 6, y + 15, accent, false);
        // Accent swatch on the right.
        g.fill(x + w - 16, y + 8, x + w - 6, y + 18, accent);
    }

    /** Skips rendering players under action fx 233, and the local player
     *  while invisible with the Reality Stone. */
    @SubscribeEvent
    public void onRenderUnseen(net.neoforged.neoforge.client.event.RenderPlayerEvent.Pre event) {
        if (ClientActionFx.get(event.getEntity().getId(), ActionFx.FL_HAZE) != null) {
            event.setCanceled(true);
            return;
        }
        if (event.getEntity().isInvisible()
                && ClientPowerState.owns(Power.REALITY_STONE)
                && event.getEntity() == Minecraft.getInstance().player)
            event.setCanceled(true);
    }

    /** Hides the skin overlay layers under each worn skinsuit piece. */
    private static void hideCoveredOverlay(net.minecraft.client.model.PlayerModel<?> model,
                                           AbstractClientPlayer player) {
        if (covered(player, EquipmentSlot.HEAD)) model.hat.visible = false;
        if (covered(player, EquipmentSlot.CHEST)) {
            model.jacket.visible = false;
            model.leftSleeve.visible = false;
            model.rightSleeve.visible = false;
        }
        // Leggings or boots alone hide both pants overlays.
        if (covered(player, EquipmentSlot.LEGS) || covered(player, EquipmentSlot.FEET)) {
            model.leftPants.visible = false;
            model.rightPants.visible = false;
        }
    }

    private static boolean covered(AbstractClientPlayer player, EquipmentSlot slot) {
        return player.getItemBySlot(slot).getItem() instanceof SkinSuit;
    }

    @SubscribeEvent
    public void onRenderPlayerPre(net.neoforged.neoforge.client.event.RenderPlayerEvent.Pre event) {
        if (!(event.getEntity() instanceof AbstractClientPlayer p)) return;
        // Firestorm: hidden entirely.
        if (com.galriria.supesmod.client.ClientFirestorm.hidden(p.getId())) {
            event.setCanceled(true);
            return;
        }
        vibrate(event, p);
        // Replacement form fully transformed: hide the body, and the head
        // unless the replacement leaves it uncovered.
        if (!p.isInvisible() && ClientFormStates.anyReplacement(p.getId())
                && ClientTransformAnim.get(p.getId()) >= 0.999f) {
            net.minecraft.client.model.PlayerModel<?> model =
                    (net.minecraft.client.model.PlayerModel<?>) event.getRenderer().getModel();
            boolean covered = ClientFormStates.replacementCoversHead(p.getId());
            model.head.visible = !covered;
            // The hat overlay is shown only when the head is shown and the face is not masked.
            model.hat.visible = !covered && !ClientFormStates.replacementMasksFace(p.getId());
            model.body.visible = false;
            model.jacket.visible = false;
            model.leftArm.visible = false;
            model.rightArm.visible = false;
            model.leftSleeve.visible = false;
            model.rightSleeve.visible = false;
            model.leftLeg.visible = false;
            model.rightLeg.visible = false;
            model.leftPants.visible = false;
            model.rightPants.visible = false;
        }
        hideCoveredOverlay((net.minecraft.client.model.PlayerModel<?>) event.getRenderer().getModel(), p);
        // Action fx 88: everything below the head is hidden.
        if (ClientActionFx.get(p.getId(), ActionFx.ATL_DECREE) != null) {
            net.minecraft.client.model.PlayerModel<?> hide =
                    (net.minecraft.client.model.PlayerModel<?>) event.getRenderer().getModel();
            hide.body.visible = false; hide.jacket.visible = false;
            hide.leftArm.visible = false; hide.rightArm.visible = false;
            hide.leftSleeve.visible = false; hide.rightSleeve.visible = false;
            hide.leftLeg.visible = false; hide.rightLeg.visible = false;
            hide.leftPants.visible = false; hide.rightPants.visible = false;
        }
        // Sand: a.y hides the legs, a.z hides the whole body.
        ClientActionFx.Fx sand = ClientActionFx.get(p.getId(), ActionFx.SAND_STATE);
        if (sand != null) {
            net.minecraft.client.model.PlayerModel<?> hide =
                    (net.minecraft.client.model.PlayerModel<?>) event.getRenderer().getModel();
            // The fx vector components are read as flags, with above 0.5 meaning set.
            if (sand.a().y > 0.5) {
                hide.rightLeg.visible = false; hide.leftLeg.visible = false;
                hide.rightPants.visible = false; hide.leftPants.visible = false;
            }
            if (sand.a().z > 0.5) {
                hide.head.visible = false; hide.hat.visible = false;
                hide.body.visible = false; hide.jacket.visible = false;
                hide.rightArm.visible = false; hide.leftArm.visible = false;
                hide.rightSleeve.visible = false; hide.leftSleeve.visible = false;
                hide.rightLeg.visible = false; hide.leftLeg.visible = false;
                hide.rightPants.visible = false; hide.leftPants.visible = false;
            }
        }
        // Osmosian coat: the skin overlay layers are hidden under it.
        if (com.galriria.supesmod.client.ClientOsmosian.coat(p) != null) {
            net.minecraft.client.model.PlayerModel<?> hide =
                    (net.minecraft.client.model.PlayerModel<?>) event.getRenderer().getModel();
            hide.hat.visible = false; hide.jacket.visible = false;
            hide.leftSleeve.visible = false; hide.rightSleeve.visible = false;
            hide.leftPants.visible = false; hide.rightPants.visible = false;
        }
        // The gauntlet covers the left arm; drop its sleeve overlay.
        if (!com.galriria.supesmod.item.InfinityGauntletItem.worn(p).isEmpty())
            ((net.minecraft.client.model.PlayerModel<?>) event.getRenderer().getModel())
                    .leftSleeve.visible = false;
        // Ghost Rider: the head is hidden while the skull is shown.
        java.util.Optional<ClientFormStates.Form> form = ClientFormStates.get(p.getId());
        if (form.isPresent() && form.get().power()
                == com.galriria.supesmod.power.Power.GHOST_RIDER
                && form.get().active()
                && com.galriria.supesmod.client.ClientGhostRiderAnim
                .skullShown(ClientTransformAnim.get(p.getId()))) {
            net.minecraft.client.model.PlayerModel<?> model =
                    (net.minecraft.client.model.PlayerModel<?>) event.getRenderer().getModel();
            model.head.visible = false;
            model.hat.visible = false;
        }
        // Ceiling crawl: lift about a pivot and flip the body upside down,
        // blending between the flat and hanging poses.
        ClientWallCrawl.Crawl crawl = ClientWallCrawl.of(p.getId());
        // A latch at or below 0.01 counts as no crawl, so a fading latch does not apply a nearly
        // zero transform.
        if (crawl != null && crawl.latch() > 0.01f && ClientWallCrawl.ceiling(crawl.wall())) {
            com.mojang.blaze3d.vertex.PoseStack ps = event.getPoseStack();
            float yaw = p.getYRot();
            float flip = crawl.flip();
            // Pivot height eases from 0.9 toward PERCH_PIVOT_Y as the hang grows.
            double ascentClear = 0.9 + (PERCH_PIVOT_Y - 0.9) * crawl.hang();
            // line runs from 0 to 1 as drop goes from 0 to 1.5. A drop of 0.75 gives 0.5, and
            // anything past 1.5 stays at 1.
            float line = Math.min(1f, crawl.drop() / 1.5f);
            // Worked ends: flip 1 and hang 0 give 0.9 + 0.65 = 1.55. Hang 1 with drop 0 gives 0.75
            // + 0.75 = 1.5. Hang 1 with drop ≥ 1.5 gives 0.75, because line reaches 1 and cancels
            // the perch term.
            double lift = ascentClear + CEILING_LIFT * flip * (1f - crawl.hang())
                    + PERCH_PIVOT_Y * crawl.hang() * (1f - line);
            ps.translate(0, lift, 0);
            // Flat pose: 180° about the facing tilted up; hanging pose: 180°
            // about the horizontal facing. Blend by hang, scale by flip.
            Vec3 facing = Vec3.directionFromRotation(0f, yaw);
            org.joml.Vector3f lie = new org.joml.Vector3f(
                    (float) facing.x, 1f, (float) facing.z).normalize();
            // Flat pose turns 180° about an axis between the facing and straight up. For facing
            // (0,0,1) the axis is (0,1,1) normalised, about (0, 0.707, 0.707).
            org.joml.Quaternionf flat = new org.joml.Quaternionf()
                    .rotateAxis((float) Math.PI, lie);
            org.joml.Quaternionf hung = new org.joml.Quaternionf()
                    .rotateAxis((float) Math.PI,
                            new org.joml.Vector3f((float) facing.x, 0f, (float) facing.z)
                                    .normalize());
            org.joml.Quaternionf want = new org.joml.Quaternionf(flat).slerp(hung, crawl.hang());
            // Slerp from identity by flip, so flip = 0 adds no rotation and flip = 1 applies the
            // full blended pose.
            ps.mulPose(new org.joml.Quaternionf().slerp(want, flip));
            ps.translate(0, -ascentClear, 0);
        } else if (crawl != null && crawl.latch() > 0.01f) {
            // Wall crawl: roll about the wall normal and lean toward the wall.
            com.mojang.blaze3d.vertex.PoseStack ps = event.getPoseStack();
            Vec3i n = crawl.wall().getNormal();
            // Pivot at 0.9.
            ps.translate(0, 0.9, 0);
            // Roll in degrees, scaled by latch so the roll eases in and out with the latch.
            ps.mulPose(new org.joml.Quaternionf().rotateAxis(
                    (float) Math.toRadians(crawl.roll() * crawl.latch()),
                    n.getX(), n.getY(), n.getZ()));
            // Lean up to 16° while not perched.
            float lean = -16f * (1f - crawl.perch()) * crawl.latch();
            // Lean in the wall's vertical plane: yaw to the wall, pitch, yaw back.
            float face = (float) Math.toDegrees(Math.atan2(-n.getX(), n.getZ()));
            // Yaw to the wall, pitch, then yaw back: the lean stays in the plane that holds the
            // wall normal and the vertical, whatever the wall's direction.
            ps.mulPose(Axis.YP.rotationDegrees(-face));
            ps.mulPose(Axis.XP.rotationDegrees(lean));
            ps.mulPose(Axis.YP.rotationDegrees(face));
            ps.translate(0, -0.9, 0);
        }

        // Double-jump flourishes, eased over their progress.
        com.galriria.supesmod.power.DoubleJump flourish =
                ClientDoubleJump.kind(p.getId());
        if (flourish != null) {
            float t = ClientDoubleJump.progress(p.getId(), event.getPartialTick());
            // Smoothstep easing: t = 0.25 gives 0.156, t = 0.5 gives 0.5, t = 0.75 gives 0.844. It
            // keeps 0 and 1 fixed, so a full flourish is still exactly 360°.
            t = t * t * (3 - 2 * t);
            float turn = 360f * t;
            com.mojang.blaze3d.vertex.PoseStack ps = event.getPoseStack();
            if (flourish == com.galriria.supesmod.power.DoubleJump.GAMBIT) {
                // Flip combined with a spin about the vertical.
                ps.translate(0, 0.9, 0);
                // Order matters here. The yaw is undone so pitch and spin act in the body's own
                // frame, then the yaw is put back.
                ps.mulPose(Axis.YP.rotationDegrees(-p.getYRot()));
                ps.mulPose(Axis.XP.rotationDegrees(-turn));
                ps.mulPose(Axis.YP.rotationDegrees(turn));
                ps.mulPose(Axis.YP.rotationDegrees(p.getYRot()));
                ps.translate(0, -0.9, 0);
            }
            if (flourish == com.galriria.supesmod.power.DoubleJump.ARACHNID) {
                // Forward flip.
                ps.translate(0, 0.9, 0);
                ps.mulPose(Axis.YP.rotationDegrees(-p.getYRot()));
                ps.mulPose(Axis.XP.rotationDegrees(turn));
                ps.mulPose(Axis.YP.rotationDegrees(p.getYRot()));
                ps.translate(0, -0.9, 0);
            }
        }

        // Action fx 214: lie flat, then rise back up after 100 ticks.
        ClientActionFx.Fx dead = ClientActionFx.get(p.getId(), ActionFx.BC_DEAD);
        if (dead != null) {
            float t = dead.other() + event.getPartialTick();
            // lie stays 1 for the first 100 ticks, then falls to 0 over 14 ticks. At t = 107 it is
            // 0.5 (0.5 after easing too), and from t = 114 it is 0.
            float lie = t < 100 ? 1f : Math.max(0f, 1f - (t - 100f) / 14f);
            lie = lie * lie * (3 - 2 * lie);
            com.mojang.blaze3d.vertex.PoseStack dps = event.getPoseStack();
            dps.mulPose(Axis.YP.rotationDegrees(-p.getYRot()));
            // Lifts by up to 0.15 while tipped, scaled by lie so the body is back at rest once lie
            // reaches 0.
            dps.translate(0, 0.15 * lie, 0);
            dps.mulPose(Axis.XP.rotationDegrees(-90f * lie));   // fall flat
            dps.mulPose(Axis.YP.rotationDegrees(p.getYRot()));
        }
        // Action fx 191 (other == 1): pitched forward into a dive.
        ClientActionFx.Fx diving = ClientActionFx.get(p.getId(), ActionFx.OFA_UNITED);
        if (diving != null && diving.other() == 1) {
            com.mojang.blaze3d.vertex.PoseStack dps = event.getPoseStack();
            dps.translate(0, 0.9, 0);
            dps.mulPose(Axis.YP.rotationDegrees(-p.getYRot()));
            dps.mulPose(Axis.XP.rotationDegrees(70f)); // headfirst-ish dive
            dps.mulPose(Axis.YP.rotationDegrees(p.getYRot()));
            dps.translate(0, -0.9, 0);
        }
        // Whirling action fx: the body spins about the vertical.
        if (ClientActionFx.get(p.getId(), ActionFx.BW_SPIN) != null
                || ClientActionFx.get(p.getId(), ActionFx.OFA_SPIN) != null
                || ClientActionFx.get(p.getId(), ActionFx.NIN_SPIN) != null
                || ClientActionFx.get(p.getId(), ActionFx.EXP_SPIN) != null
                || ClientActionFx.get(p.getId(), ActionFx.ENG_SPIN) != null) {
            // gameTime is wrapped at 360 before the ×50 so the float stays small and precise. 360
            // ticks × 50° = 18000°, exactly 50 turns, so the wrap lands on the same angle and the
            // spin never jumps. At 20 ticks a second this is 1000° a second.
            float whirl = (p.level().getGameTime() % 360 + event.getPartialTick()) * 50f;
            event.getPoseStack().mulPose(Axis.YP.rotationDegrees(whirl % 360f));
        }
        // Airborne roll.
        float spin = ClientSpiderAir.roll(p.getId(), event.getPartialTick());
        if (spin != 0f) {
            com.mojang.blaze3d.vertex.PoseStack rollStack = event.getPoseStack();
            rollStack.translate(0, 0.9, 0);
            rollStack.mulPose(Axis.YP.rotationDegrees(-p.getYRot()));
            rollStack.mulPose(Axis.XP.rotationDegrees(spin));
            rollStack.mulPose(Axis.YP.rotationDegrees(p.getYRot()));
            rollStack.translate(0, -0.9, 0);
        }

        // Flight posing is applied last, on top of any crawl, flourish or action fx already on the
        // pose stack.
        if (FlightPose.isFlying(p)) {
            float partial = event.getPartialTick();
            com.mojang.blaze3d.vertex.PoseStack ps = event.getPoseStack();
            ps.translate(0, FlightPose.bob(p, partial), 0);
            ps.translate(0, 0.9, 0);
            ps.mulPose(FlightPose.tiltRotation(p, partial));
            ps.translate(0, -0.9, 0);
        }
    }

    /** Client side: flying players get a still walk animation and their
     *  body turned to the head's yaw. */
    @SubscribeEvent
    public void onFlyPose(PlayerTickEvent.Post event) {
        if (!event.getEntity().level().isClientSide) return;
        Player p = event.getEntity();
        if (FlightPose.isFlying(p)) {
            // A factor of 1 snaps the walk speed straight to 0, so the legs stop at once.
            p.walkAnimation.update(0.0F, 1.0F);
            p.yBodyRot = p.getYHeadRot();
        }
    }

    /** Tap cycles (power, suit strip, gadget strip), hold opens the wheel. */
    private void pollSwitchPower() {
        // Clicks on the switch key are drained because tap and hold are worked out from isDown
        // alone. Queued clicks would otherwise pile up.
        while (GalririaKeybinds.switchPower().consumeClick()) { }
        Minecraft mc = Minecraft.getInstance();
        boolean down = GalririaKeybinds.switchPower().isDown();
        boolean many = ClientPowerState.getOwnedCount() > 1;
        if (down) {
            switchHeldTicks++;
            // The wheel opens when there is more than one power or a suit is worn.
            IronSuit worn = (mc.player == null) ? null : IronSuit.worn(mc.player);
            boolean anythingToPick = many || worn != null;
            if (!wheelOpened && switchHeldTicks >= WHEEL_HOLD_TICKS && anythingToPick
                    && mc.screen == null) {
                wheelOpened = true;
                java.util.List<Power> owned = ClientPowerState.wheelPowers();
                int current = ClientPowerState.getPower()
                        .map(owned::indexOf).orElse(-1);
                mc.setScreen(new PowerWheelScreen(owned, current, worn,
                        com.galriria.supesmod.client.ClientSuitStrip.on()));
            }
            return;
        }
        // A release counts as a tap whenever the wheel did not open. That includes a long hold
        // with nothing to pick, which still cycles.
        if (switchHeldTicks > 0 && !wheelOpened) {
            // Short tap: step through gadget strip, suit strip and powers.
            boolean wearing = mc.player != null && IronSuit.worn(mc.player) != null;
            boolean gadgets = GadgetStrip.available(mc.player);
            if (GadgetStrip.on()) {
                GadgetStrip.set(false);
                if (many) {
                    PacketDistributor.sendToServer(mc.player.isShiftKeyDown() ? SwitchPowerC2S.BACK
                            : SwitchPowerC2S.FORWARD);
                }
            } else if (wearing && !ClientSuitStrip.on() && ClientPowerState.hasPower()) {
                ClientSuitStrip.set(true);
            } else if (gadgets && (wearing || ClientPowerState.hasPower())) {
                ClientSuitStrip.set(false);
                GadgetStrip.set(true);
            } else if (wearing && ClientSuitStrip.on()) {
                ClientSuitStrip.set(false);
                if (many) {
                    PacketDistributor.sendToServer(mc.player.isShiftKeyDown() ? SwitchPowerC2S.BACK
                            : SwitchPowerC2S.FORWARD);
                }
            } else if (many) {
                PacketDistributor.sendToServer(mc.player != null && mc.player.isShiftKeyDown()
                        ? SwitchPowerC2S.BACK : SwitchPowerC2S.FORWARD);
            }
        }
        // Reset the hold so the next press starts a fresh tap-vs-hold count.
        switchHeldTicks = 0;
        // Reset on every tick the key is up, so switchHeldTicks counts only the current hold.
        wheelOpened = false;
    }

    /**
     * The strips are exclusive and checked in order: Thor, gadget, suit, One For All dial, then
     * the active power. Each one returns so later strips never see the keys.
     */
    private void pollKeybinds() {
        pollSwitchPower();
        // A Thor weapon in the main hand can swap the strip for Thor's abilities.
        boolean holdsMjolnir = com.galriria.supesmod.item.ThorWeapon.is(
                net.minecraft.client.Minecraft.getInstance().player.getMainHandItem());
        // Holding the hammer clears the client's thrown-hammer state.
        if (holdsMjolnir) com.galriria.supesmod.client.ClientHammer.clear();
        boolean hasThor = ClientPowerState.getPower()
                .filter(p -> p == Power.THOR).isPresent();
        boolean anyPower = ClientPowerState.getPower().isPresent();
        if (com.galriria.supesmod.power.ThorAbilities.active(
                hasThor, holdsMjolnir, anyPower, com.galriria.supesmod.client.ClientThorRecall.anythingAway())) {
            // Thor strip: hammer throw and beams are held, the rest fire on press.
            java.util.List<PowerAbility> thorList =
                    com.galriria.supesmod.power.ThorAbilities.forState(hasThor, holdsMjolnir,
                            com.galriria.supesmod.client.ClientThorRecall.anythingAway());
            for (int slot = 0; slot < GalririaKeybinds.count(); slot++) {
                boolean has = slot < thorList.size();
                boolean down = GalririaKeybinds.get(slot).isDown();
                boolean pressed = down && !wasPressed[slot];
                wasPressed[slot] = down;
                while (GalririaKeybinds.get(slot).consumeClick()) { }
                // Thrown hammer: held state is sent on every change, and the hammer is marked out
                // locally on the down edge only.
                if (has && thorList.get(slot) == PowerAbility.THROW_HAMMER) {
                    if (down != lastHeld[slot]) {
                        lastHeld[slot] = down;
                        if (down) com.galriria.supesmod.client.ClientHammer.setOut(true);
                        PacketDistributor.sendToServer(
                                new ThorHeldC2S(PowerAbility.THROW_HAMMER.ordinal(), down));
                    }
                } else if (has && com.galriria.supesmod.power.BeamType.forAbility(thorList.get(slot)) != null) {
                    if (down != lastHeld[slot]) {
                        lastHeld[slot] = down;
                        PacketDistributor.sendToServer(
                                new com.galriria.supesmod.network.DynamicBeamC2S(
                                        thorList.get(slot).ordinal(), down));
                    }
                } else if (pressed && has) {
                    PacketDistributor.sendToServer(new ThorAbilityC2S(thorList.get(slot).ordinal()));
                }
            }
            return;
        }
        IronSuit suit = com.galriria.supesmod.item.IronSuit.worn(
                net.minecraft.client.Minecraft.getInstance().player);
        com.galriria.supesmod.client.ClientSuitStrip.check(
                net.minecraft.client.Minecraft.getInstance().player);
        if (com.galriria.supesmod.client.GadgetStrip.showing(
                net.minecraft.client.Minecraft.getInstance().player, anyPower, suit)) {
            // Gadget strip: a press activates the gadget in that slot.
            java.util.List<com.galriria.supesmod.power.Legion.Gadget> gadgets =
                    com.galriria.supesmod.client.GadgetStrip.list(
                            net.minecraft.client.Minecraft.getInstance().player);
            for (int slot = 0; slot < GalririaKeybinds.count(); slot++) {
                boolean down = GalririaKeybinds.get(slot).isDown();
                boolean pressed = down && !wasPressed[slot];
                wasPressed[slot] = down;
                while (GalririaKeybinds.get(slot).consumeClick()) { }
                // Gadget presses are ignored while a screen is open, but clicks are still drained.
                if (pressed && slot < gadgets.size()
                        && net.minecraft.client.Minecraft.getInstance().screen == null)
                    com.galriria.supesmod.client.GadgetStrip.press(gadgets.get(slot));
            }
            return;
        }
        // Suit strip: used when a suit is worn and there is no power, or the
        // suit strip is switched on.
        if (suit != null && (!anyPower
                || com.galriria.supesmod.client.ClientSuitStrip.on())) {
            // While the Mark 5 is folding, the suit binds nothing.
            java.util.List<PowerAbility> suitList =
                    com.galriria.supesmod.item.MarkFiveCaseItem.folding(
                            net.minecraft.client.Minecraft.getInstance().player)
                    ? java.util.List.of()
                    : com.galriria.supesmod.power.IronSuitAbilities.forPlayer(
                            net.minecraft.client.Minecraft.getInstance().player);
            for (int slot = 0; slot < GalririaKeybinds.count(); slot++) {
                boolean has = slot < suitList.size();
                boolean down = GalririaKeybinds.get(slot).isDown();
                boolean pressed = down && !wasPressed[slot];
                wasPressed[slot] = down;
                while (GalririaKeybinds.get(slot).consumeClick()) { }
                if (has) {
                    PowerAbility ability = suitList.get(slot);
                    // Shift + a dialled ability on a dialled suit requests its
                    // dial instead of firing, releasing any held state first.
                    boolean dialling = pressed
                            && net.minecraft.client.Minecraft.getInstance().player.isShiftKeyDown()
                            && com.galriria.supesmod.power.SuitDial.forAbility(ability) != null
                            && suit != null
                            && suit.dialled();
                    if (dialling) {
                        // The held state is released first, so a held ability is not left on when
                        // the key turns into a dial request.
                        if (lastHeld[slot]) {
                            lastHeld[slot] = false;
                            PacketDistributor.sendToServer(
                                    new SuitHeldC2S(ability.ordinal(), false));
                        }
                        PacketDistributor.sendToServer(
                                new RequestSuitDialC2S(ability.ordinal(), slot));
                    } else if (ability.type() == PowerAbility.Type.HELD) {
                        boolean want = down
                                && net.minecraft.client.Minecraft.getInstance().screen == null;
                        if (want != lastHeld[slot]) {
                            lastHeld[slot] = want;
                            PacketDistributor.sendToServer(
                                    new SuitHeldC2S(ability.ordinal(), want));
                        }
                    } else if (pressed) {
                        PacketDistributor.sendToServer(new SuitAbilityC2S(ability.ordinal()));
                    }
                }
            }
            return;
        }
        // One For All dial: a crouch tap fires its slot; while dialing or
        // pending, the ability keys are drained instead of used.
        ClientOfaDial.update();
        int crouchTap = ClientOfaDial.takeTap();
        if (crouchTap >= 0) {
            PacketDistributor.sendToServer(new UseAbilityC2S(crouchTap));
        }
        // While dialing or pending, wasPressed follows isDown. A key held through the dial is then
        // not read as a fresh press once the dial ends.
        if (ClientOfaDial.dialingSlot() >= 0 || ClientOfaDial.pending()) {
            for (int i = 0; i < GalririaKeybinds.count(); i++) {
                while (GalririaKeybinds.get(i).consumeClick()) { }
                wasPressed[i] = GalririaKeybinds.get(i).isDown();
            }
            return;
        }
        Optional<Power> power = ClientPowerState.getPower();
        // A dormant Ghost Rider has no abilities bound.
        boolean dormantGhostRider = power.filter(p ->
                p == Power.GHOST_RIDER).isPresent()
                && !ClientGhostRider.isActive();
        // With no power, or a dormant Ghost Rider, only clicks are drained. wasPressed and
        // lastHeld are left as they were.
        if (power.isEmpty() || dormantGhostRider) {
            // Drain pending presses so they can't replay later.
            for (int i = 0; i < GalririaKeybinds.count(); i++) {
                while (GalririaKeybinds.get(i).consumeClick()) { }
            }
            return;
        }

        // Sentry: strip depends on the Void state; beams and blasts are held,
        // the rest fire on press.
        if (power.get() == Power.SENTRY) {
            java.util.List<PowerAbility> list = com.galriria.supesmod.power.SentryAbilities.forState(ClientSentry.isVoidActive());
            for (int slot = 0; slot < GalririaKeybinds.count(); slot++) {
                boolean has = slot < list.size();
                boolean down = GalririaKeybinds.get(slot).isDown();
                boolean pressed = down && !wasPressed[slot];
                wasPressed[slot] = down;
                while (GalririaKeybinds.get(slot).consumeClick()) { }
                if (has && com.galriria.supesmod.power.BeamType.forAbility(list.get(slot)) != null) {
                    if (down != lastHeld[slot]) {
                        lastHeld[slot] = down;
                        PacketDistributor.sendToServer(
                                new com.galriria.supesmod.network.DynamicBeamC2S(
                                        list.get(slot).ordinal(), down));
                    }
                } else if (has && com.galriria.supesmod.power.BlastType.forAbility(list.get(slot)) != null) {
                    if (down != lastHeld[slot]) {
                        lastHeld[slot] = down;
                        PacketDistributor.sendToServer(
                                new com.galriria.supesmod.network.BlastChargeC2S(
                                        list.get(slot).ordinal(), down));
                        if (down) ClientBlastCharge.start(
                                com.galriria.supesmod.power.BlastType.forAbility(list.get(slot)));
                        else ClientBlastCharge.stop();
                    }
                } else if (pressed && has) {
                    PacketDistributor.sendToServer(
                            new com.galriria.supesmod.network.SentryAbilityC2S(list.get(slot).ordinal()));
                }
            }
            return;
        }
        List<PowerAbility> abilities = ClientPowerState.abilities();
        // Leap (or Symbol Mobility) charges on hold, whatever slot holds it.
        int leapSlot = abilities.indexOf(PowerAbility.LEAP);
        if (leapSlot < 0) leapSlot = abilities.indexOf(PowerAbility.SYMBOL_MOBILITY);
        for (int slot = 0; slot < GalririaKeybinds.count(); slot++) {
            boolean hasAbility = slot < abilities.size();
            PowerAbility ability = hasAbility ? abilities.get(slot) : null;
            // Web Zip is checked before the leap slot and blast charge, so its slot always uses
            // the zip and sling handling.
            if (ability == PowerAbility.WEB_ZIP) {
                handleWebZip(slot, hasAbility);
                continue;
            }
            if (slot == leapSlot) {
                handleLeapCharge(slot);
                continue;
            }
            // Blast abilities charge while held and fire on release.
            if (ability != null
                    && com.galriria.supesmod.power.BlastType.forAbility(ability) != null) {
                boolean down = GalririaKeybinds.get(slot).isDown();
                if (down != lastHeld[slot]) {
                    lastHeld[slot] = down;
                    PacketDistributor.sendToServer(
                            new com.galriria.supesmod.network.BlastChargeC2S(ability.ordinal(), down));
                    if (down) ClientBlastCharge.start(
                            com.galriria.supesmod.power.BlastType.forAbility(ability));
                    else ClientBlastCharge.stop();
                }
                while (GalririaKeybinds.get(slot).consumeClick()) { }
                continue;
            }
            // Other held abilities send their held state on every change.
            if (ability != null && ability.isHeld()) {
                boolean down = GalririaKeybinds.get(slot).isDown();
                if (down != lastHeld[slot]) {
                    lastHeld[slot] = down;
                    // This sends the slot index. The suit and Thor packets send the ability
                    // ordinal.
                    PacketDistributor.sendToServer(new SetHeldC2S(slot, down));
                }
                while (GalririaKeybinds.get(slot).consumeClick()) { }
            } else {
                // A press sends UseAbility; queued clicks are drained so they
                // can't replay as phantom presses.
                boolean down = GalririaKeybinds.get(slot).isDown();
                // Only the down edge counts, so holding a press-type key fires once.
                boolean pressed = down && !wasPressed[slot];
                wasPressed[slot] = down;
                while (GalririaKeybinds.get(slot).consumeClick()) { }
                if (pressed && hasAbility) {
                    // Lantern Construct opens its picker screen instead.
                    if (ability == PowerAbility.LANTERN_CONSTRUCT)
                        net.minecraft.client.Minecraft.getInstance()
                                .setScreen(new LanternConstructScreen());
                    else
                        PacketDistributor.sendToServer(new UseAbilityC2S(slot));
                }
            }
        }
    }

    /** Advances the transformation animations of every tracked form. */
    private void tickTransformAnims() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        for (int id : ClientFormStates.trackedIds()) {
            java.util.Optional<com.galriria.supesmod.client.ClientFormStates.Form> form = ClientFormStates.get(id);
            if (form.isEmpty()) continue;
            Power power = form.get().power();
            boolean active = form.get().active();
            // The progress is taken before the tick, so Ghost Rider's step sees both ends of this
            // tick's change.
            float before = ClientTransformAnim.get(id);
            ClientTransformAnim.tick(id, active, ClientTransformAnim.duration(power));
            if (power == Power.GHOST_RIDER) {
                com.galriria.supesmod.client.ClientGhostRiderAnim.tick(
                        id, before, ClientTransformAnim.get(id));
            }
            if (power == Power.LANTERN)
                ClientTransformAnim.tickRing(id, active, form.get().variant());
            if (power == Power.SYMBIOTE)
                com.galriria.supesmod.client.ClientSuitRetract.tick(id, active);
            // Human Torch: flames climb the body while the transformation runs.
            if (power == Power.HUMAN_TORCH && active) {
                float p = ClientTransformAnim.get(id);
                if (p < 1f && mc.level.getEntity(id) instanceof net.minecraft.world.entity.Entity e) {
                    // The flame front rises with progress. With a 1.8 height and p = 0.5 it sits
                    // at 0.9, and particles spawn between the feet and the front.
                    double front = e.getBbHeight() * p;
                    for (int k = 0; k < 3; k++) {
                        // Offsets fall in [-width/2, width/2), so flames stay within the hitbox
                        // footprint.
                        double ox = (mc.level.random.nextDouble() - 0.5) * e.getBbWidth();
                        double oz = (mc.level.random.nextDouble() - 0.5) * e.getBbWidth();
                        mc.level.addParticle(net.minecraft.core.particles.ParticleTypes.FLAME,
                                e.getX() + ox, e.getY() + front * mc.level.random.nextDouble(), e.getZ() + oz,
                                0, 0.02, 0);
                    }
                }
            }
        }
    }

    /** Speed ramp for suit number 40 — held 1.0 otherwise. */
    private static double suitRamp = 1.0;
    /** Last-sent drill push intent, to send only on change. */
    private boolean drillPushing;
    /** Last-sent lantern use state, to send only on change. */
    private boolean lanternUseDown;
    /** Last-sent symbiote bulwark state, to send only on change. */
    private boolean bulwarkDown;
    /** Whether a sling is currently being held. */
    private boolean slinging;
    /** Last-seen jump key, for the mid-air point-launch rising edge. */
    private boolean jumpWasDown;

    /** Custom flight for non-creative fliers: thrust along the camera, capped
     *  speed (2.0, or 3.5 boosted), scaled by suits, attributes and dimension.
     *  Runs PRE so the movement step sees the new velocity. */
    @SubscribeEvent
    public void onLocalPlayerFly(PlayerTickEvent.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        // Only the local player's own tick. Other players' PRE ticks are ignored.
        if (event.getEntity() != mc.player) return;
        com.galriria.supesmod.client.ClientWallCrawl.tickLocal(mc);
        com.galriria.supesmod.client.ClientAirMoves.tick(mc);
        LocalPlayer p = mc.player;
        Abilities ab = p.getAbilities();

        // Creative and spectator flight stay vanilla. Only survival-style fliers get the custom
        // thrust.
        boolean custom = ab.mayfly && ab.flying
                && !p.isCreative() && !p.isSpectator();
        if (!custom) {
            ClientFlightBoost.tick(p, false, false);
            // Restore the vanilla flying speed we may have zeroed.
            if (ab.getFlyingSpeed() == 0f) ab.setFlyingSpeed(0.05f);
            return;
        }
        // Zeroing the vanilla flying speed keeps vanilla flight input from adding to the velocity
        // set here.
        ab.setFlyingSpeed(0f);

        // Camera-frame thrust: forward/strafe follow the look, jump/sneak
        // push on the world Y.
        Vec3 look = p.getViewVector(1f);
        // Horizontal perpendicular to the look. Looking straight up or down gives a zero vector,
        // so normalising is skipped and strafe adds nothing.
        Vec3 right = new Vec3(-look.z, 0, look.x);
        double rl = right.length();
        if (rl > 0.0001) right = right.scale(1.0 / rl);
        Vec3 thrust = Vec3.ZERO;
        if (p.input.forwardImpulse != 0f) thrust = thrust.add(look.scale(p.input.forwardImpulse));
        // A positive leftImpulse means left, so it is applied against the right vector.
        if (p.input.leftImpulse != 0f) thrust = thrust.add(right.scale(-p.input.leftImpulse));
        if (p.input.jumping) thrust = thrust.add(0, 1, 0);
        if (p.input.shiftKeyDown) thrust = thrust.add(0, -1, 0);

        // A set space course overrides the input thrust.
        Vec3 course = SpaceRenderer.course(p);
        if (course != null) thrust = course;

        boolean boost = course != null || mc.options.keySprint.isDown();
        double accel = boost ? 0.55 : 0.32;
        double maxSpeed = boost ? 3.5 : 2.0;
        boolean ahead = boost && (p.input.forwardImpulse > 0.1f || course != null);
        // A set course forces sprinting, which also makes boost true on the next check.
        if (course != null && !p.isSprinting()) p.setSprinting(true);
        if (ClientFlightBoost.tick(p, true, ahead)) {
            accel *= 1.7;
            // The flight boost lifts the sprint cap from 3.5 to 6.65 and the plain cap from 2.0 to
            // 3.8.
            maxSpeed *= 1.9;
        }
        // Suits from number 6 up scale flight by their own factor.
        com.galriria.supesmod.item.IronSuit flown =
                com.galriria.supesmod.item.IronSuit.worn(p);
        if (flown != null && flown.number() >= 6) {
            double factor = flown.flightFactor(p.getY(), boost);
            // Suit 40 ramps up while flying ahead and bleeds off otherwise.
            if (flown.number() == 40) {
                // Suit 40 ramp: +0.012 per tick ahead, so 1.0 reaches the 2.6 cap in about 134
                // ticks. Otherwise it drops 0.06 per tick, so it falls from 2.6 back to 1.0 in
                // about 27 ticks.
                suitRamp = ahead
                        ? Math.min(2.6, suitRamp + 0.012)
                        : Math.max(1.0, suitRamp - 0.06);
                factor *= suitRamp;
            }
            if (com.galriria.supesmod.client.ClientActionFx.has(p.getId(), ActionFx.SUIT_PARTS))
                factor *= 0.6;
            accel *= factor;
            maxSpeed *= factor;
            // Instant flight: the input is the velocity, no inertia.
            if (flown.instantFlight()) {
                // The velocity becomes the input direction at maxSpeed. No input means a dead
                // stop, and this skips the attribute, space and Kree scaling below.
                p.setDeltaMovement(thrust.lengthSqr() > 0.0001
                        ? thrust.normalize().scale(maxSpeed) : Vec3.ZERO);
                p.fallDistance = 0f;
                return;
            }
        } else suitRamp = 1.0;
        // The age-bonus movement speed modifier also speeds up flight.
        AttributeInstance stride = p.getAttribute(Attributes.MOVEMENT_SPEED);
        AttributeModifier aged = stride == null ? null
                : stride.getModifier(ResourceLocation.fromNamespaceAndPath("galriria", "age_bonus/movement_speed"));
        if (aged != null) {
            // A modifier amount of 0.2 gives a factor of 1.25. A negative amount slows flight
            // down.
            double factor = 1.0 + aged.amount() * 1.25;
            accel *= factor;
            maxSpeed *= factor;
        }
        // Space dimension: faster, capped at 9.5.
        if (p.level().dimension().equals(
                com.galriria.supesmod.power.SpaceTravel.SPACE)) {
            accel *= 2.6;
            // Examples: plain flight 2.0 × 2.6 = 5.2, and sprint 3.5 × 2.6 = 9.1. With the flight
            // boost it would be 3.5 × 1.9 × 2.6 ≈ 17.3, capped to 9.5.
            maxSpeed = Math.min(9.5, maxSpeed * 2.6);
        }
        // Kree hybrid: velocity follows the input directly, 1.25x with the
        // aura; action fx 57 leaves the velocity alone.
        if (ClientPowerState.getPower()
                .filter(x -> x == Power.KREE_HYBRID).isPresent()) {
            com.galriria.supesmod.client.ClientActionFx.Fx aura =
                    com.galriria.supesmod.client.ClientActionFx.get(p.getId(), ActionFx.K_AURA);
            if (aura != null && aura.other() == 1) maxSpeed *= 1.25;
            // Returns before setting velocity, so whatever motion the player already has carries
            // on.
            if (com.galriria.supesmod.client.ClientActionFx.has(p.getId(), ActionFx.K_MISSILE)) {
                p.fallDistance = 0f;
                return;
            }
            p.setDeltaMovement(thrust.lengthSqr() > 0.0001
                    ? thrust.normalize().scale(maxSpeed) : Vec3.ZERO);
            p.fallDistance = 0f;
            return;
        }
        Vec3 vel = p.getDeltaMovement();
        if (thrust.lengthSqr() > 0.0001) {
            vel = vel.add(thrust.normalize().scale(accel));
            // Extra shove from the flight boost.
            double shove = com.galriria.supesmod.client.ClientFlightBoost.shove();
            if (shove > 0.0) vel = vel.add(thrust.normalize().scale(shove));
        }
        double sp = vel.length();
        // Caps speed rather than acceleration. Velocity already above maxSpeed, for example after
        // leaving space, is scaled straight down to the cap.
        if (sp > maxSpeed) vel = vel.scale(maxSpeed / sp);
        p.setDeltaMovement(vel);
        // Flight is not a fall.
        p.fallDistance = 0f;
    }

    /** Leap: holding charges it, release sends the charge fraction; a tap
     *  with no charge in progress sends a zero charge. */
    private void handleLeapCharge(int slot) {
        KeyMapping key = GalririaKeybinds.get(slot);
        boolean down = key.isDown();
        boolean tapped = false;
        while (key.consumeClick()) tapped = true;
        if (down) {
            leapCharging = true;
            leapChargeTicks++;
            // 20 held ticks show 0.5. The counter keeps rising past 40, but the shown and sent
            // fraction clamps at 1.
            ClientLeapState.set(true, Math.min(1f, leapChargeTicks / (float) LEAP_MAX_CHARGE_TICKS));
        } else if (leapCharging) {
            // Sent on the first tick the key is seen up after a hold. A one-tick hold sends 1/40 =
            // 0.025.
            float fraction = Math.min(1f, leapChargeTicks / (float) LEAP_MAX_CHARGE_TICKS);
            PacketDistributor.sendToServer(new LeapChargeC2S(fraction));
            leapCharging = false;
            leapChargeTicks = 0;
            ClientLeapState.set(false, 0f);
        } else if (tapped) {
            PacketDistributor.sendToServer(new LeapChargeC2S(0f));
        }
    }

    /** While the lantern drill is out: drop dismisses it, and forward input
     *  is sent as push intent on change. */
    @SubscribeEvent
    public void onPreClientTick(net.neoforged.neoforge.client.event.ClientTickEvent.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        boolean out = com.galriria.supesmod.client.ClientLanternDrill.out(mc.player.getId());
        if (out && mc.screen == null) {
            boolean dropped = false;
            while (mc.options.keyDrop.consumeClick()) dropped = true;
            if (dropped)
                net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                        new com.galriria.supesmod.network.DismissDrillC2S());
        }
        // Forward is a move key, so poll the live input.
        boolean pushing = out && mc.screen == null && mc.player.input != null
                && mc.player.input.hasForwardImpulse();
        // drillPushing starts false, so nothing is sent until the first push. Closing the drill or
        // opening a screen sends false.
        if (pushing != drillPushing) {
            drillPushing = pushing;
            net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                    new com.galriria.supesmod.network.DrillPushC2S(pushing));
        }
    }

    /** Lantern with empty hands: the use key's state is sent on every change. */
    private void pollLanternUse(Minecraft mc) {
        LocalPlayer player = mc.player;
        if (player == null) return;
        boolean eligible = ClientPowerState.getPower()
                .filter(p -> p == Power.LANTERN).isPresent()
                && player.getMainHandItem().isEmpty()
                && player.getOffhandItem().isEmpty()
                && !com.galriria.supesmod.client.ClientLanternDrill.out(player.getId())
                // A held construct owns the use key while gripped.
                && !com.galriria.supesmod.client.ClientHeldConstruct.holding(player.getId());
        boolean down = eligible && mc.options.keyUse.isDown();
        // A packet goes only on a change, so a held key sends one true and one false.
        if (down == lanternUseDown) return;
        lanternUseDown = down;
        PacketDistributor.sendToServer(new LanternUseC2S(down));
    }

    /** Symbiote: the use key's held state drives the bulwark, sent on change. */
    private void pollBulwark(Minecraft mc) {
        LocalPlayer player = mc.player;
        if (player == null) return;
        boolean down = ClientPowerState.getPower()
                .filter(p -> p == Power.SYMBIOTE).isPresent()
                && mc.options.keyUse.isDown();
        // A change of power while the key is held sends false, so the bulwark is not left on.
        if (down == bulwarkDown) return;
        bulwarkDown = down;
        PacketDistributor.sendToServer(new BulwarkC2S(down));
    }

    /** Web Zip: a press zips, a sneaking press starts a sling that ends on
     *  release. Either lets go of a wall first. */
    private void handleWebZip(int slot, boolean hasAbility) {
        Minecraft mc = Minecraft.getInstance();
        boolean down = GalririaKeybinds.get(slot).isDown();
        boolean pressed = down && !wasPressed[slot];
        wasPressed[slot] = down;
        while (GalririaKeybinds.get(slot).consumeClick()) { }
        if (!hasAbility || mc.player == null) return;

        // While slinging, every other zip input is ignored until the key is seen up, and that
        // release ends the sling.
        if (slinging) {
            if (!down) {
                slinging = false;
                PacketDistributor.sendToServer(new SlingC2S(false));
            }
            return; // exclusive with the quick-tap below
        }
        if (!pressed) return; // act on the DOWN edge only, never the release
        // Lets go of the wall before the zip or sling is sent, so the crawl does not grab straight
        // back during the launch.
        if (ClientWallCrawl.latched()) ClientWallCrawl.letGoFor(WALL_RELEASE);
        if (mc.player.isShiftKeyDown()) {
            slinging = true;
            PacketDistributor.sendToServer(new SlingC2S(true));
        } else {
            PacketDistributor.sendToServer(new UseAbilityC2S(slot));
        }
    }

    /** Wall crawl: adds the crawl's roll to the local camera. */
    @SubscribeEvent
    public void onCameraAngles(net.neoforged.neoforge.client.event.ViewportEvent.ComputeCameraAngles event) {
        // The roll is added to whatever roll the camera already has.
        float roll = ClientWallCrawl.cameraRoll((float) event.getPartialTick());
        if (roll != 0f) event.setRoll(event.getRoll() + roll);
    }

    /** Drops per-player client effects on logout so they don't carry into
     *  the next session. */
    @SubscribeEvent
    public void onLeaveWorld(ClientPlayerNetworkEvent.LoggingOut event) {
        com.galriria.supesmod.client.ClientSling.clear();
        com.galriria.supesmod.client.ClientLanternDrill.clear();
        com.galriria.supesmod.client.ClientLanternBubble.clear();
        com.galriria.supesmod.client.ClientWallCrawl.clear();
        com.galriria.supesmod.client.ClientThunderClap.clear();
        com.galriria.supesmod.client.ClientFlightBoost.clear();
        com.galriria.supesmod.client.ClientFlightBurst.clear();
        com.galriria.supesmod.client.MarkFiveAssembly.clear();
        com.galriria.supesmod.client.ClientAirMoves.clear();
        com.galriria.supesmod.client.ClientDoubleJump.clear();
        com.galriria.supesmod.client.ClientSpiderAir.clear();
        com.galriria.supesmod.client.ClientWebZip.clear();
        com.galriria.supesmod.client.ClientClaws.clear();
        com.galriria.supesmod.client.ClientBeams.clear();
        com.galriria.supesmod.client.ClientFormStates.clear();
        com.galriria.supesmod.client.ClientTransformAnim.clear();
        com.galriria.supesmod.client.ClientActionFx.clear();
        com.galriria.supesmod.client.ClientChamberFade.clear();
        com.galriria.supesmod.client.ClientChestCharge.clear();
        com.galriria.supesmod.client.ClientClawAnim.clear();
        com.galriria.supesmod.client.ClientCrash.clear();
        com.galriria.supesmod.client.ClientFaceplate.clear();
        com.galriria.supesmod.client.ClientFirestorm.clear();
        com.galriria.supesmod.client.ClientFlightStates.clear();
        com.galriria.supesmod.client.ClientHeldConstruct.clear();
        com.galriria.supesmod.client.ClientKinetic.clear();
        com.galriria.supesmod.client.ClientMatrix.clear();
        com.galriria.supesmod.client.ClientMeteor.clear();
        com.galriria.supesmod.client.ClientMindScan.clear();
        com.galriria.supesmod.client.ClientOsmosian.clear();
        com.galriria.supesmod.client.ClientPlaced.clear();
        com.galriria.supesmod.client.ClientRage.clear();
        com.galriria.supesmod.client.ClientRingShot.clear();
        com.galriria.supesmod.client.ClientSpeed.clear();
        com.galriria.supesmod.client.ClientSuitDials.clear();
        com.galriria.supesmod.client.ClientSuitFrost.clear();
        com.galriria.supesmod.client.ClientSuitFx.clear();
        com.galriria.supesmod.client.ClientSuitRetract.clear();
        com.galriria.supesmod.client.ClientSuitUp.clear();
        com.galriria.supesmod.client.ClientTendrils.clear();
        com.galriria.supesmod.client.ClientTimeStone.clear();
        com.galriria.supesmod.client.ClientVibration.clear();
        com.galriria.supesmod.client.ClientWhips.clear();
        com.galriria.supesmod.client.FireTrailRenderer.clear();
        com.galriria.supesmod.client.FlightPose.clear();
        com.galriria.supesmod.client.SpeedTrailRenderer.clear();
        com.galriria.supesmod.client.SuitFlightJets.clear();
        com.galriria.supesmod.client.fx.RingTrailRenderer.clear();
        com.galriria.supesmod.client.ClientHammer.reset();
    }

    /** An entity leaving the client's world takes its flight smoothing and jet aim with it. */
    @SubscribeEvent
    public void onEntityLeave(net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent event) {
        if (!event.getLevel().isClientSide) return;
        com.galriria.supesmod.client.FlightPose.forget(event.getEntity().getId());
        com.galriria.supesmod.client.SuitFlightJets.forget(event.getEntity().getId());
    }

    /** Mid-air point launch: a fresh jump press while a point launch is
     *  available (and Web Zip is owned) spends it and asks the server to
     *  launch. */
    private void pollPointLaunch(Minecraft mc) {
        LocalPlayer p = mc.player;
        // Cleared while there is no player, so a jump held through a reconnect is not taken as a
        // fresh press.
        if (p == null) { jumpWasDown = false; return; }
        boolean down = mc.options.keyJump.isDown();
        boolean pressed = down && !jumpWasDown;
        jumpWasDown = down;
        if (!pressed || !com.galriria.supesmod.client.ClientSpiderAir.canPointLaunch()) return;
        // Point launch needs Web Zip among the abilities. Without it the launch is not spent and
        // nothing is sent.
        int zip = ClientPowerState.abilities().indexOf(PowerAbility.WEB_ZIP);
        if (zip < 0) return;
        // The launch is spent locally before the packet goes out, so a second press before the
        // server answers cannot launch again.
        com.galriria.supesmod.client.ClientSpiderAir.spendPointLaunch();
        if (com.galriria.supesmod.client.ClientWallCrawl.latched())
            com.galriria.supesmod.client.ClientWallCrawl.letGoFor(WALL_RELEASE);
        // The server aims and launches.
        PacketDistributor.sendToServer(new PointLaunchC2S());
    }

    /** Sneak + right-click on nothing with an empty main hand opens the
     *  sockets menu. */
    @SubscribeEvent
    public void onOpenSockets(net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.RightClickEmpty event) {
        // RightClickEmpty fires for each hand. Only the main hand is used, so one click sends one
        // packet.
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        if (!event.getEntity().isShiftKeyDown()) return;
        // An empty main hand is required. The offhand is not checked.
        if (!event.getItemStack().isEmpty()) return;
        PacketDistributor.sendToServer(new OpenSocketsC2S());
    }
}
