// Stand-in for Minecraft's ServerChunkManager (Yarn net.minecraft.server.world.ServerChunkManager): every chunk is
// loaded; tickets are recorded so they can be inspected.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_3215 {
    private final class_3218 world;
    private final List<Ticket> tickets = new ArrayList<>();

    /** One added chunk ticket. */
    public record Ticket(class_3230<?> type, class_1923 pos, int radius, Object argument) {
    }

    public class_3215(class_3218 world) {
        this.world = world;
    }

    public <T> void method_17297(class_3230<T> type, class_1923 pos, int radius, T argument) {
        synchronized (tickets) {
            tickets.add(new Ticket(type, pos, radius, argument));
        }
    }

    public <T> void method_17300(class_3230<T> type, class_1923 pos, int radius, T argument) {
        synchronized (tickets) {
            tickets.remove(new Ticket(type, pos, radius, argument));
        }
    }

    /** The tickets currently held. */
    public List<Ticket> tickets() {
        synchronized (tickets) {
            return List.copyOf(tickets);
        }
    }

    public class_2818 method_21730(int x, int z) {
        return world.method_8497(x, z);
    }

    public boolean method_12123(int x, int z) {
        return true;
    }

    public class_3218 method_37908() {
        return world;
    }
}
