package com.eldavex.utils.events;

/** The current role or roster changed. */
public class RosterUpdateEvent {
}
