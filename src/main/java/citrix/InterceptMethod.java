package citrix;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a wrapper method whose calls are handed to the plugin handler; wrap means the handler is
 * asked around the call (before, and after when it asks for it).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface InterceptMethod {
    boolean wrap() default false;
}
