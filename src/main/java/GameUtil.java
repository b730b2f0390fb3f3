/*
 * Shared static helpers for the game: fixed-point math with 8 fractional bits, degree sine from a
 * byte table loaded when the class is first used, packed nibble and bit arrays, resource lookup,
 * music through GameAssets' player, text built in one shared char buffer and then drawn, HUD and
 * panel drawing, and saving to a record store. Progress lives in public static arrays.
 * saveLevelResult folds a finished stage into them and recomputeTotals derives the summaries.
 * buildSaveString and loadSaveString turn the arrays into and out of one comma-separated string,
 * which writeSaveRecord and loadSaveData keep as record 1. Text methods share textBuffer and
 * textLength, so resetTextBuffer comes before the appends that a draw call then reads. The parse
 * helpers share parseCursor, which loadSaveData resets and each read advances in field order.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

// =====================================================================
// File: GameUtil.java
// Utility, audio, save-string, HUD text, and miscellaneous helper logic.
// =====================================================================
public final class GameUtil {

	// -----------------------------------------------------------------
	// Core runtime state
	// -----------------------------------------------------------------
	private static DataInputStream lastStream = null;
	/**
	 * Single generator shared by randomInt and randomRange.
	 */
	public static final Random random = new Random();
	/**
	 * One signed byte per degree from 0 to 89. sinDeg mirrors it to cover the other three
	 * quadrants.
	 */
	public static byte[] sinTable = new byte[90];
	static {
		// Runs once when the class is first used, so the table is filled before sinDeg or drawDial
		// can read it.
		readResource(sinTable, "/sin");
	}

	// -----------------------------------------------------------------
	// Audio state
	// -----------------------------------------------------------------
	public static int musicId = 255;
	/**
	 * Chosen by restartMusic. resumeMusic turns it into a loop count of -1 (repeat without end) or
	 * 1.
	 */
	public static boolean musicLoop = false;
	/**
	 * Gates restartMusic and resumeMusic. stopMusic ignores it, so playback can always be stopped.
	 */
	public static boolean musicEnabled = false;

	// -----------------------------------------------------------------
	// Text / HUD state
	// -----------------------------------------------------------------
	private static char[] textBuffer = new char[256];
	/**
	 * Count of valid chars in textBuffer and the next write position. Appends do no bounds check,
	 * so more than 256 chars between resets throws ArrayIndexOutOfBoundsException.
	 */
	private static int textLength = 0;
	/**
	 * Set by drawTextEntry just before drawWrappedText reads it. It chooses between the chars of
	 * pirates3.regionCode and GameAssets.textChars.
	 */
	public static boolean textFromString = false;

	/**
	 * When set, drawTextEntry marks string 6 or string 5 as highlighted, picking between them by
	 * whether MenuList.prevNode is the music question item.
	 */
	public static boolean highlightPending = false;
	/**
	 * Recomputed on every drawTextEntry call, so it only reflects the most recent entry drawn.
	 */
	public static boolean highlightActive = false;

	public static int statTotalA = 0;
	public static int statTotalB = 0;
	public static int statTotalC = 0;
	private static int[] reservedCounts = new int[10];

	/**
	 * Scratch for drawDial, which overwrites the first 16 slots (eight x,y points) on each call.
	 */
	private static final int[] polyCoords = new int[30];

	public static boolean tier2Unlocked = false;
	public static boolean stageBestsEmpty = false;
	public static boolean tier1Unlocked = false;
	public static boolean arenaBestsEmpty = false;
	public static boolean resultsSaved = false;
	public static boolean runSaved = false;
	/**
	 * 1-based level number, recomputed by saveLevelResult as the first level with no result at
	 * all.
	 */
	public static int levelsUnlocked = 1;
	public static int lastLevel = 1;
	/**
	 * Indexed by level number minus 1 for 21 levels. A zero time means none recorded yet, which is
	 * why saveLevelResult also replaces zero.
	 */
	public static int[] levelBestTime = new int[21];
	/**
	 * Best percentage of items collected, from 0 to 100.
	 */
	public static int[] levelBestScore = new int[21];
	public static int[] levelBestCoins = new int[21];
	public static boolean[] levelFlagA = new boolean[21];
	public static boolean[] levelFlagB = new boolean[21];
	public static boolean[] levelFlagC = new boolean[21];
	public static boolean[] levelFlagD = new boolean[21];

	/**
	 * Accumulated from the score of each play-mode-3 stage. bestRunTotal keeps its peak.
	 */
	public static int runningTotal = 0;
	/**
	 * Best time per stage in play mode 2. Zero means not yet played.
	 */
	public static int[] bestsByStage = new int[6];
	public static int[] bonusA = new int[3];
	/**
	 * Highest Hud.targetAmount reached per arena in play mode 4.
	 */
	public static int[] arenaBests = new int[3];

	/**
	 * sumCoins, sumStageBests, sumBonuses and averageScore are rebuilt by recomputeTotals and are
	 * never written to the save string. bestRunTotal is saved as its final field.
	 */
	public static int sumCoins = 0;
	public static int bestRunTotal = 0;
	public static int sumStageBests = 0;
	public static int sumBonuses = 0;
	public static int averageScore = 0;

	// -----------------------------------------------------------------
	// Scratch / reusable temporary state
	// -----------------------------------------------------------------
	public static Entity activeObject = null;
	/**
	 * Cycles 0 to 7 and chooses which entity spawnEnemy creates next.
	 */
	public static int spawnIndex = 0;
	/**
	 * Must be set through setRecordStoreName before any record store call, since every save and
	 * load opens the store by this name.
	 */
	private static String recordStoreName = "";
	/**
	 * Index of the comma the last parse call stopped at. The next read starts just after it.
	 */
	private static int parseCursor = 0;

	// -----------------------------------------------------------------
	// Fixed-point and numeric helpers
	// -----------------------------------------------------------------
	public final static int mulFixed(int a, int b) {
		// Both operands carry 8 fractional bits. For example 384 (1.5) times 512 (2.0) is 196608,
		// and shifting right by 8 gives 768 (3.0). The product overflows once it passes 2^31.
		return a * b >> 8;
	}

	/**
	 * For example divFixed(768, 512) is 196608 / 512 = 384, which is 1.5 in 1/256 units.
	 */
	public final static int divFixed(int dividend, int divisor) {
		// divisor of zero throws ArithmeticException. dividend beyond ±2^23 overflows the shift.
		return (dividend << 8) / divisor;
	}

	public final static int clamp(int value, int min, int max) {
		// min is the lower bound and max the upper. If min > max the result is max.
		return value > max ? max : value < min ? min : value;
	}

	public final static int randomInt(int bound) {
		// bound must be positive, and zero throws ArithmeticException.
		return Math.abs(random.nextInt()) % bound;
	}

	public final static int randomRange(int min, int max) {
		// Result lies in [min, max), so max must exceed min.
		return randomInt(max - min) + min;
	}

	public final static int abs(int value) {
		return value >= 0 ? value : -value;
	}

	// Shift-based approximation of the length of the vector (dx, dy).
	public final static int approxDistance(int dx, int dy) {
		dx = dx < 0 ? -dx : dx;
		dy = dy < 0 ? -dy : dy;
		final int min = dx < dy ? dx : dy;
		final int max = dx < dy ? dy : dx;
		// The shifts weight max by 256 + 8 - 16 - 2 = 246 and min by 128 - 32 + 8 - 2 = 102, then
		// divide by 256, giving about 0.96 max plus 0.40 min. For (3, 4): 4 × 246 + 3 × 102 =
		// 1290, and 1290 >> 8 = 5.
		return (max << 8) + (max << 3) - (max << 4) - (max << 1) + (min << 7)
				- (min << 5) + (min << 3) - (min << 1) >> 8;
	}

	public final static boolean rectsOverlap(int x1, int y1, int w1, int h1,
			int x2, int y2, int w2, int h2) {
		// The comparisons are strict, so rectangles whose edges just touch count as overlapping.
		// For example x1 0, w1 10 and x2 10 passes this test because 10 < 10 is false.
		if (x1 + w1 < x2) {
			return false;
		}
		if (x1 > x2 + w2) {
			return false;
		}
		if (y1 + h1 < y2) {
			return false;
		}
		if (y1 > y2 + h2) {
			return false;
		}
		return true;
	}

	public final static int approachQuarter(int value, int target) {
		if (value != target) {
			final int previous = value;
			// Closes a quarter of the gap each call: 0 toward 100 gives 25, then 43, then 57. The
			// shift rounds down, so near the target the value can stop changing. At 98 toward 100,
			// (294 + 100) >> 2 is 98 again, so the check below snaps it straight to 100.
			value = value * 3 + target >> 2;
			if (previous == value) {
				value = target;
			}
		}
		return value;
	}

	public final static int approachEighth(int value, int target) {
		if (value != target) {
			final int previous = value;
			// Closes an eighth of the gap: 0 toward 80 gives 10, then 18. At 94 toward 100, (658 +
			// 100) >> 3 is 94, so the value snaps to target instead of stalling.
			value = value * 7 + target >> 3;
			if (previous == value) {
				value = target;
			}
		}
		return value;
	}

	public final static int moveToward(int value, int target, int step) {
		// Steps by step and lands exactly on target once within step. For example (0, 10, 4) gives 4, then
		// 8, then 10.
		return abs(target - value) < step ? target : value + (target < value ? -step : step);
	}

	// -----------------------------------------------------------------
	// Resource and stream helpers
	// -----------------------------------------------------------------
	public static DataInputStream openFile(final String path) {
		try {
			// The log line is printed directly, unlike log(), which does nothing.
			System.out.println(new StringBuffer().append("openFile:").append(path)
					.toString());
			// Looks the path up through the String class, so a path beginning with '/' resolves
			// from the root of the application's resources.
			final InputStream stream = "".getClass()
					.getResourceAsStream(path);
			lastStream = null;
			return lastStream = new DataInputStream(stream);
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	// Walks the key/offset table at the head of the stream and skips to the
	// entry with the given key.
	public final static DataInputStream seekToKey(
			final DataInputStream stream, final int key) {
		log(new StringBuffer().append("Finding key: ").append(key).toString());
		try {
			int offset = 0;
			// The table is one count byte, then for each entry a key byte and a signed short. The
			// shorts add up as they are read. On a match the stream skips that running sum,
			// counted from just past the matched entry. With entries (3, +10) and (5, +20), key 5
			// skips 30 bytes. A count of 0 starts i at -1, so the loop never runs.
			for (int i = stream.readUnsignedByte() - 1; i >= 0; --i) {
				final int entryKey = stream.readUnsignedByte();
				offset += stream.readShort();
				if (key == entryKey) {
					stream.skip(offset);
					System.out.println(new StringBuffer()
							.append("FileAtIndex offset=").append(offset)
							.toString());
					return stream;
				}
			}
			// No key matched, so the stream is closed and null is returned to the caller.
			stream.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		log(new StringBuffer().append("failed to find key: ").append(key)
				.toString());
		return null;
	}

	/**
	 * Reads exactly buffer.length bytes. If the resource is shorter, readFully throws
	 * EOFException, which is an IOException. It is caught here, and the buffer keeps the bytes
	 * read so far.
	 */
	public final static void readResource(final byte[] buffer,
			final String path) {
		try {
			final DataInputStream stream = openFile(path);
			stream.readFully(buffer);
			stream.close();
		} catch (IOException ex) {
			log(new StringBuffer().append("Error: readByteArray(").append(path)
					.append(") failed!").toString());
		}
	}

	/**
	 * Empty body, so every log message is discarded, though the callers still build their strings.
	 */
	public final static void log(final String message) {
	}

	/**
	 * Result is in 1/256 units, matching mulFixed. The table holds one quadrant stored as signed
	 * bytes offset by -128. The other three quadrants reuse it by mirroring (179 - angle, 359 - angle) and
	 * negating. Any int angle is wrapped into 0..359 first.
	 */
	public final static int sinDeg(int angle) {
		// Wraps one turn per pass. For example -450 becomes -90 and then 270.
		while (angle < 0) {
			angle += 360;
		}
		while (angle >= 360) {
			angle -= 360;
		}
		if (angle < 90) {
			return sinTable[angle] + 128;
		}
		if (angle < 180) {
			// Mirrors by 179 - angle, so 90 reads index 89 and 100 reads index 79.
			return sinTable[179 - angle] + 128;
		}
		if (angle < 270) {
			return -(sinTable[angle - 180] + 128);
		}
		// 270 to 359 mirrors by 359 - angle and negates. For example 300 reads index 59.
		return -(sinTable[359 - angle] + 128);
	}

	public final static int cosDeg(final int angle) {
		return sinDeg(angle - 90);
	}

	public static int[] newNibbleArray(final int count) {
		// Eight 4-bit values per int, rounded up. A count of 9 needs 2 words.
		return new int[count + 7 >> 3];
	}

	public static int getNibble(final int[] words, final int index) {
		// index >> 3 picks the word and (index & 7) × 4 the shift. Index 10 reads word 1 at shift
		// 8. The unsigned shift keeps the top nibble at shift 28 from sign-extending.
		return words[index >> 3] >>> ((index & 0x7) << 2) & 0xF;
	}

	public static void setNibble(final int[] words, final int index,
			final int value) {
		// Clears the 4 target bits, then ORs the new value in, leaving the other seven nibbles
		// unchanged.
		final int shift = (index & 0x7) << 2;
		// value must be 0..15, or it spills into the neighbouring nibbles.
		words[index >> 3] = (words[index >> 3] & ~(15 << shift) | value << shift);
	}

	public static int[] newBitArray(final int count) {
		// 32 bits per int, rounded up. A count of 33 needs 2 words.
		return new int[count + 31 >> 5];
	}

	public static int getBit(final int[] words, final int index) {
		// Index 37 reads word 1, bit 5.
		return words[index >> 5] >>> (index & 0x1F) & 0x1;
	}

	public static void setBit(final int[] words, final int index,
			final int value) {
		// value must be 0 or 1.
		words[index >> 5] = (words[index >> 5] & ~(1 << (index & 0x1F)) | value << (index & 0x1F));
	}

	// -----------------------------------------------------------------
	// Audio helpers
	// -----------------------------------------------------------------
	public final static void restartMusic(final int track, final boolean loop) {
		if (!musicEnabled) {
			return;
		}
		try {
			// The old player is stopped and closed before the new track is chosen. An exception
			// here, such as an interrupted sleep, is swallowed and can leave musicId and musicLoop
			// unchanged.
			stopMusic();
			Thread.sleep(30L);
			musicId = track;
			musicLoop = loop;
			resumeMusic();
		} catch (Exception ex) {
		}
	}

	public final static void resumeMusic() {
		if (!musicEnabled) {
			return;
		}
		try {
			// 255 means no track is selected, so nothing is started.
			if (musicId != 255) {
				GameAssets.loadMusic(musicId);
				((VolumeControl) GameAssets.musicPlayer
						.getControl("VolumeControl")).setLevel(100);
				GameAssets.musicPlayer.setLoopCount(musicLoop ? -1 : 1);
				GameAssets.musicPlayer.start();
			}
		} catch (Exception ex) {
			log("Music::resume - Failed to resume player!");
		}
	}

	public final static void stopMusic() {
		if (GameAssets.musicPlayer == null) {
			return;
		}
		try {
			// Only a started player is stopped. stop() leaves it PREFETCHED, which the check below
			// then deallocates.
			if (GameAssets.musicPlayer.getState() == Player.STARTED) {
				GameAssets.musicPlayer.stop();
			}
		} catch (Exception ex) {
		}
		if (GameAssets.musicPlayer.getState() == Player.PREFETCHED) {
			GameAssets.musicPlayer.deallocate();
		}
		try {
			GameAssets.musicPlayer.close();
			// Nulling the player makes later stopMusic calls return early, and resumeMusic relies
			// on loadMusic to supply a new player.
			GameAssets.musicPlayer = null;
			Thread.sleep(30L);
		} catch (Exception ex2) {
		}
	}

	public final static void updateMusicForScene() {
		// Maps GameEngine.state to a track. States 1 and 7 restart their track on every call. The
		// other cases check musicId first, so a track already playing is not restarted.
		switch (GameEngine.state) {
		case 1:
			restartMusic(2, true);
			return;
		case 2:
		case 6:
			if (!TileMap.cutsceneQueued) {
				// In states 2 and 6, odd-listed levels use track 1 and the others listed use track
				// 2. Levels not listed, such as 6, leave the music unchanged. A queued cutscene
				// skips the switch entirely.
				switch (GameEngine.levelIndex) {
				case 1:
				case 3:
				case 5:
				case 9:
				case 13:
				case 16:
				case 20:
					if (musicId != 1) {
						restartMusic(1, true);
					}
					return;
				case 2:
				case 4:
				case 7:
				case 11:
				case 15:
				case 18:
				case 21:
					if (musicId != 2) {
						restartMusic(2, true);
					}
					return;
				}
			}
			return;
		case 3:
			// Waits until the scroller settles, then plays track 4 once without looping.
			if (TextScroller.isSettled() && musicId != 4) {
				restartMusic(4, false);
			}
			return;
		case 4:
			if (musicId != 0) {
				restartMusic(0, true);
			}
			return;
		case 7:
			restartMusic(3, false);
			return;
		default:
			return;
		}
	}

	// -----------------------------------------------------------------
	// Utility helpers
	// -----------------------------------------------------------------
	public final static void skipFrame(final int n) {
	}

	// -----------------------------------------------------------------
	// Text / HUD helpers
	// -----------------------------------------------------------------
	public final static void resetTextBuffer() {
		// Only the length is reset. Old chars stay in the array past textLength, and drawTextLine
		// ignores them.
		textLength = 0;
	}

	public final static void appendChar(final char c) {
		textBuffer[textLength++] = c;
	}

	public final static void appendNumber(final int value) {
		// minPlace 1 gives no padding and always at least one digit.
		appendDigits(value, 1);
	}

	// Appends value in decimal, padded with leading zeros up to the magnitude minPlace.
	public final static void appendDigits(int value, int minPlace) {
		// Works on a local copy of the length and writes it back once at the end.
		int textLength = GameUtil.textLength;
		final boolean negative = value < 0;
		if (negative) {
			textBuffer[textLength++] = '-';
			value = -value;
		}
		int i;
		// Walks down from 10^6 to the largest power of ten not above value, but stops no lower
		// than minPlace. For 42 with minPlace 1 it stops at 10 and writes "42". For 7 with
		// minPlace 100 it stops at 100 and writes "007". Zero writes "0".
		for (i = 10*10*10*10*10*10; i > value && i > minPlace; i /= 10) {
		}
		while (i > 0) {
			textBuffer[textLength++] = (char) (48 + value / i);
			value %= i;
			i /= 10;
		}
		GameUtil.textLength = textLength;
	}

	public final static void appendStringAt(final int stringId) {
		// Reads entry stringId from stringOffsets[stringId] up to stringOffsets[stringId + 1], so stringId + 1 must be a valid
		// index.
		for (int i = GameAssets.stringOffsets[stringId], length = GameAssets.stringOffsets[stringId + 1]; i < length; ++i) {
			textBuffer[textLength++] = GameAssets.textChars[i];
		}
	}

	/**
	 * Copies every char of text with no padding or wrapping.
	 */
	public final static void appendString(final String text) {
		for (int i = 0; i < text.length(); ++i) {
			textBuffer[textLength++] = text.charAt(i);
		}
	}

	public final static void drawTextLine(final int x, final int y,
			final int n3, final int color, final int align, final Graphics graphics) {
		// Colour 8 draws in black and anything else in white. Alignment 0, 1 and 2 map to
		// TOP|LEFT, TOP|HCENTER and TOP|RIGHT. Text sits one pixel above y, and n3 is not used.
		if (color == 8) {
			graphics.setColor(0);
		} else {
			graphics.setColor(16777215);
		}
		int anchor = 0;
		switch (align) {
		case 0:
			anchor = Graphics.TOP | Graphics.LEFT;
			break;
		case 1:
			anchor = Graphics.TOP | Graphics.HCENTER;
			break;
		case 2:
			anchor = Graphics.TOP | Graphics.RIGHT;
			break;
		}
		// Resets the clip to the whole screen, because other drawing leaves narrow clips set.
		graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		graphics.setFont(GameEngine.font);
		// Draws only the first textLength chars of the shared buffer.
		graphics.drawChars(textBuffer, 0, textLength, x + 0, y - 1,
				anchor);
	}

	public final static void drawTextString(final String text, final int x,
			final int y, final int n3, final int color, final Graphics graphics) {
		// Always left-aligned, because align 0 is passed.
		resetTextBuffer();
		appendString(text);
		drawTextLine(x, y, n3, color, 0, graphics);
	}

	public final static void drawNumberText(final int value, final int x,
			final int y, final int n4, final int color, final int align,
			final Graphics graphics) {
		int shown;
		// Zero and negative values are both shown as 0.
		if (value <= 0) {
			shown = 0;
		} else {
			shown = value;
		}
		resetTextBuffer();
		appendNumber(shown);
		drawTextLine(x, y, n4, color, align, graphics);
	}

	public final static void drawPercentText(final int percent, final int x,
			final int y, final int n4, final int color, final int align,
			final Graphics graphics) {
		resetTextBuffer();
		// Caps the value at 100 but leaves negatives as they are, so they print with a minus sign.
		appendNumber((percent > 100) ? 100 : percent);
		appendChar('%');
		drawTextLine(x, y, n4, color, align, graphics);
	}

	// Returns the index where the line starting at start ends, stopping at '*',
	// at end or when the width maxWidth is reached.
	public final static int findLineEnd(int start, final int end,
			final int maxWidth, final int n4, final Font font) {
		// Width is checked before each char is added, so the last char taken can carry the width
		// past maxWidth. At a '*' it returns that index, and the '*' itself is not consumed.
		// Reaching end - 1 takes one more char and returns end. For start 0, end 5 and a large
		// width, count reaches 4 and then 5. n4 is not used. Any exception, such as an index past
		// textChars, prints its trace and returns end.
		int count = 0;
		int width = 0;
		try {
			while (width < maxWidth) {
				if (start + count >= end - 1) {
					++count;
					break;
				}
				if (GameAssets.textChars[start + count] == '*') {
					break;
				}
				width += font.charWidth(GameAssets.textChars[start + count++]);
			}
			start += count;
			return start;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return end;
	}

	public final static void drawTextEntry(final int stringId, final int x,
			final int y, final int n4, final int color, final int align,
			final Graphics graphics) {
		// An entry spans from its own offset up to the next entry's offset.
		int start = GameAssets.stringOffsets[stringId];
		int end = GameAssets.stringOffsets[stringId + 1];
		textFromString = false;
		// String 17 is replaced by pirates3.regionCode when that is set, and its chars are indexed
		// from 0.
		if (stringId == 17 && pirates3.regionCode != null) {
			textFromString = true;
			start = 0;
			end = pirates3.regionCode.length();
		}
		// Marks string 6 as highlighted when the previous menu node is the music question item,
		// and string 5 otherwise, but only while highlightPending is set.
		if (((MenuList.prevNode == MenuList.musicQuestionItem && stringId == 6) || (MenuList.prevNode != MenuList.musicQuestionItem && stringId == 5))
				&& highlightPending) {
			highlightActive = true;
		} else {
			highlightActive = false;
		}
		drawWrappedText(start, end, x, y, n4, color, align, graphics);
	}

	// Draws the characters start..end, starting a new line at every '*'.
	public final static void drawWrappedText(int start, final int end,
			final int x, int y, final int n4, final int color,
			final int align, final Graphics graphics) {
		if (color == 8) {
			graphics.setColor(0);
		} else {
			graphics.setColor(16777215);
		}
		graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		// regionCode is copied to a new array on every call when it is the source.
		final char[] chars = textFromString ? pirates3.regionCode.toCharArray()
				: GameAssets.textChars;
		graphics.setFont(GameEngine.font);
		// A line ends at each '*' and at the last index. A '*' line draws j - start chars, leaving
		// the '*' out. The last line includes the char at end - 1. For "AB*CD" from 0 to 5 it
		// draws "AB", then "CD" 17 pixels lower.
		for (int j = start; j < end; ++j) {
			if (chars[j] == '*' || j == end - 1) {
				int anchor = 0;
				switch (align) {
				case 0:
					anchor = Graphics.TOP | Graphics.LEFT;
					break;
				case 1:
					anchor = Graphics.TOP | Graphics.HCENTER;
					break;
				case 2:
					anchor = Graphics.TOP | Graphics.RIGHT;
					break;
				}
				if (chars[j] == '*') {
					graphics.drawChars(chars, start, j + 1 - (start + 1), x + 0,
							y - 1, anchor);
				} else {
					graphics.drawChars(chars, start, j + 1 - start, x + 0, y
							- 1, anchor);
				}
				start = j + 1;
				y += 17;
			}
		}
	}

	public static void drawThickLine(final Graphics graphics, final int x1,
			final int y1, final int x2, final int y2) {
		// -1 for both colours keeps the current colour for the outline and the centre line alike.
		drawLineWithOutline(graphics, x1, y1, x2, y2, -1, -1);
	}

	public static void drawLineWithOutline(final Graphics graphics,
			final int x1, final int y1, final int x2, final int y2,
			final int outlineColor, final int lineColor) {
		if (outlineColor != -1) {
			graphics.setColor(outlineColor);
		}
		// Four copies offset by one pixel form the outline. The centre line is drawn last so it
		// sits on top.
		graphics.drawLine(x1 + 1, y1, x2 + 1, y2);
		graphics.drawLine(x1 - 1, y1, x2 - 1, y2);
		graphics.drawLine(x1, y1 + 1, x2, y2 + 1);
		graphics.drawLine(x1, y1 - 1, x2, y2 - 1);
		if (lineColor != -1) {
			graphics.setColor(lineColor);
		}
		graphics.drawLine(x1, y1, x2, y2);
	}

	public static void drawDial(final Graphics graphics, final int x,
			final int y, final int angle) {
		// The angle is negated before rotation. The arcs below use rotation + 90 as their centre
		// direction.
		final int rotation = -angle;
		graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		// Template points in 1/256 pixel units are (-8,0), (8,0), (-4,32), (4,32), (0,30), (0,26),
		// (-2,32) and (-4,0). Times a sine or cosine in 1/256 units, they give 16 fractional bits,
		// which is why the results below shift by 16.
		polyCoords[0] = -512 << 2;
		polyCoords[1] = 0;
		polyCoords[2] = 512 << 2;
		polyCoords[3] = 0;
		polyCoords[4] = -256 << 2;
		polyCoords[5] = 32 << 8;
		polyCoords[6] = 256 << 2;
		polyCoords[7] = 32 << 8;
		polyCoords[8] = 0;
		polyCoords[9] = 30 * 256;
		polyCoords[10] = 0;
		polyCoords[11] = 26 * 256;
		polyCoords[12] = -128 << 2;
		polyCoords[13] = 32 << 8;
		polyCoords[14] = -256 << 2;
		polyCoords[15] = 0;
		final int cos = cosDeg(rotation);
		final int sin = sinDeg(rotation);
		// Rotate the template points by the angle and move them to (x, y).
		for (int i = 14; i >= 0; i -= 2) {
			final int px = polyCoords[i];
			final int py = polyCoords[i + 1];
			final int rx = px * cos - py * sin;
			final int ry = px * sin + py * cos;
			// >> 16 rounds down. Adding one for negative products pulls them toward zero, so -1.5
			// pixels becomes -1 rather than -2.
			polyCoords[i] = x + (rx >> 16) + ((rx < 0) ? 1 : 0);
			polyCoords[i + 1] = y + (ry >> 16) + ((ry < 0) ? 1 : 0);
		}
		graphics.setColor(2236962);
		final int arcRadius = 32;
		// A 10-degree wedge of radius 32 at the centre, followed by two 25-degree wedges centred
		// on the rotated points (4,32) and (-4,32).
		graphics.fillArc(x - arcRadius, y - arcRadius, arcRadius * 2, arcRadius * 2, rotation - 5
				+ 90, 10);
		graphics.fillArc(polyCoords[6] - arcRadius, polyCoords[7] - arcRadius, arcRadius
				* 2, arcRadius * 2, rotation - 5 + 90 + 180, 25);
		graphics.fillArc(polyCoords[4] - arcRadius, polyCoords[5] - arcRadius, arcRadius
				* 2, arcRadius * 2, rotation - 5 + 90 + 180 - 15, 25);
		final int dotSize = 8;
		final int dotRadius = 4;
		// Two 8-pixel dots on the rotated points (0,30) and (0,26).
		graphics.fillArc(polyCoords[8] - dotRadius, polyCoords[9] - dotRadius,
				dotSize, dotSize, 0, 360);
		graphics.fillArc(polyCoords[10] - dotRadius, polyCoords[11] - dotRadius,
				dotSize, dotSize, 0, 360);
		// Outlined segment from rotated (-2,32) to (-4,0).
		drawLineWithOutline(graphics, polyCoords[12], polyCoords[13],
				polyCoords[14], polyCoords[15], 4473667, 9210763);
		// A 26 by 18 window, from x - 13 to x + 13 and from y - 11 to y + 7, shows a fixed region
		// of image 39.
		graphics.setClip(x - 13, y - 11, 26, 18);
		graphics.drawImage(GameAssets.images[39], x - 13 + -142, y - 11
				+ -16, 0);
	}

	public final static boolean isUnlocked(final int index) {
		// The saved tier flags unlock without recomputing anything. Otherwise the average best
		// percentage over levels whose type is not 4 decides: index 0 needs 50 and index 1 needs
		// 75. For example 20 counted levels summing 1000 average 50, which unlocks index 0. Any
		// other index returns false.
		if (tier1Unlocked && index == 0) {
			return true;
		}
		if (tier2Unlocked && index == 1) {
			return true;
		}
		int average = 0;
		int count = 0;
		for (int i = 0; i < 21; ++i) {
			if (GameEngine.getLevelType(i + 1) != 4) {
				++count;
				average += levelBestScore[i];
			}
		}
		if (count > 0) {
			average /= count;
		}
		if (index == 0 && average >= 50) {
			return true;
		}
		if (index == 1 && average >= 75) {
			return true;
		}
		return false;
	}

	public final static void recomputeTotals() {
		int count = 0;
		sumCoins = 0;
		averageScore = 0;
		// Coins are summed over all 21 levels, but the score average skips levels of type 4. The
		// division truncates, and the result is capped at 100.
		for (int i = 0; i < 21; ++i) {
			sumCoins += levelBestCoins[i];
			if (GameEngine.getLevelType(i + 1) != 4) {
				averageScore += levelBestScore[i];
				++count;
			}
		}
		if (averageScore > 0 && count > 0) {
			averageScore /= count;
		}
		if (averageScore > 100) {
			averageScore = 100;
		}
		// stageBestsEmpty stays true only while every stage best is zero. sumStageBests is reported
		// only once all six stages hold a nonzero time, and is 0 otherwise.
		stageBestsEmpty = true;
		boolean stageMissing = false;
		sumStageBests = 0;
		for (int j = 0; j < 6; ++j) {
			if (bestsByStage[j] != 0) {
				stageBestsEmpty = false;
			}
			if (bestsByStage[j] == 0) {
				stageMissing = true;
			}
			sumStageBests += bestsByStage[j];
		}
		if (stageMissing) {
			sumStageBests = 0;
		}
		// arenaBestsEmpty stays true only while every arenaBests entry is zero.
		arenaBestsEmpty = true;
		sumBonuses = 0;
		for (int k = 0; k < 3; ++k) {
			if (arenaBests[k] != 0) {
				arenaBestsEmpty = false;
			}
			sumBonuses += arenaBests[k];
		}
		// These flags are only ever set here, never cleared, so an unlock persists even if the
		// average later drops.
		if (averageScore >= 50) {
			tier1Unlocked = true;
		}
		if (averageScore >= 75) {
			tier2Unlocked = true;
		}
	}

	public final static void saveLevelResult() {
		// GameEngine.levelIndex is 1-based here. Each play mode updates its own records. Modes not
		// listed change nothing before the totals are recomputed.
		switch (GameEngine.playMode) {
		case 0: {
			final int level = GameEngine.levelIndex - 1;
			// A lower time is better. Zero means no time yet, so the first finish always records.
			if (levelBestTime[level] > StageResult.timeCount
					|| levelBestTime[level] == 0) {
				levelBestTime[level] = StageResult.timeCount;
			}
			// Percent collected, truncated. For example 7 of 9 gives 700 / 9 = 77. A stage with
			// nothing to collect counts as 100.
			final int percent = (StageResult.totalCount > 0) ? (100
					* StageResult.collectedCount / StageResult.totalCount)
					: 100;
			if (levelBestScore[level] < percent) {
				levelBestScore[level] = percent;
			}
			if (levelBestCoins[level] < StageResult.score) {
				levelBestCoins[level] = StageResult.score;
			}
			boolean found = false;
			// levelsUnlocked becomes the 1-based number of the first level with no time, score or
			// coins. It is 21 when every level has some result.
			for (int i = 0; i < 21; ++i) {
				if (levelBestTime[i] == 0 && levelBestScore[i] == 0
						&& levelBestCoins[i] == 0) {
					levelsUnlocked = i + 1;
					found = true;
					break;
				}
			}
			// The range check also clamps any value above 21.
			if (!found || levelsUnlocked > 21) {
				levelsUnlocked = 21;
			}
			resultsSaved = true;
			break;
		}
		case 2: {
			// Same lower-is-better rule as level times, with zero meaning empty.
			if (bestsByStage[GameEngine.levelIndex - 1] > StageResult.timeCount
					|| bestsByStage[GameEngine.levelIndex - 1] == 0) {
				bestsByStage[GameEngine.levelIndex - 1] = StageResult.timeCount;
			}
			break;
		}
		case 3: {
			// Adds the stage score to the run total and remembers which level the run reached.
			runningTotal += StageResult.score;
			lastLevel = GameEngine.levelIndex;
			if (runningTotal > bestRunTotal) {
				bestRunTotal = runningTotal;
			}
			runSaved = true;
			break;
		}
		case 4: {
			// Clears this arena's bonusA entry and keeps the larger target amount.
			bonusA[GameEngine.levelIndex - 1] = 0;
			if (arenaBests[GameEngine.levelIndex - 1] < Hud.targetAmount) {
				arenaBests[GameEngine.levelIndex - 1] = Hud.targetAmount;
			}
			break;
		}
		}
		// Runs for every play mode, so the unlock flags and sums always reflect the arrays just
		// updated.
		recomputeTotals();
	}

	public final static String buildSaveString(final boolean withResult) {
		if (withResult) {
			saveLevelResult();
		}
		// Field order is levelsUnlocked, lastLevel, resultsSaved, runSaved and both tier flags,
		// then seven fields for each of 21 levels, runningTotal, 6 stage bests, 3 bonus and arena
		// pairs, the tier flags again, and bestRunTotal. That is 169 fields, comma-separated with
		// no trailing comma. loadSaveString must read them in exactly this order.
		String levels = "";
		String stages = "";
		String bonuses = "";
		for (int i = 0; i < 21; ++i) {
			levels = new StringBuffer()
					.append(levels)
					.append(levelBestTime[i])
					.append(",")
					.append(levelBestScore[i])
					.append(",")
					.append(levelBestCoins[i])
					.append(",")
					.append(levelFlagA[i])
					.append(",")
					.append(levelFlagB[i])
					.append(",")
					.append(levelFlagC[i])
					.append(",")
					.append(levelFlagD[i])
					.append(",").toString();
		}
		for (int j = 0; j < 6; ++j) {
			stages = new StringBuffer().append(stages).append(bestsByStage[j])
					.append(",").toString();
		}
		for (int k = 0; k < 3; ++k) {
			bonuses = new StringBuffer().append(bonuses).append(bonusA[k]).append(",")
					.append(arenaBests[k]).append(",").toString();
		}
		// Booleans are appended as "true" or "false", which parseNextBool reads back.
		return new StringBuffer().append(levelsUnlocked).append(",")
				.append(lastLevel).append(",").append(resultsSaved).append(",")
				.append(runSaved).append(",").append(tier2Unlocked)
				.append(",").append(tier1Unlocked).append(",").append(levels)
				.append(runningTotal).append(",").append(stages).append(bonuses)
				.append(tier2Unlocked).append(",").append(tier1Unlocked)
				.append(",").append(bestRunTotal).toString();
	}

	public final static void loadSaveString(final String data) {
		try {
			// "F" is what loadSaveData returns when there is no record, so the current values are
			// kept.
			if (data.equals("F")) {
				return;
			}
			// parseFirstInt searches from the start of the string, so a stale parseCursor does not
			// matter here.
			levelsUnlocked = parseFirstInt(data);
			lastLevel = parseNextInt(data);
			resultsSaved = parseNextBool(data);
			runSaved = parseNextBool(data);
			tier2Unlocked = parseNextBool(data);
			tier1Unlocked = parseNextBool(data);
			for (int i = 0; i < 21; ++i) {
				levelBestTime[i] = parseNextInt(data);
				levelBestScore[i] = parseNextInt(data);
				levelBestCoins[i] = parseNextInt(data);
				levelFlagA[i] = parseNextBool(data);
				levelFlagB[i] = parseNextBool(data);
				levelFlagC[i] = parseNextBool(data);
				levelFlagD[i] = parseNextBool(data);
			}
			runningTotal = parseNextInt(data);
			for (int j = 0; j < 6; ++j) {
				bestsByStage[j] = parseNextInt(data);
			}
			for (int k = 0; k < 3; ++k) {
				bonusA[k] = parseNextInt(data);
				arenaBests[k] = parseNextInt(data);
			}
			// The tier flags stored a second time near the end overwrite the copies read at the
			// start.
			tier2Unlocked = parseNextBool(data);
			tier1Unlocked = parseNextBool(data);
			// Reads after the last comma, independent of parseCursor.
			bestRunTotal = parseLastInt(data);
			recomputeTotals();
		} catch (Exception ex) {
			System.out
					.println(new StringBuffer().append(
							"setSavedValuesToActiveValues=").append(ex)
							.toString());
		}
	}

	public final static void drawLoadingBar(final Graphics graphics) {
		// Maps percent to a fill of 0 to 29 pixels. For example 50 gives 29 × 50 / 100 = 14.
		final int fill = clamp(29 * GameEngine.loadProgress / 100, 0, 29);
		final int frameX = GameCanvas.halfWidth - 16;
		final int frameY = GameCanvas.halfHeight - 21;
		graphics.setClip(frameX, frameY, 33, 43);
		// Image 4 is loaded on first use, since the whole bar and frame are cut from it.
		if (GameAssets.images[4] == null) {
			GameAssets.loadImage(4);
		}
		graphics
				.drawImage(GameAssets.images[4], frameX + -131, frameY + -0, 0);
		final int leftInnerX = GameCanvas.halfWidth - 16 - 3;
		final int barY = GameCanvas.halfHeight - 2 + 5;
		graphics.setClip(leftInnerX, barY, 3, 4);
		graphics.drawImage(GameAssets.images[4], leftInnerX + -31, barY
				+ -36, 0);
		final int leftBarX = leftInnerX - 29;
		// The left bar's clip starts 29 - fill into its slot, so it grows leftward from the frame.
		// The right bar below grows rightward, and the 3-pixel end caps follow each bar's outer
		// end.
		graphics.setClip(leftBarX + (29 - fill), barY, 29 - (29 - fill), 4);
		graphics.drawImage(GameAssets.images[4], leftBarX + -3, barY + -36, 0);
		final int leftOuterX = leftBarX - 3 + (29 - fill);
		graphics.setClip(leftOuterX, barY, 3, 4);
		graphics.drawImage(GameAssets.images[4], leftOuterX + -0, barY + -36, 0);
		final int rightInnerX = GameCanvas.halfWidth + 16;
		graphics.setClip(rightInnerX, barY, 3, 4);
		graphics.drawImage(GameAssets.images[4], rightInnerX + -0, barY + -36, 0);
		final int rightBarX = rightInnerX + 3;
		graphics.setClip(rightBarX, barY, fill, 4);
		graphics.drawImage(GameAssets.images[4], rightBarX + -3, barY + -36,
				0);
		final int rightOuterX = rightBarX + fill;
		graphics.setClip(rightOuterX, barY, 3, 4);
		graphics.drawImage(GameAssets.images[4], rightOuterX + -31, barY + -36, 0);
		// The extra icon region appears only at full fill.
		if (fill == 29) {
			final int iconX = GameCanvas.halfWidth - 6;
			final int iconY = GameCanvas.halfHeight - 7 + 5;
			graphics.setClip(iconX, iconY, 12, 14);
			graphics.drawImage(GameAssets.images[4], iconX + -117, iconY + -0, 0);
		}
	}

	// Draws a framed panel: filled interior, four corners, then tiled edges.
	public final static void drawPanel(final int x, final int y,
			final int width, final int height, final Graphics graphics) {
		// Too small to fit the 8-pixel corners and 12-pixel top, so nothing is drawn.
		if (width < 8) {
			return;
		}
		if (height < 12) {
			return;
		}
		final int innerX = x + 8;
		final int innerY = y + 12;
		final int innerW = width - 8 - 8;
		final int innerH = height - 12 - 6;
		graphics.setColor(2228224);
		graphics.setClip(innerX, innerY, innerW, innerH);
		graphics.fillRect(innerX, innerY, innerW, innerH);
		final int leftX = x;
		final int topY = y;
		graphics.setClip(leftX, topY, 8, 12);
		graphics.drawImage(GameAssets.images[4], leftX + -71, topY + -0, 0);
		final int rightX = x + width - 8;
		graphics.setClip(rightX, topY, 8, 12);
		graphics.drawImage(GameAssets.images[4], rightX + -109, topY + -0, 0);
		final int bottomY = y + height - 6;
		graphics.setClip(leftX, bottomY, 8, 6);
		graphics.drawImage(GameAssets.images[4], leftX + -71, bottomY + -17, 0);
		graphics.setClip(rightX, bottomY, 8, 6);
		graphics.drawImage(GameAssets.images[4], rightX + -109, bottomY + -17, 0);
		int leftY = innerY;
		// Side edges tile 5-pixel strips, then draw one partial strip of innerH % 5. For innerH 23
		// that is four strips plus 3 pixels.
		for (int numStrips = innerH / 5, j = 0; j < numStrips; ++j) {
			graphics.setClip(leftX, leftY, 8, 5);
			graphics.drawImage(GameAssets.images[4], leftX + -71, leftY + -12,
					0);
			leftY += 5;
		}
		graphics.setClip(leftX, leftY, 8, innerH % 5);
		graphics.drawImage(GameAssets.images[4], leftX + -71, leftY + -12, 0);
		int rightY = innerY;
		for (int numStrips2 = innerH / 5, l = 0; l < numStrips2; ++l) {
			graphics.setClip(rightX, rightY, 8, 5);
			graphics.drawImage(GameAssets.images[4], rightX + -109, rightY + -12,
					0);
			rightY += 5;
		}
		graphics.setClip(rightX, rightY, 8, innerH % 5);
		graphics.drawImage(GameAssets.images[4], rightX + -109, rightY + -12, 0);
		int topX = innerX;
		// The top edge tiles 30-pixel pieces and the bottom edge 29-pixel pieces, each followed by
		// a remainder piece.
		for (int numStrips3 = innerW / 30, j = 0; j < numStrips3; ++j) {
			graphics.setClip(topX, topY, 30, 12);
			graphics.drawImage(GameAssets.images[4], topX + -79, topY + -0,
					0);
			topX += 30;
		}
		graphics.setClip(topX, topY, innerW % 30, 12);
		graphics.drawImage(GameAssets.images[4], topX + -79, topY + -0, 0);
		int bottomX = innerX;
		for (int numStrips4 = innerW / 29, l = 0; l < numStrips4; ++l) {
			graphics.setClip(bottomX, bottomY, 29, 6);
			graphics.drawImage(GameAssets.images[4], bottomX + -80, bottomY + -17,
					0);
			bottomX += 29;
		}
		graphics.setClip(bottomX, bottomY, innerW % 29, 6);
		graphics.drawImage(GameAssets.images[4], bottomX + -80, bottomY + -17, 0);
	}

	public final static void drawCrosshair(final Graphics graphics,
			final int x1, final int y1, final int x2, final int y2) {
		graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		// Dark offsets go up and left, a second colour down and right, then a solid centre line
		// with a dotted overlay.
		graphics.setColor(0);
		graphics.drawLine(x1 - 1, y1, x2 - 1, y2);
		graphics.drawLine(x1, y1 - 1, x2, y2 - 1);
		graphics.setColor(3811866);
		graphics.drawLine(x1 + 1, y1, x2 + 1, y2);
		graphics.drawLine(x1, y1 + 1, x2, y2 + 1);
		graphics.setColor(4729107);
		graphics.drawLine(x1, y1, x2, y2);
		graphics.setColor(9069866);
		graphics.setStrokeStyle(Graphics.DOTTED);
		graphics.drawLine(x1, y1, x2, y2);
		// Restores the solid stroke so later drawing is not dotted.
		graphics.setStrokeStyle(Graphics.SOLID);
	}

	public final static void drawBackground(final Graphics graphics) {
		graphics.setColor(0);
		graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		if (GameAssets.images[61] != null) {
			// Tiles image 61 every 16 pixels across the screen, with its top 104 pixels above the
			// vertical centre.
			for (int y = GameCanvas.halfHeight
					- (208 >> 1), i = 0; i < GameCanvas.screenWidth; i += 16) {
				graphics.drawImage(GameAssets.images[61], i, y, 0);
			}
		}
		Effects.render(graphics);
		Entity.renderAll(graphics);
		// Images 2 and 1 are drawn over the effects and entities only when both are loaded.
		if (GameAssets.images[2] != null && GameAssets.images[1] != null) {
			graphics.drawImage(GameAssets.images[2], GameCanvas.halfWidth,
					3, Graphics.TOP | Graphics.HCENTER);
			graphics.drawImage(GameAssets.images[1], GameCanvas.halfWidth,
					34, Graphics.TOP | Graphics.HCENTER);
		}
	}

	public final static void drawStripes(final Graphics graphics, final int x,
			final int y, final int width, final int height, final int gap) {
		final int startX = x - height;
		final int endX = x + width;
		graphics.setClip(x, y, width, height);
		// Starting height to the left lets diagonals entering from outside the clip cover the left
		// corner. Each pass draws a line and its mirror, spaced 1 + gap pixels apart.
		for (int j = startX; j < endX; j += 1 + gap) {
			graphics.drawLine(j, y, j + height, y + height);
			graphics.drawLine(-j + endX, y, -j + endX - height, y + height);
		}
	}

	// Fills the rectangle in bandCount bands blending from colour fromColor to toColor,
	// horizontally when horizontal is set, vertically otherwise.
	public final static void drawGradientRect(final Graphics graphics,
			final int x, final int y, final int width, final int height,
			final int fromColor, final int toColor, final int bandCount, final boolean horizontal) {
		graphics.setClip(x, y, width, height);
		graphics.setColor(fromColor);
		final int startRed = graphics.getRedComponent();
		final int startGreen = graphics.getGreenComponent();
		final int startBlue = graphics.getBlueComponent();
		graphics.setColor(toColor);
		// The step is truncated, so the last band stops short of toColor. With red 0 to 255 over 4
		// bands the step is -63, giving 0, 63, 126 and 189. Leftover width or height from width / bandCount
		// is left unfilled, and bandCount must not be zero.
		final int redStep = (startRed - graphics.getRedComponent()) / bandCount;
		final int greenStep = (startGreen - graphics.getGreenComponent()) / bandCount;
		final int blueStep = (startBlue - graphics.getBlueComponent()) / bandCount;
		int bandX = x;
		int bandY = y;
		final int bandW = horizontal ? (width / bandCount) : width;
		final int bandH = horizontal ? height : (height / bandCount);
		for (int band = 0; band < bandCount; ++band) {
			graphics.setColor(startRed - redStep * band, startGreen - greenStep
					* band, startBlue - blueStep * band);
			graphics.fillRect(bandX, bandY, bandW, bandH);
			if (horizontal) {
				bandX += bandW;
			} else {
				bandY += bandH;
			}
		}
	}

	public final static void drawEffectsScene(final Graphics graphics) {
		graphics.setColor(0);
		graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		// As ticks pass, scrollY drops, so text entry 63 scrolls up from the bottom edge. Changes
		// that updateGameTick makes to stateStartTick move this scroll too.
		final int scrollY = GameCanvas.screenHeight
				- (GameEngine.tick - GameEngine.stateStartTick);
		drawTextEntry(63, GameCanvas.halfWidth, scrollY, 1,
				9, 1, graphics);
		Entity.renderAll(graphics);
		GameEngine.drawSoftKeys(graphics, 8);
	}

	public static void updateGameTick() {
		// Lowering stateStartTick each call adds one to elapsed, on top of whatever
		// GameEngine.tick advances.
		final int elapsed = GameEngine.tick - GameEngine.stateStartTick;
		if (GameEngine.tick % 2 == 0) {
		}
		--GameEngine.stateStartTick;
		// A new entity spawns only when none remain, and spawnIndex cycles through the eight spawn
		// entries.
		if (Entity.size() == 0) {
			spawnEnemy();
			spawnIndex = (spawnIndex + 1) % 8;
		}
		if (activeObject != null) {
			// 512 units is 2 pixels per tick, moving in the sign of variant.
			activeObject.posX += 512 * activeObject.variant;
		}
		Entity.updateAll();
		// The object is deactivated once it has fully crossed the far screen edge plus a 16-pixel
		// (4096-unit) margin.
		if (activeObject.variant == 1
				&& activeObject.posX > Camera.posX
						+ GameCanvas.halfWidthFixed + 4096) {
			activeObject.active = false;
		} else if (activeObject.variant == -1
				&& activeObject.posX < Camera.posX
						- GameCanvas.halfWidthFixed
						- (GameAssets.boxWidth[activeObject.type] << 8)
						- 4096) {
			activeObject.active = false;
		}
		// After 1332 elapsed, or on key code -7, the next state is set to 1.
		if (elapsed > 1332 || GameCanvas.keyCode == -7) {
			GameEngine.nextState = 1;
		}
		// Key 8 moves the start back 7, jumping the scroll forward. Key 2 moves it 7 the other
		// way, but only while elapsed is at least -7.
		if (GameCanvas.keyCode == Canvas.KEY_NUM8) {
			GameEngine.stateStartTick -= 7;
		}
		if (GameCanvas.keyCode == Canvas.KEY_NUM2 && elapsed >= -7) {
			GameEngine.stateStartTick += 7;
		}
	}

	public static void spawnEnemy() {
		// Each index fixes an entity type and animation. All spawn at the camera position before
		// the offsets below move them.
		switch (spawnIndex) {
		case 0:
			activeObject = Entity.spawnFront(0, Camera.posX,
					Camera.posY);
			Entity.setAnimation(activeObject, 1);
			break;
		case 1:
			activeObject = Entity.spawnFront(35, Camera.posX,
					Camera.posY);
			Entity.setAnimation(activeObject, 1);
			break;
		case 2:
			activeObject = Entity.spawnFront(1, Camera.posX, Camera.posY);
			Entity.setAnimation(activeObject, 1);
			break;
		case 3:
			activeObject = Entity.spawnFront(2, Camera.posX, Camera.posY);
			Entity.setAnimation(activeObject, 1);
			break;
		case 4:
			activeObject = Entity.spawnFront(22, Camera.posX,
					Camera.posY);
			Entity.setAnimation(activeObject, 2);
			break;
		case 5:
			activeObject = Entity.spawnFront(16, Camera.posX,
					Camera.posY);
			Entity.setAnimation(activeObject, 1);
			break;
		case 6:
			activeObject = Entity.spawnFront(44, Camera.posX,
					Camera.posY);
			Entity.setAnimation(activeObject, 2);
			break;
		case 7:
			activeObject = Entity.spawnFront(23, Camera.posX,
					Camera.posY);
			Entity.setAnimation(activeObject, 2);
			break;
		}
		// Even entries start at the right edge moving left (variant -1). Odd entries start left of
		// the left edge, set back by the type's boxWidth, and move right.
		activeObject.variant = ((spawnIndex % 2 == 0) ? -1 : 1);
		activeObject.posX += (activeObject.variant == -1) ? GameCanvas.halfWidthFixed
				: (-GameCanvas.halfWidthFixed - (GameAssets.boxWidth[activeObject.type] << 8));
		// Puts the bottom of the box 16 pixels (4096 units) above halfHeightFixed below the
		// camera's y.
		activeObject.posY += GameCanvas.halfHeightFixed
				- (GameAssets.boxHeight[activeObject.type] << 8) - 4096;
		activeObject.flags |= 0x1;
	}

	public final static void drawClippedImage(final Graphics graphics,
			final Image image, final int x, final int y, final int srcX,
			final int srcY, final int width, final int height) {
		graphics.setClip(x, y, width, height);
		if (image != null) {
			// Image pixel (srcX, srcY) lands at (x, y). The clip is set even when the image is null.
			graphics.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
		}
	}

	// -----------------------------------------------------------------
	// RMS save-record helpers
	// -----------------------------------------------------------------
	private final static boolean recordStoreExists() {
		// listRecordStores returns null when the MIDlet has no stores at all.
		final String[] names = RecordStore.listRecordStores();
		if (names == null) {
			return false;
		}
		for (int i = 0; i < names.length; ++i) {
			if (recordStoreName.equals(names[i])) {
				return true;
			}
		}
		return false;
	}

	public final static void setRecordStoreName(final String recordStoreName) {
		GameUtil.recordStoreName = recordStoreName;
	}

	private final static byte[] readSaveRecord() {
		byte[] record = null;
		RecordStore rstore = null;
		try {
			// The store is created if missing. Record 1 is the first record ever added to it. A
			// failure such as a missing record prints a trace and returns null.
			rstore = RecordStore.openRecordStore(recordStoreName, true);
			record = rstore.getRecord(1);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				rstore.closeRecordStore();
			} catch (Exception ex2) {
				ex2.printStackTrace();
			}
		}
		return record;
	}

	public final static String loadSaveData() {
		// Existence is checked first so that reading does not create an empty store.
		if (recordStoreExists()) {
			String data = null;
			try {
				final byte[] record = readSaveRecord();
				if (record != null) {
					data = new String(record);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			if (data != null) {
				// Resets the cursor so parsing starts from the first field.
				parseCursor = 0;
				return data;
			}
		}
		// "F" signals no saved data, and loadSaveString leaves everything unchanged for it.
		return "F";
	}

	public final static void writeSaveRecord(final String data) {
		// Uses the platform default encoding, matching new String(record) in loadSaveData.
		final byte[] bytes = data.getBytes();
		RecordStore rstore = null;
		try {
			rstore = RecordStore.openRecordStore(recordStoreName, true);
			// The first save adds the record, which becomes id 1 in a new store. Later saves
			// overwrite id 1.
			if (rstore.getNumRecords() == 0) {
				rstore.addRecord(bytes, 0, bytes.length);
			} else {
				rstore.setRecord(1, bytes, 0, bytes.length);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				rstore.closeRecordStore();
			} catch (Exception ex2) {
				ex2.printStackTrace();
			}
		}
	}

	// -----------------------------------------------------------------
	// Save-string parsing helpers
	// -----------------------------------------------------------------
	public final static int parseFirstInt(final String data) {
		// Reads up to the first comma and leaves the cursor on it. For "3,2,true", this returns 3
		// with the cursor at 1, and parseNextInt then returns 2 with the cursor at 3.
		parseCursor = data.indexOf(",".charAt(0));
		return Integer.parseInt(data.substring(0, parseCursor));
	}

	public final static int parseNextInt(final String data) {
		final int start = parseCursor + 1;
		// Needs a comma after the field, so the final field must be read with parseLastInt
		// instead.
		parseCursor = data.indexOf(",".charAt(0), start);
		return Integer.parseInt(data.substring(start, parseCursor));
	}

	public final static boolean parseNextBool(final String data) {
		final int start = parseCursor + 1;
		parseCursor = data.indexOf(",".charAt(0), start);
		// Any text other than "true" reads as false.
		return data.substring(start, parseCursor).equals("true") ? true : false;
	}

	public final static int parseLastInt(final String data) {
		// Takes everything after the last comma, which is bestRunTotal in the save format.
		return Integer.parseInt(data.substring(data.lastIndexOf(",".charAt(0)) + 1));
	}
}
