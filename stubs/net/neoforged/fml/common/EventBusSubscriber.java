/* Stand-in for FML's @EventBusSubscriber (cannot be had here): a class whose static @SubscribeEvent methods FML registers on a bus, on the listed sides. */
package net.neoforged.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import net.neoforged.api.distmarker.Dist;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EventBusSubscriber {
    String modid();
    Bus bus() default Bus.GAME;
    Dist[] value() default {Dist.CLIENT, Dist.DEDICATED_SERVER};

    /** The mod's own bus, or the game bus. */
    enum Bus { MOD, GAME }
}
