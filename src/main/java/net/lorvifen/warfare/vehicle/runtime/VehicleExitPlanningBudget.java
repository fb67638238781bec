/*
 * Rations exit planning per world, with at most MAX_PER_TICK claims each tick. Claims are granted
 * at once while nobody waits; otherwise entities queue in arrival order and only the head of the
 * queue can claim. Callers must keep calling tryClaim every tick to keep their place, because
 * requests not refreshed within STALE_TICKS are dropped from the head. cancel removes a request.
 * All methods are synchronized.
 */
package net.lorvifen.warfare.vehicle.runtime;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * First-come budget for exit planning, capped per world and tick with a bounded waiting queue.
 */
final class VehicleExitPlanningBudget {
	static final int MAX_PER_TICK = 4;
	private static final int MAX_WAITING = 2048;
	private static final int STALE_TICKS = 5;
	/**
	 * Weak keys let a world's budget be discarded once the world object is no longer referenced
	 * elsewhere.
	 */
	private final Map<Object, WorldBudget> worlds = new WeakHashMap<>();

	synchronized boolean tryClaim(Object world, int entityId, long tick) {
		if (world == null) return false;
		WorldBudget budget = this.worlds.computeIfAbsent(world, ignored -> new WorldBudget());
		if (budget.tick != tick) {
			if (tick < budget.tick) {
				// If the tick goes backwards, the queue is discarded rather than compared against
				// the older tick.
				budget.waiting.clear();
				budget.first = null;
			}
			budget.tick = tick;
			budget.used = 0;
		}
		while (budget.first != null && tick - budget.first.lastSeen > STALE_TICKS) budget.remove(budget.first.entityId);
		// This fast path records nothing, so the entity has no queued request.
		if (budget.first == null && budget.used < MAX_PER_TICK) {
			budget.used++;
			return true;
		}
		Request request = budget.waiting.get(entityId);
		if (request == null) {
			// When the queue is full, new entities are refused without joining it.
			if (budget.waiting.size() >= MAX_WAITING) return false;
			request = new Request(entityId, tick);
			budget.waiting.put(entityId, request);
			if (budget.first == null) budget.first = request;
		} else {
			request.lastSeen = tick;
		}
		if (budget.used >= MAX_PER_TICK || budget.first != request) return false;
		budget.remove(entityId);
		budget.used++;
		return true;
	}

	synchronized void cancel(Object world, int entityId) {
		WorldBudget budget = this.worlds.get(world);
		if (budget != null) budget.remove(entityId);
	}

	synchronized void clear() {
		this.worlds.clear();
	}

	private static final class Request {
		final int entityId;
		long lastSeen;
		Request(int entityId, long tick) {this.entityId = entityId;this.lastSeen = tick;}
	}
	private static final class WorldBudget {
		/**
		 * Long.MIN_VALUE ensures the first call always starts a new tick.
		 */
		long tick = Long.MIN_VALUE;
		int used;
		final Map<Integer, Request> waiting = new LinkedHashMap<>();
		Request first;
		void remove(int entityId) {
			Request removed = this.waiting.remove(entityId);
			// first tracks the oldest queued request; after the head is removed, the next one in
			// insertion order takes its place.
			if (removed != null && removed == this.first)
				this.first = this.waiting.isEmpty() ? null : this.waiting.values().iterator().next();
		}
	}
}
