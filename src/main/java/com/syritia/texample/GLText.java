/*
 * Renders text from a TTF asset through a font atlas. load measures every printable ASCII
 * character, draws all of them into one bitmap of equal cells, 16 per row, and uploads it as a
 * single texture. Drawing must then run begin, any number of draw calls, and end, in that order.
 * begin sets the color, binds the atlas and enables the arrays; draw only fills buffers and issues
 * draws; end switches that state off. The scale multiplies quad size, pen advance, measured length
 * and height alike.
 */
package com.syritia.texample;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.syritia.Sprite;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Draws text in GL from a TTF font of the assets: load() renders the printable ASCII characters
 * into one texture of equal cells, and draw() puts one textured quad per character.
 */
public class GLText {
	/**
	 * Characters 32 (space) through 126 give 95 cells, which fill (95 + 15) / 16 = 6 rows.
	 */
	protected static final char FIRST_CHAR = 32, LAST_CHAR = 126;
	protected static final int COLUMNS = 16;

	protected GL10 gl;
	protected AssetManager assets;
	protected int texture;
	protected float[] charWidths = new float[LAST_CHAR - FIRST_CHAR + 1];
	protected float charHeight, cellWidth, cellHeight, textureWidth, textureHeight;
	protected float scale = 1f;
	protected FloatBuffer vertexBuffer, textureBuffer;

	public GLText(GL10 gl, AssetManager assets) {
		this.gl = gl;
		this.assets = assets;
		vertexBuffer = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		textureBuffer = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
	}

	public boolean load(String file, int size, int padX, int padY) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTextSize(size);
		paint.setColor(0xffffffff);
		paint.setTypeface(Typeface.createFromAsset(assets, file));

		Paint.FontMetrics metrics = paint.getFontMetrics();
		// Spans from top, which is negative and above the baseline, to bottom, rounded up. For
		// example, top -30.2 and bottom 7.9 give 39.
		charHeight = (float) Math.ceil(Math.abs(metrics.bottom) + Math.abs(metrics.top));
		float widest = 0;
		for (char c = FIRST_CHAR; c <= LAST_CHAR; c++) {
			charWidths[c - FIRST_CHAR] = paint.measureText(String.valueOf(c));
			widest = Math.max(widest, charWidths[c - FIRST_CHAR]);
		}
		// Every cell fits the widest character plus padding on both sides, with a minimum of 1
		// pixel. For example, widest 20.3 and padX 2 give 21 + 4 = 25.
		cellWidth = Math.max(1, (int) Math.ceil(widest) + 2 * padX);
		cellHeight = Math.max(1, (int) charHeight + 2 * padY);
		// This is ceiling division, so 95 characters in 16 columns need 6 rows and the last row is
		// only partly filled.
		int rows = (charWidths.length + COLUMNS - 1) / COLUMNS;
		textureWidth = cellWidth * COLUMNS;
		textureHeight = cellHeight * rows;

		Bitmap bitmap = Bitmap.createBitmap((int) textureWidth, (int) textureHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		for (char c = FIRST_CHAR; c <= LAST_CHAR; c++) {
			int index = c - FIRST_CHAR;
			// Cell index i sits at column i % 16 and row i / 16. Subtracting metrics.top, which is
			// negative, lowers the baseline so the glyph's top meets the cell top plus padY.
			canvas.drawText(String.valueOf(c), (index % COLUMNS) * cellWidth + padX,
					(index / COLUMNS) * cellHeight + padY - metrics.top, paint);
		}
		texture = Sprite.loadTexture(gl, bitmap);
		return true;
	}

	public void begin(float red, float green, float blue, float alpha) {
		gl.glColor4f(red, green, blue, alpha);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	}

	public void draw(String text, float x, float y) {
		for (int i = 0; i < text.length(); i++) {
			int index = text.charAt(i) - FIRST_CHAR;
			// Characters outside 32..126 are skipped without moving the pen.
			if (index < 0 || index >= charWidths.length)
				continue;
			// The cell corners as fractions of the atlas size. For example, index 17 is column 1,
			// row 1, so u = 1/16 and v = 1/6.
			float u = (index % COLUMNS) * cellWidth / textureWidth, v = (index / COLUMNS) * cellHeight / textureHeight;
			float u2 = u + cellWidth / textureWidth, v2 = v + cellHeight / textureHeight;
			float w = cellWidth * scale, h = cellHeight * scale;
			// y grows upward here. The lower vertices take v2, the cell's lower bitmap edge, so
			// the glyph stands upright.
			vertexBuffer.put(new float[] {x, y, x + w, y, x, y + h, x + w, y + h}).position(0);
			textureBuffer.put(new float[] {u, v2, u2, v2, u, v, u2, v}).position(0);
			gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBuffer);
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureBuffer);
			gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
			// The pen advances by the character's measured width rather than the cell width, so
			// neighbouring quads overlap by the padding and the spacing follows the font.
			x += charWidths[index] * scale;
		}
	}

	public void end() {
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDisable(GL10.GL_TEXTURE_2D);
	}

	public void setScale(float scale) {
		this.scale = scale;
	}

	public float getLength(String text) {
		float length = 0;
		for (int i = 0; i < text.length(); i++) {
			int index = text.charAt(i) - FIRST_CHAR;
			if (index >= 0 && index < charWidths.length)
				length += charWidths[index];
		}
		// Uses the same per-character widths and skips the same characters as draw, so the result
		// equals draw's total advance at the current scale.
		return length * scale;
	}

	public float getCharHeight() {
		return charHeight * scale;
	}
}
