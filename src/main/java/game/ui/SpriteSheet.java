/*
 * Reads sprite and tile data from a stream of big-endian shorts and draws animation frames into
 * GameScreen.frameBuffer from images in GameScreen.actorImages. A frame is a list of parts. Each
 * part points at a source rectangle in one image and adds flip or rotate flags and an offset. Tile
 * cells are grouped by cell type and read through bounded getters that return -1 when out of
 * range. load must run first, since every array stays null until then.
 */
package game.ui;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import app.core.Effects;

final class SpriteSheet {
	short[] tileIds;
	short[] frameRects;
	short[] frameParts;
	short[] cellFlags;
	short[][] frameIndices;
	short[][] cellData;
	short[] cellCounts;
	short[] spriteInfo;
	short[] cellImages;
	boolean loaded = false;

	/**
	 * Reads the packed third short of a cell, with nibble 0 being the lowest four bits. For
	 * example, a value of 0x9123 with nibble 3 gives (0x9123 >> 12) & 15 = 9, which isExitCell
	 * counts as an exit.
	 */
	final int getCellNibble(int cellType, int idx, int nibble) {
		if (cellCounts != null && cellType >= 0 && cellType < cellCounts.length
				&& idx >= 0 && idx < cellCounts[cellType])
			return (cellData[cellType][idx * 3 + 2] >> nibble * 4) & 15;
		else return -1;
	}

	final void drawFrame(int x, int y, boolean flipX, boolean flipY, int anim) {
		short[] parts = frameIndices[anim];
		// Each part takes four shorts: rectangle index, flip flags, x offset and y offset. Each
		// rectangle takes five: source x, y, width, height and image id.
		for (int i = 0; i < parts.length; i += 4) {
			int idx = parts[i] * 5;
			int flipFlags = parts[i + 1];
			short wx = frameRects[idx];
			int wy = frameRects[idx + 1];
			int w = frameRects[idx + 2];
			int h = frameRects[idx + 3];
			short img = frameRects[idx + 4];
			if (GameScreen.actorImages[img] == null) {
				GameLogic.log("RenderSprite ERR: imgID=" + img + " Frame=" + anim);
				continue;
			}
			int texW = GameScreen.actorImages[img].a.getWidth();
			int texH = GameScreen.actorImages[img].a.getHeight();
			// Trims the source rectangle to the texture, e.g. wx 60 and w 16 on a 64-wide image
			// leave w 4; a part left with no area is skipped.
			if (wx + w > texW) w = texW - wx;
			if (wy + h > texH) h = texH - wy;
			if (w <= 0 || h <= 0) continue;
			int rX, rY;
			// Mirroring reflects the offset and shifts the part left by its on-screen width, then
			// toggles bit 1 so the source is read mirrored; e.g. x 100, offset 10 and w 16 give rX
			// 74.
			if (flipX) {
				rX = x - parts[i + 2];
				rX = (flipFlags & 4) == 0 ? rX - w : rX - h;
				flipFlags ^= 1;
			} else rX = x + parts[i + 2];
			if (flipY) {
				rY = y - parts[i + 3];
				rY = (flipFlags & 4) == 0 ? rY - h : rY - w;
				flipFlags ^= 2;
			} else rY = y + parts[i + 3];
			// flag 4 marks a rotated part: on screen its width and height swap
			int drawH = (flipFlags & 4) != 0 ? w : h;
			int drawW = (flipFlags & 4) != 0 ? h : w;
			// Moves the source origin to match the final flip or rotate combination, e.g. flags 1
			// with texW 64, wx 8 and w 16 read from 40. Values outside 1 to 7 draw unflipped.
			switch (flipFlags) {
				case 1: wx = (short)(texW - wx - w); break;
				case 2: wy = texH - wy - h; break;
				case 3: wx = (short)(texW - wx - w); wy = texH - wy - h; break;
				case 4: short tmp = wx; wx = (short)(texH - wy - h); wy = tmp; break;
				case 5: short t2 = wx; wx = (short)wy; wy = t2; break;
				case 6: short t3 = wx; wx = (short)(texH - wy - h); wy = texW - t3 - w; break;
				case 7: short t4 = wx; wx = (short)wy; wy = texW - t4 - w; break;
				default: flipFlags = 0; break;
			}
			// Parts wholly outside the 384 rows are skipped and the rest are clipped vertically,
			// e.g. rY -10 with height 30 keeps 20 rows starting at row 0.
			if (rY + drawH < 0 || rY >= 384) continue;
			if (rY < 0) Effects.clipTo(GameScreen.frameBuffer, rX, 0, drawW, drawH + rY);
			else if (rY + drawH > 384) Effects.clipTo(GameScreen.frameBuffer, rX, rY, drawW, 384 - rY);
			else Effects.clipTo(GameScreen.frameBuffer, rX, rY, drawW, drawH);
			Effects.drawImageOrRect(GameScreen.frameBuffer, GameScreen.actorImages[img],
				rX, rY, flipFlags, wx, wy,
				frameRects[idx], frameRects[idx + 1], frameRects[idx + 2], frameRects[idx + 3]);
		}
	}

