// Stand-in for the maker's WarfareMappings: Mojang/SRG names of the Minecraft members the mod names, mapped to
// the intermediary names of the stand-ins. Loads no Minecraft class (used from a mixin config plugin).
package net.lorvifen.warfare.fabric.platform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class WarfareMappings {
    /** Mojang or SRG member name -> intermediary candidates (tried in order). */
    private static final Map<String, List<String>> MEMBERS = new HashMap<>();
    /** intermediary member name -> Mojang name. */
    private static final Map<String, String> NAMED = new HashMap<>();
    /** Mojang internal class name -> intermediary internal class name. */
    private static final Map<String, String> CLASSES = new HashMap<>();

    static {
        // EditBox (class_342)
        member("method_1880", "setMaxLength", "m_94199_");
        member("method_1858", "setBordered", "m_94182_");
        member("method_1868", "setTextColor", "m_94202_");
        member("method_1860", "setTextColorUneditable", "m_94205_");
        member("method_1852", "setValue", "m_94144_");
        member("method_1882", "getValue", "m_94155_");
        member("method_1888", "setEditable", "m_94186_");
        member("method_1890", "setFilter", "m_94153_");
        member("method_1863", "setResponder", "m_94151_");
        member("method_25365", "setFocused", "m_93692_");
        // ServerLevel / Level / BlockGetter
        member("method_8587", "noCollision", "m_45756_");
        member("method_30347", "getBlockFloorHeight", null);
        // WorldBorder
        member("method_11966", "isWithinBounds", "m_61935_");
        member("method_11952", "isWithinBounds", null);
        // AABB
        member("method_994", "intersects", null);
        // BlockPos / Vec3i
        member("method_10093", "relative", "m_121945_");
        member("method_10263", "getX", "m_123341_");
        member("method_10264", "getY", "m_123342_");
        member("method_10260", "getZ", "m_123343_");
        // Vec3 (Position)
        member("method_10216", "x", "m_7096_");
        member("method_10214", "y", "m_7098_");
        member("method_10215", "z", "m_7094_");
        // Vec3Argument, TicketType, ChunkPos, HitResult, WorldCoordinates
        member("method_9737", "vec3", null);
        member("method_9736", "getVec3", null);
        member("method_14291", "create", null);
        member("method_8324", "toLong", null);
        member("method_17783", "getType", null);
        member("method_9705", "isXRelative", null);
        member("method_9706", "isYRelative", null);
        member("method_9707", "isZRelative", null);
        // DamageSource, EntityHitResult
        member("method_5525", "getMsgId", "m_19385_");
        member("method_17782", "getEntity", null);
        // Entity
        member("method_49476", "maxUpStep", null);
        member("method_5670", "baseTick", null);
        member("method_5643", "hurt", null);
        member("method_31483", "getFirstPassenger", null);
        member("method_5685", "getPassengers", null);
        // fields: CommandSourceStack.source, Vec2.y
        member("field_9819", "source", null);
        member("field_1342", "y", null);

        type("net/minecraft/world/entity/Entity", "net/minecraft/class_1297");
        type("net/minecraft/world/entity/LivingEntity", "net/minecraft/class_1309");
        type("net/minecraft/world/entity/Mob", "net/minecraft/class_1308");
        type("net/minecraft/world/entity/player/Player", "net/minecraft/class_1657");
        type("net/minecraft/server/level/ServerPlayer", "net/minecraft/class_3222");
        type("net/minecraft/world/item/ItemStack", "net/minecraft/class_1799");
        type("net/minecraft/world/phys/Vec3", "net/minecraft/class_243");
        type("net/minecraft/world/phys/Vec2", "net/minecraft/class_241");
        type("net/minecraft/world/phys/AABB", "net/minecraft/class_238");
        type("net/minecraft/world/damagesource/DamageSource", "net/minecraft/class_1282");
        type("net/minecraft/world/level/Level", "net/minecraft/class_1937");
        type("net/minecraft/server/level/ServerLevel", "net/minecraft/class_3218");
        type("net/minecraft/core/BlockPos", "net/minecraft/class_2338");
        type("net/minecraft/nbt/CompoundTag", "net/minecraft/class_2487");
        type("com/mojang/blaze3d/platform/Lighting", "net/minecraft/class_308");
    }

    private WarfareMappings() {
    }

    private static void member(String runtime, String named, String srg) {
        MEMBERS.computeIfAbsent(named, key -> new ArrayList<>()).add(runtime);
        if (srg != null) MEMBERS.computeIfAbsent(srg, key -> new ArrayList<>()).add(runtime);
        NAMED.putIfAbsent(runtime, named);
    }

    private static void type(String named, String runtime) {
        CLASSES.put(named, runtime);
    }

    /** True when runtimeName is namedName itself or one of its intermediary equivalents. */
    public static boolean methodMatches(String namedName, String runtimeName) {
        if (namedName == null || runtimeName == null) return false;
        return namedName.equals(runtimeName) || MEMBERS.getOrDefault(namedName, List.of()).contains(runtimeName);
    }

    /** Rewrites Mojang class names inside a JVM descriptor to runtime names. */
    public static String descriptor(String namedDescriptor) {
        Matcher matcher = Pattern.compile("L([^;]+);").matcher(namedDescriptor);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            matcher.appendReplacement(out, Matcher.quoteReplacement("L" + className(matcher.group(1)) + ";"));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    /** Internal class name: Mojang -> intermediary; anything else unchanged. */
    public static String className(String internalName) {
        return CLASSES.getOrDefault(internalName, internalName);
    }

    /** Intermediary candidates for a Mojang/SRG member name (empty when unknown). */
    public static List<String> runtimeNames(String namedName) {
        return MEMBERS.getOrDefault(namedName, List.of());
    }

    /** The Mojang name of an intermediary member name, or the name itself. */
    public static String namedName(String runtimeName) {
        return NAMED.getOrDefault(runtimeName, runtimeName);
    }
}
