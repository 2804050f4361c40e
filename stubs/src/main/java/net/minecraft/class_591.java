// Stand-in for the game (Yarn: client.render.entity.model.PlayerEntityModel), written from the mod's callers.
package net.minecraft;

public class class_591<T extends class_1309> extends class_572<T> {
    public final class_630 field_3484; // leftSleeve
    public final class_630 field_3486; // rightSleeve
    public final class_630 field_3482; // leftPants
    public final class_630 field_3479; // rightPants
    public final class_630 field_3483; // jacket
    private final class_630 field_3485; // cloak
    private final class_630 field_3481; // ear
    private final boolean field_3480; // thinArms

    public class_591(class_630 root, boolean thinArms) {
        super(root, class_1921::method_23580);
        this.field_3480 = thinArms;
        this.field_3481 = root.method_32086("ear");
        this.field_3485 = root.method_32086("cloak");
        this.field_3484 = root.method_32086("left_sleeve");
        this.field_3486 = root.method_32086("right_sleeve");
        this.field_3482 = root.method_32086("left_pants");
        this.field_3479 = root.method_32086("right_pants");
        this.field_3483 = root.method_32086("jacket");
    }

    @Override
    protected Iterable<class_630> parts() {
        return java.util.List.of(field_3398, field_3394, field_3391, field_3401, field_27433, field_3392, field_3397, field_3484, field_3486, field_3482, field_3479, field_3483);
    }

    @Override
    public void method_17087(T entity, float limbAngle, float limbDistance, float animationProgress, float headYaw, float headPitch) { // setAngles
        super.method_17087(entity, limbAngle, limbDistance, animationProgress, headYaw, headPitch);
        field_3482.method_17138(field_3397);
        field_3479.method_17138(field_3392);
        field_3484.method_17138(field_27433);
        field_3486.method_17138(field_3401);
        field_3483.method_17138(field_3391);
    }

    @Override
    public void method_2805(boolean visible) { // setVisible
        super.method_2805(visible);
        field_3484.field_3665 = visible;
        field_3486.field_3665 = visible;
        field_3482.field_3665 = visible;
        field_3479.field_3665 = visible;
        field_3483.field_3665 = visible;
        field_3485.field_3665 = visible;
        field_3481.field_3665 = visible;
    }
}
