// Stand-in for the primitive wrappers that Tink's Registry keeps in a private map; nothing in this app registers one.
package com.google.crypto.tink;

import java.util.concurrent.ConcurrentHashMap;

public final class PrimitiveWrapperRegistry {
    /** The registered wrappers, by the primitive class each makes. */
    public static final ConcurrentHashMap<Class, PrimitiveWrapper> wrappers = new ConcurrentHashMap<>();

    private PrimitiveWrapperRegistry() {
    }
}
