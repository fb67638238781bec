// Stand-in for Minecraft's Entity (Yarn net.minecraft.entity.Entity): id/UUID/type, position, velocity,
// rotation, bounding box, riding, removal, command tags and NBT save/load.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.lorvifen.warfare.fabric.event.EntityMountEvent;
import net.lorvifen.warfare.fabric.platform.WarfarePlatform;
import net.minecraft.server.MinecraftServer;

public abstract class class_1297 implements class_2165 {
    private static final AtomicInteger CURRENT_ID = new AtomicInteger();

    private final class_1299<?> type;
    private class_1937 world;
    private int id = CURRENT_ID.incrementAndGet();
    protected UUID field_6021 = UUID.randomUUID();
    private class_243 pos = class_243.field_1353;
    public double field_6014;
    public double field_6036;
    public double field_5969;
    public float field_5982;
    public float field_6004;
    private float yaw;
    private float pitch;
    private class_243 velocity = class_243.field_1353;
    private class_238 boundingBox;
    private boolean onGround;
    private boolean noGravity;
    private boolean invisible;
    private boolean invulnerable;
    public boolean field_5960;
    public int field_6012;
    private class_1297 vehicle;
    private List<class_1297> passengers = List.of();
    private final Set<String> commandTags = new LinkedHashSet<>();
    private class_4050 pose = class_4050.field_18076;
    private class_5529 removalReason;
    private class_2561 customName;
    private boolean customNameVisible;

    protected class_1297(class_1299<?> type, class_1937 world) {
        this.type = type;
        this.world = world;
        this.boundingBox = method_33332();
    }

    /** Why an entity left its world. */
    public enum class_5529 {
        field_26998(true, false),
        field_26999(true, false),
        field_27000(false, true),
        field_27001(false, false),
        field_27002(false, false);

        private final boolean destroy;
        private final boolean save;

        class_5529(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }

        public boolean shouldDestroy() {
            return destroy;
        }

        public boolean shouldSave() {
            return save;
        }
    }

    // ---- identity ----

    public int method_5628() {
        return id;
    }

    public void method_5838(int id) {
        this.id = id;
    }

    /**
     * Makes an entity without using up an id (the stand-in's client copies take their server entity's id), so that
     * the server's entity ids stay as in the game.
     */
    public static <T> T keepingIds(java.util.function.Supplier<T> create) {
        int before = CURRENT_ID.get();
        T made = create.get();
        CURRENT_ID.compareAndSet(before + 1, before);
        return made;
    }

    public UUID method_5667() {
        return field_6021;
    }

    public void method_5826(UUID uuid) {
        this.field_6021 = uuid;
    }

    public String method_5845() {
        return field_6021.toString();
    }

    public class_1299<?> method_5864() {
        return type;
    }

    public class_1937 method_37908() {
        return world;
    }

    /** Moves the entity to another world object (used when it changes dimension). */
    public void setWorld(class_1937 world) {
        this.world = world;
    }

    public MinecraftServer method_5682() {
        return world == null ? null : world.method_8503();
    }

    // ---- position and rotation ----

    public class_243 method_19538() {
        return pos;
    }

    public double method_23317() {
        return pos.field_1352;
    }

    public double method_23318() {
        return pos.field_1351;
    }

    public double method_23321() {
        return pos.field_1350;
    }

    public class_2338 method_24515() {
        return class_2338.method_49638(pos);
    }

    public class_1923 method_31476() {
        return new class_1923(method_24515());
    }

    /** Entity.setPos: position only; the bounding box is not moved. */
    public final void method_23327(double x, double y, double z) {
        if (pos.field_1352 != x || pos.field_1351 != y || pos.field_1350 != z) {
            pos = new class_243(x, y, z);
        }
    }

    public void method_5814(double x, double y, double z) {
        method_23327(x, y, z);
        method_5857(method_33332());
    }

    public void method_33574(class_243 position) {
        method_5814(position.field_1352, position.field_1351, position.field_1350);
    }

    public void method_5808(double x, double y, double z, float yaw, float pitch) {
        method_23327(x, y, z);
        field_6014 = x;
        field_6036 = y;
        field_5969 = z;
        method_36456(yaw);
        method_36457(pitch);
        field_5982 = this.yaw;
        field_6004 = this.pitch;
        method_5857(method_33332());
    }

