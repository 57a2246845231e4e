/*
 * Decodes palette-indexed, run-length-packed sprite images from a resource stream into 16-bit 4444
 * ARGB pixels and draws them through DirectGraphics, and also renders text from a bitmap glyph
 * sheet. readHeader parses the frame table and palette sizes once. loadFrame walks one frame
 * record (size, optional layout block, color maps, packed indices) and fills either one
 * whole-image buffer or per-cell arrays, tinting each palette color through blendColor; paint and
 * drawFrame then blit those arrays, prerendered Images, or cells decoded on demand through a small
 * slot cache. Reader, tint and palette-cache state is mostly static and shared by every instance,
 * so setResource, setScale and setDrawFlags must run before the load or draw that should see them.
 * Text becomes byte arrays with a four-byte header in which wrapText remembers its last width and
 * line count, and drawText returns height, width and overflow bits packed in one int.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One instance holds one decoded frame set (whole image, grid cells or variable-size cells) plus,
 * when built by loadText, the glyph widths and text state used by the drawing methods near the
 * end.
 */
public class SpriteSheet {

  /**
   * Drawing bounds for culling: paint and drawFrameInternal return early when the anchored
   * rectangle lies wholly left of 0, above 0, or at or beyond these sizes.
   */
  static int screenWidth = 176;
  static int screenHeight = 220;
  private static final byte[] objectCount = new byte[] {-1, -1};
  static short zeroShort = 0;

  // pending constructor parameters
  private static byte defaultMode = 1;
  /**
   * Set to 1 by loadFrames so that the next loadFrame call runs restoreState, which copies it into
   * drawMode along with initWidth and initHeight as the cell size, then clears it back to 0.
   */
  private static byte pendingMode = 0;
  private static int initWidth = 1;
  private static int initHeight = 1;
  private static int spareCount = 1;
  private static int fillCount = 1;
  private static int frameTotal = 1;

  // drawing state
  private static int scaleX = 256;
  /**
   * scaleX, scaleY and scaleZ are the red, green and blue tint handed to blendColor; 256 is
   * neutral in multiply mode because a value times 256 shifted right by 8 gives the value back, so
   * 10 stays 10.
   */
  private static int scaleY = 256;
  private static int scaleZ = 256;
  /**
   * Bits read by the loaders and drawers: 1 and 2 flip horizontally and vertically, 4 swaps width
   * and height, 16 selects the channel-mix tint, 4096 blanks every other pixel in a checkerboard,
   * 8192 selects the flat-color tint, 16384 prerenders frames into Images and 262144 keeps packed
   * data to decode at draw time.
   */
  private static int drawFlags = 0;
  /**
   * -1 keeps the decoded size; any other value forces frameWidth or frameHeight in loadFrame.
   */
  private static int cropWidth = -1;
  private static int cropHeight = -1;
  /**
   * Only the top four bits are used, shifted into the alpha nibble of every opaque 4444 pixel; 255
   * gives 0xF000, fully opaque.
   */
  private static int alphaValue = 255;

  // screen geometry copies
  static int defaultWidth = screenWidth;
  static int defaultHeight = screenHeight;
  static int clipOffX = 0;
  static int clipOffY = 0;
  static int maxWidth = screenWidth;
  static int maxHeight = screenHeight;
  private static int lastFrameW = 1;
  private static int lastFrameH = 1;

  // data storage
  private static String resourceName = "/i";
  /**
   * Which preloaded block of dataBlocks holds the resource bytes when prebuilt is true;
   * setResource also indexes slotCounts with it, so it must stay below that array's length.
   */
  private static int dataSlot = 0;
  private static byte[][] dataBlocks = new byte[1][];
  /**
   * Raw bytes of each frame record copied from the stream by loadFrameData and kept until
   * clearFrame; frame indexes must stay below 42, the size of this and the mask arrays.
   */
  private static byte[][] frameData = new byte[42][];
  private static boolean[] frameLoaded = new boolean[1];
  /**
   * Logical byte offset in the resource of the next readByte; skipBytes only moves it, and
   * readByte pages the stream forward or reopens it to reach it.
   */
  private static int dataPosition = 0;
  private static InputStream dataStream = null;

  // header data (shared across all uses)
  static boolean prebuilt = false;
  private static int[] slotCounts = new int[1];
  /**
   * -1 until readHeader reads it; sheetCount below is the number of palettes.
   */
  static int frameCount = -1;
  static int sheetCount = 0;
  /**
   * Color count of each palette; each color takes three bytes, red, green and blue.
   */
  private static short[] paletteSizes;
  private static short dummyShort = -1;
  private static short originY = -1;
  /**
   * Low bytes of the last frame's stored width and height; readFrameData sizes the alternate-color
   * bit mask from their product.
   */
  private static short rawWidth = -1;
  private static short rawHeight = -1;
  /**
   * Per instance: 4 means one byte per stored pixel index, 3 means nibble-packed indices remapped
   * through a color map; -1, -2 and -3 are read as layout markers in loadFrame, which then reads
   * the real format byte.
   */
  private byte pixelFormat = -1;

  // mask data
  private static byte[][] frameMasks = new byte[42][];
  /**
   * True when readFrameData had to create the frame's color map, so the loaders know they may drop
   * frameMasks for that frame afterwards.
   */
  private static boolean[] maskLoaded = new boolean[42];
  private static final byte[] typeCodes = new byte[42];
  /**
   * Once set, readHeader only reopens the stream and moves the position to dataBase; setResource
   * clears it.
   */
  private static boolean headerLoaded = false;
  /**
   * Byte offset of each frame record in the resource, with one extra end entry so entry index+1
   * minus entry index gives a record's length.
   */
  private static int[] frameDataStart = null;
  /**
   * Palette index of each frame; -2 makes paint and drawFrameInternal draw nothing for it.
   */
  private static short[] frameTypes = null;
  private static short[] paletteOffsets = null;
  /**
   * Resource offset where palette color data begins, right after the header; paletteOffsets are
   * relative to it.
   */
  private static int dataBase = -1;

  // per-instance data
  short frameWidth = -1;
  short frameHeight = -1;
  /**
   * Whole-image pixels, row by row, for drawMode 0; null when the frame was loaded with flag
   * 262144, in which case paint decodes it on each draw.
   */
  private short[] frameBuffer;
  /**
   * Pixel arrays per cell for drawModes 1 to 3; for drawMode 2 an extra row at index numFrames
   * holds four shorts per frame with width and height at offsets 2 and 3.
   */
  private short[][] frameCells;
  /**
   * paint decodes and draws pixels only when this is 1.
   */
  private byte currentMode = defaultMode;
  /**
   * 0 draws the whole image through paint, 1 a uniform grid of cells, 2 cells sized from the extra
   * row of frameCells, 3 variable-size cells described by layoutData.
   */
  byte drawMode = 0;
  private int numFrames = 1;
  int cellsPerRow = 1;
  private int cellsPerCol = 1;
  private int cellWidth = 1;
  private int cellHeight = 1;
  /**
   * 0 for a plain frame, 1 when a frame remap table follows the header, -2 or -3 for a run of
   * variable-size cells; with -3 cells stay packed and are decoded by drawFrameInternal.
   */
  private byte layoutType = 0;
  /**
   * For layouts -2 and -3: bytes 0 and 1 hold the cell count low and high, 2 and 3 the width and
   * height of the packed strip each cell is cut from, 4 and 5 serve as row and cell counters while
   * decoding, and cell i has its width and height at 6+2i and 7+2i. For layout 1: byte 0 is the
   * frame count, byte 1 cells per row, and from byte 8 one cell number per frame.
   */
  private byte[] layoutData = null;
  int frameIndex = -1;
  private byte[] scratch = null;
  private boolean wrapFlag = true;
  /**
   * When set, x and y anchor offsets in pairs per frame; they are subtracted from the draw
   * position, or measured from the far edge when the frame is flipped.
   */
  private short[] hitPoints = null;
  /**
   * Prerendered frames, one per cell when built from cells or one whole image; drawn with
   * drawImage instead of pixel arrays.
   */
  private Image[] frameImages;

  // color blending temporaries
  private static int tintR;
  /**
   * tintR, tintG, tintB and tintFlags are blendColor's parameters, copied from the scale values
   * and drawFlags by pushState or set directly by loadFrame; inRed to inBlue carry a 4-bit source
   * color in and outRed to outBlue the result out.
   */
  private static int tintG;
  private static int tintB;
  private static int tintFlags;
  private static byte inRed;
  private static byte outRed;
  private static byte inGreen;
  private static byte outGreen;
  private static byte inBlue;
  private static byte outBlue;
  /**
   * Shared decode scratch grown by ensureBuffer; every instance reuses it, so its contents last
   * only until the next decode.
   */
  private static short[] pixelBuffer;
  /**
   * Each slot holds cacheStride decoded pixels followed by two shorts: the cache key at
   * cacheStride and the last-use clock at cacheStride+1.
   */
  private short[][] cacheData;
  /**
   * 0 disables the cell cache; a positive count keeps decoded pixels in cacheData; a negative
   * count uses that many slots whose pixels are drawn into frameImages and blitted from there.
   */
  int cacheSlots = 0;
  int cacheStride = 0;
  /**
   * Advanced on every cached lookup; slot ages are measured against it to pick the least recently
   * used slot.
   */
  private int cacheClock = 0;

  // palette caching
  private static int dataOffset = -1;
  /**
   * Up to three tinted palettes; bytes 0 to 4 of each are its key (three reduced tint values, the
   * mix flag, the palette index) and the colors follow from byte 5.
   */
  static byte[][] paletteCache = new byte[3][];
  /**
   * Slot last written; advances round robin, so a new palette replaces the one written three
   * builds earlier.
   */
  static int paletteIndex = -1;
  /**
   * Per-instance hint: the cache slot this sheet last used, checked first by getPalette.
   */
  int lastPalette = -1;
  // data offset of each stored cell
  private int[] cellOffsets;
  /**
   * Stored cell number of each frame; frames whose width byte is 0 store no pixels of their own,
   * so the count does not advance for them.
   */
  private short[] frameCellIndex;

  // file I/O buffers
  private static int readBufferSize = 256;
  /**
   * 256-byte window of the stream; readBuffer[0] sits at resource offset bufferBase.
   */
  private static byte[] readBuffer = null;
  private static int bufferBase = -1;
  /**
   * True between openStream and closeStream; loaders that find it false open the stream themselves
   * and close it when done.
   */
  static boolean streamOpen = false;

  // font/text data
  private static int charBase;
  /**
   * charBase counts the glyphs for bytes 32 to 127, charOffset the further glyphs for bytes 128 to
   * 128+charOffset-1; bytes above that select composite entries of charTable, and glyphCount is
   * charBase plus charOffset.
   */
  private static int charOffset;
  private static int glyphCount;
  /**
   * Two chars per composite entry: the 16-bit code in two-byte UTF-8 form, then two component byte
   * codes in its high and low halves, each drawn as a glyph.
   */
  private static char[] charTable = null;
  /**
   * Number of composite entries in charTable.
   */
  private static int glyphTableSize;
  /**
   * Stream of stored strings read by concatBlocks; it is rewound with reset before every lookup.
   */
  private static DataInputStream dataStreamRef = null;
  /**
   * Strings for indexes below stringBase, taken from column stringColumn.
   */
  private static String[][] stringTable = null;
  private static int stringColumn = 0;
  private static int stringBase = 0;
  /**
   * Encoded strings keyed by source text or by the string stream's toString plus index; at most
   * cacheLimit entries, and 0 turns caching off.
   */
  private static Hashtable cacheMap = new Hashtable();
  private static int cacheLimit = 128;

  private Hashtable glyphCache = new Hashtable();
  /**
   * Width of each glyph frame by glyph number, followed by one width per composite entry.
   */
  private byte[] charWidths;
  /**
   * Width of each encoded byte value including spacing, filled by buildWidths for the codes it
   * covers and 0 elsewhere, so control codes measure as zero.
   */
  private byte[] charWidthTable;
  /**
   * Height of the tallest glyph; one text line advances by this plus leading.
   */
  private int lineHeight;
  private int spacing;
  private int extraSpacing;
  private int leading;
  private Font font = Font.getDefaultFont();
  /**
   * Color for text drawn with the device font, 0xFFFFFF.
   */
  private int fontColor = 16777215;

  // clip state
  private int clipX;
  /**
   * Copy of the Graphics clip taken by updateClip, with right and bottom edges precomputed for
   * clipTo.
   */
  private int clipY;
  private int clipWidth;
  private int clipHeight;
  private int clipRight;
  private int clipBottom;

  // font glyph defaults
  static int fontWidthBase = 2097152;
  /**
   * Tint values drawGlyph swaps into scaleX, scaleY and scaleZ while drawing glyphs with flag 16;
   * setFontDefaults shows how they pass colors through.
   */
  static int fontMaxWidth = 8192;
  static int fontSpacing = 32;

  SpriteSheet() {
    this.currentMode = defaultMode;
  }

  /**
   * The nibble index counts from offset: even indexes take the low four bits, odd ones the high
   * four; adding 256 makes a negative byte positive before the shift. Byte 0xA6 gives 6 at index 0
   * and 10 at index 1.
   */
  static final byte readNibble(byte[] data, int offset, int index) {
    return (byte)((index & 1) == 0 ? data[offset + (index >> 1)] & 15 : (256 + data[offset + (index >> 1)] >> 4) & 15);
  }

