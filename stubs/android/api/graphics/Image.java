package android.api.graphics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import app.core.ResourceLoader;

import java.io.IOException;
import java.io.InputStream;

/**
 * A stand-in for the engine's image class (android.api.graphics.Image, also named Animator and
 * android.api.a.c by the code): a Bitmap, loaded from the assets or made blank to draw into, such
 * as the 640x384 back buffer.
 */
public class Image {
	/** Read by Effects.resetClip; nothing sets them, so the play area stays 640x384. */
	public static boolean useCustomSize;
	public static int customWidth;
	public static int customHeight;

	public Bitmap a;

	private Image(Bitmap bitmap) {
		a = bitmap;
	}

	/** Loads an image from the assets; the name is opened as ResourceLoader.openAsset does. */
	public static Image load(String path) throws IOException {
		InputStream in = ResourceLoader.openAsset(path);
		Bitmap bitmap = BitmapFactory.decodeStream(in);
		in.close();
		if (bitmap == null) {
			throw new IOException("not an image: " + path);
		}
		return new Image(bitmap);
	}

	/** A blank (transparent) image of this size to draw into. */
	public static Image create(int width, int height) {
		return new Image(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
	}

	/** The same as create (GameView's name for it). */
	public static Image a(int width, int height) {
		return create(width, height);
	}

	/** A drawing surface that draws into this image. */
	public Graphics getGraphics() {
		return new Graphics(new Canvas(a));
	}

	/** The same as getGraphics (GameView's name for it). */
	public Graphics a() {
		return getGraphics();
	}
}
