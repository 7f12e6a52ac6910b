// Stand-in for Tink's PrimitiveWrapper (shrunk name), only what TaggedHolder calls.
package b1;

import androidx.emoji2.text.u_2;

import java.security.GeneralSecurityException;

public interface i_2 {
    /** getInputPrimitiveClass(). */
    Class a();

    /** wrap(primitiveSet). */
    Object b(u_2 primitiveSet) throws GeneralSecurityException;
}
