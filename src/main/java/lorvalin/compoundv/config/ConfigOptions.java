/*
 * Field annotation kept at runtime for reflection, carrying a required array of strings.
 */
package lorvalin.compoundv.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ConfigOptions {
    String[] value();
}
