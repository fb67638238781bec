// Stand-in for Minecraft's WorldTickScheduler (Yarn net.minecraft.world.tick.WorldTickScheduler): queued block ticks.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_6757<T> {
    private final List<class_6760<T>> scheduled = new ArrayList<>();

    public void method_39363(class_6760<T> tick) {
        scheduled.add(tick);
    }

    public List<class_6760<T>> scheduled() {
        return scheduled;
    }
}
