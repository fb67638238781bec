/*
 * Checks the JSON codec for vehicle AI profiles, each a policy snapshot paired with a movement
 * snapshot. A profile must come back unchanged from encode and decode, and must re-encode to
 * identical text. Absent fields must take defaults and bad values must be normalised. Malformed or
 * oversized text must throw.
 */
package net.lorvifen.warfare.vehicle.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleAiPolicySnapshot;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleAiProfileSnapshot;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleMovementSnapshot;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleWaypoint;
import org.junit.jupiter.api.Test;

class SuperbVehicleAiProfileCodecTest {
    @Test
    void profilesRoundTripCanonically() {
        SuperbVehicleMovementSnapshot movement = new SuperbVehicleMovementSnapshot("retreat", "minecraft:overworld", true,
                1, 70, 2, 3, 71, 4, 90, true, false, List.of(new SuperbVehicleWaypoint(5, 72, 6)));
        SuperbVehicleAiProfileSnapshot profile = new SuperbVehicleAiProfileSnapshot(SuperbVehicleAiPolicySnapshot.defaults(), movement);
        String json = SuperbVehicleAiProfileCodec.toJson(profile);
        SuperbVehicleAiProfileSnapshot decoded = SuperbVehicleAiProfileCodec.fromJson(json);
        assertEquals(profile, decoded);
        assertEquals("RETREAT", decoded.movement().combatMode());
        // Identical text on re-encoding shows that the encoder's output is canonical.
        assertEquals(json, SuperbVehicleAiProfileCodec.toJson(decoded));
    }

    @Test
    void missingFieldsTakeDefaultsAndValuesAreNormalised() {
        SuperbVehicleAiProfileSnapshot decoded = SuperbVehicleAiProfileCodec.fromJson(
                "{\"policy\":{\"mode\":\"\",\"ammoPolicyScope\":\"nonsense\",\"guardRadius\":100000},\"movement\":{\"combatMode\":\"hold\"}}");
        SuperbVehicleAiPolicySnapshot defaults = SuperbVehicleAiPolicySnapshot.defaults();
        assertEquals("OFF", decoded.policy().mode());
        assertEquals("GLOBAL", decoded.policy().ammoPolicyScope());
        assertEquals(256.0D, decoded.policy().guardRadius());
        assertEquals(defaults.acquisitionRange(), decoded.policy().acquisitionRange());
        assertEquals(defaults.gimmicks(), decoded.policy().gimmicks());
        assertEquals("HOLD", decoded.movement().combatMode());
        assertEquals(SuperbVehicleAiProfileSnapshot.defaults(), SuperbVehicleAiProfileCodec.fromJson("{}"));
    }

    @Test
    void invalidProfilesAreRefused() {
        // The refused inputs are empty text, a top-level array, truncated JSON, a policy given as
        // an array, gimmicks given as a string, and a valid {} preceded by MAX_JSON_CHARS spaces,
        // whose length alone goes past the limit.
        for (String bad : new String[] {"", "[]", "{", "{\"policy\":[1]}", "{\"policy\":{\"gimmicks\":\"text\"}}",
                " ".repeat(SuperbVehicleAiProfileStorage.MAX_JSON_CHARS) + "{}"}) {
            assertThrows(RuntimeException.class, () -> SuperbVehicleAiProfileCodec.fromJson(bad));
        }
    }
}
