// Stand-in for Minecraft's ServerPlayerEntity (Yarn net.minecraft.server.network.ServerPlayerEntity): a player on
// the server; chat sent to it is printed and kept.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.server.MinecraftServer;

public class class_3222 extends class_1657 {
    private final MinecraftServer server;
    public class_3244 field_13987;
    private int permissionLevel;
    private final List<class_2561> messages = Collections.synchronizedList(new ArrayList<>());

    public class_3222(MinecraftServer server, class_3218 world, GameProfile profile) {
        super(world, profile);
        this.server = server;
        this.field_13987 = new class_3244(server, this);
    }

    /** ServerPlayerEntity.tick: the player tick, then its operator level and changed inventory slots go to the client. */
    @Override
    public void method_5773() {
        super.method_5773();
        field_13987.syncToClient();
    }

    public class_3218 method_51469() {
        return (class_3218) method_37908();
    }

    @Override
    public MinecraftServer method_5682() {
        return server;
    }

    @Override
    protected int method_5691() {
        return permissionLevel;
    }

    /** Sets the operator level (0-4) the server grants this player. */
    public void setPermissionLevel(int level) {
        this.permissionLevel = level;
        field_13987.syncToClient();
    }

    @Override
    public void method_7353(class_2561 message, boolean overlay) {
        messages.add(message);
        System.out.println((overlay ? "[actionbar " : "[chat ") + method_7334().getName() + "] "
                + message.getString());
    }

    /** Every message sent to this player so far. */
    public List<class_2561> receivedMessages() {
        return messages;
    }
}
