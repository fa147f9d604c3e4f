package android.api.a;

import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * A stand-in for the engine's font (android.api.a.a_2): the text paint that a drawing surface
 * takes with Graphics.a(a_2) and draws strings with.
 */
public class a_2 extends Paint {
	/** Plain style. */
	public static final int j = Typeface.NORMAL;
	/** Text size in pixels, the cell size of the game's bitmap font. */
	public static final int g = 16;

	private a_2() {
		super(Paint.ANTI_ALIAS_FLAG);
	}

	/** A font of this Typeface style and pixel size. */
	public static a_2 a(int style, int size) {
		a_2 font = new a_2();
		font.setTypeface(Typeface.defaultFromStyle(style));
		font.setTextSize(size);
		return font;
	}
}
