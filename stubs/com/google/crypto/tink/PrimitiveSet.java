// Stand-in for Tink's PrimitiveSet: entry lists by output prefix and the primary entry, only what TaggedHolder calls.
package com.google.crypto.tink;

import com.google.crypto.tink.proto.KeyStatusType;
import com.google.crypto.tink.proto.OutputPrefixType;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public final class PrimitiveSet {
    /** The entries, by output prefix. */
    public final ConcurrentHashMap<Prefix, List<Entry>> entries = new ConcurrentHashMap<>();
    /** The primary entry. */
    public Entry primary;
    /** The class of the primitives held. */
    public final Class primitiveClass;

    public PrimitiveSet(Class primitiveClass) {
        this.primitiveClass = primitiveClass;
    }

    /** The entries stored under that prefix, or none. */
    public List<Entry> getPrimitive(byte[] identifier) {
        List<Entry> found = entries.get(new Prefix(identifier));
        return found != null ? found : Collections.emptyList();
    }

    /** A primitive with its key's output prefix and status. */
    public static final class Entry {
        private final byte[] identifier;
        private final KeyStatusType status;

        public Entry(Object primitive, byte[] identifier, KeyStatusType status, OutputPrefixType outputPrefixType) {
            this.identifier = identifier.clone();
            this.status = status;
        }

        /** The output prefix (a copy). */
        public byte[] getIdentifier() {
            return identifier.clone();
        }

        public KeyStatusType getStatus() {
            return status;
        }
    }

    /** An output prefix as a map key, equal by content. */
    public static final class Prefix {
        private final byte[] prefix;

        public Prefix(byte[] prefix) {
            this.prefix = prefix.clone();
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Prefix && Arrays.equals(prefix, ((Prefix) other).prefix);
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(prefix);
        }
    }
}
