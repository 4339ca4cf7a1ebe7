package com.eldavex.utils.internal;

import com.eldavex.utils.KOIBus;

/** Gives the one process-wide event bus. */
public class BusProvider {

    private static final KOIBus BUS = new KOIBus();

    public KOIBus get() {
        return BUS;
    }
}