  /**
   * Ceiling of a/b for non-negative values: 10 and 4 round 10 up to 12, giving 3; a divisor of 0
   * yields 1.
   */
  private static final int ceilDiv(int a, int b) {
    return b == 0 ? 1 : ((a % b > 0 ? a - a % b + b : a) / b);
  }

  /**
   * Resolves through the String class, so a name without a leading slash would be looked up
   * relative to that class's package; getResourceAsStream returns null when the resource is
   * missing.
   */
  static InputStream getResourceStream(String name) {
    return name.getClass().getResourceAsStream(name);
  }

  int getHeight() {
    return this.frameHeight;
  }

  int getWidth() {
    return this.frameWidth;
  }

  /**
   * Reads a byte as 0..255, so -1 becomes 255.
   */
  static final short toUnsigned(byte value) {
    return (short)(value < 0 ? value + 256 : value);
  }

  /**
   * Stores 0..255 in a byte, so 200 becomes -56; readers undo it with toUnsigned.
   */
  static final byte toSigned(int value) {
    return (byte)(value > 127 ? value - 256 : value);
  }

  /**
   * In drawMode 3 reads the frame's width byte from layoutData and leaves it in cellWidth as a
   * side effect; other modes return the shared cell width.
   */
  final int getFrameWidth(int frame) {
    if (this.drawMode == 3) {
      this.cellWidth = toUnsigned(this.layoutData[6 + (frame << 1)]);
    }

    return this.cellWidth;
  }

  /**
   * Same as getFrameWidth for the height byte, leaving it in cellHeight.
   */
  final int getFrameHeight(int frame) {
    if (this.drawMode == 3) {
      this.cellHeight = toUnsigned(this.layoutData[7 + (frame << 1)]);
    }

    return this.cellHeight;
  }

  /**
   * Widest frame; for pixel format 3 an odd result is rounded up, so 7 becomes 8. In drawMode 3 it
   * leaves cellWidth set to the last frame's width.
   */
  final int getMaxFrameWidth() {
    int max = 0;

    for (int i = 0; i < this.numFrames; ++i) {
      int width = this.getFrameWidth(i);
      if (width > max) {
        max = width;
      }
    }

    return this.pixelFormat == 3 ? max + (max & 1) : max;
  }

  /**
   * Tallest frame; in drawMode 3 it leaves cellHeight set to the last frame's height.
   */
  final int getMaxFrameHeight() {
    int max = 0;

    for (int i = 0; i < this.numFrames; ++i) {
      int height = this.getFrameHeight(i);
      if (height > max) {
        max = height;
      }
    }

    return max;
  }

  /**
   * Turns anchor bits of flags into two 2-bit codes: the low pair is horizontal (256 gives 1,
   * centred; 32768 gives 2, right-aligned) and the next pair vertical (512 gives 1, 65536 gives
   * 2). Flags 256|65536 give 9, centred and bottom-aligned; both bits of one axis set together
   * yield 0 for that axis.
   */
  private int getFlipBits(int flags) {
    int horizontal = flags & 33024;
    int vertical = flags & 66048;
    int bits = 0;
    if (horizontal == 256) {
      ++bits;
    }

    if (horizontal == 32768) {
      bits += 2;
    }

    if (vertical == 512) {
      bits += 4;
    }

    if (vertical == 65536) {
      bits += 8;
    }

    return bits;
  }

  /**
   * Tints the 4-bit color in inRed, inGreen, inBlue into outRed, outGreen, outBlue, choosing one
   * of three modes from tintFlags; each branch caps its results at 15.
   */
  private static void blendColor() {
    int red;
    int green;
    int blue;
    // Flag 8192 gives flat color: the input is ignored and each output is its tint shifted right
    // by 4, clamped to 15, so tint 160 gives 10.
    if ((tintFlags & 8192) != 0) {
      outRed = (byte)(tintR >> 4);
      outGreen = (byte)(tintG >> 4);
      outBlue = (byte)(tintB >> 4);
      if (outRed > 15) {
        outRed = 15;
      }

      if (outGreen > 15) {
        outGreen = 15;
      }

      if (outBlue > 15) {
        outBlue = 15;
      }
    } else if ((tintFlags & 16) == 0) {
      // Default multiply mode: input times tint, capped at 4080 before the shift so the result is
      // at most 15; input 10 with tint 256 stays 10, with tint 512 it gives 5120, capped to 15.
      red = toUnsigned(inRed) * tintR;
      if (red > 4080) {
        red = 4080;
      }

      outRed = toSigned(red >> 8);
      green = toUnsigned(inGreen) * tintG;
      if (green > 4080) {
        green = 4080;
      }

      outGreen = toSigned(green >> 8);
      blue = toUnsigned(inBlue) * tintB;
      if (blue > 4080) {
        blue = 4080;
      }

      outBlue = toSigned(blue >> 8);
    } else {
      // Flag 16 gives channel mix: each input gets an offset from bits 25 to 28 of its tint, then
      // each output is a weighted sum using one weight byte from every tint, bits 16 to 23 feeding
      // red, 8 to 15 green and 0 to 7 blue.
      red = toUnsigned(inRed) + (tintR >> 21 & 240);
      green = toUnsigned(inGreen) + (tintG >> 21 & 240);
      blue = toUnsigned(inBlue) + (tintB >> 21 & 240);
      int mixR = red * (tintR >> 16 & 255) + green * (tintG >> 16 & 255) + blue * (tintB >> 16 & 255);
      // The sum is capped at 480 so shifting right by 5 yields at most 15; bit 24 of the tint
      // inverts the channel, turning 3 into 12.
      if (mixR > 480) {
        mixR = 480;
      }

      int resultR = mixR >> 5;
      if ((tintR & 16777216) > 0) {
        resultR = 15 - resultR;
      }

      outRed = toSigned(resultR);
      int mixG = red * (tintR >> 8 & 255) + green * (tintG >> 8 & 255) + blue * (tintB >> 8 & 255);
      if (mixG > 480) {
        mixG = 480;
      }

      int resultG = mixG >> 5;
      if ((tintG & 16777216) > 0) {
        resultG = 15 - resultG;
      }

      outGreen = toSigned(resultG);
      int mixB = red * (tintR & 255) + green * (tintG & 255) + blue * (tintB & 255);
      if (mixB > 480) {
        mixB = 480;
      }

      int resultB = mixB >> 5;
      if ((tintB & 16777216) > 0) {
        resultB = 15 - resultB;
      }

      outBlue = toSigned(resultB);
    }

  }

  /**
   * Reads the frame's stored size through readFrameOffset, which opens the stream via readHeader,
   * before building the grid sheet.
   */
  static SpriteSheet load(int index, int frames, int width, int height) {
    return loadFrames(index, frames, width, height, readFrameOffset(index, false));
  }

  /**
   * Builds a sheet cut into a grid of width-by-height cells: pendingMode makes loadFrame decode in
   * drawMode 1 with that cell size, and frames caps how many cells are drawable. Decoding happens
   * only when defaultMode is 1; otherwise the sheet stays empty.
   */
  static SpriteSheet loadFrames(int index, int frames, int width, int height, short[] size) {
    collectGarbage();
    SpriteSheet sheet = new SpriteSheet();
    sheet.frameIndex = index;
    if (defaultMode == 1) {
      pendingMode = 1;
      initWidth = width;
      initHeight = height;
      frameTotal = frames;
      // Tint, crop and flags come from the shared drawing state, so setScale and setDrawFlags must
      // be called before this.
      sheet.loadFrame(index, objectCount, scaleX, scaleY, scaleZ, cropWidth, cropHeight, drawFlags);
      // With flag 16384 each cell is drawn once into its own transparent Image (createImage with
      // ARGB 0) and its pixel array dropped, keeping only Images.
      if ((drawFlags & 16384) > 0) {
        sheet.frameImages = null;
        Image[] images = new Image[frames];

        for (int i = 0; i < frames; ++i) {
          images[i] = DirectUtils.createImage(width, height, 0);
          sheet.drawFrame(images[i].getGraphics(), 0, 0, i, 0);
          sheet.frameCells[i] = null;
        }

        sheet.frameCells = null;
        sheet.frameImages = images;
      }
    }

    // A frame remap table overrides the grid shape with counts stored in the layout block.
    if (sheet.layoutType == 1) {
      sheet.cellsPerRow = toUnsigned(sheet.layoutData[3]);
      sheet.cellsPerCol = toUnsigned(sheet.layoutData[4]);
    }

    // The color map is discarded if loadFrame created it; one already loaded beforehand is kept.
    if (maskLoaded[index]) {
      frameMasks[index] = null;
    }

    if (sheet.numFrames > frames) {
      sheet.numFrames = frames;
    }

    return sheet;
  }

  /**
   * Decodes one whole image (drawMode 0) into frameBuffer, or with flag 16384 paints it once into
   * a single Image and keeps only that.
   */
  static SpriteSheet loadSingleImage(int index) {
    collectGarbage();
    SpriteSheet sheet = new SpriteSheet();
    sheet.frameIndex = index;
    if (defaultMode == 1) {
      sheet.loadFrame(index, objectCount, scaleX, scaleY, scaleZ, cropWidth, cropHeight, drawFlags);
      if ((drawFlags & 16384) > 0) {
        Image image = DirectUtils.createImage(sheet.frameWidth, sheet.frameHeight, 0);
        sheet.paint(image.getGraphics(), 0, 0, 0);
        sheet.frameBuffer = null;
        sheet.frameImages = new Image[1];
        sheet.frameImages[0] = image;
      }
    }

    collectGarbage();
    // Flag 262144 leaves the frame packed, so paint needs the color map later; only then is a map
    // created by loadFrame kept.
    if ((drawFlags & 262144) == 0 && maskLoaded[index]) {
      frameMasks[index] = null;
    }

    return sheet;
  }

  /**
   * Only records the frame index, count and wrap flag; setFrameCount does the decoding.
   */
  static SpriteSheet loadSequence(int index, int frames, boolean wrap) {
    collectGarbage();
    SpriteSheet sheet = new SpriteSheet();
    sheet.frameIndex = index;
    sheet.numFrames = frames;
    sheet.wrapFlag = wrap;
    collectGarbage();
    return sheet;
  }

  /**
   * Copies the current scale values and flags into blendColor's parameters; callers run it right
   * before getPalette so the palette is tinted and keyed with them.
   */
  static void pushState() {
    tintR = scaleX;
    tintG = scaleY;
    tintB = scaleZ;
    tintFlags = drawFlags;
  }

  /**
   * Decodes the frame as variable-size cells (drawMode 3) with frames entries. Layout -3 cells are
   * expanded here into frameCells unless flag 262144 keeps the packed bytes for draw-time
   * decoding; flag 16384 then renders each cell of nonzero width into an Image. Packed data and
   * masks no longer needed are released and the stream closed.
   */
  void setFrameCount(int frames) {
    this.frameCells = null;
    this.numFrames = frames;
    collectGarbage();
    this.drawMode = 3;
    int flags = drawFlags;
    // When prerendering, flags 16384 and 262144 (278528 together) are removed for loadFrame so it
    // decodes normally.
    if ((drawFlags & 16384) > 0) {
      flags -= flags & 278528;
    }

    this.loadFrame(this.frameIndex, objectCount, scaleX, scaleY, scaleZ, cropWidth, cropHeight, flags);
    boolean releaseData = false;
    boolean releaseMask = false;
    // Layout -3 leaves cells packed after loadFrame; drawing each with a null Graphics makes
    // drawFrameInternal decode it into a new array stored in frameCells.
    if (this.layoutType == -3) {
      if ((drawFlags & 262144) == 0) {
        this.frameCells = new short[frames][];
        // Raw bytes copied in by this call are freed at the end; bytes that were already cached
        // stay.
        if (frameData[this.frameIndex] == null) {
          releaseData = true;
        }

        for (int i = 0; i < frames; ++i) {
          // The tint is reloaded for each frame because getPalette and blendColor read the shared
          // tint fields.
          tintR = scaleX;
          tintG = scaleY;
          tintB = scaleZ;
          tintFlags = drawFlags;
          this.drawFrame(null, 0, 0, i, drawFlags & 15);
        }

        releaseMask = true;
      } else {
        // Draw-time decoding needs the frame's raw bytes kept in memory when data is not prebuilt.
        loadFrameData(this.frameIndex);
      }
    }

    if ((drawFlags & 16384) > 0) {
      this.frameImages = null;
      Image[] images = new Image[frames];

      for (int i = 0; i < frames; ++i) {
        // Width 0 marks an entry that aliases another frame, so it gets no Image of its own.
        if (this.getFrameWidth(i) > 0) {
          images[i] = DirectUtils.createImage(this.getFrameWidth(i), this.getFrameHeight(i), 0);
          Graphics graphics = images[i].getGraphics();
          pushState();
          this.drawFrame(graphics, 0, 0, i, 0);
          // Each cell's pixels are dropped once drawn into its Image.
          this.frameCells[i] = null;
          releaseData = true;
          releaseMask = true;
        }
      }

      this.frameImages = images;
    }

    if (releaseMask && maskLoaded[this.frameIndex]) {
      frameMasks[this.frameIndex] = null;
    }

    // Frees the frame's raw bytes only when this method loaded them or made them unnecessary.
    if (releaseData) {
      clearFrame(this.frameIndex);
    }

    collectGarbage();
    closeStream();
  }

