// Stand-in for NeoForge 21.1's net.neoforged.neoforge.network.registration.NetworkRegistry (not NeoForge; no
// transport): the registered payloads and the one client of this JVM, joined as one ServerPlayer. A payload sent is
// encoded with its STREAM_CODEC, decoded back (every byte must be read) and handed to the other side's handler at
// once; but what the server sends to the client while it handles the client's payload (an answer) reaches the client
// later on its own thread (Minecraft.tell), never inside the client's call that sent.
package net.neoforged.neoforge.network.registration;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class NetworkRegistry {
    private static final Map<ResourceLocation, Registration<?>> TO_CLIENT = new HashMap<>(), TO_SERVER = new HashMap<>();
    private static ServerPlayer connected;
    private static int handlingClientPayload;

    private NetworkRegistry() {
    }

    private record Registration<T extends CustomPacketPayload>(StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
    }

    static synchronized <T extends CustomPacketPayload> void register(boolean toClient, CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        if ((toClient ? TO_CLIENT : TO_SERVER).putIfAbsent(type.id(), new Registration<>(codec, handler)) != null)
            throw new IllegalStateException("Duplicate registration of payload " + type.id());
    }

    // Stand-in host side: posts RegisterPayloadHandlersEvent on the mod bus.
    public static void setup(IEventBus modBus) {
        modBus.post(new RegisterPayloadHandlersEvent());
    }

    // Stand-in host side: forgets every registration and the connection.
    public static synchronized void reset() {
        TO_CLIENT.clear();
        TO_SERVER.clear();
        disconnect();
    }

    // Stand-in host side: joins Minecraft.getInstance() to the server as this player; the client gets a ClientLevel
    // showing the player's level and a LocalPlayer mirroring it.
    public static LocalPlayer connect(ServerPlayer player) {
        connected = player;
        Minecraft mc = Minecraft.getInstance();
        mc.level = new ClientLevel(player.serverLevel());
        mc.player = new LocalPlayer(mc.level, player);
        return mc.player;
    }

    public static void disconnect() {
        connected = null;
        Minecraft.getInstance().level = null;
        Minecraft.getInstance().player = null;
    }

    public static void sendToServer(CustomPacketPayload payload) {
        ServerPlayer sender = connected;
        if (sender == null) throw new IllegalStateException("No connection to a server");
        deliver(TO_SERVER, payload, "server", new Context(sender, reply -> sendToPlayer(sender, reply)));
    }

    // Only the connected player's client receives; for others the payload is encoded, decoded and dropped.
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        deliver(TO_CLIENT, payload, "client", player == connected ? new Context(Minecraft.getInstance().player, NetworkRegistry::sendToServer) : null);
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void deliver(Map<ResourceLocation, Registration<?>> map, CustomPacketPayload payload, String side, Context context) {
        Registration<T> registration;
        synchronized (NetworkRegistry.class) {
            registration = (Registration<T>) map.get(payload.type().id());
        }
        if (registration == null) throw new UnsupportedOperationException("Payload " + payload.type().id() + " may not be sent to the " + side + "!");
        StreamCodec<RegistryFriendlyByteBuf, T> codec = (StreamCodec<RegistryFriendlyByteBuf, T>) registration.codec();
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        codec.encode(buf, (T) payload);
        T decoded = codec.decode(buf);
        if (buf.readableBytes() > 0) throw new IllegalStateException("Payload " + payload.type().id() + " has " + buf.readableBytes() + " bytes extra after reading");
        if (context == null) return;
        if (map == TO_CLIENT && handlingClientPayload > 0) {
            Minecraft.getInstance().tell(() -> registration.handler().handle(decoded, context));
            return;
        }
        if (map == TO_SERVER) handlingClientPayload++;
        try {
            registration.handler().handle(decoded, context);
        } finally {
            if (map == TO_SERVER) handlingClientPayload--;
        }
    }

    // Work runs at once on this one thread; a failure is logged, as the game does.
    private record Context(Player player, Consumer<CustomPacketPayload> replies) implements IPayloadContext {
        @Override
        public void reply(CustomPacketPayload payload) {
            replies.accept(payload);
        }

        @Override
        public CompletableFuture<Void> enqueueWork(Runnable work) {
            try {
                work.run();
                return CompletableFuture.completedFuture(null);
            } catch (RuntimeException e) {
                org.slf4j.LoggerFactory.getLogger(NetworkRegistry.class).error("Failed to process a synchronized task of a payload", e);
                return CompletableFuture.failedFuture(e);
            }
        }
    }
}
