/*
 * Tests GimmickCodec's round trip and the rules decode enforces. Each fixture starts from the
 * default document encoded at TARGET, is parsed into a Gson tree, and has one field edited.
 * Failing cases go through message, which requires an IllegalArgumentException and returns its
 * text so the test can look for a phrase. The last test checks clone ID validation and the
 * character cap of checkSize.
 */
package net.lorvifen.warfare.vehicle.gimmick;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class GimmickCodecTest {
    /**
     * Fixed placement point for the default document and for both positions of the support step
     * built below.
     */
    private static final GimmickDocument.Point TARGET = new GimmickDocument.Point(100, 64, -20);

    /**
     * Builds a fresh tree on every call, so the edits made in one case never reach another case.
     */
    private static JsonObject defaultJson() {
        return JsonParser.parseString(GimmickCodec.encode(GimmickDefaults.at(TARGET))).getAsJsonObject();
    }

    /**
     * Fails the test unless decode throws IllegalArgumentException, and hands back the exception's
     * message for phrase checks.
     */
    private static String message(JsonObject root) {
        return assertThrows(IllegalArgumentException.class, () -> GimmickCodec.decode(root.toString())).getMessage();
    }

    @Test
    void defaultDocumentSurvivesEncodeAndDecode() {
        GimmickDocument document = GimmickDefaults.at(TARGET);
        String json = GimmickCodec.encode(document);
        GimmickDocument decoded = GimmickCodec.decode(json);
        // Record equality shows decode restores every field that encode wrote.
        assertEquals(document, decoded);
        // Re-encoding gives the identical string, so encoding this document is deterministic.
        assertEquals(json, GimmickCodec.encode(decoded));
    }

    @Test
    void refusesWhatTheSchemaDoesNotAllow() {
        JsonObject schema = defaultJson();
        // Replaces the schema name with one that decode does not accept.
        schema.addProperty("schema", "lorvifen.warfare.gimmicks.v9");
        assertTrue(message(schema).contains("Unsupported schema"));

        JsonObject unknown = defaultJson();
        // An unknown top-level key is refused, but its message is not checked.
        unknown.addProperty("colour", "red");
        assertThrows(IllegalArgumentException.class, () -> GimmickCodec.decode(unknown.toString()));

        JsonObject duplicate = defaultJson();
        JsonArray steps = duplicate.getAsJsonArray("steps");
        // The deep copy keeps the first step's ID, so the list now holds that ID twice.
        steps.add(steps.get(0).deepCopy());
        assertTrue(message(duplicate).contains("Duplicate step ID"));

        JsonObject unordered = defaultJson();
        JsonObject later = unordered.getAsJsonArray("steps").get(0).getAsJsonObject();
        JsonObject earlier = later.deepCopy();
        // A new random ID keeps the duplicate check from firing, so any failure here comes from
        // the order of the steps.
        earlier.addProperty("id", UUID.randomUUID().toString());
        earlier.addProperty("at_tick", 5);
        // The tick-5 copy goes after the original step, and decode is expected to report that the
        // list is not ordered by at_tick.
        unordered.getAsJsonArray("steps").add(earlier);
        assertTrue(message(unordered).contains("ordered by at_tick"));
    }

    @Test
    void lifetimeOfZeroIsOnlyForBombardSteps() {
        JsonObject zero = defaultJson();
        // A lifetime of zero on the default first step still decodes, and the assertion below
        // reads it back unchanged.
        zero.getAsJsonArray("steps").get(0).getAsJsonObject().addProperty("lifetime_ticks", 0);
        assertEquals(0, GimmickCodec.decode(zero.toString()).steps().get(0).lifetimeTicks());

        JsonObject ten = defaultJson();
        // 10 lies below the lower bound of 20, so this lifetime is refused with the range in the
        // message.
        ten.getAsJsonArray("steps").get(0).getAsJsonObject().addProperty("lifetime_ticks", 10);
        assertTrue(message(ten).contains("Lifetime must be 20..72000"));
    }

    @Test
    void actionsNeedTheirSchemaVersion() {
        // Builds a v2 document by hand with one vehicle_support step whose body is empty, and
        // expects the version error for the step type.
        JsonObject support = new JsonObject();
        support.addProperty("schema", "lorvifen.warfare.gimmicks.v2");
        support.addProperty("title", "");
        JsonObject step = new JsonObject();
        step.addProperty("id", UUID.randomUUID().toString());
        step.addProperty("at_tick", 0);
        step.addProperty("type", "vehicle_support");
        step.add("vehicle_support", new JsonObject());
        JsonArray steps = new JsonArray();
        steps.add(step);
        support.add("steps", steps);
        assertTrue(message(support).contains("requires v3"));
    }

    @Test
    void supportStepKeepsItsDisabledWeapons() {
        // A single support step at tick 0 with lifetime 3600 and one disabled weapon key, coax.
        GimmickDocument document = new GimmickDocument("", List.of(new GimmickDocument.Step(UUID.randomUUID(), 0,
                new GimmickDocument.VehicleSupport("superbwarfare:m_1a_2", 1, TARGET, TARGET, 12, "0", 32,
                        Set.of("coax")), 3600)), TARGET);
        JsonObject json = JsonParser.parseString(GimmickCodec.encode(document)).getAsJsonObject();
        assertEquals(document, GimmickCodec.decode(json.toString()));
        JsonObject body = json.getAsJsonArray("steps").get(0).getAsJsonObject().getAsJsonObject("vehicle_support");
        // With disabled_weapons removed, decode still succeeds and yields an empty set.
        body.remove("disabled_weapons");
        assertEquals(Set.of(), GimmickCodec.decode(json.toString()).steps().get(0).support().disabledWeapons());
        JsonArray bad = new JsonArray();
        // A key starting with @ is refused as a disabled support weapon key.
        bad.add("@ammo");
        body.add("disabled_weapons", bad);
        assertTrue(message(json).contains("Invalid disabled support weapon keys"));
    }

    @Test
    void cloneIdsAndSizeLimits() {
        assertTrue(GimmickCodec.validCloneId("npc/Guard 1"));
        // Refused: a name with no slash, an empty name after the slash, a dot-dot name, a name
        // with a leading space, and a 65-character name.
        for (String bad : List.of("Guard", "npc/", "npc/..", "npc/ padded", "npc/" + "x".repeat(65))) {
            assertFalse(GimmickCodec.validCloneId(bad), bad);
        }
        // One character over MAX_CHARS is enough for checkSize to throw.
        assertThrows(IllegalArgumentException.class, () -> GimmickCodec.checkSize("x".repeat(GimmickCodec.MAX_CHARS + 1)));
    }
}
