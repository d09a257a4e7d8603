package unnamed;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

/** The start, and the game screen's jobs through its own key handling while its loop runs. */
public class MainMidletTest {

    static MainMidlet midlet;
    static GameScreen screen;

    @BeforeClass
    public static void start() throws Exception {
        // The emulator has to be running headless before a MIDlet can be made or reach its
        // Display.
        Headless.main(new String[0]);
        midlet = new MainMidlet();
        midlet.startApp();
        // Display.setCurrent takes effect on the emulator's event thread
        while (null == Display.getDisplay(midlet).getCurrent()) {
            Thread.sleep(20);
        }
        screen = (GameScreen) Display.getDisplay(midlet).getCurrent();
    }

    /** The start's board, settled; the cursor at the top-left tile. */
    @Before
    public void freshBoard() {
        // The loop waits while the test holds the screen, so it never steps a board that is half
        // rebuilt or a solver that is half reset.
        synchronized (screen) {
            MainMidlet.buildBoard();
            ConstraintSolver.reset();
        }
        settle();
        // Twelve presses each of up (-1) and left (-3) take the cursor to the top-left tile from
        // any tile the tests move it to.
        for (int i = 0; i < 12; i++) {
            screen.keyPressed(-1);
            screen.keyPressed(-3);
        }
    }

    static short y(int item) {
        // Each item takes ten entries of nodeCoords, and the fourth holds its y in fixed point;
        // item 2 reads entry 23.
        return ConstraintSolver.nodeCoords[item * 10 + 3];
    }

    /** Waits, as the loop steps, until the search that a reset or a push began has ended */
    static void settle() {
        await("the board settles", () -> {
            // The solver is read under the screen's lock so that a half-done loop step is never
            // seen as settled.
            synchronized (screen) {
                return ConstraintSolver.isSolved();
            }
        });
    }

    static void await(String what, BooleanSupplier condition) {
        // A search that never ends fails this assertion with its message after sixty seconds
        // instead of hanging the run.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue(what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Moves the cursor from the top-left tile to (x, y), presses fire there, and moves it back */
    static void fire(int x, int y) {
        for (int i = 0; i < x; i++) {
            // Moving right with KEY_NUM6 and back with KEY_NUM2 and KEY_NUM4 sends both the number
            // keys and the game-action codes through the screen's key handling.
            screen.keyPressed(Canvas.KEY_NUM6);
        }
        for (int i = 0; i < y; i++) {
            screen.keyPressed(-2);
        }
        screen.keyPressed(-5);
        // Twelve presses of each key bring the cursor back from any x and y up to 12.
        for (int i = 0; i < 12; i++) {
            screen.keyPressed(Canvas.KEY_NUM2);
            screen.keyPressed(Canvas.KEY_NUM4);
        }
    }

    /** Fires at (x, y) and lets the board settle */
    static void push(int x, int y) {
        fire(x, y);
        settle();
    }

    @Test
    public void startShowsTheBoardWhoseLooseItemsFallAndRest() {
        assertSame(screen, Display.getDisplay(midlet).getCurrent());
        assertEquals(30, ConstraintSolver.itemCount);
        assertEquals("More Games", GameUi.getString((short) 290));
        short[] ids = {MainMidlet.fuseAnim, MainMidlet.breakAnim, MainMidlet.removalAnim,
                MainMidlet.bounceAnim, MainMidlet.breakSprite};
        for (int i = 0; i < ids.length; i++) {
            assertTrue(ids[i] != GameUi.noIndex);
        }

        // freshBoard let the start's board fall: the blocks set at rows 1 and 2 rest on the
        // platforms at row 5
        assertEquals(GameUi.toFixed(5), y(0));
        assertEquals(GameUi.toFixed(5), y(2));
        assertTrue(ConstraintSolver.hasActiveItem());
    }

    @Test
    public void pushOnTheBombBlastsItsBlocksOffTheBoard() {
        push(2, 5);
        // A kind of -1 marks an item taken off the board.
        assertEquals(-1, ConstraintSolver.itemKinds[4]);
        assertEquals(-1, ConstraintSolver.itemKinds[2]);
        assertEquals(-1, ConstraintSolver.itemKinds[3]);
        assertEquals(0, ConstraintSolver.itemKinds[6]);
        assertEquals(15, ConstraintSolver.itemKinds[5]);
    }

    /** The pixels of the painted screen's rectangle (x, y, width, height) */
    static int[] pixels(int x, int y, int width, int height) {
        // The image matches the painted screen's size, so the rectangles below are read in screen
        // pixels.
        Image img = Image.createImage(176, 220);
        screen.paint(img.getGraphics());
        int[] rgb = new int[width * height];
        img.getRGB(rgb, 0, width, x, y, width, height);
        return rgb;
    }

    static int pixel(int x, int y) {
        // The mask drops the alpha byte, so colours compare as plain RGB.
        return pixels(x, y, 1, 1)[0] & 0xFFFFFF;
    }

    /** The status line, below the board */
    static int[] status() {
        // Rows 193 through 205 across the full width.
        return pixels(0, 193, 176, 13);
    }

    @Test
    public void effectsShowTheBlastAndTheCountingFuse() {
        // the loop waits while the test holds the screen: the blast's first frame, a disc
        // around the bomb's tile (2, 5), and the timed bomb's tile (8, 5) with its fuse bar
        synchronized (screen) {
            // The timed bomb's tile is read before the fire, to show that the fuse bar changes it.
            int plain = pixel(131, 83);
            fire(2, 5);
            assertEquals(0xFFFFA0, pixel(40, 88));
            fire(8, 5);
            assertEquals(0xFFE040, pixel(131, 83));
            assertNotEquals(plain, pixel(131, 83));
        }
        // This wait is outside the lock, because the loop has to step for the blast to end.
        await("the blast ends", () -> 0x203040 == pixel(40, 88));
    }

    @Test
    public void theClearedBoardIsBuiltAgainByFire() {
        // Captured while playing, so the line can be shown to change on clearing and to come back
        // after the rebuild.
        int[] playing = status();
        // the switch twice starts the mover, which shoves the block through the gap; two bombs,
        // the breakable under the pair, and the timed bomb whose fuse runs first
        push(0, 9);
        push(0, 9);
        push(2, 5);
        push(5, 7);
        push(5, 7);
        push(7, 10);
        push(8, 5);
        assertFalse(ConstraintSolver.hasActiveItem());
        // the loop marks the board cleared on its next step, and the status line says so
        await("the screen says cleared", () -> !Arrays.equals(playing, status()));
        // Fire on a cleared board rebuilds the start's board.
        screen.keyPressed(-5);
        assertEquals(1, ConstraintSolver.itemKinds[2]);
        assertEquals(9, ConstraintSolver.itemKinds[4]);
        assertTrue(ConstraintSolver.hasActiveItem());
        assertArrayEquals(playing, status());
    }
}
