/*
 * Builds a new record of the same class as a given one: every component is read through its
 * accessor except the named one, which takes the given value. All values then go to the canonical
 * constructor, so any checks or normalisation there apply to the new value as well.
 */
package net.lorvifen.warfare.vehicle.model;

import java.lang.reflect.RecordComponent;
import java.util.Arrays;

/** Test helper: a copy of a record, through its canonical constructor, with one component replaced. */
public final class RecordCopy {
    private RecordCopy() {
    }

    /**
     * Values are collected in declaration order, which matches the canonical constructor's
     * parameter types. An unknown component name throws IllegalArgumentException. Reflective
     * failures, including an exception thrown by the constructor itself, come back wrapped in
     * IllegalStateException.
     */
    @SuppressWarnings("unchecked")
    public static <R extends Record> R with(R record, String component, Object value) {
        try {
            RecordComponent[] components = record.getClass().getRecordComponents();
            Object[] values = new Object[components.length];
            boolean found = false;
            for (int i = 0; i < components.length; i++) {
                components[i].getAccessor().setAccessible(true);
                values[i] = components[i].getName().equals(component) ? value : components[i].getAccessor().invoke(record);
                found |= components[i].getName().equals(component);
            }
            if (!found) throw new IllegalArgumentException("No component " + component);
            Class<?>[] types = Arrays.stream(components).map(RecordComponent::getType).toArray(Class[]::new);
            var constructor = record.getClass().getDeclaredConstructor(types);
            constructor.setAccessible(true);
            return (R) constructor.newInstance(values);
        } catch (ReflectiveOperationException bad) {
            throw new IllegalStateException(bad);
        }
    }
}