    public void method_5641(double x, double y, double z, float yaw, float pitch) {
        method_5814(x, y, z);
        method_5710(yaw, pitch);
    }

    public void method_24203(double x, double y, double z) {
        method_5808(x, y, z, yaw, pitch);
    }

    /** Entity.requestTeleport: moves the entity and carries its passengers along. */
    public void method_20620(double x, double y, double z) {
        method_24203(x, y, z);
        for (class_1297 passenger : passengers) {
            method_5865(passenger);
        }
    }

    /** Entity.resetPosition: previous position and rotation become the current ones. */
    public void method_22862() {
        field_6014 = pos.field_1352;
        field_6036 = pos.field_1351;
        field_5969 = pos.field_1350;
        field_5982 = yaw;
        field_6004 = pitch;
    }

    public float method_36454() {
        return yaw;
    }

    public float method_36455() {
        return pitch;
    }

    public void method_36456(float yaw) {
        if (Float.isFinite(yaw)) {
            this.yaw = yaw;
        }
    }

    public void method_36457(float pitch) {
        if (Float.isFinite(pitch)) {
            this.pitch = Math.max(-90.0F, Math.min(90.0F, pitch % 360.0F));
        }
    }

    protected void method_5710(float yaw, float pitch) {
        method_36456(yaw % 360.0F);
        method_36457(pitch % 360.0F);
    }

    public float method_5705(float tickDelta) {
        return tickDelta == 1.0F ? yaw : field_5982 + (yaw - field_5982) * tickDelta;
    }

    public float method_5695(float tickDelta) {
        return tickDelta == 1.0F ? pitch : field_6004 + (pitch - field_6004) * tickDelta;
    }

    public float method_5791() {
        return 0.0F;
    }

    public void method_5847(float headYaw) {
    }

    public void method_5636(float bodyYaw) {
    }

    /** Entity.getRotationClient: (pitch, yaw). */
    public class_241 method_5802() {
        return new class_241(pitch, yaw);
    }

    protected final class_243 method_5631(float pitch, float yaw) {
        float f = pitch * 0.017453292F;
        float g = -yaw * 0.017453292F;
        float h = (float) Math.cos(g);
        float i = (float) Math.sin(g);
        float j = (float) Math.cos(f);
        float k = (float) Math.sin(f);
        return new class_243(i * j, -k, h * j);
    }

    public final class_243 method_5720() {
        return method_5631(pitch, yaw);
    }

    public class_243 method_5828(float tickDelta) {
        return method_5631(method_5695(tickDelta), method_5705(tickDelta));
    }

    public float method_5751() {
        return type.method_17686() * 0.85F;
    }

    public double method_23320() {
        return pos.field_1351 + method_5751();
    }

    public final class_243 method_33571() {
        return new class_243(method_23317(), method_23320(), method_23321());
    }

    public final class_243 method_5836(float tickDelta) {
        double x = field_6014 + (pos.field_1352 - field_6014) * tickDelta;
        double y = field_6036 + (pos.field_1351 - field_6036) * tickDelta + method_5751();
        double z = field_5969 + (pos.field_1350 - field_5969) * tickDelta;
        return new class_243(x, y, z);
    }

    public class_243 method_30950(float tickDelta) {
        return new class_243(field_6014 + (pos.field_1352 - field_6014) * tickDelta,
                field_6036 + (pos.field_1351 - field_6036) * tickDelta,
                field_5969 + (pos.field_1350 - field_5969) * tickDelta);
    }

    public double method_5858(class_1297 entity) {
        return pos.method_1025(entity.pos);
    }

    public double method_5707(class_243 vec) {
        return pos.method_1025(vec);
    }

    public double method_5649(double x, double y, double z) {
        return pos.method_1028(x, y, z);
    }

    public float method_5739(class_1297 entity) {
        return (float) Math.sqrt(method_5858(entity));
    }

    // ---- size and box ----

    public float method_17681() {
        return type.method_17685();
    }

    public float method_17682() {
        return type.method_17686();
    }

    public final class_238 method_5829() {
        return boundingBox;
    }

    public final void method_5857(class_238 box) {
        this.boundingBox = box;
    }

    protected class_238 method_33332() {
        double half = method_17681() / 2.0;
        return new class_238(pos.field_1352 - half, pos.field_1351, pos.field_1350 - half,
                pos.field_1352 + half, pos.field_1351 + method_17682(), pos.field_1350 + half);
    }

