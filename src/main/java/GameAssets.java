/*
 * Loads the game's assets: prefetched MIDI players, images, the packed animation tables from one
 * entity file, and a string table from a data file named by a character code. Images are cached by
 * id with a reference count. Ids that need a palette swap or a left-right mirror are built by
 * reading the PNG into a shared byte buffer, rewriting its PLTE or IDAT bytes and recomputing the
 * checksums before the platform decodes it. Palette and mirror builds need initCrcTable first,
 * which allocates that buffer, and clearPngBuffers afterwards; loadImage keeps that order itself.
 * Entity data is flattened into global arrays, with each entity's relative indices rebased to
 * absolute ones.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Static loader for music, images, entity animation tables and string tables. Image ids run 0..62;
 * slot id+63 of images and imageWidths holds the mirrored copy built for ids whose mirrorFlags bit
 * is set.
 */
public final class GameAssets
{


    /**
     * Holds at most one player. loadMusic closes the previous player before creating the next one,
     * and leaves the new one prefetched but not started.
     */
    public static Player musicPlayer = null;
    /**
     * Indexed by the id passed to loadMusic, so valid ids are 0 to 4. Each name is opened as a
     * classpath resource.
     */
    public static String[] midiFileNames = { "B.mid", "C.mid", "D.mid", "W.mid", "L.mid" };


    //  graphics
    public static Image[] images = new Image[126];
    /**
     * Width of each built image. Only loadPaletteImage fills it; plain PNG loads leave their entry
     * untouched.
     */
    public static short[] imageWidths = new short[126];
    /**
     * Several ids share one file; with different paletteIds or mirrorFlags each id yields its own
     * cached image.
     */
    public static String[] imagePaths = new String[63];
    /**
     * Zero keeps the file's own palette. Any other value names the palette that loadPaletteImage
     * splices into the PNG; for example, id 29 reads /bg.png with palette 11.
     */
    public static byte[] paletteIds = new byte[63];
    /**
     * Incremented on every loadImage call and decremented by releaseImage. releaseUnusedImages
     * frees only ids whose count is exactly zero.
     */
    public static byte[] imageRefCounts = new byte[63];
    /**
     * One bit per id. A set bit makes loadImage also build a left-right mirrored copy at id+63.
     */
    public static int[] mirrorFlags = GameUtil.newBitArray(63);








    /**
     * These five arrays are indexed by entity type 0 to 128. loadEntityData stores type 128 from
     * the file's byte -1, because a signed byte cannot hold 128.
     */
    public static final byte[] entityImage = new byte[129];

    public static final byte[] boxLeft = new byte[129];

    public static final byte[] boxTop = new byte[129];

    public static final byte[] boxWidth = new byte[129];

    public static final byte[] boxHeight = new byte [129];




    /**
     * Absolute index into stateFrameIndex of each entity type's first state; that entity's states
     * follow contiguously from there.
     */
    public static final short[] entityStateStart = new short[129];




    /**
     * Absolute frame index where each state begins, already rebased from the file's per-entity
     * frame numbers.
     */
    public static final short[] stateFrameIndex = new short[3600];




    /**
     * Start of each frame's components in the component arrays. Frame f uses indices start[f] up
     * to start[f+1]; the extra slot holds the end sentinel written after loading.
     */
    public static final short[] frameComponentStart = new short[3001];




    /**
     * Absolute sprite index of each component, with its signed x and y offsets in the two arrays
     * below.
     */
    public static final short[] componentSpriteIndex = new short[18000];

    public static final byte[] componentOffsetX = new byte[18000];

    public static final byte[] componentOffsetY = new byte[18000];






    /**
     * Absolute index of the frame that follows each frame, rebased the same way as the state
     * table.
     */
    public static final short[] nextFrame = new short[3000];

    public static final byte[] frameDuration = new byte[3000];






    /**
     * Sprite rectangle. Position is stored in shorts and size in signed bytes, so a width or
     * height above 127 cannot be stored.
     */
    public static final short[] spriteX = new short[3200];

    public static final short[] spriteY = new short[3200];

    public static final byte[] spriteWidth = new byte[3200];

    public static final byte[] spriteHeight = new byte[3200];





    //  string data
    public static int[] stringOffsets = null;

    /**
     * All strings of the loaded table, concatenated. String i spans stringOffsets[i] up to
     * stringOffsets[i+1]; for example, strings "ab" and "cde" give offsets 0, 2, 5.
     */
    public static char[] textChars = null;

