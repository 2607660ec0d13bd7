/*
 * Steps, draws and resolves the staggered 11-row, 7-column tile board once per frame, and plays
 * the queued on-screen events. paintTiles moves each cell through the phase stored in ownerGrid
 * (idle, sliding to a target cell, timed pop, timed removal) and draws it, then calls
 * resolveTiles. resolveTiles spreads and scores match marks in cellMarks and ends by calling
 * moveTiles, which turns each newly marked slot into a pop (owner 2) or a removal (owner 3) for
 * the next frame's paintTiles to time out. flagMatches and checkUnsupported spread mark 2 to equal
 * neighbours whose columns depend on the parity of row plus rowShift. runEvents separately walks
 * the 512-entry event queue, and advanceIdleTurns and advanceMoveTimer report whether any cell is
 * still in a phase, counting down quiet calls.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Per-frame updater for the 11-row, 7-column board held in MainCanvas. It keeps no state of its
 * own. Every read and write goes through app and the static grids, so the order of its passes is
 * the contract.
 */
class TileUpdater {
  /**
   * Every grid and counter this class touches is read through this reference or through MainCanvas
   * statics; paintTiles reaches checkUnsupported through app.tileUpdater rather than calling it
   * directly.
   */
  final MainCanvas app;

  TileUpdater(MainCanvas app) {
    this.app = app;
  }

