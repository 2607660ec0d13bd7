/*
 * Runs the board side of a game played on an 11-row by 7-column tile grid. The grid lives in
 * static arrays of MainCanvas, and all other state is read from and written to the app canvas.
 * updatePieceTurn is the per-frame driver: it moves the piece sprite and its hit boxes, hands
 * state 3 to updateFalling and calls updateLanding on every frame. It also writes the landed piece
 * into tileGrid and closes the turn with bonuses, the gameMode 2 sweep and the next deal.
 * updateFalling asks computeMoveCode, or computeMoveCodeAlt when rowShift is odd, to turn the
 * piece's overlaps with row 0 into a numeric code, and that code picks the subState and sprite
 * frame that updateLanding finishes. dropIntoRow and its three settle helpers apply a shot to the
 * cells of one row, markMatchingNeighbours and scoreMatchingCells mark and count like-valued
 * neighbours, and the drawing and cut-scene methods work the same app fields.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Keeps no state of its own apart from app. Every method works through that canvas and the static
 * grids of MainCanvas, so what a call does depends on which of those fields the canvas and other
 * methods have set earlier in the frame.
 */
class BoardLogic {

    /**
     * Final, so each BoardLogic stays bound to the one canvas it was built with. Every fixed index
     * used below (rows 0 to 10, columns 0 to 6, sprite cells up to cells[0][90]) assumes that
     * canvas's arrays have at least that size.
     */
    final MainCanvas app;

    BoardLogic(MainCanvas app) {
        // No null check is made here, so a null canvas only fails later, as a NullPointerException
        // on the first field read in whichever method runs first.
        this.app = app;
    }

    /**
     * Sets cellScore to 50 for the cell and for every neighbour holding the same tile value,
     * considering only values up to 7. Neighbours are left and right plus two above and two below.
     * On odd rows the two are at col and col + 1; on even rows at col - 1 and col. Example: from
     * (3,2) the cells checked are (3,1), (3,3), (2,2), (2,3), (4,2) and (4,3). From (4,2) they are
     * (4,1), (4,3), (3,1), (3,2), (5,1) and (5,2). One ring only, with no recursion. Nothing
     * happens unless isPieceAt(row, col). The third parameter is not read.
     */
    public void markMatchingNeighbours(int row, int col, int unused) {
        // The isBall call guards the whole method, so a cell it rejects changes nothing. The <= 7
        // tests below have no lower bound, so a tile value of -1 passes them just as 0 to 7 do.
        if (app.isBall(row, col)) {
            // The != 50 guard only skips rewriting the value that is already there. After this
            // line a centre whose tile is at most 7 holds 50, whatever score it had before the
            // call.
            if (app.cellScore[row][col] != 50 && MainCanvas.tileGrid[row][col] <= 7) {
                app.cellScore[row][col] = 50;
            }

            // col > 0 keeps col - 1 inside the grid. The neighbour must equal the centre, so its
            // own <= 7 test also limits the centre: a centre of 8 or more marks no neighbour at
            // all, and it is not marked itself either.
            if (col > 0 && MainCanvas.tileGrid[row][col] == MainCanvas.tileGrid[row][col - 1] && MainCanvas.tileGrid[row][col - 1] <= 7) {
                if (app.cellScore[row][col - 1] != 50) {
                    app.cellScore[row][col - 1] = 50;
                }
            }

            // col < 6 makes column 6 the last one, so a cell on column 6 has no right neighbour
            // read and a cell on column 0 has no left one.
            if (col < 6 && MainCanvas.tileGrid[row][col] == MainCanvas.tileGrid[row][col + 1] && MainCanvas.tileGrid[row][col + 1] <= 7) {
                if (app.cellScore[row][col + 1] != 50) {
                    app.cellScore[row][col + 1] = 50;
                }
            }

            // Exactly one of the two parity blocks runs for any row. This one compares col and col
            // + 1 in the rows above and below, so on an odd row the col - 1 diagonals are never
            // read.
            if (row % 2 != 0) {
                if (row > 0 && MainCanvas.tileGrid[row][col] == MainCanvas.tileGrid[row - 1][col] && MainCanvas.tileGrid[row - 1][col] <= 7) {
                    if (app.cellScore[row - 1][col] != 50) {
                        app.cellScore[row - 1][col] = 50;
                    }
                }

                // Column 6 of an odd row has no col + 1, so col < 6 drops the diagonal there. Only
                // (row - 1, 6) above and, in the lower pair, (row + 1, 6) below are compared for
                // that cell.
                if (row > 0 && col < 6 && MainCanvas.tileGrid[row][col] == MainCanvas.tileGrid[row - 1][col + 1] && MainCanvas.tileGrid[row - 1][col + 1] <= 7) {
                    if (app.cellScore[row - 1][col + 1] != 50) {
                        app.cellScore[row - 1][col + 1] = 50;
                    }
                }

                // Row 10 is even, so every odd row has a row below it and this bound holds on all
                // of them. Example: from (9, 2) the lower pair is (10, 2) and (10, 3).
                if (row < 10 && MainCanvas.tileGrid[row][col] == MainCanvas.tileGrid[row + 1][col] && MainCanvas.tileGrid[row + 1][col] <= 7) {
                    if (app.cellScore[row + 1][col] != 50) {
                        app.cellScore[row + 1][col] = 50;
                    }
                }

                if (row < 10 && col < 6 && MainCanvas.tileGrid[row][col] == MainCanvas.tileGrid[row + 1][col + 1] && MainCanvas.tileGrid[row + 1][col + 1] <= 7) {
                    if (app.cellScore[row + 1][col + 1] != 50) {
                        app.cellScore[row + 1][col + 1] = 50;
                    }
                }
            }

            // Rows 0 and 10 both land in this block. On row 0 both upper tests fail on row > 0,
            // and on row 10 both lower tests fail on row < 10, so each of those rows compares only
            // its left, right and one remaining pair.
            if (row % 2 == 0) {
                // col > 0 guards col - 1. On column 0 of an even row both diagonals drop out, and
                // only the cells straight above and below at column 0 are compared.
                if (row > 0 && col > 0 && MainCanvas.tileGrid[row][col] == MainCanvas.tileGrid[row - 1][col - 1] && MainCanvas.tileGrid[row - 1][col - 1] <= 7) {
                    if (app.cellScore[row - 1][col - 1] != 50) {
                        app.cellScore[row - 1][col - 1] = 50;
                    }
                }

                if (row > 0 && MainCanvas.tileGrid[row][col] == MainCanvas.tileGrid[row - 1][col] && MainCanvas.tileGrid[row - 1][col] <= 7) {
                    if (app.cellScore[row - 1][col] != 50) {
                        app.cellScore[row - 1][col] = 50;
                    }
                }

                // The lower diagonal for even rows is also at col - 1, mirroring the upper one,
                // and needs both row < 10 and col > 0.
                if (row < 10 && col > 0 && MainCanvas.tileGrid[row][col] == MainCanvas.tileGrid[row + 1][col - 1] && MainCanvas.tileGrid[row + 1][col - 1] <= 7) {
                    if (app.cellScore[row + 1][col - 1] != 50) {
                        app.cellScore[row + 1][col - 1] = 50;
                    }
                }

                if (row < 10 && MainCanvas.tileGrid[row][col] == MainCanvas.tileGrid[row + 1][col] && MainCanvas.tileGrid[row + 1][col] <= 7) {
                    if (app.cellScore[row + 1][col] != 50) {
                        app.cellScore[row + 1][col] = 50;
                    }
                }

                // Row 10 reaches only this block. The write repeats the centre step from the top
                // of the method under the same <= 7 test, so the centre simply stays at 50.
                if (row == 10 && app.cellScore[row][col] != 50 && MainCanvas.tileGrid[row][col] <= 7) {
                    app.cellScore[row][col] = 50;
                }
            }
        }
    }

    /**
     * Counts the neighbours of (row, col) that hold the same tile value, where both this cell and
     * the neighbour pass isFreeCell. The count goes into likeNeighbourGrid[row][col], which is reset to 0
     * first. When the count reaches 2, markMatch(row, col, slot) is called. If the centre holds
     * -1 or one of the excluded values listed below, the count stays 0.
     */
    public void scoreMatchingCells(int row, int col, int slot) {
        // Reset first so a cell scored on an earlier call starts from 0; the loops below only ever
        // add to it.
        MainCanvas.likeNeighbourGrid[row][col] = 0;

        // The 3 by 3 window gives nine positions. The centre and two diagonals are dropped, so at
        // most six neighbours are compared and the count can reach 6.
        for (int nRow = row - 1; nRow <= row + 1; nRow++) {
            for (int nCol = col - 1; nCol <= col + 1; nCol++) {
                // The centre's value does not change inside the loop, so this test gives the same
                // answer on all nine passes: an excluded centre skips every pass and its count
                // stays 0. A centre of 13 is not listed here, but 13 is refused as a neighbour
                // below, so a 13 never gains a count either.
                if (MainCanvas.tileGrid[row][col] == -1 || MainCanvas.tileGrid[row][col] == 9 
                    || MainCanvas.tileGrid[row][col] == 10 || MainCanvas.tileGrid[row][col] == 11 
                    || MainCanvas.tileGrid[row][col] == 15 || MainCanvas.tileGrid[row][col] == 14 
                    || MainCanvas.tileGrid[row][col] == 4 || MainCanvas.tileGrid[row][col] == 16 
                    || MainCanvas.tileGrid[row][col] == 17 || MainCanvas.tileGrid[row][col] == 19 
                    || MainCanvas.tileGrid[row][col] == 18 || MainCanvas.tileGrid[row][col] == 21 
                    || MainCanvas.tileGrid[row][col] == 22 || MainCanvas.tileGrid[row][col] == 23 
                    || (row == nRow && col == nCol)) {
                    continue;
                }
                
                // Skip the two diagonal cells that are not neighbours for this row's offset
                if (app.rowShift % 2 == 0) {
                    // Example: with rowShift 0 an even row keeps (row - 1, col - 1), (row - 1,
                    // col), (row + 1, col - 1) and (row + 1, col) and drops the col + 1 diagonals.
                    // With rowShift 1 the same row drops the col - 1 diagonals instead.
                    // markMatchingNeighbours uses the rowShift 0 layout for every row.
                    if (row % 2 == 0) {
                        if ((nRow == row - 1 && nCol == col + 1) || (nRow == row + 1 && nCol == col + 1)) {
                            continue;
                        }
                    } else {
                        if ((nRow == row - 1 && nCol == col - 1) || (nRow == row + 1 && nCol == col - 1)) {
                            continue;
                        }
                    }
                } else {
                    if (row % 2 != 0) {
                        if ((nRow == row - 1 && nCol == col + 1) || (nRow == row + 1 && nCol == col + 1)) {
                            continue;
                        }
                    } else {
                        if ((nRow == row - 1 && nCol == col - 1) || (nRow == row + 1 && nCol == col - 1)) {
                            continue;
                        }
                    }
                }

                // && stops at the first false and the bounds come first, so the window may reach
                // row -1, row 11, column -1 or column 7 without an index error. This neighbour
                // list adds 13 and leaves out 16 to 23; a neighbour holding one of those higher
                // values still cannot count, because a centre with that value was skipped above.
                if (nRow <= 10 && nRow >= 0 && nCol >= 0 && nCol <= 6 
                    && MainCanvas.tileGrid[nRow][nCol] != -1 && MainCanvas.tileGrid[nRow][nCol] != 9 
                    && MainCanvas.tileGrid[nRow][nCol] != 10 && MainCanvas.tileGrid[nRow][nCol] != 11 
                    && MainCanvas.tileGrid[nRow][nCol] != 4 && MainCanvas.tileGrid[nRow][nCol] != 13 
                    && MainCanvas.tileGrid[nRow][nCol] != 15 && MainCanvas.tileGrid[nRow][nCol] != 14) {

                    // isSupported is asked for the centre again on each equal neighbour, not once
                    // up front. A centre that fails it keeps a count of 0 even when all six
                    // neighbours hold its value.
                    if (MainCanvas.tileGrid[nRow][nCol] == MainCanvas.tileGrid[row][col] && app.isSupported(row, col) && app.isSupported(nRow, nCol)) {
                        MainCanvas.likeNeighbourGrid[row][col]++;
                    }
                    // This test is inside the bounds test but outside the match test. Once the
                    // count is 2, every later in-range neighbour of an accepted type repeats the
                    // markMatch call, even one that does not match. markMatch can therefore see
                    // the same cell several times in one call.
                    if (MainCanvas.likeNeighbourGrid[row][col] >= 2) {
                        app.markMatch(row, col, slot);
                    }
                }
            }
        }
    }

    /**
     * Turns the piece's position over row 0 at app.shotCol into a move code. It uses whether the
     * piece's cellsJ and cellsL boxes overlap the cellsA boxes of row 0, and the tile values
     * there. Returns 0 when no case applies, and hands odd stepParity to computeMoveCodeAlt. Only
     * row 0 is read, and app.shotCol is expected to be 0..6. The largest code used is 125, inside
     * the byte range of -128 to 127, so a new code above 127 would come back negative.
     */
    public byte computeMoveCode() {
        // 0 is the result when no branch below fires. updateFalling treats 0 like the drop codes
        // 2, 8, 10 and 16 and keeps moving the piece down.
        byte code = 0;
        // col indexes baseCells[0] and tileGrid[0] directly, so shotCol must be 0 to 6. In this
        // method col + 1 and col - 1 are read only after a col < 6 or col > 0 test, or where col
        // is fixed at 0 or 6.
        int col = app.shotCol;
        
        // rowShift parity chooses the layout. Even stays here; odd goes to computeMoveCodeAlt,
        // which also swaps which aimStep parity uses the box tests.
        if (app.rowShift % 2 == 0) {

            // With an odd aimStep the piece's left and right boxes are tested against cells col
            // and col + 1 of row 0. With an even aimStep the centre box and the filled or empty
            // pattern of tiles col - 1, col and col + 1 decide.
            if (app.aimStep % 2 != 0) {
                // Code 1 is only a first guess. The if-chain that follows runs in every case and
                // can replace it: for example with 30 when tile (0, col + 1) is 10, or with 2 or
                // 23 when aimStep is 13.
                if (app.game.pieceLeftCells[0][0].intersects(app.game.baseCells[0][col]) 
                    && col < 6 && app.game.pieceRightCells[0][0].intersects(app.game.baseCells[0][col + 1]) 
                    && MainCanvas.tileGrid[0][col] != 10) {
                    
                    code = 1;
                }

                // From here one if-else chain runs, so at most one code from it is kept. Earlier
                // branches shadow later ones that share their conditions.
                if (app.game.pieceLeftCells[0][0].intersects(app.game.baseCells[0][col]) 
                    && col < 6 && app.game.pieceRightCells[0][0].intersects(app.game.baseCells[0][col + 1]) 
                    && MainCanvas.tileGrid[0][col] == 10) {
                    code = 28;
                } else if ((!app.game.pieceLeftCells[0][0].intersects(app.game.baseCells[0][col]) 
                    && col < 6 && !app.game.pieceRightCells[0][0].intersects(app.game.baseCells[0][col + 1])) 
                    || app.aimStep == 13 && MainCanvas.tileGrid[0][col] == -1) {
                    
                    // Code 2, neither box over its cell, is a drop code for updateFalling. With
                    // aimStep 13 it is also chosen whenever tile (0, col) is -1, whatever the
                    // boxes cover and on any column.
                    code = 2;
                } else if (col > 0 
                    && !app.game.pieceLeftCells[0][0].intersects(app.game.baseCells[0][col]) 
                    && col < 6 && app.game.pieceRightCells[0][0].intersects(app.game.baseCells[0][col + 1]) 
                    && MainCanvas.tileGrid[0][col + 1] != 10 
                    && MainCanvas.tileGrid[0][col + 1] != 13 
                    && MainCanvas.tileGrid[0][col + 1] != 14) {
                    
                    // Example: col 0 fails col > 0. The same right-box overlap with an ordinary
                    // tile at (0, 1), one that is not -1, 10, 13 or 14, skips code 3 and reaches
                    // code 125 further down.
                    code = 3;
                } else if (!app.game.pieceLeftCells[0][0].intersects(app.game.baseCells[0][col]) 
                    && col < 6 && app.game.pieceRightCells[0][0].intersects(app.game.baseCells[0][col + 1]) 
                    && MainCanvas.tileGrid[0][col + 1] != 10 
                    && (MainCanvas.tileGrid[0][col + 1] == 13 || MainCanvas.tileGrid[0][col + 1] == 14)) {
                    
                    // Codes 46 and 29 split the right-box-only case by the tile it covers: 13 or
                    // 14 gives 46 and 10 gives 29, on any column below 6.
                    code = 46;
                } else if (!app.game.pieceLeftCells[0][0].intersects(app.game.baseCells[0][col]) 
                    && col < 6 && app.game.pieceRightCells[0][0].intersects(app.game.baseCells[0][col + 1]) 
                    && MainCanvas.tileGrid[0][col + 1] == 10) {
                    
                    code = 29;
                } else if (!app.game.pieceLeftCells[0][0].intersects(app.game.baseCells[0][col]) 
                    && col == 0 
                    && app.game.pieceRightCells[0][0].intersects(app.game.baseCells[0][col + 1]) 
                    && MainCanvas.tileGrid[0][col + 1] != -1 
                    && MainCanvas.tileGrid[0][col + 1] != 10 
                    && MainCanvas.tileGrid[0][col + 1] != 13 
                    && MainCanvas.tileGrid[0][col + 1] != 14) {
                    
                    // Reached only at col 0 with the right box alone over (0, 1). With a -1 there
                    // no branch of this chain matches, and the result stays 0 unless aimStep is
                    // 13.
                    code = 125;
                } else if (app.game.pieceLeftCells[0][0].intersects(app.game.baseCells[0][col]) 
                    && col < 6 
                    && !app.game.pieceRightCells[0][0].intersects(app.game.baseCells[0][col + 1])) {
                    
                    // Code 4 is the left box alone over col. updateFalling sends it, like 12 and
                    // 20, to state 13, which later writes the piece one column to the right.
                    code = 4;
                } else if (app.game.pieceLeftCells[0][0].intersects(app.game.baseCells[0][col]) 
                    && col < 6 
                    && app.game.pieceRightCells[0][0].intersects(app.game.baseCells[0][col + 1]) 
                    && MainCanvas.tileGrid[0][col + 1] == 10 
                    && MainCanvas.tileGrid[0][col] != 10) {
                    
                    // Code 30 needs both boxes over their cells, with (0, col + 1) at 10 and (0,
                    // col) not 10. That is the same overlap that set code 1 above, so in that case
                    // 30 replaces 1.
                    code = 30;
                } else if (app.aimStep == 13 
                    && MainCanvas.tileGrid[0][col] != -1 
                    && MainCanvas.tileGrid[0][col] != 10) {
                    
                    // aimStep 13 catches what the overlap tests missed: a filled (0, col) gives
                    // 23, or 39 when that tile is 10. On column 6 with an odd aimStep only these
                    // and code 2 can fire, so any other odd aimStep returns 0 there.
                    code = 23;
                } else if (app.aimStep == 13 
                    && MainCanvas.tileGrid[0][col] != -1 
                    && MainCanvas.tileGrid[0][col] == 10) {
                    
                    code = 39;
                }
            } else if (MainCanvas.tileGrid[0][col] == -1 
                && col < 6 && MainCanvas.tileGrid[0][col + 1] == -1) {
                
                code = 8;
            } else if (col > 0 
                && MainCanvas.tileGrid[0][col - 1] != -1 
                && col < 6 && MainCanvas.tileGrid[0][col + 1] != -1 
                && MainCanvas.tileGrid[0][col] != 10 
                && MainCanvas.tileGrid[0][col] != 13 
                && MainCanvas.tileGrid[0][col] != 14 
                && app.game.pieceCentreCells[0][0].intersects(app.game.baseCells[0][col])) {
                
                // Code 5 is a plain tile under the centre box with both side tiles filled.
                // updateFalling answers 1, 5, 13, 22, 23, 25 and 45 by setting pausedFlag and
                // calling runState instead of moving the piece.
                code = 5;
            } else if (col > 0 
                && MainCanvas.tileGrid[0][col - 1] != -1 
                && col < 6 
                && MainCanvas.tileGrid[0][col] == 10 
                && app.game.pieceCentreCells[0][0].intersects(app.game.baseCells[0][col])) {
                
                // Code 27 is the filled-left case when (0, col) holds 10. Only the left side is
                // tested for being filled here; (0, col + 1) is not read.
                code = 27;
            } else if (col > 0 
                && MainCanvas.tileGrid[0][col - 1] == -1 
                && col < 6 
                && MainCanvas.tileGrid[0][col + 1] != -1 
                && MainCanvas.tileGrid[0][col + 1] != 10 
                && MainCanvas.tileGrid[0][col + 1] != 13 
                && MainCanvas.tileGrid[0][col + 1] != 14 
                && app.game.pieceCentreCells[0][0].intersects(app.game.baseCells[0][col]) 
                && MainCanvas.tileGrid[0][col] != 13 
                && MainCanvas.tileGrid[0][col] != 14) {
                
                // Example: col 3 with (0, 2) empty and (0, 4) holding 13 fails this test on col +
                // 1 and falls to code 42. The same layout with 10 at (0, 4) fails 42 as well and
                // reaches 31.
                code = 6;
            } else if (col > 0 
                && MainCanvas.tileGrid[0][col - 1] == -1 
                && col < 6 
                && MainCanvas.tileGrid[0][col + 1] != -1 
                && MainCanvas.tileGrid[0][col + 1] != 10 
                && app.game.pieceCentreCells[0][0].intersects(app.game.baseCells[0][col])) {
                
                code = 42;
            } else if (col > 0 
                && MainCanvas.tileGrid[0][col - 1] == -1 
                && col < 6 
                && MainCanvas.tileGrid[0][col + 1] != -1 
                && MainCanvas.tileGrid[0][col + 1] == 10 
                && app.game.pieceCentreCells[0][0].intersects(app.game.baseCells[0][col])) {
                
                code = 31;
            } else if (col > 0 
                && MainCanvas.tileGrid[0][col - 1] != -1 
                && col < 6 
                && MainCanvas.tileGrid[0][col + 1] == -1) {
                
                // Code 7, left filled and right empty, is chosen without any box test.
                // updateFalling sends it to state 11, which moves one column right.
                code = 7;
            } else if (col > 0 
                && MainCanvas.tileGrid[0][col - 1] != -1 
                && col < 6 
                && MainCanvas.tileGrid[0][col + 1] != -1 
                && (MainCanvas.tileGrid[0][col] == 13 || MainCanvas.tileGrid[0][col] == 14)) {
                
                // Both 25 branches hand over to runState in updateFalling. The second is the
                // column 6 form, where there is no (0, col + 1) to test.
                code = 25;
            } else if (col == 6 
                && MainCanvas.tileGrid[0][col - 1] != -1 
                && MainCanvas.tileGrid[0][col] != 10 
                && MainCanvas.tileGrid[0][col] != 13 
                && MainCanvas.tileGrid[0][col] != 14 
                && app.game.pieceCentreCells[0][0].intersects(app.game.baseCells[0][col])) {
                
                code = 25;
            } else if (MainCanvas.tileGrid[0][col] != -1 
                && col < 6 
                && MainCanvas.tileGrid[0][col + 1] == -1 
                && col > 0 
                && MainCanvas.tileGrid[0][col - 1] == -1) {
                
                // Code 18 is a lone tile with both sides empty. 21 is its column 0 form, where
                // only the right side is tested, and updateFalling handles 17, 18 and 21 along one
                // shared path.
                code = 18;
            } else if (col == 0 
                && MainCanvas.tileGrid[0][col] != -1 
                && col < 6 
                && MainCanvas.tileGrid[0][col + 1] == -1) {
                
                code = 21;
            } else if (col == 0 
                && MainCanvas.tileGrid[0][col] != -1 
                && col < 6 
                && MainCanvas.tileGrid[0][col + 1] != -1 
                && MainCanvas.tileGrid[0][col] != 10) {
                
                // At col 0, a filled (0, 0) beside a filled (0, 1) gives 22, or 35 when (0, 0) is
                // 10. An empty (0, 0) beside a filled (0, 1) matches nothing here and returns 0.
                code = 22;
            } else if (col == 0 
                && MainCanvas.tileGrid[0][col] != -1 
                && col < 6 
                && MainCanvas.tileGrid[0][col + 1] != -1 
                && MainCanvas.tileGrid[0][col] == 10) {
                
                code = 35;
            } else if (col == 6 
                && app.game.pieceCentreCells[0][0].intersects(app.game.baseCells[0][col]) 
                && MainCanvas.tileGrid[0][col - 1] == -1) {
                
                // On column 6 with the centre box over (0, 6), an empty (0, 5) gives 24. With (0,
                // 5) filled, a 10 at (0, 6) gives 37 and a 13 or 14 gives 45; a plain tile with a
                // filled left side was already taken by the column 6 code 25 above. Without the
                // centre box over (0, 6) no column 6 case fires and the result is 0.
                code = 24;
            } else if (col == 6 
                && app.game.pieceCentreCells[0][0].intersects(app.game.baseCells[0][col]) 
                && MainCanvas.tileGrid[0][col] == 10) {
                
                code = 37;
            } else if (col == 6 
                && app.game.pieceCentreCells[0][0].intersects(app.game.baseCells[0][col]) 
                && (MainCanvas.tileGrid[0][col] == 13 || MainCanvas.tileGrid[0][col] == 14)) {
                
                code = 45;
            } else if (col == 6 
                && app.game.pieceCentreCells[0][0].intersects(app.game.baseCells[0][col]) 
                && MainCanvas.tileGrid[0][col - 1] != -1 
                && MainCanvas.tileGrid[0][col - 1] != 13 
                && MainCanvas.tileGrid[0][col - 1] != 14 
                && MainCanvas.tileGrid[0][col - 1] != 10) {
                
                code = 5;
            } else if (col == 6 
                && app.game.pieceCentreCells[0][0].intersects(app.game.baseCells[0][col]) 
                && MainCanvas.tileGrid[0][col - 1] != -1 
                && MainCanvas.tileGrid[0][col - 1] != 13 
                && MainCanvas.tileGrid[0][col - 1] != 14 
                && MainCanvas.tileGrid[0][col - 1] == 10) {
                
                code = 25;
            }
        } else {
            // The 0 passed in is what computeMoveCodeAlt returns when none of its branches fire.
            code = computeMoveCodeAlt((byte) 0);
        }
        return code;
    }

