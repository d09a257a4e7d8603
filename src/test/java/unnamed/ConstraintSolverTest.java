package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the board rests on: gravity, the settle search and each kind's reaction. */
public class ConstraintSolverTest {

    /**
     * One tile in 8.8 fixed point.
     */
    static final int T = 256;

    @BeforeClass
    public static void fuse() {
        // The timed bomb's fuse length is read from this animation; the tests below expect its 32
        // steps.
        GameUi.initAnimations((byte) 1);
        MainMidlet.fuseAnim = GameUi.loadAnimation("fuse.anm");
    }

    /** A board of one-tile items: kind, x, y in tiles, for each */
    static void board(int... items) {
        int count = items.length / 3;
        for (int i = 0; i < count; i++) {
            // Every item here is one tile square; tests that need other sizes call setItem
            // directly.
            ConstraintSolver.setItem(items[i * 3], i, items[i * 3 + 1] * T, items[i * 3 + 2] * T,
                    T, T);
        }
        ConstraintSolver.itemCount = (byte) count;
        ConstraintSolver.solve();
        // reset follows solve as it follows a push in GameScreen. The solver state is static, so
        // each call replaces the last board.
        ConstraintSolver.reset();
    }

    static void ticks(int n) {
        for (int i = 0; i < n; i++) {
            ConstraintSolver.tick();
        }
    }

    /** Slot 1 is the position, 2 the speed, 4 the link; axis 0 is x, 1 is y */
    static short coord(int item, int slot, int axis) {
        // Ten shorts per item, five x/y slots: item 3's y position is at 3 * 10 + 1 * 2 + 1 = 33.
        return ConstraintSolver.nodeCoords[item * 10 + slot * 2 + axis];
    }

    static int kind(int item) {
        return ConstraintSolver.itemKinds[item];
    }

    /** The cursor's push over tile (x, y) */
    static void push(int x, int y, int radius) {
        ConstraintSolver.applyDrag(x * T, y * T, T, T, radius);
    }

    /** Steps until the search ends, at most 675 steps; the steps taken */
    static int settle() {
        int steps = 0;
        while (!ConstraintSolver.isSolved()) {
            ConstraintSolver.tick();
            // Exceeding 675 steps fails the test instead of looping forever.
            assertTrue(++steps <= 675);
        }
        return steps;
    }

    @Test
    public void itemsFallAndRestOnAFloorAndLeavingTheBoardRemovesThem() {
        // A floor at (5, 11), and blocks at (5, 3), (8, 3) and (5, -3).
        board(0, 5, 11, 1, 5, 3, 2, 8, 3, 1, 5, -3);
        assertTrue(ConstraintSolver.hasActiveItem());
        ticks(60);
        // the block over the floor rests on it; the one above the top is kept and lands on it
        assertEquals(10 * T, coord(1, 1, 1));
        assertEquals(0, coord(1, 2, 1));
        assertEquals(9 * T, coord(3, 1, 1));
        assertEquals(5 * T, coord(3, 1, 0));
        // the one beside it fell through the bottom: removed, parked a board height above
        assertEquals(-1, kind(2));
        // -3072 is twelve tiles above the top.
        assertEquals(-MainMidlet.boardHeight, coord(2, 1, 1));
        assertEquals(0, kind(0));
    }

    @Test
    public void theSearchEndsAfterAStallOrAtStep675UnlessAFuseCounts() {
        // nothing moves: solved after more than 30 stalled steps
        board(0, 5, 11, 1, 5, 10);
        // 32 steps pass with nothing moving.
        assertEquals(32, settle());
        assertFalse(ConstraintSolver.searchPending);
        ConstraintSolver.tick();
        assertTrue(ConstraintSolver.isSolved());

        // a search that has run long ends at step 675 while a block still falls
        board(1, 5, 0);
        // This leaves five steps to reach 675.
        ConstraintSolver.stepCounter = 670;
        assertEquals(5, settle());
        assertTrue(0 < coord(0, 2, 1));

        // a counting fuse keeps it open
        board(0, 5, 11, 15, 5, 10);
        // A radius of 0 is enough to start the fuse.
        push(5, 10, 0);
        ticks(32);
        assertFalse(ConstraintSolver.isSolved());
    }

