/*
 * Checks whether an optional mod's classes have the exact shape this code depends on, by
 * inspecting ASM ClassNode trees from a caller-supplied ClassLookup instead of loading them. probe
 * visits the classes in a fixed order and stops at the first gap. It returns a Result whose detail
 * names the missing class or member. When neither core class exists, the result is NOT_INSTALLED;
 * any other gap gives UNSUPPORTED_ABI. Besides method and field signatures, it counts specific
 * call instructions inside engine methods, so a changed method body can also fail the check. Names
 * and descriptors are compared after mapping through WarfareMappings.
 */
package net.lorvifen.warfare.vehicle.compat;

import java.util.Iterator;

import net.lorvifen.warfare.fabric.platform.WarfareMappings;

import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

public final class VehicleAbiProbe {
    public static final String SUPPORTED_MOD_VERSION = "0.8.9.1";
    public static final String SUPPORTED_BUILD = SUPPORTED_MOD_VERSION + "-neoforge-mc1.21.1";
    private static final String VEHICLE = "com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity";
    private static final String ENGINE_UTILS = "com.atsuishio.superbwarfare.entity.vehicle.utils.VehicleEngineUtils";
    private static final String OBB_INFO = "com.atsuishio.superbwarfare.data.vehicle.subdata.OBBInfo";
    private static final String SEAT_INFO = "com.atsuishio.superbwarfare.data.vehicle.subdata.SeatInfo";
    /**
     * Kept in slash form because it is used only inside descriptors, where a nested type is
     * appended after '$'.
     */
    private static final String ENGINE_INFO = "com/atsuishio/superbwarfare/data/vehicle/subdata/EngineInfo";
    private static final String GUN_DATA = "com.atsuishio.superbwarfare.data.gun.GunData";
    private static final String GUN_GOAL = "com.atsuishio.superbwarfare.entity.goal.GunShootGoal";
    private static final String GUN_ITEM = "com.atsuishio.superbwarfare.item.gun.GunItem";
    private static final String GUN_GEO_ITEM = "com.atsuishio.superbwarfare.item.gun.GunGeoItem";
    /**
     * Slash form, to match owners in bytecode and to build descriptors. Minecraft names here are
     * Mojang names; every comparison maps them to runtime names through WarfareMappings.
     */
    private static final String VEHICLE_INTERNAL = VEHICLE.replace('.', '/');
    private static final String ENTITY_DESC = "Lnet/minecraft/world/entity/Entity;";
    private static final String LIVING_ENTITY_DESC = "Lnet/minecraft/world/entity/LivingEntity;";
    private static final String VEC3_DESC = "Lnet/minecraft/world/phys/Vec3;";

    private VehicleAbiProbe() {
    }

    /**
     * SUPPORTED_0_8_9 is the only status for which Result.supported() returns true.
     */
    public enum Status {
        NOT_INSTALLED,
        DISABLED_BY_PROPERTY,
        UNSUPPORTED_ABI,
        SUPPORTED_0_8_9
    }

    public record Result(Status status, String detail) {
        public boolean supported() {
            return this.status == Status.SUPPORTED_0_8_9;
        }
    }

    /**
     * Takes a binary, dot-separated class name and returns its ClassNode, or null when absent; any
     * exception it throws is absorbed by safeFind.
     */
    @FunctionalInterface
    public interface ClassLookup {
        ClassNode find(String binaryName);
    }

    /**
     * Builds the result reported when the runtime is switched off by that property; it inspects no
     * classes.
     */
    public static Result disabledByProperty() {
        return new Result(Status.DISABLED_BY_PROPERTY, "disabled by lorvifen_warfare_vehicle.disableRuntime");
    }

