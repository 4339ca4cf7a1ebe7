package com.eldavex.utils.events;

/** The reel list should reload. */
public class ReelListUpdateEvent {
}