  /**
   * Draws the board, then runs resolveTiles, which in turn runs moveTiles, so one call is a full
   * frame. Rows run from 10 down to 0 and columns from 0 to 6, so slot runs 0..76 in step with the
   * (10 - row) * 7 + col used elsewhere; for example row 3, col 2 gives slot 51. Each cell's
   * sprite is cells[0][10 + slot], index 10 to 86. ownerGrid picks the step: 0 idle, 1 moving to
   * moveTargetGrid's target, 2 and 3 timed removal. Any other value, such as -1, skips the switch and
   * only draws.
   */
  public void paintTiles(Graphics g) {
    for (int row = 10; row >= 0; row--) {
      for (int col = 0; col < 7; col++) {
        // columnOffset carries the first slot of the current row across the column loop; with it
        // at 0 on entry, row 10 gives slots 0–6, row 9 gives 7–13, and so on down to row 0 with
        // 70–76.
        int slot = col + app.columnOffset;

        // The test is true only for column 6. The offset is advanced after slot has already been
        // taken, so the last column still uses the old row base. At row 0, column 6, slot is 76
        // and the offset wraps to 0, ready for the next frame; on every other row it grows by 7.
        if (col % 7 == 6 && col != 0) {
          if (slot >= 76) {
            app.columnOffset = 0;
          } else {
            app.columnOffset += col + 1;
          }
        }
        
        // Each of the four layer grids gets a fresh empty Cell for every cell every frame, so the
        // offset resets in phases 1–3 below always write to a real object, and empty idle cells
        // never carry a hit box over from an earlier frame.
        app.game.baseCells[row][col] = new Cell();
        app.game.leftCells[row][col] = new Cell();
        app.game.centreCells[row][col] = new Cell();
        app.game.rightCells[row][col] = new Cell();

        // ownerGrid picks the phase. Phases 1–3 act only once the cell sprite's timer passes a
        // threshold, so a cell stays in its phase for many frames and is only drawn until then.
        switch (MainCanvas.ownerGrid[row][col]) {
          case 0:
            // Idle phase: only occupied cells are placed and given hit boxes; empty idle cells
            // keep the fresh Cells created above.
            if (MainCanvas.tileGrid[row][col] != -1) {
            	
              // The sprite is placed at the stored cell position; the update at the end of this
              // iteration then adds its dx and dy back into cellX and cellY.
              app.cells[0][10 + slot].setX(app.game.cellX[row][col]);
              app.cells[0][10 + slot].setY(app.game.cellY[row][col]);

              app.cells[0][10 + slot].setZ(0);

            	// fillBox gets the slot's pool array for each layer together with layer index 12
            	// to 15; entry 0 of each pool then becomes the board's layer cell and is shifted
            	// by the cell's screen position.
            	app.cells[0][10 + slot].fillBox(app.game.baseCellPool[slot],12);
              app.cells[0][10 + slot].fillBox(app.game.leftCellPool[slot],13);
              app.cells[0][10 + slot].fillBox(app.game.centreCellPool[slot],14);
              app.cells[0][10 + slot].fillBox(app.game.rightCellPool[slot],15);

              app.game.baseCells[row][col] = app.game.baseCellPool[slot][0];
              app.game.baseCells[row][col].offsetX += app.game.cellX[row][col];
              app.game.baseCells[row][col].offsetY += app.game.cellY[row][col];
              
              app.game.leftCells[row][col] = app.game.leftCellPool[slot][0];
              app.game.leftCells[row][col].offsetX += app.game.cellX[row][col];
              app.game.leftCells[row][col].offsetY += app.game.cellY[row][col];
              
              app.game.centreCells[row][col] = app.game.centreCellPool[slot][0];
              app.game.centreCells[row][col].offsetX += app.game.cellX[row][col];
              app.game.centreCells[row][col].offsetY += app.game.cellY[row][col];
              
              app.game.rightCells[row][col] = app.game.rightCellPool[slot][0];
              app.game.rightCells[row][col].offsetX += app.game.cellX[row][col];
              app.game.rightCells[row][col].offsetY += app.game.cellY[row][col]; 

              // movePiece runs for every occupied idle cell after its hit boxes are current, using
              // the same slot index as the sprite.
              app.boardLogic2.movePiece(row, col, slot);

              // Type 4 cells are also checked each frame; checkUnsupported may flag them and their
              // equal neighbours with mark 2, but at most once per cellVisited reset.
              if (MainCanvas.tileGrid[row][col] == 4) {
                app.tileUpdater.checkUnsupported(row, col, slot);
              }

              // A sprite showing animation 156 is switched back to the cell's own type once its
              // timer reaches 90, and snapshotGrid records the type at that moment.
              if (app.cells[0][10 + slot].getAnimation() == 156 && app.cells[0][10 + slot].getTimer() >= 90) {
                app.cells[0][10 + slot].setAnimation(MainCanvas.tileGrid[row][col]);
                MainCanvas.snapshotGrid[row][col] = MainCanvas.tileGrid[row][col];
              }
            }   

            break;
          case 1:

            // Slide phase: once the sprite timer reaches 80, the moving tile is handed from this
            // cell to the cell encoded in moveTargetGrid in a single call.
            if (app.cells[0][10 + slot].getTimer() >= 80) {
              
              // Target cell: row in the low 16 bits, column in the high 16 bits
              int code = MainCanvas.moveTargetGrid[row][col];
              int targetRow = code & 65535;
              int targetCol = code >> 16 & 65535;
              // The row term is 10 - targetRow, the same slot formula used elsewhere; for example
              // code 196613 is 3 << 16 | 5, giving row 5, column 3 and targetSlot 5 * 7 + 3 = 38.
              int targetSlot = (11 - targetRow - 1) * 7 + targetCol;

              // The source's layer cells and pool entries are zeroed, dropped and replaced with
              // fresh Cells, so no hit box for the old position remains in the slot.
              app.game.baseCells[row][col].offsetX = 0;
              app.game.baseCells[row][col].offsetY = 0;
              app.game.leftCells[row][col].offsetX = 0;
              app.game.leftCells[row][col].offsetY = 0;
              app.game.centreCells[row][col].offsetX = 0;
              app.game.centreCells[row][col].offsetY = 0;
              app.game.rightCells[row][col].offsetX = 0;
              app.game.rightCells[row][col].offsetY = 0;

              app.game.baseCells[row][col] = null;
              app.game.leftCells[row][col] = null;
              app.game.centreCells[row][col] = null;
              app.game.rightCells[row][col] = null;

              app.game.baseCellPool[slot][0] = null;
              app.game.leftCellPool[slot][0] = null;
              app.game.centreCellPool[slot][0] = null;
              app.game.rightCellPool[slot][0] = null;

              app.game.baseCellPool[slot][0] = new Cell();
              app.game.leftCellPool[slot][0] = new Cell();
              app.game.centreCellPool[slot][0] = new Cell();
              app.game.rightCellPool[slot][0] = new Cell();

              // The target is unlocked and takes the moving type; in mode 2 its cellScore mirrors
              // that type, and likeNeighbourGrid starts at 0 for it.
              MainCanvas.lockGrid[targetRow][targetCol] = -1;
              MainCanvas.tileGrid[targetRow][targetCol] = MainCanvas.movingTileGrid[row][col];

              if (app.gameMode == 2) {
                app.cellScore[targetRow][targetCol] = MainCanvas.tileGrid[targetRow][targetCol];
              }

              MainCanvas.likeNeighbourGrid[targetRow][targetCol] = 0;

              // The source sprite gets animation 8 as it gives up the tile.
              app.cells[0][10 + slot].setAnimation(8);

              // The target's layer cells are filled and shifted by the source cell's current, slid
              // position rather than the target's, with fixed sizes 20, 6, 10 and 6; its sprite is
              // also placed there, so the tile appears at the spot the slide reached.
              app.cells[0][10 + targetSlot].fillBox(app.game.baseCellPool[targetSlot],12);
              app.cells[0][10 + targetSlot].fillBox(app.game.leftCellPool[targetSlot],13);
              app.cells[0][10 + targetSlot].fillBox(app.game.centreCellPool[targetSlot],14);
              app.cells[0][10 + targetSlot].fillBox(app.game.rightCellPool[targetSlot],15);

              app.game.baseCells[targetRow][targetCol] = app.game.baseCellPool[targetSlot][0];
              app.game.baseCells[targetRow][targetCol].offsetX += app.game.cellX[row][col];
              app.game.baseCells[targetRow][targetCol].offsetY += app.game.cellY[row][col];
              app.game.baseCells[targetRow][targetCol].width = 20;
              app.game.baseCells[targetRow][targetCol].height = 20;

              app.game.leftCells[targetRow][targetCol] = app.game.leftCellPool[targetSlot][0];
              app.game.leftCells[targetRow][targetCol].offsetX += app.game.cellX[row][col];
              app.game.leftCells[targetRow][targetCol].offsetY += app.game.cellY[row][col];
              app.game.leftCells[targetRow][targetCol].width = 6;
              app.game.leftCells[targetRow][targetCol].height = 6;

              app.game.centreCells[targetRow][targetCol] = app.game.centreCellPool[targetSlot][0];
              app.game.centreCells[targetRow][targetCol].offsetX += app.game.cellX[row][col];
              app.game.centreCells[targetRow][targetCol].offsetY += app.game.cellY[row][col];
              app.game.centreCells[targetRow][targetCol].width = 10;
              app.game.centreCells[targetRow][targetCol].height = 10;

              app.game.rightCells[targetRow][targetCol] = app.game.rightCellPool[targetSlot][0];
              app.game.rightCells[targetRow][targetCol].offsetX += app.game.cellX[row][col];
              app.game.rightCells[targetRow][targetCol].offsetY += app.game.cellY[row][col];
              app.game.rightCells[targetRow][targetCol].width = 6;
              app.game.rightCells[targetRow][targetCol].height = 6;

              app.cells[0][10 + targetSlot].setAnimation(MainCanvas.movingTileGrid[row][col]);
              app.cells[0][10 + targetSlot].setX(app.game.cellX[row][col]);
              app.cells[0][10 + targetSlot].setY(app.game.cellY[row][col]);
              app.cells[0][10 + targetSlot].setZ(0);

              // Odd and even rows use different x offsets, swapped when shiftPhase is odd
              int xOffset = 41;

              if (app.rowShift % 2 != 0) {
                xOffset = 52;

                if (row % 2 != 0) {
                  xOffset = 41;
                }
              } else if (row % 2 != 0) {
                xOffset = 52;
              }

              // The source's drawing position returns to its grid home, col * 22 + xOffset and row
              // * 21 + 38, undoing the slide's dx/dy drift; for row 3, column 2 with even
              // rowShift, xOffset is 52, giving x 96 and y 101.
              app.game.cellX[row][col] = col * 20 + xOffset + col * 2;
              app.game.cellY[row][col] = row * 20 + 38 + row;

              // cellMarks is cleared on the source before slot is switched. From here slot names
              // the target, so cellDone and cellVisited are reset on the target, and the update
              // and paint at the bottom of this iteration act on the target's sprite.
              app.cellMarks[slot] = 0;
              slot = targetSlot;

              app.cellDone[slot] = 0;
              app.cellVisited[slot] = 0;

              // Owner 0 makes the target an idle cell from the next frame on.
              app.setCellOwner(targetRow, targetCol, 0);

              // In mode 2 a target of type 7 or lower gets rotGrid 2, which makes the scoring pass
              // in resolveTiles call countMatchesArcade on it; higher types get 0 and an empty
              // target gets -1.
              if (app.gameMode == 2) {
                if (MainCanvas.tileGrid[targetRow][targetCol] == -1) {
                  MainCanvas.rotGrid[targetRow][targetCol] = -1;
                } else if (MainCanvas.tileGrid[targetRow][targetCol] <= 7) {
                  MainCanvas.rotGrid[targetRow][targetCol] = 2;
                } else {
                  MainCanvas.rotGrid[targetRow][targetCol] = 0;
                }

                app.cellScore[targetRow][targetCol] = MainCanvas.tileGrid[targetRow][targetCol];
              }

              MainCanvas.snapshotGrid[targetRow][targetCol] = MainCanvas.tileGrid[targetRow][targetCol];

              // The source is emptied only after the target is fully set up, because
              // movingTileGrid[row][col] is read above and cleared here.
              app.setCellOwner(row, col, -1);

              // The source is left fully empty: no moving type, no target code, no tile, no
              // like-neighbour flag, and a cellScore of -1 copied from the cleared tile.
              MainCanvas.movingTileGrid[row][col] = -1;
              MainCanvas.moveTargetGrid[row][col] = -1;
              MainCanvas.tileGrid[row][col] = -1;
              MainCanvas.likeNeighbourGrid[row][col] = 0;
              app.cellScore[row][col] = MainCanvas.tileGrid[row][col];

              // Since the source tile was just set to -1, this mode 2 block always sets its
              // rotGrid to -1.
              if (app.gameMode == 2) {
                if (MainCanvas.tileGrid[row][col] == -1) {
                  MainCanvas.rotGrid[row][col] = -1;
                } else if (MainCanvas.tileGrid[row][col] <= 7) {
                  MainCanvas.rotGrid[row][col] = 1;
                } else {
                  MainCanvas.rotGrid[row][col] = 0;
                }
              }
            }

            break;
          case 2:

            // Pop phase. Any true clause fires, so the lowest threshold that applies wins: type 14
            // at 100, 13 at 110, 15 at 200, 16–19 and 21–23 at 120, type 4 at 100, type 11 once
            // its layer 1 sprite's timer reaches 80, and every other type at 170.
            if (MainCanvas.tileGrid[row][col] != 13 && MainCanvas.tileGrid[row][col] != 15 && MainCanvas.tileGrid[row][col] != 14 && MainCanvas.tileGrid[row][col] != 16 && MainCanvas.tileGrid[row][col] != 18 && MainCanvas.tileGrid[row][col] != 17 && MainCanvas.tileGrid[row][col] != 19 && MainCanvas.tileGrid[row][col] != 17 && MainCanvas.tileGrid[row][col] != 22 && MainCanvas.tileGrid[row][col] != 23 && MainCanvas.tileGrid[row][col] != 11 
            		&& app.cells[0][10 + slot].getTimer() >= 170 || MainCanvas.tileGrid[row][col] == 14 
            		&& app.cells[0][10 + slot].getTimer() >= 100 || MainCanvas.tileGrid[row][col] == 13 
            		&& app.cells[0][10 + slot].getTimer() >= 110 || MainCanvas.tileGrid[row][col] == 15 
            		&& app.cells[0][10 + slot].getTimer() >= 200 || (MainCanvas.tileGrid[row][col] == 16 
            		|| MainCanvas.tileGrid[row][col] == 18 || MainCanvas.tileGrid[row][col] == 17 
            		|| MainCanvas.tileGrid[row][col] == 19 || MainCanvas.tileGrid[row][col] == 21 
            		|| MainCanvas.tileGrid[row][col] == 22 || MainCanvas.tileGrid[row][col] == 23) 
            		&& app.cells[0][10 + slot].getTimer() >= 120 || MainCanvas.tileGrid[row][col] == 4 
            		&& app.cells[0][10 + slot].getTimer() >= 100 || MainCanvas.tileGrid[row][col] == 11 
            		&& app.cells[1][10 + slot].getTimer() >= 80) {

              // Every type except 13 and 14 calls convertNeighbours while the cell still holds its
              // popping type, before that type is changed below.
              if (MainCanvas.tileGrid[row][col] != 14 && MainCanvas.tileGrid[row][col] != 13) {
                app.convertNeighbours(row, col);
              }

              // Types outside 13–19 and 21–23 finish popping here and end as empty or type 4; the
              // other types take the else branch and turn into a new type instead.
              if (MainCanvas.tileGrid[row][col] != 13 && MainCanvas.tileGrid[row][col] != 15 && MainCanvas.tileGrid[row][col] != 14 && MainCanvas.tileGrid[row][col] != 16 && MainCanvas.tileGrid[row][col] != 18 && MainCanvas.tileGrid[row][col] != 17 && MainCanvas.tileGrid[row][col] != 19 && MainCanvas.tileGrid[row][col] != 21 && MainCanvas.tileGrid[row][col] != 22 && MainCanvas.tileGrid[row][col] != 23) {

                app.setCellOwner(row, col, 0);

                // In state 9 each such pop adds 1 to ballsPopped and 100 to count.
                if (app.game.state == 9) {
                  app.game.ballsPopped++;
                  app.game.count += 100;
                }

                // Type 11 leaves the cell empty and unowned with animation 8; every other type
                // here becomes type 4 with animation 4, so it stays on the board and can be
                // flagged through the type-4 pass in resolveTiles.
                if (MainCanvas.tileGrid[row][col] == 11) {
                  MainCanvas.tileGrid[row][col] = -1;

                  app.setCellOwner(row, col, -1);
                  app.cells[0][10 + slot].setAnimation(8);
                } else {
                  MainCanvas.tileGrid[row][col] = 4;
                  app.cells[0][10 + slot].setAnimation(4);
                }

                // The cell is unlocked and likeNeighbourGrid set to 1; its layer cells and pool
                // entries are then dropped and replaced with fresh Cells, and its marks cleared,
                // so moveTiles does not hand it over again in states 9 and 18 until it is
                // re-marked.
                MainCanvas.movingTileGrid[row][col] = -1;
                MainCanvas.likeNeighbourGrid[row][col] = 1;
                MainCanvas.lockGrid[row][col] = -1;

                app.game.baseCells[row][col].offsetX = 0;
                app.game.baseCells[row][col].offsetY = 0;
                app.game.leftCells[row][col].offsetX = 0;
                app.game.leftCells[row][col].offsetY = 0;
                app.game.centreCells[row][col].offsetX = 0;
                app.game.centreCells[row][col].offsetY = 0;
                app.game.rightCells[row][col].offsetX = 0;
                app.game.rightCells[row][col].offsetY = 0;

                app.game.baseCells[row][col] = null;
                app.game.leftCells[row][col] = null;
                app.game.centreCells[row][col] = null;
                app.game.rightCells[row][col] = null;

                app.game.baseCellPool[slot][0] = null;
                app.game.leftCellPool[slot][0] = null;
                app.game.centreCellPool[slot][0] = null;
                app.game.rightCellPool[slot][0] = null;

                app.game.baseCellPool[slot][0] = new Cell();
                app.game.leftCellPool[slot][0] = new Cell();
                app.game.centreCellPool[slot][0] = new Cell();
                app.game.rightCellPool[slot][0] = new Cell();

                app.cellMarks[slot] = 0;
                app.cellDone[slot] = 0;

                // The drawing position returns to the grid home using the same stagger rule as the
                // slide phase.
                int xOffset = 41;

                if (app.rowShift % 2 != 0) {
                  xOffset = 52;

                  if (row % 2 != 0) {
                    xOffset = 41;
                  }
                } else if (row % 2 != 0) {
                  xOffset = 52;
                }

                app.game.cellX[row][col] = col * 20 + xOffset + col * 2;
                app.game.cellY[row][col] = row * 20 + 38 + row;

                app.cells[0][10+slot].setX(app.game.cellX[row][col]);

                app.cells[0][10+slot].setY(app.game.cellY[row][col]);

                app.cells[0][10+slot].setZ(0);

                // In mode 2 cellChanged is cleared; the tile is now either -1 or 4 here, so
                // rotGrid becomes -1 or 0.
                if (app.gameMode == 2) {
                  app.cellChanged[slot] = 0;

                  if (MainCanvas.tileGrid[row][col] == -1) {
                    MainCanvas.rotGrid[row][col] = -1;
                  } else if (MainCanvas.tileGrid[row][col] <= 7 && MainCanvas.tileGrid[row][col] != 4) {
                    MainCanvas.rotGrid[row][col] = 1;
                  } else {
                    MainCanvas.rotGrid[row][col] = 0;
                  }
                }
              } else {
                // Types 13–19 and 21–23 do not leave the board: they become another type, their
                // marks and position are reset, and countMatches is called last on the result.
                MainCanvas.likeNeighbourGrid[row][col] = 0;

                app.setCellOwner(row, col, 0);

                // Within this branch the test passes only for 13, 14 and 15, which all take
                // app.currentType as their new type and animation.
                if (MainCanvas.tileGrid[row][col] != 16 && MainCanvas.tileGrid[row][col] != 18 && MainCanvas.tileGrid[row][col] != 17 && MainCanvas.tileGrid[row][col] != 19 && MainCanvas.tileGrid[row][col] != 21 && MainCanvas.tileGrid[row][col] != 23 && MainCanvas.tileGrid[row][col] != 22 && MainCanvas.tileGrid[row][col] != 4) {

                  // Tile 14 sets cellChanged to 100 before it becomes baseType, because the type is
                  // overwritten next.
                  if (MainCanvas.tileGrid[row][col] == 14) {
                    app.cellChanged[slot] = 100;
                  }

                  MainCanvas.tileGrid[row][col] = app.currentType;
                  app.cells[0][10+slot].setAnimation(app.currentType);
                } else {
                  // Tiles 16–19 and 21–23 lose 16, giving a plain tile 0–7; for example 18 becomes
                  // 2. The cellChanged of 100 then makes resolveTiles call refreshGroup in mode 2.
                  MainCanvas.tileGrid[row][col] -= 16;
                  // cellScore follows the new plain type; for example 21 becomes 5.
                  app.cellScore[row][col] = MainCanvas.tileGrid[row][col];
                  app.cells[0][10+slot].setAnimation(MainCanvas.tileGrid[row][col]);
                  app.cellChanged[slot] = 100;
                }

                // In mode 2 a plain result of 7 or lower gets rotGrid 1, which makes moveTiles
                // skip the slot until resolveTiles sets rotGrid back to 0.
                if (app.gameMode == 2) {
                  if (MainCanvas.tileGrid[row][col] == -1) {
                    MainCanvas.rotGrid[row][col] = -1;
                  } else if (MainCanvas.tileGrid[row][col] <= 7) {
                    MainCanvas.rotGrid[row][col] = 1;
                  } else {
                    MainCanvas.rotGrid[row][col] = 0;
                  }
                }

                app.cellMarks[slot] = 0;
                app.cellDone[slot] = 0;

                int xOffset = 41;

                if (app.rowShift % 2 != 0) {
                  xOffset = 52;

                  if (row % 2 != 0) {
                    xOffset = 41;
                  }
                } else if (row % 2 != 0) {
                  xOffset = 52;
                }

                app.game.cellX[row][col] = col * 20 + xOffset + col * 2;
                app.game.cellY[row][col] = row * 20 + 38 + row;

                app.cells[0][10+slot].setX(app.game.cellX[row][col]);
                app.cells[0][10+slot].setY(app.game.cellY[row][col]);
                app.cells[0][10+slot].setZ(0);
                // countMatches runs only after the new type, cleared marks and home position are
                // all in place.
                app.countMatches(row, col, slot);
              }

              // snapshotGrid is refreshed for every cell whose pop completes, whichever branch it
              // took.
              MainCanvas.snapshotGrid[row][col] = MainCanvas.tileGrid[row][col];
            }

            break;
          case 3:

            // Removal phase: type 10 is removed once the sprite timer reaches 90, every other type
            // at 100.
            if (MainCanvas.tileGrid[row][col] != 10 && app.cells[0][10 + slot].getTimer() >= 100 || MainCanvas.tileGrid[row][col] == 10 && app.cells[0][10 + slot].getTimer() >= 90) {

              // For type 10 each subState test below moves one fixed value to the next and sets
              // the sprite at index 90 to 59 or 83 plus currentType. None of the resulting values
              // is tested further down, so at most one step happens per call; steps from 20, 36,
              // 38, 56, 72 and 110 also wait for that sprite's timer to reach 40.
              if (MainCanvas.tileGrid[row][col] == 10) {
                if (app.subState == 22) {
                  // From 22, inputCode 28 always goes to 21, while inputCode 50 goes to 21 on even
                  // rowShift and to 54 on odd; any other input leaves subState at 22.
                  if (app.inputCode == 28) {
                    app.cells[0][90].setAnimation(59 + app.currentType);
                    app.subState = 21;
                  } else if (app.inputCode == 50) {
                    if (app.rowShift % 2 == 0) {
                      app.cells[0][90].setAnimation(59 + app.currentType);
                      app.subState = 21;
                    } else if (app.rowShift % 2 != 0) {
                      app.cells[0][90].setAnimation(83 + app.currentType);
                      app.subState = 54;
                    }
                  }
                }

                if (app.subState == 30) {
                  // 30 and 40 advance only on even rowShift; on odd rowShift they stay unchanged
                  // for this call.
                  if (app.rowShift % 2 == 0) {
                    app.cells[0][90].setAnimation(83 + app.currentType);
                    app.subState = 31;
                  }
                }

                if (app.subState == 40) {
                  if (app.rowShift % 2 == 0) {
                    app.cells[0][90].setAnimation(59 + app.currentType);
                    app.subState = 41;
                  }
                }

                if (app.subState == 60) {
                  app.cells[0][90].setAnimation(83 + app.currentType);
                  app.subState = 61;
                }

                if (app.subState == 66) {
                  app.cells[0][90].setAnimation(83 + app.currentType);
                  app.subState = 67;
                }

                if (app.subState == 68) {
                  app.cells[0][90].setAnimation(83 + app.currentType);
                  app.subState = 69;
                }

                if (app.subState == 81) {
                  app.cells[0][90].setAnimation(59 + app.currentType);
                  app.subState = 82;
                }

                if (app.subState == 91) {
                  app.cells[0][90].setAnimation(59 + app.currentType);
                  app.subState = 92;
                }

                if (app.subState == 38 && app.cells[0][90].getTimer() >= 40) {
                  app.resetTimer = 0;
                  app.cells[0][90].setAnimation(83 + app.currentType);
                  app.subState = 39;
                }

                if (app.subState == 97) {
                  app.resetTimer = 0;
                  app.cells[0][90].setAnimation(59 + app.currentType);
                  app.subState = 98;
                }

                if (app.subState == 99) {
                  app.resetTimer = 0;
                  app.cells[0][90].setAnimation(83 + app.currentType);
                  app.subState = 100;
                }

                if (app.subState == 72 && app.cells[0][90].getTimer() >= 40) {
                  app.resetTimer = 0;
                  app.cells[0][90].setAnimation(83 + app.currentType);
                  app.subState = 73;
                }

                if (app.subState == 62) {
                  app.cells[0][90].setAnimation(59 + app.currentType);
                  app.subState = 64;
                }

                if (app.subState == 56 && app.cells[0][90].getTimer() >= 40) {
                  app.resetTimer = 0;
                  app.cells[0][90].setAnimation(83 + app.currentType);
                  app.subState = 57;
                }

                if (app.subState == 110 && app.cells[0][90].getTimer() >= 40) {
                  app.cells[0][90].setAnimation(83 + app.currentType);
                  app.subState = 111;
                  app.resetTimer = 0;
                }

                if (app.subState == 20 && app.cells[0][90].getTimer() >= 40) {
                  app.cells[0][90].setAnimation(83 + app.currentType);
                  app.subState = 28;
                }

                if (app.subState == 36 && app.cells[0][90].getTimer() >= 40) {
                  app.resetTimer = 0;
                  app.cells[0][90].setAnimation(59 + app.currentType);
                  app.subState = 37;
                }
              }

              // In state 9, removing any type other than 10, 11, 13 or 14 raises tensionGauge by
              // 2.
              if (MainCanvas.tileGrid[row][col] != 10 && MainCanvas.tileGrid[row][col] != 11 && MainCanvas.tileGrid[row][col] != 13 && MainCanvas.tileGrid[row][col] != 14 && app.game.state == 9) {
                app.game.tensionGauge += 2;
              }

              // In mode 2 every removal counts; winState becomes 5 each time the count reaches a
              // multiple of bonusThreshold, so with 20 it fires on the 20th and 40th removal.
              // bonusThreshold must not be 0, or the remainder throws ArithmeticException.
              if (app.gameMode == 2) {
                app.removedCount++;

                if (app.removedCount % MainCanvas.bonusThreshold == 0) {
                  app.winState = 5;
                }

                app.cellScore[row][col] = -1;
              }

              // The tile is cleared and its sprite set to animation 8; the cell is unlocked and
              // left without a moving type.
              MainCanvas.tileGrid[row][col] = -1;
              app.cells[0][10 + slot].setAnimation(8);
              MainCanvas.movingTileGrid[row][col] = -1;
              MainCanvas.likeNeighbourGrid[row][col] = 1;
              MainCanvas.lockGrid[row][col] = -1;

              app.setCellOwner(row, col, 0);
              
              // The layer 1 sprite at 100 + slot, a range apart from the board sprites at 10 +
              // slot, gets animation 1 and is handed to a type-2 event, which runEvents draws each
              // call and frees once its update returns false.
              app.cells[1][100 + slot].setAnimation(1);

              app.queueEvent(2, 0, app.game.cellX[row][col], app.game.cellY[row][col], row, col, 100 + slot);

              // Layer cells and pool entries are dropped and replaced with fresh Cells, and all
              // three per-slot flags are cleared so the empty slot starts from scratch.
              app.game.baseCells[row][col].offsetX = 0;
              app.game.baseCells[row][col].offsetY = 0;
              app.game.leftCells[row][col].offsetX = 0;
              app.game.leftCells[row][col].offsetY = 0;
              app.game.centreCells[row][col].offsetX = 0;
              app.game.centreCells[row][col].offsetY = 0;
              app.game.rightCells[row][col].offsetX = 0;
              app.game.rightCells[row][col].offsetY = 0;

              app.game.baseCells[row][col] = null;
              app.game.leftCells[row][col] = null;
              app.game.centreCells[row][col] = null;
              app.game.rightCells[row][col] = null;

              app.game.baseCellPool[slot][0] = null;
              app.game.leftCellPool[slot][0] = null;
              app.game.centreCellPool[slot][0] = null;
              app.game.rightCellPool[slot][0] = null;

              app.game.baseCellPool[slot][0] = new Cell();
              app.game.leftCellPool[slot][0] = new Cell();
              app.game.centreCellPool[slot][0] = new Cell();
              app.game.rightCellPool[slot][0] = new Cell();

              app.cellMarks[slot] = 0;
              app.cellDone[slot] = 0;
              app.cellVisited[slot] = 0;

              // Owner is set to 0 and then to -1 within the same call, so the cell ends outside
              // every phase.
              app.setCellOwner(row, col, -1);

              // The drawing position returns to the grid home; likeNeighbourGrid, set to 1 above,
              // also ends at 0.
              int xOffset = 41;

              if (app.rowShift % 2 != 0) {
                xOffset = 52;

                if (row % 2 != 0) {
                  xOffset = 41;
                }
              } else if (row % 2 != 0) {
                xOffset = 52;
              }

              app.game.cellX[row][col] = col * 20 + xOffset + col * 2;
              app.game.cellY[row][col] = row * 20 + 38 + row;

              MainCanvas.likeNeighbourGrid[row][col] = 0;

              app.cells[0][10+slot].setX(app.game.cellX[row][col]);
              app.cells[0][10+slot].setY(app.game.cellY[row][col]);

              app.cells[0][10+slot].setZ(0);

              MainCanvas.snapshotGrid[row][col] = MainCanvas.tileGrid[row][col];
            }
        }

        // Popping cells with a type from 8 to 15 other than 13 and 14 are animated and drawn with
        // their layer 1 sprite, the same one whose timer ends a type 11 pop; every other cell uses
        // its layer 0 sprite.
        if (MainCanvas.ownerGrid[row][col] == 2 && MainCanvas.tileGrid[row][col] > 7 && MainCanvas.tileGrid[row][col] < 16 && MainCanvas.tileGrid[row][col] != 13 && MainCanvas.tileGrid[row][col] != 14) {
        	app.cells[1][10+slot].update(app.tickCount);

          app.game.cellX[row][col] += app.cells[1][10+slot].getDx();

          app.game.cellY[row][col] += app.cells[1][10+slot].getDy();

          app.cells[1][10+slot].paint(g);
        } else {
        	app.cells[0][10+slot].update(app.tickCount);

          // Cells in the removal phase keep their position; in any other phase the sprite's dx and
          // dy are added to cellX and cellY each frame, which is how a slide moves across the
          // board.
          if (MainCanvas.ownerGrid[row][col] != 3) {
            app.game.cellX[row][col] += app.cells[0][10+slot].getDx();
            app.game.cellY[row][col] += app.cells[0][10+slot].getDy();
          }

          app.cells[0][10 + slot].paint(g);
        }
      }
    }

    // Resolution runs only after every cell has been stepped and drawn, so it sees this frame's
    // final types, owners and marks.
    resolveTiles();
  }

