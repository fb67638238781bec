// Console helper of the stand-in game: what the player's right-clicks and turning do, client side first where the
// game does, then on the integrated server (in place of the packets between them).
package net.minecraft.console;

import net.lorvifen.warfare.fabric.event.PlayerInteractEvent;
import net.lorvifen.warfare.fabric.platform.WarfarePlatform;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1271;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1838;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_3965;
import net.minecraft.class_3966;
import net.minecraft.class_746;

public final class PlayerActions {
    /** How far the player reaches; the crosshair of a use into the air ends there. */
    private static final double REACH = 4.5;
    private static final class_1268 HAND = class_1268.field_5808;

    private PlayerActions() {
    }

    /**
     * Right-clicks the main-hand item into the air and holds it for {@code ticks} game ticks. Client: the crosshair
     * aims at nothing, PlayerInteractEvent.RightClickItem is posted (a cancelled event ends the action, e.g. the
     * configurator opening the editors hub), then the item's use. Server: RightClickItem, then Item.use; while either
     * side uses the item, {@code tickGame} runs once per tick (the world tick drives the item's usage ticks); then the
     * item is released on the client and the server (onStoppedUsing).
     */
    public static class_1269 use(class_3222 player, int ticks, Runnable tickGame) {
        return use(player, ticks, tickGame, true);
    }

    /** As {@link #use(class_3222, int, Runnable)}; with {@code letGo} false the item stays in use afterwards. */
    public static class_1269 use(class_3222 player, int ticks, Runnable tickGame, boolean letGo) {
        class_746 client = clientPlayer(player);
        if (client != null) {
            player.field_13987.syncToClient();
            class_243 eye = client.method_33571();
            class_243 end = eye.method_1019(client.method_5720().method_1021(REACH));
            class_243 back = eye.method_1020(end);
            class_310.method_1551().field_1765 = class_3965.method_17778(end,
                    class_2350.method_10142(back.field_1352, back.field_1351, back.field_1350),
                    class_2338.method_49638(end));
            class_1799 stack = client.method_5998(HAND);
            PlayerInteractEvent.RightClickItem event = WarfarePlatform.EVENT_BUS.post(
                    new PlayerInteractEvent.RightClickItem(client, HAND, stack));
            if (event.isCanceled()) {
                return orPass(event.getCancellationResult());
            }
            if (!stack.method_7960()) {
                useStack(client, stack);
            }
        }
        class_1269 result = class_1269.field_5811;
        class_1799 stack = player.method_5998(HAND);
        PlayerInteractEvent.RightClickItem event = WarfarePlatform.EVENT_BUS.post(
                new PlayerInteractEvent.RightClickItem(player, HAND, stack));
        if (event.isCanceled()) {
            result = orPass(event.getCancellationResult());
        } else if (!stack.method_7960()) {
            result = useStack(player, stack);
        }
        for (int i = 0; i < ticks && (player.method_6115() || client != null && client.method_6115()); i++) {
            tickGame.run();
        }
        if (letGo) {
            release(player, client);
        }
        return result;
    }

    /**
     * Right-clicks entity {@code id} (of the player's server world) with the main-hand item. Client: the crosshair
     * aims at the entity and PlayerInteractEvent.EntityInteract is posted (the configurator asks the vehicle provider
     * for its editor this way); the client has no copies of other entities, so the event names the server's entity.
     * Server (always reached, as the interaction packet is sent first): EntityInteract, and when nothing cancelled it,
     * the entity's own interaction (a vehicle seats the player through startRiding). Returns null when no such
     * entity exists.
     */
    public static class_1269 useEntity(class_3222 player, int id) {
        class_1297 target = player.method_51469().method_8469(id);
        if (target == null || target == player) {
            return null;
        }
        class_746 client = clientPlayer(player);
        if (client != null) {
            player.field_13987.syncToClient();
            class_310.method_1551().field_1765 = new class_3966(target);
            WarfarePlatform.EVENT_BUS.post(
                    new PlayerInteractEvent.EntityInteract(client, HAND, client.method_5998(HAND), target));
        }
        PlayerInteractEvent.EntityInteract event = WarfarePlatform.EVENT_BUS.post(
                new PlayerInteractEvent.EntityInteract(player, HAND, player.method_5998(HAND), target));
        class_1269 result = event.isCanceled() ? orPass(event.getCancellationResult())
                : target.method_5688(player, HAND);
        release(player, client);
        return result;
    }

