package com.galriria.supesmod.power;

import com.galriria.supesmod.network.ActionFxS2C;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The action-effect ids sent on the wire. A {@code kind} names the action; observers' clients
 * receive it together with the actor's id, a duration in ticks, two positions and an extra int.
 */
public final class ActionFx {

    /**
     * Only a holder of wire constants and static send helpers, so it is never instantiated.
     */
    private ActionFx() {}

    /**
     * These numbers are the values sent on the wire, so each must stay unique and must not be
     * renumbered. Changing a value changes what every client plays for it. Declaration order means
     * nothing; only the value counts.
     */
    public static final int STRETCH = 1;     // fists reach far ahead; reshapes to a hammer
    public static final int SWEEP = 2;       // a reaching sweep
    public static final int SLING = 3;       // the draw + flick before a hurl
    public static final int GRAB = 4;        // reaching hands as they land
    public static final int GLIDE = 5;       // arms spread, banking into a dive

    public static final int TRAMPOLINE = 6;  // ring + bass pop on a flexed bounce
    public static final int CONSTRICT = 7;   // green crush sparks when a grapple tightens
    public static final int BOLT = 8;        // a heat-vision lance, caster to where it lands
    public static final int DISC = 9;        // a thin blade ring flare
    public static final int BUBBLE = 10;     // a rising snare swirl + soft pop
    public static final int LIFT = 11;       // rising debris as a walk-free hover starts
    public static final int CRUSH = 12;      // a stony crack + dust on a crushing squeeze
    public static final int REPULSE = 13;    // a forcefield shock ring / refused shove
    public static final int NOVA_CHARGE = 14;
    public static final int NOVA_BLAST = 15;
    public static final int CLOBBER = 16;
    public static final int UPPERCUT = 17;
    public static final int SMASH = 18;
    public static final int CARRY = 19;
    public static final int SHIELD = 20;     // shell/telekinetic bubble raised, or struck down
    public static final int HUG = 21;
    public static final int CHARGE = 22;
    /**
     * THROW is 25 but sits ahead of LEAP_AIR and LEAP_LAND, which are 23 and 24. Look up values by
     * number, not by position in this list.
     */
    public static final int THROW = 25;      // a telekinetic shove / a hurled object
    public static final int LEAP_AIR = 23;
    public static final int LEAP_LAND = 24;
    public static final int CLOAK = 26;      // light bends out / re-blooms
    public static final int S_PUNCH = 27;    // strength-tier hits
    public static final int S_FLASH = 28;
    public static final int S_AURA = 29;
    public static final int S_ASCEND = 30;
    public static final int SUN = 31;        // a bright golden burst over the sun's effects
    public static final int SUN_LASER = 32;  // solar lasers opening/dropping
    public static final int TENDRIL = 33;    // the spire darting / grasping
    public static final int TENDRIL_GRAB = 34;
    public static final int ORB = 35;        // thrown kinetic / pulled / detonated / warp
    public static final int IMPLODE = 36;
    public static final int DARK_SPHERE = 37;
    public static final int COCOON = 38;     // raised / broken up
    public static final int VOID_FALL = 39;
    public static final int VOID_LIFT = 40;
    public static final int HUD_OFF = 41;
    /**
     * No constant in this class uses 43; VOID_CAST is 42 and REVIVED is 44.
     */
    public static final int VOID_CAST = 42;
    public static final int REVIVED = 44;    // the vitae revival burst
    public static final int VOID_RISE = 45;  // the first emergence — gut-punch fade into new life
    public static final int K_AURA = 46;     // a code crackling over the held shockwave
    public static final int K_FISTS = 47;    // the hard-light fist striking
    public static final int K_CHARGE = 48;
    public static final int K_DASH = 49;     // the data boost / teleport blink
    /**
     * A tiered bolt is sent as K_BOLT0 + tier. Because K_BOOM is 54, only tiers 0 to 3 (ids 50 to
     * 53) stay clear of the next constant. For example, tier 2 gives 52, and tier 4 would collide
     * with K_BOOM.
     */
    public static final int K_BOLT0 = 50;    // the eye-bolt tiers (+ tier)
    public static final int K_BOOM = 54;     // the cracked code's burst
    public static final int K_WAVE = 55;     // the debuff corruption wave
    public static final int K_BINARY = 56;   // data flurry on a data-tier hit
    public static final int K_MISSILE = 57;  // the combat homer, in transit / detonating
    public static final int SUIT_OUT = 58;   // the rainbow materialise burst
    public static final int REMOTE = 59;     // Star Force remote control on an armor piece / a refusal
    public static final int SUIT_PARTS = 60; // armoring on / stripping off (rainbow flash)
    public static final int SUIT_WRAP = 61;  // the unibeam spiral wrap, tethered under the heart
    public static final int STARFISH = 62;   // the metro starfish orbits an ally's shields
    public static final int DRONE_BEAM = 63; // drones + healing shards at work
    public static final int SUIT_PIECES = 64; // pieces raining into the tower (C&C)
    public static final int DRONE_AIM = 65;  // C&C drone rides / a cannon salvo charging
    public static final int SUIT_LASER = 66; // shoulder lasers firing (N/S/E/W)
    public static final int KR_CLAP = 67;    // air-clap shockwave
    public static final int KR_SLAM = 68;    // journeyman ground slam (a rippling grid wave)
    public static final int KR_LIFT = 69;    // lifted blocks hanging about him
    public static final int KR_DASH = 70;    // the hovering grid drive
    public static final int KR_FLARE = 71;   // the flare wings flexing / bright startup flare
    public static final int FL_CHARGE = 72;  // a gauntlet charging over a target's head
    public static final int FL_LAUNCH = 73;  // the burst of force that throws
    public static final int FL_LAND = 74;    // the target settling, afloat
    public static final int OSMO_COAT = 75;  // metamaterial blocks locking onto the suit (warm, per-block)
    public static final int OSMO_ABSORB = 76; // the suit's own blocks unlocking back into the swarm
    public static final int OSMO_SHOT = 77;  // hexagonal panels torn free / restored
    public static final int SAND_STATE = 78; // the brownout burst on a state change (body marked S)
    public static final int SAND_PLUNGE = 79; // a streak of sand dropping out of the air
    public static final int SAND_THRUST = 80; // the spire bursting from the ground
    public static final int SAND_SCATTER = 81; // burst back to sand (catch/dismiss)
    public static final int SAND_PUSH = 82;   // the gust rolling out
    public static final int SAND_WRATH = 83;  // the dust tornado starting / dissolving
    public static final int SAND_SWELL = 84;  // the golem/titan rising (his size change lands here)
    public static final int ATL_RAISE = 85;  // water gathering around the raised hand
    public static final int ATL_SONAR = 86;  // the concussive ping ring
    public static final int ATL_SPIN = 87;   // the trident dancing at his side
    public static final int ATL_DECREE = 88; // a water pillar raised in answer
    public static final int ATL_CROWN = 89;
    public static final int GR_CHAIN = 90;   // links forming in the open air
    public static final int GR_LASH = 91;    // the held chain sweeping / vanishing
    public static final int GR_HURL = 92;    // the chain whipping tight about a thrown anvil
    public static final int GR_SLAM = 93;    // iron hammer on the ground
    public static final int GR_FORGE = 94;   // the foundry furnace flaring
    public static final int GR_STARE = 95;   // the red gaze ray
    public static final int CY_BLAST = 96;   // the grav-coil shockwave (high-speed strike)
    public static final int SP_THWIP = 97;   // the whip recoiled — a thin webline flickers out
    public static final int SP_COCOON = 98;  // webbing closing over a target / a wall raised
    public static final int SP_LINE = 99;    // the webline snapping out, body hung on it
    public static final int SP_YANK = 100;   // the tug that drags a grappled target in
    public static final int SP_STREAK = 101; // the rope-drop cushioned the landing (rainbow streaks)
    public static final int SP_SPREE = 102;  // the street volley of webs
    public static final int SY_REACH = 103;  // he snapped the whip to full length
    public static final int SY_LINE = 104;   // the lash as a hard blue line through the dark
    public static final int SY_JAVELIN = 105; // a thrown lightning shaft racing out
    public static final int SY_THROW = 106;  // the lash hurling an object, in flight / landed
    public static final int SY_SPIKES = 107; // the spikes grown through the clearing
    public static final int SY_PLUNGE = 108; // the dive with the static charging him
    public static final int SY_BULWARK = 109; // the floor cracked open under the raised soil
    public static final int TH_ARC = 110;    // his fist carrying the lightning charge
    public static final int TH_POINT = 111;  // the arm raised to 90 degrees / the strike jumping out
    public static final int TH_CALL = 112;   // the guns answering, the Mjolnir returning
    public static final int TH_PUNCH = 113;  // punching lightning home
    public static final int TH_SLAM = 114;   // the hammer meeting the ground
    public static final int TH_QUAKE = 115;  // the quake — the ground clawed open
    public static final int TH_AURA = 116;   // the warrior's guard holding
    public static final int TH_RAISE = 117;  // the nation on his shoulder lifting
    public static final int WOL_SLASH = 118;   // one sweep of the claws
    public static final int WOL_POUNCE = 119;  // launch / impact
    public static final int WOL_GUARD = 120;   // crossed forearms braced
    public static final int WOL_ROAR = 121;    // head thrown back / the howl's ring
    public static final int WOL_RAGE = 122;    // the crackle around the clenched fists
    public static final int WOL_BOND = 123;    // hand laid on a companion / placed at its side
    public static final int WOL_CLIMB = 124;   // claws working the stone
    public static final int WOL_RAGDOLL = 125; // flung back, tumbling
    public static final int MAG_PUSH = 126;    // the gravity bend / a willful shove
    public static final int MAG_CRUSH = 127;
    public static final int MAG_SHIELD = 128;
    public static final int MAG_PULL = 129;
    public static final int MAG_EMP = 130;
    public static final int MAG_LIFT = 131;
    public static final int MAG_SLAM = 132;
    public static final int WOL_METAL = 133;   // armed shears out / dissolving back into flesh
    public static final int PSY_TEMPLE = 134; // the temple furnace lighting
    public static final int PSY_WAVE = 135;   // a temple-strike's arc fire
    public static final int PSY_PUSH = 136;   // a bare-mind shove
    public static final int TP_SHIELD = 137;
    public static final int PSY_REACH = 138;  // the far slash / a phase blink
    public static final int PSY_HOLD = 139;   // a thought-latch sweeping through
    public static final int PSY_BEAM = 140;   // the iron beam from the cuff
    public static final int TK_AEGIS = 141;   // disc / barrier building
    public static final int TK_DOME = 142;
    public static final int PSY_WIDE = 143;   // a wide radiating surge
    public static final int PHX_RAPTOR = 144;
    public static final int PHX_DASH = 145;   // phasing / a flight boost
    public static final int PHX_AURA = 146;
    public static final int GB_THROW = 147;
    public static final int GB_CHARGE = 148;
    public static final int GB_VAULT = 149;   // a thraxan vaulting impact / a formation settling
    public static final int GB_SWEEP = 150;
    public static final int GB_BOMB = 151;    // tossed charge / formation strike
    public static final int GB_SLEIGHT = 152; // portal hop / displacement
    public static final int GB_FLUSH = 153;
    public static final int GB_OVERLOAD = 154;// form tell / eruption flush
    public static final int RG_GRAB = 155;
    public static final int RG_TOSS = 156;
    public static final int RG_CRASH = 157;
    public static final int RG_HAYMAKER = 158;
    public static final int CL_HOOK = 159;
    public static final int CL_UPPER = 160;
    public static final int CL_POUND = 161;   // wall-smash
    public static final int CL_CLANG = 162;   // a counter landing
    public static final int CL_GUARD = 163;
    public static final int CL_CHARGE = 164;
    public static final int CL_RAGDOLL = 165;
    public static final int ST_CAST = 166;    // Eye of Agamotto burst / impact
    public static final int ST_GALE = 167;
    public static final int ST_CONJURE = 168;
    public static final int ST_RAISE = 169;
    public static final int ST_STEER = 170;
    public static final int EL_BOLT = 171;    // chain-lightning forks / strike
    public static final int EL_BEAM = 172;
    public static final int EL_DASH = 173;    // the lightning-step blink
    public static final int EL_DRAIN = 174;   // power reaching out / a lethal drain charging
    public static final int EL_DEFIB = 175;
    public static final int EL_SHIELD = 176;
    public static final int EL_EMP = 177;
    public static final int BW_LASH = 178;    // the lash whipping home / turned aside
    public static final int BW_CONSTRICT = 179;
    public static final int BW_ZIP = 180;     // the blink to the target's elbow
    public static final int BW_PIN = 181;     // the joint lock / the throw to the floor
    public static final int BW_SPIN = 182;
    public static final int FJ_AURA = 183;    // the wind-rider's air cloak
    public static final int GS_PUNCH = 184;   // air-step / counter strike
    public static final int GS_PHANTOM = 185; // the phantom copies appearing
    public static final int OFA_TEXAS = 186;  // the charging 50%
    public static final int OFA_CAROLINA = 187; // the moving 85% — the forearm tears open
    public static final int OFA_LEAP = 188;
    public static final int OFA_DETROIT = 189; // the wind whip
    public static final int OFA_SPIN = 190;    // the blade stance
    public static final int OFA_UNITED = 191;  // the wind pillar
    public static final int OFA_CHARGE = 192;
    public static final int OFA_CRATER = 193;  // the ground strike
    public static final int OFA_MIGHT = 194;   // detroit smash
    public static final int NIN_COWL = 195;    // the eye-port glow
    public static final int NIN_PUNCH = 196;   // air-step / double tap
    public static final int NIN_KICK = 197;
    public static final int NIN_SPIN = 198;    // the blade draw
    public static final int NIN_BROKEN = 199;
    public static final int OFA_SKY = 200;     // the far strike
    public static final int AFO_HAND = 201;    // the force-hand opening/forming
    public static final int AFO_GRAB = 202;    // the force-hand grasping tight (+ lift)
    public static final int AFO_KNEEL = 203;   // the crouched/bowed ability pose
    public static final int EXP_DASH = 204;    // afterburners
    public static final int EXP_JUMP = 205;    // jump-boosting into the air
    public static final int EXP_HOOK = 206;    // the line snapping out / reeling in
    public static final int EXP_GRENADE = 207; // grenades laid down
    public static final int EXP_AP = 208;      // the cannon powering up
    public static final int EXP_SPIN = 209;    // the chain-blade spinning
    public static final int EXP_PIN = 210;     // the joint lock
    public static final int EXP_BEAM = 211;    // the localised lance
    public static final int EXP_WHITEOUT = 212; // a nearby flare with full shade — whiteout
    /**
     * BC_DEAD (214) is declared before BC_BONES (213); the values, not the order, are what go out.
     */
    public static final int BC_DEAD = 214;     // playing dead (the monster's eyes close)
    public static final int BC_BONES = 213;    // re-forming from the bones
    public static final int ENG_HEAT = 215;    // the shoulder vents flaring white
    public static final int ENG_KICK = 216;    // a kick making contact
    public static final int ENG_DROP = 217;    // flare-dropped onto the battlefield
    public static final int ENG_DASH = 218;    // the shoulder-drive boost
    public static final int ENG_SPIN = 219;    // the cyclone spin (follows the rider)
    public static final int ENG_SLIDE = 220;   // body-slide sparking plow
    public static final int ENG_REV = 221;     // the chest engine idling louder
    public static final int SA_PUNCH = 222;    // the soft hit
    public static final int SA_STOMP = 223;    // the ground sway
    public static final int SA_SLAM = 224;     // leapt down on target
    public static final int HC_GAUGE = 225;    // the iris raising
    public static final int HC_STOMP = 226;    // each heavy step's ground pulse
    public static final int HC_TORRENT = 227;  // the water punching through the palm
    public static final int HC_JET = 228;      // the high boosters / brake flare
    public static final int HC_PUNCH = 229;    // arm extending into a hook
    public static final int FL_DASH = 230;     // hand-throttles firing forward
    public static final int FL_SPIDER = 231;   // the spider mode palms digging in (+ anchor)
    public static final int FL_UPPERCUT = 232; // a leapt strike
    public static final int FL_HAZE = 233;     // mist thickening about him
    public static final int FL_PROMINENCE = 234; // perimeter streams / the focused spear
    public static final int HC_FROST = 235;    // the frost-arc letting go
    public static final int DERELICT_SEEN = 236; // a faint ghost ring — a derelict memory is near
    public static final int BEYOND_FLY = 237;    // the boosters cutting a contrail
    public static final int RADIATION = 238;     // the irradiated bearer's sick-green glow
    /**
     * LANTERN_SHOT is 266, the highest id in the class, though it is declared among the 230s and
     * 240s. Check this value as well as the last line before picking a new id.
     */
    public static final int LANTERN_SHOT = 266;  // the ring bending a quick photon bolt
    public static final int SHZ_BOLT = 242;    // a Shazam lightning bolt striking
    public static final int SHZ_BEAM = 243;    // the holy casting its power
    public static final int SHZ_STORM = 244;   // lightning raining down (wide)
    public static final int SHZ_PUNCH = 245;   // the thunderous hit
    public static final int SHZ_SLAM = 246;    // the ground cracking under the blow
    /**
     * LEX_AXE, CELL_REGEN and SHIP_CRASH count down from 241 to 239 after the 242 to 246 run. The
     * whole 239 to 266 range is taken, with no gaps.
     */
    public static final int LEX_AXE = 241;     // the upward arc / hurled axe / sonic bloom
    public static final int CELL_REGEN = 240;  // the slow heal ember / a killing blast
    public static final int SHIP_CRASH = 239;  // the Scout lands nearby, gently split open
    public static final int TITAN_BITE = 247;  // the roar/jaws snap (POUNCE/ONGROUND/RAGE)
    public static final int TITAN_AURA = 248;  // scalding steam clouds off the hide
    public static final int TITAN_STRIKE = 249; // charging fist tell / swing impact
    public static final int TITAN_PUNCH = 250;  // the hurled segmented fist, in flight
    public static final int TITAN_KICK = 251;
    public static final int TITAN_HARDEN = 252; // colossal bone-plating armour raised
    public static final int TITAN_ROAR = 253;   // the mouth full of light / the shockwave ring
    public static final int TITAN_BERSERK = 254; // the sun effect erupting
    public static final int TITAN_SMASH = 255;  // cranium-first downward crush
    public static final int TITAN_CHARGE = 256; // the hardening crackle over the crystal fist
    public static final int TITAN_SHED = 257;   // plates falling away in sheet-lightning
    public static final int TITAN_FORTRESS = 258; // the final phase's shining bone
    public static final int TITAN_SWEEP = 259;  // head-first sweep
    public static final int TITAN_STOMP = 260;  // a city-walking footfall
    public static final int TITAN_STEAM = 261;  // gorge steam from a struck eruption's blast
    public static final int PURE_TITAN = 262;   // the chest drawing shut, white-hot — the steam catch-up
    public static final int PURE_DEVOUR = 263;  // a titan reaching for the nape
    public static final int TITAN_NAPE = 264;   // plate opening at the nape
    public static final int TITAN_CUT = 265;    // flesh split lengthwise into jaws

