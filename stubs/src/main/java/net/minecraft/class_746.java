// Stand-in for Minecraft's ClientPlayerEntity (Yarn net.minecraft.client.network.ClientPlayerEntity): the local player.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_746 extends class_742 {
    protected final class_310 field_3937;
    public class_744 field_3913 = new class_744();
    private int permissionLevel;

    public class_746(class_310 client, class_638 world, GameProfile profile) {
        super(world, profile);
        this.field_3937 = client;
    }

    /** The operator level the server granted this player (sent by the server's connection). */
    @Override
    protected int method_5691() {
        return permissionLevel;
    }

    public void setPermissionLevel(int level) {
        this.permissionLevel = level;
    }

    protected boolean method_3134() {
        return field_3937.method_1560() == this;
    }

    @Override
    public void method_7353(class_2561 message, boolean overlay) {
        System.out.println((overlay ? "[client actionbar] " : "[client chat] ") + message.getString());
    }
}
