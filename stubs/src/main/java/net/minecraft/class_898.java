// Stand-in for Minecraft's EntityRenderDispatcher (Yarn net.minecraft.client.render.entity.EntityRenderDispatcher).
package net.minecraft;

public class class_898 {
    private final class_1007 playerRenderer = new class_1007();
    private final class_897<class_1297> defaultRenderer = new class_897<>();
    private boolean renderShadows = true;

    public void method_3948(boolean renderShadows) {
        this.renderShadows = renderShadows;
    }

    @SuppressWarnings("unchecked")
    public <T extends class_1297> class_897<? super T> method_3953(T entity) {
        return entity instanceof class_742 ? (class_897<? super T>) (class_897<?>) playerRenderer
                : (class_897<? super T>) (class_897<?>) defaultRenderer;
    }

    /**
     * Draws nothing, unlike the game's dispatcher, which renders the entity through its renderer.
     */
    public <E extends class_1297> void method_3954(E entity, double x, double y, double z, float yaw, float tickDelta,
                                                  class_4587 matrices, class_4597 vertexConsumers, int light) {
    }
}