    /**
     * The same classification for odd stepParity. The argument is returned when no branch matches.
     * Several branches also set app.rowIndex to 0, so a call changes game state as well as returning a
     * code.
     */
    public byte computeMoveCodeAlt(byte code) {
        // The same column rules hold as in computeMoveCode: shotCol must be 0 to 6, because
        // baseCells[0][col] and tileGrid[0][col] are read with no test.
        int col = app.shotCol;
        // The parities are swapped relative to computeMoveCode. Here an even aimStep uses the left
        // and right boxes, now also paired with cells col - 1 and col, and an odd aimStep uses the
        // centre box with the tile pattern.
        if (app.aimStep % 2 == 0) {
            if (app.game.pieceLeftCells[0][0].intersects(app.game.baseCells[0][col]) 
                && col < 6 && app.game.pieceRightCells[0][0].intersects(app.game.baseCells[0][col + 1])) {
                
                // Code 9, both boxes over col and col + 1, comes first, so it shadows every later
                // branch that tests that same pair of cells.
                code = 9;
            } else if (col > 0 
                && app.game.pieceLeftCells[0][0].intersects(app.game.baseCells[0][col - 1]) 
                && !app.game.pieceRightCells[0][0].intersects(app.game.baseCells[0][col])) {
                
                // Codes 20 and 63 are the single-box cases for the col - 1 and col pair. 63 also
                // needs col < 6, so on column 6 that case falls through to the column 6 block
                // further down.
                code = 20;
            } else if (col > 0 
                && col < 6 
                && !app.game.pieceLeftCells[0][0].intersects(app.game.baseCells[0][col - 1]) 
                && app.game.pieceRightCells[0][0].intersects(app.game.baseCells[0][col])) {
                
                code = 63;
            } else if (col > 0 
                && app.game.pieceLeftCells[0][0].intersects(app.game.baseCells[0][col - 1]) 
                && col < 6 
                && app.game.pieceRightCells[0][0].intersects(app.game.baseCells[0][col]) 
                && MainCanvas.tileGrid[0][col] != 10 
                && MainCanvas.tileGrid[0][col - 1] != 10) {
                
                // Both boxes over col - 1 and col: two tiles that are not 10 give 25, a 10 at (0,
                // col - 1) gives 62, and a 10 at (0, col) gives 60. Example: col 3 with 10 at (0,
                // 2) and 14 at (0, 3) fails 25, 62 and 60 and reaches 91.
                code = 25;
            } else if (col > 0 
                && app.game.pieceLeftCells[0][0].intersects(app.game.baseCells[0][col - 1]) 
                && col < 6 
                && app.game.pieceRightCells[0][0].intersects(app.game.baseCells[0][col]) 
                && MainCanvas.tileGrid[0][col] != 10 
                && MainCanvas.tileGrid[0][col] != 13 
                && MainCanvas.tileGrid[0][col] != 14 
                && MainCanvas.tileGrid[0][col - 1] == 10) {
                
                code = 62;
            } else if (col > 0 
                && app.game.pieceLeftCells[0][0].intersects(app.game.baseCells[0][col - 1]) 
                && col < 6 
                && app.game.pieceRightCells[0][0].intersects(app.game.baseCells[0][col]) 
                && MainCanvas.tileGrid[0][col] == 10) {
                
                code = 60;
            } else if (col == 0 
                && col < 6 
                && app.game.pieceRightCells[0][0].intersects(app.game.baseCells[0][col]) 
                && MainCanvas.tileGrid[0][col] != 10 
                && MainCanvas.tileGrid[0][col] != 13 
                && MainCanvas.tileGrid[0][col] != 14) {
                
                // At col 0 only the right box over (0, 0) is tested. A plain tile gives 22, a 10
                // gives 66 and a 13 or 14 gives 25; the col < 6 part is true whenever col is 0.
                code = 22;
            } else if (col == 0 
                && col < 6 
                && app.game.pieceRightCells[0][0].intersects(app.game.baseCells[0][col]) 
                && MainCanvas.tileGrid[0][col] == 10) {
                
                code = 66;
            } else if (col < 6 
                && app.game.pieceRightCells[0][0].intersects(app.game.baseCells[0][col]) 
                && col > 0 
                && app.game.pieceLeftCells[0][0].intersects(app.game.baseCells[0][col - 1]) 
                && MainCanvas.tileGrid[0][col - 1] == 10 
                && (MainCanvas.tileGrid[0][col] == 13 || MainCanvas.tileGrid[0][col] == 14)) {
                
                code = 91;
            } else if (col == 0 
                && col < 6 
                && app.game.pieceRightCells[0][0].intersects(app.game.baseCells[0][col]) 
                && (MainCanvas.tileGrid[0][col] == 14 || MainCanvas.tileGrid[0][col] == 13)) {
                
                code = 25;
            } else if ((!app.game.pieceLeftCells[0][0].intersects(app.game.baseCells[0][col]) 
                && col < 6 
                && !app.game.pieceRightCells[0][0].intersects(app.game.baseCells[0][col + 1])) 
                || (col == 6 
                && !app.game.pieceLeftCells[0][0].intersects(app.game.baseCells[0][col - 1]) 
                && !app.game.pieceRightCells[0][0].intersects(app.game.baseCells[0][col]))) {
                
                // Code 10 is the drop code of this layout: neither box over its cell. The col and
                // col + 1 pair is tested below column 6, and the col - 1 and col pair on column 6.
                code = 10;
            } else if (!app.game.pieceLeftCells[0][0].intersects(app.game.baseCells[0][col]) 
                && col < 6 
                && app.game.pieceRightCells[0][0].intersects(app.game.baseCells[0][col + 1]) 
                && MainCanvas.tileGrid[0][col + 1] == 10) {
                
                code = 29;
            } else if (col == 6 
                && app.game.pieceRightCells[0][0].intersects(app.game.baseCells[0][col]) 
                && app.game.pieceLeftCells[0][0].intersects(app.game.baseCells[0][col - 1]) 
                && MainCanvas.tileGrid[0][col] == 10 
                && MainCanvas.tileGrid[0][col - 1] != 10 
                && MainCanvas.tileGrid[0][col - 1] != 13 
                && MainCanvas.tileGrid[0][col - 1] != 14) {
                
                // From here to code 97 every branch is for column 6 with the right box over (0,
                // 6). Most of them also set app.rowIndex to 0 before updateFalling sees the code.
                code = 68;
            } else if (col == 6 
                && app.game.pieceRightCells[0][0].intersects(app.game.baseCells[0][col]) 
                && app.game.pieceLeftCells[0][0].intersects(app.game.baseCells[0][col - 1]) 
                && MainCanvas.tileGrid[0][col] != 10 
                && MainCanvas.tileGrid[0][col] != 13 
                && MainCanvas.tileGrid[0][col] != 14 
                && MainCanvas.tileGrid[0][col - 1] == 10) {
                
                code = 80;
                app.rowIndex = 0;
            } else if (col == 6 
                && app.game.pieceRightCells[0][0].intersects(app.game.baseCells[0][col]) 
                && app.game.pieceLeftCells[0][0].intersects(app.game.baseCells[0][col - 1]) 
                && (MainCanvas.tileGrid[0][col - 1] == 14 || MainCanvas.tileGrid[0][col - 1] == 13 || MainCanvas.tileGrid[0][col - 1] == 11) 
                && MainCanvas.tileGrid[0][col] != -1 
                && MainCanvas.tileGrid[0][col] != 10) {
                
                code = 25;
            } else if (col == 6 
                && app.game.pieceRightCells[0][0].intersects(app.game.baseCells[0][col]) 
                && app.game.pieceLeftCells[0][0].intersects(app.game.baseCells[0][col - 1]) 
                && (MainCanvas.tileGrid[0][col - 1] == 13 || MainCanvas.tileGrid[0][col - 1] == 14) 
                && MainCanvas.tileGrid[0][col] == 10) {
                
                code = 99;
                app.rowIndex = 0;
            } else if (col == 6 
                && app.game.pieceRightCells[0][0].intersects(app.game.baseCells[0][col]) 
                && app.game.pieceLeftCells[0][0].intersects(app.game.baseCells[0][col - 1]) 
                && MainCanvas.tileGrid[0][col] == 10 
                && MainCanvas.tileGrid[0][col - 1] == 10) {
                
                code = 91;
                app.rowIndex = 0;
            } else if (col == 6 
                && app.game.pieceRightCells[0][0].intersects(app.game.baseCells[0][col]) 
                && app.game.pieceLeftCells[0][0].intersects(app.game.baseCells[0][col - 1]) 
                && MainCanvas.tileGrid[0][col] != 10 
                && MainCanvas.tileGrid[0][col] != 13 
                && MainCanvas.tileGrid[0][col] != 14 
                && MainCanvas.tileGrid[0][col - 1] != 10 
                && MainCanvas.tileGrid[0][col - 1] != 13 
                && MainCanvas.tileGrid[0][col - 1] != 14) {
                
                code = 25;
                // Of the column 6 branches that give 25, this one and the one after code 87 clear
                // app.rowIndex, while the one for a 13, 14 or 11 at (0, 5) does not.
                // updateFalling's runState path for code 25 leaves rowIndex alone, so these values
                // carry into it.
                app.rowIndex = 0;
            } else if (col == 6 
                && app.game.pieceRightCells[0][0].intersects(app.game.baseCells[0][col]) 
                && !app.game.pieceLeftCells[0][0].intersects(app.game.baseCells[0][col - 1])) {
                
                code = 87;
                app.rowIndex = 0;
            } else if (col == 6 
                && app.game.pieceRightCells[0][0].intersects(app.game.baseCells[0][col]) 
                && app.game.pieceLeftCells[0][0].intersects(app.game.baseCells[0][col - 1]) 
                && MainCanvas.tileGrid[0][col] != 10 
                && (MainCanvas.tileGrid[0][col] == 13 || MainCanvas.tileGrid[0][col] == 14 || MainCanvas.tileGrid[0][col] == 11) 
                && MainCanvas.tileGrid[0][col - 1] != 10) {
                
                code = 25;
                app.rowIndex = 0;
            } else if (col == 6 
                && app.game.pieceRightCells[0][0].intersects(app.game.baseCells[0][col]) 
                && app.game.pieceLeftCells[0][0].intersects(app.game.baseCells[0][col - 1]) 
                && MainCanvas.tileGrid[0][col] != 10 
                && (MainCanvas.tileGrid[0][col] == 13 || MainCanvas.tileGrid[0][col] == 14 || MainCanvas.tileGrid[0][col] == 11) 
                && MainCanvas.tileGrid[0][col - 1] == 10) {
                
                // Example: column 6, both boxes over (0, 5) and (0, 6), 10 at (0, 5) and 13 at (0,
                // 6). This fails the 80, 25, 99, 91, 25, 87 and 25 tests in turn and lands here
                // with 97.
                code = 97;
                app.rowIndex = 0;
            } else if (!app.game.pieceLeftCells[0][0].intersects(app.game.baseCells[0][col]) 
                && col < 6 
                && app.game.pieceRightCells[0][0].intersects(app.game.baseCells[0][col + 1])) {
                
                // Codes 11 and 12 are the last single-box cases for col and col + 1. updateFalling
                // sends 11 to state 14 and 12 to state 13.
                code = 11;
            } else if (app.game.pieceLeftCells[0][0].intersects(app.game.baseCells[0][col]) 
                && col < 6 
                && !app.game.pieceRightCells[0][0].intersects(app.game.baseCells[0][col + 1])) {
                
                code = 12;
            }
        } else if (MainCanvas.tileGrid[0][col] == -1 
            && col < 6 && MainCanvas.tileGrid[0][col + 1] == -1 
            && app.game.pieceCentreCells[0][0].intersects(app.game.baseCells[0][col])) {
            
            code = 16;
        } else if (col > 0 
            && MainCanvas.tileGrid[0][col - 1] != -1 
            && col < 6 && MainCanvas.tileGrid[0][col + 1] != -1 
            && MainCanvas.tileGrid[0][col] == 10 
            && app.game.pieceCentreCells[0][0].intersects(app.game.baseCells[0][col])) {
            
            // With both sides filled, the centre's tile decides: 10 gives 56 and anything else
            // gives 13. updateFalling sends 56, like 53, to state 56.
            code = 56;
        } else if (col > 0 
            && MainCanvas.tileGrid[0][col - 1] != -1 
            && col < 6 && MainCanvas.tileGrid[0][col + 1] != -1 
            && MainCanvas.tileGrid[0][col] != 10 
            && app.game.pieceCentreCells[0][0].intersects(app.game.baseCells[0][col])) {
            
            code = 13;
        } else if (col > 0 
            && MainCanvas.tileGrid[0][col - 1] == -1 
            && app.game.pieceCentreCells[0][0].intersects(app.game.baseCells[0][col]) 
            && col < 6 && MainCanvas.tileGrid[0][col + 1] != -1 
            && MainCanvas.tileGrid[0][col + 1] != 10 
            && MainCanvas.tileGrid[0][col] != 10) {
            
            // Left side empty and right side filled: 14 when neither (0, col) nor (0, col + 1) is
            // 10. The next branch gives 52 when (0, col) itself is 10.
            code = 14;
        } else if (col > 0 
            && MainCanvas.tileGrid[0][col - 1] == -1 
            && col < 6 && MainCanvas.tileGrid[0][col + 1] != -1 
            && app.game.pieceCentreCells[0][0].intersects(app.game.baseCells[0][col]) 
            && MainCanvas.tileGrid[0][col] == 10) {
            
            code = 52;
        } else if (col > 0 
            && MainCanvas.tileGrid[0][col - 1] != -1 
            && col < 6 && MainCanvas.tileGrid[0][col + 1] == -1 
            && app.game.pieceCentreCells[0][0].intersects(app.game.baseCells[0][col])) {
            
            code = 15;
        } else if (MainCanvas.tileGrid[0][col] != -1 
            && col < 6 && MainCanvas.tileGrid[0][col + 1] == -1 
            && col > 0 && MainCanvas.tileGrid[0][col - 1] == -1 
            && app.game.pieceCentreCells[0][0].intersects(app.game.baseCells[0][col])) {
            
            // Code 17 comes from two branches: a lone tile with both sides empty, and the column 0
            // case with an empty (0, 1), where (0, 0) itself is not tested.
            code = 17;
        } else if (MainCanvas.tileGrid[0][col] != -1 
            && col < 6 && col > 0 
            && app.game.pieceCentreCells[0][0].intersects(app.game.baseCells[0][col]) 
            && (MainCanvas.tileGrid[0][col] == 13 || MainCanvas.tileGrid[0][col] == 14) 
            && MainCanvas.tileGrid[0][col + 1] == 10 
            && MainCanvas.tileGrid[0][col - 1] == -1) {
            
            // Code 105 is a 13 or 14 with an empty left side and a 10 on the right. Another filled
            // tile in the same layout gives 120 further down.
            code = 105;
        } else if (col == 0 
            && col < 6 && MainCanvas.tileGrid[0][col + 1] == -1 
            && app.game.pieceCentreCells[0][0].intersects(app.game.baseCells[0][col])) {
            
            code = 17;
        } else if (col == 0 
            && col < 6 && MainCanvas.tileGrid[0][col + 1] != -1 
            && MainCanvas.tileGrid[0][col] != 10 
            && app.game.pieceCentreCells[0][0].intersects(app.game.baseCells[0][col])) {
            
            code = 25;
        } else if (col > 0 
            && MainCanvas.tileGrid[0][col - 1] == -1 
            && app.game.pieceCentreCells[0][0].intersects(app.game.baseCells[0][col]) 
            && col < 6 && MainCanvas.tileGrid[0][col + 1] == 10 
            && (MainCanvas.tileGrid[0][col] != -1 && MainCanvas.tileGrid[0][col] != 10 || MainCanvas.tileGrid[0][col] == 11)) {
            
            code = 120;
        } else if (col == 0 
            && col < 6 && MainCanvas.tileGrid[0][col + 1] != -1 
            && MainCanvas.tileGrid[0][col] == 10 
            && app.game.pieceCentreCells[0][0].intersects(app.game.baseCells[0][col])) {
            
            // At col 0 with (0, 1) filled, any (0, 0) other than 10, an empty one included, has
            // already given 25; a 10 gives 110.
            code = 110;
        } else if (app.aimStep == 13 
            && MainCanvas.tileGrid[0][col] != -1 
            && MainCanvas.tileGrid[0][col] != 10 
            && MainCanvas.tileGrid[0][col] != 13 
            && MainCanvas.tileGrid[0][col] != 14 
            && MainCanvas.tileGrid[0][col - 1] != -1 
            && app.game.pieceCentreCells[0][0].intersects(app.game.baseCells[0][col])) {
            
            // The aimStep 13 cases sort by the left side and the centre tile. A filled left side
            // gives 23, 71 or 25, and an empty one gives 85, 73 or 95, as (0, col) is plain, 10,
            // or 13 or 14.
            code = 23;
        } else if (app.aimStep == 13 
            && MainCanvas.tileGrid[0][col] != -1 
            && MainCanvas.tileGrid[0][col] != 10 
            && MainCanvas.tileGrid[0][col] != 13 
            && MainCanvas.tileGrid[0][col] != 14 
            && MainCanvas.tileGrid[0][col - 1] == -1 
            && app.game.pieceCentreCells[0][0].intersects(app.game.baseCells[0][col])) {
            
            code = 85;
        } else if (app.aimStep == 13 
            && MainCanvas.tileGrid[0][col] == 10 
            && MainCanvas.tileGrid[0][col - 1] != -1 
            && app.game.pieceCentreCells[0][0].intersects(app.game.baseCells[0][col])) {
            
            code = 71;
        } else if (app.aimStep == 13 
            && MainCanvas.tileGrid[0][col] == 10 
            && MainCanvas.tileGrid[0][col - 1] == -1 
            && app.game.pieceCentreCells[0][0].intersects(app.game.baseCells[0][col])) {
            
            code = 73;
        } else if (app.aimStep == 13 
            && (MainCanvas.tileGrid[0][col] == 13 || MainCanvas.tileGrid[0][col] == 14) 
            && MainCanvas.tileGrid[0][col - 1] != -1 
            && app.game.pieceCentreCells[0][0].intersects(app.game.baseCells[0][col])) {
            
            code = 25;
        } else if (app.aimStep == 13 
            && (MainCanvas.tileGrid[0][col] == 13 || MainCanvas.tileGrid[0][col] == 14) 
            && MainCanvas.tileGrid[0][col - 1] == -1 
            && app.game.pieceCentreCells[0][0].intersects(app.game.baseCells[0][col])) {
            
            code = 95;
        }
        // The argument comes back unchanged when nothing matched; computeMoveCode passes 0.
        return code;
    }

