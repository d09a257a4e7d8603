package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Starts the game: loads the resources, sets up the more-games menu, builds the board and shows
 * the game screen. Also holds what ConstraintSolver and GameUi read from it: the board size, the
 * ids of the loaded animations, the running effects and the shared random source.
 */
public final class MainMidlet extends MIDlet {

    /*=== Board ===*/
    /** Board width in 8.8 fixed point tiles */
    public static short boardWidth = GameUi.toFixed(11);
    /** Board height in 8.8 fixed point tiles */
    public static short boardHeight = GameUi.toFixed(12);

    /**
     * The level: kind, x, y, width and height in tiles, one item a row. Kind 0 is floor, 1 to 4
     * active blocks, 9 a bomb, 15 a timed bomb, 10 a switch, 29 a breakable, 32 a spring, 6 a
     * mover, 14 a removable and 18 and 19 a pair. Blocks leave through the gap in the floor or
     * over the sides; the board is cleared when no active item is left.
     */
    private static final byte[] level = {
        // blocks that fall onto the upper platforms at the start
        3, 9, 1, 1, 1,
        4, 10, 1, 1, 1,
        1, 0, 2, 1, 1,
        2, 1, 2, 1, 1,
        // a bomb and a timed bomb on the upper platforms, a pair half on a breakable
        9, 2, 5, 1, 1,
        15, 8, 5, 1, 1,
        0, 0, 6, 1, 1,
        0, 1, 6, 1, 1,
        0, 2, 6, 1, 1,
        18, 5, 6, 1, 1,
        0, 8, 6, 1, 1,
        0, 9, 6, 1, 1,
        0, 10, 6, 1, 1,
        29, 5, 7, 1, 1,
        // a block on the spring
        2, 8, 10, 1, 1,
        // a switch beside a mover, a block, the other half of the pair and a bomb
        10, 0, 9, 1, 1,
        6, 0, 10, 1, 1,
        1, 2, 10, 1, 1,
        19, 5, 10, 1, 1,
        9, 7, 10, 1, 1,
        // the floor with a gap, a kind 14 that one push removes and the spring
        0, 0, 11, 1, 1,
        0, 1, 11, 1, 1,
        0, 2, 11, 1, 1,
        0, 3, 11, 1, 1,
        14, 5, 11, 1, 1,
        0, 6, 11, 1, 1,
        0, 7, 11, 1, 1,
        32, 8, 11, 1, 1,
        0, 9, 11, 1, 1,
        0, 10, 11, 1, 1,
    };

    /*=== Resources ===*/
    /** Sprite id of the item sprite; frame number = item kind */
    private static short itemSprite = 0;
    /** Animation id of the fuse; its length in steps is the kind 15 fuse */
    public static short fuseAnim = 0;
    /** Animation and sprite ids of a breakable breaking */
    public static short breakAnim = 0;
    public static short breakSprite = 0;
    /** Animation and sprite ids of a kind 14 removal */
    public static short removalAnim = 0;
    public static short removalSprite = 0;
    /** Animation and sprite ids of a spring's bounce */
    public static short bounceAnim = 0;
    public static short bounceSprite = 0;
    /** Animation ids of an explosion and of an active item leaving the board */
    private static short blastAnim = 0;
    private static short vanishAnim = 0;

    /*=== Effects ===*/
    /** Animation, sprite, board position and played steps of each running effect */
    private static short[] effectAnims = new short[16];
    private static short[] effectSprites = new short[16];
    private static short[] effectX = new short[16];
    private static short[] effectY = new short[16];
    private static short[] effectTicks = new short[16];
    private static byte effectCount = 0;

    /*=== Shared state ===*/
    public static Random random = new Random();
    /** The soft key state; -23 puts GameUi's input field in date mode */
    public static int softKey = 0;
    /** Progress of the running HTTP post, set by GameUi.httpPost */
    public static int loadProgress = 0;

    private GameScreen screen = null;

    /**
     * The font takes sprite slot 0 and the item sprite slot 1. The 6 passed to initAnimations
     * matches the six loadAnimation calls that follow, so keep the two in step.
     */
    protected void startApp() throws MIDletStateChangeException {
        // startApp is called again after pauseApp; everything is set up only once.
        if (null == screen) {
            GameUi.loadStringTable("strings.tbl");
            GameUi.loadLocale("en");
            GameUi.initSprites((short) 2);
            GameUi.initFonts((byte) 1);
            GameUi.loadFont("font.fnt");
            itemSprite = GameUi.loadSprite("items.spr");
            GameUi.initAnimations((byte) 6);
            fuseAnim = GameUi.loadAnimation("fuse.anm");
            breakAnim = GameUi.loadAnimation("break.anm");
            // The break, removal and bounce effects all draw from the item sprite.
            breakSprite = itemSprite;
            removalAnim = GameUi.loadAnimation("removal.anm");
            removalSprite = itemSprite;
            bounceAnim = GameUi.loadAnimation("bounce.anm");
            bounceSprite = itemSprite;
            blastAnim = GameUi.loadAnimation("blast.anm");
            vanishAnim = GameUi.loadAnimation("vanish.anm");

            // The menu is made before the screen, whose paint and key handling read
            // MoreGamesMenu.instance.
            new MoreGamesMenu(this);
            // The board is built before the stepping thread starts, so the first tick sees the
            // full level.
            buildBoard();
            screen = new GameScreen(this);
            screen.start();
        }
        // This runs on every start, also after a pause, so the game screen comes back.
        getDisplay().setCurrent(screen);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    }

