/*
 * Wraps a few Minecraft members behind static helpers that find them by name through
 * WarfareReflection and call them reflectively. Most method handles are resolved once into static
 * fields, so a missing member fails when the class is first initialised. contextualPosition
 * instead looks up its three axis checks on every call. Each helper casts or unboxes the
 * reflective result, and reflective failures surface as IllegalStateException.
 */
package net.lorvifen.warfare.vehicle.gimmick;

import com.mojang.brigadier.context.CommandContext;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.UUID;

import net.lorvifen.warfare.fabric.platform.WarfareReflection;
import net.minecraft.class_1918;
import net.minecraft.class_1923;
import net.minecraft.class_2168;
import net.minecraft.class_2267;
import net.minecraft.class_2277;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_241;
import net.minecraft.class_243;
import net.minecraft.class_2784;
import net.minecraft.class_3230;

/** Reflective access to Minecraft methods and fields. */
public final class GimmickMinecraftAccess {
    /**
     * A failed lookup here throws during static initialisation, which the JVM reports as
     * ExceptionInInitializerError, and every helper in the class then becomes unusable.
     */
    private static final Method VEC3 = method(class_2277.class, new Class<?>[0], "vec3", "vec3");
    private static final Method GET_VEC3 = method(class_2277.class,
            new Class<?>[]{CommandContext.class, String.class}, "getVec3", "getVec3");
    private static final Method TICKET = method(class_3230.class,
            new Class<?>[]{String.class, Comparator.class}, "create", "create");
    private static final Method BORDER = method(class_2784.class,
            new Class<?>[]{class_2338.class}, "isWithinBounds", "isWithinBounds");
    private static final Method CHUNK_LONG = method(class_1923.class, new Class<?>[0], "toLong", "toLong");
    private static final Method HIT_TYPE = method(class_239.class, new Class<?>[0], "getType", "getType");

    private GimmickMinecraftAccess() {}

    public static class_2277 vec3() {
        // vec3 is called as a static method, hence the null receiver.
        return (class_2277) invoke(VEC3, null);
    }

    public static class_243 position(
            CommandContext<class_2168> ctx,
            String name) {
        // Passes ctx and the argument name to the static getVec3 method and casts the result to
        // class_243.
        return (class_243) invoke(GET_VEC3, null, ctx, name);
    }

    /** Rejects relative coordinates unless an entity or a command block is executing the command. */
    public static class_243 contextualPosition(
            CommandContext<class_2168> ctx,
            String name) {
        // Reads the raw class_2267 argument first so its three axis flags can be tested before the
        // position is resolved; one relative axis is enough to count as relative.
        var coordinates = ctx.getArgument(name, class_2267.class);
        boolean relative = (boolean) invoke(method(class_2267.class,
                new Class<?>[0], "isXRelative", "isXRelative"), coordinates)
                || (boolean) invoke(method(class_2267.class,
                new Class<?>[0], "isYRelative", "isYRelative"), coordinates)
                || (boolean) invoke(method(class_2267.class,
                new Class<?>[0], "isZRelative", "isZRelative"), coordinates);
        // Relative input is refused only when method_9228() returns null and blockSource reports
        // false; absolute coordinates always go straight to position.
        if (relative && ctx.getSource().method_9228() == null && !blockSource(ctx.getSource())) {
            throw new IllegalArgumentException(
                    "Relative coordinates need an executing entity or command block; external apps must supply x y z, or execute as an entity at @s");
        }
        return position(ctx, name);
    }

    /**
     * Reads the field named source on class_2168 and tests whether its value is a class_1918. A
     * reflective failure throws IllegalStateException rather than returning false, so the command
     * fails instead of accepting the coordinates.
     */
    private static boolean blockSource(class_2168 source) {
        try {
            Field field;
            try {
                field = WarfareReflection.getField(class_2168.class, "source");
            } catch (NoSuchFieldException mapped) {
                field = WarfareReflection.getField(class_2168.class, "source");
            }
            return field.get(source) instanceof class_1918;
        } catch (ReflectiveOperationException bad) {
            throw new IllegalStateException("Command source context unavailable", bad);
        }
    }

    public static class_3230<UUID> ticket() {
        // Calls the static create method with the name dwe_air_support and a comparator that
        // orders UUIDs by their string form; the unchecked cast supplies the UUID type argument.
        return (class_3230<UUID>) invoke(TICKET, null,
                "dwe_air_support", Comparator.comparing(UUID::toString));
    }

    public static boolean inside(class_2784 border, class_2338 point) {
        // The reflective call returns a boxed Boolean, which the cast unboxes.
        return (boolean) invoke(BORDER, border, point);
    }

    public static long chunkKey(class_1923 chunk) {
        return (long) invoke(CHUNK_LONG, chunk);
    }

    public static class_239.class_240 hitType(class_239 hit) {
        return (class_239.class_240) invoke(HIT_TYPE, hit);
    }

    public static float yaw(class_2168 source) {
        try {
            // Reads the float field y from the object that method_9210() returns, looking it up on
            // that object's runtime class.
            class_241 value = source.method_9210();
            Field field;
            try {
                field = WarfareReflection.getField(value.getClass(), "y");
            } catch (NoSuchFieldException mapped) {
                field = WarfareReflection.getField(value.getClass(), "y");
            }
            return field.getFloat(value);
        } catch (ReflectiveOperationException bad) {
            throw new IllegalStateException(bad);
        }
    }

    /**
     * Tries the names in order and returns the first match; if none resolves, the message names
     * only the first one.
     */
    private static Method method(Class<?> type, Class<?>[] args, String... names) {
        for (String name : names) {
            try {
                return WarfareReflection.getMethod(type, name, args);
            } catch (NoSuchMethodException ignored) {
                // Try the next name.
            }
        }
        throw new IllegalStateException("Unsupported Minecraft API: " + names[0]);
    }

    private static Object invoke(Method method, Object owner, Object... args) {
        try {
            // A null owner makes a static call. Exceptions thrown by the target arrive as
            // InvocationTargetException, which is a ReflectiveOperationException, so they are
            // wrapped as well. An IllegalArgumentException from mismatched arguments is not one,
            // and it propagates unchanged.
            return method.invoke(owner, args);
        } catch (ReflectiveOperationException bad) {
            throw new IllegalStateException("Minecraft API failed", bad);
        }
    }
}
