/*
 * Builds the entity-type choices offered as target conditions, classifying each registered type by
 * creating a throwaway instance in the vehicle's level. entityTypeOptions walks the registry keys
 * in sorted order and asks supportedType about each one, which maps vehicles and class_1309
 * instances, by spawn category, to option types and drops every other type. The player option is
 * always present, even with a null vehicle, when no other type can be classified.
 */
package net.lorvifen.warfare.vehicle.runtime;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.lorvifen.warfare.api.combat.TargetEntityOption;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1311;
import net.minecraft.class_1937;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

public final class SuperbVehicleConditionCatalog {
    /**
     * Cap on collected entries, player included; once it is reached, the remaining registry keys
     * are not examined.
     */
    private static final int MAX_ENTITY_OPTIONS = 1024;

    private SuperbVehicleConditionCatalog() {}

    public static List<TargetEntityOption> entityTypeOptions(VehicleEntity vehicle) {
        // Keyed by id, so the registry's own player entry overwrites the seeded one with the same
        // value instead of adding a duplicate.
        LinkedHashMap<String, TargetEntityOption.Type> values = new LinkedHashMap<>();
        values.put("minecraft:player", TargetEntityOption.Type.PLAYER);
        class_1937 level = vehicle == null ? null : vehicle.method_37908();
        List<class_2960> keys = new ArrayList<>(class_7923.field_41177.method_10235());
        // Sorting keys first makes the cap cut off the same ids on every call.
        keys.sort(Comparator.comparing(
                class_2960::toString, String.CASE_INSENSITIVE_ORDER));
        for (class_2960 key : keys) {
            if (key == null || key.toString().startsWith("customnpcs:")) continue;
            class_1299<?> type = class_7923.field_41177.method_10223(key);
            TargetEntityOption.Type optionType = supportedType(type, level, key.toString());
            if (optionType != null) values.put(key.toString(), optionType);
            if (values.size() >= MAX_ENTITY_OPTIONS) break;
        }

        List<TargetEntityOption> result = new ArrayList<>();
        for (Map.Entry<String, TargetEntityOption.Type> entry : values.entrySet()) {
            result.add(new TargetEntityOption(entry.getKey(), entry.getValue()));
        }
        // Results are sorted by id ignoring case, and an unmodifiable copy is returned.
        result.sort(Comparator
                .comparing(TargetEntityOption::id, String.CASE_INSENSITIVE_ORDER));
        return List.copyOf(result);
    }

    private static TargetEntityOption.Type supportedType(
            class_1299<?> type,
            class_1937 level,
            String id
    ) {
        if ("minecraft:player".equals(id)) return TargetEntityOption.Type.PLAYER;
        if (type == null || level == null) return null;
        class_1297 entity = null;
        // Any failure while creating or inspecting the instance excludes the type; the finally
        // block still discards the instance after the return value is computed.
        try {
            entity = type.method_5883(level);
            if (entity instanceof VehicleEntity) return TargetEntityOption.Type.VEHICLE;
            // Entities that are neither vehicles nor class_1309 instances are not offered.
            if (!(entity instanceof class_1309)) return null;
            class_1311 category = type.method_5891();
            if (category == class_1311.field_6302) return TargetEntityOption.Type.HOSTILE;
            if (category == class_1311.field_6294) return TargetEntityOption.Type.CREATURE;
            if (category == class_1311.field_6303) return TargetEntityOption.Type.AMBIENT;
            if (category == class_1311.field_6300
                    || category == class_1311.field_24460
                    || category == class_1311.field_30092) {
                return TargetEntityOption.Type.WATER;
            }
            return TargetEntityOption.Type.MISC;
        } catch (Throwable ignored) {
            return null;
        } finally {
            if (entity != null) {
                try {
                    entity.method_31472();
                } catch (Throwable ignored) {
                    // The temporary instance only exists for this query and is discarded.
                }
            }
        }
    }
}
