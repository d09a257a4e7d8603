package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Owns the more-games setup read from application properties. products, buyUris, catUris,
 * productEnabled and moreGameImages are parallel arrays, so index i always refers to the same
 * product in each. They are static, or reached through instance, so the canvas reads them without
 * holding a reference.
 */
public final class MoreGamesMenu {

    //
    //   MEMBER VARIABLE DECLARATIONS
    //

    /////////////////////////////////////   GENERAL   /////////////////////////////////////

    //url/filename state variables
    private MoreGamesCanvas canvas           = null;
    public  MainMidlet      midlet           = null;
    public  Image[]         moreGameImages   = null;
    public  static String[] products         = null;
    public  static String[] buyUris          = null;
    public  static String[] catUris          = null;
    public  static boolean[] productEnabled  = null;

    public boolean          hasMoreGames     = false;
    public static byte      moreGamesMode    = 0;

    public  static MoreGamesMenu instance    = null;
    public  static int            productCount     = 0;

    //profile levels
    private static final byte MIDP_10 = 0;
    private static final byte MIDP_20 = 1;
    private static final byte MIDP_PLUS = 2;
    private static byte profileLevel  = MIDP_20;

    /////////////////////////////////////   FIRST LAUNCH   /////////////////////////////////////

    //the products this build knows about
    private static final String VALID_PRODUCTS = "BLOCKD,SIMSOC,TETRIS,LOG";

    public MoreGamesMenu(MainMidlet midlet) {

        // The canvas reaches this object only through MoreGamesMenu.instance, so this must be set
        // before any canvas method runs. A second construction replaces it.
        instance = this;

        this.midlet = midlet;
        this.midlet.getDisplay();
        canvas = new MoreGamesCanvas();

        //cache the profile level
        String profile;
        // Only the exact value "MIDP-1.0" lowers the level. A missing or different profile keeps
        // MIDP_20. profileLevel is static, so the result carries over to later instances.
        if ((profile = this.midlet.readAppProperty("MicroEdition-Profile")) != null) {
            if (profile.equals("MIDP-1.0")) {
                profileLevel = MIDP_10;
            }
        }
        //check for SPRINT's classes
        if (profileLevel == MIDP_10) {
            try {
                // The class is only probed, never used. If it loads, the level is raised to
                // MIDP_PLUS. Any exception leaves it at MIDP_10.
                Class.forName("com.sprintpcs.util.System");
                //the class is there
                profileLevel = MIDP_PLUS;
            }
            catch (Exception e) {
            }
        }

        //initialize
        initMoreGames();
    }

    /**
     * Picks moreGamesMode from MG_Impl, case-insensitive: 1 for "static", and for "wapstatic" on
     * MIDP 1.0; 2 for "wap" on anything but MIDP 1.0; 3 for "wapstatic" elsewhere. A missing
     * property, "off", an unknown value or "wap" on MIDP 1.0 returns early. In that case
     * hasMoreGames stays false and every array stays null.
     */
    private void initMoreGames() {
        String impl = null;

        if ((impl = midlet.readAppProperty("MG_Impl")) != null) {
            if (!impl.equals("off")) {
                //confirm that the implementation mode exists,
                //and that we can actually use it on this platform
                if (impl.toLowerCase().equals("static") ||
                    (impl.toLowerCase().equals("wapstatic") && profileLevel == MIDP_10)) {
                    //static mode.  no check required.
                    moreGamesMode = 1;
                }
                else if (impl.toLowerCase().equals("wap") &&
                         profileLevel != MIDP_10) {
                    //wap mode.
                    moreGamesMode = 2;

                }
                else if (impl.toLowerCase().equals("wapstatic")) {
                    //wap static mode.  no check required.
                    moreGamesMode = 3;
                }
                else {
                    //invalid implementation mode requested
                    return;
                }

                //grab the products string and set up the arrays
                products = parseProductList(midlet.readAppProperty("MG_PRODUCTS"));

                // A null result (missing or empty MG_PRODUCTS) and an empty array (no known names)
                // both end with hasMoreGames false and no arrays built.
                if (products != null && products.length > 0) {
                    productCount = products.length;
                    hasMoreGames = true;
                    moreGameImages = new Image[products.length];
                    buyUris   = new String[products.length];
                    catUris   = new String[products.length];
                    productEnabled = new boolean[products.length];
                    for (int i = 0; i < products.length; i++) {
                        //grab the URLs
                        buyUris[i] = midlet.readAppProperty("MG_BUYURI_" + products[i]);
                        catUris[i] = midlet.readAppProperty("MG_CATURI_" + products[i]);

                        //if both URLs are null for this particular product
                        //and WAP moregames is selected,
                        //then we disable the product.
                        //all other MG modes don't need this.
                        if (buyUris[i] == null &&
                            catUris[i] == null &&
                            impl.equals("wap")) {
                            // This comparison is case-sensitive, unlike the mode selection above.
                            // A product is disabled only when MG_Impl is exactly "wap" and both
                            // URLs are missing.
                            productEnabled[i] = false;
                        }
                        else {
                            productEnabled[i] = true;
                        }

                        //load the image into the array
                        try {
                            // The resource name is the product in lower case. For example,
                            // "TETRIS" loads "/moregames/tetris.png". A failed load leaves the
                            // slot null.
                            moreGameImages[i] = Image.createImage("/moregames/" + products[i].toLowerCase() + ".png");
                        }
                        catch (Exception e) {
                            //we'll let the UI deal with null images.
                        }
                    }
                }
                else {
                    hasMoreGames = false;
                }
            }
        }
    }

