package android.api.graphics;

import android.api.a.a_2;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * A stand-in for the engine's drawing surface (android.api.graphics.Graphics, also named
 * android.api.a.b_2 by the code), J2ME Graphics style, drawing on an Android Canvas. Colours are
 * 0xRRGGBB; drawRegion takes J2ME Sprite transforms (0 none, 1 mirror+rot180, 2 mirror, 3 rot180,
 * 4 mirror+rot270, 5 rot90, 6 rot270, 7 mirror+rot90) and puts the top-left of the result at x,y.
 */
public class Graphics {
	private static final int[] ROTATION = {0, 180, 0, 180, 270, 90, 270, 90};

	private final Canvas canvas;
	private final Paint paint = new Paint();
	private Paint font = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int color;

	Graphics(Canvas canvas) {
		this.canvas = canvas;
		canvas.save();
		setColor(0);
	}

	public void setColor(int rgb) {
		color = rgb & 0xFFFFFF;
		paint.setColor(0xFF000000 | color);
	}

	/** The same as setColor. */
	public void a(int rgb) {
		setColor(rgb);
	}

	/** The current colour, 0xRRGGBB. */
	public int a() {
		return color;
	}

	/** Sets the font that drawString uses. */
	public void a(a_2 font) {
		this.font = font;
	}

	public void setClip(int x, int y, int w, int h) {
		canvas.restore();
		canvas.save();
		canvas.clipRect(x, y, x + w, y + h);
	}

	/** Narrows the clip to its intersection with this rectangle. */
	public void clipRect(int x, int y, int w, int h) {
		canvas.clipRect(x, y, x + w, y + h);
	}

	public void fillRect(int x, int y, int w, int h) {
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(x, y, x + w, y + h, paint);
	}

	/** Fills with this colour and alpha, leaving the current colour as it was. */
	public void fillRectArgb(int x, int y, int w, int h, int alpha, int red, int green, int blue) {
		paint.setColor(alpha << 24 | red << 16 | green << 8 | blue);
		fillRect(x, y, w, h);
		setColor(color);
	}

	/** Outlines a rectangle w+1 by h+1 pixels, as J2ME does. */
	public void drawRect(int x, int y, int w, int h) {
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawRect(x + 0.5f, y + 0.5f, x + w + 0.5f, y + h + 0.5f, paint);
	}

	public void drawLine(int x1, int y1, int x2, int y2) {
		canvas.drawLine(x1 + 0.5f, y1 + 0.5f, x2 + 0.5f, y2 + 0.5f, paint);
	}

	/** A pie slice; angles in degrees, counter-clockwise from three o'clock. */
	public void fillArc(int x, int y, int w, int h, int startAngle, int arcAngle) {
		paint.setStyle(Paint.Style.FILL);
		canvas.drawArc(new RectF(x, y, x + w, y + h), -startAngle, -arcAngle, true, paint);
	}

	/** Draws w by h ARGB pixels, rows scan apart; a zero alpha byte is transparent. */
	public void drawRgb(int[] pixels, int scan, int x, int y, int w, int h) {
		canvas.drawBitmap(Bitmap.createBitmap(pixels, 0, scan, w, h, Bitmap.Config.ARGB_8888), x, y, null);
	}

	/** Draws the image with its top-left at x,y. */
	public void drawImage(Image img, int x, int y) {
		canvas.drawBitmap(img.a, x, y, null);
	}

	/** Draws the region srcX,srcY,w,h of the image, transformed, with its top-left at x,y. */
	public void drawRegion(Image img, int srcX, int srcY, int w, int h, int transform, int x, int y) {
		Matrix matrix = new Matrix();
		if (transform == 1 || transform == 2 || transform == 4 || transform == 7) {
			matrix.postScale(-1, 1);
		}
		matrix.postRotate(ROTATION[transform]);
		RectF region = new RectF(srcX, srcY, srcX + w, srcY + h);
		matrix.mapRect(region);
		matrix.postTranslate(x - Math.round(region.left), y - Math.round(region.top));
		canvas.save();
		canvas.clipRect(x, y, x + Math.round(region.width()), y + Math.round(region.height()));
		canvas.drawBitmap(img.a, matrix, null);
		canvas.restore();
	}

	/** Draws the image scaled by sx,sy about the centre it has when drawn unscaled at x,y. */
	public void drawScaled(Image img, int x, int y, float sx, float sy) {
		canvas.save();
		canvas.scale(sx, sy, x + img.a.getWidth() / 2f, y + img.a.getHeight() / 2f);
		canvas.drawBitmap(img.a, x, y, null);
		canvas.restore();
	}

	/** The same as drawScaled. */
	public void a(Image img, int x, int y, float sx, float sy) {
		drawScaled(img, x, y, sx, sy);
	}

	/** Draws the text in the current colour and font with its top-left at x,y. */
	public void drawString(String text, int x, int y) {
		font.setColor(0xFF000000 | color);
		canvas.drawText(text, x, y - font.ascent(), font);
	}
}
