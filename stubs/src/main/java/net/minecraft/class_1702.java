// Stand-in for the game (Yarn: entity.player.HungerManager), written from the mod's callers.
package net.minecraft;

/** Food level (0-20) and saturation. */
public class class_1702 {
    private int foodLevel = 20;
    private float saturationLevel = 5.0F;
    private float exhaustion;

    public void method_7585(int food, float saturationModifier) { // add
        this.foodLevel = Math.min(food + foodLevel, 20);
        this.saturationLevel = Math.min(saturationLevel + food * saturationModifier * 2.0F, foodLevel);
    }

    public int method_7586() { return foodLevel; } // getFoodLevel

    public void method_7580(int foodLevel) { this.foodLevel = foodLevel; } // setFoodLevel

    public float method_7589() { return saturationLevel; } // getSaturationLevel

    public void method_7581(float saturationLevel) { this.saturationLevel = saturationLevel; } // setSaturationLevel

    public boolean method_7587() { return foodLevel < 20; } // isNotFull

    /**
     * Exhaustion only builds up in this stub, and nothing turns it into lost saturation or food as
     * the game's per-tick update does.
     */
    public void method_7583(float exhaustion) { this.exhaustion = Math.min(this.exhaustion + exhaustion, 40.0F); } // addExhaustion

    public void method_7584(class_2487 nbt) { // readNbt
        if (nbt.method_10573("foodLevel", 99)) {
            foodLevel = nbt.method_10550("foodLevel");
            saturationLevel = nbt.method_10583("foodSaturationLevel");
            exhaustion = nbt.method_10583("foodExhaustionLevel");
        }
    }

    public void method_7582(class_2487 nbt) { // writeNbt
        nbt.method_10569("foodLevel", foodLevel);
        nbt.method_10548("foodSaturationLevel", saturationLevel);
        nbt.method_10548("foodExhaustionLevel", exhaustion);
    }
}
