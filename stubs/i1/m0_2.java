// Stand-in for Tink's KeyData.KeyMaterialType proto enum (shrunk name), in Tink's order (the ordinal is the proto number).
package i1;

public enum m0_2 {
    UNKNOWN_KEYMATERIAL,
    SYMMETRIC,
    ASYMMETRIC_PRIVATE,
    ASYMMETRIC_PUBLIC,
    REMOTE
}
