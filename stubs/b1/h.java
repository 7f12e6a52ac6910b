// Stand-in for Tink's PrimitiveSet.Prefix (shrunk name): an output prefix as a map key, equal by content.
package b1;

import java.util.Arrays;

public final class h {
    private final byte[] prefix;

    public h(byte[] prefix) {
        this.prefix = prefix.clone();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof h && Arrays.equals(prefix, ((h) other).prefix);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(prefix);
    }
}
