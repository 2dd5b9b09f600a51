/*
 * Plays the game end to end from one JUnit class. Static setup copies standard output into a
 * buffer and starts a daemon thread that records each change of Level's state field. It then
 * launches the emulator on its own thread and keeps the Level instance the game creates. Tests run
 * in name order and depend on each other, each starting on the screen the previous one left, so
 * reordering or skipping one breaks the next. They act through keyPressed and keyReleased with
 * sleeps between, read private Level fields by reflection, and later tests read back record stores
 * that earlier ones wrote.
 */
package TaldaRo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Starts the MIDlet once on MicroEmulator's headless host and plays it through the canvas's own
 * key handling, one test a job, in the order a player would meet them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TaldaRoTest
{
	/**
	 * Holds everything printed to standard output, so tests can search for the lines the
	 * DeviceControl calls print, such as the lights settings.
	 */
	private static final StringBuffer out = new StringBuffer();
	/**
	 * Successive distinct values of Level's state: a run of 9, 9, 0, 1 is stored as 9, 0, 1, so
	 * the list reads as the order of screens shown.
	 */
	private static final Vector<Integer> states = new Vector<Integer>();
	private static Level level;

	@BeforeClass
	public static void startMidlet()
	{
		// Keeps the real console so output stays visible while it is also captured.
		final PrintStream console = System.out;
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b)
			{
				console.write(b);
				// Each byte becomes one char, which is enough for the ASCII text the tests search
				// for.
				out.append((char) b);
			}
		}, true));
		Thread sampler = new Thread() {
			public void run()
			{
				while (true) {
					int s = state();
					// Adds a value only when it differs from the last one stored; the stored
					// Integer is unboxed before the comparison.
					if (states.isEmpty() || states.get(states.size() - 1) != s) states.add(s);
					TaldaRoTest.sleep(10);
				}
			}
		};
		// Daemon, so its endless loop does not keep the JVM running after the tests finish.
		sampler.setDaemon(true);
		sampler.start();
		new Thread() {
			public void run()
			{
				// The system class loader flag loads the MIDlet's classes through the same loader
				// as this test, which the read of Level.instance below relies on.
				org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "TaldaRo.TaldaRoMidlet"});
			}
		}.start();
		// Thirty seconds covers emulator start-up before the game has created its canvas.
		waitFor("the canvas", 30000, () -> Level.instance != null);
		level = Level.instance;
	}

	@Test
	public void t01_startShowsSplashThenMenu()
	{
		waitForMenu();
		// loading the splash, the white splash, the blue splash, then the menu
		assertTrue("states seen " + states, states.toString().contains("9, 0, 1, "));
		assertTrue(out.indexOf("DeviceControl: lights 0 at 100") >= 0);
		assertNotNull("theme playing", Level.sound.music);
	}

	@Test
	public void t02_menuWrapsAndSelectOpensRow()
	{
		waitForMenu();
		press(level.getKeyCode(Canvas.UP));
		// The menu wraps: UP from row 0 gives row 4, and DOWN from 4 gives 0 again.
		assertEquals(4, field("menuIndex"));
		press(level.getKeyCode(Canvas.DOWN));
		assertEquals(0, field("menuIndex"));
		// Two DOWN presses from row 0 select row 2, which opens the help screen.
		press(level.getKeyCode(Canvas.DOWN));
		press(level.getKeyCode(Canvas.DOWN));
		press(level.getKeyCode(Canvas.FIRE));
		waitFor("help screen", 5000, () -> state() == 3);
	}

	@Test
	public void t03_screensReturnAndOptionsAreSaved() throws Exception
	{
		press(level.getKeyCode(Canvas.LEFT));
		waitForMenu();
		press(level.getKeyCode(Canvas.DOWN));
		press(level.getKeyCode(Canvas.FIRE));
		waitFor("high scores", 5000, () -> state() == 7);
		press(level.getKeyCode(Canvas.RIGHT));
		waitForMenu();
		press(level.getKeyCode(Canvas.UP));
		press(level.getKeyCode(Canvas.UP));
		press(level.getKeyCode(Canvas.FIRE));
		waitFor("options", 5000, () -> state() == 4);
		// In options, FIRE acts on the current row and DOWN moves on. This sequence turns sound
		// off, then vibration off, and the third FIRE returns to the menu.
		press(level.getKeyCode(Canvas.FIRE));
		press(level.getKeyCode(Canvas.DOWN));
		press(level.getKeyCode(Canvas.FIRE));
		press(level.getKeyCode(Canvas.DOWN));
		press(level.getKeyCode(Canvas.FIRE));
		waitForMenu();
		assertFalse(Level.sound.soundOn || Level.sound.vibrationOn);
		// The false argument means the store must already exist. Options wrote one record of two
		// bytes, both zero with both switches off.
		RecordStore store = RecordStore.openRecordStore("settings", false);
		assertEquals(1, store.getNumRecords());
		assertEquals("[0, 0]", java.util.Arrays.toString(store.getRecord(1)));
		store.closeRecordStore();
	}

	@Test
	public void t04_playMovesJumpsTogglesBlocksAndFires()
	{
		press(level.getKeyCode(Canvas.FIRE));
		// Level loading may be slow, hence the 60 s limit before both state 5 and gameReady hold.
		waitFor("level 00", 60000, () -> state() == 5 && (Boolean) field("gameReady"));
		assertEquals(0, field("levelIndex"));
		Player player = level.player;
		assertEquals(12, player.getX());
		Image screen = Image.createImage(level.screenWidth, level.screenHeight);
		level.paint(screen.getGraphics());
		int[] digit = new int[1];
		// Reads one pixel 22 px left of the right edge and 3 px down. Anything other than opaque
		// black counts as a score digit drawn there.
		screen.getRGB(digit, 0, 1, level.screenWidth - 22, 3, 1, 1);
		assertTrue("score digit at the top right", digit[0] != 0xFF000000);
		// Red is inserted at index 1 behind blue, then brought to front. Pixel (1,1) must come out
		// red, showing that the front layer paints last.
		LayerManager layers = new LayerManager();
		Sprite2 back = square(0xFF0000);
		layers.insertLayer(square(0x0000FF), 0);
		layers.insertLayer(back, 1);
		layers.bringToFront(back);
		Image overlap = Image.createImage(4, 4);
		layers.paintLayers(overlap.getGraphics(), 0, 0);
		overlap.getRGB(digit, 0, 1, 1, 1, 1, 1);
		assertEquals("the layer brought to front is painted last", 0xFFFF0000, digit[0]);
		// Holds Canvas.KEY_NUM6 (54) for 1.6 s. The player must walk past x 30 and pick up both
		// fireball items on the way.
		hold(54, 1600);
		assertTrue(player.getX() > 30);
		assertEquals("both fireball items taken", 2, player.fireballCount);

		// KEY_NUM2 (50) jumps. The 2 bit of player.state is set while airborne, and the 2 and 4
		// bits are both clear once it has landed.
		press(50);
		waitFor("jump", 500, () -> (player.state & 2) != 0);
		waitFor("landing", 2000, () -> (player.state & 6) == 0);

		// Row 6 is copied before KEY_NUM5 (53) so the cell it changes can be found. That cell
		// becomes 1, and a second press sets it back to 0.
		int[] row = level.tiles[6].clone();
		press(53);
		int placed = changedCell(row, level.tiles[6]);
		assertEquals(1, level.tiles[6][placed]);
		sleep(400);
		press(53);
		assertEquals(0, level.tiles[6][placed]);

		// KEY_NUM4 (52) is pressed before KEY_NUM0 (48). Firing spends one of the two fireballs
		// and leaves a live projectile on the player.
		press(52);
		press(48);
		assertNotNull(player.fireball);
		assertEquals(1, player.fireballCount);
	}

	@Test
	public void t05_enemiesAndTraps()
	{
		Player player = level.player;
		int lives = player.lives;
		// Nothing is pressed here: the patroller walks into the player. Afterwards the level is
		// rebuilt, with the player back at x 12, cell [6][2] holding 0x40 again and one patroller
		// present.
		waitFor("the patroller to reach the player", 15000, () -> player.lives == lives - 1);
		waitFor("level 00 reloaded", 3000, () -> player.getX() == 12 && level.tiles[6][2] == 0x40 && count(Patroller.class) == 1);

		int score = player.score;
		press(48);
		waitFor("the fireball to kill the patroller", 8000, () -> count(Patroller.class) == 0);
		assertEquals(score + 10, player.score);
		// The player's own fireball is also a Projectile, so it is left out of the count before
		// deciding that a spawner fired.
		waitFor("the spawner to fire", 7000, () -> count(Projectile.class) > (player.fireball == null ? 0 : 1));
	}

	@Test
	public void t06_itemsKeyAndExit()
	{
		Player player = level.player;
		int score = player.score;
		// Only keyPressed is called, so KEY_NUM6 stays down across all the waits until the next
		// level has loaded. The score then gains 10 for the item and 100 for the exit.
		level.keyPressed(54);
		waitFor("score item", 8000, () -> player.score == score + 10);
		assertEquals(3, level.tiles[6][14]);
		waitFor("the key to open the door", 8000, () -> level.tiles[6][14] == 13);
		waitFor("level 01", 8000, () -> level.tiles != null && level.tiles[5][11] == 0x0C);
		assertEquals(1, field("levelIndex"));
		level.keyReleased(54);
		assertEquals(score + 10 + 100, player.score);
	}

	@Test
	public void t07_tileAndScoreRules()
	{
		// -7 reaches keyPressed as the right soft key and pauses, so the tile edits below are made
		// on a paused game.
		level.keyPressed(-7);
		assertTrue((Boolean) field("paused"));
		TileLayer map = (TileLayer) field("tileMap");
		int[] row = level.tiles[4];

		row[10] = 0x31;
		// setTile keeps the high bits and replaces the low ones: 0x31 becomes 0x30 | 12 = 0x3C,
		// which the tile map shows as 2.
		level.setTile(10, 4, 12);
		assertEquals(0x3C, row[10]);
		assertEquals(2, map.grid[4][10]);
		row[10] = 0x30;
		level.updateTile(10, 4);
		assertEquals(14, map.grid[4][10]);

		// toggleTile leaves an item cell untouched and puts 1 into an empty cell. useTile turns 1
		// into 12, and 12 into 0. Toggling clears a 12 as well, and a cell holding 2 still holds 2
		// after both calls.
		level.toggleTile(10, 4);
		assertEquals("an item cell takes no block", 0x30, row[10]);
		level.toggleTile(11, 4);
		assertEquals(1, row[11]);
		level.useTile(11, 4);
		assertEquals(12, row[11]);
		level.toggleTile(11, 4);
		assertEquals(0, row[11]);
		row[12] = 12;
		level.useTile(12, 4);
		assertEquals(0, row[12]);
		row[12] = 2;
		level.toggleTile(12, 4);
		level.useTile(12, 4);
		assertEquals(2, row[12]);
		// Cells 10 and 12 are emptied again before the digger checks that follow.
		row[10] = row[12] = 0;

		Player player = level.player;
		ImageStrip diggerStrip = (ImageStrip) field("diggerStrip");
		Digger digger = new Digger(diggerStrip);
		digger.setPosition(27, 48);
		digger.state = 3;
		row[3] = 1;
		// A digger in state 3 clears the block at cell 3 of row 4 in one update of 16.
		digger.update(level, 16);
		assertEquals("the digger clears the block ahead", 0, row[3]);
		int before = player.score;
		digger = new Digger(diggerStrip);
		digger.setPosition(27, 59);
		digger.state = 1;
		assertEquals("a falling digger crosses a cell edge", 3, digger.update(level, 100));
		Projectile fireball = player.fireball;
		// The player's fireball is swapped for a fresh Projectile on the digger's spot and
		// restored afterwards, so the real shot is left alone.
		player.fireball = new Projectile((ImageStrip) field("bulletStrip"), 0);
		player.fireball.setPosition(27, 48);
		digger = new Digger(diggerStrip);
		digger.setPosition(27, 48);
		assertEquals("a fireball kills the digger", 3, digger.update(level, 16));
		player.fireball = fireball;
		// The two updates that return 3 add 25 to the score in all, checked as 15 + 10.
		assertEquals(before + 15 + 10, player.score);

		int score = player.score, stage = player.stage, lives = player.lives;
		player.score = 290;
		player.stage = 1;
		player.lives = 5;
		// From 290 at stage 1, adding 10 reaches stage 2 and raises lives from 5 to 6. A further
		// 1000 advances only one stage, and with 9 lives the call leaves 9.
		level.addScore(10);
		assertEquals(2, player.stage);
		assertEquals(6, player.lives);
		level.addScore(1000);
		assertEquals("one stage a call", 3, player.stage);
		player.lives = 9;
		level.addScore(1000);
		assertEquals(9, player.lives);
		player.score = score;
		player.stage = stage;
		player.lives = lives;
		press(level.getKeyCode(Canvas.FIRE));
		assertFalse((Boolean) field("paused"));
	}

	@Test
	public void t08_pauseResumesOrEnds()
	{
		// The pause menu opens on choice 0. After DOWN, LEFT then FIRE resumes play; on a second
		// pause, UP then FIRE ends the game.
		press(-7);
		assertTrue((Boolean) field("paused"));
		assertEquals(0, field("pauseChoice"));
		press(level.getKeyCode(Canvas.DOWN));
		assertEquals(1, field("pauseChoice"));
		press(level.getKeyCode(Canvas.LEFT));
		press(level.getKeyCode(Canvas.FIRE));
		assertFalse((Boolean) field("paused"));
		assertFalse(level.gameOver);

		press(-7);
		press(level.getKeyCode(Canvas.UP));
		press(level.getKeyCode(Canvas.FIRE));
		assertTrue(level.gameOver);
		waitForMenu();
	}

	@Test
	public void t09_lastLifeEndsTheGame()
	{
		play();
		// With lives at 1, the next hit sets ended and leaves 0 lives.
		level.player.lives = 1;
		waitFor("game over", 15000, () -> (Boolean) field("ended"));
		assertEquals(0, level.player.lives);
		waitForMenu();
	}

	@Test
	public void t10_passingTheLastLevelShowsTheWinner()
	{
		play();
		Player player = level.player;
		// Setting levelIndex to 12 makes the level the player finishes count as the last one, so
		// passing it leads to the winner screen, state 6.
		setField("levelIndex", 12);
		hold(54, 500);
		press(48);
		waitFor("the patroller shot", 8000, () -> count(Patroller.class) == 0);
		level.keyPressed(54);
		waitFor("the winner screen", 20000, () -> state() == 6 && field("winnerStrip") != null);
		level.keyReleased(54);
		waitForMenu();
	}

	@Test
	public void t11_highScoreNameIsEnteredAndSaved() throws Exception
	{
		play();
		// 5000 has to beat the lowest table score. Ending from pause then shows a Form whose item
		// 1 is the name field, and commandAction is called directly with an OK command.
		level.player.score = 5000;
		press(-7);
		press(level.getKeyCode(Canvas.DOWN));
		press(level.getKeyCode(Canvas.FIRE));
		Display display = (Display) field("display");
		waitFor("the name form", 5000, () -> display.getCurrent() instanceof Form);
		Form form = (Form) display.getCurrent();
		((TextField) form.get(1)).setString("Tester");
		level.commandAction(new Command("OK", Command.OK, 1), form);
		waitForMenu();
		assertEquals("Tester", ((String[]) field("highscoreNames"))[0]);
		// Record 1 holds the top entry: the name written as UTF, then the score as an int.
		RecordStore store = RecordStore.openRecordStore("highscore", false);
		DataInputStream record = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		assertEquals("Tester", record.readUTF());
		assertEquals(5000, record.readInt());
		store.closeRecordStore();
	}

	@Test
	public void t12_highScoreRules()
	{
		String[] names = (String[]) field("highscoreNames");
		int[] scores = (int[]) field("highscoreScores");
		// A score must be strictly above the tenth to qualify. Inserting a score equal to the
		// third places the new name fourth, below the old one, and shifts the index 8 entry to
		// index 9. The checks reuse the arrays read earlier, so insertScore must change them in
		// place.
		assertFalse(level.isHighscore(scores[9]));
		assertTrue(level.isHighscore(scores[9] + 1));
		String eighth = names[8];
		level.insertScore("Equal", scores[2]);
		assertEquals("an equal score goes below", "Equal", names[3]);
		assertEquals(eighth, names[9]);
	}

	@Test
	public void t13_loaderBuildsFramesOfTheStripSizes() throws Exception
	{
		// The stream is built by hand. The assertions fix how the loader must read it: three
		// frames, a 3 by 2 strip size, a 4 by 5 last frame, and index 0 drawn opaque black in
		// frame 0 but transparent in frame 1.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		data.write(new byte[] {3, 0, 0});
		data.writeUTF("palette.pal");
		data.write(new byte[] {2, 3, 2, 1, 4, 5});
		data.write(new byte[] {0, 1, 0});
		data.write(new byte[6 + 6 + 20]);
		ImageStrip strip = ImageStrip.load(new ByteArrayInputStream(bytes.toByteArray()));
		assertEquals(3, strip.frameCount);
		assertEquals(3, strip.width);
		assertEquals(2, strip.height);
		Image last = strip.frames[2];
		assertEquals(4, last.getWidth());
		assertEquals(5, last.getHeight());
		int[] pixel = new int[1];
		strip.frames[0].getRGB(pixel, 0, 1, 0, 0, 1, 1);
		assertEquals("index 0, opaque", 0xFF000000, pixel[0]);
		strip.frames[1].getRGB(pixel, 0, 1, 0, 0, 1, 1);
		assertEquals("index 0, transparent", 0, pixel[0] >>> 24);
	}

	@Test
	public void t14_settingsAreReadBack()
	{
		// A new SoundManager reads the settings store written in t03, so both switches come back
		// off.
		SoundManager readBack = new SoundManager();
		assertFalse(readBack.soundOn);
		assertFalse(readBack.vibrationOn);
	}

	@Test
	public void t15_lastRowQuits()
	{
		waitForMenu();
		// UP selects the last row. Quitting turns the lights to 0 and clears gameThread.
		press(level.getKeyCode(Canvas.UP));
		press(level.getKeyCode(Canvas.FIRE));
		waitFor("lights off", 5000, () -> out.indexOf("DeviceControl: lights 0 at 0") >= 0);
		assertEquals(null, field("gameThread"));
	}

	private static void play()
	{
		waitForMenu();
		press(level.getKeyCode(Canvas.FIRE));
		waitFor("a game", 60000, () -> state() == 5 && (Boolean) field("gameReady"));
	}

	/**
	 * Builds a 4 by 4 layer that fills its own position and size with one colour, used to see
	 * which of two overlapping layers paints last.
	 */
	private static Sprite2 square(final int rgb)
	{
		Sprite2 layer = new Sprite2() {
			public void paint(Graphics g)
			{
				g.setColor(rgb);
				g.fillRect(posX, posY, width, height);
			}
		};
		layer.width = layer.height = 4;
		return layer;
	}

	/**
	 * Returns the first index where the two rows differ, and fails the test if none differs, for
	 * example when a press placed no block.
	 */
	private static int changedCell(int[] before, int[] after)
	{
		for (int x = 0; x < before.length; x++) {
			if (before[x] != after[x]) return x;
		}
		throw new AssertionError("no cell changed");
	}

	private static int count(Class type)
	{
		Vector sprites = (Vector) field("sprites");
		int n = 0;
		// Copying to an array first means the loop never walks the live Vector while the game
		// thread edits it.
		for (Object sprite : sprites.toArray()) {
			if (type.isInstance(sprite)) n++;
		}
		return n;
	}

	private static int state()
	{
		return (Integer) field("state");
	}

	/**
	 * Reads a declared, possibly private, Level field from the shared instance. Int fields come
	 * back boxed, so assertEquals compares them with boxed literals. Any lookup failure becomes
	 * unchecked, so a renamed field fails the calling test.
	 */
	private static Object field(String name)
	{
		try {
			Field f = Level.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(level);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The value must suit the field's type; an Integer unboxes into an int field.
	 */
	private static void setField(String name, Object value)
	{
		try {
			Field f = Level.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(level, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static void waitForMenu()
	{
		waitFor("the menu", 60000, () -> state() == 2 && (Boolean) field("menuReady"));
		sleep(200);
	}

	/**
	 * Polls every 20 ms. The deadline is checked only after a false result, so a condition that
	 * already holds returns at once even with ms 0.
	 */
	private static void waitFor(String what, long ms, BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
			sleep(20);
		}
	}

	private static void press(int keyCode)
	{
		hold(keyCode, 60);
	}

	/**
	 * Runs on the test thread; the sleeps let the game's own thread see the key down and then up
	 * before the next key arrives.
	 */
	private static void hold(int keyCode, int ms)
	{
		level.keyPressed(keyCode);
		sleep(ms);
		level.keyReleased(keyCode);
		sleep(60);
	}

	/**
	 * Turns interruption into an unchecked exception so callers need no throws clause.
	 */
	private static void sleep(int ms)
	{
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
