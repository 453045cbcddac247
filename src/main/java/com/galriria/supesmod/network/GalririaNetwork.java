/*
 * Declares every custom network payload the mod exchanges, and offers static helpers that build
 * and send the server-to-client ones. register puts each payload type into one versioned
 * registrar, with its stream codec and a lambda that forwards to the payload's own static handle,
 * split into client-to-server and server-to-client directions. The other methods take a
 * ServerPlayer or a server level. Each wraps a value or state in the matching S2C payload and
 * picks an audience: the player alone, the players tracking them (with or without the player), or
 * every player within a distance of a point. Many payloads carry player.getId() so the receiving
 * client knows which entity the state belongs to. The class keeps no fields, so the helpers share
 * no state.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.power.IronMan;
import com.galriria.supesmod.power.SuitDial;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.jetbrains.annotations.Nullable;

/** Registers and sends our payloads. */
public final class GalririaNetwork {

    /**
     * The private constructor blocks instantiation, since everything here is static.
     */
    private GalririaNetwork() {}

    /**
     * Call this from the RegisterPayloadHandlersEvent listener. Every payload the helpers below
     * send must be registered here first, because a type missing from the registrar cannot be
     * encoded or sent. When adding a payload, register it here with the direction it actually
     * travels; registering it only on the wrong side leaves it without a handler.
     */
    public static void register(RegisterPayloadHandlersEvent event) {
        // Every payload below sits under the "galriria" namespace at version "1", and none is marked
        // optional. Client and server must therefore register the same set under the same version
        // string, or the connection fails negotiation. Bump the version whenever a payload is
        // added or removed, or its codec changes shape.
        PayloadRegistrar r = event.registrar("galriria").versioned("1");
        // playToServer entries describe packets the client sends and the server decodes with
        // STREAM_CODEC and handles. Each lambda only forwards the payload and its context to the
        // payload class's static handle, so the real logic lives there.
        r.playToServer(UseAbilityC2S.TYPE, UseAbilityC2S.STREAM_CODEC,
                (p, ctx) -> UseAbilityC2S.handle(p, ctx));
        r.playToServer(AirMoveC2S.TYPE, AirMoveC2S.STREAM_CODEC,
                (p, ctx) -> AirMoveC2S.handle(p, ctx));
        r.playToServer(FlightBoostC2S.TYPE, FlightBoostC2S.STREAM_CODEC,
                (p, ctx) -> FlightBoostC2S.handle(p, ctx));
        r.playToServer(SetHeldC2S.TYPE, SetHeldC2S.STREAM_CODEC,
                (p, ctx) -> SetHeldC2S.handle(p, ctx));
        r.playToServer(SuitAbilityC2S.TYPE, SuitAbilityC2S.STREAM_CODEC,
                (p, ctx) -> SuitAbilityC2S.handle(p, ctx));
        // The server opens this dial menu through openSuitDial and pushes dial values through
        // syncSuitDials, both further down in this class.
        r.playToServer(RequestSuitDialC2S.TYPE, RequestSuitDialC2S.STREAM_CODEC,
                (p, ctx) -> RequestSuitDialC2S.handle(p, ctx));
        r.playToServer(SetSuitDialC2S.TYPE, SetSuitDialC2S.STREAM_CODEC,
                (p, ctx) -> SetSuitDialC2S.handle(p, ctx));
        // playToClient entries are the reverse direction: the server encodes them, and the client
        // decodes them and runs the static handle. Every S2C type sent by a helper below must
        // appear in one of these calls.
        r.playToClient(OpenSuitDialS2C.TYPE, OpenSuitDialS2C.STREAM_CODEC,
                (p, ctx) -> OpenSuitDialS2C.handle(p, ctx));
        r.playToClient(SuitFireS2C.TYPE, SuitFireS2C.STREAM_CODEC,
                (p, ctx) -> SuitFireS2C.handle(p, ctx));
        r.playToClient(CrashEventS2C.TYPE, CrashEventS2C.STREAM_CODEC,
                (p, ctx) -> CrashEventS2C.handle(p, ctx));
        r.playToClient(ScreenShakeS2C.TYPE, ScreenShakeS2C.STREAM_CODEC,
                (p, ctx) -> ScreenShakeS2C.handle(p, ctx));
        r.playToClient(SyncSuitDialsS2C.TYPE, SyncSuitDialsS2C.STREAM_CODEC,
                (p, ctx) -> SyncSuitDialsS2C.handle(p, ctx));
        r.playToServer(ToggleFaceplateC2S.TYPE, ToggleFaceplateC2S.STREAM_CODEC,
                (p, ctx) -> ToggleFaceplateC2S.handle(p, ctx));
        r.playToServer(StruggleC2S.TYPE, StruggleC2S.STREAM_CODEC,
                (p, ctx) -> StruggleC2S.handle(p, ctx));
        r.playToServer(StowSuitC2S.TYPE, StowSuitC2S.STREAM_CODEC,
                (p, ctx) -> StowSuitC2S.handle(p, ctx));
        r.playToClient(ChamberFadeS2C.TYPE, ChamberFadeS2C.STREAM_CODEC,
                (p, ctx) -> ChamberFadeS2C.handle(p, ctx));
        r.playToClient(SuitUpS2C.TYPE, SuitUpS2C.STREAM_CODEC,
                (p, ctx) -> SuitUpS2C.handle(p, ctx));
        r.playToClient(SyncFaceplateS2C.TYPE, SyncFaceplateS2C.STREAM_CODEC,
                (p, ctx) -> SyncFaceplateS2C.handle(p, ctx));
        r.playToClient(SyncSuitFrostS2C.TYPE, SyncSuitFrostS2C.STREAM_CODEC,
                (p, ctx) -> SyncSuitFrostS2C.handle(p, ctx));
        r.playToServer(SuitHeldC2S.TYPE, SuitHeldC2S.STREAM_CODEC,
                (p, ctx) -> SuitHeldC2S.handle(p, ctx));
        r.playToServer(TitanInputC2S.TYPE, TitanInputC2S.STREAM_CODEC,
                (p, ctx) -> TitanInputC2S.handle(p, ctx));
        r.playToServer(ThorHeldC2S.TYPE, ThorHeldC2S.STREAM_CODEC,
                (p, ctx) -> ThorHeldC2S.handle(p, ctx));
        r.playToServer(HammerReachC2S.TYPE, HammerReachC2S.STREAM_CODEC,
                (p, ctx) -> HammerReachC2S.handle(p, ctx));
        r.playToServer(HammerRecallC2S.TYPE, HammerRecallC2S.STREAM_CODEC,
                (p, ctx) -> HammerRecallC2S.handle(p, ctx));
        r.playToServer(WolverineClimbC2S.TYPE, WolverineClimbC2S.STREAM_CODEC,
                (p, ctx) -> WolverineClimbC2S.handle(p, ctx));
        r.playToServer(TkThrowC2S.TYPE, TkThrowC2S.STREAM_CODEC,
                (p, ctx) -> TkThrowC2S.handle(p, ctx));
        r.playToServer(PossessInputC2S.TYPE, PossessInputC2S.STREAM_CODEC,
                (p, ctx) -> PossessInputC2S.handle(p, ctx));
        // CloseDeathScreenS2C is sent as a shared INSTANCE by closeDeathScreen, so its codec has
        // no per-packet data to read.
        r.playToClient(CloseDeathScreenS2C.TYPE, CloseDeathScreenS2C.STREAM_CODEC,
                (p, ctx) -> CloseDeathScreenS2C.handle(p, ctx));
        r.playToClient(SyncAdamantiumS2C.TYPE, SyncAdamantiumS2C.STREAM_CODEC,
                (p, ctx) -> SyncAdamantiumS2C.handle(p, ctx));
        r.playToServer(LeapChargeC2S.TYPE, LeapChargeC2S.STREAM_CODEC,
                (p, ctx) -> LeapChargeC2S.handle(p, ctx));
        r.playToServer(SwitchPowerC2S.TYPE, SwitchPowerC2S.STREAM_CODEC,
                (p, ctx) -> SwitchPowerC2S.handle(p, ctx));
        r.playToServer(ConstructC2S.TYPE, ConstructC2S.STREAM_CODEC,
                (p, ctx) -> ConstructC2S.handle(p, ctx));
        r.playToServer(SlingC2S.TYPE, SlingC2S.STREAM_CODEC,
                (p, ctx) -> SlingC2S.handle(p, ctx));
        r.playToClient(SyncSlingS2C.TYPE, SyncSlingS2C.STREAM_CODEC,
                (p, ctx) -> SyncSlingS2C.handle(p, ctx));
        r.playToClient(SlingLaunchS2C.TYPE, SlingLaunchS2C.STREAM_CODEC,
                (p, ctx) -> SlingLaunchS2C.handle(p, ctx));
        r.playToClient(SyncCrawlS2C.TYPE, SyncCrawlS2C.STREAM_CODEC,
                (p, ctx) -> SyncCrawlS2C.handle(p, ctx));
        r.playToServer(CrawlStateC2S.TYPE, CrawlStateC2S.STREAM_CODEC,
                (p, ctx) -> CrawlStateC2S.handle(p, ctx));
        r.playToServer(PointLaunchC2S.TYPE, PointLaunchC2S.STREAM_CODEC,
                (p, ctx) -> PointLaunchC2S.handle(p, ctx));
        r.playToClient(PointLaunchS2C.TYPE, PointLaunchS2C.STREAM_CODEC,
                (p, ctx) -> PointLaunchS2C.handle(p, ctx));
        r.playToServer(DismissDrillC2S.TYPE, DismissDrillC2S.STREAM_CODEC,
                (p, ctx) -> DismissDrillC2S.handle(p, ctx));
        r.playToServer(StarshipLaunchC2S.TYPE, StarshipLaunchC2S.STREAM_CODEC,
                (p, ctx) -> StarshipLaunchC2S.handle(p, ctx));
        r.playToServer(DrillPushC2S.TYPE, DrillPushC2S.STREAM_CODEC,
                (p, ctx) -> DrillPushC2S.handle(p, ctx));
        r.playToServer(LanternUseC2S.TYPE, LanternUseC2S.STREAM_CODEC,
                (p, ctx) -> LanternUseC2S.handle(p, ctx));
        r.playToServer(BulwarkC2S.TYPE, BulwarkC2S.STREAM_CODEC,
                (p, ctx) -> BulwarkC2S.handle(p, ctx));
        r.playToClient(SyncSpectrumS2C.TYPE, SyncSpectrumS2C.STREAM_CODEC,
                (p, ctx) -> SyncSpectrumS2C.handle(p, ctx));
        r.playToClient(RingOfferS2C.TYPE, RingOfferS2C.STREAM_CODEC,
                (p, ctx) -> RingOfferS2C.handle(p, ctx));
        r.playToClient(RingPairS2C.TYPE, RingPairS2C.STREAM_CODEC,
                (p, ctx) -> RingPairS2C.handle(p, ctx));
        r.playToServer(RingAnswerC2S.TYPE, RingAnswerC2S.STREAM_CODEC,
                (p, ctx) -> RingAnswerC2S.handle(p, ctx));
        r.playToClient(SyncLoadoutS2C.TYPE, SyncLoadoutS2C.STREAM_CODEC,
                (p, ctx) -> SyncLoadoutS2C.handle(p, ctx));
        r.playToServer(SetLoadoutC2S.TYPE, SetLoadoutC2S.STREAM_CODEC,
                (p, ctx) -> SetLoadoutC2S.handle(p, ctx));
        r.playToClient(SyncHeldConstructS2C.TYPE, SyncHeldConstructS2C.STREAM_CODEC,
                (p, ctx) -> SyncHeldConstructS2C.handle(p, ctx));
        r.playToServer(ConstructActionC2S.TYPE, ConstructActionC2S.STREAM_CODEC,
                (p, ctx) -> ConstructActionC2S.handle(p, ctx));
        r.playToClient(RingShotS2C.TYPE, RingShotS2C.STREAM_CODEC,
                (p, ctx) -> RingShotS2C.handle(p, ctx));
        r.playToClient(SyncPlacedS2C.TYPE, SyncPlacedS2C.STREAM_CODEC,
                (p, ctx) -> SyncPlacedS2C.handle(p, ctx));
        r.playToClient(SyncDrillS2C.TYPE, SyncDrillS2C.STREAM_CODEC,
                (p, ctx) -> SyncDrillS2C.handle(p, ctx));
        r.playToClient(DoubleJumpS2C.TYPE, DoubleJumpS2C.STREAM_CODEC,
                (p, ctx) -> DoubleJumpS2C.handle(p, ctx));
        r.playToClient(ThunderClapS2C.TYPE, ThunderClapS2C.STREAM_CODEC,
                (p, ctx) -> ThunderClapS2C.handle(p, ctx));
        r.playToClient(FlightBurstS2C.TYPE, FlightBurstS2C.STREAM_CODEC,
                (p, ctx) -> FlightBurstS2C.handle(p, ctx));
        // SyncBubbleS2C is produced by broadcastBubble, which sends it to trackers and the player.
        r.playToClient(SyncBubbleS2C.TYPE, SyncBubbleS2C.STREAM_CODEC,
                (p, ctx) -> SyncBubbleS2C.handle(p, ctx));
        r.playToServer(ThorAbilityC2S.TYPE, ThorAbilityC2S.STREAM_CODEC,
                (p, ctx) -> ThorAbilityC2S.handle(p, ctx));
        r.playToServer(MephistoDealC2S.TYPE, MephistoDealC2S.STREAM_CODEC,
                (p, ctx) -> MephistoDealC2S.handle(p, ctx));
        r.playToServer(SentryAbilityC2S.TYPE, SentryAbilityC2S.STREAM_CODEC,
                (p, ctx) -> SentryAbilityC2S.handle(p, ctx));
        r.playToServer(DynamicBeamC2S.TYPE, DynamicBeamC2S.STREAM_CODEC,
                (p, ctx) -> DynamicBeamC2S.handle(p, ctx));
        r.playToServer(BlastChargeC2S.TYPE, BlastChargeC2S.STREAM_CODEC,
                (p, ctx) -> BlastChargeC2S.handle(p, ctx));
        r.playToServer(TransferSelectC2S.TYPE, TransferSelectC2S.STREAM_CODEC,
                (p, ctx) -> TransferSelectC2S.handle(p, ctx));
        r.playToServer(RequestTransferMenuC2S.TYPE, RequestTransferMenuC2S.STREAM_CODEC,
                (p, ctx) -> RequestTransferMenuC2S.handle(p, ctx));
        r.playToServer(VaultToggleC2S.TYPE, VaultToggleC2S.STREAM_CODEC,
                (p, ctx) -> VaultToggleC2S.handle(p, ctx));
        r.playToServer(BifrostTravelC2S.TYPE, BifrostTravelC2S.STREAM_CODEC,
                (p, ctx) -> BifrostTravelC2S.handle(p, ctx));
        r.playToServer(ForgeCastC2S.TYPE, ForgeCastC2S.STREAM_CODEC,
                (p, ctx) -> ForgeCastC2S.handle(p, ctx));
        r.playToServer(SetMaskShiftC2S.TYPE, SetMaskShiftC2S.STREAM_CODEC,
                (p, ctx) -> SetMaskShiftC2S.handle(p, ctx));
        r.playToServer(SetRecallChoiceC2S.TYPE, SetRecallChoiceC2S.STREAM_CODEC,
                (p, ctx) -> SetRecallChoiceC2S.handle(p, ctx));
        r.playToServer(SetPercentC2S.TYPE, SetPercentC2S.STREAM_CODEC,
                (p, ctx) -> SetPercentC2S.handle(p, ctx));
        r.playToServer(ScanRequestC2S.TYPE, ScanRequestC2S.STREAM_CODEC,
                (p, ctx) -> ScanRequestC2S.handle(p, ctx));
        r.playToClient(OpenTransferMenuS2C.TYPE, OpenTransferMenuS2C.STREAM_CODEC,
                (p, ctx) -> OpenTransferMenuS2C.handle(p, ctx));
        r.playToClient(OpenVaultS2C.TYPE, OpenVaultS2C.STREAM_CODEC,
                (p, ctx) -> OpenVaultS2C.handle(p, ctx));
        r.playToClient(OpenBifrostS2C.TYPE, OpenBifrostS2C.STREAM_CODEC,
                (p, ctx) -> OpenBifrostS2C.handle(p, ctx));
        r.playToClient(OpenForgeS2C.TYPE, OpenForgeS2C.STREAM_CODEC,
                (p, ctx) -> OpenForgeS2C.handle(p, ctx));
        r.playToClient(SyncDownedS2C.TYPE, SyncDownedS2C.STREAM_CODEC,
                (p, ctx) -> SyncDownedS2C.handle(p, ctx));
        r.playToClient(OpenGammaWheelS2C.TYPE, OpenGammaWheelS2C.STREAM_CODEC,
                (p, ctx) -> OpenGammaWheelS2C.handle(p, ctx));
        r.playToServer(GammaWheelC2S.TYPE, GammaWheelC2S.STREAM_CODEC,
                (p, ctx) -> GammaWheelC2S.handle(p, ctx));
        r.playToClient(ActionFxS2C.TYPE, ActionFxS2C.STREAM_CODEC,
                (p, ctx) -> ActionFxS2C.handle(p, ctx));
        r.playToClient(SpaceOriginS2C.TYPE, SpaceOriginS2C.STREAM_CODEC,
                (p, ctx) -> SpaceOriginS2C.handle(p, ctx));
        r.playToServer(GadgetC2S.TYPE, GadgetC2S.STREAM_CODEC,
                (p, ctx) -> GadgetC2S.handle(p, ctx));
        r.playToServer(FlightLaunchC2S.TYPE, FlightLaunchC2S.STREAM_CODEC,
                (p, ctx) -> FlightLaunchC2S.handle(p, ctx));
        r.playToServer(RemoteC2S.TYPE, RemoteC2S.STREAM_CODEC,
                (p, ctx) -> RemoteC2S.handle(p, ctx));
        r.playToClient(OpenLegionS2C.TYPE, OpenLegionS2C.STREAM_CODEC,
                (p, ctx) -> OpenLegionS2C.handle(p, ctx));
        r.playToServer(FantasticUseC2S.TYPE, FantasticUseC2S.STREAM_CODEC,
                (p, ctx) -> FantasticUseC2S.handle(p, ctx));
        r.playToClient(OpenRecallChoiceS2C.TYPE, OpenRecallChoiceS2C.STREAM_CODEC,
                (p, ctx) -> OpenRecallChoiceS2C.handle(p, ctx));
        r.playToClient(SyncThorRecallS2C.TYPE, SyncThorRecallS2C.STREAM_CODEC,
                (p, ctx) -> SyncThorRecallS2C.handle(p, ctx));
        r.playToClient(SyncBifrostS2C.TYPE, SyncBifrostS2C.STREAM_CODEC,
                (p, ctx) -> SyncBifrostS2C.handle(p, ctx));
        r.playToClient(OpenMephistoDealS2C.TYPE, OpenMephistoDealS2C.STREAM_CODEC,
                (p, ctx) -> OpenMephistoDealS2C.handle(p, ctx));
        r.playToClient(SyncSentryS2C.TYPE, SyncSentryS2C.STREAM_CODEC,
                (p, ctx) -> SyncSentryS2C.handle(p, ctx));
        r.playToClient(SyncChannelS2C.TYPE, SyncChannelS2C.STREAM_CODEC,
                (p, ctx) -> SyncChannelS2C.handle(p, ctx));
        r.playToClient(SyncPowerS2C.TYPE, SyncPowerS2C.STREAM_CODEC,
                (p, ctx) -> SyncPowerS2C.handle(p, ctx));
        r.playToClient(SyncFormS2C.TYPE, SyncFormS2C.STREAM_CODEC,
                (p, ctx) -> SyncFormS2C.handle(p, ctx));
        r.playToClient(SyncKarmaS2C.TYPE, SyncKarmaS2C.STREAM_CODEC,
                (p, ctx) -> SyncKarmaS2C.handle(p, ctx));
        r.playToClient(SyncGhostRiderS2C.TYPE, SyncGhostRiderS2C.STREAM_CODEC,
                (p, ctx) -> SyncGhostRiderS2C.handle(p, ctx));
        r.playToClient(SyncRageS2C.TYPE, SyncRageS2C.STREAM_CODEC,
                (p, ctx) -> SyncRageS2C.handle(p, ctx));
        r.playToClient(SyncStolenS2C.TYPE, SyncStolenS2C.STREAM_CODEC,
                (p, ctx) -> SyncStolenS2C.handle(p, ctx));
        r.playToClient(SyncGearS2C.TYPE, SyncGearS2C.STREAM_CODEC,
                (p, ctx) -> SyncGearS2C.handle(p, ctx));
        r.playToClient(SyncEmbersS2C.TYPE, SyncEmbersS2C.STREAM_CODEC,
                (p, ctx) -> SyncEmbersS2C.handle(p, ctx));
        r.playToClient(SyncKineticS2C.TYPE, SyncKineticS2C.STREAM_CODEC,
                (p, ctx) -> SyncKineticS2C.handle(p, ctx));
        r.playToClient(ScanResultS2C.TYPE, ScanResultS2C.STREAM_CODEC,
                (p, ctx) -> ScanResultS2C.handle(p, ctx));
        r.playToClient(OpenStabilityS2C.TYPE, OpenStabilityS2C.STREAM_CODEC,
                (p, ctx) -> OpenStabilityS2C.handle(p, ctx));
        r.playToClient(SyncBeamS2C.TYPE, SyncBeamS2C.STREAM_CODEC,
                (p, ctx) -> SyncBeamS2C.handle(p, ctx));
        r.playToClient(SyncClawsS2C.TYPE, SyncClawsS2C.STREAM_CODEC,
                (p, ctx) -> SyncClawsS2C.handle(p, ctx));
        r.playToClient(SyncFlyingS2C.TYPE, SyncFlyingS2C.STREAM_CODEC,
                (p, ctx) -> SyncFlyingS2C.handle(p, ctx));
        r.playToClient(OpenSocketMenuS2C.TYPE, OpenSocketMenuS2C.STREAM_CODEC,
                (p, ctx) -> OpenSocketMenuS2C.handle(p, ctx));
        r.playToServer(RemoveStoneC2S.TYPE, RemoveStoneC2S.STREAM_CODEC,
                (p, ctx) -> RemoveStoneC2S.handle(p, ctx));
        r.playToServer(OpenSocketsC2S.TYPE, OpenSocketsC2S.STREAM_CODEC,
                (p, ctx) -> OpenSocketsC2S.handle(p, ctx));
        r.playToClient(SyncMatrixS2C.TYPE, SyncMatrixS2C.STREAM_CODEC,
                (p, ctx) -> SyncMatrixS2C.handle(p, ctx));
        r.playToClient(SyncFirestormS2C.TYPE, SyncFirestormS2C.STREAM_CODEC,
                (p, ctx) -> SyncFirestormS2C.handle(p, ctx));
        r.playToClient(SyncChestS2C.TYPE, SyncChestS2C.STREAM_CODEC,
                (p, ctx) -> SyncChestS2C.handle(p, ctx));
        r.playToClient(SyncSpeedS2C.TYPE, SyncSpeedS2C.STREAM_CODEC,
                (p, ctx) -> SyncSpeedS2C.handle(p, ctx));
        r.playToClient(SyncVibrationS2C.TYPE, SyncVibrationS2C.STREAM_CODEC,
                (p, ctx) -> SyncVibrationS2C.handle(p, ctx));
        r.playToServer(SpeedBoltC2S.TYPE, SpeedBoltC2S.STREAM_CODEC,
                (p, ctx) -> SpeedBoltC2S.handle(p, ctx));
        r.playToClient(SyncArsenalS2C.TYPE, SyncArsenalS2C.STREAM_CODEC,
                (p, ctx) -> SyncArsenalS2C.handle(p, ctx));
        r.playToClient(SyncMeteorS2C.TYPE, SyncMeteorS2C.STREAM_CODEC,
                (p, ctx) -> SyncMeteorS2C.handle(p, ctx));
        r.playToClient(OpenMetalMenuS2C.TYPE, OpenMetalMenuS2C.STREAM_CODEC,
                (p, ctx) -> OpenMetalMenuS2C.handle(p, ctx));
        r.playToServer(RequestMetalMenuC2S.TYPE, RequestMetalMenuC2S.STREAM_CODEC,
                (p, ctx) -> RequestMetalMenuC2S.handle(p, ctx));
        r.playToServer(SetMetalShapeC2S.TYPE, SetMetalShapeC2S.STREAM_CODEC,
                (p, ctx) -> SetMetalShapeC2S.handle(p, ctx));
        r.playToClient(OpenOpticMenuS2C.TYPE, OpenOpticMenuS2C.STREAM_CODEC,
                (p, ctx) -> OpenOpticMenuS2C.handle(p, ctx));
        r.playToServer(RequestOpticMenuC2S.TYPE, RequestOpticMenuC2S.STREAM_CODEC,
                (p, ctx) -> RequestOpticMenuC2S.handle(p, ctx));
        r.playToServer(SetOpticOutputC2S.TYPE, SetOpticOutputC2S.STREAM_CODEC,
                (p, ctx) -> SetOpticOutputC2S.handle(p, ctx));
        r.playToClient(OpenWeatherMenuS2C.TYPE, OpenWeatherMenuS2C.STREAM_CODEC,
                (p, ctx) -> OpenWeatherMenuS2C.handle(p, ctx));
        r.playToServer(RequestWeatherMenuC2S.TYPE, RequestWeatherMenuC2S.STREAM_CODEC,
                (p, ctx) -> RequestWeatherMenuC2S.handle(p, ctx));
        r.playToServer(SetWeatherC2S.TYPE, SetWeatherC2S.STREAM_CODEC,
                (p, ctx) -> SetWeatherC2S.handle(p, ctx));
        r.playToClient(TendrilPushS2C.TYPE, TendrilPushS2C.STREAM_CODEC,
                (p, ctx) -> TendrilPushS2C.handle(p, ctx));
        r.playToClient(SyncTendrilsS2C.TYPE, SyncTendrilsS2C.STREAM_CODEC,
                (p, ctx) -> SyncTendrilsS2C.handle(p, ctx));
        r.playToClient(TendrilStrikeS2C.TYPE, TendrilStrikeS2C.STREAM_CODEC,
                (p, ctx) -> TendrilStrikeS2C.handle(p, ctx));
        r.playToClient(OpenGauntletMenuS2C.TYPE, OpenGauntletMenuS2C.STREAM_CODEC,
                (p, ctx) -> OpenGauntletMenuS2C.handle(p, ctx));
        r.playToServer(SetGauntletWorkingC2S.TYPE, SetGauntletWorkingC2S.STREAM_CODEC,
                (p, ctx) -> SetGauntletWorkingC2S.handle(p, ctx));
        r.playToClient(SyncZipS2C.TYPE, SyncZipS2C.STREAM_CODEC,
                (p, ctx) -> SyncZipS2C.handle(p, ctx));
        r.playToClient(SyncTimeS2C.TYPE, SyncTimeS2C.STREAM_CODEC,
                (p, ctx) -> SyncTimeS2C.handle(p, ctx));
        r.playToClient(MindScanS2C.TYPE, MindScanS2C.STREAM_CODEC,
                (p, ctx) -> MindScanS2C.handle(p, ctx));
        r.playToClient(OpenPlanetChartS2C.TYPE, OpenPlanetChartS2C.STREAM_CODEC,
                (p, ctx) -> OpenPlanetChartS2C.handle(p, ctx));
        r.playToClient(OpenSoulBargainS2C.TYPE, OpenSoulBargainS2C.STREAM_CODEC,
                (p, ctx) -> OpenSoulBargainS2C.handle(p, ctx));
        r.playToServer(TravelToPlanetC2S.TYPE, TravelToPlanetC2S.STREAM_CODEC,
                (p, ctx) -> TravelToPlanetC2S.handle(p, ctx));
        r.playToServer(SpacePortalC2S.TYPE, SpacePortalC2S.STREAM_CODEC,
                (p, ctx) -> SpacePortalC2S.handle(p, ctx));
        r.playToServer(SoulPayC2S.TYPE, SoulPayC2S.STREAM_CODEC,
                (p, ctx) -> SoulPayC2S.handle(p, ctx));
        r.playToServer(SelectPowerC2S.TYPE, SelectPowerC2S.STREAM_CODEC,
                (p, ctx) -> SelectPowerC2S.handle(p, ctx));
        r.playToServer(FloatInputC2S.TYPE, FloatInputC2S.STREAM_CODEC,
                (p, ctx) -> FloatInputC2S.handle(p, ctx));
        r.playToClient(SyncWhipsS2C.TYPE, SyncWhipsS2C.STREAM_CODEC,
                (p, ctx) -> SyncWhipsS2C.handle(p, ctx));
        // WhipFlashS2C is the last registration. Any new payload can go anywhere inside this
        // method, as long as it is registered once and the version string is kept in step as
        // described above.
        r.playToClient(WhipFlashS2C.TYPE, WhipFlashS2C.STREAM_CODEC,
                (p, ctx) -> WhipFlashS2C.handle(p, ctx));
    }

