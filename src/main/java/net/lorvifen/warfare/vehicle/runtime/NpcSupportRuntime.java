/*
 * Carries out NPC movement orders from gimmick timelines. It either picks eligible NPCs inside a
 * sphere around a start point or spawns them from stored clone templates, places them in
 * formation, and rewrites their idle-route policy values so they walk to a destination. Orders due
 * later wait in PENDING until tick() launches them. Live orders are tracked as Unit objects in
 * UNITS, keyed by NPC UUID; tick() expires them and keeps chunks forced around each one. The
 * policy values each order replaces are saved in entity data under MARKER, so remove(), restore()
 * and joined() can undo the order or discard temporary NPCs.
 */
package net.lorvifen.warfare.vehicle.runtime;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.lorvifen.tacznpcfire.EntityCloneKind;
import net.lorvifen.tacznpcfire.EntityCloneSanitizer;
import net.lorvifen.tacznpcfire.EntityCloneService;
import net.lorvifen.tacznpcfire.EntityCloneStorage;
import net.lorvifen.tacznpcfire.EntityCloneTemplate;
import net.lorvifen.tacznpcfire.TaczNpcFireMod;
import net.lorvifen.tacznpcfire.TaczNpcFirePolicyStore;
import net.lorvifen.tacznpcfire.TaczNpcFireText;
import net.lorvifen.warfare.api.combat.DwFactionApi;
import net.lorvifen.warfare.api.combat.DwNpcActorApi;
import net.lorvifen.warfare.api.runtime.DwEntityRuntimeAccess;
import net.lorvifen.warfare.fabric.event.EntityJoinLevelEvent;
import net.lorvifen.warfare.fabric.persistence.WarfareEntityData;
import net.lorvifen.warfare.fabric.platform.ModList;
import net.lorvifen.warfare.fabric.platform.WarfareReflection;
import net.lorvifen.warfare.vehicle.gimmick.GimmickDocument;
import net.lorvifen.warfare.vehicle.gimmick.GimmickMinecraftAccess;
import net.lorvifen.warfare.vehicle.gimmick.NpcCloneReference;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1923;
import net.minecraft.class_2168;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_7923;

public final class NpcSupportRuntime {
    /**
     * Key of the compound that apply() writes into WarfareEntityData and that restore() and
     * joined() look for. Its presence marks an NPC as under an order.
     */
    static final String MARKER = "dwe_npc_order";
    /**
     * The most significant bits of every Unit ticket UUID equal this constant, which is how
     * ticketOwner() recognises them.
     */
    private static final long TICKET_PREFIX = 4924480920209260545L;
    /**
     * Holds one Unit per ordered NPC, in insertion order; eligible() refuses NPCs already present,
     * so an NPC cannot take two orders.
     */
    private static final Map<UUID, Unit> UNITS = new LinkedHashMap<>();
    /**
     * Orders whose start tick has not arrived yet; schedule() caps it at 128 entries and tick()
     * drains it.
     */
    private static final List<Pending> PENDING = new ArrayList<>();

    private NpcSupportRuntime() {
    }

    public static boolean ticketOwner(UUID owner) {
        return owner.getMostSignificantBits() == TICKET_PREFIX;
    }

    /**
     * Loads each distinct clone id used by clone-source NPC steps once and checks it. For example,
     * steps cloning "a", "a" and "b" cause two loads. The result is an immutable map from clone id
     * to template.
     */
    public static Map<String, EntityCloneTemplate> templates(GimmickDocument document) {
        Map<String, EntityCloneTemplate> result = new HashMap<>();
        for (GimmickDocument.Step s : document.steps()) {
            if (!s.isNpc() || !s.npc().source().equals("clone")) {
                continue;
            }
            String id = s.npc().cloneId();
            if (result.containsKey(id)) {
                continue;
            }
            // The check runs only before a new id is added, so the 33rd distinct id is the one
            // that throws.
            if (result.size() >= 32) {
                throw new IllegalArgumentException("Maximum 32 distinct NPC clones per timeline");
            }
            try {
                EntityCloneTemplate template = EntityCloneStorage.load(NpcCloneReference.storageId(id));
                if (template.kind() != EntityCloneKind.NPC) {
                    throw new IllegalArgumentException("Not an NPC clone");
                }
                validateTemplatePolicy(template.entityNbt());
                for (String mod : template.requiredMods()) {
                    // Blank entries, "minecraft" and "lorvifen_warfare" are accepted without
                    // consulting ModList.
                    if (!mod.isBlank() && !mod.equals("minecraft") && !mod.equals("lorvifen_warfare")
                            && !ModList.get().isLoaded(mod)) {
                        throw new IllegalArgumentException("Missing mod: " + mod);
                    }
                }
                result.put(id, template);
            } catch (Exception bad) {
                throw new IllegalArgumentException("NPC clone unavailable: " + id + " (" + bad.getMessage() + ")", bad);
            }
        }
        return Map.copyOf(result);
    }

