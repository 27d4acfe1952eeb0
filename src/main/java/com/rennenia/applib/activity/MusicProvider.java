package com.rennenia.applib.activity;

/**
 * A screen with music of its own; AdActivity plays it while the screen is in front.
 */
public interface MusicProvider {

	int getMusicResource();
}
