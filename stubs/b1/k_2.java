// Stand-in for Tink's Registry (shrunk name), only what TaggedHolder calls: key data and primitives come from Tink's own Registry.
package b1;

import com.google.crypto.tink.Registry;
import com.google.crypto.tink.proto.KeyData;
import com.google.crypto.tink.shaded.protobuf.i_2;
import com.google.crypto.tink.shaded.protobuf.j_2;
import com.google.crypto.tink.shaded.protobuf.x_2;

import i1.m0_2;
import i1.n0_2;
import i1.q0_2;

import java.security.GeneralSecurityException;
import java.util.concurrent.ConcurrentHashMap;

public final class k_2 {
    /** The registered primitive wrappers, by the primitive class they make. */
    public static final ConcurrentHashMap<Class, b1.i_2> e = new ConcurrentHashMap<>();

    /** newKeyData(template): a new key made by the key manager registered for the template's type. */
    public static n0_2 e(q0_2 template) throws GeneralSecurityException {
        KeyData data = Registry.newKeyData(template.toProto());
        x_2 builder = n0_2.t();
        n0_2.m((n0_2) builder.b, data.getTypeUrl());
        n0_2.n((n0_2) builder.b, new i_2(data.getValue().toByteArray()));
        int material = data.getKeyMaterialTypeValue();
        n0_2.o((n0_2) builder.b, material >= 0 && material < m0_2.values().length ? m0_2.values()[material] : m0_2.UNKNOWN_KEYMATERIAL);
        return (n0_2) builder.a();
    }

    /** getPrimitive(typeUrl, serializedKey, primitiveClass). */
    public static Object d(String typeUrl, j_2 serializedKey, Class primitiveClass) throws GeneralSecurityException {
        return Registry.getPrimitive(typeUrl, serializedKey.k(), primitiveClass);
    }
}
