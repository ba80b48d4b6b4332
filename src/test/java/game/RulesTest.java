package game;

import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import emu.Emulator;
import gui.AccountRecord;

/**
 * The rules of Chinese chess as Board and Piece apply them: the local seat at the bottom (rows 5-9),
 * moves checked by Piece.canMoveTo, applied by PlayerView.makeMove and taken back by undoMove.
 */
public class RulesTest {

	private static Emulator emu;
	private static GameCanvas canvas;
	private Piece[][] cells;
	private PlayerView me;
	private PlayerView other;

	@BeforeClass
	public static void startEmulator() {
		emu = Emulator.start();
		emu.onUi(() -> canvas = new GameCanvas(emu.midlet(), null));
		canvas.state = new AccountRecord();
		// The silent replay mode: no sound, and a taken general only marks surrendered.
		canvas.hostTurn = true;
	}

	@AfterClass
	public static void stop() {
		emu.stop();
	}

	@Before
	public void openingPosition() {
		canvas.board.clearBoard();
		canvas.board.moves.removeAllElements();
		me = canvas.players[0];
		other = canvas.players[1];
		me.setSeat(0);
		other.setSeat(1);
		cells = canvas.board.cells;
	}

	private boolean can(int fx, int fy, int tx, int ty) {
		return cells[fx][fy].canMoveTo(cells, tx, ty);
	}

	/** Moves a piece on the board as movePiece does, without recording it. */
	private void put(int fx, int fy, int tx, int ty) {
		cells[tx][ty] = cells[fx][fy];
		cells[fx][fy] = null;
		cells[tx][ty].setPosition(tx, ty);
	}

	private void clearExceptGenerals() {
		for (int c = 0; c < 9; c++) {
			for (int r = 0; r < 10; r++) {
				if (cells[c][r] != null && cells[c][r].kind != 5) {
					cells[c][r] = null;
				}
			}
		}
	}

	private Piece chariotAt(int c, int r) {
		Piece p = new Piece(canvas, 0, 0);
		p.kind = 1;
		p.setPosition(c, r);
		return cells[c][r] = p;
	}

	@Test
	public void chariotHorseElephantAdvisorGeneral() {
		assertEquals(1, cells[0][9].kind);
		assertTrue(can(0, 9, 0, 7));
		assertFalse("own soldier in the way", can(0, 9, 0, 5));
		assertFalse("diagonal", can(0, 9, 1, 8));

		assertTrue(can(1, 9, 2, 7));
		assertTrue(can(1, 9, 0, 7));
		assertFalse("leg blocked by the elephant", can(1, 9, 3, 8));
		assertFalse(can(1, 9, 1, 7));

		assertTrue(can(2, 9, 4, 7));
		assertFalse("one step", can(2, 9, 3, 8));
		put(2, 9, 2, 5);
		assertFalse("across the river", can(2, 5, 4, 3));
		put(2, 5, 2, 9);
		put(0, 6, 3, 8);
		assertFalse("eye blocked", can(2, 9, 4, 7));

		assertTrue(can(5, 9, 4, 8));
		assertFalse("straight", can(5, 9, 5, 8));
		put(5, 9, 5, 7);
		assertFalse("out of the palace", can(5, 7, 6, 6));

		assertTrue(can(4, 9, 4, 8));
		assertFalse("diagonal", can(4, 9, 5, 8));
		assertFalse("two steps", can(4, 9, 4, 7));
		put(4, 9, 4, 7);
		assertFalse("out of the palace", can(4, 7, 4, 6) || can(4, 7, 4, 5));
	}

	@Test
	public void cannonAndSoldier() {
		assertTrue(can(1, 7, 1, 3));
		assertTrue(can(1, 7, 4, 7));
		assertTrue("jumps exactly one piece to take", can(1, 7, 1, 0));
		assertFalse("takes only by jumping", can(1, 7, 1, 2));
		put(0, 6, 1, 5);
		assertFalse("two pieces between", can(1, 7, 1, 0));

		assertTrue(can(2, 6, 2, 5));
		assertFalse("sideways before the river", can(2, 6, 3, 6));
		put(2, 6, 2, 4);
		assertTrue("sideways across the river", can(2, 4, 3, 4));
		assertTrue("forward takes", can(2, 4, 2, 3));
		assertFalse("never back", can(2, 4, 2, 5));
	}

	@Test
	public void generalsMayNotFaceEachOther() {
		clearExceptGenerals();
		put(4, 0, 3, 0);
		assertFalse("open file to the other general", can(4, 9, 3, 9));
		assertTrue(can(4, 9, 5, 9));
		chariotAt(3, 5);
		assertTrue("covered", can(4, 9, 3, 9));
		cells[3][5] = null;
		put(3, 0, 4, 0);
		// A chariot between them is their only cover: it may move along the file but not off it.
		chariotAt(4, 5);
		assertTrue(can(4, 5, 4, 6));
		assertFalse(can(4, 5, 3, 5));
		// A piece on that file beyond a general is no cover and may leave it.
		put(4, 9, 4, 8);
		chariotAt(4, 9);
		assertTrue(can(4, 9, 3, 9));
	}

	@Test
	public void captureIsRecordedAndUndone() {
		Piece cannon = cells[1][7];
		Piece horse = cells[1][0];
		me.makeMove(1, 7, 1, 0);
		assertSame(cannon, cells[1][0]);
		assertNull(cells[1][7]);
		assertFalse(horse.visible);
		assertEquals(2, canvas.board.moves.size());
		assertTrue(((MoveRecord) canvas.board.moves.elementAt(0)).isVoid());

		// The other seat sends its own bottom-side coordinates; (0,9)->(0,8) lands on (8,0)->(8,1).
		Piece chariot = cells[8][0];
		other.makeMove(0, 9, 0, 8);
		assertSame(chariot, cells[8][1]);

		// Undoing the own move also takes back the reply after it.
		me.undoMove();
		assertSame(chariot, cells[8][0]);
		assertSame(cannon, cells[1][7]);
		assertSame(horse, cells[1][0]);
		assertTrue(horse.visible);
		assertEquals(0, canvas.board.moves.size());
	}

	@Test
	public void takingTheGeneralEndsTheGame() {
		clearExceptGenerals();
		chariotAt(4, 5);
		assertTrue(can(4, 5, 4, 0));
		me.makeMove(4, 5, 4, 0);
		assertTrue(me.surrendered);
	}

	/** A four-move cycle from the first move on is no repetition to punish, and must not fail. */
	@Test
	public void earlyRepetitionIsNoDeadlock() {
		for (int i = 0; i < 5; i++) {
			me.makeMove(1, 9, 2, 7);
			other.makeMove(1, 9, 2, 7);
			me.makeMove(2, 7, 1, 9);
			other.makeMove(2, 7, 1, 9);
		}
		assertEquals(20, canvas.board.moves.size());
		assertEquals(2, cells[1][9].kind);
		assertEquals(2, cells[7][0].kind);
	}
}
