package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen menu with three states: the product carousel (main), a text screen (buy) and a
 * continue/back confirmation. A background thread drives the arrow blink and the periodic repaint.
 * All product data is read from MoreGamesMenu's static arrays.
 */
public final class MoreGamesCanvas extends Canvas implements Runnable {

    //
    //   MEMBER VARIABLE DECLARATIONS
    //

    /////////////////////////////////////   GENERAL   /////////////////////////////////////

    //menu states
    private static final byte STATE_MAIN          = 0;
    private static final byte STATE_BUY           = 1;
    private static final byte STATE_BUY_CONFIRM   = 2;
    /**
     * -1 means start() has not run yet. paint then draws only the header and the footer.
     */
    private byte currState  = -1;

    //coordinates, dimensions, offset and padding
    private int        contentY    = 0;
    /**
     * These defaults are replaced in start(). Because they are static, every canvas shares them.
     */
    private static short screenWidth  = 176;
    private static short screenHeight = 204;
    private static short titleHeight  = 20;
    private static short padding      = 5;
    private static short bodyTop      = 0;

    //font variables
    private Font font = null;

    //misc. variables
    private byte productIndex  = 0;
    /**
     * This is the focus position among the items counted in itemCount during the last paint.
     */
    private byte focusIndex    = 0;
    /**
     * Rebuilt on every main-state paint. Key handling uses the value from the most recent paint.
     */
    private byte itemCount     = 0;

    //buybox variables
    private boolean leftArrowActive  = false;
    private boolean rightArrowActive = false;
    private String  pendingUrl       = null;

    /////////////////////////////////////   BUY MENU   /////////////////////////////////////

    //buy menu variables
    private byte firstItem        = 1;
    /**
     * The first line shown is firstItem, which is 1-based. The count shown comes from setState.
     */
    private byte visibleItemCount = 0;
    private Vector lines          = null;

    //animation variables
    private Thread  thread            = null;
    private int     blinkPhase        = 0;
    private int     pauseCounter      = 0;

    //other draw-time variables
    private int     buttonWidth       = 0;
    private int     buttonX           = 0;

    //control flags
    private boolean stopped = false;

    //graphics of the current paint
    private Graphics g;

    /**
     * Only two anchors are mapped specially. Every other anchor, including the HCENTER|TOP used
     * throughout, is passed as 18.
     */
    private void drawText(String s, int x, int y, int anchor) {
        //translate the anchor for GameUi.drawString
        int alignment;
        if (anchor == (Graphics.BOTTOM | Graphics.LEFT))
            alignment = 65;
        else if (anchor == (Graphics.BOTTOM | Graphics.RIGHT))
            alignment = 68;
        else
            alignment = 18;

        GameUi.drawString(g, s, x, y, alignment);
    }

    public final void start() {
        //start the thread
        try {
            // closing the menu stopped the last thread; this one runs until it closes again
            stopped = false;
            thread = new Thread(this);
            // The thread starts before the fields below are set. Its loop only sets flags and
            // calls repaint, and paint catches any exception from a half-set frame.
            thread.start();
        }
        catch (Exception e) {
        }

        //set fullscreen
        setFullScreenMode(true);

        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

        //set the global UI dimension vars
        titleHeight = (short)(titleHeight < GameUi.measureCharHeight() ? GameUi.measureCharHeight() : titleHeight);

        screenWidth  = (short)MoreGamesMenu.instance.midlet.getScreenWidth();
        // The footer text is anchored to the canvas's height, which start() set to full screen.
        screenHeight = (short)getHeight();

        // For a width of 176, buttonWidth is 176 - 17 = 159. buttonX is (176 - 159) >> 1 = 8,
        // because the subtraction binds before the shift.
        buttonWidth  = screenWidth - screenWidth/10;
        buttonX      = screenWidth - buttonWidth >> 1;
        bodyTop      = (short)(titleHeight + padding);

        currState    = STATE_MAIN;
    }