  /**
   * Runs up to four passes, in this order, then moveTiles: spreading mark 2 through type-4 groups,
   * a scoring pass gated by advanceIdleTurns, the mode 2 score-50 passes, and the state 18 bonus
   * pass. Every pass scans rows 10 to 0 and columns 0 to 6 with slot (10 - row) * 7 + col.
   */
  public void resolveTiles() {
    for (int row = 10; row >= 0; row--) {
      for (int col = 0; col < 7; col++) {
        int k = (10 - row) * 7 + col;

        // A type-4 cell marked 2 passes mark 2 to its equal neighbours. Since the scan continues,
        // a neighbour reached later in the same scan can spread it further, so a whole group may
        // be flagged within one call.
        if (MainCanvas.tileGrid[row][col] != -1 && MainCanvas.tileGrid[row][col] == 4 && app.cellMarks[k] == 2) {
          flagMatches(row, col, k);
        }
      }
    }

    // Skipped while cells are active or a clear is under way.
    if (!app.tileUpdater.advanceIdleTurns() && !app.pausedFlag) {
      // advanceIdleTurns returns false only on every fourth quiet call, so this pass runs at most
      // once per four calls while no cell is in a phase; right after the last active cell it first
      // runs on the third quiet call.
      for (int row = 10; row >= 0; row--) {
        for (int col = 0; col < 7; col++) {
          int slot = (10 - row) * 7 + col;

          if (MainCanvas.tileGrid[row][col] != -1) {

            if (app.gameMode != 2) {
              app.boardLogic.scoreMatchingCells(row, col, slot);
            }

            // In mode 2 only cells flagged by cellChanged 100, set when a pop turns into a plain
            // type, or by rotGrid 2, set when a slide lands, are counted.
            if (app.gameMode == 2 && (app.cellChanged[slot] == 100 || MainCanvas.rotGrid[row][col] == 2)) {
              app.countMatchesArcade(row, col, slot);
            }
          }
        }
      }
    }

    if (app.gameMode == 2) {
      for (int row = 10; row >= 0; row--) {
        for (int col = 0; col < 7; col++) {
          int slot = (10 - row) * 7 + col;

          // Every cell with score 50 marks its matching neighbours; a cell that also has rotGrid 1
          // is then made ready by setting rotGrid 0 and score -1.
          if (app.cellScore[row][col] == 50) {
            app.boardLogic.markMatchingNeighbours(row, col, slot);
          }

          if (MainCanvas.rotGrid[row][col] == 1 && app.cellScore[row][col] == 50 && app.cellScore[row][col] == 50) {
            MainCanvas.rotGrid[row][col] = 0;
            app.cellScore[row][col] = -1;
          }
        }
      }

      for (int row = 10; row >= 0; row--) {
        for (int col = 0; col < 7; col++) {
          int slot = (10 - row) * 7 + col;

          // Second pass: occupied cells with score 50 and rotGrid other than 1 get rotGrid 0, mark
          // their neighbours again, and are given mark 1 unless they are type 4, which sends them
          // to the pop phase through moveTiles.
          if (MainCanvas.tileGrid[row][col] != -1 && MainCanvas.rotGrid[row][col] != 1 && app.cellScore[row][col] == 50) {
            if (app.cellScore[row][col] == 50) {
              MainCanvas.rotGrid[row][col] = 0;
              app.boardLogic.markMatchingNeighbours(row, col, slot);
            }

            if (MainCanvas.rotGrid[row][col] == 0 && MainCanvas.tileGrid[row][col] != 4) {
              app.cellMarks[slot] = 1;
            }
          }
        }
      }
    }

    // In bonus state 18 with bonusKind 0, findMatches runs for each slot still marked 3 when
    // reached; the separate loop after it turns the remaining 3s into 1s, so this method converts
    // none before findMatches has passed over them.
    if (app.game.state == 18 && app.game.bonusKind == 0) {
      for (int row = 10; row >= 0; row--) {
        for (int col = 0; col < 7; col++) {
          int slot = (10 - row) * 7 + col;

          if (app.cellMarks[slot] == 3 && app.cellMarks[slot] == 3) {
            app.findMatches(row, col, slot);
          }
        }
      }

      for (int row = 10; row >= 0; row--) {
        for (int col = 0; col < 7; col++) {
          int slot = (10 - row) * 7 + col;

          if (app.cellMarks[slot] == 3 && app.cellMarks[slot] == 3) {
            app.cellMarks[slot] = 1;
          }
        }
      }
    }

    // moveTiles hands this call's new marks to their phases, which paintTiles starts timing on the
    // next frame.
    moveTiles();
  }