    /**
     * Rejects a clone unless tacznpcfire.taczFireNpc reads true (false when absent) and
     * tacznpcfire.enabled reads true (true when absent). Each key is looked up on its own, so the
     * two may come from different compounds.
     */
    static void validateTemplatePolicy(class_2487 payload) {
        if (!storedBoolean(templatePolicy(payload, "tacznpcfire.taczFireNpc"), "tacznpcfire.taczFireNpc", false)
                || !storedBoolean(templatePolicy(payload, "tacznpcfire.enabled"), "tacznpcfire.enabled", true)) {
            throw new IllegalArgumentException("Enable DW AI on the library NPC before saving the clone");
        }
    }

    /**
     * Lookup order is TaczNpcFire.Policy, then lorvifen_warfare:entity_data, then ForgeData even when
     * the key is absent there. In that case storedBoolean() falls back to its default. Tag type 8
     * is a string tag, so a key stored as another type counts as absent.
     */
    private static class_2487 templatePolicy(class_2487 payload, String key) {
        // A chained getCompound yields an empty compound when a level is missing, so the lookup
        // does not fail on absent tags.
        class_2487 clone = payload.method_10562("TaczNpcFire").method_10562("Policy");
        if (clone.method_10573(key, 8)) {
            return clone;
        }
        class_2487 nativeData = payload.method_10562("lorvifen_warfare:entity_data");
        if (nativeData.method_10573(key, 8)) {
            return nativeData;
        }
        return payload.method_10562("ForgeData");
    }

    /**
     * Only "1", "true", "yes" or "on" (case-insensitive for the words) count as true; "0", "false"
     * or any other string is false. The fallback is used only when no string tag exists.
     */
    private static boolean storedBoolean(class_2487 tag, String key, boolean fallback) {
        if (!tag.method_10573(key, 8)) {
            return fallback;
        }
        String value = tag.method_10558(key);
        return value.equals("1")
                || value.equalsIgnoreCase("true")
                || value.equalsIgnoreCase("yes")
                || value.equalsIgnoreCase("on");
    }

    /**
     * Runs the order at once when its tick has already come, in which case failures reach the
     * caller directly. Otherwise it queues the order, and tick() reports its failures. The
     * template is null for area-source steps.
     */
    static void schedule(
            GimmickDocument.Step step,
            class_2168 source,
            long at,
            Map<String, EntityCloneTemplate> templates) {
        Pending pending = new Pending(step, source, at, templates.get(step.npc().cloneId()));
        if (at <= source.method_9225().method_8510()) {
            launch(pending);
            return;
        }
        // The capacity limit only applies to queued orders, not to ones launched immediately.
        if (PENDING.size() >= 128) {
            throw new IllegalArgumentException("NPC movement schedule capacity reached");
        }
        PENDING.add(pending);
    }

