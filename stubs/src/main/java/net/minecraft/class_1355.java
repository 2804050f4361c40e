// Stand-in for the game (Yarn: entity.ai.goal.GoalSelector), written from the mod's callers.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** A mob's goals with their priorities (kept, not run). */
public class class_1355 {
    private final List<Object[]> goals = new ArrayList<>();

    public void method_6277(int priority, class_1352 goal) { goals.add(new Object[] {priority, goal}); } // add

    public void method_6280(class_1352 goal) { goals.removeIf(g -> g[1] == goal); } // remove
}