    /**
     * Runs until stopped is set or an exception (such as an interrupt during sleep) ends it.
     */
    public final void run() {

        try {

            while (!stopped) {

                //the arrow blink is made up of two states:  regular, and inverted.
                //the first is regular, and stays for 400ms.
                if (currState == STATE_MAIN) {
                    // While pauseCounter is 0 this branch runs on every pass. The arrow flags flip
                    // between on and off, with a 400 ms sleep plus the 150 ms sleep below, so
                    // about 550 ms per phase.
                    if (pauseCounter/2 == 0) {
                        if (blinkPhase == 1) {
                            //second pause has finished.  reset the blink phase and pause.
                            rightArrowActive = true;
                            leftArrowActive = true;
                            // Resetting to 0 makes the next pass take the else branch and clear
                            // the flags again.
                            blinkPhase = 0;
                        }
                        else {
                            //first pause finished.  set pause counter to blink phase 1
                            blinkPhase ++;
                            rightArrowActive = false;
                            leftArrowActive = false;
                        }
                        //reset the timer
                        Thread.sleep(400);
                    }
                    else {
                        pauseCounter++;
                    }
                }

                //always repaint
                repaint();

                //pause for input
                Thread.sleep(150);
            }
        }
        catch (Exception e) {
        }
    }

    //
    //   SCREEN DRAWING METHODS
    //