    /**
     * First launches every due pending order, then maintains live units. An order is removed
     * before launching so that a failing one is reported once and not retried.
     */
    static void tick() {
        Iterator<Pending> it = PENDING.iterator();
        while (it.hasNext()) {
            Pending p = it.next();
            // Each order is compared against the game time of its own source level.
            if (p.source.method_9225().method_8510() < p.at) {
                continue;
            }
            it.remove();
            try {
                launch(p);
            } catch (RuntimeException bad) {
                if (!TacticalSupportPlan.reportFailure(p.source, "NPC movement: " + bad.getMessage())) {
                    p.source.method_9213(TaczNpcFireText.literal(
                            "NPC movement: " + bad.getMessage()));
                }
                TaczNpcFireMod.warn("DWE NPC movement: " + bad);
            }
        }
        // Iterates a copy because remove() deletes from UNITS. A unit ends when its NPC is
        // removed, has moved to another level, or its lifetime has elapsed.
        for (Unit unit : List.copyOf(UNITS.values())) {
            if (unit.npc.method_31481()
                    || unit.npc.method_37908() != unit.level
                    || unit.level.method_8510() >= unit.expires) {
                remove(unit);
                continue;
            }
            try {
                tickets(unit);
            } catch (RuntimeException bad) {
                remove(unit);
                TaczNpcFireMod.warn("DWE NPC chunk maintenance: " + bad);
            }
        }
    }

    /**
     * Checks every NPC step's faction up front, so a bad faction fails before any order runs.
     */
    static void validateFactions(GimmickDocument document) {
        for (GimmickDocument.Step step : document.steps()) {
            if (step.isNpc()) {
                validateFaction(step.npc().faction());
            }
        }
    }

    /**
     * An empty faction means no faction filter or assignment; any other value must resolve to a
     * canonical faction id.
     */
    static void validateFaction(String faction) {
        if (!faction.isEmpty() && DwFactionApi.canonicalId(faction).isEmpty()) {
            throw new IllegalArgumentException("NPC faction does not exist: " + faction);
        }
    }

    static void assignFaction(class_1308 npc, String faction) {
        if (faction.isEmpty()) {
            return;
        }
        validateFaction(faction);
        if (!DwFactionApi.assignNpcFaction(npc, faction)) {
            throw new IllegalArgumentException("NPC faction assignment failed: " + faction);
        }
    }

    private static final class NativeFaction {
        static boolean matches(class_1309 entity, String id) {
            return DwFactionApi.isNpcInFaction(entity, id);
        }
    }

    /**
     * An NPC can take an order only if it is a living mob of NPC clone kind, not riding, managed
     * by the policy store with DW AI enabled, not hired (no mercenary owner value), and not
     * already ordered or reserved by a tactical plan.
     */
    static boolean eligible(class_1309 entity) {
        return entity instanceof class_1308
                && EntityCloneService.kindOf(entity) == EntityCloneKind.NPC
                && entity.method_5805()
                && !entity.method_5765()
                && TaczNpcFirePolicyStore.isManaged(entity)
                && TaczNpcFirePolicyStore.readBoolean(
                        entity, "tacznpcfire.enabled", true)
                && !TaczNpcFirePolicyStore.hasPolicyValue(
                        entity, "tacznpcfire.mercenaryTest.owner")
                && !UNITS.containsKey(entity.method_5667())
                && !TacticalSupportPlan.npcReserved(entity.method_5667());
    }

    /**
     * Launches at once regardless of at, bypassing the PENDING queue and its capacity limit.
     */
    static void prepareTactical(GimmickDocument.Step step, class_2168 source,
                                long at, Map<String, EntityCloneTemplate> templates) {
        launch(new Pending(step, source, at, templates.get(step.npc().cloneId())));
    }

    /**
     * The simulation scope is closed by try-with-resources even when launchNative throws.
     */
    private static void launch(Pending pending) {
        try (GimmickSimulationRuntime.Scope simulation =
                     GimmickSimulationRuntime.sourceScope(pending.source)) {
            launchNative(pending);
        }
    }