  /**
   * Plays each used slot of the 512-entry event queue once per call: ev[0] is the type, 0 meaning
   * free, ev[6] a sprite index or frame counter, ev[2] and ev[3] a position or choice, and ev[1] a
   * duration or speed. Animation events free their slot when update returns false; text events
   * draw until ev[6] passes ev[1] and then run their completion once. Types 3, 4 and 7 can queue
   * follow-up events.
   */
  public void runEvents() {
    for (int i = 0; i < 512; i++) {
      int[] ev = app.eventQueue[i];

      if (ev[0] != 0) {
        switch (ev[0]) {
          case 2:

            // Type 2 replays the layer 1 sprite named by ev[6] at ev[2], ev[3] until its animation
            // ends.
            if (app.cells[1][ev[6]].update(app.tickCount)) {
              app.cells[1][ev[6]].setX(ev[2]);
              app.cells[1][ev[6]].setY(ev[3]);
              app.cells[1][ev[6]].setZ(0);
              app.cells[1][ev[6]].paint(app.graphics);
            } else {
              app.releaseEvent(i);
            }

            break;
          case 3:
            // The combo icon is drawn at x 77, moved 10 to the left when comboLevel is above 9.
            int iconX = 77;

            if (app.game.comboLevel > 9) {
              iconX = 67;
            }

            // Types 3 and 4 both drive the single static hintCell and draw it only in states 9 and
            // 18.
            if (MainCanvas.hintCell.update(app.tickCount)) {
              MainCanvas.hintCell.setX(ev[2]);
              MainCanvas.hintCell.setY(ev[3]);
              MainCanvas.hintCell.setZ(0);

              if (app.game.state == 9 || app.game.state == 18) {
                MainCanvas.hintCell.paint(app.graphics);
              }
            } else {
              // When the hint animation ends the flags are set and the slot freed. Outside mode 2,
              // if isBoardCleared holds, countUpDone is set and progress equals count, eventBusy
              // is claimed and a type-7 event with duration 30 is queued; eventBusy stops a second
              // one from being queued.
              app.hintFinished = true;
              app.waiting = true;
              app.blocked = true;
              app.releaseEvent(i);

              if (app.gameMode != 2) {
                if (app.isBoardCleared() && app.game.countUpDone && app.game.progress == app.game.count && !app.eventBusy && app.hintFinished) {
                  app.eventBusy = true;
                  app.cells[1][0].setAnimation(2);
                  app.queueEvent(7, 30, 0, 0, 0, 0, 0);
                  app.eventFlag = 0;
                }
              }

              if (app.gameMode == 2) {
                // In mode 2, a winState of 1 instead sets showNotice and queues the same type-7
                // event.
                if (app.winState == 1 && app.hintFinished) {
                  app.showNotice = true;
                  app.cells[1][0].setAnimation(2);
                  app.eventFlag = 0;
                  app.queueEvent(7, 30, 0, 0, 0, 0, 0);
                }
              }
            }

            // While the hint sits on frames 0 to 9 in states 9 or 18, HUD frame 227 + comboLevel
            // is drawn at iconX, 98; sound 7 plays on each call that finds it on frame 1.
            if (MainCanvas.hintCell.getFrame() >= 0 && MainCanvas.hintCell.getFrame() <= 9 && (app.game.state == 9 || app.game.state == 18)) {
              app.game.hudSprite.paintFrame(app.graphics, 227 + app.game.comboLevel, iconX, 98, 0);
            }

            if (MainCanvas.hintCell.getFrame() == 1) {
              app.playSound(7);
            }

            break;
          case 4:

            // Type 4 matches type 3 except that sound 7 plays on frame 7 and no combo icon is
            // drawn.
            if (MainCanvas.hintCell.update(app.tickCount)) {
              MainCanvas.hintCell.setX(ev[2]);
              MainCanvas.hintCell.setY(ev[3]);
              MainCanvas.hintCell.setZ(0);

              if (app.game.state == 9 || app.game.state == 18) {
                MainCanvas.hintCell.paint(app.graphics);
              }

              if (MainCanvas.hintCell.getFrame() == 7) {
                app.playSound(7);
              }
            } else {
              app.hintFinished = true;
              app.waiting = true;
              app.blocked = true;
              app.releaseEvent(i);

              if (app.gameMode == 0 || app.gameMode == 1) {
                app.pendingAdvance = false;

                if (app.gameMode != 2) {
                  // If the level-clear conditions hold, eventBusy is claimed and a type-7 event
                  // queued; otherwise in mode 0, reaching the combo goal stored for app.level in
                  // LevelData.comboGoals sets hasSaved and canStart once, and a goal of -1 is
                  // skipped.
                  if (app.isBoardCleared() && app.game.countUpDone && app.game.progress == app.game.count && !app.eventBusy && !app.holdLevel && !app.pendingAdvance) {
                    app.eventBusy = true;
                    app.cells[1][0].setAnimation(2);
                    app.queueEvent(7, 30, 0, 0, 0, 0, 0);
                    app.eventFlag = 0;
                  } else if (app.gameMode == 0 && LevelData.comboGoals[app.level] != -1 && !app.hasSaved && app.game.comboCount >= LevelData.comboGoals[app.level] && app.hintFinished) {
                    app.hasSaved = true;
                    app.canStart = true;
                  }

                  // With hasSaved set in state 9, nothing busy and wasDone false, a type-7 event
                  // with duration 0 is queued.
                  if (app.game.state == 9 && !app.eventBusy && app.hasSaved && !app.wasDone && app.hintFinished) {
                    app.cells[1][0].setAnimation(2);
                    app.queueEvent(7, 0, 0, 0, 0, 0, 0);
                    app.eventFlag = 0;
                  }
                }
              }

              if (app.gameMode == 2) {
                app.pendingAdvance = false;

                if (app.winState == 1 && app.hintFinished) {
                  app.showNotice = true;
                  app.cells[1][0].setAnimation(2);
                  app.eventFlag = 0;
                  app.queueEvent(7, 30, 0, 0, 0, 0, 0);
                }
              }
            }

            break;
          case 5:
        	// Falling actor: ev[3] grows by ev[1] on every call, so with ev[1] 4 from y 100 it
        	// reads 104, 108 and so on; the slot is freed once y passes screenHeight + 50, whether
        	// or not the actor's update still runs.
        	ev[3] += ev[1];

            if (app.game.actors[ev[6]].update(app.tickCount)) {
            	app.game.actors[ev[6]].setX(ev[2]);
            	app.game.actors[ev[6]].setY(ev[3]);
            	app.game.actors[ev[6]].setZ(0);
            	app.game.actors[ev[6]].paint(app.graphics);
            }

            if (ev[3] > app.screenHeight() + 50) {
              app.releaseEvent(i);
            }

            break;
          case 6:

            // A digit sprite drifts by its own dx and dy each call, accumulated in ev[2] and
            // ev[3], until its animation ends.
            if (MainCanvas.digitCells[ev[6]].update(app.tickCount)) {
              ev[2] += MainCanvas.digitCells[ev[6]].getDx();
              ev[3] += MainCanvas.digitCells[ev[6]].getDy();
              MainCanvas.digitCells[ev[6]].setX(ev[2]);
              MainCanvas.digitCells[ev[6]].setY(ev[3]);
              MainCanvas.digitCells[ev[6]].setZ(0);
              MainCanvas.digitCells[ev[6]].paint(app.graphics);
            } else {
              app.releaseEvent(i);
            }

            break;
          case 7:

            // The sprite at cells[1][ev[6]] is drawn only in states 9 and 18; when it ends,
            // cells[1][0] gets animation 3, blocked is set and the slot is freed.
            if (app.cells[1][ev[6]].update(app.tickCount)) {
              app.cells[1][ev[6]].setX(ev[2]);
              app.cells[1][ev[6]].setY(ev[3]);
              app.cells[1][ev[6]].setZ(0);

              if (app.game.state == 9 || app.game.state == 18) {
                app.cells[1][ev[6]].paint(app.graphics);
              }
            } else {
              app.cells[1][0].setAnimation(3);
              app.blocked = true;
              app.releaseEvent(i);
            }

            // On frame 6, at most one follow-up is queued per eventFlag reset, by priority:
            // pausedFlag gives type 12 (state 9, or state 18 with bonusKind 1 and a random ev[2]),
            // showNotice type 11, eventBusy type 10 (random ev[2] in bonus kind 0), timeUp type 9,
            // hasSaved type 8. eventFlag 1 then stops repeats.
            if (app.eventFlag == 0 && app.cells[1][ev[6]].getFrame() == 6) {
              if (app.pausedFlag) {
                if (app.game.state == 9) {
                  app.queueEvent(12, 30, 0, 0, 0, 0, 0);
                } else if (app.game.state == 18 && app.game.bonusKind == 1) {
                  int bonusKind = app.random(0, 2);
                  app.queueEvent(12, 30, bonusKind, 0, 0, 0, 0);
                }
              } else if (app.showNotice) {
                app.queueEvent(11, 30, 0, 0, 0, 0, 0);
              } else if (app.eventBusy) {
                if (app.game.state == 9) {
                  app.queueEvent(10, 30, 0, 0, 0, 0, 0);
                } else if (app.game.state == 18 && app.game.bonusKind == 0) {
                  int scoreKind = app.random(0, 5);
                  app.queueEvent(10, 30, scoreKind, 0, 0, 0, 0);
                }
              } else if (app.timeUp) {
                app.queueEvent(9, 30, 0, 0, 0, 0, 0);
              } else if (app.hasSaved) {
                app.queueEvent(8, 30, 0, 0, 0, 0, 0);
              }
              app.eventFlag = 1;
            }

            break;
          case 8:

            // Text event: drawn while ev[6] counts up to ev[1]; starting from 0 with ev[1] 30, it
            // shows on 31 calls, and the next call runs the completion and frees the slot.
            if (ev[6] <= ev[1]) {
              int alignMode = 1;

              if (app.game.state == 9) {
                if (!app.languageCode.equals("el") && !app.languageCode.equals("ru") && !app.languageCode.equals("zh-hans") && !app.languageCode.equals("zh-hant")) {
                  app.game.drawGlyphs(app.graphics, app.getText(184), (app.screenWidth() >> 1) - 200, (app.screenHeight() >> 1) - 15, Graphics.BASELINE | Graphics.HCENTER, alignMode);

                  app.game.drawGlyphs(app.graphics, app.getText(190), (app.screenWidth() >> 1) - 200, (app.screenHeight() >> 1) + 15, Graphics.BASELINE | Graphics.HCENTER, alignMode);
                } else {
                  alignMode = 100;
                  app.game.drawGlyphs(app.graphics, app.getText(184), (app.screenWidth() >> 1) - 200, (app.screenHeight() >> 1) - 15, Graphics.BASELINE | Graphics.HCENTER, alignMode);

                  app.game.drawGlyphs(app.graphics, app.getText(190), (app.screenWidth() >> 1) - 200, (app.screenHeight() >> 1) + 15, Graphics.BASELINE | Graphics.HCENTER, alignMode);
                }
              }

              ev[6]++;
            } else {
            	// Completion clears pendingMenu, sets bonusCountdown to 154 and transition 1, and
            	// stops the sound.
            	app.pendingMenu = 0;
            	app.game.bonusCountdown = 154;
              app.transition = 1;
              app.stopSound();
              app.releaseEvent(i);
            }

            break;
          case 9:

            if (ev[6] <= ev[1]) {


              int scaleYx = 1;

              if (app.game.state == 18) {
                if (!app.languageCode.equals("el") && !app.languageCode.equals("ru") && !app.languageCode.equals("zh-hans") && !app.languageCode.equals("zh-hant")) {
                  app.game.drawGlyphs(app.graphics, app.getText(186), (app.screenWidth() >> 1) - 200, (app.screenHeight() >> 1) - 45, (Graphics.BASELINE | Graphics.HCENTER), scaleYx);

                  app.game.drawGlyphs(app.graphics, "" + app.getText(187) + app.game.bonus, (app.screenWidth() >> 1) - 200, (app.screenHeight() >> 1) - 15, Graphics.BASELINE | Graphics.HCENTER, scaleYx);



                } else {
                  scaleYx = 100;
                  app.game.drawGlyphs(app.graphics, app.getText(186), (app.screenWidth() >> 1) - 200, (app.screenHeight() >> 1) - 45, (Graphics.BASELINE | Graphics.HCENTER), scaleYx);

                  app.game.drawGlyphs(app.graphics, "" + app.getText(187) + app.game.bonus, (app.screenWidth() >> 1) - 200, (app.screenHeight() >> 1) - 15, Graphics.BASELINE | Graphics.HCENTER, scaleYx);
                }
              }

              ev[6]++;
            } else {
              // Completion consumes key 55, marks the bonus return and done flags, and selects
              // transition 2.
              app.game.consumeKey(55);
              app.returningFromBonus = true;
              app.wasDone = true;
              app.transition = 2;
              app.releaseEvent(i);
            }

            break;
          case 10:

            if (ev[6] <= ev[1]) {
              int scaleR = 1;

              if (app.game.state == 9) {
                if (app.languageCode.equals("el") || app.languageCode.equals("ru") || app.languageCode.equals("zh-hans") || app.languageCode.equals("zh-hant")) {
                  scaleR = 100;
                }

                if (app.gameMode == 1) {
                  app.game.drawGlyphs(app.graphics, app.getText(195), (app.screenWidth() >> 1) - 200, (app.screenHeight() >> 1) - 15, Graphics.BASELINE | Graphics.HCENTER, scaleR);
                } else {
                  app.game.drawGlyphs(app.graphics, app.getText(196), (app.screenWidth() >> 1) - 200, (app.screenHeight() >> 1) - 15, Graphics.BASELINE | Graphics.HCENTER, scaleR);
                }

                app.game.drawGlyphs(app.graphics, app.getText(197), (app.screenWidth() >> 1) - 200, (app.screenHeight() >> 1) + 15, Graphics.BASELINE | Graphics.HCENTER, scaleR);
              } else if (app.game.state == 18) {
                // ev[2] picks one of texts 198–203; a value outside 0–5 leaves the first line
                // empty.
                String branchHint = "";

                if (ev[2] == 0) {
                  branchHint = app.getText(198);
                } else if (ev[2] == 1) {
                  branchHint = app.getText(199);
                } else if (ev[2] == 2) {
                  branchHint = app.getText(200);
                } else if (ev[2] == 3) {
                  branchHint = app.getText(201);
                } else if (ev[2] == 4) {
                  branchHint = app.getText(202);
                } else if (ev[2] == 5) {
                  branchHint = app.getText(203);
                }

                app.game.drawGlyphs(app.graphics, branchHint, (app.screenWidth() >> 1) - 200, (app.screenHeight() >> 1) - 45, (Graphics.BASELINE | Graphics.HCENTER), scaleR);

                app.game.drawGlyphs(app.graphics, "" + app.getText(187) + app.game.bonus, (app.screenWidth() >> 1) - 200, (app.screenHeight() >> 1) - 15, Graphics.BASELINE | Graphics.HCENTER, scaleR);


              }

              ev[6]++;
            } else {
              app.releaseEvent(i);
              app.playSound(3);

              // In mode 0, checkReward raises levelIndex by one, capped at 15.
              if (app.checkReward() && app.gameMode == 0 && app.levelIndex < 15) {
                app.levelIndex++;
              }

              // In mode 1 the current cursor row is marked solved, its rating is stored in
              // colPrev, and digit sprite 5 shows 20 plus that rating.
              if (app.gameMode == 1) {
                app.levelTable[app.cursor][app.colSolved] = 1;
                app.levelTable[app.cursor][app.colPrev] = app.rateLevel(app.cursor);
              }

              if (app.gameMode == 1) {
                MainCanvas.digitCells[5].setAnimation(20 + app.levelTable[app.cursor][app.colPrev]);
              }

              // Completion moves state 9 to 12; bonus state 18 returns through transition 2 and
              // clears eventBusy.
              if (app.game.state == 9) {
                app.game.state = 12;
              } else if (app.game.state == 18) {
                app.game.consumeKey(55);
                app.returningFromBonus = true;
                app.wasDone = true;
                app.transition = 2;
                app.eventBusy = false;
                app.releaseEvent(i);
              }

              // storyLevelsCleared only rises: clearing level 5 with 3 recorded sets it to 6,
              // while level 24 and up, or a count already at 24, leaves it as it is.
              if (app.game.storyLevelsCleared < app.level + 1 && app.gameMode == 0 && app.level < 24 && app.game.storyLevelsCleared < 24) {
                app.game.storyLevelsCleared = app.level + 1;
              }

              // markA is set before runState, and key 565 is consumed after it.
              app.game.markA = true;
              app.game.runState();
              app.game.consumeKey(565);
            }

            break;
          case 11:

            if (ev[6] <= ev[1]) {

              if (app.game.state == 9) {
                app.game.drawGlyphs(app.graphics, app.getText(227), (app.screenWidth() >> 1) - 200, (app.screenHeight() >> 1) - 15, Graphics.BASELINE | Graphics.HCENTER, 1);

                app.game.drawGlyphs(app.graphics, app.getText(228), (app.screenWidth() >> 1) - 200, (app.screenHeight() >> 1) + 15, Graphics.BASELINE | Graphics.HCENTER, 1);
              }

              ev[6]++;
            } else {
              // Completion sets winState 2, consumes key 55, frees the slot and clears showNotice
              // so type 7 no longer picks this event.
              app.winState = 2;
              app.game.consumeKey(55);
              app.releaseEvent(i);
              app.showNotice = false;
            }
            break;
          case 12:

            if (ev[6] <= ev[1]) {
              if (app.game.state == 9) {
                int scaleUb = 1;

                if (!app.languageCode.equals("el") && !app.languageCode.equals("ru") && !app.languageCode.equals("zh-hans") && !app.languageCode.equals("zh-hant")) {
                  app.game.drawGlyphs(app.graphics, app.getText(190), (app.screenWidth() >> 1) - 200, (app.screenHeight() >> 1) - 15, Graphics.BASELINE | Graphics.HCENTER, scaleUb);

                  app.game.drawGlyphs(app.graphics, app.getText(191), (app.screenWidth() >> 1) - 200, (app.screenHeight() >> 1) + 15, Graphics.BASELINE | Graphics.HCENTER, scaleUb);
                } else {
                  scaleUb = 100;
                  app.game.drawGlyphs(app.graphics, app.getText(190), (app.screenWidth() >> 1) - 200, (app.screenHeight() >> 1) - 15, Graphics.BASELINE | Graphics.HCENTER, scaleUb);

                  app.game.drawGlyphs(app.graphics, app.getText(191), (app.screenWidth() >> 1) - 200, (app.screenHeight() >> 1) + 15, Graphics.BASELINE | Graphics.HCENTER, scaleUb);
                }
              } else if (app.game.state == 18 && app.game.bonusKind == 1) {
                // ev[2] picks one of texts 192–194; any other value leaves the first line empty.
                String bonusHint = "";

                if (ev[2] == 0) {
                  bonusHint = app.getText(192);
                } else if (ev[2] == 1) {
                  bonusHint = app.getText(193);
                } else if (ev[2] == 2) {
                  bonusHint = app.getText(194);
                }

                app.game.drawGlyphs(app.graphics, bonusHint, (app.screenWidth() >> 1) - 200, (app.screenHeight() >> 1) - 45, (Graphics.BASELINE | Graphics.HCENTER), 1);

                app.game.drawGlyphs(app.graphics, "" + app.getText(187) + app.game.bonus, (app.screenWidth() >> 1) - 200, (app.screenHeight() >> 1) - 15, Graphics.BASELINE | Graphics.HCENTER, 1);


              }
              ev[6]++;
            } else {
              app.game.consumeKey(55);
              app.stopSound();

              // In state 9 the pause ends: sound 2 plays, state becomes 13 and pausedFlag is
              // cleared before runState; in bonus state 18 it returns like types 9 and 10.
              if (app.game.state == 9) {
                app.playSound(2);
                app.game.state = 13;
                app.pausedFlag = false;
                app.game.runState();
              } else if (app.game.state == 18) {
                app.returningFromBonus = true;
                app.wasDone = true;
                app.transition = 2;
              }

              app.releaseEvent(i);
            }

            break;
        }
      }
    }
  }