  /**
   * Dispatches by drawMode; modes 2 and 3 ignore frames at or beyond numFrames and first set
   * cellWidth and cellHeight for the frame.
   */
  final void drawFrame(Graphics graphics, int x, int y, int frame, int flags) {
    switch (this.drawMode) {
      case 0:
        this.paint(graphics, x, y, flags);
        break;
      case 1:
        this.drawFrameInternal(graphics, frame, x, y, flags);
        break;
      case 2:
        if (frame >= this.numFrames) {
          return;
        }

        // Mode 2 sizes come from the extra row of frameCells at index numFrames, four shorts per
        // frame.
        this.cellWidth = this.frameCells[this.numFrames][frame * 4 + 2];
        this.cellHeight = this.frameCells[this.numFrames][frame * 4 + 3];
        this.drawFrameInternal(graphics, frame, x, y, flags);
        break;
      case 3:
        if (frame >= this.numFrames) {
          return;
        }

        // A zero width byte marks an alias: the height byte names the frame to draw, so an entry
        // (0, 2) draws frame 2.
        if (this.layoutData[6 + (frame << 1)] == 0) {
          frame = toUnsigned(this.layoutData[7 + (frame << 1)]);
        }

        this.cellWidth = toUnsigned(this.layoutData[6 + (frame << 1)]);
        this.cellHeight = toUnsigned(this.layoutData[7 + (frame << 1)]);
        this.drawFrameInternal(graphics, frame, x, y, flags);
    }

  }

  /**
   * Draws the whole-image frame at x, y: applies hit-point and anchor offsets, skips it when
   * wholly off screen, then blits a prerendered Image or 4444 pixels, decoding them first from
   * packed data when frameBuffer is null. Flag bits 1 and 2 flip horizontally and vertically.
   */
  final void paint(Graphics graphics, int x, int y, int flags) {
    if (frameTypes[this.frameIndex] == -2) {
      return;
    }

    int drawY = y;
    int drawX = x;
    if (this.hitPoints != null) {
      if ((flags & 1) > 0) {
        drawX += this.hitPoints[0] - this.frameWidth;
      } else {
        drawX -= this.hitPoints[0];
      }

      if ((flags & 2) > 0) {
        drawY += this.hitPoints[1] - this.frameHeight;
      } else {
        drawY -= this.hitPoints[1];
      }
    }

    // Vertical code 1 moves up by half the height and 2 by the full height; the horizontal code
    // does the same leftward with the width.
    int anchorBits = this.getFlipBits(flags);
    int verticalAnchor = anchorBits >> 2;
    int horizontalAnchor = anchorBits & 3;
    if (verticalAnchor == 1) {
      drawY -= this.frameHeight >> 1;
    }

    if (verticalAnchor == 2) {
      drawY -= this.frameHeight;
    }

    if (horizontalAnchor == 1) {
      drawX -= this.frameWidth >> 1;
    }

    if (horizontalAnchor == 2) {
      drawX -= this.frameWidth;
    }

    // Culls a rectangle that would not overlap 0..screenWidth by 0..screenHeight.
    if (drawX <= 0 - this.frameWidth) {
      return;
    }

    if (drawY <= 0 - this.frameHeight) {
      return;
    }

    if (drawX >= screenWidth) {
      return;
    }

    if (drawY >= screenHeight) {
      return;
    }

    // 8192 and 16384 are the DirectGraphics horizontal and vertical flip constants.
    int transform = 0;
    if ((flags & 1) > 0) {
      transform += 8192;
    }

    if ((flags & 2) > 0) {
      transform += 16384;
    }

    boolean useImage = false;
    boolean renderToImage = false;
    if (this.frameImages != null) {
      useImage = true;
    }

    // Negative cacheSlots: a key below 1 in slot 0 means the Image has not been rendered yet, so
    // this call renders into it once and marks it with 1; later calls only draw the Image.
    if (this.cacheSlots < 0) {
      if (this.cacheData[0][this.cacheStride] < 1) {
        renderToImage = true;
      } else {
        useImage = true;
      }
    }

    if (!useImage) {
      switch (this.currentMode) {
        case 1:
          try {
            short[] pixels;
            // No stored pixels: decode from packed data into the shared buffer with the current
            // tint; the 16 extra shorts leave room beyond the pixel count.
            if (this.frameBuffer == null) {
              pushState();
              byte[] palette = this.getPalette(frameTypes[this.frameIndex]);
              int pixelCount = this.frameWidth * this.frameHeight;
              pixels = ensureBuffer(pixelCount + 16);
              int packFlags = 0;
              int dataStart = 7;
              // Format 3 needs the frame's color map loaded; the packed nibbles start after the
              // map and its count byte.
              if (this.pixelFormat == 3) {
                if (frameMasks[this.frameIndex] == null) {
                  return;
                }

                packFlags = 1;
                dataStart += frameMasks[this.frameIndex].length + 1;
              }

              // Prebuilt data is read at the frame's absolute offset; otherwise the frame's bytes
              // are cached in frameData and read from its start.
              if (prebuilt) {
                unpackRle(dataBlocks[dataSlot], null, frameDataStart[this.frameIndex] + dataStart, 0, -1, pixels, null, packFlags);
              } else {
                loadFrameData(this.frameIndex);
                unpackRle(frameData[this.frameIndex], null, dataStart, 0, -1, pixels, null, packFlags);
              }

              // Converts indices to 4444 ARGB in place: index c reads palette bytes at
              // dataOffset+3(c-1), keeping each high nibble. Bytes F0, 80, 10 with alpha 255 give
              // 0xFF81; index 0 gives 0x0FFF, whose alpha 0 is transparent.
              for (int i = 0; i < pixelCount; ++i) {
                short color = pixels[i];
                if (this.pixelFormat == 3) {
                  color = toUnsigned(frameMasks[this.frameIndex][color]);
                }

                if (color > 0) {
                  int entry = dataOffset + (color - 1) * 3;
                  int red = toUnsigned(palette[entry++]) >> 4;
                  int green = toUnsigned(palette[entry++]) >> 4;
                  pixels[i] = (short)((toUnsigned(palette[entry]) >> 4) + (green << 4) + (red << 8) + ((alphaValue & 240) << 8));
                } else {
                  pixels[i] = 4095;
                }
              }
            } else {
              pixels = this.frameBuffer;
            }

            Graphics target = graphics;
            int targetX = drawX;
            int targetY = drawY;
            // Render once into the cached Image at its own origin; the drawImage below then puts
            // it on screen.
            if (renderToImage) {
              target = this.frameImages[0].getGraphics();
              target.setClip(0, 0, this.frameWidth, this.frameHeight);
              this.cacheData[0][this.cacheStride] = 1;
              useImage = true;
              targetX = 0;
              targetY = 0;
            }

            // 4444 is the DirectGraphics 16-bit ARGB pixel type; the scan length equals the width,
            // so rows are packed back to back.
            DirectUtils.getDirectGraphics(target)
                .drawPixels(pixels, true, 0, this.frameWidth, targetX,
                            targetY, this.frameWidth,
                            this.frameHeight, transform, 4444);
            break;
          } catch (Exception e) {
            break;
          }
        default:
          break;
      }
    }

    if (useImage) {
      // The Image already holds the frame's pixels, so only position and flips are applied.
      DirectUtils.getDirectGraphics(graphics).drawImage(this.frameImages[0], drawX, drawY, 0, transform);
      return;
    }

  }

  /**
   * Grows the shared buffer only when too small; a reused buffer keeps stale data beyond what the
   * caller writes.
   */
  private static short[] ensureBuffer(int size) {
    boolean allocate = false;
    if (pixelBuffer == null) {
      allocate = true;
    } else if (pixelBuffer.length < size) {
      allocate = true;
    }

    if (allocate) {
      pixelBuffer = new short[size];
    }

    return pixelBuffer;
  }

  /**
   * Frees the shared decode buffer; the next decode allocates a fresh one.
   */
  static void clearBuffer() {
    pixelBuffer = null;
    collectGarbage();
  }

  /**
   * Sizes cache slots for the largest cell in drawMode 3, or for the whole frame otherwise.
   */
  void refreshCache(int slots) {
    int width;
    int height;
    if (this.drawMode == 3) {
      width = this.getMaxFrameWidth();
      height = this.getMaxFrameHeight();
    } else {
      width = this.getWidth();
      height = this.getHeight();
    }

    this.setCache(slots, width, height);
  }

  /**
   * 0 frees the cache and any prerendered Images; otherwise each slot holds width times height
   * pixels.
   */
  void setCache(int slots, int width, int height) {
    if (slots == 0) {
      this.cacheData = null;
      this.cacheSlots = 0;
      this.frameImages = null;
      collectGarbage();
    } else {
      this.cacheSlots = slots;
      this.cacheStride = width * height;
      this.allocCache(slots);
    }

  }

  /**
   * Each slot gets two extra shorts; key -1 never matches a computed key, since keys are masked to
   * 0..32767.
   */
  void allocCache(int slots) {
    this.cacheData = new short[slots][];

    for (int i = 0; i < slots; ++i) {
      this.cacheData[i] = new short[this.cacheStride + 2];
      this.cacheData[i][this.cacheStride] = -1;
    }

  }

  /**
   * Points dataOffset at the palette's colors inside the preloaded block and returns that block.
   */
  private static byte[] locatePalette(int palette) {
    dataOffset = dataBase + paletteOffsets[palette];
    return dataBlocks[dataSlot];
  }

  /**
   * Neutral multiply tint: 256 on every channel and no mode flags, so blendColor returns colors
   * unchanged.
   */
  static void resetColors() {
    tintR = 256;
    tintG = 256;
    tintB = 256;
    tintFlags = 0;
  }

  /**
   * Returns an array holding the palette's colors with the current tint and sets dataOffset to
   * where they start in it. Prebuilt data with a neutral tint returns the preloaded block itself;
   * otherwise the three cache slots are searched, and on a miss the colors are read, tinted and
   * stored in the next slot. Colors are kept as high nibbles in byte form.
   */
  private byte[] getPalette(int palette) {
    boolean opened = false;
    byte[] source = null;
    if (prebuilt) {
      source = locatePalette(palette);
      // A neutral tint needs no copy; dataOffset already points into the block.
      if (tintR == 256 && tintG == 256 && tintB == 256 && (tintFlags & 16) == 0) {
        return source;
      }
    }

    if (this.lastPalette >= 0 && isPaletteCached(this.lastPalette, palette)) {
      return paletteCache[this.lastPalette];
    }

    for (int i = 0; i < 3; ++i) {
      if (isPaletteCached(i, palette)) {
        this.lastPalette = i;
        return paletteCache[i];
      }
    }

    int pos = 5;
    // Key header: each tint is reduced to bits 3 to 9, so tint 256 stores 32, and tints 256 and
    // 260 share one cached palette.
    byte[] result = new byte[paletteSizes[palette] * 3 + 5];
    result[0] = (byte)(tintR >> 3 & 127);
    result[1] = (byte)(tintG >> 3 & 127);
    result[2] = (byte)(tintB >> 3 & 127);
    int inverted = 0;
    if ((tintFlags & 16) != 0) {
      inverted = 1;
    }

    result[3] = (byte) inverted;
    result[4] = toSigned(palette);
    // Streamed data: seek from the current position to the palette, opening the stream for this
    // call if it is not already open.
    if (!prebuilt) {
      if (!streamOpen) {
        openStream();
        opened = true;
      }

      skipBytes(dataBase + paletteOffsets[palette] - dataPosition);
    }

    // Each color is cut to 4 bits per channel, tinted and stored back shifted up, so 0xA7 with a
    // neutral tint becomes 0xA0.
    for (int i = 0; i < paletteSizes[palette]; ++i) {
      if (prebuilt) {
        inRed = (byte)(toUnsigned(source[dataOffset++]) >> 4);
        inGreen = (byte)(toUnsigned(source[dataOffset++]) >> 4);
        inBlue = (byte)(toUnsigned(source[dataOffset++]) >> 4);
      } else {
        inRed = (byte)(readByte() >> 4);
        inGreen = (byte)(readByte() >> 4);
        inBlue = (byte)(readByte() >> 4);
      }

      blendColor();
      result[pos++] = toSigned(outRed << 4);
      result[pos++] = toSigned(outGreen << 4);
      result[pos++] = toSigned(outBlue << 4);
    }

    // The new array's colors start after its 5-byte key.
    dataOffset = 5;
    ++paletteIndex;
    if (paletteIndex >= 3) {
      paletteIndex = 0;
    }

    paletteCache[paletteIndex] = result;
    this.lastPalette = paletteIndex;
    if (opened) {
      closeStream();
    }

    return result;
  }

  /**
   * Matches a slot on palette index, the three reduced tint values and the mix flag; a hit sets
   * dataOffset to 5 for that array.
   */
  static boolean isPaletteCached(int slot, int palette) {
    if (paletteCache == null) {
      return false;
    } else if (paletteCache.length <= slot) {
      return false;
    } else {
      byte[] cached = paletteCache[slot];
      if (cached == null) {
        return false;
      } else if (cached[4] != toSigned(palette)) {
        return false;
      } else if (cached[0] != (tintR >> 3 & 127)) {
        return false;
      } else if (cached[1] != (tintG >> 3 & 127)) {
        return false;
      } else if (cached[2] != (tintB >> 3 & 127)) {
        return false;
      } else {
        int inverted = 0;
        if ((tintFlags & 16) != 0) {
          inverted = 1;
        }

        if (cached[3] != inverted) {
          return false;
        } else {
          dataOffset = 5;
          return true;
        }
      }
    }
  }

