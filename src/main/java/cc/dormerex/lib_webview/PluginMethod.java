/*
 * Kept at runtime because PluginHandle finds annotated public methods by reflection. It keys them
 * by method name, so each callable name must be unique within a plugin.
 */
package cc.dormerex.lib_webview;

import androidx.annotation.Keep;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a plugin method the page may call. With returnType "none" the page's promise is resolved as
 * soon as the method has run; "promise" waits for the method's resolve or reject, and "callback"
 * (listeners) may answer many times.
 */
@Keep
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface PluginMethod {
    String RETURN_NONE = "none";

    String returnType() default "promise";
}
