import javax.microedition.lcdui.Graphics;

/**
 * Board rules and piece movement for one MainCanvas. The board is tileGrid, with rows 0 to 10 and
 * columns 0 to 6 (77 cells), as the bounds tests show. Row 10 is drawn lowest, since pieceY grows
 * with the row. Neighbour sets differ by row parity, as on a grid whose alternate rows are offset.
 */
class BoardLogic {

    final MainCanvas game;

    BoardLogic(MainCanvas game) {
        this.game = game;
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
        if (game.isBall(row, col)) {
            // The cell itself is marked first, so a piece with no matching neighbour is still
            // marked 50.
            if (game.cellScore[row][col] != 50 && MainCanvas.tileGrid[row][col] <= 7) {
                game.cellScore[row][col] = 50;
            }

            if (col > 0 && MainCanvas.tileGrid[row][col] == MainCanvas.tileGrid[row][col - 1] && MainCanvas.tileGrid[row][col - 1] <= 7) {
                if (game.cellScore[row][col - 1] != 50) {
                    game.cellScore[row][col - 1] = 50;
                }
            }

            // col < 6 comes before the col + 1 read. The same order of bound test, then index,
            // guards every neighbour read in this method.
            if (col < 6 && MainCanvas.tileGrid[row][col] == MainCanvas.tileGrid[row][col + 1] && MainCanvas.tileGrid[row][col + 1] <= 7) {
                if (game.cellScore[row][col + 1] != 50) {
                    game.cellScore[row][col + 1] = 50;
                }
            }

            if (row % 2 != 0) {
                if (row > 0 && MainCanvas.tileGrid[row][col] == MainCanvas.tileGrid[row - 1][col] && MainCanvas.tileGrid[row - 1][col] <= 7) {
                    if (game.cellScore[row - 1][col] != 50) {
                        game.cellScore[row - 1][col] = 50;
                    }
                }

                if (row > 0 && col < 6 && MainCanvas.tileGrid[row][col] == MainCanvas.tileGrid[row - 1][col + 1] && MainCanvas.tileGrid[row - 1][col + 1] <= 7) {
                    if (game.cellScore[row - 1][col + 1] != 50) {
                        game.cellScore[row - 1][col + 1] = 50;
                    }
                }

                if (row < 10 && MainCanvas.tileGrid[row][col] == MainCanvas.tileGrid[row + 1][col] && MainCanvas.tileGrid[row + 1][col] <= 7) {
                    if (game.cellScore[row + 1][col] != 50) {
                        game.cellScore[row + 1][col] = 50;
                    }
                }

                if (row < 10 && col < 6 && MainCanvas.tileGrid[row][col] == MainCanvas.tileGrid[row + 1][col + 1] && MainCanvas.tileGrid[row + 1][col + 1] <= 7) {
                    if (game.cellScore[row + 1][col + 1] != 50) {
                        game.cellScore[row + 1][col + 1] = 50;
                    }
                }
            }

            if (row % 2 == 0) {
                if (row > 0 && col > 0 && MainCanvas.tileGrid[row][col] == MainCanvas.tileGrid[row - 1][col - 1] && MainCanvas.tileGrid[row - 1][col - 1] <= 7) {
                    if (game.cellScore[row - 1][col - 1] != 50) {
                        game.cellScore[row - 1][col - 1] = 50;
                    }
                }

                if (row > 0 && MainCanvas.tileGrid[row][col] == MainCanvas.tileGrid[row - 1][col] && MainCanvas.tileGrid[row - 1][col] <= 7) {
                    if (game.cellScore[row - 1][col] != 50) {
                        game.cellScore[row - 1][col] = 50;
                    }
                }

                if (row < 10 && col > 0 && MainCanvas.tileGrid[row][col] == MainCanvas.tileGrid[row + 1][col - 1] && MainCanvas.tileGrid[row + 1][col - 1] <= 7) {
                    if (game.cellScore[row + 1][col - 1] != 50) {
                        game.cellScore[row + 1][col - 1] = 50;
                    }
                }

                if (row < 10 && MainCanvas.tileGrid[row][col] == MainCanvas.tileGrid[row + 1][col] && MainCanvas.tileGrid[row + 1][col] <= 7) {
                    if (game.cellScore[row + 1][col] != 50) {
                        game.cellScore[row + 1][col] = 50;
                    }
                }

                if (row == 10 && game.cellScore[row][col] != 50 && MainCanvas.tileGrid[row][col] <= 7) {
                    game.cellScore[row][col] = 50;
                }
            }
        }
    }

