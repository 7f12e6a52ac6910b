// Stand-in for Tink's KeyTypeManager, only what TaggedHolder calls.
package com.google.crypto.tink.internal;

import com.google.crypto.tink.shaded.protobuf.AbstractMessageLite;
import com.google.crypto.tink.shaded.protobuf.ByteString;
import com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException;

import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;

public abstract class KeyTypeManager {
    /** The primitive factories, by the primitive class each makes. */
    public final Map<Class, Object> factories = new HashMap<>();
    /** Which key manager this is; it decides the kind of key material. */
    public int tag;

    /** The type URL. */
    public abstract String getKeyType();

    public abstract KeyFactory keyFactory();

    /** Makes keys from key formats. */
    public interface KeyFactory {
        /** Creates a new key from a validated key format. */
        Object createKey(AbstractMessageLite keyFormat) throws GeneralSecurityException;

        AbstractMessageLite parseKeyFormat(ByteString serializedKeyFormat) throws InvalidProtocolBufferException;

        void validateKeyFormat(AbstractMessageLite keyFormat) throws GeneralSecurityException;
    }
}
