/*
 * Runtime-retained annotation describing one permission entry: strings, alias, description and
 * perm. It is nested in CapacitorPlugin.permissions, and every value defaults to empty.
 */
package cc.dormerex.lib_webview.annotation;

import androidx.annotation.Keep;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
@Keep
public @interface Permission {
    String[] strings() default {};

    String alias() default "";

    String description() default "";

    String perm() default "";
}