    /**
     * Character code of the last file requested, compared against a new request together with
     * dataLoaded.
     */
    private static int loadedDataId = 0;
    private static boolean dataLoaded = false;



    /**
     * Working PNG buffer, allocated by initCrcTable and dropped by clearPngBuffers. Every PNG
     * helper below reads and writes it in place, so only one image can be built at a time.
     */
    private static byte[] pngData = null;

    /**
     * CRC-32 lookup table for chunk checksums, built and freed together with pngData.
     */
    private static int[] crcTable = null;



    /**
     * Byte positions in pngData of the first IDAT and PLTE chunks, pointing at their length field;
     * -1 until readPngStream finds one.
     */
    private static int idatOffset = -1;
    private static int paletteOffset = -1;
    /**
     * IHDR values of the last PNG read. mirrorIdatRows uses the width as bytes per row, which
     * holds for one byte per pixel.
     */
    private static int imageWidth;
    private static int imageHeight;
    private static int bitDepth;
    /**
     * Number of bytes of pngData actually filled, passed to Image.createImage.
     */
    private static int pngLength;
    private static byte[] pngSignature = new byte[8];
    private static byte[] chunkType = new byte[4];






    /**
     * Maps each image id to its file, palette and mirror flag. Ids that share a file differ only
     * in palette or mirroring; for example, ids 23 and 35 to 37 all read /t1.png with palettes 0,
     * 21, 22 and 23.
     */
    static
    {
        imagePaths[8] = "/f1.png";
        imagePaths[9] = "/f1.png";
        imagePaths[5] = "/f2.png";
        imagePaths[44] = "/p1.png";
        imagePaths[51] = "/l1.png";
        imagePaths[52] = "/l2.png";
        imagePaths[62] = "/l3.png";
        imagePaths[1] = "/l6.png";
        imagePaths[2] = "/l5.png";
        imagePaths[3] = "/l4.png";
        imagePaths[4] = "/h1.png";
        imagePaths[10] = "/j1.png";
        imagePaths[11] = "/j1.png";
        imagePaths[15] = "/e1.png";
        imagePaths[12] = "/e2.png";
        imagePaths[17] = "/e3.png";
        imagePaths[18] = "/e4.png";
        imagePaths[46] = "/e5.png";
        imagePaths[38] = "/e6.png";
        imagePaths[21] = "/e7.png";
        imagePaths[23] = "/t1.png";
        imagePaths[35] = "/t1.png";
        imagePaths[36] = "/t1.png";
        imagePaths[37] = "/t1.png";
        imagePaths[25] = "/t2.png";
        imagePaths[26] = "/t3.png";
        imagePaths[24] = "/t4.png";
        imagePaths[27] = "/t1o.png";
        imagePaths[28] = "/t2o.png";
        imagePaths[50] = "/t3o.png";
        imagePaths[45] = "/t4o.png";
        imagePaths[47] = "/bg.png";
        imagePaths[29] = "/bg.png";
        imagePaths[30] = "/bg.png";
        imagePaths[31] = "/bg.png";
        imagePaths[32] = "/bg.png";
        imagePaths[33] = "/bg.png";
        imagePaths[20] = "/bg.png";
        imagePaths[61] = "/bg.png";
        imagePaths[48] = "/bg1o.png";
        imagePaths[49] = "/bg1o.png";
        imagePaths[59] = "/bg1o.png";
        imagePaths[60] = "/bg1o.png";
        imagePaths[39] = "/s1.png";
        imagePaths[40] = "/s2.png";
        imagePaths[19] = "/npcs.png";
        imagePaths[34] = "/h2.png";
        imagePaths[53] = "/w1.png";
        imagePaths[54] = "/w1.png";
        imagePaths[55] = "/w1.png";
        imagePaths[56] = "/w1.png";
        imagePaths[57] = "/w1.png";
        imagePaths[58] = "/js.png";


        paletteIds[11] = 1;  
        paletteIds[29] = 11;  
        paletteIds[30] = 12;  
        paletteIds[31] = 13;  
        paletteIds[32] = 14;  
        paletteIds[33] = 15;  
        paletteIds[20] = 16;  
        paletteIds[61] = 17;  
        paletteIds[35] = 21;  
        paletteIds[36] = 22;  
        paletteIds[37] = 23;  
        paletteIds[54] = 31;  
        paletteIds[55] = 32;  
        paletteIds[56] = 33;  
        paletteIds[57] = 34;  
        paletteIds[49] = 41;  
        paletteIds[59] = 42;  
        paletteIds[60] = 43;  
        paletteIds[9] = 51;   





        // Id 11 is both mirrored and recoloured, so loadImage builds two palette images for it.
        GameUtil.setBit(mirrorFlags, 10, 1);
        GameUtil.setBit(mirrorFlags, 11, 1);
        GameUtil.setBit(mirrorFlags, 15, 1);
        GameUtil.setBit(mirrorFlags, 12, 1);
        GameUtil.setBit(mirrorFlags, 17, 1);
        GameUtil.setBit(mirrorFlags, 46, 1);
        GameUtil.setBit(mirrorFlags, 21, 1);
        GameUtil.setBit(mirrorFlags, 19, 1);
    }






