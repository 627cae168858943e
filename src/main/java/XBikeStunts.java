/*
 * Holds the game's shared resources and saved data, and hands drawing helpers to the game screen.
 * startApp loads the high-score table from a record store, reads one 64-byte lookup table, and
 * builds the help text for the detected key layout. It then creates GameScreen and starts it.
 * Images, obstacle pixel arrays, palette-indexed animation tiles and a tall offscreen road image
 * live here, along with helpers for sprites, frames, scrolled strips and bitmap-font text, plus
 * 16.16 fixed-point arithmetic. Each load call must come before the draw that reads its data:
 * loadPalette and loadTiles before drawFrame, an obstacle load before drawSprite, and
 * loadRoadImages before drawRoad.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class XBikeStunts extends MIDlet {

    /**
     * Set in startApp and cleared in exitGame, so static code can reach the running MIDlet.
     */
    static XBikeStunts instance;
    
    // user data
    boolean awardsUnlocked = false;
    /**
     * Ten entries, parallel to highScoreNames. saveHighScores writes exactly three characters of
     * each name, so every name must be at least three characters long.
     */
    int highScores[];
    String highScoreNames[];
    /**
     * Saved as record 4, with each char cut down to one byte.
     */
    char playerInitials[] = {'A', 'A', 'A'};
    /**
     * Opened and closed inside each load or save call; it is not kept open between calls.
     */
    RecordStore recordStore;
    
    // images
    static final String imageFiles[] = {
        "bg_01.jpg",         // 0 background
        "bg_02.jpg",         // 1 background
        "bg_03.jpg",         // 2 background
        "bg_04.jpg",         // 3 background
        "bg_05.png",         // 4 background
        "mnu_arrow_l.png",   // 5 menu arrow
        "entername.png",     // 6 enter your name
        "title.png",         // 7 title
        "xendex_logo.png",   // 8 publisher logo
        "barrel.png",        // 9 obstacle
        "rock.png",          // 10 obstacle
        "trashcan.png",      // 11 obstacle
        "jump.png",          // 12 obstacle
        "bush.png",          // 13 obstacle
        "tree.png",          // 14 obstacle
        "lamp-post.png",     // 15 obstacle
        "fonts.png",         // 16 font
        "arrow_trick.png",   // 17 trick arrows
        "gameover.png",      // 18 Game over
        "welldone.png",      // 19 Well done
        "arrows.png",        // 20 Small arrows
        "player_anims.png"   // 21 Player animation
    };
    
    Display display;
    GameScreen game;
    /**
     * Indexed the same way as imageFiles. Obstacle slots 9 to 15 are set back to null once
     * loadImage has copied their pixels.
     */
    static Image images[] = new Image[imageFiles.length];
    /**
     * Filled by loadImage. Entries stay zero for images that have not been loaded.
     */
    public static short imageSizes[][] = new short[imageFiles.length][2]; // width and height of image
    public static final int imageCount = imageFiles.length;
    /**
     * One 4444 ARGB pixel array per obstacle id 9 to 15, stored in slot id - 9.
     */
    private short obstaclePixels[][] = new short[7][];
    /**
     * Scratch buffer for drawSprite with a row stride of 89. Its contents match lastImage,
     * lastWidth and lastHeight.
     */
    private short scaledPixels[] = new short[89 * 151];
    
    // groups of image indices loaded together by loadImageGroup
    private final static int imageGroups[][] = {
        {8, 5, 18, 19, 9, 10, 11, 12, 15, 13, 14, 17, 20, 6, 7, 0, 1, 2, 3, 4},
        {},
        {},
        {},
        {},
        {},
        {},
        {},
    };
	
    /**
     * One 64-byte table per index. startApp sizes the array for table 0 only.
     */
    public byte tabData[][];
    /**
     * Set by loadImage and loadRoadImages when allocation fails; loadImageGroup stops loading once
     * it is set.
     */
    boolean outOfMemory = false;

    /**
     * Maps drawRoad's argument to a bgImages slot, which also selects the mirrorX entry.
     */
    int roadIndex[] = {-1, 0, 0, 0, 2, 0, 1, 0};
    
    /**
     * Colours in 4444 ARGB form, one short per two bytes of the palette file; tile bytes index
     * into it.
     */
    short palette[];
    byte tileData[];
    /**
     * 6144 = 64 * 96, so one drawTileRow call can fill at most 96 rows of 64 pixels.
     */
    short tileBuffer[] = new short[6144];
    /**
     * -1 means no scaled sprite is cached in scaledPixels yet.
     */
    int lastImage = -1;
    int lastHeight;
    int lastWidth;

    /**
     * Rows each animation part takes in tileData, and the pixels drawn from each 64-byte row of
     * that part.
     */
    static int partHeights[] = {267, 243, 300, 195, 444, 261, 243, 285, 288, 150, 168};
    static int partWidths[] = {38, 42, 62, 52, 36, 62, 60, 64, 60, 50, 39};
    /**
     * X position of the mirrored copy of each road image in drawRoad.
     */
    int mirrorX[] = {88, 88, 88};
    /**
     * Five times the visible strip height; drawOverlay divides by 5. For example, 110 * 5 gives a
     * 110-row strip.
     */
    int bottomHeights[] = {110 * 5, 162 * 5, 208 * 5};
    /**
     * 176 wide and five screens tall. It is created when the class loads, and drawRoad draws into
     * it.
     */
    public static Image image_offscreen = Image.createImage(176, 208 * 5);
    Image bgImages[];
    /**
     * Each glyph in fonts.png is a 7 by 10 cell, with the glyphs stacked vertically.
     */
    private int charHeight = 10, charWidth = 7;
    private static final String menuMainText[] = {
            "TRACK RACE", "HELP", "HIGHSCORE", "QUIT",
            "BACK", "RESUME", "END GAME", "NEW GAME", "MAIN MENU", "STUNT AWARDS", "BEST PLAYERS"
    };
    /**
     * Built in startApp from the intro, one set of controls and the stunt list.
     */
    private static String menuHelpText[];
    private static final String menuHelpIntro[] = {
            "Eeach year the X-Bike",
            "Stunt worldcup takes",
            "place. This time in USA.",
            "The worlds best X-Bikers",
            "meet and compete.",
            "Will you be one of them?",
            "Take your X-Bike and",
            "ride in 6 cities.",
            "Perform various stunts",
            "over obstacles. Press",
            "keys fast or fall down!",
            "",
            "Controls",
            "",
            "Use your navi key or:"
    };

    /**
     * Row 0 is the default key layout and row 1 the layout picked when the platform string names
     * 3600 or 3650.
     */
    private static final String menuHelpControls[][] = { 
        {"2 - UP - accelerate", "8 - DOWN - jump", "4 - LEFT", "6 - RIGHT", "0, Right Softkey - Pause"},
        {"1 - UP - accelerate", "3 - DOWN - jump", "2 - LEFT", "* - RIGHT", "0, Right Softkey - Pause"}
    };
	
    private static final String menuHelpStunts[] = {
            "", "Stunts", " ",
            "DOWN: BUNNYHOP", 
            "DOWN,UP: TOBOGGAN", 
            "DOWN,LEFT,RIGHT: NO FOOT", 
            "DOWN,RIGHT,LEFT: NO HAND",
            "DOWN,RIGHT,UP: TABLETOP", 
            "DOWN,RIGHT,RIGHT: CAN-CAN",
			"DOWN,UP,RIGHT,RIGHT:", "NO FOOT CAN-CAN",
            "DOWN,LEFT,RIGHT,UP:", "NO HAND NO FOOT",
            "", 
            "X-Bike Stunts", "is copyright by Example Games" 
    };

    /**
     * Not final, and getCongratsText returns this same array. Slots 3 and 5 are left blank, so
     * code that writes into them changes the shared text.
     */
    private static String menuHiscoreText[] = {
            "Congratulations!", "", 
            "You made", "", "score and", "",    // 2 3 4 5
            "place!"                            // 6
    };

    private static final String[] ratings = {
		"Disqualified",
        "Stupid rooky",
        "Poor guy",
        "Beginner",
		"Local league",
        "Bunny hopper",
        "Tricky kid",
        "Country league",
		"Medium class",
        "Professional",
        "Expert skill",
        "Advanced skill",
		"X-Bike master",
        "Champion",
        "Trick guru",
        "World class",
		"X-Bike genius",
        "Stunt Jesus",
        "God like"
	};
	
    private static final String messages[] = {
        "score",           // 0
		"Score",           // 1
        "Rating",          // 2
        "Prepare for",     // 3
        "next level",      // 4
		"Stage",           // 5
        "Get",             // 6
        "to complete",     // 7  
        "the track",       // 8
		"Get ready!",      // 9
        "Hop until",       // 10
        "You drop",        // 11
		"You managed",     // 12
        "to master",       // 13
        "all tracks!",     // 14
		"Now try to get",  // 15
        "Stunt Awards!",   // 16
    };
	
    /**
     * The order matters: score arrays, then saved scores, then the lookup table, then the help
     * text, and GameScreen last, once all of this data is ready.
     */
    public void startApp() {
        // After pauseApp the platform calls startApp again: the running game goes on.
        if (game != null) return;
        // Allocated first because loadHighScores writes into these arrays.
        highScoreNames = new String[10];
        highScores = new int[10];
        
        loadHighScores();
        instance = this;
        // Only one slot, so only table 0 can be loaded here.
        tabData = new byte[1][];
        loadTable(0);

        int platform = 0;   // 1 = 3600/3650 key layout
        try {
            // If the property is absent, new String(null) throws NullPointerException. The catch
            // below handles it, and platform stays 0.
            String p = new String(System.getProperty("microedition.platform"));
            if (p.indexOf("3650") != -1 || p.indexOf("3600") != -1) platform = 1;
            else platform = 0;
        } catch (Exception e)
        {
            //nothing
        }
		
        // 15 intro lines + 5 control lines + 16 stunt lines give 36 entries.
        menuHelpText = new String[menuHelpIntro.length + menuHelpControls[platform].length + menuHelpStunts.length];
        int y = 0;
        for (int a = 0; a < menuHelpIntro.length; a++) menuHelpText[y++] = menuHelpIntro[a];
        for (int a = 0; a < menuHelpControls[platform].length; a++) menuHelpText[y++] = menuHelpControls[platform][a];
        for (int a = 0; a < menuHelpStunts.length; a++) menuHelpText[y++] = menuHelpStunts[a];
		
        display = Display.getDisplay(this);
        game = new GameScreen(this);
        game.startGame();
    }

    public void pauseApp() {
    }

    /**
     * exitGame calls this itself, because MIDP does not call destroyApp after notifyDestroyed.
     */
    public void destroyApp(boolean unconditional) {
        saveHighScores();
    }

    public static void exitGame() {
        if (instance != null) {
            instance.destroyApp(false);

            if (instance.game != null) {
                // Dropping these references lets the System.gc call below reclaim the game's
                // memory.
                instance.game.race = null;
                instance.game = null;
            }
            
            instance.notifyDestroyed();
            // With instance null, a second exitGame call does nothing.
            instance = null;
            System.gc();
        }
    }

    /**
     * A zero or negative time returns at once. An interrupt ends the sleep early without any
     * report.
     */
    public static void sleep(long t) {
        try {
            if (t > 0) Thread.sleep(t);
        } catch (InterruptedException e) {
        }
    }

    private long startTime;

    /**
     * Before the first call startTime is 0, so elapsedMillis returns the raw clock value.
     */
    public void resetTimer() {
        startTime = System.currentTimeMillis();
    }
    
    public long elapsedMillis() {
        return System.currentTimeMillis() - startTime;
    }
	
