/*
 * Runs a gimmick document as a simulation for one operator and tears it down again. start
 * registers a Run under the player's UUID and under its command source. Each entity added while
 * that run is current, whether through a scope, an entity tick or a projectile's owner, is tagged
 * and mapped to the run. The visible, canDamage and canPush checks then keep what a run sees,
 * damages and pushes within its own entities. tick closes runs whose player, permission, settings,
 * time limit or activity lapse, and keeps chunks forced around their projectiles. close removes a
 * run's entities, tickets and registrations and notifies the player.
 */
package net.lorvifen.warfare.vehicle.runtime;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.lorvifen.tacznpcfire.EntityCloneKind;
import net.lorvifen.tacznpcfire.EntityCloneSanitizer;
import net.lorvifen.tacznpcfire.EntityCloneTemplate;
import net.lorvifen.tacznpcfire.compat.VanillaRuntimeAccess;
import net.lorvifen.warfare.vehicle.gimmick.GimmickCodec;
import net.lorvifen.warfare.vehicle.gimmick.GimmickDocument;
import net.lorvifen.warfare.vehicle.gimmick.GimmickMinecraftAccess;
import net.lorvifen.warfare.vehicle.network.GimmickPackets;
import net.lorvifen.warfare.vehicle.storage.VehicleServerSettings;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1303;
import net.minecraft.class_1308;
import net.minecraft.class_1542;
import net.minecraft.class_1657;
import net.minecraft.class_1676;
import net.minecraft.class_1923;
import net.minecraft.class_2168;
import net.minecraft.class_2487;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

public final class GimmickSimulationRuntime {
    public static final String TAG = "dwe_simulation";
    /**
     * Keyed by player UUID, so each player has at most one run. SOURCES finds the same run by
     * command-source identity.
     */
    private static final Map<UUID, Run> RUNS = new HashMap<>();
    private static final Map<class_2168, Run> SOURCES = new IdentityHashMap<>();
    /**
     * Weak keys let an entity drop out of the map once nothing else references it, without an
     * explicit removal.
     */
    private static final Map<class_1297, Run> ENTITIES = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * CURRENT is the run acting on this thread. TICKS stacks tick scopes so that nested entity
     * ticks restore the outer run in order.
     */
    private static final ThreadLocal<Run> CURRENT = new ThreadLocal<>();
    private static final ThreadLocal<Deque<Scope>> TICKS = ThreadLocal.withInitial(ArrayDeque::new);

    private static final class Run {
        final UUID id;
        final class_3222 player;
        final class_3218 level;
        final class_2168 source;
        final Set<class_1297> entities = Collections.newSetFromMap(new IdentityHashMap<>());
        final Map<class_1923, UUID> projectileTickets = new HashMap<>();
        long nextTickets;
        final long started;
        final long expires;
        boolean closed;

        Run(UUID id, class_3222 player, GimmickDocument document) {
            this.id = id;
            this.player = player;
            this.level = (class_3218) player.method_37908();
            this.source = player.method_5671();
            this.started = level.method_8510();
            // Expiry covers the latest step. Each step counts from its atTick plus its lifetime,
            // at least 1200 ticks, and 200 more are added at the end. A single step at tick 100
            // with lifetime 600 expires 100+1200+200 = 1500 ticks after start. A document with no
            // steps expires after 220 ticks.
            long end = 20;
            for (GimmickDocument.Step step : document.steps()) {
                end = Math.max(end, (long) step.atTick() + Math.max(1200, step.lifetimeTicks()));
            }
            this.expires = started + end + 200;
        }
    }

    /**
     * previous is read in the field initializer, before the constructor replaces CURRENT, so close
     * restores the run that was current when the scope was created. A second close does nothing,
     * and a null run clears CURRENT.
     */
    public static final class Scope implements AutoCloseable {
        private final Run previous = CURRENT.get();
        private boolean closed;
        private Scope(Run next) {
            if (next == null) {
                CURRENT.remove();
            } else {
                CURRENT.set(next);
            }
        }

        @Override
        public void close() {
            if (closed) {
                return;
            }
            closed = true;
            if (previous == null) {
                CURRENT.remove();
            } else {
                CURRENT.set(previous);
            }
        }
    }

    private GimmickSimulationRuntime() {
    }

    /**
     * An unregistered source gives a scope with no run, so ordinary commands act outside any
     * simulation. A source whose run is already closed is refused.
     */
    public static Scope sourceScope(class_2168 source) {
        Run run = SOURCES.get(source);
        if (run != null && run.closed) {
            throw new IllegalStateException("Simulation already stopped");
        }
        return new Scope(run);
    }

    public static boolean active() {
        return CURRENT.get() != null;
    }

    /**
     * Recognises the tickets created in retainProjectiles by the fixed high half of their UUID.
     */
    public static boolean ticketOwner(UUID owner) {
        return owner.getMostSignificantBits() == 4924480941567311873L;
    }

