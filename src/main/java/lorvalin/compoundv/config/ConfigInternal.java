/*
 * Field annotation kept at runtime so reflection can read it; it carries no values.
 */
package lorvalin.compoundv.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ConfigInternal {
}
