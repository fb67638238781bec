/*
 * Gates this mod's mixins on whether the loaded vehicle classes have the shape the mixins expect,
 * and reports each verdict to VehicleMixinStatus. onLoad runs the ABI probe once, or records it as
 * disabled by the lorvifen_warfare_vehicle.disableRuntime property, and keeps its verdict;
 * shouldApplyMixin then uses that verdict for every mixin outside its exempt list. For the three
 * passenger-reset mixins, preApply counts the engine methods' original controller and passenger
 * lookups, stores the result in a field and marks the status false. postApply then marks the
 * status true only if that pre-check passed and the lookups were replaced by the expected redirect
 * calls. The tick-hook mixin is checked only after it applies, and simulation mixins are reported
 * to GimmickSimulationGuards.
 */
package net.lorvifen.warfare.vehicle.mixin;

import java.util.List;
import java.util.Set;

import net.lorvifen.warfare.fabric.platform.WarfareMappings;
import net.lorvifen.warfare.vehicle.compat.VehicleAbiProbe;
import net.lorvifen.warfare.vehicle.compat.VehicleMixinStatus;
import net.lorvifen.warfare.vehicle.runtime.GimmickSimulationGuards;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;
import org.spongepowered.asm.service.MixinService;

public final class VehicleMixinPlugin implements IMixinConfigPlugin {
    /**
     * Internal, slash-separated name of the owner on which every counted getFirstPassenger or
     * getPassengers call must be invoked; calls on any other owner are ignored.
     */
    private static final String VEHICLE_ENTITY = "com/atsuishio/superbwarfare/entity/vehicle/base/VehicleEntity";
    /**
     * The controller lookup name and descriptor are written in named form and passed through
     * WarfareMappings at every comparison rather than compared raw.
     */
    private static final String CONTROLLER_LOOKUP = "getFirstPassenger";
    private static final String CONTROLLER_DESCRIPTOR = "()Lnet/minecraft/world/entity/Entity;";
    private static final String HELICOPTER_ENGINE_DESCRIPTOR = "(Lcom/atsuishio/superbwarfare/entity/vehicle/base/VehicleEntity;Lcom/atsuishio/superbwarfare/data/vehicle/subdata/EngineInfo$Helicopter;)V";
    /**
     * Expected number of controller lookups in the helicopter engine, both before the redirect
     * (original calls) and after it (redirect handler calls); a mismatch on either side leaves the
     * helicopter engine unverified.
     */
    private static final int HELICOPTER_CONTROLLER_LOOKUPS = 3;
    private static final String AIRCRAFT_ENGINE_DESCRIPTOR = "(Lcom/atsuishio/superbwarfare/entity/vehicle/base/VehicleEntity;Lcom/atsuishio/superbwarfare/data/vehicle/subdata/EngineInfo$Aircraft;)V";
    /**
     * The aircraft engine expects three controller lookups and one passenger-list lookup, each
     * replaced one-for-one by its redirect.
     */
    private static final int AIRCRAFT_CONTROLLER_LOOKUPS = 3;
    private static final int AIRCRAFT_PASSENGER_LIST_LOOKUPS = 1;
    /**
     * Set once in onLoad; it defaults to false, so if the probe never ran, every ABI-dependent
     * mixin is skipped.
     */
    private boolean latestAbiVerified;
    /**
     * Pre-check results carried from preApply to postApply of the same mixin, because once the
     * redirect is applied the original lookups are gone from the class and can no longer be
     * counted.
     */
    private boolean groundEnginePreApplyVerified;
    private boolean helicopterEnginePreApplyVerified;
    private boolean fixedWingEnginePreApplyVerified;

    @Override
    public void onLoad(String mixinPackage) {
        // Boolean.getBoolean is true only when the system property equals the text true, ignoring
        // case; the probe is then skipped and a disabled result is recorded instead. The probe
        // reads classes through findClassNode, so a class that cannot be loaded comes back as
        // null.
        VehicleAbiProbe.Result result = Boolean.getBoolean("lorvifen_warfare_vehicle.disableRuntime")
                ? VehicleAbiProbe.disabledByProperty()
                : VehicleAbiProbe.probe(VehicleMixinPlugin::findClassNode);
        // Only the supported flag is kept here; the full result goes to VehicleMixinStatus.
        latestAbiVerified = result.supported();
        VehicleMixinStatus.recordProbe(result);
    }

