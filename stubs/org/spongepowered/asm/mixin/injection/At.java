// Stand-in for Mixin's injection point (org.spongepowered.asm.mixin.injection.At),
// kept at run time for the runtime's stand-in (Mixins) to read.
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface At {
    String value();
}