    /**
     * Builds every unit first, and rolls all of them back if any step fails. Only then does it
     * either register the units or hand a commit/rollback pair to TacticalSupportPlan.capture.
     */
    private static void launchNative(Pending pending) {
        GimmickDocument.NpcMove move = pending.step.npc();
        class_3218 level = pending.source.method_9225();
        boolean spawn = move.source().equals("clone");
        validateFaction(move.faction());
        class_243 center = vec(move.start());
        List<class_1308> selected = new ArrayList<>();
        if (!spawn) {
            try (GimmickSimulationRuntime.Scope originalActors = GimmickSimulationRuntime.originalActors()) {
                // The query box is a cube of side 2×radius; the predicate trims it to a sphere.
                // With radius 4, an entity offset (4,4,4) is inside the box but has distance² 48 >
                // 16, so it is excluded.
                List<class_1309> candidates = DwEntityRuntimeAccess.entitiesOfClass(
                        level,
                        class_1309.class,
                        new class_238(move.start().x() - move.radius(),
                                move.start().y() - move.radius(),
                                move.start().z() - move.radius(),
                                move.start().x() + move.radius(),
                                move.start().y() + move.radius(),
                                move.start().z() + move.radius()),
                        e -> eligible(e)
                                && (move.faction().isEmpty()
                                || NativeFaction.matches(e, move.faction()))
                                && DwEntityRuntimeAccess.distanceSquared(e.method_19538(), center)
                                <= move.radius() * move.radius());
                // Sorts nearest first with UUID as tie-breaker, so the same world state always
                // selects the same NPCs.
                candidates.sort(Comparator.comparingDouble(
                                (class_1309 e) -> DwEntityRuntimeAccess.distanceSquared(e.method_19538(), center))
                        .thenComparing(class_1297::method_5667));
                for (class_1309 e : candidates) {
                    if (selected.size() < move.count()) {
                        selected.add((class_1308) e);
                    }
                }
                if (selected.isEmpty()) {
                    throw new IllegalArgumentException("No enabled DW NPCs in the selected area"
                            + " (mounted, hired and already ordered NPCs are excluded)");
                }
            }
        }
        // Clone orders create the requested count; area orders use however many were found. For
        // example, count 5 with only 3 eligible NPCs moves 3.
        int count = spawn ? move.count() : selected.size();
        // Tactical reservations count against the same cap. For example, 700 units + 60 reserved +
        // 10 new = 770 > 768, which is rejected.
        if (UNITS.size() + TacticalSupportPlan.reserved("npc") + count > 768) {
            throw new IllegalArgumentException("Maximum 768 NPCs under gimmick orders");
        }
        List<Unit> prepared = new ArrayList<>();
        List<Runnable> orders = new ArrayList<>();
        try {
            for (int i = 0; i < count; i++) {
                class_1308 npc;
                if (spawn) {
                    if (pending.template == null) {
                        throw new IllegalArgumentException("NPC clone missing: " + move.cloneId());
                    }
                    class_2487 payload = EntityCloneSanitizer
                            .sanitize(pending.template.entityNbt(), EntityCloneKind.NPC);
                    // Strips the order key from the payload's ForgeData compound before the entity
                    // is created from it.
                    payload.method_10562("ForgeData").method_10551(MARKER);
                    // Creates the entity from the payload without adding it to the level; it is
                    // added only when the unit is committed below.
                    class_1297 entity = class_1299.method_17842(payload, level, e -> e);
                    if (!(entity instanceof class_1308 mob)
                            || EntityCloneService.kindOf(entity) != EntityCloneKind.NPC) {
                        if (entity != null) {
                            entity.method_31472();
                        }
                        throw new IllegalArgumentException("Clone is not a supported NPC: " + move.cloneId());
                    }
                    npc = mob;
                    // Each copy gets a new random UUID, which also becomes its UNITS key and
                    // reservation id.
                    npc.method_5826(UUID.randomUUID());
                } else {
                    npc = GimmickSimulationRuntime.active()
                            ? GimmickSimulationRuntime.copyNpc(selected.get(i), level)
                            : selected.get(i);
                }
                // Spawned clones and simulation copies are temporary: remove() discards them
                // instead of restoring their policy.
                boolean temporary = spawn || GimmickSimulationRuntime.active();
                Unit unit = new Unit(npc, temporary, TacticalSupportPlan
                        .expiry(level.method_8510(), pending.step.lifetimeTicks()), pending.source);
                prepared.add(unit);
                // Picks formation slot i of count around the destination, using the
                // start-to-destination line and the step's spacing.
                GimmickDocument.Point destination = VehicleSupportRuntime.formation(
                        move.destination(), move.start(), move.destination(), i, count, move.spacing());
                // The point is validated before snapping and again after, because the surface
                // search can move it vertically.
                validate(level, vec(destination));
                class_243 floor = SupportPlacement.surface(level, npc, vec(destination));
                if (floor == null) {
                    throw new IllegalArgumentException("No ground at NPC destination");
                }
                // Lifting the route point 0.02 above the found floor keeps it just above the
                // ground block.
                destination = new GimmickDocument.Point(
                        DwEntityRuntimeAccess.x(floor),
                        DwEntityRuntimeAccess.y(floor) + .02,
                        DwEntityRuntimeAccess.z(floor));
                validate(level, vec(destination));
                // Only temporary NPCs are teleported to their start slot; existing NPCs walk from
                // where they stand.
                if (temporary) {
                    GimmickDocument.Point start = VehicleSupportRuntime.formation(
                            move.start(), move.start(), move.destination(), i, count, move.spacing());
                    validate(level, vec(start));
                    npc.method_24203(start.x(), start.y(), start.z());
                    // Chunks are forced around the NPC and the start chunk is touched through the
                    // chunk source before SupportPlacement.place inspects the terrain there.
                    tickets(unit);
                    level.method_14178().method_21730(
                            (int) Math.floor(start.x()) >> 4, (int) Math.floor(start.z()) >> 4);
                    class_243 at = SupportPlacement.place(level, npc, vec(start), false);
                    // Yaw faces the destination: a target straight toward +z gives atan2(0, dz) =
                    // 0°, and one straight toward +x gives atan2(-dx, 0) = -90°.
                    npc.method_5808(
                            DwEntityRuntimeAccess.x(at), DwEntityRuntimeAccess.y(at), DwEntityRuntimeAccess.z(at),
                            (float) Math.toDegrees(Math.atan2(
                                    -(destination.x() - DwEntityRuntimeAccess.x(at)),
                                    destination.z() - DwEntityRuntimeAccess.z(at))), 0);
                    // Clears velocity and target and restores full health, so the copy starts
                    // fresh at its slot.
                    npc.method_18799(new class_243(0, 0, 0));
                    npc.method_5980(null);
                    npc.method_6033(npc.method_6063());
                    assignFaction(npc, move.faction());
                    setHome(npc, at);
                    TaczNpcFireMod.prepareClonedNpc(npc);
                    // Checked after prepareClonedNpc, so a clone saved without DW AI enabled fails
                    // here.
                    if (!eligible(npc)) {
                        throw new IllegalArgumentException("Enable DW AI on library clone: " + move.cloneId());
                    }
                    // Compares bounding boxes only with units prepared earlier in this order; too
                    // small a spacing makes copies overlap and aborts the whole order.
                    for (Unit other : prepared) {
                        if (other != unit
                                && VehiclePassengerExitSafety.intersects(
                                other.npc.method_5829(), npc.method_5829())) {
                            throw new IllegalArgumentException(
                                    "NPC formation is obstructed; increase spacing or change the start");
                        }
                    }
                }
                GimmickDocument.Point finalDestination = destination;
                class_1308 finalNpc = npc;
                // During tactical preparation the NPC is reserved now, and its route is applied
                // later by a deferred order that first checks the NPC is still alive.
                if (TacticalSupportPlan.preparing()) {
                    TacticalSupportPlan.reserveNpc(npc.method_5667());
                    orders.add(() -> {
                        if (!finalNpc.method_5805()) {
                            throw new IllegalArgumentException("Reserved NPC is unavailable");
                        }
                        apply(finalNpc, finalDestination, move.speed(), temporary);
                    });
                } else apply(npc, destination, move.speed(), temporary);
            }
            // When capture() accepts, it keeps the commit and rollback actions and nothing is
            // registered yet. Otherwise the same registration runs immediately below.
            if (TacticalSupportPlan.capture("npc", prepared.size(), () -> {
                for (Runnable order : orders) order.run();
                for (Unit unit : prepared) {
                    // Each unit is put into UNITS before its NPC is added to the level. joined()
                    // skips UUIDs already in UNITS, so a spawned NPC's own marker does not cancel
                    // its join.
                    UNITS.put(unit.npc.method_5667(), unit);
                    if (unit.spawned && !level.method_8649(unit.npc)) {
                        throw new IllegalArgumentException("NPC spawn rejected");
                    }
                }
                if (spawn && !prepared.isEmpty()) playSpawnSound(prepared.get(0).npc);
            }, () -> {
                for (Unit unit : prepared) remove(unit);
            })) return;
            for (Unit unit : prepared) {
                UNITS.put(unit.npc.method_5667(), unit);
                if (unit.spawned && !level.method_8649(unit.npc)) {
                    throw new IllegalArgumentException("NPC spawn rejected");
                }
            }
            if (spawn && !prepared.isEmpty()) {
                playSpawnSound(prepared.get(0).npc);
            }
            // Feedback reads, for example, "NPC movement: 3 / area" for an area order.
            pending.source.method_9226(() -> TaczNpcFireText.literal(
                    "NPC movement: " + count + " / " + (spawn ? move.cloneId() : "area")), false);
        } catch (RuntimeException bad) {
            // Rollback discards temporary NPCs and restores existing ones through remove().
            for (Unit unit : prepared) {
                remove(unit);
            }
            throw bad;
        }
    }