  /**
   * Goes over all 77 slots in order, where slot i is row 10 - i / 7 and column i % 7, doing two
   * jobs per slot: a settle check that may push the rows down, and handing a fresh mark over to a
   * phase. cellDone guards the second job so each marked slot is handed over only once until
   * something resets cellDone to 0.
   */
  public void moveTiles() {
    for (int i = 0; i < 77; i++) {
      // The settle check runs only in state 9 while cleared is 1, settleCheckPending is set and
      // showOverlay is not.
      if (app.game.state == 9 && app.cleared == 1 && app.settleCheckPending && !app.showOverlay) {
        if (app.cellMarks[i] == 0) {
          // emptyCount accumulates unmarked slots across slots and calls; it is reset only on
          // reaching 77 here or by the showOverlay block further down.
          app.emptyCount++;
        }

        if (app.emptyCount == 77) {
          // stableTicks is raised just before it is tested, so the test on it always passes here.
          app.stableTicks++;
          app.emptyCount = 0;
          app.settleCheckPending = false;

          // Rows are pushed only in mode 0 in state 9 with rowShift below 10, or in mode 2.
          if (app.stableTicks > 0 && (app.gameMode == 0 && app.game.state == 9 && app.rowShift < 10 || app.gameMode == 2)) {
            // If reachedTop holds and play is not already paused, the game pauses: sound stops, a
            // type-7 event with duration 30 is queued, runState runs and key 25 is consumed.
            if (app.reachedTop() && !app.pausedFlag) {
              app.stopSound();
              app.pausedFlag = true;
              app.cells[1][0].setAnimation(2);
              app.queueEvent(7, 30, 0, 0, 0, 0, 0);
              app.eventFlag = 0;
              app.game.runState();
              app.game.consumeKey(25);
            } else {
              if (app.gameMode == 2) {
                app.shiftRowsDown();
              } else {
                app.shiftRowsDown();
              }

              if (app.gameMode == 0 && app.game.state == 9) {
                // Mode 0 adds 1, which flips the row stagger and the neighbour parity. Mode 2 adds
                // 2, which keeps the parity. typeLimit halves the value, so shiftPhase 5 gives
                // 2.
                app.rowShift++;
              } else if (app.gameMode == 2 && !app.reachedRowTwo()) {
                app.rowShift += 2;
              }

              // typeLimit is half of rowShift rounded down, so rowShift 8 gives 4; in mode 2,
              // cleared and dropCount are reset so the next push waits for cleared to return to 1.
              app.typeLimit = app.rowShift / 2;
              app.stableTicks = 0;

              if (app.gameMode == 2) {
                app.cleared = 0;
                app.dropCount = 0;
              }
            }
          }
        }
      }

      // Slots with nothing to start are skipped: mark 0 in state 9 or state 18 with bonusKind 1,
      // and mark 0 or 3 in state 18 with bonusKind 0, where mark 3 waits for findMatches in
      // resolveTiles.
      if (app.game.state == 18 && app.game.bonusKind == 0 && (app.cellMarks[i] == 3 || app.cellMarks[i] == 0) || (app.game.state == 9 || app.game.state == 18 && app.game.bonusKind == 1) && app.cellMarks[i] == 0) {
      } else {
        // Inverse of (10 - row) * 7 + col: slot 51 is row 3, column 2.
        int row = 10 - i / 7;
        int col = i % 7;

        // Only slots not yet handed over, with cellDone 0, continue; in mode 2 a cell with rotGrid
        // 1 also waits until resolveTiles sets it to 0.
        if (app.gameMode != 2 && app.cellDone[i] == 0 || app.gameMode == 2 && app.cellDone[i] == 0 && MainCanvas.rotGrid[row][col] != 1) {
          if (app.game.state == 18 && app.game.bonusKind == 1) {
            app.cloudFlag = true;
          }

          // In state 18, a mark-2 slot costs 100 bonus, floored at 0, unless bonusKind is 0; with
          // bonusKind 0 a mark-1 slot adds 500.
          if (app.cellMarks[i] == 2 && app.game.state == 18 && app.game.bonusKind != 0) {
            app.game.bonus -= 100;

            if (app.game.bonus < 0) {
              app.game.bonus = 0;
            }
          }

          if (app.cellMarks[i] == 1 && app.game.state == 18 && app.game.bonusKind == 0) {
            app.game.bonus += 500;
          }

          // Mark-1 slots of ordinary types count toward popsThisTurn in state 9 and reset it in
          // other states.
          if (app.cellMarks[i] == 1 && MainCanvas.tileGrid[row][col] != 16 && MainCanvas.tileGrid[row][col] != 17 && MainCanvas.tileGrid[row][col] != 18 && MainCanvas.tileGrid[row][col] != 19 && MainCanvas.tileGrid[row][col] != 22 && MainCanvas.tileGrid[row][col] != 23 && MainCanvas.tileGrid[row][col] != 21 && MainCanvas.tileGrid[row][col] != 13 && MainCanvas.tileGrid[row][col] != 14) {
            if (app.game.state == 9) {
              app.game.popsThisTurn++;
            } else {
              app.game.popsThisTurn = 0;
            }
          }

          // Mark 1 starts the pop phase (owner 2, sound 0); any other mark starts the removal
          // phase (owner 3) unless play is paused. Type 10 gets no phase here. Both paths first
          // place the layer 0 sprite at the cell's current position.
          if (app.cellMarks[i] == 1 && MainCanvas.tileGrid[row][col] != 10) {
        	app.cells[0][10+i].setX(app.game.cellX[row][col]);
        	app.cells[0][10+i].setY(app.game.cellY[row][col]);
        	app.cells[0][10+i].setZ(0);
            app.setCellOwner(row, col, 2);
            app.playSound(0);
          } else if (!app.pausedFlag && MainCanvas.tileGrid[row][col] != 10) {
        	  app.cells[0][10+i].setX(app.game.cellX[row][col]);
          	  app.cells[0][10+i].setY(app.game.cellY[row][col]);
          	  app.cells[0][10+i].setZ(0);
            app.setCellOwner(row, col, 3);
          }

          // The starting animation follows the type: type 11 sets up its layer 1 sprite, the one
          // the pop phase times, 13 and 14 depend on currentType, 16–19 and 21–23 map to 183 plus
          // the type minus 16, so 18 gives 185, and type 4 and other occupied types get fixed
          // animations.
          if (MainCanvas.tileGrid[row][col] == 11) {
            if (MainCanvas.tileGrid[row][col] != -1) {
            	app.cells[1][10+i].setX(app.game.cellX[row][col]);
              	app.cells[1][10+i].setY(app.game.cellY[row][col]);
              	app.cells[1][10+i].setZ(0);
            	app.cells[1][10+i].setAnimation(0);
            }
          } else if (MainCanvas.tileGrid[row][col] == 13) {
            app.cells[0][10+i].setAnimation(192 + app.currentType);
          } else if (MainCanvas.tileGrid[row][col] == 15) {
            app.cells[0][10+i].setAnimation(157);
          } else if (MainCanvas.tileGrid[row][col] == 14) {
            app.cells[0][10+i].setAnimation(200 + app.currentType);
          } else if (MainCanvas.tileGrid[row][col] == 16 || MainCanvas.tileGrid[row][col] == 17 || MainCanvas.tileGrid[row][col] == 18 || MainCanvas.tileGrid[row][col] == 19 || MainCanvas.tileGrid[row][col] == 23 || MainCanvas.tileGrid[row][col] == 21 || MainCanvas.tileGrid[row][col] == 22) {
            app.cells[0][10+i].setAnimation(183 + (MainCanvas.tileGrid[row][col] - 16));

            // In mode 2 these types also get score 50 and rotGrid 0, which the score-50 passes in
            // resolveTiles act on.
            if (app.gameMode == 2) {
              app.cellScore[row][col] = 50;
              MainCanvas.rotGrid[row][col] = 0;
            }
          } else if (MainCanvas.tileGrid[row][col] == 4) {
            app.cells[0][10+i].setAnimation(25);
          } else if (MainCanvas.tileGrid[row][col] != -1 && MainCanvas.tileGrid[row][col] != 10) {
        	app.cells[0][10+i].setAnimation(168);
          }

          // The slot is marked done so later calls skip it until flagMatches or a phase ending
          // resets cellDone.
          app.cellDone[i] = 1;

          // Any non-13 cell that changes while cleared is 1 (rows push) stalls the stability
          // count. The check at the top of the loop is skipped while showOverlay is set.
          if (app.cleared == 1 && MainCanvas.tileGrid[row][col] != 13) {
            app.showOverlay = true;
            app.settleCheckPending = false;
            app.stableTicks = 0;
            app.emptyCount = 0;
          }

          // The tension penalty applies once while subState is 7 and currentType is neither 12 nor
          // 15, guarded by tensionPenalized; the gauge itself changes only in state 9.
          if (app.subState == 7 && !app.tensionPenalized && app.currentType != 15 && app.currentType != 12) {
            if (app.game.state == 9) {
              app.game.tensionGauge -= 2;
            }

            app.tensionPenalized = true;
          }

          // In state 9 outside mode 1, the first handed-over slot whose type is not 4 or 10 raises
          // comboCount and bestCombo once, and keepScore blocks further raises until it is 0
          // again.
          if (app.game.state == 9 && app.gameMode != 1 && app.keepScore == 0 && MainCanvas.tileGrid[row][col] != 10 && MainCanvas.tileGrid[row][col] != 4) {
            app.game.comboCount++;
            app.game.bestCombo = app.maxOf(app.game.bestCombo, app.game.comboCount);
            app.keepScore = 1;
          }
        }
      }
    }
  }

