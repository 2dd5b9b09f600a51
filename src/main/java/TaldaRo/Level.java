/*
 * Runs a tile-based game on one full-screen canvas, with a background thread in run that shows two
 * splash screens and then loops over a menu whose choice leads to play, a scrolling high-score
 * list, scrolling help, options or quitting. paint and keyPressed both dispatch on the static
 * state, so each screen loop sets state and then repaints until a key handler on the UI thread
 * sets its done flag. During play, playGame repeats updateGame, centerCamera and clampCamera until
 * gameOver; updateGame steps tile animations, the countdown and every sprite, then reacts to
 * results that cost a life, finish a level or remove a sprite. Levels are read from byte resources
 * into the tiles grid, which has a one-cell border ring and is mirrored into a TileLayer through
 * updateTile. Graphics load in groups (splash, menu, sprites, winner) behind ready flags that
 * paint checks, with setLoading and tick driving a progress bar. High scores sit in a ten-record
 * RecordStore, and settings in a two-byte record.
 */
package TaldaRo;

import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * Main canvas and game loop. It owns the splash, menu, help, options, high score and game
 * screens, and switches between them through the static state value that paint and keyPressed
 * read.
 */
public class Level extends FullCanvas implements CommandListener, Runnable {
	/**
	 * The canvas built most recently, set in the constructor so that the static tick can repaint
	 * it.
	 */
	public static Level instance = null;

	private final Display display;
	private final TaldaRoMidlet midlet;

	private Thread gameThread;
	/**
	 * Milliseconds the last playGame frame took, measured from before updateGame until
	 * serviceRepaints returns.
	 */
	private int frameTime = 0;

	/**
	 * Ends the playGame loop. It is set by the quit choice in the pause menu, by losing the last
	 * life, by winning and by the menu's quit row, and resetGame clears it.
	 */
	public boolean gameOver;

	// 0, 1 - splash screens, 2 - menu, 3 - help, 4 - options, 5 - game,
	// 6 - winner, 7 - highscores, 8 - name entry, 9 - loading
	private static int state;

	/**
	 * Read once in the constructor; every layout and camera formula uses these values.
	 */
	public int screenWidth;
	public int screenHeight;

	// main menu
	private int menuIndex;
	/**
	 * Set by menuKey on the UI thread and polled by runMenu on the game thread.
	 */
	private boolean menuDone;
	/**
	 * Milliseconds since help opened; drawHelp divides it by 80 to get the pixels scrolled.
	 */
	private int helpOffset;
	private boolean helpDone;

	// options
	private int optionIndex;
	/**
	 * Set by optionsKey on FIRE; runOptions then acts on the selected optionIndex.
	 */
	private boolean optionsDone;

	// highscores
	private static final String[] defaultNames = {
		"Nomad",
		"Scarab",
		"Mirage",
		"Oasis",
		"Falcon",
		"Cactus",
		"Sphinx",
		"Jackal",
		"Camel",
		"Dune"
	};
	/**
	 * Paired by index with defaultNames and in descending order, which insertScore's scan relies
	 * on.
	 */
	private static final int[] defaultScores = { 1500, 1200, 1100, 1000, 900, 800, 700, 600, 500, 400 };
	/**
	 * Kept in descending score order, so index 9 is the lowest score and the one isHighscore
	 * compares against.
	 */
	private String[] highscoreNames;
	private int[] highscoreScores;
	/**
	 * Opened in init and kept open until the menu's quit row closes it; record ids 1 to 10 hold
	 * ranks 0 to 9.
	 */
	private RecordStore recordStore;
	private boolean scrollDone;
	/**
	 * Milliseconds of high-score scrolling; drawHighscores divides it by 64 to get pixels, and
	 * runHighscores starts it negative.
	 */
	private int scrollY;

	// game
	private static final String[] levelFiles = { "00.dat", "01.dat", "02.dat", "bonus.dat", "03.dat", "04.dat",
			"05.dat", "bonus.dat", "06.dat", "07.dat", "08.dat", "bonus.dat", "09.dat" };
	/**
	 * Volatile because commandAction sets it on the UI thread while promptName polls it on the
	 * game thread.
	 */
	private volatile boolean nameEntered;

	/**
	 * updateTile maps a cell through lowTypes by its low nibble when that nibble is nonzero, and
	 * otherwise through highTypes by its high nibble; for example 0x31 gives lowTypes[1] = 1 and
	 * 0x30 gives highTypes[3] = 14.
	 */
	private static final int[] lowTypes = { 0, 1, 3, 4, 6, 13, 13, 13, 16, 15, 18, 17, 2, 5, 0, 0 };
	private static final int[] highTypes = { 0, 7, 8, 14, 10, 0, 9, 11, 12, 0, 0, 0, 0, 0, 0, 0 };
	/**
	 * Frame count for each tile-sheet entry, handed to TileLayer.load in loadSprites.
	 */
	private static final byte[] tileFrameCounts = { 1, 1, 1, 1, 1, 8, 4, 4, 4, 4, 4, 4, 4, 4, 1, 1, 1, 1, 1, 1, 1 };

	private static final int[] spawnTypes = { 6, 11, 0, 7, 8, 9, 11, 12, 13, 14 };

	/**
	 * Built once in loadSprites and reused by every loadLevel, which brings it to the front of a
	 * new LayerManager.
	 */
	private TileLayer tileMap;
	private LayerManager mapRenderer;

	/**
	 * Pixel position of the view's top-left corner in level space; clampCamera keeps each value at
	 * least 6.
	 */
	private int cameraX;
	private int cameraY;

	/**
	 * Index into levelFiles of the level being played.
	 */
	private int levelIndex;
	/**
	 * Running milliseconds masked to 0..511, so animTimer >> 6 gives a frame from 0 to 7.
	 */
	private int animTimer;
	private long lastTime;

	/**
	 * The player is always added first, then the level's sprites, then the traps; updateGame walks
	 * them in that order.
	 */
	private Vector sprites;

	public static SoundManager sound = null;

	public Player player;
	/**
	 * Created in resetGame, so updateGame and the spawnFlyer and spawnHopper methods need a game
	 * to have started.
	 */
	public Random random;

	private boolean paused;
	/**
	 * 0 selects resume and 1 selects quit, as handleKey reads it on FIRE while paused.
	 */
	private int pauseChoice;

	/**
	 * Indexed [y][x], with a ring of border cells around the level. setTile changes only the low
	 * nibble and keeps the high one.
	 */
	public int[][] tiles;

	/**
	 * Level size in cells, without the border ring.
	 */
	public int levelWidth;
	public int levelHeight;

	/**
	 * Countdown started by startTimer; while it runs, drawHud shows the hourglass.
	 */
	private boolean timerActive;
	/**
	 * Set when the last life is lost, so that drawHud overlays the game-over frame.
	 */
	private boolean ended;
	/**
	 * Set after the last level, so that drawHud draws the winner image and not the map.
	 */
	private boolean won;
	private int timerMs;
	/**
	 * Nine slots are allocated; updateGame steps slots 0 to 7.
	 */
	private int[] animFrames;
	private int[] animTimers;

	/**
	 * paint skips each screen until its ready flag is true, so a repaint during loading or freeing
	 * draws nothing stale.
	 */
	private boolean splashReady;
	private boolean gameReady;
	private boolean menuReady;
	private boolean winnerReady = false;

	private ImageStrip splashBlue;
	private ImageStrip splashWhite;

	private FrameView menuFrame;
	private ImageStrip menuBackground;

	private FrameView optionsFrame;

