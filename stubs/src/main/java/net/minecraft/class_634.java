// Stand-in for Minecraft's ClientPlayNetworkHandler (Yarn net.minecraft.client.network.ClientPlayNetworkHandler):
// the client end of the connection (identity only).
package net.minecraft;

public class class_634 {
}
