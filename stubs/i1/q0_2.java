// Stand-in for Tink's KeyTemplate proto message (shrunk name), only what TaggedHolder calls, plus its form as Tink's own proto.
package i1;

import com.google.crypto.tink.proto.KeyTemplate;
import com.google.crypto.tink.proto.OutputPrefixType;
import com.google.crypto.tink.shaded.protobuf.i_2;
import com.google.crypto.tink.shaded.protobuf.j_2;
import com.google.crypto.tink.shaded.protobuf.x_2;
import com.google.protobuf.ByteString;

public final class q0_2 {
    String typeUrl = "";
    j_2 value = new i_2(new byte[0]);
    g1_2 outputPrefixType = g1_2.UNKNOWN_PREFIX;

    public static x_2 t() {
        return new x_2(new q0_2());
    }

    public static void m(q0_2 template, String typeUrl) {
        template.typeUrl = typeUrl;
    }

    public static void n(q0_2 template, j_2 value) {
        template.value = value;
    }

    public static void o(q0_2 template, g1_2 outputPrefixType) {
        template.outputPrefixType = outputPrefixType;
    }

    public g1_2 q() {
        return outputPrefixType;
    }

    /** The same template as Tink's proto, for Tink's registry. */
    public KeyTemplate toProto() {
        return KeyTemplate.newBuilder()
                .setTypeUrl(typeUrl)
                .setValue(ByteString.copyFrom(value.k()))
                .setOutputPrefixType(OutputPrefixType.forNumber(outputPrefixType.ordinal()))
                .build();
    }
}
