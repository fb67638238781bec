/*
 * Copies a supplied array of key states into the client movement input on every tick, setting the
 * four direction flags and deriving the forward and strafe impulses from them. Field handles are
 * looked up once when the class loads, trying each name in one list and then the other. Both tick
 * entry points delegate to update.
 */
package net.lorvifen.warfare.vehicle.client;

import java.lang.reflect.Field;
import java.util.function.Supplier;

import net.minecraft.client.player.Input;

/**
 * 供給されたキー状態をそのまま移動入力へ流し込む {@link Input}。
 * <p>
 * 親のフィールドは SRG 名を優先し、見つからなければ公式マッピング名でリフレクション解決する。
 */
final class GimmickEditorMovementInput extends Input {

    // 上/下/左/右 の bool フィールドと forwardImpulse / leftImpulse の順。
    private static final String[] SRG = {
        "f_108568_", "f_108569_", "f_108570_", "f_108571_", "f_108567_", "f_108566_"
    };
    /**
     * Must stay index-aligned with SRG, because resolve reads both arrays with the same index.
     */
    private static final String[] MAPPED = {
        "up", "down", "left", "right", "forwardImpulse", "leftImpulse"
    };
    /**
     * If a field is found under neither name, class initialization fails with
     * ExceptionInInitializerError.
     */
    private static final Field[] FIELDS = resolve();

    /**
     * The supplied array needs at least four entries, ordered up, down, left, right.
     */
    private final Supplier<boolean[]> state;

    GimmickEditorMovementInput(Supplier<boolean[]> state) {
        this.state = state;
    }

    private static Field[] resolve() {
        var result = new Field[SRG.length];
        try {
            for (int i = 0; i < SRG.length; i++) {
                try {
                    result[i] = Input.class.getField(SRG[i]);
                } catch (NoSuchFieldException e) {
                    result[i] = Input.class.getField(MAPPED[i]);
                }
            }
            return result;
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public void tick(boolean isSneaking, float sneakSpeedMod) {
        update(isSneaking, sneakSpeedMod);
    }

    /**
     * Identical to tick under the other name, so the override runs under either naming.
     */
    public void m_214106_(boolean isSneaking, float sneakSpeedMod) {
        update(isSneaking, sneakSpeedMod);
    }

    void update(boolean isSneaking, float sneakSpeedMod) {
        var pressed = state.get();
        try {
            for (int i = 0; i < 4; i++) {
                FIELDS[i].setBoolean(this, pressed[i]);
            }
            float speed = isSneaking ? sneakSpeedMod : 1.0F;
            // Up minus down, scaled by speed: with only up pressed while sneaking with a modifier
            // of 0.3, this is (1 - 0) * 0.3 = 0.3, and pressing both keys gives 0.
            FIELDS[4].setFloat(this, ((pressed[0] ? 1 : 0) - (pressed[1] ? 1 : 0)) * speed);
            // Left minus right, so holding only left gives a positive impulse.
            FIELDS[5].setFloat(this, ((pressed[2] ? 1 : 0) - (pressed[3] ? 1 : 0)) * speed);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