    /** Sends the whip target set to {@code player} and everyone tracking them, with kind 0. */
    public static void broadcastWhips(ServerPlayer player, java.util.List<Integer> targets) {
        // Convenience overload that delegates with kind fixed at 0, so callers that do not care
        // about the tag all send the same value.
        broadcastWhips(player, targets, 0);
    }

    /** Same, with an explicit {@code kind} tag. */
    public static void broadcastWhips(ServerPlayer player, java.util.List<Integer> targets, int kind) {
        // sendToPlayersTrackingEntityAndSelf reaches every client tracking the player plus the
        // player's own client. The payload carries player.getId(), so each receiver can find the
        // entity in its own level. The targets list is handed to the payload as given.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, new SyncWhipsS2C(player.getId(), targets, kind));
    }

    /** Sends the bubble state of {@code player} to them and everyone tracking them. */
    public static void broadcastBubble(ServerPlayer player, int heldId, int rgb, boolean up) {
        // heldId and rgb are passed through untouched. The up flag travels as its own boolean
        // alongside the player's entity id.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                new SyncBubbleS2C(player.getId(), heldId, rgb, up));
    }

    /** Sends the thunder-clap visuals to players within six times {@code radius} of {@code at}; server levels only. */
    public static void broadcastThunderClap(net.minecraft.world.level.Level level, net.minecraft.world.phys.Vec3 at,
                                            float radius, int ticks) {
        // The pattern match both filters and casts. On a client Level, or any non-server level,
        // the method returns without sending, so shared code may call it from either side.
        if (!(level instanceof net.minecraft.server.level.ServerLevel server)) return;
        // The audience radius is six times the effect radius, while the payload carries the plain
        // radius. For example, radius 4 reaches players within 24 blocks of at, and the client
        // receives 4. The null argument means no player in range is excluded.
        PacketDistributor.sendToPlayersNear(server, null, at.x, at.y, at.z, radius * 6.0,
                new ThunderClapS2C(at.x, at.y, at.z, radius, ticks));
    }

