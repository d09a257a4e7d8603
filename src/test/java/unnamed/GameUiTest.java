/*
 * Tests GameUi through the shipped resource files, drawing into off-screen images and reading
 * their pixels back. loadResources runs once per class and fills GameUi's static tables, so every
 * test shares the same strings, font, sprite and animation ids. Drawing tests render onto a black
 * image and compare pixels with rgb, lit and assertSameImage. The input-field, text-box and HTTP
 * tests also rely on state that GameUi and MainMidlet keep between calls, such as the case mode,
 * the scroll position and softKey.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** GameUi's jobs for its callers, through the shipped resource files. */
public class GameUiTest {

    /**
     * Ids handed out by the loaders; they follow the load order in loadResources, so the font is 0
     * and the item sprite is 1.
     */
    static byte font;
    static short items;
    static short fuse;

    @BeforeClass
    public static void loadResources() {
        // Started before any loader call or Image.createImage in this class.
        Headless.main(new String[0]);
        GameUi.loadStringTable("strings.tbl");
        GameUi.loadLocale("en");
        // Each init call sizes its table before the matching load call. The animation table gets
        // one slot, and the repeat load of fuse.anm below returns noIndex.
        GameUi.initSprites((short) 2);
        GameUi.initFonts((byte) 1);
        font = GameUi.loadFont("font.fnt");
        items = GameUi.loadSprite("items.spr");
        GameUi.initAnimations((byte) 1);
        fuse = GameUi.loadAnimation("fuse.anm");
    }

    /** A black image to draw on */
    static Image image(int width, int height) {
        Image img = Image.createImage(width, height);
        // The black fill makes every untouched pixel 0, so lit and rgb see only what a test draws.
        img.getGraphics().setColor(0);
        img.getGraphics().fillRect(0, 0, width, height);
        return img;
    }

    static int rgb(Image img, int x, int y) {
        int[] pixel = new int[1];
        img.getRGB(pixel, 0, 1, x, y, 1, 1);
        // Masking drops the alpha byte, so black reads as 0 and colours compare on RGB alone.
        return pixel[0] & 0xFFFFFF;
    }

