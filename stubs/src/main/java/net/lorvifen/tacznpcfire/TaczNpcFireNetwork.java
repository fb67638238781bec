// Stand-in for the maker's TaczNpcFireNetwork: the clone library round trip (list clones, capture an entity as a
// clone) over the library's own channel.
package net.lorvifen.tacznpcfire;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.lorvifen.tacznpcfire.network.compat.NetworkDirection;
import net.lorvifen.tacznpcfire.network.compat.NetworkEvent;
import net.lorvifen.tacznpcfire.network.compat.NetworkRegistry;
import net.lorvifen.tacznpcfire.network.compat.PacketDistributor;
import net.lorvifen.tacznpcfire.network.compat.SimpleChannel;
import net.lorvifen.warfare.api.client.DwCloneScreenConsumer;
import net.lorvifen.warfare.api.vehicle.DwVehicleProvider;
import net.lorvifen.warfare.api.vehicle.DwVehicleServices;
import net.lorvifen.warfare.fabric.event.RegisterPayloadHandlersEvent;
import net.minecraft.class_1297;
import net.minecraft.class_2487;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_437;
import net.minecraft.class_9129;

public class TaczNpcFireNetwork {
    private static final String VERSION = "1";
    private static final int MAX_ENTRIES = 512;
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            class_2960.method_60655("tacznpcfire", "clones"), () -> VERSION, VERSION::equals, VERSION::equals);

    static {
        CHANNEL.register(RequestLibrary.class, (message, buffer) -> { }, buffer -> new RequestLibrary(),
                TaczNpcFireNetwork::handleRequest, NetworkDirection.PLAY_TO_SERVER);
        CHANNEL.register(Library.class, Library::encode, Library::decode, TaczNpcFireNetwork::handleLibrary,
                NetworkDirection.PLAY_TO_CLIENT);
        CHANNEL.register(SaveClone.class, SaveClone::encode, SaveClone::decode, TaczNpcFireNetwork::handleSave,
                NetworkDirection.PLAY_TO_SERVER);
        CHANNEL.register(SaveResult.class, SaveResult::encode, SaveResult::decode, TaczNpcFireNetwork::handleResult,
                NetworkDirection.PLAY_TO_CLIENT);
        CHANNEL.registerPayloads(new RegisterPayloadHandlersEvent());
    }

    private record RequestLibrary() {
    }

    private record Library(List<EntityCloneSummary> entries, String displayRoot) {
        static void encode(Library message, class_9129 buffer) {
            buffer.method_10804(message.entries.size());
            for (EntityCloneSummary entry : message.entries) {
                buffer.method_10788(entry.templateId(), 256);
                buffer.method_10788(entry.name(), 128);
                buffer.method_10788(entry.entityType() == null ? "" : entry.entityType(), 256);
                buffer.method_10788(entry.kind().name(), 16);
            }
            buffer.method_10788(message.displayRoot, 512);
        }

        static Library decode(class_9129 buffer) {
            int count = buffer.method_10816();
            if (count < 0 || count > MAX_ENTRIES) throw new IllegalArgumentException("Invalid clone count " + count);
            List<EntityCloneSummary> entries = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                entries.add(new EntityCloneSummary(buffer.method_10800(256), buffer.method_10800(128),
                        buffer.method_10800(256), EntityCloneKind.valueOf(buffer.method_10800(16))));
            }
            return new Library(entries, buffer.method_10800(512));
        }
    }

    private record SaveClone(int entityId, String name) {
        static void encode(SaveClone message, class_9129 buffer) {
            buffer.method_10804(message.entityId);
            buffer.method_10788(message.name, 128);
        }

        static SaveClone decode(class_9129 buffer) {
            return new SaveClone(buffer.method_10816(), buffer.method_10800(128));
        }
    }

    private record SaveResult(boolean success, String messageKey, String detail) {
        static void encode(SaveResult message, class_9129 buffer) {
            buffer.method_52964(message.success);
            buffer.method_10788(message.messageKey, 128);
            buffer.method_10788(message.detail, 256);
        }

        static SaveResult decode(class_9129 buffer) {
            return new SaveResult(buffer.readBoolean(), buffer.method_10800(128), buffer.method_10800(256));
        }
    }

    private TaczNpcFireNetwork() {
    }

    /** Client: asks the server for the clone library; the reply goes to the open clone screen. */
    public static void requestEntityCloneLibrary() {
        CHANNEL.sendToServer(new RequestLibrary());
    }

    /** Client: asks the server to store the entity as a clone under the given name. */
    public static void saveEntityClone(int entityId, String name) {
        CHANNEL.sendToServer(new SaveClone(entityId, name == null ? "" : name));
    }

    private static void handleRequest(RequestLibrary message, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            class_3222 player = context.getSender();
            if (player == null || !TaczNpcFireMod.canUseConfigurator(player)) return;
            List<EntityCloneSummary> entries = EntityCloneStorage.list();
            if (entries.size() > MAX_ENTRIES) entries = entries.subList(0, MAX_ENTRIES);
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    new Library(entries, LorvifenWarfareConfigPaths.displayPath(EntityCloneStorage.root())));
        });
        context.setPacketHandled(true);
    }

    private static void handleSave(SaveClone message, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            class_3222 player = context.getSender();
            if (player == null) return;
            SaveResult result = capture(player, message);
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), result);
        });
        context.setPacketHandled(true);
    }

    private static SaveResult capture(class_3222 player, SaveClone message) {
        if (!TaczNpcFireMod.canUseConfigurator(player)) {
            return new SaveResult(false, "message.tacznpcfire.clone.denied", "");
        }
        String name = EntityCloneStorage.cleanName(message.name());
        if (name.isEmpty()) return new SaveResult(false, "message.tacznpcfire.clone.invalid_name", message.name());
        class_1297 entity = player.method_37908().method_8469(message.entityId());
        if (entity == null) return new SaveResult(false, "message.tacznpcfire.clone.not_found", "");
        EntityCloneKind kind = EntityCloneService.kindOf(entity);
        if (kind == null) return new SaveResult(false, "message.tacznpcfire.clone.unsupported", "");
        try {
            for (DwVehicleProvider provider : DwVehicleServices.providers()) {
                if (provider.available() && provider.isVehicle(entity)) provider.prepareCloneCapture(entity);
            }
            class_2487 saved = new class_2487();
            if (!entity.method_5662(saved)) {
                return new SaveResult(false, "message.tacznpcfire.clone.unsupported", "");
            }
            class_2487 clean = EntityCloneSanitizer.sanitize(saved, kind);
            String id = clean.method_10558("id");
            int colon = id.indexOf(':');
            List<String> mods = colon > 0 ? List.of(id.substring(0, colon)) : List.of();
            EntityCloneTemplate template = EntityCloneStorage.save(kind, name, clean, mods);
            return new SaveResult(true, "message.tacznpcfire.clone.saved", template.name());
        } catch (Exception failure) {
            String detail = failure.getMessage() == null ? failure.getClass().getSimpleName() : failure.getMessage();
            return new SaveResult(false, "message.tacznpcfire.clone.failed", detail);
        }
    }

    private static void handleLibrary(Library message, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            if (currentScreen() instanceof DwCloneScreenConsumer consumer) {
                consumer.receiveEntityCloneLibrary(message.entries(), message.displayRoot());
            }
        });
        context.setPacketHandled(true);
    }

    private static void handleResult(SaveResult message, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            if (currentScreen() instanceof DwCloneScreenConsumer consumer) {
                consumer.receiveEntityCloneResult(message.success(), message.messageKey(), message.detail());
            } else {
                TaczNpcFireMod.log("Entity clone " + (message.success() ? "saved: " : "failed: ") + message.detail());
            }
        });
        context.setPacketHandled(true);
    }

    private static class_437 currentScreen() {
        class_310 client = class_310.method_1551();
        return client == null ? null : client.field_1755;
    }
}
