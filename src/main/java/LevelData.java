/**
 * Constant game tables, read qualified as LevelData.x. The values are plain working defaults.
 */
public interface LevelData {
	/** Save index of each save slot 0..2 (index 0 is the global record). */
	int[] slotRecords = { 1, 2, 3 };

	/** Puzzle star limits per puzzle 0..14: up to [0] moves gives 2 stars, up to [1] gives 1. */
	int[][] moveLimits = { { 2, 4 }, { 2, 4 }, { 3, 5 }, { 3, 5 }, { 3, 5 }, { 3, 5 }, { 3, 5 }, { 3, 5 },
			{ 4, 6 }, { 4, 6 }, { 4, 6 }, { 5, 7 }, { 4, 6 }, { 5, 7 }, { 5, 7 } };

	/** Level names for the intro caption, levels 0..24. */
	String[] levelNames = { "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23", "24", "25" };

	/** The same for the system-font languages. */
	String[] levelNamesWide = { "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23", "24", "25" };

	/** Arcade new-row tile types per type limit 0..13; every row non-empty. */
	int[][] rowPatterns = { { 0, 1, 2 },
			{ 0, 1, 2, 3 },
			{ 0, 1, 2, 3 },
			{ 0, 1, 2, 3, 5 },
			{ 0, 1, 2, 3, 5 },
			{ 0, 1, 2, 3, 5 },
			{ 0, 1, 2, 3, 5, 6 },
			{ 0, 1, 2, 3, 5, 6 },
			{ 0, 1, 2, 3, 5, 6 },
			{ 0, 1, 2, 3, 5, 6, 7 },
			{ 0, 1, 2, 3, 5, 6, 7 },
			{ 0, 1, 2, 3, 5, 6, 7 },
			{ 0, 1, 2, 3, 5, 6, 7 },
			{ 0, 1, 2, 3, 5, 6, 7 } };

	/**
	 * Special pieces mixed into each level 0..24 (read from level 8 on, one per mixLengths run); -1 is
	 * none. 12 is the hammer (level 8's tutorial), 15 the rainbow ball (level 14's).
	 */
	int[][] levelSpecialPieces = { { -1 }, { -1 }, { -1 }, { -1 }, { -1 }, { -1 }, { -1 }, { -1 }, { 12 }, { 12 },
			{ 12 }, { 12 }, { 12 }, { 12 }, { 12, 15 }, { 12, 15 }, { 12, 15 }, { 12, 15 }, { 12, 15 }, { 12, 15 },
			{ 12, 15 }, { 12, 15 }, { 12, 15 }, { 12, 15 }, { 12, 15 } };

	/** Scripted pieces per puzzle 0..14: each clears its board (gen_resources.py PUZZLES) in that many drops. */
	int[][] challengePieces = { { 1, 0 }, { 3, 2 }, { 1, 0, 2 }, { 0, 3, 5 }, { 6, 5, 6 }, { 2, 1, 0 }, { 6, 5, 5 },
			{ 3, 7, 2 }, { 0, 3, 2, 1 }, { 6, 5, 2, 3 }, { 7, 1, 0, 5 }, { 5, 2, 3, 6, 7 }, { 0, 6, 1, 2 }, { 1, 7, 0, 5, 3 },
			{ 2, 6, 7, 3, 5 } };

	/** Upper bound of a mix run per level 0..24 (at least 2). */
	int[] mixLengths = { 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10 };

	/**
	 * Goal per level 0..24 that opens the bonus round; -1 is none. TileUpdater compares it with the
	 * combo (GameScreen.comboCount: drops in a row that each popped balls) when a combo banner ends.
	 */
	int[] comboGoals = { 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 5, 5, 5, 5, 5 };

	/** Advance width per glyph slot (char - 32) of bitmap fonts 0..2. */
	int[][] glyphWidths = { {
			12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12,
			12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12,
			12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12,
			12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12,
			12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12 },
			{
			10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10,
			10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10,
			10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10,
			10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10,
			10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10 },
			{
			8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8,
			8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8,
			8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8,
			8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8,
			8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8 } };

	/** Glyph cell sizes of fonts 0..2 (14x18, 12x14, 10x12), in row 0 and in column 0. */
	int[][] fontCellWidths = { { 14, 12, 10 }, { 12, 12, 10 }, { 10, 10, 10 } };
	int[][] fontCellHeights = { { 18, 14, 12 }, { 14, 14, 12 }, { 12, 12, 12 } };

	/** Glyph cell sizes [language in /lang order: en, ru][font]. */
	int[][] fontWidthTable = { { 14, 12, 10 }, { 14, 12, 10 } };
	int[][] fontHeightTable = { { 18, 14, 12 }, { 18, 14, 12 } };
}
