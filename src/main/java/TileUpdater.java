import javax.microedition.lcdui.Graphics;

/**
 * Per-frame updater for the 11-row, 7-column board held in MainCanvas. It keeps no state of its
 * own. Every read and write goes through game and the static grids, so the order of its passes is
 * the contract.
 */
class TileUpdater {
  final MainCanvas game;

  TileUpdater(MainCanvas game) {
    this.game = game;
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
        // columnOffset must be 0 when the pass starts. slot is read before the column-6 update
        // below, so the last cell of a row still uses that row's offset.
        int slot = col + game.columnOffset;

        // True only at col 6. The offset grows by 7 per row (0, 7, ..., 70). At row 0, slot
        // reaches 76, so the offset resets to 0 and the field is ready for the next frame.
        if (col % 7 == 6 && col != 0) {
          if (slot >= 76) {
            game.columnOffset = 0;
          } else {
            game.columnOffset += col + 1;
          }
        }
        
        // Every edge gets a fresh Cell on each pass, so only an owner-0 cell keeps the slot object
        // below. The other cases work on these fresh cells at [row][col].
        game.game.baseCells[row][col] = new Cell();
        game.game.shadowCells[row][col] = new Cell();
        game.game.glowCells[row][col] = new Cell();
        game.game.markCells[row][col] = new Cell();

        switch (MainCanvas.ownerGrid[row][col]) {
          case 0:
            if (MainCanvas.tileGrid[row][col] != -1) {
            	
              game.cells[0][10 + slot].setX(game.game.cellX[row][col]);
              game.cells[0][10 + slot].setY(game.game.cellY[row][col]);

              game.cells[0][10 + slot].setZ(0);

            	game.cells[0][10 + slot].fillBox(game.game.backCells[slot],12);
              game.cells[0][10 + slot].fillBox(game.game.frontCells[slot],13);
              game.cells[0][10 + slot].fillBox(game.game.flashCells[slot],14);
              game.cells[0][10 + slot].fillBox(game.game.dropCells[slot],15);

              // From here on, edgeA[row][col] and slotA[slot][0] are the same object, so the
              // offset added next also lands on the slot entry; the same holds for B, C and D.
              game.game.baseCells[row][col] = game.game.backCells[slot][0];
              game.game.baseCells[row][col].offsetX += game.game.cellX[row][col];
              game.game.baseCells[row][col].offsetY += game.game.cellY[row][col];
              
              game.game.shadowCells[row][col] = game.game.frontCells[slot][0];
              game.game.shadowCells[row][col].offsetX += game.game.cellX[row][col];
              game.game.shadowCells[row][col].offsetY += game.game.cellY[row][col];
              
              game.game.glowCells[row][col] = game.game.flashCells[slot][0];
              game.game.glowCells[row][col].offsetX += game.game.cellX[row][col];
              game.game.glowCells[row][col].offsetY += game.game.cellY[row][col];
              
              game.game.markCells[row][col] = game.game.dropCells[slot][0];
              game.game.markCells[row][col].offsetX += game.game.cellX[row][col];
              game.game.markCells[row][col].offsetY += game.game.cellY[row][col]; 

              game.boardLogic2.movePiece(row, col, slot);

              if (MainCanvas.tileGrid[row][col] == 4) {
                game.tileUpdater.checkUnsupported(row, col, slot);
              }

              // Type 156 with age 90 or more is the point where the sprite takes the tile's own
              // type again and snapshotGrid records it.
              if (game.cells[0][10 + slot].getAnimation() == 156 && game.cells[0][10 + slot].getTimer() >= 90) {
                game.cells[0][10 + slot].setAnimation(MainCanvas.tileGrid[row][col]);
                MainCanvas.snapshotGrid[row][col] = MainCanvas.tileGrid[row][col];
              }
            }   

            break;
          case 1:

            // The move is committed only once the sprite's age reaches 80.
            if (game.cells[0][10 + slot].getTimer() >= 80) {
              
              // Target cell: row in the low 16 bits, column in the high 16 bits
              int code = MainCanvas.moveTargetGrid[row][col];
              int targetRow = code & 65535;
              int targetCol = code >> 16 & 65535;
              // This uses the same slot layout as the paint loop, since (11 - r - 1) * 7 + c
              // equals (10 - r) * 7 + c. For code (2 << 16) | 3, targetRow 3 and targetCol 2 give
              // targetSlot 51.
              int targetSlot = (11 - targetRow - 1) * 7 + targetCol;

              // The source edges are cleared and dropped, and the slot entries are replaced with
              // new Cells, so the source leaves nothing behind for the next pass.
              game.game.baseCells[row][col].offsetX = 0;
              game.game.baseCells[row][col].offsetY = 0;
              game.game.shadowCells[row][col].offsetX = 0;
              game.game.shadowCells[row][col].offsetY = 0;
              game.game.glowCells[row][col].offsetX = 0;
              game.game.glowCells[row][col].offsetY = 0;
              game.game.markCells[row][col].offsetX = 0;
              game.game.markCells[row][col].offsetY = 0;

              game.game.baseCells[row][col] = null;
              game.game.shadowCells[row][col] = null;
              game.game.glowCells[row][col] = null;
              game.game.markCells[row][col] = null;

              game.game.backCells[slot][0] = null;
              game.game.frontCells[slot][0] = null;
              game.game.flashCells[slot][0] = null;
              game.game.dropCells[slot][0] = null;

              game.game.backCells[slot][0] = new Cell();
              game.game.frontCells[slot][0] = new Cell();
              game.game.flashCells[slot][0] = new Cell();
              game.game.dropCells[slot][0] = new Cell();

              MainCanvas.lockGrid[targetRow][targetCol] = -1;
              MainCanvas.tileGrid[targetRow][targetCol] = MainCanvas.movingTileGrid[row][col];

              if (game.gameMode == 2) {
                game.cellScore[targetRow][targetCol] = MainCanvas.tileGrid[targetRow][targetCol];
              }

              MainCanvas.likeNeighbourGrid[targetRow][targetCol] = 0;

              game.cells[0][10 + slot].setAnimation(8);

              // The target edges take the source cell's current cellX and cellY, so the piece
              // appears where the moving sprite is now. These reads must stay ahead of the
              // cellX/cellY reset below, which snaps the source back to its grid position.
              game.cells[0][10 + targetSlot].fillBox(game.game.backCells[targetSlot],12);
              game.cells[0][10 + targetSlot].fillBox(game.game.frontCells[targetSlot],13);
              game.cells[0][10 + targetSlot].fillBox(game.game.flashCells[targetSlot],14);
              game.cells[0][10 + targetSlot].fillBox(game.game.dropCells[targetSlot],15);

              game.game.baseCells[targetRow][targetCol] = game.game.backCells[targetSlot][0];
              game.game.baseCells[targetRow][targetCol].offsetX += game.game.cellX[row][col];
              game.game.baseCells[targetRow][targetCol].offsetY += game.game.cellY[row][col];
              game.game.baseCells[targetRow][targetCol].width = 20;
              game.game.baseCells[targetRow][targetCol].height = 20;

              game.game.shadowCells[targetRow][targetCol] = game.game.frontCells[targetSlot][0];
              game.game.shadowCells[targetRow][targetCol].offsetX += game.game.cellX[row][col];
              game.game.shadowCells[targetRow][targetCol].offsetY += game.game.cellY[row][col];
              game.game.shadowCells[targetRow][targetCol].width = 6;
              game.game.shadowCells[targetRow][targetCol].height = 6;

              game.game.glowCells[targetRow][targetCol] = game.game.flashCells[targetSlot][0];
              game.game.glowCells[targetRow][targetCol].offsetX += game.game.cellX[row][col];
              game.game.glowCells[targetRow][targetCol].offsetY += game.game.cellY[row][col];
              game.game.glowCells[targetRow][targetCol].width = 10;
              game.game.glowCells[targetRow][targetCol].height = 10;

              game.game.markCells[targetRow][targetCol] = game.game.dropCells[targetSlot][0];
              game.game.markCells[targetRow][targetCol].offsetX += game.game.cellX[row][col];
              game.game.markCells[targetRow][targetCol].offsetY += game.game.cellY[row][col];
              game.game.markCells[targetRow][targetCol].width = 6;
              game.game.markCells[targetRow][targetCol].height = 6;

              game.cells[0][10 + targetSlot].setAnimation(0 + MainCanvas.movingTileGrid[row][col]);
              game.cells[0][10 + targetSlot].setX(game.game.cellX[row][col]);
              game.cells[0][10 + targetSlot].setY(game.game.cellY[row][col]);
              game.cells[0][10 + targetSlot].setZ(0);

              // Odd and even rows use different x offsets, swapped when shiftPhase is odd
              int xOffset = 41;

              // The 52 offset is chosen when row parity and shiftPhase parity differ. flagMatches
              // and checkUnsupported use the same rule to pick neighbour columns.
              if (game.rowShift % 2 != 0) {
                xOffset = 52;

                if (row % 2 != 0) {
                  xOffset = 41;
                }
              } else if (row % 2 != 0) {
                xOffset = 52;
              }

              // cellX = col * 22 + xOffset and cellY = row * 21 + 38. Rows alternate between 41
              // and 52, an 11-pixel half step of the 22-pixel pitch. For col 3 on a shifted row, x
              // is 118; row 4 gives y 122. Cases 2 and 3 repeat this formula, and all copies must
              // stay identical.
              game.game.cellX[row][col] = col * 20 + xOffset + col * 2;
              game.game.cellY[row][col] = row * 20 + 38 + row;

              // cellState is cleared for the source slot. After slot switches to targetSlot,
              // cellDone and cellVisited are cleared for the target instead, so moveTiles and
              // checkUnsupported can act on the target again.
              game.cellMarks[slot] = 0;
              slot = targetSlot;

              game.cellDone[slot] = 0;
              game.cellVisited[slot] = 0;

              game.setCellOwner(targetRow, targetCol, 0);

              // In mode 2, a landed tile of type 7 or below gets rotGrid 2, which makes
              // resolveTiles call refreshGroup for it. Larger types get 0, and an empty cell gets
              // -1.
              if (game.gameMode == 2) {
                if (MainCanvas.tileGrid[targetRow][targetCol] == -1) {
                  MainCanvas.rotGrid[targetRow][targetCol] = -1;
                } else if (MainCanvas.tileGrid[targetRow][targetCol] <= 7) {
                  MainCanvas.rotGrid[targetRow][targetCol] = 2;
                } else {
                  MainCanvas.rotGrid[targetRow][targetCol] = 0;
                }

                game.cellScore[targetRow][targetCol] = MainCanvas.tileGrid[targetRow][targetCol];
              }

              MainCanvas.snapshotGrid[targetRow][targetCol] = MainCanvas.tileGrid[targetRow][targetCol];

              // The source is emptied only after the target is fully set up, because
              // movingTileGrid[row][col] is read above and cleared here.
              game.setCellOwner(row, col, -1);

              MainCanvas.movingTileGrid[row][col] = -1;
              MainCanvas.moveTargetGrid[row][col] = -1;
              MainCanvas.tileGrid[row][col] = -1;
              MainCanvas.likeNeighbourGrid[row][col] = 0;
              game.cellScore[row][col] = MainCanvas.tileGrid[row][col];

              if (game.gameMode == 2) {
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

            // && binds tighter than ||, so each "tile == N && age >= T" is its own alternative.
            // The thresholds are: tile 14 at 100, 13 at 110, 15 at 200, 16–19 and 21–23 at 120, 4
            // at 100, and 11 at 80 measured on the layer-1 sprite cells[1]. Any other tile waits
            // for 170.
            if (MainCanvas.tileGrid[row][col] != 13 && MainCanvas.tileGrid[row][col] != 15 && MainCanvas.tileGrid[row][col] != 14 && MainCanvas.tileGrid[row][col] != 16 && MainCanvas.tileGrid[row][col] != 18 && MainCanvas.tileGrid[row][col] != 17 && MainCanvas.tileGrid[row][col] != 19 && MainCanvas.tileGrid[row][col] != 17 && MainCanvas.tileGrid[row][col] != 22 && MainCanvas.tileGrid[row][col] != 23 && MainCanvas.tileGrid[row][col] != 11 
            		&& game.cells[0][10 + slot].getTimer() >= 170 || MainCanvas.tileGrid[row][col] == 14 
            		&& game.cells[0][10 + slot].getTimer() >= 100 || MainCanvas.tileGrid[row][col] == 13 
            		&& game.cells[0][10 + slot].getTimer() >= 110 || MainCanvas.tileGrid[row][col] == 15 
            		&& game.cells[0][10 + slot].getTimer() >= 200 || (MainCanvas.tileGrid[row][col] == 16 
            		|| MainCanvas.tileGrid[row][col] == 18 || MainCanvas.tileGrid[row][col] == 17 
            		|| MainCanvas.tileGrid[row][col] == 19 || MainCanvas.tileGrid[row][col] == 21 
            		|| MainCanvas.tileGrid[row][col] == 22 || MainCanvas.tileGrid[row][col] == 23) 
            		&& game.cells[0][10 + slot].getTimer() >= 120 || MainCanvas.tileGrid[row][col] == 4 
            		&& game.cells[0][10 + slot].getTimer() >= 100 || MainCanvas.tileGrid[row][col] == 11 
            		&& game.cells[1][10 + slot].getTimer() >= 80) {

              // applyHit is skipped for tiles 13 and 14.
              if (MainCanvas.tileGrid[row][col] != 14 && MainCanvas.tileGrid[row][col] != 13) {
                game.convertNeighbours(row, col);
              }

              // Plain tiles leave the board here. Tiles 13, 14, 15, 16–19 and 21–23 take the else
              // branch and are converted in place.
              if (MainCanvas.tileGrid[row][col] != 13 && MainCanvas.tileGrid[row][col] != 15 && MainCanvas.tileGrid[row][col] != 14 && MainCanvas.tileGrid[row][col] != 16 && MainCanvas.tileGrid[row][col] != 18 && MainCanvas.tileGrid[row][col] != 17 && MainCanvas.tileGrid[row][col] != 19 && MainCanvas.tileGrid[row][col] != 21 && MainCanvas.tileGrid[row][col] != 22 && MainCanvas.tileGrid[row][col] != 23) {

                game.setCellOwner(row, col, 0);

                if (game.game.state == 9) {
                  game.game.level++;
                  game.game.count += 100;
                }

                // Tile 11 empties the cell and clears its owner. Every other plain tile becomes
                // tile 4 with sprite type 4.
                if (MainCanvas.tileGrid[row][col] == 11) {
                  MainCanvas.tileGrid[row][col] = -1;

                  game.setCellOwner(row, col, -1);
                  game.cells[0][10 + slot].setAnimation(8);
                } else {
                  MainCanvas.tileGrid[row][col] = 4;
                  game.cells[0][10 + slot].setAnimation(4);
                }

                MainCanvas.movingTileGrid[row][col] = -1;
                MainCanvas.likeNeighbourGrid[row][col] = 1;
                MainCanvas.lockGrid[row][col] = -1;

                // This is the same teardown as in case 1: edges cleared and dropped, slot entries
                // renewed.
                game.game.baseCells[row][col].offsetX = 0;
                game.game.baseCells[row][col].offsetY = 0;
                game.game.shadowCells[row][col].offsetX = 0;
                game.game.shadowCells[row][col].offsetY = 0;
                game.game.glowCells[row][col].offsetX = 0;
                game.game.glowCells[row][col].offsetY = 0;
                game.game.markCells[row][col].offsetX = 0;
                game.game.markCells[row][col].offsetY = 0;

                game.game.baseCells[row][col] = null;
                game.game.shadowCells[row][col] = null;
                game.game.glowCells[row][col] = null;
                game.game.markCells[row][col] = null;

                game.game.backCells[slot][0] = null;
                game.game.frontCells[slot][0] = null;
                game.game.flashCells[slot][0] = null;
                game.game.dropCells[slot][0] = null;

                game.game.backCells[slot][0] = new Cell();
                game.game.frontCells[slot][0] = new Cell();
                game.game.flashCells[slot][0] = new Cell();
                game.game.dropCells[slot][0] = new Cell();

                game.cellMarks[slot] = 0;
                game.cellDone[slot] = 0;

                int xOffset = 41;

                if (game.rowShift % 2 != 0) {
                  xOffset = 52;

                  if (row % 2 != 0) {
                    xOffset = 41;
                  }
                } else if (row % 2 != 0) {
                  xOffset = 52;
                }

                game.game.cellX[row][col] = col * 20 + xOffset + col * 2;
                game.game.cellY[row][col] = row * 20 + 38 + row;

                game.cells[0][10+slot].setX(game.game.cellX[row][col]);

                game.cells[0][10+slot].setY(game.game.cellY[row][col]);

                game.cells[0][10+slot].setZ(0);

                if (game.gameMode == 2) {
                  game.cellChanged[slot] = 0;

                  if (MainCanvas.tileGrid[row][col] == -1) {
                    MainCanvas.rotGrid[row][col] = -1;
                  } else if (MainCanvas.tileGrid[row][col] <= 7 && MainCanvas.tileGrid[row][col] != 4) {
                    MainCanvas.rotGrid[row][col] = 1;
                  } else {
                    MainCanvas.rotGrid[row][col] = 0;
                  }
                }
              } else {
                MainCanvas.likeNeighbourGrid[row][col] = 0;

                game.setCellOwner(row, col, 0);

                if (MainCanvas.tileGrid[row][col] != 16 && MainCanvas.tileGrid[row][col] != 18 && MainCanvas.tileGrid[row][col] != 17 && MainCanvas.tileGrid[row][col] != 19 && MainCanvas.tileGrid[row][col] != 21 && MainCanvas.tileGrid[row][col] != 23 && MainCanvas.tileGrid[row][col] != 22 && MainCanvas.tileGrid[row][col] != 4) {

                  // Tile 14 sets cellChanged to 100 before it becomes baseType, because the type is
                  // overwritten next.
                  if (MainCanvas.tileGrid[row][col] == 14) {
                    game.cellChanged[slot] = 100;
                  }

                  MainCanvas.tileGrid[row][col] = game.currentType;
                  game.cells[0][10+slot].setAnimation(game.currentType);
                } else {
                  // Tiles 16–19 and 21–23 lose 16, giving a plain tile 0–7; for example 18 becomes
                  // 2. The cellChanged of 100 then makes resolveTiles call refreshGroup in mode 2.
                  MainCanvas.tileGrid[row][col] -= 16;
                  game.cellScore[row][col] = MainCanvas.tileGrid[row][col];
                  game.cells[0][10+slot].setAnimation(MainCanvas.tileGrid[row][col]);
                  game.cellChanged[slot] = 100;
                }

                if (game.gameMode == 2) {
                  if (MainCanvas.tileGrid[row][col] == -1) {
                    MainCanvas.rotGrid[row][col] = -1;
                  } else if (MainCanvas.tileGrid[row][col] <= 7) {
                    MainCanvas.rotGrid[row][col] = 1;
                  } else {
                    MainCanvas.rotGrid[row][col] = 0;
                  }
                }

                game.cellMarks[slot] = 0;
                game.cellDone[slot] = 0;

                int xOffset = 41;

                if (game.rowShift % 2 != 0) {
                  xOffset = 52;

                  if (row % 2 != 0) {
                    xOffset = 41;
                  }
                } else if (row % 2 != 0) {
                  xOffset = 52;
                }

                game.game.cellX[row][col] = col * 20 + xOffset + col * 2;
                game.game.cellY[row][col] = row * 20 + 38 + row;

                game.cells[0][10+slot].setX(game.game.cellX[row][col]);
                game.cells[0][10+slot].setY(game.game.cellY[row][col]);
                game.cells[0][10+slot].setZ(0);
                game.countMatches(row, col, slot);
              }

              // snapshotGrid follows tileGrid after every change in this case.
              MainCanvas.snapshotGrid[row][col] = MainCanvas.tileGrid[row][col];
            }

            break;
          case 3:

            // Tile 10 clears at age 90, every other tile at 100.
            if (MainCanvas.tileGrid[row][col] != 10 && game.cells[0][10 + slot].getTimer() >= 100 || MainCanvas.tileGrid[row][col] == 10 && game.cells[0][10 + slot].getTimer() >= 90) {

              // Tile 10 moves the eventIndex sequence along on cells[0][90], which lies past the
              // board's 10–86 sprite range. No block sets a value that a later block tests, so one
              // removal advances eventIndex by at most one step. Blocks that also test age 40 on
              // cells[0][90] wait for that sprite.
              if (MainCanvas.tileGrid[row][col] == 10) {
                if (game.subState == 22) {
                  if (game.inputCode == 28) {
                    game.cells[0][90].setAnimation(59 + game.currentType);
                    game.subState = 21;
                  } else if (game.inputCode == 50) {
                    if (game.rowShift % 2 == 0) {
                      game.cells[0][90].setAnimation(59 + game.currentType);
                      game.subState = 21;
                    } else if (game.rowShift % 2 != 0) {
                      game.cells[0][90].setAnimation(83 + game.currentType);
                      game.subState = 54;
                    }
                  }
                }

                if (game.subState == 30) {
                  if (game.rowShift % 2 == 0) {
                    game.cells[0][90].setAnimation(83 + game.currentType);
                    game.subState = 31;
                  } else {
                    int refill = game.rowShift % 2;
                  }
                }

                if (game.subState == 40) {
                  if (game.rowShift % 2 == 0) {
                    game.cells[0][90].setAnimation(59 + game.currentType);
                    game.subState = 41;
                  } else {
                    int refill = game.rowShift % 2;
                  }
                }

                if (game.subState == 60) {
                  game.cells[0][90].setAnimation(83 + game.currentType);
                  game.subState = 61;
                }

                if (game.subState == 66) {
                  game.cells[0][90].setAnimation(83 + game.currentType);
                  game.subState = 67;
                }

                if (game.subState == 68) {
                  game.cells[0][90].setAnimation(83 + game.currentType);
                  game.subState = 69;
                }

                if (game.subState == 81) {
                  game.cells[0][90].setAnimation(59 + game.currentType);
                  game.subState = 82;
                }

                if (game.subState == 91) {
                  game.cells[0][90].setAnimation(59 + game.currentType);
                  game.subState = 92;
                }

                if (game.subState == 38 && game.cells[0][90].getTimer() >= 40) {
                  game.resetTimer = 0;
                  game.cells[0][90].setAnimation(83 + game.currentType);
                  game.subState = 39;
                }

                if (game.subState == 97) {
                  game.resetTimer = 0;
                  game.cells[0][90].setAnimation(59 + game.currentType);
                  game.subState = 98;
                }

                if (game.subState == 99) {
                  game.resetTimer = 0;
                  game.cells[0][90].setAnimation(83 + game.currentType);
                  game.subState = 100;
                }

                if (game.subState == 72 && game.cells[0][90].getTimer() >= 40) {
                  game.resetTimer = 0;
                  game.cells[0][90].setAnimation(83 + game.currentType);
                  game.subState = 73;
                }

                if (game.subState == 62) {
                  game.cells[0][90].setAnimation(59 + game.currentType);
                  game.subState = 64;
                }

                if (game.subState == 56 && game.cells[0][90].getTimer() >= 40) {
                  game.resetTimer = 0;
                  game.cells[0][90].setAnimation(83 + game.currentType);
                  game.subState = 57;
                }

                if (game.subState == 110 && game.cells[0][90].getTimer() >= 40) {
                  game.cells[0][90].setAnimation(83 + game.currentType);
                  game.subState = 111;
                  game.resetTimer = 0;
                }

                if (game.subState == 20 && game.cells[0][90].getTimer() >= 40) {
                  game.cells[0][90].setAnimation(83 + game.currentType);
                  game.subState = 28;
                }

                if (game.subState == 36 && game.cells[0][90].getTimer() >= 40) {
                  game.resetTimer = 0;
                  game.cells[0][90].setAnimation(59 + game.currentType);
                  game.subState = 37;
                }
              }

              // On screen 9, tension rises by 2 for every removed tile other than 10, 11, 13 and
              // 14.
              if (MainCanvas.tileGrid[row][col] != 10 && MainCanvas.tileGrid[row][col] != 11 && MainCanvas.tileGrid[row][col] != 13 && MainCanvas.tileGrid[row][col] != 14 && game.game.state == 9) {
                game.game.subTick += 2;
              }

              if (game.gameMode == 2) {
                game.removedCount++;

                // bonusEvery must be non-zero, because % by zero throws ArithmeticException. Every
                // bonusEvery-th removal in mode 2 sets bonusState to 5.
                if (game.removedCount % MainCanvas.bonusThreshold == 0) {
                  game.winState = 5;
                }

                game.cellScore[row][col] = -1;
              }

              MainCanvas.tileGrid[row][col] = -1;
              game.cells[0][10 + slot].setAnimation(8);
              MainCanvas.movingTileGrid[row][col] = -1;
              MainCanvas.likeNeighbourGrid[row][col] = 1;
              MainCanvas.lockGrid[row][col] = -1;

              game.setCellOwner(row, col, 0);
              
              // cells[1][100 + slot] is the layer-1 sprite handed to spawnEffect below. Its index
              // runs from 100 to 176.
              game.cells[1][100 + slot].setAnimation(1);

              game.queueEvent(2, 0, game.game.cellX[row][col], game.game.cellY[row][col], row, col, 100 + slot);

              game.game.baseCells[row][col].offsetX = 0;
              game.game.baseCells[row][col].offsetY = 0;
              game.game.shadowCells[row][col].offsetX = 0;
              game.game.shadowCells[row][col].offsetY = 0;
              game.game.glowCells[row][col].offsetX = 0;
              game.game.glowCells[row][col].offsetY = 0;
              game.game.markCells[row][col].offsetX = 0;
              game.game.markCells[row][col].offsetY = 0;

              game.game.baseCells[row][col] = null;
              game.game.shadowCells[row][col] = null;
              game.game.glowCells[row][col] = null;
              game.game.markCells[row][col] = null;

              game.game.backCells[slot][0] = null;
              game.game.frontCells[slot][0] = null;
              game.game.flashCells[slot][0] = null;
              game.game.dropCells[slot][0] = null;

              game.game.backCells[slot][0] = new Cell();
              game.game.frontCells[slot][0] = new Cell();
              game.game.flashCells[slot][0] = new Cell();
              game.game.dropCells[slot][0] = new Cell();

              game.cellMarks[slot] = 0;
              game.cellDone[slot] = 0;
              game.cellVisited[slot] = 0;

              game.setCellOwner(row, col, -1);

              int xOffset = 41;

              if (game.rowShift % 2 != 0) {
                xOffset = 52;

                if (row % 2 != 0) {
                  xOffset = 41;
                }
              } else if (row % 2 != 0) {
                xOffset = 52;
              }

              game.game.cellX[row][col] = col * 20 + xOffset + col * 2;
              game.game.cellY[row][col] = row * 20 + 38 + row;

              MainCanvas.likeNeighbourGrid[row][col] = 0;

              game.cells[0][10+slot].setX(game.game.cellX[row][col]);
              game.cells[0][10+slot].setY(game.game.cellY[row][col]);

              game.cells[0][10+slot].setZ(0);

              MainCanvas.snapshotGrid[row][col] = MainCanvas.tileGrid[row][col];
            }
        }

        // Owner-2 tiles 8 to 15, except 13 and 14, draw and move with the layer-1 sprite;
        // everything else uses layer 0. Owner-3 cells keep their position and only animate.
        if (MainCanvas.ownerGrid[row][col] == 2 && MainCanvas.tileGrid[row][col] > 7 && MainCanvas.tileGrid[row][col] < 16 && MainCanvas.tileGrid[row][col] != 13 && MainCanvas.tileGrid[row][col] != 14) {
        	game.cells[1][10+slot].update(game.tickCount);

          game.game.cellX[row][col] += game.cells[1][10+slot].getDx();

          game.game.cellY[row][col] += game.cells[1][10+slot].getDy();

          game.cells[1][10+slot].paint(g);
        } else {
        	game.cells[0][10+slot].update(game.tickCount);

          if (MainCanvas.ownerGrid[row][col] != 3) {
            game.game.cellX[row][col] += game.cells[0][10+slot].getDx();
            game.game.cellY[row][col] += game.cells[0][10+slot].getDy();
          }

          game.cells[0][10 + slot].paint(g);
        }
      }
    }

    // resolveTiles runs after every cell has been drawn and updated, so it sees this frame's
    // ownership changes.
    resolveTiles();
  }

