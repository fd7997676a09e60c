package com.syritia;

import java.util.HashSet;
import java.util.LinkedHashMap;

/**
 * The sprites of a layer by id, and which of them are drawn. An id that was never added is
 * ignored.
 */
public class SpriteFactory {
	public final LinkedHashMap<String, Sprite> sprites = new LinkedHashMap<String, Sprite>();
	public final HashSet<String> visibleIds = new HashSet<String>();

	public void add(String id, Sprite sprite) {
		sprites.put(id, sprite);
	}

	public void setVisible(String id, boolean visible) {
		if (!sprites.containsKey(id))
			return;
		if (visible)
			visibleIds.add(id);
		else
			visibleIds.remove(id);
	}

	public void setPosition(String id, float x, float y) {
		if (sprites.containsKey(id))
			sprites.get(id).setPosition(x, y);
	}

	public void setWidth(String id, int width) {
		if (sprites.containsKey(id))
			sprites.get(id).setWidth(width);
	}

	public void draw() {
		for (String id : sprites.keySet()) {
			if (visibleIds.contains(id))
				sprites.get(id).draw();
		}
	}

	public void invisibleAll() {
		visibleIds.clear();
	}
}
