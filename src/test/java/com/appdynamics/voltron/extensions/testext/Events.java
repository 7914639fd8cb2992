package com.appdynamics.voltron.extensions.testext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What the test extensions did, read by the tests.
 */
public final class Events {
    public static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<String>());

    private Events() {
    }
}
