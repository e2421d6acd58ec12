/*
 * Runtime-retained annotation carrying a plugin name and permission list; WxCapPlugin uses it to
 * declare its name.
 */
package cc.dormerex.lib_webview.annotation;

import androidx.annotation.Keep;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
@Keep
public @interface CapacitorPlugin {
    String name() default "";

    Permission[] permissions() default {};
}