    public final void paint(Graphics g) {

        //buffer g
        this.g = g;

        //reset per-paint variables
        contentY        = 0;
        itemCount       = 0;

        try {
            //used for header text
            int centerY = (titleHeight - GameUi.measureCharHeight())/2;
            // For a title height of 20 and a character height of 14, centerY is 3. A title no
            // taller than the text falls back to 2.
            centerY = centerY <= 0 ? 2 : centerY;

            //paint the background
            g.setColor(8224125);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setFont(font);

            ////////////////////////////////////////////////
            //    DRAW THE HEADER                      //
            ////////////////////////////////////////////////

            //paint the top banners
            g.setColor(19855);
            g.fillRect(0, 0, screenWidth, titleHeight);
            g.setColor(8224125);
            drawText(GameUi.getString((short) 290),
                     screenWidth/2, centerY, Graphics.HCENTER | Graphics.TOP);

            ////////////////////////////////////////////////
            //    MENU STATE DISPATCH TABLE              //
            ////////////////////////////////////////////////

            //-----------------------------------
            //MAIN STATE 0
            //-----------------------------------

            switch (currState) {
            // moreGameImages[productIndex] may be null if its load failed. Drawing it then throws,
            // the catch below ends the frame, and the footer is not drawn.
            case STATE_MAIN: {
                    //draw the image
                    g.drawImage(MoreGamesMenu.instance.moreGameImages[productIndex],
                                screenWidth/2, bodyTop,
                                Graphics.HCENTER | Graphics.TOP);

                    //check for left and right arrow press
                    if (leftArrowActive && MoreGamesMenu.productCount > 1) {    //left pressed
                        // Arrows appear only when there is more than one product. The flags shift
                        // a lit arrow 5 px outward.
                        drawLeftArrow(g, leftArrowActive, 5);
                    }
                    else if (MoreGamesMenu.productCount > 1) {
                        drawLeftArrow(g, leftArrowActive, 0);
                    }

                    if (rightArrowActive && MoreGamesMenu.productCount > 1) { //right pressed
                        drawRightArrow(g, rightArrowActive, 5);
                    }
                    else if (MoreGamesMenu.productCount > 1) {
                        drawRightArrow(g, rightArrowActive, 0);
                    }

                    //cache Y
                    contentY = bodyTop
                               + MoreGamesMenu.instance.moreGameImages[0].getHeight() + padding;

                    g.setColor(19855);
                    //custom LOG text
                    if (MoreGamesMenu.products[productIndex].equals("LOG")) {
                        //Wrap the text to multiple lines and print it out also
                        lines = wrapText(getLabel((byte) 0), screenWidth);
                        if (lines != null) {

                            for (int i = 0; i < lines.size(); i++) {

                                //draw the line
                                drawText((String)lines.elementAt(i),
                                         screenWidth/2, contentY, Graphics.HCENTER | Graphics.TOP);

                                //increment the height
                                if (i != lines.size()-1) {
                                    contentY += GameUi.measureCharHeight();
                                }
                            }
                        }
                    }

                    //increment the content Y
                    contentY += GameUi.measureCharHeight() + padding;

                    //the "buy" item.  draw if and only if static mode is off and a valid buyUri exists
                    if (MoreGamesMenu.moreGamesMode != 1 &&
                        MoreGamesMenu.buyUris[productIndex] != null &&
                        !MoreGamesMenu.buyUris[productIndex].equals("")) {

                        itemCount++;

                        g.setColor(19855);

                        //draw the highlighted box and arrow
                        if (focusIndex == 0) {
                            //draw the highlight
                            drawButton(g, contentY);
                            //if the item is active, draw the arrow
                            drawArrow(g, screenWidth/2 - GameUi.textWidthOf(GameUi.getString((short) 293))/2 - padding, contentY + titleHeight/2, 5);

                            //flip the colors for the text-based items
                            g.setColor(16773381);
                        }
                        else {
                            g.drawRect(buttonX, contentY, buttonWidth - 1, titleHeight);

                            //revert the box to the standard list colors
                            g.setColor(19855);
                        }

                        //draw the text
                        drawText(GameUi.getString((short) 293),
                                 screenWidth/2, contentY + centerY,
                                 Graphics.HCENTER | Graphics.TOP);
                        // Each drawn button advances by its height plus a 6 px gap.
                        contentY += titleHeight + 3 + 3;
                    }
                    //the second item.  skipped only in wap mode without a cat uri
                    if ((MoreGamesMenu.moreGamesMode != 2) ||
                        (MoreGamesMenu.catUris[productIndex] != null &&
                         !MoreGamesMenu.catUris[productIndex].equals(""))) {

                        g.setColor(19855);

                        //draw the highlighted box and arrow
                        if (focusIndex == itemCount++) {
                            //draw the highlight
                            drawButton(g, contentY);
                            //if the item is active, draw the arrow
                            drawArrow(g, screenWidth/2 - GameUi.textWidthOf(getLabel((byte) 1))/2 - padding, contentY + titleHeight/2, 5);

                            //flip the colors for the text-based items
                            g.setColor(16773381);
                        }
                        else {
                            g.drawRect(buttonX, contentY, buttonWidth - 1, titleHeight);

                            //revert the box to the standard list colors
                            g.setColor(19855);
                        }

                        //draw the text
                        drawText(getLabel((byte) 1),
                                 screenWidth/2, contentY + centerY,
                                 Graphics.HCENTER | Graphics.TOP);
                    }
                    break;
                }

            // This shows the lines prepared by setState, with no focusable items.
            case STATE_BUY: {
                    g.setColor(19855);
                    //paint the items
                    drawItemsFrom(bodyTop);
                    break;
                }

            case STATE_BUY_CONFIRM: {
                    g.setColor(19855);
                    //paint the items
                    contentY = drawItemsFrom(bodyTop);

                    //-----------------------------------
                    //OTHER CONTROLS
                    //-----------------------------------
                    //the "continue" button
                    contentY += padding;

                    //draw the highlighted box and arrow
                    if (focusIndex == 0) {
                        //draw the highlight
                        drawButton(g, contentY);
                        //if the item is active, draw the arrow
                        drawArrow(g, screenWidth/2 - GameUi.textWidthOf(GameUi.getString((short) 297))/2 - padding, contentY + titleHeight/2, 5);

                        //flip the colors for the text-based items
                        g.setColor(16773381);
                    }
                    else {
                        g.drawRect(buttonX, contentY, buttonWidth - 1, titleHeight);

                        //revert the box to the standard list colors
                        g.setColor(19855);
                    }

                    //draw the text
                    drawText(GameUi.getString((short) 297),
                             screenWidth/2, contentY + centerY,
                             Graphics.HCENTER | Graphics.TOP);
                    // Continue has index 0 and back has index 1. handleAction relies on this
                    // order.
                    contentY += titleHeight + 3 + 3;

                    //-----------------------------------
                    //back button
                    //-----------------------------------
                    g.setColor(19855);

                    //draw the highlighted box and arrow
                    if (focusIndex == 1) {
                        //draw the highlight
                        drawButton(g, contentY);
                        //if the item is active, draw the arrow
                        drawArrow(g, screenWidth/2 - GameUi.textWidthOf(GameUi.getString((short) 298))/2 - padding, contentY + titleHeight/2, 5);

                        //flip the colors for the text-based items
                        g.setColor(16773381);
                    }
                    else {
                        g.drawRect(buttonX, contentY, buttonWidth - 1, titleHeight);

                        //revert the box to the standard list colors
                        g.setColor(19855);
                    }

                    //draw the text
                    drawText(GameUi.getString((short) 298),
                             screenWidth/2, contentY + centerY,
                             Graphics.HCENTER | Graphics.TOP);
                    break;
                }

            } //end state dispatch table

            ////////////////////////////////////////////////
            //    DRAW THE FOOTER                      //
            ////////////////////////////////////////////////

            //draw command text.
            g.setColor(0);

            // The right label is always drawn. The left label is hidden in the buy state and for
            // disabled products.
            drawText(GameUi.getString((short) 294), screenWidth - 2,
                     screenHeight, Graphics.BOTTOM | Graphics.RIGHT);

            if (currState != STATE_BUY && MoreGamesMenu.productEnabled[productIndex]) {
                drawText(GameUi.getString((short) 295), 2,
                         screenHeight, Graphics.BOTTOM | Graphics.LEFT);
            }

        }
        catch (Exception e) {}
    }