  /**
   * The passes run in order: spread flags from tile-4 cells, then sounds and group refresh, then
   * the mode-2 and screen-18 state changes, then moveTiles.
   */
  public void resolveTiles() {
    // slot rises as row falls. A flag set on the row - 1 or same-row col + 1 neighbour is
    // therefore seen later in this pass and spreads on, while one set on the row + 1 or col - 1
    // neighbour waits for the next frame.
    for (int row = 10; row >= 0; row--) {
      for (int col = 0; col < 7; col++) {
        int k = (10 - row) * 7 + col;

        if (MainCanvas.tileGrid[row][col] != -1 && MainCanvas.tileGrid[row][col] == 4 && game.cellMarks[k] == 2) {
          flagMatches(row, col, k);
        }
      }
    }

    // Skipped while cells are active or a clear is under way.
    if (!game.tileUpdater.advanceIdleTurns() && !game.pausedFlag) {
      for (int row = 10; row >= 0; row--) {
        for (int col = 0; col < 7; col++) {
          int slot = (10 - row) * 7 + col;

          if (MainCanvas.tileGrid[row][col] != -1) {

            if (game.gameMode != 2) {
              game.boardLogic.scoreMatchingCells(row, col, slot);
            }

            if (game.gameMode == 2 && (game.cellChanged[slot] == 100 || MainCanvas.rotGrid[row][col] == 2)) {
              game.countMatchesArcade(row, col, slot);
            }
          }
        }
      }
    }

    if (game.gameMode == 2) {
      for (int row = 10; row >= 0; row--) {
        for (int col = 0; col < 7; col++) {
          int slot = (10 - row) * 7 + col;

          // shadowGrid 50 is set in moveTiles for tiles 16–19 and 21–23 in mode 2. This first pass
          // resets it to -1 where rotGrid is 1, so the next pass only acts on cells that are not
          // held.
          if (game.cellScore[row][col] == 50) {
            game.boardLogic.markMatchingNeighbours(row, col, slot);
          }

          if (MainCanvas.rotGrid[row][col] == 1 && game.cellScore[row][col] == 50 && game.cellScore[row][col] == 50) {
            MainCanvas.rotGrid[row][col] = 0;
            game.cellScore[row][col] = -1;
          }
        }
      }

      for (int row = 10; row >= 0; row--) {
        for (int col = 0; col < 7; col++) {
          int slot = (10 - row) * 7 + col;

          // Here rotGrid is forced to 0, so the test below reduces to tile != 4. Such a cell is
          // set to state 1, which moveTiles can turn into owner 2.
          if (MainCanvas.tileGrid[row][col] != -1 && MainCanvas.rotGrid[row][col] != 1 && game.cellScore[row][col] == 50) {
            if (game.cellScore[row][col] == 50) {
              MainCanvas.rotGrid[row][col] = 0;
              game.boardLogic.markMatchingNeighbours(row, col, slot);
            }

            if (MainCanvas.rotGrid[row][col] == 0 && MainCanvas.tileGrid[row][col] != 4) {
              game.cellMarks[slot] = 1;
            }
          }
        }
      }
    }

    // connectCells runs over every state-3 cell before any is reset to 1 in the second loop.
    // Merging the two loops would let early resets hide cells from later calls.
    if (game.game.state == 18 && game.game.bonusKind == 0) {
      for (int row = 10; row >= 0; row--) {
        for (int col = 0; col < 7; col++) {
          int slot = (10 - row) * 7 + col;

          if (game.cellMarks[slot] == 3 && game.cellMarks[slot] == 3) {
            game.findMatches(row, col, slot);
          }
        }
      }

      for (int row = 10; row >= 0; row--) {
        for (int col = 0; col < 7; col++) {
          int slot = (10 - row) * 7 + col;

          if (game.cellMarks[slot] == 3 && game.cellMarks[slot] == 3) {
            game.cellMarks[slot] = 1;
          }
        }
      }
    }

    moveTiles();
  }