  /**
   * Draws one cell at x, y. It remaps the frame through layout type 1, applies hit points, anchors
   * and culling and builds a DirectGraphics transform, then blits a prerendered Image, stored cell
   * pixels, or a layout -3 cell decoded through the slot cache. With a null Graphics it only
   * decodes the cell into frameCells.
   */
  private void drawFrameInternal(Graphics graphics, int frame, int x, int y, int flags) {
    if (frameTypes[this.frameIndex] == -2) {
      return;
    }

    int rowCells = this.cellsPerRow;
    // Layout type 1 maps each frame number to a cell through the table from byte 8; 255 marks an
    // empty frame.
    if (this.layoutType == 1) {
      if (frame >= toUnsigned(this.layoutData[0])) {
        return;
      }

      frame = toUnsigned(this.layoutData[frame + 8]);
      if (frame == 255) {
        return;
      }

      rowCells = toUnsigned(this.layoutData[1]);
    } else if (frame >= this.numFrames) {
      return;
    }

    if (this.hitPoints != null) {
      if ((flags & 1) > 0) {
        x += this.hitPoints[frame << 1] - this.cellWidth;
      } else {
        x -= this.hitPoints[frame << 1];
      }

      if ((flags & 2) > 0) {
        y += this.hitPoints[(frame << 1) + 1] - this.cellHeight;
      } else {
        y -= this.hitPoints[(frame << 1) + 1];
      }
    }

    int anchorBits = this.getFlipBits(flags);
    int verticalAnchor = anchorBits >> 2;
    int horizontalAnchor = anchorBits & 3;
    if (verticalAnchor == 1) {
      y -= this.cellHeight >> 1;
    }

    if (verticalAnchor == 2) {
      y -= this.cellHeight;
    }

    if (horizontalAnchor == 1) {
      x -= this.cellWidth >> 1;
    }

    if (horizontalAnchor == 2) {
      x -= this.cellWidth;
    }

    // Frame indexes 33 to 36 are drawn without the off-screen test.
    if (this.frameIndex < 33 || this.frameIndex > 36) {
      if (x <= 0 - this.cellWidth) {
        return;
      }

      if (y <= 0 - this.cellHeight) {
        return;
      }

      if (x >= screenWidth) {
        return;
      }

      if (y >= screenHeight) {
        return;
      }
    }

    if (frame >= this.numFrames) {
      return;
    }

    int transform = 0;
    if ((flags & 1) > 0) {
      transform |= 8192;
    }

    if ((flags & 2) > 0) {
      transform |= 16384;
    }

    // Bits 4 and 8 rotate: flags&12 divided by 4 times 90 gives 90, 180 or 270 degrees, the
    // DirectGraphics rotation values.
    if ((flags & 12) > 0) {
      transform += (flags & 12) / 4 * 90;
    }

    // Prerendered cell Images are used only when no slot cache is active.
    if (this.cacheSlots == 0 && this.frameImages != null) {
      DirectUtils.getDirectGraphics(graphics).drawImage(this.frameImages[frame], x, y, 0, transform);
      return;
    }

    int slot = -1;
    boolean decode = true;
    short[] pixels;
    // Packed layout -3 cells are decoded here when building (null Graphics) or when no decoded
    // cells are kept.
    if (this.layoutType == -3 && (graphics == null || this.frameCells == null)) {
      if (graphics == null) {
        this.cacheSlots = 0;
      }

      int key = 0;
      if (this.cacheSlots != 0) {
        // The key mixes the tint with the cell's data offset, so differently tinted copies of one
        // cell use different slots. With all tints 256 the tint part is 32*5+32*25+32*125 = 4960,
        // plus 16800 in mix mode; cell offset 4000 then gives 4000/4 + 4960 = 5960, masked to 15
        // bits.
        key = (scaleX >> 3) * 5 + (scaleY >> 3) * 25 + (scaleZ >> 3) * 125;
        if ((drawFlags & 16) > 0) {
          key += 16800;
        }

        int slots = this.cacheSlots;
        if (slots < 0) {
          slots = 0 - slots;
        }

        ++this.cacheClock;

        // A slot whose key matches already holds this cell with this tint, so no decoding is
        // needed.
        for (int i = 0; i < slots && slot == -1; ++i) {
          if (((this.cellOffsets[this.frameCellIndex[frame]] >> 2) + key & 32767) == this.cacheData[i][this.cacheStride]) {
            slot = i;
          }
        }

        if (slot > -1) {
          decode = false;
        } else {
          // On a miss, take a slot whose clock is -1, else the one unused longest; age is the
          // clock minus the last use over 15 bits, with 65536 added when the difference is
          // negative.
          int oldest = 0;
          int oldestAge = 0;

          for (int i = 0; i < slots && slot == -1; ++i) {
            if (this.cacheData[i][this.cacheStride + 1] == -1) {
              slot = i;
            } else {
              int age = (this.cacheClock & 32767) - (this.cacheData[i][this.cacheStride + 1] & 32767);
              if (age < 0) {
                this.cacheData[i][this.cacheStride + 1] = 0;
                age += 65536;
              }

              if (age > oldestAge) {
                oldestAge = age;
                oldest = i;
              }
            }
          }

          if (slot == -1) {
            slot = oldest;
          }
        }

        // Stamps the chosen slot as just used.
        this.cacheData[slot][this.cacheStride + 1] = (short)(this.cacheClock & 32767);
      }

      if (7 + (frame << 1) > this.layoutData.length) {
        return;
      }

      this.cellWidth = toUnsigned(this.layoutData[6 + (frame << 1)]);
      this.cellHeight = toUnsigned(this.layoutData[7 + (frame << 1)]);
      // Building always decodes into a new array so each frame keeps its own pixels.
      if (graphics == null) {
        slot = -1;
        decode = true;
      }

      if (decode) {
        // A cell's packed strip is as wide and tall as bytes 2 and 3 of layoutData, so 16 by 12
        // needs 192 shorts.
        int bufferSize = toUnsigned(this.layoutData[2]) * toUnsigned(this.layoutData[3]);
        short[] buffer;
        // A positive cache decodes straight into the slot; a negative cache decodes into the
        // shared buffer and keeps the result in an Image.
        if (slot != -1 && this.cacheSlots >= 0) {
          buffer = this.cacheData[slot];
        } else if (graphics == null) {
          buffer = new short[bufferSize];
        } else {
          buffer = ensureBuffer(bufferSize);
        }

        if (slot != -1) {
          this.cacheData[slot][this.cacheStride] = (short)((this.cellOffsets[this.frameCellIndex[frame]] >> 2) + key & 32767);
        }

        // Byte 4 serves as a row counter during conversion, starting at -1.
        this.layoutData[4] = -1;
        if (this.frameCellIndex[frame] > this.cellOffsets.length) {
          return;
        }

        int packFlags = 0;
        if (this.pixelFormat == 3) {
          packFlags = 1;
        }

        // Prebuilt data is read at the cell's absolute offset; otherwise the offset is made
        // relative to the frame's copied bytes.
        if (prebuilt) {
          unpackRle(dataBlocks[dataSlot], null, this.cellOffsets[this.frameCellIndex[frame]], 0, -1, buffer, null, packFlags);
        } else {
          loadFrameData(this.frameIndex);
          unpackRle(frameData[this.frameIndex], null, this.cellOffsets[this.frameCellIndex[frame]] - frameDataStart[this.frameIndex], 0, -1, buffer, null, packFlags);
        }

        int out = 0;
        pushState();
        byte[] palette = this.getPalette(frameTypes[this.frameIndex]);

        // Converts in place and compacts: rows are read with the strip width as stride but only
        // the first cellWidth columns are written, so with stride 16 and width 10 row 1 moves from
        // 16..25 to 10..19. The write position never passes the read position, so no unread index
        // is overwritten.
        for (int row = 0; row < this.cellHeight; ++row) {
          ++this.layoutData[4];

          for (int col = 0; col < this.frameWidth; ++col) {
            short color = buffer[col + row * toUnsigned(this.layoutData[2])];
            // Format 3 values pass through the frame's color map first.
            if (frameMasks[this.frameIndex] != null) {
              color = toUnsigned(frameMasks[this.frameIndex][color]);
            }

            if (col < this.cellWidth) {
              if (color > 0) {
                int entry = dataOffset + (color - 1) * 3;
                int red = toUnsigned(palette[entry++]) >> 4;
                int green = toUnsigned(palette[entry++]) >> 4;
                buffer[out] = (short)((toUnsigned(palette[entry]) >> 4) + (green << 4) + (red << 8) + ((alphaValue & 240) << 8));
              } else {
                buffer[out] = 4095;
              }

              ++out;
            }
          }
        }

        // Building stores the new array and draws nothing.
        if (graphics == null) {
          this.frameCells[frame] = buffer;
          return;
        }

        pixels = buffer;
      } else {
        pixels = this.cacheData[slot];
      }
    } else {
      // Cells decoded at load time are drawn directly.
      pixels = this.frameCells[frame];
    }

    try {
      // Negative cache: a freshly decoded cell is drawn into its slot Image over a cleared
      // transparent background, then the Image is blitted with the clip set to the cell; cached
      // cells go straight to the blit.
      if (this.cacheSlots < 0) {
        if (decode) {
          Graphics target = this.frameImages[slot].getGraphics();
          DirectGraphics directGraphics = DirectUtils.getDirectGraphics(target);
          target.setClip(0, 0, this.cellWidth, this.cellHeight);
          directGraphics.setARGBColor(0);
          target.fillRect(0, 0, this.cellWidth, this.cellHeight);
          directGraphics.drawPixels(pixels, true, 0, this.cellWidth, 0, 0, this.cellWidth, this.cellHeight, transform, 4444);
        }
      } else {
        DirectUtils.getDirectGraphics(graphics).drawPixels(pixels, true, 0, this.cellWidth, x, y, this.cellWidth, this.cellHeight, transform, 4444);
      }

      if (this.cacheSlots < 0) {
        graphics.setClip(x, y, this.cellWidth, this.cellHeight);
        DirectUtils.getDirectGraphics(graphics).drawImage(this.frameImages[slot], x, y, 0, transform);
      }
    } catch (Exception e) {
    }

  }

  /**
   * Sets the tint used by the next load or draw; 256 per channel is neutral in multiply mode.
   */
  static void setScale(int x, int y, int z) {
    scaleX = x;
    scaleY = y;
    scaleZ = z;
  }

  static void setDrawFlags(int flags) {
    drawFlags = flags;
  }

  /**
   * Adds bits without clearing others; they stay set until setDrawFlags or resetDefaults.
   */
  static void addDrawFlags(int flags) {
    drawFlags |= flags;
  }

  /**
   * Restores neutral tint, no flags, no forced size and full alpha.
   */
  static void resetDefaults() {
    scaleX = 256;
    scaleY = 256;
    scaleZ = 256;
    drawFlags = 0;
    cropWidth = -1;
    cropHeight = -1;
    alphaValue = 255;
  }

  /**
   * Applies the parameters staged by loadFrames and clears pendingMode so later loads are
   * unaffected.
   */
  private void restoreState() {
    this.drawMode = pendingMode;
    pendingMode = 0;
    this.cellWidth = initWidth;
    this.cellHeight = initHeight;
  }

  /**
   * Asks the VM to collect garbage; called after large arrays are released.
   */
  static void collectGarbage() {
    System.gc();
  }

  /**
   * Returns a frame's width and height as stored, or -1 for both on any read error. Each dimension
   * has a low byte, and unless the frame's palette entry is -1 a third byte supplies high nibbles:
   * low width 64 and high byte 0x21 give width 320 and add 512 to the height.
   */
  static short[] readFrameOffset(int index, boolean withLayout) {
    short[] size = new short[2];
    readHeader();

    try {
      // readHeader leaves the position at 0 or at dataBase, so this skip normally moves forward.
      int skip = frameDataStart[index] - dataPosition;
      if (skip > 0) {
        skipBytes(skip);
      }

      size[0] = (short) readByte();
      size[1] = (short) readByte();
      if (frameTypes[index] != -1) {
        short highBits = (short) readByte();
        size[0] = (short)(size[0] + ((highBits & 15) << 8));
        size[1] = (short)(size[1] + ((highBits & 240) << 4));
      }

      // The non-short-circuit & reads the next byte even when withLayout is false. With a -1
      // marker, one byte is skipped, 27 layout bytes follow, and the size becomes cell size times
      // cell count on each axis.
      if (withLayout & toSigned(readByte()) == -1) {
        readByte();
        byte[] layout = new byte[28];

        for (int i = 0; i < 27; ++i) {
          layout[i + 1] = toSigned(readByte());
        }

        size[0] = (short)(toUnsigned(layout[5]) * toUnsigned(layout[3]));
        size[1] = (short)(toUnsigned(layout[6]) * toUnsigned(layout[4]));
      }
    } catch (Exception e) {
      size[0] = -1;
      size[1] = -1;
    }

    return size;
  }