    /**
     * Fills a black rectangle, then the body 1 px smaller, which leaves a 1 px shadow on the right
     * and bottom. Then it draws a light line along the top and left edges, inset by 1 px.
     */
    private void drawButton(Graphics g, int y) {
        g.setColor(0);
        g.fillRect(buttonX, y, buttonWidth, titleHeight);
        g.setColor(19855);
        g.fillRect(buttonX, y, buttonWidth - 1, titleHeight - 1);
        g.setColor(7314887);
        g.drawLine(buttonX + 1, y + 1, buttonWidth + buttonX - 2, y + 1);
        g.drawLine(buttonX + 1, y + 1, buttonX + 1, y + titleHeight - 3);
    }

    /**
     * Draws mag vertical lines stepping left from x, each 2i+1 px tall. This gives a
     * right-pointing triangle mag px wide with its tip at (x, y). With mag 5 it is 5 px wide and 9
     * px tall.
     */
    private static void drawArrow(Graphics g, int x, int y, int mag) {
        for (int i = 0; i < mag; i++) {
            g.setColor(8224125);
            g.drawLine(x - i, y - i, x - i, y + i);
        }
    }

    private void drawLeftArrow(Graphics g, boolean pressed, int startX) {

        // The arrow sits at a quarter of the side margin. For a width of 176 and an image 96 wide,
        // arrowX is (176 - 96) / 4 = 20.
        int arrowX = (screenWidth - MoreGamesMenu.instance.moreGameImages[productIndex].getWidth())/4;
        int arrowY = bodyTop + (MoreGamesMenu.instance.moreGameImages[0].getHeight()/2);

        //draw left arrow background
        for (int i = 0; i <= 10; i++) {
            g.setColor(19855);
            if (pressed) {
                // When pressed, the shape moves startX px to the left, away from the image.
                g.drawLine(arrowX + i - startX, arrowY - i,
                           arrowX + i - startX, arrowY + i);
            }
            else {
                g.drawLine(arrowX + i, arrowY - i, arrowX + i, arrowY + i);
            }
        }

        //draw left arrow
        for (int j = 0; j <= 8; j++) {
            // The inner triangle is drawn 1 px inside an 11-line background triangle, so a 2 px
            // border remains around it.
            g.setColor(8224125);
            if (pressed) {
                g.drawLine(arrowX + j - startX + 1, arrowY - j,
                           arrowX + j - startX + 1, arrowY + j);
            }
            else {
                g.drawLine(arrowX + j + 1, arrowY - j, arrowX + j + 1, arrowY + j);
            }
        }
    }

