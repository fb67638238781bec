// Stand-in for Minecraft's LivingEntity (Yarn net.minecraft.entity.LivingEntity): health and damage, hands,
// item use, simple gravity/friction movement.
package net.minecraft;

import net.lorvifen.warfare.fabric.event.LivingIncomingDamageEvent;
import net.lorvifen.warfare.fabric.platform.WarfarePlatform;

public abstract class class_1309 extends class_1297 {
    private float health;
    private float maxHealth = 20.0F;
    private boolean dead;
    public int field_6213;
    private class_1309 attacker;
    private class_1799 mainHand = class_1799.field_8037;
    private class_1799 offHand = class_1799.field_8037;
    protected class_1799 field_6277 = class_1799.field_8037;
    protected int field_6222;
    private class_1268 activeHand = class_1268.field_5808;
    public float field_6220;
    public float field_6283;
    public float field_6259;
    public float field_6241;

    protected class_1309(class_1299<? extends class_1309> type, class_1937 world) {
        super(type, world);
        this.health = maxHealth;
    }

    // ---- health ----

    public float method_6032() {
        return health;
    }

    public void method_6033(float health) {
        this.health = Math.max(0.0F, Math.min(health, method_6063()));
    }

    public float method_6063() {
        return maxHealth;
    }

    /** Sets the maximum health (the generic.max_health attribute's base value). */
    public void setMaxHealth(float value) {
        this.maxHealth = value;
        if (health > value) {
            health = value;
        }
    }

    public boolean method_29504() {
        return health <= 0.0F;
    }

    @Override
    public boolean method_5805() {
        return !method_31481() && health > 0.0F;
    }

    public class_1309 method_6065() {
        return attacker;
    }

    public void method_6015(class_1309 attacker) {
        this.attacker = attacker;
    }

    @Override
    public boolean method_5643(class_1282 source, float amount) {
        // Damage is taken in full: this stub has no armor, resistance, absorption, shield
        // blocking, knockback or invulnerability ticks, all of which Minecraft applies.
        if (method_5679(source) || method_37908() != null && method_37908().field_9236 || method_29504()) {
            return false;
        }
        if (WarfarePlatform.EVENT_BUS.post(new LivingIncomingDamageEvent(this, source)).isCanceled()) {
            return false;
        }
        if (source.method_5529() instanceof class_1309 living) {
            attacker = living;
        }
        method_6033(health - amount);
        if (method_29504()) {
            method_6078(source);
        }
        return true;
    }

    /** LivingEntity.onDeath. */
    public void method_6078(class_1282 source) {
        // Only a flag is set here; Minecraft's onDeath also drops the entity's loot and notifies
        // the killer.
        if (!dead) {
            dead = true;
        }
    }

    @Override
    public void method_5768() {
        method_6033(0.0F);
        method_6078(new class_1282("genericKill"));
        method_5650(class_5529.field_26998);
    }

    @Override
    public void method_5697(class_1297 entity) {
        super.method_5697(entity);
    }

    @Override
    public boolean method_5810() {
        return method_5805() && !method_7325();
    }

    /** LivingEntity.tickCramming: every pushable entity overlapping this one is pushed away from it. */
    protected void method_6070() {
        class_1937 world = method_37908();
        if (world == null || world.field_9236) {
            return;
        }
        for (class_1297 other : world.method_8333(this, method_5829(), class_1297::method_5810)) {
            other.method_5697(this);
        }
    }

    // ---- hands and item use ----

    public class_1799 method_5998(class_1268 hand) {
        return hand == class_1268.field_5808 ? method_6047() : method_6079();
    }

    public void method_6122(class_1268 hand, class_1799 stack) {
        if (hand == class_1268.field_5808) {
            mainHand = stack;
        } else {
            offHand = stack;
        }
    }

    public class_1799 method_6047() {
        return mainHand;
    }

    public class_1799 method_6079() {
        return offHand;
    }

    public class_1306 method_6068() {
        // The main arm is fixed here, while Minecraft lets mobs and players be left- or
        // right-handed.
        return class_1306.field_6183;
    }

