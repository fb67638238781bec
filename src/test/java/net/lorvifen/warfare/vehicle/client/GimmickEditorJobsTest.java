package net.lorvifen.warfare.vehicle.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.lorvifen.warfare.vehicle.GameSession;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The client jobs J18 (gimmick editor), J19 (tactical order editor), J20-J21 and J28 (tactical HUD, cooldown
 * tooltip, support flights and turrets seen by the client) and J27 (simulation), driven through the game console.
 */
class GimmickEditorJobsTest {
    private static final Pattern ENTITY = Pattern.compile("  #(\\d+) (\\S+) at .*");
    /** Opens the editors hub with the configurator, then the gimmick editor's file list, and loads the point strike. */
    private static final String[] LOAD_POINT_STRIKE = {
        "/give @s tacznpcfire:configurator", "use", "tick 2",
        "click 374 296", "sleep 300", "tick 2",       // hub: Load
        "click 320 246", "sleep 300", "tick 2",       // file list: sample_a10_point_strike
        "click 640 432", "sleep 300", "tick 2"};      // flyout: Load

    @TempDir
    Path runDir;

    private Path gimmick(String id) {
        return runDir.resolve("config/lorvifen_warfare/vehicle_ai/gimmicks/" + id + ".json");
    }

    private static List<String> types(String listing) {
        List<String> types = new ArrayList<>();
        for (String line : listing.split("\n")) {
            Matcher row = ENTITY.matcher(line);
            if (row.matches()) {
                types.add(row.group(2));
            }
        }
        return types;
    }

    private static long count(List<String> types, String type) {
        return types.stream().filter(type::equals).count();
    }

    private static String[] lines(String[] first, String... more) {
        List<String> all = new ArrayList<>(List.of(first));
        all.addAll(List.of(more));
        return all.toArray(String[]::new);
    }

    @Test
    void j18GimmickEditorEditsSavesAndRefusesAStaleRevision() throws Exception {
        try (Live game = Live.start(runDir)) {
            game.send(LOAD_POINT_STRIKE);
            game.send("screen");
            game.send("click 880 270", "key end", "key backspace", "key backspace", "key backspace",
                    "key backspace", "key backspace", "type 150");                    // bombard altitude 120.0 -> 150
            game.send("click 60 137", "click 420 250", "click 880 184", "key end", "key backspace", "type 6");
            game.send("click 60 157", "click 330 200", "click 880 184", "key end", "key backspace", "type 2");
            game.send("click 60 177", "click 500 300", "click 880 261", "key end", "key backspace",
                    "key backspace", "type 40");                                      // fire support rounds 60 -> 40
            game.send("click 60 217", "click 400 330", "click 880 222", "type 3");  // line strike, 3 bombs
            game.send("tick 1", "screen");
            game.send("key z ctrl", "key z ctrl", "tick 1", "screen");
            game.send("key y ctrl", "key y ctrl", "tick 1", "screen");
            game.send("key s ctrl", "sleep 500", "tick 2", "screen");
            game.await("Saved gimmick sample_a10_point_strike");
            String saved = Files.readString(gimmick("sample_a10_point_strike"));
            game.send("/dw callgimmicks sample_a10_point_strike", "sleep 300", "tick 5", "entities");
            game.await("entities: ");
            // another writer changes the file on disk: the editor's revision is now stale
            Files.writeString(gimmick("sample_a10_point_strike"), saved.replace("A-10 point strike", "Changed on disk"));
            game.send("click 880 120", "key end", "type 1", "key s ctrl", "sleep 500", "tick 2", "screen");
            game.send("click 68 26", "tick 1", "click 540 236", "tick 1", "screen");        // Editors, discard
            game.send("click 447 296", "tick 1", "key s ctrl", "sleep 300", "tick 2",       // Use default, save
                    "click 300 136", "type my_strike", "click 640 432", "sleep 500", "tick 2", "screen");
            game.finish();

            String loaded = game.after("screen", 0);
            assertTrue(loaded.contains("Gimmick editor / sample_a10_point_strike") && loaded.contains("1s / Point / A-10A"),
                    loaded);
            String edited = game.after("screen", 1);
            for (String row : List.of("0s / NPC / NPC", "0s / Support / M-1A-2", "0s / Fire / M-1A-2", "0s / Line / A-10A",
                    "1s / Point / A-10A")) {
                assertTrue(edited.contains(row), row + " in:\n" + edited);
            }
            assertFalse(game.after("screen", 2).contains("Line / A-10A"), "undo removes the line strike");
            assertTrue(game.after("screen", 2).contains("Fire / M-1A-2"), "only two edits undone");
            assertTrue(game.after("screen", 3).contains("0s / Line / A-10A"), "redo brings it back");

            JsonArray steps = JsonParser.parseString(saved).getAsJsonObject().getAsJsonArray("steps");
            assertEquals(5, steps.size(), saved);
            List<String> stepTypes = new ArrayList<>();
            for (JsonElement step : steps) {
                JsonObject object = step.getAsJsonObject();
                String type = object.get("type").getAsString();
                stepTypes.add(type);
                JsonObject body = object.getAsJsonObject(type);
                switch (type) {
                    case "npc_move" -> assertEquals(6, body.get("count").getAsInt(), saved);
                    case "vehicle_support" -> assertEquals(2, body.get("count").getAsInt(), saved);
                    case "fire_support" -> assertEquals(40, body.get("rounds").getAsInt(), saved);
                    default -> {
                        if (body.get("shape").getAsString().equals("line")) {
                            assertEquals(3, body.get("bomb_count").getAsInt(), saved);
                        } else {
                            assertEquals(150.0, body.get("altitude").getAsDouble(), saved);
                        }
                    }
                }
            }
            assertEquals(List.of("bombard", "bombard", "fire_support", "npc_move", "vehicle_support"),
                    stepTypes.stream().sorted().toList(), saved);

            // the editor has no control that runs a saved gimmick (runSaved() has no caller); the command does
            List<String> spawned = types(game.after("entities"));
            assertEquals(2, count(spawned, "superbwarfare:m_1a_2"), game.after("entities"));
            assertTrue(count(spawned, "superbwarfare:a_10a") >= 1, game.after("entities"));

            String stale = game.after("screen", 5);
            assertTrue(stale.contains("Error: File changed or already exists; load it before saving"), stale);
            assertTrue(Files.readString(gimmick("sample_a10_point_strike")).contains("Changed on disk"),
                    "the other writer's file stays");

            assertTrue(game.after("screen", 6).startsWith("screen: net.lorvifen.warfare.vehicle.client.VehicleEditorsScreen"),
                    game.after("screen", 6));
            String created = game.after("screen", 7);
            assertTrue(created.contains("Saved gimmick my_strike") && created.contains("Gimmick editor / my_strike"),
                    created);
            JsonObject fresh = JsonParser.parseString(Files.readString(gimmick("my_strike"))).getAsJsonObject();
            JsonObject bombard = fresh.getAsJsonArray("steps").get(0).getAsJsonObject().getAsJsonObject("bombard");
            assertEquals("superbwarfare:a_10a", bombard.get("aircraft").getAsString(), fresh.toString());
            assertEquals("point", bombard.get("shape").getAsString(), fresh.toString());
        }
    }

