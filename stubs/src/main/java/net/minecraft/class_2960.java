// Stand-in for Minecraft's Identifier (Yarn net.minecraft.util.Identifier): a "namespace:path" resource id.
package net.minecraft;

public final class class_2960 implements Comparable<class_2960> {
    public static final String field_33381 = "minecraft";

    private final String namespace;
    private final String path;

    private class_2960(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    private static class_2960 ofValidated(String namespace, String path) {
        if (!method_20209(namespace)) {
            throw new class_151("Non [a-z0-9_.-] character in namespace of location: " + namespace + ":" + path);
        }
        if (!method_20208(path)) {
            throw new class_151("Non [a-z0-9/._-] character in path of location: " + namespace + ":" + path);
        }
        return new class_2960(namespace, path);
    }

    /** Identifier.of(namespace, path). */
    public static class_2960 method_60655(String namespace, String path) {
        return ofValidated(namespace, path);
    }

    /** Identifier.of("ns:path"); a missing namespace means "minecraft". */
    public static class_2960 method_60654(String id) {
        int colon = id.indexOf(':');
        if (colon >= 0) {
            String path = id.substring(colon + 1);
            return colon == 0 ? ofValidated(field_33381, path) : ofValidated(id.substring(0, colon), path);
        }
        return ofValidated(field_33381, id);
    }

    public static class_2960 method_60656(String path) {
        return ofValidated(field_33381, path);
    }

    /** Identifier.tryParse: null when the text is not a valid id. */
    public static class_2960 method_12829(String id) {
        try {
            return method_60654(id);
        } catch (class_151 invalid) {
            return null;
        }
    }

    public static class_2960 method_43902(String namespace, String path) {
        return method_20209(namespace) && method_20208(path) ? new class_2960(namespace, path) : null;
    }

    public String method_12832() {
        return path;
    }

    public String method_12836() {
        return namespace;
    }

    public class_2960 method_45136(String path) {
        return ofValidated(namespace, path);
    }

    public String method_42094() {
        return namespace + "/" + path;
    }

    public String method_42093(String prefix) {
        return prefix + "." + namespace + "." + path.replace('/', '.');
    }

    public static boolean method_29184(char c) {
        return c >= '0' && c <= '9' || c >= 'a' && c <= 'z' || c == '_' || c == ':' || c == '/' || c == '.' || c == '-';
    }

    public static boolean method_20208(String path) {
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            if (!(c >= '0' && c <= '9' || c >= 'a' && c <= 'z' || c == '_' || c == '/' || c == '.' || c == '-')) {
                return false;
            }
        }
        return true;
    }

    public static boolean method_20209(String namespace) {
        for (int i = 0; i < namespace.length(); i++) {
            char c = namespace.charAt(i);
            if (!(c >= '0' && c <= '9' || c >= 'a' && c <= 'z' || c == '_' || c == '.' || c == '-')) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof class_2960 id && id.namespace.equals(namespace) && id.path.equals(path);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + path.hashCode();
    }

    @Override
    public int compareTo(class_2960 o) {
        int result = path.compareTo(o.path);
        return result != 0 ? result : namespace.compareTo(o.namespace);
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
