/*
 * Holds one tile map in static fields and draws it to a 640×384 view. load parses the map file,
 * then initialize loads one tile sheet per id and counts its columns; drawMap draws nothing until
 * that succeeds. drawMap clears the screen and either paints every visible tile straight to the
 * target or, with scrollCache set, keeps a wrap-around buffer, renders only newly exposed columns
 * and rows into it and copies it out in up to four pieces. getTerrain and isSolid answer collision
 * queries from the terrain bytes.
 */
package app.core;

import android.api.graphics.Image;
import android.api.graphics.Graphics;

import java.io.DataInputStream;
import java.io.InputStream;
import java.lang.reflect.Array;

public final class TileMap {

	/**
	 * Tile layers plus one: tileData holds layerTotal - 1 layers and each draw loop stops there.
	 */
	private static byte layerTotal;
	private static byte[] layerIds;
	private static Graphics graphics;
	private static Image viewBuffer;
	private static byte tileWidth;
	private static byte tileHeight;
	private static short mapWidth;
	private static short mapHeight;
	private static byte[] terrainTypes; // 碰撞检测与地形

	private static short[][] tileData; // 图块
	private static byte layerCount;
	private static Image[] tileImages;

	/**
	 * Tiles per row in each layer's sheet (image width / tileWidth), used to turn a tile number
	 * into a source cell.
	 */
	private static int[] tileColumns;

	private static Image[] tileImageCache;

    public static int wrapWidth;
    public static int wrapHeight;

    /**
     * Chooses the drawing path; set it before load, since initialize only builds the buffer and
     * fixes 64-pixel tiles when this is true.
     */
    public static boolean scrollCache = false;
    public static boolean disabled = false;

    private static boolean locked;
	private static boolean frozen;
    /**
     * Forces the next cached drawMap to render the whole view into the buffer and restart the
     * cached range.
     */
    public static boolean needsFullRedraw = true;
    private static boolean loaded; // 是否加载了地图
    /**
     * Tile range currently held in the buffer, compared with the new view to find what to render.
     */
    private static int cachedStartX;
    private static int cachedEndX;
    private static int cachedStartY;
    private static int cachedEndY;
    /**
     * Scratch source position shared between the draw loops and computeFlip, which mirrors it in
     * place.
     */
    static int drawX;
    static int drawY;

    private static int toIndex(int x, int y) {
		// Row-major index: width 100 and (5, 2) give 205; -1 outside the map.
		return (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) ? mapWidth
                * y + x : -1;
    }

	public static void freeze() {
		frozen = true;
	}

	public static void unfreeze() {
		frozen = false;
	}

	public static void lock() {
		locked = true;
	}

	public static void unlock() {
		locked = false;
	}

	public static int getPixelWidth() {
		return mapWidth * tileWidth;
	}

	public static int getPixelHeight() {
		return mapHeight * tileHeight;
	}

    public static int getTileWidth() {
		return tileWidth;
	}

    public static int getTileHeight() {
		return tileHeight;
	}

	/**
	 * Mirrors the source position held in drawX/drawY within the image size. Bit 2 mirrors x
	 * (result 1), bit 1 mirrors y (result 2), and both give 3. For example, width 256, tile 32 and
	 * drawX 64 give 256-64-32 = 160.
	 */
	private static int computeFlip(int flags, int imageWidth, int imageHeight) {
		int flip = 0;
		if (flags != 0) {
			if ((flags & 2) != 0) {
				if ((flags & 1) != 0) {
					flip = 3;
					drawX = imageWidth - drawX - tileWidth;
					drawY = imageHeight - drawY - tileHeight;
				} else {
					flip = 1;
					drawX = imageWidth - drawX - tileWidth;
				}
			} else if ((flags & 1) != 0) {
				flip = 2;
				drawY = imageHeight - drawY - tileHeight;
			}
		}
		return flip;
	}