    private void drawRightArrow(Graphics g, boolean pressed, int startX) {

        // This mirrors the left arrow. For the same sizes, arrowX is 176 - 20 = 156.
        int arrowX = screenWidth - ((screenWidth - MoreGamesMenu.instance.moreGameImages[productIndex].getWidth())/4);
        int arrowY = bodyTop + (MoreGamesMenu.instance.moreGameImages[0].getHeight()/2);

        //draw right arrow background
        for (int i = 0; i <= 10; i++) {
            g.setColor(19855);
            if (pressed) {
                g.drawLine(arrowX - i + startX, arrowY - i,
                           arrowX - i + startX, arrowY + i);
            }
            else {
                g.drawLine(arrowX - i, arrowY - i, arrowX - i, arrowY + i);
            }
        }

        //draw right arrow
        for (int j = 0; j <= 8; j++) {
            g.setColor(8224125);
            if (pressed) {
                g.drawLine(arrowX - j + startX - 1, arrowY - j,
                           arrowX - j + startX - 1, arrowY + j);
            }
            else {
                g.drawLine(arrowX - j - 1, arrowY - j, arrowX - j - 1, arrowY + j);
            }
        }
    }

    /**
     * Draws at most visibleItemCount lines, starting at the 1-based firstItem. It stops adding
     * lines past the end of lines and returns the y below the last line drawn. Exceptions are
     * swallowed, so the y reached so far is returned.
     */
    private short drawItemsFrom(short oldY) {

        short newY = oldY;

        try {
            for (int i = firstItem; i < firstItem + visibleItemCount; i++) {

                //draw the line
                if (lines != null && i <= lines.size()) {
                    drawText((String)lines.elementAt(i - 1),
                             screenWidth/2, newY, Graphics.HCENTER | Graphics.TOP);
                    newY += GameUi.measureCharHeight();
                }
            }
        }
        catch (Exception e) {
        }

        return newY;
    }