    /**
     * Both core classes are looked up before anything else, so a mod that is wholly absent counts
     * as not installed rather than unsupported. After that each class is fetched only once the
     * previous one has passed, and the first failure is returned. Example: if the vehicle class is
     * present but GunData is missing, the result is UNSUPPORTED_ABI with detail "missing class"
     * followed by the GunData name.
     */
    public static Result probe(ClassLookup lookup) {
        ClassNode vehicle = safeFind(lookup, VEHICLE);
        ClassNode data = safeFind(lookup, GUN_DATA);
        if (vehicle == null && data == null) {
            return new Result(Status.NOT_INSTALLED, "optional mod not present");
        }
        if (vehicle == null) {
            return unsupported("missing class " + VEHICLE);
        }
        if (data == null) {
            return unsupported("missing class " + GUN_DATA);
        }

        String error = firstMissingVehicleMember(vehicle);
        if (error != null) {
            return unsupported(error);
        }
        ClassNode obb = safeFind(lookup, OBB_INFO);
        if (obb == null) {
            return unsupported("missing class " + OBB_INFO);
        }
        error = firstMissingObbInfoMember(obb);
        if (error != null) {
            return unsupported(error);
        }
        ClassNode seat = safeFind(lookup, SEAT_INFO);
        if (seat == null) {
            return unsupported("missing class " + SEAT_INFO);
        }
        error = firstMissingSeatInfoMember(seat);
        if (error != null) {
            return unsupported(error);
        }
        ClassNode engine = safeFind(lookup, ENGINE_UTILS);
        if (engine == null) {
            return unsupported("missing class " + ENGINE_UTILS);
        }
        error = firstMissingEngineMember(engine);
        if (error != null) {
            return unsupported(error);
        }
        error = firstMissingGunDataMember(data);
        return error == null ? new Result(Status.SUPPORTED_0_8_9,
                "verified vehicle ABI 0.8.9/0.8.9.1") : unsupported(error);
    }

    /**
     * Returns the first missing member in table order, then baseTick, then hurt, or null when all
     * are present. Only node.methods is searched, which in ASM holds the methods declared by this
     * class itself. An inherited method therefore does not satisfy the check.
     */
    private static String firstMissingVehicleMember(ClassNode node) {
        // Each entry is a name plus a JVM descriptor, and both must match once mapped to runtime
        // names. A changed parameter or return type therefore counts as missing.
        String[][] required = {
                {"isWreck", "()Z"},
                {"processInput", "(S)V"},
                {"getObb", "()Ljava/util/List;"},
                {"getGunYRot", "()F"},
                {"getGunXRot", "()F"},
                {"getTurretMinPitch", "()F"},
                {"getTurretMaxPitch", "()F"},
                {"getPassengerWeaponMinPitch", "()F"},
                {"getPassengerWeaponMaxPitch", "()F"},
                {"setGunYRot", "(F)V"},
                {"setGunXRot", "(F)V"},
                {"getGunYRotO", "()F"},
                {"getGunXRotO", "()F"},
                {"setGunYRotO", "(F)V"},
                {"setGunXRotO", "(F)V"},
                {"setEngineStart", "(Z)V"},
                {"hasEnergyStorage", "()Z"},
                {"getEnergy", "()I"},
                {"getMaxEnergy", "()I"},
                {"setEnergy", "(I)V"},
                {"getSeat", "(I)Lcom/atsuishio/superbwarfare/data/vehicle/subdata/SeatInfo;"},
                {"getEntityIndexOverride", "()Ljava/util/function/Function;"},
                {"setEntityIndexOverride", "(Ljava/util/function/Function;)V"},
                {"getNthEntity", "(I)Lnet/minecraft/world/entity/Entity;"},
                {"getSeatIndex", "(Lnet/minecraft/world/entity/Entity;)I"},
                {"getMaxPassengers", "()I"},
                {"getTurretControllerIndex", "()I"},
                {"getPassengerWeaponStationControllerIndex", "()I"}
        };
        for (String[] m : required) {
            if (!hasMethod(node, m[0], m[1])) {
                return missingMethod(node, m[0], m[1]);
            }
        }
        // baseTick and hurt carry Minecraft names and types, so they are matched through the same
        // name and descriptor mapping as the rest.
        if (!hasMethod(node, "baseTick", "()V")) {
            return missingMethod(node, "baseTick", "()V");
        }
        if (!hasMethod(node, "hurt", "(Lnet/minecraft/world/damagesource/DamageSource;F)Z")) {
            return missingMethod(node, "hurt", "(Lnet/minecraft/world/damagesource/DamageSource;F)Z");
        }
        return null;
    }

