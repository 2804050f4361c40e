/*
 * Returns the wheel slot under the mouse, or −1 outside the ring, beyond the configured slots, or
 * for non-positive counts.
 */
package fr.renrenix.rp.emote;

public final class EmoteWheelGeometry {
	private static final double TAU = Math.PI * 2.0;

	private EmoteWheelGeometry() {}

	public static int slotAt(double mouseX, double mouseY, int centerX, int centerY,
			int innerRadius, int outerRadius, int slotCount, int configuredSlotCount) {
		if (slotCount <= 0 || configuredSlotCount <= 0)
			return -1;
		double deltaX = mouseX - centerX;
		double deltaY = mouseY - centerY;
		double distance = Math.sqrt(deltaX * deltaX + deltaY * deltaY);
		if (distance < innerRadius || distance > outerRadius)
			return -1;
		double slotSize = TAU / slotCount;
		// Adding π/2 puts slot 0 straight up, and half a slot centres it there; e.g. 8 slots and
		// deltaY < 0, deltaX = 0 give 0 + π/8, which is slot 0.
		double angle = Math.atan2(deltaY, deltaX) + Math.PI / 2.0 + slotSize / 2.0;
		// The double modulo maps negative angles into 0..2π before the floor division.
		angle = (angle % TAU + TAU) % TAU;
		int slot = (int) Math.floor(angle / slotSize);
		return slot < configuredSlotCount ? slot : -1;
	}
}