	final void load(InputStream s) throws IOException {
		if (s == null) return;
		DataInputStream dis = new DataInputStream(s);
		tileIds = new short[dis.readShort()];
		for (int i = 0; i < tileIds.length; i++) tileIds[i] = dis.readShort();
		frameRects = new short[dis.readShort() * 5];
		for (int i = 0; i < frameRects.length; i++) frameRects[i] = dis.readShort();
		short frameCount = dis.readShort();
		frameParts = new short[frameCount * 8];
		frameIndices = new short[frameCount][];
		for (int i = 0; i < frameCount; i++) {
			short partCount = dis.readShort();
			frameIndices[i] = new short[partCount * 4];
			for (int j = 0; j < frameIndices[i].length; j++)
				frameIndices[i][j] = dis.readShort();
			for (int j = 0; j < 8; j++) frameParts[i * 8 + j] = dis.readShort();
		}
		short cellTypeCount = dis.readShort();
		cellCounts = new short[cellTypeCount];
		cellFlags = new short[cellTypeCount];
		cellData = new short[cellTypeCount][];
		spriteInfo = new short[cellTypeCount];
		cellImages = new short[cellTypeCount * 4];
		for (int i = 0; i < cellTypeCount; i++) {
			short cellCount = dis.readShort();
			// The getters bound tile indices by this count.
			cellCounts[i] = cellCount;
			cellData[i] = new short[cellCount * 3];
			for (int j = 0; j < cellData[i].length; j++) cellData[i][j] = dis.readShort();
			for (int j = 0; j < 4; j++) cellImages[i * 4 + j] = dis.readShort();
			cellFlags[i] = dis.readShort();
		}
		loaded = true;
	}

	/**
	 * These flag tests index cellFlags directly, so unlike the tile getters they throw for an
	 * index outside the loaded cell types.
	 */
	final boolean isBlocking(int cellIdx) { return (cellFlags[cellIdx] & 1) != 0; }
	final boolean isExitCell(int cellType, int tile) { return getCellNibble(cellType, tile, 3) == 9; }

	final int getCellImage(int cellType, int tile) {
		if (cellCounts != null && cellType >= 0 && cellType < cellCounts.length
				&& tile >= 0 && tile < cellCounts[cellType]) {
			short img = cellData[cellType][tile * 3 + 1];
			// A negative stored image id is reported as -1, the same value an out-of-range lookup
			// returns.
			if (img < 0) img = -1;
			return img;
		}
		return -1;
	}

	final boolean isSolidBody(int cellIdx) { return (cellFlags[cellIdx] & 2) != 0; }
	final boolean isClimbable(int cellIdx) { return (cellFlags[cellIdx] & 8) != 0; }

	final int getCellTile(int cellType, int tile) {
		if (cellCounts != null && cellType >= 0 && cellType < cellCounts.length
				&& tile >= 0 && tile < cellCounts[cellType])
			return cellData[cellType][tile * 3];
		return -1;
	}

	final boolean isHazard(int cellIdx) { return (cellFlags[cellIdx] & 0x20) != 0; }
}
