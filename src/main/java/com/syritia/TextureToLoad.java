/*
 * A plain holder for one image's target layer, sprite id, asset file name, size, position and
 * initial visibility. Every value is fixed at construction and read back through getters, since
 * the class has no setters.
 */
package com.syritia;

/**
 * An image waiting to be loaded into a layer, one per frame while the loading screen shows.
 */
public class TextureToLoad {
	protected int layer;
	protected String id;
	protected String fileName;
	protected int width, height;
	protected int posX, posY;
	protected boolean visible;

	public TextureToLoad(int layer, String id, String fileName, int width, int height, int posX, int posY, boolean visible) {
		this.layer = layer;
		this.id = id;
		this.fileName = fileName;
		this.width = width;
		this.height = height;
		this.posX = posX;
		this.posY = posY;
		this.visible = visible;
	}

	public int getLayer() {
		return layer;
	}

	public String getId() {
		return id;
	}

	public String getFileName() {
		return fileName;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getPosX() {
		return posX;
	}

	public int getPosY() {
		return posY;
	}

	public boolean getVisible() {
		return visible;
	}
}