    /**
     * Puts the NPC into movement mode 3 with one route point, the given walk speed and sound
     * investigation off. The marker holding the old values (empty string when unset) and the new
     * ones is written before the policy values change.
     */
    static void apply(class_1308 npc, GimmickDocument.Point destination, double speed, boolean spawned) {
        class_2487 backup = new class_2487();
        class_2487 applied = new class_2487();
        Map<String, String> values = new LinkedHashMap<>();
        values.put("tacznpcfire.idle.movementMode", Integer.toString(3));
        // Route points are "x y z", e.g. destination (10.5, 64.02, -3.0) becomes "10.5 64.02
        // -3.0".
        values.put("tacznpcfire.idle.routePoints", destination.x() + " "
                + destination.y() + " " + destination.z());
        values.put("tacznpcfire.idle.patrolWaitTicks", "20");
        values.put("tacznpcfire.defaultWalkSpeed", Double.toString(speed));
        values.put("tacznpcfire.advanced.defaultWalkSpeed", Double.toString(speed));
        values.put("tacznpcfire.idle.soundInvestigation", "0");
        for (Map.Entry<String, String> e : values.entrySet()) {
            backup.method_10582(e.getKey(), TaczNpcFirePolicyStore.readString(npc, e.getKey(), ""));
            applied.method_10582(e.getKey(), e.getValue());
        }
        class_2487 marker = new class_2487();
        marker.method_10556("spawned", spawned);
        marker.method_10566("backup", backup);
        marker.method_10566("applied", applied);
        WarfareEntityData.get(npc).method_10566(MARKER, marker);
        for (Map.Entry<String, String> e : values.entrySet()) {
            TaczNpcFirePolicyStore.writePolicyValue(npc, e.getKey(), e.getValue());
        }
        // Stops the current navigation so the NPC picks up the new route instead of finishing its
        // old path.
        npc.method_5942().method_6340();
    }

