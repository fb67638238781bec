/*
 * Reads the addon's own class files and collects every type and member they use from the core
 * packages. It then resolves each reference against class files found through the anchor's class
 * loader. For each reference it checks that the class or member exists, that static use matches,
 * that the member is accessible, and that the class or interface kind matches. It also checks that
 * each concrete addon class implements every abstract method of the core interfaces it inherits.
 * Problems found in classes under the duty runtime prefix are kept apart: they only disable duty
 * integration and log a warning, while every other problem makes requireCompatible throw.
 */
package net.lorvifen.warfare.vehicle.compat;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ConstantDynamic;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import static org.objectweb.asm.Opcodes.ACC_ABSTRACT;
import static org.objectweb.asm.Opcodes.ACC_INTERFACE;
import static org.objectweb.asm.Opcodes.ACC_PROTECTED;
import static org.objectweb.asm.Opcodes.ACC_PUBLIC;
import static org.objectweb.asm.Opcodes.ACC_STATIC;

/** Checks that the addon's references into the installed DW API still resolve. */
public final class DwCoreCompatibility {
    private static final String ADDON = "net/lorvifen/warfare/vehicle/";
    private static final String DUTY = "net/lorvifen/warfare/vehicle/runtime/VehicleDutyRuntime";
    /**
     * Stays true until requireCompatible has run, so callers see duty as available before the
     * check.
     */
    private static volatile boolean dutyCompatible = true;

    private DwCoreCompatibility() {
    }

    public static boolean dutyCompatible() {
        return dutyCompatible;
    }

    public static void requireCompatible(Class<?> anchor, boolean client) {
        Result result = inspect(anchor, client);
        // The flag is set before the required check can throw, so it reflects the duty issues even
        // when startup fails.
        dutyCompatible = result.dutyIssues().isEmpty();
        if (!result.requiredIssues().isEmpty()) {
            throw new IllegalStateException("DWE cannot use the installed DW API: "
                    + summarize(result.requiredIssues()));
        }
        if (!dutyCompatible) {
            System.getLogger(DwCoreCompatibility.class.getName()).log(System.Logger.Level.WARNING,
                    "DWE schedule integration is unavailable: " + summarize(result.dutyIssues()));
        }
    }

    public record Result(int addonClasses, int coreReferences, List<String> requiredIssues, List<String> dutyIssues) {
    }

    /**
     * With client false, client-only classes are neither read nor checked, so references that
     * exist only on the client cannot fail a server.
     */
    public static Result inspect(Class<?> anchor, boolean client) {
        try {
            Map<String, byte[]> addon = addonClasses(anchor);
            if (addon.isEmpty()) throw new IOException("No DWE classes found in its module or code source");
            Check check = new Check(anchor.getClassLoader());
            List<Reference> required = new ArrayList<>(), duty = new ArrayList<>();
            for (var entry : addon.entrySet()) {
                String name = entry.getKey();
                if (!client && clientClass(name)) continue;
                List<Reference> references = name.startsWith(DUTY) ? duty : required;
                var reader = new ClassReader(entry.getValue());
                // Addon class info is cached from its own bytes, so later lookups of addon types
                // never go through the class loader.
                check.classes.put(name, readInfo(reader));
                collect(reader, references);
            }
            var requiredIssues = check.references(required);
            var dutyIssues = check.references(duty);
            // The entries are snapshotted because interfaces() loads and caches ancestor classes
            // into this same HashMap while the loop runs.
            for (var entry : check.classes.entrySet().stream().toList()) {
                String name = entry.getKey();
                // Only concrete addon classes are checked, since interfaces and abstract classes
                // may leave methods unimplemented.
                if (!name.startsWith(ADDON) || (entry.getValue().access & (ACC_INTERFACE | ACC_ABSTRACT)) != 0) continue;
                check.interfaces(name, name, new HashSet<>(),
                        name.startsWith(DUTY) ? dutyIssues : requiredIssues);
            }
            // coreReferences counts the raw references before deduplication.
            return new Result(addon.size(), required.size() + duty.size(), List.copyOf(requiredIssues),
                    List.copyOf(dutyIssues));
        } catch (IOException | RuntimeException failure) {
            throw new IllegalStateException("DWE could not inspect its installed DW API contract", failure);
        }
    }