    /**
     * Counts the neighbours of (row, col) that hold the same tile value, where both this cell and
     * the neighbour pass isFreeCell. The count goes into likeNeighbourGrid[row][col], which is reset to 0
     * first. When the count reaches 2, markGroup(row, col, groupId) is called. If the centre holds
     * -1 or one of the excluded values listed below, the count stays 0.
     */
    public void scoreMatchingCells(int row, int col, int groupId) {
        MainCanvas.likeNeighbourGrid[row][col] = 0;

        // The 3 by 3 square around the cell is scanned. The centre and the two diagonals on the
        // far side for this row are skipped, leaving six neighbours: left, right, two above and
        // two below.
        for (int nRow = row - 1; nRow <= row + 1; nRow++) {
            for (int nCol = col - 1; nCol <= col + 1; nCol++) {
                // This test depends only on the centre cell, so for these values every iteration
                // continues. The centre list and the neighbour list below differ. The centre list
                // also excludes 16 to 19 and 21 to 23 but not 13. The neighbour list excludes 13
                // but not those.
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
                if (game.rowShift % 2 == 0) {
                    // With stepParity even, even rows keep the left diagonals (col - 1), matching
                    // markMatchingNeighbours, and odd rows keep the right ones (col + 1). An odd
                    // stepParity swaps this, so stepParity flips which rows are offset.
                    // markMatchingNeighbours always uses the even layout.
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

                // Bounds are tested before indexing, so neighbours outside rows 0..10 and columns
                // 0..6 are dropped. Neighbour values -1, 4, 9, 10, 11, 13, 14 and 15 never count.
                if (nRow <= 10 && nRow >= 0 && nCol >= 0 && nCol <= 6 
                    && MainCanvas.tileGrid[nRow][nCol] != -1 && MainCanvas.tileGrid[nRow][nCol] != 9 
                    && MainCanvas.tileGrid[nRow][nCol] != 10 && MainCanvas.tileGrid[nRow][nCol] != 11 
                    && MainCanvas.tileGrid[nRow][nCol] != 4 && MainCanvas.tileGrid[nRow][nCol] != 13 
                    && MainCanvas.tileGrid[nRow][nCol] != 15 && MainCanvas.tileGrid[nRow][nCol] != 14) {

                    if (MainCanvas.tileGrid[nRow][nCol] == MainCanvas.tileGrid[row][col] && game.isSupported(row, col) && game.isSupported(nRow, nCol)) {
                        MainCanvas.likeNeighbourGrid[row][col]++;
                    }
                    // This test is inside the bounds test but outside the match test. Once the
                    // count is 2, every later in-range neighbour of an accepted type repeats the
                    // markGroup call, even one that does not match. markGroup can therefore see
                    // the same cell several times in one call.
                    if (MainCanvas.likeNeighbourGrid[row][col] >= 2) {
                        game.markMatch(row, col, groupId);
                    }
                }
            }
        }
    }

    /**
     * Turns the piece's position over row 0 at game.shotCol into a move code. It uses whether the
     * piece's cellsJ and cellsL boxes overlap the cellsA boxes of row 0, and the tile values
     * there. Returns 0 when no case applies, and hands odd stepParity to computeMoveCodeAlt. Only
     * row 0 is read, and game.shotCol is expected to be 0..6. The largest code used is 125, inside
     * the byte range of -128 to 127, so a new code above 127 would come back negative.
     */
    public byte computeMoveCode() {
        byte code = 0;
        int col = game.shotCol;
        
        if (game.rowShift % 2 == 0) {

            // With odd rowMode the result depends on the piece's boxes. With even rowMode it
            // depends on the tiles beside the column and the cellsK box.
            if (game.aimStep % 2 != 0) {
                // This assignment is not part of the else-if chain below, so 1 survives only if no
                // later branch matches. Example: if both boxes overlap, tile[0][col] is not 10 and
                // tile[0][col + 1] is 10, the branch giving 30 overwrites it. With rowMode 13, the
                // branches giving 2 or 23 can overwrite it too.
                if (game.game.comboCells[0][0].intersects(game.game.baseCells[0][col]) 
                    && col < 6 && game.game.scoreCells[0][0].intersects(game.game.baseCells[0][col + 1]) 
                    && MainCanvas.tileGrid[0][col] != 10) {
                    
                    code = 1;
                }

                if (game.game.comboCells[0][0].intersects(game.game.baseCells[0][col]) 
                    && col < 6 && game.game.scoreCells[0][0].intersects(game.game.baseCells[0][col + 1]) 
                    && MainCanvas.tileGrid[0][col] == 10) {
                    code = 28;
                } else if ((!game.game.comboCells[0][0].intersects(game.game.baseCells[0][col]) 
                    && col < 6 && !game.game.scoreCells[0][0].intersects(game.game.baseCells[0][col + 1])) 
                    || game.aimStep == 13 && MainCanvas.tileGrid[0][col] == -1) {
                    
                    code = 2;
                } else if (col > 0 
                    && !game.game.comboCells[0][0].intersects(game.game.baseCells[0][col]) 
                    && col < 6 && game.game.scoreCells[0][0].intersects(game.game.baseCells[0][col + 1]) 
                    && MainCanvas.tileGrid[0][col + 1] != 10 
                    && MainCanvas.tileGrid[0][col + 1] != 13 
                    && MainCanvas.tileGrid[0][col + 1] != 14) {
                    
                    code = 3;
                } else if (!game.game.comboCells[0][0].intersects(game.game.baseCells[0][col]) 
                    && col < 6 && game.game.scoreCells[0][0].intersects(game.game.baseCells[0][col + 1]) 
                    && MainCanvas.tileGrid[0][col + 1] != 10 
                    && (MainCanvas.tileGrid[0][col + 1] == 13 || MainCanvas.tileGrid[0][col + 1] == 14)) {
                    
                    code = 46;
                } else if (!game.game.comboCells[0][0].intersects(game.game.baseCells[0][col]) 
                    && col < 6 && game.game.scoreCells[0][0].intersects(game.game.baseCells[0][col + 1]) 
                    && MainCanvas.tileGrid[0][col + 1] == 10) {
                    
                    code = 29;
                } else if (!game.game.comboCells[0][0].intersects(game.game.baseCells[0][col]) 
                    && col == 0 
                    && game.game.scoreCells[0][0].intersects(game.game.baseCells[0][col + 1]) 
                    && MainCanvas.tileGrid[0][col + 1] != -1 
                    && MainCanvas.tileGrid[0][col + 1] != 10 
                    && MainCanvas.tileGrid[0][col + 1] != 13 
                    && MainCanvas.tileGrid[0][col + 1] != 14) {
                    
                    code = 125;
                } else if (game.game.comboCells[0][0].intersects(game.game.baseCells[0][col]) 
                    && col < 6 
                    && !game.game.scoreCells[0][0].intersects(game.game.baseCells[0][col + 1])) {
                    
                    code = 4;
                } else if (game.game.comboCells[0][0].intersects(game.game.baseCells[0][col]) 
                    && col < 6 
                    && game.game.scoreCells[0][0].intersects(game.game.baseCells[0][col + 1]) 
                    && MainCanvas.tileGrid[0][col + 1] == 10 
                    && MainCanvas.tileGrid[0][col] != 10) {
                    
                    code = 30;
                } else if (game.aimStep == 13 
                    && MainCanvas.tileGrid[0][col] != -1 
                    && MainCanvas.tileGrid[0][col] != 10) {
                    
                    code = 23;
                } else if (game.aimStep == 13 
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
                && game.game.timerCells[0][0].intersects(game.game.baseCells[0][col])) {
                
                code = 5;
            } else if (col > 0 
                && MainCanvas.tileGrid[0][col - 1] != -1 
                && col < 6 
                && MainCanvas.tileGrid[0][col] == 10 
                && game.game.timerCells[0][0].intersects(game.game.baseCells[0][col])) {
                
                code = 27;
            } else if (col > 0 
                && MainCanvas.tileGrid[0][col - 1] == -1 
                && col < 6 
                && MainCanvas.tileGrid[0][col + 1] != -1 
                && MainCanvas.tileGrid[0][col + 1] != 10 
                && MainCanvas.tileGrid[0][col + 1] != 13 
                && MainCanvas.tileGrid[0][col + 1] != 14 
                && game.game.timerCells[0][0].intersects(game.game.baseCells[0][col]) 
                && MainCanvas.tileGrid[0][col] != 13 
                && MainCanvas.tileGrid[0][col] != 14) {
                
                code = 6;
            } else if (col > 0 
                && MainCanvas.tileGrid[0][col - 1] == -1 
                && col < 6 
                && MainCanvas.tileGrid[0][col + 1] != -1 
                && MainCanvas.tileGrid[0][col + 1] != 10 
                && game.game.timerCells[0][0].intersects(game.game.baseCells[0][col])) {
                
                code = 42;
            } else if (col > 0 
                && MainCanvas.tileGrid[0][col - 1] == -1 
                && col < 6 
                && MainCanvas.tileGrid[0][col + 1] != -1 
                && MainCanvas.tileGrid[0][col + 1] == 10 
                && game.game.timerCells[0][0].intersects(game.game.baseCells[0][col])) {
                
                code = 31;
            } else if (col > 0 
                && MainCanvas.tileGrid[0][col - 1] != -1 
                && col < 6 
                && MainCanvas.tileGrid[0][col + 1] == -1) {
                
                code = 7;
            } else if (col > 0 
                && MainCanvas.tileGrid[0][col - 1] != -1 
                && col < 6 
                && MainCanvas.tileGrid[0][col + 1] != -1 
                && (MainCanvas.tileGrid[0][col] == 13 || MainCanvas.tileGrid[0][col] == 14)) {
                
                code = 25;
            } else if (col == 6 
                && MainCanvas.tileGrid[0][col - 1] != -1 
                && MainCanvas.tileGrid[0][col] != 10 
                && MainCanvas.tileGrid[0][col] != 13 
                && MainCanvas.tileGrid[0][col] != 14 
                && game.game.timerCells[0][0].intersects(game.game.baseCells[0][col])) {
                
                code = 25;
            } else if (MainCanvas.tileGrid[0][col] != -1 
                && col < 6 
                && MainCanvas.tileGrid[0][col + 1] == -1 
                && col > 0 
                && MainCanvas.tileGrid[0][col - 1] == -1) {
                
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
                
                code = 22;
            } else if (col == 0 
                && MainCanvas.tileGrid[0][col] != -1 
                && col < 6 
                && MainCanvas.tileGrid[0][col + 1] != -1 
                && MainCanvas.tileGrid[0][col] == 10) {
                
                code = 35;
            } else if (col == 6 
                && game.game.timerCells[0][0].intersects(game.game.baseCells[0][col]) 
                && MainCanvas.tileGrid[0][col - 1] == -1) {
                
                code = 24;
            } else if (col == 6 
                && game.game.timerCells[0][0].intersects(game.game.baseCells[0][col]) 
                && MainCanvas.tileGrid[0][col] == 10) {
                
                code = 37;
            } else if (col == 6 
                && game.game.timerCells[0][0].intersects(game.game.baseCells[0][col]) 
                && (MainCanvas.tileGrid[0][col] == 13 || MainCanvas.tileGrid[0][col] == 14)) {
                
                code = 45;
            } else if (col == 6 
                && game.game.timerCells[0][0].intersects(game.game.baseCells[0][col]) 
                && MainCanvas.tileGrid[0][col - 1] != -1 
                && MainCanvas.tileGrid[0][col - 1] != 13 
                && MainCanvas.tileGrid[0][col - 1] != 14 
                && MainCanvas.tileGrid[0][col - 1] != 10) {
                
                code = 5;
            } else if (col == 6 
                && game.game.timerCells[0][0].intersects(game.game.baseCells[0][col]) 
                && MainCanvas.tileGrid[0][col - 1] != -1 
                && MainCanvas.tileGrid[0][col - 1] != 13 
                && MainCanvas.tileGrid[0][col - 1] != 14 
                && MainCanvas.tileGrid[0][col - 1] == 10) {
                
                code = 25;
            }
        } else {
            // Passes 0 as the default, so the alternate classifier also returns 0 when nothing
            // matches.
            code = computeMoveCodeAlt((byte) 0);
        }
        return code;
    }

    /**
     * The same classification for odd stepParity. The argument is returned when no branch matches.
     * Several branches also set game.rowIndex to 0, so a call changes game state as well as returning a
     * code.
     */
    public byte computeMoveCodeAlt(byte code) {
        int col = game.shotCol;
        if (game.aimStep % 2 == 0) {
            // The pair col/col + 1 is tested first and takes precedence. Most later branches test
            // the pair col - 1/col.
            if (game.game.comboCells[0][0].intersects(game.game.baseCells[0][col]) 
                && col < 6 && game.game.scoreCells[0][0].intersects(game.game.baseCells[0][col + 1])) {
                
                code = 9;
            } else if (col > 0 
                && game.game.comboCells[0][0].intersects(game.game.baseCells[0][col - 1]) 
                && !game.game.scoreCells[0][0].intersects(game.game.baseCells[0][col])) {
                
                code = 20;
            } else if (col > 0 
                && col < 6 
                && !game.game.comboCells[0][0].intersects(game.game.baseCells[0][col - 1]) 
                && game.game.scoreCells[0][0].intersects(game.game.baseCells[0][col])) {
                
                int altCode = 26;
                code = 63;
            } else if (col > 0 
                && game.game.comboCells[0][0].intersects(game.game.baseCells[0][col - 1]) 
                && col < 6 
                && game.game.scoreCells[0][0].intersects(game.game.baseCells[0][col]) 
                && MainCanvas.tileGrid[0][col] != 10 
                && MainCanvas.tileGrid[0][col - 1] != 10) {
                
                code = 25;
            } else if (col > 0 
                && game.game.comboCells[0][0].intersects(game.game.baseCells[0][col - 1]) 
                && col < 6 
                && game.game.scoreCells[0][0].intersects(game.game.baseCells[0][col]) 
                && MainCanvas.tileGrid[0][col] != 10 
                && MainCanvas.tileGrid[0][col] != 13 
                && MainCanvas.tileGrid[0][col] != 14 
                && MainCanvas.tileGrid[0][col - 1] == 10) {
                
                code = 62;
            } else if (col > 0 
                && game.game.comboCells[0][0].intersects(game.game.baseCells[0][col - 1]) 
                && col < 6 
                && game.game.scoreCells[0][0].intersects(game.game.baseCells[0][col]) 
                && MainCanvas.tileGrid[0][col] == 10) {
                
                code = 60;
            } else if (col == 0 
                && col < 6 
                && game.game.scoreCells[0][0].intersects(game.game.baseCells[0][col]) 
                && MainCanvas.tileGrid[0][col] != 10 
                && MainCanvas.tileGrid[0][col] != 13 
                && MainCanvas.tileGrid[0][col] != 14) {
                
                code = 22;
            } else if (col == 0 
                && col < 6 
                && game.game.scoreCells[0][0].intersects(game.game.baseCells[0][col]) 
                && MainCanvas.tileGrid[0][col] == 10) {
                
                code = 66;
            } else if (col < 6 
                && game.game.scoreCells[0][0].intersects(game.game.baseCells[0][col]) 
                && col > 0 
                && game.game.comboCells[0][0].intersects(game.game.baseCells[0][col - 1]) 
                && MainCanvas.tileGrid[0][col - 1] == 10 
                && (MainCanvas.tileGrid[0][col] == 13 || MainCanvas.tileGrid[0][col] == 14)) {
                
                code = 91;
            } else if (col == 0 
                && col < 6 
                && game.game.scoreCells[0][0].intersects(game.game.baseCells[0][col]) 
                && (MainCanvas.tileGrid[0][col] == 14 || MainCanvas.tileGrid[0][col] == 13)) {
                
                code = 25;
            } else if ((!game.game.comboCells[0][0].intersects(game.game.baseCells[0][col]) 
                && col < 6 
                && !game.game.scoreCells[0][0].intersects(game.game.baseCells[0][col + 1])) 
                || (col == 6 
                && !game.game.comboCells[0][0].intersects(game.game.baseCells[0][col - 1]) 
                && !game.game.scoreCells[0][0].intersects(game.game.baseCells[0][col]))) {
                
                code = 10;
            } else if (!game.game.comboCells[0][0].intersects(game.game.baseCells[0][col]) 
                && col < 6 
                && game.game.scoreCells[0][0].intersects(game.game.baseCells[0][col + 1]) 
                && MainCanvas.tileGrid[0][col + 1] == 10) {
                
                code = 29;
            } else if (col == 6 
                && game.game.scoreCells[0][0].intersects(game.game.baseCells[0][col]) 
                && game.game.comboCells[0][0].intersects(game.game.baseCells[0][col - 1]) 
                && MainCanvas.tileGrid[0][col] == 10 
                && MainCanvas.tileGrid[0][col - 1] != 10 
                && MainCanvas.tileGrid[0][col - 1] != 13 
                && MainCanvas.tileGrid[0][col - 1] != 14) {
                
                code = 68;
            } else if (col == 6 
                && game.game.scoreCells[0][0].intersects(game.game.baseCells[0][col]) 
                && game.game.comboCells[0][0].intersects(game.game.baseCells[0][col - 1]) 
                && MainCanvas.tileGrid[0][col] != 10 
                && MainCanvas.tileGrid[0][col] != 13 
                && MainCanvas.tileGrid[0][col] != 14 
                && MainCanvas.tileGrid[0][col - 1] == 10) {
                
                code = 80;
                game.rowIndex = 0;
            } else if (col == 6 
                && game.game.scoreCells[0][0].intersects(game.game.baseCells[0][col]) 
                && game.game.comboCells[0][0].intersects(game.game.baseCells[0][col - 1]) 
                && (MainCanvas.tileGrid[0][col - 1] == 14 || MainCanvas.tileGrid[0][col - 1] == 13 || MainCanvas.tileGrid[0][col - 1] == 11) 
                && MainCanvas.tileGrid[0][col] != -1 
                && MainCanvas.tileGrid[0][col] != 10) {
                
                code = 25;
            } else if (col == 6 
                && game.game.scoreCells[0][0].intersects(game.game.baseCells[0][col]) 
                && game.game.comboCells[0][0].intersects(game.game.baseCells[0][col - 1]) 
                && (MainCanvas.tileGrid[0][col - 1] == 13 || MainCanvas.tileGrid[0][col - 1] == 14) 
                && MainCanvas.tileGrid[0][col] == 10) {
                
                code = 99;
                game.rowIndex = 0;
            } else if (col == 6 
                && game.game.scoreCells[0][0].intersects(game.game.baseCells[0][col]) 
                && game.game.comboCells[0][0].intersects(game.game.baseCells[0][col - 1]) 
                && MainCanvas.tileGrid[0][col] == 10 
                && MainCanvas.tileGrid[0][col - 1] == 10) {
                
                code = 91;
                game.rowIndex = 0;
            } else if (col == 6 
                && game.game.scoreCells[0][0].intersects(game.game.baseCells[0][col]) 
                && game.game.comboCells[0][0].intersects(game.game.baseCells[0][col - 1]) 
                && MainCanvas.tileGrid[0][col] != 10 
                && MainCanvas.tileGrid[0][col] != 13 
                && MainCanvas.tileGrid[0][col] != 14 
                && MainCanvas.tileGrid[0][col - 1] != 10 
                && MainCanvas.tileGrid[0][col - 1] != 13 
                && MainCanvas.tileGrid[0][col - 1] != 14) {
                
                code = 25;
                game.rowIndex = 0;
            } else if (col == 6 
                && game.game.scoreCells[0][0].intersects(game.game.baseCells[0][col]) 
                && !game.game.comboCells[0][0].intersects(game.game.baseCells[0][col - 1])) {
                
                code = 87;
                game.rowIndex = 0;
            } else if (col == 6 
                && game.game.scoreCells[0][0].intersects(game.game.baseCells[0][col]) 
                && game.game.comboCells[0][0].intersects(game.game.baseCells[0][col - 1]) 
                && MainCanvas.tileGrid[0][col] != 10 
                && (MainCanvas.tileGrid[0][col] == 13 || MainCanvas.tileGrid[0][col] == 14 || MainCanvas.tileGrid[0][col] == 11) 
                && MainCanvas.tileGrid[0][col - 1] != 10) {
                
                code = 25;
                game.rowIndex = 0;
            } else if (col == 6 
                && game.game.scoreCells[0][0].intersects(game.game.baseCells[0][col]) 
                && game.game.comboCells[0][0].intersects(game.game.baseCells[0][col - 1]) 
                && MainCanvas.tileGrid[0][col] != 10 
                && (MainCanvas.tileGrid[0][col] == 13 || MainCanvas.tileGrid[0][col] == 14 || MainCanvas.tileGrid[0][col] == 11) 
                && MainCanvas.tileGrid[0][col - 1] == 10) {
                
                code = 97;
                game.rowIndex = 0;
            } else if (!game.game.comboCells[0][0].intersects(game.game.baseCells[0][col]) 
                && col < 6 
                && game.game.scoreCells[0][0].intersects(game.game.baseCells[0][col + 1])) {
                
                code = 11;
            } else if (game.game.comboCells[0][0].intersects(game.game.baseCells[0][col]) 
                && col < 6 
                && !game.game.scoreCells[0][0].intersects(game.game.baseCells[0][col + 1])) {
                
                code = 12;
            }
        } else if (MainCanvas.tileGrid[0][col] == -1 
            && col < 6 && MainCanvas.tileGrid[0][col + 1] == -1 
            && game.game.timerCells[0][0].intersects(game.game.baseCells[0][col])) {
            
            code = 16;
        } else if (col > 0 
            && MainCanvas.tileGrid[0][col - 1] != -1 
            && col < 6 && MainCanvas.tileGrid[0][col + 1] != -1 
            && MainCanvas.tileGrid[0][col] == 10 
            && game.game.timerCells[0][0].intersects(game.game.baseCells[0][col])) {
            
            code = 56;
        } else if (col > 0 
            && MainCanvas.tileGrid[0][col - 1] != -1 
            && col < 6 && MainCanvas.tileGrid[0][col + 1] != -1 
            && MainCanvas.tileGrid[0][col] != 10 
            && game.game.timerCells[0][0].intersects(game.game.baseCells[0][col])) {
            
            code = 13;
        } else if (col > 0 
            && MainCanvas.tileGrid[0][col - 1] == -1 
            && game.game.timerCells[0][0].intersects(game.game.baseCells[0][col]) 
            && col < 6 && MainCanvas.tileGrid[0][col + 1] != -1 
            && MainCanvas.tileGrid[0][col + 1] != 10 
            && MainCanvas.tileGrid[0][col] != 10) {
            
            code = 14;
        } else if (col > 0 
            && MainCanvas.tileGrid[0][col - 1] == -1 
            && col < 6 && MainCanvas.tileGrid[0][col + 1] != -1 
            && game.game.timerCells[0][0].intersects(game.game.baseCells[0][col]) 
            && MainCanvas.tileGrid[0][col] == 10) {
            
            code = 52;
        } else if (col > 0 
            && MainCanvas.tileGrid[0][col - 1] != -1 
            && col < 6 && MainCanvas.tileGrid[0][col + 1] == -1 
            && game.game.timerCells[0][0].intersects(game.game.baseCells[0][col])) {
            
            code = 15;
        } else if (MainCanvas.tileGrid[0][col] != -1 
            && col < 6 && MainCanvas.tileGrid[0][col + 1] == -1 
            && col > 0 && MainCanvas.tileGrid[0][col - 1] == -1 
            && game.game.timerCells[0][0].intersects(game.game.baseCells[0][col])) {
            
            code = 17;
        } else if (MainCanvas.tileGrid[0][col] != -1 
            && col < 6 && col > 0 
            && game.game.timerCells[0][0].intersects(game.game.baseCells[0][col]) 
            && (MainCanvas.tileGrid[0][col] == 13 || MainCanvas.tileGrid[0][col] == 14) 
            && MainCanvas.tileGrid[0][col + 1] == 10 
            && MainCanvas.tileGrid[0][col - 1] == -1) {
            
            code = 105;
        } else if (col == 0 
            && col < 6 && MainCanvas.tileGrid[0][col + 1] == -1 
            && game.game.timerCells[0][0].intersects(game.game.baseCells[0][col])) {
            
            code = 17;
        } else if (col == 0 
            && col < 6 && MainCanvas.tileGrid[0][col + 1] != -1 
            && MainCanvas.tileGrid[0][col] != 10 
            && game.game.timerCells[0][0].intersects(game.game.baseCells[0][col])) {
            
            code = 25;
        } else if (col > 0 
            && MainCanvas.tileGrid[0][col - 1] == -1 
            && game.game.timerCells[0][0].intersects(game.game.baseCells[0][col]) 
            && col < 6 && MainCanvas.tileGrid[0][col + 1] == 10 
            && (MainCanvas.tileGrid[0][col] != -1 && MainCanvas.tileGrid[0][col] != 10 || MainCanvas.tileGrid[0][col] == 11)) {
            
            code = 120;
        } else if (col == 0 
            && col < 6 && MainCanvas.tileGrid[0][col + 1] != -1 
            && MainCanvas.tileGrid[0][col] == 10 
            && game.game.timerCells[0][0].intersects(game.game.baseCells[0][col])) {
            
            code = 110;
        } else if (game.aimStep == 13 
            && MainCanvas.tileGrid[0][col] != -1 
            && MainCanvas.tileGrid[0][col] != 10 
            && MainCanvas.tileGrid[0][col] != 13 
            && MainCanvas.tileGrid[0][col] != 14 
            && MainCanvas.tileGrid[0][col - 1] != -1 
            && game.game.timerCells[0][0].intersects(game.game.baseCells[0][col])) {
            
            code = 23;
        } else if (game.aimStep == 13 
            && MainCanvas.tileGrid[0][col] != -1 
            && MainCanvas.tileGrid[0][col] != 10 
            && MainCanvas.tileGrid[0][col] != 13 
            && MainCanvas.tileGrid[0][col] != 14 
            && MainCanvas.tileGrid[0][col - 1] == -1 
            && game.game.timerCells[0][0].intersects(game.game.baseCells[0][col])) {
            
            code = 85;
        } else if (game.aimStep == 13 
            && MainCanvas.tileGrid[0][col] == 10 
            && MainCanvas.tileGrid[0][col - 1] != -1 
            && game.game.timerCells[0][0].intersects(game.game.baseCells[0][col])) {
            
            code = 71;
        } else if (game.aimStep == 13 
            && MainCanvas.tileGrid[0][col] == 10 
            && MainCanvas.tileGrid[0][col - 1] == -1 
            && game.game.timerCells[0][0].intersects(game.game.baseCells[0][col])) {
            
            code = 73;
        } else if (game.aimStep == 13 
            && (MainCanvas.tileGrid[0][col] == 13 || MainCanvas.tileGrid[0][col] == 14) 
            && MainCanvas.tileGrid[0][col - 1] != -1 
            && game.game.timerCells[0][0].intersects(game.game.baseCells[0][col])) {
            
            code = 25;
        } else if (game.aimStep == 13 
            && (MainCanvas.tileGrid[0][col] == 13 || MainCanvas.tileGrid[0][col] == 14) 
            && MainCanvas.tileGrid[0][col - 1] == -1 
            && game.game.timerCells[0][0].intersects(game.game.baseCells[0][col])) {
            
            code = 95;
        }
        return code;
    }

    /**
     * Draws the overlay centred at 200 pixels left of screen centre (anchor HCENTER | VCENTER).
     * Example: on a 240 by 320 screen its centre is at (-80, 160). Every HUD cell except
     * index 0 is then advanced by tickCount and drawn.
     */
    public void drawScene(Graphics graphics) {
        graphics.drawImage(game.game.overlay, (game.screenWidth() >> 1) - 200, (game.screenHeight() >> 1) - 0, Graphics.HCENTER | Graphics.VCENTER);

        // Index 0 is left out here. drawGame draws it last, and only when doneFlag is 1 on screen
        // 9.
        for (int i = 0; i < MainCanvas.backdropCells.length; i++) {
            if (i != 0) {
                MainCanvas.backdropCells[i].update(game.tickCount);
                MainCanvas.backdropCells[i].paint(graphics);
            }
        }
    }

    /**
     * Settles the piece's effect on board row rowIndex + 1 at game.shotCol or a neighbour. Which
     * cells are settled depends on which of the piece's cellsJ and cellsL boxes overlap cellsA
     * boxes in that row. rowIndex must be 0..9 so that rowIndex + 1 stays on the board. Branches
     * are tried in order and the first match wins: both boxes over col/col + 1, then over col -
     * 1/col, then single overlaps. Example: rowIndex 2 and column 4 give cellIndex (10 - 3) * 7 +
     * 4 = 53.
     */
    public void dropIntoRow(int rowIndex) {
        if (game.game.comboCells[0][0].intersects(game.game.baseCells[1 + rowIndex][game.shotCol]) 
            && game.shotCol < 6 
            && game.game.scoreCells[0][0].intersects(game.game.baseCells[1 + rowIndex][game.shotCol + 1])) {
            
            // column < 6 was tested in the condition above, and settleBelowRightLeft relies on it
            // to read column + 1.
            settleBelowRightLeft(rowIndex);
            return;
        }

        if (game.game.scoreCells[0][0].intersects(game.game.baseCells[1 + rowIndex][game.shotCol]) 
            && game.shotCol > 0 
            && game.game.comboCells[0][0].intersects(game.game.baseCells[1 + rowIndex][game.shotCol - 1])) {
            
            // column > 0 was tested in the condition above, and settleBelowLeftRight relies on it
            // to read column - 1.
            settleBelowLeftRight(rowIndex);
            return;
        }

        if (game.game.comboCells[0][0].intersects(game.game.baseCells[1 + rowIndex][game.shotCol]) 
            && game.shotCol < 6 
            && !game.game.scoreCells[0][0].intersects(game.game.baseCells[1 + rowIndex][game.shotCol + 1])) {
            
            // Settle rule for one target cell, repeated for every target in this file. It applies
            // when the tile is 10, 11, 13 or 14, or on screen 18 subMode 0 when the tile is 0..7
            // (&& binds tighter than ||). A 13 with a piece other than 12, 14 or 15 calls
            // markMatches. A 14 calls refreshCell unless the piece is 12, 14 or 15; in every case
            // a 14 ends the chain there, so it is never claimed. Screen 18 subMode 0 calls
            // dropPiece. Piece 12 on a 10 or 11 sets likeNeighbourGrid to 3 and claims the cell. Any other
            // piece except 15 does the same on an unclaimed cell that is not 11, and piece 14 also
            // skips 13. In gameMode 2 a claim resets rotGrid to 0.
            if (MainCanvas.tileGrid[1 + rowIndex][game.shotCol] == 10 
                || MainCanvas.tileGrid[1 + rowIndex][game.shotCol] == 11 
                || MainCanvas.tileGrid[1 + rowIndex][game.shotCol] == 13 
                || MainCanvas.tileGrid[1 + rowIndex][game.shotCol] == 14 
                || game.game.state == 18 
                && game.game.bonusKind == 0 
                && MainCanvas.tileGrid[1 + rowIndex][game.shotCol] >= 0 
                && MainCanvas.tileGrid[1 + rowIndex][game.shotCol] <= 7) {
                
                // Cells are numbered row by row from the bottom of the board
                int cellIndex = (10 - (1 + rowIndex)) * 7 + game.shotCol;
                if (game.currentType != 12 
                    && game.currentType != 15 
                    && game.currentType != 14 
                    && MainCanvas.tileGrid[1 + rowIndex][game.shotCol] == 13) {
                    
                    game.markSpecialCells();
                } else if (MainCanvas.tileGrid[1 + rowIndex][game.shotCol] == 14) {
                    if (game.currentType != 14 
                        && game.currentType != 15) {
                        
                        if (game.currentType != 12) {
                            game.placeShot(1 + rowIndex, game.shotCol);
                        }
                    }
                } else if (game.game.state == 18 && game.game.bonusKind == 0) {
                    game.checkShotHit(rowIndex);
                } else if (game.currentType == 12) {
                    if (MainCanvas.tileGrid[1 + rowIndex][game.shotCol] == 11 
                        || MainCanvas.tileGrid[1 + rowIndex][game.shotCol] == 10) {
                        
                        MainCanvas.likeNeighbourGrid[1 + rowIndex][game.shotCol] = 3;
                        // claimed is indexed by cellIndex, 0..76. The generic branch below tests
                        // it before claiming, but piece 12 claims without testing it.
                        game.cellMarks[cellIndex] = 1;
                        if (game.gameMode == 2) {
                            MainCanvas.rotGrid[1 + rowIndex][game.shotCol] = 0;
                        }
                    }
                } else if (game.currentType != 12 
                    && game.currentType != 15 
                    && game.cellMarks[cellIndex] == 0 
                    && MainCanvas.tileGrid[1 + rowIndex][game.shotCol] != 11) {
                    
                    if (game.currentType != 14) {
                        MainCanvas.likeNeighbourGrid[1 + rowIndex][game.shotCol] = 3;
                        game.cellMarks[cellIndex] = 1;
                        if (game.gameMode == 2) {
                            MainCanvas.rotGrid[1 + rowIndex][game.shotCol] = 0;
                        }
                    } else if (game.currentType == 14 
                        && MainCanvas.tileGrid[1 + rowIndex][game.shotCol] != 13 
                        && MainCanvas.tileGrid[1 + rowIndex][game.shotCol] != 11) {
                        
                        MainCanvas.likeNeighbourGrid[1 + rowIndex][game.shotCol] = 3;
                        game.cellMarks[cellIndex] = 1;
                        if (game.gameMode == 2) {
                            MainCanvas.rotGrid[1 + rowIndex][game.shotCol] = 0;
                        }
                    }
                }

                // This test sits after the chain, not in it. A 10 tile therefore goes to fillCell
                // whether or not it was claimed above. Piece 15 never fills.
                if (game.currentType != 15 
                    && MainCanvas.tileGrid[1 + rowIndex][game.shotCol] == 10) {
                    
                    game.triggerSpecial(1 + rowIndex, game.shotCol, cellIndex);
                }
            }

            // The tile is read again after the calls above, so any change they made to it is seen
            // here. Piece 12 spreads from tiles 0..7 other than 4.
            if (MainCanvas.tileGrid[1 + rowIndex][game.shotCol] >= 0 
                && MainCanvas.tileGrid[1 + rowIndex][game.shotCol] <= 7 
                && MainCanvas.tileGrid[1 + rowIndex][game.shotCol] != 4) {
                
                // Same numbering as the settle block above it. Row 1 (rowIndex 0), column 0 gives
                // (10 - 1) * 7 + 0 = 63.
                int cellIndex = (10 - (1 + rowIndex)) * 7 + game.shotCol;

                if (game.currentType == 12) {
                    game.markNeighbours(1 + rowIndex, game.shotCol, cellIndex);
                }
            }
        } else if (!game.game.comboCells[0][0].intersects(game.game.baseCells[1 + rowIndex][game.shotCol]) 
            && game.shotCol < 6 
            && game.game.scoreCells[0][0].intersects(game.game.baseCells[1 + rowIndex][game.shotCol + 1])) {
            
            if (MainCanvas.tileGrid[1 + rowIndex][game.shotCol + 1] == 10 
                || MainCanvas.tileGrid[1 + rowIndex][game.shotCol + 1] == 11 
                || MainCanvas.tileGrid[1 + rowIndex][game.shotCol + 1] == 13 
                || MainCanvas.tileGrid[1 + rowIndex][game.shotCol + 1] == 14 
                || game.game.state == 18 
                && game.game.bonusKind == 0 
                && MainCanvas.tileGrid[1 + rowIndex][game.shotCol + 1] >= 0 
                && MainCanvas.tileGrid[1 + rowIndex][game.shotCol + 1] <= 7) {
                
                int cellIndex = (10 - (1 + rowIndex)) * 7 + (game.shotCol + 1);
                
                if (game.currentType != 12 
                    && game.currentType != 15 
                    && game.currentType != 14 
                    && MainCanvas.tileGrid[1 + rowIndex][game.shotCol + 1] == 13) {
                    
                    game.markSpecialCells();
                } else if (MainCanvas.tileGrid[1 + rowIndex][game.shotCol + 1] == 14) {
                    if (game.currentType != 14 && game.currentType != 15) {
                        if (game.currentType != 12) {
                            game.placeShot(1 + rowIndex, game.shotCol + 1);
                        }
                    }
                } else if (game.game.state == 18 && game.game.bonusKind == 0) {
                    game.checkShotHit(rowIndex);
                } else if (game.currentType == 12) {
                    if (MainCanvas.tileGrid[1 + rowIndex][game.shotCol + 1] == 11 
                        || MainCanvas.tileGrid[1 + rowIndex][game.shotCol + 1] == 10) {
                        
                        MainCanvas.likeNeighbourGrid[1 + rowIndex][game.shotCol + 1] = 3;
                        game.cellMarks[cellIndex] = 1;
                        if (game.gameMode == 2) {
                            MainCanvas.rotGrid[1 + rowIndex][game.shotCol + 1] = 0;
                        }
                    }
                } else if (game.currentType != 12 
                    && game.currentType != 15 
                    && game.cellMarks[cellIndex] == 0 
                    && MainCanvas.tileGrid[1 + rowIndex][game.shotCol + 1] != 11) {
                    
                    if (game.currentType != 14) {
                        MainCanvas.likeNeighbourGrid[1 + rowIndex][game.shotCol + 1] = 3;
                        game.cellMarks[cellIndex] = 1;
                        if (game.gameMode == 2) {
                            MainCanvas.rotGrid[1 + rowIndex][game.shotCol + 1] = 0;
                        }
                    } else if (game.currentType == 14 
                        && MainCanvas.tileGrid[1 + rowIndex][game.shotCol + 1] != 13 
                        && MainCanvas.tileGrid[1 + rowIndex][game.shotCol + 1] != 11) {
                        
                        MainCanvas.likeNeighbourGrid[1 + rowIndex][game.shotCol + 1] = 3;
                        game.cellMarks[cellIndex] = 1;
                        if (game.gameMode == 2) {
                            MainCanvas.rotGrid[1 + rowIndex][game.shotCol + 1] = 0;
                        }
                    }
                }

                if (game.currentType != 15 
                    && MainCanvas.tileGrid[1 + rowIndex][game.shotCol + 1] == 10) {
                    
                    game.triggerSpecial(1 + rowIndex, game.shotCol + 1, cellIndex);
                }
            }

            if (MainCanvas.tileGrid[1 + rowIndex][game.shotCol + 1] >= 0 
                && MainCanvas.tileGrid[1 + rowIndex][game.shotCol + 1] <= 7 
                && MainCanvas.tileGrid[1 + rowIndex][game.shotCol + 1] != 4) {
                
                int cellIndex = (10 - (1 + rowIndex)) * 7 + (game.shotCol + 1);

                if (game.currentType == 12) {
                    game.markNeighbours(1 + rowIndex, game.shotCol + 1, cellIndex);
                }
            }
        } else {
            // rowMode 13 takes the straight-down path as soon as either box overlaps the cell
            // below. This test comes before the three-box test.
            if (game.aimStep == 13 
                && (game.game.comboCells[0][0].intersects(game.game.baseCells[1 + rowIndex][game.shotCol]) 
                || game.game.scoreCells[0][0].intersects(game.game.baseCells[1 + rowIndex][game.shotCol]))) {
                
                settleStraightBelow(rowIndex);
                return;
            }

            // All three boxes are over the same cell, so only that cell is settled.
            if (game.game.comboCells[0][0].intersects(game.game.baseCells[1 + rowIndex][game.shotCol]) 
                && game.game.scoreCells[0][0].intersects(game.game.baseCells[1 + rowIndex][game.shotCol]) 
                && game.game.timerCells[0][0].intersects(game.game.baseCells[1 + rowIndex][game.shotCol])) {
                
                if (MainCanvas.tileGrid[1 + rowIndex][game.shotCol] == 10 
                    || MainCanvas.tileGrid[1 + rowIndex][game.shotCol] == 11 
                    || MainCanvas.tileGrid[1 + rowIndex][game.shotCol] == 13 
                    || MainCanvas.tileGrid[1 + rowIndex][game.shotCol] == 14 
                    || game.game.state == 18 
                    && game.game.bonusKind == 0 
                    && MainCanvas.tileGrid[1 + rowIndex][game.shotCol] >= 0 
                    && MainCanvas.tileGrid[1 + rowIndex][game.shotCol] <= 7) {
                    
                    int cellIndex = (10 - (1 + rowIndex)) * 7 + game.shotCol;
                    
                    if (game.currentType != 12 
                        && game.currentType != 15 
                        && game.currentType != 14 
                        && MainCanvas.tileGrid[1 + rowIndex][game.shotCol] == 13) {
                        
                        game.markSpecialCells();
                    } else if (MainCanvas.tileGrid[1 + rowIndex][game.shotCol] == 14) {
                        if (game.currentType != 14 && game.currentType != 15) {
                            if (game.currentType != 12) {
                                game.placeShot(1 + rowIndex, game.shotCol);
                            }
                        }
                    } else if (game.game.state == 18 && game.game.bonusKind == 0) {
                        game.checkShotHit(rowIndex);
                    } else if (game.currentType == 12) {
                        if (MainCanvas.tileGrid[1 + rowIndex][game.shotCol] == 11 
                            || MainCanvas.tileGrid[1 + rowIndex][game.shotCol] == 10) {
                            
                            MainCanvas.likeNeighbourGrid[1 + rowIndex][game.shotCol] = 3;
                            game.cellMarks[cellIndex] = 1;
                            if (game.gameMode == 2) {
                                MainCanvas.rotGrid[1 + rowIndex][game.shotCol] = 0;
                            }
                        }
                    } else if (game.currentType != 12 
                        && game.currentType != 15 
                        && game.cellMarks[cellIndex] == 0 
                        && MainCanvas.tileGrid[1 + rowIndex][game.shotCol] != 11) {
                        
                        if (game.currentType != 14) {
                            MainCanvas.likeNeighbourGrid[1 + rowIndex][game.shotCol] = 3;
                            game.cellMarks[cellIndex] = 1;
                            if (game.gameMode == 2) {
                                MainCanvas.rotGrid[1 + rowIndex][game.shotCol] = 0;
                            }
                        } else if (game.currentType == 14 
                            && MainCanvas.tileGrid[1 + rowIndex][game.shotCol] != 13 
                            && MainCanvas.tileGrid[1 + rowIndex][game.shotCol] != 11) {
                            
                            MainCanvas.likeNeighbourGrid[1 + rowIndex][game.shotCol] = 3;
                            game.cellMarks[cellIndex] = 1;
                            if (game.gameMode == 2) {
                                MainCanvas.rotGrid[1 + rowIndex][game.shotCol] = 0;
                            }
                        }
                    }

                    if (game.currentType != 15 
                        && MainCanvas.tileGrid[1 + rowIndex][game.shotCol] == 10) {
                        
                        game.triggerSpecial(1 + rowIndex, game.shotCol, cellIndex);
                    }
                }

                if (MainCanvas.tileGrid[1 + rowIndex][game.shotCol] >= 0 
                    && MainCanvas.tileGrid[1 + rowIndex][game.shotCol] <= 7 
                    && MainCanvas.tileGrid[1 + rowIndex][game.shotCol] != 4) {
                    
                    int cellIndex = (10 - (1 + rowIndex)) * 7 + game.shotCol;

                    if (game.currentType == 12) {
                        game.markNeighbours(1 + rowIndex, game.shotCol, cellIndex);
                    }
                }
            } else if (!game.game.scoreCells[0][0].intersects(game.game.baseCells[1 + rowIndex][game.shotCol]) 
                && game.shotCol > 0 
                && game.game.comboCells[0][0].intersects(game.game.baseCells[1 + rowIndex][game.shotCol - 1])) {
                
                if (MainCanvas.tileGrid[1 + rowIndex][game.shotCol - 1] == 10 
                    || MainCanvas.tileGrid[1 + rowIndex][game.shotCol - 1] == 11 
                    || MainCanvas.tileGrid[1 + rowIndex][game.shotCol - 1] == 13 
                    || MainCanvas.tileGrid[1 + rowIndex][game.shotCol - 1] == 14 
                    || game.game.state == 18 
                    && game.game.bonusKind == 0 
                    && MainCanvas.tileGrid[1 + rowIndex][game.shotCol - 1] >= 0 
                    && MainCanvas.tileGrid[1 + rowIndex][game.shotCol - 1] <= 7) {
                    
                    int cellIndex = (10 - (1 + rowIndex)) * 7 + (game.shotCol - 1);
                    
                    if (game.currentType != 12 
                        && game.currentType != 15 
                        && game.currentType != 14 
                        && MainCanvas.tileGrid[1 + rowIndex][game.shotCol - 1] == 13) {
                        
                        game.markSpecialCells();
                    } else if (MainCanvas.tileGrid[1 + rowIndex][game.shotCol - 1] == 14) {
                        if (game.currentType != 14 && game.currentType != 15) {
                            if (game.currentType != 12) {
                                game.placeShot(1 + rowIndex, game.shotCol - 1);
                            }
                        }
                    } else if (game.game.state == 18 && game.game.bonusKind == 0) {
                        game.checkShotHit(rowIndex);
                    } else if (game.currentType == 12) {
                        if (MainCanvas.tileGrid[1 + rowIndex][game.shotCol - 1] == 11 
                            || MainCanvas.tileGrid[1 + rowIndex][game.shotCol - 1] == 10) {
                            
                            MainCanvas.likeNeighbourGrid[1 + rowIndex][game.shotCol - 1] = 3;
                            game.cellMarks[cellIndex] = 1;
                            if (game.gameMode == 2) {
                                MainCanvas.rotGrid[1 + rowIndex][game.shotCol - 1] = 0;
                            }
                        }
                    } else if (game.currentType != 12 
                        && game.currentType != 15 
                        && game.cellMarks[cellIndex] == 0 
                        && MainCanvas.tileGrid[1 + rowIndex][game.shotCol - 1] != 11) {
                        
                        if (game.currentType != 14) {
                            // For pieces other than 12, 14 and 15, the left neighbour is claimed
                            // only when game.rowIndex is above 0.
                            if (game.rowIndex > 0) {
                                MainCanvas.likeNeighbourGrid[1 + rowIndex][game.shotCol - 1] = 3;
                                game.cellMarks[cellIndex] = 1;
                                if (game.gameMode == 2) {
                                    MainCanvas.rotGrid[1 + rowIndex][game.shotCol - 1] = 0;
                                }
                            }
                        } else if (game.currentType == 14 
                            && MainCanvas.tileGrid[1 + rowIndex][game.shotCol - 1] != 13 
                            && MainCanvas.tileGrid[1 + rowIndex][game.shotCol - 1] != 11) {
                            
                            MainCanvas.likeNeighbourGrid[1 + rowIndex][game.shotCol - 1] = 3;
                            game.cellMarks[cellIndex] = 1;
                            if (game.gameMode == 2) {
                                MainCanvas.rotGrid[1 + rowIndex][game.shotCol - 1] = 0;
                            }
                        }
                    }

                    if (game.currentType != 15 
                        && MainCanvas.tileGrid[1 + rowIndex][game.shotCol - 1] == 10) {
                        
                        game.triggerSpecial(1 + rowIndex, game.shotCol - 1, cellIndex);
                    }
                }

                if (MainCanvas.tileGrid[1 + rowIndex][game.shotCol - 1] >= 0 
                    && MainCanvas.tileGrid[1 + rowIndex][game.shotCol - 1] <= 7 
                    && MainCanvas.tileGrid[1 + rowIndex][game.shotCol - 1] != 4) {
                    
                    int cellIndex = (10 - (1 + rowIndex)) * 7 + (game.shotCol - 1);

                    if (game.currentType == 12) {
                        game.markNeighbours(1 + rowIndex, game.shotCol - 1, cellIndex);
                    }
                }
            } else if (game.game.scoreCells[0][0].intersects(game.game.baseCells[1 + rowIndex][game.shotCol]) 
                && game.shotCol > 0 
                && !game.game.comboCells[0][0].intersects(game.game.baseCells[1 + rowIndex][game.shotCol - 1])) {
                
                if (MainCanvas.tileGrid[1 + rowIndex][game.shotCol] == 10 
                    || MainCanvas.tileGrid[1 + rowIndex][game.shotCol] == 11 
                    || MainCanvas.tileGrid[1 + rowIndex][game.shotCol] == 13 
                    || MainCanvas.tileGrid[1 + rowIndex][game.shotCol] == 14 
                    || game.game.state == 18 
                    && game.game.bonusKind == 0 
                    && MainCanvas.tileGrid[1 + rowIndex][game.shotCol] >= 0 
                    && MainCanvas.tileGrid[1 + rowIndex][game.shotCol] <= 7) {
                    
                    int cellIndex = (10 - (1 + rowIndex)) * 7 + game.shotCol;
                    
                    if (game.currentType != 12 
                        && game.currentType != 15 
                        && game.currentType != 14 
                        && MainCanvas.tileGrid[1 + rowIndex][game.shotCol] == 13) {
                        
                        game.markSpecialCells();
                    } else if (MainCanvas.tileGrid[1 + rowIndex][game.shotCol] == 14) {
                        if (game.currentType != 14 && game.currentType != 15) {
                            if (game.currentType != 12) {
                                game.placeShot(1 + rowIndex, game.shotCol);
                            }
                        }
                    } else if (game.game.state == 18 && game.game.bonusKind == 0) {
                        game.checkShotHit(rowIndex);
                    } else if (game.currentType == 12) {
                        if (MainCanvas.tileGrid[1 + rowIndex][game.shotCol] == 11 
                            || MainCanvas.tileGrid[1 + rowIndex][game.shotCol] == 10) {
                            
                            MainCanvas.likeNeighbourGrid[1 + rowIndex][game.shotCol] = 3;
                            game.cellMarks[cellIndex] = 1;
                            if (game.gameMode == 2) {
                                MainCanvas.rotGrid[1 + rowIndex][game.shotCol] = 0;
                            }
                        }
                    } else if (game.currentType != 12 
                        && game.currentType != 15 
                        && game.cellMarks[cellIndex] == 0 
                        && MainCanvas.tileGrid[1 + rowIndex][game.shotCol] != 11) {
                        
                        if (game.currentType != 14) {
                            MainCanvas.likeNeighbourGrid[1 + rowIndex][game.shotCol] = 3;
                            game.cellMarks[cellIndex] = 1;
                            if (game.gameMode == 2) {
                                MainCanvas.rotGrid[1 + rowIndex][game.shotCol] = 0;
                            }
                        } else if (game.currentType == 14 
                            && MainCanvas.tileGrid[1 + rowIndex][game.shotCol] != 13) {
                            
                            MainCanvas.likeNeighbourGrid[1 + rowIndex][game.shotCol] = 3;
                            game.cellMarks[cellIndex] = 1;
                            if (game.gameMode == 2) {
                                MainCanvas.rotGrid[1 + rowIndex][game.shotCol] = 0;
                            }
                        }
                    }

                    if (game.currentType != 15 
                        && MainCanvas.tileGrid[1 + rowIndex][game.shotCol] == 10) {
                        
                        game.triggerSpecial(1 + rowIndex, game.shotCol, cellIndex);
                    }
                }

                if (MainCanvas.tileGrid[1 + rowIndex][game.shotCol] >= 0 
                    && MainCanvas.tileGrid[1 + rowIndex][game.shotCol] <= 7 
                    && MainCanvas.tileGrid[1 + rowIndex][game.shotCol] != 4) {
                    
                    int cellIndex = (10 - (1 + rowIndex)) * 7 + game.shotCol;

                    if (game.currentType == 12) {
                        game.markNeighbours(1 + rowIndex, game.shotCol, cellIndex);
                    }
                }
            } else if (game.game.scoreCells[0][0].intersects(game.game.baseCells[1 + rowIndex][game.shotCol]) 
                && game.shotCol == 0) {
                
                if (MainCanvas.tileGrid[1 + rowIndex][game.shotCol] == 10 
                    || MainCanvas.tileGrid[1 + rowIndex][game.shotCol] == 11 
                    || MainCanvas.tileGrid[1 + rowIndex][game.shotCol] == 13 
                    || MainCanvas.tileGrid[1 + rowIndex][game.shotCol] == 14 
                    || game.game.state == 18 
                    && game.game.bonusKind == 0 
                    && MainCanvas.tileGrid[1 + rowIndex][game.shotCol] >= 0 
                    && MainCanvas.tileGrid[1 + rowIndex][game.shotCol] <= 7) {
                    
                    int cellIndex = (10 - (1 + rowIndex)) * 7 + game.shotCol;
                    
                    if (game.currentType != 12 
                        && game.currentType != 15 
                        && game.currentType != 14 
                        && MainCanvas.tileGrid[1 + rowIndex][game.shotCol] == 13) {
                        
                        game.markSpecialCells();
                    } else if (MainCanvas.tileGrid[1 + rowIndex][game.shotCol] == 14) {
                        if (game.currentType != 14 && game.currentType != 15) {
                            if (game.currentType != 12) {
                                game.placeShot(1 + rowIndex, game.shotCol);
                            }
                        }
                    } else if (game.game.state == 18 && game.game.bonusKind == 0) {
                        game.checkShotHit(rowIndex);
                    } else if (game.currentType == 12) {
                        if (MainCanvas.tileGrid[1 + rowIndex][game.shotCol] == 11 
                            || MainCanvas.tileGrid[1 + rowIndex][game.shotCol] == 10) {
                            
                            MainCanvas.likeNeighbourGrid[1 + rowIndex][game.shotCol] = 3;
                            game.cellMarks[cellIndex] = 1;
                            if (game.gameMode == 2) {
                                MainCanvas.rotGrid[1 + rowIndex][game.shotCol] = 0;
                            }
                        }
                    } else if (game.currentType != 12 
                        && game.currentType != 15 
                        && game.cellMarks[cellIndex] == 0 
                        && MainCanvas.tileGrid[1 + rowIndex][game.shotCol] != 11) {
                        
                        if (game.currentType != 14) {
                            // As in the left-neighbour case, pieces other than 12, 14 and 15 claim
                            // only when game.rowIndex is above 0.
                            if (game.rowIndex > 0) {
                                MainCanvas.likeNeighbourGrid[1 + rowIndex][game.shotCol] = 3;
                                game.cellMarks[cellIndex] = 1;
                                if (game.gameMode == 2) {
                                    MainCanvas.rotGrid[1 + rowIndex][game.shotCol] = 0;
                                }
                            }
                        } else if (game.currentType == 14 
                            && MainCanvas.tileGrid[1 + rowIndex][game.shotCol] != 13) {
                            
                            MainCanvas.likeNeighbourGrid[1 + rowIndex][game.shotCol] = 3;
                            game.cellMarks[cellIndex] = 1;
                            if (game.gameMode == 2) {
                                MainCanvas.rotGrid[1 + rowIndex][game.shotCol] = 0;
                            }
                        }
                    }

                    if (game.currentType != 15 
                        && MainCanvas.tileGrid[1 + rowIndex][game.shotCol] == 10) {
                        
                        game.triggerSpecial(1 + rowIndex, game.shotCol, cellIndex);
                    }
                }

                if (MainCanvas.tileGrid[1 + rowIndex][game.shotCol] >= 0 
                    && MainCanvas.tileGrid[1 + rowIndex][game.shotCol] <= 7 
                    && MainCanvas.tileGrid[1 + rowIndex][game.shotCol] != 4) {
                    
                    int cellIndex = (10 - (1 + rowIndex)) * 7 + game.shotCol;

                    if (game.currentType == 12) {
                        game.markNeighbours(1 + rowIndex, game.shotCol, cellIndex);
                    }
                }
            }
        }
    }

    /**
     * Applies the settle rule to (rowIndex + 1, column) and then to the cell on its right. The
     * caller must have checked column < 6. The right cell's tile is read after the left cell's
     * calls have run. Pieces other than 12, 14 and 15 claim the left cell only when game.rowIndex > 0.
     */
    public void settleBelowRightLeft(int rowIndex) {
        if (MainCanvas.tileGrid[1 + rowIndex][game.shotCol] == 10 
            || MainCanvas.tileGrid[1 + rowIndex][game.shotCol] == 11 
            || MainCanvas.tileGrid[1 + rowIndex][game.shotCol] == 13 
            || MainCanvas.tileGrid[1 + rowIndex][game.shotCol] == 14 
            || game.game.state == 18 
            && game.game.bonusKind == 0 
            && MainCanvas.tileGrid[1 + rowIndex][game.shotCol] >= 0 
            && MainCanvas.tileGrid[1 + rowIndex][game.shotCol] <= 7) {
            
            int cellIndex = (10 - (1 + rowIndex)) * 7 + game.shotCol;
            
            if (game.currentType != 12 
                && game.currentType != 15 
                && game.currentType != 14 
                && MainCanvas.tileGrid[1 + rowIndex][game.shotCol] == 13) {
                
                game.markSpecialCells();
            } else if (MainCanvas.tileGrid[1 + rowIndex][game.shotCol] == 14) {
                if (game.currentType != 14 && game.currentType != 15) {
                    if (game.currentType != 12) {
                        game.placeShot(1 + rowIndex, game.shotCol);
                    }
                }
            } else if (game.game.state == 18 && game.game.bonusKind == 0) {
                game.checkShotHit(rowIndex);
            } else if (game.currentType == 12) {
                if (MainCanvas.tileGrid[1 + rowIndex][game.shotCol] == 11 
                    || MainCanvas.tileGrid[1 + rowIndex][game.shotCol] == 10) {
                    
                    MainCanvas.likeNeighbourGrid[1 + rowIndex][game.shotCol] = 3;
                    game.cellMarks[cellIndex] = 1;
                    if (game.gameMode == 2) {
                        MainCanvas.rotGrid[1 + rowIndex][game.shotCol] = 0;
                    }
                }
            } else if (game.currentType != 12 
                && game.currentType != 15 
                && game.cellMarks[cellIndex] == 0 
                && MainCanvas.tileGrid[1 + rowIndex][game.shotCol] != 11) {
                
                if (game.currentType != 14) {
                    if (game.rowIndex > 0) {
                        MainCanvas.likeNeighbourGrid[1 + rowIndex][game.shotCol] = 3;
                        game.cellMarks[cellIndex] = 1;
                        if (game.gameMode == 2) {
                            MainCanvas.rotGrid[1 + rowIndex][game.shotCol] = 0;
                        }
                    }
                } else if (game.currentType == 14 
                    && MainCanvas.tileGrid[1 + rowIndex][game.shotCol] != 13 
                    && MainCanvas.tileGrid[1 + rowIndex][game.shotCol] != 11) {
                    
                    MainCanvas.likeNeighbourGrid[1 + rowIndex][game.shotCol] = 3;
                    game.cellMarks[cellIndex] = 1;
                    if (game.gameMode == 2) {
                        MainCanvas.rotGrid[1 + rowIndex][game.shotCol] = 0;
                    }
                }
            }

            if (game.currentType != 15 
                && MainCanvas.tileGrid[1 + rowIndex][game.shotCol] == 10) {
                
                game.triggerSpecial(1 + rowIndex, game.shotCol, cellIndex);
            }
        }

        if (MainCanvas.tileGrid[1 + rowIndex][game.shotCol] >= 0 
            && MainCanvas.tileGrid[1 + rowIndex][game.shotCol] <= 7 
            && MainCanvas.tileGrid[1 + rowIndex][game.shotCol] != 4) {
            
            int cellIndex = (10 - (1 + rowIndex)) * 7 + game.shotCol;

            if (game.currentType == 12) {
                game.markNeighbours(1 + rowIndex, game.shotCol, cellIndex);
            }
        }

        if (MainCanvas.tileGrid[1 + rowIndex][game.shotCol + 1] == 10 
            || MainCanvas.tileGrid[1 + rowIndex][game.shotCol + 1] == 11 
            || MainCanvas.tileGrid[1 + rowIndex][game.shotCol + 1] == 13 
            || MainCanvas.tileGrid[1 + rowIndex][game.shotCol + 1] == 14 
            || game.game.state == 18 
            && game.game.bonusKind == 0 
            && MainCanvas.tileGrid[1 + rowIndex][game.shotCol + 1] >= 0 
            && MainCanvas.tileGrid[1 + rowIndex][game.shotCol + 1] <= 7) {
            
            int cellIndex = (10 - (1 + rowIndex)) * 7 + (game.shotCol + 1);
            
            if (game.currentType != 12 
                && game.currentType != 15 
                && game.currentType != 14 
                && MainCanvas.tileGrid[1 + rowIndex][game.shotCol + 1] == 13) {
                
                game.markSpecialCells();
            } else if (MainCanvas.tileGrid[1 + rowIndex][game.shotCol + 1] == 14) {
                if (game.currentType != 14 && game.currentType != 15) {
                    if (game.currentType != 12) {
                        game.placeShot(1 + rowIndex, game.shotCol + 1);
                    }
                }
            } else if (game.game.state == 18 && game.game.bonusKind == 0) {
                game.checkShotHit(rowIndex);
            } else if (game.currentType == 12) {
                if (MainCanvas.tileGrid[1 + rowIndex][game.shotCol + 1] == 11 
                    || MainCanvas.tileGrid[1 + rowIndex][game.shotCol + 1] == 10) {
                    
                    MainCanvas.likeNeighbourGrid[1 + rowIndex][game.shotCol + 1] = 3;
                    game.cellMarks[cellIndex] = 1;
                    if (game.gameMode == 2) {
                        MainCanvas.rotGrid[1 + rowIndex][game.shotCol + 1] = 0;
                    }
                }
            } else if (game.currentType != 12 
                && game.currentType != 15 
                && game.cellMarks[cellIndex] == 0 
                && MainCanvas.tileGrid[1 + rowIndex][game.shotCol + 1] != 11) {
                
                if (game.currentType != 14) {
                    MainCanvas.likeNeighbourGrid[1 + rowIndex][game.shotCol + 1] = 3;
                    game.cellMarks[cellIndex] = 1;
                    if (game.gameMode == 2) {
                        MainCanvas.rotGrid[1 + rowIndex][game.shotCol + 1] = 0;
                    }
                } else if (game.currentType == 14 
                    && MainCanvas.tileGrid[1 + rowIndex][game.shotCol + 1] != 13 
                    && MainCanvas.tileGrid[1 + rowIndex][game.shotCol + 1] != 11) {
                    
                    MainCanvas.likeNeighbourGrid[1 + rowIndex][game.shotCol + 1] = 3;
                    game.cellMarks[cellIndex] = 1;
                    if (game.gameMode == 2) {
                        MainCanvas.rotGrid[1 + rowIndex][game.shotCol + 1] = 0;
                    }
                }
            }

            if (game.currentType != 15 
                && MainCanvas.tileGrid[1 + rowIndex][game.shotCol + 1] == 10) {
                
                game.triggerSpecial(1 + rowIndex, game.shotCol + 1, cellIndex);
            }
        }

        if (MainCanvas.tileGrid[1 + rowIndex][game.shotCol + 1] >= 0 
            && MainCanvas.tileGrid[1 + rowIndex][game.shotCol + 1] <= 7 
            && MainCanvas.tileGrid[1 + rowIndex][game.shotCol + 1] != 4) {
            
            int cellIndex = (10 - (1 + rowIndex)) * 7 + (game.shotCol + 1);

            if (game.currentType == 12) {
                game.markNeighbours(1 + rowIndex, game.shotCol + 1, cellIndex);
            }
        }
    }

    /**
     * Applies the settle rule to (rowIndex + 1, column) and then to the cell on its left. The
     * caller must have checked column > 0.
     */
    public void settleBelowLeftRight(int rowIndex) {
        if (MainCanvas.tileGrid[1 + rowIndex][game.shotCol] == 10 
            || MainCanvas.tileGrid[1 + rowIndex][game.shotCol] == 11 
            || MainCanvas.tileGrid[1 + rowIndex][game.shotCol] == 13 
            || MainCanvas.tileGrid[1 + rowIndex][game.shotCol] == 14 
            || game.game.state == 18 
            && game.game.bonusKind == 0 
            && MainCanvas.tileGrid[1 + rowIndex][game.shotCol] >= 0 
            && MainCanvas.tileGrid[1 + rowIndex][game.shotCol] <= 7) {
            
            int cellIndex = (10 - (1 + rowIndex)) * 7 + game.shotCol;
            
            if (game.currentType != 12 
                && game.currentType != 15 
                && game.currentType != 14 
                && MainCanvas.tileGrid[1 + rowIndex][game.shotCol] == 13) {
                
                game.markSpecialCells();
            } else if (MainCanvas.tileGrid[1 + rowIndex][game.shotCol] == 14) {
                if (game.currentType != 14 && game.currentType != 15) {
                    if (game.currentType != 12) {
                        game.placeShot(1 + rowIndex, game.shotCol);
                    }
                }
            } else if (game.game.state == 18 && game.game.bonusKind == 0) {
                game.checkShotHit(rowIndex);
            } else if (game.currentType == 12) {
                if (MainCanvas.tileGrid[1 + rowIndex][game.shotCol] == 11 
                    || MainCanvas.tileGrid[1 + rowIndex][game.shotCol] == 10) {
                    
                    MainCanvas.likeNeighbourGrid[1 + rowIndex][game.shotCol] = 3;
                    game.cellMarks[cellIndex] = 1;
                    if (game.gameMode == 2) {
                        MainCanvas.rotGrid[1 + rowIndex][game.shotCol] = 0;
                    }
                }
            } else if (game.currentType != 12 
                && game.currentType != 15 
                && game.cellMarks[cellIndex] == 0) {
                
                if (game.currentType != 14) {
                    if (MainCanvas.tileGrid[1 + rowIndex][game.shotCol] != 11) {
                        MainCanvas.likeNeighbourGrid[1 + rowIndex][game.shotCol] = 3;
                        game.cellMarks[cellIndex] = 1;
                        if (game.gameMode == 2) {
                            MainCanvas.rotGrid[1 + rowIndex][game.shotCol] = 0;
                        }
                    }
                } else if (game.currentType == 14 
                    && MainCanvas.tileGrid[1 + rowIndex][game.shotCol] != 13 
                    && MainCanvas.tileGrid[1 + rowIndex][game.shotCol] != 11) {
                    
                    MainCanvas.likeNeighbourGrid[1 + rowIndex][game.shotCol] = 3;
                    game.cellMarks[cellIndex] = 1;
                    if (game.gameMode == 2) {
                        MainCanvas.rotGrid[1 + rowIndex][game.shotCol] = 0;
                    }
                }
            }

            if (game.currentType != 15 
                && MainCanvas.tileGrid[1 + rowIndex][game.shotCol] == 10) {
                
                game.triggerSpecial(1 + rowIndex, game.shotCol, cellIndex);
            }
        }

        if (MainCanvas.tileGrid[1 + rowIndex][game.shotCol] >= 0 
            && MainCanvas.tileGrid[1 + rowIndex][game.shotCol] <= 7 
            && MainCanvas.tileGrid[1 + rowIndex][game.shotCol] != 4) {
            
            int cellIndex = (10 - (1 + rowIndex)) * 7 + game.shotCol;

            if (game.currentType == 12) {
                game.markNeighbours(1 + rowIndex, game.shotCol, cellIndex);
            }
        }

        if (MainCanvas.tileGrid[1 + rowIndex][game.shotCol - 1] == 10 
            || MainCanvas.tileGrid[1 + rowIndex][game.shotCol - 1] == 11 
            || MainCanvas.tileGrid[1 + rowIndex][game.shotCol - 1] == 13 
            || MainCanvas.tileGrid[1 + rowIndex][game.shotCol - 1] == 14 
            || game.game.state == 18 
            && game.game.bonusKind == 0 
            && MainCanvas.tileGrid[1 + rowIndex][game.shotCol - 1] >= 0 
            && MainCanvas.tileGrid[1 + rowIndex][game.shotCol - 1] <= 7) {
            
            int cellIndex = (10 - (1 + rowIndex)) * 7 + (game.shotCol - 1);
            
            if (game.currentType != 12 
                && game.currentType != 15 
                && game.currentType != 14 
                && MainCanvas.tileGrid[1 + rowIndex][game.shotCol - 1] == 13) {
                
                game.markSpecialCells();
            } else if (MainCanvas.tileGrid[1 + rowIndex][game.shotCol - 1] == 14) {
                if (game.currentType != 14 && game.currentType != 15) {
                    if (game.currentType != 12) {
                        game.placeShot(1 + rowIndex, game.shotCol - 1);
                    }
                }
            } else if (game.game.state == 18 && game.game.bonusKind == 0) {
                game.checkShotHit(rowIndex);
            } else if (game.currentType == 12) {
                if (MainCanvas.tileGrid[1 + rowIndex][game.shotCol - 1] == 11 
                    || MainCanvas.tileGrid[1 + rowIndex][game.shotCol - 1] == 10) {
                    
                    MainCanvas.likeNeighbourGrid[1 + rowIndex][game.shotCol - 1] = 3;
                    game.cellMarks[cellIndex] = 1;
                    if (game.gameMode == 2) {
                        MainCanvas.rotGrid[1 + rowIndex][game.shotCol - 1] = 0;
                    }
                }
            } else if (game.currentType != 12 
                && game.currentType != 15 
                && game.cellMarks[cellIndex] == 0 
                && MainCanvas.tileGrid[1 + rowIndex][game.shotCol - 1] != 11) {
                
                if (game.currentType != 14) {
                    MainCanvas.likeNeighbourGrid[1 + rowIndex][game.shotCol - 1] = 3;
                    game.cellMarks[cellIndex] = 1;
                    if (game.gameMode == 2) {
                        MainCanvas.rotGrid[1 + rowIndex][game.shotCol - 1] = 0;
                    }
                } else if (game.currentType == 14 
                    && MainCanvas.tileGrid[1 + rowIndex][game.shotCol - 1] != 13 
                    && MainCanvas.tileGrid[1 + rowIndex][game.shotCol - 1] != 11) {
                    
                    MainCanvas.likeNeighbourGrid[1 + rowIndex][game.shotCol - 1] = 3;
                    game.cellMarks[cellIndex] = 1;
                    if (game.gameMode == 2) {
                        MainCanvas.rotGrid[1 + rowIndex][game.shotCol - 1] = 0;
                    }
                }
            }

            if (game.currentType != 15 
                && MainCanvas.tileGrid[1 + rowIndex][game.shotCol - 1] == 10) {
                
                game.triggerSpecial(1 + rowIndex, game.shotCol - 1, cellIndex);
            }
        }

        if (MainCanvas.tileGrid[1 + rowIndex][game.shotCol - 1] >= 0 
            && MainCanvas.tileGrid[1 + rowIndex][game.shotCol - 1] <= 7 
            && MainCanvas.tileGrid[1 + rowIndex][game.shotCol - 1] != 4) {
            
            int cellIndex = (10 - (1 + rowIndex)) * 7 + (game.shotCol - 1);

            if (game.currentType == 12) {
                game.markNeighbours(1 + rowIndex, game.shotCol - 1, cellIndex);
            }
        }
    }

    /**
     * Applies the settle rule to (rowIndex + 1, column) only. dropIntoRow uses it for rowMode 13.
     */
    public void settleStraightBelow(int rowIndex) {
        if (MainCanvas.tileGrid[1 + rowIndex][game.shotCol] == 10 
            || MainCanvas.tileGrid[1 + rowIndex][game.shotCol] == 11 
            || MainCanvas.tileGrid[1 + rowIndex][game.shotCol] == 13 
            || MainCanvas.tileGrid[1 + rowIndex][game.shotCol] == 14 
            || game.game.state == 18 
            && game.game.bonusKind == 0 
            && MainCanvas.tileGrid[1 + rowIndex][game.shotCol] >= 0 
            && MainCanvas.tileGrid[1 + rowIndex][game.shotCol] <= 7) {
            
            int cellIndex = (10 - (1 + rowIndex)) * 7 + game.shotCol;
            
            if (game.currentType != 12 
                && game.currentType != 15 
                && game.currentType != 14 
                && MainCanvas.tileGrid[1 + rowIndex][game.shotCol] == 13) {
                
                game.markSpecialCells();
            } else if (MainCanvas.tileGrid[1 + rowIndex][game.shotCol] == 14) {
                if (game.currentType != 14 && game.currentType != 15) {
                    if (game.currentType != 12) {
                        game.placeShot(1 + rowIndex, game.shotCol);
                    }
                }
            } else if (game.game.state == 18 && game.game.bonusKind == 0) {
                game.checkShotHit(rowIndex);
            } else if (game.currentType == 12) {
                if (MainCanvas.tileGrid[1 + rowIndex][game.shotCol] == 11 
                    || MainCanvas.tileGrid[1 + rowIndex][game.shotCol] == 10) {
                    
                    MainCanvas.likeNeighbourGrid[1 + rowIndex][game.shotCol] = 3;
                    game.cellMarks[cellIndex] = 1;
                    if (game.gameMode == 2) {
                        MainCanvas.rotGrid[1 + rowIndex][game.shotCol] = 0;
                    }
                }
            } else if (game.currentType != 12 
                && game.currentType != 15 
                && game.cellMarks[cellIndex] == 0 
                && MainCanvas.tileGrid[1 + rowIndex][game.shotCol] != 11) {
                
                if (game.currentType != 14) {
                    MainCanvas.likeNeighbourGrid[1 + rowIndex][game.shotCol] = 3;
                    game.cellMarks[cellIndex] = 1;
                    if (game.gameMode == 2) {
                        MainCanvas.rotGrid[1 + rowIndex][game.shotCol] = 0;
                    }
                } else if (game.currentType == 14 
                    && MainCanvas.tileGrid[1 + rowIndex][game.shotCol] != 13 
                    && MainCanvas.tileGrid[1 + rowIndex][game.shotCol] != 11) {
                    
                    MainCanvas.likeNeighbourGrid[1 + rowIndex][game.shotCol] = 3;
                    game.cellMarks[cellIndex] = 1;
                    if (game.gameMode == 2) {
                        MainCanvas.rotGrid[1 + rowIndex][game.shotCol] = 0;
                    }
                }
            }

            if (game.currentType != 15 
                && MainCanvas.tileGrid[1 + rowIndex][game.shotCol] == 10) {
                
                game.triggerSpecial(1 + rowIndex, game.shotCol, cellIndex);
            }
        }

        if (MainCanvas.tileGrid[1 + rowIndex][game.shotCol] >= 0 
            && MainCanvas.tileGrid[1 + rowIndex][game.shotCol] <= 7 
            && MainCanvas.tileGrid[1 + rowIndex][game.shotCol] != 4) {
            
            int cellIndex = (10 - (1 + rowIndex)) * 7 + game.shotCol;

            if (game.currentType == 12) {
                game.markNeighbours(1 + rowIndex, game.shotCol, cellIndex);
            }
        }
    }

    /**
     * Draws the board screen in layers: overlay, two spare layers, HUD cells except 0, the cursor,
     * column lines in gameMode 0 only, the frame chosen below, and HUD cell 0 on top when doneFlag
     * is 1 on screen 9.
     */
    public void drawGame(Graphics graphics) {
        graphics.drawImage(game.game.overlay, (game.screenWidth() >> 1) - 200, (game.screenHeight() >> 1) - 0, Graphics.HCENTER | Graphics.VCENTER);
        game.game.drawEmpty(graphics);
        game.game.drawSpareE(graphics);

        for (int i = 0; i < MainCanvas.backdropCells.length; i++) {
            if (i != 0) {
                MainCanvas.backdropCells[i].update(game.tickCount);
                MainCanvas.backdropCells[i].paint(graphics);
            }
        }

        // frame stays -1 unless a group matches. gameMode 0 groups levels in fives by level / 5
        // (0-4 is group 0, 5-9 group 1). gameMode 1 groups cursor in threes, and gameMode 2 uses
        // tierIndex. Every group in this chain gives 0.
        int frame = -1;
        if (game.gameMode == 0 && game.level / 5 == 0 
            || game.gameMode == 1 && (game.cursor == 0 || game.cursor == 1 || game.cursor == 2) 
            || game.gameMode == 2 && game.game.tierIndex == 0) {
            
            frame = 0;
        } else if (game.gameMode == 0 && game.level / 5 == 1 
            || game.gameMode == 1 && (game.cursor == 3 || game.cursor == 4 || game.cursor == 5) 
            || game.gameMode == 2 && game.game.tierIndex == 1) {
            
            frame = 0;
        } else if (game.gameMode == 0 && game.level / 5 == 2 
            || game.gameMode == 1 && (game.cursor == 6 || game.cursor == 7 || game.cursor == 8) 
            || game.gameMode == 2 && game.game.tierIndex == 2) {
            
            frame = 0;
        } else if (game.gameMode == 0 && game.level / 5 == 4 
            || game.gameMode == 1 && (game.cursor == 9 || game.cursor == 10 || game.cursor == 11) 
            || game.gameMode == 2 && game.game.tierIndex == 4) {
            
            frame = 0;
        } else if (game.gameMode == 0 && game.level / 5 == 3 
            || game.gameMode == 1 && (game.cursor == 12 || game.cursor == 13 || game.cursor == 14) 
            || game.gameMode == 2 && game.game.tierIndex == 3) {
            
            frame = 0;
        }

        // On screen 17 the frame becomes 2, or 4 for the first group in gameModes 1 and 2.
        // tierIndex 4 maps to 2 only in gameMode 2.
        if (game.game.state == 17) {
            if (game.gameMode == 0 && game.level / 5 == 0 
                || game.gameMode == 1 && (game.cursor == 0 || game.cursor == 1 || game.cursor == 2) 
                || game.gameMode == 2 && game.game.tierIndex == 0) {
                
                if (game.gameMode == 2 || game.gameMode == 1) {
                    frame = 4;
                } else {
                    frame = 2;
                }
            } else if (game.gameMode == 0 && game.level / 5 == 1 
                || game.gameMode == 1 && (game.cursor == 3 || game.cursor == 4 || game.cursor == 5) 
                || game.gameMode == 2 && game.game.tierIndex == 1) {
                
                frame = 2;
            } else if (game.gameMode == 0 && game.level / 5 == 2 
                || game.gameMode == 1 && (game.cursor == 6 || game.cursor == 7 || game.cursor == 8) 
                || game.gameMode == 2 && game.game.tierIndex == 2) {
                
                frame = 2;
            } else if (game.gameMode == 2 && game.game.tierIndex == 4) {
                frame = 2;
            } else if (game.gameMode == 0 && game.level / 5 == 3 
                || game.gameMode == 1 && (game.cursor == 9 || game.cursor == 10 || game.cursor == 11) 
                || game.gameMode == 2 && game.game.tierIndex == 3) {
                
                frame = 2;
            }
        }

        // On screen 9 in gameMode 2, every tier except 4 uses frame 3. This test runs last, so it
        // overrides the choice above.
        if (game.gameMode == 2 && game.game.tierIndex != 4 && game.game.state == 9) {
            frame = 3;
        }

        MainCanvas.cursorCell.update(game.tickCount);
        MainCanvas.cursorCell.paint(graphics);
        if (game.gameMode != 2 && game.gameMode != 1) {
            game.drawHud(graphics);
        }

        if (game.game.state == 9 || game.game.state == 17 || game.game.state == 18) {
            game.game.backdropSheet.paintFrame(graphics, frame, 0, 0, 0);
        }

        if (game.cleared == 1 && game.game.state == 9) {
            for (int i = 0; i < MainCanvas.backdropCells.length; i++) {
                if (i == 0) {
                    MainCanvas.backdropCells[i].update(game.tickCount);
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
    public void updateAnimation(Graphics graphics) {
        // This method resets waitTicks to 25 at the end of each turn, so from then on the piece is
        // drawn without delay.
        if (game.pieceVisible >= 25) {
            if (game.subState != 7 && game.cells[0][90].getTimer() >= 140 && game.subState == 0) {
                game.subState = 1;
            }

            if (game.currentType >= 0 && game.subState != 7) {
                game.cells[0][90].setX(game.pieceX);
                game.cells[0][90].setY(game.pieceY);
                game.cells[0][90].setZ(0);
                game.cells[0][90].update(game.tickCount);
                // pieceX/pieceY advance by the sprite's dx/dy after the sprite has been placed, so
                // the step shows on the next frame.
                game.pieceX += game.cells[0][90].getDx();
                game.pieceY += game.cells[0][90].getDy();
                // The boxes are attached from the sprite each frame and then shifted by
                // pieceX/pieceY. This puts them in the same coordinates as cellsA, which gets the
                // same shift from cellX/cellY when a piece is placed through state 8.
                game.cells[0][90].fillBox(game.game.bonusCells[0], 12);
                game.cells[0][90].fillBox(game.game.comboCells[0], 13);
                game.cells[0][90].fillBox(game.game.timerCells[0], 14);
                game.cells[0][90].fillBox(game.game.scoreCells[0], 15);
                game.game.bonusCells[0][0].x = game.game.bonusCells[0][0].x + game.pieceX;
                game.game.bonusCells[0][0].y = game.game.bonusCells[0][0].y + game.pieceY;
                game.game.comboCells[0][0].x = game.game.comboCells[0][0].x + game.pieceX;
                game.game.comboCells[0][0].y = game.game.comboCells[0][0].y + game.pieceY;
                game.game.timerCells[0][0].x = game.game.timerCells[0][0].x + game.pieceX;
                game.game.timerCells[0][0].y = game.game.timerCells[0][0].y + game.pieceY;
                game.game.scoreCells[0][0].x = game.game.scoreCells[0][0].x + game.pieceX;
                game.game.scoreCells[0][0].y = game.game.scoreCells[0][0].y + game.pieceY;
                game.cells[0][90].paint(graphics);
            }
        }

        // State 2 slides the piece right 11 pixels per frame, so the last step can pass targetX by
        // up to 10 pixels. landed makes updateFalling add a one-time 13-pixel drop.
        if (game.subState == 2 && game.cells[0][90].getTimer() >= 100) {
            if (game.pieceX < game.selectedX) {
                game.pieceX = game.pieceX + 11;
            } else {
                game.subState = 3;
                game.landed = true;
            }
        }

        if (game.subState == 3) {
            updateFalling();
        }

        // updateLanding runs every frame and tests the states itself.
        updateLanding();
        if (game.subState == 6) {
            if (game.currentType == 15 && game.cells[0][90].getAnimation() == 157 
                || game.currentType == 12 && game.cells[0][90].getAnimation() == 158) {
                
                // Pieces 15 and 12 finish state 6 after timers of 200 and 160 on frames 157 and
                // 158.
                if (game.currentType == 15 && game.cells[0][90].getTimer() >= 200) {
                    game.subState = 7;
                    if (game.gameMode == 1) {
                        MainCanvas.turnCount++;
                    }
                }

                if (game.currentType == 12 && game.cells[0][90].getTimer() >= 160) {
                    game.subState = 7;
                    if (game.gameMode == 1) {
                        MainCanvas.turnCount++;
                    }
                }
            }

            if (game.currentType == 15 && game.cells[0][90].getAnimation() == 15 
                && game.cells[0][90].getAnimation() != 157 
                || game.currentType == 12 && game.cells[0][90].getAnimation() == 12 
                && game.cells[0][90].getAnimation() != 158) {
                
                if (game.currentType == 15) {
                    game.cells[0][90].setAnimation(157);
                    // playSound(8) is sent when piece 15 switches to frame 157. updateFalling
                    // sends the same key when it sets that frame.
                    game.playSound(8);
                } else {
                    game.cells[0][90].setAnimation(158);
                }
            }

            // Screen 18 subMode 0: once frame 168 has run 170 ticks, the position saved by
            // updateLanding is restored and frame 178 plays.
            if (game.game.state == 18 && game.game.bonusKind == 0 && game.currentType >= 0 && game.currentType <= 7) {
                if (game.cells[0][90].getAnimation() == 168 && game.cells[0][90].getTimer() >= 170) {
                    game.pieceX = game.savedX;
                    game.pieceY = game.savedY;
                    game.cells[0][90].setAnimation(178);
                }

                // Uses equality, so this fires only on the tick where the timer reads exactly 200.
                if (game.cells[0][90].getTimer() == 200) {
                    game.subState = 7;
                }
            }

            // Piece 15 waits for sprite mode 10 and assigns piece types once per turn. The guard
            // is assigned, which the end of turn resets to 0.
            if (game.currentType == 15 && game.cells[0][90].getFrame() == 10) {
                if (game.typeCount == 0) {
                    game.shuffleColors();
                }
            } else if (game.currentType != 15 && game.currentType != 12 
                && (game.game.state == 9 || game.game.state == 18 && game.game.bonusKind == 1) 
                && game.cells[0][90].getTimer() >= 40) {

                game.cells[0][90].setTimer(0);
                // Placement on screen 9 or screen 18 subMode 1, 40 ticks into state 6. This path
                // sets the cell's boxes to new Cell objects rather than the per-cell boxes that
                // state 8 installs.
                MainCanvas.tileGrid[game.rowIndex][game.shotCol] = game.currentType;
                MainCanvas.snapshotGrid[game.rowIndex][game.shotCol] = MainCanvas.tileGrid[game.rowIndex][game.shotCol];
                game.game.cellX[game.rowIndex][game.shotCol] = game.pieceX;
                game.game.cellY[game.rowIndex][game.shotCol] = game.pieceY;
                // Board sprites start at cells[0][10], so cellIndex 0..76 maps to sprites 10..86.
                // Example: row 10, column 0 is sprite 10; row 0, column 6 is index 76, sprite 86.
                int cellIndex = (10 - game.rowIndex) * 7 + game.shotCol;
                game.setCellOwner(game.rowIndex, game.shotCol, 0);
                game.cells[0][10 + cellIndex].setAnimation(game.currentType);
                game.game.baseCells[game.rowIndex][game.shotCol] = new Cell();
                game.game.shadowCells[game.rowIndex][game.shotCol] = new Cell();
                game.game.glowCells[game.rowIndex][game.shotCol] = new Cell();
                game.game.markCells[game.rowIndex][game.shotCol] = new Cell();
                game.subState = 7;
                if (game.gameMode == 1) {
                    MainCanvas.turnCount++;
                }

                if (game.gameMode == 2) {
                    // rotGrid 2 marks a cell placed this turn. The end-of-turn sweep turns it into
                    // 1 or 0.
                    MainCanvas.rotGrid[game.rowIndex][game.shotCol] = 2;
                    game.cellScore[game.rowIndex][game.shotCol] = MainCanvas.tileGrid[game.rowIndex][game.shotCol];
                }
            }
        }

        // State 8 places the piece and builds its hit boxes from cellsD..cellsG, attached to the
        // cell's sprite and offset by the stored drawing position.
        if (game.subState == 8) {
            MainCanvas.tileGrid[game.rowIndex][game.shotCol] = game.currentType;
            MainCanvas.snapshotGrid[game.rowIndex][game.shotCol] = MainCanvas.tileGrid[game.rowIndex][game.shotCol];
            game.game.cellX[game.rowIndex][game.shotCol] = game.pieceX;
            game.game.cellY[game.rowIndex][game.shotCol] = game.pieceY;
            int cellIndex = (10 - game.rowIndex) * 7 + game.shotCol;
            game.setCellOwner(game.rowIndex, game.shotCol, 0);
            game.cells[0][10 + cellIndex].setAnimation(game.currentType);
            game.game.baseCells[game.rowIndex][game.shotCol] = new Cell();
            game.game.shadowCells[game.rowIndex][game.shotCol] = new Cell();
            game.game.glowCells[game.rowIndex][game.shotCol] = new Cell();
            game.game.markCells[game.rowIndex][game.shotCol] = new Cell();
            game.cells[0][10 + cellIndex].fillBox(game.game.backCells[cellIndex], 12);
            game.cells[0][10 + cellIndex].fillBox(game.game.frontCells[cellIndex], 13);
            game.cells[0][10 + cellIndex].fillBox(game.game.flashCells[cellIndex], 14);
            game.cells[0][10 + cellIndex].fillBox(game.game.dropCells[cellIndex], 15);
            // From here cellsA refers to the same object as cellsD[cellIndex][0], so adding cellX
            // also moves that cellsD box. The same holds for cellsB and cellsE, cellsC and cellsF,
            // and cellsH and cellsG.
            game.game.baseCells[game.rowIndex][game.shotCol] = game.game.backCells[cellIndex][0];
            game.game.baseCells[game.rowIndex][game.shotCol].x = game.game.baseCells[game.rowIndex][game.shotCol].x + game.game.cellX[game.rowIndex][game.shotCol];
            game.game.baseCells[game.rowIndex][game.shotCol].y = game.game.baseCells[game.rowIndex][game.shotCol].y + game.game.cellY[game.rowIndex][game.shotCol];
            game.game.shadowCells[game.rowIndex][game.shotCol] = game.game.frontCells[cellIndex][0];
            game.game.shadowCells[game.rowIndex][game.shotCol].x = game.game.shadowCells[game.rowIndex][game.shotCol].x + game.game.cellX[game.rowIndex][game.shotCol];
            game.game.shadowCells[game.rowIndex][game.shotCol].y = game.game.shadowCells[game.rowIndex][game.shotCol].y + game.game.cellY[game.rowIndex][game.shotCol];
            game.game.glowCells[game.rowIndex][game.shotCol] = game.game.flashCells[cellIndex][0];
            game.game.glowCells[game.rowIndex][game.shotCol].x = game.game.glowCells[game.rowIndex][game.shotCol].x + game.game.cellX[game.rowIndex][game.shotCol];
            game.game.glowCells[game.rowIndex][game.shotCol].y = game.game.glowCells[game.rowIndex][game.shotCol].y + game.game.cellY[game.rowIndex][game.shotCol];
            game.game.markCells[game.rowIndex][game.shotCol] = game.game.dropCells[cellIndex][0];
            game.game.markCells[game.rowIndex][game.shotCol].x = game.game.markCells[game.rowIndex][game.shotCol].x + game.game.cellX[game.rowIndex][game.shotCol];
            game.game.markCells[game.rowIndex][game.shotCol].y = game.game.markCells[game.rowIndex][game.shotCol].y + game.game.cellY[game.rowIndex][game.shotCol];
            game.subState = 7;
            if (game.gameMode == 1) {
                MainCanvas.turnCount++;
            }

            if (game.gameMode == 2) {
                MainCanvas.rotGrid[game.rowIndex][game.shotCol] = 2;
                game.cellScore[game.rowIndex][game.shotCol] = MainCanvas.tileGrid[game.rowIndex][game.shotCol];
            }
        }

        // Stops at 31; only the threshold of 25 above matters.
        if (game.pieceVisible <= 30) {
            game.pieceVisible++;
        }

        // End of turn. This runs once per placement, since moveState is set back to 0 at the end
        // of this block.
        if (!game.tileUpdater.advanceMoveTimer() && game.subState == 7) {
            game.rowIndex = 1;
            // Per-turn flags are reset before the bonus checks below set them again.
            game.flashOn = false;
            game.lineBonusSet = false;
            game.scoreBonusSet = false;
            if (game.gameMode == 2) {
                // gameMode 2 sweep. Cells at -1 get rotGrid -1. Cells placed this turn (rotGrid 2)
                // become 1 for tile values up to 7 and 0 otherwise, and have cellFlags, owner and
                // movingTileGrid reset. A cellChanged value of exactly 100 is cleared.
                for (int gridRow = 10; gridRow >= 0; gridRow--) {
                    for (int gridCol = 0; gridCol < 7; gridCol++) {
                        int cellIndex = (10 - gridRow) * 7 + gridCol;
                        if (game.cellChanged[cellIndex] == 100) {
                            game.cellChanged[cellIndex] = 0;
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

                            game.cellDone[cellIndex] = 0;
                            game.setCellOwner(gridRow, gridCol, 0);
                            game.cellScore[gridRow][gridCol] = MainCanvas.tileGrid[gridRow][gridCol];
                        }
                    }
                }

                // The order of these two tests matters. When difficulty is a multiple of 5,
                // winState 5 (set by TileUpdater every bonusThreshold-th removal) becomes 1, so the
                // increment below is skipped and the notice shows instead. Example: difficulty 10
                // with winState 5 gives winState 1 and the notice.
                // Difficulty 7 with winState 5 gives difficulty 8 and winState 0.
                if (game.game.difficulty % 5 == 0 && game.winState == 5) {
                    game.winState = 1;
                }

                if (game.winState == 5) {
                    game.game.difficulty++;
                    game.winState = 0;
                }

                if (game.winState == 1 && !game.flashOn) {
                    game.showNotice = true;
                    game.cells[1][0].setAnimation(2);
                    game.eventFlag = 0;
                    game.queueEvent(7, 30, 0, 0, 0, 0, 0);
                }
            }

            // Screen 18 subMode 1 raises limit by 500 each turn unless bonusPending was set. That
            // flag is consumed here.
            if (game.game.state == 18 && game.game.bonusKind == 1) {
                if (!game.bonusPending) {
                    game.game.count = game.game.count + 500;
                }

                if (game.bonusPending) {
                    game.bonusPending = false;
                }
            }

            // cursorX is folded into multiplier and cleared unless keepScore is 1. keepScore
            // itself is cleared every turn, so it must be set again before the next one for
            // cursorX to carry over.
            if (game.keepScore != 1) {
                game.game.multiplier = game.maxOf(game.game.multiplier, game.game.cursorX);
                game.game.cursorX = 0;
            }

            game.keepScore = 0;
            game.lineAvail = true;
            game.scoreAvail = true;
            // scoreAvail and lineAvail were just set true. cursorX was zeroed just above unless
            // keepScore was 1, so the score bonus can fire only on a turn that kept it. Firing it
            // clears scoreAvail, which blocks the line bonus on the same turn.
            if (game.game.state == 9 && game.gameMode != 1) {
                if (game.game.cursorX >= 3 && game.scoreAvail) {
                    game.scoreBonusSet = true;
                    game.scoreAvail = false;
                    // The sound index is cursorX itself, which is 3 or more here.
                    game.playSound(0 + game.game.cursorX);
                    game.queueEvent(4, 0, 0, 0, 0, 0, 401);
                }

                if (game.game.state == 9) {
                    // count takes this turn's tick total before tick is reset below. A total above
                    // 5 gives the line bonus.
                    game.game.comboLevel = game.game.tick;
                }

                if (game.game.comboLevel > 5 && game.lineAvail && game.scoreAvail) {
                    game.lineBonusSet = true;
                    game.scoreAvail = false;
                    game.lineAvail = false;
                    game.playSound(21);
                    game.queueEvent(3, 0, 0, 0, 0, 0, 401);
                }

                game.game.tick = 0;
            }

            // eventBusy lets the auto-finish fire once. It is also held back on a turn that gave
            // either bonus.
            if (game.game.state == 9 && game.gameMode != 2 && game.isBoardCleared() && game.game.visible && game.game.progress == game.game.count && !game.eventBusy && !game.lineBonusSet && !game.scoreBonusSet) {
                game.eventBusy = true;
                game.cells[1][0].setAnimation(2);
                game.queueEvent(7, 30, 0, 0, 0, 0, 0);
                game.eventFlag = 0;
            }

            if (game.game.state == 18 && game.isBoardCleared() && game.game.visible && game.game.progress == game.game.count && !game.eventBusy && game.game.bonusKind == 0) {
                game.eventBusy = true;
                game.cells[1][0].setAnimation(2);
                game.queueEvent(7, 30, 0, 0, 0, 0, 0);
                game.eventFlag = 0;
            }

            // Each piece other than 15 and 12 on screen 9 takes 2 from subTick unless
            // TileUpdater already took it this turn (tensionPenalized).
            if (!game.tensionPenalized && game.currentType != 15 && game.currentType != 12 && game.game.state == 9) {
                game.game.subTick = game.game.subTick - 2;
            }

            game.tensionPenalized = false;
            game.holdTicks = 3;
            game.typeCount = 0;

            // laneB is cleared using laneA's length, so laneB must be at least as long.
            for (int i = 0; i < game.typeSet.length; i++) {
                game.typeSet[i] = -1;
                game.typeList[i] = -1;
            }

            if (game.game.state == 9 && game.subState == 7) {
                if (game.gameMode == 0) {
                    // dropCount is incremented only while at most 9, so in gameMode 0 it stops at
                    // 10. In gameMode 2 it stops at dropCountCap + 1 and grows only while
                    // hasMiddlePiece() is false.
                    if (game.dropCount <= 9) {
                        game.dropCount++;
                    }
                } else if (game.gameMode == 2 && game.dropCount <= MainCanvas.dropCountCap && !game.reachedRowTwo()) {
                    game.dropCount++;
                }
            }

            if (game.cleared == 1 && !game.hintShown && !game.hintSkipped) {
                game.hintShown = true;
            }

            if (game.currentType == 15 || game.currentType == 14) {
                game.hintShown = false;
            }

            game.landed = false;
            // 25 is the threshold tested at the top, so the next piece is drawn at once.
            game.pieceVisible = 25;
            game.pieceX = 0;
            game.pieceY = 0;
            game.subState = 0;
            game.aimStep = 0;
            // sheetEnd is sheetBase + 3, which is 49.
            game.aimOverlayX = 46;
            game.aimLineX = game.aimOverlayX + 3;
            game.pieceX = 0;
            game.pieceY = 0;
            if (game.gameMode == 1) {
                if (game.piecesDealt <= LevelData.challengePieces[game.cursor].length) {
                    game.currentType = game.nextPiece;
                    game.dealtType = game.currentType;
                } else {
                    game.currentType = game.nextPiece;
                    game.dealtType = game.currentType;
                }

                // When levelDone() is true, currentPiece is -1, so the sprite frame below is not
                // set.
                if (game.isBoardCleared()) {
                    game.currentType = -1;
                }
            } else {
                game.currentType = game.nextPiece;
                game.dealtType = game.currentType;
            }

            if (game.gameMode == 0) {
                // From level 8 on screen 9, while specialPieceCount is above 0, one piece in each run of
                // mixLengths[level] comes from specialPieces, at the step equal to the random
                // mixLimit. Example: with mixLengths 6 and mixLimit 4, steps 1 to 3 pick normally,
                // step 4 takes from specialPieces, steps 5 and 6 pick normally, and step 6 resets
                // the run.
                if (game.level > 7 && game.specialPieceCount > 0 && game.game.state == 9) {
                    if (!game.mixActive) {
                        game.mixActive = true;
                        game.mixLimit = (byte) game.random(2, LevelData.mixLengths[game.level]);
                    }

                    game.mixSteps++;
                    if (game.mixSteps == game.mixLimit) {
                        game.nextPiece = game.specialPieces[game.random(0, game.specialPieces.length - 1)];
                    } else {
                        game.nextPiece = game.pickNextType();
                    }
                } else {
                    game.nextPiece = game.pickNextType();
                }

                if (game.game.state == 9 && game.mixSteps == LevelData.mixLengths[game.level]) {
                    game.mixSteps = 0;
                    game.mixActive = false;
                }
            } else if (game.gameMode == 2) {
                game.nextPiece = game.randomArcadeType();
            } else if (game.gameMode == 1) {
                // gameMode 1 plays levelSequences[cursor] in order. Once it runs out, levelPos
                // keeps counting until levelDone(). For cursor 2, piece 12 comes whenever
                // randomInt(0, 4) gives 2 or less.
                if (game.piecesDealt < LevelData.challengePieces[game.cursor].length) {
                    game.nextPiece = LevelData.challengePieces[game.cursor][game.piecesDealt];
                    game.piecesDealt++;
                } else {
                    if (!game.isBoardCleared()) {
                        game.piecesDealt++;
                    }

                    if (game.cursor == 2) {
                        if (game.random(0, 4) <= 2) {
                            game.nextPiece = 12;
                        } else {
                            game.nextPiece = game.pickNextType();
                        }
                    } else {
                        game.nextPiece = game.pickNextType();
                    }
                }
            }

            if (game.currentType != -1) {
                // Sprite frames are laid out per piece as a base plus the piece id: 27 here, and
                // 59, 83, 108 and 132 in the moves below.
                game.cells[0][90].setAnimation(27 + game.currentType);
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
        if (game.tileUpdater.findLandingRow(game.shotCol) == -1) {
            // landed is set at the end of the state 2 slide. The first frame here only adds 13
            // pixels.
            if (game.landed) {
                game.pieceY += 13;
                game.landed = false;
                return;
            }

            byte code = game.boardLogic.computeMoveCode();
            // inputCode is stored before the lock test because updateLanding reads it to pick the
            // final row and column.
            game.inputCode = code;
            if (game.pausedFlag) {
                return;
            }

            if (code == 2 || code == 8 || code == 10 || code == 16 || code == 0) {
                // Steps are 21 pixels, one row pitch. 249 is just past row 10's y of 248.
                if (game.pieceY < 249) {
                    game.pieceY += 21;
                    return;
                }

                if (game.game.state == 9) {
                    // On screen 9, an odd rowMode lands in state 4, 2 pixels higher. Other screens
                    // always use state 5.
                    if (game.aimStep % 2 == 0) {
                        game.subState = 5;
                        game.rowIndex = 10;
                        game.pieceY = game.rowIndex * 20 + 38 + game.rowIndex * 1;
                        return;
                    }

                    game.subState = 4;
                    game.rowIndex = 10;
                    // 2 pixels above the state 5 position: 246 for row 10.
                    game.pieceY = game.rowIndex * 20 + 38 + game.rowIndex * 1 - 2;
                    return;
                }

                game.subState = 5;
                game.rowIndex = 10;
                game.pieceY = game.rowIndex * 20 + 38 + game.rowIndex * 1;
                return;
            }

            if (game.currentType != 12 && game.currentType != 15) {
                if (game.currentType != 15 && game.currentType != 12) {
                    if (code == 4 || code == 12 || code == 20) {
                        game.cells[0][90].setAnimation(83 + game.currentType);
                        game.subState = 13;
                        return;
                    }

                    if (code == 3 || code == 11 || code == 26) {
                        game.cells[0][90].setAnimation(59 + game.currentType);
                        game.subState = 14;
                        return;
                    }

                    if (code == 27) {
                        game.cells[0][90].setAnimation(132 + game.currentType);
                        game.subState = 20;
                        return;
                    }

                    if (code == 42) {
                        game.rowIndex = 0;
                        game.cells[0][90].setAnimation(132 + game.currentType);
                        game.subState = 43;
                        return;
                    }

                    if (code == 31) {
                        game.rowIndex = 0;
                        game.cells[0][90].setAnimation(132 + game.currentType);
                        game.subState = 33;
                        return;
                    }

                    if (code == 35) {
                        game.rowIndex = 0;
                        game.cells[0][90].setAnimation(108 + game.currentType);
                        game.subState = 36;
                        return;
                    }

                    if (code == 37) {
                        game.rowIndex = 0;
                        game.cells[0][90].setAnimation(132 + game.currentType);
                        game.subState = 38;
                        return;
                    }

                    if (code == 28 || code == 50) {
                        game.rowIndex = 0;
                        game.subState = 22;
                        return;
                    }

                    if (code == 50) {
                        game.rowIndex = 0;
                        game.subState = 22;
                        return;
                    }

                    if (code == 52) {
                        game.rowIndex = 0;
                        game.cells[0][90].setAnimation(132 + game.currentType);
                        game.subState = 52;
                        return;
                    }

                    if (code == 56) {
                        game.rowIndex = 0;
                        game.cells[0][90].setAnimation(132 + game.currentType);
                        game.subState = 56;
                        return;
                    }

                    if (code == 53) {
                        game.rowIndex = 0;
                        game.cells[0][90].setAnimation(132 + game.currentType);
                        game.subState = 56;
                        return;
                    }

                    if (code == 60) {
                        game.rowIndex = 0;
                        game.subState = 60;
                        return;
                    }

                    if (code == 62) {
                        game.rowIndex = 0;
                        game.subState = 62;
                        return;
                    }

                    if (code == 63) {
                        game.rowIndex = 0;
                        game.cells[0][90].setAnimation(59 + game.currentType);
                        game.subState = 64;
                        return;
                    }

                    if (code == 66) {
                        game.rowIndex = 0;
                        game.subState = 66;
                        return;
                    }

                    if (code == 68) {
                        game.rowIndex = 0;
                        game.subState = 68;
                        return;
                    }

                    if (code == 71) {
                        game.rowIndex = 0;
                        game.cells[0][90].setAnimation(132 + game.currentType);
                        game.subState = 72;
                        return;
                    }

                    if (code == 73) {
                        game.rowIndex = 0;
                        game.cells[0][90].setAnimation(59 + game.currentType);
                        game.subState = 74;
                        return;
                    }

                    if (code == 105) {
                        game.rowIndex = 0;
                        game.cells[0][90].setAnimation(132 + game.currentType);
                        game.subState = 105;
                        return;
                    }

                    if (code == 80) {
                        game.rowIndex = 0;
                        game.subState = 81;
                        return;
                    }

                    if (code == 91) {
                        game.rowIndex = 0;
                        game.subState = 91;
                        return;
                    }

                    if (code == 85) {
                        game.rowIndex = 0;
                        game.cells[0][90].setAnimation(132 + game.currentType);
                        game.subState = 85;
                        return;
                    }

                    if (code == 87) {
                        game.rowIndex = 0;
                        game.cells[0][90].setAnimation(59 + game.currentType);
                        game.subState = 87;
                        return;
                    }

                    if (code == 95) {
                        game.rowIndex = 0;
                        game.cells[0][90].setAnimation(132 + game.currentType);
                        game.subState = 95;
                        return;
                    }

                    if (code == 39) {
                        game.rowIndex = 0;
                        game.subState = 40;
                        return;
                    }

                    if (code == 30) {
                        game.rowIndex = 0;
                        game.subState = 30;
                        return;
                    }

                    if (code == 29) {
                        game.rowIndex = 0;
                        game.cells[0][90].setAnimation(59 + game.currentType);
                        game.subState = 29;
                        return;
                    }

                    if (code == 46) {
                        game.rowIndex = 0;
                        game.cells[0][90].setAnimation(59 + game.currentType);
                        game.subState = 47;
                        return;
                    }

                    if (code == 97) {
                        game.rowIndex = 0;
                        game.subState = 97;
                        return;
                    }

                    if (code == 99) {
                        game.rowIndex = 0;
                        game.subState = 99;
                        return;
                    }

                    if (code == 110) {
                        game.rowIndex = 0;
                        game.cells[0][90].setAnimation(132 + game.currentType);
                        game.subState = 110;
                        return;
                    }

                    if (code == 120) {
                        game.rowIndex = 0;
                        game.cells[0][90].setAnimation(132 + game.currentType);
                        game.subState = 120;
                        return;
                    }

                    if (code == 6 || code == 14 || code == 24) {
                        game.cells[0][90].setAnimation(132 + game.currentType);
                        game.subState = 9;
                        return;
                    }

                    if (code == 7 || code == 15) {
                        game.cells[0][90].setAnimation(108 + game.currentType);
                        game.subState = 11;
                        return;
                    }

                    if (code == 125) {
                        game.cells[0][90].setAnimation(59 + game.currentType);
                        game.subState = 125;
                        return;
                    }

                    // Column 0 has no left side, so these codes move right there through state 11.
                    // Elsewhere they go left through state 9.
                    if (code == 17 || code == 18 || code == 21) {
                        if (game.shotCol == 0) {
                            game.cells[0][90].setAnimation(108 + game.currentType);
                            game.subState = 11;
                            return;
                        }

                        if (game.shotCol == 6) {
                            game.cells[0][90].setAnimation(132 + game.currentType);
                            game.subState = 9;
                            return;
                        }

                        game.cells[0][90].setAnimation(132 + game.currentType);
                        game.subState = 9;
                        return;
                    }

                    // inputLocked makes this run once. The flash, timed touch area and runState
                    // fire on the first such code, and later frames return early at the lock test
                    // above.
                    if ((code == 1 || code == 5 || code == 13 || code == 22 || code == 23 || code == 25 || code == 45) && !game.pausedFlag) {
                        game.pausedFlag = true;
                        game.cells[1][0].setAnimation(2);
                        game.queueEvent(7, 30, 0, 0, 0, 0, 0);
                        game.eventFlag = 0;
                        game.game.runState();
                        return;
                    }
                } else if (!game.pausedFlag) {
                    game.pausedFlag = true;
                    game.cells[1][0].setAnimation(2);
                    game.queueEvent(7, 30, 0, 0, 0, 0, 0);
                    game.eventFlag = 0;
                    game.game.runState();
                    return;
                }
            } else {
                // Pieces 12 and 15 ignore direction codes and go straight to their own animations:
                // 12 to state 6 on frame 158, and 15 to state 5 on frame 157 with playSound(8).
                if (game.currentType == 12) {
                    game.subState = 6;
                    game.cells[0][90].setAnimation(158);
                    return;
                }

                if (game.currentType == 15) {
                    game.subState = 5;
                    game.cells[0][90].setAnimation(157);
                    game.playSound(8);
                    return;
                }
            }
        } else {
            if (game.rowShift % 2 != 0) {
                if (game.tileUpdater.findLandingRow(game.shotCol) % 2 != 0) {
                }
            } else {
                int rowParity = game.tileUpdater.findLandingRow(game.shotCol) % 2;
            }

            // game.rowIndex + 1 is read next, so rowAt must return a row that has a row below it in
            // cellsA.
            game.rowIndex = game.tileUpdater.findLandingRow(game.shotCol);
            // If the cellsK box overlaps any of the three cells below (col - 1, col, col + 1), the
            // piece lands in state 4, 2 pixels higher; otherwise in state 5. && binds tighter than
            // ||, so only the side cells carry column tests. Example: row 4 gives 122 for state 5
            // and 120 here.
            if (game.shotCol > 0 && game.game.timerCells[0][0].intersects(game.game.baseCells[game.rowIndex + 1][game.shotCol - 1]) 
                || game.game.timerCells[0][0].intersects(game.game.baseCells[game.rowIndex + 1][game.shotCol]) 
                || game.shotCol < 6 && game.game.timerCells[0][0].intersects(game.game.baseCells[game.rowIndex + 1][game.shotCol + 1])) {
                
                game.subState = 4;
                game.pieceY = game.rowIndex * 20 + 38 + game.rowIndex * 1 - 2;
                return;
            }

            game.subState = 5;
            game.pieceY = game.rowIndex * 20 + 38 + game.rowIndex * 1;
        }
    }

    /**
     * Advances the landing states. A first step waits for the sprite timer to reach 40, changes
     * frame and usually moves the column by one. A final step waits for 80, writes the piece into
     * tileGrid, stores its drawing position with a small upward offset, and sets moveState 7. The
     * checks run in sequence, so a state set by an earlier check can be handled by a later one in
     * the same call.
     */
    public void updateLanding() {
        // State 4 becomes 6 once isSettled(); pieces 15 and 12 stay in 4 here. On screen 18
        // subMode 0 the position is saved so that updateAnimation can restore it after frame 168.
        if (game.subState == 4 && game.updateShotMotion() && game.currentType != 15 && game.currentType != 12) {
            game.subState = 6;
            if (game.game.state == 18 && game.game.bonusKind == 0) {
                game.savedX = game.pieceX;
                game.savedY = game.pieceY;
                game.cells[0][90].setAnimation(168);
                game.subState = 6;
            }
        }

        // State 5 goes to 8, the placement path that also installs hit boxes.
        if (game.subState == 5 && game.updateShotMotion()) {
            game.subState = 8;
        }

        // State 9 after 40 ticks moves one column left, shows frame 59 + piece, sets row 0 and
        // goes on to state 10.
        if (game.subState == 9 && game.cells[0][90].getTimer() >= 40) {
            game.cells[0][90].setAnimation(59 + game.currentType);
            game.shotCol--;
            game.subState = 10;
            game.rowIndex = 0;
        }

        // These final states place at row 0 and leave snapshotGrid, placedCount and rotGrid
        // untouched, unlike states 10, 12, 13 and 14. The y offset is -1 for 47, 29, 56, 100, 63
        // and 41, -5 for 75, and -3 for the rest.
        if ((game.subState == 111 || game.subState == 47 || game.subState == 34 
            || game.subState == 37 || game.subState == 53 || game.subState == 75 
            || game.subState == 100 || game.subState == 63 || game.subState == 56 
            || game.subState == 29 || game.subState == 106 || game.subState == 121 
            || game.subState == 55 || game.subState == 44 || game.subState == 41 
            || game.subState == 96) && game.cells[0][90].getTimer() >= 80) {
            
            game.rowIndex = 0;
            MainCanvas.tileGrid[game.rowIndex][game.shotCol] = game.currentType;
            game.game.cellX[game.rowIndex][game.shotCol] = game.pieceX;
            if (game.subState != 47 && game.subState != 29 && game.subState != 56 
                && game.subState != 100 && game.subState != 63 && game.subState != 41) {
                
                if (game.subState == 75) {
                    game.game.cellY[game.rowIndex][game.shotCol] = game.pieceY - 5;
                } else {
                    game.game.cellY[game.rowIndex][game.shotCol] = game.pieceY - 3;
                }
            } else {
                game.game.cellY[game.rowIndex][game.shotCol] = game.pieceY - 1;
            }

            int cellIndex = (10 - game.rowIndex) * 7 + game.shotCol;
            game.setCellOwner(game.rowIndex, game.shotCol, 0);
            game.cells[0][10 + cellIndex].setAnimation(game.currentType);
            game.game.baseCells[game.rowIndex][game.shotCol] = new Cell();
            game.game.shadowCells[game.rowIndex][game.shotCol] = new Cell();
            game.game.glowCells[game.rowIndex][game.shotCol] = new Cell();
            game.game.markCells[game.rowIndex][game.shotCol] = new Cell();
            game.subState = 7;
        }

        if ((game.subState == 86 || game.subState == 87 || game.subState == 98 
            || game.subState == 64 || game.subState == 82 || game.subState == 92 
            || game.subState == 125) && game.cells[0][90].getTimer() >= 80) {
            
            // States 87, 98, 64, 82 and 92 end one column left. Only 64, 82, 92 and 125 force row
            // 0; the others keep game.rowIndex as set earlier. The y offset is -3 for 86 and 87 and -1
            // for the rest.
            if (game.subState == 87 || game.subState == 98 || game.subState == 64 
                || game.subState == 82 || game.subState == 92) {
                
                game.shotCol--;
            }

            if (game.subState == 64 || game.subState == 82 || game.subState == 92 || game.subState == 125) {
                game.rowIndex = 0;
            }

            MainCanvas.tileGrid[game.rowIndex][game.shotCol] = game.currentType;
            game.game.cellX[game.rowIndex][game.shotCol] = game.pieceX;
            if (game.subState != 98 && game.subState != 64 && game.subState != 82 
                && game.subState != 92 && game.subState != 125) {
                
                game.game.cellY[game.rowIndex][game.shotCol] = game.pieceY - 3;
            } else {
                game.game.cellY[game.rowIndex][game.shotCol] = game.pieceY - 1;
            }

            int cellIndex = (10 - game.rowIndex) * 7 + game.shotCol;
            game.setCellOwner(game.rowIndex, game.shotCol, 0);
            game.cells[0][10 + cellIndex].setAnimation(game.currentType);
            game.game.baseCells[game.rowIndex][game.shotCol] = new Cell();
            game.game.shadowCells[game.rowIndex][game.shotCol] = new Cell();
            game.game.glowCells[game.rowIndex][game.shotCol] = new Cell();
            game.game.markCells[game.rowIndex][game.shotCol] = new Cell();
            game.subState = 7;
        }

        // With odd stepParity, state 43 does not advance here.
        if (game.subState == 43 && game.cells[0][90].getTimer() >= 40) {
            if (game.rowShift % 2 == 0) {
                game.shotCol--;
                game.cells[0][90].setAnimation(59 + game.currentType);
                game.subState = 44;
                game.rowIndex = 0;
            } else {
                int parity = game.rowShift % 2;
            }
        }

        // State 54 keeps the column. The other first steps below (105, 120, 95, 85, 33, 52 and 74)
        // move one column left and set row 0.
        if (game.subState == 54 && game.cells[0][90].getTimer() >= 40) {
            game.cells[0][90].setAnimation(59 + game.currentType);
            game.subState = 55;
            game.rowIndex = 0;
        }

        if (game.subState == 105 && game.cells[0][90].getTimer() >= 40) {
            game.shotCol--;
            game.cells[0][90].setAnimation(59 + game.currentType);
            game.subState = 106;
            game.rowIndex = 0;
        }

        if (game.subState == 120 && game.cells[0][90].getTimer() >= 40) {
            game.shotCol--;
            game.cells[0][90].setAnimation(59 + game.currentType);
            game.subState = 121;
            game.rowIndex = 0;
        }

        if (game.subState == 95 && game.cells[0][90].getTimer() >= 40) {
            game.cells[0][90].setAnimation(59 + game.currentType);
            game.subState = 96;
            game.rowIndex = 0;
            game.shotCol--;
        }

        if (game.subState == 85 && game.cells[0][90].getTimer() >= 40) {
            game.shotCol--;
            game.cells[0][90].setAnimation(59 + game.currentType);
            game.subState = 86;
            game.rowIndex = 0;
        }

        if (game.subState == 33 && game.cells[0][90].getTimer() >= 40) {
            game.rowIndex = 0;
            game.cells[0][90].setAnimation(59 + game.currentType);
            game.subState = 34;
            game.shotCol--;
        }

        // State 31 ends one column right, and an inputCode of 50 moves one column left. The y
        // offset is -3 for 73, 57, 39 and 28 and -1 for the others.
        if ((game.subState == 61 || game.subState == 67 || game.subState == 69 
            || game.subState == 73 || game.subState == 57 || game.subState == 39 
            || game.subState == 28 || game.subState == 31 || game.subState == 21) 
            && game.cells[0][90].getTimer() >= 80) {
            
            game.rowIndex = 0;
            if (game.subState == 31) {
                game.shotCol++;
            }

            if (game.inputCode == 50) {
                game.shotCol--;
            }

            MainCanvas.tileGrid[game.rowIndex][game.shotCol] = game.currentType;
            game.game.cellX[game.rowIndex][game.shotCol] = game.pieceX;
            if (game.subState != 73 && game.subState != 57 && game.subState != 39 && game.subState != 28) {
                game.game.cellY[game.rowIndex][game.shotCol] = game.pieceY - 1;
            } else {
                game.game.cellY[game.rowIndex][game.shotCol] = game.pieceY - 3;
            }

            int cellIndex = (10 - game.rowIndex) * 7 + game.shotCol;
            game.setCellOwner(game.rowIndex, game.shotCol, 0);
            game.cells[0][10 + cellIndex].setAnimation(game.currentType);
            game.game.baseCells[game.rowIndex][game.shotCol] = new Cell();
            game.game.shadowCells[game.rowIndex][game.shotCol] = new Cell();
            game.game.glowCells[game.rowIndex][game.shotCol] = new Cell();
            game.game.markCells[game.rowIndex][game.shotCol] = new Cell();
            game.subState = 7;
        }

        if (game.subState == 52 && game.cells[0][90].getTimer() >= 40) {
            game.rowIndex = 0;
            game.cells[0][90].setAnimation(59 + game.currentType);
            game.subState = 53;
            game.shotCol--;
        }

        if (game.subState == 74 && game.cells[0][90].getTimer() >= 40) {
            game.rowIndex = 0;
            game.cells[0][90].setAnimation(59 + game.currentType);
            game.subState = 75;
            game.shotCol--;
        }

        // Row 1 unless the input was 18, 6, 17, 24 or 14, which place at row 0.
        if (game.subState == 10 && game.cells[0][90].getTimer() >= 80) {
            if (game.inputCode != 18 && game.inputCode != 6 && game.inputCode != 17 
                && game.inputCode != 24 && game.inputCode != 14) {
                
                game.rowIndex = 1;
                game.cells[0][90].setAnimation(59 + game.currentType);
            } else {
                game.rowIndex = 0;
            }

            MainCanvas.tileGrid[game.rowIndex][game.shotCol] = game.currentType;
            game.game.cellX[game.rowIndex][game.shotCol] = game.pieceX;
            game.game.cellY[game.rowIndex][game.shotCol] = game.pieceY - 3;
            int cellIndex = (10 - game.rowIndex) * 7 + game.shotCol;
            game.setCellOwner(game.rowIndex, game.shotCol, 0);
            game.cells[0][10 + cellIndex].setAnimation(game.currentType);
            game.game.baseCells[game.rowIndex][game.shotCol] = new Cell();
            game.game.shadowCells[game.rowIndex][game.shotCol] = new Cell();
            game.game.glowCells[game.rowIndex][game.shotCol] = new Cell();
            game.game.markCells[game.rowIndex][game.shotCol] = new Cell();
            game.subState = 7;
            if (game.gameMode == 1) {
                MainCanvas.turnCount++;
            }

            MainCanvas.snapshotGrid[game.rowIndex][game.shotCol] = MainCanvas.tileGrid[game.rowIndex][game.shotCol];
            if (game.gameMode == 2) {
                MainCanvas.rotGrid[game.rowIndex][game.shotCol] = 2;
                game.cellScore[game.rowIndex][game.shotCol] = MainCanvas.tileGrid[game.rowIndex][game.shotCol];
            }
        }

        // The column moves right unless the input was 20. State 12 then places the piece once the
        // timer reaches 80.
        if (game.subState == 11 && game.cells[0][90].getTimer() >= 40) {
            game.cells[0][90].setAnimation(83 + game.currentType);
            if (game.inputCode != 20) {
                game.shotCol++;
            }

            game.subState = 12;
        }

        if (game.subState == 12) {
            if (game.cells[0][90].getTimer() >= 80) {
                game.rowIndex = 0;
                game.cells[0][90].setAnimation(83 + game.currentType);
                MainCanvas.tileGrid[game.rowIndex][game.shotCol] = game.currentType;
                MainCanvas.snapshotGrid[game.rowIndex][game.shotCol] = MainCanvas.tileGrid[game.rowIndex][game.shotCol];
                game.game.cellX[game.rowIndex][game.shotCol] = game.pieceX;
                game.game.cellY[game.rowIndex][game.shotCol] = game.pieceY - 2;
                int cellIndex = (10 - game.rowIndex) * 7 + game.shotCol;
                game.setCellOwner(game.rowIndex, game.shotCol, 0);
                game.cells[0][10 + cellIndex].setAnimation(game.currentType);
                game.game.baseCells[game.rowIndex][game.shotCol] = new Cell();
                game.game.shadowCells[game.rowIndex][game.shotCol] = new Cell();
                game.game.glowCells[game.rowIndex][game.shotCol] = new Cell();
                game.game.markCells[game.rowIndex][game.shotCol] = new Cell();
                game.subState = 7;
                if (game.gameMode == 1) {
                    MainCanvas.turnCount++;
                }

                if (game.gameMode == 2) {
                    MainCanvas.rotGrid[game.rowIndex][game.shotCol] = 2;
                    game.cellScore[game.rowIndex][game.shotCol] = MainCanvas.tileGrid[game.rowIndex][game.shotCol];
                }
            }
        } else if (game.subState == 13) {
            if (game.cells[0][90].getTimer() >= 80) {
                game.rowIndex = 0;
                if (game.inputCode != 20) {
                    game.shotCol++;
                }

                game.cells[0][90].setAnimation(83 + game.currentType);
                MainCanvas.tileGrid[game.rowIndex][game.shotCol] = game.currentType;
                MainCanvas.snapshotGrid[game.rowIndex][game.shotCol] = MainCanvas.tileGrid[game.rowIndex][game.shotCol];
                game.game.cellX[game.rowIndex][game.shotCol] = game.pieceX;
                game.game.cellY[game.rowIndex][game.shotCol] = game.pieceY - 1;
                int cellIndex = (10 - game.rowIndex) * 7 + game.shotCol;
                game.setCellOwner(game.rowIndex, game.shotCol, 0);
                game.cells[0][10 + cellIndex].setAnimation(game.currentType);
                game.game.baseCells[game.rowIndex][game.shotCol] = new Cell();
                game.game.shadowCells[game.rowIndex][game.shotCol] = new Cell();
                game.game.glowCells[game.rowIndex][game.shotCol] = new Cell();
                game.game.markCells[game.rowIndex][game.shotCol] = new Cell();
                game.subState = 7;
                if (game.gameMode == 1) {
                    MainCanvas.turnCount++;
                }

                if (game.gameMode == 2) {
                    MainCanvas.rotGrid[game.rowIndex][game.shotCol] = 2;
                    game.cellScore[game.rowIndex][game.shotCol] = MainCanvas.tileGrid[game.rowIndex][game.shotCol];
                }
            }
        } else if (game.subState == 14 && game.cells[0][90].getTimer() >= 80) {
            // Any input other than 3 ends one column left on row 1. Input 3 keeps the column on
            // row 0.
            if (game.inputCode != 3) {
                game.rowIndex = 1;
                game.shotCol--;
            } else {
                game.rowIndex = 0;
            }

            game.cells[0][90].setAnimation(59 + game.currentType);
            MainCanvas.tileGrid[game.rowIndex][game.shotCol] = game.currentType;
            MainCanvas.snapshotGrid[game.rowIndex][game.shotCol] = MainCanvas.tileGrid[game.rowIndex][game.shotCol];
            game.game.cellX[game.rowIndex][game.shotCol] = game.pieceX;
            game.game.cellY[game.rowIndex][game.shotCol] = game.pieceY - 1;
            int cellIndex = (10 - game.rowIndex) * 7 + game.shotCol;
            game.setCellOwner(game.rowIndex, game.shotCol, 0);
            game.cells[0][10 + cellIndex].setAnimation(game.currentType);
            game.game.baseCells[game.rowIndex][game.shotCol] = new Cell();
            game.game.shadowCells[game.rowIndex][game.shotCol] = new Cell();
            game.game.glowCells[game.rowIndex][game.shotCol] = new Cell();
            game.game.markCells[game.rowIndex][game.shotCol] = new Cell();
            game.subState = 7;
            if (game.gameMode == 1) {
                MainCanvas.turnCount++;
            }

            if (game.gameMode == 2) {
                MainCanvas.rotGrid[game.rowIndex][game.shotCol] = 2;
                game.cellScore[game.rowIndex][game.shotCol] = MainCanvas.tileGrid[game.rowIndex][game.shotCol];
            }
        }
    }

    /**
     * Handles the select and pause keys for the header-cell screens, by mode and level. Each stage
     * waits for headerCells[2] to reach 130 ticks. Finishing sets one flag on game.game: musicOn
     * for level 1, vibrateOn for 5, helpOn for 12, soundOn for 18, hintOn for 8, proOn for 14,
     * hasSound for 0, tutorialOn for gameMode 1 cursor 0, and adsOn for gameMode 2. It then saves
     * under saveKeys[playerName]. For the languages listed at the end, fire and left scroll the
     * text.
     */
    public void checkEndConditions() {
        if (game.game.isLeftSoftPressed()) {
            game.game.scroll = 0;
            // && binds tighter than ||, so this test has four alternatives: gameMode 0 with level
            // above 0, gameMode 0 with level 0, gameMode 1 with cursor 0, and gameMode 2. Each
            // needs phase below its last stage (3, 14, 4, 4). The timer test uses == 130, so it
            // fires only on the tick where the timer reads 130.
            if (game.gameMode == 0 && game.level != 0 && game.game.phase < 3 
                && MainCanvas.headerCells[2].getAnimation() != 3 
                && MainCanvas.headerCells[2].getTimer() == 130 
                && (game.gameMode == 0 && game.level == 0 
                || game.gameMode == 0 && game.level == 1 && MainCanvas.headerCells[5].getAnimation() != 159 
                || game.gameMode == 0 && game.level == 5 && MainCanvas.headerCells[3].getAnimation() != 182 
                || game.gameMode == 0 && game.level == 12 && MainCanvas.headerCells[3].getAnimation() != 209 
                || game.gameMode == 0 && game.level == 18 && MainCanvas.headerCells[5].getAnimation() != 170 
                || game.gameMode == 0 && game.level == 14 && MainCanvas.headerCells[5].getAnimation() != 163 
                || game.gameMode == 0 && game.level == 8 && MainCanvas.headerCells[5].getAnimation() != 162) 
                || game.gameMode == 0 && game.level == 0 && game.game.phase < 14 
                && MainCanvas.headerCells[2].getAnimation() != 5 
                && MainCanvas.headerCells[2].getTimer() == 130 && game.game.phase != 11 
                || game.gameMode == 1 && game.cursor == 0 && game.game.phase < 4 
                && MainCanvas.headerCells[2].getAnimation() != 5 
                && MainCanvas.headerCells[2].getTimer() == 130 
                || game.gameMode == 2 && game.game.phase < 4 
                && MainCanvas.headerCells[2].getAnimation() != 5 
                && MainCanvas.headerCells[2].getTimer() == 130) {
                
                if (game.gameMode == 0) {
                    if (game.level == 0) {
                        game.game.phase = 15;
                        MainCanvas.headerCells[2].setAnimation(5);
                    } else {
                        game.game.phase = 4;
                        MainCanvas.headerCells[2].setAnimation(3);
                    }
                } else if (game.gameMode == 1) {
                    game.game.phase = 4;
                    MainCanvas.headerCells[2].setAnimation(5);
                } else if (game.gameMode == 2) {
                    game.game.phase = 4;
                    MainCanvas.headerCells[2].setAnimation(5);
                }

                if (game.gameMode == 0) {
                    if (game.level == 1) {
                        game.game.musicOn = true;
                    } else if (game.level == 5) {
                        game.game.vibrateOn = true;
                    } else if (game.level == 12) {
                        game.game.helpOn = true;
                    } else if (game.level == 18) {
                        game.game.soundOn = true;
                    } else if (game.level == 8) {
                        game.game.hintOn = true;
                    } else if (game.level == 14) {
                        game.game.proOn = true;
                    } else if (game.level == 0) {
                        game.game.hasSound = true;
                    }
                } else if (game.gameMode == 1 && game.cursor == 0) {
                    game.game.tutorialOn = true;
                } else if (game.gameMode == 2) {
                    game.game.adsOn = true;
                }

                game.game.saveLoad((byte) 0, LevelData.slotRecords[game.game.slot]);
                game.game.onKey(59);
            } else if (game.gameMode == 0 && game.level != 0 && game.game.phase == 3 
                && MainCanvas.headerCells[2].getTimer() >= 130 
                || game.gameMode == 0 && game.level == 0 && game.game.phase == 14 
                && MainCanvas.headerCells[2].getTimer() >= 130 
                || game.gameMode == 1 && game.game.phase == 4 
                && MainCanvas.headerCells[2].getTimer() >= 130 
                || game.gameMode == 2 && game.game.phase == 4 
                && MainCanvas.headerCells[2].getTimer() >= 130) {
                
                game.game.phase = 0;
                if (game.gameMode == 0) {
                    if (game.level == 0) {
                        MainCanvas.headerCells[2].setAnimation(4);
                        MainCanvas.headerCells[0].setAnimation(6);
                        MainCanvas.headerCells[1].setAnimation(7);
                    } else {
                        MainCanvas.headerCells[2].setAnimation(2);
                        MainCanvas.headerCells[0].setAnimation(0);
                        MainCanvas.headerCells[1].setAnimation(1);
                    }
                } else if (game.gameMode == 1 || game.gameMode == 2) {
                    MainCanvas.headerCells[2].setAnimation(4);
                    MainCanvas.headerCells[0].setAnimation(6);
                    MainCanvas.headerCells[1].setAnimation(7);
                }

                if (game.gameMode == 0) {
                    if (game.level == 1) {
                        MainCanvas.headerCells[3].setAnimation(10);
                        MainCanvas.headerCells[5].setAnimation(160);
                        MainCanvas.headerCells[4].setAnimation(24);
                        game.game.musicOn = true;
                    } else if (game.level == 5) {
                        MainCanvas.headerCells[3].setAnimation(181);
                        MainCanvas.headerCells[4].setAnimation(24);
                        MainCanvas.headerCells[5].setAnimation(19);
                        game.game.vibrateOn = true;
                    } else if (game.level == 12) {
                        MainCanvas.headerCells[3].setAnimation(208);
                        MainCanvas.headerCells[4].setAnimation(24);
                        MainCanvas.headerCells[5].setAnimation(13);
                        game.game.helpOn = true;
                    } else if (game.level == 18) {
                        MainCanvas.headerCells[5].setAnimation(169);
                        MainCanvas.headerCells[4].setAnimation(24);
                        MainCanvas.headerCells[3].setAnimation(14);
                        game.game.soundOn = true;
                    } else if (game.level == 8) {
                        MainCanvas.headerCells[3].setAnimation(11);
                        MainCanvas.headerCells[5].setAnimation(161);
                        MainCanvas.headerCells[4].setAnimation(24);
                        game.game.hintOn = true;
                    } else if (game.level == 14) {
                        MainCanvas.headerCells[3].setAnimation(15);
                        MainCanvas.headerCells[5].setAnimation(164);
                        MainCanvas.headerCells[4].setAnimation(24);
                        game.game.proOn = true;
                    } else if (game.level == 0) {
                        MainCanvas.headerCells[3].setAnimation(165);
                        game.game.hasSound = true;
                    }
                } else if (game.gameMode == 1 && game.cursor == 0) {
                    MainCanvas.headerCells[3].setAnimation(179);
                    game.game.tutorialOn = true;
                } else if (game.gameMode == 2) {
                    MainCanvas.headerCells[3].setAnimation(180);
                    game.game.adsOn = true;
                }

                game.game.saveLoad((byte) 0, LevelData.slotRecords[game.game.slot]);
                game.game.runState();
                game.game.onKey(59);
            }

            // lineHeight is cleared after either outcome of a select press.
            GameScreen.lineHeight = 0;
        } else if (game.game.isRightSoftPressed()) {
            game.game.scroll = 0;
            if (MainCanvas.headerCells[2].getTimer() >= 130) {
                // At level 0, phase 11 waits until headerCells[3] has run 670 ticks before any
                // advance.
                if (game.gameMode == 0 && game.level == 0 && game.game.phase == 11 
                    && MainCanvas.headerCells[3].getTimer() < 670) {
                    
                    return;
                }

                // Level 8: in phase 1, a glyphCode of 92 steps to 93 and shows frame 12 without
                // advancing the phase. After that, each press steps both glyphCode and phase, as
                // long as headerCells[5] is not on frame 162.
                if (game.gameMode == 0 && game.level == 8) {
                    if (game.game.phase == 1) {
                        if (game.game.animText == 92) {
                            game.game.animText = game.game.animText + 1;
                            MainCanvas.headerCells[3].setAnimation(12);
                        } else if (MainCanvas.headerCells[5].getAnimation() != 162) {
                            game.game.animText = game.game.animText + 1;
                            game.game.phase++;
                        }
                    } else if (MainCanvas.headerCells[5].getAnimation() != 162) {
                        game.game.animText = game.game.animText + 1;
                        game.game.phase++;
                    }
                } else if (game.gameMode == 1 || game.gameMode == 2 
                    || game.gameMode == 0 && game.level == 0 
                    || game.gameMode == 0 && game.level == 1 && MainCanvas.headerCells[5].getAnimation() != 159 
                    || game.gameMode == 0 && game.level == 5 && MainCanvas.headerCells[3].getAnimation() != 182 
                    || game.gameMode == 0 && game.level == 12 && MainCanvas.headerCells[3].getAnimation() != 209 
                    || game.gameMode == 0 && game.level == 18 && MainCanvas.headerCells[5].getAnimation() != 170 
                    || game.gameMode == 0 && game.level == 14 && MainCanvas.headerCells[5].getAnimation() != 163 
                    || game.gameMode == 0 && game.level == 8 && MainCanvas.headerCells[5].getAnimation() != 162) {
                    
                    game.game.phase++;
                }

                // Level 0 shows a header frame for phases 2, 3, 4, 7, 9 and 11. Phases 3 and 9
                // also move mainActor to (8, 160) and (26, 8).
                if (game.gameMode == 0 && game.level == 0) {
                    if (game.game.phase == 2) {
                        MainCanvas.headerCells[3].setAnimation(166);
                    }

                    if (game.game.phase == 3) {
                        MainCanvas.headerCells[3].setAnimation(173);
                        game.game.actorFx.setAnimation(174);
                        game.game.actorX = 8;
                        game.game.actorY = 160;
                    }

                    if (game.game.phase == 4) {
                        MainCanvas.headerCells[3].setAnimation(171);
                    }

                    if (game.game.phase == 7) {
                        MainCanvas.headerCells[3].setAnimation(172);
                    }

                    if (game.game.phase == 9) {
                        MainCanvas.headerCells[3].setAnimation(176);
                        game.game.actorFx.setAnimation(177);
                        game.game.actorX = 26;
                        game.game.actorY = 8;
                    }

                    if (game.game.phase == 11) {
                        MainCanvas.headerCells[3].setAnimation(167);
                    }
                }

                // The trailing && gameMode == 0 limits this test to gameMode 0, so only the
                // per-level header frames are set here.
                if ((game.gameMode == 0 && game.level != 0 && game.game.phase == 2 
                    && (game.gameMode == 0 && game.level == 1 && MainCanvas.headerCells[5].getAnimation() != 159 
                    || game.gameMode == 0 && game.level == 5 && MainCanvas.headerCells[3].getAnimation() != 182 
                    || game.gameMode == 0 && game.level == 12 && MainCanvas.headerCells[3].getAnimation() != 209 
                    || game.gameMode == 0 && game.level == 18 && MainCanvas.headerCells[5].getAnimation() != 170 
                    || game.gameMode == 0 && game.level == 8 && MainCanvas.headerCells[5].getAnimation() != 162 
                    || game.gameMode == 0 && game.level == 14 && MainCanvas.headerCells[5].getAnimation() != 163) 
                    || game.gameMode == 0 && game.level == 0 && game.game.phase == 15 
                    || game.gameMode == 1 && game.cursor == 0 && game.game.phase == 4 
                    || game.gameMode == 2 && game.game.phase == 4) && game.gameMode == 0) {
                    
                    if (game.level == 1) {
                        MainCanvas.headerCells[5].setAnimation(159);
                    } else if (game.level == 5) {
                        MainCanvas.headerCells[3].setAnimation(182);
                    } else if (game.level == 12) {
                        MainCanvas.headerCells[3].setAnimation(209);
                    } else if (game.level == 18) {
                        MainCanvas.headerCells[5].setAnimation(170);
                    } else if (game.level == 8) {
                        MainCanvas.headerCells[5].setAnimation(162);
                    } else if (game.level == 14) {
                        MainCanvas.headerCells[5].setAnimation(163);
                    }
                }

                // Past the last stage, pause jumps to the final phase. As on the select path, each
                // mode marks its cut-scene as seen.
                if (game.gameMode == 0 && game.level != 0 && game.game.phase >= 3 
                    || game.gameMode == 0 && game.level == 0 && game.game.phase > 14 
                    || game.gameMode == 1 && game.cursor == 0 && game.game.phase > 3 
                    || game.gameMode == 2 && game.game.phase > 3) {
                    
                    if (game.gameMode == 0) {
                        if (game.level == 0) {
                            game.game.phase = 15;
                            MainCanvas.headerCells[2].setAnimation(5);
                        } else {
                            game.game.phase = 4;
                            MainCanvas.headerCells[2].setAnimation(3);
                        }
                    } else if (game.gameMode == 1 && game.cursor == 0) {
                        game.game.phase = 3;
                        MainCanvas.headerCells[2].setAnimation(5);
                    } else if (game.gameMode == 2) {
                        game.game.phase = 3;
                        MainCanvas.headerCells[2].setAnimation(5);
                    }

                    if (game.gameMode == 0) {
                        if (game.level == 1) {
                            game.game.musicOn = true;
                        } else if (game.level == 5) {
                            game.game.vibrateOn = true;
                        } else if (game.level == 12) {
                            game.game.helpOn = true;
                        } else if (game.level == 18) {
                            game.game.soundOn = true;
                        } else if (game.level == 8) {
                            game.game.hintOn = true;
                        } else if (game.level == 14) {
                            game.game.proOn = true;
                        } else if (game.level == 0) {
                            game.game.hasSound = true;
                        }
                    } else if (game.gameMode == 1 && game.cursor == 0) {
                        game.game.tutorialOn = true;
                    } else if (game.gameMode == 2) {
                        game.game.adsOn = true;
                    }

                    game.game.saveLoad((byte) 0, LevelData.slotRecords[game.game.slot]);
                }
            }

            GameScreen.lineHeight = 0;
            // Every pause press calls runState and sends onKey(59), whether or not the header
            // timer was ready. The only exception is the level 0 phase 11 wait above.
            game.game.runState();
            game.game.onKey(59);
        }

        // Only these language codes scroll. Fire steps scroll back by one, not below 0, sends 450
        // and returns before left is read. Left steps scroll forward up to lineCount and sends
        // 460.
        if (game.languageCode.equals("el") || game.languageCode.equals("ru") 
            || game.languageCode.equals("zh-hans") || game.languageCode.equals("zh-hant")) {
            
            if (game.game.isUpPressed()) {
                if (game.game.scroll > 0) {
                    game.game.scroll--;
                }

                game.game.onKey(450);
                return;
            }

            if (game.game.isDownPressed()) {
                if (game.game.scroll < game.game.lineCount) {
                    game.game.scroll++;
                }

                game.game.onKey(460);
            }
        }
    }
}