    /**
     * Right-clicks the top face of block (x, y, z) with the main-hand item. Client: the crosshair aims at the face,
     * PlayerInteractEvent.RightClickBlock is posted and, unless cancelled, the item's use on the block. Server (always
     * reached, as the packet is sent first): RightClickBlock, and unless cancelled, Item.useOnBlock.
     */
    public static class_1269 useBlock(class_3222 player, int x, int y, int z) {
        class_2338 pos = new class_2338(x, y, z);
        class_3965 hit = new class_3965(new class_243(x + 0.5, y + 1.0, z + 0.5), class_2350.field_11036, pos, false);
        class_746 client = clientPlayer(player);
        if (client != null) {
            player.field_13987.syncToClient();
            class_310.method_1551().field_1765 = hit;
            class_1799 stack = client.method_5998(HAND);
            PlayerInteractEvent.RightClickBlock event = WarfarePlatform.EVENT_BUS.post(
                    new PlayerInteractEvent.RightClickBlock(client, HAND, stack, pos, class_2350.field_11036));
            if (!event.isCanceled() && !stack.method_7960()) {
                stack.method_7981(new class_1838(client, HAND, hit));
            }
        }
        class_1799 stack = player.method_5998(HAND);
        PlayerInteractEvent.RightClickBlock event = WarfarePlatform.EVENT_BUS.post(
                new PlayerInteractEvent.RightClickBlock(player, HAND, stack, pos, class_2350.field_11036));
        class_1269 result;
        if (event.isCanceled()) {
            result = orPass(event.getCancellationResult());
        } else {
            result = stack.method_7960() ? class_1269.field_5811 : stack.method_7981(new class_1838(player, HAND, hit));
        }
        release(player, client);
        return result;
    }

    /** Turns the player (and the client's copy) to look at the point from its eyes. */
    public static void look(class_3222 player, double x, double y, double z) {
        face(player, x, y, z);
        class_746 client = clientPlayer(player);
        if (client != null) {
            face(client, x, y, z);
        }
    }

    /** The integrated client's player for this server player, or null. */
    public static class_746 clientPlayer(class_3222 player) {
        return player.field_13987.clientPlayer();
    }

    private static void face(class_1657 player, double x, double y, double z) {
        class_243 eye = player.method_33571();
        double dx = x - eye.field_1352;
        double dy = y - eye.field_1351;
        double dz = z - eye.field_1350;
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
        float pitch = (float) -Math.toDegrees(Math.atan2(dy, horizontal));
        player.method_36456(yaw);
        player.method_36457(pitch);
        player.method_5847(yaw);
        player.method_5636(yaw);
        player.field_5982 = player.method_36454();
        player.field_6004 = player.method_36455();
    }

    /** ItemStack.use in the player's world; a different returned stack replaces the one in hand. */
    private static class_1269 useStack(class_1657 player, class_1799 stack) {
        class_1271<class_1799> result = stack.method_7913(player.method_37908(), player, HAND);
        class_1799 after = result.method_5466();
        if (after != null && after != stack) {
            player.method_6122(HAND, after);
        }
        return result.method_5467();
    }

    /** Lets go of an item held by "use <ticks> hold". */
    public static void release(class_3222 player) {
        release(player, clientPlayer(player));
    }

    /** Letting go of the button: the client stops using, then the server (onStoppedUsing on each). */
    private static void release(class_3222 player, class_746 client) {
        if (client != null && client.method_6115()) {
            client.method_6075();
        }
        if (player.method_6115()) {
            player.method_6075();
        }
    }

    private static class_1269 orPass(class_1269 result) {
        return result == null ? class_1269.field_5811 : result;
    }
}