    /** Flick the {@code kind} state on for {@code ticks} to all players tracking the actor (not the actor). */
    public static void sendFor(Entity who, int kind, int ticks) {
        // This goes only to players tracking the actor. If the actor is a player, their own client
        // never gets it. Both positions and the intensity go out as zero. The empty payload array
        // is the unused vararg of extra payloads.
        PacketDistributor.sendToPlayersTrackingEntity(who, new ActionFxS2C(who.getId(), kind, ticks,
                0, 0, 0, 0, 0, 0, 0), new CustomPacketPayload[0]);
    }

    /** Send {@code kind} to the actor and everyone tracking them. */
    public static void send(ServerPlayer who, int kind, int ticks) {
        // Both positions go out as the zero vector and intensity as 0.
        send(who, kind, ticks, Vec3.ZERO, Vec3.ZERO, 0);
    }

    /** As {@link #send}, plus an {@code intensity}. */
    public static void send(ServerPlayer who, int kind, int ticks, int intensity) {
        send(who, kind, ticks, Vec3.ZERO, Vec3.ZERO, intensity);
    }

    /** As {@link #send}, plus an {@code origin}. */
    public static void send(ServerPlayer who, int kind, int ticks, Vec3 origin) {
        send(who, kind, ticks, origin, Vec3.ZERO, 0);
    }