  /**
   * Scans all 512 queue entries every frame. ev[0] is the type, and 0 marks a free entry. Types
   * 8–12 use ev[6] as a frame counter and run while it is at most ev[1], so a counter starting at
   * 0 draws ev[1] + 1 frames before the end step.
   */
  public void runEvents() {
    for (int i = 0; i < 512; i++) {
      int[] ev = game.eventQueue[i];

      if (ev[0] != 0) {
        switch (ev[0]) {
          case 2:

            // Types 2, 6 and 7 end when the sprite's advance returns false. Type 5 ends only by
            // position.
            if (game.cells[1][ev[6]].update(game.tickCount)) {
              game.cells[1][ev[6]].setX(ev[2]);
              game.cells[1][ev[6]].setY(ev[3]);
              game.cells[1][ev[6]].setZ(0);
              game.cells[1][ev[6]].paint(game.graphics);
            } else {
              game.releaseEvent(i);
            }

            break;
          case 3:
            int iconX = 77;

            // When comboLevel is above 9, the icon moves 10 pixels left.
            if (game.game.comboLevel > 9) {
              iconX = 67;
            }

            if (MainCanvas.hintCell.update(game.tickCount)) {
              MainCanvas.hintCell.setX(ev[2]);
              MainCanvas.hintCell.setY(ev[3]);
              MainCanvas.hintCell.setZ(0);

              if (game.game.state == 9 || game.game.state == 18) {
                MainCanvas.hintCell.paint(game.graphics);
              }
            } else {
              // hintFinished, waiting and blocked are all set before the checks below, which read
              // hintFinished.
              game.hintFinished = true;
              game.waiting = true;
              game.blocked = true;
              game.releaseEvent(i);

              if (game.gameMode != 2) {
                if (game.isBoardCleared() && game.game.visible && game.game.progress == game.game.count && !game.eventBusy && game.hintFinished) {
                  game.eventBusy = true;
                  game.cells[1][0].setAnimation(2);
                  game.queueEvent(7, 30, 0, 0, 0, 0, 0);
                  game.eventFlag = 0;
                }
              }

              if (game.gameMode == 2) {
                if (game.winState == 1 && game.hintFinished) {
                  game.showNotice = true;
                  game.cells[1][0].setAnimation(2);
                  game.eventFlag = 0;
                  game.queueEvent(7, 30, 0, 0, 0, 0, 0);
                }
              }
            }

            if (MainCanvas.hintCell.getFrame() >= 0 && MainCanvas.hintCell.getFrame() <= 9 && (game.game.state == 9 || game.game.state == 18)) {
              game.game.hudSprite.paintFrame(game.graphics, 227 + game.game.comboLevel, iconX, 98, 0);
            }

            // Frame 1 of the hint sprite sends key 7. Type 4 does the same on frame 7.
            if (MainCanvas.hintCell.getFrame() == 1) {
              game.playSound(7);
            }

            break;
          case 4:

            if (MainCanvas.hintCell.update(game.tickCount)) {
              MainCanvas.hintCell.setX(ev[2]);
              MainCanvas.hintCell.setY(ev[3]);
              MainCanvas.hintCell.setZ(0);

              if (game.game.state == 9 || game.game.state == 18) {
                MainCanvas.hintCell.paint(game.graphics);
              }

              if (MainCanvas.hintCell.getFrame() == 7) {
                game.playSound(7);
              }
            } else {
              game.hintFinished = true;
              game.waiting = true;
              game.blocked = true;
              game.releaseEvent(i);

              if (game.gameMode == 0 || game.gameMode == 1) {
                game.pendingAdvance = false;

                if (game.gameMode != 2) {
                  if (game.isBoardCleared() && game.game.visible && game.game.progress == game.game.count && !game.eventBusy && !game.holdLevel && !game.pendingAdvance) {
                    game.eventBusy = true;
                    game.cells[1][0].setAnimation(2);
                    game.queueEvent(7, 30, 0, 0, 0, 0, 0);
                    game.eventFlag = 0;
                  } else if (game.gameMode == 0 && LevelData.targetScores[game.level] != -1 && !game.hasSaved && game.game.cursorX >= LevelData.targetScores[game.level] && game.hintFinished) {
                    game.hasSaved = true;
                    game.canStart = true;
                  }

                  if (game.game.state == 9 && !game.eventBusy && game.hasSaved && !game.wasDone && game.hintFinished) {
                    game.cells[1][0].setAnimation(2);
                    game.queueEvent(7, 0, 0, 0, 0, 0, 0);
                    game.eventFlag = 0;
                  }
                }
              }

              if (game.gameMode == 2) {
                game.pendingAdvance = false;

                if (game.winState == 1 && game.hintFinished) {
                  game.showNotice = true;
                  game.cells[1][0].setAnimation(2);
                  game.eventFlag = 0;
                  game.queueEvent(7, 30, 0, 0, 0, 0, 0);
                }
              }
            }

            break;
          case 5:
        	// ev[1] is the fall speed, added to y every frame. The entry ends once y passes 50
        	// pixels below the screen, and y keeps moving even after the sprite stops animating.
        	ev[3] += ev[1];

            if (game.game.actors[ev[6]].update(game.tickCount)) {
            	game.game.actors[ev[6]].setX(ev[2]);
            	game.game.actors[ev[6]].setY(ev[3]);
            	game.game.actors[ev[6]].setZ(0);
            	game.game.actors[ev[6]].paint(game.graphics);
            }

            if (ev[3] > game.screenHeight() + 50) {
              game.releaseEvent(i);
            }

            break;
          case 6:

            if (MainCanvas.digitCells[ev[6]].update(game.tickCount)) {
              ev[2] += MainCanvas.digitCells[ev[6]].getDx();
              ev[3] += MainCanvas.digitCells[ev[6]].getDy();
              MainCanvas.digitCells[ev[6]].setX(ev[2]);
              MainCanvas.digitCells[ev[6]].setY(ev[3]);
              MainCanvas.digitCells[ev[6]].setZ(0);
              MainCanvas.digitCells[ev[6]].paint(game.graphics);
            } else {
              game.releaseEvent(i);
            }

            break;
          case 7:

            if (game.cells[1][ev[6]].update(game.tickCount)) {
              game.cells[1][ev[6]].setX(ev[2]);
              game.cells[1][ev[6]].setY(ev[3]);
              game.cells[1][ev[6]].setZ(0);

              if (game.game.state == 9 || game.game.state == 18) {
                game.cells[1][ev[6]].paint(game.graphics);
              }
            } else {
              game.cells[1][0].setAnimation(3);
              game.blocked = true;
              game.releaseEvent(i);
            }

            // On frame 6, once per animation (animStep going from 0 to 1), one follow-up effect is
            // spawned by priority: clearing first, then bonusNeeded, bonusShown, extraReady and
            // goalReached. animStep becomes 1 even when none of them applies.
            if (game.eventFlag == 0 && game.cells[1][ev[6]].getFrame() == 6) {
              if (game.pausedFlag) {
                if (game.game.state == 9) {
                  game.queueEvent(12, 30, 0, 0, 0, 0, 0);
                } else if (game.game.state == 18 && game.game.bonusKind == 1) {
                  int bonusKind = game.random(0, 2);
                  game.queueEvent(12, 30, bonusKind, 0, 0, 0, 0);
                }
              } else if (game.showNotice) {
                game.queueEvent(11, 30, 0, 0, 0, 0, 0);
              } else if (game.eventBusy) {
                if (game.game.state == 9) {
                  game.queueEvent(10, 30, 0, 0, 0, 0, 0);
                } else if (game.game.state == 18 && game.game.bonusKind == 0) {
                  int scoreKind = game.random(0, 5);
                  game.queueEvent(10, 30, scoreKind, 0, 0, 0, 0);
                }
              } else if (game.timeUp) {
                game.queueEvent(9, 30, 0, 0, 0, 0, 0);
              } else if (game.hasSaved) {
                game.queueEvent(8, 30, 0, 0, 0, 0, 0);
              }
              game.eventFlag = 1;
            }

            break;
          case 8:

            if (ev[6] <= ev[1]) {
              int alignMode = 1;

              if (game.game.state == 9) {
                // These four language codes switch the last drawText argument from 1 to 100. Cases
                // 9, 10 and 12 test the same list, and all four must stay in step.
                if (!game.languageCode.equals("el") && !game.languageCode.equals("ru") && !game.languageCode.equals("zh-hans") && !game.languageCode.equals("zh-hant")) {
                  game.game.drawGlyphs(game.graphics, game.getText(184), (game.screenWidth() >> 1) - 200, (game.screenHeight() >> 1) - 15, Graphics.BASELINE | Graphics.HCENTER, alignMode);

                  game.game.drawGlyphs(game.graphics, game.getText(190), (game.screenWidth() >> 1) - 200, (game.screenHeight() >> 1) + 15, Graphics.BASELINE | Graphics.HCENTER, alignMode);
                } else {
                  alignMode = 100;
                  game.game.drawGlyphs(game.graphics, game.getText(184), (game.screenWidth() >> 1) - 200, (game.screenHeight() >> 1) - 15, Graphics.BASELINE | Graphics.HCENTER, alignMode);

                  game.game.drawGlyphs(game.graphics, game.getText(190), (game.screenWidth() >> 1) - 200, (game.screenHeight() >> 1) + 15, Graphics.BASELINE | Graphics.HCENTER, alignMode);
                }
              }

              ev[6]++;
            } else {
            	game.pendingMenu = 0;
            	game.game.selectionY = 154;
              game.transition = 1;
              game.stopSound();
              game.releaseEvent(i);
            }

            break;
          case 9:

            if (ev[6] <= ev[1]) {


              int scaleYx = 1;

              if (game.game.state == 18) {
                if (!game.languageCode.equals("el") && !game.languageCode.equals("ru") && !game.languageCode.equals("zh-hans") && !game.languageCode.equals("zh-hant")) {
                  game.game.drawGlyphs(game.graphics, game.getText(186), (game.screenWidth() >> 1) - 200, (game.screenHeight() >> 1) - 45, (Graphics.BASELINE | Graphics.HCENTER), scaleYx);

                  game.game.drawGlyphs(game.graphics, "" + game.getText(187) + game.game.bonus, (game.screenWidth() >> 1) - 200, (game.screenHeight() >> 1) - 15, Graphics.BASELINE | Graphics.HCENTER, scaleYx);



                } else {
                  scaleYx = 100;
                  game.game.drawGlyphs(game.graphics, game.getText(186), (game.screenWidth() >> 1) - 200, (game.screenHeight() >> 1) - 45, (Graphics.BASELINE | Graphics.HCENTER), scaleYx);

                  game.game.drawGlyphs(game.graphics, "" + game.getText(187) + game.game.bonus, (game.screenWidth() >> 1) - 200, (game.screenHeight() >> 1) - 15, Graphics.BASELINE | Graphics.HCENTER, scaleYx);
                }
              }

              ev[6]++;
            } else {
              game.game.onKey(55);
              game.returningFromBonus = true;
              game.wasDone = true;
              game.transition = 2;
              game.releaseEvent(i);
            }

            break;
          case 10:

            if (ev[6] <= ev[1]) {
              int scaleR = 1;

              if (game.game.state == 9) {
                if (game.languageCode.equals("el") || game.languageCode.equals("ru") || game.languageCode.equals("zh-hans") || game.languageCode.equals("zh-hant")) {
                  scaleR = 100;
                }

                if (game.gameMode == 1) {
                  game.game.drawGlyphs(game.graphics, game.getText(195), (game.screenWidth() >> 1) - 200, (game.screenHeight() >> 1) - 15, Graphics.BASELINE | Graphics.HCENTER, scaleR);
                } else {
                  game.game.drawGlyphs(game.graphics, game.getText(196), (game.screenWidth() >> 1) - 200, (game.screenHeight() >> 1) - 15, Graphics.BASELINE | Graphics.HCENTER, scaleR);
                }

                game.game.drawGlyphs(game.graphics, game.getText(197), (game.screenWidth() >> 1) - 200, (game.screenHeight() >> 1) + 15, Graphics.BASELINE | Graphics.HCENTER, scaleR);
              } else if (game.game.state == 18) {
                // ev[2] picks one of six texts, 0–5. Any other value draws an empty string.
                String branchHint = "";

                if (ev[2] == 0) {
                  branchHint = game.getText(198);
                } else if (ev[2] == 1) {
                  branchHint = game.getText(199);
                } else if (ev[2] == 2) {
                  branchHint = game.getText(200);
                } else if (ev[2] == 3) {
                  branchHint = game.getText(201);
                } else if (ev[2] == 4) {
                  branchHint = game.getText(202);
                } else if (ev[2] == 5) {
                  branchHint = game.getText(203);
                }

                game.game.drawGlyphs(game.graphics, "" + branchHint, (game.screenWidth() >> 1) - 200, (game.screenHeight() >> 1) - 45, (Graphics.BASELINE | Graphics.HCENTER), scaleR);

                game.game.drawGlyphs(game.graphics, "" + game.getText(187) + game.game.bonus, (game.screenWidth() >> 1) - 200, (game.screenHeight() >> 1) - 15, Graphics.BASELINE | Graphics.HCENTER, scaleR);


              }

              ev[6]++;
            } else {
              game.releaseEvent(i);
              game.playSound(3);

              // hintCount stops at 15.
              if (game.checkReward() && game.gameMode == 0 && game.levelIndex < 15) {
                game.levelIndex++;
              }

              if (game.gameMode == 1) {
                game.levelTable[game.cursor][game.colSolved] = 1;
                game.levelTable[game.cursor][game.colPrev] = game.rateLevel(game.cursor);
              }

              if (game.gameMode == 1) {
                MainCanvas.digitCells[5].setAnimation(20 + game.levelTable[game.cursor][game.colPrev]);
              }

              if (game.game.state == 9) {
                game.game.state = 12;
              } else if (game.game.state == 18) {
                game.game.onKey(55);
                game.returningFromBonus = true;
                game.wasDone = true;
                game.transition = 2;
                game.eventBusy = false;
                game.releaseEvent(i);
              }

              // progress_dummy only rises, to level + 1, and never past 24.
              if (game.game.bestScore < game.level + 1 && game.gameMode == 0 && game.level < 24 && game.game.bestScore < 24) {
                game.game.bestScore = game.level + 1;
              }

              game.game.markA = true;
              game.game.runState();
              game.game.onKey(565);
            }

            break;
          case 11:

            if (ev[6] <= ev[1]) {

              if (game.game.state == 9) {
                game.game.drawGlyphs(game.graphics, game.getText(227), (game.screenWidth() >> 1) - 200, (game.screenHeight() >> 1) - 15, Graphics.BASELINE | Graphics.HCENTER, 1);

                game.game.drawGlyphs(game.graphics, game.getText(228), (game.screenWidth() >> 1) - 200, (game.screenHeight() >> 1) + 15, Graphics.BASELINE | Graphics.HCENTER, 1);
              }

              ev[6]++;
            } else {
              game.winState = 2;
              game.game.onKey(55);
              game.releaseEvent(i);
              game.showNotice = false;
            }
            break;
          case 12:

            if (ev[6] <= ev[1]) {
              if (game.game.state == 9) {
                int scaleUb = 1;

                if (!game.languageCode.equals("el") && !game.languageCode.equals("ru") && !game.languageCode.equals("zh-hans") && !game.languageCode.equals("zh-hant")) {
                  game.game.drawGlyphs(game.graphics, game.getText(190), (game.screenWidth() >> 1) - 200, (game.screenHeight() >> 1) - 15, Graphics.BASELINE | Graphics.HCENTER, scaleUb);

                  game.game.drawGlyphs(game.graphics, game.getText(191), (game.screenWidth() >> 1) - 200, (game.screenHeight() >> 1) + 15, Graphics.BASELINE | Graphics.HCENTER, scaleUb);
                } else {
                  scaleUb = 100;
                  game.game.drawGlyphs(game.graphics, game.getText(190), (game.screenWidth() >> 1) - 200, (game.screenHeight() >> 1) - 15, Graphics.BASELINE | Graphics.HCENTER, scaleUb);

                  game.game.drawGlyphs(game.graphics, game.getText(191), (game.screenWidth() >> 1) - 200, (game.screenHeight() >> 1) + 15, Graphics.BASELINE | Graphics.HCENTER, scaleUb);
                }
              } else if (game.game.state == 18 && game.game.bonusKind == 1) {
                String bonusHint = "";

                // ev[2] values 0–2 pick the text. Any other value draws an empty string.
                if (ev[2] == 0) {
                  bonusHint = game.getText(192);
                } else if (ev[2] == 1) {
                  bonusHint = game.getText(193);
                } else if (ev[2] == 2) {
                  bonusHint = game.getText(194);
                }

                game.game.drawGlyphs(game.graphics, "" + bonusHint, (game.screenWidth() >> 1) - 200, (game.screenHeight() >> 1) - 45, (Graphics.BASELINE | Graphics.HCENTER), 1);

                game.game.drawGlyphs(game.graphics, "" + game.getText(187) + game.game.bonus, (game.screenWidth() >> 1) - 200, (game.screenHeight() >> 1) - 15, Graphics.BASELINE | Graphics.HCENTER, 1);


              }
              ev[6]++;
            } else {
              game.game.onKey(55);
              game.stopSound();

              if (game.game.state == 9) {
                game.playSound(2);
                game.game.state = 13;
                game.pausedFlag = false;
                game.game.runState();
              } else if (game.game.state == 18) {
                game.returningFromBonus = true;
                game.wasDone = true;
                game.transition = 2;
              }

              game.releaseEvent(i);
            }

            break;
        }
      }
    }
  }

