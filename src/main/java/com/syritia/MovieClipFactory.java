package com.syritia;

/**
 * The movie clips of a layer. The program adds none, so there is nothing to advance or stop.
 */
public class MovieClipFactory {
	public void update(float step) {
	}

	public void stopAll() {
	}
}
