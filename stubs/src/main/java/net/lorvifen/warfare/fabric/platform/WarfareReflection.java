// Stand-in for the maker's WarfareReflection: reflection that also accepts Mojang/SRG names of Minecraft members.
package net.lorvifen.warfare.fabric.platform;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class WarfareReflection {
    private WarfareReflection() {
    }

    public static Class<?> forName(String binaryName) throws ClassNotFoundException {
        String runtime = WarfareMappings.className(binaryName.replace('.', '/')).replace('/', '.');
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) loader = WarfareReflection.class.getClassLoader();
        try {
            return Class.forName(runtime, true, loader);
        } catch (ClassNotFoundException notInContext) {
            return Class.forName(runtime, true, WarfareReflection.class.getClassLoader());
        }
    }

    public static Method getMethod(Class<?> owner, String name, Class<?>... params) throws NoSuchMethodException {
        try {
            return owner.getMethod(name, params);
        } catch (NoSuchMethodException missing) {
            for (String runtime : WarfareMappings.runtimeNames(name)) {
                try {
                    return owner.getMethod(runtime, params);
                } catch (NoSuchMethodException next) {
                    // Try the next candidate.
                }
            }
            throw missing;
        }
    }

    public static Method getDeclaredMethod(Class<?> owner, String name, Class<?>... params) throws NoSuchMethodException {
        Method method;
        try {
            method = owner.getDeclaredMethod(name, params);
        } catch (NoSuchMethodException missing) {
            method = null;
            for (String runtime : WarfareMappings.runtimeNames(name)) {
                try {
                    method = owner.getDeclaredMethod(runtime, params);
                    break;
                } catch (NoSuchMethodException next) {
                    // Try the next candidate.
                }
            }
            if (method == null) throw missing;
        }
        method.setAccessible(true);
        return method;
    }

    /** Finds a field, private ones included, in the owner or its superclasses. */
    public static Field getField(Class<?> owner, String name) throws NoSuchFieldException {
        Field field = findField(owner, name);
        if (field == null) {
            for (String runtime : WarfareMappings.runtimeNames(name)) {
                field = findField(owner, runtime);
                if (field != null) break;
            }
        }
        if (field == null) throw new NoSuchFieldException(owner.getName() + "." + name);
        field.setAccessible(true);
        return field;
    }

    private static Field findField(Class<?> owner, String name) {
        for (Class<?> type = owner; type != null; type = type.getSuperclass()) {
            try {
                return type.getDeclaredField(name);
            } catch (NoSuchFieldException next) {
                // Look in the superclass.
            }
        }
        return null;
    }

    public static String name(Class<?> type) {
        return type.getName();
    }

    /** The Mojang name of a runtime method (its own name when it has none). */
    public static String name(Method method) {
        return WarfareMappings.namedName(method.getName());
    }
}
