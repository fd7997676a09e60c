package com.syritia;

/**
 * A drawing layer: layers are drawn in the order of their ids, each with its sprites and texts.
 */
public class Layer {
	public int id;
	public SpriteFactory spriteFactory = new SpriteFactory();
	public TextFactory textFactory = new TextFactory();
	public TweenFactory tweenFactory = new TweenFactory();
	public MovieClipFactory movieClipFactory = new MovieClipFactory();

	public Layer(int id) {
		this.id = id;
	}
}