    /** Tells everyone tracking {@code player} to play the flight burst. */
    public static void broadcastFlightBurst(ServerPlayer player) {
        // Unlike the AndSelf helpers, this reaches only clients tracking the player. The player's
        // own client does not receive this packet.
        PacketDistributor.sendToPlayersTrackingEntity(player, new FlightBurstS2C(player.getId()));
    }

    /** Tells everyone tracking {@code player} to pop their double-jump animation. */
    public static void broadcastDoubleJump(ServerPlayer player, int kind) {
        // As with the flight burst, only tracking clients get this packet, not the player
        // themself. kind is passed through unchanged.
        PacketDistributor.sendToPlayersTrackingEntity(player, new DoubleJumpS2C(player.getId(), kind));
    }

    /** Syncs whether the bearer's tendrils are out. */
    public static void broadcastTendrils(ServerPlayer player, boolean out) {
        // Both trackers and the player receive the out flag, keyed by the player's entity id.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                new SyncTendrilsS2C(player.getId(), out));
    }

    /** Animates a tendril striking the entity {@code targetId}. */
    public static void broadcastTendrilStrike(ServerPlayer player, int targetId) {
        // targetId is an entity network id that the receiving clients resolve. The player's own id
        // identifies which bearer the strike comes from.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, new TendrilStrikeS2C(player.getId(), targetId));
    }

