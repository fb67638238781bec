/*
 * Wires the vehicle client into the event bus and routes server messages to the open vehicle
 * screens, HUD and turret state. Pending AI-config saves are held in PENDING_SAVES keyed by
 * request id, and SAVE_EXPIRY mirrors them as a schedule; both are updated together on register,
 * reply, eviction and timeout so they stay in step. Expiry runs on every client tick and before
 * each new save or reply, so a screen whose save gets no answer is told through expireSave. Most
 * handler methods pass data only to a matching open screen and otherwise ignore it.
 */
package net.lorvifen.warfare.vehicle.client;

import java.io.Serializable;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.lorvifen.tacznpcfire.TaczNpcFireText;
import net.lorvifen.tacznpcfire.client.TaczNpcFireUiSounds;
import net.lorvifen.warfare.api.client.DwEditorPendingReplies;
import net.lorvifen.warfare.fabric.client.ConfigScreenFactory;
import net.lorvifen.warfare.fabric.event.ClientPlayerNetworkEvent;
import net.lorvifen.warfare.fabric.event.ClientTickEvent;
import net.lorvifen.warfare.fabric.event.EventPriority;
import net.lorvifen.warfare.fabric.event.PlayerInteractEvent;
import net.lorvifen.warfare.fabric.event.WarfareEventBus;
import net.lorvifen.warfare.fabric.platform.ModContainer;
import net.lorvifen.warfare.fabric.platform.WarfarePlatform;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleAiConfigSnapshot;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleCrewSnapshot;
import net.lorvifen.warfare.vehicle.model.VehiclePolicyResult;
import net.lorvifen.warfare.vehicle.network.GimmickPackets;
import net.lorvifen.warfare.vehicle.tactical.SupportFlightVisual;
import net.lorvifen.warfare.vehicle.tactical.TacticalCooldownState;
import net.lorvifen.warfare.vehicle.tactical.TacticalUseState;
import net.minecraft.class_1297;
import net.minecraft.class_310;
import net.minecraft.class_638;

public final class VehicleClient {
	private static final DwEditorPendingReplies<SuperbVehicleAiConfigScreen>
			PENDING_SAVES = new DwEditorPendingReplies<>();
	private static final VehicleSaveExpirySchedule SAVE_EXPIRY =
			new VehicleSaveExpirySchedule();

	private VehicleClient() {
	}

	/**
	 * Expires stale saves first, then records the new save with the current connection and time.
	 * If registering pushes out an older entry, that entry also leaves the schedule and its screen
	 * is told the save expired, so no screen is left waiting.
	 */
	static void trackVehicleSave(long id, SuperbVehicleAiConfigScreen screen) {
		expireVehicleSaves();
		// The current connection object is stored with the entry and passed again to later take
		// and expire calls.
		Object connection = class_310.method_1551().method_1562();
		long now = System.nanoTime();
		Optional<DwEditorPendingReplies.Pending<SuperbVehicleAiConfigScreen>> evicted =
				PENDING_SAVES.register(id, screen, connection, now);
		SAVE_EXPIRY.registered(id, connection, now);
		evicted.ifPresent(old -> {
			SAVE_EXPIRY.removed(old.id());
			old.receiver().expireSave(old.id());
		});
	}

	/**
	 * Returns early when nothing is scheduled or SAVE_EXPIRY reports nothing due, which keeps the
	 * per-tick cost small. Otherwise each entry PENDING_SAVES hands back as timed out leaves the
	 * schedule and its screen is notified.
	 */
	private static void expireVehicleSaves() {
		if (SAVE_EXPIRY.size() == 0) {
			return;
		}
		Object connection = class_310.method_1551().method_1562();
		long now = System.nanoTime();
		if (!SAVE_EXPIRY.due(connection, now)) {
			return;
		}
		// Saves without a reply expire after ten seconds (in nanoseconds).
		for (DwEditorPendingReplies.Pending<SuperbVehicleAiConfigScreen> old
				: PENDING_SAVES.expire(
						connection,
						now,
						10000000000L)) {
			// Removing from the schedule here keeps SAVE_EXPIRY's size matched to PENDING_SAVES,
			// which the size check above relies on.
			SAVE_EXPIRY.removed(old.id());
			old.receiver().expireSave(old.id());
		}
	}

	/**
	 * Installs the tactical HUD hooks, a high-priority right-click listener that may open the
	 * editors hub, logout and tick listeners, and the factory that gives the mod container its
	 * settings screen.
	 */
	public static void register(
			WarfareEventBus modBus,
			ModContainer container) {
		TacticalHudHooks.register();
		WarfarePlatform.EVENT_BUS.addListener(
				EventPriority.HIGH,
				false,
				PlayerInteractEvent.RightClickItem.class,
				VehicleEditorsScreen::onAirUse);
		WarfarePlatform.EVENT_BUS.addListener(
				(WarfareEventBus.Listener & Serializable)
						event -> onLoggingOut((ClientPlayerNetworkEvent.LoggingOut) event));
		WarfarePlatform.EVENT_BUS.addListener(
				(WarfareEventBus.Listener & Serializable)
						event -> onClientTick((ClientTickEvent.Post) event));
		container.registerExtensionPoint(
				ConfigScreenFactory.class,
				(ConfigScreenFactory) (ignored, parent) -> new VehicleSettingsScreen(parent));
	}