	private ImageStrip winnerStrip;
	private ImageStrip hudStrip;
	private FrameView pauseMenu;
	private FrameView hourglassFrame;
	private FrameView gameOverFrame;
	private ImageStrip tileSheet;
	private ImageStrip fastPatrollerStrip;
	private ImageStrip wandererStrip;
	private ImageStrip hopperStrip;
	private ImageStrip heroStrip;
	private ImageStrip bulletStrip;
	private ImageStrip puffStrip;
	private ImageStrip patrollerStrip;
	private ImageStrip diggerStrip;
	private ImageStrip playerStrip;
	private ImageStrip walkerStrip;
	private ImageStrip bombStrip;

	private ImageStrip snakeStrip;
	private ImageStrip flyerStrip;

	public boolean visible = true;
	public int lastKeyCode;

	/**
	 * setLoading sets loadTotal and tick counts loadDone. drawLoading runs only in state 9, which
	 * only setLoading enters, so loadTotal is already set when it divides by it.
	 */
	private static int loadTotal = 0;
	private static int loadDone = 1;

	/**
	 * Registers itself as instance before anything else, then reads the screen size and sets up
	 * sound and resource lookup. No graphics load here; that happens later on the game thread.
	 */
	public Level(TaldaRoMidlet midlet, Display display) {
		instance = this;
		this.midlet = midlet;
		this.display = display;
		mapRenderer = new LayerManager();
		sound = new SoundManager();
		screenWidth = getWidth();
		screenHeight = getHeight();
		ImageLoader.setResourceClass(getClass());
		init();

	}

	/**
	 * cameraX and cameraY start at 6, the minimum that clampCamera allows. The 14 by 17 tiles
	 * array is only a placeholder until loadLevel replaces it.
	 */
	private void init() {
		cameraX = 6;
		cameraY = 6;
		animTimer = 0;

		tiles = new int[14][17];

		highscoreNames = new String[10];
		highscoreScores = new int[10];
		// openHighscores must run first, because it fills a store that lacks ten records with the
		// defaults that loadHighscores then reads.
		openHighscores();
		loadHighscores();

		try {
			// initialize animation arrays
			animFrames = new int[9];
			animTimers = new int[9];
			for (int i = 0; i < 9; ++i) {
				animFrames[i] = 0;
				animTimers[i] = 150;
			}
			state = 0;
		} catch (Exception exception) {
			gameOver = true;
		}
	}

	/**
	 * run keeps looping only while the current thread equals gameThread, so stopThread ends the
	 * loop by clearing the field; the check happens once per menu round.
	 */
	public void startThread() {
		gameThread = new Thread(this);
		gameThread.start();
	}

	public void stopThread() {
		gameThread = null;
	}

	/**
	 * True when a 12-pixel cell at (x, y) overlaps the 128-pixel square that starts at the camera.
	 * For example, with cameraX 6, x = -5 passes because -5 + 12 = 7 >= 6.
	 */
	public boolean isOnScreen(int x, int y) {
		if (((x + 12) >= cameraX) && (x < (cameraX + 128)) && ((y + 12) >= cameraY) && (y < (cameraY + 128))) {
			return true;
		}
		return false;
	}

	/**
	 * Builds the level from "/res/lev" + levelFiles[index]. It returns false only when the index
	 * is past the table. Bytes are read in this order: width, height, player cell, the tile grid
	 * row by row, the sprite count, then four bytes per sprite.
	 */
	private boolean loadLevel(int index) {
		try {
			if (index >= levelFiles.length) {
				return false;
			}

			int playerCellX, playerCellY;

			// The old sprites and map are dropped and collected before new ones are allocated, so
			// two levels are never held at once.
			if (sprites != null) {
				sprites.removeAllElements();
				sprites = null;
			}

			mapRenderer = null;
			tiles = null;

			System.gc();

			sprites = new Vector();

			// tileMap must already exist, which means loadSprites has run.
			mapRenderer = new LayerManager();
			mapRenderer.bringToFront(tileMap);

			InputStream resourceInput = getClass().getResourceAsStream("/res/lev" + levelFiles[index]);
			levelWidth = resourceInput.read();
			levelHeight = resourceInput.read();

			playerCellX = resourceInput.read();
			playerCellY = resourceInput.read();

			// Both the grid and the layer get one extra cell on each side; the file fills rows and
			// columns 1 to levelHeight and 1 to levelWidth, and the ring is set to 2.
			tileMap.setGridSize(levelWidth + 2, levelHeight + 2);
			tiles = new int[levelHeight + 2][levelWidth + 2];

			for (int y = 1; y <= levelHeight; ++y) {
				for (int x = 1; x <= levelWidth; ++x) {
					tiles[y][x] = resourceInput.read();
				}
			}

			for (int x = 0; x < (levelWidth + 2); ++x) {
				tiles[0][x] = tiles[levelHeight + 1][x] = 2;
			}

			for (int y = 1; y < (levelHeight + 1); ++y) {
				tiles[y][0] = tiles[y][levelWidth + 1] = 2;
			}

			// The +1 accounts for the border ring, at 12 pixels per cell, so file cell (0, 0)
			// lands at pixel (12, 12).
			player.setPosition((playerCellX + 1) * 12, (playerCellY + 1) * 12);
			sprites.addElement(player);

			// read sprites
			int spriteCount = resourceInput.read();
			for (int spriteNum = 0; spriteNum < spriteCount; ++spriteNum) {
				int spriteType, cellX, cellY, cellType;
				Sprite sprite;

				spriteType = resourceInput.read();
				cellX = resourceInput.read();
				cellY = resourceInput.read();
				cellType = resourceInput.read();

				// Any type byte outside 0 to 8 falls back to a slow Patroller. The fourth byte is
				// stored in state before reset is called.
				switch (spriteType) {
					case 0:
						sprite = new Patroller(patrollerStrip, 4, 64, 80);

						break;
					case 1:
						sprite = new Patroller(fastPatrollerStrip, 6, 64, 80);

						break;
					case 2:
						sprite = new Digger(diggerStrip);

						break;
					case 3:
						sprite = new Chaser(hopperStrip, 0);

						break;
					case 4:
						sprite = new Chaser(flyerStrip, 300);

						break;
					case 5:
						sprite = new Patroller(snakeStrip, 8, 40, 120);

						break;
					case 6:
						sprite = new Wanderer(wandererStrip);

						break;
					case 7:
						sprite = new Hero(heroStrip);

						break;
					case 8:
						sprite = new Walker(walkerStrip);

						break;
					default:
						sprite = new Patroller(patrollerStrip, 4, 64, 80);

						break;
				}

				sprite.setPosition((cellX + 1) * 12, (cellY + 1) * 12);
				sprite.state = cellType;
				sprite.reset();
				sprites.addElement(sprite);
			}

			Sprite trap;

			// add droppers and spawn points
			for (int y = 1; y <= levelHeight; ++y) {
				for (int x = 1; x <= levelWidth; ++x) {
					switch (tiles[y][x]) {
						case 10:
							trap = new Spawner();
							trap.state = 2;

							break;
						case 11:
							trap = new Spawner();
							trap.state = 1;

							break;
						case 8:
							trap = new Spawner();
							trap.state = 0;

							break;
						case 9:
							trap = new Spawner();
							trap.state = 3;

							break;
						case 6:
						case 7:
							trap = new Dropper(tiles[y][x] - 6);

							break;
						default:
							trap = null;

							break;
					}

					if (trap != null) {
						trap.setPosition(x * 12, y * 12);
						sprites.addElement(trap);
					}
				}
			}
			resourceInput.close();

			// Interior cells get their tile through updateTile; the ring cells are drawn with the
			// fixed border entries 19, 20 and 21 set below, not from their value 2.
			for (int y = 1; y <= levelHeight; ++y) {
				for (int x = 1; x <= levelWidth; ++x) {
					updateTile(x, y);
				}
			}

			for (int x = 1; x <= levelWidth; ++x) {
				tileMap.setTile(x, 0, 20);
				tileMap.setTile(x, levelHeight + 1, 20);
			}

			for (int y = 1; y <= levelHeight; ++y) {
				tileMap.setTile(0, y, 21);
				tileMap.setTile(levelWidth + 1, y, 21);
			}

			tileMap.setTile(0, 0, 19);
			tileMap.setTile(levelWidth + 1, 0, 19);
			tileMap.setTile((levelWidth + 1), (levelHeight + 1), 19);
			tileMap.setTile(0, (levelHeight + 1), 19);

			// add sprites to layer manager
			Sprite sprite;

			// Only sprites that have a view are put into the layer manager, each at its own
			// layerIndex.
			for (Enumeration spriteEnum = sprites.elements(); spriteEnum.hasMoreElements();) {
				sprite = ((Sprite) spriteEnum.nextElement());
				if (sprite.view != null) {
					mapRenderer.insertLayer(sprite.view, sprite.layerIndex);
				}
			}

			// The camera is centred on the player and then clamped, so a level opens with its
			// edges in bounds.
			centerCamera();
			clampCamera();

			// Resets the frame clock so the first updateGame after a load does not count the
			// loading time.
			lastTime = System.currentTimeMillis();
		} catch (Exception exception) {
			while (true);
		}

		return true;
	}