    /** Pushes the bearer's matrix carrier set to the bearer only. */
    public static void sendMatrix(ServerPlayer player, java.util.List<Integer> carriers) {
        // sendToPlayer delivers to this one connection only, so tracking players never see the
        // carrier list. The payload holds no player id because the receiver is always the bearer.
        PacketDistributor.sendToPlayer(player, new SyncMatrixS2C(carriers));
    }

    /** Pushes the bearer's Firestorm state. */
    public static void broadcastFirestorm(ServerPlayer player, boolean fused, boolean ready, boolean hidden) {
        // All three flags go out together in one packet to trackers and the player, so a change to
        // any one of them means sending the full trio again.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                new SyncFirestormS2C(player.getId(), fused, ready, hidden));
    }

    /** Fires the suit's shot flash with its colour and power. */
    public static void broadcastSuitFire(ServerPlayer player, int shot, int colour, int power, boolean held) {
        // shot, colour and power are plain ints and held a boolean, all forwarded as given along
        // with the player's entity id.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                new SuitFireS2C(player.getId(), shot, colour, power, held));
    }

    /** Sends the bearer's suit frost level and whether the suit is iced. */
    public static void broadcastSuitFrost(ServerPlayer player, float frost, boolean iced) {
        // frost travels as a float next to the iced boolean. The two are not checked against each
        // other here.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                new SyncSuitFrostS2C(player.getId(), frost, iced));
    }