  /**
   * Reopens the stream and, the first time, parses the header: frame count and palette count
   * bytes, a type code per frame, a 3-byte little-endian offset plus palette byte per frame, then
   * a color count per palette. Read errors leave headerLoaded false, so the next call tries again.
   */
  static void readHeader() {
    try {
      openStream();
      if (headerLoaded) {
        skipBytes(dataBase);
        return;
      }

      frameCount = readByte();
      sheetCount = readByte();

      for (int i = 0; i < frameCount; ++i) {
        typeCodes[i] = toSigned(readByte());
      }

      frameTypes = new short[frameCount];
      frameDataStart = new int[frameCount + 1];

      for (int i = 0; i < frameCount; ++i) {
        // Little-endian 24-bit offset: bytes 0x10, 0x27, 0x00 give 10000.
        int start = readByte() + (readByte() << 8) + (readByte() << 16);
        frameDataStart[i] = start;
        frameTypes[i] = (short) readByte();
      }

      // end offset of the last entry
      frameDataStart[frameCount] = 267715;
      paletteSizes = new short[sheetCount];
      paletteOffsets = new short[sheetCount];

      for (int i = 0; i < sheetCount; ++i) {
        paletteSizes[i] = (short) readByte();
      }

      // Palette colors follow the header directly, so their base is the current position.
      dataBase = dataPosition;
      int offset = 0;

      // Offsets are running totals of three bytes per color: sizes 16 and 8 give offsets 0 and 48.
      for (int i = 0; i < sheetCount; ++i) {
        paletteOffsets[i] = (short) offset;
        offset += paletteSizes[i] * 3;
      }

      headerLoaded = true;
    } catch (Exception e) {
    }

  }

  /**
   * Decodes frame index into this instance's pixel arrays. It reads the header and the untinted
   * palette, then the frame record: size, format byte, optional layout block, color maps for
   * format 3 and run-length packed indices. Layout -3 stops after recording cell offsets, and flag
   * 262144 in drawMode 0 stops after caching raw bytes; otherwise colors are tinted with red,
   * green, blue and flags and written per drawMode. A read error while reading the size aborts the
   * load.
   */
  private void loadFrame(int index, byte[] reserved, int red, int green, int blue, int forcedWidth, int forcedHeight, int flags) {
    if (pendingMode == 1) {
      this.restoreState();
    }

    readHeader();
    short palette = frameTypes[index];
    resetColors();
    // The palette is fetched untinted after resetColors; the tint is applied to these per-color
    // copies further down.
    byte[] paletteData = this.getPalette(palette);
    // Indexed from 1, since color index 0 is transparent.
    byte[] reds = new byte[paletteSizes[palette] + 1];
    byte[] greens = new byte[paletteSizes[palette] + 1];
    byte[] blues = new byte[paletteSizes[palette] + 1];
    int entry = dataOffset;

    for (int i = 1; i <= paletteSizes[palette]; ++i) {
      reds[i] = (byte)(toUnsigned(paletteData[entry++]) >> 4);
      greens[i] = (byte)(toUnsigned(paletteData[entry++]) >> 4);
      blues[i] = (byte)(toUnsigned(paletteData[entry++]) >> 4);
    }

    int usedCells = 0;
    short width;
    short height;

    try {
      int skip = frameDataStart[index] - dataPosition;
      if (skip > 0) {
        skipBytes(skip);
      }

      short lowWidth = (short) readByte();
      short lowHeight = (short) readByte();
      rawWidth = lowWidth;
      rawHeight = lowHeight;
      short highBits = (short) readByte();
      width = (short)(lowWidth + ((highBits & 15) << 8));
      height = (short)(lowHeight + ((highBits & 240) << 4));
      this.pixelFormat = (byte) readByte();
      // Format byte -1 introduces a frame remap block: a count, then count+7 bytes stored from
      // layoutData[1]; the real format byte follows.
      if (this.pixelFormat == -1) {
        this.layoutType = 1;
        int count = readByte();
        this.layoutData = new byte[count + 8];

        for (int i = 0; i < count + 7; ++i) {
          this.layoutData[i + 1] = toSigned(readByte());
        }

        this.layoutData[0] = toSigned(count);
        this.pixelFormat = (byte) readByte();
      }

      // Markers -2 and -3 introduce variable-size cells: a 16-bit cell count, then the strip size
      // and per-cell sizes from layoutData[4]. The strip size is copied to bytes 2 and 3 because 4
      // and 5 are reused as counters while decoding.
      if (this.pixelFormat == -2 || this.pixelFormat == -3) {
        this.layoutType = this.pixelFormat;
        int low = readByte();
        int high = readByte();
        int cells = (high << 8) + low;
        this.layoutData = new byte[(cells << 1) + 6];

        for (int i = 4; i < cells + cells + 6; ++i) {
          this.layoutData[i] = toSigned(readByte());
        }

        this.layoutData[0] = toSigned(low);
        this.layoutData[1] = toSigned(high);
        this.layoutData[2] = this.layoutData[4];
        this.layoutData[3] = this.layoutData[5];
        this.pixelFormat = (byte) readByte();
        width = toUnsigned(this.layoutData[2]);

        for (int i = 0; i < cells; ++i) {
          if (this.layoutData[6 + (i << 1)] != 0) {
            ++usedCells;
          }
        }

        // Cells are stacked vertically in the packed image: a 16 by 12 strip with 5 cells, one of
        // zero width, gives a 16 by 48 image.
        height = (short)(toUnsigned(this.layoutData[3]) * usedCells);
      }

      // Flag 4 swaps the stored width and height; a forced size overrides either.
      if (forcedWidth == -1) {
        if ((flags & 4) > 0) {
          this.frameWidth = height;
        } else {
          this.frameWidth = width;
        }
      } else {
        this.frameWidth = (short) forcedWidth;
      }

      if (forcedHeight == -1) {
        if ((flags & 4) > 0) {
          this.frameHeight = width;
        } else {
          this.frameHeight = height;
        }
      } else {
        this.frameHeight = (short) forcedHeight;
      }

      if (forcedWidth < 0) {
        lastFrameW = width;
      } else {
        lastFrameW = forcedWidth;
      }

      if (forcedHeight < 0) {
        lastFrameH = height;
      } else {
        lastFrameH = forcedHeight;
      }
    } catch (Exception e) {
      return;
    }

    int bufferSize = width * height + 256;
    int mapLength = 0;
    byte[] colorMap = null;
    boolean hasAltMap = false;
    byte[] altBits = null;
    byte[] altMap = null;
    boolean mapped = false;
    if (this.pixelFormat == 3) {
      mapped = true;
    }

    // Format 3 reads its color map and optional alternate map and bit mask right after the header.
    if (mapped) {
      byte[][] maps = this.readFrameData();
      colorMap = maps[0];
      altMap = maps[1];
      altBits = maps[2];
      hasAltMap = altBits != null;
      mapLength = colorMap.length;
    }

    // Each cell's 16-bit offset is relative to the position of its own two-byte entry. No pixels
    // are decoded now; drawFrameInternal decodes cells later.
    if (this.layoutType == -3) {
      this.cellOffsets = new int[usedCells];

      for (int i = 0; i < usedCells; ++i) {
        this.cellOffsets[i] = dataPosition;
        this.cellOffsets[i] += readByte();
        this.cellOffsets[i] += readByte() << 8;
      }

      // Cell numbers per frame: widths 5, 0, 7 map frames 0, 1, 2 to cells 0, 1, 1.
      this.frameCellIndex = new short[this.numFrames];
      int cell = 0;

      for (int i = 0; i < this.numFrames; ++i) {
        this.frameCellIndex[i] = (short) cell;
        if (this.layoutData[6 + (i << 1)] != 0) {
          ++cell;
        }
      }

      return;
    }

    // Whole-image frames with flag 262144 keep only the raw bytes; paint decodes them on each
    // draw.
    if ((flags & 262144) > 0 && this.drawMode == 0) {
      this.frameWidth = width;
      this.frameHeight = height;
      if (!prebuilt) {
        loadFrameData(this.frameIndex);
      }

      return;
    }

    // A size of 0 is raised to 1 so the pixel arrays are never empty.
    if (this.frameWidth < 1) {
      this.frameWidth = 1;
    }

    if (this.frameHeight < 1) {
      this.frameHeight = 1;
    }

    // Little-endian 24-bit value passed to unpackRle.
    int packedLength = readByte() + (readByte() << 8) + (readByte() << 16);
    byte[] indices = new byte[bufferSize];
    int packFlags = 0;
    if (this.pixelFormat == 3) {
      packFlags = 1;
    }

    if (prebuilt) {
      unpackRle(dataBlocks[dataSlot], indices, dataPosition, 0, packedLength, null, null, packFlags);
    } else {
      // Streamed data: copies as many bytes as the frame record spans, starting at the current
      // position, then unpacks from that copy.
      byte[] packed = new byte[frameDataStart[index + 1] - frameDataStart[index]];

      for (int i = 0; i < packed.length; ++i) {
        packed[i] = toSigned(readByte());
      }

      unpackRle(packed, indices, 0, 0, packedLength, null, null, packFlags);
    }

    int base = 0;
    // Gives each map entry a palette index not used by the map: it tries i+1, then counts up from
    // mapLength+4 on each clash, rechecking. Map {0,1,2} first yields {7,8,3}; entries whose map
    // value is 0 are then reset to 0, giving {0,8,3}.
    if (hasAltMap) {
      int nextColor = mapLength + 4;

      for (int i = 0; i < mapLength; ++i) {
        altMap[i] = toSigned(i + 1);
        boolean unique;

        do {
          unique = true;

          for (int j = 0; j < mapLength; ++j) {
            if (altMap[i] == colorMap[j]) {
              unique = false;
              altMap[i] = toSigned(nextColor++);
            }
          }
        } while (!unique);
      }

      for (int i = 0; i < mapLength; ++i) {
        if (colorMap[i] == 0) {
          altMap[i] = 0;
        }
      }
    }

    // From here blendColor uses the tint and flags given to this call.
    tintR = red;
    tintG = green;
    tintB = blue;
    tintFlags = flags;
    // With an alternate map the tinted colors are written to the alternate indexes, so pixels
    // flagged in the bit mask get the tint while the others keep their original colors; without
    // one every palette color is tinted in place.
    if (hasAltMap) {
      for (int i = 0; i < mapLength; ++i) {
        if (colorMap[i] != 0) {
          short source = toUnsigned(colorMap[i]);
          inRed = reds[source];
          inGreen = greens[source];
          inBlue = blues[source];
          blendColor();
          short target = toUnsigned(altMap[i]);
          reds[target] = outRed;
          greens[target] = outGreen;
          blues[target] = outBlue;
        }
      }
    } else {
      for (int i = 1; i <= paletteSizes[palette]; ++i) {
        inRed = reds[i];
        inGreen = greens[i];
        inBlue = blues[i];
        blendColor();
        reds[i] = outRed;
        greens[i] = outGreen;
        blues[i] = outBlue;
      }
    }

    int colorIndex = 0;
    int cellPixel = 0;
    int pixel = 0;
    // drawMode 3 gets one cell array per layout entry, stacked one per row.
    if (this.drawMode == 3) {
      this.numFrames = toUnsigned(this.layoutData[0]) + (toUnsigned(this.layoutData[1]) << 8);
      this.cellsPerCol = this.numFrames;
      this.cellsPerRow = 1;
      this.frameCells = new short[this.numFrames][];
    }

    // Grid mode: cells across and down are rounded up, so a 40 by 30 image in 16 by 16 cells gives
    // 3 by 2 = 6 cells; parts past the image stay 0.
    if (this.drawMode == 1) {
      this.cellsPerRow = ceilDiv(this.frameWidth, this.cellWidth);
      this.cellsPerCol = ceilDiv(this.frameHeight, this.cellHeight);
      this.numFrames = this.cellsPerRow * this.cellsPerCol;
      this.frameCells = new short[this.numFrames][];

      for (int i = 0; i < this.numFrames; ++i) {
        this.frameCells[i] = new short[this.cellWidth * this.cellHeight];
        collectGarbage();
      }
    }

    if (this.drawMode == 0) {
      this.frameBuffer = new short[this.frameWidth * this.frameHeight];
    }

    if (this.drawMode == 3) {
      this.layoutData[4] = -1;
      this.layoutData[5] = 0;
    }

    // Walks every destination pixel; flips are applied by reading the mirrored source pixel.
    for (short row = 0; row < this.frameHeight; ++row) {
      if (this.drawMode == 3) {
        ++this.layoutData[4];
      }

      for (short col = 0; col < this.frameWidth; ++col) {
        int srcX = col;
        int srcY = row;
        if ((flags & 1) == 1) {
          srcX = this.frameWidth - 1 - col;
        }

        if ((flags & 2) == 2) {
          srcY = this.frameHeight - 1 - row;
        }

        if (this.pixelFormat == 4) {
          colorIndex = indices[base + srcX + srcY * width];
        }

        // Format 3: the stored value is remapped through the color map, or the alternate map when
        // the pixel's mask bit is set; values past the map fall back to entry 0, and columns past
        // the stored width are transparent.
        if (this.pixelFormat == 3) {
          boolean useAlt = false;
          if (srcX < width) {
            byte stored = indices[base + srcX + srcY * width];
            if (hasAltMap) {
              // One mask bit per pixel in row order: pixel 13 is bit 5 of byte 1, mask 32; bit 7
              // uses -128 because 1<<7 does not fit a signed byte.
              int bit = srcX + srcY * width;
              int bitIndex = bit & 7;
              int byteIndex = bit - bitIndex >> 3;
              byte mask;
              if (bitIndex < 7) {
                mask = (byte)(1 << bitIndex);
              } else {
                mask = -128;
              }

              if ((altBits[byteIndex] & mask) != 0) {
                useAlt = true;
              }
            }

            if (stored >= colorMap.length) {
              colorIndex = toUnsigned(colorMap[0]);
            } else if (useAlt) {
              colorIndex = toUnsigned(altMap[stored]);
            } else {
              colorIndex = toUnsigned(colorMap[stored]);
            }
          } else {
            colorIndex = 0;
          }
        }

        if (colorIndex < 0) {
          colorIndex += 256;
        }

        // Indices above 143 are treated as transparent.
        if (colorIndex > 143) {
          colorIndex = 0;
        }

        // Flag 4096 makes each pixel whose column plus row is odd transparent, a checkerboard.
        if ((flags & 4096) != 0 && (col + row & 1) == 1) {
          colorIndex = 0;
        }

        // Cell and position inside it: with 16 by 16 cells and 3 cells per row, column 20 of row 5
        // is pixel 5*16+4 = 84 of cell 1.
        if (this.drawMode == 1) {
          int cellRow = row % this.cellHeight;
          int cellCol = col % this.cellWidth;
          cellPixel = cellRow * this.cellWidth + cellCol;
          int cell = (row - cellRow) / this.cellHeight * this.cellsPerRow + (col - cellCol) / this.cellWidth;
          if (colorIndex > 0) {
            // Channels are clamped to 15 so one cannot spill into the next nibble of the 4444
            // value.
            if (blues[colorIndex] > 15) {
              blues[colorIndex] = 15;
            }

            if (greens[colorIndex] > 15) {
              greens[colorIndex] = 15;
            }

            if (reds[colorIndex] > 15) {
              reds[colorIndex] = 15;
            }

            this.frameCells[cell][cellPixel] = (short)(blues[colorIndex] + (greens[colorIndex] << 4) + (reds[colorIndex] << 8) + ((alphaValue & 240) << 8));
          } else {
            this.frameCells[cell][cellPixel] = 4095;
          }
        }

        if (this.drawMode == 0) {
          if (colorIndex > 0) {
            if (blues[colorIndex] > 15) {
              blues[colorIndex] = 15;
            }

            if (greens[colorIndex] > 15) {
              greens[colorIndex] = 15;
            }

            if (reds[colorIndex] > 15) {
              reds[colorIndex] = 15;
            }

            this.frameBuffer[pixel++] = (short)(blues[colorIndex] + (greens[colorIndex] << 4) + (reds[colorIndex] << 8) + ((alphaValue & 240) << 8));
          } else {
            this.frameBuffer[pixel++] = 4095;
          }
        }

        // Byte 4 counts rows inside the current cell and byte 5 is the cell number; when the row
        // reaches the strip height the next cell starts and its pixel count restarts.
        if (this.drawMode == 3) {
          if (toUnsigned(this.layoutData[4]) >= toUnsigned(this.layoutData[3])) {
            this.layoutData[4] = 0;
            ++this.layoutData[5];
            cellPixel = 0;
          }

          this.cellWidth = toUnsigned(this.layoutData[6 + (toUnsigned(this.layoutData[5]) << 1)]);
          this.cellHeight = toUnsigned(this.layoutData[7 + (toUnsigned(this.layoutData[5]) << 1)]);
          // At the start of each cell, zero-width entries are skipped since they store no pixels.
          if (this.layoutData[4] == 0 && col == 0) {
            do {
              if (this.cellWidth == 0) {
                ++this.layoutData[5];
              }

              this.cellWidth = toUnsigned(this.layoutData[6 + (toUnsigned(this.layoutData[5]) << 1)]);
              this.cellHeight = toUnsigned(this.layoutData[7 + (toUnsigned(this.layoutData[5]) << 1)]);
            } while (this.cellWidth == 0);
          }

          if (this.frameCells[toUnsigned(this.layoutData[5])] == null) {
            this.frameCells[toUnsigned(this.layoutData[5])] = new short[this.cellWidth * this.cellHeight];
          }

          // Only pixels inside the cell's own size are stored; the rest of each strip row is
          // dropped.
          if (col < this.cellWidth && toUnsigned(this.layoutData[4]) < this.cellHeight) {
            if (blues[colorIndex] > 15) {
              blues[colorIndex] = 15;
            }

            if (greens[colorIndex] > 15) {
              greens[colorIndex] = 15;
            }

            if (reds[colorIndex] > 15) {
              reds[colorIndex] = 15;
            }

            if (colorIndex > 0) {
              this.frameCells[toUnsigned(this.layoutData[5])][cellPixel] = (short)(blues[colorIndex] + (greens[colorIndex] << 4) + (reds[colorIndex] << 8) + ((alphaValue & 240) << 8));
            } else {
              this.frameCells[toUnsigned(this.layoutData[5])][cellPixel] = 4095;
            }

            ++cellPixel;
          }
        }
      }
    }
  }