  /**
   * Marks the cell at row, col and each adjacent cell of the same type with mark 2 and sets their
   * cellDone to 0, so moveTiles hands them to the removal phase; cells that already carry a mark
   * are left alone. Adjacent means the two side cells plus two cells in each neighbouring row, at
   * columns col and col + 1 when row plus rowShift is odd and at col - 1 and col otherwise,
   * matching the 52/41 x stagger in paintTiles.
   */
  public void flagMatches(int row, int col, int slot) {
    if (app.rowShift % 2 == 0) {
      if (row % 2 != 0) {
        // Each neighbour check is guarded so that row stays within 0–10 and column within 0–6
        // before the grid is read.
        if (row > 0 && MainCanvas.tileGrid[row][col] == MainCanvas.tileGrid[row - 1][col]) {
          int k = (10 - (row - 1)) * 7 + col;
          if (app.cellMarks[k] == 0) {
            app.cellDone[k] = 0;
            app.cellMarks[k] = 2;
          }
        }
        if (row > 0 && col < 6 && MainCanvas.tileGrid[row][col] == MainCanvas.tileGrid[row - 1][col + 1]) {
          int k = (10 - (row - 1)) * 7 + (col + 1);
          if (app.cellMarks[k] == 0) {
            app.cellDone[k] = 0;
            app.cellMarks[k] = 2;
          }
        }
        if (row < 10 && MainCanvas.tileGrid[row][col] == MainCanvas.tileGrid[row + 1][col]) {
          int k = (10 - (row + 1)) * 7 + col;
          if (app.cellMarks[k] == 0) {
            app.cellDone[k] = 0;
            app.cellMarks[k] = 2;
          }
        }
        if (row < 10 && col < 6 && MainCanvas.tileGrid[row][col] == MainCanvas.tileGrid[row + 1][col + 1]) {
          int k = (10 - (row + 1)) * 7 + (col + 1);
          if (app.cellMarks[k] == 0) {
            app.cellDone[k] = 0;
            app.cellMarks[k] = 2;
          }
        }
        if (col > 0 && MainCanvas.tileGrid[row][col] == MainCanvas.tileGrid[row][col - 1]) {
          int k = (10 - row) * 7 + (col - 1);
          if (app.cellMarks[k] == 0) {
            app.cellDone[k] = 0;
            app.cellMarks[k] = 2;
          }
        }
        if (col < 6 && MainCanvas.tileGrid[row][col] == MainCanvas.tileGrid[row][col + 1]) {
          int k = (10 - row) * 7 + (col + 1);
          if (app.cellMarks[k] == 0) {
            app.cellDone[k] = 0;
            app.cellMarks[k] = 2;
          }
        }
        // The cell itself is marked after its neighbours, whether or not any of them matched;
        // further spread comes from resolveTiles calling this again for each type-4 cell marked 2.
        int k = (10 - row) * 7 + col;
        if (app.cellMarks[k] == 0) {
          app.cellDone[k] = 0;
          app.cellMarks[k] = 2;
        }
      }
      if (row % 2 == 0) {
        if (row > 0 && col > 0 && MainCanvas.tileGrid[row][col] == MainCanvas.tileGrid[row - 1][col - 1]) {
          int k = (10 - (row - 1)) * 7 + (col - 1);
          if (app.cellMarks[k] == 0) {
            app.cellDone[k] = 0;
            app.cellMarks[k] = 2;
          }
        }
        if (row > 0 && MainCanvas.tileGrid[row][col] == MainCanvas.tileGrid[row - 1][col]) {
          int k = (10 - (row - 1)) * 7 + col;
          if (app.cellMarks[k] == 0) {
            app.cellDone[k] = 0;
            app.cellMarks[k] = 2;
          }
        }
        if (row < 10 && col > 0 && MainCanvas.tileGrid[row][col] == MainCanvas.tileGrid[row + 1][col - 1]) {
          int k = (10 - (row + 1)) * 7 + (col - 1);
          if (app.cellMarks[k] == 0) {
            app.cellDone[k] = 0;
            app.cellMarks[k] = 2;
          }
        }
        if (row < 10 && MainCanvas.tileGrid[row][col] == MainCanvas.tileGrid[row + 1][col]) {
          int k = (10 - (row + 1)) * 7 + col;
          if (app.cellMarks[k] == 0) {
            app.cellDone[k] = 0;
            app.cellMarks[k] = 2;
          }
        }
        // In this layout a row 10 cell is also marked through slot, which equals the k computed
        // just below.
        if (row == 10) {
          if (app.cellMarks[slot] == 0) {
            app.cellDone[slot] = 0;
            app.cellMarks[slot] = 2;
          }
        }
        if (col > 0 && MainCanvas.tileGrid[row][col] == MainCanvas.tileGrid[row][col - 1]) {
          int k = (10 - row) * 7 + (col - 1);
          if (app.cellMarks[k] == 0) {
            app.cellDone[k] = 0;
            app.cellMarks[k] = 2;
          }
        }
        if (col < 6 && MainCanvas.tileGrid[row][col] == MainCanvas.tileGrid[row][col + 1]) {
          int k = (10 - row) * 7 + (col + 1);
          if (app.cellMarks[k] == 0) {
            app.cellDone[k] = 0;
            app.cellMarks[k] = 2;
          }
        }
        int k = (10 - row) * 7 + col;
        if (app.cellMarks[k] == 0) {
          app.cellDone[k] = 0;
          app.cellMarks[k] = 2;
          return;
        }
      }
    } else {
      if (row % 2 == 0) {
        if (row > 0 && MainCanvas.tileGrid[row][col] == MainCanvas.tileGrid[row - 1][col]) {
          int k = (10 - (row - 1)) * 7 + col;
          if (app.cellMarks[k] == 0) {
            app.cellDone[k] = 0;
            app.cellMarks[k] = 2;
          }
        }
        if (row > 0 && col < 6 && MainCanvas.tileGrid[row][col] == MainCanvas.tileGrid[row - 1][col + 1]) {
          int k = (10 - (row - 1)) * 7 + (col + 1);
          if (app.cellMarks[k] == 0) {
            app.cellDone[k] = 0;
            app.cellMarks[k] = 2;
          }
        }
        if (row < 10 && MainCanvas.tileGrid[row][col] == MainCanvas.tileGrid[row + 1][col]) {
          int k = (10 - (row + 1)) * 7 + col;
          if (app.cellMarks[k] == 0) {
            app.cellDone[k] = 0;
            app.cellMarks[k] = 2;
          }
        }
        if (row < 10 && col < 6 && MainCanvas.tileGrid[row][col] == MainCanvas.tileGrid[row + 1][col + 1]) {
          int k = (10 - (row + 1)) * 7 + (col + 1);
          if (app.cellMarks[k] == 0) {
            app.cellDone[k] = 0;
            app.cellMarks[k] = 2;
          }
        }
        if (col > 0 && MainCanvas.tileGrid[row][col] == MainCanvas.tileGrid[row][col - 1]) {
          int k = (10 - row) * 7 + (col - 1);
          if (app.cellMarks[k] == 0) {
            app.cellDone[k] = 0;
            app.cellMarks[k] = 2;
          }
        }
        if (col < 6 && MainCanvas.tileGrid[row][col] == MainCanvas.tileGrid[row][col + 1]) {
          int k = (10 - row) * 7 + (col + 1);
          if (app.cellMarks[k] == 0) {
            app.cellDone[k] = 0;
            app.cellMarks[k] = 2;
          }
        }
        int k = (10 - row) * 7 + col;
        if (app.cellMarks[k] == 0) {
          app.cellDone[k] = 0;
          app.cellMarks[k] = 2;
        }
      }
      if (row % 2 != 0) {
        if (row > 0 && col > 0 && MainCanvas.tileGrid[row][col] == MainCanvas.tileGrid[row - 1][col - 1]) {
          int k = (10 - (row - 1)) * 7 + (col - 1);
          if (app.cellMarks[k] == 0) {
            app.cellDone[k] = 0;
            app.cellMarks[k] = 2;
          }
        }
        if (row > 0 && MainCanvas.tileGrid[row][col] == MainCanvas.tileGrid[row - 1][col]) {
          int k = (10 - (row - 1)) * 7 + col;
          if (app.cellMarks[k] == 0) {
            app.cellDone[k] = 0;
            app.cellMarks[k] = 2;
          }
        }
        if (row < 10 && col > 0 && MainCanvas.tileGrid[row][col] == MainCanvas.tileGrid[row + 1][col - 1]) {
          int k = (10 - (row + 1)) * 7 + (col - 1);
          if (app.cellMarks[k] == 0) {
            app.cellDone[k] = 0;
            app.cellMarks[k] = 2;
          }
        }
        if (row < 10 && MainCanvas.tileGrid[row][col] == MainCanvas.tileGrid[row + 1][col]) {
          int k = (10 - (row + 1)) * 7 + col;
          if (app.cellMarks[k] == 0) {
            app.cellDone[k] = 0;
            app.cellMarks[k] = 2;
          }
        }
        if (row == 10) {
          if (app.cellMarks[slot] == 0) {
            app.cellDone[slot] = 0;
            app.cellMarks[slot] = 2;
          }
        }
        if (col > 0 && MainCanvas.tileGrid[row][col] == MainCanvas.tileGrid[row][col - 1]) {
          int k = (10 - row) * 7 + (col - 1);
          if (app.cellMarks[k] == 0) {
            app.cellDone[k] = 0;
            app.cellMarks[k] = 2;
          }
        }
        if (col < 6 && MainCanvas.tileGrid[row][col] == MainCanvas.tileGrid[row][col + 1]) {
          int k = (10 - row) * 7 + (col + 1);
          if (app.cellMarks[k] == 0) {
            app.cellDone[k] = 0;
            app.cellMarks[k] = 2;
          }
        }
        int k = (10 - row) * 7 + col;
        if (app.cellMarks[k] == 0) {
          app.cellDone[k] = 0;
          app.cellMarks[k] = 2;
        }
      }
    }
  }

