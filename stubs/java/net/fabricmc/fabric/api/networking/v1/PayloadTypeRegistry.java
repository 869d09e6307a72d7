// Stand-in for Fabric API's PayloadTypeRegistry: payload id -> codec, one registry per direction.
package net.fabricmc.fabric.api.networking.v1;

import io.netty.buffer.Unpooled;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public final class PayloadTypeRegistry {
    private static final PayloadTypeRegistry PLAY_C2S = new PayloadTypeRegistry("play C2S");
    private static final PayloadTypeRegistry PLAY_S2C = new PayloadTypeRegistry("play S2C");

    private final String side;
    private final Map<String, class_9139<class_9129, ? extends class_8710>> codecs = new ConcurrentHashMap<>();

    private PayloadTypeRegistry(String side) { this.side = side; }

    public static PayloadTypeRegistry playC2S() { return PLAY_C2S; }

    public static PayloadTypeRegistry playS2C() { return PLAY_S2C; }

    /** Registers (or replaces) the codec for a payload id; returns the id. */
    @SuppressWarnings("unchecked")
    public <T extends class_8710> class_8710.class_9154<T> register(class_8710.class_9154<T> id, class_9139<? super class_9129, T> codec) {
        codecs.put(id.id().toString(), (class_9139<class_9129, T>) codec);
        return id;
    }

    /** Stand-in: the codec registered for "ns:path", or null. */
    public class_9139<class_9129, ? extends class_8710> codec(String id) { return codecs.get(id); }

    /** Stand-in: writes the payload through its registered codec and returns the bytes. */
    @SuppressWarnings("unchecked")
    public byte[] encode(class_8710 payload) {
        String id = payload.method_56479().id().toString();
        class_9139<class_9129, class_8710> codec = (class_9139<class_9129, class_8710>) codec(id);
        if (codec == null) throw new IllegalArgumentException("Payload " + id + " is not registered for " + side);
        class_9129 buf = new class_9129(Unpooled.buffer());
        codec.encode(buf, payload);
        return buf.toByteArray();
    }

    /** Stand-in: reads a payload of the given id from bytes; fails on unknown ids and on bytes left over. */
    public class_8710 decode(String id, byte[] bytes) {
        class_9139<class_9129, ? extends class_8710> codec = codec(id);
        if (codec == null) throw new IllegalArgumentException("Payload " + id + " is not registered for " + side);
        class_9129 buf = class_9129.of(bytes);
        class_8710 payload = codec.decode(buf);
        if (buf.readableBytes() > 0) {
            throw new IllegalStateException("Payload " + id + " was larger than expected: " + buf.readableBytes() + " bytes left");
        }
        return payload;
    }
}
