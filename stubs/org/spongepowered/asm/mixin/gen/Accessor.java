// Stand-in for Mixin's field accessor annotation (org.spongepowered.asm.mixin.gen.Accessor).
package org.spongepowered.asm.mixin.gen;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.METHOD)
public @interface Accessor {
    /**
     * This value is required here, while Mixin lets it be left out and then takes the field from
     * the method's name.
     */
    String value();
}
