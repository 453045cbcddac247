// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * A mob's goals by priority (lower first). Each tick: running goals that can no longer go on
 * stop; then each idle goal whose canUse holds starts, unless a running goal of the same or a
 * more urgent priority holds one of its flags (a less urgent one that may be interrupted is
 * stopped for it); then the running goals tick.
 */
public class GoalSelector {
    private final List<Entry> goals = new ArrayList<>();

    public void addGoal(int priority, Goal goal) {
        goals.add(new Entry(priority, goal));
        // Sorting makes each tick try goals in priority order; the game tries them in the order
        // added.
        goals.sort(Comparator.comparingInt(e -> e.priority));
    }

    public void tick() {
        for (Entry e : goals) {
            if (e.running && !e.goal.canContinueToUse()) {
                e.running = false;
                e.goal.stop();
            }
        }
        for (Entry e : goals) {
            if (e.running || !canStart(e) || !e.goal.canUse()) continue;
            for (Entry other : goals) {
                if (other.running && shares(e, other)) {
                    other.running = false;
                    other.goal.stop();
                }
            }
            e.running = true;
            e.goal.start();
        }
        for (Entry e : goals) {
            if (e.running) e.goal.tick();
        }
    }

    private boolean canStart(Entry e) {
        for (Entry other : goals) {
            if (other != e && other.running && shares(e, other)
                    && (other.priority <= e.priority || !other.goal.isInterruptable())) return false;
        }
        return true;
    }

    private static boolean shares(Entry a, Entry b) {
        for (Goal.Flag flag : a.goal.getFlags()) {
            if (b.goal.getFlags().contains(flag)) return true;
        }
        return false;
    }

    private static final class Entry {
        final int priority;
        final Goal goal;
        boolean running;

        Entry(int priority, Goal goal) {
            this.priority = priority;
            this.goal = goal;
        }
    }
}