    public float method_49476() {
        return 0.0F;
    }

    public class_4050 method_18376() {
        return pose;
    }

    public void method_18380(class_4050 pose) {
        this.pose = pose;
    }

    // ---- motion ----

    public class_243 method_18798() {
        return velocity;
    }

    public void method_18799(class_243 velocity) {
        this.velocity = velocity;
    }

    public void method_18800(double x, double y, double z) {
        method_18799(new class_243(x, y, z));
    }

    public void method_5762(double x, double y, double z) {
        method_18799(velocity.method_1031(x, y, z));
    }

    public boolean method_24828() {
        return onGround;
    }

    public void method_24830(boolean onGround) {
        this.onGround = onGround;
    }

    public boolean method_5740() {
        return noGravity;
    }

    public void method_5875(boolean noGravity) {
        this.noGravity = noGravity;
    }

    /** Entity.move: moves by the vector, stopped by solid blocks; sets onGround. */
    public void method_5784(class_1313 movementType, class_243 movement) {
        // Each axis is clipped in turn against blocks: first Y, then X on the box moved by Y, then
        // Z. Minecraft's Entity.move also handles step-up, entity collisions, edges while
        // sneaking, fall damage and block effects, none of which happen here.
        if (field_5960 || world == null) {
            method_5814(pos.field_1352 + movement.field_1352, pos.field_1351 + movement.field_1351,
                    pos.field_1350 + movement.field_1350);
            return;
        }
        class_238 box = method_5829();
        double dy = world.clipMovement(box, 1, movement.field_1351);
        box = box.method_989(0, dy, 0);
        double dx = world.clipMovement(box, 0, movement.field_1352);
        box = box.method_989(dx, 0, 0);
        double dz = world.clipMovement(box, 2, movement.field_1350);
        method_5814(pos.field_1352 + dx, pos.field_1351 + dy, pos.field_1350 + dz);
        boolean collidedY = dy != movement.field_1351;
        onGround = collidedY && movement.field_1351 < 0.0;
        velocity = new class_243(dx != movement.field_1352 ? 0.0 : velocity.field_1352,
                collidedY ? 0.0 : velocity.field_1351, dz != movement.field_1350 ? 0.0 : velocity.field_1350);
    }

    // ---- ticking ----

    public void method_5773() {
        method_5670();
    }

    public void method_5670() {
        // Only the void check is kept: an entity more than 64 blocks below the world's bottom is
        // discarded. Minecraft's baseTick also updates fire, water, portals and more.
        if (world != null && pos.field_1351 < world.method_31607() - 64) {
            method_5825();
        }
    }

    /** Entity.tickInVoid. */
    protected void method_5825() {
        method_31472();
    }

    public void method_5842() {
        method_18799(class_243.field_1353);
        method_5773();
        if (method_5765()) {
            vehicle.method_5865(this);
        }
    }

    public boolean method_5640(double distance) {
        double d = method_5829().method_995();
        if (Double.isNaN(d)) {
            d = 1.0;
        }
        // The 64-block factor is not scaled by Minecraft's render-distance multiplier. For a
        // 0.6-wide box, d becomes 38.4, so the entity renders while the squared distance is below
        // 1474.56.
        d *= 64.0;
        return distance < d * d;
    }

    /** Entity.interact: a player right-clicks this entity; plain entities do nothing. */
    public class_1269 method_5688(class_1657 player, class_1268 hand) {
        return class_1269.field_5811;
    }

    // ---- riding ----

    public class_1297 method_5854() {
        return vehicle;
    }

    public boolean method_5765() {
        return vehicle != null;
    }

    public class_1297 method_5668() {
        class_1297 entity = this;
        while (entity.method_5765()) {
            entity = entity.method_5854();
        }
        return entity;
    }

    public List<class_1297> method_5685() {
        return passengers;
    }

    public class_1297 method_31483() {
        return passengers.isEmpty() ? null : passengers.get(0);
    }

    public boolean method_5782() {
        return !passengers.isEmpty();
    }

    public boolean method_5626(class_1297 passenger) {
        return passengers.contains(passenger);
    }

    public class_1309 method_5642() {
        return null;
    }

    public boolean method_5804(class_1297 entity) {
        return method_5873(entity, false);
    }