    /** The full form: an {@code origin}, a {@code targetPos} and an {@code intensity}. */
    public static void send(ServerPlayer who, int kind, int ticks, Vec3 origin, Vec3 targetPos, int intensity) {
        // This version also sends to the actor's own client, unlike sendFor and sendFrom. That is
        // why it takes a ServerPlayer rather than any Entity. All three vectors and the intensity
        // go out exactly as given.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(who,
                new ActionFxS2C(who.getId(), kind, ticks, origin.x, origin.y, origin.z,
                        targetPos.x, targetPos.y, targetPos.z, intensity),
                new CustomPacketPayload[0]);
    }

    /**
     * Emit an fx from any entity (it needn't be a player) to everyone tracking it; the entity
     * itself is not sent the packet.
     */
    public static void sendFrom(Entity who, int kind, int ticks, Vec3 origin, Vec3 targetPos, int intensity) {
        // Any entity can be the source here, such as a mob or a projectile. Because no one is
        // "self", the entity never receives it, even when it is a player.
        PacketDistributor.sendToPlayersTrackingEntity(who, new ActionFxS2C(who.getId(), kind, ticks,
                origin.x, origin.y, origin.z, targetPos.x, targetPos.y, targetPos.z, intensity), new CustomPacketPayload[0]);
    }

    /** Revert an actor's {@code kind} state now (end of an action). */
    public static void stop(ServerPlayer who, int kind) {
        // A duration of 0 ticks is the revert signal. It goes to the actor and to trackers, the
        // same audience as send.
        send(who, kind, 0);
    }
}
