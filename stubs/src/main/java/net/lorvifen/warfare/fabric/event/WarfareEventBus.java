// Stand-in for the maker's WarfareEventBus: typed listeners, priorities, cancelling, @SubscribeEvent classes.
package net.lorvifen.warfare.fabric.event;

import java.io.InputStream;
import java.io.Serializable;
import java.lang.invoke.SerializedLambda;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * A synchronous event bus. Each listener receives only events assignable to its event type. The type is
 * given explicitly, or read from the listener lambda's serialized form: the instantiated parameter type,
 * or, for a raw lambda, the first cast the lambda body applies to its parameter.
 */
public class WarfareEventBus {
    @FunctionalInterface
    public interface Listener<T> extends Serializable {
        void onEvent(T event);
    }

    private record Entry(Class<?> type, EventPriority priority, boolean receiveCanceled, long order,
                         Listener<Object> listener) {
    }

    private final List<Entry> entries = new CopyOnWriteArrayList<>();
    private long nextOrder;

    public WarfareEventBus() {
    }

    public <T> void addListener(Listener<T> listener) {
        addListener(EventPriority.NORMAL, false, null, listener);
    }

    public <T> void addListener(EventPriority priority, Listener<T> listener) {
        addListener(priority, false, null, listener);
    }

    public <T> void addListener(EventPriority priority, boolean receiveCanceled, Listener<T> listener) {
        addListener(priority, receiveCanceled, null, listener);
    }

    @SuppressWarnings("unchecked")
    public <T> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> type, Listener<T> listener) {
        if (listener == null) throw new NullPointerException("listener");
        Class<?> eventType = type != null ? type : resolveEventType(listener);
        add(eventType, priority == null ? EventPriority.NORMAL : priority, receiveCanceled, (Listener<Object>) listener);
    }

    /** Registers every static method of the holder annotated with @SubscribeEvent (one parameter: the event). */
    public void register(Class<?> holder) {
        for (Method method : holder.getDeclaredMethods()) {
            SubscribeEvent annotation = method.getAnnotation(SubscribeEvent.class);
            if (annotation == null) continue;
            if (!Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 1) {
                throw new IllegalArgumentException("@SubscribeEvent method must be static with one parameter: " + method);
            }
            method.setAccessible(true);
            Class<?> eventType = method.getParameterTypes()[0];
            add(eventType, annotation.priority(), annotation.receiveCanceled(), event -> invoke(method, event));
        }
    }

    /** Delivers the event to every matching listener, HIGHEST priority first; returns the event. */
    public <E extends Event> E post(E event) {
        for (Entry entry : entries) {
            if (!entry.type().isInstance(event)) continue;
            if (event.isCanceled() && !entry.receiveCanceled()) continue;
            entry.listener().onEvent(event);
        }
        event.afterPost();
        return event;
    }

    private synchronized void add(Class<?> type, EventPriority priority, boolean receiveCanceled, Listener<Object> listener) {
        Entry entry = new Entry(type, priority, receiveCanceled, nextOrder++, listener);
        List<Entry> sorted = new ArrayList<>(entries);
        int index = sorted.size();
        for (int i = 0; i < sorted.size(); i++) {
            if (sorted.get(i).priority().ordinal() > priority.ordinal()) {
                index = i;
                break;
            }
        }
        sorted.add(index, entry);
        entries.clear();
        entries.addAll(sorted);
    }

    private static void invoke(Method method, Object event) {
        try {
            method.invoke(null, event);
        } catch (InvocationTargetException thrown) {
            Throwable cause = thrown.getCause();
            if (cause instanceof RuntimeException runtime) throw runtime;
            if (cause instanceof Error error) throw error;
            throw new IllegalStateException(cause);
        } catch (IllegalAccessException bad) {
            throw new IllegalStateException(bad);
        }
    }

    /** Finds the event class a listener lambda or method reference takes. */
    static Class<?> resolveEventType(Object listener) {
        SerializedLambda lambda = serialized(listener);
        if (lambda == null) return Object.class;
        ClassLoader loader = listener.getClass().getClassLoader();
        String instantiated = lambda.getInstantiatedMethodType();
        Type[] args = Type.getArgumentTypes(instantiated);
        if (args.length == 1 && args[0].getSort() == Type.OBJECT && !args[0].getClassName().equals("java.lang.Object")) {
            return load(args[0].getClassName(), loader);
        }
        Type[] implArgs = Type.getArgumentTypes(lambda.getImplMethodSignature());
        if (implArgs.length > 0) {
            Type last = implArgs[implArgs.length - 1];
            if (last.getSort() == Type.OBJECT && !last.getClassName().equals("java.lang.Object")) {
                return load(last.getClassName(), loader);
            }
        }
        String cast = firstCast(lambda, loader);
        return cast == null ? Object.class : load(cast.replace('/', '.'), loader);
    }

    private static SerializedLambda serialized(Object listener) {
        for (Class<?> type = listener.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Method writeReplace = type.getDeclaredMethod("writeReplace");
                writeReplace.setAccessible(true);
                Object replaced = writeReplace.invoke(listener);
                return replaced instanceof SerializedLambda lambda ? lambda : null;
            } catch (NoSuchMethodException next) {
                // Look in the superclass.
            } catch (ReflectiveOperationException | RuntimeException bad) {
                return null;
            }
        }
        return null;
    }

    /** The first CHECKCAST applied to the lambda's last parameter inside its synthetic body. */
    private static String firstCast(SerializedLambda lambda, ClassLoader loader) {
        ClassLoader source = loader != null ? loader : ClassLoader.getSystemClassLoader();
        try (InputStream in = source.getResourceAsStream(lambda.getImplClass() + ".class")) {
            if (in == null) return null;
            ClassNode node = new ClassNode();
            new ClassReader(in).accept(node, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
            for (MethodNode method : node.methods) {
                if (!method.name.equals(lambda.getImplMethodName()) || !method.desc.equals(lambda.getImplMethodSignature())) {
                    continue;
                }
                boolean isStatic = (method.access & Opcodes.ACC_STATIC) != 0;
                int slot = isStatic ? 0 : 1;
                Type[] params = Type.getArgumentTypes(method.desc);
                for (int i = 0; i < params.length - 1; i++) slot += params[i].getSize();
                String anyCast = null;
                for (AbstractInsnNode insn = method.instructions.getFirst(); insn != null; insn = insn.getNext()) {
                    if (insn.getOpcode() != Opcodes.CHECKCAST) continue;
                    String type = ((TypeInsnNode) insn).desc;
                    AbstractInsnNode previous = insn.getPrevious();
                    while (previous != null && previous.getOpcode() < 0) previous = previous.getPrevious();
                    if (previous instanceof VarInsnNode load && load.getOpcode() == Opcodes.ALOAD && load.var == slot) {
                        return type;
                    }
                    if (anyCast == null) anyCast = type;
                }
                return anyCast;
            }
        } catch (java.io.IOException | RuntimeException ignored) {
            return null;
        }
        return null;
    }

    private static Class<?> load(String name, ClassLoader loader) {
        try {
            return Class.forName(name, false, loader);
        } catch (ClassNotFoundException | LinkageError missing) {
            return Object.class;
        }
    }
}