    public boolean method_5873(class_1297 entity, boolean force) {
        if (entity == vehicle || entity == this) {
            return false;
        }
        for (class_1297 e = entity; e.vehicle != null; e = e.vehicle) {
            if (e.vehicle == this) {
                return false;
            }
        }
        if (!force && (!method_5860(entity) || !entity.method_5818(this))) {
            return false;
        }
        if (WarfarePlatform.EVENT_BUS.post(new EntityMountEvent(this, entity, world, true)).isCanceled()) {
            return false;
        }
        if (method_5765()) {
            method_5848();
        }
        method_18380(class_4050.field_18076);
        vehicle = entity;
        vehicle.method_5627(this);
        return true;
    }

    protected boolean method_5860(class_1297 entity) {
        // Only a null or removed vehicle is refused here, while Minecraft's canStartRiding refuses
        // a sneaking entity or one whose riding cooldown has not run out.
        return !isRemovedOrNull(entity);
    }

    private static boolean isRemovedOrNull(class_1297 entity) {
        return entity == null || entity.method_31481();
    }

    protected boolean method_5818(class_1297 passenger) {
        return passengers.isEmpty();
    }

    public void method_5772() {
        for (class_1297 passenger : new ArrayList<>(passengers)) {
            passenger.method_5848();
        }
    }

    /** Entity.stopRiding: posts EntityMountEvent (dismounting); a cancelled dismount keeps a live rider seated. */
    public void method_5848() {
        if (vehicle != null) {
            if (WarfarePlatform.EVENT_BUS.post(new EntityMountEvent(this, vehicle, world, false)).isCanceled()
                    && !method_31481() && !vehicle.method_31481()) {
                return;
            }
            class_1297 old = vehicle;
            vehicle = null;
            old.method_5793(this);
        }
    }

    protected void method_5627(class_1297 passenger) {
        if (passenger.method_5854() != this) {
            throw new IllegalStateException("Use x.startRiding(y), not y.addPassenger(x)");
        }
        List<class_1297> next = new ArrayList<>(passengers);
        if (world != null && !world.field_9236 && passenger instanceof class_1657
                && !(method_31483() instanceof class_1657)) {
            next.add(0, passenger);
        } else {
            next.add(passenger);
        }
        passengers = Collections.unmodifiableList(next);
    }

    protected void method_5793(class_1297 passenger) {
        if (passenger.method_5854() == this) {
            throw new IllegalStateException("Use x.stopRiding(y), not y.removePassenger(x)");
        }
        // Unlike Minecraft, the passenger gets no riding cooldown here and no game event is
        // emitted.
        List<class_1297> next = new ArrayList<>(passengers);
        next.remove(passenger);
        passengers = next.isEmpty() ? List.of() : Collections.unmodifiableList(next);
    }

    /** Entity.updatePassengerPosition: seats the passenger on top of this entity. */
    public void method_5865(class_1297 passenger) {
        if (method_5626(passenger)) {
            // The passenger is seated at the full height of this entity with no mount or rider
            // offset, unlike Minecraft, which applies such offsets.
            passenger.method_5814(method_23317(), method_23318() + method_17682(), method_23321());
        }
    }

    public class_243 method_24829(class_1309 passenger) {
        return new class_243(method_23317(), method_5829().field_1325, method_23321());
    }

    // ---- life cycle ----

    public boolean method_5805() {
        return !method_31481();
    }

    public boolean method_31481() {
        return removalReason != null;
    }

    public class_5529 method_35049() {
        return removalReason;
    }

    public void method_5650(class_5529 reason) {
        method_31745(reason);
    }

    public void method_31745(class_5529 reason) {
        if (removalReason == null) {
            removalReason = reason;
        }
        if (removalReason.shouldDestroy()) {
            method_5848();
        }
        for (class_1297 passenger : new ArrayList<>(passengers)) {
            passenger.method_5848();
        }
        if (world != null) {
            world.onEntityRemoved(this);
        }
    }

    public void method_31472() {
        method_5650(class_5529.field_26999);
    }

    public void method_5768() {
        method_5650(class_5529.field_26998);
    }

    public boolean method_5643(class_1282 source, float amount) {
        return false;
    }

    public boolean method_5655() {
        return invulnerable;
    }

