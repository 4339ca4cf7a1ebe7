package com.eldavex.utils.events;

/** A list load started (true) or ended (false). */
public class DataLoadedEvent {

    public final boolean isLoading;

    public DataLoadedEvent(boolean isLoading) {
        this.isLoading = isLoading;
    }
}
