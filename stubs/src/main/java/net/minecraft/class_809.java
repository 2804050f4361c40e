// Stand-in for the game (Yarn: client.render.model.json.ModelTransformation), written from the mod's callers.
package net.minecraft;

/**
 * Unlike the game's class, this stub has no method that picks a transformation by display mode.
 */
public class class_809 {
    public static final class_809 field_4301 = new class_809(class_804.field_4284, class_804.field_4284, class_804.field_4284, class_804.field_4284, class_804.field_4284, class_804.field_4284, class_804.field_4284, class_804.field_4284); // NONE
    public final class_804 field_4305; // thirdPersonLeftHand
    public final class_804 field_4307; // thirdPersonRightHand
    public final class_804 field_4302; // firstPersonLeftHand
    public final class_804 field_4304; // firstPersonRightHand
    public final class_804 field_4311; // head
    public final class_804 field_4300; // gui
    public final class_804 field_4303; // ground
    public final class_804 field_4306; // fixed

    public class_809(class_804 thirdPersonLeftHand, class_804 thirdPersonRightHand, class_804 firstPersonLeftHand, class_804 firstPersonRightHand, class_804 head, class_804 gui, class_804 ground, class_804 fixed) {
        this.field_4305 = thirdPersonLeftHand;
        this.field_4307 = thirdPersonRightHand;
        this.field_4302 = firstPersonLeftHand;
        this.field_4304 = firstPersonRightHand;
        this.field_4311 = head;
        this.field_4300 = gui;
        this.field_4303 = ground;
        this.field_4306 = fixed;
    }
}