////////// Highscore handling //////////////

    public void loadHighScores() {
        // Default table in descending score order, used when no saved data exists or the store
        // cannot be read.
        String n1[] = {"PHL", "AME", "XND", "JAR", "JAD", "AMI", "AAA", "NET", "SEN", "JOL"};
        int n2[] = {10000, 9000, 8000, 7000, 6000, 5000, 4000, 3000, 2000, 1000};
        int b0, b1, b2, b3;
        int x = 0, y = 0;
        
        try {
            // The true flag creates the store if it does not exist.
            recordStore = RecordStore.openRecordStore("XBikeStunts", true);
            // A store with any records is read as holding all four; these are record ids 1 to 4.
            if (recordStore.getNumRecords() != 0) {
                // Records 1 to 4 are the unlocked flag, names (3 bytes each), scores (4 bytes each,
                // big-endian) and initials, in the order saveHighScores first adds them.
                byte record0[] = recordStore.getRecord(1);
                byte record1[] = recordStore.getRecord(2);
                byte record2[] = recordStore.getRecord(3);
                byte record3[] = recordStore.getRecord(4);
                playerInitials[0] = (char) record3[0];
                playerInitials[1] = (char) record3[1];
                playerInitials[2] = (char) record3[2];
                if (record0[0] == 1) awardsUnlocked = true;
                else awardsUnlocked = false;
                for (int n = 0; n < 10; n++) {
                    // The masks remove the sign extension of Java's signed bytes. For example,
                    // bytes 00 00 27 10 give 0x2710 = 10000.
                    b0 = record2[x + 0] << 24 & 0xff000000;
                    b1 = record2[x + 1] << 16 & 0x00ff0000;
                    b2 = record2[x + 2] << 8 & 0x0000ff00;
                    b3 = record2[x + 3] & 0x000000ff;
                    int i = b0 | b1 | b2 | b3;
                    highScores[n] = i;
                    // Three bytes from offset y, turned into characters with the platform's
                    // default encoding.
                    highScoreNames[n] = new String(record1, y, 3);
                    x += 4;
                    y += 3;
                }
            } else {
                // The store stays empty until saveHighScores adds the four records.
                awardsUnlocked = false;
                for (int n = 0; n < n1.length; n++) {
                    highScoreNames[n] = n1[n];
                    highScores[n] = n2[n];
                }
            }
            recordStore.closeRecordStore();
        } catch (RecordStoreException e) {
            // A store that can't be read leaves the defaults, and is closed if it was opened.
            for (int n = 0; n < n1.length; n++) {
                highScoreNames[n] = n1[n];
                highScores[n] = n2[n];
            }
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (RecordStoreException e2) {
                }
            }
        }
    }
    
    public void saveHighScores() {
        int n, i;
        int x = 0, y = 0;
        // Room for 10 names of 3 bytes each, and 10 scores of 4 bytes each.
        byte scoreNames[] = new byte[30];
        byte scores[] = new byte[40];
        byte unlocked[] = new byte[1];
        byte initials[] = new byte[3];
        initials[0] = (byte) playerInitials[0];
        initials[1] = (byte) playerInitials[1];
        initials[2] = (byte) playerInitials[2];
        if (awardsUnlocked) unlocked[0] = 1;
        else unlocked[0] = 0;
        for (n = 0; n < 10; n++) {
            // Each char is cut down to its low byte, which is the reverse of the byte-to-char
            // reading in loadHighScores.
            scoreNames[x + 0] = (byte) highScoreNames[n].charAt(0);
            scoreNames[x + 1] = (byte) highScoreNames[n].charAt(1);
            scoreNames[x + 2] = (byte) highScoreNames[n].charAt(2);
            i = highScores[n];
            // Big-endian, the reverse of loadHighScores. For example, 10000 becomes 00 00 27 10.
            scores[y + 0] = (byte) ((i & 0xff000000) >> 24);
            scores[y + 1] = (byte) ((i & 0x00ff0000) >> 16);
            scores[y + 2] = (byte) ((i & 0x0000ff00) >> 8);
            scores[y + 3] = (byte) (i & 0x000000ff);
            x += 3;
            y += 4;
        }
        try {
            recordStore = RecordStore.openRecordStore("XBikeStunts", true);
            // The first save adds the records in a fixed order, so in a new store they get ids 1
            // to 4, which are the ids setRecord and loadHighScores use.
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(unlocked, 0, unlocked.length);
                recordStore.addRecord(scoreNames, 0, scoreNames.length);
                recordStore.addRecord(scores, 0, scores.length);
                recordStore.addRecord(initials, 0, initials.length);
            } else {
                // Later saves overwrite the same four ids in place.
                recordStore.setRecord(1, unlocked, 0, unlocked.length);
                recordStore.setRecord(2, scoreNames, 0, scoreNames.length);
                recordStore.setRecord(3, scores, 0, scores.length);
                recordStore.setRecord(4, initials, 0, initials.length);
            }
            recordStore.closeRecordStore();
        } catch (RecordStoreException e) {
            e.printStackTrace();
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (RecordStoreException e2) {
                }
            }
        }
    }


    public void loadImageGroup(int group) {
        // Only group 0 lists any ids, so the other groups load nothing.
        int ids[] = imageGroups[group];
        int idCount = ids.length;
        for (int i = 0; i < idCount; ++i) {
            final int image = ids[i];
            // For obstacles, the old pixel array is released and collected before loading, so the
            // old and new copies are not held at the same time.
            if (image >= 9 && image <= 15) {
                obstaclePixels[image - 9] = null;
                System.gc();
                obstaclePixels[image - 9] = loadImage(image);
            } else {
                loadImage(image);
            }
            
            // Stops at the first allocation failure and leaves the remaining ids unloaded.
            if (outOfMemory) break;
        }
    }
    
    void loadTiles() {
        // The size must match the tile file, because readResource always allocates exactly this
        // many bytes.
        tileData = readResource("/res01.dat", 182016);
    }
    
    byte[] readResource(String filename, int size) {
        int value = 0;
        int index = 0;
        // The buffer is allocated at full size up front. If the stream is shorter, the unread tail
        // stays zero.
        byte data[] = new byte[size];
        InputStream content = this.getClass().getResourceAsStream(filename);
        // A missing resource returns null rather than an empty array.
        if (content == null) {
            return null;
        }

        DataInputStream in = new DataInputStream(content);

        // A single read may return fewer bytes than asked for, so the loop keeps reading until the
        // buffer is full or the stream ends.
        do {
            try {
                value = in.read(data, index, data.length - index);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            index += value;
        } while (value != -1 && index < data.length);
        
        try {
            in.close();
            in = null;
        } catch (IOException ex1) {
            ex1.printStackTrace();
        }
        return data;
    }

    public void loadTable(int tableNum) {
        // The file is 66 bytes. The first two bytes are skipped and the next 64 are kept.
        byte data[] = readResource("/tab"+tableNum+".dat", 66);
        tabData[tableNum] = new byte[64];
        System.arraycopy(data, 2, tabData[tableNum], 0, 64);
        data = null;
    }
    
    void loadPalette() {
        // 64 bytes give 32 colours.
        palette = bytesToShorts(readResource("/res00.pal", 64));
    }

    // convert big-endian byte pairs to shorts
    private short[] bytesToShorts(byte data[]) {
        int index = 0;
        int n = 0;
        int x = 0;
        // A trailing odd byte, if any, is ignored.
        short values[] = new short[data.length / 2];
        int valuesLength = values.length;
        for (int i = 0; i < valuesLength; ++i) {
            index = 0;
            x = data[n];
            // Example: bytes F1 23 give 0xF123. Cast to short, this is negative but keeps the same
            // 16 bits.
            index |= ((x & 0x000000ff) << 8) & 0x0000ff00;
            x = data[n + 1];
            index |= x & 0x000000ff;
            values[i] = (short) index;
            n += 2;
        }
        return values;
    }

    /**
     * Returns the 4444 pixel array for obstacle ids 9 to 15, and null for every other id, which
     * stays stored in images.
     */
    public short[] loadImage(int id) {
        try {
            // The old image is released and collected first, so two copies are not in memory at
            // once.
            images[id] = null;
            System.gc();
            try {
                images[id] = Image.createImage("/" + imageFiles[id]);
            } catch (IOException e) {
            }
            // Sizes are recorded before an obstacle image is discarded, so drawSprite can still
            // get the width and height.
            imageSizes[id][0] = (short) images[id].getWidth();
            imageSizes[id][1] = (short) images[id].getHeight();

            if (id >= 9 && id <= 15) {
                // obstacles are kept as 4444 pixel arrays for scaling
                short pixels[];
                Image pixelImage;
                DirectGraphics g;
                // A blank image of the same size for the obstacle to be drawn into, so its pixels
                // can be read back.
                pixelImage = DirectUtils.createImage(imageSizes[id][0], imageSizes[id][1], 0);
                pixels = new short[pixelImage.getWidth() * pixelImage.getHeight()];
                g = DirectUtils.getDirectGraphics(pixelImage.getGraphics());
                g.drawImage(images[id], 0, 0, 0, 0);
                // Reads every pixel as 16-bit 4444 ARGB, the format drawSprite passes to
                // drawPixels.
                g.getPixels(pixels, 0, pixelImage.getWidth(), 0, 0, pixelImage.getWidth(), pixelImage.getHeight(), DirectGraphics.TYPE_USHORT_4444_ARGB);
                // Only the pixel array is kept, which frees the image objects.
                images[id] = null;
                pixelImage = null;
                g = null;
                System.gc();
                return pixels;
            }
            
            return null;
        } catch (OutOfMemoryError ome) {
            // Callers check this flag. The Form replaces the game screen with a message.
            outOfMemory = true;
            Form f = new Form("Out Of Memory");
            f.append("Please restart your device and try again. Thank You.");
            display.setCurrent(f);
            return null;
        }
    }

    /**
     * image is an obstacle id from 9 to 15, and its pixel array must already be in obstaclePixels.
     * Scaled output goes into scaledPixels with a stride of 89, so width must be at most 89
     * and height at most 151.
     */
    void drawSprite(DirectGraphics g, int image, int width, int height, int x, int y, int trans) {
        // From here on, image is the slot index into obstaclePixels.
        image -= 9;
        // At native size the stored pixels are drawn directly, with no scaling and no cache
        // update.
        if (width == getImageWidth(image + 9) && height == getImageHeight(image + 9)) {
            g.drawPixels(obstaclePixels[image], true, 0, width, x, y, width, height, trans, DirectGraphics.TYPE_USHORT_4444_ARGB);
        } else {
            // rescale only when the requested sprite or size changed
            if (image + 9 != lastImage || lastHeight != height || lastWidth != width) {
                lastImage = image + 9;
                lastHeight = height;
                lastWidth = width;
                
                // Sizes are turned into 16.16 fixed point so the step can carry a fraction.
                int f_sourcex = imageSizes[image + 9][0];
                int f_sourcey = imageSizes[image + 9][1];
                f_sourcex <<= 16;
                f_sourcey <<= 16;
                
                int f_destinx = width << 16;
                int f_destiny = height << 16;
                
                // Source pixels per output pixel. For example, a 40-wide obstacle drawn 20 wide
                // gives a step of 2.0 (0x20000), so every second column is sampled.
                int stepX = fixedDivide(f_sourcex, f_destinx);
                int stepY = fixedDivide(f_sourcey, f_destiny);

                int sourceX;
                int sourceY = 0;
                int rowStart = 0;
                int row, col;

                for (row = 0; row < height; ++row) {
                    sourceX = 0;
                    rowStart = row * 89;
                    for (col = 0; col < width; ++col) {
                        // Nearest-neighbour sampling. The integer parts of sourceX and sourceY
                        // pick the source pixel in the row-major array.
                        scaledPixels[col + rowStart] = obstaclePixels[image][(sourceX >> 16) + fixedToInt(sourceY) * imageSizes[image + 9][0]];
                        sourceX += stepX;
                    }
                    sourceY += stepY;
                }
            }
            // Scan length 89 matches the row stride used to fill scaledPixels.
            g.drawPixels(scaledPixels, true, 0, 89, x, y, width, height, trans, DirectGraphics.TYPE_USHORT_4444_ARGB);
        }
    }
    
    public void drawImageAligned(Graphics g, int image, int x, int y, boolean centerX, boolean centerY) {
        if (centerX) {
            // Centring ignores the x argument. For example, a 100-wide image goes at (176 - 100)
            // >> 1 = 38.
            x = (176 - imageSizes[image][0]) >> 1;
        }
        if (centerY) {
            y = (208 - imageSizes[image][1]) >> 1;
        }
        g.drawImage(images[image], x, y, 0);
    }

    void drawOverlay(Graphics g, int start, int frame) {
        // Strip height in screen rows. With start 2 this is 208, the full screen.
        int h = bottomHeights[start] / 5;
        g.setClip(0, 208 - h, 176, h);
        // Shifting the offscreen image up by h per frame shows its frame-th slice of height h.
        // Example: with start 0 and frame 1, h = 110, the image is drawn at y = -12, and offscreen
        // rows 110 to 219 fill the 110-row strip.
        g.drawImage(image_offscreen, 0, 208 - h * (frame + 1), 0);
        g.setClip(0, 0, 176, 208);
    }
    
    public void drawScrolledImage(Graphics g, int image, int frame, int frameCount, int x, int y) {
        // The image is a vertical strip of frameCount equal frames.
        int h = imageSizes[image][1] / frameCount;
        if (frame < 0) frame = 0;
        // A negative frame is clamped to 0 and a large frame wraps. For example, frame 7 of 5
        // shows frame 2.
        if (frame >= frameCount) frame = frame % frameCount;
        g.setClip(x, y, imageSizes[image][0], h);
        g.drawImage(images[image], x, y - (h * frame), 0);
        g.setClip(0, 0, 176, 208);
    }

    public void drawFrame(DirectGraphics g, int image, int frame, int frameCount, int x, int y) {
        int startY = 0, hIndex = 0;
        // Integer division, so any rows left over after frameCount frames are never drawn.
        int frameH = partHeights[image] / frameCount;
        // Parts are stored back to back in tileData, each taking partHeights[n] rows of 64 bytes,
        // so a part starts at the sum of the earlier widths. Example: part 2 starts at row 267 +
        // 243 = 510. All eleven parts total 2844 rows, and 2844 * 64 = 182016 bytes, the size
        // loadTiles reads.
        for (int n = 0; n < image; ++n) startY += partHeights[n];
        // The frame's first row is startY plus frame whole frames of frameH rows.
        drawTileRow(g, (frameH * frame) + startY, partWidths[image], frameH, x, y);
    }
    
    int getFrameHeight(int image) { return partHeights[image]; }
    int getFrameWidth(int image) { return partWidths[image]; }

    // tile data is stored as 64-byte palette-indexed rows
    void drawTileRow(DirectGraphics g, int startRow, int rowLength, int rowCount, int drawX, int drawY) {
        int n = 0, index = 0, bufferIndex = 0;
        byte c;
        for (int row = 0; row < rowCount; ++row) {
            // Each source row is 64 bytes long, whatever rowLength is used from it.
            n = (row + startRow) * 64;
            for (int col = 0; col < rowLength; ++col) {
                c = tileData[col + n];
                // Each stored byte is used directly as the palette index.
                index = c;
                tileBuffer[bufferIndex] = palette[index];
                ++bufferIndex;
            }
            // Moves to the next 64-pixel row of the buffer, matching the scan length of 64 in the
            // drawPixels call below.
            bufferIndex = (row + 1) * 64;
        }
        g.drawPixels(tileBuffer, true, 0, 64, drawX, drawY, rowLength, rowCount, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
    }
  
    void loadRoadImages() {      
        bgImages = new Image[3];
        try {
            // If an IOException occurs, the remaining slots stay null.
            bgImages[0] = Image.createImage("/road1.jpg");
            bgImages[1] = Image.createImage("/road2.jpg");
            bgImages[2] = Image.createImage("/road3.jpg");
        } catch (IOException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            outOfMemory = true;
            Form f = new Form("Out Of Memory");
            f.append("Please restart your device and try again. Thank You.");
            display.setCurrent(f);
        }
    }
    
    void drawRoad(int index) {
        int n = roadIndex[index];
        // Draws into the shared offscreen image, which drawOverlay later shows in slices.
        DirectGraphics g = DirectUtils.getDirectGraphics(image_offscreen.getGraphics());
        g.drawImage(bgImages[n], 0, 0, 0, 0);
        // second copy mirrored horizontally
        g.drawImage(bgImages[n], mirrorX[n], 0, 0, DirectGraphics.FLIP_HORIZONTAL);
    }

    int getLineHeight() {
        return charHeight;
    }

    int getCharWidth() {
        return charWidth;
    }

    void drawText(Graphics g, String aLine, int aY, int aAlign, int aX, boolean arrows) {
        // The caller's clip is saved so it can be restored after each glyph is clipped.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int len = aLine.length();
        int startX = 0, y = aY;

        // Subtraction binds tighter than the shift, so this centres on the 176-wide screen.
        // Example: 10 characters give (176 - 70) >> 1 = 53.
        if (aAlign == 0) startX = 176 - len * charWidth >> 1;
        if (aAlign == 1) startX = aX;
        // Alignment 2 right-aligns the text so that it ends at aX.
        if (aAlign == 2) startX = aX - len * charWidth;

        int charIndex = -1;
        for (int n = 0; n < len; ++n) {
            int imageY = -1;
            // Position in this string equals the glyph's cell in fonts.png. Characters not found,
            // such as space, draw nothing but still take up a cell, since x depends on n.
            charIndex = "ABCDEFGHIJKLMNOPQRSTUWVXYZabcdefghijklmnopqrstuwvxyz0123456789+-:',._/!?#*".indexOf(aLine.charAt(n));
            if (charIndex >= 0 && charIndex < ("ABCDEFGHIJKLMNOPQRSTUWVXYZabcdefghijklmnopqrstuwvxyz0123456789+-:',._/!?#*").length()) {
                imageY = charIndex * charHeight;
            }
            if (imageY != -1) {
                int x = startX + (n * charWidth);
                g.setClip(x, y, charWidth, charHeight);
                // The font image is shifted up by imageY so that only the chosen glyph lands
                // inside the clip.
                g.drawImage(images[16], x, y - imageY, 0);
                g.setClip(clipX, clipY, clipWidth, clipHeight);
            }
        }

        if (arrows) {
            DirectGraphics dg = DirectUtils.getDirectGraphics(g);
            // Flipped, the same arrow image points the other way after the text.
            dg.drawImage(images[5], startX + 3 + len * charWidth, y, 0, DirectGraphics.FLIP_HORIZONTAL);
            // The unflipped arrow sits 12 pixels left of the text.
            g.drawImage(images[5], startX - 12, y, 0);
        }
    }
    
    public int getImageWidth(int id) {
        return imageSizes[id][0];
    }
       
    public int getImageHeight(int id) {
        return imageSizes[id][1];
    }

    /**
     * Numbers use 16.16 fixed point: 1.0 is 0x10000.
     */
    public static int intToFixed(int i) {
        return i << 16;
    }
    
    public static int fixedToInt(int i) {
        return i >> 16;
    }

    public static int fixedAdd(int v1, int v2) {
        return v1 + v2;
    }
    
    public static int fixedMultiply(int v1, int v2) {
        // The long product keeps the high bits. For example, 1.5 * 2.0 is 0x18000 * 0x20000 =
        // 0x300000000, and after the shift this is 0x30000 = 3.0.
        long t = v1 * (long) v2;
        return (int) (t >> 16);
    }
    
    public static int fixedDivide(int v1, int v2) {
        int result = 0;
        // Dividing by zero returns 0 instead of throwing.
        if (v2 != 0) {
            long t = (long) v1 << 32;
            // Shifting left by 32 and later right by 16 works like v1 << 16 before dividing,
            // without losing the high bits. For example, 1.0 / 4.0 gives 2^48 / 2^18 = 2^30, then
            // >> 16 gives 0x4000 = 0.25.
            result = (int) (t / v2 >> 16);
        }
        return result;
    }
	
///////////// Text access ////////////////////////////	
	
    public static String getMenuLabel(int index) { return menuMainText[index]; }
    /**
     * Returns the shared array itself, so any change a caller makes stays for later calls.
     */
    public static String[] getCongratsText() { return menuHiscoreText; }
    public static String[] getHelpText() { return menuHelpText; }
    public static String getRatingName(int index) { return ratings[index]; }
    public static String getMessage(int index) { return messages[index]; }
}
