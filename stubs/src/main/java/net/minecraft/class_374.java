// Stand-in for the game (Yarn: client.toast.ToastManager), written from the mod's callers. Keeps the toasts; draws nothing.
package net.minecraft;

public class class_374 {
    private final java.util.List<class_368> toasts = new java.util.ArrayList<>();

    public void method_1999(class_368 toast) { toasts.add(toast); } // add

    public <T extends class_368> T method_1997(Class<? extends T> toastClass, Object type) { // getToast
        for (class_368 toast : toasts) {
            if (toastClass.isAssignableFrom(toast.getClass()) && toast.method_1987().equals(type)) return toastClass.cast(toast);
        }
        return null;
    }

    public void method_2000() { toasts.clear(); } // clear

    public double method_48221() { return 1.0D; } // getNotificationDisplayTimeMultiplier
}
