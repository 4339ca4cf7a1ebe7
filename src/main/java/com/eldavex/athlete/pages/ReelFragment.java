package com.eldavex.athlete.pages;

/**
 * The playlist of a reel; ReelActivity fills it.
 */
public class ReelFragment extends AbsBasePlayFragment {
}
