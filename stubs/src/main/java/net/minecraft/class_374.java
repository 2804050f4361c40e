// Stand-in for the game (Yarn: client.toast.ToastManager), written from the mod's callers. Keeps the toasts; a frame
// (draw) draws each at the window's top right, given the time since it was first drawn, and drops those that hide.
package net.minecraft;

public class class_374 {
    private final java.util.List<class_368> toasts = new java.util.ArrayList<>();
    private final java.util.Map<class_368, Long> shownSince = new java.util.HashMap<>();

    public void method_1999(class_368 toast) { toasts.add(toast); } // add

    public <T extends class_368> T method_1997(Class<? extends T> toastClass, Object type) { // getToast
        for (class_368 toast : toasts) {
            if (toastClass.isAssignableFrom(toast.getClass()) && toast.method_1987().equals(type)) return toastClass.cast(toast);
        }
        return null;
    }

    public void method_2000() { toasts.clear(); } // clear

    public void method_1996(class_332 context) { // draw
        long now = class_156.method_658();
        for (class_368 toast : java.util.List.copyOf(toasts)) {
            long since = shownSince.computeIfAbsent(toast, shown -> now);
            context.method_51448().method_22903();
            context.method_51448().method_46416(context.method_51421() - toast.method_29049(), 0.0F, 800.0F);
            class_368.class_369 visibility = toast.method_1986(context, this, now - since);
            context.method_51448().method_22909();
            if (visibility == class_368.class_369.field_2209) {
                toasts.remove(toast);
                shownSince.remove(toast);
            }
        }
    }

    public double method_48221() { return 1.0D; } // getNotificationDisplayTimeMultiplier
}