    /**
     * Breaks text into lines no wider than maxWidth. "~!" forces a break, and one is appended so
     * the loop always reaches an end marker. Each width count starts at 10 as a margin. Words keep
     * their trailing space. A word too wide for an empty line is still placed alone, so lines may
     * overflow. textVal must be non-null, because endsWith is called before the null check.
     */
    private static Vector wrapText(String textVal, int maxWidth) {

        //the new string makes it easy for us to wrap
        String newStr    = null;
        String tempStr   = "";
        // The margin makes a line wrap when its text reaches maxWidth - 10.
        int    tempLen   = 10; //some padding

        //safety catch.
        if (!textVal.endsWith("~!")) {
            textVal += "~!";
        }

        Vector lines   = new Vector();

        if (textVal != null) {
            if (!textVal.equals("")) {
                //there is a valid string.  wrap it.
                while (textVal != null) {
                    //simple assumption:   everything is a word.

                    //flag for the wrapping sequence
                    boolean canWrap = false;

                    //two cases for the end of the string:
                    if (textVal.indexOf(' ') == -1 &&
                        textVal.indexOf("~!") == -1) {
                        //1.  there's no space, so it's the last word.
                        //    we know it fits, so the object will die.
                        canWrap = true;
                        if (textVal.trim().equals("")) {
                            textVal = null;
                        }
                        else if (tempStr.equals("")) {
                            // A final word joins the current line only when that line is empty.
                            // Otherwise the next pass handles the word after the pending line is
                            // emitted.
                            tempStr = textVal;
                            textVal = null;
                        }
                    }
                    else {
                        //2.  there are spaces,
                        //    so there are other words to print.
                        //    check for enter symbol and validity of the word.

                        if (textVal.indexOf(' ') != -1) {
                            //2.a   there's a space left in the string.
                            //      check if the space is before the enter char.
                            //      the check defaults to 2.b. if only
                            //      spaces exist.
                            newStr = textVal.substring(0, textVal.indexOf(' ') + 1);
                        }
                        else {
                            //2.b   there are no spaces, but there could be
                            //      an enter symbol at the end of the string.
                            newStr = textVal;
                        }

                        //check for forced wrap:
                        if (newStr.indexOf("~!") != -1) {
                            //there's a forced wrap mark in the str:
                            newStr   = textVal.substring(0, textVal.indexOf("~!"));
                            tempLen +=	GameUi.textWidthOf(newStr);

                            //the first word can't be a wrap one.
                            if (tempLen < maxWidth || tempStr.equals("")) {
                                tempStr += newStr;
                                textVal = textVal.substring(textVal.indexOf("~!") + 2);
                            }
                            //regardless, we wrap in here.
                            canWrap = true;
                        }
                        else {
                            //there's no forced wrap mark:
                            //   determine the validity of the item
                            tempLen += GameUi.textWidthOf(newStr);

                            // On this branch textVal is not consumed. The same word is tried again
                            // on the fresh line after the wrap below.
                            if (tempLen >= maxWidth && !tempStr.equals("")) {
                                //we can't add to the current line,
                                //and it isn't the first line.
                                if (textVal.trim().equals("")) {
                                    //only blanks are left, so end the loop.
                                    canWrap = true;
                                    textVal = null;
                                }
                                else {
                                    //other words are left,
                                    //so wrap before this one.
                                    canWrap = true;
                                }
                            }
                            else {
                                //we can add to the current line.
                                tempStr = tempStr + newStr;

                                //adjust the string
                                textVal = textVal.substring(textVal.indexOf(' ') + 1);
                            }
                        }
                    }

                    //auto-/forced-wrapping.
                    if (canWrap) {
                        //if one or more lines exist, add the line and start a new one
                        if (!tempStr.equals("") || textVal != null) {
                            // A line is added when it has text or more input remains. A forced
                            // break on an empty line therefore yields an empty line.
                            lines.addElement(tempStr);
                            tempStr = "";
                            tempLen = 10;
                        }
                    }
                }
            }
        }

        return lines;
    }

    /**
     * Returns the per-product text: num 0 is the description and num 1 is the second button's
     * label. Unknown products or numbers fall through to "More".
     */
    private String getLabel(byte num) {
        //this is a difficult choice,
        //so there's a lot of brute-forcing going on here...

        if (MoreGamesMenu.products[productIndex].equals("BLOCKD")) {
            if (num == 0) {
                return GameUi.getString((short) 288);
            }
            if (num == 1) {
                return GameUi.getString((short) 291);
            }
            if (num == 2) {
                return GameUi.getString((short) 285);
            }
        }

        if (MoreGamesMenu.products[productIndex].equals("SIMSOC")) {
            if (num == 0) {
                return GameUi.getString((short) 286);
            }
            if (num == 1) {
                return GameUi.getString((short) 292);
            }
            if (num == 2) {
                return GameUi.getString((short) 283);
            }
        }

        if (MoreGamesMenu.products[productIndex].equals("TETRIS")) {
            if (num == 0) {
                return GameUi.getString((short) 287);
            }
            if (num == 1) {
                return GameUi.getString((short) 291);
            }
            if (num == 2) {
                return GameUi.getString((short) 284);
            }
        }

        if (MoreGamesMenu.products[productIndex].equals("LOG")) {
            // For LOG the description exists only in wap modes (2 and 3). It depends on whether a
            // catalog URI is set, and is "" otherwise.
            if (num == 0) {
                //continue to... whichever is possible
                boolean catOK = true;

                //no catalog uri for this product
                if (MoreGamesMenu.catUris[productIndex] == null ||
                    MoreGamesMenu.catUris[productIndex].equals("")) {
                    catOK = false;
                }

                //only the wap modes get a text here
                if (MoreGamesMenu.moreGamesMode != 2 &&
                    MoreGamesMenu.moreGamesMode != 3) {
                    return "";
                }
                if (catOK) {
                    return GameUi.getString((short) 289);
                }
                else {
                    return GameUi.getString((short) 299);
                }
            }

            if (num == 1) {
                return GameUi.getString((short) 301);
            }
            if (num == 2) {
                return GameUi.getString((short) 300);
            }
        }
        return "More";
    }

