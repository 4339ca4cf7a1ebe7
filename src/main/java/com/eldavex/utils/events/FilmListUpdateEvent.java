package com.eldavex.utils.events;

/** The film list should reload. */
public class FilmListUpdateEvent {
}
