package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen game screen: the board with its running effects, a cursor over one tile, a status
 * line and the left soft key's label. A background thread steps the board every 66 ms. Fire
 * pushes what lies under the cursor; once the board has settled with no active item left, it is
 * cleared and fire builds it again.
 */
public final class GameScreen extends Canvas implements Runnable {

    /** Push strength, a percentage of a tile for ConstraintSolver.applyDrag */
    private static final int pushRadius = 50;

    private MainMidlet midlet = null;
    private Thread thread = null;

    //board size in tiles and pixels
    private short columns = GameUi.fromFixed(MainMidlet.boardWidth);
    private short rows = GameUi.fromFixed(MainMidlet.boardHeight);
    private short tileSize = 0;

    //cursor position in tiles
    private byte cursorX = 0;
    private byte cursorY = 0;

    /** Set once the board has settled with no active item left */
    private boolean cleared = false;

    /**
     * Full-screen mode is set before getWidth is read, as it can change the canvas size the tile
     * size is taken from.
     */
    public GameScreen(MainMidlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        // Whole pixels per tile: a 176-pixel-wide canvas over 11 columns gives 16, and any
        // remainder stays unused at the right.
        tileSize = (short) (getWidth() / columns);
        // The cursor starts on the middle column of the top row: 11 / 2 = 5.
        cursorX = (byte) (columns / 2);
    }

    public final void start() {
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Any exception, including an interrupted sleep, ends the loop and with it all stepping;
     * nothing is reported.
     */
    public final void run() {
        try {
            while (true) {
                // This is the same lock as keyPressed, so a step never runs in the middle of a
                // push or a rebuild.
                synchronized (this) {
                    ConstraintSolver.tick();
                    MainMidlet.advanceEffects();
                    // cleared is set only here and reset only by fire, so the status line keeps
                    // its cleared text until then.
                    if (false == ConstraintSolver.hasActiveItem() && ConstraintSolver.isSolved()) {
                        cleared = true;
                    }
                }
                repaint();
                // This gives about 15 steps a second.
                Thread.sleep(66);
            }
        } catch (Exception e) {
        }
    }

    public final void paint(Graphics g) {
        int boardWidth = columns * tileSize;
        int boardHeight = rows * tileSize;

        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0x203040);
        g.fillRect(0, 0, boardWidth, boardHeight);

        // Board positions are 8.8 fixed point scaled to the rectangle: x = 1280 (tile 5) gives
        // 1280 * 176 / 2816 = 80 with 16-pixel tiles.
        ConstraintSolver.drawItems(g, 0, 0, boardWidth, boardHeight, 0, 0);
        MainMidlet.drawEffects(g, 0, 0, boardWidth, boardHeight, 0, 0);

        g.setColor(0xFFFFFF);
        // The size is one less than the tile so the outline stays inside the cursor's tile.
        g.drawRect(cursorX * tileSize, cursorY * tileSize, tileSize - 1, tileSize - 1);

        //status line, then the left soft key's label when there is a menu to open
        GameUi.drawString(g, GameUi.getString((short) (cleared ? 1 : 0)), getWidth() / 2,
                boardHeight + 1, 18);
        if (MoreGamesMenu.instance.hasMoreGames) {
            GameUi.drawString(g, GameUi.getString((short) 2), 2, getHeight(), 65);
        }
    }

    public final void keyPressed(int keyCode) {
        // The left soft key is kept apart from the movement keys: it returns whether or not there
        // is a menu to show.
        if (keyCode == midlet.getSelectKey()) {
            if (MoreGamesMenu.instance.hasMoreGames) {
                MoreGamesMenu.instance.show();
            }
            return;
        }

        int gameAction = 0;
        // getGameAction throws for key codes that are not valid; gameAction then stays 0 and only
        // the number keys can match.
        try {
            gameAction = getGameAction(keyCode);
        } catch (Exception e) {
        }

        synchronized (this) {
            if (gameAction == UP || keyCode == KEY_NUM2) {
                cursorY = (byte) Math.max(cursorY - 1, 0);
            } else if (gameAction == DOWN || keyCode == KEY_NUM8) {
                cursorY = (byte) Math.min(cursorY + 1, rows - 1);
            } else if (gameAction == LEFT || keyCode == KEY_NUM4) {
                cursorX = (byte) Math.max(cursorX - 1, 0);
            } else if (gameAction == RIGHT || keyCode == KEY_NUM6) {
                cursorX = (byte) Math.min(cursorX + 1, columns - 1);
            } else if (gameAction == FIRE || keyCode == KEY_NUM5) {
                // Fire on a cleared board rebuilds the level instead of pushing.
                if (cleared) {
                    cleared = false;
                    MainMidlet.buildBoard();
                } else {
                    // The push covers the cursor's tile: its top-left corner and one tile each
                    // way, in 8.8 fixed point.
                    ConstraintSolver.applyDrag(GameUi.toFixed(cursorX), GameUi.toFixed(cursorY),
                            GameUi.oneFixed, GameUi.oneFixed, pushRadius);
                    ConstraintSolver.reset();
                }
            }
        }
        repaint();
    }
}
