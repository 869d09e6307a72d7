// Stand-in for Minecraft's RegistryByteBuf (net.minecraft.class_9129): a wrapper over a Netty ByteBuf that really writes and reads.
// Strings are a VarInt byte length followed by UTF-8 bytes; UUIDs are two longs.
package net.minecraft;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class class_9129 {
    private final ByteBuf buf;

    public class_9129(ByteBuf buf) {
        this.buf = buf;
    }

    /** stand-in: a buffer to read the given bytes from */
    public static class_9129 of(byte[] bytes) {
        return new class_9129(Unpooled.copiedBuffer(bytes));
    }

    /** stand-in: the readable bytes (without consuming them) */
    public byte[] toByteArray() {
        return ByteBufUtil.getBytes(buf);
    }

    public int readableBytes() {
        return buf.readableBytes();
    }

    public int readInt() {
        return buf.readInt();
    }

    public boolean readBoolean() {
        return buf.readBoolean();
    }

    public class_9129 writeInt(int value) {
        return method_53002(value);
    }

    public class_9129 writeBoolean(boolean value) {
        return method_52964(value);
    }

    /** writeInt(int) */
    public class_9129 method_53002(int value) {
        buf.writeInt(value);
        return this;
    }

    /** writeBoolean(boolean) */
    public class_9129 method_52964(boolean value) {
        buf.writeBoolean(value);
        return this;
    }

    /** writeString(String) */
    public class_9129 method_10814(String value) {
        // Writes a string of any length, unlike Minecraft's writeString, which throws an
        // EncoderException for strings over 32767 characters or with UTF-8 longer than three times
        // that.
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        int length = bytes.length;
        while ((length & ~0x7F) != 0) {
            buf.writeByte((length & 0x7F) | 0x80);
            length >>>= 7;
        }
        buf.writeByte(length);
        buf.writeBytes(bytes);
        return this;
    }

    /** readString() */
    public String method_19772() {
        int length = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) {
                throw new IllegalStateException("VarInt too big");
            }
            byte b = buf.readByte();
            length |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                break;
            }
        }
        // Only the readable bytes bound the length here, while Minecraft's readString also rejects
        // strings over 32767 characters with a DecoderException.
        if (length < 0 || length > buf.readableBytes()) {
            throw new IndexOutOfBoundsException("String length " + length + " exceeds " + buf.readableBytes() + " readable bytes");
        }
        byte[] bytes = new byte[length];
        buf.readBytes(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /** writeUuid(UUID) */
    public class_9129 method_10797(UUID uuid) {
        buf.writeLong(uuid.getMostSignificantBits());
        buf.writeLong(uuid.getLeastSignificantBits());
        return this;
    }

    /** readUuid() */
    public UUID method_10790() {
        return new UUID(buf.readLong(), buf.readLong());
    }
}