    public void method_5684(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public boolean method_5679(class_1282 source) {
        // Here only a source whose name is "outOfWorld" gets past invulnerability. Minecraft
        // instead checks the damage type's bypasses-invulnerability tag and also lets a
        // creative-mode player through.
        return method_31481() || invulnerable && !"outOfWorld".equals(source.method_5525());
    }

    /** Entity.isPushable: plain entities are not pushed by cramming. */
    public boolean method_5810() {
        return false;
    }

    public void method_5697(class_1297 entity) {
        if (entity.method_5668() == method_5668() || entity.field_5960 || field_5960) {
            return;
        }
        double dx = entity.method_23317() - method_23317();
        double dz = entity.method_23321() - method_23321();
        double max = Math.max(Math.abs(dx), Math.abs(dz));
        if (max >= 0.01) {
            max = Math.sqrt(max);
            dx /= max;
            dz /= max;
            double scale = Math.min(1.0, 1.0 / max);
            dx *= scale * 0.05;
            dz *= scale * 0.05;
            if (!method_5782()) {
                method_5762(-dx, 0.0, -dz);
            }
            if (!entity.method_5782()) {
                entity.method_5762(dx, 0.0, dz);
            }
        }
    }

    // ---- flags, names, tags ----

    public boolean method_5767() {
        return invisible;
    }

    public void method_5648(boolean invisible) {
        this.invisible = invisible;
    }

    public boolean method_7325() {
        return false;
    }

    public boolean method_5722(class_1297 other) {
        // Always false here, while Minecraft's isTeammate compares the scoreboard teams of the two
        // entities.
        return false;
    }

    public class_2561 method_5477() {
        return customName != null ? customName : method_23315();
    }

    protected class_2561 method_23315() {
        return type.method_5897();
    }

    public class_2561 method_5476() {
        // Gives back the plain name, while Minecraft decorates the display name with the
        // scoreboard team's formatting and adds a hover event.
        return method_5477();
    }

    public class_2561 method_5797() {
        return customName;
    }

    public boolean method_16914() {
        return customName != null;
    }

    public void method_5665(class_2561 name) {
        this.customName = name;
    }

    public boolean method_5807() {
        return customNameVisible;
    }

    public void method_5880(boolean visible) {
        this.customNameVisible = visible;
    }

    public Set<String> method_5752() {
        return commandTags;
    }

    public boolean method_5780(String tag) {
        return commandTags.size() < 1024 && commandTags.add(tag);
    }

    public boolean method_5738(String tag) {
        return commandTags.remove(tag);
    }

    // ---- commands ----

    protected int method_5691() {
        return 0;
    }

    public boolean method_5687(int level) {
        return method_5691() >= level;
    }

    public class_2168 method_5671() {
        return new class_2168(this, method_19538(), method_5802(),
                world instanceof class_3218 serverWorld ? serverWorld : null, method_5691(),
                method_5477().getString(), method_5476(), method_5682(), this);
    }

    @Override
    public void method_43496(class_2561 message) {
    }

    @Override
    public boolean method_9200() {
        return true;
    }

    @Override
    public boolean method_9201() {
        return true;
    }

    @Override
    public boolean method_9202() {
        return true;
    }

    // ---- NBT ----

    /** Entity.getSavedEntityId: the type id, or null for types that are not saved (players). */
    public final String method_5653() {
        class_2960 id = class_1299.method_5890(type);
        return type.method_5893() && id != null ? id.toString() : null;
    }

    public boolean method_5786(class_2487 nbt) {
        if (removalReason != null && !removalReason.shouldSave()) {
            return false;
        }
        String id = method_5653();
        if (id == null) {
            return false;
        }
        nbt.method_10582("id", id);
        method_5647(nbt);
        return true;
    }

    public boolean method_5662(class_2487 nbt) {
        return !method_5765() && method_5786(nbt);
    }

    private static class_2499 doubles(double... values) {
        class_2499 list = new class_2499();
        for (double value : values) {
            list.add(class_2489.method_23241(value));
        }
        return list;
    }

    private static class_2499 floats(float... values) {
        class_2499 list = new class_2499();
        for (float value : values) {
            list.add(class_2494.method_23244(value));
        }
        return list;
    }

    public class_2487 method_5647(class_2487 nbt) {
        // Only some of Minecraft's keys are written: there is no Fire, Air, FallDistance, Silent,
        // Glowing or PortalCooldown, and CustomName is written as plain text, not as serialized
        // JSON text.
        nbt.method_10566("Pos", doubles(pos.field_1352, pos.field_1351, pos.field_1350));
        nbt.method_10566("Motion", doubles(velocity.field_1352, velocity.field_1351, velocity.field_1350));
        nbt.method_10566("Rotation", floats(yaw, pitch));
        nbt.method_10556("OnGround", onGround);
        nbt.method_10556("Invulnerable", invulnerable);
        nbt.method_25927("UUID", field_6021);
        if (customName != null) {
            nbt.method_10582("CustomName", customName.getString());
        }
        if (customNameVisible) {
            nbt.method_10556("CustomNameVisible", true);
        }
        if (noGravity) {
            nbt.method_10556("NoGravity", true);
        }
        if (invisible) {
            nbt.method_10556("Invisible", true);
        }
        if (!commandTags.isEmpty()) {
            class_2499 tags = new class_2499();
            for (String tag : commandTags) {
                tags.add(class_2519.method_23256(tag));
            }
            nbt.method_10566("Tags", tags);
        }
        method_5652(nbt);
        net.lorvifen.warfare.fabric.persistence.WarfareEntityData.save(this, nbt);
        if (method_5782()) {
            class_2499 list = new class_2499();
            for (class_1297 passenger : passengers) {
                class_2487 passengerNbt = new class_2487();
                if (passenger.method_5786(passengerNbt)) {
                    list.add(passengerNbt);
                }
            }
            if (!list.isEmpty()) {
                nbt.method_10566("Passengers", list);
            }
        }
        return nbt;
    }

    public void method_5651(class_2487 nbt) {
        // Unlike Minecraft, motion values above 10 on an axis are not set to zero, the position is
        // not clamped to the world limits, and CustomName is read as literal text, not parsed as
        // JSON.
        class_2499 position = nbt.method_10554("Pos", class_2520.field_33256);
        class_2499 motion = nbt.method_10554("Motion", class_2520.field_33256);
        class_2499 rotation = nbt.method_10554("Rotation", class_2520.field_33255);
        if (position.size() == 3) {
            method_23327(position.method_10611(0), position.method_10611(1), position.method_10611(2));
            method_22862();
        }
        if (motion.size() == 3) {
            velocity = new class_243(motion.method_10611(0), motion.method_10611(1), motion.method_10611(2));
        }
        if (rotation.size() == 2) {
            method_36456(rotation.method_10604(0));
            method_36457(rotation.method_10604(1));
        }
        method_22862();
        onGround = nbt.method_10577("OnGround");
        invulnerable = nbt.method_10577("Invulnerable");
        if (nbt.method_25928("UUID")) {
            field_6021 = nbt.method_25926("UUID");
        }
        if (nbt.method_10573("CustomName", class_2520.field_33258)) {
            customName = class_2561.method_43470(nbt.method_10558("CustomName"));
        }
        customNameVisible = nbt.method_10577("CustomNameVisible");
        noGravity = nbt.method_10577("NoGravity");
        invisible = nbt.method_10577("Invisible");
        if (nbt.method_10573("Tags", class_2520.field_33259)) {
            commandTags.clear();
            class_2499 tags = nbt.method_10554("Tags", class_2520.field_33258);
            for (int i = 0; i < Math.min(tags.size(), 1024); i++) {
                commandTags.add(tags.method_10608(i));
            }
        }
        method_5857(method_33332());
        method_5749(nbt);
        net.lorvifen.warfare.fabric.persistence.WarfareEntityData.load(this, nbt);
    }

    /** Entity.writeCustomDataToNbt: subclasses add their own keys. */
    protected void method_5652(class_2487 nbt) {
    }

    /** Entity.readCustomDataFromNbt: subclasses read their own keys. */
    protected void method_5749(class_2487 nbt) {
    }

    @Override
    public String toString() {
        String level = world == null ? "~NULL~" : world.toString();
        return String.format(Locale.ROOT, "%s['%s'/%d, l='%s', x=%.2f, y=%.2f, z=%.2f]%s",
                getClass().getSimpleName(), method_5477().getString(), id, level, method_23317(), method_23318(),
                method_23321(), removalReason != null ? ", removed=" + removalReason : "");
    }
}
