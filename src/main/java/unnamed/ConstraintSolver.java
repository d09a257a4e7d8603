/*
 * Runs a fixed-point box physics step with kind-specific reactions for up to 60 items, kept in
 * static parallel arrays indexed by slot, with previous position, position, speed, size and link
 * packed per axis in nodeCoords. Callers place items with setItem, then solve reorders them,
 * decodes each kind into flags, seeds links and registers each item in a grid of cell bitmasks;
 * tick then runs relaxAll once per step. Each step moves every free item, collects neighbours that
 * share a grid cell, snaps and bounces colliding pairs through linkPair and its helpers, and lets
 * kinds react through applyHit and applyEffect, where settleItem removes an item and pushes or
 * triggers those around it in a chain. reset starts a settle search that relaxAll feeds to
 * checkDone, and isSolved reports when motion has stopped or the step budget has run out.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ConstraintSolver 
{
    // Constants
    public static final short snapTolerance = GameUi.fromPercent( 0, 10 );
    /**
     * Only used to scale pullLimit into pushStep, the speed that kinds 5 to 8 give themselves in
     * applyEffect.
     */
    public static final short maxSpan = GameUi.fromPercent( 0, 26 );
    /**
     * Speed factor for contacts with items that have bounds and are linked, applied by linkPair,
     * tryRelink and resolveSpread; linkPair mode 2 also applies it when the other item has bounds.
     */
    public static final short wideStep = GameUi.fromPercent( 0, 85 );
    /**
     * linkPair mode 0 negates it, so a mover striking an item that lacks bounds or a link rebounds
     * with this share of its speed, reversed; resolveSpread also subtracts half of this share from
     * a linked mover.
     */
    public static final short bounceFactor = GameUi.fromPercent( 0, 70 );
    /**
     * resolveSpread option 2 averages this factor with largeStep by adding half of each scaled
     * speed.
     */
    public static final short mediumStep = GameUi.fromPercent( 0, 75 );
    /**
     * linkPair mode 2 uses this instead of wideStep when the other item has no bounds.
     */
    public static final short largeStep = GameUi.fromPercent( 0, 90 );
    /**
     * Damps the reversed y speed when a kind 31 turns back a source moving into it; results within
     * snapTolerance become zero.
     */
    public static final short extraLargeStep = GameUi.fromPercent( 0, 95 );
    /**
     * adjustHorizontal keeps slow pinned items at this x speed, and relaxAll tries resolveLink
     * only when the x speed is at most this.
     */
    public static final short minSeparation = GameUi.fromPercent( 0, 10 );

    // Board boundaries
    public static short minLeft = (short) GameUi.quarterFixed;
    public static short minTop = (short) GameUi.quarterFixed;
    /**
     * With minLeft and minTop at quarterFixed, this width and the height below end at boardWidth −
     * quarterFixed and boardHeight − quarterFixed, so removeIfOffBoard tests against the board
     * inset by a quarter unit on every side.
     */
    public static short maxLeft = (short) (MainMidlet.boardWidth - GameUi.halfFixed);
    public static short maxTop = (short) (MainMidlet.boardHeight - GameUi.halfFixed);

    // Movement parameters
    public static final short maxOffset = (short) (GameUi.oneFixed - 1);
    /**
     * Speeds whose size, after the pull is added, is at most this are cut to zero in moveItem, and
     * deflect drops cross pushes below it. It is 3/8 of snapTolerance from two shifts, e.g. a
     * snapTolerance of 80 gives 20 + 10 = 30.
     */
    public static final short nearThreshold = (short) Math.abs((snapTolerance >> 2) + (snapTolerance >> 3));
    /**
     * Equal to maxOffset, so moveItem's clamp lands exactly on this value and one step moves an
     * item by less than oneFixed on each axis.
     */
    public static final short pullLimit = maxOffset;
    public static final short pushStep = GameUi.fixedMultiply(pullLimit, maxSpan);
    /**
     * Gravity equals snapTolerance, which is also the dead zone for y speeds after scaling in
     * linkPair, tryRelink and resolveSpread; seedLinks passes it to tryLink, which reads only its
     * sign. Kind 10 subtracts gravity from nearby y speeds and alignPartner hits fixed items with
     * it.
     */
    public static final short gravity = snapTolerance;

    // Search budget
    public static short fuseLength = 0;

    // Grid configuration
    public static byte bitsPerIndex = 1;
    /**
     * The grid splits this width and the height below into 2^bitsPerIndex columns and rows; with
     * bitsPerIndex 1 that is 2 × 2 cells. The array sizes below are computed from bitsPerIndex
     * once, when the class loads.
     */
    public static final short areaWidth = MainMidlet.boardWidth;
    public static final short areaHeight = MainMidlet.boardHeight;

    // Item storage
    public static byte itemCount = 0;
    /**
     * Kind of each slot, with −1 after removeItem. Slots run from 0 to itemCount − 1, and the grid
     * masks give item i bit i of a long, so every per-item array is sized for 60.
     */
    public static byte[] itemKinds = new byte[60];
    /**
     * While above zero the item is not moved by relaxAll, which lowers it by one per step.
     * Reactions set it to 1 and dropOrphan to 9; applyHit and applyEffect ignore items with a
     * cooldown unless their kind is 15, 29, 30, 31 or 32.
     */
    public static byte[] itemCooldowns = new byte[60];
    /**
     * Priorities -4 and -3 are states of locked items and -2 means idle. -1 and above is a count
     * that advancePriority raises by one each step.
     */
    public static byte[] itemPriorities = new byte[60];

    // Collision/overlap working buffers
    public static byte pairCount = 0;
    /**
     * Neighbours found by the latest collectOverlaps, pairCount of them; resolvePairs,
     * alignPartner, resolveLink and countsAsSettled read them for the same item in the same step.
     */
    public static byte[] pairIndices = new byte[18];

    // Occupancy grid
    public static byte gridCellCount = (byte) (1 << bitsPerIndex);
    /**
     * Total cell count, which is also the most cells one item can record in cellMembers.
     */
    public static byte cellSlots = (byte) (1 << (bitsPerIndex * 2));
    /**
     * How many cellMembers entries buildCells filled for each item.
     */
    public static byte[] cellOccupancy = new byte[60];
    /**
     * Cell numbers per item from buildCells, cellSlots entries starting at index × cellSlots;
     * neighbourMask reads them back.
     */
    public static byte[] cellMembers = new byte[60 * cellSlots];
    /**
     * One long per cell with bit i set when item i was registered there. Bits are only ever added,
     * by buildCells and markCells, until solve clears them.
     */
    public static long[] cellMasks = new long[cellSlots];
    /**
     * Output of spreadPositions: the columns (rows in gridRows) a range covers, at most
     * gridCellCount of them.
     */
    public static byte[] gridColumns = new byte[gridCellCount];
    public static byte[] gridRows = new byte[gridCellCount];

    // Item flags (parallel arrays)
    public static boolean[] hasBounds = new boolean[60];
    /**
     * Flags decoded from the kind by decodeFlags. The later kind changes, 29 to 30 in applyHit, 32
     * to 31 in applyEffect and 10 and 11 in swapKind, do not redecode them; each of these pairs
     * has the same entries in hasFlag.
     */
    public static boolean[] isMovable = new boolean[60];
    public static boolean[] isLinked = new boolean[60];
    public static boolean[] isSolid = new boolean[60];
    public static boolean[] isActive = new boolean[60];
    public static boolean[] isFixed = new boolean[60];
    public static boolean[] isLocked = new boolean[60];
    public static boolean[] isHighlighted = new boolean[60];
    public static boolean[] isFlipped = new boolean[60];
    public static boolean[] isPinned = new boolean[60];

    // Relaxation state
    public static short maxNodes = 600;
    /**
     * Ten shorts per item, five slots on each of two axes, for 60 items; getCoord gives the
     * layout.
     */
    public static short[] nodeCoords = new short[maxNodes];
    public static short maxEdges = 120;
    /**
     * Contact counts per item and axis at index × 2 + axis, up to four each. relaxAll zeroes them
     * at the start of every step, so they only hold the current step's contacts.
     */
    public static byte[] edgeCounts = new byte[maxEdges];
    /**
     * Contact targets, four per item and axis; addEdge gives the layout.
     */
    public static byte[] edgeTargets = new byte[maxEdges * 4];

    // Shared scratch buffers
    public static int[] scratchPoint = new int[2];
    /**
     * Queue of kind 9 items that settleItem handles after the first one; one slot more than the
     * item count.
     */
    public static byte[] pendingItems = new byte[61];
    /**
     * Linked or fixed items near a settling item; the near pass sets an entry to −1 once it has
     * handled it, so the far pass skips it.
     */
    public static byte[] candidateItems = new byte[36];
    /**
     * Highlighted items overlapping the near box with positive depth on at least one axis; the
     * near pass uses them to find wedged diagonal candidates.
     */
    public static byte[] nearItems = new byte[18];
    /**
     * Stretched rectangles of highlighted items next to a settling item: X0 left, X1 width, Y0 top
     * and Y1 height. A far candidate fully inside one gets no push, and one at least half covered
     * gets a weaker push.
     */
    public static short[] candidateX0 = new short[36];
    public static short[] candidateX1 = new short[36];
    public static short[] candidateY0 = new short[36];
    public static short[] candidateY1 = new short[36];

    // Solver state flags
    public static boolean searchPending = false;
    /**
     * relaxAll sets this true each step and a moving unsettled item clears it; while searchPending
     * is set, checkDone's result then replaces it.
     */
    public static boolean solved = false;
    /**
     * Steps counted by checkDone since reset or the last removeItem; the 675th ends the search.
     */
    public static short stepCounter = 0;
    /**
     * Settled steps counted by checkDone. Unsettled steps do not reset it; only reset, removeItem
     * or a running kind 15 fuse do, and more than 30 ends the search.
     */
    public static byte stalledCounter = 0;

    /**
     * One simulation step; searchPending decides whether it also advances the settle search.
     */
    public static final void tick()
    {
        relaxAll();
    }

    /**
     * Passes each slot's kind, current x and y and priority to MainMidlet.drawItem, including
     * removed slots whose kind is −1.
     */
    public static final void drawItems( Graphics g, int blockX, int blockY, int blockWidth, int blockHeight, int ox, int oy )
    {
        for( int i = 0; i < itemCount; i ++ )
            MainMidlet.drawItem( g, blockX, blockY, blockWidth, blockHeight, ox, oy, itemKinds[ i ], getCoord( 0, i, 1 ), getCoord( 1, i, 1 ), itemPriorities[ i ] );
    }

    /**
     * True while any slot still has the active flag, which hasFlag gives to kinds 1 to 4, 18, 19,
     * 20 and 33 and removeItem clears.
     */
    public static final boolean hasActiveItem()
    {
        for( int i = 0; i < itemCount; i ++ )
            if( true == isActive[ i ] )
                return true;

        return false;
    }

    /**
     * Places an item at rest: previous and current positions both (x, y), zero speed, the given
     * size and no link on either axis. Slots of 60 or more are ignored; itemCount, flags, cooldown
     * and priority are not touched.
     */
    public static final void setItem( int type, int index, int x, int y, int width, int height )
    {
        if( 60 > index )
        {
            itemKinds[ index ] = (byte) type;

            setCoord( 0, index, 1, x );
            setCoord( 1, index, 1, y );
            setCoord( 0, index, 0, x );
            setCoord( 1, index, 0, y );
            setCoord( 0, index, 2, 0 );
            setCoord( 1, index, 2, 0 );
            setCoord( 0, index, 3, width );
            setCoord( 1, index, 3, height );
            setCoord( 0, index, 4, -1 );
            setCoord( 1, index, 4, -1 );
        }
    }

    /**
     * Prepares placed items for stepping. orderItems runs before the per-item loop because
     * swapItems moves only kinds and coordinates, while the loop then derives flags, cooldown,
     * priority, links and cells for whatever kind ends up in each slot.
     */
    public static final void solve()
    {
        // buildCells and markCells only OR bits in, so masks and occupancy must start from zero.
        for( int i = cellSlots - 1; 0 <= i; i -- )
            cellMasks[ i ] = 0;

        for( int i = 59; 0 <= i; i -- )
            cellOccupancy[ i ] = 0;

        // Sets the fuse length, in steps, for kind 15 items; see advancePriority.
        fuseLength = GameUi.getTotalTicks( MainMidlet.fuseAnim );

        orderItems();

        for( int i = 0; i < itemCount; i ++ )
        {
            // Every kind 31 starts a run as 32; applyEffect turns it into 31 after its first
            // launch. Both kinds share the same flags.
            if( 31 == itemKinds[ i ] )
                itemKinds[ i ] = 32;

            decodeFlags( i );

            itemCooldowns[ i ] = 0;
            // Locked kinds 16 and 17 start at −4; every other item starts idle at −2.
            itemPriorities[ i ] = (byte) ( true == isLocked[ i ] ? -4 : -2 );

            seedLinks( i );

            // linkPartner looks only at later slots, so a locked pair forms when its first member
            // is reached.
            linkPartner( i );

            buildCells( i );
        }

        System.gc();
    }

    // Item ordering
    private static final void orderItems()
    {
        // Moves kinds 16 and 17 toward the front and kind 33 toward the back in a single pass, and
        // stops swapping once the two ends meet. The pass ends at the back end, so a 33 already
        // moved there is not swapped forward again, and the item a 33 trades places with is
        // looked at in its turn.
        int begin = 0;
        int end = itemCount - 1;

        for( int i = 0; i <= end; i ++ )
        {
            if( begin >= end )
                continue;

            // For kinds [33, 16, 5]: the 33 swaps with slot 2 to give [5, 16, 33] and slot 0 is
            // checked again; the 5 stays, then the 16 swaps into slot 0, giving [16, 5, 33].
            switch( itemKinds[ i ] )
            {
                case 16:
                case 17:
                {
                    swapItems( i, begin ++ );
                    break;
                }
                case 33:
                {
                    swapItems( i --, end -- );
                    break;
                }
            }
        }
    }

    // Flag decoding
    public static final void decodeFlags( int index )
    {
        // hasFlag gives flipped only to kinds 10 and 11, locked only to 16 and 17 and pinned only
        // to 33; flag 9 is not read.
        byte current = itemKinds[ index ];

        hasBounds[ index ] = hasFlag( current, 0 );
        isMovable[ index ] = hasFlag( current, 1 );
        isLinked[ index ] = hasFlag( current, 2 );
        isSolid[ index ] = hasFlag( current, 3 );
        isActive[ index ] = hasFlag( current, 4 );
        isFixed[ index ] = hasFlag( current, 5 );
        isLocked[ index ] = hasFlag( current, 6 );
        isHighlighted[ index ] = hasFlag( current, 7 );
        isFlipped[ index ] = hasFlag( current, 8 );
        isPinned[ index ] = hasFlag( current, 10 );
    }

    // Cell building
    private static final void buildCells( int index )
    {
        // Registers the item in every grid cell its rectangle covers, the rectangle grown by one
        // unit on each side for flipped kinds 10 and 11. right and bottom hold the width and
        // height, which spreadPositions takes as lengths. Occupancy is reset first so a repeat
        // call overwrites this item's entries instead of appending.
        cellOccupancy[ index ] = 0;

        long mask = 1L << index;

        int top = getCoord( 1, index, 1 );
        int left = getCoord( 0, index, 1 );
        int right = getCoord( 0, index, 3 );
        int bottom = getCoord( 1, index, 3 );

        if( true == isFlipped[ index ] )
        {
            top -= GameUi.oneFixed;
            left -= GameUi.oneFixed;
            right += GameUi.twoFixed;
            bottom += GameUi.twoFixed;
        }

        int horizontal = spreadPositions( gridColumns, left, right, 0, areaWidth  );
        int vertical = spreadPositions( gridRows, top, bottom, 0, areaHeight );
        int base = index * cellSlots;

        for( int i = horizontal - 1; 0 <= i; i -- )
            for( int j = vertical - 1; 0 <= j; j -- )
            {
                // Cells are numbered column × gridCellCount + row; with two per side, column 1 and
                // row 0 give cell 2.
                int cellIndex = ( gridColumns[ i ] * gridCellCount ) + gridRows[ j ];

                cellMembers[ base + cellOccupancy[ index ] ] = (byte) cellIndex;

                cellOccupancy[ index ] ++;
                cellMasks[ cellIndex ] |= mask;
            }
    }

    /**
     * Pairs a locked item with the first later item of the same kind, each storing the other in
     * its axis-0 link slot. Only that first match is tried, and if it is already paired this item
     * stays unpaired. Kinds 16 at slots 0, 1 and 2 give 0 ↔ 1 and leave 2 unlinked.
     */
    private static final void linkPartner( int index )
    {
        if( true == isLocked[ index ] && -1 == getCoord( 0, index, 4 ) )
        {
            int i = index + 1;
            byte type = itemKinds[ index ];

            for( ; i < itemCount && type != itemKinds[ i ] ; i ++ );

            if( i < itemCount && -1 == getCoord( 0, i, 4 ) )
            {
                setCoord( 0, index, 4, i );
                setCoord( 0, i, 4, index );
            }
        }
    }

    // Link alignment
    private static final void seedLinks( int index )
    {
        // A linked item ends with the y link tryLink finds among all other items; the positive
        // snapTolerance makes it keep the candidate with the greatest y position.
        if( true == isLinked[ index ] )
            for( int i = 0; i < itemCount; i ++ )
                if( i != index )
                    tryLink( 1, index, i, snapTolerance );
    }

    /**
     * A candidate must touch or overlap on y and strictly overlap on x at current positions. With
     * no link yet it is taken; otherwise a positive tolerance keeps whichever has the greater
     * position on orthAxis, a negative one the smaller, and zero never replaces. For a link at y
     * 50 and a candidate at y 80 with positive tolerance, the candidate wins.
     */
    private static final void tryLink( int orthAxis, int index, int other, int tolerance )
    {
        if( true == overlapsOnAxis( 1, index, other, true, 1 ) && true == overlapsOnAxis( 0, index, other, false, 1 ) )
        {
            int link = getCoord( orthAxis, index, 4 );

            if( -1 != link )
            {
                short subLink = getCoord( orthAxis, link, 1 );
                short subOther = getCoord( orthAxis, other, 1 );

                if( tolerance < 0 && subOther < subLink || tolerance > 0 && subOther > subLink )
                    link = other;
            }
            else
                link = other;

            setCoord( orthAxis, index, 4, link );
        }
    }

    // Solver body
    public static final void reset()
    {
        // Starts a settle search: relaxAll will let moving items clear solved and pass each step
        // to checkDone until isSolved reports true.
        searchPending = true;
        solved = false;
        stalledCounter = 0;
        stepCounter = 0;
    }

    /**
     * Decides whether the search is over. More than 30 settled steps end it unless a kind 15 is
     * still counting, which starts the settled count over; otherwise the 675th counted step ends
     * it. The check comes before the count, so 31 settled steps raise stalledCounter to 31 and the
     * next call returns true.
     */
    private static final boolean checkDone()
    {
        if( stalledCounter > 30 )
        {
            for( int i = 0; i < itemCount; i ++ )
                if( itemKinds[ i ] == 15 && itemPriorities[ i ] > -2 )
                {
                    stalledCounter = 0;

                    return false;
                }

            return true;
        }
        else
        {
            if( true == solved )
                stalledCounter ++;

            // stepCounter does not advance in the stalled branch, and removeItem zeroes both
            // counters, so removals keep the search going.
            if( 675 > ( ++ stepCounter ) )
                return false;
        }

        return true;
    }

    /**
     * Once it returns true it clears searchPending, after which relaxAll leaves solved at true, so
     * later calls keep returning true until reset.
     */
    public static final boolean isSolved()
    {
        if( true == solved )
            searchPending = false;

        return solved;
    }

    // Overlap check
    private static final boolean countsAsSettled( int index )
    {
        // relaxAll asks only after moveItem reported motion, so the first test holds only when
        // something later in the step put the item back exactly on its previous position. Pinned
        // items always count, and a linked item counts when one of its current neighbours from
        // collectOverlaps is pinned or flipped.
        if( getCoord( 0, index, 0 ) == getCoord( 0, index, 1 ) && getCoord( 1, index, 0 ) == getCoord( 1, index, 1 ) )
            return true;

        else if( true == isPinned[ index ] )
            return true;

        else if( true == isLinked[ index ] )
            for( int i = pairCount - 1; 0 <= i; i -- )
            {
                byte other = pairIndices[ i ];

                if( true == isPinned[ other ] || true == isFlipped[ other ] )
                    return true;
            }

        return false;
    }

    // Relaxation engine
    private static final void relaxAll()
    {
        // solved starts true each step. Any item that moved and for which countsAsSettled is false
        // clears it.
        solved = true;

        // Contact edges describe only the current step, so their counts are cleared before any
        // item moves.
        for( int i = maxEdges - 1; 0 <= i; i -- )
            edgeCounts[ i ] = 0;

        // Items are handled one at a time in slot order; speed given to a later slot while
        // handling an earlier one is used when that slot moves in this same step.
        for( int i = 0; i < itemCount; i ++ )
        {
            int cooldown = itemCooldowns[ i ];

            // Flipped kinds 10 and 11 act on their neighbours every step, even while on cooldown.
            if( true == isFlipped[ i ] )
                slideItem( i, false );

            if( 0 >= cooldown )
            {
                // Locked items are never moved by relaxAll; advanceItem only acts on those
                // dropOrphan marked −3.
                if( true == isLocked[ i ] )
                    advanceItem( i, true );
                else
                {
                    // Items without bounds are never moved by relaxAll.
                    if( true == hasBounds[ i ] )
                    {
                        int pull = 0;

                        // Linked items get gravity added to their y speed each step, unless
                        // gravityFor finds them resting on their y link.
                        if( true == isLinked[ i ] )
                            pull = gravityFor( 1, 0, i, gravity );

                        // removeIfOffBoard in the test below removes an item that has left the
                        // board; nothing more is done with that item this step.
                        boolean moved = moveItem( 0, i, 0 );

                        // both axes are always stepped
                        if( true == ( moved | moveItem( 1, i, pull ) ) && false == removeIfOffBoard( i ) )
                        {
                            if( true == collectOverlaps( i ) ) // AABB test
                            {
                                // A second pass handles the next contact after a successful push;
                                // resolvePairs returns false after hitting a locked item, which
                                // skips it.
                                if( true == resolvePairs( i ) ) // Collision resolve
                                    resolvePairs( i );

                                alignPartner( i );

                                if( Math.abs( getCoord( 0, i, 2 ) ) <= minSeparation )
                                    resolveLink( i );
                            }

                            if( true == searchPending && false == countsAsSettled( i ) )
                                solved = false;
                        }
                    }
                }
            }
            else
            {
                cooldown --;

                itemCooldowns[ i ] = (byte) cooldown;

                // After this decrement dropOrphan runs for cooldowns 8 down to 4: above 4 it draws
                // the caught item halfway in, and at 4 it places it.
                if( 4 <= cooldown && true == isLocked[ i ] )
                    dropOrphan( -1, i );
            }

            // adjustHorizontal runs for pinned items every step, even on cooldown.
            if( true == isPinned[ i ] )
                adjustHorizontal( i );

            byte priority = itemPriorities[ i ];

            // Idle (−2) and locked (−3, −4) priorities do not count.
            if( -2 < priority )
                advancePriority( i, priority );
        }

        if( true == searchPending )
            solved = checkDone();
    }

    /**
     * Handles a locked item in state −3: it waits while its y link or any other item still
     * strictly overlaps it, taking a newly found overlapping item as its y link, and when clear
     * checks its partner (axis-0 link) the same way once, without going further. Only when both
     * are clear does it move to −4. Items not at −3 return true at once; waiting returns false.
     */
    private static final boolean advanceItem( int index, boolean resolve )
    {
        if( itemPriorities[ index ] == -3 )
        {
            short link;

            if( ( link = getCoord( 1, index, 4 ) ) != -1 && true == overlapsBoth( index, link, false, 1 ) )
                return false;

            // findAnyNeighbour also registers the item in the cells its rectangle covers.
            int free = findAnyNeighbour( index, false );

            if( -1 != free )
            {
                setCoord( 1, index, 4, free );

                return false;
            }

            link = getCoord( 0, index, 4 );

            if( true == resolve && false == advanceItem( link, false ) )
                return false;

            itemPriorities[ index ] = -4;
        }

        return true;
    }

    /**
     * Returns 0, meaning no extra pull, when the item rests on its y link. That needs a link that
     * is not locked, zero y speed, the item above the link, touching on y and overlapping on x.
     * Otherwise it returns pull.
     */
    private static final int gravityFor( int axis, int orthAxis, int index, int pull )
    {
        short link = getCoord( axis, index, 4 );

        if( -1 != link && false == isLocked[ link ] && getCoord( axis, index, 2 ) == 0 && getCoord( axis, index, 1 ) < getCoord( axis, link, 1 ) && true == overlapsOnAxis( axis, index, link, true, 1 ) && true == overlapsOnAxis( orthAxis, index, link, false, 1 ) )
            return 0;

        return pull;
    }

    /**
     * For a linked item that touches its y link on y but overlaps it on x by more than zero and
     * less than eighthFixed, and is pinned or has a movable link: when still, or moving away from
     * the link's x position, it is snapped flush beside the link on x, then beside the first
     * neighbour its snapped rectangle strictly overlaps, if any.
     */
    private static final void resolveLink( int index )
    {
        if( true == isLinked[ index ] )
        {
            short link = getCoord( 1, index, 4 );

            if( -1 != link )
            {
                short top = getCoord( 1, index, 1 );
                short left = getCoord( 0, index, 1 );
                short height = getCoord( 1, index, 3 );
                int distLinked = 0;

                if( ( true == isPinned[ index ] || true == isMovable[ link ] ) && true == rangeOverlapsItem( 1, top, height, link, true, 1 ) && 0 < ( distLinked = distanceBetween( 0, index, link, false ) ) && GameUi.eighthFixed > distLinked )
                {
                    short speed = getCoord( 0, index, 2 );
                    short linkLeft = getCoord( 0, link, 1 );

                    if( 0 == speed || 0 > speed && left < linkLeft || 0 < speed && left > linkLeft )
                    {
                        linkPair( 0, index, link, 1 );

                        byte free = -1;

                        short snappedTop = getCoord( 1, index, 1 );
                        short snappedLeft = getCoord( 0, index, 1 );
                        short snappedWidth = getCoord( 0, index, 3 );
                        short snappedHeight = getCoord( 1, index, 3 );

                        for( int i = 0; i < pairCount; i ++ )
                        {
                            byte temp = pairIndices[ i ];

                            if( true == rectOverlapsItem( snappedTop, snappedLeft, snappedWidth, snappedHeight, temp, false, 1 ) )
                            {
                                free = temp;

                                break;
                            }
                        }

                        if( -1 != free )
                            linkPair( 0, index, free, 1 );
                    }
                }
            }
        }
    }

    /**
     * When a pinned item moves slower than minSeparation on x and not at all on y, its x speed
     * becomes minSeparation. The direction keeps the current sign, treating zero as positive,
     * unless its x link touches it on x, in which case it points away: right of the link's x gives
     * +1.
     */
    private static final void adjustHorizontal( int index )
    {
        short offset = getCoord( 0, index, 2 );
        short offsetOther = getCoord( 1, index, 2 );

        if( minSeparation > Math.abs( offset ) && 0 == offsetOther )
        {
            short link = getCoord( 0, index, 4 );
            int dir = 0 <= offset ? 1 : -1;

            if( -1 != link && true == overlapsOnAxis( 0, index, link, true, 1 ) )
                dir = getCoord( 0, index, 1 ) > getCoord( 0, link, 1 ) ? 1 : -1;

            setCoord( 0, index, 2, dir * minSeparation );
        }
    }

    /**
     * Counts the priority up by one. For kind 15 it fires through applyEffect once the count
     * passes fuseLength, then returns the item to idle (-2). Example: with fuseLength 3, a count
     * starting at -1 fires on the step that raises it to 4.
     */
    private static final void advancePriority( int index, int priority )
    {
        // The raised count is stored before the check, so applyEffect reads it when the fuse
        // fires.
        itemPriorities[ index ] = (byte)( priority + 1 );

        switch( itemKinds[ index ] )
        {
            case 15:
            {
                if( fuseLength >= ( priority + 1 ) )
                    return;

                applyEffect( -1, index );

                itemPriorities[ index ] = -2;

                break;
            }
        }
    }

    /**
     * Saves the current position as previous, adds delta to the speed, zeroes speeds within
     * nearThreshold and clamps the rest to ±pullLimit, then moves by the result and stores it as
     * the new speed. Returns whether the position changed. With nearThreshold 30 and pullLimit
     * 255, a speed of 20 stops the item, and 300 moves it 255.
     */
    private static final boolean moveItem( int axis, int index, int delta )
    {
        short posStart = getCoord( axis, index, 1 );
        int offset = 0;
        short posEnd = getCoord( axis, index, 2 );

        // Slot 0 lets overlapPush, tryPushApart and linkPair mode 1 see where the item stood
        // before this step.
        setCoord( axis, index, 0, posStart );

        if( nearThreshold >= Math.abs( offset = posEnd + delta ) )
            offset = 0;
        else if( maxOffset <= Math.abs( offset ) )
            offset = 0 > offset ? -pullLimit : +pullLimit;

        int moved = posStart + offset;

        setCoord( axis, index, 1, moved );
        setCoord( axis, index, 2, offset );

        if( posStart != moved )
            return true;

        return false;
    }

    /**
     * Fills pairIndices with items that share a grid cell with the item's box grown by one unit on
     * each side, are not removed, have a cooldown of 1 or less and strictly overlap that box.
     * Returns whether any were found.
     */
    private static final boolean collectOverlaps( int index )
    {
        // minPosX holds the top and minPosY the left; markCells and rectOverlapsItem both take top
        // before left, so the order matches.
        int minPosX = getCoord( 1, index, 1 ) - GameUi.oneFixed;
        int minPosY = getCoord( 0, index, 1 ) - GameUi.oneFixed;
        int maxPosX = getCoord( 0, index, 3 ) + GameUi.twoFixed;
        int maxPosY = getCoord( 1, index, 3 ) + GameUi.twoFixed;

        // markCells also registers the item in this box's cells and returns the other items
        // already there, without the item's own bit.
        long mask = markCells( index, minPosX, minPosY, maxPosX, maxPosY );

        pairCount = 0;

        for( int i = 0; i < itemCount; i ++ )
        {
            // After i shifts, bit 0 of the mask stands for slot i.
            if( 1 == ( mask & 1 ) )
                if( itemKinds[ i ] != -1 )
                    if( 1 >= itemCooldowns[ i ] )
                        if( true == rectOverlapsItem( minPosX, minPosY, maxPosX, maxPosY, i, false, 1 ) )
                            pairIndices[ pairCount ++ ] = (byte) i;

            mask >>= 1;
        }

        if( pairCount > 0 )
            return true;

        return false;
    }

    /**
     * ORs the masks of the cells buildCells recorded at solve time, then clears the item's own
     * bit: ~(own | ~total) equals total without that bit. The masks themselves may have gained
     * bits since.
     */
    private static final long neighbourMask( int index )
    {
        long total = 0;
        int base = index * cellSlots;

        for( int i = cellOccupancy[ index ] - 1; 0 <= i; i -- )
            total |= cellMasks[ cellMembers[ base + i ] ];

        return ~( ( 1L << index ) | ~total );
    }

    /**
     * Same clearing as neighbourMask, but for the cells the given rectangle covers now, and it
     * adds the item's bit to each. Index −1 becomes a shift of 63 under Java's shift rules, a bit
     * no slot below 60 uses.
     */
    private static final long markCells( int index, int top, int left, int width, int height )
    {
        long mask = 1L << index;
        long total = 0;
        int horizontal = spreadPositions( gridColumns, left, width, 0, areaWidth );
        int vertical = spreadPositions( gridRows, top, height, 0, areaHeight );

        for( int i = horizontal - 1; 0 <= i; i -- )
            for( int j = vertical - 1; 0 <= j; j -- )
            {
                int cellIndex = ( gridColumns[ i ] * gridCellCount ) + gridRows[ j ];

                total |= cellMasks[ cellIndex ];
                cellMasks[ cellIndex ] |= mask;
            }

        return ~( mask | ~total );
    }

    /**
     * Finds the run of cells along one axis that the range from axis of length axisOther covers. A
     * binary search over bitsPerIndex halvings finds the first cell, moving to the upper half
     * whenever the range misses the lower one; then cells are listed while the range reaches them
     * and they start below max. With one bit and max 240, a range from 100 of length 60 gives
     * cells 0 and 1; one from 150 of length 30 gives cell 1 only.
     */
    private static final int spreadPositions( byte[] index, int axis, int axisOther, int min, int max )
    {
        int radix = 0;
        int offset = min;
        int step = max;

        for( int i = bitsPerIndex - 1; 0 <= i; i -- )
        {
            step >>= 1;

            if( false == rangesOverlap( axis, offset, axisOther, step ) )
            {
                offset += step;
                radix += 1 << i;
            }
        }

        int count = 0;

        // The do-while always lists at least one cell, even for a range outside the area.
        do
        {
            index[ count ++ ] = (byte) radix++;

            offset += step;
        }
        while( true == rangesOverlap( axis, offset, axisOther, step ) && max > offset );

        return count;
    }

    // Collision resolve
    private static final boolean resolvePairs( int index )
    {
        // Picks the neighbour with the deepest newly begun overlap from overlapPush, positive
        // meaning an x contact and negative a y contact, plus an exactly equal one as a tie. A tie
        // goes to slideTriple, falling back to pushing apart on x and then y with either item; a
        // single contact goes to tryPushApart. Fixed items involved then react through
        // applyEffect. Returns whether the push happened, or false once a locked item was hit.
        int best = 0;
        byte index2 = -1;
        byte index3 = -1;

        for( int i = 0; i < pairCount; i ++ )
        {
            byte temp = pairIndices[ i ];
            int amount = 0;

            if( 0 != ( amount = overlapPush( index, temp ) ) )
            {
                // An equal amount only becomes the tie when it matches best exactly, sign
                // included; a larger one drops any earlier tie.
                if( Math.abs( amount ) > Math.abs( best ) )
                {
                    best = amount;
                    index2 = temp;
                    index3 = -1;
                }
                else if( amount == best )
                    index3 = temp;
            }
        }

        if( 0 != best )
        {
            boolean isBlocked = true;
            // A negative best, a y contact, selects axis 1.
            int dir = 0 > best ? 1 : 0;
            boolean pushed;

            if( -1 != index3 )
            {
                pushed = slideTriple( dir, index, index2, index3 );

                if( false == pushed )
                {
                    if( false == tryPushApart( 0, index, index2 ) )
                        tryPushApart( 0, index, index3 );

                    if( ( pushed = tryPushApart( 1, index, index2 ) ) == false )
                        pushed = tryPushApart( 1, index, index3 );
                }

                if( true == isFixed[ index3 ] )
                {
                    applyEffect( index, index3 );

                    if( true == isLocked[ index3 ] )
                        isBlocked = false;
                }
            }
            else
                pushed = tryPushApart( dir, index, index2 );

            if( true == isFixed[ index2 ] )
            {
                applyEffect( index, index2 );

                if( true == isLocked[ index2 ] )
                    isBlocked = false;
            }

            if( true == isFixed[ index ] )
            {
                // The test reduces to: no locked item was hit, or a tie exists. The fixed mover
                // then reacts with index2 as source, and with index3 when that fails.
                if( true == isBlocked ||  ( ( false == isBlocked && -1 != index3 ) ) )
                    if( false == applyEffect( index2, index ) && -1 != index3 )
                        applyEffect( index3, index );
            }

            if( false == isBlocked )
                return isBlocked;
            
            return pushed;
        }

        return false;
    }

    /**
     * Returns the depth of an overlap that began this step: positive x depth when the two did not
     * overlap on x before, or negative y depth when they did not overlap on y before and that
     * depth is larger. Zero means no new overlap. Apart on x by 2 before and 3 deep now gives 3;
     * if also newly 4 deep on y, −4.
     */
    private static final int overlapPush( int index, int index2 )
    {
        short top = getCoord( 1, index, 1 );
        short left = getCoord( 0, index, 1 );
        short width = getCoord( 0, index, 3 );
        short height = getCoord( 1, index, 3 );
        short otherTop = getCoord( 1, index2, 1 );
        short otherLeft = getCoord( 0, index2, 1 );
        short otherWidth = getCoord( 0, index2, 3 );
        short otherHeight = getCoord( 1, index2, 3 );

        if( true == overlapsRect( left, top, width, height, otherLeft, otherTop, otherWidth, otherHeight ) )
        {
            short prevTop = getCoord( 1, index, 0 );
            short prevLeft = getCoord( 0, index, 0 );
            int prevDepthX = overlapDepth( prevLeft, width, otherLeft, otherWidth );
            int prevDepthY = overlapDepth( prevTop, height, otherTop, otherHeight );
            int depthX = overlapDepth( left, width, otherLeft, otherWidth );
            int depthY = overlapDepth( top, height, otherTop, otherHeight );
            int amount = 0;

            if( prevDepthX <= 0 && depthX > 0 )
                amount = depthX;

            if( prevDepthY <= 0 && ( depthY > 0 && depthY > amount ) )
                amount = -depthY;

            return amount;
        }

        return 0;
    }

    /**
     * With triggerFixed true, it triggers nearby fixed items that are not linked.
     * Otherwise, kind 10 halves the speed of nearby linked items, takes gravity off their y
     * speed and draws them toward itself. Other kinds push nearby linked items away, through the
     * inner region first and the outer one when the inner does not overlap.
     */
    private static final void slideItem( int index, boolean triggerFixed )
    {
        short top = getCoord( 1, index, 1 );
        short left = getCoord( 0, index, 1 );
        short width = getCoord( 0, index, 3 );
        short height = getCoord( 1, index, 3 );
        int nearTop = top - GameUi.oneFixed;
        int nearLeft = left - GameUi.oneFixed;
        int nearWidth = width + GameUi.twoFixed;
        int nearHeight = height + GameUi.twoFixed;

        // Only items sharing one of this item's solve-time cells are examined.
        long mask = neighbourMask( index );

        if( true == triggerFixed )
        {
            for( int i = 0; i < itemCount; i ++ )
            {
                if( 1 == ( mask & 1 ) )
                    if( true == isFixed[ i ] )
                        if( false == isLinked[ i ] )
                            if( true == rectOverlapsItem( nearTop, nearLeft, nearWidth, nearHeight, i, false, 1 ) )
                                applyEffect( -1, i );

                mask >>= 1;
            }
        }
        else
        {
            if( itemKinds[ index ] == 10 )
            {
                for( int i = 0; i < itemCount; i ++ )
                {
                    if( 1 == ( mask & 1 ) )
                        if( true == isLinked[ i ] )
                            if( true == rectOverlapsItem( nearTop, nearLeft, nearWidth, nearHeight, i, false, 1 ) )
                            {
                                // The shifts halve the speeds, rounding negative values toward
                                // minus infinity.
                                setCoord( 0, i, 2, getCoord( 0, i, 2 ) >> 1 );
                                setCoord( 1, i, 2, ( getCoord( 1, i, 2 ) >> 1 ) - gravity );

                                nudgeLink( 0, index, i );
                                nudgeLink( 1, index, i );
                            }

                    mask >>= 1;
                }
            }
            else
            {
                // Besides 10, only flipped kind 11 reaches this branch, since swapKind calls with
                // triggerFixed true.
                int innerTop = top - GameUi.halfFixed;
                int innerLeft = left - GameUi.halfFixed;
                int innerWidth = width + GameUi.oneFixed;
                int innerHeight = height + GameUi.oneFixed;
                int halfPull = pullLimit >> 1;

                for( int i = 0; i < itemCount; i ++ )
                {
                    if( 1 == ( mask & 1 ) )
                        if( true == isLinked[ i ] )
                        {
                            short otherTop = getCoord( 1, i, 1 );
                            short otherLeft = getCoord( 0, i, 1 );
                            short otherWidth = getCoord( 0, i, 3 );
                            short otherHeight = getCoord( 1, i, 3 );

                            if( true == overlapsRect( nearLeft, nearTop, nearWidth, nearHeight, otherLeft, otherTop, otherWidth, otherHeight ) && false == pushFromRect( otherLeft, otherTop, otherWidth, otherHeight, innerLeft, innerTop, innerWidth, innerHeight, i, halfPull ) )
                                pushFromRect( otherLeft, otherTop, otherWidth, otherHeight, nearLeft, nearTop, nearWidth, nearHeight, i, halfPull );
                        }

                    mask >>= 1;
                }
            }
        }
    }

    /**
     * Moves index2's position on one axis toward index: by half the gap when they are apart, or by
     * a quarter of the distance between their positions when they overlap. It then snaps index2
     * against the first other item it now overlaps, when the two did not overlap on that axis
     * before. With index at 100 and index2 at 140, both 20 long, the gap is 20 and index2 moves to
     * 130.
     */
    private static final void nudgeLink( int axis, int index, int index2 )
    {
        short originIndex = getCoord( axis, index, 1 );
        short originOther = getCoord( axis, index2, 1 );
        int amount = 0;
        int overlap = 0;

        if( 0 > ( overlap = distanceBetween( axis, index2, index, false ) ) )
            amount = Math.abs( overlap ) >> 1;
        else if( 0 < overlap )
            amount = Math.abs( originOther - originIndex ) >> 2;

        if( originOther > originIndex )
            amount = -amount;

        if( 0 != amount )
        {
            setCoord( axis, index2, 1, originOther + amount );

            int nearest = findNeighbour( index2, index, false );

            if( -1 != nearest )
                if( false == overlapsOnAxis( axis, index2, nearest, false, 0 ) )
                    linkPair( axis, index2, nearest, 1 );
        }
    }

    /**
     * Two paths, told apart by the locked item's cooldown. From applyEffect (cooldown 0, a real
     * source) it marks the item and its partner −3 and makes the source its y link, and when
     * neither the partner nor the item overlaps anything but the source, gives the item and the
     * source a cooldown of 9. From relaxAll (source −1, cooldown 8 to 4) it moves the linked
     * source: halfway toward the item above 4, and at 4 onto the partner, or onto the item if the
     * partner is covered, unless the item is covered too, which removes the source.
     */
    private static final void dropOrphan( int source, int index )
    {
        if( -1 != index )
        {
            if( 0 >= itemCooldowns[ index ] )
            {
                short partner = getCoord( 0, index, 4 );

                // findNeighbour skips the source, so the source itself does not count as covering
                // the item.
                if( -1 == findAnyNeighbour( partner, false ) && -1 == findNeighbour( index, source, false ) )
                {
                    itemCooldowns[ index ] = 9;
                    itemCooldowns[ source ] = 9;
                }

                itemPriorities[ index ] = -3;
                itemPriorities[ partner ] = -3;

                setCoord( 1, index, 4, source );

                return;
            }

            if( -1 == source )
            {
                short nearest = getCoord( 1, index, 4 );

                // Nothing happens once the source's own cooldown has run out.
                if( -1 != nearest && itemCooldowns[ nearest ] > 0 )
                {
                    if( itemCooldowns[ index ] == 4 )
                    {
                        int farthest = getCoord( 0, index, 4 );

                        if( -1 != findAnyNeighbour( farthest, false ) )
                        {
                            if( -1 != findNeighbour( index, nearest, false ) )
                            {
                                removeItem( nearest, false );
                                return;
                            }

                            farthest = index;
                        }

                        short originIndex = getCoord( 1, farthest, 1 );
                        short originOther = getCoord( 0, farthest, 1 );

                        setCoord( 0, nearest, 1, originOther );
                        setCoord( 1, nearest, 1, originIndex );
                        setCoord( 0, nearest, 0, originOther );
                        setCoord( 1, nearest, 0, originIndex );
                        setCoord( 1, farthest, 4, nearest );

                        return;
                    }

                    short originIndexA = getCoord( 1, index, 1 );
                    short originOtherA = getCoord( 0, index, 1 );
                    short originIndexB = getCoord( 1, nearest, 1 );
                    short originOtherB = getCoord( 0, nearest, 1 );
                    // The shift applies to the difference, so the source moves halfway: A 100 and
                    // B 140 give 120.
                    int offsetCombinedA = ( originOtherB - originOtherA >> 1 ) + originOtherA;
                    int offsetCombinedB = ( originIndexB - originIndexA >> 1 ) + originIndexA;
                    setCoord( 0, nearest, 1, offsetCombinedA );
                    setCoord( 1, nearest, 1, offsetCombinedB );
                }
            }
        }
    }

    /**
     * Removes the item with its effect, then pushes or triggers linked and fixed items around it:
     * first those overlapping the near box one unit out at full pullLimit, then those only in the
     * far box two units out at half that, less where highlighted items shadow them. Fixed kind 9
     * items reached are queued and settle in turn through the same loop, each once; other fixed
     * items take applyHit.
     */
    private static final void settleItem( int index )
    {
        int queueRead = 0;
        int queueLength = 0;

        long queuedMask = 0;

        do
        {
            short pushAmount = pullLimit;
            int softening = 0;

            short top = getCoord( 1, index, 1 );
            short left = getCoord( 0, index, 1 );
            short width = getCoord( 0, index, 3 );
            short height = getCoord( 1, index, 3 );
            int nearTop = top - GameUi.oneFixed;
            int nearLeft = left - GameUi.oneFixed;
            int nearWidth = width + GameUi.twoFixed;
            int nearHeight = height + GameUi.twoFixed;
            int farTop = nearTop - GameUi.oneFixed;
            int farLeft = nearLeft - GameUi.oneFixed;
            int farWidth = nearWidth + GameUi.twoFixed;
            int farHeight = nearHeight + GameUi.twoFixed;

            MainMidlet.spawnEffect( itemKinds[ index ], left, top );

            // Coordinates are read first; removal clears the flags, so the later scans cannot pick
            // the item itself.
            removeItem( index, false );

            int nearCount = 0;
            int candidateCount = 0;
            int rectCount = 0;

            for( int i = 0; i < itemCount; i ++ )
            {
                // Each highlighted item in the near box is stretched into a shadow reaching one
                // unit past the far box: on a partial overlap it keeps the edge facing the
                // settling item and moves the other edge out, and one spanning the item on both
                // sides covers the whole far box plus a unit each side.
                if( true == isHighlighted[ i ] )
                {
                    int otherTop = getCoord( 1, i, 1 );
                    int otherLeft = getCoord( 0, i, 1 );
                    int otherWidth = getCoord( 0, i, 3 );
                    int otherHeight = getCoord( 1, i, 3 );

                    if( true == overlapsRect( nearLeft, nearTop, nearWidth, nearHeight, otherLeft, otherTop, otherWidth, otherHeight ) )
                    {
                        int depthY = overlapDepth( top, height, otherTop, otherHeight );
                        int depthX = overlapDepth( left, width, otherLeft, otherWidth );

                        if( depthX < width )
                        {
                            if( otherLeft < left )
                            {
                                otherWidth = otherLeft + otherWidth - ( farLeft - GameUi.oneFixed );
                                otherLeft = farLeft - GameUi.oneFixed;
                            }
                            else
                                otherWidth = farWidth - ( otherLeft - farLeft ) + GameUi.oneFixed;
                        }
                        else if( depthX > width )
                        {
                            otherLeft = farLeft - GameUi.oneFixed;
                            otherWidth = farWidth + GameUi.twoFixed;
                        }

                        if( depthY < height )
                        {
                            if( otherTop < top )
                            {
                                otherHeight = otherTop + otherHeight - ( farTop - GameUi.oneFixed );
                                otherTop = farTop - GameUi.oneFixed;
                            }
                            else
                                otherHeight = farHeight - ( otherTop - farTop ) + GameUi.oneFixed;
                        }
                        else if( depthY > height )
                        {
                            otherTop = farTop - GameUi.oneFixed;
                            otherHeight = farHeight + GameUi.twoFixed;
                        }

                        // Highlighted items that are also linked or fixed still join the
                        // candidates.
                        if( true == isLinked[ i ] || true == isFixed[ i ] )
                            candidateItems[ candidateCount ++ ] = (byte) i;

                        candidateX0[ rectCount ] = (short) otherLeft;
                        candidateY0[ rectCount ] = (short) otherTop;
                        candidateX1[ rectCount ] = (short) otherWidth;
                        candidateY1[ rectCount ] = (short) otherHeight;

                        if( true == overlapsRect( nearLeft, nearTop, nearWidth, nearHeight, otherLeft, otherTop, otherWidth, otherHeight ) && ( depthY > 0 || depthX > 0 ) )
                            nearItems[ nearCount ++ ] = (byte) i;

                        rectCount ++;

                        // The far-box test below is skipped, so a highlighted item is listed at
                        // most once.
                        continue;
                    }
                }

                // Items outside the near box but inside the far box join the candidates for the
                // far pass.
                if( true == isLinked[ i ] || isFixed[ i ] )
                    if( true == overlapsRect( farLeft, farTop, farWidth, farHeight, getCoord( 0, i, 1 ), getCoord( 1, i, 1 ), getCoord( 0, i, 3 ), getCoord( 1, i, 3 ) ) )
                        candidateItems[ candidateCount ++ ] = (byte) i;
            }

            int innerTop = top - GameUi.halfFixed;
            int innerLeft = left - GameUi.halfFixed;
            int innerWidth = width + GameUi.oneFixed;
            int innerHeight = height + GameUi.oneFixed;

            // Near pass: candidates overlapping the near box are handled at full strength and then
            // cleared from the list.
            for( int i = 0; i < candidateCount; i ++ )
            {
                byte candidate = candidateItems[ i ];

                if( -1 == candidate )
                    continue;

                short otherTop = getCoord( 1, candidate, 1 );
                short otherLeft = getCoord( 0, candidate, 1 );
                short otherWidth = getCoord( 0, candidate, 3 );
                short otherHeight = getCoord( 1, candidate, 3 );

                if( true == overlapsRect( nearLeft, nearTop, nearWidth, nearHeight, otherLeft, otherTop, otherWidth, otherHeight ) )
                {
                    boolean allDiff = true;

                    // a candidate diagonal to the item is skipped when two touching near items wedge it
                    if( false == rangesOverlap( left, otherLeft, width, otherWidth ) && false == rangesOverlap( top, otherTop, height, otherHeight ) )
                    {
                        int candidateTop = otherTop - GameUi.oneFixed;
                        int candidateLeft = otherLeft - GameUi.oneFixed;
                        int candidateWidth = otherWidth + GameUi.twoFixed;
                        int candidateHeight = otherHeight + GameUi.twoFixed;
                        byte element = -1;
                        byte element2 = -1;

                        for( int j = 0; j < nearCount; j ++ )
                        {
                            byte near = nearItems[ j ];

                            if( near != candidate )
                            {
                                short nearTopOther = getCoord( 1, near, 1 );

                                if( true == overlapsRect( candidateLeft, candidateTop, candidateWidth, candidateHeight, getCoord( 0, near, 1 ), nearTopOther, getCoord( 0, near, 3 ), getCoord( 1, near, 3 ) ) )
                                {
                                    if( element == -1 )
                                        element = near;
                                    else
                                        element2 = near;
                                }
                            }
                        }

                        if( element != -1 && element2 != -1 && true == overlapsBoth( element, element2, true, 1 ) )
                            allDiff = false;
                    }

                    if( true == allDiff )
                    {
                        int[] split = null;

                        // A fixed kind 10 or 11 toggles through swapKind instead of taking the
                        // hit.
                        if( true == isFixed[ candidate ] && false == swapKind( candidate ) )
                        {
                            // The split is taken against the inner box half a unit out, falling
                            // back to the near box; split is scratchPoint, so it stays valid only
                            // until the next computeSplit.
                            split = computeSplit( otherLeft, otherTop, otherWidth, otherHeight, innerLeft, innerTop, innerWidth, innerHeight, pushAmount );

                            if( null == split )
                                split = computeSplit( otherLeft, otherTop, otherWidth, otherHeight, nearLeft, nearTop, nearWidth, nearHeight, pushAmount );

                            // Kind 9 items are queued once, tracked by bit in queuedMask, instead
                            // of being hit.
                            if( 9 == itemKinds[ candidate ] && 0 == ( queuedMask >> candidate & 1 ) )
                            {
                                queuedMask |= 1L << candidate;

                                pendingItems[ queueLength ++ ] = candidate;
                            }
                            else if( null == split )
                                applyHit( index, candidate, 0, 0, 1, 0 );
                            else
                                applyHit( index, candidate, 0, split[ 0 ], 1, split[ 1 ] );
                        }

                        // A linked candidate reuses the split its hit used, or gets its own push
                        // when there was none.
                        if( true == isLinked[ candidate ] )
                        {
                            if( null == split )
                            {
                                if( false == pushFromRect( otherLeft, otherTop, otherWidth, otherHeight, innerLeft, innerTop, innerWidth, innerHeight, candidate, pushAmount ) )
                                    pushFromRect( otherLeft, otherTop, otherWidth, otherHeight, nearLeft, nearTop, nearWidth, nearHeight, candidate, pushAmount );
                            }
                            else
                            {
                                setCoordDelta( 0, candidate, split[ 0 ] );
                                setCoordDelta( 1, candidate, split[ 1 ] );
                            }
                        }
                    }

                    candidateItems[ i ] = -1;
                }
            }

            // Far pass: candidates left uncleared get half strength, reduced when shadows cover
            // them.
            int halfPush = pushAmount >> 1;

            int outerTop = nearTop - GameUi.halfFixed;
            int outerLeft = nearLeft - GameUi.halfFixed;
            int outerWidth = nearWidth + GameUi.oneFixed;
            int outerHeight = nearHeight + GameUi.oneFixed;

            for( int i = 0; i < candidateCount; i ++ )
            {
                byte candidate = candidateItems[ i ];

                if( -1 == candidate )
                    continue;

                short otherTop = getCoord( 1, candidate, 1 );
                short otherLeft = getCoord( 0, candidate, 1 );
                short otherWidth = getCoord( 0, candidate, 3 );
                short otherHeight = getCoord( 1, candidate, 3 );

                boolean notDiff = true;

                for( int j = 0; j < rectCount; j ++ )
                {
                    int depthY = overlapDepth( candidateY0[ j ], candidateY1[ j ], otherTop, otherHeight );
                    int depthX = overlapDepth( candidateX0[ j ], candidateX1[ j ], otherLeft, otherWidth );

                    if( depthY >= otherHeight && depthX >= otherWidth )
                    {
                        notDiff = false;

                        break;
                    }

                    // Each shadow covering at least half the candidate on both axes raises the
                    // softening, first to a quarter of pushAmount, then to half. With pushAmount
                    // 100, halfPush is 50, so one such shadow leaves 25 and two leave 0.
                    if( depthY >= ( otherHeight >> 1 ) && depthX >= ( otherWidth >> 1 ) )
                        softening = 0 == softening ? ( halfPush >> 1 ) : halfPush;
                }

                if( true == notDiff )
                {
                    int amount = halfPush - softening;
                    int[] split = null;

                    if( true == isFixed[ candidate ] && false == swapKind( candidate ) )
                    {
                        split = computeSplit( otherLeft, otherTop, otherWidth, otherHeight, outerLeft, outerTop, outerWidth, outerHeight, amount );

                        if( null == split )
                            split = computeSplit( otherLeft, otherTop, otherWidth, otherHeight, farLeft, farTop, farWidth, farHeight, amount );

                        if( 9 == itemKinds[ candidate ] && 0 == ( queuedMask >> candidate & 1 ) )
                        {
                            queuedMask |= 1L << candidate;

                            pendingItems[ queueLength ++ ] = candidate;
                        }
                        else if( null == split )
                            applyHit( index, candidate, 0, 0, 1, 0 );
                        else
                            applyHit( index, candidate, 0, split[ 0 ], 1, split[ 1 ] );
                    }

                    if( true == isLinked[ candidate ] )
                    {
                        if( null == split )
                        {
                            if( false == pushFromRect( otherLeft, otherTop, otherWidth, otherHeight, outerLeft, outerTop, outerWidth, outerHeight, candidate, amount ) )
                                pushFromRect( otherLeft, otherTop, otherWidth, otherHeight, farLeft, farTop, farWidth, farHeight, candidate, amount );
                        }
                        else
                        {
                            setCoordDelta( 0, candidate, split[ 0 ] );
                            setCoordDelta( 1, candidate, split[ 1 ] );
                        }
                    }
                }

                // Softening starts over for each candidate.
                softening = 0;
            }

            // index becomes pendingItems[queueRead] and the loop repeats while queueRead was below
            // queueLength: with nothing queued it stops at once, and with two queued both are
            // settled before it stops.
            index = pendingItems[ queueRead ];
        }
        while( queueRead ++ < queueLength );
    }

    /**
     * Takes a quarter of the speed on dim away and turns half of that quarter into cross-axis
     * speed pushing index away from container, which gets the opposite push when linked. Speed 200
     * gives quarter 50: speed drops to 150 and index gains 25 across, if 25 reaches nearThreshold.
     */
    private static final void deflect( int dim, int crossAxis, int index, int container )
    {
        short speed = getCoord( dim, index, 2 );
        int quarter = speed >> 2;

        // An arithmetic shift leaves −1 for speeds −4 to −1, which is treated as no speed.
        if( -1 == quarter || nearThreshold > Math.abs( quarter >> 1 ) )
            quarter = 0;

        if( 0 != quarter )
        {
            setCoord( dim, index, 2, speed - quarter );

            short originIndex = getCoord( crossAxis, index, 1 );
            short originOther = getCoord( crossAxis, container, 1 );

            int amount = Math.abs( quarter >> 1 );

            if( originIndex < originOther )
                amount = -amount;

            setCoordDelta( crossAxis, index, amount );

            if( true == isLinked[ container ] )
                setCoordDelta( crossAxis, container, -amount );
        }
    }

    /**
     * Treats axis as the contact axis when mover, at its previous position, did not overlap index
     * there. Then mover snaps against index unless index is locked, two solid items also exchange
     * or reverse speeds, and a non-fixed mover whose cross-axis overlap is under halfFixed
     * deflects with index both ways. Returns whether axis was the contact axis.
     */
    private static final boolean tryPushApart( int axis, int mover, int index )
    {
        int depth = 0;

        if( 0 >= ( depth = overlapDepth( getCoord( axis, mover, 0 ), getCoord( axis, mover, 3 ), getCoord( axis, index, 1 ), getCoord( axis, index, 3 ) ) ) )
        {
            int dimOrth = 0 == axis ? 1 : 0;

            if( false == isLocked[ index ] )
                linkPair( axis, mover, index, 1 );

            if( true == isSolid[ mover ] && true == isSolid[ index ] )
            {
                linkPair( axis, mover, index, 0 );

                if( false == isFixed[ mover ] )
                    if( GameUi.halfFixed > ( depth = distanceBetween( dimOrth, mover, index, false ) ) )
                    {
                        deflect( axis, dimOrth, mover, index );
                        deflect( axis, dimOrth, index, mover );
                    }
            }

            return true;
        }

        return false;
    }

    /**
     * For a tie where index overlaps index2 and index3 equally deep on axis: it snaps against
     * index2 and records index3 unless both are locked, spreads speeds when index and either other
     * are solid, and deflects each pair whose cross-axis overlap is under halfFixed. Returns
     * false, doing nothing, when the depths differ.
     */
    private static final boolean slideTriple( int axis, int index, int index2, int index3 )
    {
        if( distanceBetween( axis, index, index2, false ) == distanceBetween( axis, index, index3, false ) )
        {
            int dimOrth = 0 == axis ? 1 : 0;

            if( false == isLocked[ index2 ] || false == isLocked[ index3 ] )
                resolveSpread( axis, index, index2, index3, 1 );

            if( true == isSolid[ index ] && ( true == isSolid[ index2 ] || true == isSolid[ index3 ] ) )
            {
                resolveSpread( axis, index, index2, index3, 0 );

                if( false == isFixed[ index ] )
                {
                    int dist2 = distanceBetween( dimOrth, index, index2, false );
                    int dist3 = distanceBetween( dimOrth, index, index3, false );

                    if( dist2 < GameUi.halfFixed )
                    {
                        deflect( axis, dimOrth, index, index2 );
                        deflect( axis, dimOrth, index2, index );
                    }

                    if( dist3 < GameUi.halfFixed )
                    {
                        deflect( axis, dimOrth, index, index3 );
                        deflect( axis, dimOrth, index3, index );
                    }
                }
            }

            return true;
        }

        return false;
    }

    /**
     * For a movable item moving on x, each neighbour it touches on y and overlaps on x slows it
     * through linkPair mode 2 when movable. A neighbour below it that is not its y link becomes
     * the new y link when the item moves away from the old link's x position, and such a fixed
     * neighbour, other than kind 32 or pinned ones, reacts.
     */
    private static final void alignPartner( int index )
    {
        if( true == isMovable[ index ] )
        {
            short speed = getCoord( 0, index, 2 );

            if( 0 != speed )
            {
                short top = getCoord( 1, index, 1 );
                short left = getCoord( 0, index, 1 );
                short width = getCoord( 0, index, 3 );
                short height = getCoord( 1, index, 3 );

                for( int i = 0; i < pairCount; i ++ )
                {
                    byte other = pairIndices[ i ];

                    if( true == rangeOverlapsItem( 1, top, height, other, true, 1 ) && true == rangeOverlapsItem( 0, left, width, other, false, 1 ) )
                    {
                        if( true == isMovable[ other ] )
                            linkPair( 0, index, other, 2 );

                        short link = getCoord( 1, index, 4 );
                        short otherTop = getCoord( 1, other, 1 );

                        if( other != link && top < otherTop )
                        {
                            short linkLeft = getCoord( 0, link, 1 );

                            if( speed < 0 && left < linkLeft || speed > 0 && left > linkLeft )
                            {
                                setCoord( 1, index, 4, other );

                                byte type = itemKinds[ other ];

                                if( true == isFixed[ other ] && type != 32 && false == isPinned[ other ] )
                                {
                                    // Kinds 18, 19 and 23 react through applyEffect with this item
                                    // as source. Other fixed kinds take an applyHit of gravity
                                    // along y.
                                    if( type != 18 && type != 19 && type != 23 )
                                        applyHit( index, other, 1, gravity, 0, 0 );
                                    else
                                        applyEffect( index, other );
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the smaller of each range's end minus the other's start: positive for overlap, zero
     * for touching, negative for a gap. [0, 10) and [6, 16) give 4, [0, 10) and [10, 20) give 0,
     * [0, 10) and [14, 24) give −4. When one range contains the other the result exceeds the
     * shared length: [0, 100) and [20, 30) give 30.
     */
    private static final int overlapDepth( int axisOffset, int axisLength, int axisOffsetOther, int axisLengthOther )
    {
        int oneNearest = axisOffset + axisLength - axisOffsetOther;
        int otherNearest = axisOffsetOther + axisLengthOther - axisOffset;

        return oneNearest < otherNearest ? oneNearest : otherNearest;
    }

    private static final int distanceBetween( int axis, int index, int index2, boolean previous )
    {
        int position = 0;
        int otherPosition = 0;

        // previous true compares previous positions (slot 0) and false compares current positions
        // (slot 1). Sizes always come from slot 3.
        if( true == previous )
        {
            position = getCoord( axis, index, 0 );
            otherPosition = getCoord( axis, index2, 0 );
        }
        else
        {
            position = getCoord( axis, index, 1 );
            otherPosition = getCoord( axis, index2, 1 );
        }

        return overlapDepth( position, getCoord( axis, index, 3 ), otherPosition, getCoord( axis, index2, 3 ) );
    }

    /**
     * Resolves one contact on dim between index and index2 by mode: 0 exchanges or reverses
     * speeds, 1 snaps index flush against index2 and records the link and edges, and 2 scales
     * index's speed by largeStep or wideStep.
     */
    private static final void linkPair( int dim, int index, int index2, int mode )
    {
        int factor;
        boolean scaleIndex = false;
        boolean scaleOther = false;

        switch( mode )
        {
            case 0:
            {
                // Against a linked item with bounds, an unlinked mover hands its speed over and
                // keeps its own, since neither scale flag is set; a linked mover tries tryRelink,
                // otherwise swaps speeds, and both then scale by wideStep.
                if( true == hasBounds[ index2 ] && true == isLinked[ index2 ] )
                {
                    factor = wideStep;

                    if( false == isLinked[ index ] )
                    {
                        setCoord( dim, index2, 2, getCoord( dim, index, 2 ) );

                        break;
                    }

                    if( false == tryRelink( dim, index, index2 ) )
                        swapCoord( dim, index, index2, 2 );

                    scaleIndex = true;
                    scaleOther = true;

                    break;
                }

                // Against anything else, the mover's speed is reversed and scaled by bounceFactor.
                factor = -bounceFactor;
                scaleIndex = true;

                break;
            }
            case 1:
            {
                short indexOrigin = getCoord( dim, index, 0 );
                short originOther = getCoord( dim, index2, 0 );
                short originIndexOther = getCoord( dim, index2, 1 );
                short indexLength = getCoord( dim, index, 3 );
                short lengthOther = getCoord( dim, index2, 3 );

                // Index goes flush on the side it came from, judged by previous positions: coming
                // from 10 toward an item at 30 with its own length 16, it is placed at 30 − 16 =
                // 14.
                if( indexOrigin < originOther )
                    setCoord( dim, index, 1, originIndexOther - indexLength );
                else
                    setCoord( dim, index, 1, originIndexOther + lengthOther );

                setCoord( dim, index, 4, index2 );

                // The contact is recorded both ways for tryRelink.
                addEdge( dim, index, index2 );
                addEdge( dim, index2, index );

                return;
            }
            case 2:
            {
                if( false == hasBounds[ index2 ] )
                    factor = largeStep;
                else
                    factor = wideStep;

                scaleIndex = true;

                break;
            }
            default:
                return;
        }

        // Scaling is skipped for a factor of exactly one unit.
        if( factor != GameUi.toFixed( 1 ) )
        {
            if( true == scaleIndex )
            {
                short scaled = GameUi.fixedMultiply( getCoord( dim, index, 2 ), factor );

                // On y, a scaled speed within snapTolerance becomes zero, so bounces end instead
                // of shrinking step by step.
                if( 1 == dim && Math.abs( scaled ) <= Math.abs( snapTolerance ) )
                    scaled = 0;

                setCoord( dim, index, 2, scaled );
            }

            if( true == scaleOther )
            {
                short scaled = GameUi.fixedMultiply( getCoord( dim, index2, 2 ), factor );

                if( 1 == dim && Math.abs( scaled ) <= Math.abs( snapTolerance ) )
                    scaled = 0;

                setCoord( dim, index2, 2, scaled );
            }
        }
    }

    /**
     * Looks through index's recorded contacts on dim for a third linked item other than mover and
     * uses only the first. If index lies beyond both, index's speed is doubled, mover takes half
     * of third's speed and third keeps that half scaled by wideStep, returning true. If index lies
     * between them, mover and third swap speeds and third's new speed is scaled, returning false;
     * with no such third it returns false.
     */
    private static final boolean tryRelink( int dim, int mover, int index )
    {
        int count = edgeCount( dim, index );

        for( int i = 0; i < count; i ++ )
        {
            int third = getEdge( dim, index, i );

            if( third != mover && true == isLinked[ third ] )
            {
                short moverPosition = getCoord( dim, mover, 1 );
                short indexPosition = getCoord( dim, index, 1 );
                short thirdPosition = getCoord( dim, third, 1 );
                short thirdSpeed = getCoord( dim, third, 2 );
                int amount;
                boolean relinked;

                if( indexPosition < moverPosition && indexPosition < thirdPosition || indexPosition > moverPosition && indexPosition > thirdPosition )
                {
                    setCoordDelta( dim, index, getCoord( dim, index, 2 ) );

                    amount = thirdSpeed >> 1;
                    setCoord( dim, mover, 2, amount );

                    relinked = true;
                }
                else
                {
                    swapCoord( dim, mover, third, 2 );

                    amount = getCoord( dim, third, 2 );

                    relinked = false;
                }

                short scaled = GameUi.fixedMultiply( amount, wideStep );

                if( 1 == dim && Math.abs( scaled ) <= Math.abs( snapTolerance ) )
                    scaled = 0;

                setCoord( dim, third, 2, scaled );

                return relinked;
            }
        }

        return false;
    }

    /**
     * Spreads a tie contact of mover with index and index2 on axis. Option 1 snaps against index
     * and records index2 as a contact, option 0 shares speeds, and option 2 slows the mover.
     */
    private static final void resolveSpread( int axis, int mover, int index, int index2, int option )
    {
        short speed = getCoord( axis, mover, 2 );

        switch( option )
        {
            case 0:
            {
                // Without bounds on either other item, or with an unlinked mover, a plain mode-0
                // contact with index is used.
                if( false == hasBounds[ index ] && false == hasBounds[ index2 ] || false == isLinked[ mover ] )
                {
                    linkPair( axis, mover, index, option );

                    return;
                }

                int receiver;

                if( true == hasBounds[ index ] && true == isLinked[ index ] )
                {
                    if( true == hasBounds[ index2 ] && true == isLinked[ index2 ] )
                    {
                        // When both others are bounded and linked, the mover takes their summed
                        // speed and each takes half the mover's old speed, all scaled by wideStep.
                        short amount = GameUi.fixedMultiply( getCoord( axis, index, 2 ) + getCoord( axis, index2, 2 ), wideStep );

                        if( 1 == axis && Math.abs( amount ) <= Math.abs( snapTolerance ) )
                            amount = 0;

                        setCoord( axis, mover, 2, amount );

                        short half = GameUi.fixedMultiply( speed >> 1, wideStep );

                        if( 1 == axis && Math.abs( half ) <= Math.abs( snapTolerance ) )
                            half = 0;

                        setCoord( axis, index, 2, half );
                        setCoord( axis, index2, 2, half );

                        return;
                    }

                    receiver = index;
                }
                else
                    receiver = index2;

                short receiverSpeed = getCoord( axis, receiver, 2 );

                if( false == isLinked[ mover ] )
                {
                    setCoord( axis, receiver, 2, GameUi.fixedMultiply( speed - receiverSpeed, wideStep ) );

                    return;
                }

                // Otherwise the mover keeps the receiver's scaled speed less half its own
                // bounceFactor share, and the receiver gets half the mover's speed.
                int amount = GameUi.fixedMultiply( receiverSpeed, wideStep ) - ( GameUi.fixedMultiply( speed, bounceFactor ) >> 1 );

                if( 1 == axis && Math.abs( amount ) <= Math.abs( snapTolerance ) )
                    amount = 0;

                setCoord( axis, mover, 2, amount );

                short half = GameUi.fixedMultiply( speed >> 1, wideStep );

                if( 1 == axis && Math.abs( half ) <= Math.abs( snapTolerance ) )
                    half = 0;

                setCoord( axis, receiver, 2, half );

                return;
            }
            case 1:
            {
                linkPair( axis, mover, index, option );

                addEdge( axis, mover, index2 );
                addEdge( axis, index2, mover );

                return;
            }
            case 2:
            {
                // Two bounded or two fixed others use a plain mode-2 contact with index.
                if ( ( true == hasBounds[ index ] && true == hasBounds[ index2 ] ) || ( true == isFixed[ index ] && true == isFixed[ index2 ] ) )
                {
                    linkPair( axis, mover, index, option );

                    return;
                }

                // Averages the speed scaled by largeStep and by mediumStep.
                setCoord( axis, mover, 2, ( GameUi.fixedMultiply( speed, largeStep ) >> 1 ) + ( GameUi.fixedMultiply( speed, mediumStep ) >> 1 ) );

                return;
            }
            default:
                return;
        }
    }

    // Removes the item when it has left the board
    private static final boolean removeIfOffBoard( int index )
    {
        // Keeps a linked item at or above the top edge (y at most 0) and any item strictly
        // overlapping the inset board box; anything else is removed with canApplyEffects true. The
        // box goes in as top, left, width and height, the order rectOverlapsItem takes.
        if( true == isLinked[ index ] && getCoord( 1, index, 1 ) <= 0 || true == rectOverlapsItem( minTop, minLeft, maxLeft, maxTop, index, false, 1 ) )
            return false;

        removeItem( index, true );

        return true;
    }

    /**
     * Resets both search counters, lets an active item leave its effect, marks the slot −1, clears
     * eight flags (isLocked and isFlipped keep their values) and places the item a board height
     * above the top.
     */
    private static final void removeItem( int index, boolean canApplyEffects )
    {
        stalledCounter = 0;
        stepCounter = 0;

        byte type = itemKinds[ index ];

        // Kind 20 resets effects, 19 spawns none, 18 spawns one only when canApplyEffects is
        // false, and other active kinds spawn their own effect at the item's position.
        if( true == isActive[ index ] )
            if( type == 20 )
                MainMidlet.resetEffects();
            else if( true != canApplyEffects || type != 18 )
                if( type != 19 )
                    MainMidlet.spawnEffect( type, getCoord( 0, index, 1 ), getCoord( 1, index, 1 ) );

        itemKinds[ index ] = -1;

        hasBounds[ index ] = false;
        isMovable[ index ] = false;
        isLinked[ index ] = false;
        isSolid[ index ] = false;
        isActive[ index ] = false;
        isFixed[ index ] = false;
        isHighlighted[ index ] = false;
        isPinned[ index ] = false;

        setCoord( 1, index, 1, -MainMidlet.boardHeight );
    }

    /**
     * Strict overlap of two rectangles given as x, y, width and height each, unlike
     * rectOverlapsItem's y-first order; rectangles sharing only an edge do not overlap.
     */
    public static final boolean overlapsRect( int axisOffset, int axisOrthOffset, int axisLength, int axisOrthLength, int axisOffsetOther, int axisOrthOffsetOther, int axisLengthOther, int axisOrthLengthOther )
    {
        boolean oneNearest = rangesOverlap( axisOffset, axisOffsetOther, axisLength, axisLengthOther );
        boolean otherNearest = rangesOverlap( axisOrthOffset, axisOrthOffsetOther, axisOrthLength, axisOrthLengthOther );

        if( true == oneNearest && true == otherNearest )
            return true;

        return false;
    }

    /**
     * Ranges sharing only an end point do not overlap: [0, 10) and [10, 20) give false, [0, 10)
     * and [9, 20) give true.
     */
    private static final boolean rangesOverlap( int axisOffset, int axisOffsetOther, int axisLength, int axisLengthOther )
    {
        int oneNearest = axisOffset + axisLength;
        int otherNearest = axisOffsetOther + axisLengthOther;

        if( ( axisOffset <= axisOffsetOther && oneNearest <= axisOffsetOther ) || ( axisOffset >= otherNearest && oneNearest >= otherNearest ) )
            return false;

        return true;
    }

    /**
     * Like rangesOverlap but a shared end point counts: [0, 10) and [10, 20) give true, while [0,
     * 10) and [11, 20) give false.
     */
    private static final boolean rangesTouch( int axisOffset, int axisOffsetOther, int axisLength, int axisLengthOther )
    {
        int oneNearest = axisOffset + axisLength;
        int otherNearest = axisOffsetOther + axisLengthOther;

        if( ( axisOffset < axisOffsetOther && oneNearest < axisOffsetOther ) || ( axisOffset > otherNearest && oneNearest > otherNearest ) )
            return false;

        return true;
    }

    private static final int findAnyNeighbour( int index, boolean orTouching )
    {
        // Passing −1 as the skipped slot excludes no item.
        return findNeighbour( index, -1, orTouching );
    }

    /**
     * Returns the lowest-indexed item other than skipped whose rectangle overlaps that of index,
     * or -1 if there is none. Touching also counts when orTouching is true. It also
     * registers index in the cells it covers.
     */
    private static final int findNeighbour( int index, int skipped, boolean orTouching )
    {
        // Candidates are limited to items sharing a grid cell with the rectangle, found through
        // markCells, and scanned in slot order.
        short top = getCoord( 1, index, 1 );
        short left = getCoord( 0, index, 1 );
        short width = getCoord( 0, index, 3 );
        short height = getCoord( 1, index, 3 );

        long mask = markCells( index, top, left, width, height );

        for( int i = 0; i < itemCount; i ++ )
        {
            if( 1 == ( mask & 1 ) )
                if( i != skipped )
                    if( true == rectOverlapsItem( top, left, width, height, i, orTouching, 1 ) )
                        return i;

            mask >>= 1;
        }

        return -1;
    }

    private static final boolean overlapsBoth( int index, int other, boolean orTouching, int slot )
    {
        // Both axes use the same touching rule and position slot.
        if( true ==  overlapsOnAxis( 1, index, other, orTouching, slot ) && true == overlapsOnAxis( 0, index, other, orTouching, slot ) )
            return true;

        return false;
    }

    private static final boolean overlapsOnAxis( int axis, int index, int other, boolean orTouching, int slot )
    {
        short originIndex = getCoord( axis, index, slot );
        short lengthIndex = getCoord( axis, index, 3 );
        short originOther = getCoord( axis, other, slot );
        short lengthOther = getCoord( axis, other, 3 );

        // orTouching picks the test: true also accepts ranges that only touch, false needs a
        // strict overlap. slot picks the position slot, 0 for previous and 1 for current.
        if( true == orTouching )
            return rangesTouch( originIndex, originOther, lengthIndex, lengthOther );

        return rangesOverlap( originIndex, originOther, lengthIndex, lengthOther );
    }

    /**
     * Tests top and height on axis 1 and left and width on axis 0, so callers pass y, x, width,
     * height.
     */
    private static final boolean rectOverlapsItem( int top, int left, int width, int height, int index, boolean orTouching, int slot )
    {
        if( true == rangeOverlapsItem( 1, top, height, index, orTouching, slot ) && true == rangeOverlapsItem( 0, left, width, index, orTouching, slot ) )
            return true;

        return false;
    }

    /**
     * Compares a free range with the item's range on axis, taken from the given position slot and
     * its size slot.
     */
    private static final boolean rangeOverlapsItem( int axis, int axisOffset, int axisLength, int index, boolean orTouching, int slot )
    {
        short originOffset = getCoord( axis, index, slot );
        short originLength = getCoord( axis, index, 3 );

        if( true == orTouching )
            return rangesTouch( axisOffset, originOffset, axisLength, originLength );

        return rangesOverlap( axisOffset, originOffset, axisLength, originLength );
    }

    // Per item and axis: slot 0 previous position, 1 position, 2 velocity, 3 size, 4 linked item
    private static short getCoord( int axis, int index, int slot )
    {
        // Item 3's speed on y sits at 3 × 10 + 2 × 2 + 1 = 35.
        return nodeCoords[ ( index * 2 * 5 ) + ( slot * 2 ) + axis ];
    }

    private static final void setCoord( int axis, int index, int slot, int value )
    {
        // The cast keeps the low 16 bits, so values outside the short range wrap.
        nodeCoords[ ( index * 2 * 5 ) + ( slot * 2 ) + axis ] = (short) value;
    }

    /**
     * Stores at index × 8 + count × 2 + axis; a fifth contact on the same item and axis is
     * dropped.
     */
    private static final void addEdge( int axis, int index, int other )
    {
        int countIndex = index * 2 + axis;
        int count = -1;

        if( ( count = edgeCounts[ countIndex ] ) < 4 )
        {
            edgeTargets[ ( index * 4 * 2 ) + ( count * 2 ) + axis ] = (byte) other;

            edgeCounts[ countIndex ] ++;
        }
    }

    private static final int getEdge( int dim, int index, int slot )
    {
        // Only the bound of 4 is checked, not the count; callers stay below edgeCount.
        if( slot < 4 )
           return edgeTargets[ ( index * 4 * 2 ) + ( slot * 2 ) + dim ];

        return -1;
    }

    private static final int edgeCount( int dim, int index )
    {
        return edgeCounts[ index * 2 + dim ];
    }

    /**
     * For every item sharing a grid cell with the given body rectangle and overlapping it, fixed
     * items take a hit (kinds 10 and 11 toggle instead) and bounded linked items are pushed, both
     * by a split from computeSplit with radius as a percentage. Always returns true.
     */
    public static final boolean applyDrag( int itemBodyX, int itemBodyY, int itemBodyWidth, int itemBodyHeight, int radius )
    {
        short radiusPixels = GameUi.fromPercent( 0, radius );

        // Slot −1 sets bit 63, as in markCells, above every item slot.
        long mask = markCells( -1, itemBodyY, itemBodyX, itemBodyWidth, itemBodyHeight );

        for( int i = 0; i < itemCount; i ++ )
        {
            if( 1 == ( mask & 1 ) )
            {
                short otherTop = getCoord( 1, i, 1 );
                short otherLeft = getCoord( 0, i, 1 );
                short otherWidth = getCoord( 0, i, 3 );
                short otherHeight = getCoord( 1, i, 3 );

                if( true == overlapsRect( otherLeft, otherTop, otherWidth, otherHeight, itemBodyX, itemBodyY, itemBodyWidth, itemBodyHeight ) )
                {
                    int[] split = null;

                    if( true == isFixed[ i ] && false == swapKind( i ) )
                    {
                        split = computeSplit( otherLeft, otherTop, otherWidth, otherHeight, itemBodyX, itemBodyY, itemBodyWidth, itemBodyHeight, radiusPixels );

                        if( null == split )
                            applyHit( -1, i, 0, 0, 1, 0 );
                        else
                            applyHit( -1, i, 0, split[ 0 ], 1, split[ 1 ] );
                    }

                    // A linked item reuses the split its hit used, or gets its own push.
                    if( true == hasBounds[ i ] && true == isLinked[ i ] )
                    {
                        if( null == split )
                            pushFromRect( otherLeft, otherTop, otherWidth, otherHeight, itemBodyX, itemBodyY, itemBodyWidth, itemBodyHeight, i, radiusPixels );
                        else
                        {
                            setCoordDelta( 0, i, split[ 0 ] );
                            setCoordDelta( 1, i, split[ 1 ] );
                        }
                    }
                }
            }

            mask >>= 1;
        }

        return true;
    }

    /**
     * Adds the split from computeSplit to the item's speed; returns false and changes nothing when
     * the rectangles do not strictly overlap.
     */
    private static final boolean pushFromRect( int otherLeft, int otherTop, int otherWidth, int otherHeight, int itemBodyX, int itemBodyY, int itemBodyWidth, int itemBodyHeight, int index, int radiusPixels )
    {
        int[] split = null;

        if( ( split = computeSplit( otherLeft, otherTop, otherWidth, otherHeight, itemBodyX, itemBodyY, itemBodyWidth, itemBodyHeight, radiusPixels ) ) != null )
        {
            setCoordDelta( 0, index, split[ 0 ] );
            setCoordDelta( 1, index, split[ 1 ] );

            return true;
        }

        return false;
    }

    /**
     * Returns a push for the other rectangle away from the body, or null unless they overlap on
     * both axes. A deep x overlap beyond halfFixed pushes only on y, otherwise a deep y overlap
     * pushes only on x, and a shallow one pushes half on both. The result is the shared
     * scratchPoint, valid until the next call. With radius 40 and the other at smaller x and y:
     * (0, −40), (−40, 0) or (−20, −20).
     */
    private static final int[] computeSplit( int otherLeft, int otherTop, int otherWidth, int otherHeight, int itemBodyX, int itemBodyY, int itemBodyWidth, int itemBodyHeight, int radiusPixels )
    {
        int depthX = overlapDepth( otherLeft, otherWidth, itemBodyX, itemBodyWidth );
        int depthY = overlapDepth( otherTop, otherHeight, itemBodyY, itemBodyHeight );

        if( 0 >= depthX || 0 >= depthY )
            return null;

        int[] split = scratchPoint;

        int pushX = otherLeft < itemBodyX ? -radiusPixels : radiusPixels;
        int pushY = otherTop < itemBodyY ? -radiusPixels : radiusPixels;

        if( depthX > GameUi.halfFixed )
            pushX = 0;
        else if( depthY > GameUi.halfFixed )
            pushY = 0;
        else
        {
            pushX = pushX >> 1;
            pushY >>= 1;
        }

        split[ 0 ] = pushX;
        split[ 1 ] = pushY;

        return split;
    }

    /**
     * Adds amount to the item's speed slot, not its position.
     */
    private static final void setCoordDelta( int dim, int index, int amount )
    {
        short speed = getCoord( dim, index, 2 );

        setCoord( dim, index, 2, speed + amount );
    }

    /**
     * Hits a fixed item with amount along axis and otherAmount along otherAxis. Kinds 29 and 30
     * gather the speed into their own and break past a threshold, kind 33 is removed by a pushing
     * source not of kind 23, and every other kind goes to applyEffect with no source. Returns
     * whether it reacted.
     */
    private static final boolean applyHit( int source, int index, int axis, int amount, int otherAxis, int otherAmount )
    {
        boolean reacted = false;

        byte type = itemKinds[ index ];

        if( 0 >= itemCooldowns[ index ] || 31 == type || 32 == type || 15 == type || 29 == type || 30 == type )
        {
            switch( type )
            {
                case 29:
                case 30:
                {
                    int sourceSpeed = 0;
                    int sourceOtherSpeed = 0;

                    // The source's speed on an axis counts only when the two did not overlap on
                    // that axis before the step, so only the approach axis adds.
                    if( -1 != source && true == hasBounds[ source ] )
                    {
                        if( false == overlapsOnAxis( axis, source, index, false, 0 ) )
                            sourceSpeed = Math.abs( getCoord( axis, source, 2 ) );

                        if( false == overlapsOnAxis( otherAxis, source, index, false, 0 ) )
                            sourceOtherSpeed = Math.abs( getCoord( otherAxis, source, 2 ) );
                    }

                    short speed = getCoord( axis, index, 2 );
                    short otherSpeed = getCoord( otherAxis, index, 2 );
                    int total = speed + Math.abs( sourceSpeed ) + Math.abs( amount );
                    int otherTotal = otherSpeed + Math.abs( sourceOtherSpeed ) + Math.abs( otherAmount );

                    setCoord( axis, index, 2, total );
                    setCoord( otherAxis, index, 2, otherTotal );

                    int sum = total + otherTotal;
                    int halfPull = pullLimit >> 1;

                    // With halfPull 100, a kind 29 summing 150 loses 100 of speed on axis and
                    // becomes 30, and a kind 30 summing 100 or more breaks.
                    if( 29 == type && sum >= pullLimit || 30 == type && sum >= halfPull )
                    {
                        MainMidlet.spawnEffect( MainMidlet.breakAnim, MainMidlet.breakSprite, getCoord( 0, index, 1 ), getCoord( 1, index, 1 ) );

                        removeItem( index, false );
                    }
                    else if( sum >= halfPull )
                    {
                        setCoord( axis, index, 2, getCoord( axis, index, 2 ) - halfPull );

                        itemKinds[ index ] = 30;
                    }

                    reacted = true;

                    break;
                }
                case 33:
                {
                    byte sourceType;

                    // The kind test passes for every source kind except 23.
                    if( -1 != source && ( ( sourceType = itemKinds[ source ] ) == 9 || sourceType == 15 || sourceType != 23 ) && ( 0 != amount || 0 != otherAmount ) )
                    {
                        removeItem( index, false );

                        reacted = true;
                    }

                    break;
                }
                default:
                    return applyEffect( -1, index );
            }

            if( true == reacted )
                itemCooldowns[ index ] = 1;
        }

        return reacted;
    }

    /**
     * Runs a kind's reaction to being touched or triggered, with source −1 when nothing touched
     * it. Kinds 5 to 8 start or stop moving, 9 and 15 settle, 14 vanishes, 16 and 17 catch the
     * source through dropOrphan, 18 and 19 remove each other, two 23s settle together, 31 and 32
     * bounce a source touching them on y, and 29, 30 and 33 go to applyHit. Returns whether it
     * reacted.
     */
    private static final boolean applyEffect( int source, int index )
    {
        boolean reacted = false;

        byte type = itemKinds[ index ];

        if( 0 >= itemCooldowns[ index ] || 31 == type || 32 == type || 15 == type || 29 == type || 30 == type )
        {
            byte otherType = -1;

            if( -1 != source )
                otherType = itemKinds[ source ];

            byte priority = itemPriorities[ index ];

            switch( type )
            {
                case 5:
                {
                    // Touched by a source while moving on x it stops; otherwise it moves at
                    // pushStep toward smaller x. Kinds 6, 7 and 8 do the same toward larger x,
                    // larger y and smaller y.
                    if( -1 != source && 0 != getCoord( 0, index, 2 ) )
                    {
                        setCoord( 0, index, 2, 0 );
                        setCoord( 1, index, 2, 0 );
                    }
                    else
                    {
                        setCoord( 0, index, 2, -pushStep );
                        setCoord( 1, index, 2, 0 );
                    }

                    reacted = true;

                    break;
                }
                case 6:
                {
                    if( -1 != source && 0 != getCoord( 0, index, 2 ) )
                    {
                        setCoord( 0, index, 2, 0 );
                        setCoord( 1, index, 2, 0 );

                        reacted = true;

                        break;
                    }

                    setCoord( 0, index, 2, +pushStep );
                    setCoord( 1, index, 2, 0 );

                    reacted = true;

                    break;
                }
                case 7:
                {
                    if( -1 != source && 0 != getCoord( 1, index, 2 ) )
                    {
                        setCoord( 1, index, 2, 0 );
                        setCoord( 0, index, 2, 0 );
                    }
                    else
                    {
                        setCoord( 1, index, 2, +pushStep );
                        setCoord( 0, index, 2, 0 );
                    }

                    reacted = true;

                    break;
                }
                case 8:
                {
                    if( -1 != source && 0 != getCoord( 1, index, 2 ) )
                    {
                        setCoord( 1, index, 2, 0 );
                        setCoord( 0, index, 2, 0 );
                    }
                    else
                    {
                        setCoord( 1, index, 2, -pushStep );
                        setCoord( 0, index, 2, 0 );
                    }

                    reacted = true;

                    break;
                }
                case 9:
                case 15:
                {
                    // A kind 15 at idle only starts its count. It settles when advancePriority
                    // calls back after the count passes fuseLength. Kind 9 settles at once.
                    if( 15 == type && -2 >= priority )
                    {
                        itemPriorities[ index ] = -1;

                        break;
                    }

                    if( 9 != type && fuseLength >= priority )
                        break;

                    settleItem( index );

                    reacted = true;

                    break;
                }
                case 14:
                {
                    MainMidlet.spawnEffect( MainMidlet.removalAnim, MainMidlet.removalSprite, getCoord( 0, index, 1 ), getCoord( 1, index, 1 ) );

                    removeItem( index, false );

                    reacted = true;

                    break;
                }
                case 16:
                case 17:
                {
                    if( -1 != source )
                    {
                        dropOrphan( source, index );

                        reacted = true;
                    }

                    break;
                }
                case 18:
                case 19:
                {
                    // 18 reacts only to a 19 source and 19 only to an 18, and then both are
                    // removed.
                    if( -1 != source && ( type != 18 || otherType == 19 ) && ( type != 19 || otherType == 18 ) )
                    {
                        removeItem( index, false );
                        removeItem( source, false );

                        reacted = true;
                    }

                    break;
                }
                case 23:
                {
                    if( -1 != source && otherType == 23 )
                    {
                        settleItem( index );
                        settleItem( source );

                        reacted = true;
                    }

                    break;
                }
                case 29:
                case 30:
                case 33:
                    return applyHit( source, index, 0, 0, 1, 0 );
                case 31:
                case 32:
                {
                    if( -1 != source )
                    {
                        // The source must touch on y and strictly overlap on x, sitting directly
                        // above or below.
                        if( true == overlapsOnAxis( 1, index, source, true, 1 ) && true == overlapsOnAxis( 0, index, source, false, 1 ) )
                        {
                            short offsetIndex = getCoord( 1, source, 2 );

                            if( 0 != offsetIndex )
                            {
                                short linkIndex = getCoord( 1, index, 1 );
                                short linkOther = getCoord( 1, source, 1 );

                                if( 32 == type )
                                {
                                    // The source is launched at full pullLimit away from this item
                                    // along y, and the item stays kind 31 until the next solve.
                                    int offsetLength = linkIndex > linkOther ? -pullLimit : pullLimit;

                                    setCoord( 1, source, 2, offsetLength );

                                    itemKinds[ index ] = 31;
                                }
                                else if( ( linkIndex > linkOther && offsetIndex > 0 ) || ( linkIndex < linkOther && offsetIndex < 0 ) )
                                {
                                    // A kind 31 turns back a source moving toward it, damped by
                                    // extraLargeStep.
                                    short damped = GameUi.fixedMultiply( -offsetIndex, extraLargeStep );

                                    if( Math.abs( damped ) <= Math.abs( snapTolerance ) )
                                        damped = 0;

                                    setCoord( 1, source, 2, damped );
                                }

                                MainMidlet.spawnEffect( MainMidlet.bounceAnim, MainMidlet.bounceSprite, getCoord( 0, index, 1 ), getCoord( 1, index, 1 ) );
                            }

                            // A source touching on y gets this item as its y link whether or not
                            // it bounced.
                            setCoord( 1, source, 4, index );

                            reacted = true;

                            break;
                        }

                        // A source at the side or corner bounces on x through linkPair mode 0;
                        // kinds 31 and 32 have no bounds, so the source's x speed reverses, scaled
                        // by bounceFactor.
                        linkPair( 0, source, index, 0 );
                    }

                    break;
                }
                default:
                    break;
            }

            // Locked kinds 16 and 17 keep the cooldown dropOrphan may have set.
            if( true == reacted && false == isLocked[ index ] )
                itemCooldowns[ index ] = 1;
        }

        return reacted;
    }

    /**
     * Toggles kinds 10 and 11 when off cooldown, triggers nearby fixed unlinked items through
     * slideItem, and returns true so callers skip the hit; other kinds and items on cooldown
     * return false.
     */
    private static final boolean swapKind( int index )
    {
        if( 0 >= itemCooldowns[ index ] )
        {
            switch( itemKinds[ index ])
            {
                case 10:
                {
                    itemKinds[ index ] = 11;
                    break;
                }
                case 11:
                {
                    itemKinds[ index ] = 10;
                    break;
                }
                default:
                    return false;
            }

            slideItem( index, true );

            itemCooldowns[ index ] = 1;

            return true;
        }

        return false;
    }

    private static final boolean hasFlag( int type, int index )
    {
        // Table from flag number to the kinds that have it; flag 9 and unlisted kinds give false.
        switch( index )
        {
            case 10:
                switch( type )
                {
                    case 33:
                        return true;
                }
                break;
            case 0:
                switch( type )
                {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 15:
                    case 18:
                    case 19:
                    case 20:
                    case 23:
                    case 33:
                        return true;
                }
                break;
            case 1:
                switch( type )
                {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 9:
                    case 14:
                    case 15:
                    case 18:
                    case 19:
                    case 20:
                    case 23:
                    case 33:
                        return true;
                }
                break;
            case 2:
                switch( type )
                {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 9:
                    case 15:
                    case 18:
                    case 19:
                    case 20:
                    case 23:
                    case 33:
                        return true;
                }
                break;
            case 3:
                switch( type )
                {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 14:
                    case 15:
                    case 18:
                    case 19:
                    case 20:
                    case 23:
                    case 29:
                    case 30:
                    case 33:
                        return true;
                }
                break;
            case 4:
                switch( type )
                {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 18:
                    case 19:
                    case 20:
                    case 33:
                        return true;
                }
                break;
            case 5:
                switch( type )
                {
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                    case 23:
                    case 29:
                    case 30:
                    case 31:
                    case 32:
                    case 33:
                        return true;
                }
                break;
            case 6:
                switch( type )
                {
                    case 16:
                    case 17:
                        return true;
                }
                break;
            case 7:
                switch( type )
                {
                    case 0:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 14:
                    case 15:
                    case 23:
                    case 29:
                    case 30:
                    case 31:
                    case 32:
                    case 33:
                        return true;
                }
                break;
            case 8:
                switch( type )
                {
                    case 10:
                    case 11:
                        return true;
                }
                break;
            default:
                break;
        }

        return false;
    }

    private static final void swapItems( int indexA, int indexB )
    {
        // Swaps kinds and all ten coordinate shorts of two slots; flags, cooldowns, priorities,
        // cells and edges stay, so solve derives those after ordering.
        if (indexA == indexB)
            return;

        GameUi.swapBytes( itemKinds, indexA, indexB );

        for( int slot = 0; slot < 5; slot++ )
        {
            for( int axis = 0; axis < 2; axis++ )
                swapCoord(axis, indexA, indexB, slot);
        }
    }

    private static final void swapCoord( int axis, int indexA, int indexB, int slot )
    {
        // Swaps one slot on one axis between two items.
        short temp = getCoord( axis, indexA, slot );
        setCoord( axis, indexA, slot, getCoord( axis, indexB, slot ) );
        setCoord( axis, indexB, slot, temp );        
    }
}