  /**
   * Walks all 77 slots. row = 10 - i / 7 and col = i % 7 invert the slot formula, so i = 51 is row
   * 3, col 2. Each cell's transition runs once and sets cellDone to 1. It runs again only after
   * cellDone is reset, as flagMatches and paintTiles do.
   */
  public void moveTiles() {
    for (int i = 0; i < 77; i++) {
      if (game.game.state == 9 && game.cleared == 1 && game.settleCheckPending && !game.showOverlay) {
        if (game.cellMarks[i] == 0) {
          game.emptyCount++;
        }

        // emptyCount reaches 77, the full 11 × 7 board, only when every counted slot is in state
        // 0. It is cleared here or when a cell stalls the check.
        if (game.emptyCount == 77) {
          game.stableTicks++;
          game.emptyCount = 0;
          game.settleCheckPending = false;

          // Mode 0 on screen 9 refills only while shiftPhase is below 10. Mode 2 always refills.
          if (game.stableTicks > 0 && (game.gameMode == 0 && game.game.state == 9 && game.rowShift < 10 || game.gameMode == 2)) {
            if (game.reachedTop() && !game.pausedFlag) {
              game.stopSound();
              game.pausedFlag = true;
              game.cells[1][0].setAnimation(2);
              game.queueEvent(7, 30, 0, 0, 0, 0, 0);
              game.eventFlag = 0;
              game.game.runState();
              game.game.onKey(25);
            } else {
              if (game.gameMode == 2) {
                game.shiftRowsDown();
              } else {
                game.shiftRowsDown();
              }

              if (game.gameMode == 0 && game.game.state == 9) {
                // Mode 0 adds 1, which flips the row stagger and the neighbour parity. Mode 2 adds
                // 2, which keeps the parity. typeLimit halves the value, so shiftPhase 5 gives
                // 2.
                game.rowShift++;
              } else if (game.gameMode == 2 && !game.reachedRowTwo()) {
                game.rowShift += 2;
              }

              game.typeLimit = game.rowShift / 2;
              game.stableTicks = 0;

              if (game.gameMode == 2) {
                game.cleared = 0;
                game.dropCount = 0;
              }
            }
          }
        }
      }

      // Cells in these states are skipped for this screen and variant.
      if (game.game.state == 18 && game.game.bonusKind == 0 && (game.cellMarks[i] == 3 || game.cellMarks[i] == 0) || (game.game.state == 9 || game.game.state == 18 && game.game.bonusKind == 1) && game.cellMarks[i] == 0) {
        int row = i / 7;
        int col = i % 7;
      } else {
        int cellStateVal = game.cellMarks[i];
        int row = 10 - i / 7;
        int col = i % 7;

        if (game.gameMode != 2 && game.cellDone[i] == 0 || game.gameMode == 2 && game.cellDone[i] == 0 && MainCanvas.rotGrid[row][col] != 1) {
          if (game.game.state == 18 && game.game.bonusKind == 1) {
            game.cloudFlag = true;
          }

          if (game.cellMarks[i] == 2 && game.game.state == 18 && game.game.bonusKind != 0) {
            game.game.bonus -= 100;

            // credits never go below 0.
            if (game.game.bonus < 0) {
              game.game.bonus = 0;
            }
          }

          if (game.cellMarks[i] == 1 && game.game.state == 18 && game.game.bonusKind == 0) {
            game.game.bonus += 500;
          }

          // streak counts up on screen 9 and is reset on any other screen.
          if (game.cellMarks[i] == 1 && MainCanvas.tileGrid[row][col] != 16 && MainCanvas.tileGrid[row][col] != 17 && MainCanvas.tileGrid[row][col] != 18 && MainCanvas.tileGrid[row][col] != 19 && MainCanvas.tileGrid[row][col] != 22 && MainCanvas.tileGrid[row][col] != 23 && MainCanvas.tileGrid[row][col] != 21 && MainCanvas.tileGrid[row][col] != 13 && MainCanvas.tileGrid[row][col] != 14) {
            if (game.game.state == 9) {
              game.game.tick++;
            } else {
              game.game.tick = 0;
            }
          }

          // State 1 hands the cell to owner 2 for timed removal. Otherwise, unless a clear is
          // running, the cell goes to owner 3. Tile 10 gets neither.
          if (game.cellMarks[i] == 1 && MainCanvas.tileGrid[row][col] != 10) {
        	game.cells[0][10+i].setX(game.game.cellX[row][col]);
        	game.cells[0][10+i].setY(game.game.cellY[row][col]);
        	game.cells[0][10+i].setZ(0);
            game.setCellOwner(row, col, 2);
            game.playSound(0);
          } else if (!game.pausedFlag && MainCanvas.tileGrid[row][col] != 10) {
        	  game.cells[0][10+i].setX(game.game.cellX[row][col]);
          	  game.cells[0][10+i].setY(game.game.cellY[row][col]);
          	  game.cells[0][10+i].setZ(0);
            game.setCellOwner(row, col, 3);
          }

          if (MainCanvas.tileGrid[row][col] == 11) {
            if (MainCanvas.tileGrid[row][col] != -1) {
            	game.cells[1][10+i].setX(game.game.cellX[row][col]);
              	game.cells[1][10+i].setY(game.game.cellY[row][col]);
              	game.cells[1][10+i].setZ(0);
            	game.cells[1][10+i].setAnimation(0);
            }
          } else if (MainCanvas.tileGrid[row][col] == 13) {
            game.cells[0][10+i].setAnimation(192 + game.currentType);
          } else if (MainCanvas.tileGrid[row][col] == 15) {
            game.cells[0][10+i].setAnimation(157);
          } else if (MainCanvas.tileGrid[row][col] == 14) {
            game.cells[0][10+i].setAnimation(200 + game.currentType);
          } else if (MainCanvas.tileGrid[row][col] == 16 || MainCanvas.tileGrid[row][col] == 17 || MainCanvas.tileGrid[row][col] == 18 || MainCanvas.tileGrid[row][col] == 19 || MainCanvas.tileGrid[row][col] == 23 || MainCanvas.tileGrid[row][col] == 21 || MainCanvas.tileGrid[row][col] == 22) {
            // Tiles 16–19 and 21–23 map to sprite types 183 onward; for example 19 gives 186. In
            // mode 2, shadowGrid 50 queues the sound and state change in resolveTiles.
            game.cells[0][10+i].setAnimation(183 + (MainCanvas.tileGrid[row][col] - 16));

            if (game.gameMode == 2) {
              game.cellScore[row][col] = 50;
              MainCanvas.rotGrid[row][col] = 0;
            }
          } else if (MainCanvas.tileGrid[row][col] == 4) {
            game.cells[0][10+i].setAnimation(25);
          } else if (MainCanvas.tileGrid[row][col] != -1 && MainCanvas.tileGrid[row][col] != 10) {
        	game.cells[0][10+i].setAnimation(168);
          }

          game.cellDone[i] = 1;

          // Any non-13 cell that changes while cleared is 1 (rows push) stalls the stability
          // count. The check at the top of the loop is skipped while showOverlay is set.
          if (game.cleared == 1 && MainCanvas.tileGrid[row][col] != 13) {
            game.showOverlay = true;
            game.settleCheckPending = false;
            game.stableTicks = 0;
            game.emptyCount = 0;
          }

          // The eventIndex 7 tension penalty is applied at most once, until tensionPenalized is
          // cleared.
          if (game.subState == 7 && !game.tensionPenalized && game.currentType != 15 && game.currentType != 12) {
            if (game.game.state == 9) {
              game.game.subTick -= 2;
            }

            game.tensionPenalized = true;
          }

          // scoreTaken limits progress to one step until it is cleared.
          if (game.game.state == 9 && game.gameMode != 1 && game.keepScore == 0 && MainCanvas.tileGrid[row][col] != 10 && MainCanvas.tileGrid[row][col] != 4) {
            game.game.cursorX++;
            game.game.multiplier = game.maxOf(game.game.multiplier, game.game.cursorX);
            game.keepScore = 1;
          }
        }
      }
    }
  }