    /** The columns [from, to) of rows [top, bottom) that hold any lit pixel */
    static boolean lit(Image img, int from, int to, int top, int bottom) {
        // Stops at the first lit pixel; an empty column or row range returns false.
        for (int x = from; x < to; x++) {
            for (int y = top; y < bottom; y++) {
                if (0 != rgb(img, x, y)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void stringsComeFromTheTableAndTheLocalesChunks() {
        assertEquals("Fire: push", GameUi.getString((short) 0));
        // Index 282 yields an empty string while 283 has text, so the two ranges come from
        // different sources.
        assertEquals("", GameUi.getString((short) 282));
        assertEquals("Simulation", GameUi.getString((short) 283));
        assertEquals("Catalogue", GameUi.getString((short) 301));
        // Each failed load returns false, and index 290 still reads afterwards, so a failure
        // leaves the tables already loaded in place.
        assertFalse(GameUi.loadLocale("fr"));
        assertFalse(GameUi.loadStringTable("font.fnt"));
        assertFalse(GameUi.loadStringTable("strings.missing"));
        assertEquals("More Games", GameUi.getString((short) 290));
    }

    @Test
    public void spritesAndTheFontLoadDrawAndMeasure() {
        assertEquals(0, font);
        assertEquals(1, items);
        // Loading a file that is already loaded gives noIndex instead of a second id.
        assertEquals(GameUi.noIndex, GameUi.loadSprite("items.spr"));

        Image img = image(100, 20);
        // drawString returns the width it drew, which must match both textWidth with -1 and the
        // sum of the per-character widths.
        int width = GameUi.drawString(img.getGraphics(), "AW", 10, 2, 0);
        assertEquals(GameUi.textWidth("AW", -1), width);
        assertEquals(GameUi.charWidth('A') + GameUi.charWidth('W'), width);
        assertEquals(width, GameUi.textWidthOf("AW"));
        assertTrue(lit(img, 10, 10 + width, 0, 20));
        assertFalse(lit(img, 0, 10, 0, 20));
        // One column of slack past the text's end is allowed before the image must be black again.
        assertFalse(lit(img, 11 + width, 100, 0, 20));
        // right-aligned text ends at x
        img = image(100, 20);
        // With flag 0x04 the text ends at x, so it occupies the columns from 90 - width up to 90.
        GameUi.drawString(img.getGraphics(), "AW", 90, 2, 0x04);
        assertTrue(lit(img, 90 - width, 90, 0, 20));
        assertFalse(lit(img, 0, 90 - width, 0, 20));

        // a character the font lacks is measured as a space, and has no width of its own
        assertEquals(-1, GameUi.charWidth('\u00e9'));
        assertEquals(GameUi.textWidth("A ", -1), GameUi.textWidth("A\u00e9", -1));
        // measureCharHeight reports four thirds of the line height.
        assertEquals(GameUi.getLineHeight() * 4 / 3, GameUi.measureCharHeight());

        StringBuffer out = new StringBuffer();
        // The buffer is reused, so truncateText must replace its content. The width check below
        // would fail if text were appended.
        GameUi.truncateText("Fire: push", out, 1000, "..");
        assertEquals("Fire: push", out.toString());
        int limit = GameUi.textWidth("Fire: p", -1);
        // The limit is the width of "Fire: p", so the suffix ".." plus any kept prefix must fit
        // inside it.
        GameUi.truncateText("Fire: push", out, limit, "..");
        assertTrue(out.toString().startsWith("Fire"));
        assertTrue(out.toString().endsWith(".."));
        assertTrue(GameUi.textWidth(out.toString(), -1) <= limit);
        assertTrue(out.length() < "Fire: push..".length());
    }

    @Test
    public void animationsStepWrapAndDrawTheirKeyframe() {
        // the fuse: 4 keyframes of 8 steps
        assertEquals(32, GameUi.getTotalTicks(fuse));
        assertEquals(GameUi.noIndex, GameUi.loadAnimation("fuse.anm"));
        for (int i = 1; i < 32; i++) {
            // The counter starts at 0 after loading; each call returns the advanced step, and
            // after step 31 it wraps to 0.
            assertEquals(i, GameUi.nextAnimTick(fuse));
        }
        assertEquals(0, GameUi.nextAnimTick(fuse));

        // the first keyframe's fuse bar is full, the last one's short
        Image first = image(16, 16);
        Image last = image(16, 16);
        // Steps 0 and 31 select the first and last keyframes. Pixel (3,3) stays equal while (12,3)
        // differs, so the bar keeps its left end and loses its right.
        GameUi.drawAnimation(first.getGraphics(), 0, 0, 16, 16, fuse, items, 0, 0, 0);
        GameUi.drawAnimation(last.getGraphics(), 0, 0, 16, 16, fuse, items, 31, 0, 0);
        assertEquals(rgb(first, 3, 3), rgb(last, 3, 3));
        assertNotEquals(rgb(first, 12, 3), rgb(last, 12, 3));
        // no sprite, nothing drawn; a frame wholly outside the clip, nothing drawn
        Image none = image(16, 16);
        GameUi.drawAnimation(none.getGraphics(), 0, 0, 16, 16, fuse, (short) -1, 0, 0, 0);
        // x = 20 puts the frame wholly past the 16-pixel clip.
        GameUi.drawAnimation(none.getGraphics(), 0, 0, 16, 16, fuse, items, 0, 20, 0);
        assertFalse(lit(none, 0, 16, 0, 16));

        // a mirrored frame cut by the clip's left and top edges shows the part it shows uncut
        Image cut = image(16, 16);
        Image whole = image(16, 16);
        // Frame 37, mirrored on both axes at (-8,-8), is drawn twice: once under a clip starting
        // at the image's corner, once under a clip large enough to hold it whole. The visible
        // quarter must match pixel for pixel, and the lit check keeps this from passing on two
        // black images.
        GameUi.drawFrameClipped(cut.getGraphics(), 0, 0, 16, 16, items, (short) 37, -8, -8,
                true, true);
        GameUi.drawFrameClipped(whole.getGraphics(), -8, -8, 32, 32, items, (short) 37, -8, -8,
                true, true);
        assertTrue(lit(whole, 0, 8, 0, 8));
        assertSameImage(whole, cut);
    }

    @Test
    public void theTextBoxWrapsScrollsAlignsAndPlacesImages() {
        // One pixel of spacing separates lines, so rows sit lineStep apart.
        int lineStep = GameUi.getLineHeight() + 1;
        // The box is exactly as wide as "one two th", so "three" cannot follow "two" and wraps.
        short width = (short) GameUi.textWidth("one two th", -1);
        GameUi.initTextBox((byte) 0, (byte) 0, width, (short) (2 * lineStep), (short) 10);
        GameUi.setAlign((byte) 0x11);
        // a break after the last space that fits, and one at '~': three lines, two shown
        GameUi.setText("one two three~four");
        // The content height counts only the two shown lines, not all three.
        assertEquals(2 * lineStep, GameUi.getContentHeight());
        assertFalse(GameUi.canScrollUp());
        assertTrue(GameUi.canScrollDown());
        GameUi.scrollDown();
        GameUi.scrollDown();
        assertFalse(GameUi.canScrollDown());
        assertTrue(GameUi.canScrollUp());
        Image img = image(width, 3 * lineStep);
        // After scrolling, the box shows "three" and "four", drawn exactly as two drawString calls
        // one lineStep apart.
        GameUi.drawText(img.getGraphics(), (short) 0, (short) 0);
        Image expected = image(width, 3 * lineStep);
        GameUi.drawString(expected.getGraphics(), "three", 0, 0, 0);
        GameUi.drawString(expected.getGraphics(), "four", 0, lineStep, 0);
        assertSameImage(expected, img);
        GameUi.scrollUp();
        GameUi.scrollUp();
        assertFalse(GameUi.canScrollUp());

        // right alignment
        GameUi.setBoxSize((short) 100, (short) 100);
        // 0x14 aligns right, so "AW" fills the last textWidth columns of the first row.
        GameUi.setAlign((byte) 0x14);
        GameUi.setText("AW");
        img = image(100, 100);
        GameUi.drawText(img.getGraphics(), (short) 0, (short) 0);
        assertTrue(lit(img, 100 - GameUi.textWidth("AW", -1), 100, 0, lineStep));
        assertFalse(lit(img, 0, 100 - GameUi.textWidth("AW", -1), 0, 100));

        // an image two and a half lines high takes three rows after the first line, centred
        Image picture = Image.createImage(10, 2 * lineStep + lineStep / 2);
        Graphics g = picture.getGraphics();
        g.setColor(0xFF0000);
        g.fillRect(0, 0, 10, picture.getHeight());
        StringBuffer text = new StringBuffer("A %i W");
        assertTrue(GameUi.insertImageTag(text, picture, lineStep));
        // Each row the image covers gets its own numbered tag, and the '~' breaks keep each tag on
        // a line of its own.
        assertEquals("A ~%i0~%i1~%i2~ W", text.toString());
        GameUi.setAlign((byte) 0x12);
        GameUi.setText(text.toString());
        img = image(100, 100);
        GameUi.drawTextWithImage(img.getGraphics(), (short) 0, (short) 0, picture);
        // Centred in the 100-wide box, the 10-pixel image spans x 45 to 54. It starts one lineStep
        // down, below the "A" line, and ends after its own height.
        assertEquals(0xFF0000, rgb(img, 45, lineStep));
        assertEquals(0xFF0000, rgb(img, 54, lineStep + picture.getHeight() - 1));
        assertEquals(0, rgb(img, 44, lineStep));
        assertEquals(0, rgb(img, 45, lineStep + picture.getHeight()));
        assertTrue(lit(img, 0, 100, 4 * lineStep, 5 * lineStep));
        assertFalse(GameUi.insertImageTag(new StringBuffer("none"), picture, lineStep));

        StringBuffer count = new StringBuffer("Blocks: %0 left");
        assertTrue(GameUi.replacePlaceholder(count, 0, "12"));
        assertEquals("Blocks: 12 left", count.toString());
        // After the first replacement the text holds no %1, so the call returns false and changes
        // nothing.
        assertFalse(GameUi.replacePlaceholder(count, 1, "x"));

        // empty text draws nothing
        GameUi.setText("");
        img = image(100, 100);
        GameUi.drawText(img.getGraphics(), (short) 0, (short) 0);
        assertFalse(lit(img, 0, 100, 0, 100));
    }

    static void assertSameImage(Image expected, Image actual) {
        for (int x = 0; x < expected.getWidth(); x++) {
            for (int y = 0; y < expected.getHeight(); y++) {
                // The message gives the first differing pixel as x,y.
                assertEquals(x + "," + y, rgb(expected, x, y), rgb(actual, x, y));
            }
        }
    }

    static String field() {
        StringBuffer out = new StringBuffer();
        GameUi.appendField(out, 0);
        return out.toString();
    }

    static void keys(String keys) {
        for (int i = 0; i < keys.length(); i++) {
            // Each character is passed as its own key code, so '2' stands for the 2 key.
            GameUi.handleKey(keys.charAt(i));
        }
    }

    @Test
    public void theInputFieldTakesMultiTapKeys() {
        GameUi.initInputField((byte) 0, (byte) 0, (byte) 1, (short) 20, (short) 170);
        GameUi.setCaseMode((byte) 0);
        // repeats cycle a key's letters; another key commits; so does the repeat delay
        keys("223");
        assertEquals("bd", field());
        Image img = image(176, 20);
        // Drawing at time 1201 lets the repeat delay commit the waiting d, so the next 3 starts a
        // new character instead of cycling it.
        GameUi.drawInputField(img.getGraphics(), 1201, 0, 0, 0);
        keys("3");
        assertEquals("bdd", field());
        assertTrue(lit(img, 0, GameUi.textWidth("bd", -1), 0, 20));

        // '*' steps through upper case, one capital, digits and back to lower case
        GameUi.clearField(0);
        // Trace from lower case: * gives upper (G), * gives one capital (G, then j in lower case),
        // three *s reach digits (6), and * returns to lower case (p).
        keys("*4*45***6*7");
        assertEquals("GGj6p", field());

        // delete first commits a waiting character, then takes the one before the cursor; the
        // cursor moves over the text and keys insert at it
        GameUi.handleKey(-22);
        // Three deletes take "GGj6p" to "GGj"; the draw between them lets the repeat delay pass.
        GameUi.drawInputField(img.getGraphics(), 1201, 0, 0, 0);
        GameUi.handleKey(-22);
        GameUi.handleKey(-22);
        assertEquals("GGj", field());
        GameUi.handleKey(2);
        GameUi.handleKey(2);
        keys("#");
        GameUi.handleKey(5);
        keys("0");
        // Trace: two presses of key 2 move the cursor back to just after the first G, # inserts a
        // space there, 5 steps over the second G, and 0 inserts + at the cursor.
        assertEquals("G G+j", field());

        // date mode puts the separators in and steps back over them
        MainMidlet.softKey = -23;
        GameUi.clearField(0);
        GameUi.setCaseMode((byte) 3);
        keys("20261201");
        // Eight digits gain two separators, and two deletes then remove three characters, stepping
        // back over a separator.
        assertEquals("2026/12/01", field());
        GameUi.handleKey(-22);
        GameUi.handleKey(-22);
        assertEquals("2026/12", field());
        // Restored so the other tests do not run in date mode.
        MainMidlet.softKey = 0;
    }

    @Test
    public void httpPostReturnsTheReplyOrTheErrorRecord() throws Exception {
        final String[] request = new String[2];
        // Port 0 takes any free port; the handler records the method and raw query and answers a
        // fixed pipe-separated reply.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                request[0] = exchange.getRequestMethod();
                request[1] = exchange.getRequestURI().getRawQuery();
                byte[] reply = "1|OK|42".getBytes();
                exchange.sendResponseHeaders(200, reply.length);
                OutputStream body = exchange.getResponseBody();
                body.write(reply);
                body.close();
            }
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/score?";
        // The query holds a space, a pipe, a percent sign and angle brackets, all of which must
        // arrive percent-encoded.
        StringBuffer out = new StringBuffer(url + "name=a b|100%<x>");
        try {
            assertEquals("1|OK|42", new String(GameUi.httpPost(out)));
        } finally {
            server.stop(0);
        }
        assertEquals("POST", request[0]);
        assertEquals("name=a%20b%7C100%25%3Cx%3E", request[1]);
        // httpPost rewrites the caller's buffer in place with the encoded URL.
        assertEquals(url + "name=a%20b%7C100%25%3Cx%3E", out.toString());
        assertEquals(100, MainMidlet.loadProgress);

        // With the server stopped, the post fails and returns an error record instead of throwing.
        assertEquals("0|ERROR|-25|Connection Failed",
                new String(GameUi.httpPost(new StringBuffer(url))));
    }

    @Test
    public void fixedPointAndByteHelpers() {
        // 8.8 fixed point, where 256 is 1. fromPercent(0, 25) gives 64 (0.25), and fromPercent(-1,
        // 50) gives -384 (-1.5), so the percentage takes the sign of the whole part.
        assertEquals(64, GameUi.fromPercent(0, 25));
        assertEquals(-384, GameUi.fromPercent(-1, 50));
        // Halves round up: 1.5 gives 2 and -1.5 gives -1, while -1.75 rounds to -2.
        assertEquals(2, GameUi.roundFixed(384));
        assertEquals(-1, GameUi.roundFixed(-384));
        assertEquals(-2, GameUi.roundFixed(-448));
        assertEquals(128, GameUi.fixedDivide(256, 512));
        assertEquals(-384, GameUi.fixedDivide(-768, 512));
        assertEquals(384, GameUi.fixedMultiply(GameUi.toFixed(3), GameUi.halfFixed));
        assertEquals(512, GameUi.fixedSqrt(GameUi.toFixed(4)));
        // The square root of 2 is about 1.414, and 1.414 × 256 truncates to 362.
        assertEquals(362, GameUi.fixedSqrt(GameUi.toFixed(2)));

        byte[] bytes = new byte[6];
        // writeInt reports 4 bytes written. The value -2 is stored as FF FF FF FE at offsets 1 to
        // 4, most significant byte first, as the two readShort results show.
        assertEquals(4, GameUi.writeInt(-2, bytes, 1));
        assertEquals(-2, GameUi.readInt(bytes, 1));
        assertEquals(-1, GameUi.readShort(bytes, 1));
        assertEquals(0xFFFE, GameUi.readShort(bytes, 3) & 0xFFFF);

        short[] shorts = {5, 7};
        // Swapping an index with itself leaves the array unchanged.
        GameUi.swapShorts(shorts, 1, 1);
        GameUi.swapShorts(shorts, 0, 1);
        assertArrayEquals(new short[] {7, 5}, shorts);

        boolean low = false, high = false;
        for (int i = 0; i < 1000; i++) {
            // Both bounds are inclusive, and 1000 draws must hit each of them at least once.
            int r = GameUi.randomInRange(-2, 3);
            assertTrue(-2 <= r && r <= 3);
            low |= -2 == r;
            high |= 3 == r;
        }
        assertTrue(low && high);
    }
}
