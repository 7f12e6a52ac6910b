package com.quarenex.she;

import java.util.Collections;
import java.util.List;

/** The cases the speech probe runs. */
final class ProbeCases {
    static final List<ProbeCase> all = Collections.singletonList(new ProbeCase());

    private ProbeCases() {
    }
}