    /** Sets every item of the level and lets the solver rebuild its state */
    public static void buildBoard() {
        // Without this, effects from the previous board would keep playing over the new one.
        resetEffects();
        // Each item takes five bytes, so the 30 rows give 30 items. Every value must fit a byte
        // (-128 to 127).
        int count = level.length / 5;
        for (int i = 0; i < count; i++) {
            int row = i * 5;
            // Tiles become 8.8 fixed point: tile 8 is 2048, a one-tile width 256.
            ConstraintSolver.setItem(level[row], i, GameUi.toFixed(level[row + 1]),
                    GameUi.toFixed(level[row + 2]), GameUi.toFixed(level[row + 3]),
                    GameUi.toFixed(level[row + 4]));
        }
        // The count is set after every item so solve sees the whole level. solve may reorder the
        // items (teleports to the front, kind 33 to the back), so i is only the starting index.
        ConstraintSolver.itemCount = (byte) count;
        ConstraintSolver.solve();
    }

    /**
     * Draws one item at board position (x, y), scaled so the board fills the rectangle
     * (blockX, blockY, blockWidth, blockHeight) and clipped to it. A removed item (kind -1) draws
     * nothing; a kind 15 whose fuse counts draws the fuse at that count.
     */
    public static void drawItem(Graphics g, int blockX, int blockY, int blockWidth,
            int blockHeight, int ox, int oy, int kind, int x, int y, int priority) {
        if (-1 == kind) {
            return;
        }
        // This converts a fixed-point board position to pixels in the rectangle: x = 1280 over a
        // 176-pixel width and boardWidth 2816 gives 80.
        int px = ox + x * blockWidth / boardWidth;
        int py = oy + y * blockHeight / boardHeight;
        // The item's priority is passed as the fuse animation's step.
        if (15 == kind && -1 <= priority) {
            GameUi.drawAnimation(g, blockX, blockY, blockWidth, blockHeight, fuseAnim,
                    itemSprite, priority, px, py);
            return;
        }
        GameUi.drawFrameClipped(g, blockX, blockY, blockWidth, blockHeight, itemSprite,
                (short) kind, px, py, false, false);
    }

    /** Starts the effect of an item of that kind vanishing: bombs explode, others fade */
    public static void spawnEffect(int kind, int x, int y) {
        // Kinds 9, 15 and 23 use the blast; every other kind uses the vanish animation.
        spawnEffect(9 == kind || 15 == kind || 23 == kind ? blastAnim : vanishAnim,
                itemSprite, x, y);
    }

    /** Starts animation anim of sprite at board position (x, y); it plays once */
    public static void spawnEffect(int anim, int sprite, int x, int y) {
        // With 16 effects already running, a new one is dropped.
        if (effectCount < effectAnims.length) {
            effectAnims[effectCount] = (short) anim;
            effectSprites[effectCount] = (short) sprite;
            effectX[effectCount] = (short) x;
            effectY[effectCount] = (short) y;
            effectTicks[effectCount] = 0;
            effectCount++;
        }
    }

    /** Ends every running effect */
    public static void resetEffects() {
        effectCount = 0;
    }

    /** Advances every effect by one step and drops those that have played through */
    public static void advanceEffects() {
        // The array is compacted in place. running never passes i, so each entry is read before it
        // can be overwritten, and survivors keep their order. A 32-step animation survives 31
        // calls and goes on the 32nd.
        byte running = 0;
        for (int i = 0; i < effectCount; i++) {
            effectTicks[i]++;
            if (effectTicks[i] < GameUi.getTotalTicks(effectAnims[i])) {
                effectAnims[running] = effectAnims[i];
                effectSprites[running] = effectSprites[i];
                effectX[running] = effectX[i];
                effectY[running] = effectY[i];
                effectTicks[running] = effectTicks[i];
                running++;
            }
        }
        effectCount = running;
    }

    /** Draws the running effects, placed and clipped as drawItem places items */
    public static void drawEffects(Graphics g, int blockX, int blockY, int blockWidth,
            int blockHeight, int ox, int oy) {
        for (int i = 0; i < effectCount; i++) {
            // Effect positions are in 8.8 fixed point and are scaled as drawItem scales items.
            GameUi.drawAnimation(g, blockX, blockY, blockWidth, blockHeight, effectAnims[i],
                    effectSprites[i], effectTicks[i],
                    ox + effectX[i] * blockWidth / boardWidth,
                    oy + effectY[i] * blockHeight / boardHeight);
        }
    }

    /*=== More games ===*/

    public Display getDisplay() {
        return Display.getDisplay(this);
    }

    public String readAppProperty(String key) {
        return getAppProperty(key);
    }

    public int getScreenWidth() {
        // This is valid only once startApp has made the screen.
        return screen.getWidth();
    }

    /** Left soft key */
    public int getSelectKey() {
        return -6;
    }

    /** Right soft key */
    public int getBackKey() {
        return -7;
    }

    /** Clear key */
    public int getCancelKey() {
        return -8;
    }

    /** Opens url on the device; when the device must first close the MIDlet, it exits */
    public void openUrl(String url) {
        // An exception, such as one for a URL the device cannot open, is dropped and the MIDlet
        // keeps running.
        try {
            if (platformRequest(url)) {
                notifyDestroyed();
            }
        } catch (Exception e) {
        }
    }

    /** Leaves the more-games menu for the game screen */
    public void closeMoreGames() {
        getDisplay().setCurrent(screen);
    }
}
