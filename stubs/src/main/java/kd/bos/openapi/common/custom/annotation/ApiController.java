// Stand-in for the Kingdee platform's OpenAPI annotation: the class serves OpenAPI routes.
package kd.bos.openapi.common.custom.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ApiController {

    /** the app */
    String value() default "";

    String desc() default "";
}
