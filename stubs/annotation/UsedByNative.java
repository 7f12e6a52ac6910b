// Stand-in for the UsedByNative annotation: marks members that native code calls, so a shrinker keeps them.
package annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface UsedByNative {
}