    //parses the comma-separated product list, keeping only the known products.
    private static String[] parseProductList(String productStr) {

        // Splits on commas and keeps names that pass both checks, in their listed order.
        // Duplicates are kept. Names are not trimmed, so " LOG" or an empty segment is dropped.
        // For example, "TETRIS,FOO,LOG" gives {"TETRIS","LOG"}. A null or "" input returns null.
        // Otherwise the result is an array, possibly of length 0.
        String[] prodArr = null;
        Vector prodVec = new Vector();

        if (productStr != null && !productStr.equals("")) {

            //look for a comma.  if there's none, then just check the whole value
            String parsedProduct;
            do {
                if (productStr.indexOf(',') != -1) {
                    //there's a comma.  parse up to it.
                    parsedProduct = productStr.substring(0, productStr.indexOf(','));

                    //check for validity
                    if (isKnownGame(parsedProduct) &&
                        VALID_PRODUCTS.indexOf(parsedProduct) != -1) {
                        // A name must pass both the exact-match test and the VALID_PRODUCTS
                        // substring test. With the current lists, the exact test alone decides.
                        prodVec.addElement(parsedProduct);
                    }

                    //cut the parsed product off
                    productStr = productStr.substring(productStr.indexOf(',') + 1);
                }
                else {
                    //there's no comma.  parse the whole string.
                    parsedProduct = productStr;

                    //check for validity
                    if (isKnownGame(parsedProduct) &&
                        VALID_PRODUCTS.indexOf(parsedProduct) != -1) {
                        prodVec.addElement(parsedProduct);
                    }

                    //end the loop
                    productStr = null;
                }
            } while (productStr != null);

            //copy the vector to the array to save space
            prodArr = new String[prodVec.size()];
            for (int i = 0; i < prodArr.length; i++) {
                prodArr[i] = (String)prodVec.elementAt(i);
            }
        }

        // This is null only when the input was null or "".
        return prodArr;
    }

    /**
     * This is an exact, case-sensitive match. "tetris" is rejected.
     */
    private static boolean isKnownGame(String product) {
        if (product.equals("BLOCKD")) {
            return true;
        }
        else if (product.equals("SIMSOC")) {
            return true;
        }
        else if (product.equals("TETRIS")) {
            return true;
        }
        else if (product.equals("LOG")) {
            return true;
        }
        else {
            return false;
        }
    }

    /////////////////////////////////////   MAIN CONTROL   /////////////////////////////////////

    public final void show() {
        // start() sets the dimensions and the state before the canvas becomes current, so the
        // first paint has a layout to use.
        canvas.start();
        midlet.getDisplay().setCurrent(canvas);
    }

}