    //
    //   HELPER METHODS
    //

    private void setState(byte state) {

        // Every state change resets the scroll to line 1 and the focus to the first item. The old
        // lines are cleared before new ones may replace them.
        currState = state;
        firstItem = 1;// reset each state

        //reset the focus and the old lines
        focusIndex = 0;
        if (lines != null) {
            lines.removeAllElements();
        }

        //do any custom one-time setup for specialized nodes
        switch (currState) {
        case STATE_BUY:
            visibleItemCount = 5;
            String uriMsg = GameUi.getString((short) 299);
            lines = wrapText(uriMsg, screenWidth);
            break;

        case STATE_BUY_CONFIRM:
            visibleItemCount = 5;
            lines = wrapText(GameUi.getString((short) 296), screenWidth);
            break;

        default:
            //do nothing
        }

        // The repaint recalculates itemCount for the new state.
        repaint();
    }

    //
    //   KEY PROCESSEING METHODS
    //

    public final void keyPressed(int keyCode) {
        // KEY_NUM0 is ignored entirely.
        switch (keyCode) {
        case Canvas.KEY_NUM0:
            return;

        default:
        }

        int action = 0;
        int gameAction;

        try {
            // getGameAction throws IllegalArgumentException for invalid key codes. Such keys are
            // dropped.
            gameAction = Math.abs(getGameAction(keyCode));
        }
        catch (Exception e) {
            return;
        }

        // Soft keys are checked before the directions, so a device whose soft key shares a code
        // with a game action gets the soft-key meaning. Absolute values are compared because some
        // devices report soft keys as negative codes.
        if (Math.abs(keyCode) == Math.abs(MoreGamesMenu.instance.midlet.getSelectKey())) {
            action = 102;
        }
        else if (Math.abs(keyCode) == Math.abs(MoreGamesMenu.instance.midlet.getBackKey())) {
            action = 103;
        }
        else if (Math.abs(keyCode) == Math.abs(MoreGamesMenu.instance.midlet.getCancelKey())) {
            action = 101;
        }
        else if (gameAction == Math.abs(Canvas.UP) || keyCode == Canvas.KEY_NUM2) {
            action = 1;
        }
        else if (gameAction == Math.abs(Canvas.DOWN) || keyCode == Canvas.KEY_NUM8) {
            action = 2;
        }
        else if (gameAction == Math.abs(Canvas.LEFT) || keyCode == Canvas.KEY_NUM4) {
            action = 3;
        }
        else if (gameAction == Math.abs(Canvas.RIGHT) || keyCode == Canvas.KEY_NUM6) {
            action = 4;
        }
        else if (gameAction == Math.abs(Canvas.FIRE) || keyCode == Canvas.KEY_NUM5) {
            action = 5;
        }
        // Unmatched keys produce action 0, which only repaints.
        handleAction((short)action);
    }


