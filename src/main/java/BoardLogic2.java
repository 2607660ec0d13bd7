/**
 * Checks level progress, scores stars and moves board pieces one row down, working on the
 * MainCanvas it wraps and on the static grids of MainCanvas. isComplete and evaluateScore only
 * read levelTable rows. movePiece picks a free target cell in row+1 and reserves it in lockGrid.
 * It records the tile and the packed target in movingTileGrid and moveTargetGrid, starts a slide
 * animation on a cell sprite, and then clears the origin tile. Which two columns it tries depends
 * on both rowShift and the row's parity, so neighbouring rows behave as staggered.
 */
class BoardLogic2 {

	final MainCanvas app;
	
	BoardLogic2(MainCanvas app) {
		this.app = app;
	}
	

	public boolean isComplete() {
		int count = 0;
		for (int i=0;i< app.levelTable.length;i++){

			// Returns false at the first row whose colSolved entry is not 1.
			if (app.levelTable[i][app.colSolved] != 1)
			{
				return false;
			}
			count++;
			if (count == app.levelTable.length - 1) {
				return true;
			}


		}
		return false;
	}
	
	public int evaluateScore() {
		
		// Each row adds 1, 2 or 3 points for 0, 1 or 2 best stars, and any other value adds
		// nothing. For example, 20 rows at one star give res 40, which maps to 1, and 15 rows at
		// two stars give 45, which maps to 2.
		int res = 0;
		for (int i=0;i< app.levelTable.length;i++)
		{
			if (app.levelTable[i][app.colBestStars] == 0){
				res+=1;
			} else if (app.levelTable[i][app.colBestStars]==1) {
				res+=2;
			} else if (app.levelTable[i][app.colBestStars]==2) {
				res+=3;
			}

		}
		
		// Totals below 24 fall through to 0.
		if (res >= 24 && res < 45) return 1;
		if (res >= 45) return 2;
		
		return 0;
	}
	
	
/**
 * Moves the piece at (row, col) to row+1, and shows its tile in cell slot 10+slot.
 * Tiles -1, 9, 4 and 15 never move. row == 10 is refused because row+1 is indexed.
 */
public void movePiece(int row, int col, int slot){
	
	// Every move path reads row+1, so this guard must stay ahead of them.
	if (MainCanvas.tileGrid[row][col] == -1 || MainCanvas.tileGrid[row][col] == 9 || MainCanvas.tileGrid[row][col] == 4 || MainCanvas.tileGrid[row][col] == 15 || row == 10) return;
	
	
	// When the parity of row matches rowPhase, the targets are column col-1 and then column col.
	// Otherwise they are column col and then column col+1.
	if (app.rowShift % 2 == 0){
		// Here rowShift is even, so even rows try col-1 first and odd rows try col first.
		if (row % 2 == 0) {
			// col != 0 comes first so that short-circuiting keeps col-1 from indexing below zero.
			if (col != 0 && MainCanvas.lockGrid[row + 1][col - 1] == -1 && app.game.baseCells[row + 1][col - 1] != null && MainCanvas.ownerGrid[row + 1][col - 1] != 2 && MainCanvas.ownerGrid[row + 1][col - 1] != 3
					&& !app.game.leftCells[row][col].intersects(app.game.baseCells[row + 1][col - 1])) {
				// All tests above must pass: the target is unlocked (-1), has a base cell, is not
				// owned by 2 or 3, and its base cell does not intersect the piece's leftCells
				// shape. The origin is then given owner 1.
				app.setCellOwner(row, col, 1);
				MainCanvas.snapshotGrid[row][col] = -1;
				// Leftward moves play animation 59 plus the tile value and rightward ones play 83
				// plus it. For example, tile 2 moving left plays 61 on sprite slot 10+slot.
				app.cells[0][10+slot].setAnimation(59+ MainCanvas.tileGrid[row][col]);
				MainCanvas.movingTileGrid[row][col] = MainCanvas.tileGrid[row][col];
				
				// Packs the target as (column << 16) | row. For example, from row 2, column 3 the
				// target column 2, row 3 is stored as (2 << 16) | 3 = 131075.
				MainCanvas.moveTargetGrid[row][col] = ((col - 1) << 16) | (row + 1);
				// Setting the lock to 1 stops any other piece from claiming this cell later in the
				// same pass, because every move test requires -1.
				MainCanvas.lockGrid[row + 1][col - 1] = 1;
				// The tile is cleared last because the animation and movingTileGrid lines above
				// read it first.
				MainCanvas.tileGrid[row][col] = -1;
			} else {
				
				// Reached when col is 0 or the col-1 target fails; the straight-down cell is
				// tested against rightCells instead of leftCells.
				if (MainCanvas.lockGrid[row+1][col] == -1 && app.game.baseCells[row+1][col] != null && MainCanvas.ownerGrid[row + 1][col] != 2 && MainCanvas.ownerGrid[row + 1][col] != 3
						&& !app.game.rightCells[row][col].intersects(app.game.baseCells[row+1][col])) {
					MainCanvas.snapshotGrid[row][col] = -1;
					app.setCellOwner(row, col, 1);
					app.cells[0][10+slot].setAnimation(83+ MainCanvas.tileGrid[row][col]);
					
					MainCanvas.movingTileGrid[row][col] = MainCanvas.tileGrid[row][col];
					MainCanvas.moveTargetGrid[row][col] = (col << 16) | (row + 1);
					MainCanvas.lockGrid[row + 1][col] = 1;
					MainCanvas.tileGrid[row][col] = -1;
				}
			}
		} else {
			
			if (row % 2 != 0) {
				
				if (MainCanvas.lockGrid[row + 1][col] == -1 && app.game.baseCells[row + 1][col] != null && MainCanvas.ownerGrid[row + 1][col] != 2 && MainCanvas.ownerGrid[row + 1][col] != 3
						&& !app.game.leftCells[row][col].intersects(app.game.baseCells[row + 1][col])) {
					MainCanvas.snapshotGrid[row][col] = -1;
					app.setCellOwner(row, col, 1);
					app.cells[0][10+slot].setAnimation(59+ MainCanvas.tileGrid[row][col]);
					MainCanvas.movingTileGrid[row][col] = MainCanvas.tileGrid[row][col];
					MainCanvas.moveTargetGrid[row][col] = (col << 16) | (row + 1);
					MainCanvas.lockGrid[row + 1][col] = 1;
					MainCanvas.tileGrid[row][col] = -1;
				} else {
					
					// The col+1 target is tried only after the same-column cell has been refused.
					if (MainCanvas.lockGrid[row + 1][col + 1] == -1 && app.game.baseCells[row+1][col+1] != null && col != 6 && MainCanvas.ownerGrid[row + 1][col + 1] != 2 && MainCanvas.ownerGrid[row + 1][col + 1] != 3
							&& !app.game.rightCells[row][col].intersects(app.game.baseCells[row + 1][col + 1])) {
						MainCanvas.snapshotGrid[row][col] = -1;
						app.setCellOwner(row, col, 1);
						app.cells[0][10+slot].setAnimation(83+ MainCanvas.tileGrid[row][col]);
						MainCanvas.movingTileGrid[row][col] = MainCanvas.tileGrid[row][col];
						MainCanvas.moveTargetGrid[row][col] = ((col + 1) << 16) | (row + 1);
						MainCanvas.lockGrid[row + 1][col + 1] = 1;
						MainCanvas.tileGrid[row][col] = -1;
					}
				}
			}
		}
	} else {
		// With odd rowShift the parity roles swap: odd rows take the col-1 then col pair.
		if (row%2 != 0) {
			if (col != 0 && MainCanvas.lockGrid[row + 1][col - 1] == -1 && app.game.baseCells[row+1][col-1]!= null && MainCanvas.ownerGrid[row + 1][col - 1] != 2 && MainCanvas.ownerGrid[row + 1][col - 1] != 3
					&& !app.game.leftCells[row][col].intersects(app.game.baseCells[row+1][col-1])) {
				app.setCellOwner(row, col, 1);
				app.cells[0][10+slot].setAnimation(59+ MainCanvas.tileGrid[row][col]);
				MainCanvas.movingTileGrid[row][col] = MainCanvas.tileGrid[row][col];
				MainCanvas.moveTargetGrid[row][col] = ((col - 1) << 16) | (row + 1);
				MainCanvas.lockGrid[row + 1][col - 1] = 1;
				MainCanvas.tileGrid[row][col] = -1;
			} else {
				if (MainCanvas.lockGrid[row + 1][col] == -1 && app.game.baseCells[row+1][col] != null && MainCanvas.ownerGrid[row + 1][col] != 2 && MainCanvas.ownerGrid[row + 1][col] != 3
						&& !app.game.rightCells[row][col].intersects(app.game.baseCells[row + 1][col])) {
					app.setCellOwner(row, col, 1);
					app.cells[0][10+slot].setAnimation(83+ MainCanvas.tileGrid[row][col]);
					MainCanvas.movingTileGrid[row][col] = MainCanvas.tileGrid[row][col];
					MainCanvas.moveTargetGrid[row][col] = ((col) << 16) | (row + 1);
					MainCanvas.lockGrid[row + 1][col] = 1;
					MainCanvas.tileGrid[row][col] = -1;
				}
			}
		} else if (row%2 == 0) {
			
			// Even rows here follow the same chain as odd rows under even rowShift: col first,
			// then col+1.
			if (MainCanvas.lockGrid[row + 1][col] == -1 && app.game.baseCells[row+1][col] != null && MainCanvas.ownerGrid[row + 1][col] != 2 && MainCanvas.ownerGrid[row + 1][col] != 3
					&& !app.game.leftCells[row][col].intersects(app.game.baseCells[row+1][col])) {
				app.setCellOwner(row, col, 1);
				app.cells[0][10+slot].setAnimation(59+ MainCanvas.tileGrid[row][col]);
				MainCanvas.movingTileGrid[row][col] = MainCanvas.tileGrid[row][col];
				MainCanvas.moveTargetGrid[row][col] = ((col) << 16) | (row + 1);
				MainCanvas.lockGrid[row + 1][col] = 1;
				MainCanvas.tileGrid[row][col] = -1;
			} else {
				if (MainCanvas.lockGrid[row + 1][col+1] == -1 && app.game.baseCells[row+1][col+1] != null && col != 6 && MainCanvas.ownerGrid[row + 1][col+1] != 2 && MainCanvas.ownerGrid[row + 1][col+1] != 3
						&& !app.game.rightCells[row][col].intersects(app.game.baseCells[row+1][col+1])) {
					app.setCellOwner(row, col, 1);
					app.cells[0][10+slot].setAnimation(83+ MainCanvas.tileGrid[row][col]);
					MainCanvas.movingTileGrid[row][col] = MainCanvas.tileGrid[row][col];
					MainCanvas.moveTargetGrid[row][col] = ((col+1) << 16) | (row + 1);
					MainCanvas.lockGrid[row + 1][col + 1] = 1;
					MainCanvas.tileGrid[row][col] = -1;
				}
			}
		}
	}
}
}
