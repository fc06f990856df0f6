package citrix;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the plugin whose handler receives the intercepted calls of a wrapper class (or of one
 * method); PluginAspect.findAnnotation reads it at run time.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface CtxPluginAnnotation {
    String plugin();
}
