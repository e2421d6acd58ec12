/*
 * Runtime-retained method marker that @Keep preserves through shrinking, so reflection can still
 * find annotated methods at runtime.
 */
package cc.dormerex.lib_webview.annotation;

import androidx.annotation.Keep;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Keep
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface PermissionCallback {}
