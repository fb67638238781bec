// Stand-in for Minecraft's RegistryByteBuf (Yarn net.minecraft.network.RegistryByteBuf): the packet buffer
// the mod's codecs read and write.
package net.minecraft;

import io.netty.buffer.ByteBuf;

public class class_9129 extends class_2540 {
    public class_9129(ByteBuf parent) {
        super(parent);
    }
}