	/**
	 * The low nibble takes priority. A cell whose low nibble is 0 is drawn by its high nibble, so
	 * a cell of 0 maps to highTypes[0] = 0.
	 */
	public void updateTile(int x, int y) {
		int tile = tiles[y][x];
		int tileIndex;

		if ((tile & 0xF) != 0) {
			tileIndex = lowTypes[tile & 0xF];
		} else {
			tileIndex = highTypes[tile >> 4];
		}

		tileMap.setTile(x, y, tileIndex);
	}

	/**
	 * Cycles the low nibble from 1 to 12, then from 12 to 0 with a bomb at the cell; other values
	 * only play the sound.
	 */
	public void useTile(int x, int y) {
		sound.playSfx(1);

		if ((tiles[y][x] & 15) == 1) {
			setTile(x, y, 12);
		} else if ((tiles[y][x] & 15) == 12) {
			setTile(x, y, 0);
			spawnBomb(x * 12, y * 12);
		}
	}

	/**
	 * Masks with 240 to keep the high nibble and adds value as the new low nibble, so value must
	 * be below 16. For example, 0x31 with value 12 becomes 0x3C.
	 */
	public void setTile(int x, int y, int value) {
		tiles[y][x] = (tiles[y][x] & 240) + value;
		updateTile(x, y);
	}

	/**
	 * The empty test compares the whole cell with 0, while the pushable test looks only at the low
	 * nibble. Either change spawns a bomb, but the sound plays only when the cell is on screen.
	 */
	public void toggleTile(int x, int y) {
		int cellTile;

		cellTile = tiles[y][x];
		if (isOnScreen(x * 12, y * 12)) {
			sound.playSfx(4);
		}

		if (cellTile == 0) {
			setTile(x, y, 1);
			spawnBomb(x * 12, y * 12);
		} else if (isPushable(cellTile)) {
			setTile(x, y, 0);
			spawnBomb(x * 12, y * 12);
		}
	}

	public boolean isWalkable(int tile) {
		int tileType = tile & 15;

		if ((tileType == 1) || (tileType == 2) || (tileType == 12)) {
			return true;
		}
		return false;
	}

	public boolean isPushable(int tile) {
		int tileType = tile & 15;

		if ((tileType == 1) || (tileType == 12)) {
			return true;
		}
		return false;
	}

	/**
	 * Tests four points of the target's 12-pixel cell, inset by 2 (offsets +2 and +9), against the
	 * sprite's box from x to x + 11. For example, with the sprite at (0, 0), a target at (8, 8)
	 * hits through point (10, 10), while a target at (10, 10) misses because 12 > 11.
	 */
	public boolean overlapsRect(int spriteX, int spriteY, int targetX, int targetY) {
		if (targetX + 2 >= spriteX && targetX + 2 <= spriteX + 11 && targetY + 2 >= spriteY
				&& targetY + 2 <= spriteY + 11) {
			return true;
		}

		if (targetX + 9 >= spriteX && targetX + 9 <= spriteX + 11 && targetY + 2 >= spriteY
				&& targetY + 2 <= spriteY + 11) {
			return true;
		}

		if (targetX + 9 >= spriteX && targetX + 9 <= spriteX + 11 && targetY + 9 >= spriteY
				&& targetY + 9 <= spriteY + 11) {
			return true;
		}

		if (targetX + 2 >= spriteX && targetX + 2 <= spriteX + 11 && targetY + 9 >= spriteY
				&& targetY + 9 <= spriteY + 11) {
			return true;
		}
		return false;
	}

	/**
	 * spawnBomb, spawnBullet, spawnPuff and the creature spawns all add to sprites and to layer 1,
	 * so updateGame updates them and clampCamera scrolls them from the next frame.
	 */
	public void spawnBomb(int pixelX, int pixelY) {
		TimedSprite bombSprite = new TimedSprite(bombStrip);
		bombSprite.setPosition(pixelX, pixelY);
		bombSprite.reset();
		sprites.addElement(bombSprite);
		mapRenderer.insertLayer(bombSprite.view, 1);
	}

	/**
	 * The projectile is returned so the caller can keep hold of it; direction goes into state
	 * before reset.
	 */
	public Projectile spawnBullet(int pixelX, int pixelY, int direction, int checksHits) {
		Projectile projectile = new Projectile(bulletStrip, checksHits);
		projectile.setPosition(pixelX, pixelY);
		projectile.state = direction;
		projectile.reset();
		sprites.addElement(projectile);
		mapRenderer.insertLayer(projectile.view, 1);
		return projectile;
	}

	public void spawnPuff(int pixelX, int pixelY) {
		TimedSprite puff = new TimedSprite(puffStrip);
		puff.setPosition(pixelX, pixelY);
		puff.reset();
		sprites.addElement(puff);
		mapRenderer.insertLayer(puff.view, 1);
	}

	/**
	 * Each call restarts the countdown at 5000 ms, even if one is already running.
	 */
	public void startTimer() {
		timerActive = true;
		timerMs = 5000;
	}

	/**
	 * Only one stage is gained per call. The next stage needs score >= 300 * stage, and each stage
	 * adds one life, capped at 9.
	 */
	public void addScore(int points) {
		player.score += points;
		if (player.score >= (300 * player.stage)) {
			++player.stage;
			if (player.lives < 9) {
				++player.lives;
			}
		}
	}

	public void spawnWanderer(int pixelX, int pixelY) {
		Wanderer wanderer = new Wanderer(wandererStrip);
		wanderer.setPosition(pixelX, pixelY);
		wanderer.reset();
		sprites.addElement(wanderer);
		mapRenderer.insertLayer(wanderer.view, 1);
	}

	public void spawnFlyer(int pixelX, int pixelY) {
		Chaser flyer = new Chaser(flyerStrip, 300);
		flyer.setPosition(pixelX, pixelY);
		// A random 0 or 1 goes into state before reset.
		flyer.state = random.nextInt() & 1;
		flyer.reset();
		sprites.addElement(flyer);
		mapRenderer.insertLayer(flyer.view, 1);
	}