    /**
     * Replaces the current player with a realized and prefetched player for midiFileNames[id], so
     * a later start needs no further setup. It does not start playback.
     */
    public static final void loadMusic( int id )
    {
        if (GameAssets.musicPlayer != null)
        {
    		try
            {
                // Stopping moves a started player back to PREFETCHED, which is why the deallocate
                // check follows.
                if (GameAssets.musicPlayer.getState() == Player.STARTED)
                {
                    GameAssets.musicPlayer.stop();
                }
            }
            catch (Exception ex)
            {
            }
            if (GameAssets.musicPlayer.getState() == Player.PREFETCHED)
            {
                GameAssets.musicPlayer.deallocate();
            }
            // The old player is closed and dropped before the new one is created, so its resources
            // are released first.
            GameAssets.musicPlayer.close();
            GameAssets.musicPlayer = null;
            System.gc();
        }
        try
        {
            // If createPlayer throws, musicPlayer stays null from the cleanup above. If realize or
            // prefetch throws, it keeps a player in an earlier state.
            GameAssets.musicPlayer = Manager.createPlayer(pirates3.instance.getClass().getResourceAsStream(midiFileNames [id]), "audio/midi");
            if (GameAssets.musicPlayer.getState() == Player.UNREALIZED)
            {
                GameAssets.musicPlayer.realize();
            }
            if (GameAssets.musicPlayer.getState() == Player.REALIZED)
            {
                GameAssets.musicPlayer.prefetch();
            }
            System.gc();
        }
        catch (Exception ex)
        {
            GameUtil.log("ERROR: Failed to load music ;" + midiFileNames [ id ] + "'");
        }
    
    }

