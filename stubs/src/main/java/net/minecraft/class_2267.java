// Stand-in for Minecraft's PosArgument (Yarn net.minecraft.command.argument.PosArgument): parsed coordinates that
// resolve against a command source.
package net.minecraft;

public interface class_2267 {
    class_243 method_9708(class_2168 source);

    class_241 method_9709(class_2168 source);

    default class_2338 method_9704(class_2168 source) {
        return class_2338.method_49638(method_9708(source));
    }

    boolean method_9705();

    boolean method_9706();

    boolean method_9707();
}
