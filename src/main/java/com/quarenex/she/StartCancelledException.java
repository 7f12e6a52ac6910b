package com.quarenex.she;

/** Thrown on the worker when a start was cancelled by a stop, an abort or a newer start. */
final class StartCancelledException extends Exception {
    StartCancelledException() {
        super("Speech recognition start was cancelled");
    }
}
