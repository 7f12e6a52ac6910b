// Stand-in for Tink's KeyStatusType proto enum (shrunk name), in Tink's order (the ordinal is the proto number).
package i1;

public enum o0_2 {
    UNKNOWN_STATUS,
    ENABLED,
    DISABLED,
    DESTROYED
}
