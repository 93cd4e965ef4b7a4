// Stand-in for Forge's net.minecraftforge.network.simple.SimpleChannel: keeps each packet type's
// encoder, decoder and handler; sendToServer writes the packet's id and body into a
// FriendlyByteBuf, reads it back as the server does, and hands it to the handler with the
// sending client's player.
package net.minecraftforge.network.simple;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkEvent;

public class SimpleChannel {
    private record Message<M>(int id, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
                              BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {}

    private final ResourceLocation name;
    private final Map<Class<?>, Message<?>> byType = new ConcurrentHashMap<>();
    private final Map<Integer, Message<?>> byId = new ConcurrentHashMap<>();

    public SimpleChannel(ResourceLocation name) { this.name = name; }

    public ResourceLocation getName() { return name; }

    public int messageCount() { return byId.size(); }

    public <M> void registerMessage(int id, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
                                    Function<FriendlyByteBuf, M> decoder,
                                    BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
        Message<M> m = new Message<>(id, encoder, decoder, handler);
        byType.put(type, m);
        byId.put(id, m);
    }

    @SuppressWarnings("unchecked")
    public <M> void sendToServer(M message) {
        Message<M> m = (Message<M>) byType.get(message.getClass());
        if (m == null) throw new IllegalArgumentException("Unregistered packet " + message.getClass());
        FriendlyByteBuf buf = new FriendlyByteBuf();
        buf.m_130130_(m.id());
        m.encoder().accept(message, buf);
        // Unlike Forge, which sends the packet over the connection, this decodes and runs the
        // handler at once, inside this call and on the calling thread.
        receiveOnServer(buf, new NetworkEvent.Context(Minecraft.m_91087_().player));
    }

    @SuppressWarnings("unchecked")
    private <M> void receiveOnServer(FriendlyByteBuf buf, NetworkEvent.Context context) {
        Message<M> m = (Message<M>) byId.get(buf.m_130242_());
        M decoded = m.decoder().apply(buf);
        m.handler().accept(decoded, () -> context);
    }
}