    /**
     * Draws the overlay centred at 200 pixels left of screen centre (anchor HCENTER | VCENTER).
     * Example: on a 240 by 320 screen its centre is at (-80, 160). Every HUD cell except
     * index 0 is then advanced by tickCount and drawn.
     */
    public void drawScene(Graphics graphics) {
        // The overlay is drawn with the same position and anchor at the start of drawGame, so both
        // scenes begin from one background placement.
        graphics.drawImage(app.game.overlay, (app.screenWidth() >> 1) - 200, app.screenHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);

        // Index 0 is left out here. drawGame draws it on its own, after everything else, and only
        // when cleared is 1 on state 9.
        for (int i = 0; i < MainCanvas.backdropCells.length; i++) {
            if (i != 0) {
                // update is given the frame's tickCount before paint on each call, so drawing and
                // advancing the cells happen together.
                MainCanvas.backdropCells[i].update(app.tickCount);
                MainCanvas.backdropCells[i].paint(graphics);
            }
        }
    }

    /**
     * Settles the piece's effect on board row rowIndex + 1 at app.shotCol or a neighbour. Which
     * cells are settled depends on which of the piece's cellsJ and cellsL boxes overlap cellsA
     * boxes in that row. rowIndex must be 0..9 so that rowIndex + 1 stays on the board. Branches
     * are tried in order and the first match wins: both boxes over col/col + 1, then over col -
     * 1/col, then single overlaps. Example: rowIndex 2 and column 4 give cellIndex (10 - 3) * 7 +
     * 4 = 53.
     */
    public void dropIntoRow(int rowIndex) {
        // This branch and the next both return at once. When both patterns hold, the col and col +
        // 1 pair wins and settleBelowAndLeft is not reached.
        if (app.game.pieceLeftCells[0][0].intersects(app.game.baseCells[1 + rowIndex][app.shotCol]) 
            && app.shotCol < 6 
            && app.game.pieceRightCells[0][0].intersects(app.game.baseCells[1 + rowIndex][app.shotCol + 1])) {
            
            // column < 6 was tested in the condition above, and settleBelowAndRight relies on it
            // to read column + 1.
            settleBelowAndRight(rowIndex);
            return;
        }

        // Example: at column 3, the right box over (rowIndex + 1, 3) and the left box over
        // (rowIndex + 1, 2), with the left box not over (rowIndex + 1, 3), reaches this branch. It
        // settles column 3 and then column 2.
        if (app.game.pieceRightCells[0][0].intersects(app.game.baseCells[1 + rowIndex][app.shotCol]) 
            && app.shotCol > 0 
            && app.game.pieceLeftCells[0][0].intersects(app.game.baseCells[1 + rowIndex][app.shotCol - 1])) {
            
            // column > 0 was tested in the condition above, and settleBelowAndLeft relies on it
            // to read column - 1.
            settleBelowAndLeft(rowIndex);
            return;
        }

        // The remaining patterns form one if-else chain, so from here on at most one target cell
        // is settled per call.
        if (app.game.pieceLeftCells[0][0].intersects(app.game.baseCells[1 + rowIndex][app.shotCol]) 
            && app.shotCol < 6 
            && !app.game.pieceRightCells[0][0].intersects(app.game.baseCells[1 + rowIndex][app.shotCol + 1])) {
            
            // Settle rule for one target cell, repeated for every target in this file. It applies
            // when the tile is 10, 11, 13 or 14, or on screen 18 subMode 0 when the tile is 0..7
            // (&& binds tighter than ||). A 13 with a piece other than 12, 14 or 15 calls
            // markMatches. A 14 calls refreshCell unless the piece is 12, 14 or 15; in every case
            // a 14 ends the chain there, so it is never claimed. Screen 18 subMode 0 calls
            // dropPiece. Piece 12 on a 10 or 11 sets likeNeighbourGrid to 3 and claims the cell. Any other
            // piece except 15 does the same on an unclaimed cell that is not 11, and piece 14 also
            // skips 13. In gameMode 2 a claim resets rotGrid to 0.
            if (MainCanvas.tileGrid[1 + rowIndex][app.shotCol] == 10 
                || MainCanvas.tileGrid[1 + rowIndex][app.shotCol] == 11 
                || MainCanvas.tileGrid[1 + rowIndex][app.shotCol] == 13 
                || MainCanvas.tileGrid[1 + rowIndex][app.shotCol] == 14 
                || app.game.state == 18 
                && app.game.bonusKind == 0 
                && MainCanvas.tileGrid[1 + rowIndex][app.shotCol] >= 0 
                && MainCanvas.tileGrid[1 + rowIndex][app.shotCol] <= 7) {
                
                // Cells are numbered row by row from the bottom of the board
                int cellIndex = (10 - (1 + rowIndex)) * 7 + app.shotCol;
                // Pieces 12, 14 and 15 on a 13 pass the outer test, but no branch below acts on
                // it. The exception is screen 18 subMode 0, which sends it to checkShotHit.
                if (app.currentType != 12 
                    && app.currentType != 15 
                    && app.currentType != 14 
                    && MainCanvas.tileGrid[1 + rowIndex][app.shotCol] == 13) {
                    
                    app.markSpecialCells();
                } else if (MainCanvas.tileGrid[1 + rowIndex][app.shotCol] == 14) {
                    if (app.currentType != 14 
                        && app.currentType != 15) {
                        
                        if (app.currentType != 12) {
                            app.placeShot(1 + rowIndex, app.shotCol);
                        }
                    }
                } else if (app.game.state == 18 && app.game.bonusKind == 0) {
                    app.checkShotHit(rowIndex);
                } else if (app.currentType == 12) {
                    if (MainCanvas.tileGrid[1 + rowIndex][app.shotCol] == 11 
                        || MainCanvas.tileGrid[1 + rowIndex][app.shotCol] == 10) {
                        
                        MainCanvas.likeNeighbourGrid[1 + rowIndex][app.shotCol] = 3;
                        app.cellMarks[cellIndex] = 1;
                        if (app.gameMode == 2) {
                            MainCanvas.rotGrid[1 + rowIndex][app.shotCol] = 0;
                        }
                    }
                } else if (app.currentType != 12 
                    && app.currentType != 15 
                    && app.cellMarks[cellIndex] == 0 
                    && MainCanvas.tileGrid[1 + rowIndex][app.shotCol] != 11) {
                    
                    if (app.currentType != 14) {
                        MainCanvas.likeNeighbourGrid[1 + rowIndex][app.shotCol] = 3;
                        app.cellMarks[cellIndex] = 1;
                        if (app.gameMode == 2) {
                            MainCanvas.rotGrid[1 + rowIndex][app.shotCol] = 0;
                        }
                    } else if (app.currentType == 14 
                        && MainCanvas.tileGrid[1 + rowIndex][app.shotCol] != 13 
                        && MainCanvas.tileGrid[1 + rowIndex][app.shotCol] != 11) {
                        
                        MainCanvas.likeNeighbourGrid[1 + rowIndex][app.shotCol] = 3;
                        app.cellMarks[cellIndex] = 1;
                        if (app.gameMode == 2) {
                            MainCanvas.rotGrid[1 + rowIndex][app.shotCol] = 0;
                        }
                    }
                }

                // The tile is read again after the calls above, so this test sees whatever value
                // markSpecialCells, placeShot or checkShotHit left there. Piece 12 can both claim
                // a 10 and trigger it in the same call.
                if (app.currentType != 15 
                    && MainCanvas.tileGrid[1 + rowIndex][app.shotCol] == 10) {
                    
                    app.triggerSpecial(1 + rowIndex, app.shotCol, cellIndex);
                }
            }

            // This test is separate from the one above, so a tile of 0 to 7 on screen 18 subMode 0
            // goes through both. A 4 is left out, and only piece 12 acts here.
            if (MainCanvas.tileGrid[1 + rowIndex][app.shotCol] >= 0 
                && MainCanvas.tileGrid[1 + rowIndex][app.shotCol] <= 7 
                && MainCanvas.tileGrid[1 + rowIndex][app.shotCol] != 4) {
                
                int cellIndex = (10 - (1 + rowIndex)) * 7 + app.shotCol;

                if (app.currentType == 12) {
                    app.markNeighbours(1 + rowIndex, app.shotCol, cellIndex);
                }
            }
        } else if (!app.game.pieceLeftCells[0][0].intersects(app.game.baseCells[1 + rowIndex][app.shotCol]) 
            && app.shotCol < 6 
            && app.game.pieceRightCells[0][0].intersects(app.game.baseCells[1 + rowIndex][app.shotCol + 1])) {
            
            if (MainCanvas.tileGrid[1 + rowIndex][app.shotCol + 1] == 10 
                || MainCanvas.tileGrid[1 + rowIndex][app.shotCol + 1] == 11 
                || MainCanvas.tileGrid[1 + rowIndex][app.shotCol + 1] == 13 
                || MainCanvas.tileGrid[1 + rowIndex][app.shotCol + 1] == 14 
                || app.game.state == 18 
                && app.game.bonusKind == 0 
                && MainCanvas.tileGrid[1 + rowIndex][app.shotCol + 1] >= 0 
                && MainCanvas.tileGrid[1 + rowIndex][app.shotCol + 1] <= 7) {
                
                // Example: rowIndex 0 and column 5 target column 6, giving cellIndex (10 - 1) * 7
                // + 6 = 69.
                int cellIndex = (10 - (1 + rowIndex)) * 7 + (app.shotCol + 1);
                
                if (app.currentType != 12 
                    && app.currentType != 15 
                    && app.currentType != 14 
                    && MainCanvas.tileGrid[1 + rowIndex][app.shotCol + 1] == 13) {
                    
                    app.markSpecialCells();
                } else if (MainCanvas.tileGrid[1 + rowIndex][app.shotCol + 1] == 14) {
                    if (app.currentType != 14 && app.currentType != 15) {
                        if (app.currentType != 12) {
                            app.placeShot(1 + rowIndex, app.shotCol + 1);
                        }
                    }
                } else if (app.game.state == 18 && app.game.bonusKind == 0) {
                    app.checkShotHit(rowIndex);
                } else if (app.currentType == 12) {
                    if (MainCanvas.tileGrid[1 + rowIndex][app.shotCol + 1] == 11 
                        || MainCanvas.tileGrid[1 + rowIndex][app.shotCol + 1] == 10) {
                        
                        MainCanvas.likeNeighbourGrid[1 + rowIndex][app.shotCol + 1] = 3;
                        app.cellMarks[cellIndex] = 1;
                        if (app.gameMode == 2) {
                            MainCanvas.rotGrid[1 + rowIndex][app.shotCol + 1] = 0;
                        }
                    }
                } else if (app.currentType != 12 
                    && app.currentType != 15 
                    && app.cellMarks[cellIndex] == 0 
                    && MainCanvas.tileGrid[1 + rowIndex][app.shotCol + 1] != 11) {
                    
                    if (app.currentType != 14) {
                        MainCanvas.likeNeighbourGrid[1 + rowIndex][app.shotCol + 1] = 3;
                        app.cellMarks[cellIndex] = 1;
                        if (app.gameMode == 2) {
                            MainCanvas.rotGrid[1 + rowIndex][app.shotCol + 1] = 0;
                        }
                    } else if (app.currentType == 14 
                        && MainCanvas.tileGrid[1 + rowIndex][app.shotCol + 1] != 13 
                        && MainCanvas.tileGrid[1 + rowIndex][app.shotCol + 1] != 11) {
                        
                        MainCanvas.likeNeighbourGrid[1 + rowIndex][app.shotCol + 1] = 3;
                        app.cellMarks[cellIndex] = 1;
                        if (app.gameMode == 2) {
                            MainCanvas.rotGrid[1 + rowIndex][app.shotCol + 1] = 0;
                        }
                    }
                }

                if (app.currentType != 15 
                    && MainCanvas.tileGrid[1 + rowIndex][app.shotCol + 1] == 10) {
                    
                    app.triggerSpecial(1 + rowIndex, app.shotCol + 1, cellIndex);
                }
            }

            if (MainCanvas.tileGrid[1 + rowIndex][app.shotCol + 1] >= 0 
                && MainCanvas.tileGrid[1 + rowIndex][app.shotCol + 1] <= 7 
                && MainCanvas.tileGrid[1 + rowIndex][app.shotCol + 1] != 4) {
                
                int cellIndex = (10 - (1 + rowIndex)) * 7 + (app.shotCol + 1);

                if (app.currentType == 12) {
                    app.markNeighbours(1 + rowIndex, app.shotCol + 1, cellIndex);
                }
            }
        } else {
            // With aimStep 13, any box over the cell straight below sends the piece to
            // settleStraightBelow, which tests that one cell and nothing else, and the method
            // returns.
            if (app.aimStep == 13 
                && (app.game.pieceLeftCells[0][0].intersects(app.game.baseCells[1 + rowIndex][app.shotCol]) 
                || app.game.pieceRightCells[0][0].intersects(app.game.baseCells[1 + rowIndex][app.shotCol]))) {
                
                settleStraightBelow(rowIndex);
                return;
            }

            // All three boxes over one cell settle that cell. Pieces other than 12, 14 and 15
            // claim it here with no app.rowIndex test.
            if (app.game.pieceLeftCells[0][0].intersects(app.game.baseCells[1 + rowIndex][app.shotCol]) 
                && app.game.pieceRightCells[0][0].intersects(app.game.baseCells[1 + rowIndex][app.shotCol]) 
                && app.game.pieceCentreCells[0][0].intersects(app.game.baseCells[1 + rowIndex][app.shotCol])) {
                
                if (MainCanvas.tileGrid[1 + rowIndex][app.shotCol] == 10 
                    || MainCanvas.tileGrid[1 + rowIndex][app.shotCol] == 11 
                    || MainCanvas.tileGrid[1 + rowIndex][app.shotCol] == 13 
                    || MainCanvas.tileGrid[1 + rowIndex][app.shotCol] == 14 
                    || app.game.state == 18 
                    && app.game.bonusKind == 0 
                    && MainCanvas.tileGrid[1 + rowIndex][app.shotCol] >= 0 
                    && MainCanvas.tileGrid[1 + rowIndex][app.shotCol] <= 7) {
                    
                    int cellIndex = (10 - (1 + rowIndex)) * 7 + app.shotCol;
                    
                    if (app.currentType != 12 
                        && app.currentType != 15 
                        && app.currentType != 14 
                        && MainCanvas.tileGrid[1 + rowIndex][app.shotCol] == 13) {
                        
                        app.markSpecialCells();
                    } else if (MainCanvas.tileGrid[1 + rowIndex][app.shotCol] == 14) {
                        if (app.currentType != 14 && app.currentType != 15) {
                            if (app.currentType != 12) {
                                app.placeShot(1 + rowIndex, app.shotCol);
                            }
                        }
                    } else if (app.game.state == 18 && app.game.bonusKind == 0) {
                        app.checkShotHit(rowIndex);
                    } else if (app.currentType == 12) {
                        if (MainCanvas.tileGrid[1 + rowIndex][app.shotCol] == 11 
                            || MainCanvas.tileGrid[1 + rowIndex][app.shotCol] == 10) {
                            
                            MainCanvas.likeNeighbourGrid[1 + rowIndex][app.shotCol] = 3;
                            app.cellMarks[cellIndex] = 1;
                            if (app.gameMode == 2) {
                                MainCanvas.rotGrid[1 + rowIndex][app.shotCol] = 0;
                            }
                        }
                    } else if (app.currentType != 12 
                        && app.currentType != 15 
                        && app.cellMarks[cellIndex] == 0 
                        && MainCanvas.tileGrid[1 + rowIndex][app.shotCol] != 11) {
                        
                        if (app.currentType != 14) {
                            MainCanvas.likeNeighbourGrid[1 + rowIndex][app.shotCol] = 3;
                            app.cellMarks[cellIndex] = 1;
                            if (app.gameMode == 2) {
                                MainCanvas.rotGrid[1 + rowIndex][app.shotCol] = 0;
                            }
                        } else if (app.currentType == 14 
                            && MainCanvas.tileGrid[1 + rowIndex][app.shotCol] != 13 
                            && MainCanvas.tileGrid[1 + rowIndex][app.shotCol] != 11) {
                            
                            MainCanvas.likeNeighbourGrid[1 + rowIndex][app.shotCol] = 3;
                            app.cellMarks[cellIndex] = 1;
                            if (app.gameMode == 2) {
                                MainCanvas.rotGrid[1 + rowIndex][app.shotCol] = 0;
                            }
                        }
                    }

                    if (app.currentType != 15 
                        && MainCanvas.tileGrid[1 + rowIndex][app.shotCol] == 10) {
                        
                        app.triggerSpecial(1 + rowIndex, app.shotCol, cellIndex);
                    }
                }

                if (MainCanvas.tileGrid[1 + rowIndex][app.shotCol] >= 0 
                    && MainCanvas.tileGrid[1 + rowIndex][app.shotCol] <= 7 
                    && MainCanvas.tileGrid[1 + rowIndex][app.shotCol] != 4) {
                    
                    int cellIndex = (10 - (1 + rowIndex)) * 7 + app.shotCol;

                    if (app.currentType == 12) {
                        app.markNeighbours(1 + rowIndex, app.shotCol, cellIndex);
                    }
                }
            } else if (!app.game.pieceRightCells[0][0].intersects(app.game.baseCells[1 + rowIndex][app.shotCol]) 
                && app.shotCol > 0 
                && app.game.pieceLeftCells[0][0].intersects(app.game.baseCells[1 + rowIndex][app.shotCol - 1])) {
                
                if (MainCanvas.tileGrid[1 + rowIndex][app.shotCol - 1] == 10 
                    || MainCanvas.tileGrid[1 + rowIndex][app.shotCol - 1] == 11 
                    || MainCanvas.tileGrid[1 + rowIndex][app.shotCol - 1] == 13 
                    || MainCanvas.tileGrid[1 + rowIndex][app.shotCol - 1] == 14 
                    || app.game.state == 18 
                    && app.game.bonusKind == 0 
                    && MainCanvas.tileGrid[1 + rowIndex][app.shotCol - 1] >= 0 
                    && MainCanvas.tileGrid[1 + rowIndex][app.shotCol - 1] <= 7) {
                    
                    int cellIndex = (10 - (1 + rowIndex)) * 7 + (app.shotCol - 1);
                    
                    if (app.currentType != 12 
                        && app.currentType != 15 
                        && app.currentType != 14 
                        && MainCanvas.tileGrid[1 + rowIndex][app.shotCol - 1] == 13) {
                        
                        app.markSpecialCells();
                    } else if (MainCanvas.tileGrid[1 + rowIndex][app.shotCol - 1] == 14) {
                        if (app.currentType != 14 && app.currentType != 15) {
                            if (app.currentType != 12) {
                                app.placeShot(1 + rowIndex, app.shotCol - 1);
                            }
                        }
                    } else if (app.game.state == 18 && app.game.bonusKind == 0) {
                        app.checkShotHit(rowIndex);
                    } else if (app.currentType == 12) {
                        if (MainCanvas.tileGrid[1 + rowIndex][app.shotCol - 1] == 11 
                            || MainCanvas.tileGrid[1 + rowIndex][app.shotCol - 1] == 10) {
                            
                            MainCanvas.likeNeighbourGrid[1 + rowIndex][app.shotCol - 1] = 3;
                            app.cellMarks[cellIndex] = 1;
                            if (app.gameMode == 2) {
                                MainCanvas.rotGrid[1 + rowIndex][app.shotCol - 1] = 0;
                            }
                        }
                    } else if (app.currentType != 12 
                        && app.currentType != 15 
                        && app.cellMarks[cellIndex] == 0 
                        && MainCanvas.tileGrid[1 + rowIndex][app.shotCol - 1] != 11) {
                        
                        if (app.currentType != 14) {
                            // For pieces other than 12, 14 and 15, the left neighbour is claimed
                            // only when app.rowIndex is above 0.
                            if (app.rowIndex > 0) {
                                // This reads the field app.rowIndex, not the rowIndex parameter;
                                // the two are separate values.
                                MainCanvas.likeNeighbourGrid[1 + rowIndex][app.shotCol - 1] = 3;
                                app.cellMarks[cellIndex] = 1;
                                if (app.gameMode == 2) {
                                    MainCanvas.rotGrid[1 + rowIndex][app.shotCol - 1] = 0;
                                }
                            }
                        } else if (app.currentType == 14 
                            && MainCanvas.tileGrid[1 + rowIndex][app.shotCol - 1] != 13 
                            && MainCanvas.tileGrid[1 + rowIndex][app.shotCol - 1] != 11) {
                            
                            MainCanvas.likeNeighbourGrid[1 + rowIndex][app.shotCol - 1] = 3;
                            app.cellMarks[cellIndex] = 1;
                            if (app.gameMode == 2) {
                                MainCanvas.rotGrid[1 + rowIndex][app.shotCol - 1] = 0;
                            }
                        }
                    }

                    if (app.currentType != 15 
                        && MainCanvas.tileGrid[1 + rowIndex][app.shotCol - 1] == 10) {
                        
                        app.triggerSpecial(1 + rowIndex, app.shotCol - 1, cellIndex);
                    }
                }

                if (MainCanvas.tileGrid[1 + rowIndex][app.shotCol - 1] >= 0 
                    && MainCanvas.tileGrid[1 + rowIndex][app.shotCol - 1] <= 7 
                    && MainCanvas.tileGrid[1 + rowIndex][app.shotCol - 1] != 4) {
                    
                    int cellIndex = (10 - (1 + rowIndex)) * 7 + (app.shotCol - 1);

                    if (app.currentType == 12) {
                        app.markNeighbours(1 + rowIndex, app.shotCol - 1, cellIndex);
                    }
                }
            } else if (app.game.pieceRightCells[0][0].intersects(app.game.baseCells[1 + rowIndex][app.shotCol]) 
                && app.shotCol > 0 
                && !app.game.pieceLeftCells[0][0].intersects(app.game.baseCells[1 + rowIndex][app.shotCol - 1])) {
                
                if (MainCanvas.tileGrid[1 + rowIndex][app.shotCol] == 10 
                    || MainCanvas.tileGrid[1 + rowIndex][app.shotCol] == 11 
                    || MainCanvas.tileGrid[1 + rowIndex][app.shotCol] == 13 
                    || MainCanvas.tileGrid[1 + rowIndex][app.shotCol] == 14 
                    || app.game.state == 18 
                    && app.game.bonusKind == 0 
                    && MainCanvas.tileGrid[1 + rowIndex][app.shotCol] >= 0 
                    && MainCanvas.tileGrid[1 + rowIndex][app.shotCol] <= 7) {
                    
                    int cellIndex = (10 - (1 + rowIndex)) * 7 + app.shotCol;
                    
                    if (app.currentType != 12 
                        && app.currentType != 15 
                        && app.currentType != 14 
                        && MainCanvas.tileGrid[1 + rowIndex][app.shotCol] == 13) {
                        
                        app.markSpecialCells();
                    } else if (MainCanvas.tileGrid[1 + rowIndex][app.shotCol] == 14) {
                        if (app.currentType != 14 && app.currentType != 15) {
                            if (app.currentType != 12) {
                                app.placeShot(1 + rowIndex, app.shotCol);
                            }
                        }
                    } else if (app.game.state == 18 && app.game.bonusKind == 0) {
                        app.checkShotHit(rowIndex);
                    } else if (app.currentType == 12) {
                        if (MainCanvas.tileGrid[1 + rowIndex][app.shotCol] == 11 
                            || MainCanvas.tileGrid[1 + rowIndex][app.shotCol] == 10) {
                            
                            MainCanvas.likeNeighbourGrid[1 + rowIndex][app.shotCol] = 3;
                            app.cellMarks[cellIndex] = 1;
                            if (app.gameMode == 2) {
                                MainCanvas.rotGrid[1 + rowIndex][app.shotCol] = 0;
                            }
                        }
                    } else if (app.currentType != 12 
                        && app.currentType != 15 
                        && app.cellMarks[cellIndex] == 0 
                        && MainCanvas.tileGrid[1 + rowIndex][app.shotCol] != 11) {
                        
                        if (app.currentType != 14) {
                            MainCanvas.likeNeighbourGrid[1 + rowIndex][app.shotCol] = 3;
                            app.cellMarks[cellIndex] = 1;
                            if (app.gameMode == 2) {
                                MainCanvas.rotGrid[1 + rowIndex][app.shotCol] = 0;
                            }
                        } else if (app.currentType == 14 
                            && MainCanvas.tileGrid[1 + rowIndex][app.shotCol] != 13) {
                            
                            // Piece 14 here refuses only a 13. An 11 never gets this far, since
                            // the test above already needs a tile other than 11.
                            MainCanvas.likeNeighbourGrid[1 + rowIndex][app.shotCol] = 3;
                            app.cellMarks[cellIndex] = 1;
                            if (app.gameMode == 2) {
                                MainCanvas.rotGrid[1 + rowIndex][app.shotCol] = 0;
                            }
                        }
                    }

                    if (app.currentType != 15 
                        && MainCanvas.tileGrid[1 + rowIndex][app.shotCol] == 10) {
                        
                        app.triggerSpecial(1 + rowIndex, app.shotCol, cellIndex);
                    }
                }

                if (MainCanvas.tileGrid[1 + rowIndex][app.shotCol] >= 0 
                    && MainCanvas.tileGrid[1 + rowIndex][app.shotCol] <= 7 
                    && MainCanvas.tileGrid[1 + rowIndex][app.shotCol] != 4) {
                    
                    int cellIndex = (10 - (1 + rowIndex)) * 7 + app.shotCol;

                    if (app.currentType == 12) {
                        app.markNeighbours(1 + rowIndex, app.shotCol, cellIndex);
                    }
                }
            } else if (app.game.pieceRightCells[0][0].intersects(app.game.baseCells[1 + rowIndex][app.shotCol]) 
                && app.shotCol == 0) {
                
                if (MainCanvas.tileGrid[1 + rowIndex][app.shotCol] == 10 
                    || MainCanvas.tileGrid[1 + rowIndex][app.shotCol] == 11 
                    || MainCanvas.tileGrid[1 + rowIndex][app.shotCol] == 13 
                    || MainCanvas.tileGrid[1 + rowIndex][app.shotCol] == 14 
                    || app.game.state == 18 
                    && app.game.bonusKind == 0 
                    && MainCanvas.tileGrid[1 + rowIndex][app.shotCol] >= 0 
                    && MainCanvas.tileGrid[1 + rowIndex][app.shotCol] <= 7) {
                    
                    // Example: rowIndex 9 at column 0 gives (10 - 10) * 7 + 0 = 0, the lowest
                    // cellIndex on the board.
                    int cellIndex = (10 - (1 + rowIndex)) * 7 + app.shotCol;
                    
                    if (app.currentType != 12 
                        && app.currentType != 15 
                        && app.currentType != 14 
                        && MainCanvas.tileGrid[1 + rowIndex][app.shotCol] == 13) {
                        
                        app.markSpecialCells();
                    } else if (MainCanvas.tileGrid[1 + rowIndex][app.shotCol] == 14) {
                        if (app.currentType != 14 && app.currentType != 15) {
                            if (app.currentType != 12) {
                                app.placeShot(1 + rowIndex, app.shotCol);
                            }
                        }
                    } else if (app.game.state == 18 && app.game.bonusKind == 0) {
                        app.checkShotHit(rowIndex);
                    } else if (app.currentType == 12) {
                        if (MainCanvas.tileGrid[1 + rowIndex][app.shotCol] == 11 
                            || MainCanvas.tileGrid[1 + rowIndex][app.shotCol] == 10) {
                            
                            MainCanvas.likeNeighbourGrid[1 + rowIndex][app.shotCol] = 3;
                            app.cellMarks[cellIndex] = 1;
                            if (app.gameMode == 2) {
                                MainCanvas.rotGrid[1 + rowIndex][app.shotCol] = 0;
                            }
                        }
                    } else if (app.currentType != 12 
                        && app.currentType != 15 
                        && app.cellMarks[cellIndex] == 0 
                        && MainCanvas.tileGrid[1 + rowIndex][app.shotCol] != 11) {
                        
                        if (app.currentType != 14) {
                            // As in the left-neighbour case, pieces other than 12, 14 and 15 claim
                            // only when app.rowIndex is above 0.
                            if (app.rowIndex > 0) {
                                MainCanvas.likeNeighbourGrid[1 + rowIndex][app.shotCol] = 3;
                                app.cellMarks[cellIndex] = 1;
                                if (app.gameMode == 2) {
                                    MainCanvas.rotGrid[1 + rowIndex][app.shotCol] = 0;
                                }
                            }
                        } else if (app.currentType == 14 
                            && MainCanvas.tileGrid[1 + rowIndex][app.shotCol] != 13) {
                            
                            MainCanvas.likeNeighbourGrid[1 + rowIndex][app.shotCol] = 3;
                            app.cellMarks[cellIndex] = 1;
                            if (app.gameMode == 2) {
                                MainCanvas.rotGrid[1 + rowIndex][app.shotCol] = 0;
                            }
                        }
                    }

                    if (app.currentType != 15 
                        && MainCanvas.tileGrid[1 + rowIndex][app.shotCol] == 10) {
                        
                        app.triggerSpecial(1 + rowIndex, app.shotCol, cellIndex);
                    }
                }

                if (MainCanvas.tileGrid[1 + rowIndex][app.shotCol] >= 0 
                    && MainCanvas.tileGrid[1 + rowIndex][app.shotCol] <= 7 
                    && MainCanvas.tileGrid[1 + rowIndex][app.shotCol] != 4) {
                    
                    int cellIndex = (10 - (1 + rowIndex)) * 7 + app.shotCol;

                    if (app.currentType == 12) {
                        app.markNeighbours(1 + rowIndex, app.shotCol, cellIndex);
                    }
                }
            }
        }
    }

