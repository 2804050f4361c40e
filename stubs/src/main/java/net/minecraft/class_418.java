// Stand-in for the game (Yarn: client.gui.screen.DeathScreen), written from the mod's callers and the host's needs:
// opened when the client's player dies; its respawn button, active after a second, asks the server to respawn.
// The score, the title screen button and hardcore's spectate are not modelled.
package net.minecraft;

public class class_418 extends class_437 {
    private int field_2451; // ticksSinceDeath
    private final class_2561 field_2450; // message
    private final boolean field_18974; // isHardcore
    private final java.util.List<class_4185> field_33809 = new java.util.ArrayList<>(); // buttons

    public class_418(class_2561 message, boolean isHardcore) {
        super(class_2561.method_43471("deathScreen.title"));
        this.field_2450 = message;
        this.field_18974 = isHardcore;
    }

    @Override
    protected void method_25426() { // init
        field_2451 = 0;
        field_33809.clear();
        field_33809.add(method_37063(class_4185.method_46430(class_2561.method_43471("deathScreen.respawn"), button -> {
            field_22787.field_1724.method_7331();
            button.field_22763 = false;
        }).method_46434(field_22789 / 2 - 100, field_22790 / 4 + 72, 200, 20).method_46431()));
        method_49299(false);
    }

    @Override
    public boolean method_25422() { return false; } // shouldCloseOnEsc

    /** The title and the death message, then the buttons. */
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) { // render
        context.method_27534(field_22793, field_22785, field_22789 / 2, 60, 0xFFFFFF);
        if (field_2450 != null) context.method_27534(field_22793, field_2450, field_22789 / 2, 85, 0xFFFFFF);
        super.method_25394(context, mouseX, mouseY, delta);
    }

    @Override
    public void method_25393() { // tick
        if (++field_2451 == 20) method_49299(true);
    }

    private void method_49299(boolean active) { // setButtonsActive
        for (class_4185 button : field_33809) button.field_22763 = active;
    }
}
