/*
 * Tests the more-games menu of the MIDlet, which is started headlessly from its JAD. Once the menu
 * instance and the game screen exist, the emulator's host is swapped for Host. Host lays the props
 * map over the JAD's properties and records every URL the MIDlet asks to open in urls. Before each
 * test, props and urls are emptied, the menu's profile level is reset and the game screen is
 * shown. Tests then build a menu, drive its canvas with key presses on the display's event thread,
 * and check the static fields of MoreGamesMenu, the canvas's private fields and the recorded URLs.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

/** The more-games menu in the MIDlet started from its JAD, and the rules it rests on. */
public class MoreGamesTest {

    static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, BACK = -7, CANCEL = -8;

    /** JAD properties a test sets over the JAD's (a null value: the property is missing) */
    static final Map<String, String> props = new HashMap<String, String>();
    /** The URLs the MIDlet asked the device to open */
    static final List<String> urls = new ArrayList<String>();

    static MainMidlet midlet;
    static GameScreen screen;

    /** MicroEmulator's host with the properties above laid over the JAD's, recording URLs */
    static class Host implements MicroEmulator {
        /**
         * The host in place before the swap; all calls but the two overrides go straight to it.
         */
        final MicroEmulator real;

        Host(MicroEmulator real) {
            this.real = real;
        }

        /**
         * containsKey rather than a null check on get, so a key mapped to null hides the JAD's
         * value and reads as missing; props.put("MG_Impl", null) yields null even though the JAD
         * may set it.
         */
        public String getAppProperty(String key) {
            return props.containsKey(key) ? props.get(key) : real.getAppProperty(key);
        }

        /**
         * Records first and still forwards, so urls keeps the requests in the order they were
         * made.
         */
        public boolean platformRequest(String url) {
            urls.add(url);
            return real.platformRequest(url);
        }

        public RecordStoreManager getRecordStoreManager() {
            return real.getRecordStoreManager();
        }

        public Launcher getLauncher() {
            return real.getLauncher();
        }

        public InputStream getResourceAsStream(String name) {
            return real.getResourceAsStream(name);
        }

        public void notifyDestroyed(MIDletContext context) {
            real.notifyDestroyed(context);
        }

        public void destroyMIDletContext(MIDletContext context) {
            real.destroyMIDletContext(context);
        }

        public int checkPermission(String permission) {
            return real.checkPermission(permission);
        }
    }

