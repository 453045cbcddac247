// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.level.block.entity;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.DyeColor;

/** One side of a sign: four lines, a dye colour and whether the text glows. Changes give a new text. */
public final class SignText {
    /** Lines are saved as plain text. */
    public static final Codec<SignText> DIRECT_CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.listOf().fieldOf("messages").forGetter(t -> t.plainLines()),
            Codec.STRING.optionalFieldOf("color", "black").forGetter(t -> t.color.name().toLowerCase(Locale.ROOT)),
            Codec.BOOL.optionalFieldOf("has_glowing_text", false).forGetter(t -> t.glowing)
    ).apply(i, SignText::read));

    /**
     * No filtered messages are kept, unlike the game's sign text.
     */
    private final Component[] messages;
    private final DyeColor color;
    private final boolean glowing;

    public SignText() {
        this(new Component[] {Component.empty(), Component.empty(), Component.empty(), Component.empty()}, DyeColor.BLACK, false);
    }

    private SignText(Component[] messages, DyeColor color, boolean glowing) {
        this.messages = messages;
        this.color = color;
        this.glowing = glowing;
    }

    private static SignText read(List<String> lines, String color, boolean glowing) {
        Component[] messages = new SignText().messages;
        // Extra lines are dropped and missing ones stay empty here, where the game's codec rejects
        // a list that is not four long; lines also lose their styling.
        for (int i = 0; i < Math.min(4, lines.size()); i++) messages[i] = Component.literal(lines.get(i));
        DyeColor dye = DyeColor.BLACK;
        for (DyeColor c : DyeColor.values()) if (c.name().toLowerCase(Locale.ROOT).equals(color)) dye = c;
        return new SignText(messages, dye, glowing);
    }

    private List<String> plainLines() {
        List<String> out = new ArrayList<>();
        for (Component c : messages) out.add(c.getString());
        return out;
    }

    public SignText setMessage(int line, Component text) {
        Component[] next = messages.clone();
        next[line] = text;
        return new SignText(next, color, glowing);
    }

    public SignText setColor(DyeColor color) {
        return new SignText(messages, color, glowing);
    }

    public SignText setHasGlowingText(boolean glowing) {
        return new SignText(messages, color, glowing);
    }
}