    public void method_6019(class_1268 hand) {
        class_1799 stack = method_5998(hand);
        if (!stack.method_7960() && !method_6115()) {
            field_6277 = stack;
            field_6222 = stack.method_7935(this);
            activeHand = hand;
        }
    }

    public boolean method_6115() {
        return !field_6277.method_7960();
    }

    public class_1268 method_6058() {
        return activeHand;
    }

    public class_1799 method_6030() {
        return field_6277;
    }

    public int method_6014() {
        return field_6222;
    }

    public int method_6048() {
        return method_6115() ? field_6277.method_7935(this) - field_6222 : 0;
    }

    public void method_6021() {
        field_6277 = class_1799.field_8037;
        field_6222 = 0;
    }

    /** LivingEntity.stopUsingItem: tells the item and clears the active item. */
    public void method_6075() {
        if (!field_6277.method_7960()) {
            field_6277.method_7930(method_37908(), this, field_6222);
        }
        method_6021();
    }

    private void tickActiveItem() {
        if (!method_6115()) {
            return;
        }
        class_1799 inHand = method_5998(activeHand);
        if (inHand.method_7909() != field_6277.method_7909()) {
            method_6021();
            return;
        }
        field_6277 = inHand;
        field_6277.method_7949(method_37908(), this, field_6222);
        if (--field_6222 <= 0 && method_6115()) {
            class_1799 result = field_6277.method_7910(method_37908(), this);
            if (result != field_6277) {
                method_6122(activeHand, result);
            }
            method_6021();
        }
    }

    @Override
    public float method_49476() {
        return 0.6F;
    }

    // ---- ticking ----

    @Override
    public void method_5773() {
        super.method_5773();
        field_6220 = field_6283;
        field_6259 = field_6241;
        tickActiveItem();
        if (method_29504()) {
            if (++field_6213 >= 20 && !method_31481()) {
                method_5650(class_5529.field_26998);
            }
        } else if (!method_5765()) {
            method_6007();
        }
    }

    /** LivingEntity.tickMovement: gravity, movement and drag. */
    public void method_6007() {
        class_243 velocity = method_18798();
        if (!method_5740()) {
            velocity = velocity.method_1031(0.0, -0.08, 0.0);
        }
        method_18799(velocity);
        method_5784(class_1313.field_6308, velocity);
        // Ground drag is fixed at 0.546 (0.6 slipperiness times 0.91); Minecraft reads the
        // slipperiness of the block below and also applies movement input, jumping and fluid
        // physics.
        double drag = method_24828() ? 0.546 : 0.91;
        class_243 after = method_18798();
        method_18799(new class_243(after.field_1352 * drag, after.field_1351 * 0.98, after.field_1350 * drag));
        method_6070();
    }

    @Override
    public void method_5848() {
        class_1297 vehicle = method_5854();
        super.method_5848();
        if (vehicle != null && vehicle != method_5854() && method_37908() != null && !method_37908().field_9236) {
            class_243 exit = vehicle.method_24829(this);
            method_24203(exit.field_1352, exit.field_1351, exit.field_1350);
        }
    }

    @Override
    public float method_5791() {
        return field_6241;
    }

    @Override
    public void method_5847(float headYaw) {
        field_6241 = headYaw;
    }

    @Override
    public void method_5636(float bodyYaw) {
        field_6283 = bodyYaw;
    }

    @Override
    protected void method_5652(class_2487 nbt) {
        // Minecraft stores max health in an Attributes list rather than a MaxHealth key, and also
        // saves hurt time, death time, absorption and effects.
        nbt.method_10548("Health", health);
        nbt.method_10548("MaxHealth", maxHealth);
    }

    @Override
    protected void method_5749(class_2487 nbt) {
        if (nbt.method_10573("MaxHealth", class_2520.field_33263)) {
            maxHealth = nbt.method_10583("MaxHealth");
        }
        if (nbt.method_10573("Health", class_2520.field_33263)) {
            health = Math.min(nbt.method_10583("Health"), maxHealth);
        }
    }
}
