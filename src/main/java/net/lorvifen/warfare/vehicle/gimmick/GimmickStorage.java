/*
 * Stores gimmick documents as <id>.json files under a config directory, with names restricted by
 * id() and paths screened for symlinks by file(). load reads at most 2 MiB, decodes it as strict
 * UTF-8, and returns the text with its SHA-256 revision and the codec's decoded document. save
 * uses optimistic concurrency: the caller passes the revision it last loaded, or "" when it
 * expects no file, and the write happens only if the current file's revision matches.
 * installMissing and list reuse the same path and id rules.
 */
package net.lorvifen.warfare.vehicle.gimmick;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.stream.Stream;

import net.lorvifen.tacznpcfire.LorvifenWarfareConfigPaths;
import net.lorvifen.warfare.api.storage.DwAddonStorage;

/** Strict UTF-8 JSON file storage with optimistic revisions. */
public final class GimmickStorage {
    private GimmickStorage() {}

    public static Path directory() {
        return LorvifenWarfareConfigPaths.directory("vehicle_ai/gimmicks");
    }

    /**
     * The first character must be a lowercase letter or digit, followed by up to 63 of [a-z0-9_-],
     * giving 1..64 characters; a dot fails, so "x.json" is refused. Windows reserved device names
     * such as "con" or "com1" are rejected in any letter case.
     */
    public static String id(String name) {
        if (name == null || !name.matches("[a-z0-9][a-z0-9_-]{0,63}")
                || name.matches("(?i)(con|prn|aux|nul|com[1-9]|lpt[1-9])"))
            throw new IllegalArgumentException("Use 1..64 lowercase letters, digits, _ or -; no .json extension");
        return name;
    }

    public record Loaded(String id, String revision, String json, GimmickDocument document) {}

    public static Loaded load(String name) throws IOException {
        return load(directory(), name);
    }

    public static Loaded load(Path root, String name) throws IOException {
        Path path = file(root, name);
        if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) throw new IOException("File not found");
        byte[] bytes;
        // 2097152 is 2 MiB. Reading one extra byte lets an oversized file be detected without
        // reading the rest of it.
        try (InputStream in = Files.newInputStream(path)) { bytes = in.readNBytes(2097153); }
        if (bytes.length > 2097152) throw new IOException("JSON exceeds 2 MiB");
        // With REPORT, malformed bytes raise a CharacterCodingException, which is an IOException,
        // instead of being replaced silently.
        String json = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes)).toString();
        // The returned revision is the value a later save must pass back as expected.
        return new Loaded(name, revision(json), json, GimmickCodec.decode(json));
    }

    public static synchronized Loaded save(String name, String expected, String json) throws IOException {
        return save(directory(), name, expected, json);
    }

    /**
     * The document is decoded before the file is checked, so JSON the codec refuses never reaches
     * the write. synchronized covers only this JVM: the check-then-write pair cannot interleave
     * with another save or installMissing here.
     */
    public static synchronized Loaded save(Path root, String name, String expected, String json) throws IOException {
        GimmickDocument doc = GimmickCodec.decode(json);
        Path path = file(root, name);
        // An absent file counts as revision "", so expected "" means create-only. Any existing
        // file yields 64 hex characters, which never equal "".
        String actual = Files.exists(path, LinkOption.NOFOLLOW_LINKS) ? revision(readRaw(path)) : "";
        // Example: load returns revision R, then another save rewrites the file to R2. A save
        // still passing R now fails here.
        if (!actual.equals(expected))
            throw new IOException("File changed or already exists; load it before saving");
        DwAddonStorage.writeUtf8Atomically(path, json);
        return new Loaded(name, revision(json), json, doc);
    }

    /** Never overwrites an existing file; writes only when the file is absent. */
    public static synchronized boolean installMissing(Path root, String name, String json)
            throws IOException {
        Path path = file(root, name);
        // Any existing entry returns false, including a directory, because Files.exists does not
        // check the entry's type.
        if (Files.exists(path, LinkOption.NOFOLLOW_LINKS)) return false;
        save(root, name, "", json);
        return true;
    }

    public static List<String> list() { return list(directory()); }

    /** Lists valid document ids; fails when more than MAX_STEPS documents are present. */
    public static List<String> list(Path root) {
        // A missing root, or a root that is a symlink, gives an empty list rather than an error.
        if (!Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS)) return List.of();
        try (Stream<Path> files = Files.list(root)) {
            // Names that fail id() are skipped and do not count toward the limit. limit runs
            // before sorting, so at most MAX_STEPS + 1 names are gathered, which is enough to
            // detect the overflow.
            List<String> result = files.filter(p -> Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS))
                    .map(p -> p.getFileName().toString()).filter(n -> n.endsWith(".json"))
                    .map(n -> n.substring(0, n.length() - ".json".length()))
                    .filter(n -> { try { id(n); return true; } catch (IllegalArgumentException bad) { return false; } })
                    .limit(GimmickDocument.MAX_STEPS + 1L).sorted().toList();
            if (result.size() > GimmickDocument.MAX_STEPS)
                throw new IllegalStateException("File catalog exceeds " + GimmickDocument.MAX_STEPS + " documents");
            return result;
        } catch (IOException bad) { throw new IllegalStateException("Cannot list gimmick files", bad); }
    }

    private static String readRaw(Path path) throws IOException {
        // The size check rejects large files up front. The read cap below still catches a file
        // that grows after this check.
        if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) || Files.size(path) > 2097152L)
            throw new IOException("Existing file is unsafe/oversized; it was preserved");
        try (InputStream in = Files.newInputStream(path)) {
            byte[] bytes = in.readNBytes(2097153);
            if (bytes.length > 2097152) throw new IOException("Existing file exceeds limit");
            return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .decode(ByteBuffer.wrap(bytes)).toString();
        }
    }

    private static Path file(Path root, String name) throws IOException {
        Path base = root.toAbsolutePath().normalize();
        // Every ancestor from the normalized base up to the filesystem root is tested, so a
        // symlink anywhere on the path is refused.
        for (Path p = base; p != null; p = p.getParent()) if (Files.isSymbolicLink(p))
            throw new IOException("Symlink directory rejected");
        // Routing the name through id() here means every load, save and install validates it.
        Path path = base.resolve(id(name) + ".json");
        if (Files.isSymbolicLink(path)) throw new IOException("Symlink file rejected");
        return path;
    }

    public static String revision(String json) {
        // HexFormat.of() gives lowercase hex, so revisions are 64-character lowercase strings.
        // SHA-256 is required on every Java platform, so the catch only wraps.
        try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                .digest(json.getBytes(StandardCharsets.UTF_8))); }
        catch (Exception impossible) { throw new IllegalStateException(impossible); }
    }
}
