/*
 * Reads and writes tactical order JSON files, one per id, in a directory, and checks that each
 * file's id matches its name. save uses a revision check: the caller passes the revision it last
 * loaded, or "" to create a file, and any mismatch is refused. Files are capped at 32 KiB and at
 * 256 per directory, and symbolic links are refused both in the directory path and for the file
 * itself. installMissing goes through the same save path with an empty expected revision.
 */
package net.lorvifen.warfare.vehicle.tactical;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import net.lorvifen.tacznpcfire.LorvifenWarfareConfigPaths;
import net.lorvifen.warfare.api.storage.DwAddonStorage;
import net.lorvifen.warfare.vehicle.gimmick.GimmickStorage;

public final class TacticalOrderStorage {
    private TacticalOrderStorage() {}
    /**
     * revision is computed from the JSON text by GimmickStorage.revision and is what callers pass
     * back to save.
     */
    public record Loaded(String id, String revision, String json, TacticalOrderDefinition definition) {}
    public static Path directory() { return LorvifenWarfareConfigPaths.directory("vehicle_ai/tactical_orders"); }
    public static Loaded load(String id) throws IOException { return load(directory(), id); }
    public static Loaded load(Path root, String id) throws IOException {
        // The JSON is decoded before the id comparison, so a malformed file fails before any name
        // check.
        String json = read(file(root, id)); TacticalOrderDefinition definition = TacticalOrderDefinition.decode(json);
        if (!id.equals(definition.id())) throw new IOException("Filename and tactic id differ");
        return new Loaded(id, GimmickStorage.revision(json), json, definition);
    }
    public static synchronized Loaded save(String id, String expected, String json) throws IOException { return save(directory(), id, expected, json); }
    public static synchronized Loaded save(Path root, String id, String expected, String json) throws IOException {
        TacticalOrderDefinition definition = TacticalOrderDefinition.decode(json);
        if (!definition.id().equals(id)) throw new IOException("Filename and tactic id differ");
        Path path = file(root, id);
        // A missing file counts as revision "", so expected "" means "create only".
        String actual = Files.exists(path, LinkOption.NOFOLLOW_LINKS) ? GimmickStorage.revision(read(path)) : "";
        // For example, two editors both load revision X. The first save writes and changes the
        // revision, so the second save, still passing X, is refused.
        if (!actual.equals(expected)) throw new IOException("File changed or already exists; reload it before saving");
        // The file limit is checked only when creating a file, because overwriting one does not
        // add to the count.
        if (actual.isEmpty() && !Files.exists(path, LinkOption.NOFOLLOW_LINKS) && list(root).size() >= 256)
            throw new IOException("Maximum 256 tactical order files");
        DwAddonStorage.writeUtf8Atomically(path, json);
        return new Loaded(id, GimmickStorage.revision(json), json, definition);
    }
    public static synchronized boolean installMissing(Path root, String id, String json) throws IOException {
        Path path = file(root, id);
        // Never overwrites: an existing file is kept even if its content differs from the bundled
        // one.
        if (Files.exists(path, LinkOption.NOFOLLOW_LINKS)) return false;
        if (list(root).size() >= 256) throw new IOException("Maximum 256 tactical order files");
        // Both methods are synchronized on the class, so within this process no other save can run
        // between the existence check and this write.
        save(root, id, "", json);
        return true;
    }
    public static List<String> list() { return list(directory()); }
    /**
     * A missing directory gives an empty list. Only regular .json files whose base name passes
     * GimmickStorage.id are listed, sorted, without the extension. Collecting at most 257 names is
     * enough to detect going over 256. IOException is rethrown as IllegalStateException, so save
     * and installMissing can also fail unchecked through this call.
     */
    public static List<String> list(Path root) {
        try {
            safe(root);
            if (!Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS)) return List.of();
            try (Stream<Path> stream = Files.list(root)) {
                List<String> out = stream.filter(p -> Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS))
                    .map(p -> p.getFileName().toString()).filter(n -> n.endsWith(".json")).map(n -> n.substring(0, n.length() - 5))
                    .filter(n -> { try { GimmickStorage.id(n); return true; } catch (IllegalArgumentException bad) { return false; } })
                    .sorted().limit(257L).toList();
                if (out.size() > 256) throw new IOException("Maximum 256 tactical order files");
                return out;
            }
        } catch (IOException bad) { throw new IllegalStateException("Cannot list tactical orders", bad); }
    }
    private static String read(Path path) throws IOException {
        // The size is checked before opening, and the capped read below still catches a file that
        // grows after that check.
        if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) || Files.size(path) > 32768L)
            throw new IOException("Missing, unsafe or oversized tactical file");
        try (InputStream in = Files.newInputStream(path)) {
            byte[] bytes = in.readNBytes(32769);
            if (bytes.length > 32768) throw new IOException("Tactical JSON exceeds 32 KiB");
            return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString();
        }
    }
    /**
     * Walks from the normalized absolute root up to the filesystem root and refuses the path if
     * any directory on the way is a symbolic link.
     */
    private static void safe(Path root) throws IOException { for (Path p = root.toAbsolutePath().normalize(); p != null; p = p.getParent()) if (Files.isSymbolicLink(p)) throw new IOException("Symlink directory rejected"); }
    /**
     * GimmickStorage.id throws IllegalArgumentException for ids it rejects, as list's filter
     * relies on, before any file name is built.
     */
    private static Path file(Path root, String id) throws IOException { safe(root); Path path = root.toAbsolutePath().normalize().resolve(GimmickStorage.id(id) + ".json"); if (Files.isSymbolicLink(path)) throw new IOException("Symlink file rejected"); return path; }
}