    /** Starts the chamber fade on the player's own client for {@code ticks}. */
    public static void chamberFade(ServerPlayer player, int ticks) {
        // Only the player's own client receives this, and the payload carries just the tick count,
        // with no entity id.
        PacketDistributor.sendToPlayer(player, new ChamberFadeS2C(ticks));
    }

    /** Starts/stops the suit-up animation. */
    public static void broadcastSuitUp(ServerPlayer player, boolean up) {
        // Trackers and the player all receive the up flag, keyed by the player's entity id.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, new SuitUpS2C(player.getId(), up));
    }

    /** Syncs the bearer's faceplate state. */
    public static void broadcastFaceplate(ServerPlayer player, boolean open) {
        // open is sent with the player's id to everyone tracking them and to the player.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                new SyncFaceplateS2C(player.getId(), open));
    }

    /** Pushes {@code player}'s full suit-dial set, one value per {@link SuitDial} in declaration order. */
    public static void syncSuitDials(ServerPlayer player) {
        // The array is indexed by enum declaration order. Slot i holds the dial value for
        // SuitDial.values()[i], so the receiving side must read it against the same enum order.
        // Adding, removing or reordering constants shifts every later slot.
        SuitDial[] values = SuitDial.values();
        int[] vals = new int[values.length];
        // Each value is read through IronMan.dial for this player. For an enum with constants A, B
        // and C, vals becomes [dial(A), dial(B), dial(C)].
        for (int i = 0; i < values.length; i++) vals[i] = IronMan.dial(player, values[i]);
        // The whole set goes to the player alone, never to trackers, in a single packet rather
        // than one per dial.
        PacketDistributor.sendToPlayer(player, new SyncSuitDialsS2C(vals));
    }