    /**
     * Applies the settle rule to (rowIndex + 1, column) and then to the cell on its right. The
     * caller must have checked column < 6. The right cell's tile is read after the left cell's
     * calls have run. Pieces other than 12, 14 and 15 claim the left cell only when app.rowIndex > 0.
     */
    public void settleBelowAndRight(int rowIndex) {
        // The first cell's tests and calls all finish before (rowIndex + 1, col + 1) is looked at,
        // so any change they make to tileGrid or cellMarks is seen by the second cell.
        if (MainCanvas.tileGrid[1 + rowIndex][app.shotCol] == 10 
            || MainCanvas.tileGrid[1 + rowIndex][app.shotCol] == 11 
            || MainCanvas.tileGrid[1 + rowIndex][app.shotCol] == 13 
            || MainCanvas.tileGrid[1 + rowIndex][app.shotCol] == 14 
            || app.game.state == 18 
            && app.game.bonusKind == 0 
            && MainCanvas.tileGrid[1 + rowIndex][app.shotCol] >= 0 
            && MainCanvas.tileGrid[1 + rowIndex][app.shotCol] <= 7) {
            
            int cellIndex = (10 - (1 + rowIndex)) * 7 + app.shotCol;
            
            if (app.currentType != 12 
                && app.currentType != 15 
                && app.currentType != 14 
                && MainCanvas.tileGrid[1 + rowIndex][app.shotCol] == 13) {
                
                app.markSpecialCells();
            } else if (MainCanvas.tileGrid[1 + rowIndex][app.shotCol] == 14) {
                if (app.currentType != 14 && app.currentType != 15) {
                    if (app.currentType != 12) {
                        app.placeShot(1 + rowIndex, app.shotCol);
                    }
                }
            } else if (app.game.state == 18 && app.game.bonusKind == 0) {
                // On screen 18 subMode 0 both cells can reach checkShotHit, each time with the
                // same rowIndex, so it can run twice in one call.
                app.checkShotHit(rowIndex);
            } else if (app.currentType == 12) {
                if (MainCanvas.tileGrid[1 + rowIndex][app.shotCol] == 11 
                    || MainCanvas.tileGrid[1 + rowIndex][app.shotCol] == 10) {
                    
                    MainCanvas.likeNeighbourGrid[1 + rowIndex][app.shotCol] = 3;
                    app.cellMarks[cellIndex] = 1;
                    if (app.gameMode == 2) {
                        MainCanvas.rotGrid[1 + rowIndex][app.shotCol] = 0;
                    }
                }
            } else if (app.currentType != 12 
                && app.currentType != 15 
                && app.cellMarks[cellIndex] == 0 
                && MainCanvas.tileGrid[1 + rowIndex][app.shotCol] != 11) {
                
                if (app.currentType != 14) {
                    // The app.rowIndex gate covers this left-hand cell only. The right-hand cell
                    // further down is claimed without it.
                    if (app.rowIndex > 0) {
                        MainCanvas.likeNeighbourGrid[1 + rowIndex][app.shotCol] = 3;
                        app.cellMarks[cellIndex] = 1;
                        if (app.gameMode == 2) {
                            MainCanvas.rotGrid[1 + rowIndex][app.shotCol] = 0;
                        }
                    }
                } else if (app.currentType == 14 
                    && MainCanvas.tileGrid[1 + rowIndex][app.shotCol] != 13 
                    && MainCanvas.tileGrid[1 + rowIndex][app.shotCol] != 11) {
                    
                    MainCanvas.likeNeighbourGrid[1 + rowIndex][app.shotCol] = 3;
                    app.cellMarks[cellIndex] = 1;
                    if (app.gameMode == 2) {
                        MainCanvas.rotGrid[1 + rowIndex][app.shotCol] = 0;
                    }
                }
            }

            if (app.currentType != 15 
                && MainCanvas.tileGrid[1 + rowIndex][app.shotCol] == 10) {
                
                app.triggerSpecial(1 + rowIndex, app.shotCol, cellIndex);
            }
        }

        // For piece 12 on a tile of 0 to 7 other than 4, markNeighbours runs for this cell and
        // then for col + 1 in the last step, so one call can make two neighbour passes.
        if (MainCanvas.tileGrid[1 + rowIndex][app.shotCol] >= 0 
            && MainCanvas.tileGrid[1 + rowIndex][app.shotCol] <= 7 
            && MainCanvas.tileGrid[1 + rowIndex][app.shotCol] != 4) {
            
            int cellIndex = (10 - (1 + rowIndex)) * 7 + app.shotCol;

            if (app.currentType == 12) {
                app.markNeighbours(1 + rowIndex, app.shotCol, cellIndex);
            }
        }

        // col + 1 is read here without a test; dropIntoRow calls this method only after checking
        // col < 6.
        if (MainCanvas.tileGrid[1 + rowIndex][app.shotCol + 1] == 10 
            || MainCanvas.tileGrid[1 + rowIndex][app.shotCol + 1] == 11 
            || MainCanvas.tileGrid[1 + rowIndex][app.shotCol + 1] == 13 
            || MainCanvas.tileGrid[1 + rowIndex][app.shotCol + 1] == 14 
            || app.game.state == 18 
            && app.game.bonusKind == 0 
            && MainCanvas.tileGrid[1 + rowIndex][app.shotCol + 1] >= 0 
            && MainCanvas.tileGrid[1 + rowIndex][app.shotCol + 1] <= 7) {
            
            // Example: rowIndex 3 and column 2 give (10 - 4) * 7 + 3 = 45 for this right-hand
            // cell.
            int cellIndex = (10 - (1 + rowIndex)) * 7 + (app.shotCol + 1);
            
            if (app.currentType != 12 
                && app.currentType != 15 
                && app.currentType != 14 
                && MainCanvas.tileGrid[1 + rowIndex][app.shotCol + 1] == 13) {
                
                app.markSpecialCells();
            } else if (MainCanvas.tileGrid[1 + rowIndex][app.shotCol + 1] == 14) {
                if (app.currentType != 14 && app.currentType != 15) {
                    if (app.currentType != 12) {
                        app.placeShot(1 + rowIndex, app.shotCol + 1);
                    }
                }
            } else if (app.game.state == 18 && app.game.bonusKind == 0) {
                app.checkShotHit(rowIndex);
            } else if (app.currentType == 12) {
                if (MainCanvas.tileGrid[1 + rowIndex][app.shotCol + 1] == 11 
                    || MainCanvas.tileGrid[1 + rowIndex][app.shotCol + 1] == 10) {
                    
                    MainCanvas.likeNeighbourGrid[1 + rowIndex][app.shotCol + 1] = 3;
                    app.cellMarks[cellIndex] = 1;
                    if (app.gameMode == 2) {
                        MainCanvas.rotGrid[1 + rowIndex][app.shotCol + 1] = 0;
                    }
                }
            } else if (app.currentType != 12 
                && app.currentType != 15 
                && app.cellMarks[cellIndex] == 0 
                && MainCanvas.tileGrid[1 + rowIndex][app.shotCol + 1] != 11) {
                
                if (app.currentType != 14) {
                    MainCanvas.likeNeighbourGrid[1 + rowIndex][app.shotCol + 1] = 3;
                    app.cellMarks[cellIndex] = 1;
                    if (app.gameMode == 2) {
                        MainCanvas.rotGrid[1 + rowIndex][app.shotCol + 1] = 0;
                    }
                } else if (app.currentType == 14 
                    && MainCanvas.tileGrid[1 + rowIndex][app.shotCol + 1] != 13 
                    && MainCanvas.tileGrid[1 + rowIndex][app.shotCol + 1] != 11) {
                    
                    MainCanvas.likeNeighbourGrid[1 + rowIndex][app.shotCol + 1] = 3;
                    app.cellMarks[cellIndex] = 1;
                    if (app.gameMode == 2) {
                        MainCanvas.rotGrid[1 + rowIndex][app.shotCol + 1] = 0;
                    }
                }
            }

            if (app.currentType != 15 
                && MainCanvas.tileGrid[1 + rowIndex][app.shotCol + 1] == 10) {
                
                app.triggerSpecial(1 + rowIndex, app.shotCol + 1, cellIndex);
            }
        }

        if (MainCanvas.tileGrid[1 + rowIndex][app.shotCol + 1] >= 0 
            && MainCanvas.tileGrid[1 + rowIndex][app.shotCol + 1] <= 7 
            && MainCanvas.tileGrid[1 + rowIndex][app.shotCol + 1] != 4) {
            
            int cellIndex = (10 - (1 + rowIndex)) * 7 + (app.shotCol + 1);

            if (app.currentType == 12) {
                app.markNeighbours(1 + rowIndex, app.shotCol + 1, cellIndex);
            }
        }
    }