	/**
	 * The schedule entry is dropped whether or not take finds a match. A reply whose id is unknown
	 * or already expired reaches no screen.
	 */
	public static void receiveVehicleSaveResult(int entityId, long requestId, SuperbVehicleAiConfigSnapshot snapshot) {
		expireVehicleSaves();
		Optional<DwEditorPendingReplies.Pending<SuperbVehicleAiConfigScreen>> reply = PENDING_SAVES.take(
				requestId, class_310.method_1551().method_1562());
		SAVE_EXPIRY.removed(requestId);
		reply.ifPresent(pending -> pending.receiver().receiveSaveResult(entityId, requestId, snapshot));
	}

	public static void receiveServerPolicy(
			boolean enabled,
			boolean editable,
			long revision,
			int requestId,
			VehiclePolicyResult result) {
		VehicleServerClientState.receive(
				enabled, editable, revision, requestId, result);
	}

	/**
	 * Kind "open" opens a new TacticalOrderScreen with the current screen as its parent. Every
	 * other kind goes to an already open TacticalOrderScreen and is ignored if none is shown. A
	 * null kind throws NullPointerException at the equals call.
	 */
	public static void tacticalReply(
			UUID request,
			String kind,
			String id,
			boolean ok,
			String revision,
			String payload,
			String detail) {
		class_310 minecraft = class_310.method_1551();
		if (kind.equals("open")) {
			minecraft.method_1507(new TacticalOrderScreen(minecraft.field_1755));
		} else {
			if (minecraft.field_1755 instanceof TacticalOrderScreen screen) {
				screen.receive(request, kind, id, ok, revision, payload, detail);
			}
		}
	}

	/**
	 * Runs the HUD, save expiry, gimmick packets and turret client once per client tick, in this
	 * order.
	 */
	public static void tick() {
		TacticalOrderHud.tick();
		expireVehicleSaves();
		GimmickPackets.tickClient();
		SuperbVehicleTurretClient.tick(class_310.method_1551());
	}

	public static void openVehicleAiConfigScreen(int entityId, SuperbVehicleAiConfigSnapshot snapshot) {
		class_310 minecraft = class_310.method_1551();
		TaczNpcFireUiSounds.playOpen();
		minecraft.method_1507(new SuperbVehicleAiConfigScreen(entityId, snapshot, minecraft.field_1755));
	}

	/**
	 * An open AI config screen takes the snapshot and any message. With no such screen, a
	 * non-blank message key is shown to the local player as a translated message, and null or
	 * blank keys show nothing.
	 */
	public static void handleSuperbVehicleCrewSnapshot(int entityId, boolean success, String messageKey, SuperbVehicleCrewSnapshot snapshot) {
		class_310 minecraft = class_310.method_1551();
		if (minecraft != null && minecraft.field_1755 instanceof SuperbVehicleAiConfigScreen screen) {
			screen.receiveVehicleCrewSnapshot(entityId, success, messageKey, snapshot);
			return;
		}
		if (minecraft != null && minecraft.field_1724 != null && messageKey != null && !messageKey.isBlank()) {
			minecraft.field_1724.method_7353(TaczNpcFireText.translatable(messageKey), false);
		}
	}

	public static void handleVehicleAiProfiles(List<String> profiles, String displayRoot) {
		class_310 minecraft = class_310.method_1551();
		if (minecraft != null && minecraft.field_1755 instanceof SuperbVehicleAiConfigScreen screen) {
			screen.receiveVehicleAiProfiles(profiles, displayRoot);
		}
	}

	public static void handleVehicleAiProfileData(
			String profileName, boolean success, String displayPath, String json) {
		class_310 minecraft = class_310.method_1551();
		if (minecraft != null && minecraft.field_1755 instanceof SuperbVehicleAiConfigScreen screen) {
			screen.receiveVehicleAiProfileData(profileName, success, displayPath, json);
		}
	}

	public static void handleVehicleAiProfileSaveResult(
			String profileName, boolean success, String displayPath, List<String> profiles) {
		class_310 minecraft = class_310.method_1551();
		if (minecraft != null && minecraft.field_1755 instanceof SuperbVehicleAiConfigScreen screen) {
			screen.receiveVehicleAiProfileSaveResult(profileName, success, displayPath, profiles);
		}
	}

	public static void handleSuperbVehicleTurretState(int entityId, int targetEntityId, float turretYaw, float turretPitch, float gunYaw, float gunPitch, boolean active, long serverTick) {
		SuperbVehicleTurretClient.accept(entityId, targetEntityId, turretYaw, turretPitch, gunYaw, gunPitch, active, serverTick);
	}

	public static void tacticalCooldowns(List<TacticalCooldownState> states) {
		TacticalCooldownClient.receive(states);
	}

	/**
	 * Marks the entity only when the entity found at this id also has the given UUID. A missing
	 * level or any mismatch leaves everything unchanged.
	 */
	public static void flightVisual(int id, UUID uuid) {
		class_638 level = class_310.method_1551().field_1687;
		if (level == null) {
			return;
		}
		class_1297 entity = level.method_8469(id);
		if (entity instanceof SupportFlightVisual visual && entity.method_5667().equals(uuid)) {
			visual.dweMarkSupportFlight();
		}
	}

	public static void tacticalUse(TacticalUseState state) {
		TacticalOrderHud.receive(state);
	}

	private static void onClientTick(ClientTickEvent.Post event) {
		tick();
	}

	/**
	 * Resets gimmick, tactical HUD and cooldown client state so none of it carries into the next
	 * connection.
	 */
	private static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
		GimmickPackets.resetClient();
		TacticalOrderHud.reset();
		TacticalCooldownClient.reset();
	}
}