    /** Opens the client's suit dial menu. */
    public static void openSuitDial(ServerPlayer player, int dial, int current, int slot, int options) {
        // dial, current, slot and options are forwarded in that order. The payload has no entity
        // id, since only this player's client opens the menu.
        PacketDistributor.sendToPlayer(player, new OpenSuitDialS2C(dial, current, slot, options));
    }

    /** Sends the chest charge with no firing pulse. */
    public static void broadcastChest(ServerPlayer player, float charge) {
        // Delegates with firing 0f, so a charge-only update also resets the firing intensity on
        // receivers to zero.
        broadcastChest(player, charge, 0f);
    }

    /** Sends the chest charge and firing intensity. */
    public static void broadcastChest(ServerPlayer player, float charge, float firing) {
        // charge and firing are sent together, so each update carries both values.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, new SyncChestS2C(player.getId(), charge, firing));
    }

    /** Pushes the bearer's speed level and colour. */
    public static void broadcastSpeed(ServerPlayer player, int level, int colour) {
        // The player's level and colour go to the player and every tracker in one payload.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, new SyncSpeedS2C(player.getId(), level, colour));
    }

    /** Pushes the bearer's vibration state. */
    public static void broadcastVibration(ServerPlayer player, boolean on, boolean negative) {
        // on and negative are separate flags, both sent on every update.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, new SyncVibrationS2C(player.getId(), on, negative));
    }

    /** Pushes a copy of the bearer's arsenal. */
    public static void broadcastArsenal(ServerPlayer player, java.util.List<net.minecraft.world.item.ItemStack> swords) {
        // List.copyOf takes an unmodifiable snapshot, so later edits to the caller's list do not
        // change the payload. It throws NullPointerException if the list or any element is null.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                new SyncArsenalS2C(player.getId(), java.util.List.copyOf(swords)));
    }

    /** Sends the bearer's meteor charge fill. */
    public static void broadcastMeteor(ServerPlayer player, float fill) {
        // fill is sent as given, keyed by the player's entity id, to trackers and the player.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, new SyncMeteorS2C(player.getId(), fill));
    }

    /** Opens the metal menu with the given item ids. */
    public static void openMetalMenu(ServerPlayer player, java.util.List<String> itemIds) {
        // The item id strings go only to this player, in the order given.
        PacketDistributor.sendToPlayer(player, new OpenMetalMenuS2C(itemIds));
    }

    /** Animates a tendril push. */
    public static void broadcastTendrilPush(ServerPlayer player, boolean step) {
        // The step flag rides with the player's id to trackers and the player.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                new TendrilPushS2C(player.getId(), step));
    }

