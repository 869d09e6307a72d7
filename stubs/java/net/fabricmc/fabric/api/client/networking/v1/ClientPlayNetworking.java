// Stand-in for Fabric API's ClientPlayNetworking: payloads cross to/from the host as (id, bytes).
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Predicate;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_310;
import net.minecraft.class_746;
import net.minecraft.class_8710;

public final class ClientPlayNetworking {
    private static final Map<String, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    /** Stand-in, set by the host: carries (id "ns:path", bytes) to the server; null = not connected (sends are dropped). */
    public static volatile BiConsumer<String, byte[]> toServer;
    /** Stand-in, set by the host: true when the server registered a global receiver for the id; null = none. */
    public static volatile Predicate<String> serverReceives;

    private ClientPlayNetworking() {}

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    public interface Context {
        class_310 client();

        class_746 player();
    }

    /** Returns false (and keeps the old one) when a receiver for this id already exists. */
    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> id, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(id.id().toString(), handler) == null;
    }

    /** Encodes with the C2S codec and hands the bytes to toServer (dropped when null). */
    public static void send(class_8710 payload) {
        byte[] bytes = PayloadTypeRegistry.playC2S().encode(payload);
        BiConsumer<String, byte[]> out = toServer;
        if (out != null) out.accept(payload.method_56479().id().toString(), bytes);
    }

    public static boolean canSend(class_8710.class_9154<?> id) {
        Predicate<String> receives = serverReceives;
        return receives != null && receives.test(id.id().toString());
    }

    /** Stand-in entry for the host: a payload from the server; decoded with the S2C codec and handed to its receiver (if any). */
    @SuppressWarnings("unchecked")
    public static void receive(String id, byte[] bytes) {
        class_8710 payload = PayloadTypeRegistry.playS2C().decode(id, bytes);
        PlayPayloadHandler<class_8710> handler = (PlayPayloadHandler<class_8710>) RECEIVERS.get(id);
        if (handler == null) return;
        class_310 client = class_310.method_1551();
        handler.receive(payload, new Context() {
            public class_310 client() { return client; }

            public class_746 player() { return client.field_1724; }
        });
    }

    /** Stand-in: whether this client registered a global receiver for "ns:path" (for the host's class_3222.clientReceives). */
    public static boolean hasReceiver(String id) { return RECEIVERS.containsKey(id); }
}
