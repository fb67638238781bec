/*
 * Merges air-support settings into a gun's property override JSON string. Each entry point reads
 * the current string, treating null or blank as an empty object, then adds or replaces a few keys
 * and writes the whole object back, so keys set by earlier calls are kept. The Bombard overload
 * scales damage first, then lets any explicit values replace the scaled ones.
 */
package net.lorvifen.warfare.vehicle.runtime;

import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.data.gun.GunProp;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.lorvifen.warfare.vehicle.gimmick.GimmickDocument;

/** Writes bombing damage and cadence settings into a gun's property override JSON. */
final class AirSupportDamage {
    private AirSupportDamage() {}

    static void apply(GunData gun, GimmickDocument.Bombard bombard) {
        apply(gun, bombard.damageMultiplier());
        // The multiplier step has already run, so a bombard with neither exact value keeps only
        // the scaled damage.
        if (bombard.explosionDamage() == null && bombard.directDamage() == null)
            return;
        String override = gun.propertyOverrideString.get();
        JsonObject values = override == null || override.isBlank()
                ? new JsonObject() : JsonParser.parseString(override).getAsJsonObject();
        // These are written after the scaling, so a non-null exact value replaces the scaled one
        // for its key.
        exact(values, "ExplosionDamage", bombard.explosionDamage());
        exact(values, "Damage", bombard.directDamage());
        gun.propertyOverrideString.set(values.toString());
    }

    private static void exact(JsonObject values, String key, Double value) {
        if (value == null)
            return;
        // NaN and infinities fail the finiteness test, so only real numbers from 0 to 1,000,000
        // are accepted.
        if (!Double.isFinite(value) || value < 0 || value > 1_000_000)
            throw new IllegalArgumentException(key + " must be 0..1000000");
        values.addProperty(key, value.doubleValue());
    }

    static void cadence(GunData gun, int intervalTicks) {
        if (intervalTicks < 4 || intervalTicks > 100)
            throw new IllegalArgumentException("Drop interval must be 4..100 ticks");
        String override = gun.propertyOverrideString.get();
        JsonObject values = override == null || override.isBlank()
                ? new JsonObject() : JsonParser.parseString(override).getAsJsonObject();
        // 1200 divided by the interval, rounded up: 4 ticks gives 300 and 7 ticks gives
        // ceil(171.43) = 172.
        values.addProperty("RPM", (int) Math.ceil(1200.0 / intervalTicks));
        gun.propertyOverrideString.set(values.toString());
    }

    static void apply(GunData gun, double multiplier) {
        if (!Double.isFinite(multiplier) || multiplier < 0 || multiplier > 100)
            throw new IllegalArgumentException("Damage multiplier must be 0..100");
        // A multiplier of exactly 1 leaves the override string untouched.
        if (multiplier == 1)
            return;
        double direct = ((Number) gun.get(GunProp.DAMAGE)).doubleValue();
        double explosion = ((Number) gun.get(GunProp.EXPLOSION_DAMAGE)).doubleValue();
        String override = gun.propertyOverrideString.get();
        JsonObject values = override == null || override.isBlank()
                ? new JsonObject() : JsonParser.parseString(override).getAsJsonObject();
        // Both damage values are scaled by the same factor, for example 40 × 2.5 = 100.
        values.addProperty("Damage", direct * multiplier);
        values.addProperty("ExplosionDamage", explosion * multiplier);
        gun.propertyOverrideString.set(values.toString());
    }
}
