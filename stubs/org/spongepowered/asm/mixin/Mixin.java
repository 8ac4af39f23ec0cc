// Stand-in for Mixin's class annotation (org.spongepowered.asm.mixin.Mixin), kept at run time for
// the runtime's stand-in (Mixins) to read.
package org.spongepowered.asm.mixin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Mixin {
    Class<?>[] value();
}
