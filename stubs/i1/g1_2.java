// Stand-in for Tink's OutputPrefixType proto enum (shrunk name), in Tink's order (the ordinal is the proto number).
package i1;

public enum g1_2 {
    UNKNOWN_PREFIX,
    TINK,
    LEGACY,
    RAW,
    CRUNCHY
}
