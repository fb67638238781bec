// Part of the stand-in game's console: lines that do what other mods and the maker's libraries would do with this
// mod's services (the NPC scheduler ticking schedule actions, another mod calling the vehicle provider or the static
// bridge, the clone library capturing and spawning clones, the library's NPC editor setting an NPC's policy values
// and faction, the library hearing sounds), and plain game events (damage, logout, played sounds).
package net.minecraft.console;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.google.gson.JsonObject;
import net.lorvifen.tacznpcfire.EntityCloneStorage;
import net.lorvifen.tacznpcfire.EntityCloneTemplate;
import net.lorvifen.tacznpcfire.TaczNpcFireMod;
import net.lorvifen.tacznpcfire.TaczNpcFireNetwork;
import net.lorvifen.tacznpcfire.TaczNpcFirePolicyStore;
import net.lorvifen.warfare.api.combat.DwFactionApi;
import net.lorvifen.warfare.api.schedule.DwScheduleActionRegistry;
import net.lorvifen.warfare.api.vehicle.DwVehicleProvider;
import net.lorvifen.warfare.api.vehicle.DwVehicleServices;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_3218;

final class ServiceLines {
    private record Running(String id, DwScheduleActionRegistry.Action action, JsonObject params,
                           DwScheduleActionRegistry.Result last) {
    }

    /** Schedule actions being ticked, by NPC entity id, as the library's scheduler would. */
    private static final Map<Integer, Running> SCHEDULES = new LinkedHashMap<>();

    private ServiceLines() {
    }

    private static class_3218 world() {
        return GameConsole.get().world();
    }

    private static class_1297 entity(String id) {
        class_1297 entity = world().method_8469(Integer.parseInt(id.startsWith("#") ? id.substring(1) : id));
        if (entity == null) throw new IllegalArgumentException("no entity #" + id);
        return entity;
    }

    /**
     * schedule <action-id> <npc-id> [key=value ...] starts a registered action for an NPC (validated first; a value
     * "@<entity-id>" stands for that entity's UUID; an action the NPC was running is cancelled); schedule cancel
     * <npc-id> cancels it. Running actions are ticked after each server tick until they complete or become
     * unavailable; each change of state is printed.
     */
    static void schedule(String[] words) {
        if (words[1].equals("cancel")) {
            class_1297 npc = entity(words[2]);
            Running running = SCHEDULES.remove(npc.method_5628());
            if (running == null) {
                System.out.println("schedule: nothing running for #" + npc.method_5628());
                return;
            }
            running.action().cancel((class_1309) npc);
            System.out.println("schedule: cancelled " + running.id() + " for #" + npc.method_5628());
            return;
        }
        DwScheduleActionRegistry.Action action = DwScheduleActionRegistry.get(words[1]);
        if (action == null) throw new IllegalArgumentException("no schedule action " + words[1]);
        if (!(entity(words[2]) instanceof class_1309 npc)) throw new IllegalArgumentException("#" + words[2]
                + " is not a living entity");
        JsonObject params = new JsonObject();
        for (int i = 3; i < words.length; i++) {
            int equals = words[i].indexOf('=');
            String key = words[i].substring(0, equals);
            String value = words[i].substring(equals + 1);
            if (value.startsWith("@")) {
                params.addProperty(key, entity(value.substring(1)).method_5667().toString());
            } else if (value.matches("-?\\d+")) {
                params.addProperty(key, Long.parseLong(value));
            } else if (value.matches("-?\\d*\\.\\d+|-?\\d+\\.\\d*")) {
                params.addProperty(key, Double.parseDouble(value));
            } else {
                params.addProperty(key, value);
            }
        }
        try {
            action.validate(params);
        } catch (RuntimeException invalid) {
            System.out.println("schedule: " + words[1] + " refused " + params + ": " + invalid);
            return;
        }
        Running replaced = SCHEDULES.put(npc.method_5628(), new Running(words[1], action, params, null));
        if (replaced != null) {
            replaced.action().cancel(npc);
            System.out.println("schedule: " + replaced.id() + " for #" + npc.method_5628() + " cancelled");
        }
        System.out.println("schedule: " + words[1] + " for #" + npc.method_5628() + " " + params + " ("
                + action.titleKey() + ")");
    }