  /**
   * Flags the cell and its same-tile neighbours with state 2 and cellDone 0. It touches only cells
   * still in state 0, so existing flags are never overwritten. The neighbours are the two same-row
   * cells and two cells in each adjacent row. Which two depends on the stagger: when row parity
   * and shiftPhase parity differ, the row is shifted right and uses col and col + 1; otherwise it
   * uses col - 1 and col. Bounds checks keep row within 0..10 and col within 0..6.
   */
  public void flagMatches(int row, int col, int slot) {
    if (game.rowShift % 2 == 0) {
      if (row % 2 != 0) {
        if (row > 0 && MainCanvas.tileGrid[row][col] == MainCanvas.tileGrid[row - 1][col]) {
          int k = (10 - (row - 1)) * 7 + col;
          if (game.cellMarks[k] == 0) {
            game.cellDone[k] = 0;
            game.cellMarks[k] = 2;
          }
        }
        if (row > 0 && col < 6 && MainCanvas.tileGrid[row][col] == MainCanvas.tileGrid[row - 1][col + 1]) {
          int k = (10 - (row - 1)) * 7 + (col + 1);
          if (game.cellMarks[k] == 0) {
            game.cellDone[k] = 0;
            game.cellMarks[k] = 2;
          }
        }
        if (row < 10 && MainCanvas.tileGrid[row][col] == MainCanvas.tileGrid[row + 1][col]) {
          int k = (10 - (row + 1)) * 7 + col;
          if (game.cellMarks[k] == 0) {
            game.cellDone[k] = 0;
            game.cellMarks[k] = 2;
          }
        }
        if (row < 10 && col < 6 && MainCanvas.tileGrid[row][col] == MainCanvas.tileGrid[row + 1][col + 1]) {
          int k = (10 - (row + 1)) * 7 + (col + 1);
          if (game.cellMarks[k] == 0) {
            game.cellDone[k] = 0;
            game.cellMarks[k] = 2;
          }
        }
        if (col > 0 && MainCanvas.tileGrid[row][col] == MainCanvas.tileGrid[row][col - 1]) {
          int k = (10 - row) * 7 + (col - 1);
          if (game.cellMarks[k] == 0) {
            game.cellDone[k] = 0;
            game.cellMarks[k] = 2;
          }
        }
        if (col < 6 && MainCanvas.tileGrid[row][col] == MainCanvas.tileGrid[row][col + 1]) {
          int k = (10 - row) * 7 + (col + 1);
          if (game.cellMarks[k] == 0) {
            game.cellDone[k] = 0;
            game.cellMarks[k] = 2;
          }
        }
        int k = (10 - row) * 7 + col;
        if (game.cellMarks[k] == 0) {
          game.cellDone[k] = 0;
          game.cellMarks[k] = 2;
        }
      }
      if (row % 2 == 0) {
        if (row > 0 && col > 0 && MainCanvas.tileGrid[row][col] == MainCanvas.tileGrid[row - 1][col - 1]) {
          int k = (10 - (row - 1)) * 7 + (col - 1);
          if (game.cellMarks[k] == 0) {
            game.cellDone[k] = 0;
            game.cellMarks[k] = 2;
          }
        }
        if (row > 0 && MainCanvas.tileGrid[row][col] == MainCanvas.tileGrid[row - 1][col]) {
          int k = (10 - (row - 1)) * 7 + col;
          if (game.cellMarks[k] == 0) {
            game.cellDone[k] = 0;
            game.cellMarks[k] = 2;
          }
        }
        if (row < 10 && col > 0 && MainCanvas.tileGrid[row][col] == MainCanvas.tileGrid[row + 1][col - 1]) {
          int k = (10 - (row + 1)) * 7 + (col - 1);
          if (game.cellMarks[k] == 0) {
            game.cellDone[k] = 0;
            game.cellMarks[k] = 2;
          }
        }
        if (row < 10 && MainCanvas.tileGrid[row][col] == MainCanvas.tileGrid[row + 1][col]) {
          int k = (10 - (row + 1)) * 7 + col;
          if (game.cellMarks[k] == 0) {
            game.cellDone[k] = 0;
            game.cellMarks[k] = 2;
          }
        }
        if (row == 10) {
          int k = slot;
          if (game.cellMarks[slot] == 0) {
            game.cellDone[slot] = 0;
            game.cellMarks[slot] = 2;
          }
        }
        if (col > 0 && MainCanvas.tileGrid[row][col] == MainCanvas.tileGrid[row][col - 1]) {
          int k = (10 - row) * 7 + (col - 1);
          if (game.cellMarks[k] == 0) {
            game.cellDone[k] = 0;
            game.cellMarks[k] = 2;
          }
        }
        if (col < 6 && MainCanvas.tileGrid[row][col] == MainCanvas.tileGrid[row][col + 1]) {
          int k = (10 - row) * 7 + (col + 1);
          if (game.cellMarks[k] == 0) {
            game.cellDone[k] = 0;
            game.cellMarks[k] = 2;
          }
        }
        int k = (10 - row) * 7 + col;
        if (game.cellMarks[k] == 0) {
          game.cellDone[k] = 0;
          game.cellMarks[k] = 2;
          return;
        }
      }
    } else {
      if (row % 2 == 0) {
        if (row > 0 && MainCanvas.tileGrid[row][col] == MainCanvas.tileGrid[row - 1][col]) {
          int k = (10 - (row - 1)) * 7 + col;
          if (game.cellMarks[k] == 0) {
            game.cellDone[k] = 0;
            game.cellMarks[k] = 2;
          }
        }
        if (row > 0 && col < 6 && MainCanvas.tileGrid[row][col] == MainCanvas.tileGrid[row - 1][col + 1]) {
          int k = (10 - (row - 1)) * 7 + (col + 1);
          if (game.cellMarks[k] == 0) {
            game.cellDone[k] = 0;
            game.cellMarks[k] = 2;
          }
        }
        if (row < 10 && MainCanvas.tileGrid[row][col] == MainCanvas.tileGrid[row + 1][col]) {
          int k = (10 - (row + 1)) * 7 + col;
          if (game.cellMarks[k] == 0) {
            game.cellDone[k] = 0;
            game.cellMarks[k] = 2;
          }
        }
        if (row < 10 && col < 6 && MainCanvas.tileGrid[row][col] == MainCanvas.tileGrid[row + 1][col + 1]) {
          int k = (10 - (row + 1)) * 7 + (col + 1);
          if (game.cellMarks[k] == 0) {
            game.cellDone[k] = 0;
            game.cellMarks[k] = 2;
          }
        }
        if (col > 0 && MainCanvas.tileGrid[row][col] == MainCanvas.tileGrid[row][col - 1]) {
          int k = (10 - row) * 7 + (col - 1);
          if (game.cellMarks[k] == 0) {
            game.cellDone[k] = 0;
            game.cellMarks[k] = 2;
          }
        }
        if (col < 6 && MainCanvas.tileGrid[row][col] == MainCanvas.tileGrid[row][col + 1]) {
          int k = (10 - row) * 7 + (col + 1);
          if (game.cellMarks[k] == 0) {
            game.cellDone[k] = 0;
            game.cellMarks[k] = 2;
          }
        }
        int k = (10 - row) * 7 + col;
        if (game.cellMarks[k] == 0) {
          game.cellDone[k] = 0;
          game.cellMarks[k] = 2;
        }
      }
      if (row % 2 != 0) {
        if (row > 0 && col > 0 && MainCanvas.tileGrid[row][col] == MainCanvas.tileGrid[row - 1][col - 1]) {
          int k = (10 - (row - 1)) * 7 + (col - 1);
          if (game.cellMarks[k] == 0) {
            game.cellDone[k] = 0;
            game.cellMarks[k] = 2;
          }
        }
        if (row > 0 && MainCanvas.tileGrid[row][col] == MainCanvas.tileGrid[row - 1][col]) {
          int k = (10 - (row - 1)) * 7 + col;
          if (game.cellMarks[k] == 0) {
            game.cellDone[k] = 0;
            game.cellMarks[k] = 2;
          }
        }
        if (row < 10 && col > 0 && MainCanvas.tileGrid[row][col] == MainCanvas.tileGrid[row + 1][col - 1]) {
          int k = (10 - (row + 1)) * 7 + (col - 1);
          if (game.cellMarks[k] == 0) {
            game.cellDone[k] = 0;
            game.cellMarks[k] = 2;
          }
        }
        if (row < 10 && MainCanvas.tileGrid[row][col] == MainCanvas.tileGrid[row + 1][col]) {
          int k = (10 - (row + 1)) * 7 + col;
          if (game.cellMarks[k] == 0) {
            game.cellDone[k] = 0;
            game.cellMarks[k] = 2;
          }
        }
        if (row == 10) {
          int k = slot;
          if (game.cellMarks[slot] == 0) {
            game.cellDone[slot] = 0;
            game.cellMarks[slot] = 2;
          }
        }
        if (col > 0 && MainCanvas.tileGrid[row][col] == MainCanvas.tileGrid[row][col - 1]) {
          int k = (10 - row) * 7 + (col - 1);
          if (game.cellMarks[k] == 0) {
            game.cellDone[k] = 0;
            game.cellMarks[k] = 2;
          }
        }
        if (col < 6 && MainCanvas.tileGrid[row][col] == MainCanvas.tileGrid[row][col + 1]) {
          int k = (10 - row) * 7 + (col + 1);
          if (game.cellMarks[k] == 0) {
            game.cellDone[k] = 0;
            game.cellMarks[k] = 2;
          }
        }
        int k = (10 - row) * 7 + col;
        if (game.cellMarks[k] == 0) {
          game.cellDone[k] = 0;
          game.cellMarks[k] = 2;
        }
      }
    }
  }