    /**
     * Applies the settle rule to (rowIndex + 1, col) and then to (rowIndex + 1, col - 1). col - 1
     * is read without a test, so the caller must have checked col > 0, as dropIntoRow does. Unlike
     * settleBelowAndRight, neither cell's claim here depends on app.rowIndex.
     */
    public void settleBelowAndLeft(int rowIndex) {
        if (MainCanvas.tileGrid[1 + rowIndex][app.shotCol] == 10 
            || MainCanvas.tileGrid[1 + rowIndex][app.shotCol] == 11 
            || MainCanvas.tileGrid[1 + rowIndex][app.shotCol] == 13 
            || MainCanvas.tileGrid[1 + rowIndex][app.shotCol] == 14 
            || app.game.state == 18 
            && app.game.bonusKind == 0 
            && MainCanvas.tileGrid[1 + rowIndex][app.shotCol] >= 0 
            && MainCanvas.tileGrid[1 + rowIndex][app.shotCol] <= 7) {
            
            int cellIndex = (10 - (1 + rowIndex)) * 7 + app.shotCol;
            
            if (app.currentType != 12 
                && app.currentType != 15 
                && app.currentType != 14 
                && MainCanvas.tileGrid[1 + rowIndex][app.shotCol] == 13) {
                
                app.markSpecialCells();
            } else if (MainCanvas.tileGrid[1 + rowIndex][app.shotCol] == 14) {
                if (app.currentType != 14 && app.currentType != 15) {
                    if (app.currentType != 12) {
                        app.placeShot(1 + rowIndex, app.shotCol);
                    }
                }
            } else if (app.game.state == 18 && app.game.bonusKind == 0) {
                app.checkShotHit(rowIndex);
            } else if (app.currentType == 12) {
                if (MainCanvas.tileGrid[1 + rowIndex][app.shotCol] == 11 
                    || MainCanvas.tileGrid[1 + rowIndex][app.shotCol] == 10) {
                    
                    MainCanvas.likeNeighbourGrid[1 + rowIndex][app.shotCol] = 3;
                    app.cellMarks[cellIndex] = 1;
                    if (app.gameMode == 2) {
                        MainCanvas.rotGrid[1 + rowIndex][app.shotCol] = 0;
                    }
                }
            } else if (app.currentType != 12 
                && app.currentType != 15 
                && app.cellMarks[cellIndex] == 0) {
                
                // The tile 11 refusal for these pieces sits in this nested test rather than in the
                // branch test, with the same effect: among these settle steps only piece 12 claims
                // an 11.
                if (app.currentType != 14) {
                    if (MainCanvas.tileGrid[1 + rowIndex][app.shotCol] != 11) {
                        MainCanvas.likeNeighbourGrid[1 + rowIndex][app.shotCol] = 3;
                        app.cellMarks[cellIndex] = 1;
                        if (app.gameMode == 2) {
                            MainCanvas.rotGrid[1 + rowIndex][app.shotCol] = 0;
                        }
                    }
                } else if (app.currentType == 14 
                    && MainCanvas.tileGrid[1 + rowIndex][app.shotCol] != 13 
                    && MainCanvas.tileGrid[1 + rowIndex][app.shotCol] != 11) {
                    
                    MainCanvas.likeNeighbourGrid[1 + rowIndex][app.shotCol] = 3;
                    app.cellMarks[cellIndex] = 1;
                    if (app.gameMode == 2) {
                        MainCanvas.rotGrid[1 + rowIndex][app.shotCol] = 0;
                    }
                }
            }

            if (app.currentType != 15 
                && MainCanvas.tileGrid[1 + rowIndex][app.shotCol] == 10) {
                
                app.triggerSpecial(1 + rowIndex, app.shotCol, cellIndex);
            }
        }

        if (MainCanvas.tileGrid[1 + rowIndex][app.shotCol] >= 0 
            && MainCanvas.tileGrid[1 + rowIndex][app.shotCol] <= 7 
            && MainCanvas.tileGrid[1 + rowIndex][app.shotCol] != 4) {
            
            int cellIndex = (10 - (1 + rowIndex)) * 7 + app.shotCol;

            if (app.currentType == 12) {
                app.markNeighbours(1 + rowIndex, app.shotCol, cellIndex);
            }
        }

        // Example: column 4 and rowIndex 1 make this cell (2, 3), with cellIndex (10 - 2) * 7 + 3
        // = 59.
        if (MainCanvas.tileGrid[1 + rowIndex][app.shotCol - 1] == 10 
            || MainCanvas.tileGrid[1 + rowIndex][app.shotCol - 1] == 11 
            || MainCanvas.tileGrid[1 + rowIndex][app.shotCol - 1] == 13 
            || MainCanvas.tileGrid[1 + rowIndex][app.shotCol - 1] == 14 
            || app.game.state == 18 
            && app.game.bonusKind == 0 
            && MainCanvas.tileGrid[1 + rowIndex][app.shotCol - 1] >= 0 
            && MainCanvas.tileGrid[1 + rowIndex][app.shotCol - 1] <= 7) {
            
            int cellIndex = (10 - (1 + rowIndex)) * 7 + (app.shotCol - 1);
            
            if (app.currentType != 12 
                && app.currentType != 15 
                && app.currentType != 14 
                && MainCanvas.tileGrid[1 + rowIndex][app.shotCol - 1] == 13) {
                
                app.markSpecialCells();
            } else if (MainCanvas.tileGrid[1 + rowIndex][app.shotCol - 1] == 14) {
                if (app.currentType != 14 && app.currentType != 15) {
                    if (app.currentType != 12) {
                        app.placeShot(1 + rowIndex, app.shotCol - 1);
                    }
                }
            } else if (app.game.state == 18 && app.game.bonusKind == 0) {
                app.checkShotHit(rowIndex);
            } else if (app.currentType == 12) {
                if (MainCanvas.tileGrid[1 + rowIndex][app.shotCol - 1] == 11 
                    || MainCanvas.tileGrid[1 + rowIndex][app.shotCol - 1] == 10) {
                    
                    MainCanvas.likeNeighbourGrid[1 + rowIndex][app.shotCol - 1] = 3;
                    app.cellMarks[cellIndex] = 1;
                    if (app.gameMode == 2) {
                        MainCanvas.rotGrid[1 + rowIndex][app.shotCol - 1] = 0;
                    }
                }
            } else if (app.currentType != 12 
                && app.currentType != 15 
                && app.cellMarks[cellIndex] == 0 
                && MainCanvas.tileGrid[1 + rowIndex][app.shotCol - 1] != 11) {
                
                if (app.currentType != 14) {
                    MainCanvas.likeNeighbourGrid[1 + rowIndex][app.shotCol - 1] = 3;
                    app.cellMarks[cellIndex] = 1;
                    if (app.gameMode == 2) {
                        MainCanvas.rotGrid[1 + rowIndex][app.shotCol - 1] = 0;
                    }
                } else if (app.currentType == 14 
                    && MainCanvas.tileGrid[1 + rowIndex][app.shotCol - 1] != 13 
                    && MainCanvas.tileGrid[1 + rowIndex][app.shotCol - 1] != 11) {
                    
                    MainCanvas.likeNeighbourGrid[1 + rowIndex][app.shotCol - 1] = 3;
                    app.cellMarks[cellIndex] = 1;
                    if (app.gameMode == 2) {
                        MainCanvas.rotGrid[1 + rowIndex][app.shotCol - 1] = 0;
                    }
                }
            }

            if (app.currentType != 15 
                && MainCanvas.tileGrid[1 + rowIndex][app.shotCol - 1] == 10) {
                
                app.triggerSpecial(1 + rowIndex, app.shotCol - 1, cellIndex);
            }
        }

        if (MainCanvas.tileGrid[1 + rowIndex][app.shotCol - 1] >= 0 
            && MainCanvas.tileGrid[1 + rowIndex][app.shotCol - 1] <= 7 
            && MainCanvas.tileGrid[1 + rowIndex][app.shotCol - 1] != 4) {
            
            int cellIndex = (10 - (1 + rowIndex)) * 7 + (app.shotCol - 1);

            if (app.currentType == 12) {
                app.markNeighbours(1 + rowIndex, app.shotCol - 1, cellIndex);
            }
        }
    }

    /**
     * Applies the settle rule to (rowIndex + 1, col) alone; dropIntoRow uses it when aimStep is
     * 13. No claim here depends on app.rowIndex.
     */
    public void settleStraightBelow(int rowIndex) {
        if (MainCanvas.tileGrid[1 + rowIndex][app.shotCol] == 10 
            || MainCanvas.tileGrid[1 + rowIndex][app.shotCol] == 11 
            || MainCanvas.tileGrid[1 + rowIndex][app.shotCol] == 13 
            || MainCanvas.tileGrid[1 + rowIndex][app.shotCol] == 14 
            || app.game.state == 18 
            && app.game.bonusKind == 0 
            && MainCanvas.tileGrid[1 + rowIndex][app.shotCol] >= 0 
            && MainCanvas.tileGrid[1 + rowIndex][app.shotCol] <= 7) {
            
            int cellIndex = (10 - (1 + rowIndex)) * 7 + app.shotCol;
            
            if (app.currentType != 12 
                && app.currentType != 15 
                && app.currentType != 14 
                && MainCanvas.tileGrid[1 + rowIndex][app.shotCol] == 13) {
                
                app.markSpecialCells();
            } else if (MainCanvas.tileGrid[1 + rowIndex][app.shotCol] == 14) {
                if (app.currentType != 14 && app.currentType != 15) {
                    if (app.currentType != 12) {
                        app.placeShot(1 + rowIndex, app.shotCol);
                    }
                }
            } else if (app.game.state == 18 && app.game.bonusKind == 0) {
                app.checkShotHit(rowIndex);
            } else if (app.currentType == 12) {
                if (MainCanvas.tileGrid[1 + rowIndex][app.shotCol] == 11 
                    || MainCanvas.tileGrid[1 + rowIndex][app.shotCol] == 10) {
                    
                    MainCanvas.likeNeighbourGrid[1 + rowIndex][app.shotCol] = 3;
                    app.cellMarks[cellIndex] = 1;
                    if (app.gameMode == 2) {
                        MainCanvas.rotGrid[1 + rowIndex][app.shotCol] = 0;
                    }
                }
            } else if (app.currentType != 12 
                && app.currentType != 15 
                && app.cellMarks[cellIndex] == 0 
                && MainCanvas.tileGrid[1 + rowIndex][app.shotCol] != 11) {
                
                if (app.currentType != 14) {
                    MainCanvas.likeNeighbourGrid[1 + rowIndex][app.shotCol] = 3;
                    app.cellMarks[cellIndex] = 1;
                    if (app.gameMode == 2) {
                        MainCanvas.rotGrid[1 + rowIndex][app.shotCol] = 0;
                    }
                } else if (app.currentType == 14 
                    && MainCanvas.tileGrid[1 + rowIndex][app.shotCol] != 13 
                    && MainCanvas.tileGrid[1 + rowIndex][app.shotCol] != 11) {
                    
                    MainCanvas.likeNeighbourGrid[1 + rowIndex][app.shotCol] = 3;
                    app.cellMarks[cellIndex] = 1;
                    if (app.gameMode == 2) {
                        MainCanvas.rotGrid[1 + rowIndex][app.shotCol] = 0;
                    }
                }
            }

            if (app.currentType != 15 
                && MainCanvas.tileGrid[1 + rowIndex][app.shotCol] == 10) {
                
                app.triggerSpecial(1 + rowIndex, app.shotCol, cellIndex);
            }
        }

        if (MainCanvas.tileGrid[1 + rowIndex][app.shotCol] >= 0 
            && MainCanvas.tileGrid[1 + rowIndex][app.shotCol] <= 7 
            && MainCanvas.tileGrid[1 + rowIndex][app.shotCol] != 4) {
            
            int cellIndex = (10 - (1 + rowIndex)) * 7 + app.shotCol;

            if (app.currentType == 12) {
                app.markNeighbours(1 + rowIndex, app.shotCol, cellIndex);
            }
        }
    }

