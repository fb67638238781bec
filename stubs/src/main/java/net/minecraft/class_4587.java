// Stand-in for Minecraft's MatrixStack (Yarn net.minecraft.client.util.math.MatrixStack): a stack of JOML matrices.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.Deque;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class class_4587 {
    private final Deque<class_4665> stack = new ArrayDeque<>();

    public class_4587() {
        stack.add(new class_4665(new Matrix4f(), new Matrix3f()));
    }

    /** MatrixStack.Entry: position and normal matrices. */
    public static final class class_4665 {
        final Matrix4f positionMatrix;
        final Matrix3f normalMatrix;

        class_4665(Matrix4f positionMatrix, Matrix3f normalMatrix) {
            this.positionMatrix = positionMatrix;
            this.normalMatrix = normalMatrix;
        }

        public Matrix4f method_23761() {
            return positionMatrix;
        }

        public Matrix3f method_23762() {
            return normalMatrix;
        }
    }

    public void method_22904(double x, double y, double z) {
        method_46416((float) x, (float) y, (float) z);
    }

    public void method_46416(float x, float y, float z) {
        stack.getLast().positionMatrix.translate(x, y, z);
    }

    /**
     * Only the position matrix is scaled and the normal matrix is left unchanged, unlike
     * Minecraft, which also adjusts the normal matrix.
     */
    public void method_22905(float x, float y, float z) {
        class_4665 entry = stack.getLast();
        entry.positionMatrix.scale(x, y, z);
    }

    public void method_22907(Quaternionf quaternion) {
        class_4665 entry = stack.getLast();
        entry.positionMatrix.rotate(quaternion);
        entry.normalMatrix.rotate(quaternion);
    }

    public void method_22903() {
        class_4665 top = stack.getLast();
        stack.addLast(new class_4665(new Matrix4f(top.positionMatrix), new Matrix3f(top.normalMatrix)));
    }

    public void method_22909() {
        if (stack.size() > 1) {
            stack.removeLast();
        }
    }

    public class_4665 method_23760() {
        return stack.getLast();
    }

    public boolean method_22911() {
        return stack.size() == 1;
    }
}
