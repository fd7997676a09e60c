/*
 * Keeps a layer's texts in insertion order, together with the set of ids to draw. draw visits the
 * texts in that order and passes the layer-wide bias to each visible one. Setters given an id that
 * was never added do nothing, and setVisible cannot mark such an id visible.
 */
package com.syritia;

import java.util.HashSet;
import java.util.LinkedHashMap;

/**
 * The texts of a layer by id. The bias moves every text of the layer at once.
 */
public class TextFactory {
	public final LinkedHashMap<String, Text> texts = new LinkedHashMap<String, Text>();
	/**
	 * Holds only ids present in texts, because setVisible checks first. invisibleAll empties this
	 * set but keeps the texts.
	 */
	public final HashSet<String> visibleIds = new HashSet<String>();
	protected float biasX = 0, biasY = 0;

	public void add(String id, Text text) {
		texts.put(id, text);
	}

	public void setMessage(String id, String message) {
		if (texts.containsKey(id))
			texts.get(id).setMessage(message);
	}

	public void setVisible(String id, boolean visible) {
		if (!texts.containsKey(id))
			return;
		if (visible)
			visibleIds.add(id);
		else
			visibleIds.remove(id);
	}

	public void setPosition(String id, float x, float y) {
		if (texts.containsKey(id))
			texts.get(id).setPosition(x, y);
	}

	public void setScale(String id, float scale) {
		if (texts.containsKey(id))
			texts.get(id).setScale(scale);
	}

	/**
	 * The bias is added at draw time and is not stored in the texts, so it can change every frame
	 * without touching them.
	 */
	public void setBias(float biasX, float biasY) {
		this.biasX = biasX;
		this.biasY = biasY;
	}

	public void draw() {
		for (String id : texts.keySet()) {
			if (visibleIds.contains(id))
				texts.get(id).draw(biasX, biasY);
		}
	}

	public void invisibleAll() {
		visibleIds.clear();
	}
}
