// Stand-in for the game (Yarn: client.color.block.BlockColors), written from the mod's callers.
package net.minecraft;

public class class_324 {
    private final java.util.Map<class_2248, class_322> field_1996 = new java.util.HashMap<>(); // providers

    public void method_1690(class_322 provider, class_2248... blocks) { for (class_2248 block : blocks) field_1996.put(block, provider); } // registerColorProvider

    public int method_1697(class_2680 state, class_1920 world, class_2338 pos, int tintIndex) { // getColor
        class_322 provider = field_1996.get(state.method_26204());
        return provider == null ? -1 : provider.getColor(state, world, pos, tintIndex);
    }
}