    /**
     * Returns the cached image for id, building it on the first request, and counts one more
     * reference. Pair every call with releaseImage. The result is null when loading failed.
     */
    public static final Image loadImage( int id)
    {
        try
        {
            if ((id >= 35 && id <= 37) || id == 23)
            {
                System.out.println("Loading a tileswap: " + id);
            }
            if (images[id] == null)
            {
                // Plain ids go straight to Image.createImage. Mirrored or recoloured ids need the
                // PNG bytes, so the buffer and CRC table are set up first; readPngStream's read
                // loop cuts off a file larger than 65536 bytes.
                boolean mirrored = GameUtil.getBit(mirrorFlags, id) != 0;
                if (!mirrored && paletteIds[id] == 0 )
                {
                    loadPngImage(id);
                }
                else
                {
                    initCrcTable( 65536 );
                    // This call builds the mirrored copy at id+63 when the bit is set, or the
                    // recoloured id itself otherwise. The branches below then add the unmirrored
                    // image at id, re-reading the file because mirroring changed the buffer. For
                    // id 11 this writes images[74] mirrored with palette 1, then images[11] plain
                    // with palette 1.
                    loadPaletteImage(id, mirrored, paletteIds[id]);
                    if (mirrored && paletteIds[id] == 0)
                    {
                        loadPngImage(id);
                    }
                    else if (mirrored && paletteIds[id] != 0)
                    {
                        loadPaletteImage(id, false, paletteIds[id]);
                    }
                    // Frees the buffer and table after each build, so the next palette load
                    // allocates them again.
                    clearPngBuffers();
                }
            }
            // Counts even when a load logged a failure, so releases stay balanced.
            imageRefCounts[id]++;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return images[id];
    }

    /**
     * Drops one reference. The image stays cached until releaseUnusedImages runs.
     */
    public static final void releaseImage(int index)
    {
            if (index >= 0 && index < GameAssets.imageRefCounts.length) {
                --GameAssets.imageRefCounts[index];
            }
            else {
                GameUtil.log("Trying to unload an image that is outside m_imageRef's bounds." + index);
            }
        
    }

    /**
     * Frees every id whose count is exactly zero, together with its mirrored slot at id+63, so a
     * mirrored copy lives as long as its base id.
     */
    public static final void releaseUnusedImages()
    {
        for (int id = 0; id < 63; id++)
        {
            if (imageRefCounts[id] == 0)
            {
                images[id] = null;
                images[id + 63] = null;
            }
        }
    }


    public static final void loadPngImage(int id)
    {
        // Leaves an already built id alone. A failure is logged and leaves the slot null.
        if (images[id] != null)
        {
            return;
        }
        try
        {
            images[id] = Image.createImage(imagePaths[id]);
        }
        catch (Exception ex)
        {
            GameUtil.log("Failed to load PNG image: " + imagePaths[id] + ":" + id);
        }
    }



    /**
     * Requires pngData from initCrcTable. mirror true mirrors the rows and stores the result at
     * id+63 instead of id.
     */
    public static final void loadPaletteImage(int id, boolean mirror, byte paletteId )
    {
        try
        {
            // pngData must already exist. readPngStream fills it and records the chunk positions
            // that the rewrites below use.
            readPngStream(GameUtil.openFile(imagePaths[id]));
            if (mirror)
            {
                mirrorIdatRows();
                // The mirrored copy goes to the second half of the arrays; for example, id 15 is
                // stored at 78.
                id += 63;
            }
            if (paletteId != 0)
            {
                // Once rendering is ready, the palette comes from the shared /all.pal, positioned
                // at paletteId's entry. Before that, a separate file is used; for example,
                // paletteId 11 opens /11.pal.
                if (pirates3.renderReady)
                {
                    loadPaletteData(GameUtil.seekToKey(GameUtil.openFile("/all.pal"), paletteId));
                }
                else
                {
                    loadPaletteData(GameUtil.openFile("/" + paletteId + ".pal"));
                }
            }
            // A failed decode returns null, so the width read throws and is logged with the id.
            images[id] = getImage();
            imageWidths[id] = (short) images[id].getWidth();
        }
        catch (Exception ex)
        {
            GameUtil.log("_imageID=" + id);
            ex.printStackTrace();
        }
    }



    /**
     * Reads /Entity.dat: 129 entity records, each holding a type, image and box bytes, then its
     * states, its frames with their components, and its sprites. Indices in the file are relative
     * to the entity's own tables and are rebased here by the running totals, so all entities share
     * one set of arrays. A read error stops loading silently and keeps whatever was read; the
     * totals are logged either way.
     */
    public static final void loadEntityData()
    {
        short frameTotal = 0;
        short stateCount = 0;
        short spriteTotal = 0;
        short componentTotal = 0;
        try
        {
            DataInputStream in = GameUtil.openFile("/Entity.dat");
            for (int i = 0; i < 129; i++)
            {
                int type = in.readByte();
                if (type == -1)
                {
                    type = 128;
                }
                GameAssets.entityImage[type] = in.readByte();
                GameAssets.boxLeft[type] = in.readByte();
                GameAssets.boxTop[type] = in.readByte();
                GameAssets.boxWidth[type] = in.readByte();
                GameAssets.boxHeight[type] = in.readByte();
                entityStateStart[type] = stateCount;

                short entityStates = in.readShort();
                for (int j = 0; j < entityStates; j++)
                {
                    // States are read before the entity's frames, so frameTotal still equals this
                    // entity's first frame. A stored 2 for an entity whose frames start at 10
                    // becomes 12.
                    stateFrameIndex[stateCount] = (short) (in.readShort() + frameTotal);
                    stateCount++;
                }
                short entityFrames = in.readShort();
                for (int k = 0; k < entityFrames; k++)
                {
                    // frameTotal - k is the entity's first frame, so the stored next-frame number
                    // is rebased the same way as the states.
                    nextFrame[frameTotal] = (short) (in.readShort() + (frameTotal - k));
                    frameDuration[frameTotal] = in.readByte();
                    byte frameComponents = in.readByte();
                    frameComponentStart[frameTotal] = componentTotal;
                    for (int c = 0; c < frameComponents; c++)
                    {
                        // spriteTotal is still the entity's first sprite, because sprites are read
                        // after all of its frames.
                        componentSpriteIndex[componentTotal] = (short) (in.readShort() + spriteTotal);
                        componentOffsetX[componentTotal] = in.readByte();
                        componentOffsetY[componentTotal] = in.readByte();
                        componentTotal++;
                    }
                    frameTotal++;
                }
                short entitySprites = in.readShort();
                for (int s = 0; s < entitySprites; s++)
                {
                    spriteX[spriteTotal] = in.readShort();
                    spriteY[spriteTotal] = in.readShort();
                    spriteWidth[spriteTotal] = in.readByte();
                    spriteHeight[spriteTotal] = in.readByte();
                    spriteTotal++;
                }
            }
            in.close();
        }
        catch (Exception ex)
        {
        }
        // Sentinel end for the last frame read, so component ranges can always use start[f+1].
        frameComponentStart[frameTotal] = componentTotal;
        GameUtil.log("    - Animation states: " + stateCount);
        GameUtil.log("    - Animation frames: " + frameTotal);
        GameUtil.log("    - Animation sprite: " + spriteTotal);
        GameUtil.log("    - Animation frame components: " + componentTotal);
    }






    /**
     * Loads a string table from a file named by the character with code id; for example, 65 opens
     * /A.dat. The file holds a short count followed by that many UTF strings, which are joined
     * into textChars with their boundaries in stringOffsets.
     */
    public static final void loadStringData( int id, int paramB )
    {
        try
        {
            if (dataLoaded && loadedDataId == id)
            {
                return;
            }
            loadedDataId = id;
            // Cleared first so a failed load leaves no stale text. stringOffsets is replaced only
            // once the count has been read.
            textChars = null;
            StringBuffer sb = new StringBuffer();
            DataInputStream in = GameUtil.openFile("/" + (char) id + ".dat");
            System.out.println("data file=" + (char) id + ".dat");
            short stringCount = in.readShort();
            System.out.println("StringNum=" + stringCount);
            // offsets[0] is 0 and each string's end is written at i+1.
            stringOffsets = new int[stringCount + 2];
            stringOffsets[0] = 0;
            for (int i = 0; i < stringCount; ++i)
            {
                String text;
                // String 65 is replaced by a fixed literal. Its entry in the file is still read
                // and discarded, so the following strings stay aligned.
                if (i == 65)
                {
                    text = "\u793a\u4f8b\u5f71\u4e1a\u6388\u6743*"
                            + "\u793a\u4f8b\u53d1\u884c\u5546*\u4e2d\u56fd\u5730\u533a\u72ec\u5bb6\u53d1\u884c*"
                            + "www.publisher.example*\u5ba2\u670d\u7535\u8bdd\uFF1A*400-000-0000*help@publisher.example"
                            + "*\u53d1\u9001D\u52300000*\u4F53\u9A8C\u66F4\u591A\u7CBE\u5f69\u6e38\u620f";
                    in.readUTF();
                }
                else
                {
                    text = in.readUTF();
                }
                sb.append(text);
                // Each end offset is the previous end plus this string's length.
                stringOffsets[i + 1] = text.length() + stringOffsets[i];
            }
            textChars = sb.toString().toCharArray();
            in.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }


    /**
     * Allocates the PNG buffer of dataSize bytes and builds the 256-entry table for the reflected
     * CRC-32 that PNG chunk checksums use. crc32 needs the table and readPngStream needs the
     * buffer.
     */
    public static void initCrcTable( int dataSize)
    {
        System.gc();
        crcTable = new int[256];
        pngData = new byte[dataSize];
        int n = 0;
        while (n < 256)
        {
            int c = n;
            int k = 0;
            while (k < 8)
            {
                if ((c & 1) != 0)
                {
                    // Each of the eight steps shifts right and, when the low bit was set, folds in
                    // the reflected polynomial.
                    c = -306674912 ^ c >>> 1;
                }
                else
                {
                    c >>>= 1;
                }
                ++k;
            }
            crcTable[n] = c;
            ++n;
        }
    }

    public static void clearPngBuffers()
    {
        // Releases both so the buffer is not kept between image builds.
        GameAssets.pngData = null;
        GameAssets.crcTable = null;
        System.gc();
    }

    /**
     * Decodes only the filled part of pngData. Returns null if the platform rejects the bytes.
     */
    public static final Image getImage()
    {
        try
        {
            return Image.createImage( pngData, 0, pngLength);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return null;
        }
    }

    // Overwrites the PLTE chunk contents from the stream and recomputes its CRC.
    public static final void loadPaletteData(DataInputStream in) throws IOException
    {
        int paletteLen = 0;
        try
        {
            // paletteLen is the PLTE data length plus 4. The stream supplies that many bytes from
            // the data start, so it must hold as many colours as the file. Its last 4 bytes land
            // on the old CRC and are overwritten below; for example, a 48-byte palette reads 52
            // bytes into offsets +8 to +59.
            paletteLen = readInt(pngData, paletteOffset) + 4;
            in.readFully( pngData, paletteOffset + 8, paletteLen);
            in.close();
        }
        catch( Exception e)
        {
        }
        try
        {
            // The CRC covers the 4 type bytes and the data, again paletteLen bytes starting at the
            // type. It is written right after the data, at +56 for a 48-byte palette. Read errors
            // above are ignored, so the CRC is recomputed over whatever the buffer holds.
            writeInt(crc32(pngData, paletteOffset + 4, paletteLen), pngData, paletteOffset + 4 + paletteLen);
        }
        catch( Exception e)
        {
        }
    }

    // Mirrors each scanline in place inside the stored zlib blocks, then rewrites the Adler-32 and the IDAT CRC.
    public static final void mirrorIdatRows()
    {
        try
        {
            // Assumes the IDAT holds one zlib stream of stored, uncompressed deflate blocks and
            // one byte per pixel, so each row is a filter byte followed by imageWidth bytes. s1
            // and s2 are the running Adler-32 sums, starting at 1 and 0.
            int s1 = 1;
            int s2 = 0;
            // Skips the chunk's length and type fields and the 2-byte zlib header, landing on the
            // first block header.
            int pos = idatOffset + 8 + 2;
            int blockSize = 0;
            int blockStart = 0;
            // offset indexes the uncompressed data. Starting at 1 skips the first row's filter
            // byte.
            int offset = 1;
            for (int y = 0; y < imageHeight; ++y)
            {
                // Moves to the next stored block. pos jumps over the old block's data and the new
                // 5-byte header, whose bytes at pos-4 and pos-3 hold the little-endian block
                // length. On the first row blockSize is 0, so this reads the first block's length.
                if (offset >= blockStart + blockSize)
                {
                    blockStart += blockSize;
                    pos += blockSize + 5;
                    blockSize = ((pngData[pos - 3] & 0xFF) << 8 | (pngData[pos - 4] & 0xFF));
                }
                // The filter byte is counted as 0: s1 is unchanged and s2 gains s1 once.
                int runningS2 = s2 + s1;
                int left = offset + 0;
                int right = offset + (imageWidth - 1);
                while (left < right)
                {
                    // A byte past the current block sits behind the next block's 5-byte header, so
                    // 5 is added. A row may therefore span at most two blocks.
                    int leftPos = pos + (left - blockStart) + ((left >= blockStart + blockSize) ? 5 : 0);
                    int rightPos = pos + (right - blockStart) + ((right >= blockStart + blockSize) ? 5 : 0);
                    byte t = pngData[leftPos];
                    pngData[leftPos] = pngData[rightPos];
                    pngData[rightPos] = t;
                    // The left byte's new value is added after the swap, so the checksum follows
                    // the mirrored row order.
                    s1 += (pngData[leftPos] & 0xFF);
                    runningS2 += s1;
                    ++left;
                    --right;
                }
                // The swap loop summed positions 0 up to width/2 - 1, and this loop sums the rest.
                // For width 5, the swaps cover 0 and 1, then 2, 3 and 4 are summed here.
                int x = imageWidth / 2;
                while (x < imageWidth)
                {
                    int bytePos = pos + (offset + x - blockStart) + ((offset + x >= blockStart + blockSize) ? 5 : 0);
                    s1 += (pngData[bytePos] & 0xFF);
                    runningS2 += s1;
                    ++x;
                }
                // Partial reduction modulo 65521 using 65536 ≡ 15 keeps the sums small. The single
                // subtraction after the loop completes it.
                s1 = (s1 & 0xFFFF) + (s1 >>> 16) * 15;
                s2 = (runningS2 & 0xFFFF) + (runningS2 >>> 16) * 15;
                offset += imageWidth + 1;
            }
            int chunkPos = idatOffset;
            int chunkLen = readInt(pngData, chunkPos);
            chunkPos += 8;
            if (s1 >= 65521)
            {
                s1 -= 65521;
            }
            s2 = (s2 & 0xFFFF) + (s2 >>> 16) * 15;
            if (s2 >= 65521)
            {
                s2 -= 65521;
            }
            // The Adler-32 value goes into the last 4 data bytes of the chunk. The chunk CRC over
            // type and data follows them.
            writeInt(s2 << 16 | s1, pngData, chunkPos + chunkLen - 4);
            writeInt(crc32(pngData, chunkPos - 4, chunkLen + 4), pngData, chunkPos + chunkLen);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    // Reads a whole PNG into pngData and records the IHDR values and the first IDAT and PLTE chunk positions.
    public static final void readPngStream( DataInputStream in) throws IOException
    {
        // Resets the positions so a chunk absent from this file is not taken from the previous
        // one.
        idatOffset = -1;
        paletteOffset = -1;
        pngLength = 0;
        int pos = 0;
        int read = 0;
        boolean stop = false;
        // Reads until end of stream, or until pngData is full and the requested length becomes 0.
        while ((read = in.read(pngData, pngLength, pngData.length - pngLength)) > 0)
        {
            pngLength += read;
        }
        in.close();
        // Chunk parsing starts after the 8-byte signature, which is copied into pngSignature.
        System.arraycopy(pngData, 0, pngSignature, 0, pngSignature.length);
        pos = pngSignature.length;
        do
        {
            // Each chunk is a length, a 4-byte type, the data and a 4-byte CRC. pos moves past
            // length and type here, then past data and CRC below.
            int len = readInt(pngData, pos);
            System.arraycopy( pngData, pos + 4, chunkType, 0, 4);
            pos += 8;
            if (chunkType[0] == 73 && chunkType[1] == 72)
            {
                GameAssets.imageWidth = readInt(GameAssets.pngData, pos + 0);
                GameAssets.imageHeight = readInt(GameAssets.pngData, pos + 4);
                GameAssets.bitDepth = GameAssets.pngData[pos + 8];
            }
            else if (chunkType[0] == 73 && chunkType[1] == 68 && chunkType[2] == 65 && chunkType[3] == 84)
            {
                // Only the first IDAT is recorded; mirrorIdatRows relies on a single one.
                if (GameAssets.idatOffset == -1)
                {
                    GameAssets.idatOffset = pos - 8;
                }
            }
            else if( chunkType[0] == 80 && chunkType[1] == 76 && chunkType[2] == 84 && chunkType[3] == 69 && GameAssets.paletteOffset == -1)
            {
                GameAssets.paletteOffset = pos - 8;
            }
            pos += len;
            pos += 4;
            stop = (chunkType[0] == 73 && chunkType[1] == 69);
        }
        while( !stop);
    }

    public static final void writeInt( int value, byte[] buffer, int offset)
    {
        // Stores the value big-endian, the layout of PNG lengths, CRCs and Adler-32 values.
        buffer[offset] = (byte) (value >>> 24 & 0xFF);
        buffer[offset + 1] = (byte) (value >>> 16 & 0xFF);
        buffer[offset + 2] = (byte) (value >>> 8 & 0xFF);
        buffer[offset + 3] = (byte) (value >>> 0 & 0xFF);
    }

    public static final int readInt(byte[] buffer, int offset)
    {
        // Big-endian read. The first byte is left signed because its extra sign bits are shifted
        // out; for example, bytes 00 00 00 0D give 13.
        int value = buffer[offset] << 8 | (buffer[offset + 1] & 0xFF);
        value = value << 8 | (buffer[offset + 2] & 0xFF);
        value = value << 8 | (buffer[offset + 3] & 0xFF);
        return value;
    }

    public static final int crc32( byte[] data, int offset, int len)
    {
        // PNG CRC-32: starts from all ones and inverts at the end. crcTable must already be built.
        int crc = -1;
        for (int k = offset; k < offset + len; ++k)
        {
            crc = GameAssets.crcTable[(crc ^ data[k]) & 0xFF] ^ crc >>> 8;
        }
        return ~crc;
    }
}