  /**
   * Reads a format-3 frame's color maps at the current stream position and returns {colorMap,
   * altMap, bits}, storing colorMap in frameMasks. A leading 127 means an alternate-color bit mask
   * follows, then the real entry count, which sizes both maps. A map already loaded for the frame
   * is refilled in place rather than replaced.
   */
  byte[][] readFrameData() {
    byte[] colorMap = null;
    byte[] bits = null;
    byte[] altMap = null;
    boolean created = false;
    if (frameMasks[this.frameIndex] == null) {
      created = true;
    } else {
      colorMap = frameMasks[this.frameIndex];
    }

    // Records whether the map was created here, so callers may drop it afterwards.
    maskLoaded[this.frameIndex] = created;

    try {
      int count = readByte();
      if (count == 127) {
        bits = new byte[rawWidth * rawHeight + 8 >> 3];
        count = readByte();
        altMap = new byte[count];
        byte bitValue = 0;
        int bitPos = 0;
        int run;

        // The mask is run-length coded: runs alternate between 0 and 1 bits, starting with 0; a
        // run of 0 only switches the bit value, and 255 ends the mask. Runs 3, 2, 255 give bits
        // 0,0,0,1,1.
        do {
          run = readByte();
          if (run < 255 && run > 0) {
            do {
              int bitIndex = bitPos & 7;
              int byteIndex = bitPos - bitIndex >> 3;
              byte mask;
              if (bitIndex < 7) {
                mask = (byte)(1 << bitIndex);
              } else {
                mask = -128;
              }

              if (bitIndex == 0) {
                bits[byteIndex] = 0;
              }

              if (bitValue > 0) {
                bits[byteIndex] += mask;
              }

              ++bitPos;
            } while (--run > 0 && bitPos < bits.length << 3);
          }

          bitValue = (byte)((byte)(bitValue + 1) & 1);
        } while (run < 255 && bitPos < bits.length << 3);

        // When the mask filled before a 255 run was read, that terminating byte is consumed here.
        if (run < 255) {
          readByte();
        }
      }

      if (created) {
        colorMap = new byte[count];
      }

      for (int i = 0; i < count; ++i) {
        colorMap[i] = toSigned(readByte());
      }
    } catch (Exception e) {
    }

    byte[][] result = new byte[3][];
    result[0] = colorMap;
    frameMasks[this.frameIndex] = colorMap;
    result[1] = altMap;
    result[2] = bits;
    return result;
  }

  /**
   * Unpacks run-length data into whichever of out, outShorts and outInts are non-null and returns
   * the write position after the last value. Byte mode: 127 ends, a code above 127 copies code-127
   * literal values, a lower code repeats the next value code+2 times, so 2, 9, 129, 5, 6, 127
   * yields 9, 9, 9, 9, 5, 6. With flag 1 the same scheme runs on nibbles counted from offset, with
   * 7 as the end marker.
   */
  public static int unpackRle(byte[] packed, byte[] out, int offset, int outOffset, int length, short[] outShorts, int[] outInts, int flags) {
    boolean done = false;
    int writePos = outOffset;
    int readPos = offset;
    int marker = 127;
    if ((flags & 1) > 0) {
      readPos = 0;
      marker = 7;
    }

    boolean toBytes = out != null;
    boolean toShorts = outShorts != null;
    boolean toInts = outInts != null;

    try {
      do {
        int code;
        if ((flags & 1) > 0) {
          code = readNibble(packed, offset, readPos++);
        } else {
          code = toUnsigned(packed[readPos++]);
        }

        if (code == marker) {
          done = true;
        } else if (code > marker) {
          int count = code - marker;

          do {
            short value;
            if ((flags & 1) > 0) {
              value = readNibble(packed, offset, readPos++);
            } else {
              value = toUnsigned(packed[readPos++]);
            }

            if (toInts) {
              outInts[writePos] = value;
            }

            if (toShorts) {
              outShorts[writePos] = value;
            }

            if (toBytes) {
              out[writePos] = toSigned(value);
            }

            ++writePos;
          } while (--count > 0);
        } else {
          code += 2;
          short value;
          if ((flags & 1) > 0) {
            value = readNibble(packed, offset, readPos++);
          } else {
            value = toUnsigned(packed[readPos++]);
          }

          do {
            if (toInts) {
              outInts[writePos] = value;
            }

            if (toShorts) {
              outShorts[writePos] = value;
            }

            if (toBytes) {
              out[writePos] = toSigned(value);
            }

            ++writePos;
          } while (--code > 0);
        }
      } while (!done);
    } catch (Exception e) {
      // A read past the data prints the error and returns the count written so far.
      System.out.println((new StringBuffer()).append("ERROR ").append(e).append(", in rle_depack").toString());
    }

    return writePos;
  }

  /**
   * Selects the resource read by every loader; clearing headerLoaded forces readHeader to parse
   * the new file.
   */
  static void setResource(String name, int slot, int count) {
    resourceName = name;
    dataSlot = (short) slot;
    slotCounts[slot] = count;
    headerLoaded = false;
  }

  /**
   * Always starts again at offset 0, closing any open stream first, and loads the first 256 bytes.
   */
  static void openStream() {
    if (streamOpen) {
      closeStream();
    }

    bufferBase = 0;
    dataStream = getResourceStream(resourceName);
    streamOpen = true;
    if (readBuffer == null) {
      readBuffer = new byte[readBufferSize];
    }

    try {
      fillBuffer();
    } catch (Exception e) {
    }

    dataPosition = 0;
  }

  // A stream may hand over fewer bytes than asked for: read until the buffer is full or the data ends
  static void fillBuffer() throws IOException {
    // At the end of data read returns -1 and the loop stops, leaving the rest of the buffer with
    // bytes from the previous block.
    int count = 0;
    for (int filled = 0; filled < readBufferSize && count >= 0; filled += count) {
      count = dataStream.read(readBuffer, filled, readBufferSize - filled);
    }
  }

  /**
   * Returns the byte at dataPosition as 0..255 and advances it. A position behind the buffer
   * reopens the stream from the start; a position ahead pages forward one block at a time, so 600
   * from base 0 refills twice to base 512 and reads index 88.
   */
  static int readByte() {
    int offset = dataPosition - bufferBase;
    if (offset < 0) {
      int saved = dataPosition;
      closeStream();
      openStream();
      dataPosition = saved;
      offset = dataPosition - bufferBase;
    }

    do {
      if (offset >= readBufferSize) {
        try {
          fillBuffer();
          bufferBase += readBufferSize;
          offset -= readBufferSize;
        } catch (Exception e) {
        }
      }
    } while (offset >= readBufferSize);

    int value = readBuffer[offset];
    ++dataPosition;
    if (value < 0) {
      value += 256;
    }

    return value;
  }

  /**
   * Only moves the logical position; the next readByte pages or reopens to reach it, and a
   * negative count seeks backward.
   */
  static void skipBytes(int count) {
    dataPosition += count;
  }

  static void closeStream() {
    if (dataStream != null) {
      try {
        dataStream.close();
      } catch (Exception e) {
      }
    }

    dataStream = null;
    readBuffer = null;
    streamOpen = false;
    collectGarbage();
  }

  static void clearFrame(int index) {
    frameData[index] = null;
    collectGarbage();
  }

  /**
   * Copies a frame's record bytes from the stream into frameData once; does nothing for prebuilt
   * data or bytes already cached, and opens and closes the stream itself when it is not already
   * open.
   */
  static void loadFrameData(int index) {
    if (prebuilt) {
      return;
    }

    if (frameData[index] != null) {
      return;
    }

    boolean opened = false;
    if (!streamOpen) {
      openStream();
      opened = true;
    }

    skipBytes(frameDataStart[index] - dataPosition);
    int length = frameDataStart[index + 1] - frameDataStart[index];
    frameData[index] = new byte[length];
    int pos = 0;

    do {
      frameData[index][pos++] = toSigned(readByte());
    } while (pos < length);

    if (opened) {
      closeStream();
    }

  }

