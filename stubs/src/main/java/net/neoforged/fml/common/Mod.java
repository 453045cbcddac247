// Stand-in of the NeoForge loader API for galriria: not the loader's code, written from the mod's calls.
package net.neoforged.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import net.neoforged.api.distmarker.Dist;

/**
 * Marks a mod's entry class: the loader constructs it with the mod bus and the mod's container,
 * on the sides listed in dist.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Mod {

    /** The mod id. */
    String value();

    /** The sides the class is loaded on. */
    Dist[] dist() default {Dist.CLIENT, Dist.DEDICATED_SERVER};
}
