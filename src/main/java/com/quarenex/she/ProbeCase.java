package com.quarenex.she;

/** One case of the speech probe (one second of silence must decode to no text). */
final class ProbeCase {
}