  /**
   * Calls flagMatches once for a cell on row 0, or for a cell where row - 1 (drawn above, since
   * cellY grows with row) is empty in one of its two upper neighbour columns. cellVisited limits
   * this to one call per slot until it is cleared. The skipped side column follows the same
   * stagger rule as flagMatches.
   */
  public void checkUnsupported(int row, int col, int slot) {
    for (int c = col - 1; c <= col + 1; c++) {
      if (game.rowShift % 2 == 0) {
        if (row % 2 == 0) {
          if (c != col + 1 && (row > 0 && c >= 0 && MainCanvas.tileGrid[row - 1][c] == -1 || row == 0) && game.cellVisited[slot] == 0) {
            game.cellVisited[slot] = 1;
            flagMatches(row, col, slot);
          }
        } else if (c != col - 1 && (row > 0 && MainCanvas.tileGrid[row - 1][c] == -1 || row == 0) && game.cellVisited[slot] == 0) {
          game.cellVisited[slot] = 1;
          flagMatches(row, col, slot);
        }
      } else if (row % 2 != 0) {
        if (c != col + 1 && (row > 0 && c >= 0 && MainCanvas.tileGrid[row - 1][c] == -1 || row == 0) && game.cellVisited[slot] == 0) {
          game.cellVisited[slot] = 1;
          flagMatches(row, col, slot);
        }
      } else if (c != col - 1 && (row > 0 && MainCanvas.tileGrid[row - 1][c] == -1 || row == 0) && game.cellVisited[slot] == 0) {
        game.cellVisited[slot] = 1;
        flagMatches(row, col, slot);
      }
    }
  }