  /**
   * Reads the glyph header from name plus ".cm": glyph counts charBase and charOffset, the
   * composite count, one ignored byte, then the composite table. A missing file prints a message
   * and the resulting exception is swallowed, leaving earlier values in place.
   */
  public static void loadFont(String name) {
    InputStream stream = null;

    try {
      stream = getResourceStream((new StringBuffer()).append(name).append(".cm").toString());
      if (stream == null) {
        System.out.println("in == null");
      }

      charBase = stream.read();
      charOffset = stream.read();
      glyphCount = charBase + charOffset;
      glyphTableSize = stream.read();
      stream.read();
      readCharTable(stream);
      stream.close();
    } catch (Exception e) {
    } finally {
      try {
        if (stream != null) {
          stream.close();
        }
      } catch (IOException e) {
      }

    }

  }

  /**
   * Fills charTable only on the first call; later fonts reuse it. Each entry is four big-endian
   * bytes: 0xC3, 0xA9, 0x41, 0x60 give code 0xC3A9 and component pair 0x4160, components 0x41 and
   * 0x60.
   */
  static void readCharTable(InputStream stream) {
    if (charTable == null) {
      charTable = new char[glyphTableSize << 1];
      int pos = 0;
      byte[] raw = new byte[glyphTableSize << 2];

      try {
        stream.read(raw);
      } catch (IOException e) {
      }

      int offset = 0;

      while (pos < glyphTableSize << 1) {
        char code = (char)(((raw[offset++] & 255) << 8 | raw[offset++] & 255) & 65535);
        byte high = raw[offset++];
        byte low = raw[offset++];
        charTable[pos++] = code;
        charTable[pos++] = (char)(((high & 255) << 8 | low & 255) & 65535);
      }
    }

  }

  /**
   * Builds the glyph sheet as glyphCount variable-size cells, then measures their widths; loadFont
   * must have run first.
   */
  static SpriteSheet loadText(int index) {
    SpriteSheet sheet = loadSequence(index, glyphCount, true);
    sheet.setFrameCount(glyphCount);
    sheet.buildWidths();
    return sheet;
  }

  /**
   * Flag 262144 keeps glyphs packed and decodes them on each draw; the flag stays set in drawFlags
   * for later loads.
   */
  public static SpriteSheet loadTextPack(int index) {
    setDrawFlags(262144);
    return loadText(index);
  }

  /**
   * Fills charWidths with each glyph frame's width, then each composite's width, and
   * charWidthTable with per-byte widths including spacing; lineHeight becomes the tallest glyph.
   */
  private final void buildWidths() {
    this.charWidths = new byte[glyphCount + glyphTableSize];

    for (int i = 0; i < glyphCount; ++i) {
      this.charWidths[i] = (byte)(this.getFrameWidth(i) & 255);
      if (this.getFrameHeight(i) > this.lineHeight) {
        this.lineHeight = this.getFrameHeight(i);
      }
    }

    this.lineHeight += 0;
    this.spacing = 1;
    int pos = glyphCount;

    for (int i = 1; i < charTable.length; i += 2) {
      byte first = (byte)(charTable[i] >> 8 & 255);
      byte second = (byte)(charTable[i] & 255);
      // A composite is as wide as its wider component; charWidth includes spacing, so it is
      // subtracted to store the bare width like the glyph widths.
      this.charWidths[pos++] = (byte)(Math.max(this.charWidth(first), this.charWidth(second)) - this.spacing & 255);
    }

    this.charWidthTable = new byte[255];

    // Casting to byte makes codes from 128 negative, which charWidth maps back: 130 becomes -126,
    // and -126 ^ -128 = 2, glyph charBase+2.
    for (int i = 32; i < 128 + charOffset + glyphTableSize; ++i) {
      this.charWidthTable[i] = (byte)(this.charWidth((byte) i) & 255);
    }

  }

  private int getFontHeight() {
    return this.font.getHeight();
  }

  static void setDataStream(DataInputStream stream) {
    dataStreamRef = stream;
  }

  /**
   * Returns encoded text for a string index: cached bytes first, then the string table below
   * stringBase, else the record read from the string stream.
   */
  static byte[] getString(int index) {
    byte[] data = null;
    if (dataStreamRef != null && cacheLimit != 0) {
      data = (byte[]) cacheMap.get((new StringBuffer()).append(dataStreamRef.toString()).append(index).toString());
    }

    if (data == null) {
      if (index < stringBase) {
        data = encodeString(stringTable[index][stringColumn]);
      } else {
        data = concatBlocks(new int[]{index}, (byte[][]) null);
        if (cacheLimit > 0) {
          cacheString((new StringBuffer()).append(dataStreamRef.toString()).append(index).toString(), data);
        }
      }
    }

    return data;
  }

  /**
   * Evicts entries in Hashtable enumeration order, effectively arbitrary, until there is room.
   */
  private static void cacheString(String key, byte[] data) {
    while (cacheMap.size() >= cacheLimit) {
      Enumeration keys = cacheMap.keys();
      if (keys.hasMoreElements()) {
        cacheMap.remove(keys.nextElement());
      }
    }

    cacheMap.put(key, data);
  }

  /**
   * Encodes each string and passes them as the extras appended after the matching ids.
   */
  static byte[] concatStrings(int[] ids, String[] strings) {
    byte[][] blocks = new byte[strings.length][];

    for (int i = 0; i < strings.length; ++i) {
      blocks[i] = encodeString(strings[i]);
    }

    return concatBlocks(ids, blocks);
  }

  /**
   * Builds one encoded text from several string ids: four 0xFF header bytes, then for each id its
   * decoded record and, if present, the matching extra.
   */
  static byte[] concatBlocks(int[] ids, byte[][] extras) {
    byte[] result = null;
    byte[] block = null;
    ByteArrayOutputStream stream = new ByteArrayOutputStream();

    for (int i = 0; i < 4; ++i) {
      stream.write(-1);
    }

    for (int i = 0; i < ids.length; ++i) {
      // Subtracts stringBase from each entry of ids in place, so the caller's array changes;
      // negative results are read from the string table instead.
      ids[i] -= stringBase;
      if (ids[i] < 0) {
        block = utf8Bytes(stringTable[ids[i] + stringBase][stringColumn]);
      } else {
        try {
          // Record lookup: each id has a 4-byte offset in a table at the start; after reading it
          // the stream skips that offset plus 2 bytes, then reads a 16-bit length and that many
          // bytes.
          dataStreamRef.reset();
          dataStreamRef.skip(ids[i] << 2);
          int skip = dataStreamRef.readInt() + 2;
          dataStreamRef.skip(skip);
          block = new byte[dataStreamRef.readUnsignedShort()];
          dataStreamRef.readFully(block);
        } catch (IOException e) {
        }
      }

      if (block != null) {
        // decodeString shortens the block in place; only its new length is copied.
        stream.write(block, 0, decodeString(block));
      }

      if (extras != null && extras.length > i && extras[i] != null) {
        // Extras are encoded texts, so their own 4-byte header is skipped.
        stream.write(extras[i], 4, extras[i].length - 4);
      }
    }

    result = stream.toByteArray();

    try {
      stream.close();
    } catch (IOException e) {
    }

    return result;
  }

  /**
   * Standard UTF-8 for chars up to 0xFFFF, sized in a first pass and filled in a second: 0xE9
   * becomes 0xC3 0xA9. Null gives null.
   */
  private static final byte[] utf8Bytes(String text) {
    if (text == null) {
      return null;
    } else {
      int length = text.length();
      int size = 0;

      for (int i = 0; i < length; ++i) {
        char c = text.charAt(i);
        if (c < 128) {
          ++size;
        } else if (c < 2048) {
          size += 2;
        } else {
          size += 3;
        }
      }

      byte[] bytes = new byte[size];
      int pos = 0;

      for (int i = 0; i < length; ++i) {
        char c = text.charAt(i);
        if (c < 128) {
          bytes[pos++] = (byte) c;
        } else if (c < 2048) {
          bytes[pos++] = (byte)(192 | c >>> 6);
          bytes[pos++] = (byte)(128 | c & 63);
        } else {
          bytes[pos++] = (byte)(224 | c >>> 12);
          bytes[pos++] = (byte)(128 | c >>> 6 & 63);
          bytes[pos++] = (byte)(128 | c & 63);
        }
      }

      return bytes;
    }
  }

  /**
   * Converts a UTF-8 block in place to glyph codes and returns the new length. Bytes below 128 are
   * kept; a high byte and the next form a 16-bit code looked up in charTable, and entry i becomes
   * 128+charOffset+i. Codes not in the table produce nothing.
   */
  private static final int decodeString(byte[] data) {
    int readPos = 0;
    int writePos = 0;
    int length = data.length;

    while (readPos < length) {
      if ((data[readPos] & 128) == 0) {
        data[writePos++] = data[readPos++];
        continue;
      }

      char code = (char)((char)(data[readPos++] << 8 & 65280) | data[readPos++] & 255);

      for (int i = 0; i < glyphTableSize << 1; i += 2) {
        if (code == charTable[i]) {
          data[writePos++] = (byte)(-128 + charOffset + (i >> 1));
          break;
        }
      }
    }

    return writePos;
  }

  /**
   * Encodes text as 4 zero header bytes plus one byte per char. Chars below 128 are kept; others
   * are turned into their two-byte UTF-8 form and looked up in charTable, unmatched ones left 0.
   * The array is cached by text and returned shared, so wrapText's changes to it are seen by every
   * later caller.
   */
  static byte[] encodeString(String text) {
    if (text == null) {
      return null;
    }

    if (cacheLimit > 0) {
      byte[] cached = (byte[]) cacheMap.get(text);
      if (cached != null) {
        return cached;
      }
    }

    int length = text.length();
    byte[] result = new byte[4 + length];

    for (int i = 0; i < length; ++i) {
      char c = text.charAt(i);
      if ((c & '\uff80') != 0) {
        // Two-byte UTF-8 layout: 0xE9 shifted left 2 and masked gives 0x300, its low six bits give
        // 0x29, so the code is 0xC080|0x300|0x29 = 0xC3A9.
        char code = (char)('\uc080' | c << 2 & 7936 | c & 63);

        for (int j = 0; j < glyphTableSize << 1; j += 2) {
          if (code == charTable[j]) {
            result[4 + i] = (byte)(-128 + charOffset + (j >> 1));
            break;
          }
        }
      } else {
        result[4 + i] = (byte)(c & 127);
      }
    }

    if (cacheLimit > 0) {
      cacheString(text, result);
    }

    return result;
  }

  /**
   * Control bytes 0 to 31 are zero width; bytes 32 to 127 use glyph c-32, higher bytes glyph
   * c-128+charBase, which for composite codes lands in the composite part of charWidths.
   */
  private int charWidth(byte c) {
    if (0 <= c && c < 32) {
      return 0;
    } else {
      return (c & 128) == 0 ? this.charWidths[c - 32] + this.spacing : this.charWidths[(c ^ -128) + charBase] + this.spacing;
    }
  }

  int getLineHeight() {
    return this.lineHeight + this.leading;
  }

  /**
   * One line plus one per CR or LF byte after the header, minus the last leading: 3 lines of
   * height 10 with leading 2 give 36-2 = 34. Text with no bytes past the header gives 0.
   */
  int measureHeight(byte[] text) {
    int pos = 4;
    int height = this.lineHeight + this.leading;
    int length = text.length;
    if (pos >= length) {
      return 0;
    }

    for (; pos < length; ++pos) {
      if (text[pos] == 10 || text[pos] == 13) {
        height += this.lineHeight + this.leading;
      }
    }

    return height - (0 + this.leading);
  }

  /**
   * Same count as measureHeight, using the device font's height per line.
   */
  int measureTextHeight(byte[] text) {
    int pos = 4;
    int lineStep = this.getFontHeight() + this.leading;
    int height = lineStep;
    int length = text.length;
    if (pos >= length) {
      return 0;
    }

    for (; pos < length; ++pos) {
      if (text[pos] == 10 || text[pos] == 13) {
        height += lineStep;
      }
    }

    return height - this.leading;
  }

  void setExtraSpacing(int spacing) {
    this.extraSpacing = spacing;
  }

  int wrapText(byte[] text, int width) {
    return this.wrapTextInternal(text, width, false);
  }

  /**
   * Inserts soft breaks (byte 13) at spaces so no line exceeds width and returns the number of
   * lines. Header bytes 0 and 1 store the width, bit 7 of byte 0 marking device-font wrapping, and
   * byte 2 the line count, so a repeat call with the same width and mode returns the stored count
   * without rewrapping.
   */
  private int wrapTextInternal(byte[] text, int width, boolean useFont) {
    if (text != null && text.length > 4) {
      int lines = 0;
      int pos = 4;
      int lastBreak = 0;
      int breakAt = 0;
      int length = text.length;
      int storedWidth = ((text[0] & 127) << 8) + (text[1] & 255);
      if (storedWidth == width && useFont == ((text[0] & 128) != 0)) {
        return text[2] & 255;
      }

      // Text wrapped before has its soft breaks turned back into spaces first; line feeds (10)
      // stay.
      if (storedWidth != 0) {
        do {
          if (text[pos] == 13) {
            text[pos] = 32;
          }
        } while (++pos < length);

        pos = 4;
      }

      for (; pos < length; ++pos) {
        int lineWidth = 0;

        // Greedy fill: add widths until the line reaches width or a line feed. A space past the
        // limit becomes the break; any other space becomes a candidate unless the next byte is one
        // of !?;:@/-, which keeps those marks on the same line as the word before.
        while (lineWidth < width && pos < length && text[pos] != 10) {
          lineWidth += this.charWidthTable[text[pos] & 255] + this.extraSpacing;
          if (text[pos] == 32) {
            if (lineWidth >= width) {
              breakAt = pos;
              break;
            }

            if (++pos < length) {
              if ("!?;:@/-".indexOf(text[pos]) == -1) {
                breakAt = pos - 1;
              }

              continue;
            }
          }

          ++pos;
        }

        // The line overflowed and a candidate space lies after the previous break: replace it with
        // 13 and continue from there.
        if (lineWidth >= width && breakAt > lastBreak) {
          text[breakAt] = 13;
          pos = breakAt;
        }

        lastBreak = pos;
        ++lines;
      }

      // The width is stored in 15 bits and the line count in one byte.
      text[0] = (byte)(width >> 8 & 255);
      if (useFont) {
        text[0] |= 128;
      }

      text[1] = (byte)(width & 255);
      text[2] = (byte)(lines & 255);
      return lines;
    } else {
      return 0;
    }
  }

