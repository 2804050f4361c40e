// Stand-in for the game (Yarn: world.EntityView), written from the mod's callers.
package net.minecraft;

import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

public interface class_1924 {
    List<class_1297> method_8333(class_1297 except, class_238 box, Predicate<? super class_1297> predicate); // getOtherEntities

    <T extends class_1297> List<T> method_18023(class_5575<class_1297, T> filter, class_238 box, Predicate<? super T> predicate); // getEntitiesByType

    List<? extends class_1657> method_18456(); // getPlayers

    default <T extends class_1297> List<T> method_8390(Class<T> entityClass, class_238 box, Predicate<? super T> predicate) { // getEntitiesByClass
        return method_18023(class_5575.method_31795(entityClass), box, predicate);
    }

    default List<class_1297> method_8335(class_1297 except, class_238 box) { return method_8333(except, box, e -> !e.method_7325()); } // getOtherEntities

    default class_1657 method_18470(UUID uuid) { // getPlayerByUuid
        for (class_1657 player : method_18456()) if (uuid.equals(player.method_5667())) return player;
        return null;
    }

    default class_1657 method_18459(double x, double y, double z, double maxDistance, Predicate<class_1297> targetPredicate) { // getClosestPlayer
        class_1657 best = null;
        double bestDistance = -1.0D;
        for (class_1657 player : method_18456()) {
            if (targetPredicate != null && !targetPredicate.test(player)) continue;
            double d = player.method_5649(x, y, z);
            if ((maxDistance < 0.0D || d < maxDistance * maxDistance) && (bestDistance == -1.0D || d < bestDistance)) { bestDistance = d; best = player; }
        }
        return best;
    }
}
