package com.syritia;

import android.content.Context;

import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

/**
 * A message drawn one image per character; the image of a character c is ui/ + prefix + c + .png.
 * Each character image is loaded once, on the first draw that needs it.
 */
public class Text {
	protected static final float CHAR_WIDTH = 40f, CHAR_HEIGHT = 56f;

	protected String message;
	protected GL10 gl;
	protected Context context;
	protected float ratio, scale = 1f;
	protected int screenHeight;
	protected String prefix;
	protected float x = 0, y = 0;
	protected HashMap<Character, Sprite> characters = new HashMap<Character, Sprite>();

	public Text(String message, GL10 gl, Context context, float ratio, int screenHeight, String prefix) {
		this.message = message;
		this.gl = gl;
		this.context = context;
		this.ratio = ratio;
		this.screenHeight = screenHeight;
		this.prefix = prefix;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setPosition(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public void setScale(float scale) {
		this.scale = scale;
		characters.clear();
	}

	public void draw(float biasX, float biasY) {
		int charWidth = (int) (CHAR_WIDTH * ratio * scale);
		for (int i = 0; i < message.length(); i++) {
			char c = message.charAt(i);
			Sprite sprite = characters.get(c);
			if (sprite == null) {
				sprite = new Sprite("ui/" + prefix + c + ".png", charWidth, (int) (CHAR_HEIGHT * ratio * scale), gl, context, screenHeight);
				characters.put(c, sprite);
			}
			sprite.setPosition(x + biasX + i * charWidth, y + biasY);
			sprite.draw();
		}
	}
}
