package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ImageDraw {

    /**
     * Draws the region (srcX, srcY, width, height) of img with its top-left corner at (x, y),
     * mirrored left-right and/or upside down. A region with no width or height draws nothing.
     */
    public static void drawImage(Graphics g, Image img, int x, int y, int srcX, int srcY,
            int width, int height, boolean mirrorX, boolean mirrorY) {
        // drawRegion throws IllegalArgumentException for a zero or negative width or height.
        if (0 >= width || 0 >= height) {
            return;
        }
        int transform = Sprite.TRANS_NONE;
        if (mirrorX && mirrorY) {
            // Flipping both ways is the same as a half turn.
            transform = Sprite.TRANS_ROT180;
        } else if (mirrorX) {
            transform = Sprite.TRANS_MIRROR;
        } else if (mirrorY) {
            // Mirroring and then turning half a turn flips top to bottom only.
            transform = Sprite.TRANS_MIRROR_ROT180;
        }
        // With this anchor, (x, y) is the top-left of the region after the transform.
        g.drawRegion(img, srcX, srcY, width, height, transform, x, y,
                Graphics.TOP | Graphics.LEFT);
    }
}