    @Test
    public void bombsBlastTheirSurroundingsAtOnceOrWhenTheFuseRunsOut() {
        // a bomb blasts blocks away and sets off a second bomb in its reach, which blasts on
        board(1, 2, 5, 9, 3, 5, 9, 5, 5, 1, 6, 5, 0, 3, 6);
        push(3, 5, 0);
        assertEquals(-1, kind(1));
        assertEquals(-1, kind(2));
        assertTrue(coord(0, 2, 0) < 0);
        assertTrue(coord(3, 2, 0) > 0);
        assertEquals(0, kind(4));

        // a push starts the timed bomb's fuse, counted up to the fuse animation's length
        board(0, 5, 11, 15, 5, 10, 1, 6, 10, 0, 6, 11);
        push(5, 10, 0);
        assertEquals(32, ConstraintSolver.fuseLength);
        assertEquals(-1, ConstraintSolver.itemPriorities[1]);
        // 33 ticks take the count from -1 to 32; the block beside it moves only on the next tick.
        ticks(33);
        assertEquals(32, ConstraintSolver.itemPriorities[1]);
        assertEquals(0, coord(2, 2, 0));
        ticks(1);
        assertEquals(-1, kind(1));
        assertTrue(coord(2, 2, 0) > 0);
    }

    @Test
    public void aSwitchTogglesOnAPushAndStartsTheMoverBesideIt() {
        board(10, 5, 5, 6, 5, 6);
        push(5, 5, 50);
        assertEquals(11, kind(0));
        assertEquals(ConstraintSolver.pushStep, coord(1, 2, 0));
        // a step of cooldown, then it toggles back
        push(5, 5, 50);
        assertEquals(11, kind(0));
        ticks(1);
        push(5, 5, 50);
        assertEquals(10, kind(0));

        // a switched-on switch three tiles tall pushes a block beside its lower end away
        ConstraintSolver.setItem(11, 0, 5 * T, 5 * T, T, 3 * T);
        ConstraintSolver.setItem(1, 1, 6 * T, 7 * T, T, T);
        ConstraintSolver.itemCount = 2;
        ConstraintSolver.solve();
        ticks(1);
        assertTrue(coord(1, 2, 0) > 0);
    }

    @Test
    public void moversStartOnAPushAndStopAgainstWhatTheyHit() {
        // Each row holds the kind, then the x and y direction it starts in: 5 left, 6 right, 7
        // down, 8 up.
        int[][] starts = {{5, -1, 0}, {6, 1, 0}, {7, 0, 1}, {8, 0, -1}};
        for (int i = 0; i < starts.length; i++) {
            board(starts[i][0], 5, 5);
            push(5, 5, 50);
            assertEquals(starts[i][1] * ConstraintSolver.pushStep, coord(0, 2, 0));
            assertEquals(starts[i][2] * ConstraintSolver.pushStep, coord(0, 2, 1));
        }
        // The mover stops at x 5, the tile before the floor item at 6.
        board(6, 2, 5, 0, 6, 5);
        push(2, 5, 50);
        ticks(20);
        assertEquals(0, coord(0, 2, 0));
        assertEquals(5 * T, coord(0, 1, 0));
    }

    @Test
    public void aBreakableCracksThenBreaks() {
        board(29, 5, 5, 29, 7, 5);
        // A radius of 40 leaves it whole, 50 cracks it to kind 30, and a second push breaks it. A
        // radius of 100 breaks an uncracked one at once.
        push(5, 5, 40);
        assertEquals(29, kind(0));
        push(5, 5, 50);
        assertEquals(30, kind(0));
        push(5, 5, 50);
        assertEquals(-1, kind(0));
        push(7, 5, 100);
        assertEquals(-1, kind(1));
    }

    @Test
    public void aSpringSendsAFallingBlockBackUpThenLetsItComeToRest() {
        board(32, 5, 11, 1, 5, 6);
        int steps = 0;
        while (32 == kind(0)) {
            ConstraintSolver.tick();
            assertTrue(++steps < 20);
        }
        assertEquals(31, kind(0));
        // The block is sent up at the full pullLimit.
        assertEquals(-ConstraintSolver.pullLimit, coord(1, 2, 1));
        settle();
        assertEquals(10 * T, coord(1, 1, 1));
        assertEquals(0, coord(1, 2, 1));
        assertEquals(31, kind(0));
    }

