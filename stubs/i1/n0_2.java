// Stand-in for Tink's KeyData proto message (shrunk name), only what TaggedHolder calls.
package i1;

import com.google.crypto.tink.shaded.protobuf.i_2;
import com.google.crypto.tink.shaded.protobuf.j_2;
import com.google.crypto.tink.shaded.protobuf.x_2;

public final class n0_2 {
    String typeUrl = "";
    j_2 value = new i_2(new byte[0]);
    m0_2 keyMaterialType = m0_2.UNKNOWN_KEYMATERIAL;

    public static x_2 t() {
        return new x_2(new n0_2());
    }

    public static void m(n0_2 data, String typeUrl) {
        data.typeUrl = typeUrl;
    }

    public static void n(n0_2 data, j_2 value) {
        data.value = value;
    }

    public static void o(n0_2 data, m0_2 keyMaterialType) {
        data.keyMaterialType = keyMaterialType;
    }

    public m0_2 q() {
        return keyMaterialType;
    }

    public String r() {
        return typeUrl;
    }

    public j_2 s() {
        return value;
    }
}