    /** Opens the weather menu with the available skies. */
    public static void openWeatherMenu(ServerPlayer player, java.util.List<String> skies) {
        // The sky names are forwarded unchanged to the requesting player only.
        PacketDistributor.sendToPlayer(player, new OpenWeatherMenuS2C(skies));
    }

    /** Opens the optic output picker with its current mode. */
    public static void openOpticMenu(ServerPlayer player, int current) {
        // current is the mode index the picker starts on. Only this player receives it.
        PacketDistributor.sendToPlayer(player, new OpenOpticMenuS2C(current));
    }

    /** Opens the gauntlet working picker. */
    public static void openGauntletMenu(ServerPlayer player, java.util.List<String> workings) {
        // The workings list is sent only to this player, as given.
        PacketDistributor.sendToPlayer(player, new OpenGauntletMenuS2C(workings));
    }

    /** Syncs the bearer's time state. */
    public static void broadcastTime(ServerPlayer player, boolean active, boolean stopped) {
        // active and stopped are independent flags, both sent on every update to trackers and the
        // player.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                new SyncTimeS2C(player.getId(), active, stopped));
    }

    /** Sends a mind-scan result to the scanning player. */
    public static void mindScan(ServerPlayer player, int entityId, java.util.List<String> lines, int chip) {
        // Only the scanning player receives the lines. entityId names the scanned entity, not the
        // sender, and chip is forwarded as given.
        PacketDistributor.sendToPlayer(player, new MindScanS2C(entityId, lines, chip));
    }

    /** Opens the planet chart. */
    public static void openPlanetChart(ServerPlayer player, java.util.List<String> planets) {
        // The planet names go only to this player, in the order given.
        PacketDistributor.sendToPlayer(player, new OpenPlanetChartS2C(planets));
    }

    /** Opens the soul-bargain menu. */
    public static void openSoulBargain(ServerPlayer player, java.util.List<String> powers,
                                       java.util.List<Integer> lifeIds, java.util.List<String> lifeNames) {
        // The three lists go into the payload as given. This helper does not check that lifeIds
        // and lifeNames have matching lengths.
        PacketDistributor.sendToPlayer(player, new OpenSoulBargainS2C(powers, lifeIds, lifeNames));
    }

    /** Opens the gamma wheel. */
    public static void openGammaWheel(ServerPlayer player, int wheel) {
        // wheel is the only field sent, and only to this player.
        PacketDistributor.sendToPlayer(player, new OpenGammaWheelS2C(wheel));
    }

    /** Syncs a bearer's downed posture. */
    public static void broadcastDowned(ServerPlayer player, boolean down) {
        // down is sent with the player's id so that trackers as well as the player can update the
        // posture.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, new SyncDownedS2C(player.getId(), down));
    }

    /** Syncs a player's flying posture. */
    public static void broadcastFlying(ServerPlayer player, boolean flying) {
        // flying is sent the same way as the downed posture, to trackers plus the player.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, new SyncFlyingS2C(player.getId(), flying));
    }