  /**
   * Scans from row 10 upward and returns one less than the first row where a pattern overlaps
   * edgeA in col or an adjacent column. A hit on row 0 also returns -1, the same as no hit.
   */
  public int findLandingRow(int col) {
    int j = -1;

    for (int k = 10; k >= 0; k--) {
      if (game.game.comboCells[0][0].intersects(game.game.baseCells[k][col]) || game.game.timerCells[0][0].intersects(game.game.baseCells[k][col]) || game.game.scoreCells[0][0].intersects(game.game.baseCells[k][col]) || col > 0 && game.game.comboCells[0][0].intersects(game.game.baseCells[k][col - 1]) || col > 0 && game.game.timerCells[0][0].intersects(game.game.baseCells[k][col - 1]) || col > 0 && game.game.scoreCells[0][0].intersects(game.game.baseCells[k][col - 1]) || col < 6 && game.game.comboCells[0][0].intersects(game.game.baseCells[k][col + 1]) || col < 6 && game.game.timerCells[0][0].intersects(game.game.baseCells[k][col + 1]) || col < 6 && game.game.scoreCells[0][0].intersects(game.game.baseCells[k][col + 1]) || col == 2 && game.game.comboCells[0][0].intersects(game.game.baseCells[k][col - 1])) {
        j = k - 1;

        game.boardLogic.dropIntoRow(j);
        break;
      }
    }

    return j;
  }

