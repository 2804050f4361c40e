package fr.renrenix.rp.client.render;

import java.util.ArrayList;
import java.util.List;

/**
 * Explains a Refurbished cabinet's closed and open meshes as one door panel turning about a Y
 * hinge, a fixed body, and one inside face that only the open mesh shows.
 */
final class RefurbishedCabinetGeometry {
    private RefurbishedCabinetGeometry() {
    }

    /**
     * bodyOpen and insideOpen index the open mesh, panelClosed the closed mesh in closed-mesh
     * order. turn swings the panel from closed to open at full progress.
     */
    record Plan(List<Integer> bodyOpen, List<Integer> panelClosed, int insideOpen,
                OpenableAnimationMath.Transform turn) {
        Plan {
            bodyOpen = List.copyOf(bodyOpen);
            panelClosed = List.copyOf(panelClosed);
        }
    }

    /**
     * Returns null unless the difference is exactly one rigid turn without sliding, of at least two
     * faces, plus exactly one face that appears only when open. The hinge side sets which swing is
     * tried first; kitchen cabinets use the same fit.
     */
    static Plan fit(List<OpenablePoseGeometry.Quad> closed, List<OpenablePoseGeometry.Quad> opened,
                    boolean kitchen, boolean left) {
        OpenablePoseGeometry.Plan fitted = OpenablePoseGeometry.fit(closed, opened, left ? 1F : -1F,
                OpenableAnimationMath.Axis.Y, true);
        if (fitted == null || fitted.motions().size() != 1 || fitted.endOnly().size() != 1
                || !fitted.startOnly().isEmpty()) return null;
        OpenablePoseGeometry.Motion motion = fitted.motions().get(0);
        // A panel that also slides, or does not turn, is not a hinged cabinet door.
        if (motion.source().size() < 2 || motion.transform().angleDegrees() == 0F
                || motion.translation().method_1027() > 1e-10) return null;
        int inside = fitted.endOnly().get(0);
        List<Integer> body = new ArrayList<>();
        for (int index = 0; index < opened.size(); index++) {
            if (index != inside && !motion.target().contains(index)) body.add(index);
        }
        List<Integer> panel = new ArrayList<>(motion.source());
        panel.sort(null);
        return new Plan(body, panel, inside, motion.transform());
    }
}