    @Override
    public String getRefMapperConfig() {
        // Returning null leaves the refmap to the mixin config itself.
        return null;
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        // Checked before the exempt list and independent of the probe: this mixin applies only
        // when MouseMovementHandler declares a public static getMousePos and the target's
        // onClientTick calls it with INVOKEVIRTUAL.
        if (mixinClassName.endsWith("AshVehicleMouseMixin")) {
            return hasStaticMousePositionGetter() && hasLegacyMousePositionCall(targetClassName);
        }
        // These mixins do not depend on the probed vehicle ABI.
        if (mixinClassName.contains(".Simulation")
                || mixinClassName.endsWith("GimmickPlayerMovementMixin")
                || mixinClassName.endsWith("TacticalFirstPersonMixin")
                || mixinClassName.contains(".TacticalCooldown")
                || mixinClassName.endsWith("SupportFlightTrackingMixin")
                || mixinClassName.endsWith("SupportFlightSectionMixin")
                || mixinClassName.endsWith("SupportFlightModelMixin")
                || mixinClassName.endsWith("SupportFlightRenderMixin")) {
            return true;
        }
        // Every remaining mixin follows the verdict from onLoad, so a failed probe skips all of
        // them at once.
        return latestAbiVerified;
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
    }

    @Override
    public List<String> getMixins() {
        // Null adds no mixins beyond those listed in the config.
        return null;
    }

