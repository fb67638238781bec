// Stand-in for Minecraft's MobEntity (Yarn net.minecraft.entity.mob.MobEntity): navigation and attack target.
package net.minecraft;

public abstract class class_1308 extends class_1309 {
    protected class_1408 field_6189;
    private class_1309 target;
    private boolean persistent;
    private boolean aiDisabled;

    protected class_1308(class_1299<? extends class_1308> type, class_1937 world) {
        super(type, world);
        this.field_6189 = new class_1408(this);
    }

    public class_1408 method_5942() {
        return field_6189;
    }

    public class_1309 method_5968() {
        return target;
    }

    public void method_5980(class_1309 target) {
        this.target = target;
    }

    public void method_5971() {
        persistent = true;
    }

    public boolean method_5947() {
        return persistent;
    }

    public boolean method_5987() {
        return aiDisabled;
    }

    public void method_5977(boolean aiDisabled) {
        this.aiDisabled = aiDisabled;
    }

    /** MobEntity.tick: the living tick (declared here, so the mob tick scope has a target). */
    @Override
    public void method_5773() {
        super.method_5773();
    }

    @Override
    public void method_6007() {
        if (!aiDisabled) {
            // Only navigation ticks here; Minecraft's mob AI also runs goal selectors, sensing and
            // look, move and jump controls.
            field_6189.method_6360();
        }
        super.method_6007();
    }

    @Override
    protected void method_5652(class_2487 nbt) {
        super.method_5652(nbt);
        nbt.method_10556("PersistenceRequired", persistent);
        if (aiDisabled) {
            nbt.method_10556("NoAI", true);
        }
    }

    @Override
    protected void method_5749(class_2487 nbt) {
        super.method_5749(nbt);
        persistent = nbt.method_10577("PersistenceRequired");
        aiDisabled = nbt.method_10577("NoAI");
    }
}
