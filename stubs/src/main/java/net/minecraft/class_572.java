// Stand-in for the game (Yarn: client.render.entity.model.BipedEntityModel), written from the mod's callers.
// The parts keep their transforms; the pose is left as set (no vanilla animation).
package net.minecraft;

public class class_572<T extends class_1309> extends class_583<T> {
    public final class_630 field_3398; // head
    public final class_630 field_3394; // hat
    public final class_630 field_3391; // body
    public final class_630 field_3401; // rightArm
    public final class_630 field_27433; // leftArm
    public final class_630 field_3392; // rightLeg
    public final class_630 field_3397; // leftLeg
    public boolean field_3400; // sneaking
    public float field_3396; // leaningPitch

    public class_572(class_630 root) {
        this(root, class_1921::method_23578);
    }

    public class_572(class_630 root, java.util.function.Function<class_2960, class_1921> renderLayerFactory) {
        super(renderLayerFactory);
        this.field_3398 = root.method_32086("head");
        this.field_3394 = root.method_32086("hat");
        this.field_3391 = root.method_32086("body");
        this.field_3401 = root.method_32086("right_arm");
        this.field_27433 = root.method_32086("left_arm");
        this.field_3392 = root.method_32086("right_leg");
        this.field_3397 = root.method_32086("left_leg");
    }

    /** The biped's parts (head, hat, body, arms, legs) as cuboids on a 64x64 texture, pivots lowered by pivotOffsetY. */
    public static class_5609 method_32011(class_5605 dilation, float pivotOffsetY) { // getModelData
        class_5609 data = new class_5609();
        class_5610 root = data.method_32111();
        root.method_32117("head", class_5606.method_32108().method_32101(0, 0).method_32098(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F, dilation), class_5603.method_32090(0.0F, pivotOffsetY, 0.0F));
        root.method_32117("hat", class_5606.method_32108().method_32101(32, 0).method_32098(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F, dilation.method_32094(0.5F)), class_5603.method_32090(0.0F, pivotOffsetY, 0.0F));
        root.method_32117("body", class_5606.method_32108().method_32101(16, 16).method_32098(-4.0F, 0.0F, -2.0F, 8.0F, 12.0F, 4.0F, dilation), class_5603.method_32090(0.0F, pivotOffsetY, 0.0F));
        root.method_32117("right_arm", class_5606.method_32108().method_32101(40, 16).method_32098(-3.0F, -2.0F, -2.0F, 4.0F, 12.0F, 4.0F, dilation), class_5603.method_32090(-5.0F, 2.0F + pivotOffsetY, 0.0F));
        root.method_32117("left_arm", class_5606.method_32108().method_32101(40, 16).method_32096().method_32098(-1.0F, -2.0F, -2.0F, 4.0F, 12.0F, 4.0F, dilation), class_5603.method_32090(5.0F, 2.0F + pivotOffsetY, 0.0F));
        root.method_32117("right_leg", class_5606.method_32108().method_32101(0, 16).method_32098(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, dilation), class_5603.method_32090(-1.9F, 12.0F + pivotOffsetY, 0.0F));
        root.method_32117("left_leg", class_5606.method_32108().method_32101(0, 16).method_32096().method_32098(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, dilation), class_5603.method_32090(1.9F, 12.0F + pivotOffsetY, 0.0F));
        return data;
    }

    protected Iterable<class_630> parts() {
        return java.util.List.of(field_3398, field_3394, field_3391, field_3401, field_27433, field_3392, field_3397);
    }

    /**
     * Only the base model's step runs here; the game's biped model also sets leaningPitch from the
     * entity at tickDelta first.
     */
    public void method_17086(T entity, float limbAngle, float limbDistance, float tickDelta) { // animateModel
        super.method_2816(entity, limbAngle, limbDistance, tickDelta);
    }

    @Override
    public void method_2816(T entity, float limbAngle, float limbDistance, float tickDelta) { method_17086(entity, limbAngle, limbDistance, tickDelta); } // animateModel

    /**
     * Only the head turns, from degrees to radians (a headYaw of 90 gives about 1.571), and the
     * hat copies it; the game's biped model also swings arms and legs from limbAngle and
     * limbDistance and applies sneaking, riding and arm poses, which this stub ignores.
     */
    public void method_17087(T entity, float limbAngle, float limbDistance, float animationProgress, float headYaw, float headPitch) { // setAngles
        field_3398.field_3675 = headYaw * ((float) Math.PI / 180.0F);
        field_3398.field_3654 = headPitch * ((float) Math.PI / 180.0F);
        field_3394.method_17138(field_3398);
    }

    @Override
    public void method_2819(T entity, float limbAngle, float limbDistance, float animationProgress, float headYaw, float headPitch) { // setAngles
        method_17087(entity, limbAngle, limbDistance, animationProgress, headYaw, headPitch);
    }

    @Override
    public void method_2828(class_4587 matrices, class_4588 vertices, int light, int overlay, float red, float green, float blue, float alpha) { // render
        for (class_630 part : parts()) part.method_22699(matrices, vertices, light, overlay, red, green, blue, alpha);
    }

    public void method_2805(boolean visible) { // setVisible
        for (class_630 part : parts()) part.field_3665 = visible;
    }

    public void method_2818(class_572<T> model) { // copyBipedStateTo
        super.method_17081(model);
        model.field_3400 = this.field_3400;
        model.field_3396 = this.field_3396;
        model.field_3398.method_17138(field_3398);
        model.field_3394.method_17138(field_3394);
        model.field_3391.method_17138(field_3391);
        model.field_3401.method_17138(field_3401);
        model.field_27433.method_17138(field_27433);
        model.field_3392.method_17138(field_3392);
        model.field_3397.method_17138(field_3397);
    }
}
