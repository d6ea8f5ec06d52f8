/*
 * Runs the whole game on one full-screen canvas: a game thread started by loadStrings repaints and
 * then updates about every 100 ms, and paint and update each dispatch on state to the intro, menu
 * or play handlers. Key events only record codes in keyCode and heldKey, which the update handlers
 * read and clear. Resources come from image files, from data files read by readDataSection, and
 * from one cached text entry in getText; the sound setting and the save share the record store "Z"
 * and are told apart by record size. In play, requestMap only queues a map and enterMap loads it
 * on the next update, while runScript executes op lists fetched from the ops file and drives
 * overlays, dialogs and waits. Game state is shared with the TileMap in level and the ActorSprite
 * in actors, both of which are given this canvas.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public class GameCanvas extends FullCanvas implements Runnable {

	/**
	 * Values of state. paint, update, loadState and unloadState each switch on them, and each
	 * switch ignores any other value.
	 */
	public static final int STATE_INTRO = 10;
	public static final int STATE_MENU = 11;
	public static final int STATE_PLAY = 20;
	public int screenWidth = getWidth();
	public int screenHeight = getHeight();
	public int viewWidth = screenWidth;
	/**
	 * The bottom 16 rows of the screen are the HUD strip that paintPlay draws, so the playfield,
	 * the camera clamping and the TileMap use this shorter height. Example: a 208-pixel-high
	 * screen leaves a 192-pixel view.
	 */
	public int viewHeight = screenHeight - 16;
	/**
	 * run repaints only while this is true. Drawing the item wheel clears it and updateWheel sets
	 * it again after each move, so the wheel is repainted once per change rather than every frame.
	 */
	public boolean repaintEnabled = true;
	public static Random random = new Random();
	/**
	 * Set when a saved game is continued; requestMap reads it once to force the full loading
	 * screen and then clears it.
	 */
	public boolean resumed = false;
	public static Font smallFont = Font.getFont(
			Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private int lineHeight = 8;
	public boolean running;
	public int state;
	public boolean soundOn = true;
	/**
	 * The pending key for this frame. keyPressed sets it and handlers clear it once they have
	 * acted; the movement keys leave it set, so holding a direction repeats the move every frame
	 * until update sees the release.
	 */
	public int keyCode;
	/**
	 * keyCode as it was before the latest press; updateInput compares the two to tell a repeat of
	 * the same key from a new one when choosing whether to restart the walk animation.
	 */
	public int lastKey;
	public int heldKey = 0;
	/**
	 * Slot 0 is the large menu font strip and slot 1 the small strip; drawText maps every font
	 * number above 0 to slot 1.
	 */
	public Image[] fontImages = { null, null };
	public boolean fontLoaded = false;
	/**
	 * One [strip x offset, glyph width] pair per glyph, read lazily by the first drawText call.
	 * Rows 0 to 33 belong to font 0 and rows from 34 on to the small strip, each indexed by
	 * character minus 'A'.
	 */
	public byte[][] fontSpec;
	/**
	 * Advanced by 8 each update. paintIntro shows three phases split at 240, 595 and 985, and
	 * updateIntro leaves for the menu once it passes 985, which happens on the 124th update (992 /
	 * 8).
	 */
	public int introTimer = 0;
	/**
	 * Only slots 0, 2, 3 and 4 are ever loaded; each later intro phase frees the images of the one
	 * before.
	 */
	public Image[] introImages = { null, null, null, null, null, null };
	public int frame;
	public int flickerTimer;
	public int menuIndex;
	/**
	 * 0 shows the main menu; other values pick a full-screen panel in paintMenu and
	 * updateMenuOverlay: 1 a scrolled text that starts a new game when closed, 2 the confirm shown
	 * when a save exists, 3 and 4 scrollable texts, 5 exit confirm, 7 play again, 8 and 9 the
	 * ending screens, 10 clearing saved data.
	 */
	public int menuOverlay;
	/**
	 * All label arrays are filled once by loadStrings from the menu text file and, being static,
	 * are shared by every instance.
	 */
	public static String[] menuLabels = null;
	public static String[] itemLabels = null;
	public static String[] minigameLabels = null;
	public static String[] pauseLabels = null;
	public static String[] choiceLabels = null;
	public static String[] promptLabels = null;
	public static String[] hudLabels = null;
	/**
	 * Indexed by world. Every map, op and text file name begins with one of these; for example
	 * world 1 map 2 reads "/arena_map2.dat".
	 */
	public static final String[] WORLD_PREFIXES = { "/s40", "/arena" };
	public int world = 0;
	public Image arrowImage = null;
	public Image menuBackA = null;
	public Image menuBackB = null;
	public Image logoImage = null;
	/**
	 * 25 drops of [x, y], seeded on the first drawRain call and then shared by the menu, pause and
	 * play rain.
	 */
	private int[][] rain;
	private boolean rainReady = false;
	/**
	 * Values of overlay, 0 meaning none. updateOverlay and drawOverlay switch on them during play;
	 * while one is up paintPlay draws it instead of the map, except the minigame, which is drawn
	 * over the map.
	 */
	public static final byte OVERLAY_PAUSE = 1;
	public static final byte OVERLAY_ITEMS = 2;
	public static final byte OVERLAY_CAPTION = 3;
	public static final byte OVERLAY_RESERVED = 4;
	public static final byte OVERLAY_TEXT = 5;
	public static final byte OVERLAY_WAIT = 6;
	public static final byte OVERLAY_DIALOG = 7;
	public static final byte OVERLAY_CHOICE = 8;
	public static final byte OVERLAY_MINIGAME = 9;
	public static final byte OVERLAY_HELP = 10;
	private int endingTimer = 0;
	public int arenaCount = 0;
	public boolean paused = false;
	public int overlay = 0;
	public boolean startPending = false;
	/**
	 * Set by checkTileEvent from the tile under the player: 1, 2 or 4, else 0. On 1 or 2 the fire
	 * keys run the tile's script instead of attacking, and paintPlay writes 50 or 60 into the
	 * player's counter slot 5.
	 */
	public int terrain = 0;
	public boolean rainOn = false;
	public boolean mapEntered = true;
	public int pauseIndex;
	public int pauseConfirm;
	public int itemState;
	public int wheelIndex;
	public int wheelLock;
	/**
	 * Story position. Script op 5 sets it, event entries in level.blockObjects only apply while it
	 * lies in their range, and many methods test or set fixed values of it to advance the story.
	 */
	public int progress = 24;
	public int mapIndex = -1;
	/**
	 * skipPlacement makes the next script op 0 keep the player where it is; it is set after a save
	 * is loaded and when a map's entry script runs. forcePlacement, set for a new game or a chosen
	 * map, overrides it once so op 0 does place the player.
	 */
	public boolean skipPlacement;
	public boolean forcePlacement;
	/**
	 * Field initialisers run in the order written, so level and actors must stay below the size
	 * fields they take as arguments.
	 */
	public TileMap level = new TileMap(this, viewWidth, viewHeight);
	public String chapterTitle;
	public byte chapter;
	public ActorSprite actors = new ActorSprite(this, screenWidth, screenHeight, level);
	public Image[] gameImages = { null, null, null, null, null, null };
	public Image backgroundImage = null;
	public Image guiImage = null;
	public Image itemImage = null;
	/**
	 * targetCam* is where the camera is heading and cam* where it is; setCamera moves cam* at most
	 * 6 pixels per axis per call toward the target.
	 */
	public int targetCamX;
	public int targetCamY;
	public int camX;
	public int camY;
	public boolean letterbox;
	public int cursorX;
	public int cursorY;
	public int cursorFrame;
	/**
	 * Health and energy run from 0 to 40 and are drawn one pixel per point in 40-pixel HUD bars.
	 * Ammo is capped at 24 by the pickup op, and firing the last round switches weapon back to 0.
	 */
	public int charges = 8;
	public int health = 40;
	public int energy = 40;
	public int weapon;
	public int ammo = 12;
	public int lastX;
	public int lastY;
	/**
	 * Frames until the melee strike started in updateInput lands; updateTimers applies the hit
	 * when it counts down to 0.
	 */
	public int attackDelay;
	/**
	 * The range it lies in decides what updateTimers does, and spendEnergy seeds it from its
	 * durations table: 38 (item 3) runs a screen shake down to 21, 180 (item 1) a shield down to
	 * 61, 400 (item 2) a sustained power that stays at 400 and drains energy, and 18 (item 0) a
	 * plain countdown. updateEnemies freezes every enemy while it is above 0.
	 */
	public int effectTimer;
	/**
	 * Frames during which updateInput ignores input; spendEnergy sets it to 7 after an item use.
	 */
	public int inputDelay;
	/**
	 * Frames left before the death event's script runs, deathEvent being that event's index in
	 * level.blockObjects[0]; updateEnemies and the lost minigame set both.
	 */
	public int deathTimer;
	public int deathEvent;
	public int fireCooldown;
	public int powerDelay;
	/**
	 * radarLevel gathers the nearest range holding a live target over a 4-frame cycle (6 far, 4
	 * middle, 2 near, 0 none); radarRate takes that value at the start of the next cycle and is
	 * the divisor the HUD lamp blinks by, so closer targets blink faster.
	 */
	public int radarRate;
	public int radarLevel;
	public boolean powerActive;
	public boolean shielded;
	public boolean restartAnim;
	/**
	 * Recomputed by updateTimers from energy and the owned items.
	 */
	public boolean[] itemReady = { false, false, false };
	/**
	 * Seven owned-item flags, saved as bits 7 down to 1 of byte 8 of the save record.
	 */
	public boolean[] items = { false, false, false, false, false, false, false };
	/**
	 * Countdowns set on damage or on a failed item use; while a value is odd paintPlay draws that
	 * bar in white.
	 */
	public int energyFlash;
	public int healthFlash;
	public boolean mapFlag = false;
	public boolean walking;
	/**
	 * Progress to restore with script op 29 after a hit on map 2 has set progress to 29.
	 */
	public int savedProgress;
	public boolean jumpDialog = false;
	public boolean cheatsOn = false;
	/**
	 * Read by updateTimers at index effectTimer - 20 while the shake runs, from 17 down to 0;
	 * shakeX and shakeY take the same value.
	 */
	public byte[] shakeOffsets = { -1, 1, -2, 2, -3, 3, -4, 4, -4, 4, -4, 4, -4, 4, -4,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	public boolean shaking;
	public byte shakeX;
	public byte shakeY;
	public int idleTimer = 40;
	public boolean boosted = false;
	/**
	 * script holds op numbers for runScript, each naming an entry of the ops file. scriptPos is -1
	 * when no script runs and otherwise one past the op just read; being a byte it can reach at
	 * most 127. scriptWait is a frame count during which runScript holds.
	 */
	public byte[] script = null;
	public byte scriptPos = -1;
	public int scriptWait;
	/**
	 * Text entry shown by the caption, text and dialog overlays; drawOverlay fetches it through
	 * getText on every paint.
	 */
	public int textId;
	public int textOffset;
	public boolean dialogSoundPlayed;
	public boolean gameOver = false;
	/**
	 * Marker position in map tiles; paintPlay draws it at tile * 16 and bobs it by frame & 3
	 * pixels.
	 */
	public byte markerX;
	public byte markerY;
	public boolean markerOn;
	/**
	 * First wrapped line shown by drawTextPanel; the up and down keys move it while scrollFlags
	 * allows.
	 */
	public int scrollLine;
	/**
	 * Filled by script op 32: choiceMaps[i] is the map entered for option i and choiceTexts[i] its
	 * text entry. choiceIndex may also equal their length, which selects the extra closing option.
	 */
	public int[] choiceMaps;
	public int[] choiceTexts;
	public int choiceIndex;
	/**
	 * Index into speakerNames for the dialog title, or -1 to always use the fixed title.
	 */
	public int speaker;
	/**
	 * Page of the current dialog; updateDialog advances it and drawDialog also uses its parity to
	 * alternate titles.
	 */
	public int dialogPage;
	public boolean dialogMore;
	public String[] speakerNames = null;
	public boolean highlight = false;
	/**
	 * Minigame data: sequence holds directions 1 to 4, meter moves in steps of 20, seqIndex walks
	 * the sequence, pressedDir is the direction lit on the pad (0 for none), matches counts right
	 * presses, stepTimer paces each state and miniState is one of the MINI_ values below.
	 */
	public byte[] sequence;
	public int meter;
	public int seqIndex;
	public int pressedDir;
	public int matches;
	public int stepTimer;
	public int miniState;
	/**
	 * States of updateMinigame in the order a game runs: start and intro, then rounds of generate,
	 * show, ready and input, each ending won or lost, until the whole game is won or lost.
	 */
	public static final byte MINI_START = 1;
	public static final byte MINI_INTRO = 2;
	public static final byte MINI_GENERATE = 3;
	public static final byte MINI_SHOW = 4;
	public static final byte MINI_READY = 5;
	public static final byte MINI_INPUT = 6;
	public static final byte MINI_NEXT_INPUT = 7;
	public static final byte MINI_ROUND_WON = 8;
	public static final byte MINI_ROUND_LOST = 9;
	public static final byte MINI_WON = 10;
	public static final byte MINI_LOST = 11;
	/**
	 * Bits of scrollFlags, set by drawWrappedText when lines remain below or above what it drew.
	 */
	public static final int SCROLL_UP = 1;
	public static final int SCROLL_DOWN = 2;
	public int scrollFlags;
	/**
	 * Set by drawTextPanel for titled panels, where each menu scroll key moves 7 lines instead of
	 * 1.
	 */
	public boolean fastScroll = false;
	public int pageCount;
	public byte[] buffer = new byte[24];
	public int bufferPos = 0;
	/**
	 * Key of the text cached by getText; -1 matches no entry, so the first call always loads.
	 */
	public int textIndex = -1;
	public boolean textMenu;
	public String text = null;
	/**
	 * Numbers of the map blocks under the view, two columns by three rows taken row by row, with
	 * -1 for any outside the map; paintPlay refills them every frame.
	 */
	public int[] visibleBlocks = new int[6];
	public int firstBlock;
	public int blockOffsetX;
	public int blockOffsetY;
	/**
	 * loading is true from requestMap until enterMap finishes, and paintPlay then shows only a
	 * loading screen; quickLoad picks the short one. lastChapter is the chapter of the previous
	 * request.
	 */
	public boolean loading;
	public boolean quickLoad;
	public int lastChapter = -1;
	public boolean mapMode;
	public int eventCode;
	/**
	 * Map waiting to be entered, -1 for none. updatePlay enters it on the next update, after the
	 * loading screen has been painted once.
	 */
	public int pendingMap = -1;
	public long loadStart = 0L;
	public boolean reloadImages;
	public int loadStep;
	private int clearStage = 0;
	/**
	 * Byte length of the save record. The store keeps the save and the 1-byte sound setting side
	 * by side, and every reader finds them by record size alone.
	 */
	private int saveSize = 11;
	/**
	 * Index of the last sound started, -1 before any; stopSound stops that one.
	 */
	public int currentSound = -1;
	public boolean soundsLoaded = false;
	/**
	 * playSound indices 0 to 4. Index 1 loops and is started on the intro, pause and menu; the
	 * others play once.
	 */
	public String[] soundFiles = { "/sg.ott", "/th.ott", "/pn.ott", "/sp.ott", "/dg.ott" };
	public Sound[] sounds = null;
	/**
	 * Set by showNotify on the system thread and read and cleared by run on the game thread, hence
	 * volatile.
	 */
	private volatile boolean shown = false;
	/**
	 * Minimum length of one frame in milliseconds.
	 */
	private static long frameDelay = 100L;
	private boolean mapHidden = false;
	private boolean firstRun = true;
	private Image bufferImage = null;
	private Image shadowImage = null;
	private int scrollX = 0;
	private int scrollY = 0;
	/**
	 * drawTextPanel estimates a panel's height from these: it assumes charsPerLine characters per
	 * line, and recomputes visibleLines from the view height.
	 */
	private int visibleLines = 10;
	private int charsPerLine = 15;

	/**
	 * Must be called once before anything else: it fills every label array from the menu text
	 * file, then loads the intro, reads the sound setting, shows the canvas and starts the game
	 * thread. Each getText call with a new index reads the file again, so this makes 69 reads. The
	 * label ranges are menu 0-7, speakers 8-23, minigame 25-33, pause 39-46, items 49-55, choices
	 * 56-58, prompts 59-63 and HUD 64-76.
	 */
	public void loadStrings() {

		menuLabels = new String[8];
		for (int i = 0; i < menuLabels.length; i++) {
			menuLabels[i] = getText(i, true);
		}
		speakerNames = new String[16];
		for (int i = 0; i < speakerNames.length; i++) {
			speakerNames[i] = getText(i + 8, true);
		}
		itemLabels = new String[7];
		for (int i = 0; i < itemLabels.length; i++) {
			itemLabels[i] = getText(i + 49, true);
		}
		minigameLabels = new String[9];
		for (int i = 0; i < minigameLabels.length; i++) {
			minigameLabels[i] = getText(i + 25, true);
		}
		pauseLabels = new String[8];
		for (int i = 0; i < pauseLabels.length; i++) {
			pauseLabels[i] = getText(i + 39, true);
		}
		choiceLabels = new String[3];
		for (int i = 0; i < choiceLabels.length; i++) {
			choiceLabels[i] = getText(i + 56, true);
		}
		promptLabels = new String[5];
		for (int i = 0; i < promptLabels.length; i++) {
			promptLabels[i] = getText(i + 59, true);
		}
		hudLabels = new String[13];
		for (int i = 0; i < hudLabels.length; i++) {
			hudLabels[i] = getText(i + 64, true);
		}

		// state must be set before loadState, which loads the resources of whatever state is
		// current.
		state = STATE_INTRO;
		loadState();
		// The application property only gives the default; loadSoundSetting returns the stored
		// setting when one exists and stores this default when none does.
		String soundProperty = CMIDlet.instance.getAppProperty("Sound-On");
		soundOn = (soundProperty != null && soundProperty.toLowerCase()
				.equals("true"));
		soundOn = loadSoundSetting(soundOn);
		// running must be true before the thread starts, or run would leave its loop at once and
		// destroy the application.
		running = true;
		Display.getDisplay(CMIDlet.instance).setCurrent(this);
		new Thread(this).start();
	}

	public void paint(Graphics g) {

		switch (state) {
		case STATE_INTRO:
			paintIntro(g);
			break;
		case STATE_MENU:
			paintMenu(g);
			break;
		case STATE_PLAY:
			paintPlay(g);
			break;
		default:
			break;
		}
	}

	/**
	 * Reads the stream to its end in chunks of up to 100 bytes, copying everything read so far
	 * into a new array one chunk longer each time. Example: a 250-byte stream gives arrays of 100,
	 * 200 and 250 bytes. A read that returns 0 also ends it.
	 */
	private byte[] readStream(InputStream inputStream)
			throws IOException {

		byte inputBytes[] = new byte[0];
		byte inputBuffer[] = new byte[100];
		int bytesRead;

		while ((bytesRead = inputStream.read(inputBuffer)) != -1 && bytesRead != 0) {

			byte newArray[] = new byte[inputBytes.length + bytesRead];
			System.arraycopy(inputBytes, 0, newArray, 0, inputBytes.length);
			System.arraycopy(inputBuffer, 0, newArray, inputBytes.length, bytesRead);

			inputBytes = newArray;
		}

		return inputBytes;
	}

	/**
	 * Called from every loadState but loads only once, guarded by soundsLoaded. Each file is read
	 * whole and wrapped in a Sound in the tone format.
	 */
	public void loadSounds() {

		if (soundsLoaded)
			return;

		sounds = new Sound[soundFiles.length];

		// A sound that fails to load stays null, so playSound and stopSound check for null.
		for (int i = 0; i < sounds.length; i++) {
			try {
				if (soundFiles[i] != null) {
					InputStream inputStream = ImageLoader.openStream(getClass(), soundFiles[i]);
					byte[] data = readStream(inputStream);
					inputStream.close();
					sounds[i] = new Sound(data, Sound.FORMAT_TONE);
				}
			} catch (Exception e) {
			}
		}

		soundsLoaded = true;
	}

	/**
	 * Stops whatever played last, then starts the requested sound when sound is on and it loaded.
	 * Index 1 is asked to play 99 times, every other index once. currentSound is recorded even
	 * when that sound failed to load.
	 */
	public void playSound(int sound) {
		if (soundOn && sound <= 4) {
			stopSound();
			currentSound = sound;
			if (sounds[sound] != null) {
				// the theme loops, effects play once
				if (sound == 1) {
					sounds[sound].play(99);
				} else {
					sounds[sound].play(1);
				}
			}
		}
	}

	public void stopSound() {

		// currentSound stays set after stop, so calling stop again is harmless.
		if (currentSound >= 0 && currentSound < 5 && sounds[currentSound] != null) {
			sounds[currentSound].stop();
		}
	}

	public void keyPressed(int key) {
		try {
			// The FIRE game action is remapped to key 5 so every handler only has to test the
			// numeric key codes.
			if (getGameAction(key) == FIRE) {
				key = KEY_NUM5;
			}
		} catch (Exception e) {
		}
		// lastKey keeps the pending key being replaced, and heldKey marks the key as down until
		// keyReleased.
		lastKey = keyCode;
		keyCode = key;
		heldKey = key;
	}

	public void keyReleased(int key) {

		heldKey = 0;
	}

	/**
	 * When the canvas is hidden the game pauses behind the pause overlay and the pending key is
	 * dropped.
	 */
	public void hideNotify() {

		paused = true;
		keyCode = 0;
		overlay = OVERLAY_PAUSE;
		if (soundOn) {
			stopSound();
		}
	}

	/**
	 * Only raises a flag; run restarts the looping sound after its next update.
	 */
	public void showNotify() {
		shown = true;
	}

	/**
	 * The game loop. repaint followed by serviceRepaints makes paint finish before update runs, so
	 * both see the same frame. The loop then busy-waits with yield until frameDelay has passed
	 * since the frame began; a frame that took longer starts the next at once. When running turns
	 * false it destroys the application.
	 */
	public void run() {

		while (running) {

			long startFrameTime = System.currentTimeMillis();

			if (repaintEnabled) {

				repaint();
				serviceRepaints();
			}

			update();

			// After the canvas is shown again, the looping sound restarts if the game is paused or
			// it was the last sound playing.
			if (shown) {
				if (paused || currentSound == 1)
					playSound(1);
				shown = false;
			}

			while (System.currentTimeMillis() - startFrameTime < frameDelay)
				Thread.yield();
		}

		CMIDlet.instance.destroyApp(true);
	}

	/**
	 * A key pressed and released between two updates leaves keyCode set with heldKey 0. Such a tap
	 * is treated as held for this one update and then cleared, so each tap is handled once; a key
	 * still held keeps keyCode until a handler clears it.
	 */
	public void update() {

		boolean released = false;

		if (keyCode != 0 && heldKey == 0) {
			heldKey = keyCode;
			released = true;
		}

		switch (state) {
		case STATE_INTRO:
			updateIntro();
			break;
		case STATE_MENU:
			updateMenu();
			break;
		case STATE_PLAY:
			updatePlay();
			break;
		default:
			break;
		}

		if (released) {
			heldKey = 0;
			keyCode = 0;
		}
	}

	/**
	 * Frees the resources of the current state, so callers run it before changing state and then
	 * call loadState for the new one, as startGame and updateIntro do. It collects garbage and
	 * sleeps 100 ms before clearing the image loader cache.
	 */
	private void unloadState() {
		switch (state) {
		case STATE_INTRO:
			for (int i = 0; i < introImages.length; i++) {
				introImages[i] = null;
			}
			break;
		case STATE_MENU:
			stopSound();
			menuBackB = null;
			menuBackA = null;
			arrowImage = null;
			logoImage = null;
			break;
		case STATE_PLAY:
			stopSound();
			for (int i = 0; i < gameImages.length; i++) {
				gameImages[i] = null;
			}
			actors.clearImages();
			level.unload();
			break;
		default:
			break;
		}

		System.gc();

		try {
			Thread.sleep(100L);
		} catch (Exception e) {
		}

		ImageLoader.clearCache();
		ImageLoader.clearCache();
		ImageLoader.clearCache();
		ImageLoader.clearCache();
	}

	/**
	 * Loads the resources of the current state. Failures are printed and ignored, leaving the
	 * images that failed null. In the menu the cursor starts on continue when a save exists; in
	 * play it allocates 20 actor slots and spawns slot 0, which the rest of the class treats as
	 * the player.
	 */
	private void loadState() {

		loadSounds();

		try {
			switch (state) {
			case STATE_INTRO:
				fontImages[1] = ImageLoader.loadImage("/game.pf0.png");
				introImages[0] = ImageLoader.loadImage("/intro.pf0.png");
				introImages[2] = ImageLoader.loadImage("/intro.pf1.png");
				break;
			case STATE_MENU:
				menuBackB = null;
				menuBackA = null;
				arrowImage = ImageLoader.loadImage("/menu.pf2.png");
				logoImage = ImageLoader.loadImage("/menu.pf1.png");
				fontImages[0] = ImageLoader.loadImage("/menu.pf0.png");
				fontImages[1] = ImageLoader.loadImage("/game.pf0.png");
				guiImage = ImageLoader.loadImage("/gui.png");
				if (hasSave()) {
					menuIndex = 1;
				}
				break;
			case STATE_PLAY:
				guiImage = ImageLoader.loadImage("/gui.png");
				itemImage = ImageLoader.loadImage("/game.pf1.png");
				actors.allocate(20);
				actors.loadFrames(0);
				actors.loadFrames(1);
				actors.spawn(0, 40, 4, 80, 400, 1, null);
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.gc();
	}

	/**
	 * Loops until expectedLength bytes are in the buffer from offsetIntoBuffer on or the stream
	 * reports its end; exceptions are printed, not thrown.
	 */
	public static void readFully(InputStream inputStream, byte dataBuffer[],
			int offsetIntoBuffer, int expectedLength) {

		int realLength = 0;

		try {
			int numread;
			do {

				numread = inputStream.read(dataBuffer, offsetIntoBuffer
						+ realLength, expectedLength - realLength);

				realLength += numread;
			} while (numread != -1 && realLength < expectedLength);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns entry number entry of a resource file. Names containing "map" or "ops" hold a binary
	 * table read by readTableEntry; any other file is text whose entries each end with '#' (byte
	 * 35). Errors are printed and give null.
	 */
	public byte[] readDataSection(String fileName, int entry, boolean large) {

		if (fileName.indexOf("map") != -1)
			return readTableEntry(fileName, entry, large);

		if (fileName.indexOf("ops") != -1)
			return readTableEntry(fileName, entry, large);

		try {
			InputStream inputStream = ImageLoader.openStream(getClass(), fileName);

			// entries are separated by '#'
			while (entry != 0) {

				if (inputStream.read() == 35)
					entry--;
			}

			// Collects characters up to the next '#'. Example: for "AB#CD#EF#" and entry 1 the
			// loop above skips one '#' and this returns the bytes of "CD".
			StringBuffer buffer = new StringBuffer();
			char current;

			while ((current = (char) inputStream.read()) != 35) {
				buffer.append(current);
			}
			inputStream.close();

			return buffer.toString().getBytes();

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Table layout: a count (one byte if large, else two bytes, high byte first), one size per
	 * entry (two bytes if large, else one), then the entries back to back. The sizes before entry
	 * sum to its offset, which is skipped from the first data byte since the whole size table has
	 * been read by then. Example: not large, sizes 4, 2 and 5, entry 2 give offset 6 and length 5.
	 * On an error it returns what it had.
	 */
	public byte[] readTableEntry(String fileName, int entry,
			boolean large) {

		int offset = 0;
		int length = 0;
		byte[] data = null;

		try {

			InputStream inputStream = ImageLoader.openStream(getClass(), fileName);

			int count;
			if (large)
				count = (byte) inputStream.read();
			else
				count = ((inputStream.read() & 0xff) << 8) + (inputStream.read() & 0xff);

			for (int i = 0; i < count; i++) {

				if (i < entry) {

					offset += large ? ((inputStream.read() & 0xff) << 8) + (inputStream.read() & 0xff)
							: inputStream.read() & 0xff;

				} else if (i == entry) {
					length = large ? ((inputStream.read() & 0xff) << 8) + (inputStream.read() & 0xff)
							: inputStream.read() & 0xff;
				} else {
					// skip the sizes of the following entries
					if (large) {
						inputStream.read();
						inputStream.read();
					} else {
						inputStream.read();
					}
				}
			}

			data = new byte[length];
			inputStream.skip(offset);

			for (int i = 0; i < length; i++) {
				data[i] = (byte) inputStream.read();
			}

			inputStream.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return data;
	}

	/**
	 * Draws textString with a glyph strip and returns its width in pixels. Font 0 uses the large
	 * strip; fonts 1 to 3 use the small strip drawn (font - 1) << 3 pixels higher, 0, 8 or 16, so
	 * each shows a different 8-pixel row of it. A space advances 6 or 3 pixels, '$' toggles
	 * highlight, which draws from the top row, and '~' draws nothing. Any character above 'n'
	 * makes it draw nothing and return 0. The clip is reset to the full screen on return.
	 */
	public int drawText(Graphics graphics, int font, String textString, int x, int y,
			boolean centered) {

		int textCursor = 0;

		if (!fontLoaded) {
			try {
				InputStream inputStream = ImageLoader.openStream(getClass(),
						"/fontspec");
				fontSpec = new byte[80][2];
				for (int i = 0; i < 80; i++) {
					fontSpec[i][0] = (byte) inputStream.read();
					fontSpec[i][1] = (byte) inputStream.read();
				}
				inputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			fontLoaded = true;
		}

		int textHeight = font > 0 ? font - 1 << 3 : 0;

		if (font > 0) {
			font = 1;
			y--;
		}

		// The first pass only measures, so a centered string can be shifted left by half its width
		// before anything is drawn.
		for (int i = 0; i < textString.length(); i++) {

			if (textString.charAt(i) > 'n')
				return 0;

			try {
				if (textString.charAt(i) == ' ') {
					textCursor += font == 0 ? 6 : 3;
				} else if (textString.charAt(i) != '$'
						&& textString.charAt(i) != '~') {
					textCursor += fontSpec[textString.charAt(i) - 'A'
							+ (font == 0 ? 0 : 34)][1];
				}
			} catch (Exception e) {
			}
		}

		try {

			if (centered) {

				x -= textCursor >> 1;
			}

			for (int i = 0; i < textString.length(); i++) {

				if (textString.charAt(i) == ' ') {
					x += font == 0 ? 6 : 3;
				} else if (textString.charAt(i) == '$') {
					highlight = !highlight;
				} else if (textString.charAt(i) != '~') {
					// Each glyph is drawn by clipping to its cell and drawing the whole strip
					// shifted left by the glyph's x offset, so only that glyph shows.
					graphics.setClip(x, y,
							fontSpec[textString.charAt(i) - 'A'
									+ (font == 0 ? 0 : 34)][1],
							font == 0 ? 11 : 8);
					graphics.drawImage(fontImages[font],
							x - (fontSpec[textString.charAt(i) - 'A'
									+ (font == 0 ? 0 : 34)][0] & 0xff),
							y - (highlight ? 0 : textHeight), Graphics.LEFT
									| Graphics.TOP);
					x += fontSpec[textString.charAt(i) - 'A'
							+ (font == 0 ? 0 : 34)][1];
				}
			}
		} catch (Exception e) {
		}

		graphics.setClip(0, 0, screenWidth, screenHeight);

		return textCursor;
	}

	/**
	 * Wraps string into lines no wider than maxWidth, breaking at '/' or at the last space before
	 * the overflow, or just before the overflowing character when the line has no space. Lines
	 * before firstLine are counted but not drawn, and drawing stops once maxHeight is used. Lines
	 * are 11 pixels high for font 0 and 8 otherwise. Centered lines ignore x and center on the
	 * screen. highlight is reset at the start and the end.
	 */
	public void drawWrappedText(Graphics g,
			int font, String string, int x, int y,
			int maxWidth, int maxHeight, int firstLine, boolean centered) {

		int lineWidth = 0;
		int usedHeight = 0;
		int lineStart = 0;
		int lineNumber = 0;
		highlight = false;

		for (int i = 0; i < string.length(); i++) {

			try {

				if (string.charAt(i) == ' ') {
					lineWidth += font == 0 ? 6 : 3;
				} else if (string.charAt(i) != '$' && string.charAt(i) != '~') {
					lineWidth += fontSpec[string.charAt(i) - 'A'
							+ (font == 0 ? 0 : 34)][1];
				}
			} catch (Exception e) {
			}

			if (lineWidth > maxWidth || string.charAt(i) == '/' || i == string.length() - 1) {

				int lineEnd;
				if (string.charAt(i) == '/') {
					lineEnd = i;
				} else if (i == string.length() - 1) {
					lineEnd = i + 1;
				} else {
					lineEnd = string.lastIndexOf(' ', i);
					if (lineEnd <= lineStart) {
						lineEnd = i - 1;
					}
				}

				if (lineNumber >= firstLine) {

					if (usedHeight < maxHeight) {
						if (centered) {
							drawText(g, font, string
									.substring(lineStart, lineEnd), screenWidth >> 1, y, true);
						} else {
							drawText(g, font, string.substring(
									lineStart, lineEnd), x, y, false);
						}
						y += font == 0 ? 11 : 8;
					}

					if (i != string.length() - 1) {

						usedHeight += font == 0 ? 11 : 8;
					}
				}

				lineWidth = 0;
				lineStart = lineEnd + 1;
				i = lineStart;
				lineNumber++;
			}

			// Stops as soon as the height is used up with text left, marking that more lies below
			// and, when scrolled, above. Example: maxHeight 16 with font 2 fits two lines, and a
			// third sets SCROLL_DOWN. When a scrolled view fits, only SCROLL_UP stays set; an
			// unscrolled view that fits leaves scrollFlags unchanged, so callers set it to 0 when
			// opening a panel.
			if (usedHeight >= maxHeight && i < string.length()) {

				scrollFlags = SCROLL_DOWN | (firstLine == 0 ? 0 : SCROLL_UP);
				return;
			}
			if (firstLine != 0) {
				scrollFlags = SCROLL_UP;
			}
		}

		highlight = false;
	}

	/**
	 * Draws one page of a dialog whose pages are split by '~' and returns whether another page
	 * follows, which updateDialog reads to page on or close. Even pages carry the speaker's name
	 * when a speaker is set, odd pages the fixed title.
	 */
	public boolean drawDialog(Graphics g, String dialog,
			int page, boolean unused) {

		int i = 0;
		int start = 0;

		g.setClip(0, 0, screenWidth, screenHeight);

		// pages are separated by '~'
		for (; i != page; i++) {
			start = dialog.indexOf('~', start) + 1;
			if (start == -1) {
				break;
			}
		}

		boolean more;
		if (dialog.indexOf('~', start) != -1) {
			more = true;
		} else {
			more = false;
		}

		// A page that begins with '~' is empty; it is skipped and dialogPage is bumped, which also
		// flips the title alternation.
		if (dialog.indexOf('~', start) == start) {
			start++;
			dialogPage++;
		}

		if (i != page) {
			dialog = "...";
		}

		int end = dialog.indexOf('~', start);
		if (end == -1) {
			end = dialog.length();
		}

		String title = "CONSTANTINE";
		String body = dialog.substring(start, end);
		String footer = more ? "MORE" : "DONE";

		if (dialogPage % 2 == 0 && speaker != -1) {
			title = speakerNames[speaker];
		}

		drawDialogBox(g, 10, 10, viewWidth - 20, viewHeight - 30,
				title, body, footer, lineHeight, 24);

		return more;
	}

	/**
	 * Black box with a border, the title in font 3, a rule under it, the body wrapped in font 2
	 * below the rule, and the footer near the bottom right, footerWidth pixels in from the edge.
	 * padding also serves as the title height.
	 */
	private void drawDialogBox(Graphics g, int x,
			int y, int width, int height, String title, String body,
			String footer, int padding, int footerWidth) {

		g.setColor(0);
		g.fillRect(x, y, width, height);
		g.setColor(1131588);
		g.drawRect(x, y, width, height);
		drawText(g, 3, title, x + 5, y + 5, false);
		g.setColor(6710886);
		g.drawLine(x + 5, y + padding + 4, x + width - 5, y + padding + 4);
		drawWrappedText(g, 2, body, x + 5, y + padding
				+ 12, width - y - 20, height - 2 * padding + 4, 0, false);
		drawText(g, 1, footer, x + width - 5 - footerWidth, y + height
				- 4 - padding, false);
	}

	/**
	 * Four round buttons around a central disc, centered on (x, y) at 20-pixel offsets; the
	 * minigame draws its direction marks on top of them.
	 */
	public void drawDpad(Graphics g, int x, int y) {

		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.fillRoundRect(x - 20, y - 20, 40, 40, 40, 40);
		g.setColor(1131588);
		g.drawRoundRect(x - 20, y - 20, 40, 40, 40, 40);
		g.setColor(0);
		g.fillRoundRect(x - 30, y - 10, 20, 20, 20, 20);
		g.fillRoundRect(x + 10, y - 10, 20, 20, 20, 20);
		g.fillRoundRect(x - 10, y - 30, 20, 20, 20, 20);
		g.fillRoundRect(x - 10, y + 10, 20, 20, 20, 20);
		g.setColor(1131588);
		g.drawRoundRect(x - 30, y - 10, 20, 20, 20, 20);
		g.drawRoundRect(x + 10, y - 10, 20, 20, 20, 20);
		g.drawRoundRect(x - 10, y - 30, 20, 20, 20, 20);
		g.drawRoundRect(x - 10, y + 10, 20, 20, 20, 20);
	}

	/**
	 * Five slots around (x, y). Slot 0 shows items[0], 1 items[6], 2 items[4], 3 items[5] and 4
	 * items[1], the mapping updateWheel also uses. The slot at wheelIndex gets a lighter border
	 * and, when owned, its label under the center. Icons come from 10-pixel columns of itemImage,
	 * each drawn through a clip so only its column shows.
	 */
	public void drawActionWheel(Graphics g, int x, int y) {

		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.fillRoundRect(x - 33, y - 33, 66, 66, 66, 66);
		g.setColor(1131588);
		g.drawRoundRect(x - 33, y - 33, 66, 66, 66, 66);
		g.setColor(0);
		g.fillRoundRect(x - 10, y - 40, 20, 20, 20, 20);
		g.fillRoundRect(x - 30, y + 11, 20, 20, 20, 20);
		g.fillRoundRect(x + 10, y + 11, 20, 20, 20, 20);
		g.fillRoundRect(x - 37, y - 23, 20, 20, 20, 20);
		g.fillRoundRect(x + 17, y - 23, 20, 20, 20, 20);

		if (wheelIndex == 0) {
			g.setColor(6723993);
		} else {
			g.setColor(1131588);
		}
		g.drawRoundRect(x - 10, y - 40, 20, 20, 20, 20);
		if (wheelIndex == 3) {
			g.setColor(6723993);
		} else {
			g.setColor(1131588);
		}
		g.drawRoundRect(x - 30, y + 11, 20, 20, 20, 20);

		if (wheelIndex == 2) {
			g.setColor(6723993);
		} else {
			g.setColor(1131588);
		}

		g.drawRoundRect(x + 10, y + 11, 20, 20, 20, 20);

		if (wheelIndex == 4) {
			g.setColor(6723993);
		} else {
			g.setColor(1131588);
		}

		g.drawRoundRect(x - 37, y - 23, 20, 20, 20, 20);

		if (wheelIndex == 1) {
			g.setColor(6723993);
		} else {
			g.setColor(1131588);
		}

		g.drawRoundRect(x + 17, y - 23, 20, 20, 20, 20);

		if (wheelIndex == 0 && items[0]) {
			drawText(g, 2, itemLabels[0], viewWidth >> 1, (viewHeight >> 1) + 2, true);
		} else if (wheelIndex == 1 && items[6]) {
			drawText(g, 2, itemLabels[1], viewWidth >> 1, (viewHeight >> 1) + 2, true);
		} else if (wheelIndex == 2 && items[4]) {
			drawText(g, 2, itemLabels[2], viewWidth >> 1, (viewHeight >> 1) + 2, true);
		} else if (wheelIndex == 3 && items[5]) {
			drawText(g, 2, itemLabels[3], viewWidth >> 1, (viewHeight >> 1) + 2, true);
		} else if (wheelIndex == 4 && items[1]) {
			drawText(g, 2, itemLabels[4], viewWidth >> 1, (viewHeight >> 1) + 2, true);
		}

		// Icons are inset 5 pixels into their slots.
		x += 5;
		y += 5;

		g.setClip(x - 10, y - 40, 10, 10);
		if (items[0]) {
			g.drawImage(itemImage, x - 10 - 10, y - 40, Graphics.LEFT | Graphics.TOP);
		}
		g.setClip(x - 30, y + 11, 10, 10);
		if (items[5]) {
			g.drawImage(itemImage, x - 30 - 20, y + 11, Graphics.LEFT | Graphics.TOP);
		}
		g.setClip(x + 10, y + 11, 10, 10);
		if (items[4]) {
			g.drawImage(itemImage, x + 10 - 30, y + 11, Graphics.LEFT | Graphics.TOP);
		}
		g.setClip(x - 37, y - 23, 10, 10);
		if (items[1]) {
			g.drawImage(itemImage, x - 37, y - 23, Graphics.LEFT | Graphics.TOP);
		}
		g.setClip(x + 17, y - 23, 10, 10);
		if (items[6]) {
			g.drawImage(itemImage, x + 17 - 40, y - 23, Graphics.LEFT | Graphics.TOP);
		}
	}

	/**
	 * Draws the top bar with its meter, the pad and the direction marks, plus a result box in the
	 * intro and after each round. The meter bar is meter / 2 pixels wide, so meter 100 fills 50 of
	 * the 52-pixel frame, and the frame colour adds twice the meter to a base value. pressedDir 1
	 * to 4 lights the up, down, left or right mark, matching updateMinigameInput.
	 */
	public void drawMinigame(Graphics g) {

		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, viewWidth, 35);
		g.setColor(1131588);
		g.drawRect(0, 0, viewWidth - 1, 35);
		g.drawRect(2, 2, viewWidth - 5, 31);

		int centerX = viewWidth >> 1;
		int centerY = viewHeight >> 1;

		g.setColor(1144610);
		g.fillRect(centerX - 6, 10, 52, 6);
		g.setColor(3407718);
		g.fillRect(centerX - 5, 11, meter >> 1, 4);
		g.setColor(1131520 + (meter << 1));
		g.drawRect(centerX - 6, 10, 52, 6);

		drawText(g, 2, minigameLabels[0], 24, 8, true);
		drawText(g, 2, minigameLabels[1], 24, 16, true);
		if (miniState == MINI_SHOW) {
			drawText(g, 2, minigameLabels[2], centerX, 25, true);
		} else if (miniState == MINI_INPUT || miniState == MINI_NEXT_INPUT) {
			drawText(g, 2, minigameLabels[3], centerX, 25, true);
		}

		drawDpad(g, centerX, centerY + 20);

		if (pressedDir == 1) {
			g.setColor(11202286);
		} else {
			g.setColor(1131588);
		}

		g.drawLine(centerX - 3, centerY - 4, centerX - 3, centerY + 4);
		g.drawLine(centerX - 3, centerY, centerX + 4, centerY);

		if (pressedDir == 2) {
			g.setColor(11202286);
		} else {
			g.setColor(1131588);
		}

		g.drawLine(centerX - 3, centerY + 37, centerX + 3, centerY + 43);
		g.drawLine(centerX - 3, centerY + 41, centerX + 3, centerY + 35);

		if (pressedDir == 3) {
			g.setColor(11202286);
		} else {
			g.setColor(1131588);
		}

		g.drawLine(centerX - 22, centerY + 17, centerX - 22, centerY + 23);
		g.drawLine(centerX - 20, centerY + 17, centerX - 20, centerY + 23);
		g.drawLine(centerX - 18, centerY + 17, centerX - 18, centerY + 23);

		if (pressedDir == 4) {
			g.setColor(11202286);
		} else {
			g.setColor(1131588);
		}

		g.drawRect(centerX + 18, centerY + 17, 5, 5);
		g.drawLine(centerX + 16, centerY + 19, centerX + 25, centerY + 19);
		g.setClip(0, 0, screenWidth, screenHeight);

		if (miniState == MINI_INTRO || miniState >= MINI_ROUND_WON) {
			g.setColor(0);
			g.fillRect(centerX - 50, centerY - 1, 100, 24);
			g.setColor(1131588);
			g.drawRect(centerX - 50, centerY - 1, 100, 24);
			g.drawRect(centerX - 48, centerY + 1, 96, 20);

			if (miniState == MINI_INTRO) {
				drawText(g, 2, minigameLabels[4], centerX, centerY + 10, true);
			}

			if (miniState == MINI_ROUND_WON) {
				drawText(g, 2, minigameLabels[5], centerX, centerY + 10, true);
			}

			if (miniState == MINI_ROUND_LOST) {
				drawText(g, 2, minigameLabels[6], centerX, centerY + 10, true);
			}

			if (miniState == MINI_WON) {
				drawText(g, 2, minigameLabels[7], centerX, centerY + 10, true);
			}

			if (miniState == MINI_LOST) {
				drawText(g, 2, minigameLabels[8], centerX, centerY + 10, true);
			}
		}
	}

	/**
	 * Draws 25 rain streaks in a fixed 176 by 186 area. Each call moves every drop 7 down and 5
	 * left and wraps it: x 2 becomes (-3 + 176) % 176 = 173. Seeding spaces the drops 8 pixels
	 * apart in x; y starts from a random remainder scaled by 186/100 and is brought into range by
	 * the first wrap.
	 */
	private void drawRain(Graphics g, int color) {
		if (!rainReady) {
			rain = new int[25][2];
			for (int i = 0; i < 25; i++) {
				rain[i][0] = i << 3;
				rain[i][1] = random.nextInt() % 100 * 186 / 100;
			}
			rainReady = true;
		}
		g.setColor(color);
		for (int i = 0; i < 25; i++) {
			rain[i][1] += 7;
			rain[i][0] -= 5;
			rain[i][1] = (rain[i][1] + 186) % 186;
			rain[i][0] = (rain[i][0] + 176) % 176;
			g.drawLine(rain[i][0], rain[i][1], rain[i][0] - 7,
					rain[i][1] + 13);
		}
	}

	/**
	 * Restores the starting items, stats and flags for a new or continued game; startGame and the
	 * continue paths call it after unloadState.
	 */
	public void resetStats() {
		for (int i = 0; i < items.length; i++) {
			items[i] = false;
		}
		progress = 0;
		menuOverlay = 0;
		charges = 8;
		health = 40;
		energy = 40;
		weapon = 0;
		ammo = 12;
		energyFlash = 0;
		healthFlash = 0;
		idleTimer = 40;
		boosted = false;
		paused = false;
		if (level != null) {
			level.hitIndex = -1;
			level.hitLayer = -1;
		}
	}

	public void updateMenu() {
		if (menuOverlay == 0) {
			updateMainMenu();
		} else {
			updateMenuOverlay();
		}
		frame++;
		if (flickerTimer > 0) {
			flickerTimer--;
		}
	}

	/**
	 * With no overlay it draws the logo, the rain, the selected label and two animated arrows
	 * beside it; otherwise the panel chosen by menuOverlay.
	 */
	public void paintMenu(Graphics graphics) {
		if (menuOverlay == 0) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			// The roll ranges from -7 to 71, so it is negative about one time in 11; then, with no
			// flicker running, a countdown of 2 or 4 starts, which updateMenu also counts down.
			if (random.nextInt() % 40 + 32 >= 0 && flickerTimer <= 0) {
				// steady background frame
			} else {
				if (flickerTimer == 0) {
					flickerTimer = 2 + (Math.abs(random.nextInt() % 4) > 0 ? 2 : 0);
				}
				flickerTimer--;
			}
			graphics.drawImage(logoImage, screenWidth >> 1, 40, Graphics.HCENTER | Graphics.VCENTER);
			drawRain(graphics, 2116181);
			int width = drawText(graphics, 0, menuLabels[menuIndex], screenWidth >> 1, screenHeight - 20, true);
			// The arrows sit 10 pixels left of and 2 pixels right of the label. Each is clipped to
			// a 9-pixel cell and switches between two 9-pixel frames of arrowImage every two
			// frames (frame & 3 below 2).
			graphics.setClip((screenWidth - width >> 1) - 10, screenHeight - 20, 9, 11);
			graphics.drawImage(arrowImage, (screenWidth - width >> 1) - 10 - ((frame & 3) < 2 ? 0 : 9),
					screenHeight - 20, 0);
			graphics.setClip((screenWidth - width >> 1) + width + 2, screenHeight - 20, 9, 11);
			graphics.drawImage(arrowImage, (screenWidth - width >> 1) + width + 2 - ((frame & 3) < 2 ? 0 : 9),
					screenHeight - 20, 0);
		} else {
			switch (menuOverlay) {
			case 1:
				drawTextPanel(graphics, 125, null, true);
				break;
			case 2:
				drawMessage(graphics, promptLabels[0]);
				break;
			case 3:
				drawTextPanel(graphics, 47, promptLabels[1], false);
				break;
			case 4:
				drawTextPanel(graphics, 48, promptLabels[2], false);
				break;
			case 5:
				drawMessage(graphics, promptLabels[3]);
				break;
			case 7:
				drawPlayAgain(graphics);
				break;
			case 8:
			case 9:
				drawEnding(graphics);
				// Counted down per paint: after the 35 paints set by script op 31 the ending gives
				// way to overlay 4.
				endingTimer--;
				if (endingTimer == 0) {
					menuOverlay = 4;
				}
				break;
			case 10:
				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.setColor(0);
				// clearStage 0 asks, 1 reports success and 2 failure; updateMenuOverlay moves
				// between them.
				switch (clearStage) {
				case 0:
					drawMessage(graphics, "CLEAR ALL GAME DATA?");
					break;
				case 1:
					graphics.fillRect(0, 0, screenWidth, screenHeight);
					drawDialogBox(graphics, 10, 10, viewWidth - 20, viewHeight - 30, "CLEAR DATA",
							"SAVE DATA CLEARED", "DONE", lineHeight, 24);
					break;
				case 2:
					graphics.fillRect(0, 0, screenWidth, screenHeight);
					drawDialogBox(graphics, 10, 10, viewWidth - 20, viewHeight - 30, "CLEAR DATA",
							"UNABLE TO CLEAR DATA", "DONE", lineHeight, 24);
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Leaves the menu for a new game at startProgress. Order matters: unloadState must run while
	 * state is still the menu, and requestMap with reload true makes enterMap call loadState for
	 * play. Game text entry 0 is the chapter title unless one is given, and forcePlacement makes
	 * the first script op 0 place the player.
	 */
	public void startGame(int startProgress, String title,
			int map) {

		stopSound();
		unloadState();
		resetStats();

		progress = startProgress;
		world = 0;

		getText(0, false);

		if (title != null) {
			chapterTitle = title;
		} else {
			chapterTitle = text;
		}

		state = STATE_PLAY;

		requestMap(map, true);

		forcePlacement = true;
	}

	/**
	 * Menu positions: 0 new game, 1 continue (only with a save), 2 and 3 the two sound labels of
	 * which only the one matching soundOn is reachable, 4 clear data, 5 and 6 text panels, 7 exit.
	 * The negative codes are the device's soft and arrow keys; each arrow code shares a case with
	 * its numeric key.
	 */
	public void updateMainMenu() {

		switch (keyCode) {
		case -7:
		case -5:
		case KEY_NUM5:
			switch (menuIndex) {
			case 0:
				// Starting over when a save exists first asks for confirmation in overlay 2.
				if (hasSave()) {
					menuOverlay = 2;
					break;
				}
				scrollLine = 0;
				scrollFlags = 0;
				menuOverlay = 1;
				break;
			case 1:
				resumed = true;
				stopSound();
				unloadState();
				resetStats();
				state = STATE_PLAY;
				loadState();
				loadProgress(false);
				break;
			case 2:
				// Position 2, shown while sound is on, turns it off and moves to position 3;
				// position 3 does the reverse. The setting is stored at once.
				soundOn = false;
				menuIndex = 3;
				stopSound();
				saveSoundSetting(soundOn);
				break;
			case 3:
				soundOn = true;
				menuIndex = 2;
				playSound(1);
				saveSoundSetting(soundOn);
				break;
			case 4:
				menuOverlay = 10;
				break;
			case 5:
				menuOverlay = 3;
				break;
			case 6:
				menuOverlay = 4;
				break;
			case 7:
				menuOverlay = 5;
				break;
			default:
				break;
			}
			break;
		// Moving right skips continue without a save and the sound label that does not match, and
		// wraps from 7 to 0. Example: with sound off and no save, 0 goes to 3.
		case -4:
		case KEY_NUM6:
			switch (menuIndex) {
			case 0:
				if (hasSave()) {
					menuIndex = 1;
				} else {
					menuIndex = soundOn ? 2 : 3;
				}
				break;
			case 1:
				menuIndex = soundOn ? 2 : 3;
				break;
			case 2:
			case 3:
				menuIndex = 4;
				break;
			case 7:
				menuIndex = 0;
				break;
			default:
				menuIndex++;
				break;
			}
			break;
		// Moving left undoes the same skips and wraps below 0 to 7. Example: with sound on, 4
		// becomes 3, which is then changed to 2.
		case -3:
		case KEY_NUM4:
			menuIndex--;
			if (menuIndex == 2 && !soundOn) {
				menuIndex = 1;
			} else if (menuIndex == 3 && soundOn) {
				menuIndex = 2;
			}
			if (menuIndex == 1 && !hasSave()) {
				menuIndex = 0;
			}
			if (menuIndex < 0) {
				menuIndex = 7;
			}
			break;
		default:
			break;
		}
		// Menu keys act once per press.
		keyCode = 0;
	}

	/**
	 * Handles the keys of the menu overlays; most go back to the main menu on a soft key.
	 */
	public void updateMenuOverlay() {
		switch (menuOverlay) {
		case 1:
			// updateTextPanel reads overlay, not menuOverlay. Once the rules text is dismissed the
			// game starts. The case then falls into the 2 handling, so a right soft key there goes
			// back to overlay 1.
			if (updateTextPanel()) {
				startGame(0, null, 0);
				menuOverlay = 0;
			}
			// falls through
		case 2:
			switch (keyCode) {
			case -7:
				menuOverlay = 1;
				break;
			case -6:
				menuOverlay = 0;
				break;
			default:
				break;
			}
			break;
		// Text panels close on either soft key or select and reset their scroll; scrolling moves 1
		// line, or 7 when fastScroll is set, and only in a direction scrollFlags allows.
		case 3:
		case 4:
			switch (keyCode) {
			case -7:
			case -6:
			case KEY_NUM5:
				menuOverlay = 0;
				scrollLine = 0;
				scrollFlags = 0;
				break;
			case -2:
			case KEY_NUM8:
				if ((scrollFlags & SCROLL_DOWN) > 0) {
					if (!fastScroll) {
						scrollLine++;
					} else {
						scrollLine += 7;
					}
				}
				break;
			case -1:
			case KEY_NUM2:
				if ((scrollFlags & SCROLL_UP) > 0) {
					if (!fastScroll) {
						scrollLine--;
					} else {
						scrollLine -= 7;
					}
					if (scrollLine < 0) {
						scrollLine = 0;
					}
				}
				break;
			default:
				break;
			}
			break;
		case 5:
			switch (keyCode) {
			case -7:
				// Exit confirm: -7 destroys the application and tells the platform it is gone; -6
				// goes back.
				CMIDlet.instance.destroyApp(true);
				CMIDlet.instance.notifyDestroyed();
				break;
			case -6:
				menuOverlay = 0;
				break;
			default:
				break;
			}
			break;
		// Play again loads the save when one exists, otherwise starts a new game. The save path
		// sets state before loadState so the play resources are loaded.
		case 7:
			switch (keyCode) {
			case -7:
				stopSound();
				unloadState();
				resetStats();
				state = STATE_PLAY;
				if (hasSave()) {
					loadState();
					loadProgress(false);
					break;
				}
				startGame(0, null, 0);
				break;
			case -6:
				menuOverlay = 0;
				break;
			default:
				break;
			}
			break;
		case 10:
			switch (keyCode) {
			case -7:
			case -5:
			case KEY_NUM5:
				// The first press deletes the store and shows the result; the next press closes.
				if (clearStage != 0) {
					menuOverlay = 0;
					clearStage = 0;
					break;
				}
				if (clearSaveData()) {
					clearStage = 1;
					break;
				}
				clearStage = 2;
				break;
			case -6:
				if (clearStage == 0) {
					menuOverlay = 0;
				}
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
		keyCode = 0;
	}

	/**
	 * Three timed screens split by introTimer. The second and third load their image on first
	 * paint and free the earlier images first, so only one phase's images are held.
	 */
	public void paintIntro(Graphics graphics) {
		if (introTimer < 240) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			graphics.drawImage(introImages[0], screenWidth >> 1, 21,
					Graphics.HCENTER | Graphics.VCENTER);
			drawText(graphics, 3, "NORTHWIND FILM STUDIOS", screenWidth >> 1, 44, true);
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.drawImage(introImages[2], screenWidth >> 1, 80,
					Graphics.HCENTER | Graphics.VCENTER);
			drawText(graphics, 3, "TM AND d GREYSTONE MEDIA", screenWidth >> 1, screenHeight - 20, true);
			drawText(graphics, 3, "GROUP LTD", screenWidth >> 1, screenHeight - 10, true);
		} else if (introTimer < 595) {
			try {
				if (introImages[3] == null) {
					introImages[0] = null;
					introImages[2] = null;
					introImages[3] = ImageLoader.loadImage("/intro.pf2.png");
				}
				graphics.setColor(0);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.drawImage(introImages[3], screenWidth >> 1, screenHeight >> 1,
						Graphics.HCENTER | Graphics.VCENTER);
				drawText(graphics, 3, "TM AND d BLUEHARBOR PRESS geej", screenWidth >> 1, screenHeight - 20, true);
			} catch (IOException e) {
			}
		} else if (introTimer < 985) {
			try {
				if (introImages[4] == null) {
					introImages[3] = null;
					introImages[4] = ImageLoader.loadImage("/intro.pf3.png");
				}
				graphics.setColor(0);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.drawImage(introImages[4], screenWidth >> 1, screenHeight >> 1,
						Graphics.HCENTER | Graphics.VCENTER);
			} catch (IOException e) {
			}
		}
	}

	/**
	 * The looping sound starts as the first screen ends (timer 240, the 30th update). Past 985 the
	 * intro images are freed, the state becomes the menu and its resources load.
	 */
	public void updateIntro() {
		introTimer += 8;
		if (introTimer == 240) {
			playSound(1);
		}
		if (introTimer > 985) {
			unloadState();
			state = STATE_MENU;
			loadState();
		}
	}

	/**
	 * Queues map for entry: the tables, indexed by world and then map, give the low-resolution
	 * flag and the rain for it, and updatePlay calls enterMap on its next run. map must fit the
	 * current world's tables, 21 maps in world 0 and 4 in world 1. reload makes enterMap reload
	 * the play resources.
	 */
	public void requestMap(int map, boolean reload) {

		int[][] mapTypes = { { 0, 1, 1, 1, 1, 2, 4, 4, 4, 1, 1, 1, 2, 1, 1, 4, 4, 3, 3, 3, 3 }, { 1, 2, 3, 4 } };

		boolean[][] lowResMaps = { { false, false, false, false, false, false,
				false, false, false, false, true, true, false, true, false,
				false, false, false, true, true, false }, { false, false, false, true } };

		boolean[][] rainMaps = { { false, true, false, false, false, false, false,
				true, true, false, false, false, true, false, false, true,
				true, false, false, false, false }, { false, false, true, false } };

		stopSound();

		loading = true;
		level.lowRes = lowResMaps[world][map];
		rainOn = rainMaps[world][map];
		pendingMap = map;
		reloadImages = reload;
		// the short loading screen is used when staying in the same chapter
		quickLoad = lastChapter == chapter;
		// A reload or a continued game always gets the full loading screen.
		if (reload || resumed) {
			quickLoad = false;
			resumed = false;
		}
		lastChapter = chapter;
		mapMode = level.lowRes;
		markerOn = false;
	}

	/**
	 * Enters the map queued by requestMap. updatePlay calls it one update after the request, so
	 * the loading screen has been painted. It loads the map file (world 0 map 3 reads
	 * "/s40_map3.dat"), resets the actors and per-map state, runs the map's entry script if it has
	 * one, then snaps the camera to the player.
	 */
	public void enterMap(int map) {

		loadStart = System.currentTimeMillis();

		if (reloadImages) {
			loadState();
			reloadImages = false;
		}

		level.loadSet(WORLD_PREFIXES[world] + "_map" + map + ".dat", progress);

		actors.resetAll();

		if (map == 6) {
			actors.loadFrames(3);
		}

		stopSound();

		mapIndex = map;
		terrain = 0;
		mapEntered = true;
		mapFlag = false;
		actors.loadFrames(1);
		attackDelay = 0;
		radarRate = 0;
		shielded = false;
		powerActive = false;
		effectTimer = 0;
		inputDelay = 0;

		// The entry script runs with skipPlacement set, so its op 0 keeps the player's current
		// position unless forcePlacement overrides it.
		if (level.extraData != null) {
			skipPlacement = true;
			setOps(level.extraData);
		}

		actors.computeBlock(0);
		// setCamera(true) computes the target, the camera is snapped to it, and setCamera(false)
		// then only clamps the snapped position to the map edges.
		setCamera(true);

		camX = targetCamX;
		camY = targetCamY;
		setCamera(false);

		pendingMap = -1;
		loading = false;

		// The full loading screen lasts at least 3 s in all: a load of 1200 ms sleeps 1800 ms
		// more. A quick load, or a load over 3 s, sleeps 50 ms. The sleep blocks the game thread,
		// so nothing repaints meanwhile.
		int delay;
		if (!quickLoad)
			delay = 3000 - (int) (System.currentTimeMillis() - loadStart);
		else
			delay = 50;

		System.gc();

		if (delay < 0)
			delay = 50;

		try {
			Thread.sleep(delay);
		} catch (Exception e) {
		}
	}

	/**
	 * Returns whether the first 1-byte record in store "Z" holds 1. With no such record, or when
	 * the store cannot be read, it stores and returns defaultOn.
	 */
	private boolean loadSoundSetting(boolean defaultOn) {
		byte[] data = null;
		try {
			RecordStore store = RecordStore.openRecordStore("Z", true);

			int nrecs = store.getNumRecords();

			for (int i = 1; i <= nrecs; i++) {
				if (store.getRecordSize(i) == 1) {
					data = store.getRecord(i);
					break;
				}
			}

			store.closeRecordStore();

		} catch (Exception e) {
			e.printStackTrace();
		}
		if (data == null) {
			saveSoundSetting(defaultOn);
			return defaultOn;
		}

		return (data[0] == 1);
	}

	/**
	 * Overwrites the first 1-byte record or adds one; the size is what tells it apart from the
	 * save.
	 */
	private void saveSoundSetting(boolean on) {
		try {
			RecordStore store = RecordStore.openRecordStore("Z", true);

			int nrecs = store.getNumRecords();

			boolean found = false;

			byte bytes[] = {
					(byte) (on ? 1 : 0)
			};

			for (int i = 1; i <= nrecs; i++) {
				if (store.getRecordSize(i) == 1) {
					store.setRecord(i, bytes, 0, 1);
					found = true;
					break;
				}
			}

			if (!found)
				store.addRecord(bytes, 0, 1);

			store.closeRecordStore();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes the whole store, sound setting included; a store that does not exist counts as
	 * cleared.
	 */
	private boolean clearSaveData() {
		try {
			RecordStore.deleteRecordStore("Z");
			return true;
		} catch (RecordStoreNotFoundException notFound) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Writes the save record: progress, map, health, energy, ammo, charges, the player's tile x
	 * and y (pixels >> 4), the item bits, the chapter, and ammo again. Each field is stored as one
	 * byte. It overwrites the first record of saveSize bytes or adds one; failures are ignored.
	 */
	public void saveGame() {

		byte bytes[] = new byte[saveSize];

		bytes[0] = (byte) progress;
		bytes[1] = (byte) mapIndex;
		bytes[2] = (byte) health;
		bytes[3] = (byte) energy;
		bytes[4] = (byte) ammo;
		bytes[5] = (byte) charges;
		bytes[6] = (byte) (actors.positions[0][0] >> 4);
		bytes[7] = (byte) (actors.positions[0][1] >> 4);

		bytes[8] = (byte) ((items[0] ? 128 : 0)
				| (items[1] ? 64 : 0) | (items[2] ? 32 : 0)
				| (items[3] ? 16 : 0) | (items[4] ? 8 : 0)
				| (items[5] ? 4 : 0) | (items[6] ? 2 : 0));

		bytes[9] = chapter;

		bytes[10] = (byte) ammo;

		try {
			RecordStore store = RecordStore.openRecordStore("Z", true);

			int nrecs = store.getNumRecords();

			boolean found = false;

			for (int i = 1; i <= nrecs; i++) {
				if (store.getRecordSize(i) == saveSize) {
					store.setRecord(i, bytes, 0, bytes.length);
					found = true;
					break;
				}
			}

			if (!found)
				store.addRecord(bytes, 0, bytes.length);

			store.closeRecordStore();

		} catch (Exception e) {
		}
	}

	/**
	 * Opens the store, creating it if absent, and looks for a record of saveSize bytes.
	 */
	public boolean hasSave() {
		boolean found = false;
		try {
			RecordStore store = RecordStore.openRecordStore("Z", true);

			int nrecs = store.getNumRecords();

			for (int i = 1; i <= nrecs; i++) {
				if (store.getRecordSize(i) == saveSize) {
					found = true;
					break;
				}
			}

			store.closeRecordStore();
			return found;

		} catch (Exception e) {
		}
		return found;
	}

	/**
	 * Reads the save record back. Health, energy, ammo and charges restart full, then ammo is read
	 * from byte 10 as 0 to 255. Tile positions become pixel centers: tile 12 gives 12 * 16 + 8 =
	 * 200. With peek it keeps the player's position and requests no map; otherwise it requests the
	 * saved map, and skipPlacement keeps the loaded position when the entry script places the
	 * player.
	 */
	public int loadProgress(boolean peek) {

		byte[] data = null;

		try {
			RecordStore store = RecordStore.openRecordStore("Z", true);

			int nrecs = store.getNumRecords();

			for (int i = 1; i <= nrecs; i++) {
				if (store.getRecordSize(i) == saveSize) {
					data = store.getRecord(i);
					break;
				}
			}

			store.closeRecordStore();

		} catch (Exception e) {
		}

		progress = data[0];
		mapIndex = data[1];
		health = 40;
		energy = 40;
		ammo = 12;
		charges = 8;

		if (!peek) {
			actors.positions[0][0] = (short) ((data[6] << 4) + 8);
			actors.positions[0][1] = (short) ((data[7] << 4) + 8);
		}

		items[0] = (data[8] & 0x80) > 0;
		items[1] = (data[8] & 0x40) > 0;
		items[2] = (data[8] & 0x20) > 0;
		items[3] = (data[8] & 0x10) > 0;
		items[4] = (data[8] & 8) > 0;
		items[5] = (data[8] & 4) > 0;
		items[6] = (data[8] & 2) > 0;

		chapter = data[9];
		ammo = 0xff & data[10];

		getText(chapter, false);

		chapterTitle = text;
		forcePlacement = false;
		skipPlacement = true;

		if (peek) {
			return mapIndex;
		}

		requestMap(mapIndex, false);

		return mapIndex;
	}

	/**
	 * Spawns the actors listed in ops entry 128 or 129. Layout: byte 1 the count, bytes 2 to 4
	 * arguments shared by every spawn, then from byte 5 one record per actor: tile x, tile y, one
	 * byte, the path length n and n * 3 path bytes. Example: a record with n = 2 takes 4 + 6 = 10
	 * bytes, so the next one starts 10 further on.
	 */
	public void loadActorSet(int set) {
		int entries[] = { 128, 129 };

		byte[] data = readDataSection(WORLD_PREFIXES[world] + "_ops.dat", entries[set], false);
		int pos = 5;
		for (int i = 0; i < data[1]; i++) {

			byte path[];

			if (data[pos + 3] != 0) {

				path = new byte[data[pos + 3] * 3];
				System.arraycopy(data, pos + 4, path, 0, path.length);
			} else {
				path = null;
			}

			actors.spawn(data[2], data[3], data[4], (data[pos] << 4) + 8,
					(data[pos + 1] << 4) + 8, data[pos + 2], path);
			pos += data[pos + 3] * 3 + 4;
		}
	}

	/**
	 * Drives the boss fight by progress for the actor in actors.targetId. Its state slot 6 is the
	 * value hasTargetIn and updateEnemies treat as alive while above 0. At 36 it is held at 120;
	 * 37 clears slot 10 and moves to 38; at 38, falling below 100 or below 60 spawns an actor set
	 * once and resets slot 6 to 80 or 40, leaving that window, and below 30 the end script runs.
	 */
	public void updateBoss() {

		int boss = actors.targetId;
		// When the boss gets low these bytes run as a script of op indices (the signed values
		// stand for 136, 130, 131, 133, 132).
		byte[] endOps = { -120, -126, -125, -123, -124 };

		if (boss != -1) {

			if (progress == 37) {
				actors.entityStates[boss][10] = 0;
				progress = 38;
			}

			if (progress == 36) {
				actors.entityStates[boss][6] = 120;
				actors.entityCounters[boss][5] = 0;
			}

			if (progress == 38) {

				if (actors.entityStates[boss][6] < 100
						&& actors.entityStates[boss][6] > 80) {
					loadActorSet(0);
					actors.entityStates[boss][6] = 80;
					actors.entityCounters[boss][6] = 50;
				}
				if (actors.entityStates[boss][6] < 60
						&& actors.entityStates[boss][6] > 40) {
					loadActorSet(1);
					actors.entityStates[boss][6] = 40;
					actors.entityCounters[boss][6] = 80;
				}
				if (actors.entityStates[boss][6] < 30) {
					setOps(endOps);
				}
			}
		}
	}

	/**
	 * One play frame. A pending map takes the whole frame. Otherwise overlays get the keys first,
	 * a true result meaning play was left. Game logic runs only when not paused and runScript
	 * holds nothing, and a script that leaves play stops the frame. The death countdown runs last;
	 * when it ends the death event's script runs with gameOver set.
	 */
	public void updatePlay() {

		if (pendingMap >= 0) {
			enterMap(pendingMap);
			return;
		}

		if (updateOverlay()) {
			return;
		}

		if (overlay == OVERLAY_MINIGAME) {
			updateMinigame();
		} else if (!paused) {
			if (runScript()) {

				if (state != STATE_PLAY) {
					return;
				}

				updateInput();
				updateTimers();
				updateEnemies();
				updateBoss();
			}
			frame++;
		}

		if (deathTimer > 0) {
			deathTimer--;
			if (deathTimer == 0) {
				gameOver = true;
				level.hitLayer = 0;
				level.hitIndex = deathEvent;
				level.loadHitData();
				setOps(level.extraData);
			}
		}
	}

	/**
	 * Calls every actor except the player (id 0) found in the rectangle. It either hits it for
	 * damage or, if remove is set, sends it off while sparing the boss, the key actor and playerId.
	 * findAt goes through matches after resetScan and returns 0 or less when it is done. Returns
	 * whether any actor matched. On map 2, a hit saves the current progress and sets progress to
	 * 29 until a script op 29 brings it back.
	 */
	public boolean hitArea(int x, int y,
			int width, int height, int damage, boolean remove) {
		boolean hit = false;
		actors.resetScan();
		int id;
		do {
			id = actors.findAt(x, y, width, height);
			if (id > 0
					&& (!remove || actors.targetId == -1 || id != actors.targetId)
					&& (!remove || id != actors.selectedId && id != actors.playerId)) {
				if (mapIndex == 2) {
					if (progress != 29) {
						savedProgress = progress;
					}
					progress = 29;
				}
				hit = true;
				if (actors.lineClear(actors.positions[0][0], actors.positions[0][1], actors.positions[id][0],
						actors.positions[id][1])) {
					if (!remove) {
						actors.takeHit(id, damage);
					} else {
						actors.startRemoval(id);
					}
				}
			}
		} while (id > 0);
		return hit;
	}

	/**
	 * True when an actor other than the player inside the rectangle has slot 6 above 0 and the low
	 * four bits of slot 10 clear; the radar relies on it.
	 */
	public boolean hasTargetIn(int x, int y,
			int width, int height) {
		actors.resetScan();
		int id;
		do {
			id = actors.findAt(x, y, width, height);
			if (id > 0
					&& actors.entityStates[id][6] > 0
					&& (actors.entityStates[id][10] & 0x0f) == 0)
				return true;
		} while (id > 0);
		return false;
	}

	/**
	 * Alerts every actor other than the player inside the rectangle, with the same scan as
	 * hitArea.
	 */
	public void alertArea(int x, int y,
			int width, int height) {
		actors.resetScan();
		int id;
		do {
			id = actors.findAt(x, y, width, height);
			if (id > 0) {
				actors.setAlert(id, true);
			}
		} while (id > 0);
	}

	/**
	 * Runs the effect started by spendEnergy, selected by effectTimer's range, then the melee
	 * strike, the fire cooldown and the radar.
	 */
	public void updateTimers() {

		if (effectTimer > 20 && effectTimer < 40) {
			shaking = true;
			effectTimer--;
			shakeX = shakeOffsets[effectTimer - 20];
			shakeY = shakeOffsets[effectTimer - 20];
			// When the shake ends, every actor in the view is sent off through hitArea's remove
			// mode, apart from those it spares.
			if (effectTimer == 20) {
				effectTimer = 0;
				shaking = false;
				shakeY = 0;
				shakeX = 0;
				hitArea(actors.positions[0][0] - (viewWidth >> 1), actors.positions[0][1] - (viewHeight >> 1),
						viewWidth, viewHeight, 0, true);
			}
		} else if (effectTimer > 60 && effectTimer <= 200) {
			// Shield: counts down from the seeded 180, updateEnemies halves damage while shielded,
			// and it ends at 60, after 120 frames.
			effectTimer--;
			shielded = true;

			if (effectTimer == 60) {
				shielded = false;
				effectTimer = 0;
			}
		} else if (effectTimer == 400) {

			// Sustained power: effectTimer stays at 400. It turns on after a 15-frame delay,
			// clearing actor alerts as it does, then drains 1 energy every third frame and ends
			// when energy reaches 0; the fire key also cancels it.
			if (powerActive && frame % 3 == 0) {
				energy--;
			}

			itemReady[0] = energy > 14 && items[3];
			itemReady[1] = energy > 10 && items[5];
			itemReady[2] = energy == 40 && items[4];

			if (!powerActive && powerDelay == 0) {
				powerDelay = 15;
			}

			if (powerDelay > 0) {
				powerDelay--;
				if (powerDelay == 0) {
					powerActive = true;
					actors.clearAlerts();
				}
			}

			if (energy <= 0) {
				powerActive = false;
				effectTimer = 0;
				energy = 0;
			}
		} else if (effectTimer > 0) {
			// Plain countdown (item 0, 18 frames): when it reaches 0 the high four bits of slot 10
			// are cleared for every actor.
			effectTimer--;
			if (effectTimer == 0) {
				for (int i = 0; i < actors.entityStates.length; i++) {
					actors.entityStates[i][10] &= 0x0f;
				}
			}
		} else {
			// No effect: energy regains 1 point every 10 frames up to 40, so an empty bar refills
			// in 400 frames.
			if (frame % 10 == 0 && energy < 40) {
				energy++;
			}

			itemReady[0] = energy > 14 && items[3];
			itemReady[1] = energy > 10 && items[5];
			itemReady[2] = energy == 40 && items[4];
		}

		// The melee hit box lies on the side the player faces (0 up, 1 down, 2 left, 3 right): 24
		// by 16 pixels above or below, 16 by 24 left or right, for 4 damage.
		if (attackDelay > 0) {
			attackDelay--;
			if (attackDelay == 0) {
				switch (actors.entityStates[0][1]) {
				case 0:
					hitArea(actors.positions[0][0] - 12, actors.positions[0][1] - 16, 24, 16, 4, false);
					break;
				case 1:
					hitArea(actors.positions[0][0] - 12, actors.positions[0][1], 24, 16, 4, false);
					break;
				case 2:
					hitArea(actors.positions[0][0] - 16, actors.positions[0][1] - 12, 16, 24, 4, false);
					break;
				case 3:
					hitArea(actors.positions[0][0], actors.positions[0][1] - 12, 16, 24, 4, false);
					break;
				default:
					break;
				}
			}
		}

		if (fireCooldown > 0)
			fireCooldown--;

		short playerX = actors.positions[0][0];
		short playerY = actors.positions[0][1];

		// the radar checks one range per frame, nearest wins
		if ((frame & 3) == 0) {
			// Phase 0 publishes the level found in the last cycle and starts a new one; phases 1
			// to 3 test 256, 160 and 96 pixel squares, so a later, smaller hit overwrites a wider
			// one. Example: a target 40 pixels away sets 6, then 4, then 2.
			radarRate = radarLevel;
			radarLevel = 0;
		}

		if ((frame & 3) == 1 && hasTargetIn(playerX - 128, playerY - 128, 256, 256))
			radarLevel = 6;

		if ((frame & 3) == 2 && hasTargetIn(playerX - 80, playerY - 80, 160, 160))
			radarLevel = 4;

		if ((frame & 3) == 3 && hasTargetIn(playerX - 48, playerY - 48, 96, 96))
			radarLevel = 2;
	}

	/**
	 * Runs every active enemy (state slot 0 negative) unless an effect is running. updateCountdown
	 * gives a stage: 0 means normal behaviour, and other values are handled in the last branch.
	 */
	public void updateEnemies() {

		// Offsets as x, y pairs; (slot << 1) & 7 picks one of four pairs, so ids spread enemies
		// above, right of, below and left of the player. Example: id 5 gives index 2, so it heads
		// 8 pixels right of the player.
		int[] steps = {
				0, -8, 8, 0, 0, 8, -8, 0
		};
		int[] bigSteps = {
				0, -64, 64, 0, 0, 64, -64, 0
		};

		if (effectTimer <= 0) {

			for (int id = 1; id < actors.entityStates.length; id++) {

				if (actors.entityStates[id][0] < 0) {

					byte oldDir = actors.entityStates[id][1];

					int stage = actors.updateCountdown(id);

					if (stage == 0) {

						// While the actor's timer is not running it chooses: once its counter 7
						// has run out, directionTo gives an attack direction; otherwise it
						// patrols.
						if (!actors.tickTimer(id)) {

							if (actors.entityCounters[id][7] > 0) {
								actors.entityCounters[id][7]--;
							}

							int direction;
							if (actors.entityCounters[id][7] == 0) {
								direction = actors.directionTo(id);
							} else {
								direction = -1;
							}

							if (direction != -1) {

								if (actors.startAnimation(id, 8 + direction, false)) {

									// Type 2 actors lunge to 64 pixels beside the player, in a
									// random neighbouring slot, and wait 25 frames before
									// attacking again; others only set a 10-frame timer.
									if ((actors.entityStates[id][0] & 0x7f) == 2) {

										int slot = id + random.nextInt() % 2;
										actors.setDestination(id, actors.positions[0][0] + bigSteps[slot << 1 & 7],
												actors.positions[0][1] + bigSteps[(slot << 1) + 1 & 7]);
										actors.entityCounters[id][7] = 25;
										actors.setTimer(id, 5);
									} else {
										actors.setTimer(id, 10);
									}
									// The hit then lands one frame later through hitDelays.
									actors.hitDelays[id] = 1;
								}

							} else {

								// An actor that spots the player alerts everything within 128
								// pixels, unless the sustained power is active.
								if ((frame & 0xa) == 0 && !powerActive && actors.trySpotPlayer(id)) {
									alertArea(actors.positions[0][0] - 128, actors.positions[0][1] - 128, 256, 256);
								}

								if (actors.entityCounters[id][7] == 0 && actors.entityCounters[id][5] > 0
										&& (frame & 7) == (id & 7)) {

									actors.setDestination(id, actors.positions[0][0] + steps[id << 1 & 7],
											actors.positions[0][1] + steps[(id << 1) + 1 & 7]);

									if ((frame & 0x1f) == (id & 7)) {
										actors.toggleAxisOrder(id);
									}
								}

								// Path following runs on frames where frame & 5 is 0, and on every
								// frame within 96 pixels of the player on both axes.
								if ((frame & 5) == 0
										|| Math.abs(actors.positions[id][0] - actors.positions[0][0]) < 96
												&& Math.abs(actors.positions[id][1] - actors.positions[0][1]) < 96) {

									boolean animDone = actors.followPath(id);

									actors.startAnimation(id, (animDone ? 4 : 0) + actors.entityStates[id][1],
											oldDir != actors.entityStates[id][1] || !animDone);
								}
							}

						} else {

							if (actors.hitDelays[id] == 0) {
								actors.hitDelays[id] = -1;

								// hitDelays counts down the frames to the hit. The hit lands
								// when it reaches 0, and it is then set to -1 so the same contact
								// hits only once.
								health -= shielded ? actors.attackDamage(id) >> 1 : actors.attackDamage(id);
								if (health < 0)
									health = 0;
								healthFlash = 4;
								if (weapon == 0)
									playSound(2);
								// Knockback: the player is pushed 1 pixel in the attacker's facing
								// direction.
								if (actors.entityStates[id][1] == 0) {
									actors.moveY(0, -1, false);
								} else if (actors.entityStates[id][1] == 1) {
									actors.moveY(0, 1, false);
								} else if (actors.entityStates[id][1] == 2) {
									actors.moveX(0, -1, false);
								} else if (actors.entityStates[id][1] == 3) {
									actors.moveX(0, 1, false);
								}

								idleTimer = 100;

								// Events have their type in bits 4 to 6 of byte 2 and their
								// progress range in bytes 3 and 4. At zero health every type 5
								// event in range is checked and the last match becomes deathEvent,
								// whose script runs after 20 frames.
								if (health <= 0 && deathTimer == 0) {
									for (int event = 0; event < level.blockObjects[0].length; event++) {
										if ((level.blockObjects[0][event][2] & 0x70) >> 4 == 5
												&& progress >= (level.blockObjects[0][event][3] & 0xff)
												&& progress <= (level.blockObjects[0][event][4] & 0xff)) {
											deathEvent = event;
											deathTimer = 20;
											paused = true;
										}
									}
								}
							} else {
								actors.hitDelays[id]--;
							}

							actors.startAnimation(id, actors.entityStates[id][1], false);
						}

					} else {

						// An actor whose slot 6 has reached 0 is marked -1 below, so the checks
						// for its removal run once.
						if (stage == 1) {
							actors.startAnimation(id, actors.entityStates[id][1], true);
						}

						if (actors.entityStates[id][6] == 0) {

							boolean anyAlive = false;
							for (int other = 1; other < actors.entityStates.length; other++) {
								if (actors.entityStates[other][6] > 0) {
									anyAlive = true;
									break;
								}
							}

							// When no enemy is left alive, the first type 7 event in range runs
							// its script and ends this update.
							if (!anyAlive) {
								for (int event = 0; event < level.blockObjects[0].length; event++) {
									if ((level.blockObjects[0][event][2] & 0x70) >> 4 == 7
											&& progress >= (level.blockObjects[0][event][3] & 0xff)
											&& progress <= (level.blockObjects[0][event][4] & 0xff)) {
										keyCode = 0;
										level.hitLayer = 0;
										level.hitIndex = event;
										level.loadHitData();
										setOps(level.extraData);
										return;
									}
								}
							}

							// Removing the selected actor sets progress to 70.
							if (actors.selectedId == id) {
								progress = 70;
							}

							actors.entityStates[id][6] = -1;
						}

						// Stage 5 runs the first type 3 event in range.
						if (stage == 5) {
							for (int event = 0; event < level.blockObjects[0].length; event++) {
								if ((level.blockObjects[0][event][2] & 0x70) >> 4 == 3
										&& progress >= level.blockObjects[0][event][3]
										&& progress <= (level.blockObjects[0][event][4] & 0xff)) {
									level.hitLayer = 0;
									level.hitIndex = event;
									level.loadHitData();
									setOps(level.extraData);
									return;
								}
							}
						}
					}
				}
			}
		}
	}

	private void drawFrame(Graphics g, int x, int y, int width, int height) {
	}

	/**
	 * Draws a loading screen, a full overlay, or the map with its sprites and actors ordered by
	 * depth, followed by the HUD strip and any minigame on top.
	 */
	public void paintPlay(Graphics graphics) {
		int[] counts = { 0, 0 };

		if (loading) {
			if (quickLoad) {
				graphics.setColor(0);
				graphics.fillRect(0, 0, screenWidth, 30);
				drawText(graphics, 0, promptLabels[4], screenWidth >> 1, 10, true);
			} else {
				int offset = -4;
				graphics.setColor(0);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				drawWrappedText(graphics, 3, chapterTitle, 5, (screenHeight >> 1) - 18, screenWidth - 10, 18, 0, true);
				if (chapterTitle != null && chapterTitle.length() != 0) {
					offset = 10;
				}
				drawText(graphics, 3, promptLabels[4] + "\\\\\\", screenWidth >> 1, (screenHeight >> 1) + offset,
						true);
			}
			return;
		}

		if (overlay > 0 && overlay != OVERLAY_MINIGAME) {
			drawOverlay(graphics);
			return;
		}

		// work out which map blocks are on screen
		firstBlock = camY / level.blockPixels * level.blocksX + camX / level.blockPixels;
		// Example: blocksX 4, blockPixels 128, camX 150 and camY 40 give firstBlock 1, offsets -22
		// and -40, and blocks 1, 2, 5, 6, 9 and 10 before the range check.
		blockOffsetX = -(camX % level.blockPixels);
		blockOffsetY = -(camY % level.blockPixels);
		visibleBlocks[0] = firstBlock;
		visibleBlocks[1] = level.blocksX == 1 ? -1 : visibleBlocks[0] + 1;
		visibleBlocks[2] = level.blocksY == 1 ? -1 : firstBlock + level.blocksX;
		visibleBlocks[3] = visibleBlocks[1] >= 0 && visibleBlocks[2] >= 0 ? visibleBlocks[2] + 1 : -1;
		visibleBlocks[4] = visibleBlocks[2] < 0 ? visibleBlocks[0] + level.blocksX
				: visibleBlocks[2] + level.blocksX;
		visibleBlocks[5] = visibleBlocks[3] < 0 ? visibleBlocks[1] + level.blocksX
				: visibleBlocks[3] + level.blocksX;
		for (int i = 0; i < 6; i++) {
			if (visibleBlocks[i] >= level.blocksX * level.blocksY) {
				visibleBlocks[i] = -1;
			}
		}

		if (!mapHidden) {
			level.drawMap(graphics, camX, camY, shakeX, shakeY);
		}

		// The shake offsets the camera only while drawing and is undone at the end of paint, so
		// game logic never sees it.
		if (shaking) {
			camX += shakeX;
			camY += shakeY;
			blockOffsetX -= shakeX;
			blockOffsetY -= shakeY;
		}

		level.setCamera(graphics, this);
		actors.captureCamera(graphics, this);
		actors.entityStates[0][10] = powerActive ? (byte) -16 : (byte) 0;
		if ((deathTimer & 1) == 1) {
			actors.entityStates[0][2] = -1;
		}
		actors.sortNearby();
		if ((deathTimer & 1) == 1) {
			actors.computeBlock(0);
		}

		// interleave block sprites and actors of each row by depth
		for (int left = 0; left < 4 && visibleBlocks[left] >= 0; left += 2) {
			int right = left + 1;
			int row = left >> 1;
			// Each block's sprite list holds 2-byte entries whose first byte has the cell column
			// in its high four bits and the row in its low four. The merge draws, from the two
			// blocks of a row and that row's sorted actors, whichever is further back: a sprite
			// when row * 16 is above the actor's y within the block. Both lists must already be in
			// back-to-front order.
			if (visibleBlocks[right] >= 0) {
				int total = (level.blockSprites[visibleBlocks[left]].length >> 1)
						+ (level.blockSprites[visibleBlocks[right]].length >> 1);
				int actorPos = 0;
				counts[1] = 0;
				counts[0] = 0;
				for (int step = 0; step < total + actors.sortedCount[row]; step++) {
					if (counts[0] + counts[1] == total) {
						actors.draw(actors.sortedIndices[row][actorPos]);
						actorPos++;
					} else if (actorPos == actors.sortedCount[row]) {
						if (counts[0] < level.blockSprites[visibleBlocks[left]].length >> 1) {
							level.drawSprite(counts[0], visibleBlocks[left], left, false);
							counts[0]++;
						} else if (counts[1] < level.blockSprites[visibleBlocks[right]].length >> 1) {
							level.drawSprite(counts[1], visibleBlocks[right], right, false);
							counts[1]++;
						}
					} else {
						int side;
						if (counts[0] == level.blockSprites[visibleBlocks[left]].length >> 1) {
							side = 1;
						} else if (counts[1] == level.blockSprites[visibleBlocks[right]].length >> 1) {
							side = 0;
						} else {
							side = (level.blockSprites[visibleBlocks[left]][counts[0] << 1] & 0xf)
									< (level.blockSprites[visibleBlocks[right]][counts[1] << 1] & 0xf) ? 0 : 1;
						}
						if ((level.blockSprites[visibleBlocks[left + side]][counts[side] << 1] & 0xf) << 4
								< actors.positions[actors.sortedIndices[row][actorPos]][1] % level.blockPixels) {
							level.drawSprite(counts[side], visibleBlocks[left + side], left + side, false);
							counts[side]++;
						} else {
							actors.draw(actors.sortedIndices[row][actorPos]);
							actorPos++;
						}
					}
				}
			} else {
				int actorPos = 0;
				counts[0] = 0;
				int total = level.blockSprites[visibleBlocks[left]].length >> 1;
				for (int step = 0; step < total + actors.sortedCount[row]; step++) {
					if (counts[0] == total) {
						actors.draw(actors.sortedIndices[left >> 1][actorPos]);
						actorPos++;
					} else if (actorPos == actors.sortedCount[left >> 1]) {
						level.drawSprite(counts[0], visibleBlocks[left], left, false);
						counts[0]++;
					} else if ((level.blockSprites[visibleBlocks[left]][counts[0] << 1] & 0xf) << 4
							< actors.positions[actors.sortedIndices[row][actorPos]][1] % level.blockPixels) {
						level.drawSprite(counts[0], visibleBlocks[left], left, false);
						counts[0]++;
					} else {
						actors.draw(actors.sortedIndices[row][actorPos]);
						actorPos++;
					}
				}
			}
		}

		// Actors in the third row are drawn without interleaving.
		if (visibleBlocks[4] >= 0) {
			for (int i = 0; i < actors.sortedCount[2]; i++) {
				actors.draw(actors.sortedIndices[2][i]);
			}
		}

		level.drawBlocks();

		// terrain 1 and 2 write 50 and 60 into the player's counter slot 5; any other terrain
		// writes 0.
		if (terrain == 1) {
			actors.entityCounters[0][5] = 50;
		} else if (terrain == 2) {
			actors.entityCounters[0][5] = 60;
		} else {
			actors.entityCounters[0][5] = 0;
		}

		if (markerOn) {
			graphics.setClip((markerX << 4) - camX + 2, (markerY << 4) - camY + (frame & 3), 12, 12);
			graphics.drawImage(guiImage, (markerX << 4) - camX + 2 - 9, (markerY << 4) - camY + (frame & 3), 0);
		}

		if (rainOn) {
			graphics.setClip(0, 0, screenWidth, screenHeight);
			drawRain(graphics, 6655889);
		}

		graphics.setClip(0, 0, screenWidth, screenHeight);

		if (letterbox) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, 20);
			graphics.fillRect(0, screenHeight - 40, screenWidth, 40);
		}

		graphics.setColor(13107);
		graphics.fillRect(0, screenHeight - 16, screenWidth, 16);
		graphics.setColor(26214);
		graphics.drawRect(0, screenHeight - 16, screenWidth, 16);
		graphics.setColor(0);
		graphics.fillRect(0, screenHeight - 18, screenWidth, 2);
		graphics.setClip(0, 0, screenWidth, screenHeight);
		drawText(graphics, 2, hudLabels[0], 4, screenHeight - 12, false);
		drawText(graphics, 2, hudLabels[1], 4, screenHeight - 6, false);

		if (healthFlash > 0) {
			healthFlash--;
		}

		// Health bar: a 41-pixel frame with one pixel per point, in other colours while shielded;
		// while healthFlash is odd the bar is drawn white.
		graphics.setColor(shielded ? 10953628 : 1139493);
		graphics.fillRect(39, screenHeight - 13, 41, 4);
		if ((healthFlash & 1) == 0) {
			if (health > 0) {
				graphics.setColor(shielded ? 13839557 : 1473327);
				graphics.fillRect(40, screenHeight - 12, health, 3);
				if (health > 2) {
					graphics.fillRect(40, screenHeight - 12, 1, 3);
				}
				graphics.setColor(shielded ? 16200679 : 4191597);
				graphics.fillRect(39 + health, screenHeight - 12, 1, 3);
			}
		} else {
			graphics.setColor(16777215);
			graphics.fillRect(40, screenHeight - 13, health, 4);
		}

		if (energyFlash > 0) {
			energyFlash--;
		}

		graphics.setColor(24190);
		graphics.fillRect(39, screenHeight - 7, 41, 4);
		if ((energyFlash & 1) == 0) {
			if (energy > 0) {
				graphics.setColor(30626);
				graphics.fillRect(40, screenHeight - 6, energy, 3);
				if (energy > 2) {
					graphics.fillRect(40, screenHeight - 6, 1, 3);
				}
				graphics.setColor(3458558);
				graphics.fillRect(39 + energy, screenHeight - 6, 1, 3);
			}
		} else {
			graphics.setColor(16777215);
			graphics.fillRect(39, screenHeight - 7, 41, 4);
		}

		// Weapon 0 shows its icon only once items[0] is owned; weapon 1 shows its icon and the
		// ammo count in digit glyphs.
		if (weapon == 0 && items[0]) {
			graphics.setClip(screenWidth - 40, screenHeight - 13, 9, 10);
			graphics.drawImage(guiImage, screenWidth - 40, screenHeight - 13 - 10, Graphics.LEFT | Graphics.TOP);
		} else if (weapon == 1) {
			graphics.setClip(screenWidth - 44, screenHeight - 11, 7, 8);
			graphics.drawImage(guiImage, screenWidth - 44 - 9, screenHeight - 11 - 12, Graphics.LEFT | Graphics.TOP);
			drawText(graphics, 2, "X " + toLetters(ammo), screenWidth - 33, screenHeight - 9, false);
		}

		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(13369344);
		graphics.fillRoundRect(viewWidth - 14, viewHeight + 3, 9, 9, 9, 9);
		// The lamp blinks every radarRate frames; 0 means no target in range.
		if (radarRate != 0 && frame % radarRate == 0) {
			graphics.setColor(16742263);
			graphics.fillRoundRect(viewWidth - 14, viewHeight + 3, 9, 9, 9, 9);
		}
		graphics.setColor(4456448);
		graphics.drawRoundRect(viewWidth - 14, viewHeight + 3, 9, 9, 9, 9);

		if (shaking) {
			camX -= shakeX;
			camY -= shakeY;
			blockOffsetX += shakeX;
			blockOffsetY += shakeY;
		}

		if (overlay == OVERLAY_MINIGAME) {
			drawOverlay(graphics);
		}

		if (world == 1) {
			String count = toLetters(arenaCount);
			graphics.setColor(0);
			graphics.fillRect(7, 1, 54, 10);
			graphics.setColor(1131588);
			graphics.drawRect(7, 1, 54, 10);
			drawText(graphics, 2, hudLabels[2] + " " + count, 10, 5, false);
		}

		if (jumpDialog) {
			graphics.setClip(0, 0, 176, 32);
			graphics.setColor(0);
			graphics.fillRect(0, 0, 176, 32);
			graphics.setColor(16777215);
			graphics.setFont(smallFont);
			graphics.drawString("Jump To Chapter? (2 - 7)", 8, 8, 0);
		}
	}

	/**
	 * Routes the keys to the open overlay. It returns true only from the pause menu when play is
	 * left, which tells updatePlay to stop. With no overlay, either soft key opens the pause menu
	 * and restarts the looping sound.
	 */
	public boolean updateOverlay() {
		if (overlay > 0) {
			switch (overlay) {
			case OVERLAY_PAUSE:
				return updatePauseMenu();
			case OVERLAY_ITEMS:
				updateWheel();
				return false;
			case OVERLAY_TEXT:
				updateTextPanel();
				return false;
			case OVERLAY_WAIT:
				// This overlay keeps play paused on every update with no pending key.
				paused = keyCode == 0;
				return false;
			case OVERLAY_DIALOG:
				updateDialog();
				return false;
			case OVERLAY_CHOICE:
				updateChoices();
				return false;
			case OVERLAY_MINIGAME:
				if (miniState == MINI_INPUT) {
					updateMinigameInput();
				}
				return false;
			case OVERLAY_HELP:
				updateHelp();
				return false;
			default:
				break;
			}
		}

		switch (keyCode) {
		case -7:
		case -6:
			paused = true;
			keyCode = 0;
			overlay = OVERLAY_PAUSE;
			if (soundOn) {
				stopSound();
				playSound(1);
			}
			break;
		default:
			break;
		}
		return false;
	}

	/**
	 * With follow, aims the camera so the player is centered plus 16 pixels ahead in the facing
	 * direction. Each axis then moves 6 pixels toward the target without overshooting and is
	 * clamped to the map with a 1-pixel margin. Example: camX 100 with targetCamX 103 steps to
	 * 106, past the target, so camX becomes 103.
	 */
	public void setCamera(boolean follow) {

		if (follow) {
			targetCamY = actors.positions[0][1] - (viewHeight >> 1);
			targetCamX = actors.positions[0][0] - (viewWidth >> 1);
			// look ahead in the facing direction
			switch (actors.entityStates[0][1]) {
			case 0:
				targetCamY -= 16;
				break;
			case 1:
				targetCamY += 16;
				break;
			case 2:
				targetCamX -= 16;
				break;
			case 3:
				targetCamX += 16;
				break;
			default:
				break;
			}
		}

		if (targetCamY < camY) {
			camY -= 6;

			if (targetCamY > camY) {
				camY = targetCamY;
			}
		} else if (targetCamY > camY) {
			camY += 6;

			if (targetCamY < camY) {
				camY = targetCamY;
			}
		}

		if (targetCamX < camX) {
			camX -= 6;
			if (targetCamX > camX) {
				camX = targetCamX;
			}
		} else if (targetCamX > camX) {
			camX += 6;
			if (targetCamX < camX) {
				camX = targetCamX;
			}
		}

		if (camY < 0) {
			camY = 0;
		}

		if (camY + viewHeight >= level.mapPixelHeight - 1) {
			camY = level.mapPixelHeight - viewHeight - 1;
		}

		if (camX < 0) {
			camX = 0;
		}

		if (camX + viewWidth >= level.mapPixelWidth - 1) {
			camX = level.mapPixelWidth - viewWidth - 1;
		}
	}

	private void poundPressed() {
	}

	private void updateJumpDialog() {
	}

	/**
	 * Handles the player's keys during play; inputDelay swallows input after an item use. The
	 * player's animation index is the facing (0 up, 1 down, 2 left, 3 right) plus an offset: 4
	 * standing with the gun, 8 walking, 12 walking with the gun, 16 firing, 20 melee.
	 */
	public void updateInput() {

		boolean moved = false;

		if (jumpDialog) {
			updateJumpDialog();
		}

		if (keyCode != 0) {
			idleTimer = 80;
		}

		if (inputDelay > 0) {
			inputDelay--;
			return;
		}

		switch (keyCode) {
		case -7:
		case -5:
		case KEY_NUM5:

			walking = false;

			// On terrain 1 or 2 the fire keys run the tile's script instead of attacking.
			if (terrain != 1 && terrain != 2) {

				// Fire first cancels an active sustained power, and no attack happens before
				// items[0] is owned.
				if (powerActive) {
					powerActive = false;
					effectTimer = 0;
					break;
				}

				if (!items[0]) {
					break;
				}

				if (fireCooldown == 0) {
					// Ranged shot: three boxes in the facing direction, nearest first, for 15, 11
					// and 7 damage; a farther box is only tried when the nearer ones hit nothing.
					// It then alerts actors in a 320-pixel square around the player and uses one
					// round.
					if (weapon == 1 && ammo > 0
							&& actors.startAnimation(0, actors.entityStates[0][1] + 16, restartAnim)) {
						restartAnim = false;

						switch (actors.entityStates[0][1]) {
						case 0:
							if (!hitArea(actors.positions[0][0] - 16, actors.positions[0][1] - 32, 32, 32, 15, false)
									&& !hitArea(actors.positions[0][0] - 32, actors.positions[0][1] - 80, 64, 48, 11,
											false)) {
								hitArea(actors.positions[0][0] - 48, actors.positions[0][1] - 144, 96, 64, 7, false);
							}
							break;
						case 1:
							if (!hitArea(actors.positions[0][0] - 16, actors.positions[0][1], 32, 32, 15, false)
									&& !hitArea(actors.positions[0][0] - 32, actors.positions[0][1] + 32, 64, 48, 11,
											false)) {
								hitArea(actors.positions[0][0] - 48, actors.positions[0][1] + 80, 96, 64, 7, false);
							}
							break;
						case 2:
							if (!hitArea(actors.positions[0][0] - 32, actors.positions[0][1] - 16, 32, 32, 15, false)
									&& !hitArea(actors.positions[0][0] - 80, actors.positions[0][1] - 32, 48, 64, 11,
											false)) {
								hitArea(actors.positions[0][0] - 144, actors.positions[0][1] - 48, 64, 96, 7, false);
							}
							break;
						case 3:
							if (!hitArea(actors.positions[0][0], actors.positions[0][1] - 16, 32, 32, 15, false)
									&& !hitArea(actors.positions[0][0] + 32, actors.positions[0][1] - 32, 48, 64, 11,
											false)) {
								hitArea(actors.positions[0][0] + 80, actors.positions[0][1] - 48, 64, 96, 7, false);
							}
							break;
						default:
							break;
						}

						if (progress == 31) {
							progress = 32;
							checkTileEvent();
						}

						alertArea(actors.positions[0][0] - 160,
								actors.positions[0][1] - 160, 320, 320);

						playSound(0);
						ammo--;
						if (ammo == 0) {
							weapon = 0;
						}
						fireCooldown = 3;
					} else if (weapon == 0
							&& actors.startAnimation(0, actors.entityStates[0][1] + 20, false)) {

						// Melee: steps 1 pixel forward and strikes two frames later through
						// attackDelay.
						if (progress == 4) {
							progress = 5;
							checkTileEvent();
						}
						restartAnim = false;
						if (actors.entityStates[0][1] < 2) {
							actors.moveY(0, actors.entityStates[0][1] == 0 ? -1 : 1, true);
						}
						if (actors.entityStates[0][1] > 1) {
							actors.moveX(0, actors.entityStates[0][1] == 2 ? -1 : 1, true);
						}
						checkTileEvent();
						attackDelay = 2;
						fireCooldown = 1;
					}
				}

				keyCode = 0;
				break;
			}

			level.loadHitData();
			setOps(level.extraData);
			keyCode = 0;
			break;
		case -4:
		case KEY_NUM6:
			// Moves are 4 pixels per frame while the key is held.
			walking = true;
			moved = actors.moveX(0, 4, true);
			break;
		case -3:
		case KEY_NUM4:
			walking = true;
			moved = actors.moveX(0, -4, true);
			break;
		case -2:
		case KEY_NUM8:
			walking = true;
			moved = actors.moveY(0, 4, true);
			break;
		case -1:
		case KEY_NUM2:
			walking = true;
			moved = actors.moveY(0, -4, true);
			break;
		case KEY_POUND:
			poundPressed();
			break;
		case KEY_STAR:
			paused = true;
			keyCode = 0;
			overlay = OVERLAY_ITEMS;
			repaintEnabled = true;
			break;
		default:
			if (actors.startAnimation(0, actors.entityStates[0][1] + (weapon == 1 ? 4 : 0), walking)) {
				restartAnim = true;
			}
			break;
		}

		// held tells startAnimation the same key continues the walk; moving also clears terrain
		// and re-tests the tile under the player.
		if (moved) {
			boolean held = keyCode == lastKey;
			actors.startAnimation(0, actors.entityStates[0][1] + (weapon == 1 ? 12 : 8), held);
			restartAnim = false;
			terrain = 0;
			boosted = false;
			checkTileEvent();
		}

		// Unless a script wait is running, the move is resolved and the camera follows.
		if (scriptWait == 0) {
			actors.resolveMove(0, false);
			actors.computeBlock(0);
			setCamera(true);
			actors.startAnimation(0, actors.entityStates[0][1], false);
		}
	}

	/**
	 * Tests the tile under the player for an event valid at the current progress: 0 runs its
	 * script, 1, 2 and 4 set terrain, 6 runs its script only while the sustained power is off, and
	 * a negative result clears terrain.
	 */
	public void checkTileEvent() {

		byte event;

		if ((event = level.hitTest(actors.positions[0][0], actors.positions[0][1], progress)) >= 0) {

			switch (event) {
			case 0:
				level.loadHitData();
				setOps(level.extraData);
				break;
			case 1:
				terrain = 1;
				break;
			case 2:
				terrain = 2;
				break;
			case 4:
				terrain = 4;
				break;
			case 6:
				if (!powerActive) {
					level.loadHitData();
					setOps(level.extraData);
				}
				break;
			default:
				break;
			}

		} else {
			terrain = 0;
		}
	}

	/**
	 * Draws a panel of text sized to an estimate of its line count: length / charsPerLine plus one
	 * per '/', capped at visibleLines. Example: 40 characters with one '/' give 2 + 1 = 3 lines
	 * and a box 3 * 8 + 25 = 49 pixels high. Titled panels scroll fast and, at 10 lines, show 8
	 * below the title. Scroll arrows follow scrollFlags, and when nothing is left below a closing
	 * label is drawn.
	 */
	public void drawTextPanel(Graphics g, int entry, String title,
			boolean scriptText) {

		visibleLines = (viewHeight - 20) / lineHeight;

		boolean hasTitle = false;

		if (title != null) {
			hasTitle = true;
			fastScroll = true;
		} else {
			fastScroll = false;
		}

		if (scriptText) {
			getText(entry, false);
		} else {
			getText(entry, true);
		}

		if (menuOverlay == 1) {
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
		}

		int lines = text.length() / charsPerLine;

		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == '/')
				lines++;
		}

		if (lines > visibleLines)
			lines = visibleLines;

		g.setColor(0);
		g.fillRect(10, 10, viewWidth - 20, lines * lineHeight + 25);

		if (menuOverlay != 1) {
			g.setColor(1131588);
			g.drawRect(10, 10, viewWidth - 20, lines * lineHeight + 25);
		}

		if (hasTitle) {

			drawText(g, 0, title, screenWidth >> 1, 15, true);

			int shownLines = lines;
			if (shownLines == 10)
				shownLines = 8;

			drawWrappedText(g, 2, text, 18, 35, viewWidth - 35, shownLines * lineHeight,
					scrollLine, false);

		} else {

			drawWrappedText(g, 2, text, 18, 20, viewWidth - 35, lines * lineHeight,
					scrollLine, false);
		}

		if ((scrollFlags & SCROLL_UP) > 0 && scrollLine > 0) {
			g.setClip(viewWidth - 22, 17, 9, 5);
			g.drawImage(guiImage, viewWidth - 22, 12, Graphics.LEFT
					| Graphics.TOP);
		}

		if ((scrollFlags & SCROLL_DOWN) > 0) {
			g.setClip(viewWidth - 22, 25 + lines * lineHeight, 9, 5);
			g.drawImage(guiImage, viewWidth - 22, 25 + lines * lineHeight, Graphics.LEFT
					| Graphics.TOP);
		} else {
			g.setClip(0, 0, screenWidth, screenHeight);
			if (menuOverlay == 1) {
				drawText(g, 1, hudLabels[3], screenWidth >> 1, 30 + lines * lineHeight + 3, true);
			} else {
				drawText(g, 1, hudLabels[4], viewWidth - 35, 24 + lines * lineHeight + 3, false);
			}
		}
	}

	/**
	 * A box 33 pixels high along the bottom of the view with the message and two soft-key labels.
	 */
	public void drawMessage(Graphics g, String message) {

		g.setClip(0, 0, screenWidth, screenHeight);

		drawBox(g, message, 5, viewHeight - 33 - 3, viewWidth - 10, 33, lineHeight, 34);
	}

	private void drawBox(Graphics g, String message, int x,
			int y, int width, int height, int padding, int rightInset) {

		g.setColor(0);
		g.fillRect(x, y, width, height);
		g.setColor(1131588);
		g.drawRect(x, y, width, height);

		drawText(g, 2, message, viewWidth >> 1, y + padding, true);
		drawText(g, 1, hudLabels[5], x + width - 5 - rightInset, y + height - padding - 4, false);
		drawText(g, 1, hudLabels[6], x + 5, y + height - padding - 4, false);
	}

	public void drawPlayAgain(Graphics g) {

		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(15601937);
		g.drawRect(16, screenHeight - 33, viewWidth - 32, 16);
		g.setClip(0, 0, screenWidth, screenHeight);

		drawText(g, 0, hudLabels[7], screenWidth >> 1, (screenHeight >> 1) - 20, true);
		drawText(g, 1, hudLabels[8], viewWidth - 54, screenHeight - 50 + 13 + 8 + 3, false);
		drawText(g, 1, hudLabels[9], 26, screenHeight - 50 + 13 + 8 + 3, false);
	}

	/**
	 * Overlay 8 shows one ending text and 9 the other.
	 */
	public void drawEnding(Graphics g) {

		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);

		drawText(g, 0, hudLabels[10], screenWidth >> 1, 25, true);

		g.setClip(0, 0, screenWidth, screenHeight);

		g.setColor(6728362);
		g.drawRect(15, 50, viewWidth - 30, 40);

		String message;

		if (menuOverlay == 8) {
			message = hudLabels[11];
		} else {
			message = hudLabels[12];
		}

		drawWrappedText(g, 2, message, 25, 60, viewWidth - 50, 35, 0, true);
	}

	public void drawOverlay(Graphics g) {

		switch (overlay) {
		case OVERLAY_PAUSE: {

			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);

			int left = (screenWidth >> 1) - 20;
			int top = (screenHeight >> 1) - 25;

			// The selected pause entry is drawn in font 1 and the rest in font 2; the second entry
			// shows the label for the current sound setting.
			drawText(g, pauseIndex == 0 ? 1 : 2, pauseLabels[0], left, top + 7, false);
			drawText(g, pauseIndex == 1 ? 1 : 2, soundOn ? pauseLabels[1] : pauseLabels[2], left, top + 15, false);
			drawText(g, pauseIndex == 2 ? 1 : 2, pauseLabels[3], left, top + 23, false);
			drawText(g, pauseIndex == 3 ? 1 : 2, pauseLabels[4], left, top + 31, false);
			drawText(g, pauseIndex == 4 ? 1 : 2, pauseLabels[5], left, top + 39, false);

			g.setClip(0, 0, screenWidth, screenHeight);
			drawRain(g, 6655889);

			if (pauseConfirm == 1) {
				drawMessage(g, pauseLabels[6]);
			} else if (pauseConfirm == 2) {
				drawMessage(g, pauseLabels[7]);
			}
			break;
		}
		case OVERLAY_ITEMS: {
			drawActionWheel(g, viewWidth >> 1, viewHeight >> 1);

			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0);
			g.fillRect(3, viewHeight - 12, 34, 8);
			drawText(g, 2, itemLabels[5], 5, viewHeight - 10, false);

			g.setClip(0, 0, screenWidth, screenHeight);
			g.fillRect(viewWidth - 37, viewHeight - 12, 34, 8);
			drawText(g, 2, itemLabels[6], viewWidth - 35, viewHeight - 10, false);
			// The wheel is drawn once, then repaints stop until updateWheel changes the selection.
			repaintEnabled = false;
			break;
		}
		case OVERLAY_CAPTION: {
			int top = (viewHeight - 19 >> 1) - 8;

			g.setColor(0);
			g.fillRect(0, top, viewWidth, 23);
			g.setColor(1131588);
			g.drawLine(0, top, viewWidth, top);
			g.drawLine(0, top + 23, viewWidth, top + 23);

			getText(textId, false);

			g.setFont(smallFont);
			drawWrappedText(g, 2, text, 5, top + 7, viewWidth - 10, 15, 0, true);
			break;
		}
		case OVERLAY_TEXT:
			drawTextPanel(g, textId, null, true);
			break;
		case OVERLAY_DIALOG: {
			getText(textId, false);
			dialogMore = drawDialog(g, text, dialogPage, false);
			break;
		}
		case OVERLAY_CHOICE: {

			// Rows cover the heading, the options and the extra closing option; the selected text
			// is wrapped in '$' so drawText highlights it.
			int count = choiceMaps.length;
			int rows = 3 + count + 1;

			g.setColor(0);
			g.fillRect(0, 32, viewWidth, rows * 8 + 20);
			g.setColor(1131588);
			g.drawRect(0, 32, viewWidth, rows * 8 + 20);
			g.drawRect(2, 34, viewWidth - 4, rows * 8 + 16);

			int centerX = viewWidth >> 1;

			drawText(g, 2, choiceLabels[0], centerX, 45, true);

			for (int i = 0; i < count; i++) {
				getText(choiceTexts[i], false);
				if (choiceIndex == i) {
					drawText(g, 2, "$" + text + "$", centerX, 61 + i * 8, true);
				} else {
					drawText(g, 2, text, centerX, 61 + i * 8, true);
				}
			}

			// On map 7 with progress 50 to 53 the closing option uses a different label.
			if (progress >= 50 && progress <= 53 && mapIndex == 7) {
				if (choiceIndex == count) {
					drawText(g, 2, "$" + choiceLabels[2] + "$", centerX, 61 + count * 8, true);
					break;
				}
				drawText(g, 2, choiceLabels[2], centerX, 61 + count * 8, true);
				break;
			}
			if (choiceIndex == count) {
				drawText(g, 2, "$" + choiceLabels[1] + "$", centerX, 61 + count * 8, true);
				break;
			}
			drawText(g, 2, choiceLabels[1], centerX, 61 + count * 8, true);
			break;
		}
		case OVERLAY_MINIGAME:
			drawMinigame(g);
			break;
		case OVERLAY_HELP:
			drawTextPanel(g, 47, promptLabels[1], false);
			break;
		default:
			break;
		}
	}

	/**
	 * Uses item 0 to 3 if energy covers its cost, closing the wheel either way. Costs are 3, 14, 5
	 * and 40, and the duration seeds effectTimer. Example: item 1 costs 14 and sets 180, a shield
	 * that lasts until effectTimer reaches 60. Two uses also advance the story (item 3 at progress
	 * 33, item 2 at 46). On failure the energy bar flashes and it returns false.
	 */
	public boolean spendEnergy(int item) {

		int[] costs = {
				3, 14, 5, 40
		};
		int[] durations = {
				18, 180, 400, 38
		};

		weapon = 0;
		itemState = 0;
		overlay = 0;
		paused = false;

		if (energy >= costs[item]) {

			restartAnim = false;

			actors.startAnimation(0, 24, true);

			playSound(3);

			if (progress == 33 && item == 3) {
				progress = 34;
				checkTileEvent();
			} else if (progress == 46 && item == 2) {
				progress = 47;
				checkTileEvent();
			}

			inputDelay = 7;

			walking = false;

			effectTimer = durations[item];

			energy -= costs[item];

			if (energy < 0)
				energy = 0;

			return true;
		}

		energyFlash = 6;

		return false;
	}

	/**
	 * Pause entries: 0 resume, 1 sound toggle, 2 help, 3 back to the menu, 4 exit; 3 and 4 first
	 * ask through pauseConfirm 1 or 2. pauseIndex 255 highlights no entry while the confirm box is
	 * up, and cancelling restores it. Returns true only after leaving play for the menu or
	 * exiting.
	 */
	public boolean updatePauseMenu() {
		if (pauseConfirm > 0) {
			switch (keyCode) {
			case -7:
			case -5:
			case KEY_NUM5:
				if (pauseConfirm == 1) {
					pauseConfirm = 0;
					overlay = 0;
					pauseIndex = 0;
					paused = false;
					unloadState();
					state = STATE_MENU;
					world = 0;
					loadState();
					if (soundOn) {
						playSound(1);
					}
				} else {
					CMIDlet.instance.destroyApp(true);
					CMIDlet.instance.notifyDestroyed();
				}
				keyCode = 0;
				return true;
			case -6:
				if (pauseConfirm == 1) {
					pauseIndex = 3;
				} else {
					pauseIndex = 4;
				}
				pauseConfirm = 0;
				break;
			default:
				break;
			}
		} else {
			switch (keyCode) {
			case -7:
			case -6:
			case -5:
			case KEY_NUM5:
				switch (pauseIndex) {
				case 0:
					paused = false;
					overlay = 0;
					keyCode = 0;
					pauseIndex = 0;
					stopSound();
					break;
				case 1:
					soundOn = !soundOn;
					if (soundOn) {
						playSound(1);
						break;
					}
					stopSound();
					break;
				case 2:
					overlay = OVERLAY_HELP;
					break;
				case 3:
					pauseIndex = 255;
					pauseConfirm = 1;
					break;
				case 4:
					pauseIndex = 255;
					pauseConfirm = 2;
					break;
				default:
					break;
				}
				break;
			case -2:
			case KEY_NUM8:
				// Up and down wrap over the five entries.
				pauseIndex = (pauseIndex + 1) % 5;
				break;
			case -1:
			case KEY_NUM2:
				if (--pauseIndex < 0) {
					pauseIndex = 4;
				}
				break;
			default:
				break;
			}
		}
		keyCode = 0;
		return false;
	}

	/**
	 * Keys for the item wheel, ignored while wheelLock is nonzero. Left and right step through the
	 * slots, skipping any whose item is not owned. Select uses the slot: 0 and 4 pick weapon 0 or
	 * 1, and slots 3, 2 and 1 use items 3, 2 and 0 through spendEnergy. An unowned slot keeps the
	 * wheel open; -7 or star closes it.
	 */
	public void updateWheel() {
		if (wheelLock == 0) {
			switch (keyCode) {
			case -7:
			case KEY_STAR:
				break;
			case -6:
			case KEY_NUM5:
				if (wheelIndex == 0 && items[0]) {
					weapon = 0;
					break;
				}
				if (wheelIndex == 4 && items[1]) {
					weapon = 1;
					break;
				}
				if (wheelIndex == 3 && items[5]) {
					spendEnergy(3);
					break;
				}
				if (wheelIndex == 2 && items[4]) {
					spendEnergy(2);
					break;
				}
				if (wheelIndex == 1 && items[6]) {
					spendEnergy(0);
					break;
				}
				keyCode = 0;
				return;
			case -4:
			case KEY_NUM6:
				// Example: with only items[0] and items[4] owned, right from slot 0 skips slot 1
				// and lands on slot 2.
				wheelIndex++;
				if (wheelIndex > 4)
					wheelIndex = 0;
				if (wheelIndex == 0 && !items[0])
					wheelIndex = 1;
				if (wheelIndex == 1 && !items[6])
					wheelIndex = 2;
				if (wheelIndex == 2 && !items[4])
					wheelIndex = 3;
				if (wheelIndex == 3 && !items[5])
					wheelIndex = 4;
				if (wheelIndex == 4 && !items[1])
					wheelIndex = 0;
				repaintEnabled = true;
				keyCode = 0;
				return;
			case -3:
			case KEY_NUM4:
				wheelIndex--;
				if (wheelIndex < 0)
					wheelIndex = 4;
				if (wheelIndex == 0 && !items[0])
					wheelIndex = 4;
				if (wheelIndex == 4 && !items[1])
					wheelIndex = 3;
				if (wheelIndex == 3 && !items[5])
					wheelIndex = 2;
				if (wheelIndex == 2 && !items[4])
					wheelIndex = 1;
				if (wheelIndex == 1 && !items[6])
					wheelIndex = 0;
				repaintEnabled = true;
				keyCode = 0;
				return;
			default:
				keyCode = 0;
				return;
			}
			paused = false;
			overlay = 0;
			wheelIndex = 0;
			repaintEnabled = true;
		}
		keyCode = 0;
	}

	/**
	 * Select closes the panel only when nothing is left below, returning true, which menu overlay
	 * 1 uses to start the game. Up and down move one line, and drawWrappedText recomputes the
	 * flags on the next paint.
	 */
	public boolean updateTextPanel() {

		switch (keyCode) {
		case -7:
		case -5:
		case KEY_NUM5:
			if ((scrollFlags & SCROLL_DOWN) == 0) {
				overlay = 0;
				scrollLine = 0;
				scrollFlags = 0;
				paused = false;
				keyCode = 0;
				return true;
			}
			break;
		case -2:
		case KEY_NUM8:
			if ((scrollFlags & SCROLL_DOWN) > 0) {
				scrollLine++;
			}
			break;
		case -1:
		case KEY_NUM2:
			if ((scrollFlags & SCROLL_UP) > 0) {
				scrollLine--;
			}
			break;
		default:
			break;
		}

		keyCode = 0;

		return false;
	}

	/**
	 * Closing the help panel returns to the pause menu.
	 */
	public boolean updateHelp() {

		switch (keyCode) {
		case -7:
		case -5:
		case KEY_NUM5:
			overlay = OVERLAY_PAUSE;
			break;
		default:
			break;
		}
		keyCode = 0;
		return false;
	}

	public void updateDialog() {
		switch (keyCode) {
		case -7:
		case -5:
		case KEY_NUM5:
			if (dialogMore) {
				dialogPage++;
				break;
			}
			overlay = 0;
			paused = false;
			break;
		default:
			break;
		}
		keyCode = 0;
	}

	/**
	 * Index choiceMaps.length is the closing option, and up and down wrap through it. Select
	 * enters the chosen map with forced placement, or only closes on the closing option.
	 */
	public void updateChoices() {
		switch (keyCode) {
		case -2:
		case KEY_NUM8:
			if (choiceIndex == choiceMaps.length) {
				choiceIndex = 0;
				break;
			}
			choiceIndex++;
			break;
		case -1:
		case KEY_NUM2:
			if (choiceIndex == 0) {
				choiceIndex = choiceMaps.length;
				break;
			}
			choiceIndex--;
			break;
		case KEY_NUM5:
			if (choiceIndex != choiceMaps.length) {
				forcePlacement = true;
				requestMap(choiceMaps[choiceIndex], false);
			}
			overlay = 0;
			paused = false;
			choiceMaps = null;
			choiceTexts = null;
			break;
		default:
			break;
		}
		keyCode = 0;
	}

	/**
	 * Only records the direction (1 up, 2 down, 3 left, 4 right); updateMinigame judges it on the
	 * next update.
	 */
	public void updateMinigameInput() {
		switch (keyCode) {
		case -4:
		case KEY_NUM6:
			pressedDir = 4;
			break;
		case -3:
		case KEY_NUM4:
			pressedDir = 3;
			break;
		case -2:
		case KEY_NUM8:
			pressedDir = 2;
			break;
		case -1:
		case KEY_NUM2:
			pressedDir = 1;
			break;
		default:
			break;
		}
		keyCode = 0;
	}

	/**
	 * Caches one entry, keyed by index and by whether it is a menu text or a game text.
	 */
	public String getText(int index, boolean menuText) {
		// Menu texts always come from world 0's file and game texts from the current world's. The
		// cache holds one entry, so alternating indices reread the file; callers use the return
		// value or the text field.
		if (index != textIndex || menuText != textMenu) {
			byte[] data;
			if (!menuText) {
				data = readDataSection(WORLD_PREFIXES[world] + "_text.dat", index, true);
			} else {
				data = readDataSection(WORLD_PREFIXES[0] + "_mtext.dat", index, true);
			}
			text = new String(data);
			System.gc();
			textIndex = index;
			textMenu = menuText;
		}
		return text;
	}

	/**
	 * Starts a script and runs it at once in the same frame; scriptPos 0 makes the first runScript
	 * step read script[0].
	 */
	public void setOps(byte[] ops) {
		script = ops;
		scriptPos = 0;
		runScript();
	}

	/**
	 * One minigame step per update. The meter starts at 40 and moves 20 per round; reaching 100
	 * wins and reaching 0 loses. Each round a random sequence is shown on the pad and the player
	 * repeats it.
	 */
	public void updateMinigame() {

		switch (miniState) {
		case MINI_START:
			meter = 40;
			pressedDir = 0;
			miniState = MINI_INTRO;
			stepTimer = 0;
			break;
		case MINI_INTRO:
			if (stepTimer == 10) {
				stepTimer = 0;
				miniState = MINI_GENERATE;
			}
			stepTimer++;
			break;
		case MINI_GENERATE:
			stepTimer++;
			if (stepTimer == 4) {
				// a fuller meter means a longer sequence
				int length = 3;
				// Meter 40 gives 4 moves, 60 gives 5, 80 gives 6 and 20 keeps 3.
				if (meter == 40) {
					length = 4;
				}
				if (meter == 60) {
					length = 5;
				}
				if (meter == 80) {
					length = 6;
				}

				sequence = new byte[length];
				for (int i = 0; i < sequence.length; i++) {

					// A random byte split in four: below -64 gives 1, -64 to -1 gives 2, 0 to 64
					// gives 3 and above 64 gives 4.
					byte roll = (byte) random.nextInt();

					if (roll < -64) {
						sequence[i] = 1;
					} else if (roll < 0) {
						sequence[i] = 2;
					} else if (roll > 64) {
						sequence[i] = 4;
					} else if (roll >= 0) {
						sequence[i] = 3;
					}
				}
				stepTimer = 0;
				seqIndex = 0;
				miniState = MINI_SHOW;
			}
			break;
		case MINI_SHOW:
			// Each move gets a 6-frame cycle: the pad clears at step 1 and lights the move at step
			// 3.
			if (stepTimer == 1) {
				pressedDir = 0;
			} else if (stepTimer == 3) {
				pressedDir = sequence[seqIndex];
				seqIndex++;
			} else if (stepTimer == 6) {
				stepTimer = 0;
				if (seqIndex == sequence.length) {
					pressedDir = 0;
					miniState = MINI_READY;
				}
			}
			stepTimer++;
			break;
		case MINI_READY:
			stepTimer++;
			if (stepTimer == 3) {
				miniState = MINI_INPUT;
				pressedDir = 0;
				matches = 0;
				seqIndex = 0;
			}
			break;
		case MINI_INPUT:
			if (pressedDir > 0) {
				if (pressedDir == sequence[seqIndex]) {
					matches++;
				}

				seqIndex++;
				miniState = MINI_NEXT_INPUT;
				stepTimer = 0;
				// The first mistake ends the round, since seqIndex then passes matches. Example:
				// sequence 1, 3 with presses 1, 2 gives matches 1 and seqIndex 2, so the meter
				// drops from 40 to 20.
				if (seqIndex > matches) {
					meter -= 20;
					miniState = MINI_ROUND_LOST;
					break;
				}
			}
			if (seqIndex == sequence.length) {
				stepTimer = 0;
				if (matches == sequence.length) {
					meter += 20;
					miniState = MINI_ROUND_WON;
					break;
				}
				meter -= 20;
				miniState = MINI_ROUND_LOST;
			}
			break;
		// Leaves one frame for the pressed direction to show before the next press is read.
		case MINI_NEXT_INPUT:
			if (stepTimer == 1) {
				miniState = MINI_INPUT;
				pressedDir = 0;
				stepTimer = 0;
			}
			stepTimer++;
			break;
		case MINI_ROUND_WON:
		case MINI_ROUND_LOST:
			if (stepTimer == 6) {
				stepTimer = 0;
				if (meter >= 100) {
					miniState = MINI_WON;
				} else if (meter <= 0) {
					miniState = MINI_LOST;
				} else {
					pressedDir = 0;
					miniState = MINI_GENERATE;
				}
			}
			stepTimer++;
			break;
		case MINI_WON:
			if (stepTimer == 10) {
				overlay = 0;
				paused = false;
			}
			stepTimer++;
			break;
		case MINI_LOST:
			// A lost game runs the death event just as zero health does, with a 5-frame countdown.
			if (stepTimer == 8) {
				for (int event = 0; event < level.blockObjects[0].length; event++) {
					if ((level.blockObjects[0][event][2] & 0x70) >> 4 == 5
							&& progress >= (level.blockObjects[0][event][3] & 0xff)
							&& progress <= (level.blockObjects[0][event][4] & 0xff)) {
						deathEvent = event;
						deathTimer = 5;
						paused = true;
					}
				}
			}
			stepTimer++;
			break;
		default:
			break;
		}
	}

	/**
	 * Runs the current script and returns true when game logic may run this frame: with no script,
	 * when it ends, or after the save op. While scriptWait counts down, keys are dropped and the
	 * camera eases toward a pan target. Each step reads the ops entry named by the next script
	 * byte, taken unsigned, whose first byte is the op code. Ops that continue run in the same
	 * frame; ops that return false hold the script until a later frame, some behind an overlay
	 * that pauses play.
	 */
	public boolean runScript() {

		if (scriptPos < 0)
			return true;

		if (scriptWait > 0) {
			scriptWait--;
			keyCode = 0;
			setCamera(false);
			return false;
		}

		while (true) {
			scriptPos++;
			overlay = 0;

			// scriptPos is one past the op just read, so a 3-op script reads script[0] to
			// script[2] at positions 1 to 3 and ends on reaching 4.
			if (scriptPos > script.length) {

				script = null;
				letterbox = false;
				skipPlacement = false;
				dialogSoundPlayed = false;
				scriptPos = -1;

				System.gc();

				setCamera(true);

				return true;
			}

			byte[] op = readDataSection(WORLD_PREFIXES[world] + "_ops.dat", script[scriptPos - 1] & 0xff, false);

			switch (op[0]) {
			case 0: {
				// place the player
				if (forcePlacement) {
					forcePlacement = false;
					skipPlacement = false;
				}

				if (skipPlacement) {
					skipPlacement = false;
					continue;
				}

				// Op 0 bytes: tile x, tile y, facing (negative keeps the current one) and map;
				// tiles become pixel centers at tile * 16 + 8. For another map it requests that
				// map and stops for this frame.
				actors.positions[0][0] = (short) ((op[1] << 4) + 8);
				actors.positions[0][1] = (short) ((op[2] << 4) + 8);
				if (op[3] >= 0) {
					actors.entityStates[0][1] = op[3];
				}

				actors.startAnimation(0, actors.entityStates[0][1] + (weapon == 1 ? 4 : 0), true);
				restartAnim = true;
				if (op[4] != mapIndex) {
					requestMap(op[4], false);
					return false;
				}
				actors.computeBlock(0);
				setCamera(true);
				camX = targetCamX;
				camY = targetCamY;
				setCamera(false);
				continue;
			}
			case 1:
				// pan the camera
				targetCamX = (op[1] << 4) + 8 - (screenWidth >> 1);
				targetCamY = (op[2] << 4) + 8 - (screenHeight >> 1);
				// The wait is 10 frames plus the frames the pan needs at 6 pixels per frame on the
				// axis with the longer distance.
				scriptWait = 10 + Math.max(Math.abs(camX - targetCamX), Math.abs(camY - targetCamY)) / 6;
				letterbox = true;
				return false;
			case 2:
				overlay = OVERLAY_CAPTION;
				// Caption for 20 frames.
				textId = op[1];
				scriptWait = 20;
				return false;
			case 3:
				// Dialog: play stays paused until updateDialog closes it, and the dialog sound
				// plays once per script.
				keyCode = 0;
				overlay = OVERLAY_DIALOG;
				textId = op[1];
				speaker = op[2];
				dialogPage = 0;
				paused = true;
				if (!dialogSoundPlayed) {
					playSound(4);
					dialogSoundPlayed = true;
				}
				return false;
			case 4:
				return false;
			case 5:
				// Op 5 with 100 is an ammo pickup: below 24 ammo, it gains 12 up to 24 and the
				// pickup's sprite is removed from its block and its hit disabled. Example:
				// hitTileX 37 with 16 cells per block gives block column 2 and cell 5. Any other
				// value sets progress, and the tile is re-tested unless it is 6.
				if (op[1] == 100) {
					if (ammo < 24) {
						ammo += 12;
						if (ammo > 24) {
							ammo = 24;
						}

						int column = level.hitTileX / level.blockCells;
						int row = level.hitTileY / level.blockCells;
						int tileX = level.hitTileX - column * level.blockCells;
						int tileY = level.hitTileY - row * level.blockCells;
						int block = row * level.blocksX + column;

						byte[] oldSprites = level.blockSprites[block];

						int pos = 0;
						while (pos < level.blockSprites[block].length
								&& level.blockSprites[block][pos] != (byte) (((tileX & 0xf) << 4) + (tileY + 1 & 0xf)))
							pos += 2;

						if (pos < level.blockSprites[block].length) {
							level.blockSprites[block] = new byte[oldSprites.length - 2];
							System.arraycopy(oldSprites, 0, level.blockSprites[block], 0, pos);
							System.arraycopy(oldSprites, pos + 2, level.blockSprites[block], pos,
									oldSprites.length - (pos + 2));
							level.disableHit();
						}

						System.gc();
					}
					continue;
				}

				progress = op[1];
				if (progress != 6) {
					checkTileEvent();
				}
				continue;
			case 6: {
				// add block sprites
				for (int i = 0; i < op[1]; i++) {
					// Each record is 3 bytes: x and y, each with the block in the high four bits
					// and the cell in the low four, then the sprite byte. Example: x byte 0x25
					// means block column 2, cell 5. The entry is appended to that block's list.
					int block = ((op[i * 3 + 3] & 0xf0) >> 4) * level.blocksX + ((op[i * 3 + 2] & 0xf0) >> 4);
					byte[] oldSprites = level.blockSprites[block];
					level.blockSprites[block] = new byte[oldSprites.length + 2];
					System.arraycopy(oldSprites, 0, level.blockSprites[block], 0, oldSprites.length);
					level.blockSprites[block][oldSprites.length] = (byte) (((op[i * 3 + 2] & 0xf) << 4)
							+ (op[i * 3 + 3] & 0xf));
					level.blockSprites[block][oldSprites.length + 1] = op[i * 3 + 4];
				}
				System.gc();
				continue;
			}
			case 7: {
				// remove block sprites
				for (int i = 0; i < op[1]; i++) {
					// Removes the first entry whose position byte matches the record with its row
					// taken as y - 1; a record with no match is skipped.
					int block = ((op[i * 3 + 3] & 0xf0) >> 4) * level.blocksX + ((op[i * 3 + 2] & 0xf0) >> 4);
					byte[] oldSprites = level.blockSprites[block];
					int pos = 0;
					while (pos < level.blockSprites[block].length && level.blockSprites[block][pos]
							!= (byte) (((op[i * 3 + 2] & 0xf) << 4) + (op[i * 3 + 3] - 1 & 0xf)))
						pos += 2;
					if (pos < level.blockSprites[block].length) {
						level.blockSprites[block] = new byte[oldSprites.length - 2];
						System.arraycopy(oldSprites, 0, level.blockSprites[block], 0, pos);
						System.arraycopy(oldSprites, pos + 2, level.blockSprites[block], pos,
								oldSprites.length - (pos + 2));
					}
				}
				System.gc();
				continue;
			}
			case 8: {
				// spawn actors
				int pos = 5;
				for (int i = 0; i < op[1]; i++) {
					byte[] path;
					if (op[pos + 3] != 0) {
						path = new byte[op[pos + 3] * 3];
						System.arraycopy(op, pos + 4, path, 0, path.length);
					} else {
						path = null;
					}
					actors.spawn(op[2], op[3], op[4], (op[pos] << 4) + 8, (op[pos + 1] << 4) + 8,
							op[pos + 2], path);
					pos += op[pos + 3] * 3 + 4;
				}
				continue;
			}
			case 9:
				// Deactivates every actor except the player.
				for (int i = 1; i < actors.entityStates.length; i++) {
					actors.deactivate(i);
				}
				continue;
			case 10:
				switch (op[1]) {
				case 0:
					// Saves, shows caption 9 for 20 frames and, unlike the other ops, returns
					// true, so the game keeps running while the wait counts down.
					saveGame();
					overlay = OVERLAY_CAPTION;
					textId = 9;
					scriptWait = 20;
					return true;
				default:
					continue;
				}
			case 11:
				health -= op[1];
				continue;
			case 12:
				// Healing: below full health, health is restored with text 123; at full health
				// text 21 is shown instead.
				if (health != 40) {
					playSound(4);
					overlay = OVERLAY_DIALOG;
					textId = 123;
					speaker = -1;
					dialogPage = 0;
					paused = true;
					health = 40;
					healthFlash = 6;
					return false;
				}
				playSound(4);
				overlay = OVERLAY_DIALOG;
				textId = 21;
				speaker = -1;
				dialogPage = 0;
				paused = true;
				return false;
			case 15:
				level.disableHit();
				checkTileEvent();
				continue;
			case 16: {
				// disable a block object
				int block = ((op[2] & 0xf0) >> 4) * level.blocksX + ((op[1] & 0xf0) >> 4);
				int pos = 0;
				while (pos < level.blockObjects[block].length
						&& level.blockObjects[block][pos][0] != (byte) (((op[1] & 0xf) << 4) + (op[2] & 0xf)))
					pos++;
				if (pos < level.blockObjects[block].length) {
					level.blockObjects[block][pos][0] = -1;
				}
				continue;
			}
			case 17:
				for (int i = 0; i < op[1]; i++) {
					// Each rectangle takes 4 bytes after the count.
					level.addRect(op[(i << 2) + 2], op[(i << 2) + 3], op[(i << 2) + 4], op[(i << 2) + 5]);
				}
				continue;
			case 18:
				level.removeRect(op[1]);
				continue;
			case 19:
				scriptWait = op[1];
				return false;
			case 20:
				// Mode 2 is read again by op 30.
				actors.mode = 2;
				return false;
			case 21:
				overlay = OVERLAY_TEXT;
				scrollLine = 0;
				scrollFlags = 0;
				textId = op[1];
				paused = true;
				return false;
			case 22:
				items[op[1]] = true;
				continue;
			case 23:
				return false;
			case 24:
				return false;
			case 25:
				markerX = op[1];
				markerY = op[2];
				markerOn = true;
				return false;
			case 26:
				markerOn = false;
				return false;
			case 27:
				playSound(op[1]);
				continue;
			case 28:
				overlay = OVERLAY_MINIGAME;
				miniState = MINI_START;
				paused = true;
				return false;
			case 29:
				progress = savedProgress;
				continue;
			case 30:
				// In mode 2 op 30 releases the actor in playerId (slot 10 cleared, slot 6 set to
				// 120, counter 5 set to 1) and clears playerId; otherwise it switches to mode 1
				// with a budget of 90 and sets progress 65.
				if (actors.mode == 2) {
					actors.entityStates[actors.playerId][10] = 0;
					actors.entityStates[actors.playerId][6] = 120;
					actors.entityCounters[actors.playerId][5] = 1;
					actors.playerId = -1;
					continue;
				}
				actors.mode = 1;
				actors.budget = 90;
				progress = 65;
				continue;
			case 31:
				// back to the menu, with the ending screen when the story is done
				unloadState();
				gameOver = false;
				state = STATE_MENU;
				// The story ends at progress 75 in world 0 and 6 in world 1, which shows ending 8
				// or 9 for 35 paints; otherwise the play again screen appears. The loop continues
				// after this, and updatePlay returns because state is no longer play.
				if (world == 0 && progress == 75 || world == 1 && progress == 6) {
					endingTimer = 35;
					if (world == 0) {
						menuOverlay = 8;
					} else {
						menuOverlay = 9;
					}
				} else {
					menuOverlay = 7;
				}
				overlay = 0;
				repaintEnabled = true;
				keyCode = 0;
				world = 0;
				loadState();
				if (soundOn) {
					playSound(1);
				}
				continue;
			case 32: {
				overlay = OVERLAY_CHOICE;
				choiceIndex = 0;
				// Op 32: a count, then a map and a text entry for each option.
				byte count = op[1];
				int pos = 2;
				choiceMaps = new int[count];
				choiceTexts = new int[count];
				for (int i = 0; i < count; i++) {
					choiceMaps[i] = op[pos++];
					choiceTexts[i] = op[pos++];
				}
				paused = true;
				return false;
			}
			case 33: {
				// Op 33 sets the chapter, whose text entry becomes the title for the loading
				// screen; the chapter is also saved.
				getText(op[1], false);
				chapterTitle = text;
				chapter = op[1];
				continue;
			}
			default:
				continue;
			}
		}
	}

	/**
	 * Converts number into the glyph string drawText needs; a minus sign is dropped. Example: 24
	 * gives "gi".
	 */
	public String toLetters(int number) {

		String digits = String.valueOf(number);
		String textnum = "";

		// digits are drawn with the font glyphs 'e' to 'n'
		for (int i = 0; i < digits.length(); i++) {
			switch (digits.charAt(i)) {
			case '0':
				textnum += 'e';
				break;
			case '1':
				textnum += 'f';
				break;
			case '2':
				textnum += 'g';
				break;
			case '3':
				textnum += 'h';
				break;
			case '4':
				textnum += 'i';
				break;
			case '5':
				textnum += 'j';
				break;
			case '6':
				textnum += 'k';
				break;
			case '7':
				textnum += 'l';
				break;
			case '8':
				textnum += 'm';
				break;
			case '9':
				textnum += 'n';
				break;
			default:
				break;
			}
		}

		return textnum;
	}

}
