package com.eldavex.utils;

import com.squareup.otto.Bus;

/** The app's event bus (one per process, see internal.BusProvider). */
public class KOIBus extends Bus {
}
