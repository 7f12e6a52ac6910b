// Stand-in for Tink's KeyTypeManager (shrunk name), only what TaggedHolder calls.
package c1;

import java.util.HashMap;
import java.util.Map;

public abstract class f_2 {
    /** The primitive factories, by the primitive class each makes. */
    public final Map<Class, Object> b = new HashMap<>();
    /** The kind of key material, as an ordinal. */
    public int d;

    /** getKeyType(): the type URL. */
    public abstract String a();

    /** keyFactory(). */
    public abstract b1.d c();
}