    // ---------- TacZ NPC Fire clone-spawn sound compatibility ----------
    //
    // Prefer EntityCloneService.playNpcCloneSpawnSound when the core provides it;
    // otherwise fall back to a vanilla pickup sound.
    private static final Method CORE_SPAWN_SOUND = resolveSpawnSound();

    /**
     * Resolved once, when the class initialises; a missing method leaves CORE_SPAWN_SOUND null.
     */
    private static Method resolveSpawnSound() {
        try {
            return WarfareReflection.getMethod(
                    EntityCloneService.class,
                    "playNpcCloneSpawnSound",
                    class_1297.class);
        } catch (NoSuchMethodException absent) {
            return null;
        }
    }

    /**
     * The core method is invoked as static with the entity. Otherwise, on a server level, an
     * experience-orb pickup sound plays at the entity's block at volume 0.8 and pitch 1.2.
     * Failures are only logged, so a sound problem never aborts an order.
     */
    static void playSpawnSound(class_1297 entity) {
        if (entity == null) {
            return;
        }
        try {
            if (CORE_SPAWN_SOUND != null) {
                CORE_SPAWN_SOUND.invoke(null, entity);
                return;
            }
            if (!(entity.method_37908() instanceof class_3218 level)) {
                return;
            }
            class_3414 sound = class_7923.field_41172.method_10223(
                    class_2960.method_60655(
                            "minecraft", "entity.experience_orb.pickup"));
            if (sound != null) {
                level.method_8396(null, entity.method_24515(), sound,
                        class_3419.field_15248, 0.8F, 1.2F);
            }
        } catch (ReflectiveOperationException | RuntimeException failure) {
            TaczNpcFireMod.warn("DWE NPC support spawn sound failed: " + failure.getMessage());
        }
    }