    /**
     * These are prefix tests, so nested classes such as ExpandedFabricClient$1 also count as
     * client classes.
     */
    private static boolean clientClass(String name) {
        return name.startsWith(ADDON + "client/")
                || name.startsWith(ADDON + "fabric/ExpandedFabricClient")
                || name.startsWith(ADDON + "fabric/ExpandedModMenu");
    }
    /**
     * A null name is never core; this covers the missing superclass of java/lang/Object and
     * catch-all handlers.
     */
    private static boolean core(String name) {
        return name != null && (name.startsWith("net/lorvifen/warfare/api/")
                || name.startsWith("net/lorvifen/tacznpcfire/")
                || name.startsWith("net/lorvifen/warfare/fabric/"));
    }
    /**
     * Lists at most 12 issues; with 15 issues, the first 12 are joined by "; " and "; and 3 more"
     * is appended.
     */
    private static String summarize(List<String> issues) {
        return String.join("; ", issues.subList(0, Math.min(12, issues.size())))
                + (issues.size() > 12 ? "; and " + (issues.size() - 12) + " more" : "");
    }

    /**
     * Returns class bytes keyed by internal name, in sorted order. The named module is read first,
     * and the code source is used only if that finds nothing.
     */
    private static Map<String, byte[]> addonClasses(Class<?> anchor) throws IOException {
        var result = new LinkedHashMap<String, byte[]>();
        Module module = anchor.getModule();
        if (module.isNamed() && module.getLayer() != null) {
            var reference = module.getLayer().configuration().findModule(module.getName()).orElseThrow().reference();
            try (var reader = reference.open(); var names = reader.list()) {
                for (var name : names == null ? List.<String>of() : names
                        .filter(DwCoreCompatibility::addonClassResource).sorted().toList()) {
                    try (InputStream input = reader.open(name).orElseThrow()) {
                        // Removing the 6 characters of ".class" turns
                        // "net/lorvifen/warfare/vehicle/X.class" into the internal name
                        // "net/lorvifen/warfare/vehicle/X".
                        result.put(name.substring(0, name.length() - 6), input.readAllBytes());
                    }
                }
            }
        }
        // Falls back to the code source when the module is unnamed, has no layer, or contains no
        // addon class resources.
        if (!result.isEmpty()) return result;
        Path source;
        try {
            source = Path.of(anchor.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (Exception failure) {
            throw new IOException("Cannot locate the DWE code source", failure);
        }
        if (Files.isDirectory(source)) {
            Path packageRoot = source.resolve(ADDON);
            if (Files.exists(packageRoot)) {
                try (var paths = Files.walk(packageRoot)) {
                    for (var path : paths.filter(Files::isRegularFile).sorted().toList()) {
                        // Backslashes become slashes so that Windows paths match the
                        // slash-separated ADDON prefix.
                        String name = source.relativize(path).toString().replace('\\', '/');
                        if (addonClassResource(name)) {
                            result.put(name.substring(0, name.length() - 6), Files.readAllBytes(path));
                        }
                    }
                }
            }
        } else try (var archive = new JarFile(source.toFile())) {
            for (var entry : archive.stream().filter(entry -> addonClassResource(entry.getName()))
                    .sorted(Comparator.comparing(JarEntry::getName)).toList()) {
                try (InputStream input = archive.getInputStream(entry)) {
                    String name = entry.getName();
                    result.put(name.substring(0, name.length() - 6), input.readAllBytes());
                }
            }
        }
        return result;
    }

    private static boolean addonClassResource(String name) {
        return name.startsWith(ADDON) && name.endsWith(".class");
    }

    private record Member(int access) {}
    /**
     * Members are keyed by name plus descriptor, for example "run()V", so overloads stay distinct.
     */
    private record Info(int access, String parent, List<String> interfaces, Map<String, Member> methods,
                         Map<String, Member> fields) {}
    /**
     * kind is 'C' for a class use, 'F' for a field and 'M' for a method; caller is the addon class
     * that holds the reference.
     */
    private record Reference(char kind, String owner, String name, String descriptor, int opcode,
                              boolean interfaceOwner, String caller) {}
    /**
     * member is null when the search finds nothing. unknownAncestor is set when the search reached
     * a class outside the core and addon packages that could not be loaded, which leaves the
     * result undecidable.
     */
    private record Found(Member member, String owner, boolean unknownAncestor) {}

    private static Info readInfo(ClassReader reader) {
        Map<String, Member> methods = new HashMap<>(), fields = new HashMap<>();
        reader.accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor, String signature,
                                             String[] exceptions) {
                methods.put(name + descriptor, new Member(access));
                return null;
            }

            @Override
            public FieldVisitor visitField(int access, String name, String descriptor, String signature,
                                           Object value) {
                fields.put(name + descriptor, new Member(access));
                return null;
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        return new Info(reader.getAccess(), reader.getSuperName(), List.of(reader.getInterfaces()), methods, fields);
    }

    /**
     * Class headers, field types, method signatures and throws clauses, and every instruction
     * operand are all fed through owner and type. Any core class yields a 'C' reference; field and
     * method instructions on core owners also yield an 'F' or 'M' reference.
     */
    private static void collect(ClassReader reader, List<Reference> references) {
        String caller = reader.getClassName();
        class References extends MethodVisitor {
            References() { super(Opcodes.ASM9); }

            void type(Type type) {
                // Arrays recurse to their element type and method types to each argument and the
                // return type; primitive types add nothing.
                if (type.getSort() == Type.ARRAY) type(type.getElementType());
                else if (type.getSort() == Type.OBJECT) owner(type.getInternalName());
                else if (type.getSort() == Type.METHOD) {
                    for (Type argument : type.getArgumentTypes()) type(argument);
                    type(type.getReturnType());
                }
            }

            void owner(String owner) {
                // An owner starting with "[" is an array descriptor, for example a checkcast to an
                // array type, so its element type is what gets checked.
                if (owner != null && owner.startsWith("[")) { type(Type.getType(owner)); return; }
                if (core(owner)) references.add(new Reference('C', owner, "", "", 0, false, caller));
            }

            void member(char kind, String owner, String name, String descriptor, int opcode,
                        boolean interfaceOwner) {
                // The owner and every type in the descriptor are recorded as class references,
                // even when the member itself is not checked.
                owner(owner);
                type(Type.getType(descriptor));
                if (core(owner)) {
                    references.add(new Reference(kind, owner, name, descriptor, opcode,
                            interfaceOwner, caller));
                }
            }

            void constant(Object value) {
                if (value instanceof Type type) type(type);
                else if (value instanceof Handle handle) {
                    int tag = handle.getTag();
                    // In ASM the field handle tags come first, up to H_PUTSTATIC. Only whether the
                    // opcode is static matters later, so put handles map to the matching get
                    // opcode.
                    boolean field = tag <= Opcodes.H_PUTSTATIC;
                    int opcode = field ? tag == Opcodes.H_GETSTATIC || tag == Opcodes.H_PUTSTATIC
                            ? Opcodes.GETSTATIC : Opcodes.GETFIELD
                            : tag == Opcodes.H_INVOKESTATIC ? Opcodes.INVOKESTATIC
                            : tag == Opcodes.H_INVOKEINTERFACE ? Opcodes.INVOKEINTERFACE
                            : Opcodes.INVOKEVIRTUAL;
                    member(field ? 'F' : 'M', handle.getOwner(), handle.getName(), handle.getDesc(),
                            opcode, handle.isInterface());
                } else if (value instanceof ConstantDynamic dynamic) {
                    // Condy constants are walked recursively through their type, bootstrap handle
                    // and bootstrap arguments.
                    type(Type.getType(dynamic.getDescriptor()));
                    constant(dynamic.getBootstrapMethod());
                    for (int i = 0; i < dynamic.getBootstrapMethodArgumentCount(); i++) {
                        constant(dynamic.getBootstrapMethodArgument(i));
                    }
                }
            }

            @Override public void visitTypeInsn(int opcode, String name) { owner(name); }
            @Override public void visitFieldInsn(int opcode, String owner, String name, String descriptor) {
                member('F', owner, name, descriptor, opcode, false);
            }
            @Override public void visitMethodInsn(int opcode, String owner, String name, String descriptor,
                                                   boolean isInterface) {
                member('M', owner, name, descriptor, opcode, isInterface);
            }
            @Override public void visitLdcInsn(Object value) { constant(value); }
            @Override public void visitInvokeDynamicInsn(String name, String descriptor, Handle bootstrap,
                                                          Object... arguments) {
                // Covers the call-site type, the bootstrap method and its arguments, so a lambda's
                // implementation handle into the core is checked too.
                type(Type.getMethodType(descriptor)); constant(bootstrap);
                for (Object argument : arguments) constant(argument);
            }
            @Override public void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
                // type is null for a catch-all handler, which owner ignores.
                owner(type);
            }
            @Override public void visitMultiANewArrayInsn(String descriptor, int dimensions) {
                type(Type.getType(descriptor));
            }
        }
        var collector = new References();
        reader.accept(new ClassVisitor(Opcodes.ASM9) {
            @Override public void visit(int version, int access, String name, String signature,
                                         String parent, String[] interfaces) {
                collector.owner(parent);
                for (String type : interfaces) collector.owner(type);
            }
            @Override public FieldVisitor visitField(int access, String name, String descriptor,
                                                      String signature, Object value) {
                collector.type(Type.getType(descriptor));
                return null;
            }
            @Override public MethodVisitor visitMethod(int access, String name, String descriptor,
                                                        String signature, String[] exceptions) {
                collector.type(Type.getMethodType(descriptor));
                if (exceptions != null) for (String type : exceptions) collector.owner(type);
                // The same collector serves every method, since its only state is the shared
                // references list.
                return collector;
            }
        }, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
    }

    /**
     * Resolves classes lazily through the loader and caches both hits in classes and misses in
     * absent, so each name is read at most once.
     */
    private static final class Check {
        private final ClassLoader loader;
        private final Map<String, Info> classes = new HashMap<>();
        private final Set<String> absent = new HashSet<>();

        Check(ClassLoader loader) { this.loader = loader; }

        private Info info(String name) throws IOException {
            if (name == null || absent.contains(name)) return null;
            Info cached = classes.get(name);
            if (cached != null) return cached;
            try (InputStream input = loader.getResourceAsStream(name + ".class")) {
                if (input == null) { absent.add(name); return null; }
                Info result = readInfo(new ClassReader(input));
                classes.put(name, result);
                return result;
            }
        }

        /**
         * Checks each distinct reference once per caller. The LinkedHashSet merges identical
         * messages and keeps them in the order found.
         */
        LinkedHashSet<String> references(List<Reference> references) throws IOException {
            var issues = new LinkedHashSet<String>();
            var checked = new HashSet<String>();
            for (Reference ref : references) {
                String symbol = ref.owner + "." + ref.name + ref.descriptor;
                // The dedup key includes the caller, so the same missing symbol is reported
                // separately for each addon class that uses it.
                if (!checked.add(ref.kind + symbol + ref.opcode + ref.interfaceOwner + ref.caller)) continue;
                Info owner = info(ref.owner);
                String problem = null;
                if (owner == null) problem = "missing class " + ref.owner;
                else if (ref.kind != 'C') {
                    Found found = find(ref.owner, ref.name + ref.descriptor, ref.kind == 'F',
                            ref.name.equals("<init>"), new HashSet<>());
                    // When the member's absence depends on a class that could not be loaded,
                    // nothing is reported.
                    if (found.member == null) problem = found.unknownAncestor ? null :
                            "missing " + (ref.kind == 'F' ? "field " : "method ") + symbol;
                    else {
                        boolean expectsStatic = ref.opcode == Opcodes.INVOKESTATIC
                                || ref.opcode == Opcodes.GETSTATIC || ref.opcode == Opcodes.PUTSTATIC;
                        if (expectsStatic != ((found.member.access & ACC_STATIC) != 0)) {
                            problem = "static/instance mismatch " + symbol;
                        } else if ((found.member.access & ACC_PUBLIC) == 0 && ((found.member.access & ACC_PROTECTED) == 0
                                || !subclass(ref.caller, found.owner, new HashSet<>()))) {
                            problem = "inaccessible member " + symbol;
                        } else if (ref.kind == 'M' && ref.interfaceOwner != ((owner.access & ACC_INTERFACE) != 0)) {
                            problem = "class/interface mismatch " + ref.owner;
                        }
                    }
                }
                if (problem != null) issues.add(problem + " (used by " + ref.caller + ")");
            }
            return issues;
        }

        private Found find(String owner, String key, boolean field, boolean constructor,
                           Set<String> visited) throws IOException {
            // The visited set is shared across branches, so an interface reached through two paths
            // is searched only once.
            if (owner == null || !visited.add(owner)) return new Found(null, owner, false);
            Info type = info(owner);
            if (type == null) return new Found(null, owner,
                    !core(owner) && !owner.startsWith(ADDON));
            Member member = (field ? type.fields : type.methods).get(key);
            if (member != null || constructor) return new Found(member, owner, false);
            boolean unknown = false;
            List<String> parents = new ArrayList<>();
            if (type.parent != null) parents.add(type.parent);
            // The superclass chain is searched before interfaces, depth first, and the first match
            // wins, except that an abstract interface method gives way to a later non-abstract one.
            parents.addAll(type.interfaces);
            Found fallback = null;
            for (String parent : parents) {
                Found found = find(parent, key, field, false, visited);
                if (found.member != null && ((found.member.access & ACC_ABSTRACT) == 0
                        || (info(found.owner).access & ACC_INTERFACE) == 0)) return found;
                // The first abstract interface match is kept in case no concrete declaration turns
                // up later.
                if (found.member != null && fallback == null) fallback = found;
                unknown |= found.unknownAncestor;
            }
            return fallback != null ? fallback : new Found(null, owner, unknown);
        }

        /**
         * Returns true when parent is child itself or any class or interface reachable above it;
         * classes that cannot be loaded end that path with false.
         */
        private boolean subclass(String child, String parent, Set<String> visited) throws IOException {
            if (child == null || !visited.add(child)) return false;
            if (child.equals(parent)) return true;
            Info type = info(child);
            if (type == null) return false;
            if (subclass(type.parent, parent, visited)) return true;
            for (String face : type.interfaces) if (subclass(face, parent, visited)) return true;
            return false;
        }

        /**
         * Walks every ancestor of implementation once. For each core interface, each abstract
         * method must resolve from implementation to a non-abstract member, so a default method or
         * an inherited concrete method satisfies it.
         */
        private void interfaces(String implementation, String owner, Set<String> visited,
                                Set<String> issues) throws IOException {
            if (owner == null || !visited.add(owner)) return;
            Info type = info(owner);
            if (type == null) return;
            if (core(owner) && (type.access & ACC_INTERFACE) != 0) {
                for (var method : type.methods.entrySet()) {
                    // Default, static and other non-abstract interface methods need no
                    // implementation.
                    if ((method.getValue().access & ACC_ABSTRACT) == 0) continue;
                    Found found = find(implementation, method.getKey(), false, false, new HashSet<>());
                    // An abstract result means only another interface or abstract class declares
                    // the method, so the concrete class still lacks a body.
                    if (found.member == null || (found.member.access & ACC_ABSTRACT) != 0) {
                        issues.add("unimplemented DW interface method " + owner + "."
                                + method.getKey() + " (implemented by " + implementation + ")");
                    }
                }
            }
            // Superinterfaces are walked before the superclass, so interfaces inherited through an
            // abstract parent are also covered.
            for (String face : type.interfaces) interfaces(implementation, face, visited, issues);
            interfaces(implementation, type.parent, visited, issues);
        }
    }
}
