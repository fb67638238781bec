// Stand-in for the maker's TaczNpcFireMod (library main class): logging, configurator permission, clone hooks.
package net.lorvifen.tacznpcfire;

import java.util.ArrayList;
import java.util.List;

import net.lorvifen.tacznpcfire.item.TaczNpcFireConfiguratorItem;
import net.lorvifen.warfare.api.vehicle.DwVehicleProvider;
import net.lorvifen.warfare.api.vehicle.DwVehicleServices;
import net.lorvifen.warfare.fabric.event.EventPriority;
import net.lorvifen.warfare.fabric.event.PlayerInteractEvent;
import net.lorvifen.warfare.fabric.platform.WarfarePlatform;
import net.minecraft.class_1269;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_7923;

public class TaczNpcFireMod {
    private static final String MOD_ID = "tacznpcfire";

    /** A recent sound an NPC could hear: type 0 gunshot, 1 reload, 2 block break, 3 block place. */
    public record VehicleHearingStimulus(int type, int sourceEntityId, long createdAtMs, class_3218 level,
                                         double x, double y, double z) {
    }

    private static final List<VehicleHearingStimulus> STIMULI = new ArrayList<>();
    private static TaczNpcFireConfiguratorItem configurator;
    private static final long STIMULUS_LIFETIME_MS = 10_000L;

    private TaczNpcFireMod() {
    }

    /**
     * The library's start-up (the launcher calls it once, before the mods' entrypoints): registers the configurator
     * item "tacznpcfire:configurator" and its use on vehicles.
     */
    public static synchronized void initialize() {
        if (configurator != null) return;
        configurator = class_2378.method_10230(class_7923.field_41178, class_2960.method_60655(MOD_ID, "configurator"),
                new TaczNpcFireConfiguratorItem(new class_1792.class_1793().method_7889(1)));
        WarfarePlatform.EVENT_BUS.addListener(EventPriority.NORMAL, false, PlayerInteractEvent.EntityInteract.class,
                TaczNpcFireMod::onEntityInteract);
    }

    public static TaczNpcFireConfiguratorItem configurator() {
        return configurator;
    }

    /** Using the configurator on a vehicle asks that vehicle's provider to open its editor (client side). */
    private static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getItemStack().method_7909() instanceof TaczNpcFireConfiguratorItem)) return;
        DwVehicleProvider provider = DwVehicleServices.providerFor(event.getTarget());
        if (provider == null) return;
        if (event.getLevel().field_9236 && canUseConfigurator(event.getEntity())) {
            provider.requestEditor(event.getTarget().method_5628());
        }
        event.setCanceled(true);
        event.setCancellationResult(event.getLevel().field_9236 ? class_1269.field_5812 : class_1269.field_21466);
    }

    public static void log(String message) {
        System.out.println("[INFO] [" + MOD_ID + "] " + message);
    }

    public static void warn(String message) {
        System.out.println("[WARN] [" + MOD_ID + "] " + message);
    }

    /** Operators (permission level 2) may use the configurator and the editors, on both sides. */
    public static boolean canUseConfigurator(class_1657 player) {
        return player != null && player.method_5687(2);
    }

    /** No NPC AI runs here, so a fresh clone has no per-instance state to reset. */
    public static void prepareClonedNpc(class_1309 npc) {
    }

    /** Records a sound for vehicleHearingStimuli (called by whatever produces gunshots, block breaks...). */
    public static synchronized void recordHearingStimulus(class_3218 level, int type, int sourceEntityId,
                                                          double x, double y, double z, long nowMillis) {
        STIMULI.add(new VehicleHearingStimulus(type, sourceEntityId, nowMillis, level, x, y, z));
    }

    public static synchronized List<VehicleHearingStimulus> vehicleHearingStimuli(class_3218 level, double x, double y,
                                                                                double z, double maxRange, long nowMillis) {
        STIMULI.removeIf(stimulus -> nowMillis - stimulus.createdAtMs() > STIMULUS_LIFETIME_MS);
        List<VehicleHearingStimulus> heard = new ArrayList<>();
        double rangeSquared = maxRange * maxRange;
        for (VehicleHearingStimulus stimulus : STIMULI) {
            if (stimulus.level() != level) continue;
            double dx = stimulus.x() - x;
            double dy = stimulus.y() - y;
            double dz = stimulus.z() - z;
            if (dx * dx + dy * dy + dz * dz <= rangeSquared) heard.add(stimulus);
        }
        return heard;
    }
}
