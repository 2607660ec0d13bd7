/**
 * Move and scoring rules over the shared MainCanvas board, whose tables and grids this class reads
 * and writes directly.
 */
class BoardLogic2 {

	final MainCanvas app;
	
	BoardLogic2(MainCanvas app) {
		this.app = app;
	}
	

	/**
	 * Returns true once the first length-1 rows of column markCol each hold 1. A table with fewer
	 * than two rows gives false.
	 */
	public boolean isComplete() {
		int count = 0;
		for (int i=0;i< app.levelTable.length;i++){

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
	
	/**
	 * Each row's firstCol value 0, 1 or 2 scores 1, 2 or 3, and any other value scores nothing.
	 * For example, 12 rows of 1 sum to 24, giving rank 1.
	 */
	public int evaluateScore() {
		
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
		
		// Totals 24 to 44 give 1, 45 and above give 2, and anything below 24 gives 0.
		if (res >= 24 && res < 45) return 1;
		if (res >= 45) return 2;
		
		return 0;
	}
	
	
/**
 * Moves the piece at (x, y) one column right, to x+1, and shows its tile in cell slot 10+n. Tiles
 * -1, 9, 4 and 15 never move. x == 10 is refused because x+1 is indexed.
 */
public void movePiece(int x, int y, int n){
	
	// Every move path reads x+1, so this guard must stay ahead of them.
	if (MainCanvas.tileGrid[x][y] == -1 || MainCanvas.tileGrid[x][y] == 9 || MainCanvas.tileGrid[x][y] == 4 || MainCanvas.tileGrid[x][y] == 15 || x == 10) return;
	
	
	// When the parity of x matches rowPhase, the targets are row y-1 and then row y. Otherwise
	// they are row y and then row y+1.
	if (app.rowShift % 2 == 0){
		if (x % 2 == 0) {
			// y != 0 comes first so that short-circuiting keeps y-1 from indexing below zero.
			if (y != 0 && MainCanvas.lockGrid[x + 1][y - 1] == -1 && app.game.baseCells[x + 1][y - 1] != null && MainCanvas.ownerGrid[x + 1][y - 1] != 2 && MainCanvas.ownerGrid[x + 1][y - 1] != 3
					&& !app.game.leftCells[x][y].intersects(app.game.baseCells[x + 1][y - 1])) {
				app.setCellOwner(x, y, 1);
				MainCanvas.snapshotGrid[x][y] = -1;
				// Frame 59+tile is used for the curCells target and 83+tile for the altCells
				// target. tileGrid must still hold the tile here and in the next line, before it
				// is cleared.
				app.cells[0][10+n].setAnimation(59+ MainCanvas.tileGrid[x][y]);
				MainCanvas.movingTileGrid[x][y] = MainCanvas.tileGrid[x][y];
				
				// Packs the target as (row << 16) | column. For example, x=2, y=3 stores (2 << 16)
				// | 3 = 131075.
				MainCanvas.moveTargetGrid[x][y] = ((y - 1) << 16) | (x + 1);
				// Claims the target cell so that no other piece can move into it while the lock is
				// 1.
				MainCanvas.lockGrid[x + 1][y - 1] = 1;
				MainCanvas.tileGrid[x][y] = -1;
			} else {
				
				// A target is refused when it is already locked, has no next cell, has owner 2 or
				// 3, or collides with the moving cell.
				if (MainCanvas.lockGrid[x+1][y] == -1 && app.game.baseCells[x+1][y] != null && MainCanvas.ownerGrid[x + 1][y] != 2 && MainCanvas.ownerGrid[x + 1][y] != 3
						&& !app.game.rightCells[x][y].intersects(app.game.baseCells[x+1][y])) {
					MainCanvas.snapshotGrid[x][y] = -1;
					app.setCellOwner(x, y, 1);
					app.cells[0][10+n].setAnimation(83+ MainCanvas.tileGrid[x][y]);
					
					MainCanvas.movingTileGrid[x][y] = MainCanvas.tileGrid[x][y];
					MainCanvas.moveTargetGrid[x][y] = (y << 16) | (x + 1);
					MainCanvas.lockGrid[x + 1][y] = 1;
					MainCanvas.tileGrid[x][y] = -1;
				}
			}
		} else {
			
			if (x % 2 != 0) {
				
				if (MainCanvas.lockGrid[x + 1][y] == -1 && app.game.baseCells[x + 1][y] != null && MainCanvas.ownerGrid[x + 1][y] != 2 && MainCanvas.ownerGrid[x + 1][y] != 3
						&& !app.game.leftCells[x][y].intersects(app.game.baseCells[x + 1][y])) {
					MainCanvas.snapshotGrid[x][y] = -1;
					app.setCellOwner(x, y, 1);
					app.cells[0][10+n].setAnimation(59+ MainCanvas.tileGrid[x][y]);
					MainCanvas.movingTileGrid[x][y] = MainCanvas.tileGrid[x][y];
					MainCanvas.moveTargetGrid[x][y] = (y << 16) | (x + 1);
					MainCanvas.lockGrid[x + 1][y] = 1;
					MainCanvas.tileGrid[x][y] = -1;
				} else {
					
					if (MainCanvas.lockGrid[x + 1][y + 1] == -1 && app.game.baseCells[x+1][y+1] != null && y != 6 && MainCanvas.ownerGrid[x + 1][y + 1] != 2 && MainCanvas.ownerGrid[x + 1][y + 1] != 3
							&& !app.game.rightCells[x][y].intersects(app.game.baseCells[x + 1][y + 1])) {
						MainCanvas.snapshotGrid[x][y] = -1;
						app.setCellOwner(x, y, 1);
						app.cells[0][10+n].setAnimation(83+ MainCanvas.tileGrid[x][y]);
						MainCanvas.movingTileGrid[x][y] = MainCanvas.tileGrid[x][y];
						MainCanvas.moveTargetGrid[x][y] = ((y + 1) << 16) | (x + 1);
						MainCanvas.lockGrid[x + 1][y + 1] = 1;
						MainCanvas.tileGrid[x][y] = -1;
					}
				}
			}
		}
	} else {
		if (x%2 != 0) {
			if (y != 0 && MainCanvas.lockGrid[x + 1][y - 1] == -1 && app.game.baseCells[x+1][y-1]!= null && MainCanvas.ownerGrid[x + 1][y - 1] != 2 && MainCanvas.ownerGrid[x + 1][y - 1] != 3
					&& !app.game.leftCells[x][y].intersects(app.game.baseCells[x+1][y-1])) {
				app.setCellOwner(x, y, 1);
				app.cells[0][10+n].setAnimation(59+ MainCanvas.tileGrid[x][y]);
				MainCanvas.movingTileGrid[x][y] = MainCanvas.tileGrid[x][y];
				MainCanvas.moveTargetGrid[x][y] = ((y - 1) << 16) | (x + 1);
				MainCanvas.lockGrid[x + 1][y - 1] = 1;
				MainCanvas.tileGrid[x][y] = -1;
			} else {
				if (MainCanvas.lockGrid[x + 1][y] == -1 && app.game.baseCells[x+1][y] != null && MainCanvas.ownerGrid[x + 1][y] != 2 && MainCanvas.ownerGrid[x + 1][y] != 3
						&& !app.game.rightCells[x][y].intersects(app.game.baseCells[x + 1][y])) {
					app.setCellOwner(x, y, 1);
					app.cells[0][10+n].setAnimation(83+ MainCanvas.tileGrid[x][y]);
					MainCanvas.movingTileGrid[x][y] = MainCanvas.tileGrid[x][y];
					MainCanvas.moveTargetGrid[x][y] = ((y) << 16) | (x + 1);
					MainCanvas.lockGrid[x + 1][y] = 1;
					MainCanvas.tileGrid[x][y] = -1;
				}
			}
		} else if (x%2 == 0) {
			
			if (MainCanvas.lockGrid[x + 1][y] == -1 && app.game.baseCells[x+1][y] != null && MainCanvas.ownerGrid[x + 1][y] != 2 && MainCanvas.ownerGrid[x + 1][y] != 3
					&& !app.game.leftCells[x][y].intersects(app.game.baseCells[x+1][y])) {
				app.setCellOwner(x, y, 1);
				app.cells[0][10+n].setAnimation(59+ MainCanvas.tileGrid[x][y]);
				MainCanvas.movingTileGrid[x][y] = MainCanvas.tileGrid[x][y];
				MainCanvas.moveTargetGrid[x][y] = ((y) << 16) | (x + 1);
				MainCanvas.lockGrid[x + 1][y] = 1;
				MainCanvas.tileGrid[x][y] = -1;
			} else {
				if (MainCanvas.lockGrid[x + 1][y+1] == -1 && app.game.baseCells[x+1][y+1] != null && y != 6 && MainCanvas.ownerGrid[x + 1][y+1] != 2 && MainCanvas.ownerGrid[x + 1][y+1] != 3
						&& !app.game.rightCells[x][y].intersects(app.game.baseCells[x+1][y+1])) {
					app.setCellOwner(x, y, 1);
					app.cells[0][10+n].setAnimation(83+ MainCanvas.tileGrid[x][y]);
					MainCanvas.movingTileGrid[x][y] = MainCanvas.tileGrid[x][y];
					MainCanvas.moveTargetGrid[x][y] = ((y+1) << 16) | (x + 1);
					MainCanvas.lockGrid[x + 1][y + 1] = 1;
					MainCanvas.tileGrid[x][y] = -1;
				}
			}
		}
	}
}
}