  /**
   * For the cell at row, col, looks at its two neighbours in row - 1, at columns col - 1 and col
   * when row plus rowShift is even and at col and col + 1 when odd, the same layout as
   * flagMatches. If either is empty, or row is 0, the cell and its equal neighbours are flagged
   * through flagMatches. cellVisited[slot] allows this only once until a slide landing or a
   * removal resets it to 0.
   */
  public void checkUnsupported(int row, int col, int slot) {
    for (int c = col - 1; c <= col + 1; c++) {
      if (app.rowShift % 2 == 0) {
        if (row % 2 == 0) {
          if (c != col + 1 && (row > 0 && c >= 0 && MainCanvas.tileGrid[row - 1][c] == -1 || row == 0) && app.cellVisited[slot] == 0) {
            app.cellVisited[slot] = 1;
            flagMatches(row, col, slot);
          }
        } else if (c != col - 1 && (row > 0 && MainCanvas.tileGrid[row - 1][c] == -1 || row == 0) && app.cellVisited[slot] == 0) {
          app.cellVisited[slot] = 1;
          flagMatches(row, col, slot);
        }
      } else if (row % 2 != 0) {
        if (c != col + 1 && (row > 0 && c >= 0 && MainCanvas.tileGrid[row - 1][c] == -1 || row == 0) && app.cellVisited[slot] == 0) {
          app.cellVisited[slot] = 1;
          flagMatches(row, col, slot);
        }
      } else if (c != col - 1 && (row > 0 && MainCanvas.tileGrid[row - 1][c] == -1 || row == 0) && app.cellVisited[slot] == 0) {
        app.cellVisited[slot] = 1;
        flagMatches(row, col, slot);
      }
    }
  }

