// Stand-in for Minecraft's DamageSource (Yarn net.minecraft.entity.damage.DamageSource): kind of damage,
// the direct source entity and the attacker.
package net.minecraft;

public class class_1282 {
    private final String name;
    private final class_1297 source;
    private final class_1297 attacker;
    private final class_243 position;

    public class_1282(String name, class_1297 source, class_1297 attacker, class_243 position) {
        this.name = name;
        this.source = source;
        this.attacker = attacker;
        this.position = position;
    }

    public class_1282(String name, class_1297 source, class_1297 attacker) {
        this(name, source, attacker, null);
    }

    public class_1282(String name) {
        this(name, null, null, null);
    }

    /** DamageSource.getName: the damage type's message id, e.g. "generic" or "explosion". */
    public String method_5525() {
        return name;
    }

    public class_1297 method_5526() {
        return source;
    }

    public class_1297 method_5529() {
        return attacker;
    }

    /** DamageSource.getPosition: the explicit position, else the source entity's position. */
    public class_243 method_5510() {
        if (position != null) {
            return position;
        }
        return source != null ? source.method_19538() : null;
    }

    @Override
    public String toString() {
        return "DamageSource (" + name + ")";
    }
}