    /** Ticks every running schedule action once (called after each server tick). */
    static void tickSchedules() {
        Iterator<Map.Entry<Integer, Running>> iterator = SCHEDULES.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, Running> entry = iterator.next();
            Running running = entry.getValue();
            class_1297 npc = world().method_8469(entry.getKey());
            if (!(npc instanceof class_1309 living) || !living.method_5805()) {
                System.out.println("[schedule] #" + entry.getKey() + " " + running.id() + " ended: NPC gone");
                iterator.remove();
                continue;
            }
            DwScheduleActionRegistry.Result result = running.action().tick(living, running.params());
            if (!result.equals(running.last())) {
                System.out.println("[schedule] #" + entry.getKey() + " " + running.id() + " " + result.state() + " "
                        + result.reason());
            }
            if (result.state() == DwScheduleActionRegistry.State.COMPLETE
                    || result.state() == DwScheduleActionRegistry.State.UNAVAILABLE) {
                iterator.remove();
            } else {
                entry.setValue(new Running(running.id(), running.action(), running.params(), result));
            }
        }
    }

    /** provider <method> [args]: calls the vehicle provider registered with DwVehicleServices; entities by id. */
    static void provider(String[] words) throws ReflectiveOperationException {
        for (DwVehicleProvider provider : DwVehicleServices.providers()) {
            Object result = call(DwVehicleProvider.class, provider, words[1], words, 2);
            System.out.println("provider " + provider.getClass().getName() + "." + words[1] + " -> " + show(result));
        }
    }

    /**
     * bridge <method> [args]: calls a public static method of the mod's static bridge for other mods, by reflection;
     * entity arguments by id.
     */
    static void bridge(String[] words) throws ReflectiveOperationException {
        Class<?> bridge = Class.forName("net.lorvifen.warfare.vehicle.api.SuperbWarfareVehicleBridge", true,
                ServiceLines.class.getClassLoader());
        System.out.println("bridge " + words[1] + " -> " + show(call(bridge, null, words[1], words, 2)));
    }

    private static Object call(Class<?> owner, Object target, String name, String[] words, int from)
            throws ReflectiveOperationException {
        int count = words.length - from;
        for (Method method : owner.getMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != count
                    || (target == null) != Modifier.isStatic(method.getModifiers())) {
                continue;
            }
            Object[] args = new Object[count];
            Class<?>[] types = method.getParameterTypes();
            for (int i = 0; i < count; i++) {
                args[i] = argument(types[i], words[from + i]);
            }
            try {
                return method.invoke(target, args);
            } catch (InvocationTargetException failed) {
                return "threw " + failed.getCause();
            }
        }
        throw new IllegalArgumentException("no method " + name + " with " + count + " arguments in "
                + owner.getSimpleName());
    }

    private static Object argument(Class<?> type, String word) {
        if (type == double.class) return Double.parseDouble(word);
        if (type == int.class) return Integer.parseInt(word);
        if (type == boolean.class) return Boolean.parseBoolean(word);
        if (type == String.class) return word.equals("null") ? null : word;
        if (class_1297.class.isAssignableFrom(type) || type == Object.class) return entity(word);
        throw new IllegalArgumentException("cannot pass " + word + " as " + type.getSimpleName());
    }

    private static String show(Object value) {
        if (value instanceof class_1297 entity) {
            return "#" + entity.method_5628() + " " + class_1299.method_5890(entity.method_5864());
        }
        if (value instanceof class_243 vec) {
            return String.format(Locale.ROOT, "(%.2f, %.2f, %.2f)", vec.field_1352, vec.field_1351, vec.field_1350);
        }
        return String.valueOf(value);
    }

    /**
     * damage <entity-id> <amount> [component]: hurts an entity with generic damage; for a vehicle, a component
     * (main_engine, sub_engine, left_wheel, right_wheel, turret) is damaged by the hit.
     */
    static void damage(String[] words) {
        class_1297 target = entity(words[1]);
        if (words.length > 3) {
            if (!(target instanceof VehicleEntity vehicle)) throw new IllegalArgumentException("not a vehicle");
            vehicle.setComponentDamaged(words[3], true);
        }
        boolean hurt = target.method_5643(new class_1282("generic"), Float.parseFloat(words[2]));
        System.out.println("damage #" + target.method_5628() + ": " + (hurt ? "hurt" : "no damage taken")
                + (words.length > 3 ? ", " + words[3] + " damaged" : ""));
    }

    /**
     * clone save <entity-id> <name>: the client asks the clone library to capture the entity (as the editors' "save
     * as clone" does); clone spawn <template-id> <x> <y> <z>: the library spawns a stored clone there.
     */
    static void clone(String[] words) throws java.io.IOException {
        if (words[1].equals("save")) {
            TaczNpcFireNetwork.saveEntityClone(entity(words[2]).method_5628(), words[3]);
            return;
        }
        EntityCloneTemplate template = EntityCloneStorage.load(words[2]);
        double x = Double.parseDouble(words[3]);
        double y = Double.parseDouble(words[4]);
        double z = Double.parseDouble(words[5]);
        class_1297 spawned = class_1299.method_17842(template.entityNbt().method_10553(), world(), entity -> {
            entity.method_5808(x, y, z, entity.method_36454(), entity.method_36455());
            return entity;
        });
        if (spawned == null || !world().method_8649(spawned)) {
            System.out.println("clone spawn: " + words[2] + " could not be spawned");
            return;
        }
        System.out.println("clone spawn: " + words[2] + " as #" + spawned.method_5628() + " "
                + class_1299.method_5890(spawned.method_5864()));
    }

    /**
     * npc <npc-id> <key>=<value> ...: sets an NPC's policy values as the library's NPC editor does (e.g.
     * tacznpcfire.taczFireNpc=true switches its library AI on; an empty value removes one); faction=<id or name>
     * assigns its faction.
     */
    static void npc(String[] words) {
        if (!(entity(words[1]) instanceof class_1308 npc)) throw new IllegalArgumentException("#" + words[1]
                + " is not a mob");
        for (int i = 2; i < words.length; i++) {
            int equals = words[i].indexOf('=');
            String key = words[i].substring(0, equals);
            String value = words[i].substring(equals + 1);
            if (key.equals("faction")) {
                if (!DwFactionApi.assignNpcFaction(npc, value)) System.out.println("npc: no faction " + value);
            } else {
                TaczNpcFirePolicyStore.writePolicyValue(npc, key, value);
            }
        }
        System.out.println("npc #" + npc.method_5628() + ": managed=" + TaczNpcFirePolicyStore.isManaged(npc)
                + " factions=" + DwFactionApi.npcFactionIds(npc));
    }

    /**
     * hear <gunshot|reload|break|place> <entity-id> <x> <y> <z>: a sound the library hears (a gunshot, a reload, a
     * block broken or placed) made by that entity at that position, recorded as the library records it.
     */
    static void hear(String[] words) {
        int type = java.util.List.of("gunshot", "reload", "break", "place").indexOf(words[1]);
        if (type < 0) throw new IllegalArgumentException("no sound kind " + words[1]);
        class_1297 source = entity(words[2]);
        TaczNpcFireMod.recordHearingStimulus(world(), type, source.method_5628(), Double.parseDouble(words[3]),
                Double.parseDouble(words[4]), Double.parseDouble(words[5]), System.currentTimeMillis());
        System.out.println("hear: " + words[1] + " by #" + source.method_5628() + " at " + words[3] + " " + words[4]
                + " " + words[5]);
    }

    /** sounds: the sounds the server world and the client's sound manager played since the last "sounds". */
    static void sounds() {
        java.util.List<String> played = new java.util.ArrayList<>(world().takePlayedSounds());
        played.addAll(net.minecraft.class_310.method_1551().method_1483().takePlayedSounds());
        System.out.println("sounds: " + played.size());
        for (String sound : played) {
            System.out.println("  " + sound);
        }
    }
}