  /**
   * Scans column col from row 10 to row 0 for the first base cell, in col or either side column,
   * that the piece's left, centre or right part intersects; the landing row is one less, so a hit
   * at row 4 gives 3, which is passed to dropIntoRow before being returned. With no hit it returns
   * -1 without calling dropIntoRow; a hit at row 0 also gives -1 but does call it.
   */
  public int findLandingRow(int col) {
    int j = -1;

    for (int k = 10; k >= 0; k--) {
      if (app.game.pieceLeftCells[0][0].intersects(app.game.baseCells[k][col]) || app.game.pieceCentreCells[0][0].intersects(app.game.baseCells[k][col]) || app.game.pieceRightCells[0][0].intersects(app.game.baseCells[k][col]) || col > 0 && app.game.pieceLeftCells[0][0].intersects(app.game.baseCells[k][col - 1]) || col > 0 && app.game.pieceCentreCells[0][0].intersects(app.game.baseCells[k][col - 1]) || col > 0 && app.game.pieceRightCells[0][0].intersects(app.game.baseCells[k][col - 1]) || col < 6 && app.game.pieceLeftCells[0][0].intersects(app.game.baseCells[k][col + 1]) || col < 6 && app.game.pieceCentreCells[0][0].intersects(app.game.baseCells[k][col + 1]) || col < 6 && app.game.pieceRightCells[0][0].intersects(app.game.baseCells[k][col + 1]) || col == 2 && app.game.pieceLeftCells[0][0].intersects(app.game.baseCells[k][col - 1])) {
        j = k - 1;

        app.boardLogic.dropIntoRow(j);
        break;
      }
    }

    return j;
  }

  /**
   * Returns true while any cell is in phase 1, 2 or 3, resetting idleTurns each time, and
   * otherwise counts quiet calls. After activity idleTurns is 1, so quiet calls take it to 2, 3
   * and then 4, and that third quiet call returns false and resets it to 0; after that, every
   * fourth quiet call returns false.
   */
  public boolean advanceIdleTurns() {
    boolean moved = false;

    for (int row = 10; row >= 0; row--) {
      for (int col = 0; col < 7; col++) {
        if (MainCanvas.ownerGrid[row][col] == 1 || MainCanvas.ownerGrid[row][col] == 2 || MainCanvas.ownerGrid[row][col] == 3) {
          app.idleTurns = 0;
          moved = true;
        }
      }
    }

    if (app.idleTurns < 4) {
      moved = true;
      app.idleTurns++;
    }

    if (app.idleTurns >= 4) {
      moved = false;
      app.idleTurns = 0;
    }

    return moved;
  }

  /**
   * Same pattern as advanceIdleTurns, but with pauseTicks up to 10, and quiet calls only count
   * while subState is 7. With subState 7, the ninth quiet call after activity returns false and
   * resets the counter; with any other subState a quiet call returns false at once unless
   * pauseTicks is already 10 or more.
   */
  public boolean advanceMoveTimer() {
    boolean moving = false;

    for (int row = 10; row >= 0; row--) {
      for (int col = 0; col < 7; col++) {
        if (MainCanvas.ownerGrid[row][col] == 1 || MainCanvas.ownerGrid[row][col] == 2 || MainCanvas.ownerGrid[row][col] == 3) {
          app.pauseTicks = 0;
          moving = true;
        }
      }
    }

    if (app.pauseTicks < 10 && app.subState == 7) {
      moving = true;
      app.pauseTicks++;
    }

    if (app.pauseTicks >= 10) {
      moving = false;
      app.pauseTicks = 0;
    }

    return moving;
  }
}
