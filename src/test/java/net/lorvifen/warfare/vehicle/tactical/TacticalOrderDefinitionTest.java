/*
 * Checks the tactical order definition format and its file storage. Encoding must survive a
 * decode, and missing optional values must take defaults. Unsupported schemas, keys or values must
 * be refused. Storage must install a missing file and refuse a file whose name differs from its
 * id. It must also refuse a save with an empty revision and accept one with the revision returned
 * by load.
 */
package net.lorvifen.warfare.vehicle.tactical;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TacticalOrderDefinitionTest {
    /**
     * Encodes a definition and parses it back into a mutable JSON tree, so each refusal case can
     * change one field of an otherwise valid document.
     */
    private static JsonObject json(TacticalOrderDefinition definition) {
        return JsonParser.parseString(TacticalOrderDefinition.encode(definition)).getAsJsonObject();
    }

    @Test
    void encodedDefinitionDecodesToItself() {
        TacticalOrderDefinition definition = TacticalOrderDefinition.defaults("strike", "default");
        String json = TacticalOrderDefinition.encode(definition);
        assertEquals(definition, TacticalOrderDefinition.decode(json));
        assertEquals(json, TacticalOrderDefinition.encode(TacticalOrderDefinition.decode(json)));
    }

    @Test
    void missingValuesTakeDefaults() {
        // Only schema, id and gimmick are set, and the decoder fills the rest: the cooldown group
        // falls back to the id, the appearance to RADIO and the maximum distance to 128.
        JsonObject root = new JsonObject();
        root.addProperty("schema", TacticalOrderDefinition.SCHEMA);
        root.addProperty("id", "strike");
        root.addProperty("gimmick", "default");
        TacticalOrderDefinition decoded = TacticalOrderDefinition.decode(root.toString());
        assertEquals("strike", decoded.cooldownGroup());
        assertEquals(TacticalOrderDefinition.RADIO, decoded.defaultAppearance());
        assertEquals(128.0D, decoded.maxDistance());
    }

    @Test
    void refusesUnsupportedContent() {
        TacticalOrderDefinition definition = TacticalOrderDefinition.defaults("strike", "default");
        JsonObject schema = json(definition);
        schema.addProperty("schema", "other");
        JsonObject unknown = json(definition);
        unknown.getAsJsonObject("limits").addProperty("cooldown", 5);
        JsonObject consume = json(definition);
        consume.getAsJsonObject("activation").addProperty("consume_self", 2);
        JsonObject appearance = json(definition);
        JsonArray allowed = new JsonArray();
        allowed.add(TacticalOrderDefinition.TABLET);
        appearance.getAsJsonObject("appearance").add("allowed", allowed);
        JsonObject range = json(definition);
        range.getAsJsonObject("targeting").addProperty("max_distance", 9999);
        JsonObject dimension = json(definition);
        JsonArray dimensions = new JsonArray();
        dimensions.add("overworld");
        dimension.getAsJsonObject("limits").add("allowed_dimensions", dimensions);
        // Each copy breaks one thing: a foreign schema, a cooldown entry added to limits,
        // consume_self set to 2, an allowed appearance list naming TABLET, a max_distance of 9999,
        // or an allowed_dimensions list. The JSON text labels any case that fails to throw.
        for (JsonObject bad : new JsonObject[] {schema, unknown, consume, appearance, range, dimension}) {
            assertThrows(RuntimeException.class, () -> TacticalOrderDefinition.decode(bad.toString()), bad.toString());
        }
    }

    @Test
    void storageKeepsRevisionsAndIdsConsistent(@TempDir Path root) throws IOException {
        String json = TacticalOrderDefinition.encode(TacticalOrderDefinition.defaults("strike", "default"));
        assertTrue(TacticalOrderStorage.installMissing(root, "strike", json));
        TacticalOrderStorage.Loaded loaded = TacticalOrderStorage.load(root, "strike");
        assertEquals("strike", loaded.definition().id());
        assertThrows(IOException.class, () -> TacticalOrderStorage.save(root, "strike", "", json));
        assertThrows(IOException.class, () -> TacticalOrderStorage.save(root, "other", "", json));
        // The same valid JSON stored as renamed.json, whose id inside is strike, must be refused
        // on load.
        Files.writeString(root.resolve("renamed.json"), json);
        assertThrows(IOException.class, () -> TacticalOrderStorage.load(root, "renamed"));
        // The edit only takes effect because the encoder writes "enabled": true with one space
        // after the colon; other formatting would make this replace do nothing.
        TacticalOrderStorage.save(root, "strike", loaded.revision(), json.replace("\"enabled\": true", "\"enabled\": false"));
        assertEquals(false, TacticalOrderStorage.load(root, "strike").definition().enabled());
    }
}