    /** Fires a one-shot whip flash at {@code targetId}. */
    public static void whipFlash(ServerPlayer player, int targetId, net.minecraft.world.phys.Vec3 point, int ticks) {
        // point is split into three doubles for the payload, so it must not be null. targetId and
        // ticks are passed through.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, new WhipFlashS2C(player.getId(), targetId,
                point.x, point.y, point.z, ticks));
    }

    /** Sends the bearer's sling anchors; it counts as drawn only when both sides are given. */
    public static void broadcastSling(ServerPlayer player, net.minecraft.world.phys.Vec3 leftPos,
                                      net.minecraft.world.phys.Vec3 rightPos, int rgb, boolean slimy, float charge) {
        // Both anchors must be present for the sling to count as drawn. With leftPos set and
        // rightPos null, drawn is false and both anchors are sent as Vec3.ZERO, so a half-set pair
        // never reaches clients.
        boolean drawn = leftPos != null && rightPos != null;
        // Replacing null anchors with ZERO keeps the payload free of null vectors. Receivers
        // should read the drawn flag before trusting the positions.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, new SyncSlingS2C(
                player.getId(), drawn, drawn ? leftPos : net.minecraft.world.phys.Vec3.ZERO,
                drawn ? rightPos : net.minecraft.world.phys.Vec3.ZERO, rgb, slimy, charge));
    }

    /** Fires a one-shot sling launch pulse. */
    public static void broadcastSlingLaunch(ServerPlayer player, float charge) {
        // charge is sent once with the player's id. Nothing here repeats or clears it later.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, new SlingLaunchS2C(player.getId(), charge));
    }

    /** Syncs the bearer's crawl pose to everyone tracking them. */
    public static void broadcastCrawl(ServerPlayer player, int state, int wallDir, int rollDeg, boolean moving) {
        // state, wallDir, rollDeg and moving are forwarded unchanged. The helper does not check
        // any range on them.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                new SyncCrawlS2C(player.getId(), state, wallDir, rollDeg, moving));
    }

    /** Fires a one-shot point-launch pulse. */
    public static void broadcastPointLaunch(ServerPlayer player) {
        // The payload carries only the player's id. Trackers and the player all get it.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, new PointLaunchS2C(player.getId()));
    }

    /** Syncs the bearer's web zip; a null target ends it. */
    public static void broadcastZip(ServerPlayer player, @Nullable Vec3 target, int colour, boolean slimy) {
        // The coordinates are always written; with no target they are zero and out is false.
        Vec3 at = target != null ? target : Vec3.ZERO;
        // target != null becomes the out flag, so passing null both ends the zip and zeroes the
        // coordinates. colour and slimy are still sent in that case.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                new SyncZipS2C(player.getId(), target != null, at.x, at.y, at.z, colour, slimy));
    }

    /** Opens the gauntlet's socket menu on the wearer's own client, with its socketed stones. */
    public static void openSocketMenu(ServerPlayer player, int mask) {
        // mask is passed through as one int. Only the wearer's client receives it.
        PacketDistributor.sendToPlayer(player, new OpenSocketMenuS2C(mask));
    }

    /** Syncs the bearer's drill state. */
    public static void broadcastDrill(ServerPlayer player, boolean out, int rgb, boolean cutting) {
        // out, rgb and cutting are sent together, so each update carries the full drill state.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                new SyncDrillS2C(player.getId(), out, rgb, cutting));
    }

    /** Sprout / retract the bearer's claws. */
    public static void broadcastClaws(ServerPlayer player, boolean out, boolean single) {
        // out and single travel with the player's id to trackers and the player.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, new SyncClawsS2C(player.getId(), out, single));
    }

    /** Fires a beam visual at scale 1. */
    public static void broadcastBeam(ServerPlayer player, String beamId) {
        // This overload fixes scale at 1f and goes through the three-argument overload, which uses
        // tint 0, then through the one that uses mainHand true.
        broadcastBeam(player, beamId, 1f);
    }

    /** As above, with scale and tint, from the main hand. */
    public static void broadcastBeam(ServerPlayer player, String beamId, float scale, int tint) {
        // tint is kept and mainHand is fixed to true before the final overload sends the packet.
        broadcastBeam(player, beamId, scale, tint, true);
    }

    /** As above, telling the client which hand fired it. */
    public static void broadcastBeam(ServerPlayer player, String beamId, float scale, int tint, boolean mainHand) {
        // Every beam overload ends here. The beam id string, scale, tint and hand flag go to
        // trackers and the player.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                new SyncBeamS2C(player.getId(), beamId, scale, tint, mainHand));
    }

    /**
     * Sends with tint 0, which then takes mainHand true through the four-argument overload.
     * broadcastBeam(p, id, 2f) becomes scale 2, tint 0 and main hand.
     */
    public static void broadcastBeam(ServerPlayer player, String beamId, float scale) {
        broadcastBeam(player, beamId, scale, 0);
    }

    /**
     * The karma value goes to this player only, with no entity id in the payload.
     */
    public static void syncKarma(ServerPlayer player, int karma) {
        PacketDistributor.sendToPlayer(player, new SyncKarmaS2C(karma));
    }

    /**
     * This reuses the payload's shared INSTANCE instead of building a new one on each call. Only
     * this player receives it.
     */
    public static void closeDeathScreen(ServerPlayer player) {
        PacketDistributor.sendToPlayer(player, CloseDeathScreenS2C.INSTANCE);
    }

    /**
     * metal is sent to the player alone. Trackers do not receive this state.
     */
    public static void syncAdamantium(ServerPlayer player, boolean metal) {
        PacketDistributor.sendToPlayer(player, new SyncAdamantiumS2C(metal));
    }

    /**
     * active goes only to the player's own client.
     */
    public static void syncGhostRider(ServerPlayer player, boolean active) {
        PacketDistributor.sendToPlayer(player, new SyncGhostRiderS2C(active));
    }

    /**
     * entityId names the entity that the deal screen refers to. Only this player receives it.
     */
    public static void openMephistoDeal(ServerPlayer player, int entityId) {
        PacketDistributor.sendToPlayer(player, new OpenMephistoDealS2C(entityId));
    }

    /**
     * darkness and state are sent to the player alone.
     */
    public static void syncSentry(ServerPlayer player, float darkness, int state) {
        PacketDistributor.sendToPlayer(player, new SyncSentryS2C(darkness, state));
    }

    /**
     * type, progress and powerId are forwarded as given to this player only.
     */
    public static void syncChannel(ServerPlayer player, int type, float progress, String powerId) {
        PacketDistributor.sendToPlayer(player, new SyncChannelS2C(type, progress, powerId));
    }

    /**
     * The power names are forwarded unchanged to the requesting player.
     */
    public static void openTransferMenu(ServerPlayer player, java.util.List<String> powers) {
        PacketDistributor.sendToPlayer(player, new OpenTransferMenuS2C(powers));
    }

    /**
     * current is the choice the picker opens on. Only this player receives it.
     */
    public static void openRecallChoice(ServerPlayer player, int current) {
        PacketDistributor.sendToPlayer(player, new OpenRecallChoiceS2C(current));
    }

    /**
     * bound, away and choice go together to this player only.
     */
    public static void syncThorRecall(ServerPlayer player, int bound, boolean away, int choice) {
        PacketDistributor.sendToPlayer(player, new SyncThorRecallS2C(bound, away, choice));
    }

    /**
     * A fresh OpenForgeS2C with no fields is built on each call and sent to this player.
     */
    public static void openForge(ServerPlayer player) {
        PacketDistributor.sendToPlayer(player, new OpenForgeS2C());
    }

    /**
     * Convenience overload that uses kind 0.
     */
    public static void openBifrost(ServerPlayer player, java.util.List<String> dims) {
        openBifrost(player, dims, 0);
    }

    /**
     * dims and kind go only to this player.
     */
    public static void openBifrost(ServerPlayer player, java.util.List<String> dims, int kind) {
        PacketDistributor.sendToPlayer(player, new OpenBifrostS2C(dims, kind));
    }

    /**
     * Unlike the thunder clap, the audience radius here is a fixed 256 blocks around pos and does
     * not depend on any argument. The null argument excludes no one.
     */
    public static void broadcastBifrost(ServerLevel level, net.minecraft.world.phys.Vec3 pos, int ticks) {
        PacketDistributor.sendToPlayersNear(level, null, pos.x, pos.y, pos.z, 256, new SyncBifrostS2C(pos.x, pos.y, pos.z, ticks));
    }

    /**
     * powers and shelved are sent as two separate lists to this player only.
     */
    public static void openVault(ServerPlayer player, java.util.List<String> powers, java.util.List<String> shelved) {
        PacketDistributor.sendToPlayer(player, new OpenVaultS2C(powers, shelved));
    }

    /**
     * The caller builds the payload, and this helper only picks the audience of trackers plus the
     * player. Nothing checks that the payload describes this player.
     */
    public static void broadcastRage(ServerPlayer player, SyncRageS2C payload) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, payload);
    }

    /**
     * Same pattern as broadcastRage: a ready-made payload is sent to trackers and the player.
     */
    public static void broadcastKinetic(ServerPlayer player, SyncKineticS2C payload) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, payload);
    }

    /**
     * Unlike broadcastForm, the prebuilt power payload reaches only this player's client.
     */
    public static void syncTo(ServerPlayer player, SyncPowerS2C payload) {
        PacketDistributor.sendToPlayer(player, payload);
    }

    /** Broadcasts a player's form state to them and anyone tracking them. */
    public static void broadcastForm(ServerPlayer player, SyncFormS2C payload) {
        // The payload is built by the caller. This helper adds nothing to it before sending.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, payload);
    }

    /** Plays the ring shot for whoever's tracking {@code player}, flagging whether the main hand fired. */
    public static void broadcastRingShot(ServerPlayer player, boolean mainHand) {
        // mainHand is sent with the player's id so receiving clients know which hand the shot came
        // from.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, new RingShotS2C(player.getId(), mainHand));
    }
}
