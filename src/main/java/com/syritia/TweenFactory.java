package com.syritia;

/**
 * The tweens of a layer. The program adds none, so an update has nothing to move.
 */
public class TweenFactory {
	public void update(float step) {
	}
}