	public void spawnHopper(int pixelX, int pixelY) {
		Chaser hopper = new Chaser(hopperStrip, 0);
		hopper.setPosition(pixelX, pixelY);
		hopper.state = random.nextInt() & 1;
		hopper.reset();
		sprites.addElement(hopper);
		mapRenderer.insertLayer(hopper.view, 1);
	}

	/**
	 * runMenu returns the menu row: 0 play, 1 high scores, 2 help, 3 options, anything else
	 * quits. The loop runs until stopThread clears gameThread.
	 */
	public void run() {
		try {
			showSplash();

			while (Thread.currentThread() == gameThread) {
				// loadMenu returns at once while the menu graphics are still loaded, so they are
				// reloaded only after playGame has freed them.
				loadMenu();

				switch (runMenu()) {
					case 0:
						sound.stopMusic();
						freeMenu();
						playGame();

						break;
					case 1:
						runHighscores();

						break;
					case 2:
						runHelp();

						break;
					case 3:
						runOptions();

						break;
					default:
						gameOver = true;
						closeHighscores();
						midlet.quit();

						break;
				}
			}
		} catch (Exception exception) {
		}
	}

	/**
	 * Shows the white splash (state 0) for 3 s and then the blue one (state 1) for 2.5 s;
	 * serviceRepaints makes each one drawn before the wait starts.
	 */
	private void showSplash() throws InterruptedException {
		try {
			loadSplash();
			state = 0;
			repaint();
			serviceRepaints();
			pause(3000);
			state = 1;
			repaint();
			serviceRepaints();
			pause(2500);
			state = 2;
			freeSplash();
		} catch (Exception exception) {
		}
	}