    static Scope originalActors() {
        return new Scope(null);
    }

    public static boolean simulated(class_1297 entity) {
        return run(entity) != null;
    }

    /**
     * A projectile that is not registered itself falls back to its owner's run. The self-owner
     * check skips looking up the same entity twice.
     */
    private static Run run(class_1297 entity) {
        if (entity == null) {
            return null;
        }
        Run run = ENTITIES.get(entity);
        if (run == null && entity instanceof class_1676 projectile) {
            class_1297 owner = projectile.method_24921();
            if (owner != entity) {
                run = ENTITIES.get(owner);
            }
        }
        return run;
    }

    public static boolean sameRun(class_1297 first, class_1297 second) {
        return run(first) == run(second);
    }

    public static boolean visible(class_1297 entity) {
        return run(entity) == CURRENT.get();
    }

    /**
     * Query filtering is only needed while at least one entity is registered in some run.
     */
    public static boolean filterQueries() {
        return !ENTITIES.isEmpty();
    }

    /**
     * The run comes from the direct damage entity, then from the attacker, then from this thread.
     * With no run at all, damage is allowed. Otherwise the run must be open and the victim must
     * belong to it.
     */
    public static boolean canDamage(class_1297 victim, class_1282 source) {
        Run run = run(VanillaRuntimeAccess.damageDirectEntity(source));
        if (run == null) {
            run = run(VanillaRuntimeAccess.damageEntity(source));
        }
        if (run == null) {
            run = CURRENT.get();
        }
        return run == null || !run.closed && run(victim) == run;
    }

    public static boolean canPush(class_1297 entity) {
        Run run = CURRENT.get();
        return run == null || run(entity) == run;
    }

    /**
     * Each entity tick pushes a scope for that entity's run, or no run for real entities, so
     * anything it spawns joins the same run. Each call must be paired with exitTick, which drops
     * the thread-local once the stack is empty.
     */
    public static void enterTick(class_1297 entity) {
        TICKS.get().push(new Scope(run(entity)));
    }

    public static void exitTick() {
        Deque<Scope> stack = TICKS.get();
        if (!stack.isEmpty()) {
            stack.pop().close();
        }
        if (stack.isEmpty()) {
            TICKS.remove();
        }
    }

    /**
     * Outside any run, entities still carrying TAG are refused. Inside a run, a closed run, the
     * three excluded entity types and a run already holding 4096 entities all refuse. Otherwise
     * the entity is tagged and registered.
     */
    public static boolean adding(class_1297 entity) {
        Run run = CURRENT.get();
        if (run == null) {
            run = run(entity);
        }
        if (run == null) {
            return !entity.method_5752().contains(TAG);
        }
        if (run.closed || entity instanceof class_1657 || entity instanceof class_1542
                || entity instanceof class_1303) {
            return false;
        }
        if (run.entities.size() >= 4096) {
            return false;
        }
        entity.method_5780(TAG);
        ENTITIES.put(entity, run);
        run.entities.add(entity);
        return true;
    }

    static boolean belongs(class_2168 source, class_2168 expected) {
        return source == expected;
    }

    /**
     * The containsKey check matters after close. The source is then unregistered, and without it
     * an entity outside any run would match the null lookup.
     */
    static boolean belongs(class_1297 entity, class_2168 source) {
        return run(entity) == SOURCES.get(source) && SOURCES.containsKey(source);
    }

    /**
     * Saves the NPC, sanitizes the data and spawns a new entity with a random UUID so it does not
     * share the original's. A failed save, or a result that is not a mob, throws.
     */
    public static class_1308 copyNpc(class_1308 original, class_3218 level) {
        class_2487 saved = new class_2487();
        if (!original.method_5662(saved)) {
            throw new IllegalArgumentException("NPC cannot be copied for simulation");
        }
        class_1297 copy = class_1299.method_17842(
                EntityCloneSanitizer.sanitize(saved, EntityCloneKind.NPC),
                level,
                e -> e);
        if (copy instanceof class_1308 mob) {
            mob.method_5826(UUID.randomUUID());
            return mob;
        }
        throw new IllegalArgumentException("NPC simulation copy failed");
    }

    public static void start(UUID id, class_3222 player, GimmickDocument document,
            Map<String, EntityCloneTemplate> templates) {
        // Checks run in order: operator level 2, no existing run for this player, then the guards.
        // The run uses a codec round-tripped copy of the document.
        if (!player.method_5687(2)) {
            throw new IllegalArgumentException("Operator permission required");
        }
        if (RUNS.containsKey(player.method_5667())) {
            throw new IllegalArgumentException("Stop the current simulation first");
        }
        if (!net.lorvifen.warfare.vehicle.runtime.GimmickSimulationGuards.ready()) {
            throw new IllegalArgumentException("Simulation protection hooks are unavailable");
        }
        document = GimmickCodec.decode(GimmickCodec.encode(document));
        Run run = new Run(id, player, document);
        RUNS.put(player.method_5667(), run);
        SOURCES.put(run.source, run);
        try {
            AirSupportRuntime.invokePrepared(document, run.source, run.started, null, templates);
        } catch (RuntimeException bad) {
            stop(player.method_5667(), id);
            throw bad;
        }
    }

