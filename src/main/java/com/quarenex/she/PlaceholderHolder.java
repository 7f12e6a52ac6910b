package com.quarenex.she;

import java.util.Collections;
import java.util.List;

/** The cases the speech probe runs. */
final class PlaceholderHolder {
    static final List<Placeholder> placeholders = Collections.singletonList(new Placeholder());

    private PlaceholderHolder() {
    }
}
