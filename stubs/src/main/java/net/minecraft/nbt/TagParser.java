// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.nbt;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * Reads a tag written as text (SNBT): {key: value, ...}, [value, ...], a string in double or
 * single quotes (backslash escapes the next character) or bare, a whole number (int; with b or l a
 * byte or long), a decimal (double; with f or d a float or double), true and false (bytes).
 */
public class TagParser {
    private final StringReader reader;

    public TagParser(StringReader reader) {
        this.reader = reader;
    }

    public Tag readValue() throws CommandSyntaxException {
        skipSpaces();
        if (!reader.canRead()) throw CommandSyntaxException.at(reader, reader.getCursor(), "Expected value");
        char c = reader.peek();
        if (c == '{') {
            CompoundTag tag = new CompoundTag();
            readEntries('}', () -> {
                String key = readString();
                skipSpaces();
                expect(':');
                tag.put(key, readValue());
            });
            return tag;
        }
        if (c == '[') {
            ListTag list = new ListTag();
            readEntries(']', () -> list.add(readValue()));
            return list;
        }
        if (c == '"' || c == '\'') return StringTag.valueOf(readString());
        return typed(readString());
    }

    private interface Entry {
        void read() throws CommandSyntaxException;
    }

    /** The entries between the opening character at the cursor and {@code end}, separated by commas. */
    private void readEntries(char end, Entry entry) throws CommandSyntaxException {
        reader.skip();
        skipSpaces();
        if (reader.canRead() && reader.peek() == end) {
            reader.skip();
            return;
        }
        while (true) {
            entry.read();
            skipSpaces();
            if (reader.canRead() && reader.peek() == ',') {
                reader.skip();
                continue;
            }
            expect(end);
            return;
        }
    }

    private String readString() throws CommandSyntaxException {
        skipSpaces();
        int start = reader.getCursor();
        if (!reader.canRead() || reader.peek() != '"' && reader.peek() != '\'') {
            String bare = reader.readUnquotedString();
            if (bare.isEmpty()) throw CommandSyntaxException.at(reader, start, "Expected value");
            return bare;
        }
        char quote = reader.peek();
        reader.skip();
        StringBuilder out = new StringBuilder();
        while (reader.canRead() && reader.peek() != quote) {
            if (reader.peek() == '\\') reader.skip();
            if (!reader.canRead()) break;
            out.append(reader.peek());
            reader.skip();
        }
        if (!reader.canRead()) throw CommandSyntaxException.at(reader, start, "Unclosed quoted string");
        reader.skip();
        return out.toString();
    }

    /**
     * There is no short suffix s and no exponent here, so 5s or 1.5e3 stay strings. The game reads
     * these as a short and a double.
     */
    private static Tag typed(String text) {
        if (text.equals("true") || text.equals("false")) return ByteTag.valueOf((byte) (text.equals("true") ? 1 : 0));
        try {
            if (text.matches("[-+]?\\d+")) return IntTag.valueOf(Integer.parseInt(text));
            if (text.matches("[-+]?\\d+[bB]")) return ByteTag.valueOf(Byte.parseByte(text.substring(0, text.length() - 1)));
            if (text.matches("[-+]?\\d+[lL]")) return LongTag.valueOf(Long.parseLong(text.substring(0, text.length() - 1)));
            if (text.matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)[fF]")) return FloatTag.valueOf(Float.parseFloat(text));
            if (text.matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)[dD]|[-+]?(\\d+\\.\\d*|\\.\\d+)")) return DoubleTag.valueOf(Double.parseDouble(text));
        } catch (NumberFormatException e) {
            // out of range for its type: read as a string, as the game does
        }
        return StringTag.valueOf(text);
    }

    private void expect(char c) throws CommandSyntaxException {
        if (!reader.canRead() || reader.peek() != c) throw CommandSyntaxException.at(reader, reader.getCursor(), "Expected '" + c + "'");
        reader.skip();
    }

    /**
     * Only the space character is skipped here. The game's parser skips any whitespace, so a tab
     * or newline between tokens is an error in this stub.
     */
    private void skipSpaces() {
        while (reader.canRead() && reader.peek() == ' ') reader.skip();
    }
}