    public static void stop(UUID owner, UUID id) {
        Run run = RUNS.get(owner);
        // A stale id is ignored, so an old stop request cannot close a newer run.
        if (run == null || !run.id.equals(id)) {
            return;
        }
        close(run);
    }

    /**
     * closed is set first so that re-entry returns at once. Inside the run's scope, close cancels
     * the support invocation, removes living entities from a copied list and releases every forced
     * chunk. The finally block unregisters and notifies even if a step throws, and removes the
     * RUNS entry only while it still maps to this run.
     */
    private static void close(Run run) {
        if (run.closed) {
            return;
        }
        run.closed = true;
        try (Scope ignored = new Scope(run)) {
            AirSupportRuntime.cancelSimulation(run.source);
            for (class_1297 entity : List.copyOf(run.entities)) {
                if (!entity.method_31481()) {
                    entity.method_31472();
                }
            }
            for (Map.Entry<class_1923, UUID> entry : run.projectileTickets.entrySet()) {
                force(run.level, entry.getKey(), entry.getValue(), false);
            }
            run.projectileTickets.clear();
        } finally {
            run.entities.clear();
            SOURCES.remove(run.source);
            RUNS.remove(run.player.method_5667(), run);
            GimmickPackets.simulationEnded(run.player, run.id);
        }
    }

    public static void tick() {
        for (Run run : List.copyOf(RUNS.values())) {
            // Removed entities are pruned first so the activity check counts only live ones. Chunk
            // tickets are refreshed every 5 ticks.
            run.entities.removeIf(class_1297::method_31481);
            if (run.level.method_8510() >= run.nextTickets) {
                run.nextTickets = run.level.method_8510() + 5;
                retainProjectiles(run);
            }
            // A run survives only while its player is present in the same level with permission,
            // settings allow it and it has not expired. It must also still be at its start tick,
            // have a pending support invocation, or own live entities.
            if (!run.player.method_31481()
                    && run.player.method_37908() == run.level
                    && run.player.method_5687(2)
                    && VehicleServerSettings.enabled()
                    && run.level.method_8510() < run.expires
                    && (run.level.method_8510() <= run.started || AirSupportRuntime.hasSimulation(run.source)
                    || !run.entities.isEmpty())) {
                continue;
            }
            close(run);
        }
    }

    /**
     * Each projectile wants the 3x3 chunks around it. For example, x = -1 floors to -1, and -1 >>
     * 4 stays chunk -1. More than 256 wanted chunks closes the run. Chunks no longer wanted are
     * unforced, and new ones are forced under a fresh ticket UUID.
     */
    private static void retainProjectiles(Run run) {
        Set<class_1923> wanted = new HashSet<>();
        for (class_1297 entity : run.entities) {
            if (entity instanceof class_1676) {
                int x = (int) Math.floor(entity.method_23317()) >> 4;
                int z = (int) Math.floor(entity.method_23321()) >> 4;
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        wanted.add(new class_1923(x + dx, z + dz));
                    }
                }
            }
        }
        if (wanted.size() > 256) {
            close(run);
            return;
        }
        for (class_1923 old : List.copyOf(run.projectileTickets.keySet())) {
            if (!wanted.contains(old)) {
                force(run.level, old, run.projectileTickets.remove(old), false);
            }
        }
        for (class_1923 chunk : wanted) {
            if (!run.projectileTickets.containsKey(chunk)) {
                UUID id = new UUID(4924480941567311873L,
                        UUID.randomUUID().getLeastSignificantBits());
                run.projectileTickets.put(chunk, id);
                force(run.level, chunk, id, true);
            }
        }
    }

    private static void force(class_3218 level, class_1923 chunk, UUID id, boolean add) {
        // The low and high 32 bits of the packed chunk key are passed as the two chunk
        // coordinates.
        long key = GimmickMinecraftAccess.chunkKey(chunk);
        AirSupportRuntime.SUPPORT_TICKETS.forceChunk(
                level,
                id,
                (int) key,
                (int) (key >> 32),
                add,
                true);
    }

    /**
     * Closes every run, then clears this thread's current run and tick stack.
     */
    public static void reset() {
        for (Run run : List.copyOf(RUNS.values())) {
            close(run);
        }
        CURRENT.remove();
        TICKS.remove();
    }
}