    /**
     * Any key release clears both arrow highlights until the blink sets them again.
     */
    public final void keyReleased(int keyCode) {

        leftArrowActive  = false;
        rightArrowActive = false;

        repaint();
    }

    //process the key action
    private void handleAction(short action) {
        switch (action) {
        // up
        case 1:  // up
            if (currState == STATE_MAIN) {
                // The focus wraps around. With itemCount 2, up from 0 goes to 1.
                focusIndex = (byte)(focusIndex > 0 ? focusIndex - 1 : itemCount - 1);
            }
            else if (currState == STATE_BUY_CONFIRM) {
                if (focusIndex == 0) {
                    focusIndex = 1;
                }
                else {
                    focusIndex = 0;
                }
            }
            break;

        // down
        case 2:  //down
            if (currState == STATE_MAIN) {
                // With itemCount 2, down from 1 goes to 0. With itemCount 1, the focus stays at 0.
                focusIndex = (byte)(focusIndex > itemCount - 2 ? 0 : focusIndex + 1);
            }
            else if (currState == STATE_BUY_CONFIRM) {
                if (focusIndex == 0) {
                    focusIndex = 1;
                }
                else {
                    focusIndex = 0;
                }
            }
            break;

        // left
        case 3:
        {
            leftArrowActive = true;

            if (currState == STATE_MAIN) {
                // The product index wraps around. The byte cast limits it to 127 products. The
                // focus goes to the new product's first item.
                productIndex = (byte)(productIndex > 0 ? productIndex - 1 : MoreGamesMenu.products.length - 1);
                focusIndex = 0;
            }
            break;
        }

        // right
        case 4:
        {
            rightArrowActive = true;

            if (currState == STATE_MAIN) {
                productIndex = (byte)(productIndex > MoreGamesMenu.products.length - 2 ? 0 : productIndex + 1);
                focusIndex = 0;
            }
            break;
        }

        // fire
        case 5:
        case 102:
            if (currState == STATE_MAIN) {

                if (MoreGamesMenu.moreGamesMode == 2 ||
                    MoreGamesMenu.moreGamesMode == 3) {
                    // The catalog check comes first, so when only one item is shown (index 0 is
                    // both first and last), a catalog URI wins over the buy URI.
                    if (focusIndex == itemCount - 1 &&
                        MoreGamesMenu.catUris[productIndex] != null &&
                        !MoreGamesMenu.catUris[productIndex].equals("")) {
                        pendingUrl = MoreGamesMenu.catUris[productIndex];
                        setState(STATE_BUY_CONFIRM);
                    }

                    else if (focusIndex == 0 &&
                             MoreGamesMenu.buyUris[productIndex] != null &&
                             !MoreGamesMenu.buyUris[productIndex].equals("")) {

                        pendingUrl = MoreGamesMenu.buyUris[productIndex];
                        setState(STATE_BUY_CONFIRM);
                    }
                    else if (MoreGamesMenu.moreGamesMode == 3) {
                        setState(STATE_BUY);
                    }
                }
                else {
                    // Static mode always shows the buy text screen.
                    setState(STATE_BUY);
                }
            }
            else if (currState == STATE_BUY_CONFIRM) {
                // Index 0 is continue and index 1 is back, matching the paint order.
                if (focusIndex == 0) {
                    //open the uri
                    MoreGamesMenu.instance.midlet.openUrl(pendingUrl);
                }
                else {
                    //return to main moregames menu
                    setState(STATE_MAIN);
                }
            }
            break;

        // soft keys
        case 101:
        case 103:
            if (currState == STATE_MAIN) {
                // In the main state, back or cancel leaves the menu and ends its thread. In the
                // other states it returns to the main state.
                stopped = true;
                thread.interrupt();
                MoreGamesMenu.instance.midlet.closeMoreGames();
            }
            else if (currState == STATE_BUY_CONFIRM || currState == STATE_BUY) {
                setState(STATE_MAIN);
            }
            break;

        default:
            break;
        }

        repaint();
    }

}