    private static String firstMissingObbInfoMember(ClassNode node) {
        String[][] required = {
                {"getSize", "()Lnet/minecraft/world/phys/Vec3;"},
                {"getPosition", "()Lnet/minecraft/world/phys/Vec3;"},
                {"getTransform", "()Ljava/lang/String;"},
                {"getRotation", "()Ljava/lang/String;"},
                {"getPart", "()Lcom/atsuishio/superbwarfare/tools/OBB$Part;"}
        };
        for (String[] m : required) {
            if (!hasMethod(node, m[0], m[1])) {
                return missingMethod(node, m[0], m[1]);
            }
        }
        return null;
    }

    private static String firstMissingSeatInfoMember(ClassNode node) {
        String[][] required = {
                {"getPosition", "()Lnet/minecraft/world/phys/Vec3;"},
                {"getOrientation", "()F"},
                {"getHidePassenger", "()Z"},
                {"getBanHand", "()Z"},
                {"weapons", "()Ljava/util/List;"}
        };
        for (String[] m : required) {
            if (!hasMethod(node, m[0], m[1])) {
                return missingMethod(node, m[0], m[1]);
            }
        }
        return null;
    }

    /**
     * Requires each ground and ship engine method to contain exactly one getFirstPassenger call on
     * the vehicle type. aircraftEngine must contain exactly three such calls and one getPassengers
     * call. A body that adds or drops one of these calls is reported as unsupported even when its
     * signature still matches.
     */
    private static String firstMissingEngineMember(ClassNode node) {
        // Parallel arrays: index i pairs a nested EngineInfo type with its method. For i = 0,
        // trackEngine must take the vehicle type and EngineInfo$Track and return void.
        String[] variants = {"Track", "Wheel", "Ship"};
        String[] names = {"trackEngine", "wheelEngine", "shipEngine"};
        for (int i = 0; i < names.length; i++) {
            String descriptor = "(L" + VEHICLE_INTERNAL + ";L" + ENGINE_INFO + "$" + variants[i] + ";)V";
            MethodNode method = findMethod(node, names[i], descriptor);
            if (method == null) {
                return missingMethod(node, names[i], descriptor);
            }
            if (passengerLookupCount(method) != 1) {
                return "expected one VehicleEntity#getFirstPassenger call in "
                        + node.name.replace('/', '.') + '#' + names[i] + descriptor;
            }
        }
        String aircraft = "(L" + VEHICLE_INTERNAL + ";L" + ENGINE_INFO + "$Aircraft;)V";
        MethodNode method = findMethod(node, "aircraftEngine", aircraft);
        if (method == null) {
            return missingMethod(node, "aircraftEngine", aircraft);
        }
        if (passengerLookupCount(method) != 3) {
            return "expected three VehicleEntity#getFirstPassenger calls in "
                    + node.name.replace('/', '.') + "#aircraftEngine" + aircraft;
        }
        if (passengerListLookupCount(method) != 1) {
            return "expected one VehicleEntity#getPassengers call in "
                    + node.name.replace('/', '.') + "#aircraftEngine" + aircraft;
        }
        return null;
    }

