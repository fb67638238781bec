// Stand-in for the maker's EntityCloneStorage: the clone library, one binary NBT file per clone under
// config/lorvifen_warfare/clones/<kind>/<name>.nbt; template ids are "<kind>/<name>" (e.g. "npc/Guard").
package net.lorvifen.tacznpcfire;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import net.minecraft.class_2487;
import net.minecraft.class_2507;

public class EntityCloneStorage {
    private static final int MAX_NAME = 64;
    private static final String EXTENSION = ".nbt";

    private EntityCloneStorage() {
    }

    public static Path root() {
        return LorvifenWarfareConfigPaths.directory("clones");
    }

    /** Every stored clone, by kind then name (case-insensitive); unreadable files are skipped. */
    public static List<EntityCloneSummary> list() {
        List<EntityCloneSummary> result = new ArrayList<>();
        for (EntityCloneKind kind : EntityCloneKind.values()) {
            Path folder = root().resolve(folderName(kind));
            if (!Files.isDirectory(folder)) continue;
            try (Stream<Path> files = Files.list(folder)) {
                for (Path file : files.filter(path -> path.getFileName().toString().endsWith(EXTENSION)).toList()) {
                    try {
                        EntityCloneTemplate template = read(file);
                        result.add(new EntityCloneSummary(template.templateId(), template.name(),
                                template.entityNbt().method_10558("id"), template.kind()));
                    } catch (IOException | RuntimeException bad) {
                        TaczNpcFireMod.warn("Unreadable entity clone " + file.getFileName() + ": " + bad.getMessage());
                    }
                }
            } catch (IOException bad) {
                TaczNpcFireMod.warn("Entity clone library unreadable: " + bad.getMessage());
            }
        }
        result.sort(Comparator.comparing((EntityCloneSummary entry) -> entry.kind().ordinal())
                .thenComparing(entry -> entry.name().toLowerCase(Locale.ROOT)));
        return result;
    }

    public static EntityCloneTemplate load(String templateId) throws IOException {
        Path file = fileFor(templateId);
        if (!Files.isRegularFile(file)) throw new IOException("No entity clone " + templateId);
        return read(file);
    }

    /** Stores a clone under cleanName(name), replacing one of the same kind and name; returns its template. */
    public static EntityCloneTemplate save(EntityCloneKind kind, String name, class_2487 entityNbt,
                                           List<String> requiredMods) throws IOException {
        String clean = cleanName(name);
        if (clean.isEmpty()) throw new IOException("Clone name is empty");
        EntityCloneTemplate template = new EntityCloneTemplate(folderName(kind) + "/" + clean, clean, kind,
                entityNbt.method_10553(), requiredMods);
        class_2487 root = new class_2487();
        root.method_10582("kind", kind.name());
        root.method_10582("name", clean);
        root.method_10582("requiredMods", String.join(",", template.requiredMods()));
        root.method_10566("entity", template.entityNbt());
        Path file = root().resolve(folderName(kind)).resolve(clean + EXTENSION);
        Files.createDirectories(file.getParent());
        Path temp = file.resolveSibling(clean + EXTENSION + ".tmp");
        class_2507.method_30614(root, temp);
        Files.move(temp, file, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        return template;
    }

    /** A file-safe display name: letters, digits, '_', '-', ' ' and '.' kept, others become '_'. */
    public static String cleanName(String raw) {
        if (raw == null) return "";
        StringBuilder out = new StringBuilder();
        for (char c : raw.trim().toCharArray()) {
            boolean allowed = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '_' || c == '-' || c == ' ' || c == '.';
            out.append(allowed ? c : '_');
            if (out.length() >= MAX_NAME) break;
        }
        String clean = out.toString().trim();
        while (clean.startsWith(".")) clean = clean.substring(1);
        return clean;
    }

    private static EntityCloneTemplate read(Path file) throws IOException {
        class_2487 root = class_2507.method_30613(file);
        EntityCloneKind kind = EntityCloneKind.valueOf(root.method_10558("kind"));
        String name = root.method_10558("name");
        String mods = root.method_10558("requiredMods");
        List<String> requiredMods = mods.isEmpty() ? List.of() : Arrays.asList(mods.split(","));
        return new EntityCloneTemplate(folderName(kind) + "/" + name, name, kind, root.method_10562("entity"),
                requiredMods);
    }

    private static Path fileFor(String templateId) throws IOException {
        int slash = templateId == null ? -1 : templateId.indexOf('/');
        if (slash <= 0) throw new IOException("Invalid clone id " + templateId);
        String folder = templateId.substring(0, slash);
        String name = templateId.substring(slash + 1);
        if (!name.equals(cleanName(name)) || name.isEmpty()) throw new IOException("Invalid clone id " + templateId);
        for (EntityCloneKind kind : EntityCloneKind.values()) {
            if (folderName(kind).equals(folder)) return root().resolve(folder).resolve(name + EXTENSION);
        }
        throw new IOException("Invalid clone id " + templateId);
    }

    private static String folderName(EntityCloneKind kind) {
        return kind.name().toLowerCase(Locale.ROOT);
    }
}
