/*
 * Runs the whole application on one canvas. A worker thread steps through `loopState`: it loads
 * every bundled resource while a timed chain of logo screens plays, then runs a roughly 70 ms
 * frame loop that hands queued keys to the current `MenuPanel`, and finally gives control to
 * `GameEngine` while a level is played. `paint()` picks what to draw from `state`: the game, a
 * logo, the loading bar, or the current menu with its backdrop and score panel. Menus report
 * selections through `onItemSelected`, which dispatches on item ids to build menus, change
 * settings, start levels or quit. Settings, the language index and the `GameEngine` save blob are
 * stored together as record 1 of the record store "op".
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Extends `Canvas` for painting and key events, and implements `Runnable` so that `run()` serves
 * twice: first on the caller's thread (`loopState` 1), then as the body of the worker thread it
 * starts.
 */
public final class MainCanvas extends Canvas implements Runnable {
	/**
	 * Set in the constructor; the static `applyLanguage` reaches the instance method
	 * `reloadStrings` through it.
	 */
	public static MainCanvas instance = null;
	/**
	 * Once the clock passes this time, the menu loop plays sound 0 and puts the value back to
	 * `Long.MAX_VALUE`; `checkPause` sets it to one second after the canvas is shown again, and
	 * `hideNotify` clears it.
	 */
	public long idleDeadline = Long.MAX_VALUE;

	public static GMIDlet midlet;
	public static Graphics graphics;
	public static GameEngine gameScreen;
	/**
	 * -1 means no pending choice; any other value is used by `enterGame` as the map id in place of
	 * a level's map, and marks the run as a replay.
	 */
	public static int pendingSelection = -1;

	/**
	 * Needed so `run()` can make this canvas current before the worker thread starts.
	 */
	public final Display display;
	public Image brandImage;
	/**
	 * Refreshed from the canvas size on every paint and at the start of `run()`, so static drawing
	 * helpers can use it.
	 */
	public static int screenWidth;
	public static int screenHeight;

	public Image logoImage;
	public Image carrierImage;

	/**
	 * 界面状态：-5 运营商 logo，-4 starwave logo，-3 品牌图，-2 开场图，-1 加载，1 游戏中，2 菜单，3 关卡加载
	 */
	public int state;
	/**
	 * Step of the `run()` state machine: 1 shows the canvas and starts the worker, 2 loads data, 3
	 * runs the menu frame loop, 4 starts the engine, 5 polls a running level. The loop in `run()`
	 * continues until the value becomes -1.
	 */
	public int loopState = 1;

	/**
	 * Holds the worker started when `run()` handles `loopState` 1.
	 */
	public static Thread thread;
	/**
	 * Written by `keyPressed` on the event thread and read then zeroed once per frame by the
	 * worker, so only the latest press between two frames is kept.
	 */
	public int pendingKey;
	/**
	 * `hideNotify` sets this to 0 and `showNotify` to the current time; `checkPause` waits until
	 * it becomes positive.
	 */
	public long lastShowTime;
	/**
	 * Non-zero after a hide; `checkPause` consumes it exactly once per hide.
	 */
	public long lastHideTime;

	/**
	 * Added (plus 6) to the vertical offset of the settings menu built by `createMenu(3)`.
	 */
	public int menuY;

	/** 绘制同步锁 */
	private static final Object paintLock = new Object();
	/** 线程等待锁 */
	private final Object waitLock = new Object();

	public static long startTime;

	/**
	 * Per-level records of 9 bytes each, sized `levelData.length * 9` in `loadGameData`; the score
	 * and stats code reads record k at offset k * 9.
	 */
	public static byte[] saveBuffer;
	public static byte[] statsBuffer = new byte[9];
	/**
	 * Holds either one level's 9-byte record, copied by `updateLevelStats`, or totals over all
	 * levels in bytes 6 to 8, written by `sumAllStats`; `drawStats` shows whichever was computed
	 * last.
	 */
	public static byte[] statsCache = new byte[9];
	/**
	 * Zeroed each time `enterGame` starts a level normally (not a replay).
	 */
	public static byte[] flags = { 0, 0, 0 };
	/**
	 * Length of the array last summed by `sumAllStats`, so a change of array forces the totals to
	 * be recomputed.
	 */
	public static short dataLength;
	/**
	 * Cache key for `statsCache`. It holds a level index, or 99 for the all-levels total;
	 * `showLevelMenu` writes -11 and `showResults` writes -1 so that the next stats paint
	 * recomputes.
	 */
	public static byte currentLevel;
	/**
	 * Scratch result of `computeLevelScore`: byte 0 of a record shifted left by 16 bits, plus byte
	 * 1.
	 */
	public static int totalScore;
	/**
	 * Score shown in the stats panel: one level's score or the sum over all levels.
	 */
	public static int levelScore;

	/**
	 * Column/row pairs into icon sheet 11, taken two at a time by `showHelp` for help text 20; the
	 * first pair (2,0) goes with the line at `iconRows[0]`.
	 */
	public static final byte[] iconCells = { 2, 0, 1, 0, 3, 0, 2, 1, 1, 1, 3, 1 };
	/**
	 * Line numbers of help text 20 that get an icon. `showHelp` compares against entry `idx >> 1`,
	 * which advances by one per icon placed; the final 99 is the value compared after all six
	 * icons are used.
	 */
	public static final byte[] iconRows = { 5, 8, 11, 14, 17, 20, 99 };

	/**
	 * Menu that is painted and receives queued keys; `setCurrentMenu(null)` leaves it unchanged
	 * while the game resumes.
	 */
	public MenuPanel currentMenu;

	public MenuPanel mainMenu;

	public MenuPanel pauseMenu;
	public MenuPanel languageMenu;
	public MenuPanel levelMenu;
	public MenuPanel resultsMenu;
	public MenuPanel helpTopicsMenu;
	public MenuPanel startMenu;
	/**
	 * `yesItem` and `noItem` are the answer keys of `startMenu`; `handleCommand` compares items by
	 * identity against them to set the music choice.
	 */
	public DrawItem yesItem;
	public DrawItem noItem;
	/**
	 * Shared by the menus built for ids 2 and 161; `handleCommand` id 6 and `onItemSelected` id
	 * 162 null it so the next dialog builds a new one.
	 */
	public DrawItem confirmItem;
	/**
	 * Items created in `createMenu(4)` and reused by the settings menu, which copies the stored
	 * setting into each item's index before showing it.
	 */
	public DrawItem soundItem;
	public DrawItem vibrationItem;
	public DrawItem languageItem;
	public DrawItem resetItem;
	public DrawItem autoTrackItem;
	public DrawItem navItem;
	public DrawItem newGameItem;
	public DrawItem mainMenuItem;
	public DrawItem exitItem;
	public DrawItem resumeItem;

	/**
	 * 设置位：bit0~bit1 为声音等级，其余位为开关。
	 */
	public static byte settings = 0x05;

	/**
	 * Set once the player answers the initial sound question in `startMenu`.
	 */
	public static boolean soundPromptAnswered;
	/**
	 * 字符串数组。
	 */
	public static String[] strings;
	/**
	 * 所有文字。
	 */
	public static String[][] textTable;
	/** 可用语言数量 */
	public static byte langCount;
	/** 当前语言编码索引 */
	public static byte langIndex;
	/** 可用语言 */
	public static String[] langCodes;
	/**
	 * Suffix chosen by `selectLanguageSuffix` for the current language code.
	 */
	public static String langSuffix;
	/**
	 * When non-null, `createMenu(4)` adds a main-menu entry with id 18 that leads to the
	 * more-games confirmation.
	 */
	public static String moreGamesUrl;
	/** 存档数据 */
	public static byte[] saveData;

	/**
	 * `bgImage` and `tileImage` are loaded by `loadSplash` when the splash state starts and
	 * dropped by `releaseSplash` when it ends.
	 */
	private Image bgImage;

	private Image tileImage;

	/**
	 * `drawProgressBar` fills 80 * progress / progressMax pixels, so `progressMax` must not be 0
	 * while a bar is drawn.
	 */
	public static int progress;
	public static int progressMax;
	/**
	 * 进度条距屏幕底部的距离。
	 */
	public static int barY = 20;
	/**
	 * Changed only while a startup screen is showing; while true, `tickState` does not advance to
	 * the next startup screen.
	 */
	public static boolean paused = false;
	/** 是否背景音乐 */
	public static boolean musicOn;
	/**
	 * Present only when `GameEngine.unlockedLevels` is above 0 at the time the main menu is built.
	 */
	public DrawItem continueItem;
	/**
	 * Read from the "EnableMoreGames" flag; when false, `moreGamesUrl` is set to null.
	 */
	public static boolean moreGamesEnabled;
	/**
	 * `buyItem` and `demoItem` are created lazily by `showDemo` and identified by reference in
	 * `handleCommand`.
	 */
	public DrawItem buyItem;
	public DrawItem demoItem;
	/**
	 * Filled by `loadDemoText` from the application properties when the matching keys exist in
	 * /lang.
	 */
	public static String demoUrl;
	public static String demoText;
	/**
	 * Limits the level menu to two levels and shows the demo screen after level index 1.
	 */
	public static boolean demoMode;
	/**
	 * One byte per level holding that level's map id; its length is the number of levels, used for
	 * the save buffer size and the unlock checks.
	 */
	public static byte[] levelData;

	/**
	 * The following `map*` values are single bytes read from the /l resource by `loadGameData`.
	 */
	public static int startLevel;
	public static int mapWidth;
	public static int mapHeight;
	public static int mapDepth;
	public static int mapFlags;
	public static int mapScale;
	public static int mapBonus;
	public static int mapExtra;
	public static int mapCount;
	/** 单位类型数组 */
	private static int[] unitTypes;
	/** 单位范围数组 */
	private static int[] unitRange;
	/** 单位生命值数组 */
	private static int[] unitHp;
	/** 敌人类型数组 */
	public static int[] enemyType;
	/**
	 * `enemyKind` and `enemyTimer` run in parallel with `enemyType`: entry i of each comes from
	 * the same record in /l.
	 */
	public static int[] enemyKind;
	public static int[] enemyTimer;
	/**
	 * Built once by `showLevelEnd`; its continue key has id 21, which reopens the level menu.
	 */
	public MenuPanel levelEndMenu;

