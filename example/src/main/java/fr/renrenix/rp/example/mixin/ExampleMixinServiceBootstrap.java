// Stands in for the Fabric loader's Mixin service bootstrap, written from sponge-mixin's IMixinServiceBootstrap:
// names the example's service (listed in META-INF/services); nothing needs preparing before it.
package fr.renrenix.rp.example.mixin;

import org.spongepowered.asm.service.IMixinServiceBootstrap;

public final class ExampleMixinServiceBootstrap implements IMixinServiceBootstrap {
    @Override
    public String getName() {
        return "RenrenixExample";
    }

    @Override
    public String getServiceClassName() {
        return ExampleMixinService.class.getName();
    }

    @Override
    public void bootstrap() {
    }
}