  /**
   * While any cell has owner 1, 2 or 3, this returns true and restarts the count. Starting from a
   * count of 0 with no active cell, it returns true three times and false on the fourth call, then
   * starts over.
   */
  public boolean advanceIdleTurns() {
    boolean moved = false;

    for (int row = 10; row >= 0; row--) {
      for (int col = 0; col < 7; col++) {
        if (MainCanvas.ownerGrid[row][col] == 1 || MainCanvas.ownerGrid[row][col] == 2 || MainCanvas.ownerGrid[row][col] == 3) {
          game.idleTurns = 0;
          moved = true;
        }
      }
    }

    if (game.idleTurns < 4) {
      moved = true;
      game.idleTurns++;
    }

    if (game.idleTurns >= 4) {
      moved = false;
      game.idleTurns = 0;
    }

    return moved;
  }

  /**
   * Follows the same pattern with a limit of 10, but the count only advances while eventIndex is
   * 7; otherwise an idle board returns false at once. Starting from 0 during event 7, it returns
   * true nine times, then false.
   */
  public boolean advanceMoveTimer() {
    boolean moving = false;

    for (int row = 10; row >= 0; row--) {
      for (int col = 0; col < 7; col++) {
        if (MainCanvas.ownerGrid[row][col] == 1 || MainCanvas.ownerGrid[row][col] == 2 || MainCanvas.ownerGrid[row][col] == 3) {
          game.pauseTicks = 0;
          moving = true;
        }
      }
    }

    if (game.pauseTicks < 10 && game.subState == 7) {
      moving = true;
      game.pauseTicks++;
    }

    if (game.pauseTicks >= 10) {
      moving = false;
      game.pauseTicks = 0;
    }

    return moving;
  }
}
