package com.quarenex.she;

/** How a recognition session was asked to end: not at all, stop (decode what was heard) or abort. */
enum StopMode {
    NONE,
    STOP,
    ABORT
}