    /**
     * Draws the board scene in layers. The order is the overlay, drawEmpty, drawSpareE, the
     * backdrop cells other than index 0, the cursor cell, the HUD for modes other than 1 and 2,
     * one backdropSheet frame on states 9, 17 and 18, and backdrop cell 0 last when cleared is 1
     * on state 9. The sheet frame comes from the tier of level, cursor or tierIndex, with
     * overrides on states 17 and 9.
     */
    public void drawGame(Graphics graphics) {
        graphics.drawImage(app.game.overlay, (app.screenWidth() >> 1) - 200, app.screenHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
        app.game.drawEmpty(graphics);
        app.game.drawSpareE(graphics);

        for (int i = 0; i < MainCanvas.backdropCells.length; i++) {
            if (i != 0) {
                MainCanvas.backdropCells[i].update(app.tickCount);
                MainCanvas.backdropCells[i].paint(graphics);
            }
        }

        // -1 remains only when no tier below matches. Every tier sets 0 here; the state 17 and
        // state 9 tests after this chain give the other frames.
        int frame = -1;
        // level / 5 is integer division, so levels 0 to 4 are the first tier, 5 to 9 the second,
        // and so on up to 24. gameMode 1 groups cursor values in threes from 0 to 14, and gameMode
        // 2 uses tierIndex 0 to 4.
        if (app.gameMode == 0 && app.level / 5 == 0 
            || app.gameMode == 1 && (app.cursor == 0 || app.cursor == 1 || app.cursor == 2) 
            || app.gameMode == 2 && app.game.tierIndex == 0) {
            
            frame = 0;
        } else if (app.gameMode == 0 && app.level / 5 == 1 
            || app.gameMode == 1 && (app.cursor == 3 || app.cursor == 4 || app.cursor == 5) 
            || app.gameMode == 2 && app.game.tierIndex == 1) {
            
            frame = 0;
        } else if (app.gameMode == 0 && app.level / 5 == 2 
            || app.gameMode == 1 && (app.cursor == 6 || app.cursor == 7 || app.cursor == 8) 
            || app.gameMode == 2 && app.game.tierIndex == 2) {
            
            frame = 0;
        } else if (app.gameMode == 0 && app.level / 5 == 4 
            || app.gameMode == 1 && (app.cursor == 9 || app.cursor == 10 || app.cursor == 11) 
            || app.gameMode == 2 && app.game.tierIndex == 4) {
            
            frame = 0;
        } else if (app.gameMode == 0 && app.level / 5 == 3 
            || app.gameMode == 1 && (app.cursor == 12 || app.cursor == 13 || app.cursor == 14) 
            || app.gameMode == 2 && app.game.tierIndex == 3) {
            
            frame = 0;
        }

        // Example: gameMode 0 level 22 has level / 5 of 4, which no state 17 test lists, so it
        // keeps frame 0 there. Level 3 gets 2, and gameMode 1 or 2 in the first tier gets 4.
        if (app.game.state == 17) {
            if (app.gameMode == 0 && app.level / 5 == 0 
                || app.gameMode == 1 && (app.cursor == 0 || app.cursor == 1 || app.cursor == 2) 
                || app.gameMode == 2 && app.game.tierIndex == 0) {
                
                if (app.gameMode == 2 || app.gameMode == 1) {
                    frame = 4;
                } else {
                    frame = 2;
                }
            } else if (app.gameMode == 0 && app.level / 5 == 1 
                || app.gameMode == 1 && (app.cursor == 3 || app.cursor == 4 || app.cursor == 5) 
                || app.gameMode == 2 && app.game.tierIndex == 1) {
                
                frame = 2;
            } else if (app.gameMode == 0 && app.level / 5 == 2 
                || app.gameMode == 1 && (app.cursor == 6 || app.cursor == 7 || app.cursor == 8) 
                || app.gameMode == 2 && app.game.tierIndex == 2) {
                
                frame = 2;
            } else if (app.gameMode == 2 && app.game.tierIndex == 4) {
                frame = 2;
            } else if (app.gameMode == 0 && app.level / 5 == 3 
                || app.gameMode == 1 && (app.cursor == 9 || app.cursor == 10 || app.cursor == 11) 
                || app.gameMode == 2 && app.game.tierIndex == 3) {
                
                frame = 2;
            }
        }

        // Applied last, so on state 9 gameMode 2 shows frame 3 for every tierIndex except 4.
        if (app.gameMode == 2 && app.game.tierIndex != 4 && app.game.state == 9) {
            frame = 3;
        }

        MainCanvas.cursorCell.update(app.tickCount);
        MainCanvas.cursorCell.paint(graphics);
        // The HUD is drawn for any gameMode other than 1 and 2.
        if (app.gameMode != 2 && app.gameMode != 1) {
            app.drawHud(graphics);
        }

        // The sheet is painted only on states 9, 17 and 18. State 18 has no override above, so it
        // shows the tier's frame.
        if (app.game.state == 9 || app.game.state == 17 || app.game.state == 18) {
            app.game.backdropSheet.paintFrame(graphics, frame, 0, 0, 0);
        }

        if (app.cleared == 1 && app.game.state == 9) {
            // Only index 0 is drawn here, after the sheet, so it ends up on top of the rest of the
            // scene.
            for (int i = 0; i < MainCanvas.backdropCells.length; i++) {
                if (i == 0) {
                    MainCanvas.backdropCells[i].update(app.tickCount);
                    MainCanvas.backdropCells[i].paint(graphics);
                }
            }
        }
    }

    /**
     * Per-frame update of the falling piece, driven by moveState. The piece's sprite is
     * cells[0][90], and pieceX/pieceY hold its position. Every path that writes the piece to the
     * board sets state 7. State 8 writes it together with its hit boxes. When the tile updater is not
     * idle and the state is 7, the turn closes and the next piece is chosen.
     */
    public void updatePieceTurn(Graphics graphics) {
        // This class only sets pieceVisible to 25 when a turn closes and raises it by one each
        // frame while it is at most 30. Once a turn has closed here it runs 25 to 31, and this
        // test holds unless other code lowers it.
        if (app.pieceVisible >= 25) {
            // State 0 becomes 1 once the piece sprite's timer reaches 140.
            if (app.subState != 7 && app.cells[0][90].getTimer() >= 140 && app.subState == 0) {
                app.subState = 1;
            }

            // currentType -1, set when gameMode 1 deals onto a cleared board, skips placing,
            // moving, boxing and drawing the piece.
            if (app.currentType >= 0 && app.subState != 7) {
                // The sprite is placed at the current position and updated, then the position
                // moves by the sprite's own dx and dy, so the animation drives the piece's motion.
                app.cells[0][90].setX(app.pieceX);
                app.cells[0][90].setY(app.pieceY);
                app.cells[0][90].setZ(0);
                app.cells[0][90].update(app.tickCount);
                app.pieceX += app.cells[0][90].getDx();
                app.pieceY += app.cells[0][90].getDy();
                // The four box kinds are filled with ids 12 to 15 and then shifted by the piece
                // position. pieceX and pieceY have already moved by dx and dy at this point, so
                // the boxes sit one step ahead of where the sprite was placed this frame.
                app.cells[0][90].fillBox(app.game.pieceBaseCells[0], 12);
                app.cells[0][90].fillBox(app.game.pieceLeftCells[0], 13);
                app.cells[0][90].fillBox(app.game.pieceCentreCells[0], 14);
                app.cells[0][90].fillBox(app.game.pieceRightCells[0], 15);
                // Only [0][0] of each box array is shifted, and that is the only element the
                // overlap tests in this class read.
                app.game.pieceBaseCells[0][0].x = app.game.pieceBaseCells[0][0].x + app.pieceX;
                app.game.pieceBaseCells[0][0].y = app.game.pieceBaseCells[0][0].y + app.pieceY;
                app.game.pieceLeftCells[0][0].x = app.game.pieceLeftCells[0][0].x + app.pieceX;
                app.game.pieceLeftCells[0][0].y = app.game.pieceLeftCells[0][0].y + app.pieceY;
                app.game.pieceCentreCells[0][0].x = app.game.pieceCentreCells[0][0].x + app.pieceX;
                app.game.pieceCentreCells[0][0].y = app.game.pieceCentreCells[0][0].y + app.pieceY;
                app.game.pieceRightCells[0][0].x = app.game.pieceRightCells[0][0].x + app.pieceX;
                app.game.pieceRightCells[0][0].y = app.game.pieceRightCells[0][0].y + app.pieceY;
                app.cells[0][90].paint(graphics);
            }
        }

        // State 2 slides the piece right 11 pixels a frame once the timer reaches 100. Example:
        // pieceX 0 and selectedX 30 give 11, 22 and 33, and on the frame after, with 33 not below
        // 30, the state becomes 3.
        if (app.subState == 2 && app.cells[0][90].getTimer() >= 100) {
            if (app.pieceX < app.selectedX) {
                app.pieceX = app.pieceX + 11;
            } else {
                app.subState = 3;
                // With landed set, the first updateFalling call that finds no landing row adds 13
                // to pieceY and clears it, without classifying on that frame.
                app.landed = true;
            }
        }

        // updateFalling runs only in state 3. updateLanding runs on every frame and acts only on
        // the states it knows.
        if (app.subState == 3) {
            updateFalling();
        }

        updateLanding();
        // State 6 finishes the landing animation. Pieces 15 and 12 end once their own frames, 157
        // and 158, have run 200 and 160 ticks.
        if (app.subState == 6) {
            if (app.currentType == 15 && app.cells[0][90].getAnimation() == 157 
                || app.currentType == 12 && app.cells[0][90].getAnimation() == 158) {
                
                if (app.currentType == 15 && app.cells[0][90].getTimer() >= 200) {
                    app.subState = 7;
                    if (app.gameMode == 1) {
                        MainCanvas.turnCount++;
                    }
                }

                if (app.currentType == 12 && app.cells[0][90].getTimer() >= 160) {
                    app.subState = 7;
                    if (app.gameMode == 1) {
                        MainCanvas.turnCount++;
                    }
                }
            }

            // A piece 15 or 12 still on the frame numbered like its type is switched here to 157
            // or 158, and from the next frame the end tests above apply to it.
            if (app.currentType == 15 && app.cells[0][90].getAnimation() == 15 
                && app.cells[0][90].getAnimation() != 157 
                || app.currentType == 12 && app.cells[0][90].getAnimation() == 12 
                && app.cells[0][90].getAnimation() != 158) {
                
                if (app.currentType == 15) {
                    app.cells[0][90].setAnimation(157);
                    // playSound(8) is sent when piece 15 switches to frame 157. updateFalling
                    // sends the same key when it sets that frame.
                    app.playSound(8);
                } else {
                    app.cells[0][90].setAnimation(158);
                }
            }

            // Screen 18 subMode 0, pieces 0 to 7. After frame 168, set by updateLanding, has run
            // 170 ticks, the saved position is restored and frame 178 starts. The turn ends only
            // on a frame where the timer equals 200 exactly.
            if (app.game.state == 18 && app.game.bonusKind == 0 && app.currentType >= 0 && app.currentType <= 7) {
                if (app.cells[0][90].getAnimation() == 168 && app.cells[0][90].getTimer() >= 170) {
                    app.pieceX = app.savedX;
                    app.pieceY = app.savedY;
                    app.cells[0][90].setAnimation(178);
                }

                if (app.cells[0][90].getTimer() == 200) {
                    app.subState = 7;
                }
            }

            // Piece 15 reaching frame 10 shuffles colours while typeCount is 0; typeCount is
            // zeroed again when the turn closes.
            if (app.currentType == 15 && app.cells[0][90].getFrame() == 10) {
                if (app.typeCount == 0) {
                    app.shuffleColors();
                }
            } else if (app.currentType != 15 && app.currentType != 12 
                && (app.game.state == 9 || app.game.state == 18 && app.game.bonusKind == 1) 
                && app.cells[0][90].getTimer() >= 40) {

                // Other pieces on state 9, or on screen 18 subMode 1, are written to (rowIndex,
                // shotCol) once the timer reaches 40. The board slot gets new Cell objects rather
                // than the pooled boxes that state 8 uses.
                app.cells[0][90].setTimer(0);
                MainCanvas.tileGrid[app.rowIndex][app.shotCol] = app.currentType;
                // snapshotGrid copies the value just written, so the two grids agree for this
                // cell.
                MainCanvas.snapshotGrid[app.rowIndex][app.shotCol] = MainCanvas.tileGrid[app.rowIndex][app.shotCol];
                app.game.cellX[app.rowIndex][app.shotCol] = app.pieceX;
                app.game.cellY[app.rowIndex][app.shotCol] = app.pieceY;
                // cellIndex runs 0 to 76 on the 11 by 7 board, so board sprites are cells[0][10]
                // to cells[0][86], clear of the piece sprite at cells[0][90]. Example: rowIndex 10
                // and shotCol 3 give 3 and sprite 13.
                int cellIndex = (10 - app.rowIndex) * 7 + app.shotCol;
                app.setCellOwner(app.rowIndex, app.shotCol, 0);
                app.cells[0][10 + cellIndex].setAnimation(app.currentType);
                app.game.baseCells[app.rowIndex][app.shotCol] = new Cell();
                app.game.leftCells[app.rowIndex][app.shotCol] = new Cell();
                app.game.centreCells[app.rowIndex][app.shotCol] = new Cell();
                app.game.rightCells[app.rowIndex][app.shotCol] = new Cell();
                app.subState = 7;
                if (app.gameMode == 1) {
                    MainCanvas.turnCount++;
                }

                // rotGrid 2 marks a cell placed this turn. The gameMode 2 sweep at turn close
                // turns it into 1 or 0.
                if (app.gameMode == 2) {
                    MainCanvas.rotGrid[app.rowIndex][app.shotCol] = 2;
                    app.cellScore[app.rowIndex][app.shotCol] = MainCanvas.tileGrid[app.rowIndex][app.shotCol];
                }
            }
        }

        // State 8 comes from updateLanding once state 5's shot motion finishes. It writes the cell
        // at once, with no timer wait.
        if (app.subState == 8) {
            MainCanvas.tileGrid[app.rowIndex][app.shotCol] = app.currentType;
            MainCanvas.snapshotGrid[app.rowIndex][app.shotCol] = MainCanvas.tileGrid[app.rowIndex][app.shotCol];
            app.game.cellX[app.rowIndex][app.shotCol] = app.pieceX;
            app.game.cellY[app.rowIndex][app.shotCol] = app.pieceY;
            int cellIndex = (10 - app.rowIndex) * 7 + app.shotCol;
            app.setCellOwner(app.rowIndex, app.shotCol, 0);
            app.cells[0][10 + cellIndex].setAnimation(app.currentType);
            app.game.baseCells[app.rowIndex][app.shotCol] = new Cell();
            app.game.leftCells[app.rowIndex][app.shotCol] = new Cell();
            app.game.centreCells[app.rowIndex][app.shotCol] = new Cell();
            app.game.rightCells[app.rowIndex][app.shotCol] = new Cell();
            // The cell sprite fills the pooled boxes for this cellIndex. Element 0 of each pool
            // becomes the board's box, shifted by the cell's stored x and y. Board slot and pool
            // then hold the same object, so a later change to one is seen through the other.
            app.cells[0][10 + cellIndex].fillBox(app.game.baseCellPool[cellIndex], 12);
            app.cells[0][10 + cellIndex].fillBox(app.game.leftCellPool[cellIndex], 13);
            app.cells[0][10 + cellIndex].fillBox(app.game.centreCellPool[cellIndex], 14);
            app.cells[0][10 + cellIndex].fillBox(app.game.rightCellPool[cellIndex], 15);
            app.game.baseCells[app.rowIndex][app.shotCol] = app.game.baseCellPool[cellIndex][0];
            app.game.baseCells[app.rowIndex][app.shotCol].x = app.game.baseCells[app.rowIndex][app.shotCol].x + app.game.cellX[app.rowIndex][app.shotCol];
            app.game.baseCells[app.rowIndex][app.shotCol].y = app.game.baseCells[app.rowIndex][app.shotCol].y + app.game.cellY[app.rowIndex][app.shotCol];
            app.game.leftCells[app.rowIndex][app.shotCol] = app.game.leftCellPool[cellIndex][0];
            app.game.leftCells[app.rowIndex][app.shotCol].x = app.game.leftCells[app.rowIndex][app.shotCol].x + app.game.cellX[app.rowIndex][app.shotCol];
            app.game.leftCells[app.rowIndex][app.shotCol].y = app.game.leftCells[app.rowIndex][app.shotCol].y + app.game.cellY[app.rowIndex][app.shotCol];
            app.game.centreCells[app.rowIndex][app.shotCol] = app.game.centreCellPool[cellIndex][0];
            app.game.centreCells[app.rowIndex][app.shotCol].x = app.game.centreCells[app.rowIndex][app.shotCol].x + app.game.cellX[app.rowIndex][app.shotCol];
            app.game.centreCells[app.rowIndex][app.shotCol].y = app.game.centreCells[app.rowIndex][app.shotCol].y + app.game.cellY[app.rowIndex][app.shotCol];
            app.game.rightCells[app.rowIndex][app.shotCol] = app.game.rightCellPool[cellIndex][0];
            app.game.rightCells[app.rowIndex][app.shotCol].x = app.game.rightCells[app.rowIndex][app.shotCol].x + app.game.cellX[app.rowIndex][app.shotCol];
            app.game.rightCells[app.rowIndex][app.shotCol].y = app.game.rightCells[app.rowIndex][app.shotCol].y + app.game.cellY[app.rowIndex][app.shotCol];
            app.subState = 7;
            if (app.gameMode == 1) {
                MainCanvas.turnCount++;
            }

            if (app.gameMode == 2) {
                MainCanvas.rotGrid[app.rowIndex][app.shotCol] = 2;
                app.cellScore[app.rowIndex][app.shotCol] = MainCanvas.tileGrid[app.rowIndex][app.shotCol];
            }
        }

        // Stops at 31, because the test still allows one increment when the value is 30.
        if (app.pieceVisible <= 30) {
            app.pieceVisible++;
        }

        // && evaluates advanceMoveTimer first, so it is called on every frame and its timer runs
        // while the piece is still moving. The turn closes on the first frame it returns false
        // with state 7.
        if (!app.tileUpdater.advanceMoveTimer() && app.subState == 7) {
            // Per-turn flags are reset before anything below reads them. With flashOn now false,
            // the notice test in the gameMode 2 block depends on winState alone.
            app.rowIndex = 1;
            app.flashOn = false;
            app.lineBonusSet = false;
            app.scoreBonusSet = false;
            if (app.gameMode == 2) {
                // gameMode 2 sweep. Cells at -1 get rotGrid -1. Cells placed this turn (rotGrid 2)
                // become 1 for tile values up to 7 and 0 otherwise, and have cellFlags, owner and
                // movingTileGrid reset. A cellChanged value of exactly 100 is cleared.
                for (int gridRow = 10; gridRow >= 0; gridRow--) {
                    for (int gridCol = 0; gridCol < 7; gridCol++) {
                        int cellIndex = (10 - gridRow) * 7 + gridCol;
                        // cellChanged values other than 100 are left as they are.
                        if (app.cellChanged[cellIndex] == 100) {
                            app.cellChanged[cellIndex] = 0;
                        }

                        if (MainCanvas.tileGrid[gridRow][gridCol] == -1) {
                            MainCanvas.rotGrid[gridRow][gridCol] = -1;
                        } else if (MainCanvas.rotGrid[gridRow][gridCol] == 2) {
                            if (MainCanvas.tileGrid[gridRow][gridCol] == -1) {
                                MainCanvas.rotGrid[gridRow][gridCol] = -1;
                            } else if (MainCanvas.tileGrid[gridRow][gridCol] <= 7) {
                                MainCanvas.rotGrid[gridRow][gridCol] = 1;
                            } else {
                                MainCanvas.rotGrid[gridRow][gridCol] = 0;
                            }

                            // Only cells placed this turn have cellDone, owner and cellScore reset
                            // here. cellScore takes the tile value back, replacing any score such
                            // as the 50 that markMatchingNeighbours writes.
                            app.cellDone[cellIndex] = 0;
                            app.setCellOwner(gridRow, gridCol, 0);
                            app.cellScore[gridRow][gridCol] = MainCanvas.tileGrid[gridRow][gridCol];
                        }
                    }
                }

                // The order of these two tests matters. When difficulty is a multiple of 5,
                // winState 5 (set by TileUpdater every bonusThreshold-th removal) becomes 1, so the
                // increment below is skipped and the notice shows instead. Example: difficulty 10
                // with winState 5 gives winState 1 and the notice.
                // Difficulty 7 with winState 5 gives difficulty 8 and winState 0.
                if (app.game.difficulty % 5 == 0 && app.winState == 5) {
                    app.winState = 1;
                }

                if (app.winState == 5) {
                    app.game.difficulty++;
                    app.winState = 0;
                }

                if (app.winState == 1 && !app.flashOn) {
                    app.showNotice = true;
                    app.cells[1][0].setAnimation(2);
                    app.eventFlag = 0;
                    app.queueEvent(7, 30, 0, 0, 0, 0, 0);
                }
            }

            // Screen 18 subMode 1 adds 500 to count at each turn close unless bonusPending is set,
            // and bonusPending is cleared either way, so each setting holds back one 500. Example:
            // count 1200 becomes 1700.
            if (app.game.state == 18 && app.game.bonusKind == 1) {
                if (!app.bonusPending) {
                    app.game.count = app.game.count + 500;
                }

                if (app.bonusPending) {
                    app.bonusPending = false;
                }
            }

            // comboCount is folded into bestCombo and cleared unless keepScore is 1. keepScore
            // itself is cleared every turn, so it must be set again before the next one for
            // comboCount to carry over.
            if (app.keepScore != 1) {
                app.game.bestCombo = app.maxOf(app.game.bestCombo, app.game.comboCount);
                app.game.comboCount = 0;
            }

            app.keepScore = 0;
            app.lineAvail = true;
            app.scoreAvail = true;
            // scoreAvail and lineAvail were just set true. comboCount was zeroed just above unless
            // keepScore was 1, so the score bonus can fire only on a turn that kept it. Firing it
            // clears scoreAvail, which blocks the line bonus on the same turn.
            if (app.game.state == 9 && app.gameMode != 1) {
                if (app.game.comboCount >= 3 && app.scoreAvail) {
                    app.scoreBonusSet = true;
                    app.scoreAvail = false;
                    // The sound index is comboCount itself, which is 3 or more here.
                    app.playSound(app.game.comboCount);
                    app.queueEvent(4, 0, 0, 0, 0, 0, 401);
                }

                if (app.game.state == 9) {
                    // comboLevel takes this turn's popsThisTurn before it is reset below. A total above
                    // 5 gives the line bonus.
                    app.game.comboLevel = app.game.popsThisTurn;
                }

                if (app.game.comboLevel > 5 && app.lineAvail && app.scoreAvail) {
                    app.lineBonusSet = true;
                    app.scoreAvail = false;
                    app.lineAvail = false;
                    app.playSound(21);
                    app.queueEvent(3, 0, 0, 0, 0, 0, 401);
                }

                // popsThisTurn is cleared only on state 9 in gameModes other than 1, after
                // comboLevel has copied it.
                app.game.popsThisTurn = 0;
            }

            // eventBusy lets the auto-finish fire once. It is also held back on a turn that gave
            // either bonus.
            if (app.game.state == 9 && app.gameMode != 2 && app.isBoardCleared() && app.game.countUpDone && app.game.progress == app.game.count && !app.eventBusy && !app.lineBonusSet && !app.scoreBonusSet) {
                app.eventBusy = true;
                app.cells[1][0].setAnimation(2);
                app.queueEvent(7, 30, 0, 0, 0, 0, 0);
                app.eventFlag = 0;
            }

            // The screen 18 subMode 0 auto-finish does not look at the bonus flags or gameMode;
            // eventBusy still keeps it to one firing.
            if (app.game.state == 18 && app.isBoardCleared() && app.game.countUpDone && app.game.progress == app.game.count && !app.eventBusy && app.game.bonusKind == 0) {
                app.eventBusy = true;
                app.cells[1][0].setAnimation(2);
                app.queueEvent(7, 30, 0, 0, 0, 0, 0);
                app.eventFlag = 0;
            }

            // Each piece other than 15 and 12 on screen 9 takes 2 from tensionGauge unless
            // TileUpdater already took it this turn (tensionPenalized).
            if (!app.tensionPenalized && app.currentType != 15 && app.currentType != 12 && app.game.state == 9) {
                app.game.tensionGauge = app.game.tensionGauge - 2;
            }

            app.tensionPenalized = false;
            app.holdTicks = 3;
            app.typeCount = 0;

            // The bound is typeSet.length, but the loop also writes typeList, so typeList must be
            // at least as long as typeSet.
            for (int i = 0; i < app.typeSet.length; i++) {
                app.typeSet[i] = -1;
                app.typeList[i] = -1;
            }

            if (app.game.state == 9 && app.subState == 7) {
                if (app.gameMode == 0) {
                    // dropCount is incremented only while at most 9, so in gameMode 0 it stops at
                    // 10. In gameMode 2 it stops at dropCountCap + 1 and grows only while
                    // hasMiddlePiece() is false.
                    if (app.dropCount <= 9) {
                        app.dropCount++;
                    }
                } else if (app.gameMode == 2 && app.dropCount <= MainCanvas.dropCountCap && !app.reachedRowTwo()) {
                    app.dropCount++;
                }
            }

            // hintShown turns on at the first turn close with cleared 1, unless hintSkipped is
            // set. A piece 15 or 14 turns it back off straight after.
            if (app.cleared == 1 && !app.hintShown && !app.hintSkipped) {
                app.hintShown = true;
            }

            if (app.currentType == 15 || app.currentType == 14) {
                app.hintShown = false;
            }

            // The next piece starts in state 0 at (0, 0) with aimStep 0, and the aim line sits 3
            // pixels right of the overlay at 46, giving 49.
            app.landed = false;
            app.pieceVisible = 25;
            app.pieceX = 0;
            app.pieceY = 0;
            app.subState = 0;
            app.aimStep = 0;
            app.aimOverlayX = 46;
            app.aimLineX = app.aimOverlayX + 3;
            app.pieceX = 0;
            app.pieceY = 0;
            // currentType takes the nextPiece picked at the previous close, and a new nextPiece is
            // picked below, so nextPiece holds the piece after this one. In gameMode 1 a cleared
            // board sets currentType to -1, which stops the piece from being drawn or moved.
            if (app.gameMode == 1) {
                if (app.piecesDealt <= LevelData.challengePieces[app.cursor].length) {
                    app.currentType = app.nextPiece;
                    app.dealtType = app.currentType;
                } else {
                    app.currentType = app.nextPiece;
                    app.dealtType = app.currentType;
                }

                if (app.isBoardCleared()) {
                    app.currentType = -1;
                }
            } else {
                app.currentType = app.nextPiece;
                app.dealtType = app.currentType;
            }

            if (app.gameMode == 0) {
                // From level 8 on screen 9, while specialPieceCount is above 0, one piece in each run of
                // mixLengths[level] comes from specialPieces, at the step equal to the random
                // mixLimit. Example: with mixLengths 6 and mixLimit 4, steps 1 to 3 pick normally,
                // step 4 takes from specialPieces, steps 5 and 6 pick normally, and step 6 resets
                // the run.
                if (app.level > 7 && app.specialPieceCount > 0 && app.game.state == 9) {
                    if (!app.mixActive) {
                        app.mixActive = true;
                        // mixLimit is drawn only when a run starts, so every step of the run is
                        // compared with the same limit, stored as a byte.
                        app.mixLimit = (byte) app.random(2, LevelData.mixLengths[app.level]);
                    }

                    app.mixSteps++;
                    if (app.mixSteps == app.mixLimit) {
                        app.nextPiece = app.specialPieces[app.random(0, app.specialPieces.length - 1)];
                    } else {
                        app.nextPiece = app.pickNextType();
                    }
                } else {
                    app.nextPiece = app.pickNextType();
                }

                // This reset is tested at every state 9 close in gameMode 0, also when the level
                // or specialPieceCount sent the pick to plain pickNextType.
                if (app.game.state == 9 && app.mixSteps == LevelData.mixLengths[app.level]) {
                    app.mixSteps = 0;
                    app.mixActive = false;
                }
            } else if (app.gameMode == 2) {
                // gameMode 2 draws every next piece from randomArcadeType.
                app.nextPiece = app.randomArcadeType();
            } else if (app.gameMode == 1) {
                // gameMode 1 deals challengePieces[cursor] in order. Example: with 5 listed
                // pieces, piecesDealt 0 to 4 take them. After that piecesDealt keeps rising while
                // the board is not cleared, and cursor 2 picks piece 12 whenever random(0, 4)
                // returns 2 or less.
                if (app.piecesDealt < LevelData.challengePieces[app.cursor].length) {
                    app.nextPiece = LevelData.challengePieces[app.cursor][app.piecesDealt];
                    app.piecesDealt++;
                } else {
                    if (!app.isBoardCleared()) {
                        app.piecesDealt++;
                    }

                    if (app.cursor == 2) {
                        if (app.random(0, 4) <= 2) {
                            app.nextPiece = 12;
                        } else {
                            app.nextPiece = app.pickNextType();
                        }
                    } else {
                        app.nextPiece = app.pickNextType();
                    }
                }
            }

            // The piece's sprite frame is 27 plus its type, so type 3 shows frame 30; for -1 the
            // old frame stays.
            if (app.currentType != -1) {
                app.cells[0][90].setAnimation(27 + app.currentType);
            }
        }
    }

    /**
     * Moves the piece in state 3. While tileUpdater.rowAt(column) is -1, the polled input code
     * decides. Drop codes fall 21 pixels per frame until pieceY reaches 249, then land at row 10.
     * Other codes pick a sprite frame and a state that updateLanding finishes, and a set of codes
     * locks input and calls runState. Otherwise the piece lands at the row rowAt returns. A row's
     * y is row * 21 + 38: row 10 is 248 and row 4 is 122.
     */
    public void updateFalling() {
        // findLandingRow -1 means this column gives no landing row, so the piece's overlaps with
        // row 0 decide what happens next.
        if (app.tileUpdater.findLandingRow(app.shotCol) == -1) {
            if (app.landed) {
                app.pieceY += 13;
                app.landed = false;
                return;
            }

            // The code is kept in inputCode because updateLanding reads it later, for states 10,
            // 11, 13 and 14 and the group that tests code 50, to pick the final column or row.
            byte code = app.boardLogic.computeMoveCode();
            app.inputCode = code;
            // Once a runState branch below has set pausedFlag, every later frame stops here right
            // after classifying.
            if (app.pausedFlag) {
                return;
            }

            if (code == 2 || code == 8 || code == 10 || code == 16 || code == 0) {
                // Example: pieceY 240 is below 249, so it becomes 261. On the next frame 261 fails
                // this test and the piece is placed on row 10 at 248, or at 246 in state 4.
                if (app.pieceY < 249) {
                    app.pieceY += 21;
                    return;
                }

                // On screen 9 the aimStep parity chooses between state 5, which leads to state 8
                // and a write with pooled boxes, and state 4, which passes through state 6 first
                // and sits 2 pixels higher. Other screens use state 5.
                if (app.game.state == 9) {
                    if (app.aimStep % 2 == 0) {
                        app.subState = 5;
                        app.rowIndex = 10;
                        // row * 20 + 38 + row is row * 21 + 38, so row 10 gives 248.
                        app.pieceY = app.rowIndex * 20 + 38 + app.rowIndex * 1;
                        return;
                    }

                    app.subState = 4;
                    app.rowIndex = 10;
                    app.pieceY = app.rowIndex * 20 + 38 + app.rowIndex * 1 - 2;
                    return;
                }

                app.subState = 5;
                app.rowIndex = 10;
                app.pieceY = app.rowIndex * 20 + 38 + app.rowIndex * 1;
                return;
            }

            // From here each code picks a sprite frame base of 59, 83, 108 or 132 plus the piece
            // type, and a state that updateLanding finishes. Example: type 3 with code 4 shows
            // frame 86 and goes to state 13.
            if (app.currentType != 12 && app.currentType != 15) {
                if (app.currentType != 15 && app.currentType != 12) {
                    if (code == 4 || code == 12 || code == 20) {
                        app.cells[0][90].setAnimation(83 + app.currentType);
                        app.subState = 13;
                        return;
                    }

                    if (code == 3 || code == 11 || code == 26) {
                        app.cells[0][90].setAnimation(59 + app.currentType);
                        app.subState = 14;
                        return;
                    }

                    if (code == 27) {
                        app.cells[0][90].setAnimation(132 + app.currentType);
                        app.subState = 20;
                        return;
                    }

                    // Code 42 and most codes after it clear rowIndex before setting their state,
                    // and the final writes in updateLanding for these paths land on row 0.
                    if (code == 42) {
                        app.rowIndex = 0;
                        app.cells[0][90].setAnimation(132 + app.currentType);
                        app.subState = 43;
                        return;
                    }

                    if (code == 31) {
                        app.rowIndex = 0;
                        app.cells[0][90].setAnimation(132 + app.currentType);
                        app.subState = 33;
                        return;
                    }

                    if (code == 35) {
                        app.rowIndex = 0;
                        app.cells[0][90].setAnimation(108 + app.currentType);
                        app.subState = 36;
                        return;
                    }

                    if (code == 37) {
                        app.rowIndex = 0;
                        app.cells[0][90].setAnimation(132 + app.currentType);
                        app.subState = 38;
                        return;
                    }

                    // Codes 28 and 50 go to state 22 and leave the sprite frame as it is.
                    if (code == 28 || code == 50) {
                        app.rowIndex = 0;
                        app.subState = 22;
                        return;
                    }

                    if (code == 50) {
                        app.rowIndex = 0;
                        app.subState = 22;
                        return;
                    }

                    if (code == 52) {
                        app.rowIndex = 0;
                        app.cells[0][90].setAnimation(132 + app.currentType);
                        app.subState = 52;
                        return;
                    }

                    if (code == 56) {
                        app.rowIndex = 0;
                        app.cells[0][90].setAnimation(132 + app.currentType);
                        app.subState = 56;
                        return;
                    }

                    // Code 53 takes the same frame and state as code 56.
                    if (code == 53) {
                        app.rowIndex = 0;
                        app.cells[0][90].setAnimation(132 + app.currentType);
                        app.subState = 56;
                        return;
                    }

                    // Codes 60, 62, 66 and 68 set the state of the same number and leave the
                    // sprite frame unchanged.
                    if (code == 60) {
                        app.rowIndex = 0;
                        app.subState = 60;
                        return;
                    }

                    if (code == 62) {
                        app.rowIndex = 0;
                        app.subState = 62;
                        return;
                    }

                    if (code == 63) {
                        app.rowIndex = 0;
                        app.cells[0][90].setAnimation(59 + app.currentType);
                        app.subState = 64;
                        return;
                    }

                    if (code == 66) {
                        app.rowIndex = 0;
                        app.subState = 66;
                        return;
                    }

                    if (code == 68) {
                        app.rowIndex = 0;
                        app.subState = 68;
                        return;
                    }

                    if (code == 71) {
                        app.rowIndex = 0;
                        app.cells[0][90].setAnimation(132 + app.currentType);
                        app.subState = 72;
                        return;
                    }

                    if (code == 73) {
                        app.rowIndex = 0;
                        app.cells[0][90].setAnimation(59 + app.currentType);
                        app.subState = 74;
                        return;
                    }

                    if (code == 105) {
                        app.rowIndex = 0;
                        app.cells[0][90].setAnimation(132 + app.currentType);
                        app.subState = 105;
                        return;
                    }

                    // Code 80 goes to state 81, and code 39 further down to state 40, one above
                    // the code. Most other codes use their own number as the state.
                    if (code == 80) {
                        app.rowIndex = 0;
                        app.subState = 81;
                        return;
                    }

                    if (code == 91) {
                        app.rowIndex = 0;
                        app.subState = 91;
                        return;
                    }

                    if (code == 85) {
                        app.rowIndex = 0;
                        app.cells[0][90].setAnimation(132 + app.currentType);
                        app.subState = 85;
                        return;
                    }

                    if (code == 87) {
                        app.rowIndex = 0;
                        app.cells[0][90].setAnimation(59 + app.currentType);
                        app.subState = 87;
                        return;
                    }

                    if (code == 95) {
                        app.rowIndex = 0;
                        app.cells[0][90].setAnimation(132 + app.currentType);
                        app.subState = 95;
                        return;
                    }

                    if (code == 39) {
                        app.rowIndex = 0;
                        app.subState = 40;
                        return;
                    }

                    if (code == 30) {
                        app.rowIndex = 0;
                        app.subState = 30;
                        return;
                    }

                    if (code == 29) {
                        app.rowIndex = 0;
                        app.cells[0][90].setAnimation(59 + app.currentType);
                        app.subState = 29;
                        return;
                    }

                    if (code == 46) {
                        app.rowIndex = 0;
                        app.cells[0][90].setAnimation(59 + app.currentType);
                        app.subState = 47;
                        return;
                    }

                    if (code == 97) {
                        app.rowIndex = 0;
                        app.subState = 97;
                        return;
                    }

                    if (code == 99) {
                        app.rowIndex = 0;
                        app.subState = 99;
                        return;
                    }

                    if (code == 110) {
                        app.rowIndex = 0;
                        app.cells[0][90].setAnimation(132 + app.currentType);
                        app.subState = 110;
                        return;
                    }

                    if (code == 120) {
                        app.rowIndex = 0;
                        app.cells[0][90].setAnimation(132 + app.currentType);
                        app.subState = 120;
                        return;
                    }

                    // Codes 6, 14 and 24 take state 9. After 40 ticks updateLanding moves one
                    // column left and enters state 10, which writes the piece after 80 ticks.
                    if (code == 6 || code == 14 || code == 24) {
                        app.cells[0][90].setAnimation(132 + app.currentType);
                        app.subState = 9;
                        return;
                    }

                    // Codes 7 and 15 take state 11. After 40 ticks updateLanding moves one column
                    // right and enters state 12, which writes row 0.
                    if (code == 7 || code == 15) {
                        app.cells[0][90].setAnimation(108 + app.currentType);
                        app.subState = 11;
                        return;
                    }

                    // Code 125 goes straight to a final state, written on row 0 at the same column
                    // after 80 ticks.
                    if (code == 125) {
                        app.cells[0][90].setAnimation(59 + app.currentType);
                        app.subState = 125;
                        return;
                    }

                    if (code == 17 || code == 18 || code == 21) {
                        // At column 0, state 9 would later move shotCol to -1, so codes 17, 18 and
                        // 21 take the right-moving state 11 there. Every other column, 6 included,
                        // takes state 9.
                        if (app.shotCol == 0) {
                            app.cells[0][90].setAnimation(108 + app.currentType);
                            app.subState = 11;
                            return;
                        }

                        if (app.shotCol == 6) {
                            app.cells[0][90].setAnimation(132 + app.currentType);
                            app.subState = 9;
                            return;
                        }

                        app.cells[0][90].setAnimation(132 + app.currentType);
                        app.subState = 9;
                        return;
                    }

                    // These codes set pausedFlag, queue event 7 and run runState instead of moving
                    // the piece. A code with no case here, such as 9, changes nothing but
                    // inputCode, so the next frame classifies again.
                    if ((code == 1 || code == 5 || code == 13 || code == 22 || code == 23 || code == 25 || code == 45) && !app.pausedFlag) {
                        app.pausedFlag = true;
                        app.cells[1][0].setAnimation(2);
                        app.queueEvent(7, 30, 0, 0, 0, 0, 0);
                        app.eventFlag = 0;
                        app.game.runState();
                        return;
                    }
                } else if (!app.pausedFlag) {
                    app.pausedFlag = true;
                    app.cells[1][0].setAnimation(2);
                    app.queueEvent(7, 30, 0, 0, 0, 0, 0);
                    app.eventFlag = 0;
                    app.game.runState();
                    return;
                }
            } else {
                // Pieces 12 and 15 ignore direction codes and go straight to their own animations:
                // 12 to state 6 on frame 158, and 15 to state 5 on frame 157 with playSound(8).
                if (app.currentType == 12) {
                    app.subState = 6;
                    app.cells[0][90].setAnimation(158);
                    return;
                }

                if (app.currentType == 15) {
                    app.subState = 5;
                    app.cells[0][90].setAnimation(157);
                    app.playSound(8);
                    return;
                }
            }
        } else {
            if (app.rowShift % 2 != 0) {
                if (app.tileUpdater.findLandingRow(app.shotCol) % 2 != 0) {
                }
            } else {
                int rowParity = app.tileUpdater.findLandingRow(app.shotCol) % 2;
            }

            // app.rowIndex + 1 is read next, so rowAt must return a row that has a row below it in
            // cellsA.
            app.rowIndex = app.tileUpdater.findLandingRow(app.shotCol);
            if (app.shotCol > 0 && app.game.pieceCentreCells[0][0].intersects(app.game.baseCells[app.rowIndex + 1][app.shotCol - 1]) 
                || app.game.pieceCentreCells[0][0].intersects(app.game.baseCells[app.rowIndex + 1][app.shotCol]) 
                || app.shotCol < 6 && app.game.pieceCentreCells[0][0].intersects(app.game.baseCells[app.rowIndex + 1][app.shotCol + 1])) {
                
                // Touching a cell below gives state 4, 2 pixels above the row's y; otherwise state
                // 5 at the row's y. Example: landing row 4 gives 122, or 120 in state 4.
                app.subState = 4;
                app.pieceY = app.rowIndex * 20 + 38 + app.rowIndex * 1 - 2;
                return;
            }

            app.subState = 5;
            app.pieceY = app.rowIndex * 20 + 38 + app.rowIndex * 1;
        }
    }

    /**
     * Finishes the states that updatePieceTurn and updateFalling set. It runs on every frame, and
     * each block acts only on its own state, usually once the sprite timer reaches 40 (a step to a
     * follow-up state) or 80 (the final write). A final write stores currentType in tileGrid at
     * (rowIndex, shotCol), records the cell's x and y, owns and animates the cell sprite, and sets
     * state 7.
     */
    public void updateLanding() {
        // State 4 becomes 6 once isSettled(); pieces 15 and 12 stay in 4 here. On screen 18
        // subMode 0 the position is saved so that updatePieceTurn can restore it after frame 168.
        if (app.subState == 4 && app.updateShotMotion() && app.currentType != 15 && app.currentType != 12) {
            app.subState = 6;
            if (app.game.state == 18 && app.game.bonusKind == 0) {
                app.savedX = app.pieceX;
                app.savedY = app.pieceY;
                app.cells[0][90].setAnimation(168);
                app.subState = 6;
            }
        }

        // State 5 becomes 8 once updateShotMotion reports true; updatePieceTurn then writes the
        // piece with pooled boxes.
        if (app.subState == 5 && app.updateShotMotion()) {
            app.subState = 8;
        }

        // State 9 moves one column left and switches to frame 59 plus type. rowIndex 0 is set
        // here, but state 10 chooses the row again.
        if (app.subState == 9 && app.cells[0][90].getTimer() >= 40) {
            app.cells[0][90].setAnimation(59 + app.currentType);
            app.shotCol--;
            app.subState = 10;
            app.rowIndex = 0;
        }

        // Final states written on row 0 at the current column. The stored y is pieceY - 1 for 47,
        // 29, 56, 100, 63 and 41, pieceY - 5 for 75 and pieceY - 3 for the rest. Example: state 75
        // with pieceY 120 stores 115.
        if ((app.subState == 111 || app.subState == 47 || app.subState == 34 
            || app.subState == 37 || app.subState == 53 || app.subState == 75 
            || app.subState == 100 || app.subState == 63 || app.subState == 56 
            || app.subState == 29 || app.subState == 106 || app.subState == 121 
            || app.subState == 55 || app.subState == 44 || app.subState == 41 
            || app.subState == 96) && app.cells[0][90].getTimer() >= 80) {
            
            // This group does not copy the cell into snapshotGrid, count the turn or set rotGrid;
            // states 10, 12, 13 and 14 further down do all three.
            app.rowIndex = 0;
            MainCanvas.tileGrid[app.rowIndex][app.shotCol] = app.currentType;
            app.game.cellX[app.rowIndex][app.shotCol] = app.pieceX;
            if (app.subState != 47 && app.subState != 29 && app.subState != 56 
                && app.subState != 100 && app.subState != 63 && app.subState != 41) {
                
                if (app.subState == 75) {
                    app.game.cellY[app.rowIndex][app.shotCol] = app.pieceY - 5;
                } else {
                    app.game.cellY[app.rowIndex][app.shotCol] = app.pieceY - 3;
                }
            } else {
                app.game.cellY[app.rowIndex][app.shotCol] = app.pieceY - 1;
            }

            int cellIndex = (10 - app.rowIndex) * 7 + app.shotCol;
            app.setCellOwner(app.rowIndex, app.shotCol, 0);
            app.cells[0][10 + cellIndex].setAnimation(app.currentType);
            app.game.baseCells[app.rowIndex][app.shotCol] = new Cell();
            app.game.leftCells[app.rowIndex][app.shotCol] = new Cell();
            app.game.centreCells[app.rowIndex][app.shotCol] = new Cell();
            app.game.rightCells[app.rowIndex][app.shotCol] = new Cell();
            app.subState = 7;
        }

        if ((app.subState == 86 || app.subState == 87 || app.subState == 98 
            || app.subState == 64 || app.subState == 82 || app.subState == 92 
            || app.subState == 125) && app.cells[0][90].getTimer() >= 80) {
            
            // States 87, 98, 64, 82 and 92 end one column left. Only 64, 82, 92 and 125 force row
            // 0; the others keep app.rowIndex as set earlier. The y offset is -3 for 86 and 87 and -1
            // for the rest.
            if (app.subState == 87 || app.subState == 98 || app.subState == 64 
                || app.subState == 82 || app.subState == 92) {
                
                app.shotCol--;
            }

            if (app.subState == 64 || app.subState == 82 || app.subState == 92 || app.subState == 125) {
                app.rowIndex = 0;
            }

            MainCanvas.tileGrid[app.rowIndex][app.shotCol] = app.currentType;
            app.game.cellX[app.rowIndex][app.shotCol] = app.pieceX;
            if (app.subState != 98 && app.subState != 64 && app.subState != 82 
                && app.subState != 92 && app.subState != 125) {
                
                app.game.cellY[app.rowIndex][app.shotCol] = app.pieceY - 3;
            } else {
                app.game.cellY[app.rowIndex][app.shotCol] = app.pieceY - 1;
            }

            // Example: state 92 from shotCol 5 ends at column 4 on row 0, so cellIndex is 10 * 7 +
            // 4 = 74 and the sprite is cells[0][84].
            int cellIndex = (10 - app.rowIndex) * 7 + app.shotCol;
            app.setCellOwner(app.rowIndex, app.shotCol, 0);
            app.cells[0][10 + cellIndex].setAnimation(app.currentType);
            app.game.baseCells[app.rowIndex][app.shotCol] = new Cell();
            app.game.leftCells[app.rowIndex][app.shotCol] = new Cell();
            app.game.centreCells[app.rowIndex][app.shotCol] = new Cell();
            app.game.rightCells[app.rowIndex][app.shotCol] = new Cell();
            app.subState = 7;
        }

        // State 43 moves on only when rowShift is even; with an odd rowShift this method leaves it
        // in state 43.
        if (app.subState == 43 && app.cells[0][90].getTimer() >= 40) {
            if (app.rowShift % 2 == 0) {
                app.shotCol--;
                app.cells[0][90].setAnimation(59 + app.currentType);
                app.subState = 44;
                app.rowIndex = 0;
            }
        }

        // State 54 keeps its column. States 105, 120, 95, 85 and 33 below each move one column
        // left as they step to the next state.
        if (app.subState == 54 && app.cells[0][90].getTimer() >= 40) {
            app.cells[0][90].setAnimation(59 + app.currentType);
            app.subState = 55;
            app.rowIndex = 0;
        }

        if (app.subState == 105 && app.cells[0][90].getTimer() >= 40) {
            app.shotCol--;
            app.cells[0][90].setAnimation(59 + app.currentType);
            app.subState = 106;
            app.rowIndex = 0;
        }

        if (app.subState == 120 && app.cells[0][90].getTimer() >= 40) {
            app.shotCol--;
            app.cells[0][90].setAnimation(59 + app.currentType);
            app.subState = 121;
            app.rowIndex = 0;
        }

        if (app.subState == 95 && app.cells[0][90].getTimer() >= 40) {
            app.cells[0][90].setAnimation(59 + app.currentType);
            app.subState = 96;
            app.rowIndex = 0;
            app.shotCol--;
        }

        // Code 85 passes through state 85 to 86. The final write for 86 in the group above uses
        // pieceY - 3 and does not shift the column again.
        if (app.subState == 85 && app.cells[0][90].getTimer() >= 40) {
            app.shotCol--;
            app.cells[0][90].setAnimation(59 + app.currentType);
            app.subState = 86;
            app.rowIndex = 0;
        }

        if (app.subState == 33 && app.cells[0][90].getTimer() >= 40) {
            app.rowIndex = 0;
            app.cells[0][90].setAnimation(59 + app.currentType);
            app.subState = 34;
            app.shotCol--;
        }

        // Another final group on row 0. State 31 writes one column to the right of the current
        // one, and an inputCode of 50 writes one column to the left. The y is pieceY - 3 for 73,
        // 57, 39 and 28 and pieceY - 1 for the others.
        if ((app.subState == 61 || app.subState == 67 || app.subState == 69 
            || app.subState == 73 || app.subState == 57 || app.subState == 39 
            || app.subState == 28 || app.subState == 31 || app.subState == 21) 
            && app.cells[0][90].getTimer() >= 80) {
            
            app.rowIndex = 0;
            if (app.subState == 31) {
                app.shotCol++;
            }

            if (app.inputCode == 50) {
                app.shotCol--;
            }

            MainCanvas.tileGrid[app.rowIndex][app.shotCol] = app.currentType;
            app.game.cellX[app.rowIndex][app.shotCol] = app.pieceX;
            if (app.subState != 73 && app.subState != 57 && app.subState != 39 && app.subState != 28) {
                app.game.cellY[app.rowIndex][app.shotCol] = app.pieceY - 1;
            } else {
                app.game.cellY[app.rowIndex][app.shotCol] = app.pieceY - 3;
            }

            int cellIndex = (10 - app.rowIndex) * 7 + app.shotCol;
            app.setCellOwner(app.rowIndex, app.shotCol, 0);
            app.cells[0][10 + cellIndex].setAnimation(app.currentType);
            app.game.baseCells[app.rowIndex][app.shotCol] = new Cell();
            app.game.leftCells[app.rowIndex][app.shotCol] = new Cell();
            app.game.centreCells[app.rowIndex][app.shotCol] = new Cell();
            app.game.rightCells[app.rowIndex][app.shotCol] = new Cell();
            app.subState = 7;
        }

        // Code 52's path: state 52 moves left and becomes 53, which the first final group writes
        // at pieceY - 3. Likewise 74 becomes 75, written at pieceY - 5.
        if (app.subState == 52 && app.cells[0][90].getTimer() >= 40) {
            app.rowIndex = 0;
            app.cells[0][90].setAnimation(59 + app.currentType);
            app.subState = 53;
            app.shotCol--;
        }

        if (app.subState == 74 && app.cells[0][90].getTimer() >= 40) {
            app.rowIndex = 0;
            app.cells[0][90].setAnimation(59 + app.currentType);
            app.subState = 75;
            app.shotCol--;
        }

        // State 10 writes row 0 for the codes listed and row 1 for any other. Example: code 21 at
        // column 3 arrives here at column 2 and writes (1, 2), cellIndex 65; code 18 would write
        // (0, 2) instead.
        if (app.subState == 10 && app.cells[0][90].getTimer() >= 80) {
            if (app.inputCode != 18 && app.inputCode != 6 && app.inputCode != 17 
                && app.inputCode != 24 && app.inputCode != 14) {
                
                app.rowIndex = 1;
                app.cells[0][90].setAnimation(59 + app.currentType);
            } else {
                app.rowIndex = 0;
            }

            MainCanvas.tileGrid[app.rowIndex][app.shotCol] = app.currentType;
            app.game.cellX[app.rowIndex][app.shotCol] = app.pieceX;
            app.game.cellY[app.rowIndex][app.shotCol] = app.pieceY - 3;
            int cellIndex = (10 - app.rowIndex) * 7 + app.shotCol;
            app.setCellOwner(app.rowIndex, app.shotCol, 0);
            app.cells[0][10 + cellIndex].setAnimation(app.currentType);
            app.game.baseCells[app.rowIndex][app.shotCol] = new Cell();
            app.game.leftCells[app.rowIndex][app.shotCol] = new Cell();
            app.game.centreCells[app.rowIndex][app.shotCol] = new Cell();
            app.game.rightCells[app.rowIndex][app.shotCol] = new Cell();
            app.subState = 7;
            if (app.gameMode == 1) {
                MainCanvas.turnCount++;
            }

            MainCanvas.snapshotGrid[app.rowIndex][app.shotCol] = MainCanvas.tileGrid[app.rowIndex][app.shotCol];
            if (app.gameMode == 2) {
                MainCanvas.rotGrid[app.rowIndex][app.shotCol] = 2;
                app.cellScore[app.rowIndex][app.shotCol] = MainCanvas.tileGrid[app.rowIndex][app.shotCol];
            }
        }

        // State 11 moves one column right unless inputCode is 20. State 12 then writes row 0 at
        // pieceY - 2 after 80 ticks.
        if (app.subState == 11 && app.cells[0][90].getTimer() >= 40) {
            app.cells[0][90].setAnimation(83 + app.currentType);
            if (app.inputCode != 20) {
                app.shotCol++;
            }

            app.subState = 12;
        }

        if (app.subState == 12) {
            if (app.cells[0][90].getTimer() >= 80) {
                app.rowIndex = 0;
                app.cells[0][90].setAnimation(83 + app.currentType);
                MainCanvas.tileGrid[app.rowIndex][app.shotCol] = app.currentType;
                MainCanvas.snapshotGrid[app.rowIndex][app.shotCol] = MainCanvas.tileGrid[app.rowIndex][app.shotCol];
                app.game.cellX[app.rowIndex][app.shotCol] = app.pieceX;
                app.game.cellY[app.rowIndex][app.shotCol] = app.pieceY - 2;
                int cellIndex = (10 - app.rowIndex) * 7 + app.shotCol;
                app.setCellOwner(app.rowIndex, app.shotCol, 0);
                app.cells[0][10 + cellIndex].setAnimation(app.currentType);
                app.game.baseCells[app.rowIndex][app.shotCol] = new Cell();
                app.game.leftCells[app.rowIndex][app.shotCol] = new Cell();
                app.game.centreCells[app.rowIndex][app.shotCol] = new Cell();
                app.game.rightCells[app.rowIndex][app.shotCol] = new Cell();
                app.subState = 7;
                if (app.gameMode == 1) {
                    MainCanvas.turnCount++;
                }

                if (app.gameMode == 2) {
                    MainCanvas.rotGrid[app.rowIndex][app.shotCol] = 2;
                    app.cellScore[app.rowIndex][app.shotCol] = MainCanvas.tileGrid[app.rowIndex][app.shotCol];
                }
            }
        } else if (app.subState == 13) {
            if (app.cells[0][90].getTimer() >= 80) {
                app.rowIndex = 0;
                if (app.inputCode != 20) {
                    app.shotCol++;
                }

                app.cells[0][90].setAnimation(83 + app.currentType);
                MainCanvas.tileGrid[app.rowIndex][app.shotCol] = app.currentType;
                MainCanvas.snapshotGrid[app.rowIndex][app.shotCol] = MainCanvas.tileGrid[app.rowIndex][app.shotCol];
                app.game.cellX[app.rowIndex][app.shotCol] = app.pieceX;
                app.game.cellY[app.rowIndex][app.shotCol] = app.pieceY - 1;
                int cellIndex = (10 - app.rowIndex) * 7 + app.shotCol;
                app.setCellOwner(app.rowIndex, app.shotCol, 0);
                app.cells[0][10 + cellIndex].setAnimation(app.currentType);
                app.game.baseCells[app.rowIndex][app.shotCol] = new Cell();
                app.game.leftCells[app.rowIndex][app.shotCol] = new Cell();
                app.game.centreCells[app.rowIndex][app.shotCol] = new Cell();
                app.game.rightCells[app.rowIndex][app.shotCol] = new Cell();
                app.subState = 7;
                if (app.gameMode == 1) {
                    MainCanvas.turnCount++;
                }

                if (app.gameMode == 2) {
                    MainCanvas.rotGrid[app.rowIndex][app.shotCol] = 2;
                    app.cellScore[app.rowIndex][app.shotCol] = MainCanvas.tileGrid[app.rowIndex][app.shotCol];
                }
            }
        } else if (app.subState == 14 && app.cells[0][90].getTimer() >= 80) {
            if (app.inputCode != 3) {
                app.rowIndex = 1;
                app.shotCol--;
            } else {
                app.rowIndex = 0;
            }

            app.cells[0][90].setAnimation(59 + app.currentType);
            MainCanvas.tileGrid[app.rowIndex][app.shotCol] = app.currentType;
            MainCanvas.snapshotGrid[app.rowIndex][app.shotCol] = MainCanvas.tileGrid[app.rowIndex][app.shotCol];
            app.game.cellX[app.rowIndex][app.shotCol] = app.pieceX;
            app.game.cellY[app.rowIndex][app.shotCol] = app.pieceY - 1;
            int cellIndex = (10 - app.rowIndex) * 7 + app.shotCol;
            app.setCellOwner(app.rowIndex, app.shotCol, 0);
            app.cells[0][10 + cellIndex].setAnimation(app.currentType);
            app.game.baseCells[app.rowIndex][app.shotCol] = new Cell();
            app.game.leftCells[app.rowIndex][app.shotCol] = new Cell();
            app.game.centreCells[app.rowIndex][app.shotCol] = new Cell();
            app.game.rightCells[app.rowIndex][app.shotCol] = new Cell();
            app.subState = 7;
            if (app.gameMode == 1) {
                MainCanvas.turnCount++;
            }

            if (app.gameMode == 2) {
                MainCanvas.rotGrid[app.rowIndex][app.shotCol] = 2;
                app.cellScore[app.rowIndex][app.shotCol] = MainCanvas.tileGrid[app.rowIndex][app.shotCol];
            }
        }
    }

    /**
     * Handles the select and pause keys for the header-cell screens, by mode and level. Each stage
     * waits for headerCells[2] to reach 130 ticks. Finishing sets one flag on app.game:
     * sceneSeenLevel1 for level 1, sceneSeenLevel5 for 5, sceneSeenLevel12 for 12, sceneSeenLevel18
     * for 18, sceneSeenLevel8 for 8, sceneSeenLevel14 for 14, sceneSeenLevel0 for 0,
     * sceneSeenPuzzle for gameMode 1 cursor 0, and sceneSeenArcade for gameMode 2. It then saves
     * under saveKeys[playerName]. For the languages listed at the end, fire and left scroll the
     * text.
     */
    public void handleCutsceneKeys() {
        // The left soft key either skips to the last stage or, once the last stage's timer has
        // run, finishes the scene. Both paths set the seen flag for the current scene and save.
        if (app.game.isLeftSoftPressed()) {
            app.game.scroll = 0;
            // In gameMode 0 only levels 0, 1, 5, 8, 12, 14 and 18 can skip; any other level
            // matches none of the inner tests. The skip needs the header timer at exactly 130,
            // while the finish below takes 130 or more.
            if (app.gameMode == 0 && app.level != 0 && app.game.phase < 3 
                && MainCanvas.headerCells[2].getAnimation() != 3 
                && MainCanvas.headerCells[2].getTimer() == 130 
                && (app.gameMode == 0 && app.level == 0 
                || app.gameMode == 0 && app.level == 1 && MainCanvas.headerCells[5].getAnimation() != 159 
                || app.gameMode == 0 && app.level == 5 && MainCanvas.headerCells[3].getAnimation() != 182 
                || app.gameMode == 0 && app.level == 12 && MainCanvas.headerCells[3].getAnimation() != 209 
                || app.gameMode == 0 && app.level == 18 && MainCanvas.headerCells[5].getAnimation() != 170 
                || app.gameMode == 0 && app.level == 14 && MainCanvas.headerCells[5].getAnimation() != 163 
                || app.gameMode == 0 && app.level == 8 && MainCanvas.headerCells[5].getAnimation() != 162) 
                || app.gameMode == 0 && app.level == 0 && app.game.phase < 14 
                && MainCanvas.headerCells[2].getAnimation() != 5 
                && MainCanvas.headerCells[2].getTimer() == 130 && app.game.phase != 11 
                || app.gameMode == 1 && app.cursor == 0 && app.game.phase < 4 
                && MainCanvas.headerCells[2].getAnimation() != 5 
                && MainCanvas.headerCells[2].getTimer() == 130 
                || app.gameMode == 2 && app.game.phase < 4 
                && MainCanvas.headerCells[2].getAnimation() != 5 
                && MainCanvas.headerCells[2].getTimer() == 130) {
                
                // Skipping jumps to the last phase: 15 for gameMode 0 level 0 and 4 in every other
                // case. Header 2 goes to frame 3 for gameMode 0 levels other than 0, and to frame
                // 5 otherwise.
                if (app.gameMode == 0) {
                    if (app.level == 0) {
                        app.game.phase = 15;
                        MainCanvas.headerCells[2].setAnimation(5);
                    } else {
                        app.game.phase = 4;
                        MainCanvas.headerCells[2].setAnimation(3);
                    }
                } else if (app.gameMode == 1) {
                    app.game.phase = 4;
                    MainCanvas.headerCells[2].setAnimation(5);
                } else if (app.gameMode == 2) {
                    app.game.phase = 4;
                    MainCanvas.headerCells[2].setAnimation(5);
                }

                if (app.gameMode == 0) {
                    if (app.level == 1) {
                        app.game.sceneSeenLevel1 = true;
                    } else if (app.level == 5) {
                        app.game.sceneSeenLevel5 = true;
                    } else if (app.level == 12) {
                        app.game.sceneSeenLevel12 = true;
                    } else if (app.level == 18) {
                        app.game.sceneSeenLevel18 = true;
                    } else if (app.level == 8) {
                        app.game.sceneSeenLevel8 = true;
                    } else if (app.level == 14) {
                        app.game.sceneSeenLevel14 = true;
                    } else if (app.level == 0) {
                        app.game.sceneSeenLevel0 = true;
                    }
                } else if (app.gameMode == 1 && app.cursor == 0) {
                    app.game.sceneSeenPuzzle = true;
                } else if (app.gameMode == 2) {
                    app.game.sceneSeenArcade = true;
                }

                // The save goes to LevelData.slotRecords at app.game.slot, with 0 as the first
                // argument.
                app.game.saveLoad((byte) 0, LevelData.slotRecords[app.game.slot]);
                app.game.consumeKey(59);
            } else if (app.gameMode == 0 && app.level != 0 && app.game.phase == 3 
                && MainCanvas.headerCells[2].getTimer() >= 130 
                || app.gameMode == 0 && app.level == 0 && app.game.phase == 14 
                && MainCanvas.headerCells[2].getTimer() >= 130 
                || app.gameMode == 1 && app.game.phase == 4 
                && MainCanvas.headerCells[2].getTimer() >= 130 
                || app.gameMode == 2 && app.game.phase == 4 
                && MainCanvas.headerCells[2].getTimer() >= 130) {
                
                // Finishing resets phase to 0, puts header cells 0 to 2 on their resting frames
                // and sets the scene's start frames on cells 3 to 5. It then marks the scene seen,
                // saves and calls runState.
                app.game.phase = 0;
                if (app.gameMode == 0) {
                    if (app.level == 0) {
                        MainCanvas.headerCells[2].setAnimation(4);
                        MainCanvas.headerCells[0].setAnimation(6);
                        MainCanvas.headerCells[1].setAnimation(7);
                    } else {
                        MainCanvas.headerCells[2].setAnimation(2);
                        MainCanvas.headerCells[0].setAnimation(0);
                        MainCanvas.headerCells[1].setAnimation(1);
                    }
                } else if (app.gameMode == 1 || app.gameMode == 2) {
                    MainCanvas.headerCells[2].setAnimation(4);
                    MainCanvas.headerCells[0].setAnimation(6);
                    MainCanvas.headerCells[1].setAnimation(7);
                }

                if (app.gameMode == 0) {
                    if (app.level == 1) {
                        MainCanvas.headerCells[3].setAnimation(10);
                        MainCanvas.headerCells[5].setAnimation(160);
                        MainCanvas.headerCells[4].setAnimation(24);
                        app.game.sceneSeenLevel1 = true;
                    } else if (app.level == 5) {
                        MainCanvas.headerCells[3].setAnimation(181);
                        MainCanvas.headerCells[4].setAnimation(24);
                        MainCanvas.headerCells[5].setAnimation(19);
                        app.game.sceneSeenLevel5 = true;
                    } else if (app.level == 12) {
                        MainCanvas.headerCells[3].setAnimation(208);
                        MainCanvas.headerCells[4].setAnimation(24);
                        MainCanvas.headerCells[5].setAnimation(13);
                        app.game.sceneSeenLevel12 = true;
                    } else if (app.level == 18) {
                        MainCanvas.headerCells[5].setAnimation(169);
                        MainCanvas.headerCells[4].setAnimation(24);
                        MainCanvas.headerCells[3].setAnimation(14);
                        app.game.sceneSeenLevel18 = true;
                    } else if (app.level == 8) {
                        MainCanvas.headerCells[3].setAnimation(11);
                        MainCanvas.headerCells[5].setAnimation(161);
                        MainCanvas.headerCells[4].setAnimation(24);
                        app.game.sceneSeenLevel8 = true;
                    } else if (app.level == 14) {
                        MainCanvas.headerCells[3].setAnimation(15);
                        MainCanvas.headerCells[5].setAnimation(164);
                        MainCanvas.headerCells[4].setAnimation(24);
                        app.game.sceneSeenLevel14 = true;
                    } else if (app.level == 0) {
                        MainCanvas.headerCells[3].setAnimation(165);
                        app.game.sceneSeenLevel0 = true;
                    }
                } else if (app.gameMode == 1 && app.cursor == 0) {
                    MainCanvas.headerCells[3].setAnimation(179);
                    app.game.sceneSeenPuzzle = true;
                } else if (app.gameMode == 2) {
                    MainCanvas.headerCells[3].setAnimation(180);
                    app.game.sceneSeenArcade = true;
                }

                app.game.saveLoad((byte) 0, LevelData.slotRecords[app.game.slot]);
                app.game.runState();
                app.game.consumeKey(59);
            }

            // lineHeight is reset after every left soft press, whether or not either branch fired.
            GameScreen.lineHeight = 0;
        } else if (app.game.isRightSoftPressed()) {
            app.game.scroll = 0;
            // Pause presses leave the phase alone until header 2's timer reaches 130.
            if (MainCanvas.headerCells[2].getTimer() >= 130) {
                if (app.gameMode == 0 && app.level == 0 && app.game.phase == 11 
                    && MainCanvas.headerCells[3].getTimer() < 670) {
                    
                    // This return also skips the scroll keys at the end of the method for this
                    // frame.
                    return;
                }

                // Level 8 phase 1 has an extra step: animText 92 becomes 93 and header 3 shows
                // frame 12 without advancing the phase. The next press, with animText 93, advances
                // to phase 2 if header 5 is not on 162.
                if (app.gameMode == 0 && app.level == 8) {
                    if (app.game.phase == 1) {
                        if (app.game.animText == 92) {
                            app.game.animText = app.game.animText + 1;
                            MainCanvas.headerCells[3].setAnimation(12);
                        } else if (MainCanvas.headerCells[5].getAnimation() != 162) {
                            app.game.animText = app.game.animText + 1;
                            app.game.phase++;
                        }
                    } else if (MainCanvas.headerCells[5].getAnimation() != 162) {
                        app.game.animText = app.game.animText + 1;
                        app.game.phase++;
                    }
                } else if (app.gameMode == 1 || app.gameMode == 2 
                    || app.gameMode == 0 && app.level == 0 
                    || app.gameMode == 0 && app.level == 1 && MainCanvas.headerCells[5].getAnimation() != 159 
                    || app.gameMode == 0 && app.level == 5 && MainCanvas.headerCells[3].getAnimation() != 182 
                    || app.gameMode == 0 && app.level == 12 && MainCanvas.headerCells[3].getAnimation() != 209 
                    || app.gameMode == 0 && app.level == 18 && MainCanvas.headerCells[5].getAnimation() != 170 
                    || app.gameMode == 0 && app.level == 14 && MainCanvas.headerCells[5].getAnimation() != 163 
                    || app.gameMode == 0 && app.level == 8 && MainCanvas.headerCells[5].getAnimation() != 162) {
                    
                    // Other scenes advance one phase per press. For the listed levels this happens
                    // only while the scene's final frame is not yet on.
                    app.game.phase++;
                }

                // Level 0 changes header 3 at phases 2, 3, 4, 7, 9 and 11. Phases 3 and 9 also
                // start actorFx, at (8, 160) and (26, 8).
                if (app.gameMode == 0 && app.level == 0) {
                    if (app.game.phase == 2) {
                        MainCanvas.headerCells[3].setAnimation(166);
                    }

                    if (app.game.phase == 3) {
                        MainCanvas.headerCells[3].setAnimation(173);
                        app.game.actorFx.setAnimation(174);
                        app.game.actorX = 8;
                        app.game.actorY = 160;
                    }

                    if (app.game.phase == 4) {
                        MainCanvas.headerCells[3].setAnimation(171);
                    }

                    if (app.game.phase == 7) {
                        MainCanvas.headerCells[3].setAnimation(172);
                    }

                    if (app.game.phase == 9) {
                        MainCanvas.headerCells[3].setAnimation(176);
                        app.game.actorFx.setAnimation(177);
                        app.game.actorX = 26;
                        app.game.actorY = 8;
                    }

                    if (app.game.phase == 11) {
                        MainCanvas.headerCells[3].setAnimation(167);
                    }
                }

                // The whole test also needs gameMode 0, so only the gameMode 0 alternatives count.
                // At phase 2 the listed level switches to its final frame, for example level 5
                // puts header 3 on 182. Once on, that frame fails the != tests that let these
                // levels skip or advance in this method.
                if ((app.gameMode == 0 && app.level != 0 && app.game.phase == 2 
                    && (app.gameMode == 0 && app.level == 1 && MainCanvas.headerCells[5].getAnimation() != 159 
                    || app.gameMode == 0 && app.level == 5 && MainCanvas.headerCells[3].getAnimation() != 182 
                    || app.gameMode == 0 && app.level == 12 && MainCanvas.headerCells[3].getAnimation() != 209 
                    || app.gameMode == 0 && app.level == 18 && MainCanvas.headerCells[5].getAnimation() != 170 
                    || app.gameMode == 0 && app.level == 8 && MainCanvas.headerCells[5].getAnimation() != 162 
                    || app.gameMode == 0 && app.level == 14 && MainCanvas.headerCells[5].getAnimation() != 163) 
                    || app.gameMode == 0 && app.level == 0 && app.game.phase == 15 
                    || app.gameMode == 1 && app.cursor == 0 && app.game.phase == 4 
                    || app.gameMode == 2 && app.game.phase == 4) && app.gameMode == 0) {
                    
                    if (app.level == 1) {
                        MainCanvas.headerCells[5].setAnimation(159);
                    } else if (app.level == 5) {
                        MainCanvas.headerCells[3].setAnimation(182);
                    } else if (app.level == 12) {
                        MainCanvas.headerCells[3].setAnimation(209);
                    } else if (app.level == 18) {
                        MainCanvas.headerCells[5].setAnimation(170);
                    } else if (app.level == 8) {
                        MainCanvas.headerCells[5].setAnimation(162);
                    } else if (app.level == 14) {
                        MainCanvas.headerCells[5].setAnimation(163);
                    }
                }

                // Past the last stage, pause jumps to the final phase. As on the select path, each
                // mode marks its cut-scene as seen.
                if (app.gameMode == 0 && app.level != 0 && app.game.phase >= 3 
                    || app.gameMode == 0 && app.level == 0 && app.game.phase > 14 
                    || app.gameMode == 1 && app.cursor == 0 && app.game.phase > 3 
                    || app.gameMode == 2 && app.game.phase > 3) {
                    
                    // gameMode 1 and 2 jump to phase 3 here, one below the 4 that the skip branch
                    // uses.
                    if (app.gameMode == 0) {
                        if (app.level == 0) {
                            app.game.phase = 15;
                            MainCanvas.headerCells[2].setAnimation(5);
                        } else {
                            app.game.phase = 4;
                            MainCanvas.headerCells[2].setAnimation(3);
                        }
                    } else if (app.gameMode == 1 && app.cursor == 0) {
                        app.game.phase = 3;
                        MainCanvas.headerCells[2].setAnimation(5);
                    } else if (app.gameMode == 2) {
                        app.game.phase = 3;
                        MainCanvas.headerCells[2].setAnimation(5);
                    }

                    if (app.gameMode == 0) {
                        if (app.level == 1) {
                            app.game.sceneSeenLevel1 = true;
                        } else if (app.level == 5) {
                            app.game.sceneSeenLevel5 = true;
                        } else if (app.level == 12) {
                            app.game.sceneSeenLevel12 = true;
                        } else if (app.level == 18) {
                            app.game.sceneSeenLevel18 = true;
                        } else if (app.level == 8) {
                            app.game.sceneSeenLevel8 = true;
                        } else if (app.level == 14) {
                            app.game.sceneSeenLevel14 = true;
                        } else if (app.level == 0) {
                            app.game.sceneSeenLevel0 = true;
                        }
                    } else if (app.gameMode == 1 && app.cursor == 0) {
                        app.game.sceneSeenPuzzle = true;
                    } else if (app.gameMode == 2) {
                        app.game.sceneSeenArcade = true;
                    }

                    app.game.saveLoad((byte) 0, LevelData.slotRecords[app.game.slot]);
                }
            }

            GameScreen.lineHeight = 0;
            // Every pause press calls runState and sends consumeKey(59), whether or not the header
            // timer was ready. The only exception is the level 0 phase 11 wait above.
            app.game.runState();
            app.game.consumeKey(59);
        }

        // Languages el, ru, zh-hans and zh-hant get up and down scrolling, with scroll kept
        // between 0 and lineCount inclusive. Example: lineCount 4 allows 0 to 4.
        if (app.languageCode.equals("el") || app.languageCode.equals("ru") 
            || app.languageCode.equals("zh-hans") || app.languageCode.equals("zh-hant")) {
            
            if (app.game.isUpPressed()) {
                if (app.game.scroll > 0) {
                    app.game.scroll--;
                }

                // The return after an up press means a down press is not read in the same frame.
                app.game.consumeKey(450);
                return;
            }

            if (app.game.isDownPressed()) {
                if (app.game.scroll < app.game.lineCount) {
                    app.game.scroll++;
                }

                app.game.consumeKey(460);
            }
        }
    }
}
