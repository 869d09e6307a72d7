// Stand-in for Fabric API's ServerPlayNetworking: payloads cross to/from the host as (id, bytes).
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.server.MinecraftServer;

public final class ServerPlayNetworking {
    private static final Map<String, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ServerPlayNetworking() {}

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    public interface Context {
        class_3222 player();

        MinecraftServer server();
    }

    /** Returns false (and keeps the old one) when a receiver for this id already exists. */
    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> id, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(id.id().toString(), handler) == null;
    }

    /** Encodes with the S2C codec and hands the bytes to player.toClient (dropped when no client is connected). */
    public static void send(class_3222 player, class_8710 payload) {
        byte[] bytes = PayloadTypeRegistry.playS2C().encode(payload);
        BiConsumer<String, byte[]> toClient = player.toClient;
        if (toClient != null) toClient.accept(payload.method_56479().id().toString(), bytes);
    }

    public static boolean canSend(class_3222 player, class_8710.class_9154<?> id) {
        return player.clientReceives != null && player.clientReceives.test(id.id().toString());
    }

    /** Stand-in entry for the host: a payload from this player's client; decoded with the C2S codec and handed to its receiver. */
    @SuppressWarnings("unchecked")
    public static void receive(class_3222 player, String id, byte[] bytes) {
        class_8710 payload = PayloadTypeRegistry.playC2S().decode(id, bytes);
        PlayPayloadHandler<class_8710> handler = (PlayPayloadHandler<class_8710>) RECEIVERS.get(id);
        if (handler == null) return;
        handler.receive(payload, new Context() {
            public class_3222 player() { return player; }

            public MinecraftServer server() { return player.method_5682(); }
        });
    }

    /** Stand-in: whether the server registered a global receiver for "ns:path" (for the host's ClientPlayNetworking.serverReceives). */
    public static boolean hasReceiver(String id) { return RECEIVERS.containsKey(id); }
}