	// 以图块为单位
	public static byte getTerrain(int x, int y) {
		if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
			// Negative bytes read as -1, others keep their low 5 bits (0..31); cells outside the
			// map give 0.
			return terrainTypes[toIndex(x, y)] < 0 ? (byte) -1
					: (byte) (terrainTypes[toIndex(x, y)] & 31);
		} else
			return 0;
	}

	public static boolean isSolid(int x, int y) {
		// Tests bit 6 of the terrain byte (shift by 5, then mask 2); cells outside the map are
		// never solid.
		return toIndex(x, y) >= 0
				&& ((byte) (terrainTypes[toIndex(x, y)] >> 5) & 2) != 0;
	}

    //释放地图中的图块
    public static void release() {
        // drawMap checks disabled, so it stops drawing before tileImages goes null; initialize
        // clears the flag.
        disabled = true;
        if (tileImages != null) {
            for (int i = 0; i < tileImages.length; i++) {
                tileImages[i] = null;
            }
            tileImages = null;
        }
        tileImageCache = null;
    }

	// 将图块范围渲染到环绕缓存图中
	private static void renderRange(int startX, int startY, int endX, int endY) {
		// Buffer positions wrap modulo the buffer size, so tile row startY lands at
		// tileHeight*startY % wrapHeight.
		int destY = tileHeight * startY % wrapHeight;
		for (; startY <= endY; startY++) {
			int xpos = tileWidth * startX % wrapWidth;
			for (int tileX = startX; tileX <= endX; tileX++) {
				int index = toIndex(tileX, startY);
				Effects.clipTo(graphics, xpos, destY, tileWidth, tileHeight);
				if (index != -1) {
					for (byte layer = 0; layer < layerTotal - 1; layer++) {
						if (tileData[layer][index] == -1) {
							// An empty bottom layer is painted over with a filled rectangle so the
							// slot does not keep what it held before wrapping.
							if (layer == 0)
								Effects.drawFilledRect(graphics, xpos, destY, tileWidth, tileHeight, -16777216);
						} else {
							int t = tileColumns[layer];
							// The short keeps flags from bit 13 up and the tile number in its low
							// 13 bits; with 8 columns, tile 19 is column 3, row 2.
							int flip = (tileData[layer][index] >> 13);
							int num = tileData[layer][index] & 8191;
							int srcY = (num / t) * tileHeight;
							int srcX = drawX = (num % t) * tileWidth;

                            drawY = srcY;

							flip = computeFlip(flip, tileImages[layer].a
							.getWidth(), tileImages[layer].a
							.getHeight());
							Effects.drawImageOrRect(graphics,
							tileImages[layer], xpos, destY, flip, drawX,
							drawY, srcX, srcY, tileWidth, tileHeight);
						}
					}
				}
				xpos += tileWidth;
				if (xpos >= wrapWidth)
					xpos -= wrapWidth;
			}
			destY += tileHeight;
			if (destY >= wrapHeight)
				destY -= wrapHeight;
		}
	}

	public static void drawMap(int x, int y, Graphics g) {
		Effects.fillScreenColor(g, 0);
        if (loaded)
		    if (!scrollCache) {
			    if (!disabled) {
				    int startX = x / tileWidth;
				    // One extra tile covers the partly visible edge: tileWidth 32 and x 100 give
				    // startX 3 and endX 3 + 20 + 1 = 24.
				    int endX = startX + 640 / tileWidth + 1;
				    int startY = y / tileHeight;
				    int endY = startY + 384 / tileHeight + 1;

				    for (int tileY = startY; tileY <= endY; tileY++) {
					    for (int tileX = startX; tileX <= endX; tileX++) {
						    int index = toIndex(tileX, tileY);
						    if (index != -1) {
							    int tileScreenX = tileWidth * tileX - x;
							    int tileScreenY = tileHeight * tileY - y;
							    for (byte layer = 0; layer < layerTotal - 1; layer++) {
								    if (tileData[layer][index] != -1) {
									    int t = tileColumns[layer];
									    int flip = (tileData[layer][index] >> 13);
									    int num = tileData[layer][index] & 8191;
									    int srcY = (num / t) * tileHeight;
									    int srcX = drawX = (num % t) * tileWidth;
									    drawY = srcY;

									    flip = computeFlip(flip,
									    tileImages[layer].a.getWidth(),
									    tileImages[layer].a.getHeight());

									    Effects.clipTo(g, tileScreenX, tileScreenY, tileWidth, tileHeight);
									    Effects.drawImageOrRect(g, tileImages[layer], tileScreenX, tileScreenY, flip, drawX, drawY, srcX, srcY, tileWidth, tileHeight);
								    }
							    }
						    }
					    }
				    }
			    }
		    } else if (!disabled) {
			    // 屏幕左上图块坐标
			    int startX = x / tileWidth;
			    int endX = 640 / tileWidth;
			    endX += startX + 1;
			    int startY = y / tileHeight;
			    int endY = 384 / tileHeight;
			    endY += startY + 1;

			    // 图块全部渲染到图片中
			    if (needsFullRedraw) {
				    needsFullRedraw = false;
				    renderRange(startX, startY, endX, endY);

				    cachedStartX = startX;
				    cachedEndX = endX;
				    cachedStartY = startY;
				    cachedEndY = endY;
			    }
			    // 画左右
			    if (cachedStartX != startX) {
				    int x1;
				    int x2;
				    // Scrolling right renders only the new columns past cachedEndX, scrolling left
				    // those before cachedStartX; with 64-pixel tiles, x moving from 0 to 70
				    // renders column 12 alone.
				    if (cachedStartX < startX) {
					    x1 = cachedEndX + 1;
					    x2 = endX;
				    } else {
					    x2 = cachedStartX - 1;
					    x1 = startX;
				    }
				    renderRange(x1, startY, x2, endY);
				    cachedStartX = startX;
				    cachedEndX = endX;
			    }
			    // 画上下
			    if (cachedStartY != startY) {
				    int y1;
				    int y2;
				    if (cachedStartY < startY) {
					    y1 = cachedEndY + 1;
					    y2 = endY;
				    } else {
					    y2 = cachedStartY - 1;
					    y1 = startY;
				    }
				    renderRange(startX, y1, endX, y2);
				    cachedStartY = startY;
				    cachedEndY = endY;
			    }

			    // cx/cy is the view's top-left inside the buffer and cw/ch where its far edge
			    // lands; x and y must be >= 0 or these remainders go negative.
			    int cx = x % wrapWidth;
			    int cy = y % wrapHeight;
			    int cw = (x + 640) % wrapWidth;
			    int ch = (y + 384) % wrapHeight;
			    // cw > cx means the view does not cross the buffer's right edge; otherwise it
			    // splits there. With wrapWidth 768 and x 300, cw is 172, so buffer columns
			    // 300..767 fill screen 0..467 and 0..171 fill the rest.
			    if (cw > cx)
				    if (ch > cy)
					    drawWrapSegment(g, cx, cy, 640, 384, 0, 0);
				    else {
					    drawWrapSegment(g, cx, cy, 640, 384 - ch, 0, 0);
					    drawWrapSegment(g, cx, 0, 640, ch, 0, 384 - ch);
				    }
			    else if (ch > cy) {
				    drawWrapSegment(g, cx, cy, 640 - cw, 384, 0, 0);
				    drawWrapSegment(g, 0, cy, cw, 384, 640 - cw, 0);
			    } else {
				    drawWrapSegment(g, cx, cy, 640 - cw, 384 - ch, 0, 0);
				    drawWrapSegment(g, cx, 0, 640 - cw, ch, 0, 384 - ch);
				    drawWrapSegment(g, 0, cy, cw, 384 - ch, 640 - cw, 0);
				    drawWrapSegment(g, 0, 0, cw, ch, 640 - cw, 384 - ch);
			    }
		    }
    }

	private static void drawWrapSegment(Graphics g, int xw, int yw, int width,
			int height, int x, int y) {
		// Clips to the screen rectangle, then draws the whole buffer shifted so buffer point (xw,
		// yw) lands at (x, y).
		Effects.clipTo(g, x, y, width, height);
		Effects.drawImage(g, viewBuffer, x - xw, y - yw);
	}

	/**
	 * Format: image count byte and that many id bytes, layerTotal byte, tile width and height
	 * bytes, map width and height shorts, (layerTotal - 1)×width×height tile shorts, then
	 * width×height terrain bytes. A read error leaves the map unloaded, as a missing file
	 * does.
	 */
	public static void load(String fileName) {
		try (InputStream stream = ResourceLoader.openAsset(fileName)) {
			if (stream == null) {
				loaded = false;
                return;
			}
			DataInputStream dis = new DataInputStream(stream);
			// layerCount is a signed byte; a value over 127 is negative, fails the allocation and
			// leaves the map unloaded.
			layerIds = new byte[layerCount = dis.readByte()];
			for (int i = 0; i < layerIds.length; i++) {
				layerIds[i] = dis.readByte();
			}
			layerTotal = dis.readByte();
			tileWidth = dis.readByte();
			tileHeight = dis.readByte();
			mapWidth = dis.readShort();
			mapHeight = dis.readShort();

			int dimensions[] = new int[2];
			int len = mapWidth * mapHeight;

			dimensions[0] = layerTotal - 1;
			dimensions[1] = len;

			tileData = (short[][]) Array.newInstance(short.class, dimensions);

			for (int layer = 0; layer < tileData.length; layer++) {
				for (int i = 0; i < tileData[layer].length; i++) {
					tileData[layer][i] = dis.readShort();
				}
			}
			terrainTypes = new byte[len];
			for (int i = 0; i < terrainTypes.length; i++) {
				terrainTypes[i] = dis.readByte();
			}
		} catch (Exception ex) {
			System.out.println("Map_err");
			loaded = false;
			return;
		}
		initialize();
	}

	private static void initialize() {
		if (scrollCache) {
			tileWidth = 64;
			tileHeight = 64;
			// + binds before &, so (128 + 640) & ~63 = 768 and (128 + 384) & ~63 = 512: the view
			// plus two tiles, rounded down to whole tiles.
			wrapWidth = tileWidth * 2 + 640 & ~(tileWidth - 1);
			wrapHeight = tileHeight * 2 + 384 & ~(tileHeight - 1);
			if (viewBuffer == null) {
				viewBuffer = Image
						.create(wrapWidth, wrapHeight);
				graphics = viewBuffer.getGraphics();
			}
			needsFullRedraw = true;
		}

		tileImages = new Image[layerCount];
		tileColumns = new int[layerCount];

		for (int i = 0; i < layerCount; i++) {
			if (tileImages[i] == null)
				tileImages[i] = ResourceLoader
                        .loadImage("/map/" + layerIds[i] + ".png");
            // tileImages must hold at least layerTotal - 1 entries, since the draw loops index it
            // by tile layer.
            tileColumns[i] = tileImages[i].a.getWidth() / tileWidth;
		}

        disabled = false;
        loaded = true;
	}
}
