/*
 * Drives the /galriria power command through play, which takes command lines and returns the
 * printed chat, packet and screen lines. Each test then checks that output and the power state
 * read back through power() and player(). The first test grants, reads, lists and removes in one
 * sequence, so its later checks rely on the earlier grant. The other tests cover variant and
 * target arguments, and the refusals for an unknown id, a missing player, an incomplete command
 * and a low permission level.
 */
package com.galriria.supesmod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galriria.supesmod.power.Power;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;

import org.junit.jupiter.api.Test;

import standin.GameHost;

/** Job 2: /galriria power add, remove, get and list, and the command's bounds and errors. */
class PowerCommandTest extends HostTest {

    @Test
    void powersAreGrantedReadListedAndRemoved() {
        // With no player argument, add and get act on the command's own source, which is Dev here.
        List<String> out = play("/galriria power add thing", "/galriria power get", "/galriria power list");
        assertPrinted(out, "[chat] Gave The Thing to Dev");
        assertPrinted(out, "[s2c] galriria:sync_power");
        assertPrinted(out, "[chat] Dev has power: The Thing");
        assertEquals(Power.THING, power().getPower().orElseThrow());
        // The Thing's +20 max health is applied with the power.
        assertEquals(40.0f, player().getMaxHealth());
        // Every id, with no separator after the last.
        String listed = out.stream().filter(l -> l.startsWith("[chat] Powers: ")).findFirst().orElseThrow();
        assertTrue(listed.startsWith("[chat] Powers: super_soldier, heart_herb, "), listed);
        // The check reads the id of the last enum constant, so it still holds when more powers are
        // added after the first two.
        assertTrue(listed.endsWith(", " + Power.values()[Power.values().length - 1].id()), listed);

        out = play("/galriria power remove Dev", "/galriria power get Dev");
        assertPrinted(out, "[chat] Removed power from Dev");
        assertPrinted(out, "[chat] Dev has power: none");
        assertTrue(power().getPower().isEmpty());
        // Removing the power also takes its bonus back off, so max health returns to the base 20.
        assertEquals(20.0f, player().getMaxHealth());
    }

    @Test
    void aVariantAndATargetGoWithTheGrant() {
        assertPrinted(play("/galriria power add one_for_all variant ninth Dev"), "[chat] Gave One For All to Dev");
        assertEquals(Power.ONE_FOR_ALL, power().getPower().orElseThrow());
        assertEquals("ninth", power().getVariant().orElseThrow());
    }

    @Test
    void badInputIsRefusedAndChangesNothing() {
        play("/galriria power add thing");
        List<String> out = play("/galriria power add nonsense", "/galriria power get Nobody",
                "/galriria power add", "/galriria power");
        assertPrinted(out, "[chat] Unknown power: nonsense");
        assertPrinted(out, "[chat] No player was found");
        assertPrinted(out, "[chat] Unknown or incomplete command");
        // The earlier grant survives every refused command, so the owned list still holds exactly
        // that one id.
        assertEquals(List.of(Power.THING.id()), power().ownedPowerIds());
        // Below permission level 2 the root itself is refused.
        CommandSourceStack plain = new CommandSourceStack(player(), 0, GameHost.server());
        // A direct call to the dispatcher with a level-0 source makes the refusal a thrown
        // CommandSyntaxException rather than a printed line.
        assertThrows(CommandSyntaxException.class,
                () -> GameHost.server().getCommands().getDispatcher().execute("galriria power remove", plain));
        assertEquals(Power.THING, power().getPower().orElseThrow());
    }
}