    /**
     * The field is checked before the methods, so a missing virtualAmmo is reported even when
     * methods are also missing.
     */
    private static String firstMissingGunDataMember(ClassNode node) {
        if (!hasField(node, "virtualAmmo",
                "Lcom/atsuishio/superbwarfare/data/gun/value/IntValue;")) {
            return "missing field " + node.name.replace('/', '.') + "#virtualAmmo";
        }
        String[][] required = {
                {"from", "(Lnet/minecraft/world/item/ItemStack;)Lcom/atsuishio/superbwarfare/data/gun/GunData;"},
                {"canShoot", "(" + ENTITY_DESC + ")Z"},
                {"countBackupAmmo", "(" + ENTITY_DESC + ")I"},
                {"shoot", "(" + ENTITY_DESC + "DZLjava/util/UUID;)V"},
                {"shoot", "(" + ENTITY_DESC + "DZLjava/util/UUID;" + VEC3_DESC + ")V"}
        };
        for (String[] m : required) {
            if (!hasMethod(node, m[0], m[1])) {
                return missingMethod(node, m[0], m[1]);
            }
        }
        return null;
    }

    /**
     * Catches Throwable, so any lookup failure counts as an absent class. For the first two
     * lookups, that can yield NOT_INSTALLED.
     */
    private static ClassNode safeFind(ClassLookup lookup, String binaryName) {
        try {
            return lookup.find(binaryName);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static boolean hasMethod(ClassNode node, String name, String descriptor) {
        return findMethod(node, name, descriptor) != null;
    }

    /**
     * Maps the descriptor once, then returns the first declared method whose name passes
     * WarfareMappings.methodMatches and whose runtime descriptor is equal. It returns null for a
     * null node or a null method list.
     */
    private static MethodNode findMethod(ClassNode node, String name, String descriptor) {
        if (node == null || node.methods == null) {
            return null;
        }
        String runtimeDescriptor = WarfareMappings.descriptor(descriptor);
        for (MethodNode method : node.methods) {
            if (WarfareMappings.methodMatches(name, method.name) && runtimeDescriptor.equals(method.desc)) {
                return method;
            }
        }
        return null;
    }

    private static boolean hasField(ClassNode node, String name, String descriptor) {
        if (node == null || node.fields == null) {
            return false;
        }
        for (FieldNode field : node.fields) {
            if (name.equals(field.name) && WarfareMappings.descriptor(descriptor).equals(field.desc)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scans every instruction in the body. A call is counted only when its owner is exactly the
     * vehicle class, so a call compiled against a subclass or superclass owner does not count.
     */
    private static int passengerLookupCount(MethodNode method) {
        int count = 0;
        Iterator<AbstractInsnNode> iterator = method.instructions.iterator();
        while (iterator.hasNext()) {
            AbstractInsnNode instruction = iterator.next();
            if (instruction instanceof MethodInsnNode invocation
                    && (VEHICLE_INTERNAL.equals(invocation.owner)
                    && WarfareMappings.methodMatches("getFirstPassenger", invocation.name)
                    && WarfareMappings.descriptor("()" + ENTITY_DESC).equals(invocation.desc))) {
                count++;
            }
        }
        return count;
    }

    /**
     * The descriptor is compared as written because it names only java.util.List, which needs no
     * mapping.
     */
    private static int passengerListLookupCount(MethodNode method) {
        int count = 0;
        Iterator<AbstractInsnNode> iterator = method.instructions.iterator();
        while (iterator.hasNext()) {
            AbstractInsnNode instruction = iterator.next();
            if (instruction instanceof MethodInsnNode invocation
                    && (VEHICLE_INTERNAL.equals(invocation.owner)
                    && WarfareMappings.methodMatches("getPassengers", invocation.name)
                    && ("()Ljava/util/List;").equals(invocation.desc))) {
                count++;
            }
        }
        return count;
    }

    private static Result unsupported(String detail) {
        return new Result(Status.UNSUPPORTED_ABI, detail);
    }

    /**
     * Builds text such as "missing method" followed by the dotted owner, '#', the name and the
     * descriptor, for example "#getEnergy()I". The owner is "unknown" when the node or its name is
     * null.
     */
    private static String missingMethod(ClassNode node, String name, String descriptor) {
        String owner = node == null || node.name == null ? "unknown" : node.name.replace('/', '.');
        return "missing method " + owner + '#' + name + descriptor;
    }
}
