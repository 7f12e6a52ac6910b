// Stand-in for Tink's PrimitiveWrapper, only what TaggedHolder calls.
package com.google.crypto.tink;

import java.security.GeneralSecurityException;

public interface PrimitiveWrapper {
    Class getInputPrimitiveClass();

    Object wrap(PrimitiveSet primitiveSet) throws GeneralSecurityException;
}