	/**
	 * While paused, the map is not drawn again. Dotted black rows that start at alternating x
	 * shade a 100 by 80 area, and then the two pause-menu halves are drawn.
	 */
	public void drawHud(Graphics g) {
		if (paused) {
			g.setStrokeStyle(1);
			g.setColor(0, 0, 0);

			for (int y = 0; y < 80; y++) {
				g.drawLine(y & 1, y, 100, y);
			}

			g.setStrokeStyle(0);

			for (int y = 1; y < 80; y += 2) {
				g.drawLine(0, y, 0, y);
			}

			pauseMenu.setPosition(15, (screenHeight - pauseMenu.height) >> 1);
			// The left half shows frame 1 and the right half frame 2 when pauseChoice is 0; choice
			// 1 gives frames 0 and 3.
			pauseMenu.setFrame(pauseChoice ^ 1);
			pauseMenu.paint(g);
			pauseMenu.setPosition((screenWidth - pauseMenu.width) - 15, (screenHeight - pauseMenu.height) >> 1);
			pauseMenu.setFrame(2 + pauseChoice);
			pauseMenu.paint(g);
			return;
		}

		if (!won) {
			mapRenderer.paintLayers(g, 0, 0);
			// Each digit character minus 48 ('0') is its frame index, so a score of 120 draws
			// frames 1, 2 and 0, six pixels apart, from screenWidth - 24.
			byte[] scoreChars = Integer.toString(player.score, 10).getBytes();
			int hudX = screenWidth - 24;
			g.drawImage(hudStrip.frames[12], hudX - 10, 0, Graphics.TOP | Graphics.LEFT);

			for (int i = 0; i < scoreChars.length; i++) {
				g.drawImage(hudStrip.frames[scoreChars[i] - 48], hudX + 0 + (i * 6), 0,
						Graphics.TOP | Graphics.LEFT);
			}

			g.drawImage(hudStrip.frames[11], 0, screenHeight - 7, Graphics.TOP | Graphics.LEFT);
			// fireballCount is used directly as a frame index, so it must stay in the digit range
			// 0 to 9.
			g.drawImage(hudStrip.frames[player.fireballCount], 10, screenHeight - 7, Graphics.TOP | Graphics.LEFT);

			for (int i = 0; i < player.lives; ++i) {
				g.drawImage(hudStrip.frames[10], (i * 6), 0, Graphics.TOP | Graphics.LEFT);
			}

			if (timerActive) {
				// timerMs >> 6 advances the hourglass frame every 64 ms; for example, 5000 ms
				// gives 78 modulo the strip's frame count.
				hourglassFrame.setFrame((timerMs >> 6) % hourglassFrame.strip.frameCount);
				hourglassFrame.paint(g);
			}

			if (ended) {
				gameOverFrame.paint(g);
			}
			return;
		}

		g.drawImage(winnerStrip.frames[0], 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * States 8 and -1 have no case, so nothing is drawn while the name form is shown or right
	 * after play ends.
	 */
	public void paint(Graphics g) {
		switch (state) {
			case 0:
				if (!splashReady) {
					break;
				}

				g.setColor(0xFF, 0xFF, 0xFF);
				g.fillRect(0, 0, screenWidth, screenHeight);
				splashWhite.drawFrame(0, g, (screenWidth - splashWhite.width) >> 1,
						(screenHeight - splashWhite.height) >> 1);
				break;
			case 1:
				if (!splashReady) {
					break;
				}

				g.setColor(0x00, 0x24, 0x48);
				g.fillRect(0, 0, screenWidth, screenHeight);
				splashBlue.drawFrame(0, g, (screenWidth - splashBlue.width) >> 1,
						(screenHeight - splashBlue.height) >> 1);
				break;
			case 2:
				if (!menuReady) {
					break;
				}
				drawMenu(g);
				break;
			case 3:
				if (!menuReady) {
					break;
				}
				drawHelp(g);
				break;
			case 4:
				if (!menuReady) {
					break;
				}
				drawOptions(g);
				break;
			case 5:
				if (!gameReady) {
					break;
				}
				g.setColor(0, 0, 0);
				g.fillRect(0, 0, screenWidth, screenHeight);
				drawHud(g);
				break;
			case 6:
				if (winnerStrip != null) {
					winnerStrip.drawFrame(0, g, ((screenWidth - winnerStrip.width) >> 1),
							(screenHeight - winnerStrip.height) >> 1);
				}
				break;
			case 7:
				if (!menuReady) {
					break;
				}
				drawHighscores(g);
				break;
			case 9:
				drawLoading(g);
				break;
		}
	}

	/**
	 * Waits on this object's monitor for up to delayMs and then yields; interruption and other
	 * exceptions are ignored.
	 */
	private void pause(int delayMs) {
		try {
			synchronized (this) {
				wait(delayMs);
			}
			Thread.yield();
		} catch (Exception exception) {
		}
	}

	public void playGame() {
		// If sprite loading fails, gameReady stays false and play is skipped, but the resources
		// are still freed below.
		loadSprites();
		if (gameReady) {
			resetGame();

			while (!gameOver) {
				long startTime = System.currentTimeMillis();
				try {
					// Game logic freezes while paused, but repainting goes on so that the pause
					// overlay stays visible.
					if (!paused) {
						updateGame();
						centerCamera();
						clampCamera();
					}
				} catch (Exception exception) {
				}

				repaint();
				serviceRepaints();
				frameTime = (int) (System.currentTimeMillis() - startTime);
			}

			// State -1 blanks the canvas before the high-score prompt may replace it.
			state = -1;

			if (isHighscore(player.score)) {
				insertScore(promptName(player.score), player.score);
			}
		}

		// Runs after every game, so the next game reloads its sprites and the winner image is
		// released if it was shown.
		freeSprites();
		freeWinner();
	}

	/**
	 * Bounds are 6 to levelWidth * 12 - (screenWidth - 18). For example, with 20 columns and a
	 * 128-pixel screen, cameraX lies in 6..130.
	 */
	private void clampCamera() {
		if (cameraX < 6) {
			cameraX = 6;
		}

		if (cameraY < 6) {
			cameraY = 6;
		}

		if (cameraX > ((levelWidth * 12) - ((screenWidth - 12) - 6))) {
			cameraX = (levelWidth * 12) - ((screenWidth - 12) - 6);
		}

		if (cameraY > ((levelHeight * 12) - ((screenHeight - 12) - 6))) {
			cameraY = (levelHeight * 12) - ((screenHeight - 12) - 6);
		}

		tileMap.setPosition(-cameraX, -cameraY);

		Sprite sprite;

		// The loop's update clause calls scroll on each sprite after it is fetched, so every
		// sprite is moved to camera space.
		for (Enumeration spriteEnum = sprites.elements(); spriteEnum.hasMoreElements(); sprite.scroll(cameraX,
				cameraY) ) {
			sprite = ((Sprite) spriteEnum.nextElement());
		}
	}

	/**
	 * Puts the player's 12-pixel cell in the middle of the screen. For example, player x 12 with
	 * screen width 128 gives 12 - 58 = -46, which clampCamera raises to 6.
	 */
	private void centerCamera() {
		cameraX = player.getX() - ((screenWidth - 12) >> 1);
		cameraY = player.getY() - ((screenHeight - 12) >> 1);
	}

	public void updateGame() {
		long currentTime = System.currentTimeMillis();
		int elapsed = (int) (currentTime - lastTime);
		lastTime = currentTime;

		// Capping at 150 ms stops a long pause or load from jumping the animations, the countdown
		// or sprite movement forward in one step.
		if (elapsed > 150) {
			elapsed = 150;
		}

		// updateTiles
		tileMap.setEntryFrame(6, animTimer >> 6);
		animTimer = (animTimer + elapsed) & 511;

		// update tile animations
		animTimers[0] = animTimers[0] - elapsed;
		// Entry 7 steps through four frames every 100 ms. Adding 100 to the leftover, not setting
		// it, keeps the rhythm free of drift.
		if (animTimers[0] <= 0) {
			animTimers[0] = animTimers[0] + 100;
			animFrames[0] = (animFrames[0] + 1) & 3;
			tileMap.setEntryFrame(7, animFrames[0]);
		}

		for (int i = 1; i < 8; ++i) {
			animTimers[i] = animTimers[i] - elapsed;
			if (animTimers[i] > 0) {
				continue;
			}

			// Entries 8 to 14 step every 150 ms. On wrapping to frame 0 they rest for a random 500
			// to 1011 ms, so they do not flicker in step.
			animFrames[i] = (animFrames[i] + 1) & 3;

			if (animFrames[i] == 0) {
				animTimers[i] = animTimers[i] + (500 + (random.nextInt() & 511));
			} else {
				animTimers[i] = animTimers[i] + 150;
			}

			tileMap.setEntryFrame(7 + i, animFrames[i]);
		}

		if (timerActive) {
			timerMs = timerMs - elapsed;
			if (timerMs <= 0) {
				timerActive = false;
			}
		}

		// update sprites
		Sprite sprite;

		for (int n = 0; n < sprites.size(); n++) {
			sprite = ((Sprite) sprites.elementAt(n));
			// Update results: 1 loses a life; 2 finishes the level; 3 removes the sprite, and the
			// index steps back to the one moved into its place. Both 1 and 2 return at once,
			// because loadLevel or freeSprites replaces the vector.
			int updateResult = sprite.update(this, elapsed);

			// animate runs for every sprite, including one that update has just asked to remove.
			sprite.animate();

			switch (updateResult) {
				case 1:
					player.lives = player.lives - 1;
					sound.playSfx(0);

					// With no lives left, the game-over frames play for 30 × 100 ms before the loop
					// ends.
					if (player.lives == 0) {
						pause(300);
						ended = true;
						timerActive = false;
						sound.playLose();

						for (int i = 0; i < 30; i++) {
							gameOverFrame.setFrame(i % gameOverFrame.strip.frameCount);
							repaint();
							serviceRepaints();
							pause(100);
						}

						sound.stopAll();
						gameOver = true;
					} else {
						sound.vibrate();
						pause(400);
						// Losing a life restarts the current level from its file, which rebuilds
						// sprites and the map.
						loadLevel(levelIndex);
						timerActive = false;
						player.resetInput();
					}

					return;
				case 2:
					++levelIndex;
					addScore(100);
					repaint();
					serviceRepaints();

					// levelFiles has 13 entries, so finishing index 12 shows the winner screen;
					// the sprite graphics are freed first to make room for its image.
					if (levelIndex == levelFiles.length) {
						pause(300);
						state = 6;
						freeSprites();
						loadWinner();
						won = true;
						repaint();
						serviceRepaints();
						sound.playWin();
						pause(3000);
						sound.silence();
						gameOver = true;
					} else {
						pause(1000);
						loadLevel(levelIndex);
						timerActive = false;
						player.resetInput();
					}

					return;
				case 3:
					mapRenderer.removeLayer(sprite.view);
					sprites.removeElement(sprite);
					n--;

					break;
			}
		}
	}

	/**
	 * Clears gameOver, then rebuilds the player state and level 0. state is set to 5 last, so
	 * paint shows the game only once everything is ready.
	 */
	public void resetGame() {
		gameOver = false;

		player.reset();
		levelIndex = 0;
		player.fireballCount = 0;
		player.score = 0;

		loadLevel(levelIndex);

		random = new Random();
		timerActive = false;
		ended = false;
		won = false;
		paused = false;

		lastTime = System.currentTimeMillis();
		state = 5;
	}

	public void keyPressed(int keyCode) {
		switch (state) {
			case 2:
				menuKey(keyCode);

				break;
			case 3:
				helpKey(keyCode);

				break;
			case 4:
				optionsKey(keyCode);

				break;
			case 5:
				handleKey(keyCode);

				break;
			case 7:
				scrollKey(keyCode);

				break;
		}
	}

	// sets the player's input bits from the game action and the number keys
	public void handleKey(int keyCode) {
		int gameAction = 0;
		try {

			// Key code -7 pauses on its own, before any game-action mapping.
			if ((keyCode == -7) && !paused) {
				paused = true;
				pauseChoice = 0;
			}

			lastKeyCode = keyCode;
			gameAction = getGameAction(keyCode);
			if (!paused) {
				// Input bits are 1 for left, 2 for right, 4 for up, 16 for fire, 8 + 16 for down
				// and 32 for key 0. The number-key switch runs second, so its value wins when both
				// match.
				switch (gameAction) {
					case -11:
						player.input = 0;
						pauseChoice = 0;
						paused = true;

						break;
					case UP:
						player.input = 4;
						break;
					case RIGHT:
						player.input = 2;
						break;
					case LEFT:
						player.input = 1;
						break;
					case DOWN:
						player.input = 8 + 16;
						break;
					case FIRE:
						player.input = 16;
						break;
				}

				switch (keyCode) {
					case -11:
						player.input = 0;
						pauseChoice = 0;
						paused = true;

						break;
					case KEY_NUM1:
						player.input = 1 + 4;
						break;
					case KEY_NUM3:
						player.input = 2 + 4;
						break;
					case KEY_NUM6:
						player.input = 2;
						break;
					case KEY_NUM4:
						player.input = 1;
						break;
					case KEY_NUM8:
						player.input = 8 + 16;
						break;
					case KEY_NUM2:
						player.input = 4;
						break;
					case KEY_NUM5:
						player.input = 16;
						break;
				}

				if (keyCode == KEY_NUM0) {
					player.input = 32;
				}
			} else {
				switch (gameAction) {
					case UP:
					case LEFT:
					case RIGHT:
					case DOWN:
						pauseChoice ^= 1;

						break;
				}

				if (gameAction == FIRE) {
					if (pauseChoice == 0) {
						paused = false;
						player.input = 0;
					} else {
						gameOver = true;
					}
				}
			}
		} catch (Exception exception) {
			// This branch repeats the number-key and pause handling from keyCode alone, for when
			// getGameAction throws on a code with no game action.
			if (!paused) {
				switch (keyCode) {
					case -11:
						player.input = 0;
						pauseChoice = 0;
						paused = true;

						break;
					case KEY_NUM1:
						player.input = 1 + 4;
						break;
					case KEY_NUM3:
						player.input = 2 + 4;
						break;
					case KEY_NUM6:
						player.input = 2;
						break;
					case KEY_NUM4:
						player.input = 1;
						break;
					case KEY_NUM8:
						player.input = 8 + 16;
						break;
					case KEY_NUM2:
						player.input = 4;
						break;
					case KEY_NUM5:
						player.input = 16;
						break;
				}

				if (keyCode == KEY_NUM0) {
					player.input = 32;
				}
			} else {
				switch (gameAction) {
					case UP:
					case LEFT:
					case RIGHT:
					case DOWN:
						pauseChoice ^= 1;

						break;
				}

				if (gameAction == FIRE) {
					if (pauseChoice == 0) {
						paused = false;
						player.input = 0;
					} else {
						gameOver = true;
					}
				}
			}
		}
	}

	/**
	 * Any release clears all input bits. The null check covers keys that arrive before loadSprites
	 * has created the player.
	 */
	public void keyReleased(int keyCode) {
		if (player != null) {
			player.input = 0;
		}
	}

	private void drawMenu(Graphics g) {
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, screenWidth, screenHeight);

		menuBackground.drawFrame(0, g, ((screenWidth - menuBackground.width) >> 1), 5);

		// Five rows sit 15 px apart from y 35. The selected row i uses frame 2i and the others use
		// 2i + 1, so with menuIndex 2 row 2 shows frame 4.
		for (int i = 0; i < 5; i++) {
			menuFrame.setPosition((screenWidth - menuFrame.width) >> 1, 35 + (i * 15));

			if (menuIndex == i) {
				menuFrame.setFrame(i * 2);
			} else {
				menuFrame.setFrame((i * 2) + 1);
			}

			menuFrame.paint(g);
		}
	}

	/**
	 * Repaints over and over until menuKey sets menuDone, then returns the row that was
	 * highlighted.
	 */
	private int runMenu() {
		menuIndex = 0;
		menuDone = false;

		state = 2;

		while (!menuDone) {
			repaint();
			serviceRepaints();
		}

		return menuIndex;
	}

	/**
	 * UP and DOWN wrap around the five rows 0 to 4.
	 */
	public void menuKey(int keyCode) {
		try {
			switch (getGameAction(keyCode)) {
				case UP:
					if (menuIndex == 0) {
						menuIndex = 4;
					} else {
						--menuIndex;
					}

					break;
				case DOWN:
					if (menuIndex == 4) {
						menuIndex = 0;
					} else {
						menuIndex++;
					}

					break;
				case FIRE:
					menuDone = true;

					break;
			}
		} catch (Exception exception) {
		}
	}

	/**
	 * The clip below y 21 keeps scrolled text off the banner. With helpOffset 1600 ms and a
	 * 12-pixel font, the text has scrolled 20 px, lineShift is 8 and the first line drawn is index
	 * 1, and the index wraps around HelpText.lines.
	 */
	private void drawHelp(Graphics g) {
		int lineDelay = 80;

		g.setColor(0, 0, 0);
		g.fillRect(0, 0, screenWidth, screenHeight);

		menuBackground.drawFrame(0, g, ((screenWidth - menuBackground.width) >> 1), 5);

		int lineHeight = g.getFont().getHeight();
		int lineY;
		int lineOffset;
		int lineShift;

		g.setClip(0, 21, screenWidth, screenHeight);
		g.setColor(0xFF, 0xFF, 0xFF);
		lineY = 21;
		lineOffset = helpOffset / lineDelay;
		lineShift = lineOffset % lineHeight;

		for (; lineY < (screenHeight + lineHeight); lineY += lineHeight) {
			int lineIndex = lineOffset / lineHeight % HelpText.lines.length;
			g.drawString(HelpText.lines[lineIndex],
					(screenWidth >> 1),
					lineY - lineShift,
					Graphics.HCENTER | Graphics.TOP);
			lineOffset += lineHeight;
		}

		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * helpOffset grows by the real milliseconds between repaints, so the scroll speed does not
	 * depend on the frame rate.
	 */
	private void runHelp() {
		helpDone = false;
		state = 3;
		helpOffset = 0;
		long lastTime = System.currentTimeMillis();

		while (!helpDone) {
			repaint();
			serviceRepaints();
			long currentTime = System.currentTimeMillis();
			helpOffset = (int) (helpOffset + (currentTime - lastTime));
			lastTime = currentTime;
		}

		state = 2;
	}

	public void helpKey(int keyCode) {
		helpDone = true;
	}

	/**
	 * Row frames are 0 or 2 for sound on or off, 4 or 6 for vibration on or off, and 8 for the
	 * exit row, each plus 1 when not selected; sound off and selected gives 2.
	 */
	private void drawOptions(Graphics g) {
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, screenWidth, screenHeight);

		menuBackground.drawFrame(0, g, ((screenWidth - menuBackground.width) >> 1), 5);

		int optionX = (screenWidth - optionsFrame.width) >> 1;
		optionsFrame.setPosition(optionX, 35);
		optionsFrame.setFrame(((sound.soundOn ? 0 : 2)) + (optionIndex == 0 ? 0 : 1));
		optionsFrame.paint(g);
		optionsFrame.setPosition(optionX, 47);
		optionsFrame.setFrame(((sound.vibrationOn ? 4 : 6)) + (optionIndex == 1 ? 0 : 1));
		optionsFrame.paint(g);
		optionsFrame.setPosition(optionX, 59);
		optionsFrame.setFrame(8 + (optionIndex == 2 ? 0 : 1));
		optionsFrame.paint(g);
	}

	/**
	 * UP and DOWN wrap around the three rows 0 to 2.
	 */
	public void optionsKey(int keyCode) {
		switch (getGameAction(keyCode)) {
			case UP:
				if (optionIndex == 0) {
					optionIndex = 2;
				} else {
					--optionIndex;
				}

				break;
			case DOWN:
				if (optionIndex == 2) {
					optionIndex = 0;
				} else {
					++optionIndex;
				}

				break;
			case FIRE:
				optionsDone = true;

				break;
		}
	}

	/**
	 * Each FIRE on row 0 or 1 flips that setting, and FIRE on row 2 ends the loop. Sound is
	 * started or stopped right away, and any error in the record-store step below is only printed.
	 */
	public void runOptions() {
		state = 4;
		try {
			optionIndex = 0;
			while (optionIndex != 2) {
				optionsDone = false;
				while (!optionsDone) {
					repaint();
					serviceRepaints();
				}

				if (optionIndex == 0) {
					sound.soundOn = !sound.soundOn;
					if (sound.soundOn) {
						sound.playTheme();
					} else {
						sound.stopMusic();
					}
				}

				if (optionIndex == 1) {
					sound.vibrationOn = !sound.vibrationOn;
				}
			}

			// Writes the two flags as bytes 1 or 0 into record 1 of the "settings" store.
			RecordStore recordStore = RecordStore.openRecordStore("settings", true);
			byte[] settings = new byte[2];
			settings[0] = ((byte) (sound.soundOn ? 1 : 0));
			settings[1] = ((byte) (sound.vibrationOn ? 1 : 0));
			recordStore.setRecord(1, settings, 0, 2);
			recordStore.closeRecordStore();
		} catch (Exception exception) {
			System.out.println(("settings loop exception " + exception));
		}
	}

	/**
	 * When the store does not hold exactly ten records, the ten defaults are appended, each as a
	 * UTF name followed by an int score.
	 */
	public void openHighscores() {
		try {
			recordStore = RecordStore.openRecordStore("highscore", true);
			if (recordStore.getNumRecords() != 10) {
				for (int i = 0; i < 10; ++i) {
					ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
					DataOutputStream outputStream = new DataOutputStream(byteStream);
					outputStream.writeUTF(defaultNames[i]);
					outputStream.writeInt(defaultScores[i]);
					outputStream.flush();
					byte[] output = byteStream.toByteArray();
					recordStore.addRecord(output, 0, output.length);
					outputStream.close();
					byteStream.close();
				}
			}
		} catch (Exception exception) {
		}
	}

	public void closeHighscores() {
		try {
			recordStore.closeRecordStore();
		} catch (Exception exception) {
		}
	}

	/**
	 * Records 1 to 10 fill slots 0 to 9; the first failure stops the loop and leaves the later
	 * slots as they were.
	 */
	public void loadHighscores() {
		try {
			for (int i = 0; i < 10; ++i) {
				byte[] record = recordStore.getRecord(i + 1);
				ByteArrayInputStream byteInput = new ByteArrayInputStream(record);
				DataInputStream dataInput = new DataInputStream(byteInput);
				highscoreNames[i] = dataInput.readUTF();
				highscoreScores[i] = dataInput.readInt();
				dataInput.close();
				byteInput.close();
			}
		} catch (Exception exception) {
		}
	}

	/**
	 * Uses the same UTF name and int score format as openHighscores, overwriting records 1 to 10.
	 */
	public void saveHighscores() {
		try {
			for (int i = 0; i < 10; ++i) {
				ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
				DataOutputStream outputStream = new DataOutputStream(byteStream);
				outputStream.writeUTF(highscoreNames[i]);
				outputStream.writeInt(highscoreScores[i]);
				outputStream.flush();
				byte[] output = byteStream.toByteArray();
				outputStream.close();
				byteStream.close();
				recordStore.setRecord(i + 1, output, 0, output.length);
			}
		} catch (Exception exception) {
		}
	}

	/**
	 * Strictly greater, so a score equal to the tenth entry does not qualify.
	 */
	public boolean isHighscore(int score) {
		if (score > highscoreScores[9]) {
			return true;
		}
		return false;
	}

	/**
	 * The scan stops at the first slot whose score is lower, so ties rank below existing entries.
	 * For example, 1150 against the defaults stops at index 2, slots 2 to 8 move down one, and the
	 * old slot 9 drops off.
	 */
	public void insertScore(String name, int score) {
		int index;
		for (index = 0; (index < 10) && (score <= highscoreScores[index]); ++index);

		for (int i = 8; i >= index; --i) {
			highscoreNames[i + 1] = new String(highscoreNames[i]);
			highscoreScores[i + 1] = highscoreScores[i];
		}

		highscoreNames[index] = new String(name);
		highscoreScores[index] = score;
		saveHighscores();
	}

	private void drawHighscores(Graphics g) {
		int startY = 21;
		int lineHeight = g.getFont().getHeight();

		g.setColor(0, 0, 0);
		g.fillRect(0, 0, screenWidth, screenHeight);

		menuBackground.drawFrame(0, g, ((screenWidth - menuBackground.width) >> 1), 5);

		g.setClip(0, startY, screenWidth, screenHeight);
		g.setColor(0xFF, 0xFF, 0xFF);
		int y = startY;
		// Negative offsets draw nothing, so the list enters from below. The index wraps every 20
		// lines, which gives the ten entries followed by ten blank lines.
		int scrollOffset = scrollY / 64;

		while (y < (screenHeight + lineHeight)) {
			if (scrollOffset >= 0) {
				int lineText = scrollOffset % lineHeight;
				int index = (scrollOffset / lineHeight) % 20;
				if ((index < 10) && (highscoreNames[index] != null)) {

					g.drawString(highscoreNames[index], 0, y - lineText, Graphics.TOP | Graphics.LEFT);
					g.drawString(" " + highscoreScores[index], screenWidth, y - lineText, Graphics.TOP | Graphics.RIGHT);
				}
			}

			y += lineHeight;
			scrollOffset += lineHeight;
		}

		g.setClip(0, 0, screenWidth, screenHeight);
	}

	public void scrollKey(int keyCode) {
		scrollDone = true;
	}

	/**
	 * Starts (screenHeight - 21) pixels below the clip top, so the first entry appears at the
	 * bottom edge, and then rises 1 pixel every 64 ms until any key.
	 */
	private void runHighscores() {
		state = 7;
		scrollDone = false;
		scrollY = -((screenHeight - 21) * 64);
		long lastTime = System.currentTimeMillis();

		while (!scrollDone) {
			repaint();
			serviceRepaints();
			long currentTime = System.currentTimeMillis();
			scrollY = (int) (scrollY + (currentTime - lastTime));
			lastTime = currentTime;
		}
	}

	/**
	 * The form allows up to 10 characters, and state 8 makes commandAction accept OK. The game
	 * thread waits here until nameEntered is set, then puts the canvas back.
	 */
	private String promptName(int score) {
		Form form = new Form("New Highscore!");
		TextField textField = new TextField("Enter your name:", "", 10, TextField.ANY);
		nameEntered = false;
		form.append("Your Highscore: " + score);
		form.append(textField);
		form.addCommand(new Command("OK", Command.OK, 1));
		form.setCommandListener(this);
		display.setCurrent(form);
		state = 8;

		while (!nameEntered);

		form.setCommandListener(null);
		display.setCurrent(this);
		return textField.getString();
	}

	/**
	 * Only an OK command while state is 8 counts, so a command at any other time is ignored.
	 */
	public void commandAction(Command command, Displayable displayable) {
		if (state == 8 && command.getLabel().equals("OK")) {
			nameEntered = true;
		}
	}

	/**
	 * Guarded by winnerReady, so this is a no-op when no winner image was loaded.
	 */
	private void freeWinner() {
		if (!winnerReady) {
			return;
		}
		winnerReady = false;
		winnerStrip.clear();
		winnerStrip = null;
		System.gc();
	}

	/**
	 * splashReady is cleared before the strips are released, so paint stops drawing them first.
	 */
	private void freeSplash() {
		splashReady = false;
		splashBlue.clear();
		splashWhite.clear();
		splashBlue = null;
		splashWhite = null;
		System.gc();
	}

	/**
	 * Called only when play starts; run then reloads the menu through loadMenu after the game.
	 */
	private void freeMenu() {
		menuReady = false;
		menuFrame.release();
		optionsFrame.release();
		menuBackground.clear();
		menuFrame = null;
		optionsFrame = null;
		menuBackground = null;
		System.gc();
	}

	/**
	 * tileMap and sprites are dropped too, so loadLevel cannot run again until loadSprites has
	 * rebuilt them.
	 */
	private void freeSprites() {
		if (!gameReady) {
			return;
		}

		gameReady = false;

		tileMap = null;
		sprites = null;

		if (fastPatrollerStrip != null) {
			fastPatrollerStrip.clear();
		}
		if (wandererStrip != null) {
			wandererStrip.clear();
		}
		if (hopperStrip != null) {
			hopperStrip.clear();
		}
		if (heroStrip != null) {
			heroStrip.clear();
		}
		if (bulletStrip != null) {
			bulletStrip.clear();
		}
		if (puffStrip != null) {
			puffStrip.clear();
		}
		if (hourglassFrame != null) {
			hourglassFrame.release();
		}
		if (gameOverFrame != null) {
			gameOverFrame.release();
		}
		if (patrollerStrip != null) {
			patrollerStrip.clear();
		}
		if (diggerStrip != null) {
			diggerStrip.clear();
		}
		if (playerStrip != null) {
			playerStrip.clear();
		}
		if (walkerStrip != null) {
			walkerStrip.clear();
		}
		if (bombStrip != null) {
			bombStrip.clear();
		}
		if (snakeStrip != null) {
			snakeStrip.clear();
		}
		if (flyerStrip != null) {
			flyerStrip.clear();
		}
		if (pauseMenu != null) {
			pauseMenu.release();
		}
		if (hudStrip != null) {
			hudStrip.clear();
		}
		if (tileSheet != null) {
			tileSheet.clear();
		}

		fastPatrollerStrip = null;
		wandererStrip = null;
		hopperStrip = null;
		heroStrip = null;
		bulletStrip = null;
		puffStrip = null;
		hourglassFrame = null;
		gameOverFrame = null;
		patrollerStrip = null;
		diggerStrip = null;
		playerStrip = null;
		walkerStrip = null;
		bombStrip = null;
		snakeStrip = null;
		flyerStrip = null;
		pauseMenu = null;
		hudStrip = null;
		tileSheet = null;

		System.gc();
	}

	/**
	 * The three items are read one after another from graphics.dat, so their order must match the
	 * file. setLoading(3) sizes the progress bar for them.
	 */
	private void loadMenu() {
		if (menuReady) {
			return;
		}

		setLoading(3);

		try {
			InputStream resourceInput = getClass().getResourceAsStream("/res/graphics.dat");
			try {
				menuFrame = new FrameView(ImageStrip.load(resourceInput));
				optionsFrame = new FrameView(ImageStrip.load(resourceInput));
				menuBackground = ImageStrip.load(resourceInput);
				menuReady = true;
			} catch (Exception exception) {
				freeSplash();
			} finally {
				resourceInput.close();
			}
		} catch (Exception exception) {
			freeSplash();
		}

		// Reached only when the menu was not already loaded, so the theme restarts only after the
		// menu graphics are reloaded.
		sound.playTheme();
	}

	private void loadWinner() {
		try {
			InputStream resourceInput = getClass().getResourceAsStream("/res/winner.dat");
			try {
				winnerStrip = ImageStrip.load(resourceInput);
				winnerReady = true;
			} catch (Exception exception) {
				freeSplash();
			} finally {
				resourceInput.close();
			}
		} catch (Exception exception) {
			freeSplash();
		}
	}

	/**
	 * The blue splash is read before the white one from the same stream, and showSplash draws them
	 * in the order white, then blue.
	 */
	private void loadSplash() {
		setLoading(2);

		try {
			InputStream resourceInput = getClass().getResourceAsStream("/res/splash.dat");
			try {
				splashBlue = ImageStrip.load(resourceInput);
				splashWhite = ImageStrip.load(resourceInput);
				splashReady = true;
				System.out.println("Logos loaded");
			} catch (Exception exception) {
				freeSplash();
			} finally {
				resourceInput.close();
			}
		} catch (Exception exception) {
			freeSplash();
		}
	}

	/**
	 * The eighteen items are read in a fixed order from one stream, and setLoading(18) matches
	 * that count. gameReady becomes true only when all of them, the TileLayer and the Player were
	 * built without an exception.
	 */
	private void loadSprites() {
		if (gameReady) {
			return;
		}

		setLoading(18);

		InputStream resourceInput = getClass().getResourceAsStream("/res/sprites.dat");
		try {
			sprites = new Vector();
			fastPatrollerStrip = ImageStrip.load(resourceInput);
			wandererStrip = ImageStrip.load(resourceInput);
			hopperStrip = ImageStrip.load(resourceInput);
			heroStrip = ImageStrip.load(resourceInput);
			bulletStrip = ImageStrip.load(resourceInput);
			puffStrip = ImageStrip.load(resourceInput);
			hourglassFrame = new FrameView(ImageStrip.load(resourceInput));
			gameOverFrame = new FrameView(ImageStrip.load(resourceInput));
			patrollerStrip = ImageStrip.load(resourceInput);
			diggerStrip = ImageStrip.load(resourceInput);
			playerStrip = ImageStrip.load(resourceInput);
			walkerStrip = ImageStrip.load(resourceInput);
			bombStrip = ImageStrip.load(resourceInput);
			snakeStrip = ImageStrip.load(resourceInput);
			flyerStrip = ImageStrip.load(resourceInput);
			pauseMenu = new FrameView(ImageStrip.load(resourceInput));
			hudStrip = ImageStrip.load(resourceInput);
			tileSheet = ImageStrip.load(resourceInput);
			resourceInput.close();

			tileMap = new TileLayer();
			tileMap.load(tileSheet, tileFrameCounts);
			// The hourglass is centred 3 px above the bottom edge and the game-over frame is
			// centred on screen; drawHud paints both at these positions.
			hourglassFrame.setPosition((screenWidth - hourglassFrame.width) >> 1,
					(screenHeight - hourglassFrame.height) - 3);
			gameOverFrame.setPosition((screenWidth - gameOverFrame.width) >> 1,
					(screenHeight - gameOverFrame.height) >> 1);
			player = new Player(playerStrip);
			gameReady = true;
			System.gc();
		} catch (Exception exception) {
		}
	}

	/**
	 * Static so that loading code without a reference to the canvas can call it. In state 9 it
	 * counts one finished step and repaints the bar at once; in other states it only collects
	 * garbage.
	 */
	public static void tick() {
		System.gc();
		if (state == 9) {
			++loadDone;
			instance.repaint();
			instance.serviceRepaints();
		}
	}

	private void drawLoading(Graphics g) {
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(0xFF, 0xFF, 0xFF);
		// The fill is loadDone / loadTotal of barWidth; for example, a 128-pixel screen with 9 of
		// 18 steps done fills 59 of 118 px. Each loading frame then stays up for about a second
		// through pause.
		int barWidth = screenWidth - 10;
		g.drawRect(3, (screenHeight - 20) >> 1, barWidth + 4, 20);
		g.fillRect(5, (screenHeight - 16) >> 1, (loadDone * barWidth) / loadTotal, 17);
		g.setColor(0x40, 0x40, 0xFF);
		String loadingText = "Loading...";
		g.drawString(loadingText, (screenWidth - g.getFont().stringWidth(loadingText)) >> 1, 56, 0);
		pause(1000);
	}

	/**
	 * Resets the count and enters state 9, so the following paints show the progress bar until the
	 * caller sets another state.
	 */
	private static final void setLoading(int totalSteps) {
		loadTotal = totalSteps;
		loadDone = 0;
		state = 9;
	}
}
