/*
 * Loads an asset image into a GL texture once, in the constructor, and draws it as a textured quad
 * measured in screen pixels. The vertex buffer is refilled from the current position and width on
 * every draw, so setPosition and setWidth take effect on the next draw. The texture coordinates
 * never change. draw switches texturing and both client arrays on for its own call and off again,
 * so it needs no setup from the caller.
 */
package com.syritia;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * An image from the assets as a GL texture, drawn as a quad of width x height screen pixels whose
 * top-left corner is the position set, y measured from the top of the screen.
 */
public class Sprite {
	protected GL10 gl;
	protected int texture;
	protected int width, height, screenHeight;
	protected float x = 0, y = 0;
	protected FloatBuffer vertexBuffer, textureBuffer;

	public Sprite(String assetPath, int width, int height, GL10 gl, Context context, int screenHeight) {
		this.gl = gl;
		this.width = width;
		this.height = height;
		this.screenHeight = screenHeight;

		Bitmap bitmap;
		try {
			InputStream in = context.getAssets().open(assetPath);
			bitmap = BitmapFactory.decodeStream(in);
			in.close();
		} catch (IOException e) {
			// A missing asset aborts construction with an unchecked exception that carries the
			// path.
			throw new IllegalStateException("Missing image " + assetPath, e);
		}
		texture = loadTexture(gl, bitmap);

		// Each buffer holds four 2D corners, that is 8 floats of 4 bytes, in native byte order so
		// GL reads them directly.
		vertexBuffer = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		textureBuffer = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		// The texture corners follow draw's vertex order: bottom-left, bottom-right, top-left,
		// top-right. v = 0, the bitmap's first row, goes to the top vertices, so the image is
		// upright.
		textureBuffer.put(new float[] {0, 1, 1, 1, 0, 0, 1, 0}).position(0);
	}

	/** Makes a GL texture of the bitmap, which is recycled, and returns its name. */
	public static int loadTexture(GL10 gl, Bitmap bitmap) {
		int[] textures = new int[1];
		gl.glGenTextures(1, textures, 0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
		// The pixels are already in GL after texImage2D, so the bitmap is freed here and callers
		// must not use it afterwards.
		bitmap.recycle();
		return textures[0];
	}

	public void setPosition(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void draw() {
		// Turns y, measured down from the top, into GL's upward y. For example, with screenHeight
		// 644, y 100 and height 50, the quad spans from 494 to 544.
		float top = screenHeight - y;
		vertexBuffer.put(new float[] {x, top - height, x + width, top - height, x, top, x + width, top}).position(0);

		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
		gl.glColor4f(1f, 1f, 1f, 1f);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBuffer);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureBuffer);
		// Four vertices drawn as a triangle strip make the two triangles of the quad.
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDisable(GL10.GL_TEXTURE_2D);
	}
}
