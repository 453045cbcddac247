// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.nbt;

import io.netty.buffer.ByteBuf;
import net.minecraft.network.FriendlyByteBuf;

/**
 * One value of the named-binary-tag format. Each kind has its type id; {@link #write} and
 * {@link #read} put a tag on a buffer as its id followed by its payload.
 */
public interface Tag {
    byte TAG_END = 0;
    byte TAG_BYTE = 1;
    byte TAG_INT = 3;
    byte TAG_LONG = 4;
    byte TAG_FLOAT = 5;
    byte TAG_DOUBLE = 6;
    byte TAG_STRING = 8;
    byte TAG_LIST = 9;
    byte TAG_COMPOUND = 10;
    byte TAG_INT_ARRAY = 11;
    byte TAG_LONG_ARRAY = 12;
    /** Matches any numeric kind in {@link CompoundTag#contains(String, int)}. */
    int TAG_ANY_NUMERIC = 99;

    byte getId();

    Tag copy();

    /** The value as text: a string's own text, a number's digits, a compound in braces. */
    String getAsString();

    static void write(ByteBuf buf, Tag tag) {
        if (tag == null) {
            buf.writeByte(TAG_END);
            return;
        }
        buf.writeByte(tag.getId());
        writePayload(buf, tag);
    }

    static Tag read(ByteBuf buf) {
        byte id = buf.readByte();
        return id == TAG_END ? null : readPayload(buf, id);
    }

    /**
     * Here lists and compounds start with a varint count, every element carries its own id, and
     * strings have a varint byte length. In the game's NBT form, a list has one element id and an
     * int length. A compound ends with a 0 byte, and a string has an unsigned short length. So
     * these bytes do not match what the game reads or writes.
     */
    private static void writePayload(ByteBuf buf, Tag tag) {
        switch (tag.getId()) {
            case TAG_END -> { }
            case TAG_BYTE -> buf.writeByte(((ByteTag) tag).getAsByte());
            case TAG_INT -> buf.writeInt(((IntTag) tag).getAsInt());
            case TAG_LONG -> buf.writeLong(((LongTag) tag).getAsLong());
            case TAG_FLOAT -> buf.writeFloat(((FloatTag) tag).getAsFloat());
            case TAG_DOUBLE -> buf.writeDouble(((DoubleTag) tag).getAsDouble());
            case TAG_STRING -> FriendlyByteBuf.writeUtf(buf, tag.getAsString());
            case TAG_LIST -> {
                ListTag list = (ListTag) tag;
                FriendlyByteBuf.writeVarInt(buf, list.size());
                for (Tag element : list) write(buf, element);
            }
            case TAG_COMPOUND -> {
                CompoundTag compound = (CompoundTag) tag;
                FriendlyByteBuf.writeVarInt(buf, compound.size());
                for (String key : compound.getAllKeys()) {
                    FriendlyByteBuf.writeUtf(buf, key);
                    write(buf, compound.get(key));
                }
            }
            case TAG_INT_ARRAY -> {
                int[] values = ((IntArrayTag) tag).getAsIntArray();
                FriendlyByteBuf.writeVarInt(buf, values.length);
                for (int v : values) buf.writeInt(v);
            }
            case TAG_LONG_ARRAY -> {
                long[] values = ((LongArrayTag) tag).getAsLongArray();
                FriendlyByteBuf.writeVarInt(buf, values.length);
                for (long v : values) buf.writeLong(v);
            }
            default -> throw new IllegalArgumentException("Unknown tag id " + tag.getId());
        }
    }

    private static Tag readPayload(ByteBuf buf, byte id) {
        switch (id) {
            case TAG_BYTE: return ByteTag.valueOf(buf.readByte());
            case TAG_INT: return IntTag.valueOf(buf.readInt());
            case TAG_LONG: return LongTag.valueOf(buf.readLong());
            case TAG_FLOAT: return FloatTag.valueOf(buf.readFloat());
            case TAG_DOUBLE: return DoubleTag.valueOf(buf.readDouble());
            case TAG_STRING: return StringTag.valueOf(FriendlyByteBuf.readUtf(buf));
            case TAG_LIST: {
                int n = FriendlyByteBuf.readVarInt(buf);
                ListTag list = new ListTag();
                for (int i = 0; i < n; i++) list.add(read(buf));
                return list;
            }
            case TAG_COMPOUND: {
                int n = FriendlyByteBuf.readVarInt(buf);
                CompoundTag compound = new CompoundTag();
                for (int i = 0; i < n; i++) {
                    String key = FriendlyByteBuf.readUtf(buf);
                    compound.put(key, read(buf));
                }
                return compound;
            }
            case TAG_INT_ARRAY: {
                int[] values = new int[FriendlyByteBuf.readVarInt(buf)];
                for (int i = 0; i < values.length; i++) values[i] = buf.readInt();
                return new IntArrayTag(values);
            }
            case TAG_LONG_ARRAY: {
                long[] values = new long[FriendlyByteBuf.readVarInt(buf)];
                for (int i = 0; i < values.length; i++) values[i] = buf.readLong();
                return new LongArrayTag(values);
            }
            default:
                throw new IllegalArgumentException("Unknown tag id " + id);
        }
    }
}
