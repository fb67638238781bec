package net.lorvifen.warfare.vehicle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts the stand-in game with the mod in a separate JVM, through the launcher (so the mixins apply), feeds it
 * console lines and returns everything it printed.
 */
public final class GameSession {
    private static final long TIMEOUT_SECONDS = 240;
    private static final Pattern ENTITY = Pattern.compile(
            "  #(\\d+) (\\S+) at (-?[\\d.]+) (-?[\\d.]+) (-?[\\d.]+)(.*)");
    /** A translation key left untranslated on a screen or the HUD. */
    private static final Pattern RAW_KEY = Pattern.compile("\\b(?:dwe|screen|message|tooltip|gui)\\.[a-z0-9_]+[a-z0-9_.]*");

    private final String output;

    private GameSession(String output) {
        this.output = output;
    }

    /** Runs the game in runDir with these console lines, then "quit"; waits for it to end. */
    public static GameSession run(Path runDir, String... lines) throws IOException, InterruptedException {
        Process process = start(runDir);
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        Thread reader = new Thread(() -> copy(process.getInputStream(), printed), "game-output");
        reader.start();
        try (OutputStream in = process.getOutputStream()) {
            StringBuilder input = new StringBuilder();
            for (String line : lines) {
                input.append(line).append('\n');
            }
            input.append("quit\n");
            in.write(input.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException gameEnded) {
            // the game stopped early; its output tells why
        }
        if (!process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            reader.join(5000);
            throw new AssertionError("game did not stop within " + TIMEOUT_SECONDS + " s:\n" + text(printed));
        }
        reader.join(10000);
        GameSession session = new GameSession(text(printed));
        if (process.exitValue() != 0) {
            throw new AssertionError("game exited with " + process.exitValue() + ":\n" + session.output);
        }
        return session;
    }

    /** Starts the game in runDir in its own JVM through the launcher, its output and errors on one stream. */
    public static Process start(Path runDir) throws IOException {
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        ProcessBuilder builder = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                "net.fabricmc.loader.launch.Launcher", runDir.toString());
        builder.redirectErrorStream(true);
        return builder.start();
    }

    private static void copy(InputStream from, ByteArrayOutputStream to) {
        try {
            from.transferTo(to);
        } catch (IOException closed) {
            // process ended
        }
    }

    private static String text(ByteArrayOutputStream bytes) {
        synchronized (bytes) {
            return bytes.toString(StandardCharsets.UTF_8);
        }
    }

    /** Everything the game printed. */
    public String output() {
        return output;
    }

    /** The lines printed before the first console line ran (the start log). */
    public String startLog() {
        int first = output.indexOf("\n> ");
        return first < 0 ? output : output.substring(0, first + 1);
    }

    /**
     * What the n-th (from 0) run of a console line printed: the text after its echo "> line" up to the next echo.
     */
    public String after(String line, int occurrence) {
        List<String> sections = new ArrayList<>();
        String echo = "> " + line + "\n";
        int at = output.startsWith(echo) ? 0 : output.indexOf("\n" + echo);
        while (at >= 0) {
            int start = output.indexOf('\n', at + 1) + 1;
            int end = output.indexOf("\n> ", start - 1);
            sections.add(output.substring(start, end < 0 ? output.length() : end + 1));
            at = output.indexOf("\n" + echo, start - 1);
        }
        if (occurrence >= sections.size()) {
            throw new AssertionError("console line '" + line + "' ran " + sections.size() + " times:\n" + output);
        }
        return sections.get(occurrence);
    }

    /** What the first run of a console line printed. */
    public String after(String line) {
        return after(line, 0);
    }

    /** One row of an "entities" listing; rest holds what follows the position (health, riding, tags...). */
    public record Row(int id, String type, double x, double y, double z, String rest) {
    }

    /** The rows of an "entities" listing. */
    public static List<Row> rows(String listing) {
        List<Row> rows = new ArrayList<>();
        for (String line : listing.split("\n")) {
            Matcher row = ENTITY.matcher(line);
            if (row.matches()) {
                rows.add(new Row(Integer.parseInt(row.group(1)), row.group(2), Double.parseDouble(row.group(3)),
                        Double.parseDouble(row.group(4)), Double.parseDouble(row.group(5)), row.group(6)));
            }
        }
        return rows;
    }

    /** Fails when a "screen" or "hud" dump shows a raw translation key instead of its text. */
    public static String noRawKey(String dump) {
        Matcher raw = RAW_KEY.matcher(dump);
        if (raw.find()) {
            throw new AssertionError("raw key " + raw.group() + " in:\n" + dump);
        }
        return dump;
    }

    /** True while a zombie in an "entities" listing still has its full health (none was hurt, or none died). */
    public static boolean zombieUnhurt(String listing) {
        return rows(listing).stream().anyMatch(row -> row.type().equals("minecraft:zombie")
                && row.rest().contains("health 20.0/20.0"));
    }

    @Override
    public String toString() {
        return output;
    }
}
