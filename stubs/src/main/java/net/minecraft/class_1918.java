// Stand-in for Minecraft's CommandBlockExecutor (Yarn net.minecraft.world.CommandBlockExecutor): a command block
// as a command output.
package net.minecraft;

public abstract class class_1918 implements class_2165 {
    private class_2561 lastOutput;

    @Override
    public void method_43496(class_2561 message) {
        lastOutput = message;
    }

    public class_2561 method_8292() {
        return lastOutput;
    }

    @Override
    public boolean method_9200() {
        return true;
    }

    @Override
    public boolean method_9201() {
        return true;
    }

    @Override
    public boolean method_9202() {
        return true;
    }
}