	/**
	 * Time after which `tickState` may move on to the next startup screen; each step sets it 2000
	 * ms ahead.
	 */
	private long idleStart;
	/**
	 * True only while `showLevelMenu` calls `levelMenu.resetFocus()`.
	 */
	public static boolean rebuildingLevels = false;
	/**
	 * Index of the level last picked in the level menu (item id minus 150). It is reset to -10
	 * when leaving a game; the value 9 together with `lastWon` triggers the win screen.
	 */
	public static int cursorOffset = -10;
	/**
	 * Records whether every level was unlocked when the level menu was last built.
	 */
	public static boolean allUnlocked = false;
	/**
	 * While true, `paint` draws only the congratulation text and `keyPressed` waits for a confirm
	 * key.
	 */
	public static boolean showingWin = false;
	/**
	 * True only during the `showLevelMenu` call made for the level-end continue key (id 21).
	 */
	public static boolean lastWon = false;

	/**
	 * True when the current level was started from `pendingSelection` instead of a level index;
	 * the level-loading title is then blank.
	 */
	public static boolean replaying;

	/**
	 * Width and height of each gradient tile, taken from `CollisionMap`.
	 */
	private static final int tileSize = CollisionMap.tileSize;

	/** 渐变瓦片贴图 */
	private static Image tileImageCache;

	/**
	 * 构造
	 */
	public MainCanvas(GMIDlet midlet) {
		// `langIndex` -1 tells `loadLanguages` that no saved language exists. `readSave` runs
		// first, so a saved record replaces it and suppresses the first-launch language menu.
		MainCanvas.midlet = midlet;
		this.display = Display.getDisplay(midlet);
		instance = this;
		MenuPanel.display = this;
		langIndex = -1;
	}

	/** 开始游戏 */
	public final void startGame() {
		// With `loopState` 1, `run()` shows the canvas, starts the worker thread and returns at
		// once, so the caller is not blocked.
		run();
	}

	/**
	 * Runs on the event thread; it draws only from fields the worker has prepared and never blocks
	 * on loading.
	 */
	public final void paint(Graphics g) {
		screenWidth = getWidth();
		screenHeight = getHeight();

		// Shares this paint's `Graphics` with the helper classes through static fields, so their
		// drawing calls work only while a paint is in progress.
		graphics = g;
		GMIDlet.graphics = graphics;
		GameEngine.graphics = graphics;
		TextRenderer.graphics = graphics;

		// The win screen takes priority over every state and returns before any menu or progress
		// bar is drawn.
		if (showingWin) {
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.setColor(0x000000);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			graphics.setColor(0xFFFFFF);
			TextRenderer.drawText(0, "祝贺你！", screenWidth >> 1, 40, 0x11);
			TextRenderer.drawText(0, "你已经打败了凯恩", screenWidth >> 1, screenHeight / 2, 0x11);
			TextRenderer.drawText(0, "和他的军团", screenWidth >> 1, screenHeight / 2 + 18, 0x11);
			TextRenderer.drawText(0, "继续", 25, screenHeight - 10 - 9, 0x11);
			return;
		}

		// Negative states are the startup chain (-5 to -1). States 2 and 3 fall through to the
		// menu branch; state 3 also gets a progress bar below.
		if (state == 1) {
			gameScreen.render();
		} else if (state == -5) {
			drawCarrierLogo();
		} else if (state == -2) {
			drawSplash();
		} else if (state == -4) {
			drawStarwaveLogo();
		} else if (state == -3) {
			drawBrand();
		} else if (state == -1) {
			drawLoading();
		} else if (currentMenu != null) {
			// The pause menu is drawn over a live game frame, with solid black bands at the top
			// (45 px) and bottom, each edged by two green lines.
			if (currentMenu == pauseMenu) {
				gameScreen.render();
				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.setColor(0x000000);
				graphics.fillRect(0, 0, screenWidth, 45);
				graphics.fillRect(0, screenHeight - 45 - 10, screenWidth, 30 + 35);
				TextRenderer.drawText(0, "暂停", screenWidth >> 1, 15, 0x11);
				graphics.setColor(0x00FF00);
				graphics.drawLine(0, 45, screenWidth, 45);
				graphics.drawLine(0, screenHeight - 45 - 10, screenWidth, screenHeight - 45 - 10);
				graphics.setColor(0xBB00);
				graphics.drawLine(0, 46, screenWidth, 46);
				graphics.drawLine(0, screenHeight - 45 - 1 - 10, screenWidth, screenHeight - 45 - 1 - 10);
				currentMenu.paint(graphics);
			} else {
				// Bit 0x4000 of `navFlags` hides the centre icon. Bit 0x2000 paints under
				// `paintLock`, so a language switch in `applyLanguage` cannot replace the text
				// tables halfway through this paint.
				drawBackdrop((currentMenu.navFlags & 0x4000) == 0);
				if ((currentMenu.navFlags & 0x2000) != 0) {
					synchronized (paintLock) {
						currentMenu.paint(GMIDlet.graphics);
					}
				} else {
					currentMenu.paint(graphics);
				}
				drawStats();
			}
		}

		// The level-loading screen (state 3) draws its menu above, then a bar 30 px above the
		// bottom edge instead of the default 20.
		if (state == 3) {
			barY = 30;
			drawProgressBar();
		}
	}

