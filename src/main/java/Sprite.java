/*
 * Plays frame animations for a fixed pool of 256 sprites over 44 views whose sequences, frames and
 * drawing parts are loaded from view.dat into shared static tables, with images decoded from PNG
 * resources that can have a palette file written into their PLTE chunk. loadViews must run before
 * spawn, because it fills the pool and the tables, and loadImageTable must run before any image is
 * fetched. spawn takes the next free pool slot, counts a reference on its image and positions it
 * at sequence 0. advance then steps through the sequence data once per tick and paint draws the
 * current frame's parts. release and releaseUnused give images back.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
	/**
	 * Slots below activeCount are in use and the rest are free; loadViews creates every slot.
	 */
	public static Sprite[] pool = new Sprite[256];
	public static int activeCount = 0;
	public static short[] frameTableStart = new short[44];
	public static byte[] imageIndex = new byte[44];
	public static short[] boundsLeft = new short[44];
	public static short[] boundsTop = new short[44];
	public static short[] boundsRight = new short[44];
	public static short[] boundsBottom = new short[44];
	public static short[] boundsWidth = new short[44];
	public static short[] boundsHeight = new short[44];
	/**
	 * Maps a global sequence number to its first step in sequenceData and frameRefs; loadViews
	 * writes the total step count after the last sequence.
	 */
	public static short[] sequenceTable = new short[900];
	/**
	 * Each step holds a tick count when it is zero or more, or a control code: -1 loops and -2
	 * ends the sequence.
	 */
	public static byte[] sequenceData = new byte[1750];
	/**
	 * Frame index for each step, or for a -1 step the jump offset from the sequence's first step.
	 */
	public static short[] frameRefs = new short[1750];
	/**
	 * First part of each frame; the next entry marks where that frame's parts end.
	 */
	public static short[] partStarts = new short[1250];
	/**
	 * Each part's entry here is an attribute index that selects its type, colour, offsets and size
	 * in the tables below.
	 */
	public static short[] partImages = new short[1500];
	public static short[] partX = new short[1500];
	public static short[] partY = new short[1500];
	public static byte[] partTypes = new byte[1500];
	public static byte[] partColors = new byte[1500];
	public static short[] partOffsetX = new short[1500];
	public static short[] partOffsetY = new short[1500];
	public static short[] partWidths = new short[1500];
	public static short[] partHeights = new short[1500];
	public static int[] palette = new int[256];
	public int animationId;
	public int sequenceIndex;
	public int dataPos;
	public int frameTicks;
	public Image image;
	/**
	 * Bit 4 pauses advance; bit 8 is set once the sequence reaches its end.
	 */
	public int flags;
	/**
	 * Number of ticks consumed by each advance call.
	 */
	public int stepCount;
	public int startFrame;
	public static final Image[] images = new Image[44];
	public static final byte[] imageFileIds = new byte[44];
	public static final byte[] paletteFileIds = new byte[44];
	public static final byte[] hasPalette = new byte[44];
	public static final short[] imageWidths = new short[44];
	/**
	 * Counts getImage calls per image that have not yet been matched by a release.
	 */
	public static final byte[] refCounts = new byte[44];
	public static byte[] pngBuffer = null;
	public static int[] crcTable = null;
	public static int idatOffset = -1;
	public static int plteOffset = -1;
	public static int pngLength = 0;
	
	public static final Sprite spawn(int animationId) {
		return spawnWithPalette(animationId, -1);
	}
	
	public static final Sprite spawnWithPalette(int animationId, int palNum) {
		// Returns null when all 256 slots are active.
		if (activeCount == pool.length) return null;
		
		Sprite sprite = pool[activeCount];
		sprite.animationId = animationId;
		sprite.flags = 0;
		sprite.stepCount = 1;
		sprite.sequenceIndex = 0;
		sprite.dataPos = 0;
		sprite.frameTicks = 0;
		sprite.startFrame = 0;
		// The override is stored per image index, so it applies to every view that shares that
		// image, and only takes effect if the image is not already cached.
		if (palNum >= 0) paletteFileIds[imageIndex[sprite.animationId]] = (byte) palNum;
		
		sprite.image = getImage(imageIndex[sprite.animationId]);
		sprite.start(0);
		activeCount++;
		return sprite;
	}
	
	public static final Sprite release(Sprite sprite) {
		for (int i = 0; i < activeCount; i++) {
			if (sprite == pool[i]) {
				return removeAt(i);
			}
		}
		return null;
	}
	
	private static Sprite removeAt(int index) {
		releaseImage(pool[index].image);
		pool[index].image = null;
		activeCount--;
		// swap the freed sprite behind the active ones so it can be reused
		Sprite temp = pool[index];
		pool[index] = pool[activeCount];
		pool[activeCount] = temp;
		return null;
	}
	
	public static final void loadViews() {
		for (int i = 0; i < pool.length; i++) {
			pool[i] = new Sprite();
		}
		// Running offsets where each view's rows are appended after the previous view's.
		int seqTableBase = 0;
		int seqDataIdx = 0;
		int partStartBase = 0;
		int partImgBase = 0;
		int partAttrBase = 0;
		int paletteIdx = 0;
		
		try {
			DataInputStream in = GameUtils.openDataStream("view.dat");
			for (int viewIdx = 0; viewIdx < 44; viewIdx++) {
				frameTableStart[viewIdx] = (short) seqTableBase;
				imageIndex[viewIdx] = in.readByte();
				int anchorX = in.readByte();
				int anchorY = in.readByte();
				// Sentinels that the first part replaces; a view without parts keeps them and its
				// width and height are not written.
				boundsLeft[viewIdx] = 1024;
				boundsTop[viewIdx] = 1024;
				boundsRight[viewIdx] = -1024;
				boundsBottom[viewIdx] = -1024;
				int seqEntryCount = in.readUnsignedShort();
				GameUtils.readShortTable(sequenceTable, seqTableBase, seqEntryCount, 4, in, seqDataIdx);
				seqTableBase += seqEntryCount;
				int frameRefCount = in.readUnsignedShort();
				GameUtils.readShortTable(frameRefs, seqDataIdx, frameRefCount, 4, in, partStartBase);
				in.readFully(sequenceData, seqDataIdx, frameRefCount);
				seqDataIdx += frameRefCount;
				// control entries (negative codes) hold relative jump targets
				for (int k = seqDataIdx - frameRefCount; k < seqDataIdx; k++) {
					if (sequenceData[k] < 0) {
						frameRefs[k] -= partStartBase;
					}
				}
				int partStartCount = in.readUnsignedShort();
				GameUtils.readShortTable(partStarts, partStartBase, partStartCount, 4, in, partImgBase);
				partStartBase += partStartCount;
				int partCount = in.readUnsignedShort();
				int partStartOff = partImgBase;
				GameUtils.readShortTable(partImages, partImgBase, partCount, 4, in, partAttrBase);
				GameUtils.readShortTable(partX, partImgBase, partCount, 4, in, 0);
				GameUtils.readShortTable(partY, partImgBase, partCount, 4, in, 0);
				partImgBase += partCount;
				int partCount1 = in.readUnsignedShort();
				in.readFully(partTypes, partAttrBase, partCount1);
				in.readFully(partColors, partAttrBase, partCount1);
				GameUtils.readShortTable(partOffsetX, partAttrBase, partCount1, 4, in, 0);
				GameUtils.readShortTable(partOffsetY, partAttrBase, partCount1, 4, in, 0);
				GameUtils.readShortTable(partWidths, partAttrBase, partCount1, 4, in, 0);
				GameUtils.readShortTable(partHeights, partAttrBase, partCount1, 4, in, 0);
				partAttrBase += partCount1;
				// Bounds are measured before the anchor is added. Example: a part at (-5, 2) that
				// is 10 wide and 4 high gives right 5 and bottom 6.
				for (int k = partStartOff; k < partImgBase; k++) {
					int ix = partImages[k];
					int px = partX[k];
					int py = partY[k];
					int right = px + partWidths[ix];
					int bottom = py + partHeights[ix];
					if (px < boundsLeft[viewIdx]) boundsLeft[viewIdx] = (short) px;
					if (py < boundsTop[viewIdx]) boundsTop[viewIdx] = (short) py;
					if (right > boundsRight[viewIdx]) boundsRight[viewIdx] = (short) right;
					if (bottom > boundsBottom[viewIdx]) boundsBottom[viewIdx] = (short) bottom;
					boundsWidth[viewIdx] = (short) (boundsRight[viewIdx] - boundsLeft[viewIdx]);
					boundsHeight[viewIdx] = (short) (boundsBottom[viewIdx] - boundsTop[viewIdx]);
				}
				for (int k = partStartOff; k < partImgBase; k++) {
					partX[k] += anchorX;
					partY[k] += anchorY;
				}
				int paletteCount = in.readUnsignedShort();
				GameUtils.readIntTable(palette, paletteIdx, paletteCount, 2, in, 0);
				paletteIdx += paletteCount;
			}
			in.close();
			// Sentinel that closes the last sequence.
			sequenceTable[seqTableBase] = (short) seqDataIdx;
			// Sentinel that lets paint read frameIdx + 1 for the last frame.
			partStarts[partStartBase] = (short) partImgBase;
		} catch (Exception ignored) {
		}
		GameCanvas.freeMemory();
	}
	
	public final int getWidth2() {
		return boundsWidth[animationId];
	}
	
	public final int getHeight() {
		return boundsHeight[animationId];
	}
	
	public final int getFrameWidth() {
		// Size of the first part of the current frame.
		return partWidths[partImages[partStarts[frameRefs[dataPos]]]];
	}
	
	public final int getFrameHeight() {
		return partHeights[partImages[partStarts[frameRefs[dataPos]]]];
	}
	
	public final void advance() {
		if ((flags & 4) != 0) return;
		for (int i = 0; i < stepCount; i++) {
			frameTicks--;
			// A step with tick count 2 holds its frame through three advance calls, as frameTicks
			// goes 1, 0, then -1 and the sprite moves on.
			if (frameTicks < 0) {
				dataPos++;
				switch (sequenceData[dataPos]) {
					case -1:
						// loop: jump back within the current sequence
						dataPos = sequenceTable[sequenceIndex] + frameRefs[dataPos];
						break;
					case -2:
						// end of sequence: mark finished and hold the last frame
						flags |= 8;
						// Steps back to the last frame; each later expiry reads the -2 again, so
						// the sprite holds that frame with bit 8 still set.
						dataPos--;
						break;
				}
				frameTicks = sequenceData[dataPos];
			}
		}
	}
	
	public final void paint(int originX, int originY, Graphics g) {
		int frameIdx = frameRefs[dataPos];
		int start = partStarts[frameIdx];
		int end = partStarts[frameIdx + 1];
		// Parts are drawn from last to first, so earlier parts end up on top.
		for (int j = end - 1; j >= start; j--) {
			int ix = partImages[j];
			int x = partX[j] + originX;
			int y = partY[j] + originY;
			int w = partWidths[ix];
			int h = partHeights[ix];
			if (x < GameCanvas.screenWidth && x + w > 0 && y < GameCanvas.screenHeight && y + h > 0) {
				// Clips to the part's rectangle, limited to the screen, so an image part shows
				// only a w by h window.
				g.setClip(x, y, w, h);
				g.clipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				// Any type other than 7 sets a palette colour, but only type 1 draws anything with
				// it.
				if (partTypes[ix] != 7) {
					g.setColor(palette[partColors[ix]]);
				}
				switch (partTypes[ix]) {
					case 1:
						g.fillRect(x, y, w, h);
						break;
					case 7:
						Image img = image;
						int offX = partOffsetX[ix];
						if (img != null) {
							// Shifts the image by the part's offset so that the region starting at
							// (offX, offY) lands at (x, y). Anchor 0 is treated as top-left.
							g.drawImage(img, x - offX, y - partOffsetY[ix], 0);
						}
						break;
				}
			}
		}
	}
	
	/**
	 * The argument is a sequence number within this view, not a frame.
	 */
	public final void start(int startFrame) {
		this.startFrame = startFrame;
		sequenceIndex = frameTableStart[animationId] + startFrame;
		dataPos = sequenceTable[sequenceIndex];
		frameTicks = sequenceData[dataPos];
		// Clears the finished flag so a restarted sequence can end again.
		flags &= ~8;
	}
	
	public static final void loadImageTable() {
		try {
			DataInputStream in = GameUtils.openDataStream("image.bin");
			in.readFully(imageFileIds, 0, 44);
			in.readFully(paletteFileIds, 0, 44);
			in.readFully(hasPalette, 0, 44);
			in.close();
		} catch (Exception ignored) {
		}
	}
	
	public static final Image getImage(int index) {
		// Cached images keep whatever palette they were first decoded with.
		if (images[index] == null) {
			GameCanvas.freeMemory();
			boolean hasPal = hasPalette[index] != 0;
			// With no palette flag and no palette file, the PNG is loaded directly from its
			// resource.
			if (!hasPal && paletteFileIds[index] == -1) {
				loadImage(index);
			} else {
				// Allocates a 65536-byte buffer for the file together with the CRC table.
				initCrc(0x10000);
				loadImageWithPalette(index, hasPal, paletteFileIds[index]);
				// With the flag set, the image is decoded a second time, and that result replaces
				// the first one in images.
				if (hasPal) {
					if (paletteFileIds[index] == -1) {
						loadImage(index);
					} else {
						loadImageWithPalette(index, false, paletteFileIds[index]);
					}
				}
				clearPngBuffer();
			}
		}
		// Counted on cache hits as well; the counter is a byte, so it wraps past 127.
		refCounts[index]++;
		return images[index];
	}
	
	private static void initCrc(int bufSize) {
		crcTable = new int[256];
		pngBuffer = new byte[bufSize];
		// Builds the standard CRC-32 table for the reflected polynomial 0xedb88320, the one PNG
		// uses.
		for (int n = 0; n < 256; n++) {
			int c = n;
			for (int k = 0; k < 8; k++) {
				if ((c & 1) != 0) {
					c = 0xedb88320 ^ (c >>> 1);
				} else {
					c >>>= 1;
				}
			}
			crcTable[n] = c;
		}
	}
	
	private static void loadImage(int index) {
		try {
			// The resource name comes from the numeric id, so id 5 loads "/5.png".
			images[index] = Image.createImage("/" + imageFileIds[index] + ".png");
			imageWidths[index] = (short) images[index].getWidth();
		} catch (Exception ignored) {
		}
	}
	
	private static void loadImageWithPalette(int index, boolean forceReload, int palNum) {
		try {
			scanPng(GameUtils.openDataStream("/" + imageFileIds[index] + ".png"));
			if (palNum != -1) {
				loadPalette(GameUtils.openDataStream("/" + palNum + ".pal"));
			}
			images[index] = Image.createImage(pngBuffer, 0, pngLength);
			imageWidths[index] = (short) images[index].getWidth();
		} catch (Exception ignored) {
		}
	}
	
	private static void scanPng(DataInputStream in) {
		try {
			byte[] chunkType = new byte[4];
			idatOffset = -1;
			plteOffset = -1;
			pngLength = 0;
			int n;
			// Reads until end of stream or until the buffer is full.
			while ((n = in.read(pngBuffer, pngLength, pngBuffer.length - pngLength)) > 0) {
				pngLength += n;
			}
			in.close();
			// The first chunk follows the 8-byte PNG signature.
			int pos = 8;
			// walk the chunks, remembering where IDAT and PLTE start, until IEND
			do {
				int len = GameUtils.readBigEndianInt(pngBuffer, pos);
				System.arraycopy(pngBuffer, pos + 4, chunkType, 0, 4);
				pos += 8;
				// Chunk types are ASCII: this skips IHDR and records the first IDAT and the first
				// PLTE.
				if (chunkType[0] != 73 || chunkType[1] != 72) {
					if (chunkType[0] == 73 && chunkType[1] == 68 && chunkType[2] == 65 && chunkType[3] == 84) {
						if (idatOffset == -1) {
							idatOffset = pos - 8;
						}
					} else if (chunkType[0] == 80 && chunkType[1] == 76 && chunkType[2] == 84 && chunkType[3] == 69) {
						if (plteOffset == -1) {
							plteOffset = pos - 8;
						}
					}
				}
				// Skips the chunk data plus its 4-byte CRC.
				pos += len;
				pos += 4;
			} while (chunkType[0] != 73 || chunkType[1] != 69);
		} catch (Exception ignored) {
		}
	}
	
	private static void loadPalette(DataInputStream in) {
		try {
			// overwrite the PLTE chunk data in place and recompute its CRC
			int len = GameUtils.readBigEndianInt(pngBuffer, plteOffset);
			int dataOffset = plteOffset + 8;
			in.readFully(pngBuffer, dataOffset, len);
			in.close();
			// A PNG chunk CRC covers the type and the data, hence the start 4 bytes back and the
			// length plus 4.
			GameUtils.writeBigEndianInt(pngBuffer, dataOffset + len, crc32(pngBuffer, dataOffset - 4, len + 4));
		} catch (Exception ignored) {
		}
	}
	
	private static int crc32(byte[] data, int off, int len) {
		// Starts at all ones and inverts the result at the end, as CRC-32 requires.
		int crc = -1;
		for (int i = off; i < off + len; i++) {
			crc = crcTable[(crc ^ data[i]) & 0xff] ^ (crc >>> 8);
		}
		return ~crc;
	}
	
	private static void clearPngBuffer() {
		// Drops the scratch buffers so their memory can be reclaimed.
		pngBuffer = null;
		crcTable = null;
	}
	
	private static void releaseImage(Image img) {
		if (img == null) return;
		// Finds the cache slot by identity and decrements its count once.
		for (int i = 0; i < 44; i++) {
			if (images[i] == img) {
				refCounts[i]--;
				return;
			}
		}
	}
	
	public static final void releaseUnused() {
		for (int i = 0; i < 44; i++) {
			// Images with no references are dropped and will be decoded again by the next
			// getImage.
			if (refCounts[i] == 0) {
				images[i] = null;
			}
		}
	}
}
