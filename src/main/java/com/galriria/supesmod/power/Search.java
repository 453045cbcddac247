package com.galriria.supesmod.power;

import com.galriria.supesmod.registry.GalririaAttachments;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;

/**
 * SEARCH: while a scanner's hostile (slot 0) or powered (slot 1) toggle is on, nearby
 * living entities glow through coloured scoreboard teams — hostile mobs, neutral
 * mobs/players, single-power players and multi-power players.
 */
public final class Search {

	public static final int COLOR = 0xFF7FE8FF;
	public static final int SLOT_HOSTILE = 0;
	public static final int SLOT_POWERED = 1;
	private static final double RANGE = 48.0;

	private static final String TEAM_HOSTILE = "galriria_scan_hostile";  // RED   — Enemy
	private static final String TEAM_NEUTRAL = "galriria_scan_neutral";  // GOLD  — NeutralMob or Player
	private static final String TEAM_POWERED = "galriria_scan_powered";  // WHITE — player holding exactly one power
	private static final String TEAM_MULTI = "galriria_scan_multi";      // AQUA  — player holding more than one

	private Search() {}

	/** Scoreboard name → the team we currently put that entity on. */
	private static final Map<String, String> LIT = new HashMap<>();
	/** name → UUID of the lit entity, used to clear its glowing tag. */
	private static final Map<String, UUID> LIT_IDS = new HashMap<>();
	/** UUIDs that were not loaded when unlit; their glowing tag is cleared once they load again. */
	private static final Set<UUID> UNLIT_PENDING = new HashSet<>();

	public static void serverTick(net.minecraft.server.MinecraftServer server) {
		UNLIT_PENDING.removeIf(id -> clearGlow(server, id));
		// Rebuild the wanted glow every tick as name → team.
		Map<String, String> wanted = new HashMap<>();
		Map<String, Entity> entities = new HashMap<>(); // name → live entity this scan, for lighting
		for (ServerPlayer scanner : server.getPlayerList().getPlayers()) {
			PowerData data = scanner.getData(GalririaAttachments.POWER);
			if (!data.hasPowerId(Power.SEARCH.id())) continue;
			boolean hostile = data.toggleFor(Power.SEARCH.id(), SLOT_HOSTILE);
			boolean powered = data.toggleFor(Power.SEARCH.id(), SLOT_POWERED);
			if (!hostile && !powered) continue;

			ServerLevel level = scanner.serverLevel();
			for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
					scanner.getBoundingBox().inflate(RANGE), e -> e != scanner && e.isAlive())) {
				String team = classify(target, hostile, powered);
				if (team == null) continue;
				// Powered and multi claims always win. A later hostile or neutral result may
				// overwrite an earlier one, so with several scanners the last one wins.
				String held = wanted.get(target.getScoreboardName());
				// One glow per name: a powered/multi team is never replaced; hostile/neutral may be.
				if (held != null && !TEAM_HOSTILE.equals(held) && !TEAM_NEUTRAL.equals(held)) continue;
				wanted.put(target.getScoreboardName(), team);
				entities.put(target.getScoreboardName(), target);
			}
		}

		Scoreboard board = server.getScoreboard();
		ensureTeams(board);

		// Release everything no longer wanted.
		java.util.Set<String> stale = new java.util.HashSet<>(LIT.keySet());
		stale.removeAll(wanted.keySet());
		for (String name : stale) unlight(server, board, name);

		for (Map.Entry<String, String> entry : wanted.entrySet()) {
			String name = entry.getKey();
			String team = entry.getValue();
			if (team.equals(LIT.get(name))) continue; // already lit on the right team
			if (LIT.containsKey(name)) unlight(server, board, name); // wrong colour: repaint
			PlayerTeam pt = board.getPlayerTeam(team);
			if (pt == null) continue;
			// Leave entities that are on someone else's team alone.
			PlayerTeam current = board.getPlayersTeam(name);
			// Entities on a team outside the galriria_scan_ prefix are skipped and stay unlit.
			if (current != null && !current.getName().startsWith("galriria_scan_")) continue;
			board.addPlayerToTeam(name, pt);
			Entity e = entities.get(name);
			if (e != null) {
				e.setGlowingTag(true); // the glow colour comes from the team
				LIT_IDS.put(name, e.getUUID());
			}
			LIT.put(name, team);
		}
	}

	/** Null = not a scan target for this scanner's active slots. */
	private static String classify(LivingEntity target, boolean hostileScan, boolean poweredScan) {
		// A player with no powers falls through and, under a hostile scan, shows as neutral.
		if (poweredScan && target instanceof ServerPlayer other) {
			PowerData data = other.getData(GalririaAttachments.POWER);
			int owned = data.ownedCount();
			if (owned > 1) return TEAM_MULTI;
			if (owned == 1) return TEAM_POWERED;
		}
		if (hostileScan) {
			if (target instanceof Enemy) return TEAM_HOSTILE;
			if (target instanceof NeutralMob || target instanceof Player) return TEAM_NEUTRAL;
		}
		return null;
	}

	private static void unlight(net.minecraft.server.MinecraftServer server, Scoreboard board, String name) {
		String team = LIT.remove(name);
		UUID id = LIT_IDS.remove(name);
		// Only take the entity off the team we put it on.
		PlayerTeam current = board.getPlayersTeam(name);
		// The team membership is left alone if something else has since moved the name to another
		// team.
		if (current != null && team != null && current.getName().equals(team)) {
			board.removePlayerFromTeam(name, current);
		}
		if (id == null) return;
		if (!clearGlow(server, id)) UNLIT_PENDING.add(id);
	}

	private static boolean clearGlow(net.minecraft.server.MinecraftServer server, UUID id) {
		// Every level is searched because the entity may have changed dimension since it was lit.
		for (ServerLevel level : server.getAllLevels()) {
			Entity e = level.getEntity(id);
			if (e != null) { e.setGlowingTag(false); return true; }
		}
		return false;
	}

	private static void ensureTeams(Scoreboard board) {
		team(board, TEAM_HOSTILE, ChatFormatting.RED);
		team(board, TEAM_NEUTRAL, ChatFormatting.GOLD);
		team(board, TEAM_POWERED, ChatFormatting.WHITE);
		team(board, TEAM_MULTI, ChatFormatting.AQUA);
	}

	private static void team(Scoreboard board, String name, ChatFormatting colour) {
		PlayerTeam existing = board.getPlayerTeam(name);
		// Only created when missing. An existing team keeps whatever colour it already has.
		if (existing == null) {
			existing = board.addPlayerTeam(name);
			existing.setColor(colour);
			existing.setSeeFriendlyInvisibles(false);
		}
	}

	/** Drop the bookkeeping without touching teams or glowing tags. */
	public static void forget() {
		LIT.clear();
		LIT_IDS.clear();
		UNLIT_PENDING.clear();
	}

	/** Unlight everything currently lit, then clear the bookkeeping. */
	public static void clearAll(net.minecraft.server.MinecraftServer server) {
		Scoreboard board = server.getScoreboard();
		for (String name : new java.util.HashSet<>(LIT.keySet())) unlight(server, board, name);
		// unlight has already emptied LIT. LIT_IDS is cleared as well.
		LIT_IDS.clear();
	}
}
