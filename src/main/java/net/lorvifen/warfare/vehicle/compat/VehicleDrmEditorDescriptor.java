/*
 * Registers two editor descriptors with an optional editor API without a compile-time dependency.
 * Each descriptor is built and passed to the registry's static register method through reflection,
 * so this class loads even when that API is absent.
 */
package net.lorvifen.warfare.vehicle.compat;

import net.lorvifen.tacznpcfire.TaczNpcFireMod;

public final class VehicleDrmEditorDescriptor {
    private VehicleDrmEditorDescriptor() {
    }

    /**
     * Registers the vehicle editor descriptors with the DRM editor registry via reflection.
     * Does nothing when the DRM editor API is not on the classpath.
     */
    public static void register() {
        try {
            Class<?> descriptor = Class.forName("net.lorvifen.gameeditor.api.EditorDescriptor");
            // The four-argument constructor takes an id, a display label, the number 220 and
            // false, passed as given to the editor API.
            Object entry = descriptor.getConstructor(String.class, String.class, int.class, boolean.class)
                    .newInstance("lorvifen_warfare_vehicle:editor", "Vehicle Editor", 220, false);
            Class.forName("net.lorvifen.gameeditor.api.LorvifenEditorRegistry").getMethod("register", descriptor)
                    .invoke(null, entry);
            // The second entry uses the five-argument constructor, with a translation key as its
            // label and an extra "addon" string; if the first register call throws, this one is
            // never reached.
            Object gimmicks = descriptor.getConstructor(String.class, String.class, int.class, boolean.class, String.class)
                    .newInstance("lorvifen_warfare_vehicle:gimmicks", "dwe.gimmick.title", 221, false, "addon");
            Class.forName("net.lorvifen.gameeditor.api.LorvifenEditorRegistry").getMethod("register", descriptor)
                    .invoke(null, gimmicks);
        } catch (ClassNotFoundException ignored) {
        } catch (ReflectiveOperationException ex) {
            // A missing method or constructor, or an exception thrown inside register, lands here
            // and is logged rather than rethrown.
            TaczNpcFireMod.warn("DRM vehicle descriptor registration failed: " + ex.getMessage());
        }
    }
}
