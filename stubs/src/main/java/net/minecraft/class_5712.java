// Stand-in for Minecraft's GameEvent (Yarn net.minecraft.world.event.GameEvent): vibration events (not simulated).
package net.minecraft;

public class class_5712 {
    /** GameEvent.Emitter: who or what caused the event. */
    public record class_7397(class_1297 sourceEntity, class_2680 affectedState) {
        public static class_7397 method_43285(class_1297 entity) {
            return new class_7397(entity, null);
        }
    }
}
