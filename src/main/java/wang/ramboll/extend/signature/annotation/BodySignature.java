/*
 * Marks a controller class or handler method for body signature checks; a non-blank value replaces
 * the default sign key.
 */
package wang.ramboll.extend.signature.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface BodySignature {

     String value() default "";
}