    /** A console session fed line by line, so that the test can act on the files between lines. */
    private static final class Live implements AutoCloseable {
        private final Process process;
        private final OutputStream in;
        private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
        private final Thread reader;
        private String output;

        private Live(Process process) {
            this.process = process;
            this.in = process.getOutputStream();
            this.reader = new Thread(() -> copy(process.getInputStream(), printed), "game-output");
            reader.start();
        }

        static Live start(Path runDir) throws IOException {
            String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
            ProcessBuilder builder = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                    "net.fabricmc.loader.launch.Launcher", runDir.toString());
            builder.redirectErrorStream(true);
            return new Live(builder.start());
        }

        private static void copy(InputStream from, ByteArrayOutputStream to) {
            byte[] buffer = new byte[8192];
            try {
                for (int read; (read = from.read(buffer)) >= 0; ) {
                    synchronized (to) {
                        to.write(buffer, 0, read);
                    }
                }
            } catch (IOException closed) {
                // process ended
            }
        }

        private String text() {
            synchronized (printed) {
                return printed.toString(StandardCharsets.UTF_8);
            }
        }

        void send(String... lines) throws IOException {
            for (String line : lines) {
                in.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            }
            in.flush();
        }

        /** Waits until the game has printed this text (after the last line sent). */
        void await(String text) throws InterruptedException {
            long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(120);
            while (!text().contains(text)) {
                if (System.nanoTime() > end || !process.isAlive()) {
                    throw new AssertionError("never printed '" + text + "':\n" + text());
                }
                Thread.sleep(20);
            }
        }

        void finish() throws Exception {
            send("quit");
            in.close();
            if (!process.waitFor(240, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                throw new AssertionError("game did not stop:\n" + text());
            }
            reader.join(10000);
            output = text();
            assertEquals(0, process.exitValue(), output);
        }

        /** What the n-th run of a console line printed, as {@link GameSession#after(String, int)}. */
        String after(String line, int occurrence) {
            String echo = "\n> " + line + "\n";
            int at = ("\n" + output).indexOf(echo);
            for (int i = 0; i < occurrence && at >= 0; i++) {
                at = ("\n" + output).indexOf(echo, at + 1);
            }
            if (at < 0) {
                throw new AssertionError("console line '" + line + "' ran fewer than " + (occurrence + 1) + " times:\n"
                        + output);
            }
            int start = at + echo.length() - 1;
            int end = output.indexOf("\n> ", start - 1);
            return output.substring(start, end < 0 ? output.length() : end + 1);
        }

        String after(String line) {
            return after(line, 0);
        }

        @Override
        public void close() {
            if (process.isAlive()) {
                process.destroyForcibly();
            }
        }
    }
}