    @BeforeClass
    public static void startFromTheJad() throws Exception {
        // The tests read MoreGamesMenu's static fields directly, so they rely on the MIDlet's
        // classes being the ones this class loader sees.
        Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad",
                "src/main/jad/program.jad", "unnamed.MainMidlet"});
        // The menu instance is the only route to the MIDlet object, so the test polls until it is
        // built.
        while (null == MoreGamesMenu.instance) {
            Thread.sleep(20);
        }
        midlet = MoreGamesMenu.instance.midlet;
        // setCurrent takes effect on the event thread, so the game screen appears some time after
        // start.
        while (!(current() instanceof GameScreen)) {
            Thread.sleep(20);
        }
        screen = (GameScreen) current();
        // The swap happens after startup, so startup itself sees only the JAD's own properties.
        MIDletBridge.setMicroEmulator(new Host(MIDletBridge.getMicroEmulator()));
    }

    @Before
    public void jadPropertiesOnTheGameScreen() throws Exception {
        props.clear();
        urls.clear();
        // the profile level is kept across menus; each test starts on MIDP 2.0
        Field level = MoreGamesMenu.class.getDeclaredField("profileLevel");
        level.setAccessible(true);
        // The field is static, so the target object is null.
        level.setByte(null, (byte) 1);
        // A test may end on the menu canvas, so each test returns to the game screen and waits
        // until it is shown.
        Display.getDisplay(midlet).setCurrent(screen);
        await(screen);
    }

    static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    static void await(final Displayable d) throws InterruptedException {
        await(() -> current() == d);
    }

    /**
     * Fails the assertion after 30 seconds instead of hanging the test run.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** A menu set up from the properties, opened from the game screen and painted once */
    static MoreGamesCanvas open() throws Exception {
        // Only the constructor's effect on the static fields is needed; the object is dropped,
        // because the canvas is reached through the game screen.
        new MoreGamesMenu(midlet);
        // The key code that opens the menu from the game screen.
        screen.keyPressed(-6);
        await(() -> current() instanceof MoreGamesCanvas);
        MoreGamesCanvas canvas = (MoreGamesCanvas) current();
        // With no codes, keys only paints once, on the event thread.
        keys(canvas);
        return canvas;
    }

    /** The main screen counts its buttons while painting */
    static void paint(MoreGamesCanvas canvas) {
        canvas.paint(Image.createImage(176, 220).getGraphics());
    }

    /** Paints, then presses each key and paints, on the display's event thread as a device */
    static void keys(final MoreGamesCanvas canvas, final int... codes) throws Exception {
        // The latch makes the test thread wait for the queued run to finish; await returns false
        // after 30 seconds, which fails the assertion.
        final CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run() {
                paint(canvas);
                for (int i = 0; i < codes.length; i++) {
                    canvas.keyPressed(codes[i]);
                    paint(canvas);
                }
                done.countDown();
            }
        });
        assertTrue(done.await(30, TimeUnit.SECONDS));
    }

    static Object field(MoreGamesCanvas canvas, String name) throws Exception {
        Field f = MoreGamesCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(canvas);
    }

    static int state(MoreGamesCanvas canvas) throws Exception {
        // currState is a Byte field; it is unboxed and widened so it can be compared with int
        // states.
        return (Byte) field(canvas, "currState");
    }

    @Test
    public void theMenuOpensFromTheGameAndOpensAProductsUrl() throws Exception {
        MoreGamesCanvas canvas = open();
        assertArrayEquals(new String[] {"BLOCKD", "SIMSOC", "TETRIS", "LOG"},
                MoreGamesMenu.products);
        // The first FIRE opens the confirm screen and the second confirms, opening the buy URL of
        // the first product, BLOCKD.
        keys(canvas, FIRE, FIRE);
        assertEquals("[http://localhost/buy/blockd]", urls.toString());
        keys(canvas, BACK, BACK);
        await(screen);
    }

    @Test
    public void theModeComesFromMgImplAndTheProfile() throws Exception {
        String[] impl = {"static", "STATIC", "wap", "wapstatic", "off", "web", null};
        // Only the first four values have a mode; for "off", "web" and null, i reaches
        // mode.length, so no more-games is expected.
        int[] mode = {1, 1, 2, 3};
        for (int i = 0; i < impl.length; i++) {
            props.put("MG_Impl", impl[i]);
            MoreGamesMenu menu = new MoreGamesMenu(midlet);
            // The expected boolean is i < mode.length; for "wapstatic", i = 3 gives true and mode
            // 3, while for "off", i = 4 gives false.
            assertEquals(impl[i], i < mode.length, menu.hasMoreGames);
            if (i < mode.length) {
                assertEquals(impl[i], mode[i], MoreGamesMenu.moreGamesMode);
            }
        }
        // MIDP 1.0 has no wap mode; there wapstatic is static
        props.put("MicroEdition-Profile", "MIDP-1.0");
        props.put("MG_Impl", "wap");
        assertFalse(new MoreGamesMenu(midlet).hasMoreGames);
        props.put("MG_Impl", "wapstatic");
        assertTrue(new MoreGamesMenu(midlet).hasMoreGames);
        assertEquals(1, MoreGamesMenu.moreGamesMode);
    }

    @Test
    public void onlyKnownProductsAreKeptAndWapDisablesThoseWithoutUrls() {
        // Trace: TETRIS is kept, FOO is unknown, lower-case tetris is dropped, " LOG" is kept as
        // LOG, the second LOG is a duplicate, and the trailing empty entry adds nothing.
        props.put("MG_PRODUCTS", "TETRIS,FOO,tetris, LOG,LOG,");
        new MoreGamesMenu(midlet);
        assertArrayEquals(new String[] {"TETRIS", "LOG"}, MoreGamesMenu.products);
        assertTrue(MoreGamesMenu.productEnabled[0]);
        // In the default mode LOG has no URLs, so it is disabled, yet its image is still loaded.
        assertFalse(MoreGamesMenu.productEnabled[1]);
        assertNotNull(MoreGamesMenu.instance.moreGameImages[1]);

        props.put("MG_Impl", "wapstatic");
        new MoreGamesMenu(midlet);
        // The same LOG without URLs is enabled in wapstatic mode.
        assertTrue(MoreGamesMenu.productEnabled[1]);

        props.put("MG_PRODUCTS", "FOO");
        // No known product is left, and an empty list behaves the same way: the menu turns itself
        // off.
        assertFalse(new MoreGamesMenu(midlet).hasMoreGames);
        props.put("MG_PRODUCTS", "");
        assertFalse(new MoreGamesMenu(midlet).hasMoreGames);
    }

    @Test
    public void productsAndButtonsWrapAround() throws Exception {
        // With these URLs LOG is enabled and gets both buttons.
        props.put("MG_BUYURI_LOG", "http://localhost/buy/log");
        props.put("MG_CATURI_LOG", "http://localhost/catalog/log");
        MoreGamesCanvas canvas = open();
        // left from the first product wraps to LOG, then TETRIS: its only button, the catalogue
        keys(canvas, LEFT, LEFT, FIRE, FIRE);
        // right from LOG wraps to BLOCKD; up from its first button wraps to the catalogue
        keys(canvas, BACK, RIGHT, RIGHT, UP, FIRE, FIRE);
        // down from the last button wraps to the first, buy
        keys(canvas, BACK, DOWN, DOWN, FIRE, FIRE);
        // left from BLOCKD to LOG, down to its second button, the catalogue
        keys(canvas, BACK, LEFT, DOWN, FIRE, FIRE);
        assertEquals("[http://localhost/catalog/tetris, http://localhost/catalog/blockd, "
                + "http://localhost/buy/blockd, http://localhost/catalog/log]", urls.toString());
    }

    @Test
    public void theConfirmScreenContinuesOrGoesBack() throws Exception {
        MoreGamesCanvas canvas = open();
        keys(canvas, FIRE);
        // FIRE on an enabled product moves to state 2, the confirm screen.
        assertEquals(2, state(canvas));
        // The second option on the confirm screen goes back to state 0 without opening anything.
        keys(canvas, DOWN, FIRE);
        assertEquals(0, state(canvas));
        assertTrue(urls.isEmpty());
        // UP and then DOWN land back on the first option, so FIRE confirms the buy.
        keys(canvas, FIRE, UP, DOWN, FIRE);
        assertEquals("[http://localhost/buy/blockd]", urls.toString());
        // a disabled product offers nothing to confirm
        keys(canvas, BACK, LEFT, FIRE);
        assertEquals(0, state(canvas));
    }

    @Test
    public void staticModeShowsTheBuyText() throws Exception {
        props.put("MG_Impl", "static");
        MoreGamesCanvas canvas = open();
        // In static mode, FIRE moves to state 1 and shows text; a further FIRE stays there and
        // requests no URL.
        keys(canvas, FIRE);
        assertEquals(1, state(canvas));
        keys(canvas, FIRE);
        assertEquals(1, state(canvas));
        assertTrue(urls.isEmpty());
        keys(canvas, BACK);
        assertEquals(0, state(canvas));
        // BACK from the buy text keeps the menu canvas on screen.
        await(canvas);
    }

    @Test
    public void backAndCancelLeaveTheMenuFromItsMainScreen() throws Exception {
        MoreGamesCanvas canvas = open();
        // CANCEL on the confirm screen returns to the main screen; only a CANCEL from there leaves
        // the menu.
        keys(canvas, FIRE, CANCEL);
        assertEquals(0, state(canvas));
        keys(canvas, CANCEL);
        await(screen);
        canvas = open();
        // The thread is taken before leaving, so the test can check afterwards that it has ended.
        Thread loop = (Thread) field(canvas, "thread");
        keys(canvas, BACK);
        await(screen);
        // leaving ends the menu's thread; opening the menu again starts another
        loop.join(5000);
        assertFalse(loop.isAlive());
        // Reopening without constructing a new menu shows the same canvas object again.
        screen.keyPressed(-6);
        await(canvas);
        assertTrue(((Thread) field(canvas, "thread")).isAlive());
    }
}