  /**
   * Returns the widest drawn line, bits 10 to 20 of drawText's result.
   */
  public int drawString(Graphics graphics, String str, int x, int y, int anchor) {
    return drawText(graphics, encodeString(str), x, y, -1, -1, 0, anchor) >> 10 & 2047;
  }

  /**
   * Same for a stored string; text shorter than its header draws nothing.
   */
  int drawStringIndexed(Graphics graphics, int index, int x, int y, int anchor) {
    byte[] text = getString(index);
    if (text != null && text.length >= 4) {
      return drawText(graphics, text, x, y, -1, -1, 0, anchor) >> 10 & 2047;
    } else {
      return 0;
    }
  }

  int drawText(Graphics graphics, byte[] text, int x, int y, int boxWidth, int boxHeight, int scroll, int anchor) {
    return drawTextInternal(graphics, text, x, y, boxWidth, boxHeight, scroll, anchor, false);
  }

  /**
   * Draws encoded text at x, y. Anchors use the Graphics constants (1 centre, 2 middle, 4 left, 8
   * right, 16 top, 32 bottom, 64 baseline; 0 means top-left); boxWidth and boxHeight above 0 clip
   * to a box, and scroll moves the text up inside it. Returns the height in bits 0 to 9, the
   * widest line in bits 10 to 20, bit 21 when lines were hidden above and bit 22 when text was cut
   * off below.
   */
  private final int drawTextInternal(Graphics graphics, byte[] text, int x, int y, int boxWidth, int boxHeight, int scroll, int anchor, boolean useFont) {
    int index = 4;
    int length = text.length;
    int top = y;
    int result = 0;
    int lineStep = this.lineHeight + this.leading;
    int maxLineWidth = 0;
    if (index >= length) {
      return 0;
    }

    if (anchor == 0) {
      anchor = 20;
    }

    // Bottom or baseline anchors lift the block by its full height, the vertical centre by half.
    if (useFont) {
      if ((anchor & 96) != 0) {
        top -= this.measureTextHeight(text);
      } else if ((anchor & 2) != 0) {
        top -= this.measureTextHeight(text) >> 1;
      }

      lineStep = this.getFontHeight() + this.leading;
    } else if ((anchor & 96) != 0) {
      top -= this.measureHeight(text);
    } else if ((anchor & 2) != 0) {
      top -= this.measureHeight(text) >> 1;
    }

    int boxTop = top;
    int lineY = top - scroll;
    this.updateClip(graphics);
    // The caller's clip is saved and restored on every return.
    int[] savedClip = new int[]{this.clipX, this.clipY, this.clipWidth, this.clipHeight};
    int penX;
    // With a box, the left edge follows the horizontal anchor against the box width; otherwise
    // against the current clip width.
    if (boxWidth > 0) {
      if ((anchor & 8) != 0) {
        penX = x - boxWidth;
      } else if ((anchor & 1) != 0) {
        penX = x - (boxWidth >> 1);
      } else {
        penX = x;
      }

      if (boxHeight > 0) {
        this.clipTo(graphics, penX, boxTop, boxWidth, boxHeight);
      } else {
        this.clipTo(graphics, penX, boxTop, boxWidth, this.clipHeight);
      }
    } else {
      if ((anchor & 8) != 0) {
        penX = x - this.clipWidth;
      } else if ((anchor & 1) != 0) {
        penX = x - (this.clipWidth >> 1);
      } else {
        penX = x;
      }

      if (boxHeight > 0) {
        this.clipTo(graphics, penX, boxTop, this.clipWidth, boxHeight);
      }
    }

    this.updateClip(graphics);
    if (boxHeight > 0) {
      // If even the first line would not fit in the box, nothing is drawn and only bit 21 is
      // returned.
      if (lineY >= boxTop + boxHeight - (lineStep - this.leading)) {
        graphics.setClip(savedClip[0], savedClip[1], savedClip[2], savedClip[3]);
        return 2097152;
      }

      // skip lines scrolled above the box
      for (; lineY <= boxTop - lineStep; lineY += lineStep) {
        result |= 2097152;

        int c;
        do {
          c = text[index++] & 255;
        } while (index < length && c != 13 && c != 10);

        if (index >= length) {
          graphics.setClip(savedClip[0], savedClip[1], savedClip[2], savedClip[3]);
          return 2097152;
        }
      }

      // A partly hidden first line also sets bit 21.
      if (lineY < boxTop) {
        result |= 2097152;
      }
    }

    // Device font path: glyph bytes are turned back into chars and drawn a line at a time with
    // drawChars, tracking the widest line.
    if (useFont) {
      graphics.setFont(this.font);
      graphics.setColor(this.fontColor);
      char[] chars = new char[40];
      int count = 0;
      // Keeps the horizontal anchor bits and forces top alignment, since lineY is a line's top.
      int fontAnchor = anchor & 13 | 16;

      while (index < length) {
        int c = text[index] & 255;
        if (c < 32) {
          if (c == 10 || c == 13) {
            graphics.drawChars(chars, 0, count, x, lineY, fontAnchor);
            lineY += lineStep;
            int lineWidth = this.font.charsWidth(chars, 0, count);
            if (lineWidth > maxLineWidth) {
              maxLineWidth = lineWidth;
            }

            count = 0;
            ++index;
            continue;
          }
        } else if (c < 128) {
          chars[count] = (char) c;
        } else {
          int entry = c - (128 + charOffset) << 1;
          // Rebuilds the char from its two-byte code: 0xC3A9 gives (0x300 >> 2) | 0x29 = 0xE9.
          chars[count] = (char)((charTable[entry] & 7936) >> 2 | charTable[entry] & 63);
        }

        ++index;
        ++count;
      }

      if (count > 0) {
        graphics.drawChars(chars, 0, count, x, lineY, fontAnchor);
        lineY += lineStep;
        int lineWidth = this.font.charsWidth(chars, 0, count);
        if (lineWidth > maxLineWidth) {
          maxLineWidth = lineWidth;
        }
      }

      result |= maxLineWidth << 10;
    } else {
      // Bitmap path: for centred or right-aligned text pendingAlign first measures the first line
      // to place penX; each line break re-measures the following line.
      boolean pendingAlign = (anchor & 9) != 0;

      while (index < length) {
        int c = text[index] & 255;
        if (!pendingAlign && c >= 32) {
          if (c == 32) {
            // A space advances by the width of glyph 0, the glyph for byte 32, without drawing.
            penX += this.charWidths[0] + (this.spacing + this.extraSpacing);
          } else if (c < 128) {
            penX += this.drawGlyph(graphics, c - 32, penX, lineY) + (this.spacing + this.extraSpacing);
          } else {
            c -= 128;
            if (c < charOffset) {
              // Bytes 128 to 128+charOffset-1 draw glyphs from charBase upward.
              penX += this.drawGlyph(graphics, c + charBase, penX, lineY) + (this.spacing + this.extraSpacing);
            } else {
              int composite = c - charOffset;

              // composite characters draw up to two glyphs on top of each other
              for (int shift = 8; shift >= 0; shift -= 8) {
                int part = charTable[(composite << 1) + 1] >> shift & 255;
                // Component codes map to glyphs like single bytes: code-32 below 128,
                // code-128+charBase above.
                if (part >= 32) {
                  if (part < 128) {
                    part -= 32;
                  } else {
                    part -= 128 - charBase;
                  }

                  if (part < glyphCount) {
                    // Each component is centred over the composite: width 6 over a part of width 4
                    // shifts it right by 1.
                    this.drawGlyph(graphics, part, penX + (this.charWidths[glyphCount + composite] - this.charWidths[part] >> 1), lineY);
                  }
                }
              }

              penX += this.charWidths[glyphCount + composite] + (this.spacing + this.extraSpacing);
            }
          }
        } else if (pendingAlign || c == 10 || c == 13) {
          // Not left-anchored: measure up to the next break with charWidthTable and place the
          // line; left-anchored lines just record how far the pen moved.
          if ((anchor & 4) == 0) {
            int scan = index;
            int lineWidth = this.charWidthTable[text[scan] & 255] + this.extraSpacing;

            while (++scan < length && text[scan] != 10 && text[scan] != 13) {
              lineWidth += this.charWidthTable[text[scan] & 255] + this.extraSpacing;
            }

            // The last character's trailing spacing is not counted.
            int width = lineWidth - (this.spacing + this.extraSpacing);
            if (width > maxLineWidth) {
              maxLineWidth = width;
            }

            if ((anchor & 8) != 0) {
              penX = x - width;
            } else if ((anchor & 1) != 0) {
              penX = x - (width >> 1);
            } else {
              penX = x;
            }
          } else {
            int width = penX - x;
            if (width > maxLineWidth) {
              maxLineWidth = width;
            }

            penX = x;
          }

          // The alignment pass consumes no byte, so the first character is drawn next.
          if (pendingAlign) {
            pendingAlign = false;
            continue;
          }

          lineY += lineStep;
          // The next line would start below the box: stop, reporting bit 22 with the box size as
          // height and width.
          if (boxHeight > 0 && lineY >= boxTop + boxHeight) {
            graphics.setClip(savedClip[0], savedClip[1], savedClip[2], savedClip[3]);
            return result | 4194304 | boxHeight | boxWidth << 10;
          }
        }

        ++index;
      }
    }

    graphics.setClip(savedClip[0], savedClip[1], savedClip[2], savedClip[3]);
    // The last line overflows the box: report bit 22 and the box height.
    if (boxHeight > 0 && lineY + lineStep > boxTop + boxHeight) {
      return result | 4194304 | boxHeight | maxLineWidth << 10;
    }

    // Height runs from the box top to one line step below the last line's top.
    return result | lineY + lineStep - boxTop | maxLineWidth << 10;
  }

  /**
   * Draws one glyph frame with the font tint and returns its width: the scale values are swapped
   * for the font defaults, flag 16 selects channel-mix tint, and the scale values are restored
   * afterwards while flag 16 stays set in drawFlags.
   */
  private int drawGlyph(Graphics graphics, int glyph, int x, int y) {
    int savedX = scaleX;
    int savedY = scaleY;
    int savedZ = scaleZ;
    scaleX = fontWidthBase;
    scaleY = fontMaxWidth;
    scaleZ = fontSpacing;
    addDrawFlags(16);
    this.drawFrame(graphics, x, y, glyph, 0);
    scaleX = savedX;
    scaleY = savedY;
    scaleZ = savedZ;
    return this.charWidths[glyph];
  }

  /**
   * Caches the current clip and its right and bottom edges for clipTo.
   */
  private void updateClip(Graphics graphics) {
    this.clipX = graphics.getClipX();
    this.clipY = graphics.getClipY();
    this.clipWidth = graphics.getClipWidth();
    this.clipHeight = graphics.getClipHeight();
    this.clipRight = this.clipX + this.clipWidth;
    this.clipBottom = this.clipY + this.clipHeight;
  }

  /**
   * Sets the clip to the overlap of the given rectangle and the cached clip; an empty overlap
   * leaves the clip unchanged and returns false. Clip 0..176 and a box from 150 with width 50 give
   * 150..176, width 26.
   */
  private boolean clipTo(Graphics graphics, int x, int y, int width, int height) {
    int left = x;
    int right = x + width;
    if (left < this.clipX) {
      left = this.clipX;
    }

    if (right > this.clipRight) {
      right = this.clipRight;
    }

    if (right <= left) {
      return false;
    } else {
      int top = y;
      int bottom = y + height;
      if (top < this.clipY) {
        top = this.clipY;
      }

      if (bottom > this.clipBottom) {
        bottom = this.clipBottom;
      }

      if (bottom <= top) {
        return false;
      } else {
        graphics.setClip(left, top, right - left, bottom - top);
        return true;
      }
    }
  }

  /**
   * The default glyph tint is an identity in channel-mix mode: fontWidthBase shifted right 16
   * gives weight 32 from red into red, fontMaxWidth shifted right 8 gives 32 from green into
   * green, fontSpacing gives 32 from blue into blue, and 15*32 = 480 shifted right by 5 returns
   * 15, so colors pass unchanged.
   */
  static void setFontDefaults() {
    fontWidthBase = 2097152;
    fontMaxWidth = 8192;
    fontSpacing = 32;
  }
}
