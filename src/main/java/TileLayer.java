/*
 * Draws a tile map of 8-pixel cells that repeats in both directions, and runs small byte programs
 * per cell type when bodies touch cells. tileImage must be set before construction and
 * createBuffer called before any drawing; readLevel or loadFromResource, then setView, must come
 * before moveView. moveView redraws changed cells into a static ring buffer, and paintView copies
 * that buffer to the screen in up to four pieces. collisionAt and collisionsFor store the touched
 * cell in cellX and cellY and run its program, which can edit cells, redraw them if visible, and
 * change the public counters, event and movers.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileLayer {
	private GameLoop gameLoop;
		
	public int pickupCount;
	public int hitCount;
	public int score;
	public int bonusCount;
	/**
	 * -1 means no event; instruction 9 stores an event number here.
	 */
	public int pendingEvent = -1;
	/**
	 * Set by the tile-replacing instructions 2 and 3, and cleared by the actor instructions 5 and
	 * 6.
	 */
	public boolean changed;
	public boolean finished;
	
	/**
	 * Only bodies whose owner is this actor make collisionAt run cell programs.
	 */
	public Actor mover;
	/**
	 * Indexed by the 16-bit operand of instructions 5 and 6.
	 */
	public Actor[] movers;
		
	public int pixelWidth, pixelHeight;

	// level data
	private byte[] cells;
	private int cols, rows;
	
	private CellProgram[] cellPrograms;
	// operand bytes that follow the cell program instructions 0 to 9
	private static final byte[] operandCounts = { 0, 0, 1, 5, 0, 2, 2, 1, 1, 1 };
	/**
	 * The cell the running program acts on; collisionAt and collisionsFor set these before each
	 * run.
	 */
	private int cellX, cellY;
	private final int baseIndex;
	
	/**
	 * Added to every x position before it is turned into a cell.
	 */
	public int offsetX;
	
	// set while the mover itself triggers a cell
	private boolean cellHit;
	
	// view definition
	private int minCol, minRow, maxCol, maxRow;

	/**
	 * For each cell type from 3 up, its image tile index minus 2, stored at the type minus 3.
	 */
	private int[] tileOffsets;
	
	public static Image tileImage;
	
	// buffered view
	private static Image buffer;
	private static Graphics bufferGraphics;

	// used in the drawTile functions
	private int tilesPerRow;
	
	private int viewWidth, viewHeight;
	/**
	 * viewCol and viewRow are the first visible cell, counted across map repeats; offsetCol and
	 * offsetRow are the ring slot that holds that cell; viewCols and viewRows are the ring size.
	 */
	private int viewCol, viewRow;
	private int offsetCol, offsetRow;
	private int viewCols, viewRows;
	
	private int blankTile;
	
	public static void createBuffer (int width, int height) {
		// Same size formula as viewCols and viewRows in setView, so the ring fits: width 101 gives
		// 12 + 1 + 1 = 14 columns, or 112 pixels.
		int bufferCols = (width >> 3) + 1, bufferRows = (height >> 3) + 1;
		if ((width % 8) > 0) bufferCols++;
		if ((height % 8) > 0) bufferRows++;
		buffer = Image.createImage (bufferCols << 3, bufferRows << 3);
		bufferGraphics = buffer.getGraphics();
	}
	/**
	 * Non-negative remainder: wrapIndex(-3, 10) is 7 and wrapIndex(23, 10) is 3; max must be
	 * positive.
	 */
	public static int wrapIndex (int i, int max) {
		while (i < 0) i += max;
		if (i >= max) i %= max;
		return i;
	}

	public TileLayer (GameLoop gameLoop, int viewportWidth, int viewportHeight) {
		baseIndex = 0;
		this.gameLoop = gameLoop;
		this.viewWidth = viewportWidth;
		this.viewHeight = viewportHeight;
		tilesPerRow = tileImage.getWidth() >> 3;
	}
	public boolean moveView (int centerX, int centerY) {
		centerX += offsetX;
		
		int viewColPrev = viewCol, viewRowPrev = viewRow;
		
		// The pixel position becomes the first visible cell, clamped to the range setView allows.
		viewCol = centerX >> 3;
		viewRow = centerY >> 3;
		if (viewCol < minCol) viewCol = minCol;
		if (viewRow < minRow) viewRow = minRow;
		if (viewCol > maxCol) viewCol = maxCol;
		if (viewRow > maxRow) viewRow = maxRow;

		int viewDeltaCol = viewCol - viewColPrev;
		int viewDeltaRow = viewRow - viewRowPrev;
		
		// Returning false tells the caller that nothing was redrawn.
		if (viewDeltaCol == 0 && viewDeltaRow == 0) return false;
	
		int viewColEnd = viewCol + viewCols;
		int viewRowEnd = viewRow + viewRows;
		
		// A jump of two or more cells redraws the whole ring with its origin back at slot 0; the
		// far-off viewCol set by setView forces this on the first call.
		if (Math.abs(viewDeltaCol) >= 2 || Math.abs(viewDeltaRow) >= 2) {
			offsetCol = offsetRow = 0;
			for (int x = viewCol; x < viewColEnd; x++) {
				for (int y = viewRow; y < viewRowEnd; y++) {
					drawTile (x, y);
				}
			}
			return true;
		}
				
		// For a one-cell move, the ring origin shifts and only the exposed row or column is drawn:
		// after a move right by one, the new column lands in the slot that held the old leftmost
		// column.
		offsetCol = wrapIndex (offsetCol + viewDeltaCol, viewCols);
		offsetRow = wrapIndex (offsetRow + viewDeltaRow, viewRows);
		
		if (viewDeltaRow > 0) for (int x = viewCol; x < viewColEnd; x++) drawTile(x, viewRowEnd - 1); 
		if (viewDeltaRow < 0) for (int x = viewCol; x < viewColEnd; x++) drawTile(x, viewRow);
		if (viewDeltaCol > 0) for (int y = viewRow; y < viewRowEnd; y++) drawTile(viewColEnd - 1, y); 
		if (viewDeltaCol < 0) for (int y = viewRow; y < viewRowEnd; y++) drawTile(viewCol, y);  
						
		return true;
	}
	public void paintView (Graphics g, int centerX, int centerY) {
		// Pixel offset of the view inside its first cell.
		int screenX = centerX + offsetX - (viewCol << 3);
		int screenY = centerY - (viewRow << 3);

		// Shift binds more weakly than minus, so this is (viewCols - offsetCol) * 8 minus screenX,
		// the part from the origin slot to the buffer's right edge; with 14 columns, offsetCol 10
		// and screenX 3, x1width is 29.
		int x1width = (viewCols - offsetCol << 3) - screenX, y1height = (viewRows - offsetRow << 3) - screenY;
		int x1 = (x1width < viewWidth)?x1width:viewWidth, y1 = (y1height < viewHeight)?y1height:viewHeight;
		
		int x2 = viewWidth - x1, y2 = viewHeight - y1;
		
		// In each axis, the pieces are the ring's tail before its wrap and its head after it; the
		// first piece is shifted so the origin slot lands at screen 0.
		if (x1 > 0 && y1 > 0) {
			g.setClip (0, 0, x1, y1);
			g.drawImage (buffer, - (screenX + (offsetCol << 3)), - (screenY + (offsetRow << 3)), Graphics.LEFT | Graphics.TOP);
		}
		if (x2 > 0 && y1 > 0) {
			g.setClip (x1, 0, x2, y1);
			g.drawImage (buffer, x1, - (screenY + (offsetRow << 3)), Graphics.LEFT | Graphics.TOP);
		}
		if (x1 > 0 && y2 > 0) {
			g.setClip (0, y1, x1, y2);
			g.drawImage (buffer, - (screenX + (offsetCol << 3)), y1, Graphics.LEFT | Graphics.TOP);
		}
		if (x2 > 0 && y2 > 0) {
			g.setClip (x1, y1, x2, y2);
			g.drawImage (buffer, x1, y1, Graphics.LEFT | Graphics.TOP);
		}
	}
	private void drawTile (int x, int y) {
		// The map repeats, so cell coordinates are wrapped both to read the cell and to choose the
		// ring slot.
		int tile = toUnsigned(cells[wrapIndex(x, cols) + wrapIndex(y, rows) * cols]);
		int screenX = wrapIndex(x - viewCol + offsetCol, viewCols) << 3;
		int screenY = wrapIndex(y - viewRow + offsetRow, viewRows) << 3;
		
		int sx, sy;
		// Type 0 is blank, types 1 and 2 are image tiles 0 and 1, and higher types use their
		// tileOffsets entry plus 2.
		int index = (tile == 0)?blankTile:((tile < 3)?tile - 1:tileOffsets[tile-3] + 2);
				
		sx = index % tilesPerRow;
		sy = index / tilesPerRow;
		
		bufferGraphics.setClip(screenX, screenY, 8, 8);
		// The cell is cleared first, so blankTile, which lies past the image, leaves it empty.
		bufferGraphics.fillRect(screenX, screenY, 8, 8);
		// The clip keeps only the chosen tile; the image is shifted so that tile's corner sits on
		// the slot.
		bufferGraphics.drawImage(tileImage,	screenX - (sx << 3), screenY - (sy << 3), Graphics.LEFT | Graphics.TOP);
	}
	private void drawTileIfVisible (int x, int y) {
		// x and y are map cells; the view may lie in a later repeat of the map.
		x = viewCol + wrapIndex (x - viewCol, cols);
		// Rows wrap the same way; for columns, with cols 20 and viewCol 45, cell 7 maps to 47.
		y = viewRow + wrapIndex (y - viewRow, rows);
		if (x < viewCol || x >= viewCol + viewCols || 
			y < viewRow || y >= viewRow + viewRows) return;
		drawTile (x, y);
	}
	public int collisionAt (Body body) {
		// Only the cell under the body's position counts here.
		int x = (body.posX + offsetX) >> 3;
		int y = body.posY >> 3;
		
		// Nothing collides outside the repeated map extent set by setView.
		if (!isInBounds (x, y)) return 0;

		cellX = wrapIndex (x, cols);
		cellY = wrapIndex (y, rows);

		CellProgram cellProgram = cellPrograms[toUnsigned(cells[cellX + cellY * cols])]; 

		// A mover-owned body runs the program with cellHit set and gets bits 2 to 6 of the flags;
		// other actors get the same bits without running it, and all other bodies get bits 0 and
		// 1.
		if (mover != null && body.owner == mover) {
			cellHit = true;
			cellProgram.run();
			return (cellProgram.flags & 0x7F) >> 2;
		}
		
		if (body.owner instanceof Actor) return (cellProgram.flags & 0x7F) >> 2;
		return cellProgram.flags & 3;
	}
	
	// collision flags of all cells covered by the body's bounds
	public int collisionsFor (Body body) {
		int result = 0;
		CellProgram cellProgram;
		byte collision;
		int x1, x2, x3, x4;
		int y1, y2, y3, y4;
		int bx1, bx2, by1, by2;
		
		cellHit = false;
		
	
		// The cell range covered by the box; below, the same box is measured in 4-pixel quarter
		// cells.
		x1 = (body.posX + offsetX - body.boxLeft) >> 3;
		x2 = (body.posX + offsetX + body.boxRight) >> 3;
		y1 = (body.posY - body.boxTop) >> 3;
		y2 = (body.posY + body.boxBottom) >> 3;
		
		bx1 = (body.posX + offsetX - body.boxLeft) >> 2;
		bx2 = (body.posX + offsetX + body.boxRight) >> 2;
		by1 = (body.posY - body.boxTop) >> 2;
		by2 = (body.posY + body.boxBottom) >> 2;
			
		for (int x = x1; x <= x2; x++) 
			for (int y = y1; y <= y2; y++) {
			if (!isInBounds (x, y)) continue;
			

			cellX = wrapIndex (x, cols);
			cellY = wrapIndex (y, rows);
			
			cellProgram = cellPrograms[toUnsigned(cells[cellY * cols + cellX])];
			
			// Runs with cellHit false, so instructions under condition 1 are skipped here.
			cellProgram.run();
			
			// two collision bits for each quarter of the cell
			if (cellProgram.collision != 0) {
				// Cells without a collision byte add their whole flags byte instead.
				collision = cellProgram.collision;

				// Quarter coordinates of this cell; the bit pairs go top-left, top-right,
				// bottom-left, bottom-right, and a pair counts only if its quarter overlaps the
				// box: a box from x 18 to 22 spans quarters 4 and 5, both halves of cell 2.
				x3 = x << 1; y3 = y << 1; x4 = x3 + 1; y4 = y3 + 1;
				if (y3 >= by1 && y3 <= by2 && x3 >= bx1 && x3 <= bx2) result |= collision & 3;
				collision >>= 2;
				if (y3 >= by1 && y3 <= by2 && x4 >= bx1 && x4 <= bx2) result |= collision & 3;
				collision >>= 2;
				if (y4 >= by1 && y4 <= by2 && x3 >= bx1 && x3 <= bx2) result |= collision & 3;
				collision >>= 2;
				if (y4 >= by1 && y4 <= by2 && x4>= bx1 && x4 <= bx2) result |= collision & 3;
			}
			else result |= cellProgram.flags;
		}

		return result;
	}
	public void reset () {
		pickupCount = 0;
		hitCount = 0;
		pendingEvent = -1;
		score = 0;
		bonusCount = 0;
		changed = false;
		finished = false;
	}
	/**
	 * The stream supplies only a resource name; the level is read from that resource.
	 */
	public void loadFromResource (DataInputStream dis) throws IOException {
		String fileName = dis.readUTF();
		DataInputStream disLevel = new DataInputStream(this.getClass().getResourceAsStream(fileName));
		readLevel (disLevel);
		disLevel.close();
	}
	public void readLevel (DataInputStream dis) throws IOException {
		int len;
		byte flags;
		int i;

		// Format: cols and rows, the cells row by row, an entry count, the highest tile offset
		// index, then the entries.
		cols = dis.readShort(); rows = dis.readShort();
		cells = new byte[cols * rows];
		dis.readFully(cells);
		
		len = toUnsigned (dis.readByte());
		i = toUnsigned (dis.readByte()) + 1;
		
		blankTile = (tileImage.getWidth() * tileImage.getHeight()) >> 6;
		tileOffsets = new int[i];
		while (len > 0) {
			// Each entry is a short followed by its cell type; a stored 5 on type 4 makes drawTile
			// use image tile 4.
			int offset = dis.readShort() - 3;
			tileOffsets[toUnsigned(dis.readByte()) - 3] = offset;
			len--;
		}
		
		// default flags of every cell type
		flags = dis.readByte();
		// One program per cell type from 0 to i + 2; types 0, 1 and 2 get zero flags.
		cellPrograms = new CellProgram[i + 3];
		for (i = cellPrograms.length - 1; i >= 0; i--) {
			cellPrograms[i] = new CellProgram ();
			cellPrograms[i].flags = flags;
		}
		cellPrograms[0].flags = 0;
		cellPrograms[1].flags = 0;
		cellPrograms[2].flags = 0;
				
		// Three override lists follow, each a count and then entries: flags per type, collision
		// bytes per type, and programs.
		for (len = dis.readShort(); len > 0; len--) cellPrograms[toUnsigned(dis.readByte())].flags = dis.readByte();
		for (len = dis.readShort(); len > 0; len--) cellPrograms[toUnsigned(dis.readByte())].collision = dis.readByte();
		for (len = dis.readShort(); len > 0; len--) {
			// The length byte counts the type byte plus the program bytes.
			byte[] newProgram = new byte[toUnsigned(dis.readByte()) - 1];
			cellPrograms[toUnsigned(dis.readByte())].program = newProgram;
			dis.readFully(newProgram);
		}
	}
	public int lineOfSight (int x1, int y1, int x2, int y2, boolean hidden) {
		// Cells are counted across map repeats and wrapped only where they are read.
		int cellX = (x1 + offsetX) >> 3;
		int cellY = y1 >> 3;
		
		int targetX = (x2 + offsetX) >> 3;
		int targetY = y2 >> 3;
		
		// Direction and steps come from the eight-direction helpers in Body.
		int direction = Body.getDirection8 (x2 - x1, y2 - y1);
		int stepX = Body.dirToDx (direction);
		int stepY = Body.dirToDy (direction);
		
		int obstruction;

		// Straight lines test as many cells as the axis distance, diagonals the shorter axis
		// distance; from cell (2,5) toward (6,5), four cells are tested, starting with the start
		// cell.
		int length = (stepX == 0)?
						Math.abs(targetY - cellY):
						((stepY == 0)?
							Math.abs(targetX - cellX):
							Math.min (Math.abs(targetX - cellX), Math.abs(targetY - cellY)));
		
		while (--length >= 0) {
			obstruction = cellPrograms[toUnsigned(cells[wrapIndex (cellX, cols) + wrapIndex (cellY, rows) * cols])].flags & 0x7F;
			// hidden selects bits 2 to 6 of the flags, otherwise bits 0 and 1.
			obstruction = (hidden)?obstruction >> 2:obstruction & 3;
			if (obstruction != 0) return obstruction;
			
			cellX += stepX; cellY += stepY;
		}
		
		return 0;
	}
	public void setView (int minCol, int minRow, int maxCol, int maxRow) {
		// The bounds count whole map repeats: with cols 40, setView(0, 0, 3, 1) spans 120 columns,
		// or 960 pixels.
		int mapCols = (maxCol - minCol) * cols;
		int mapRows = (maxRow - minRow) * rows;
				
		pixelWidth = mapCols << 3;
		pixelHeight = mapRows << 3;

		viewCols = (viewWidth >> 3) + 1;
		if ((viewWidth % 8) > 0) viewCols++;
		// The ring never exceeds the map extent.
		if (viewCols > mapCols) viewCols = mapCols;
		
		viewRows = (viewHeight >> 3) + 1;
		if ((viewHeight % 8) > 0) viewRows++;
		if (viewRows > mapRows) viewRows = mapRows;
		
		this.minCol = minCol * cols;
		this.minRow = minRow * rows;
		// maxCol and maxRow are the last allowed first-visible cell.
		this.maxCol = maxCol * cols - viewCols;
		this.maxRow = maxRow * rows - viewRows;
		
		// Far from any real column, so the next moveView sees a jump and redraws everything;
		// halving keeps the subtraction from overflowing.
		viewCol = Integer.MIN_VALUE / 2;
	}
	
	private boolean isInBounds (int x, int y) {
		// Covers the whole extent from setView, not only the visible part.
		return (x >= minCol && x < maxCol + viewCols && y >= minRow && y < maxRow + viewRows);
	}
	public static int toUnsigned (byte b) {
		return (b < 0)?b + 256:b;
	}
	/**
	 * Flags, collision byte and optional program for one cell type; run acts on the cell in cellX
	 * and cellY.
	 */
	private class CellProgram {
		byte flags;
		byte collision;
		byte[] program;
		
		void run () {
			if (program == null) return;
			
			// 0: always, 1: only while the mover triggers the cell, 2: only otherwise
			byte condition = 0;
			for (int i = 0; i < program.length; i++) {
				// The condition set by instruction 7 applies until the next 7; it starts as 0 for
				// every run. A skipped instruction's operand bytes are skipped with it.
				if (program[i] != 7 && !(condition == 0 || condition == 1 && cellHit || condition == 2 && !cellHit)) {
					// Opcodes outside 0 to 9 skip no operands.
					if (program[i] >= 0 && program[i] < operandCounts.length) i += operandCounts[program[i]];
					continue;
				}

				switch (program[i]) {
				case 0: // remove the tile, count a pickup
					cells[cellY * cols + cellX] = 0;
					pickupCount++;
					drawTileIfVisible (cellX, cellY);
					break;
				case 1: // remove the tile, count a hit
					cells[cellY * cols + cellX] = 0;
					hitCount++;
					drawTileIfVisible (cellX, cellY);
					break;
				case 2: // replace the tile
					changed = true;
					cells[cellX + cellY * cols] = program[++i];
					drawTileIfVisible (cellX, cellY);
					break;
				case 3: // replace a tile elsewhere
					changed = true;
					
					// The operands are big-endian 16-bit cell coordinates, used without wrapping,
					// then the new cell byte.
					int newX = (program[++i] & 0xFF) << 8 | (program[++i] & 0xFF) << 0;
					int newY = (program[++i] & 0xFF) << 8 | (program[++i] & 0xFF) << 0;
					
					cells[newX + newY * cols] = program[++i];
					
					drawTileIfVisible (newX, newY);
					break;
				case 4: // end of level
					finished = true;
					break;
				case 5: // start an actor
					changed = false;
					Actor actor = movers[(program[++i] & 0xFF) << 8 | (program[++i] & 0xFF) << 0];
					
					// An actor that is already visible is left running.
					if (!actor.visible) {
						actor.setVisible(true);
						actor.reset();
						actor.startAnimation();
					}
					break;
				case 6: // remove an actor
					changed = false;
					Body dActor = movers[(program[++i] & 0xFF) << 8 | (program[++i] & 0xFF) << 0];
					dActor.setVisible(false);
					dActor.update();
					break;
				case 7: // condition for the following instructions
					condition = program[++i];
					break;
				case 8: // remove the tile, add points
					cells[cellY * cols + cellX] = 0;
					int points = program[++i];
					// A negative operand counts a bonus: -3 adds 300 points and one bonus.
					if (points < 0) { points = - points; bonusCount++; }
					score += points * 100;
					drawTileIfVisible (cellX, cellY);
					break;
				case 9: // raise an event
					pendingEvent = program[++i];
					break;
				}
			}
		}
	}
}
