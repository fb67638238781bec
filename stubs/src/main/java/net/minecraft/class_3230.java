// Stand-in for Minecraft's ChunkTicketType (Yarn net.minecraft.server.world.ChunkTicketType): a named kind of
// chunk ticket with an ordering of its arguments.
package net.minecraft;

import java.util.Comparator;

public class class_3230<T> {
    private final String name;
    private final Comparator<T> argumentComparator;

    private class_3230(String name, Comparator<T> argumentComparator) {
        this.name = name;
        this.argumentComparator = argumentComparator;
    }

    public static <T> class_3230<T> method_14291(String name, Comparator<T> argumentComparator) {
        return new class_3230<>(name, argumentComparator);
    }

    public Comparator<T> method_14292() {
        return argumentComparator;
    }

    @Override
    public String toString() {
        return name;
    }
}
