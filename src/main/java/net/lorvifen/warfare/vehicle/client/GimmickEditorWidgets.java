/*
 * Wraps text-field operations: several methods are resolved by name through reflection once, when
 * the class loads, and invoked on each call, while cursor() calls the field directly. initialize()
 * sets the length limit and border, then the value, and attaches the responder last.
 */
package net.lorvifen.warfare.vehicle.client;

import java.lang.reflect.Method;
import java.util.function.Consumer;

import net.lorvifen.warfare.fabric.platform.WarfareReflection;
import net.minecraft.class_342;

/** Reflection access to EditBox methods looked up by name. */
final class GimmickEditorWidgets {
    /**
     * These lookups run during static initialization, so a missing method surfaces as an
     * ExceptionInInitializerError the first time the class is used.
     */
    private static final Method MAX = find("setMaxLength", "setMaxLength", int.class);
    private static final Method BORDER = find("setBordered", "setBordered", boolean.class);
    private static final Method SET = find("setValue", "setValue", String.class);
    private static final Method GET = find("getValue", "getValue");
    private static final Method RESPONDER = find("setResponder", "setResponder", Consumer.class);

    private GimmickEditorWidgets() {}

    static void initialize(class_342 field, int maxLength, String value, Consumer<String> responder) {
        invoke(MAX, field, maxLength);
        invoke(BORDER, field, false);
        set(field, value);
        // The responder is attached only after the initial value has been set.
        invoke(RESPONDER, field, responder);
    }

    static void set(class_342 field, String value) {
        invoke(SET, field, value);
    }

    static int cursor(class_342 field) {
        return field.method_1881();
    }

    static void cursor(class_342 field, int position) {
        field.method_1875(position);
    }

    static String get(class_342 field) {
        // The reflective result is cast, so a non-String return would throw ClassCastException
        // here.
        return (String) invoke(GET, field);
    }

    /**
     * The first name is tried before the second; every caller here passes the same name for both.
     */
    private static Method find(String srgName, String mappedName, Class<?>... parameters) {
        try {
            return WarfareReflection.getMethod(class_342.class, srgName, parameters);
        } catch (NoSuchMethodException srgAbsent) {
            try {
                return WarfareReflection.getMethod(class_342.class, mappedName, parameters);
            } catch (NoSuchMethodException unavailable) {
                throw new IllegalStateException(unavailable);
            }
        }
    }

    /**
     * Access failures and exceptions thrown by the target method (InvocationTargetException) are
     * both rethrown as IllegalStateException.
     */
    private static Object invoke(Method method, class_342 field, Object... arguments) {
        try {
            return method.invoke(field, arguments);
        } catch (ReflectiveOperationException unavailable) {
            throw new IllegalStateException(unavailable);
        }
    }
}