    /**
     * Tag type 10 is a compound. A backed-up value is written back only if the current value still
     * equals what apply() set; a value changed since, e.g. by editing the route, is kept.
     */
    static void restore(class_1309 npc) {
        class_2487 data = WarfareEntityData.get(npc);
        if (!data.method_10573(MARKER, 10)) {
            return;
        }
        class_2487 marker = data.method_10562(MARKER);
        class_2487 backup = marker.method_10562("backup");
        class_2487 applied = marker.method_10562("applied");
        for (String key : backup.method_10541()) {
            if (TaczNpcFirePolicyStore.readString(npc, key, "").equals(applied.method_10558(key))) {
                TaczNpcFirePolicyStore.writePolicyValue(npc, key, backup.method_10558(key));
            }
        }
        data.method_10551(MARKER);
        if (npc instanceof class_1308 mob) {
            mob.method_5942().method_6340();
        }
    }

    /**
     * Server side only. A marked NPC that joins a level without a live unit is either dropped
     * (marked spawned) or has its policy restored. NPCs tracked in UNITS are ignored.
     */
    public static void joined(EntityJoinLevelEvent event) {
        if (event.getLevel().field_9236 || !(event.getEntity() instanceof class_1309 npc) || UNITS.containsKey(npc.method_5667())) {
            return;
        }
        if (WarfareEntityData.get(npc).method_10573(MARKER, 10)) {
            if (WarfareEntityData.get(npc).method_10562(MARKER).method_10577("spawned")) {
                event.setCanceled(true);
                npc.method_31472();
            } else {
                restore(npc);
            }
        }
    }

    /**
     * Lorvifen NPCs are skipped. Other NPCs must expose a field named "ais" with setStartPos, or the
     * order fails.
     */
    private static void setHome(class_1308 npc, class_243 point) {
        if (DwNpcActorApi.isLorvifenNpc(npc)) return;
        try {
            // The home is the floored block of the point; e.g. (10.7, 64.02, -3.2) becomes (10,
            // 64, -4).
            Object ai = WarfareReflection.getField(npc.getClass(), "ais").get(npc);
            WarfareReflection.getMethod(ai.getClass(), "setStartPos", class_2338.class).invoke(ai,
                    new class_2338((int) Math.floor(DwEntityRuntimeAccess.x(point)),
                            (int) Math.floor(DwEntityRuntimeAccess.y(point)),
                            (int) Math.floor(DwEntityRuntimeAccess.z(point))));
        } catch (ReflectiveOperationException bad) {
            throw new IllegalArgumentException("NPC home placement unavailable", bad);
        }
    }

    private static class_243 vec(GimmickDocument.Point point) {
        return new class_243(point.x(), point.y(), point.z());
    }

    /**
     * Accepts y from the level's minimum build height up to, but not including, two below the
     * maximum. With a maximum of 320, y = 318 is rejected. The floored block must also lie inside
     * the world border.
     */
    private static void validate(class_3218 level, class_243 point) {
        if (DwEntityRuntimeAccess.y(point) < level.method_31607()
                || DwEntityRuntimeAccess.y(point) >= DwEntityRuntimeAccess.maxBuildHeight(level) - 2
                || !GimmickMinecraftAccess
                .inside(level.method_8621(),
                        new class_2338((int) Math.floor(DwEntityRuntimeAccess.x(point)),
                                (int) Math.floor(DwEntityRuntimeAccess.y(point)),
                                (int) Math.floor(DwEntityRuntimeAccess.z(point))))) {
            throw new IllegalArgumentException("NPC order is outside world bounds");
        }
    }

