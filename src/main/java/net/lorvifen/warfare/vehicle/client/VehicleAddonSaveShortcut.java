/*
 * Optional bridge to an editor save handler found by reflection. saveKey accepts Ctrl+S, with or
 * without Shift, but not with Alt or Super. handle forwards such keys to the static handle method
 * if it was found, and answers false otherwise.
 */
package net.lorvifen.warfare.vehicle.client;

import java.lang.reflect.Method;

import org.lwjgl.glfw.GLFW;

final class VehicleAddonSaveShortcut {
	// Resolved reflectively; null when the editor save handler is not on the classpath.
	private static final Method HANDLE = find();
	private VehicleAddonSaveShortcut() {}
	private static Method find() {
		// The class is loaded without initialising it. A linkage error is treated like a missing
		// class.
		try { return Class.forName("net.lorvifen.tacznpcfire.client.DwEditorSaveShortcut", false, VehicleAddonSaveShortcut.class.getClassLoader()).getMethod("handle", Object.class, int.class, int.class, int.class); }
		catch (ReflectiveOperationException | LinkageError absent) { return null; }
	}
	static boolean saveKey(int key, int modifiers) { return key == GLFW.GLFW_KEY_S && (modifiers & GLFW.GLFW_MOD_CONTROL) != 0 && (modifiers & (GLFW.GLFW_MOD_ALT | GLFW.GLFW_MOD_SUPER)) == 0; }
	static boolean handle(Object screen, int key, int scancode, int modifiers) {
		if (!saveKey(key, modifiers) || HANDLE == null) return false;
		// Only Boolean.TRUE counts as handled. An exception thrown inside the handler arrives as
		// InvocationTargetException and yields false.
		try { return Boolean.TRUE.equals(HANDLE.invoke(null, screen, key, scancode, modifiers)); }
		catch (ReflectiveOperationException unavailable) { return false; }
	}
}
