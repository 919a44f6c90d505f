// Stand-in for the Android support annotations' LayoutRes (not served by any registry here): a plain marker.
package android.support.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface LayoutRes {
}