	/** 加载splash背景图片和平铺图片 */
	private void loadSplash() {
		// /lm holds two images in sequence: the centred background and the strip tiled along the
		// top and bottom edges. A read failure leaves them null, and `drawSplash` then draws
		// nothing.
		InputStream in = getClass().getResourceAsStream("/lm");
		try {
			DataInputStream ds = new DataInputStream(in);
			bgImage = GMIDlet.loadImage(ds, -1);
			tileImage = GMIDlet.loadImage(ds, -1);
		} catch (Exception e) {
		} finally {
			try {
				in.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 释放资源。
	 */
	private void releaseSplash() {
		// Drops the splash images once the splash state ends so their memory can be reclaimed.
		bgImage = null;
		tileImage = null;
	}

	/** 绘制开始界面 */
	private void drawSplash() {
		// `tileImage` is repeated across the full width at both edges. For example, width 240 with
		// a 64 px tile draws at x = 0, 64, 128 and 192.
		if (bgImage == null)
			return;
		Graphics g = GMIDlet.graphics;
		g.setColor(255, 255, 255);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.fillRect(0, 0, screenWidth, screenHeight);
		GMIDlet.drawImage(bgImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
		int tw = tileImage.getWidth(), th = tileImage.getHeight();
		for (int x = 0; x < screenWidth; x += tw)
			g.drawImage(tileImage, x, 0, 0);
		int y = screenHeight - th;
		for (int x = 0; x < screenWidth; x += tw)
			g.drawImage(tileImage, x, y, 0);
	}

	// 绘制运营商启动 logo
	private void drawCarrierLogo() {
		// The operator logo is loaded on first paint; `tickState` sets it back to null when the
		// state moves on.
		int height = getHeight();
		if (carrierImage == null)
			try {
				carrierImage = Image.createImage("/cmcc.png");
			} catch (Exception e) {
			}
		graphics.setColor(0xFFFFFF);
		graphics.fillRect(0, 0, getWidth(), height);
		graphics.drawImage(carrierImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
	}

	// 绘制 starwave 启动 logo
	private void drawStarwaveLogo() {
		// Loaded lazily like the operator logo and dropped by `tickState` when state -4 ends.
		int height = getHeight();
		if (logoImage == null)
			try {
				logoImage = Image.createImage("/starwavelogo.png");
			} catch (Exception e) {
			}
		graphics.setColor(0xFFFFFF);
		graphics.fillRect(0, 0, getWidth(), height);
		graphics.drawImage(logoImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
	}

	// 绘制品牌图
	private void drawBrand() {
		// The brand image is usually already loaded by `loadGameData`; the null check reloads it
		// after `tickState` has released it.
		int height = getHeight();
		if (brandImage == null)
			loadBrand();
		graphics.setColor(0x000000);
		graphics.fillRect(0, 0, getWidth(), height);
		graphics.drawImage(brandImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
	}

	/**
	 * 绘制背景。
	 */
	private void drawBackdrop(boolean showLogo) {
		// Fills the screen with black and optionally centres icon 9 of the `GMIDlet` image table.
		int width = getWidth();
		int height = getHeight();
		graphics.setColor(0x000000);
		graphics.fillRect(0, 0, width, height);
		if (showLogo)
			GMIDlet.drawIcon(9, width >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
	}

	/**
	 * 绘制加载。
	 */
	private void drawLoading() {
		// Used for state -1, the last startup screen, while loading continues in the background.
		drawBackdrop(true);
		drawProgressBar();
	}

	/**
	 * Stores the bar values and requests an asynchronous repaint; it does not wait for the paint.
	 */
	public final void setProgress(int value, int max) {
		progress = value;
		progressMax = max;
		repaint();
	}

	/** 绘制进度条 */
	private static void drawProgressBar() {
		// The bar is 80 by 3 px and centred. `screenWidth - 80 >> 1` subtracts before shifting, so
		// width 240 gives x = 80.
		graphics.setColor(0x133040);
		int x = screenWidth - 80 >> 1;
		int y = screenHeight - barY;
		graphics.fillRect(x, y, 80, 3);
		graphics.setColor(0xFBB023);
		// Filled width is proportional; for example, progress 3 of 12 gives 80 * 3 / 12 = 20 px.
		graphics.fillRect(x, y, 80 * progress / progressMax, 3);
		graphics.setColor(0x000000);
		graphics.drawRect(x, y, 80, 3);
	}

	// 加载品牌图片
	private void loadBrand() {
		// /br0 holds one image in the `GMIDlet.loadImage` format; a failure leaves `brandImage`
		// null.
		try {
			DataInputStream ds = new DataInputStream(getClass().getResourceAsStream("/br0"));
			brandImage = GMIDlet.loadImage(ds, -1);
			ds.close();
		} catch (Exception e) {
		}
	}

	/**
	 * 更新状态：品牌启动 等。
	 */
	private boolean tickState() {
		// Advances the startup chain -5, -4, -3, -2, -1, one step per call, each after its 2000 ms
		// deadline and only when not paused. It is called repeatedly during loading, so the logos
		// keep changing while resources are read.
		checkPause();
		long now = System.currentTimeMillis();
		// Each step sets the next deadline, releases the image of the screen being left and
		// repaints synchronously, so the new screen appears before loading resumes.
		if (state == -5 && now > idleStart && !paused) {
			idleStart = System.currentTimeMillis() + 2000L;
			state = -4;
			carrierImage = null;
			refresh();
		} else if (state == -4 && now > idleStart && !paused) {
			idleStart = System.currentTimeMillis() + 2000L;
			state = -3;
			logoImage = null;
			refresh();
		} else if (state == -3 && now > idleStart && !paused) {
			// Splash images are loaded just before the splash state so they occupy memory only
			// while it shows.
			loadSplash();
			idleStart = System.currentTimeMillis() + 2000L;
			state = -2;
			brandImage = null;
			refresh();
		} else if (state == -2 && now > idleStart && !paused) {
			idleStart = System.currentTimeMillis() + 2000L;
			state = -1;
			releaseSplash();
			refresh();
		} else if (state == -1 && now > idleStart && !paused) {
			// The move to the menu state waits until `createScreen(4)` has built `mainMenu`; the
			// wait loop in `loadGameData` spins on this.
			if (mainMenu != null) {
				state = 2;
			}
			return true;
		}
		return false;
	}

	/**
	 * Unpauses only the startup screens; menus and the game resume through `checkPause` in the
	 * worker loop.
	 */
	public final void showNotify() {
		lastShowTime = System.currentTimeMillis();
		if (state == -5 || state == -2 || state == -4 || state == -3 || state == -1)
			paused = false;
	}

	/**
	 * Pauses the startup timers, marks the canvas hidden for `checkPause`, cancels any scheduled
	 * music start, stops sound and suspends a running level.
	 */
	public final void hideNotify() {
		if (state == -5 || state == -2 || state == -4 || state == -3 || state == -1)
			paused = true;
		lastHideTime = System.currentTimeMillis();
		lastShowTime = 0L;
		idleDeadline = Long.MAX_VALUE;
		SoundPlayer.stop();
		if (gameScreen != null)
			gameScreen.suspend();
	}

	/**
	 * 刷新屏幕。
	 */
	private void refresh() {
		// `serviceRepaints` blocks until the paint finishes, so each worker frame includes its own
		// drawing time.
		repaint();
		serviceRepaints();
	}

	/**
	 * 游戏主循环。
	 */
	public final void run() {
		// Each case sets the next `loopState`; `break` returns to the outer loop, which runs the
		// new case.
		screenWidth = getWidth();
		screenHeight = getHeight();
		while (loopState != -1)
			switch (loopState) {
			case 1:
				// The first pass runs on the caller's thread; the started thread re-enters `run()`
				// with `loopState` 2 and performs all later work.
				if (display.getCurrent() != this)
					display.setCurrent(this);
				loopState = 2;
				thread = new Thread(this);
				thread.start();
				return;

			case 2:
				loadGameData();
				loopState = 3;
				break;

			case 3:
				while (loopState == 3) {
					// Retries the current track when an earlier playback attempt failed and music
					// is enabled.
					if (SoundPlayer.playFailed && musicOn)
						SoundPlayer.playSound(SoundPlayer.currentSound);
					checkPause();
					long frameStart;
					if ((frameStart = System.currentTimeMillis()) > idleDeadline) {
						idleDeadline = Long.MAX_VALUE;
						SoundPlayer.playSound(0);
					}
					// Takes the queued key and clears it before handling, so a press arriving
					// during handling waits for the next frame.
					int key = pendingKey;
					pendingKey = 0;
					if (key != 0)
						sendKey(key);
					refresh();
					long elapsed = System.currentTimeMillis() - frameStart;
					Thread.yield();
					// Pads the frame to 70 ms; for example, 25 ms of work gives a 45 ms wait. The
					// wait on `waitLock` acts as a bounded sleep.
					if (elapsed < 70L)
						synchronized (waitLock) {
							try {
								waitLock.wait(70L - elapsed);
							} catch (InterruptedException e) {
							}
						}
				}
				break;

			case 4:
				// Starts the engine for the level prepared by `enterGame`, then polls it in
				// `loopState` 5.
				gameScreen.start();
				loopState = 5;
				break;

			case 5:
				// This polling loop has no wait; it only watches for a pause, the -7 key and the
				// end of the level.
				while (loopState == 5) {
					boolean hadPause;
					// A hide-and-show or the -7 key opens the pause menu. `state` is set to 1
					// first, so `setCurrentMenu` switches it to the menu state 2.
					if ((hadPause = checkPause()) || pendingKey == -7) {
						pendingKey = 0;
						loopState = 3;
						gameScreen.suspend();
						pauseMenu.resetFocus();
						state = 1;
						setCurrentMenu(pauseMenu);
						// When the pause came from a hide, `hideNotify` already stopped the sound.
						if (!hadPause)
							SoundPlayer.stop();
						break;
					}
					if (gameScreen.isComplete()) {
						gameScreen.stop();
						state = 2;
						loopState = 3;
						gameScreen = null;
						// After level index 1, the demo build shows the purchase screen; otherwise
						// a dialog whose keys carry ids 27 and 28 asks about automatic tracking.
						// Other levels show the level-end screen, unless a pending selection
						// chains straight into another run.
						if (GameEngine.selectedLevel == 1) {
							if (demoMode)
								showDemo();
							else
								showMessage(27, 28, getText(2, 5));
						} else if (pendingSelection == -1)
							showLevelEnd();
						else
							enterGame(0);
						break;
					}
				}
			}
		// Reached only when `loopState` becomes -1.
		midlet.notifyDestroyed();
	}

	public final void keyPressed(int keyCode) {
		if (showingWin) {
			// On the win screen only -6, -5 or the 5 key continue; they rebuild the main menu and
			// show it.
			if (keyCode == -6 || keyCode == -5 || keyCode == Canvas.KEY_NUM5) {
				showingWin = false;
				MenuPanel continueMenu = createScreen(4, null);
				continueMenu.resetSlide(false);
				setCurrentMenu(continueMenu);
			}
			return;
		}
		// -11 and -8 are treated as -7, so all three trigger the same pause action.
		if (keyCode == -11 || keyCode == -8)
			keyCode = -7;
		// During play every key except -7 goes straight to the engine, with -6 passed on as -7. A
		// -7 press is queued instead, so the `loopState` 5 loop opens the pause menu. Keys during
		// startup states are dropped.
		boolean dpadPressed = state == 1 && keyCode != -7;
		if (dpadPressed) {
			if (keyCode == -6)
				keyCode = -7;
			gameScreen.keyPress(keyCode);
		} else if (state >= 0)
			pendingKey = keyCode;
	}

	/**
	 * Mirrors the -6 to -7 mapping of `keyPressed` so the engine sees matching press and release
	 * codes.
	 */
	public final void keyReleased(int keyCode) {
		if (state == 1) {
			if (keyCode == -6)
				keyCode = -7;
			gameScreen.keyRelease(keyCode);
		}
	}

	/**
	 * The record layout is settings byte, language index byte, then the save blob appended by
	 * `writeSave`. Any failure is ignored and the previous record stays.
	 */
	private static void saveSettings() {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream(150);
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeByte(settings);
			dos.writeByte(langIndex);
			writeSave(dos, baos, true);
		} catch (Exception e) {
		}
	}

	/**
	 * 读取设置位；索引 3 返回声音等级，其余返回 0 或 1。
	 */
	public static final int getSetting(int settingIndex) {
		// The argument is a bit mask over `settings`: mask 3 returns the sound level in bits 0 and
		// 1, other masks return 0 or 1. With the default 0x05, mask 3 gives 1, mask 4 gives 1, and
		// mask 8 gives 0.
		if (settingIndex == 3)
			return settingIndex & settings;
		return ((settingIndex & settings) > 0) ? 1 : 0;
	}

	/**
	 * 设置设置(settingIndex=要设置的设置索引, value=0 或非零)。
	 */
	private static void setSetting(int settingIndex, int value) {
		// For masks other than 3, a non-zero value becomes -1 (all bits set), so only the masked
		// bits change. For example, settings 0x05 with mask 8 and value 1 gives 0x05 | 0x08 =
		// 0x0D. For mask 3 the value is stored as the level itself.
		if (settingIndex != 3 && value != 0)
			value = -1;
		settings = (byte) (~settingIndex & settings | settingIndex & value);
		// 如果是声音设置
		if (settingIndex == 3)
			if (value == 0) {
				SoundPlayer.stop();
				musicOn = false;
			} else {
				musicOn = true;
				// Turning sound on restarts music at once: track 0 in the menus, track 7 while a
				// level exists.
				if (gameScreen == null) {
					SoundPlayer.stop();
					SoundPlayer.playSound(0);
				} else {
					SoundPlayer.stop();
					SoundPlayer.playSound(7);
				}
			}
	}

	/**
	 * 打开语言菜单。
	 */
	private void openLanguageMenu(boolean firstLaunch) {
		// The flag menu appears only on first launch and only when several languages remain;
		// otherwise the sound question is asked directly.
		if (firstLaunch && langCount > 1) {
			languageMenu = new MenuPanel(true, -1);
			languageMenu.anchor = Graphics.HCENTER | Graphics.TOP;
			languageMenu.offsetX = (mainMenu.contentWidth >> 1) + 5;
			DrawItem lastItem = null;
			for (int i = 0; i < langCodes.length; i++) {
				try {
					DataInputStream ds = new DataInputStream(
							getClass().getResourceAsStream("/lp__" + langCodes[i]));
					short size = ds.readShort();
					byte[] imgData = new byte[size];
					ds.readFully(imgData);
					ds.close();
					Image flagImg = Image.createImage(imgData, 0, imgData.length);
					lastItem = languageMenu.createItem(0, flagImg);
					lastItem.id = 50 + i;
				} catch (Exception e) {
				}
			}
			// Load "OK" button
			try {
				// The /lpok image becomes the left key. If it cannot be loaded, the left key is
				// the last flag item instead.
				DataInputStream ds = new DataInputStream(getClass().getResourceAsStream("/lpok"));
				short size = ds.readShort();
				byte[] imgData = new byte[size];
				ds.readFully(imgData);
				ds.close();
				Image okImg = Image.createImage(imgData, 0, imgData.length);
				lastItem = new DrawItem(4, null, okImg);
				lastItem.container = mainMenu;
			} catch (Exception e) {
			}
			languageMenu.leftKeyItem = lastItem;
			languageMenu.resetFocus();
			languageMenu.listener = this;
			setCurrentMenu(languageMenu);
		} else
			setCurrentMenu(startMenu);
	}

	/** @return 若满足条件则返回创建的菜单，否则返回 null */
	private MenuPanel createMenu(int menuId, MenuPanel parentMenu) {
		// Returns null for ids it does not build, so `createScreen` can try its own cases.
		MenuPanel menu = null;
		switch (menuId) {
		case 2: {
			// 退出到主菜单确认
			menu = new MenuPanel(true, -1);
			menu.anchor = Graphics.HCENTER | Graphics.TOP;
			menu.offsetX = menu.contentWidth + 10 >> 1;
			// Confirmation for leaving the game; its back key returns to `pauseMenu`.
			menu.createItem(2, strings[35]);
			// confirmItem is shared by menus 2 and 161, so each sets its own id on it.
			if (confirmItem == null) {
				confirmItem = new DrawItem(0, 23, mainMenu);
			}
			confirmItem.id = 6;
			menu.leftKeyItem = confirmItem;
			menu.softKeyItem = new DrawItem(3, 24, pauseMenu);
			menu.listener = this;
			menu.resetFocus();
			break;
		}
		case 3: {
			// 设置菜单
			menu = new MenuPanel(true, -1);
			// Settings menu. It reuses the option items built by `createMenu(4)`, so the main menu
			// must have been built first; each item's index is copied from the stored setting
			// before display.
			menu.offsetY = menuY + 6;
			menu.navFlags = 8192;
			if (gameScreen == null) {
				menu.slideMode = true;
				menu.leftFrame = 0;
				menu.rightFrame = -1;
			}
			soundItem.index = getSetting(3);
			menu.addItemWithId(soundItem, soundItem.id);
			vibrationItem.index = getSetting(4);
			menu.addItemWithId(vibrationItem, vibrationItem.id);
			// Language can change only outside a level; the 0x2000 flag then makes `paint` hold
			// `paintLock`, because choosing a language swaps text tables during the same menu.
			if (gameScreen == null && langCount > 1) {
				languageItem.index = langIndex;
				menu.addItemWithId(languageItem, languageItem.id);
				languageItem.labelId = (gameScreen == null) ? -1 : 11;
				menu.navFlags |= 0x2000;
			}
			if (gameScreen == null) {
				resetItem = new DrawItem(0, 38);
				menu.addItemWithId(resetItem, 22);
				autoTrackItem.index = getSetting(8);
				menu.addItem(autoTrackItem);
			}
			// The back key returns to the main menu in the menus and to the given parent during
			// play; its id 11 makes `handleCommand` save the settings.
			if (gameScreen == null)
				navItem = new DrawItem(3, 14, mainMenu);
			else
				navItem = new DrawItem(3, 14, parentMenu);
			navItem.id = 11;
			navItem.focused = true;
			menu.softKeyItem = navItem;
			menu.listener = this;
			menu.resetFocus();
			break;
		}
		case 4: {
			// 主菜单
			mainMenu = new MenuPanel(true, -1);
			// Builds the main menu and the items shared with other menus, the sound question in
			// `startMenu`, and, through `createScreen(6)`, the pause menu. It is rebuilt whenever
			// the set of main entries may change.
			mainMenu.navFlags = 513;
			mainMenu.slideMode = true;
			mainMenu.leftFrame = 0;
			// The continue entry (id 15) exists only when at least one level has been unlocked.
			if (GameEngine.unlockedLevels > 0) {
				continueItem = new DrawItem(0, 6);
				continueItem.focused = true;
				mainMenu.addItemWithId(continueItem, 15);
			}

			newGameItem = new DrawItem(0, 40);
			newGameItem.focused = true;
			mainMenu.addItemWithId(newGameItem, 25);

			DrawItem resultsEntry = new DrawItem(0, -1, getText(21, 6));
			mainMenu.addItemWithId(resultsEntry, 20);

			if (moreGamesUrl != null) {
				DrawItem moreGamesEntry = new DrawItem(0, 41, moreGamesUrl);
				mainMenu.addItemWithId(moreGamesEntry, 18);
			}

			DrawItem settingsEntry = new DrawItem(0, 3);
			settingsEntry.focused = true;
			mainMenu.addItemWithId(settingsEntry, 7);

			DrawItem helpEntry = new DrawItem(0, 7);
			helpEntry.focused = true;
			mainMenu.addItemWithId(helpEntry, 13);

			DrawItem aboutEntry = new DrawItem(0, 8);
			mainMenu.addItemWithId(aboutEntry, 14);

			DrawItem exitEntry = new DrawItem(0, 1);
			mainMenu.addItemWithId(exitEntry, 4);

			exitItem = new DrawItem(0, 1);
			mainMenu.softKeyItem = exitItem;
			mainMenu.resetFocus();
			mainMenu.listener = this;

			// Two label ids shared by the vibration and auto-track toggles.
			int[] choiceIds = { 22, 21 };
			// The sound option's two labels are the text at `strings[22]` and a literal "on"
			// label.
			soundItem = new DrawItem(0, -1, new String[] { strings[22], "开" });
			soundItem.labelId = 18;
			soundItem.id = 8;

			startMenu = new MenuPanel(true, -1);
			startMenu.inactive = true;
			startMenu.listener = this;

			startMenu.anchor = Graphics.HCENTER | Graphics.TOP;
			startMenu.offsetX = startMenu.contentWidth + 10 >> 1;
			startMenu.offsetY = 10;

			// 内容
			startMenu.createItem(2, strings[9]);

			// 是 按钮
			yesItem = new DrawItem(0, 23);
			// 否按钮
			noItem = new DrawItem(0, 24);

			startMenu.leftKeyItem = yesItem;
			startMenu.softKeyItem = noItem;
			startMenu.resetFocus();

			vibrationItem = new DrawItem(0, choiceIds, null);
			vibrationItem.labelId = 19;
			vibrationItem.id = 9;

			autoTrackItem = new DrawItem(0, choiceIds, null);
			autoTrackItem.label = "自动跟踪";
			autoTrackItem.id = 12;

			// One entry per available language, all using label id 12.
			if (langCount > 1) {
				choiceIds = new int[langCount];
				for (int t = 0; t < langCount; t++) {
					choiceIds[t] = 12;
				}
				languageItem = new DrawItem(0, choiceIds, null);
				languageItem.labelId = 11;
				languageItem.id = 10;
			}

			resumeItem = new DrawItem(0, 17);

			mainMenuItem = new DrawItem(0, 13);
			// The pause menu is built here because it needs `resumeItem` and `mainMenuItem` from
			// above.
			createScreen(6, null);

			menu = mainMenu;
			break;
		}
		case 6: {
			// 暂停
			pauseMenu = new MenuPanel(false, -1);
			pauseMenu.offsetY = 60;
			pauseMenu.navFlags |= 1;
			pauseMenu.addItemWithId(resumeItem, 16);
			DrawItem settingsEntry = new DrawItem(0, 3);
			pauseMenu.addItemWithId(settingsEntry, 7);
			DrawItem helpEntry = new DrawItem(0, 7);
			pauseMenu.addItemWithId(helpEntry, 13);
			pauseMenu.addItemWithId(mainMenuItem, 5);
			pauseMenu.resetFocus();
			pauseMenu.listener = this;
			pauseMenu.leftFrame = 0;
			menu = pauseMenu;
			break;
		}

		// Stand-alone language chooser whose back key returns to the sound question.
		case 7: {// 语言选择
			menu = new MenuPanel(true, -1);
			languageItem.index = langIndex;
			languageItem.topOffset = menu.contentWidth >> 2;
			menu.addItem(languageItem);
			navItem = new DrawItem(3, 0, startMenu);
			navItem.id = 11;
			menu.softKeyItem = navItem;
			menu.resetFocus();
			menu.listener = this;
			break;
		}
		case 8: {
			// 确认对话框
			menu = new MenuPanel(true, -1);
			menu.anchor = Graphics.HCENTER | Graphics.TOP;
			menu.offsetX = (mainMenu.contentWidth >> 1) + 5;
			menu.createItem(2, strings[42]);
			menu.leftKeyItem = new DrawItem(0, 23, mainMenu);
			menu.leftKeyItem.id = 19;
			menu.softKeyItem = new DrawItem(3, 24, mainMenu);
			menu.resetFocus();
			menu.listener = this;
			break;
		}
		// Asks before starting a new game over existing progress; id 162 leads to a reset in
		// `onItemSelected`.
		case 161: {
			menu = new MenuPanel(true, -1);
			menu.anchor = Graphics.HCENTER | Graphics.TOP;
			menu.offsetX = menu.contentWidth + 10 >> 1;

			menu.createItem(2, "覆盖旧游戏？");
			if (confirmItem == null) {
				confirmItem = new DrawItem(0, 23, mainMenu);
			}
			confirmItem.id = 162;

			menu.leftKeyItem = confirmItem;
			menu.softKeyItem = new DrawItem(3, 24, mainMenu);
			menu.listener = this;
			menu.resetFocus();
			break;
		}
		}
		return menu;
	}

	/**
	 * 使用选定项跳转。
	 */
	private void handleCommand(DrawItem item, MenuPanel menu) {
		// First stage of menu handling, called from `onItemSelected` before that method's own id
		// switch.
		if (item == null) {
			return;
		}
		// The main menu's exit soft key and entry id 4 both open the quit confirmation; its
		// confirm key has id 24, which `onItemSelected` handles by saving and quitting.
		if (item == exitItem) {
			showMessage(24, -1, null);
			return;
		}
		// Selection dispatches on the item id. onItemSelected then runs its own switch on the same
		// value, so its ids (15, 17, 21–26, 40, 41, 162) must stay distinct from these.
		switch (item.id) {
		case 4:
			showMessage(24, -1, null);
			return;
		case 5:// 退出确认
			setCurrentMenu(createScreen(2, menu));
			break;

		case 6: {
			// 返回主菜单并结束游戏
			cursorOffset = -10;
			confirmItem = null;
			mainMenu.resetSlide(true);
			createScreen(4, null);
			setCurrentMenu(mainMenu);
			gameScreen.stop();
			gameScreen = null;
			break;
		}
		case 7: {
			MenuPanel navMenu = createScreen(3, menu);
			navMenu.resetSlide(false);
			setCurrentMenu(navMenu);
			break;
		}
		case 8:
			setSetting(3, soundItem.index);
			break;
		case 9:
			setSetting(4, vibrationItem.index);
			GMIDlet.vibrate(100);
			break;
		case 10:
			if (langCount > 1) {
				// Language changes take effect at once: the tables are swapped and the visible
				// menu reloads its labels.
				langIndex = (byte) languageItem.index;
				applyLanguage();
				currentMenu.updateLabels();
			}
			break;

		case 11:
			// Leaving settings drops the back item and writes the record store.
			navItem = null;
			saveSettings();
			break;
		case 12:
			setSetting(8, autoTrackItem.index);
			break;

		case 13:
			showHelpTopics();
			break;
		case 14:
			showHelp(21, menu);
			break;
		case 16:
			// 继续游戏
			setCurrentMenu((MenuPanel) null);
			GameEngine.phase = 8;
			loopState = 5;
			SoundPlayer.playSound(1);
			break;

		case 18:
			MenuPanel moreGamesMenu = createScreen(8, menu);
			moreGamesMenu.navFlags |= 0x4000;
			setCurrentMenu(moreGamesMenu);
			break;
		case 19:
			try {
				saveSettings();
				GMIDlet.openMoreGames();
				return;
			} catch (Exception e) {
				return;
			}

		case 20:
			showResults();
			break;
		case 27:
			// 是，跳过
			setSetting(8, 1);
			showLevelMenu();
			break;
		case 28:
			// 否,不跳过
			setSetting(8, 0);
			showLevelMenu();
			break;
		case 29:
		case 30:
		case 31:
			// Help topics 29, 30 and 31 map to help texts 18, 19 and 20; text 20 is the one laid
			// out with icons.
			showHelp((item.id - 29) + 18, menu);
			break;
		default:
			break;
		}

		// 语言选择菜单
		if (menu == languageMenu) {
			// A flag item's id minus 50 is the language index; for example, id 52 selects
			// `langCodes[2]`. The sound question is then refilled in the new language.
			if (langCodes.length > 1) {
				langIndex = (byte) (item.id - 50);
				applyLanguage();
				saveSettings();
			}
			startMenu.items.removeAllElements();
			startMenu.createItem(1, strings[9]);
			setCurrentMenu(startMenu);
			languageMenu = null;
		}

		// "Yes" keeps an existing sound level, or sets level 1 when sound was off; either way
		// `setSetting` restarts the music.
		if (item == yesItem) {
			musicOn = true;
			soundPromptAnswered = true;
			if (getSetting(3) == 0)
				setSetting(3, 1);
			else
				setSetting(3, getSetting(3));
			setCurrentMenu(mainMenu);
		} else if (item == noItem) {
			musicOn = false;
			soundPromptAnswered = true;
			setSetting(3, 0);
			setCurrentMenu(mainMenu);
		}

		if (item == buyItem) {
			try {
				// Leaves full-screen mode before asking the platform to open the purchase URL.
				setFullScreenMode(false);
				midlet.platformRequest(demoUrl);
				return;
			} catch (Exception e) {
				return;
			}
		} else if (item == demoItem) {
			saveSettings();
			GMIDlet.quit();
		}
	}

	/** 显示信息消息 */
	private void showMessage(int titleLabelId, int softkeyLabelId, String extraText) {
		// Generic dialog. The first argument becomes the id of the confirm key. The second becomes
		// the id of the cancel key, or -1 for a plain back key to the current menu. The text
		// defaults to `strings[36]`.
		MenuPanel msgMenu = new MenuPanel(true, -1);
		msgMenu.navFlags = 16384;
		msgMenu.offsetX = msgMenu.contentWidth + 10 >> 1;
		msgMenu.listener = this;
		msgMenu.leftKeyItem = new DrawItem(0, 23);
		msgMenu.leftKeyItem.id = titleLabelId;
		if (softkeyLabelId != -1) {
			msgMenu.softKeyItem = new DrawItem(0, 24);
			msgMenu.softKeyItem.id = softkeyLabelId;
		} else
			msgMenu.softKeyItem = new DrawItem(3, 24, currentMenu);
		msgMenu.createItem(2, (extraText != null) ? extraText : strings[36]);
		msgMenu.anchor = Graphics.HCENTER | Graphics.TOP;
		msgMenu.inactive = true;
		setCurrentMenu(msgMenu);
	}

	/**
	 * 读取存档数据。
	 */
	private static void loadSaveData() {
		// Hands the stored blob to `GameEngine.load`. Errors are ignored, leaving whatever the
		// load had set up to that point.
		DataInputStream ds = new DataInputStream(new ByteArrayInputStream(saveData));
		try {
			GameEngine.load(ds);
		} catch (Exception e) {
		} finally {
			try {
				ds.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * 保存存档数据。
	 */
	public final void persistSave() {
		// Serializes engine progress into `saveData`, then writes the whole record. If
		// `GameEngine.save` throws, the previous blob is kept.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			GameEngine.save(dos);
			saveData = baos.toByteArray();
		} catch (IOException e) {
		} finally {
			try {
				dos.close();
			} catch (IOException e) {
			}
		}
		saveSettings();
	}

	/**
	 * 设置当前激活菜单。
	 */
	public final void setCurrentMenu(MenuPanel menu) {
		// With a menu, it shows that menu, moving from loading or play into the menu state, and
		// restarts menu music for the main and level-end menus. With null, it goes back into the
		// game, so `gameScreen` must be set.
		if (null != menu) {
			currentMenu = menu;
			if ((state == -1 && (menu == mainMenu || menu == languageMenu)) || state == 1)
				state = 2;
			currentMenu.updateLabels();
			if (menu == mainMenu || menu == levelEndMenu) {
				if (languageItem != null)
					languageItem.topOffset = 3;
				SoundPlayer.playSound(0);
			}
			// The previous selection is kept unless it points at an item that cannot be selected.
			if (menu.selectedItem == null || menu.selectedItem.selectable)
				return;
			menu.resetFocus();
		} else {
			MenuPanel.thread = null;
			state = 1;
			gameScreen.resume();
		}
	}

	/**
	 * Returns true once per hide. It blocks the worker in 100 ms steps until the canvas is shown
	 * again, then, in the menus, schedules music to restart one second later.
	 */
	private boolean checkPause() {
		if (lastHideTime > 0L) {
			lastHideTime = 0L;
			while (lastShowTime <= 0L)
				synchronized (waitLock) {
					try {
						waitLock.wait(100L);
					} catch (InterruptedException e) {
					}
				}
			if (state == 2 && gameScreen == null)
				idleDeadline = lastShowTime + 1000L;
			return true;
		}
		return false;
	}

	/** 选择语言 */
	private static boolean selectLanguageSuffix(String langCode) {
		// "ru" and "el" get their own suffix. Otherwise a missing suffix or one longer than 3
		// characters (such as a previous "__ru") becomes empty, and only then is false returned.
		if (langCode.equals("ru")) {
			langSuffix = "__ru";// 俄语
			return false;
		}
		if (langCode.equals("el")) {
			langSuffix = "__el";
			return false;
		}
		if (langSuffix == null || langSuffix.length() > 3) {
			langSuffix = "";
			return false;
		}
		return true;
	}

	/** 加载当前语言 */
	private final synchronized void reloadStrings() {
		// `langIndex` must be within `langCount`; the suffix helper's return value is not used.
		selectLanguageSuffix(langCodes[langIndex]);
	}

	/** 加载strings[]和textTable */
	private static synchronized void applyLanguage() {
		// Holding `paintLock` keeps a menu painted with flag 0x2000 from seeing a half-updated
		// pair of tables.
		synchronized (paintLock) {
			instance.reloadStrings();
			strings = GameText.labels;
			textTable = GameText.dialogues;
		}
	}

	/**
	 * Reads the language codes from /lang and keeps only those whose /text__<code>.txt can be
	 * opened, packing them to the front. For example, {en, ru, de} with ru missing leaves en and
	 * de with `langCount` 2.
	 */
	private boolean loadLanguages() {
		DataInputStream ds = new DataInputStream(getClass().getResourceAsStream("/lang"));
		try {
			langCodes = GMIDlet.readStringList(ds);
			langCount = 0;
			for (int i = 0; i < langCodes.length; i++) {
				try {
					DataInputStream test = new DataInputStream(getClass()
							.getResourceAsStream("/text__" + langCodes[i] + ".txt"));
					test.close();
					System.gc();
				} catch (Exception e) {
					langCodes[i] = null;
					continue;
				}
				langCodes[langCount++] = langCodes[i];
			}
			// The key list has no terminator: `readUTF` throws at the end of the stream, so the
			// catch block below is the normal way out of this method.
			while (true) {
				String key = ds.readUTF();
				if ("portalJadURL".equals(key))
					moreGamesUrl = resolveUrl(ds.readUTF());
				if ("demo".equals(key))
					demoMode = true;
			}
		} catch (Exception e) {
			// These values come from the application flags and properties and replace what the key
			// scan set.
			demoMode = GMIDlet.getFlag("DemoMode");
			moreGamesEnabled = GMIDlet.getFlag("EnableMoreGames");
			moreGamesUrl = moreGamesEnabled ? midlet.getAppProperty("More-Games-Name") : null;
			boolean firstLaunch = false;
			// Only without a saved language: it picks the first code that the device locale starts
			// with (for example "de-DE" matches "de"), or index 0, and reports a first launch.
			if (langIndex < 0) {
				String locale = System.getProperty("microedition.locale");
				if (locale == null)
					langIndex = 0;
				else {
					for (langIndex = 0; langIndex < langCount; langIndex++)
						if (locale.startsWith(langCodes[langIndex]))
							break;
					if (langIndex >= langCount)
						langIndex = 0;
				}
				firstLaunch = true;
			}
			return firstLaunch;
		}
	}

	/** 解析 URL 设置 */
	private static String resolveUrl(String raw) {
		// A value without the "jad:" prefix is returned unchanged. "jad:KEY" returns property KEY.
		// "jad:KEY|PREFIX" returns PREFIX + "&url=" + the encoded property, for example
		// "p?x=1&url=a+b" for a property "a b"; it falls back to the raw property when the result
		// would exceed 128 characters, and returns null when the property is missing.
		if (!raw.startsWith("jad:"))
			return raw;
		String urlStr = raw.substring(4);
		int sep = urlStr.lastIndexOf('|');
		if (sep == -1 || urlStr.substring(sep + 1).trim().length() == 0) {
			String key = sep == -1 ? urlStr : urlStr.substring(0, sep);
			return midlet.getAppProperty(key);
		}
		String baseKey = urlStr.substring(0, sep);
		String prefix = urlStr.substring(sep + 1);
		String baseValue;
		if ((baseValue = midlet.getAppProperty(baseKey)) == null)
			return null;
		String full = prefix + "&url=" + urlEncode(baseValue);
		return full.length() > 128 ? baseValue : full;
	}

	/** URL 编码 */
	private static String urlEncode(String s) {
		// Form-style encoding: spaces become '+', letters, digits and "-_." pass through, and
		// every other character becomes %XX for each of its UTF-8 bytes.
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == ' ') {
				sb.append("+");
			} else if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')) {
				sb.append(c);
			} else if (c == '-' || c == '_' || c == '.') {
				sb.append(c);
			} else {
				// Each UTF-8 byte of the character as two hex digits.
				try {
					byte[] bytes = String.valueOf(c).getBytes("UTF-8");
					// OR-ing with 0x100 forces three hex digits, so dropping the first keeps a
					// leading zero; byte 0x0A gives "10a", then "0a", then "%0A".
					for (int j = 0; j < bytes.length; j++)
						sb.append("%").append(Integer.toHexString(0x100 | bytes[j] & 0xFF).substring(1).toUpperCase());
				} catch (java.io.UnsupportedEncodingException e) {
				}
			}
		}
		return sb.toString();
	}

	/** 显示帮助文本 */
	private final void showHelp(int titleLabelId, MenuPanel backMenu) {
		// The argument picks help text `dialogues[titleLabelId - 1]`, one menu line per entry. Any
		// failure, such as a missing resource, leaves the current menu unchanged.
		try {
			DataInputStream ds = new DataInputStream(getClass()
					.getResourceAsStream("/text__" + langCodes[langIndex] + ".txt"));
			MenuPanel menu = new MenuPanel(true, -1);
			menu.maxHeight = menu.contentWidth - 8;
			menu.navFlags = 16640;
			menu.anchor = Graphics.TOP | Graphics.LEFT;
			menu.offsetX = 10;
			int lines = GameText.dialogues[titleLabelId - 1].length;
			if (demoMode && titleLabelId == 21)
				menu.createItem(1, "DEMO");
			if (titleLabelId == 20) {
				int idx = 0;
				for (int i = 0; i < lines; i++)
					if (i == iconRows[idx >> 1]) {
						menu.createItem(5, new DrawItem[] {
								new DrawItem(4, -1, new byte[] { 11, 5, 2, iconCells[idx++], iconCells[idx++] }),
								new DrawItem(1, -1, GameText.dialogues[titleLabelId - 1][i]) });
					} else
						menu.createItem(2, GameText.dialogues[titleLabelId - 1][i]);
			} else {
				for (int i = 0; i < lines; i++)
					menu.createItem(2, GameText.dialogues[titleLabelId - 1][i]);
			}
			ds.close();
			// Text 21 has its fourth item replaced by the version line read from the application
			// properties.
			if (titleLabelId == 21) {
				DrawItem itemVersion;
				if (null != (itemVersion = (DrawItem) menu.items.elementAt(3)))
					itemVersion.content = strings[25] + ": " + midlet.getAppProperty("MIDlet-Version");
				else
					menu.createItem(1, strings[25] + ": " + midlet.getAppProperty("MIDlet-Version"));
			}
			menu.softKeyItem = new DrawItem(3, 14, backMenu);
			menu.resetFocus();
			setCurrentMenu(menu);
		} catch (Exception e) {
		}
	}

	/**
	 * 写入完整存档记录。
	 */
	private static void writeSave(DataOutputStream dos, ByteArrayOutputStream baos, boolean close) throws Exception {
		// Appends the save blob as a 2-byte length followed by its bytes in reverse order, which
		// `readSave` undoes. Record 1 is added on the first save and overwritten afterwards; store
		// errors are ignored.
		byte[] arr;
		if ((arr = saveData) != null) {
			dos.writeShort(arr.length);
			for (int i = arr.length - 1; i >= 0; i--)
				dos.writeByte(arr[i]);
		} else
			dos.writeShort(0);
		if (close) {
			baos.close();
			dos.close();
		}
		byte[] dat = baos.toByteArray();
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("op", true);
			if (rs.getNumRecords() == 0)
				rs.addRecord(dat, 0, dat.length);
			else
				rs.setRecord(1, dat, 0, dat.length);
		} catch (Exception e) {
		} finally {
			try {
				if (rs != null)
					rs.closeRecordStore();
			} catch (RecordStoreException e) {
			}
		}
	}

	/**
	 * 读取存档记录。
	 */
	private static void readSave() {
		// If the store or record 1 cannot be opened, the store is deleted so the next save starts
		// fresh. The null stream then makes the read below fail quietly, leaving the defaults in
		// place.
		DataInputStream ds = null;
		RecordStore rs = null;
		boolean needReset = false;
		try {
			rs = RecordStore.openRecordStore("op", false);
			ds = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
		} catch (Exception e) {
			needReset = true;
		} finally {
			if (rs != null)
				try {
					rs.closeRecordStore();
				} catch (RecordStoreException e) {
				}
			if (needReset)
				try {
					RecordStore.deleteRecordStore("op");
				} catch (RecordStoreException e) {
				}
		}
		try {
			settings = ds.readByte();
			langIndex = ds.readByte();
			// A length of 0 leaves `saveData` null, and `loadGameData` then skips `loadSaveData`.
			short len = ds.readShort();
			byte[] arr = null;
			if (len > 0) {
				arr = new byte[len];
				for (int i = arr.length - 1; i >= 0; i--)
					arr[i] = ds.readByte();
			}
			saveData = arr;
		} catch (Exception e) {
		} finally {
			if (ds != null)
				try {
					ds.close();
				} catch (IOException e) {
				}
		}
	}

	/** 显示演示页面 */
	private void showDemo() {
		// End-of-demo screen: with a purchase URL it offers buy and quit keys, otherwise only a
		// key back to the main menu.
		MenuPanel demoMenu = new MenuPanel(true, -1);
		demoMenu.navFlags = 256;
		demoMenu.anchor = Graphics.HCENTER | Graphics.TOP;
		demoMenu.offsetX = screenWidth >> 1;
		loadDemoText();
		demoMenu.createItem(2, demoText);
		if (demoUrl != null) {
			if (buyItem == null)
				buyItem = new DrawItem(0, 23, "Buy");
			demoMenu.leftKeyItem = buyItem;
			if (demoItem == null)
				demoItem = new DrawItem(0, 1);
			demoMenu.softKeyItem = demoItem;
		} else
			demoMenu.softKeyItem = new DrawItem(3, 1, mainMenu);
		demoMenu.listener = this;
		demoMenu.resetFocus();
		setCurrentMenu(demoMenu);
	}

	/** 读取演示文本 */
	private final void loadDemoText() {
		// Skips the language list in /lang and then scans keys until the stream ends. A demo text
		// or URL key for the current language, in lower case, enables the matching application
		// property.
		InputStream in = getClass().getResourceAsStream("/lang");
		try {
			DataInputStream ds = new DataInputStream(in);
			GMIDlet.readStringList(ds);
			String textKey = "demoMsg__" + langCodes[langIndex].toLowerCase();
			String urlKey = "demoURL__" + langCodes[langIndex].toLowerCase();
			demoText = null;
			demoUrl = null;
			while (true) {
				String key = ds.readUTF();
				if (textKey.equals(key))
					demoText = midlet.getAppProperty("DemoText");
				if (urlKey.equals(key))
					demoUrl = midlet.getAppProperty("DemoUrl");
			}
		} catch (Exception e) {
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (Exception e) {
			}
		}
	}

	/** 从资源中读取数据 */
	private void loadGameData() {
		// Loading order matters: the startup timer starts at state -5, /l is parsed field by field
		// in file order, the save is read before the languages so a saved language suppresses the
		// first-launch chooser, and the strings are set before any menu is built.
		buildGradient();
		loadBrand();
		idleStart = System.currentTimeMillis() + 2000L;
		state = -5;
		tickState();
		refresh();
		try {
			DataInputStream dis = new DataInputStream(
					getClass().getResourceAsStream("/l"));
			// Each `readFully` fills a `GameEngine` array that already exists, so the /l layout
			// must match those array lengths exactly.
			levelData = new byte[dis.readShort()];
			dis.readFully(levelData);
			startLevel = dis.readByte();
			GameEngine.startHealth = dis.readByte();
			GameEngine.startLives = dis.readByte();
			GameEngine.startAmmo = dis.readByte();
			GameEngine.timeLimit = dis.readByte();
			GameEngine.bonusRate = dis.readByte();
			GameEngine.playerSpeed = dis.readByte();
			GameEngine.fireRate = dis.readByte();
			dis.readFully(GameEngine.tileMap);
			GameEngine.tileCount = dis.readByte();
			dis.readFully(GameEngine.tileTypes);
			GameEngine.spawnCount = dis.readByte();
			dis.readFully(GameEngine.spawnTable);
			GameEngine.waveCount = dis.readByte();
			dis.readFully(GameEngine.waveData);
			dis.readFully(GameEngine.pathData);
			dis.readFully(GameEngine.pathX);
			dis.readFully(GameEngine.pathY);
			dis.readFully(GameEngine.pathDelay);
			dis.readFully(GameEngine.pathFlags);
			mapWidth = dis.readByte();
			mapHeight = dis.readByte();
			mapDepth = dis.readByte();
			mapFlags = dis.readByte();
			mapCount = dis.readByte();
			GameEngine.bossFlag = dis.readByte();
			GameEngine.scriptData = new byte[dis.readShort()];
			dis.readFully(GameEngine.scriptData);
			// Stored values are in half cells. For example, 3 becomes 3 * tileSize / 2 pixels.
			for (int i = 0; i < GameEngine.rowOffsets.length; i++)
				GameEngine.rowOffsets[i] = dis.readByte() * CollisionMap.tileSize / 2;
			mapScale = dis.readByte();
			mapBonus = dis.readByte();
			mapExtra = dis.readByte();
			dis.readShort();

			// 读取单位类型、范围和生命值
			short count = dis.readShort();
			unitTypes = new int[count];
			unitRange = new int[count];
			unitHp = new int[count];

			for (int i = 0; i < count; i++) {
				unitTypes[i] = dis.readByte();
				unitRange[i] = dis.readByte();
				// Hit points are stored unsigned in tenths; byte 0xC8 gives 200 * 10 = 2000. The
				// short after each unit record and after each enemy record is skipped.
				unitHp[i] = (dis.readByte() & 255) * 10;
				dis.readShort();
			}

			// 读取敌人类型、种类和计时
			count = dis.readShort();
			enemyType = new int[count];
			enemyKind = new int[count];
			enemyTimer = new int[count];
			for (int i = 0; i < count; i++) {
				enemyType[i] = dis.readByte();
				enemyKind[i] = dis.readByte();
				enemyTimer[i] = dis.readByte();
				dis.readShort();
			}

			byte imageCount = dis.readByte();
			byte spriteCount = dis.readByte();
			GMIDlet.setImageCount(imageCount);
			int i = 0;
			GMIDlet.loadImage(dis, i++);
			GMIDlet.loadImage(dis, i++);
			// Progress is measured against twice the image count, so the image phase fills the bar
			// to about half; with 20 images, `progressMax` is 40.
			progressMax = imageCount + imageCount;
			while (i < imageCount) {
				tickState();
				refresh();
				progress = i;
				GMIDlet.loadFrame(dis, GMIDlet.images, GMIDlet.imageCache, i++, -1, false);
			}

			dis.readByte();
			SoundPlayer.loadSounds(dis);// 加载声音数据
			dis.close();
			GameEngine.resetProgress();
			// 读取存档
			readSave();
			if (saveData != null) {
				// The save buffer is allocated before `GameEngine.load` runs, at 9 bytes per
				// level.
				saveBuffer = new byte[levelData.length * 9];
				loadSaveData();
			}
			if (saveBuffer == null) {
				saveBuffer = new byte[levelData.length * 9];
				for (int j = 0; j < saveBuffer.length; j++)
					saveBuffer[j] = 0;
			}

			boolean firstLaunch = loadLanguages();
			Sprite.init(spriteCount);
			DataInputStream di = new DataInputStream(
					getClass().getResourceAsStream("/fr"));
			Sprite.loadFrames(di);
			di.close();

			di = new DataInputStream(
					getClass().getResourceAsStream("/spr"));
			short spriteTypeCount = di.readShort();
			Sprite.allocate(spriteTypeCount);
			progressMax = spriteTypeCount + spriteTypeCount;
			// The sprite phase uses a new maximum of twice the sprite type count and starts at the
			// half mark, so the bar runs from about half to full.
			for (i = 0; i < spriteTypeCount; i++) {
				Sprite sp = new Sprite();
				sp.load(di);
				sp.id = i;
				Sprite.pool[i] = sp;
				tickState();
				progress = spriteTypeCount + i;
				repaint();
			}
			di.close();
			applyLanguage();
			createScreen(4, null);
			// Waits, ticking the startup chain every 20 ms, until `tickState` reaches the menu
			// state; the main menu must already exist for that to happen.
			while (state != 2) {
				tickState();
				try {
					Thread.sleep(20L);
				} catch (Exception e) {
				}
			}
			openLanguageMenu(firstLaunch);
		} catch (Exception e) {
		}
	}

	/**
	 * @return 如果满足条件，返回创建好的菜单
	 */
	public final MenuPanel createScreen(int screenType, MenuPanel parent) {
		// Screens that `createMenu` does not build are made here; case 5 is the level-loading
		// screen.
		MenuPanel menu = createMenu(screenType, parent);
		if (menu != null)
			return menu;
		switch (screenType) {
		case 5:
			// 关卡进度信息页面
			state = 3;
			// Max 1 keeps `drawProgressBar`, which divides by `progressMax`, defined while the
			// level loads.
			progress = 0;
			progressMax = 1;
			menu = new MenuPanel(true, -1);
			menu.navFlags |= 1;
			menu.anchor = Graphics.HCENTER | Graphics.TOP;
			menu.offsetX = (mainMenu.contentWidth >> 1) + 5;
			String text = replaying ? ""
					: (strings[39] + ": " + (GameEngine.selectedLevel + 1));
			DrawItem labelLevel = menu.createItem(1, text);// 关卡标识
			labelLevel.labelId = 28;
			menu.resetFocus();
			break;
		}
		return menu;
	}

	/**
	 * 根据选定项跳转菜单。
	 */
	public final void onItemSelected(DrawItem selectedItem, MenuPanel currentMenu) {
		// `handleCommand` runs first for every selection; the switch below handles a separate set
		// of ids.
		handleCommand(selectedItem, currentMenu);
		if (selectedItem == null)
			return;
		// Level menu entries have ids 150 plus the level index, so id 152 starts level 2.
		if (currentMenu == levelMenu && selectedItem.kind == 0) {
			cursorOffset = selectedItem.id - 150;
			enterGame(cursorOffset);
		}
		switch (selectedItem.id) {
		case 17:
			return;

		case 15:
			// 显示关卡菜单
			showLevelMenu();
			break;

		case 21:
			// 显示关卡菜单
			lastWon = true;
			showLevelMenu();
			lastWon = false;
			levelMenu.resetSlide(true);
			break;

		case 22:
			showMessage(23, -1, null);
			break;
		case 23:
			GameEngine.resetProgress();
			setSetting(3, 0);
			setSetting(4, 1);
			persistSave();
			mainMenu.resetSlide(false);
			createScreen(4, null);
			setCurrentMenu(mainMenu);
			// `createScreen(4)` rebuilds the main menu field and returns it as the parent. The
			// field is then set to the settings menu built on that parent, which is shown with its
			// third item (index 2) selected.
			mainMenu = createScreen(3, createScreen(4, null));
			setCurrentMenu(mainMenu);
			System.out.println("selectedItemIndex = " + mainMenu.selectedIndex);
			mainMenu.selectedIndex = 2;
			mainMenu.selectedItem = (DrawItem) mainMenu.items.elementAt(mainMenu.selectedIndex);
			mainMenu.updateLabels();
			break;

		case 24:
			// Quit_Y
			saveSettings();
			GMIDlet.quit();
			break;

		case 25:
			// 开始游戏
			if (GameEngine.unlockedLevels > 0) {
				setCurrentMenu(createScreen(161, currentMenu));
			} else {
				GameEngine.resetProgress();
				persistSave();
				enterGame(0);
			}
			break;

		case 26:
			// 开始新游戏
			GameEngine.resetProgress();
			persistSave();
			enterGame(0);
			break;
		case 40:
			// 继续游戏
			enterGame(GameEngine.selectedLevel);
			break;
		case 41:
			// 显示主菜单
			createScreen(4, null);
			setCurrentMenu(mainMenu);
			break;
		case 162:
			// 覆盖游戏
			System.out.println("ITEM_MAIN_RESTART");
			GameEngine.resetProgress();
			persistSave();
			enterGame(0);
			confirmItem = null;
			break;

		default:
			break;
		}
	}

	/** 按单位类型创建单位 */
	public static Sprite createUnit(int type) {
		// `type` indexes the unit tables read from /l and must be below their count.
		Sprite unit = new Sprite(unitTypes[type]);
		unit.range = unitRange[type];
		unit.hp = unit.maxHp = unitHp[type];
		unit.initStats();
		unit.reset();
		return unit;
	}

	/** 显示关卡菜单 */
	private void showLevelMenu() {
		// The panel is reused but its items are rebuilt each time. The first item is the next
		// locked level, or the last level when all are unlocked, followed by levels 1 to count,
		// each with id 150 plus its index.
		if (levelMenu == null) {
			levelMenu = new MenuPanel(true, -1);
			levelMenu.navFlags = 16384;
			levelMenu.listener = this;
			levelMenu.slideMode = true;
			levelMenu.leftFrame = 0;
			levelMenu.rightFrame = -1;
			levelMenu.softKeyItem = new DrawItem(3, 14, mainMenu);
			levelMenu.softKeyItem.focused = true;
		}
		levelMenu.resetSlide(false);
		levelMenu.items.removeAllElements();
		currentLevel = -11;
		// The demo build never offers more than two levels.
		if (demoMode && GameEngine.unlockedLevels > 2)
			GameEngine.unlockedLevels = 2;
		int count = GameEngine.unlockedLevels;
		if (demoMode) {
			if (count < 2) {
				allUnlocked = false;
				DrawItem item = new DrawItem(0, -1, strings[43] + " " + strings[39]);
				levelMenu.addItemWithId(item, 150 + GameEngine.unlockedLevels);
			} else {
				allUnlocked = true;
				count--;
				DrawItem item = new DrawItem(0, -1, strings[39] + " " + (count + 1));
				levelMenu.addItemWithId(item, 150 + count);
			}
		} else if (count < levelData.length) {
			allUnlocked = false;
			DrawItem item = new DrawItem(0, -1, strings[43] + " " + strings[39]);
			levelMenu.addItemWithId(item, 150 + GameEngine.unlockedLevels);
		} else {
			allUnlocked = true;
			// 最后一关通关后显示胜利画面
			if (lastWon && cursorOffset == 9) {
				showingWin = true;
				return;
			}
			count--;
			DrawItem item = new DrawItem(0, -1, strings[39] + " " + (count + 1));
			levelMenu.addItemWithId(item, 150 + count);
		}
		for (int i = 0; i < count; i++) {
			DrawItem item = new DrawItem(0, -1, strings[39] + " " + (i + 1));
			levelMenu.addItemWithId(item, 150 + i);
		}
		rebuildingLevels = true;
		levelMenu.resetFocus();
		rebuildingLevels = false;
		setCurrentMenu(levelMenu);
	}

	/** 显示帮助主题列表 */
	private void showHelpTopics() {
		// Topic ids 29 to 31 are turned into help texts 18 to 20 by `handleCommand`; the back key
		// returns to whatever menu was current when the topics were opened.
		if (helpTopicsMenu == null) {
			helpTopicsMenu = new MenuPanel(true, -1);
			helpTopicsMenu.navFlags = 513;
			helpTopicsMenu.slideMode = true;
			helpTopicsMenu.leftFrame = 0;
			helpTopicsMenu.rightFrame = -1;
			helpTopicsMenu.listener = this;
		}
		helpTopicsMenu.resetSlide(gameScreen != null);
		helpTopicsMenu.items.removeAllElements();
		helpTopicsMenu.softKeyItem = new DrawItem(3, 14, currentMenu);
		helpTopicsMenu.softKeyItem.focused = true;
		DrawItem firstTopic = new DrawItem(0, -1, getText(21, 7));
		helpTopicsMenu.addItemWithId(firstTopic, 29);
		DrawItem secondTopic = new DrawItem(0, 44, (String) null);
		helpTopicsMenu.addItemWithId(secondTopic, 30);
		DrawItem thirdTopic = new DrawItem(0, -1, getText(21, 6));
		helpTopicsMenu.addItemWithId(thirdTopic, 31);
		helpTopicsMenu.resetFocus();
		setCurrentMenu(helpTopicsMenu);
	}

	/** 显示总成绩页面 */
	private void showResults() {
		// Setting `currentLevel` to -1 makes the next stats paint recompute the all-level totals.
		if (resultsMenu == null) {
			resultsMenu = new MenuPanel(true, -1);
			resultsMenu.navFlags = 16384;
			resultsMenu.listener = this;
			resultsMenu.leftKeyItem = null;
			resultsMenu.rightFrame = -1;
			resultsMenu.softKeyItem = new DrawItem(3, 14, mainMenu);
			resultsMenu.softKeyItem.focused = true;
		}
		resultsMenu.resetSlide(false);
		currentLevel = -1;
		resultsMenu.resetFocus();
		setCurrentMenu(resultsMenu);
	}

	/** 进入关卡 */
	private void enterGame(int level) {
		// A pending selection overrides the level argument and keeps `selectedLevel` unchanged.
		// The old engine is released before `System.gc()` and the new one is built, and
		// `loopState` 4 makes the worker start it.
		if (pendingSelection != -1) {
			GameEngine.currentMapId = pendingSelection;
			pendingSelection = -1;
			replaying = true;
		} else {
			GameEngine.selectedLevel = level;
			GameEngine.currentMapId = levelData[level];
			replaying = false;
			for (int i = 0; i < flags.length; i++)
				flags[i] = 0;
		}
		setCurrentMenu(createScreen(5, null));
		gameScreen = null;
		System.gc();
		gameScreen = new GameEngine(this);
		loopState = 4;
	}

	/** 显示关卡结束页面 */
	private void showLevelEnd() {
		// The panel is built once and reset on each later call; its continue key (id 21) leads
		// back to the level menu.
		if (levelEndMenu == null) {
			levelEndMenu = new MenuPanel(true, -1);
			levelEndMenu.listener = this;
			levelEndMenu.inactive = true;
			levelEndMenu.leftKeyItem = new DrawItem(0, 6);
			levelEndMenu.leftKeyItem.id = 21;
			levelEndMenu.navFlags = 16384;
			levelEndMenu.anchor = Graphics.HCENTER | Graphics.TOP;
			levelEndMenu.offsetX = levelEndMenu.contentWidth + 10 >> 1;
			levelEndMenu.items.removeAllElements();
		}
		levelEndMenu.resetFocus();
		setCurrentMenu(levelEndMenu);
	}

	/** 计算一个关卡的得分，每关记录 9 字节 */
	private static int computeLevelScore(byte[] stats, byte index) {
		// Record bytes: 0 and 1 form the divisor (byte 0 shifted left by 16, plus byte 1). For
		// example, divisor 120 with bytes 2, 3, 5 and 7 equal to 9, 2, 1 and 1 gives 3000 + 300 +
		// 1000 + 1710 (since 2 < 9 / 3) + 500 = 6510. A divisor of 0 scores 0.
		int base = index * 9;
		totalScore = 0;
		for (int shift = 1; shift > -1; shift--)
			totalScore += (stats[base + (1 - shift)] & 0xff) << shift * 16;
		if (totalScore <= 0)
			return 0;
		int score = (stats[base + 2] + 1) * 36000 / totalScore;
		score += stats[base + 3] * 1500 / (stats[base + 2] + 1);
		score += 2000 / (1 + stats[base + 5]);
		int bonus = stats[base + 3] < stats[base + 2] / 3 ? 1 : 0;
		score += 190 * stats[base + 2] * bonus;
		return score + 500 * stats[base + 7];
	}

	/** 把指定关卡的记录复制到统计缓存 */
	public static void updateLevelStats(byte[] stats, byte index, byte level) {
		// Recomputes only when the level differs from the cached one. Level -1 with every level
		// unlocked means the last level; for example, with 10 levels it maps to 9, and a negative
		// index becomes 9 as well.
		if (level != currentLevel) {
			if (level == -1 && GameEngine.unlockedLevels == levelData.length) {
				level = (byte) (levelData.length - 1);
				if (index < 0)
					index = level;
				if (currentLevel == level)
					return;
			}
			currentLevel = level;
			levelScore = computeLevelScore(stats, index);
			int j = 0;
			for (int i = index * 9; i < (index + 1) * 9; i++, j++)
				statsCache[j] = stats[i];
		}
	}

	/** 汇总所有关卡的记录 */
	private static void sumAllStats(byte[] stats, byte level) {
		// Bytes 8 are OR-ed together, bytes 7 and 6 are added, and the level scores are summed. A
		// combined mask of 31 or more also sets bit 0x20, which lights the sixth icon drawn by
		// `drawStats`.
		if (level != currentLevel || stats.length != dataLength) {
			currentLevel = level;
			dataLength = (short) stats.length;
			statsCache[8] = 0;
			statsCache[7] = 0;
			statsCache[6] = 0;
			levelScore = 0;
			for (byte index = 0; index < stats.length / 9; index++) {
				statsCache[8] |= stats[index * 9 + 8];
				statsCache[7] += stats[index * 9 + 7];
				statsCache[6] += stats[index * 9 + 6];
				levelScore += computeLevelScore(stats, index);
			}
			if (statsCache[8] >= 31)
				statsCache[8] |= 0x20;
		}
	}

	/** 取文字，越界时返回提示串 */
	public static String getText(int group, int index) {
		// Out-of-range lookups return a visible marker, for example "!TXT(21/22 :9) ", instead of
		// throwing.
		if (group >= 0 && group < textTable.length) {
			String[] texts = textTable[group];
			if (index >= 0 && index < texts.length)
				return texts[index];
		}
		return "!TXT(" + group + "/" + textTable.length + " :" + index + ") ";
	}

	/** 绘制关卡成绩 */
	private void drawStats() {
		// Removes any translation left by the menu so positions are measured from the screen
		// corner.
		int width = getWidth();
		int centerX = width >> 1;
		int height = getHeight();
		graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
		// The all-level summary is shown for the results menu, and for the level menu's first item
		// while levels remain locked; otherwise the selected level's record is shown.
		if (currentMenu == levelMenu && levelMenu.selectedIndex == 0 && GameEngine.unlockedLevels < levelData.length
				|| currentMenu == resultsMenu) {
			// The first paint after a change only fills the cache and draws nothing; the next
			// frame draws the summary.
			if (99 != currentLevel) {
				sumAllStats(saveBuffer, (byte) 99);
				return;
			}
			int cellWidth = GMIDlet.images[11].getWidth() / 5;
			int columnWidth = (width - 12) / 3;
			int rowStep = cellWidth + 2;
			int x = centerX - (columnWidth * 3 >> 1) + (columnWidth - cellWidth >> 1);
			int y = (height >> 1) - (3 * rowStep >> 1);
			for (int row = 0; row < 2; row++) {
				for (int col = 1; col < 4; col++) {
					// Icon bit row * 3 + (col - 1) picks one of six achievements; a lit one draws
					// cell (col,row) of the 5 by 2 sheet with frame (0,0) on top, an unlit one
					// draws cell (0,1).
					if ((statsCache[8] & 1 << row * 3 + (col - 1)) != 0) {
						GMIDlet.drawIconPart(11, x, y, 5, 2, col, row);
						GMIDlet.drawIconPart(11, x, y, 5, 2, 0, 0);
					} else
						GMIDlet.drawIconPart(11, x, y, 5, 2, 0, 1);
					x += columnWidth;
				}
				x = centerX - (columnWidth * 3 >> 1) + (columnWidth - cellWidth >> 1);
				y += rowStep;
			}
			int iconX = width * 3 / 5 - 10;
			int rightX = screenWidth - 7;
			int lineHeight = TextRenderer.getLineHeight();
			int textY = screenHeight - lineHeight * 3 - 26;
			GMIDlet.drawIconPart(11, iconX, textY - lineHeight + 8, 5, 2, 4, 0);
			TextRenderer.drawText(0, getText(21, 1), 7, textY, 20);
			TextRenderer.drawText(0, "" + statsCache[7] + "/" + statsCache[6], rightX, textY, 24);
			textY += 30;
			TextRenderer.drawText(0, getText(21, 2), 7, textY, 20);
			TextRenderer.drawText(0, "" + levelScore, rightX, textY, 24);
			return;
		}
		if (currentMenu == levelEndMenu || currentMenu == levelMenu) {
			if (currentMenu == levelMenu) {
				// Level items follow the first entry, so selected index k shows the record of
				// level k - 1; index 0 passes -1, which `updateLevelStats` treats as the last
				// level.
				byte index = (byte) (levelMenu.selectedIndex - 1);
				updateLevelStats(saveBuffer, index, index);
			}
			int lineHeight = TextRenderer.getLineHeight();
			int y = screenHeight - lineHeight * 6 - 32;
			int rightX = screenWidth - 7;
			TextRenderer.drawText(0, getText(21, 3), 7, y, 20);
			TextRenderer.drawText(0, "" + statsCache[3] + "/" + statsCache[2], rightX, y, 24);
			y += lineHeight;
			TextRenderer.drawText(0, getText(21, 4), 7, y, 20);
			TextRenderer.drawText(0, "" + statsCache[4], rightX, y, 24);
			y += lineHeight;
			TextRenderer.drawText(0, getText(21, 1), 7, y, 20);
			TextRenderer.drawText(0, "" + statsCache[7] + "/" + statsCache[6], rightX, y, 24);
			y += lineHeight;
			TextRenderer.drawText(0, getText(21, 5), 7, y, 20);
			TextRenderer.drawText(0, "" + statsCache[5], rightX, y, 24);
			y += lineHeight;
			TextRenderer.drawText(0, strings[29], 7, y, 20);
			TextRenderer.drawText(0, "" + levelScore, rightX, y, 24);
		}
	}

	/** 把按键交给当前菜单 */
	private void sendKey(int keyCode) {
		// Keys queued before any menu exists are dropped.
		if (currentMenu != null)
			currentMenu.handleKey(keyCode);
	}

	/** 生成 16 级透明度的黑色渐变条 */
	private static void buildGradient() {
		// Built once: 16 black tiles side by side whose alpha rises as (step + 1) * 255 / 16, from
		// 15 for tile 0 to 255 for tile 15.
		if (tileImageCache != null)
			return;
		int[] pixels = new int[16 * tileSize * tileSize];
		int p = 0;
		int rowWidth = 16 * tileSize;
		for (int y = 0; y < tileSize; y++) {
			for (int x = 0; x < rowWidth; x++) {
				int step = x / tileSize;
				int alpha = (step + 1) * 255 / 16;
				pixels[p++] = alpha << 24;
			}
		}
		tileImageCache = Image.createRGBImage(pixels, rowWidth, tileSize, true);
	}

	/** 用第 level 级透明度平铺半透明遮罩 */
	public static void drawShade(int x, int y, int width, int height, int level) {
		// `level` from 0 to 15 picks the tile column, so a higher level gives a darker shade.
		drawTiled(x, y, width, height, tileImageCache, level * tileSize, 0, tileSize, tileSize);
	}

	/**
	 * Tiles the area from its own top-left corner, clipped to the same area.
	 */
	private static void drawTiled(int x, int y, int width, int height, Image image, int srcX, int srcY, int srcW,
			int srcH) {
		drawTiledClipped(x, y, x, y, width, height, image, srcX, srcY, srcW, srcH);
	}

	/**
	 * Anchor 20 is `TOP | LEFT`. Tiles start at (startX, startY) and step by the source size until
	 * they pass the clip's right and bottom edges, so partial tiles at the edges are cut by the
	 * clip.
	 */
	private static void drawTiledClipped(int startX, int startY, int clipX, int clipY, int clipW, int clipH,
			Image image, int srcX, int srcY, int srcW, int srcH) {
		graphics.setClip(clipX, clipY, clipW, clipH);
		int right = clipX + clipW;
		int bottom = clipY + clipH;
		for (int ty = startY; ty < bottom; ty += srcH) {
			for (int tx = startX; tx < right; tx += srcW) {
				graphics.drawRegion(image, srcX, srcY, srcW, srcH, 0, tx, ty, 20);
			}
		}
	}
}