    @Override
    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
        // Counts are taken before the mixin changes the class. The status is set to false at once,
        // so it reads false until postApply records a verdict.
        if (mixinClassName.endsWith("TrackedVehiclePassengerResetMixin")) {
            groundEnginePreApplyVerified = verifyGroundEnginePassengerLookup(targetClass);
            VehicleMixinStatus.markGroundEngineAbiVerified(false);
        } else if (mixinClassName.endsWith("HelicopterPassengerResetMixin")) {
            helicopterEnginePreApplyVerified = verifyHelicopterEnginePassengerLookup(targetClass);
            VehicleMixinStatus.markHelicopterEngineAbiVerified(false);
        } else if (mixinClassName.endsWith("AircraftPassengerResetMixin")) {
            fixedWingEnginePreApplyVerified = verifyAircraftEnginePassengerLookup(targetClass);
            VehicleMixinStatus.markFixedWingEngineAbiVerified(false);
        }
    }

    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
        // Reported for each applied simulation mixin, independently of the engine checks below,
        // which is why this is a separate if.
        if (mixinClassName.contains(".Simulation")) {
            GimmickSimulationGuards.applied(mixinClassName);
        }
        if (mixinClassName.endsWith("TrackedVehiclePassengerResetMixin")) {
            // A verdict needs both halves: the original lookups counted in preApply and the
            // redirects seen now. For example, if the helicopter pre-check found 3 lookups but
            // only 2 redirect calls appear here, the status stays false.
            VehicleMixinStatus.markGroundEngineAbiVerified(groundEnginePreApplyVerified
                    && verifyGroundEngineRedirectApplied(targetClass));
        } else if (mixinClassName.endsWith("HelicopterPassengerResetMixin")) {
            VehicleMixinStatus.markHelicopterEngineAbiVerified(helicopterEnginePreApplyVerified
                    && verifyHelicopterEngineRedirectApplied(targetClass));
        } else if (mixinClassName.endsWith("AircraftPassengerResetMixin")) {
            VehicleMixinStatus.markFixedWingEngineAbiVerified(fixedWingEnginePreApplyVerified
                    && verifyAircraftEngineRedirectApplied(targetClass));
        } else if (mixinClassName.endsWith("SuperbVehicleEntityMixin")) {
            // The tick hook has no pre-check; only the applied bytecode is inspected.
            VehicleMixinStatus.markVehicleTickHookVerified(verifyVehicleTickHookApplied(targetClass));
        }
    }

    private static boolean descriptorMatches(String named, String actual) {
        // The named descriptor is translated by WarfareMappings and must equal the bytecode
        // descriptor exactly.
        return WarfareMappings.descriptor(named).equals(actual);
    }

    /**
     * Scans every onClientTick overload in the target for calls to
     * MouseMovementHandler.getMousePos with that descriptor. Returns true only if at least one
     * such call exists and all of them use INVOKEVIRTUAL; a single call with another opcode, such
     * as INVOKESTATIC, returns false at once, as does a target that cannot be loaded.
     */
    private static boolean hasLegacyMousePositionCall(String targetClassName) {
        ClassNode provider = findClassNode(targetClassName);
        if (provider == null) {
            return false;
        }
        boolean found = false;
        for (MethodNode method : provider.methods) {
            if (!"onClientTick".equals(method.name)) {
                continue;
            }
            for (var instruction : method.instructions) {
                if (!(instruction instanceof MethodInsnNode call)) {
                    continue;
                }
                if ("com/atsuishio/superbwarfare/client/MouseMovementHandler".equals(call.owner)
                        && "getMousePos".equals(call.name)
                        && "()Lnet/minecraft/class_241;".equals(call.desc)) {
                    if (call.getOpcode() != Opcodes.INVOKEVIRTUAL) {
                        return false;
                    }
                    found = true;
                }
            }
        }
        return found;
    }

    private static boolean hasStaticMousePositionGetter() {
        // Looks for a getMousePos with the same descriptor that has both the public and static
        // flags set; a missing class counts as absent.
        ClassNode handler = findClassNode("com/atsuishio/superbwarfare/client/MouseMovementHandler");
        if (handler == null) {
            return false;
        }
        for (MethodNode method : handler.methods) {
            if ("getMousePos".equals(method.name)
                    && "()Lnet/minecraft/class_241;".equals(method.desc)
                    && (method.access & Opcodes.ACC_STATIC) != 0
                    && (method.access & Opcodes.ACC_PUBLIC) != 0) {
                return true;
            }
        }
        return false;
    }

    // Falls back to the single-argument lookup for bytecode providers without the runtime flag overload.
    private static ClassNode findClassNode(String name) {
        try {
            // Any Throwable from the two-argument call, not only a missing class, triggers the
            // fallback; if that also fails, null is returned and every caller treats it as not
            // verified.
            return MixinService.getService().getBytecodeProvider().getClassNode(name, false);
        } catch (Throwable ignored) {
            try {
                return MixinService.getService().getBytecodeProvider().getClassNode(name);
            } catch (Throwable ignoredAgain) {
                return null;
            }
        }
    }

    /**
     * Requires exactly one controller lookup in each of the track, wheel and ship engines. Counts
     * are summed over all methods matching a kind, so two matching overloads with one lookup each
     * give 2 and fail, as does a kind with no matching method (0).
     */
    private static boolean verifyGroundEnginePassengerLookup(ClassNode targetClass) {
        if (targetClass == null || targetClass.methods == null) {
            return false;
        }
        int trackMatches = 0;
        int wheelMatches = 0;
        int shipMatches = 0;
        for (MethodNode method : targetClass.methods) {
            boolean track = WarfareMappings.methodMatches("trackEngine", method.name)
                    && descriptorMatches("(Lcom/atsuishio/superbwarfare/entity/vehicle/base/VehicleEntity;Lcom/atsuishio/superbwarfare/data/vehicle/subdata/EngineInfo$Track;)V", method.desc);
            boolean wheel = WarfareMappings.methodMatches("wheelEngine", method.name)
                    && descriptorMatches("(Lcom/atsuishio/superbwarfare/entity/vehicle/base/VehicleEntity;Lcom/atsuishio/superbwarfare/data/vehicle/subdata/EngineInfo$Wheel;)V", method.desc);
            boolean ship = WarfareMappings.methodMatches("shipEngine", method.name)
                    && descriptorMatches("(Lcom/atsuishio/superbwarfare/entity/vehicle/base/VehicleEntity;Lcom/atsuishio/superbwarfare/data/vehicle/subdata/EngineInfo$Ship;)V", method.desc);
            if (!track && !wheel && !ship) {
                continue;
            }
            for (var instruction : method.instructions) {
                if (!(instruction instanceof MethodInsnNode invocation)) {
                    continue;
                }
                if (VEHICLE_ENTITY.equals(invocation.owner)
                        && WarfareMappings.methodMatches(CONTROLLER_LOOKUP, invocation.name)
                        && descriptorMatches(CONTROLLER_DESCRIPTOR, invocation.desc)) {
                    // A method that matches several kinds is counted once, with track taking
                    // precedence over wheel, then ship.
                    if (track) {
                        trackMatches++;
                    } else if (wheel) {
                        wheelMatches++;
                    } else {
                        shipMatches++;
                    }
                }
            }
        }
        return trackMatches == 1 && wheelMatches == 1 && shipMatches == 1;
    }

    private static boolean verifyHelicopterEnginePassengerLookup(ClassNode targetClass) {
        // helicopterEngine enforces uniqueness; a null result, meaning none or several matched,
        // fails.
        MethodNode engine = helicopterEngine(targetClass);
        return engine != null && countControllerLookups(engine) == HELICOPTER_CONTROLLER_LOOKUPS;
    }

    private static boolean verifyHelicopterEngineRedirectApplied(ClassNode targetClass) {
        MethodNode engine = helicopterEngine(targetClass);
        // All original lookups must be gone before redirect calls are counted; for example, one
        // leftover lookup fails even with 3 redirects.
        if (engine == null || countControllerLookups(engine) != 0) {
            return false;
        }
        int redirects = 0;
        for (var instruction : engine.instructions) {
            if (instruction instanceof MethodInsnNode invocation
                    && invocation.name.contains("lorvifen_warfare$controllerOrLocalHelicopterAiSentinel")) {
                redirects++;
            }
        }
        return redirects == HELICOPTER_CONTROLLER_LOOKUPS;
    }

    private static boolean verifyAircraftEnginePassengerLookup(ClassNode targetClass) {
        MethodNode engine = aircraftEngine(targetClass);
        // Both counts must match exactly: 3 controller lookups and 1 passenger-list lookup.
        return engine != null
                && countControllerLookups(engine) == AIRCRAFT_CONTROLLER_LOOKUPS
                && countPassengerListLookups(engine) == AIRCRAFT_PASSENGER_LIST_LOOKUPS;
    }

    private static boolean verifyAircraftEngineRedirectApplied(ClassNode targetClass) {
        MethodNode engine = aircraftEngine(targetClass);
        if (engine == null || countControllerLookups(engine) != 0
                || countPassengerListLookups(engine) != 0) {
            return false;
        }
        int controllerRedirects = 0;
        int passengerListRedirects = 0;
        for (var instruction : engine.instructions) {
            if (!(instruction instanceof MethodInsnNode invocation)) {
                continue;
            }
            if (invocation.name.contains("lorvifen_warfare$controllerOrLocalAircraftAiSentinel")) {
                controllerRedirects++;
            }
            if (invocation.name.contains("lorvifen_warfare$passengersOrLocalAircraftAiSentinel")) {
                passengerListRedirects++;
            }
        }
        // Passes only with 3 controller redirects, 1 passenger-list redirect and, from the check
        // above, no original lookups left.
        return controllerRedirects == AIRCRAFT_CONTROLLER_LOOKUPS
                && passengerListRedirects == AIRCRAFT_PASSENGER_LIST_LOOKUPS;
    }

    // Returns the single matching engine method, or null when none or several match.
    private static MethodNode helicopterEngine(ClassNode targetClass) {
        if (targetClass == null || targetClass.methods == null) {
            return null;
        }
        MethodNode match = null;
        for (MethodNode method : targetClass.methods) {
            if (WarfareMappings.methodMatches("helicopterEngine", method.name)
                    && descriptorMatches(HELICOPTER_ENGINE_DESCRIPTOR, method.desc)) {
                if (match != null) {
                    return null;
                }
                match = method;
            }
        }
        return match;
    }

    /**
     * Same rule as helicopterEngine for the aircraftEngine name and descriptor: null when none or
     * more than one method matches, so the counts never mix two overloads.
     */
    private static MethodNode aircraftEngine(ClassNode targetClass) {
        if (targetClass == null || targetClass.methods == null) {
            return null;
        }
        MethodNode match = null;
        for (MethodNode method : targetClass.methods) {
            if (WarfareMappings.methodMatches("aircraftEngine", method.name)
                    && descriptorMatches(AIRCRAFT_ENGINE_DESCRIPTOR, method.desc)) {
                if (match != null) {
                    return null;
                }
                match = method;
            }
        }
        return match;
    }

    /**
     * Counts getFirstPassenger calls owned by VehicleEntity with the mapped descriptor. Shared by
     * the before and after checks, which expect the configured count before and 0 after.
     */
    private static int countControllerLookups(MethodNode method) {
        int matches = 0;
        for (var instruction : method.instructions) {
            if (instruction instanceof MethodInsnNode invocation
                    && VEHICLE_ENTITY.equals(invocation.owner)
                    && WarfareMappings.methodMatches(CONTROLLER_LOOKUP, invocation.name)
                    && descriptorMatches(CONTROLLER_DESCRIPTOR, invocation.desc)) {
                matches++;
            }
        }
        return matches;
    }

    /**
     * Counts getPassengers calls on VehicleEntity that return java.util.List; used only for the
     * aircraft engine.
     */
    private static int countPassengerListLookups(MethodNode method) {
        int matches = 0;
        for (var instruction : method.instructions) {
            if (instruction instanceof MethodInsnNode invocation
                    && VEHICLE_ENTITY.equals(invocation.owner)
                    && (WarfareMappings.methodMatches("getPassengers", invocation.name)
                    || WarfareMappings.methodMatches("getPassengers", invocation.name))
                    && descriptorMatches("()Ljava/util/List;", invocation.desc)) {
                matches++;
            }
        }
        return matches;
    }

    /**
     * Post-apply counterpart of verifyGroundEnginePassengerLookup: in each engine kind the
     * original lookup count must drop to 0 and exactly one call to that kind's redirect handler
     * must appear. Each kind has its own handler name, so a track redirect found inside the wheel
     * engine is not counted.
     */
    private static boolean verifyGroundEngineRedirectApplied(ClassNode targetClass) {
        if (targetClass == null || targetClass.methods == null) {
            return false;
        }
        int trackOriginalLookups = 0;
        int trackRedirectCalls = 0;
        int wheelOriginalLookups = 0;
        int wheelRedirectCalls = 0;
        int shipOriginalLookups = 0;
        int shipRedirectCalls = 0;
        for (MethodNode method : targetClass.methods) {
            boolean track = WarfareMappings.methodMatches("trackEngine", method.name)
                    && descriptorMatches("(Lcom/atsuishio/superbwarfare/entity/vehicle/base/VehicleEntity;Lcom/atsuishio/superbwarfare/data/vehicle/subdata/EngineInfo$Track;)V", method.desc);
            boolean wheel = WarfareMappings.methodMatches("wheelEngine", method.name)
                    && descriptorMatches("(Lcom/atsuishio/superbwarfare/entity/vehicle/base/VehicleEntity;Lcom/atsuishio/superbwarfare/data/vehicle/subdata/EngineInfo$Wheel;)V", method.desc);
            boolean ship = WarfareMappings.methodMatches("shipEngine", method.name)
                    && descriptorMatches("(Lcom/atsuishio/superbwarfare/entity/vehicle/base/VehicleEntity;Lcom/atsuishio/superbwarfare/data/vehicle/subdata/EngineInfo$Ship;)V", method.desc);
            if (!track && !wheel && !ship) {
                continue;
            }
            for (var instruction : method.instructions) {
                if (!(instruction instanceof MethodInsnNode invocation)) {
                    continue;
                }
                if (VEHICLE_ENTITY.equals(invocation.owner)
                        && WarfareMappings.methodMatches(CONTROLLER_LOOKUP, invocation.name)
                        && descriptorMatches(CONTROLLER_DESCRIPTOR, invocation.desc)) {
                    // Same precedence as the pre-check: track, then wheel, then ship.
                    if (track) {
                        trackOriginalLookups++;
                    } else if (wheel) {
                        wheelOriginalLookups++;
                    } else {
                        shipOriginalLookups++;
                    }
                }
                if (track && invocation.name.contains("lorvifen_warfare$passengerOrLocalAiSentinel")) {
                    trackRedirectCalls++;
                }
                if (wheel && invocation.name.contains("lorvifen_warfare$wheelPassengerOrLocalAiSentinel")) {
                    wheelRedirectCalls++;
                }
                if (ship && invocation.name.contains("lorvifen_warfare$shipPassengerOrLocalAiSentinel")) {
                    shipRedirectCalls++;
                }
            }
        }
        // For example, original/redirect counts of track 0/1, wheel 0/1 and ship 1/1 fail, because
        // one original ship lookup survived.
        return trackOriginalLookups == 0 && trackRedirectCalls == 1
                && wheelOriginalLookups == 0 && wheelRedirectCalls == 1
                && shipOriginalLookups == 0 && shipRedirectCalls == 1;
    }

    /**
     * This is a two-stage check. First, baseTick()V must call exactly one method on the target
     * class whose name contains lorvifen_warfare$serverAiTick. Second, that method, matched by name
     * and descriptor, must call SuperbVehicleAiManager.tick(VehicleEntity) exactly once.
     */
    private static boolean verifyVehicleTickHookApplied(ClassNode targetClass) {
        if (targetClass == null || targetClass.methods == null) {
            return false;
        }
        // The handler's name and descriptor are taken from the matching call itself, so the second
        // pass finds the handler as actually emitted rather than by a fixed name.
        int injectedHandlerCalls = 0;
        String injectedHandlerName = null;
        String injectedHandlerDesc = null;
        for (MethodNode method : targetClass.methods) {
            // Every method and instruction is walked, but the baseTick test sits inside the loop,
            // so calls in other methods are scanned and never counted.
            for (var instruction : method.instructions) {
                if (!(instruction instanceof MethodInsnNode invocation)) {
                    continue;
                }
                if ((WarfareMappings.methodMatches("baseTick", method.name)
                        || WarfareMappings.methodMatches("baseTick", method.name))
                        && descriptorMatches("()V", method.desc)
                        && targetClass.name.equals(invocation.owner)
                        && invocation.name.contains("lorvifen_warfare$serverAiTick")) {
                    injectedHandlerCalls++;
                    injectedHandlerName = invocation.name;
                    injectedHandlerDesc = invocation.desc;
                }
            }
        }
        // Zero calls or more than one call, for example a hook injected twice, both fail here.
        if (injectedHandlerCalls != 1 || injectedHandlerName == null || injectedHandlerDesc == null) {
            return false;
        }
        // The injected handler must delegate exactly once to the AI manager.
        int managerTickCalls = 0;
        for (MethodNode method : targetClass.methods) {
            if (!injectedHandlerName.equals(method.name) || !injectedHandlerDesc.equals(method.desc)) {
                continue;
            }
            for (var instruction : method.instructions) {
                if (instruction instanceof MethodInsnNode invocation
                        && "net/lorvifen/warfare/vehicle/runtime/SuperbVehicleAiManager".equals(invocation.owner)
                        && WarfareMappings.methodMatches("tick", invocation.name)
                        && descriptorMatches("(Lcom/atsuishio/superbwarfare/entity/vehicle/base/VehicleEntity;)V", invocation.desc)) {
                    managerTickCalls++;
                }
            }
        }
        // A handler that never calls the manager, or calls it twice, leaves the tick hook
        // unverified.
        return managerTickCalls == 1;
    }
}