    /**
     * Runs at most once every 20 ticks and keeps the 3×3 chunks around the NPC forced. Chunks left
     * behind are released first, then newly entered ones are added. An NPC at x = -1.5 floors to
     * -2, and -2 >> 4 = -1, so it is in chunk column -1.
     */
    private static void tickets(Unit unit) {
        long now = unit.level.method_8510();
        if (now < unit.nextTickets) {
            return;
        }
        unit.nextTickets = now + 20L;
        int cx = (int) Math.floor(unit.npc.method_23317()) >> 4;
        int cz = (int) Math.floor(unit.npc.method_23321()) >> 4;
        Set<class_1923> wanted = new HashSet<>();
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                wanted.add(new class_1923(cx + dx, cz + dz));
            }
        }
        for (class_1923 old : List.copyOf(unit.chunks)) {
            if (!wanted.contains(old)) {
                force(unit, old, false);
                unit.chunks.remove(old);
            }
        }
        for (class_1923 next : wanted) {
            if (unit.chunks.add(next)) {
                force(unit, next, true);
            }
        }
    }

    private static void force(Unit unit, class_1923 chunk, boolean add) {
        // The packed chunk key is split back into its low 32 bits and high 32 bits for forceChunk,
        // with the unit's ticket UUID as owner.
        long key = GimmickMinecraftAccess.chunkKey(chunk);
        AirSupportRuntime.SUPPORT_TICKETS.forceChunk(
                unit.level, unit.ticket, (int) key,
                (int) (key >> 32), add, true);
    }

    /**
     * Idempotent through the cleaned flag, so tick(), rollback, cancellation and reset can all
     * call it. It releases every forced chunk, then discards temporary NPCs or restores policy on
     * existing ones.
     */
    private static void remove(Unit unit) {
        if (unit.cleaned) {
            return;
        }
        unit.cleaned = true;
        UNITS.remove(unit.npc.method_5667());
        for (class_1923 chunk : unit.chunks) {
            force(unit, chunk, false);
        }
        unit.chunks.clear();
        if (unit.spawned) {
            if (!unit.npc.method_31481()) {
                unit.npc.method_31472();
            }
        } else {
            restore(unit.npc);
        }
    }

    /**
     * Sources are compared by identity; pending orders are dropped without running, and units from
     * the source or its simulation are removed.
     */
    static void cancelSimulation(class_2168 source) {
        PENDING.removeIf(p -> p.source == source);
        for (Unit unit : List.copyOf(UNITS.values())) {
            if (unit.source == source
                    || GimmickSimulationRuntime.belongs(unit.npc, source)) remove(unit);
        }
    }

    static boolean hasSimulation(class_2168 source) {
        return PENDING.stream().anyMatch(p -> p.source == source)
                || UNITS.values().stream().anyMatch(u -> u.source == source
                        || GimmickSimulationRuntime.belongs(u.npc, source));
    }

    /**
     * Pending orders are cleared without running; every live unit is removed with its chunks
     * released.
     */
    static void reset() {
        PENDING.clear();
        for (Unit unit : List.copyOf(UNITS.values())) {
            remove(unit);
        }
    }

    /**
     * State for one ordered NPC. The level is captured at creation so tick() can detect a change
     * of dimension. nextTickets starts at 0, so the first tickets() call always runs.
     */
    private static final class Unit {
        final class_1308 npc;
        final class_2168 source;
        final class_3218 level;
        final boolean spawned;
        final long expires;
        final UUID ticket = new UUID(
                TICKET_PREFIX,
                UUID.randomUUID().getLeastSignificantBits());
        final Set<class_1923> chunks = new HashSet<>();
        long nextTickets;
        boolean cleaned;

        Unit(class_1308 npc, boolean spawned, long expires, class_2168 source) {
            this.npc = npc;
            this.source = source;
            // The cast assumes the NPC is in a server level.
            this.level = (class_3218) npc.method_37908();
            this.spawned = spawned;
            this.expires = expires;
        }
    }

    /**
     * template is null for area-source steps; for clone steps launchNative reports a null template
     * as "NPC clone missing".
     */
    private record Pending(GimmickDocument.Step step, class_2168 source, long at, EntityCloneTemplate template) {
    }
}