    @Test
    public void aPairVanishesWhenItsHalvesMeetAndTwo23sSetEachOtherOff() {
        // The kind 19 at (5, 10) meets the 18 falling from (5, 6). The two 18s at x 8 meet and
        // stay.
        board(19, 5, 10, 0, 5, 11, 18, 5, 6, 18, 8, 10, 0, 8, 11, 18, 8, 6);
        ticks(30);
        assertEquals(-1, kind(0));
        assertEquals(-1, kind(2));
        assertEquals(18, kind(3));
        assertEquals(18, kind(5));

        // Two 23s meet and both go; the third, alone, stays.
        board(23, 5, 10, 0, 5, 11, 23, 5, 6, 23, 8, 6, 0, 8, 11);
        ticks(30);
        assertEquals(-1, kind(0));
        assertEquals(-1, kind(2));
        assertEquals(23, kind(3));
    }

    @Test
    public void teleportsPairUpAndCarryWhatFallsIntoOneToTheOther() {
        board(1, 2, 6, 16, 2, 8, 16, 8, 3, 16, 9, 9);
        // solve moved the three 16s to the front: the block is item 3
        assertEquals(1, kind(3));
        // Links: teleports 0 and 1 point at each other, and the third 16 has none (-1).
        assertEquals(1, coord(0, 4, 0));
        assertEquals(0, coord(1, 4, 0));
        assertEquals(-1, coord(2, 4, 0));
        int steps = 0;
        // The block arrives at the linked teleport's x 8 and y 3, then keeps falling.
        while (8 * T != coord(3, 1, 0)) {
            ConstraintSolver.tick();
            assertTrue(++steps < 40);
        }
        assertEquals(3 * T, coord(3, 1, 1));
        ticks(10);
        assertTrue(coord(3, 1, 1) > 3 * T);
    }

    @Test
    public void a33GoesOnlyWhenAnItemPushesIt() {
        // The cursor alone leaves the 33; the blast of the bomb beside it removes it.
        board(0, 4, 11, 9, 3, 10, 33, 4, 10);
        push(4, 10, 50);
        assertEquals(33, kind(2));
        push(3, 10, 0);
        assertEquals(-1, kind(2));
        assertFalse(ConstraintSolver.hasActiveItem());
    }

    @Test
    public void aPushSpeedsLooseItemsAwayFromTheCursor() {
        board(1, 5, 5, 0, 7, 5);
        // straight over the block: down only
        assertTrue(ConstraintSolver.applyDrag(5 * T, 5 * T, T, T, 50));
        assertEquals(0, coord(0, 2, 0));
        assertEquals(128, coord(0, 2, 1));
        // half a tile to its right: left only
        ConstraintSolver.applyDrag(5 * T + T / 2, 5 * T, T, T, 50);
        assertEquals(-128, coord(0, 2, 0));
        assertEquals(128, coord(0, 2, 1));
        // a corner: both, halved
        ConstraintSolver.applyDrag(5 * T + 3 * T / 4, 5 * T + 3 * T / 4, T, T, 50);
        assertEquals(-192, coord(0, 2, 0));
        assertEquals(64, coord(0, 2, 1));
        // the floor neither has bounds nor is fixed
        ConstraintSolver.applyDrag(7 * T, 5 * T, T, T, 50);
        assertEquals(0, coord(1, 2, 0));
        assertEquals(0, coord(1, 2, 1));
    }

    @Test
    public void solveBringsTeleportsToTheFrontAnd33sToTheBack() {
        // A 33 at x 0, a block at 1 and a 16 at 2. After solve the order is 16, block, 33, with
        // each item's position carried along.
        board(33, 0, 0, 1, 1, 0, 16, 2, 0);
        assertEquals(16, kind(0));
        assertEquals(1, kind(1));
        assertEquals(33, kind(2));
        assertEquals(2 * T, coord(0, 1, 0));
        assertEquals(0, coord(2, 1, 0));
    }
}
