/*
 * Runs the game's main canvas: a thread ticks the current Scene every 50 ms, key presses are
 * folded into bit masks, and LCDUI lists and forms surround play. A local high-score table (three
 * difficulties of ten entries), the player name and setting flags live in RMS record stores; the
 * constructor loads them and later changes write them back. Score uploads and fetches go out
 * through ServerRequest, and replies come back to onResponse because the constructor registers
 * this object as the listener. The static instance and menu lists are shared with other classes,
 * so the constructor must run before showAlert or readResource are used. It also orders actors for
 * drawing and draws strings with a sprite font.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class HighscoreCanvas extends
		BaseCanvas implements CommandListener, Runnable, ResponseListener {
	
	/**
	 * Set once any submit form has been shown; onResponse uses it to choose between reopening that
	 * form and showing an error alert when a reply carries code -1.
	 */
	private boolean retried;
	private Command saveNameCmd;
	private TextField nameField;
	/**
	 * Set by the constructor; showAlert and readResource reach the display and the class through
	 * it.
	 */
	public static HighscoreCanvas instance;

	/**
	 * Last saved name, loaded in the constructor; the string-table default is used on a first run.
	 */
	public static String playerName = "";

	/**
	 * Defaults that the constructor replaces with the matching application properties when they
	 * are present.
	 */
	public static String serverUrl = "http://scores.example/hiscore/in";
	public static String gameCode = "GAME_CODE";
	public static String portalCode = "PORTAL_CODE";
	/**
	 * Cleared when the ms-highscoreUpload property is "0"; that drops the upload entry from the
	 * main menu and skips the submit form after a name is saved.
	 */
	public static boolean uploadEnabled = true;

	/**
	 * Ten flags persisted as bits 0..9 of one int record; only the first three have entries in the
	 * settings menu.
	 */
	public static boolean settingEnabled[] = new boolean[10];

	public static int screenWidth;
	public static int screenHeight;

	public static String settingNames[] = { StringTable.getString(1),
			StringTable.getString(2), StringTable.getString(3) };
	public static String onOffNames[] = { StringTable.getString(4),
			StringTable.getString(5) };

	
	/**
	 * Shared back command; commandAction decides where it leads from the screen that sent it.
	 */
	public static final Command backCmd = new Command(
			StringTable.getString(0), Command.BACK, 0);
	public static final Command cancelCmd = new Command(
			StringTable.getString(7), Command.BACK, 0);
	public static final Command submitCmd = new Command(
			StringTable.getString(6), Command.OK, 0);

	public static Random random = new Random(System.currentTimeMillis());

	public Actor currentSprite;
	/**
	 * Actors drawn by paintSprites; addSprite keeps them ordered by type and sortSprites reorders
	 * them by posY.
	 */
	public static Vector sprites = new Vector();

	public Display display;
	public Scene currentState;

	public static DataInputStream resourceStream = null;
	public static String resourcePath = "/resource.pak";
	public static int loadCount = 0;

	/**
	 * Three difficulty tables of ten entries each, indexed [difficulty][place], best first;
	 * scoreNames is kept in step with it.
	 */
	public static long scores[][];
	public static String scoreNames[][];

	public Form nameForm;
	public Form infoForm;
	public Form aboutForm;

	/**
	 * Game clock in milliseconds, advanced by exactly 50 on each tick of run regardless of the
	 * real elapsed time.
	 */
	public static long frameTime;

	/**
	 * Bits of keys currently held: 2 up, 4 down, 8 left, 16 right, 32 fire, plus further bits for
	 * other keys; keypad digits and game actions set the same bits.
	 */
	public int keyState = 0;
	/**
	 * Copy of keyState taken at each press and cleared by run two ticks later, so a press is seen
	 * even if the key is released at once.
	 */
	public int keyStateSnapshot;
	/**
	 * Ticks since the last key press; keyPressed resets it and run counts it.
	 */
	public int frameCount;

	public List mainMenu;
	public static List settingsMenu;
	public static List toggleMenu;
	public static List difficultyMenu;

	public MIDlet midlet;

	public HighscoreCanvas(MIDlet midlet) throws Exception {
		this.midlet = midlet;

		// Each property found replaces its default after trimming; any failure while reading them
		// is ignored, so the defaults stay.
		try {
			String value;

			value = midlet.getAppProperty("ProvisionX-Highscore-Url");
			if (value != null) {
				serverUrl = value.trim();
			}

			value = midlet.getAppProperty("ProvisionX-Highscore-gameCode");
			if (value != null) {
				gameCode = value.trim();
			}

			value = midlet.getAppProperty("ProvisionX-Highscore-portalCode");
			if (value != null) {
				portalCode = value.trim();
			}

			value = midlet.getAppProperty("ms-highscoreUpload");

			if (value != null && value.trim().equals("0")) {
				uploadEnabled = false;
			}
		} catch (Exception ex) {

		}

		// instance is set before anything else so static helpers that go through it work from here
		// on.
		instance = this;
		playerName = persistName(StringTable.getString(40), false);
		// The flags are loaded before buildMenus so the setting toggles show stored state.
		persistSettings(false);

		// Registers this object so server replies arrive at onResponse.
		ServerRequest.setListener(this);
		loadScores();

		screenWidth = getWidth();
		screenHeight = getHeight();

		this.display = Display.getDisplay(midlet);

		// Scene and Actor reach the canvas through these statics, so they are set before the first
		// Scene is created.
		Scene.game = this;
		Actor.game = this;

		buildMenus();

		SoundPlayer.loadSounds();
		Sprite.resetLights();

		this.currentState = new SplashScreen();

		this.display.setCurrent(this);

		// The update thread starts only after the first scene and the display are in place,
		// because run calls currentState.update on every tick.
		new Thread(this).start();

	}

	/**
	 * Raises the play screen's exit flag while the canvas is hidden; showNotify clears it and asks
	 * for a full redraw.
	 */
	public void hideNotify() {
		if (PlayScreen.instance != null) {
			PlayScreen.instance.exitRequested = true;
		}
	}

	public void showNotify() {
		if (PlayScreen.instance != null) {
			PlayScreen.instance.needsFullRedraw = true;
			PlayScreen.instance.exitRequested = false;

		}
	}

	/**
	 * From state 1 this creates a LoadingScreen when no play screen exists yet, or resumes the
	 * existing one, restarting its level timer at the current frameTime and asking it to load. Any
	 * other state only shows the canvas and asks the existing play screen to load, so
	 * PlayScreen.instance must be set there.
	 */
	public void startGame() {
		if (this.currentState.state == 1) {
			if (PlayScreen.instance == null) {
				SplashScreen.current = null;
				this.currentState = new LoadingScreen();
			} else {
				PlayScreen.instance.levelStartTime = frameTime;
				this.currentState = PlayScreen.instance;
				SplashScreen.current = null;

				PlayScreen.instance.requestLoad();
			}
			display.setCurrent(this);
		} else {
			display.setCurrent(this);
			PlayScreen.instance.requestLoad();
		}
	}

	/**
	 * Builds the main, difficulty, settings and on/off lists and the about and info forms, all
	 * reporting to commandAction. The difficulty list's indices 0 to 2 become
	 * PlayScreen.difficulty and match the row order of showScores and of the stored table.
	 */
	public void buildMenus() {
		this.mainMenu = new List(StringTable.getString(8), List.IMPLICIT);
		mainMenu.append(StringTable.getString(15), null);
		mainMenu.append(StringTable.getString(13), null);
		mainMenu.append(StringTable.getString(19), null);
		mainMenu.append(StringTable.getString(14), null);

		// This entry exists only when uploads are enabled, so later entries shift by one;
		// commandAction matches entries by label, which works either way.
		if (uploadEnabled) {
			mainMenu.append(StringTable.getString(20), null);
		}

		mainMenu.append(StringTable.getString(21), null);
		mainMenu.append(StringTable.getString(29), null);
		mainMenu.append(StringTable.getString(30), null);
		mainMenu.setCommandListener(this);

		difficultyMenu = new List(StringTable.getString(39), List.IMPLICIT);
        difficultyMenu.append(StringTable.getString(36), null);
        difficultyMenu.append(StringTable.getString(35), null);
        difficultyMenu.append(StringTable.getString(34), null);
        
        difficultyMenu.addCommand(backCmd);
        difficultyMenu.setCommandListener(this);

		settingsMenu = new List(StringTable.getString(19), List.IMPLICIT,
				settingNames, null);
		settingsMenu.addCommand(backCmd);
		settingsMenu.setCommandListener(this);

		toggleMenu = new List("", List.IMPLICIT, onOffNames, null);
		toggleMenu.addCommand(backCmd);
		toggleMenu.setCommandListener(this);

		/* about form */
		aboutForm = new Form(StringTable.getString(21));
		aboutForm.append(StringTable.getString(38));
		aboutForm.addCommand(backCmd);
		aboutForm.setCommandListener(this);

		/* info form */
		infoForm = new Form(StringTable.getString(29));
		infoForm.append(StringTable.getString(37));
		infoForm.addCommand(backCmd);
		infoForm.setCommandListener(this);
	}

	/* the flags are stored as one bit each in a single int record */
	public void persistSettings(boolean save) {
		// Saving packs flag i into bit i of one int; loading only sets flags whose bits are set
		// and never clears one. On a first run accessRecord returns the -1 passed in, whose bits
		// are all set, so all ten flags start true.
		if (save) {
			int bitField = 0;
			for (int i = 0; i < settingEnabled.length; i++) {
				if (settingEnabled[i]) {
					bitField |= 1 << i;
				}
			}
			accessRecord("sets", bitField, true);
		} else {
			int bitField = accessRecord("sets", -1, false);

			for (int i = 0; i < settingEnabled.length; i++) {
				if ((bitField & (1 << i)) != 0) {
					settingEnabled[i] = true;
				}
			}
		}
	}

	/**
	 * Reads or writes one big-endian int as record 1 of the named store, creating the store when
	 * needed. If the store is empty, the given value is added as its first record and returned
	 * unchanged, whether storing or not; an exception also returns the given value. Example: 261
	 * is stored as bytes 0, 0, 1, 5.
	 */
	public int accessRecord(String recordName, int value, boolean store) {
		try {
			RecordStore persistence = RecordStore.openRecordStore(recordName,
					true);

			byte data[] = new byte[4];

			data[0] = (byte) (value >> 24);
			data[1] = (byte) (value >> 16);
			data[2] = (byte) (value >> 8);
			data[3] = (byte) (value);

			if (persistence.getNumRecords() == 0) {
				persistence.addRecord(data, 0, data.length);
			} else {
				if (store) {
					persistence.setRecord(1, data, 0, data.length);
				} else if (!store) {
					value = 0;
					data = persistence.getRecord(1);
					// Masking with 0xFF stops sign extension, so a byte 0x80 adds 128 rather than
					// a negative value.
					value |= (data[0] & 0xFF) << 24;
					value |= (data[1] & 0xFF) << 16;
					value |= (data[2] & 0xFF) << 8;
					value |= (data[3] & 0xFF);
				}
			}

			persistence.closeRecordStore();

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return value;
	}

	/**
	 * Builds a fresh form from the in-memory tables: three headings, each followed by ten ranked
	 * lines, labelled in the same order as the difficulty list.
	 */
	public void showScores() {
		/* score form */
        Form scoreForm = new Form(StringTable.getString(14));
        for (int i = 0; i < 3; i++) {
            switch (i) {
            case 0:
                scoreForm.append("-- " + StringTable.getString(36) + " --\n");
                break;
            case 1:
                scoreForm.append("-- " + StringTable.getString(35) + " --\n");
                break;
            case 2:
                scoreForm.append("-- " + StringTable.getString(34) + " --\n");
                break;
            }

            for (int j = 0; j < 10; j++) {
                scoreForm.append((j + 1) + ". "
                        + scoreNames[i][j] + " - "
                        + scores[i][j] + "\n");
            }
        }
        scoreForm.setCommandListener(this);
        scoreForm.addCommand(backCmd);

        display.setCurrent(scoreForm);
	}

	/**
	 * Shows the alert for three seconds, then moves on to next.
	 */
	public static void showAlert(String title, String body, Displayable next,
			AlertType type) {
		Alert alert = new Alert(title, body, null, type);

		alert.setTimeout(3000);

		instance.display.setCurrent(alert, next);
	}

	/**
	 * Asks whether to submit; error selects the message shown after a failed attempt. Marking
	 * retried makes a later -1 reply reopen this form instead of showing an alert.
	 */
	public void showSubmitForm(boolean error) {
		Form submitForm = new Form(StringTable.getString(27));
		String message = StringTable.getString(9);
		if (error) {
			message = StringTable.getString(10);
		}

		retried = true;

		submitForm.append(message);

		submitForm.addCommand(submitCmd);
		submitForm.addCommand(cancelCmd);

		submitForm.setCommandListener(this);

		display.setCurrent(submitForm);
	}

	/**
	 * Parses a reply: a long request id and an int code; then, for codes 1 and 3, an int rank (-1
	 * omits the rank line), an int category count for code 3 only, and for each category a UTF
	 * name, an int count and that many UTF name and score pairs. Code -1 reopens the submit form
	 * with its error message once one has been shown, and alerts otherwise; any other code or a
	 * read failure alerts and returns to the main menu.
	 */
	public void onResponse(byte payload[]) {
		DataInputStream input = null;

		try {
			ByteArrayInputStream responseStream = new ByteArrayInputStream(
					payload);
			if (responseStream != null) {
				input = new DataInputStream(responseStream);
				// The request id is read only to move past it.
				long requestId = input.readLong();
				int codeType = input.readInt();
				boolean category = false;

				switch (codeType) {
				case 1:
					break;

				case 3:
					category = true;
					break;

				case -1:
					if (!retried) {
						showAlert(StringTable.getString(31), StringTable
								.getString(32), mainMenu, AlertType.ERROR);
						return;
					}
					showSubmitForm(true);
					return;

				default:
					showAlert(StringTable.getString(31), StringTable
							.getString(32), mainMenu, AlertType.ERROR);
					return;
				}

				Form responseForm = new Form(StringTable.getString(20));

				int rank = input.readInt();

				if (rank != -1) {
					responseForm.append(StringTable.getString(33) + rank
							+ "!\n");
				}

				// A code 1 reply carries no count and holds exactly one category.
				int categories = 1;
				if (category) {
					categories = input.readInt();
				}
				for (int i = 0; i < categories; i++) {

					String categoryName = input.readUTF();

					responseForm.append("--" + categoryName + "--\n");

					int scoreCount = input.readInt();

					for (int j = 0; j < scoreCount; j++) {
						String name = input.readUTF();
						String score = input.readUTF();
						responseForm.append((j + 1) + ". " + name + " - "
								+ score + "\n");
					}
				}

				responseForm.addCommand(backCmd);
				responseForm.setCommandListener(this);

				display.setCurrent(responseForm);
			}

		} catch (Exception ex) {
			showAlert(StringTable.getString(31), StringTable.getString(32),
					mainMenu, AlertType.ERROR);
			ex.printStackTrace();
		}
	}

	/**
	 * Sends a type 2 request for ten scores of every group and shows a waiting form until
	 * onResponse replaces it. If building or sending the request throws, the main menu is shown
	 * instead.
	 */
	public void fetchScores() {
		try {
			ServerRequest serverRequest = new ServerRequest(serverUrl,
					2, gameCode, portalCode, "",
					"All", "");

			serverRequest.addParameter("numReturnedScores", "10");
			serverRequest.addParameter("returnScoreGroup", "All");

			serverRequest.send();

			Form submitForm = new Form(StringTable.getString(27));
			String message = StringTable.getString(12);

			submitForm.append(message);

			display.setCurrent(submitForm);
		} catch (Exception ex) {
			display.setCurrent(mainMenu);
			ex.printStackTrace();
		}
	}

	public void commandAction(Command command, Displayable screen) {

		// Selections from every IMPLICIT list arrive as SELECT_COMMAND and are routed by which
		// list sent them.
		if (command == List.SELECT_COMMAND) {
			String currentLabel = ((List) screen).getString(((List) screen)
					.getSelectedIndex());

			if (screen == difficultyMenu) {
				PlayScreen.difficulty = difficultyMenu.getSelectedIndex();
				this.startGame();
			} else if (screen == mainMenu) {
				// The first two entries both open the difficulty list; they differ only in the
				// value left in PlayScreen.seed, -1 or the current time.
				if (currentLabel.equals(StringTable.getString(15))) {
					PlayScreen.seed = -1;
					display.setCurrent(difficultyMenu);
				} else if (currentLabel.equals(StringTable.getString(13))) {
				    display.setCurrent(difficultyMenu);
					PlayScreen.seed = System.currentTimeMillis();
				} else if (currentLabel.equals(StringTable.getString(14))) {
					showScores();
				} else if (currentLabel.equals(StringTable.getString(20))) {
					fetchScores();
				} else if (currentLabel.equals(StringTable.getString(19))) {
					display.setCurrent(settingsMenu);
				} else if (currentLabel.equals(StringTable.getString(21))) {
					display.setCurrent(aboutForm);
				} else if (currentLabel.equals(StringTable.getString(29))) {
					display.setCurrent(infoForm);
				} else if (currentLabel.equals(StringTable.getString(30))) {
					midlet.notifyDestroyed();
				}

			} else if (screen == toggleMenu) {
				// Index 0 of toggleMenu stores true in the flag for the selected setting.
				boolean enable = toggleMenu.getSelectedIndex() == 0;

				// Setting index 0 is the only one with a side effect beyond its flag.
				if (settingsMenu.getSelectedIndex() == 0) {
					// Music also starts sound 8 looping when turned on while a play screen
					// exists, and stops it when turned off.
					if (enable && !settingEnabled[0] && PlayScreen.instance != null) {
						settingEnabled[0] = true;
						SoundPlayer.play(8, true);
					} else if (!enable && settingEnabled[0]) {

						SoundPlayer.stop(8);
					}
				}
				// The settings list index is the flag index, so only flags 0..2 can be changed
				// from this menu.
				settingEnabled[settingsMenu.getSelectedIndex()] = enable;

				showAlert(StringTable.getString(19), StringTable
						.getString(28), settingsMenu, AlertType.CONFIRMATION);
			} else if (screen == settingsMenu) {
				String title = settingsMenu.getString(settingsMenu
						.getSelectedIndex());
				// Preselects the on/off entry that matches the stored flag, so the list opens on
				// the current value.
				if (settingEnabled[settingsMenu.getSelectedIndex()]) {
					toggleMenu.setSelectedIndex(0, true);
				} else {
					toggleMenu.setSelectedIndex(1, true);
				}

				toggleMenu.setTitle(title);
				display.setCurrent(toggleMenu);
			}
		} else if (command == submitCmd) {
			// Submits the typed name, the difficulty name and Player.score as a type 1 request; on
			// success a waiting form stays up until onResponse replaces it.
			String difficultyName = "";

			// A difficulty outside 0..2 sends an empty difficulty name.
			switch (PlayScreen.difficulty) {
			case 0:
				difficultyName = "easy";
				break;

			case 1:
				difficultyName = "normal";
				break;

			case 2:
				difficultyName = "hard";
				break;
			}

			try {
				ServerRequest serverRequest = new ServerRequest(serverUrl,
						1, gameCode, portalCode,
						nameField.getString(), difficultyName, Player.score + "");

				serverRequest.addParameter("numReturnedScores", "10");
				serverRequest.send();

			} catch (Exception ex) {
				ex.printStackTrace();
				// A request that cannot be made gets the same form as one that failed.
				showSubmitForm(true);
				return;
			}

			Form submitForm = new Form(StringTable.getString(27));
			String message = StringTable.getString(26);

			submitForm.append(message);

			display.setCurrent(submitForm);
		} else if (command == saveNameCmd) {
			String name = nameField.getString();
			try {

				if (!playerName.equals(name)) {
					playerName = persistName(name, true);
				}

				int category = PlayScreen.difficulty;

				insertScore(Player.score, category, name, true);
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			if (uploadEnabled) {
				showSubmitForm(false);
			} else {
				display.setCurrent(this);
			}

		} else if (command == cancelCmd) {
			display.setCurrent(this);
		} else if (command == backCmd) {
			// Back from the main menu resumes play: the canvas is shown again, the play screen's
			// exit flag is cleared and a full redraw is requested.
			if (screen == mainMenu) {
				display.setCurrent(this);
				if (PlayScreen.instance != null) {
					PlayScreen.instance.exitRequested = false;
					PlayScreen.instance.needsFullRedraw = true;
				}
			} else if (screen == difficultyMenu) {
			    display.setCurrent(mainMenu);
			} else if (screen == toggleMenu) {
				display.setCurrent(settingsMenu);
			} else if (screen == settingsMenu) {
				// Settings are written only when leaving the settings menu by back.
				persistSettings(true);
				display.setCurrent(mainMenu);
			} else {
				display.setCurrent(mainMenu);
			}
		}

	}

	/**
	 * Keeps the player name as the only record of the name store. An empty store gets the given
	 * name added and returns it; storing deletes and recreates the store so the new name is again
	 * the sole record; loading reads the record with the highest ID so far. On any exception the
	 * given name is returned.
	 */
	public static String persistName(String name, boolean store) {

		try {
			RecordStore nameStore = RecordStore.openRecordStore("name", true);

			// getBytes here and new String below both use the platform default encoding, so what
			// is written and read match on one device.
			byte data[] = name.getBytes();

			if (nameStore.getNumRecords() == 0) {
				nameStore.addRecord(data, 0, data.length);
			} else {
				if (store) {
					nameStore.closeRecordStore();
					nameStore = null;

					RecordStore.deleteRecordStore("name");

					nameStore = RecordStore.openRecordStore("name", true);

					nameStore.addRecord(data, 0, data.length);
				} else {
					name = new String(nameStore.getRecord(nameStore
							.getNextRecordID() - 1));
				}
			}

			nameStore.closeRecordStore();

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return name;
	}

	/**
	 * Prompts for a name after a ranking score; rank is the place returned by insertScore. The
	 * field starts with the saved name and takes at most ten characters. saveNameCmd is created
	 * again on each call and is what commandAction compares against.
	 */
	public void showNameEntry(int rank) {
		nameForm = new Form(StringTable.getString(25));

		nameForm.append(StringTable.getString(24) + Player.score
				+ "\n");
		// rank is zero-based and is shown one-based.
		nameForm.append(StringTable.getString(23) + (rank + 1)
				+ "");

		nameField = new TextField(StringTable.getString(22), playerName,
				10, TextField.ANY);
		nameForm.append(nameField);

		saveNameCmd = new Command(StringTable.getString(6), Command.OK,
				0);

		nameForm.addCommand(saveNameCmd);
		nameForm.addCommand(backCmd);

		nameForm.setCommandListener(this);

		display.setCurrent(nameForm);
	}

	/**
	 * Insertion sort by posY into a new vector that then replaces sprites. Each actor goes before
	 * the first placed actor with an equal or greater posY, so actors with equal posY come out
	 * reversed: A and B both at 5 come out as B, A.
	 */
	public void sortSprites() {
		Vector sortedSprites = new Vector();

		for (int i = 0; i < sprites.size(); i++) {
			Actor actor = (Actor) sprites.elementAt(i);

			boolean inserted = false;
			for (int j = 0; j < sortedSprites.size(); j++) {
				Actor actor2 = (Actor) sortedSprites.elementAt(j);
				if (actor.posY <= actor2.posY) {
					sortedSprites.insertElementAt(actor, j);
					inserted = true;
					break;
				}
			}
			if (!inserted) {
				sortedSprites.addElement(actor);
			}
		}

		sprites = sortedSprites;
	}

	/**
	 * Inserts before the first actor whose type is equal or greater, keeping sprites ordered by
	 * type; paintSprites re-sorts by posY, so this order then only decides how actors with equal
	 * posY end up.
	 */
	public void addSprite(Actor actor) {

		for (int i = 0; i < sprites.size(); i++) {
			Actor a = (Actor) sprites.elementAt(i);
			if (actor.type <= a.type) {
				sprites.insertElementAt(actor, i);
				return;
			}
		}

		sprites.addElement(actor);

	}

	/**
	 * Draws only alive actors, lowest posY first, passing x and y on to each draw; currentSprite
	 * points at the actor being drawn.
	 */
	public void paintSprites(Graphics g, int x, int y) {
		sortSprites();
		for (int i = 0; i < sprites.size(); i++) {
			currentSprite = (Actor) sprites.elementAt(i);
			if (currentSprite.alive) {
				currentSprite.draw(g, x, y);
			}
		}
	}

	/**
	 * Draws text with a fixed-width sprite font: indices 0..9 are the digits, 10 is '/', 11 is
	 * ':', 12 is '-', and a space only advances. Every glyph steps by digits[0].width; indices
	 * past the end of the array are skipped, and any other character makes parseInt throw
	 * NumberFormatException.
	 */
	public static void drawText(Graphics g, Sprite digits[], String text, int x,
			int y, int anchor) {
		int shiftX = 0;
		int digit;
		int xPos = 0;

		if ((anchor & Graphics.VCENTER) != 0) {
			y -= digits[0].height >> 1;
		}
		// Example: "12:5" with glyph width 8 gives shiftX -16, centring 32 pixels on x. RIGHT is
		// checked after this and overrides it.
		if ((anchor & Graphics.HCENTER) != 0) {
			shiftX = -((text.length() * (digits[0].width)) >> 1);
		}
		if ((anchor & Graphics.RIGHT) != 0) {
			shiftX = -(text.length() * (digits[0].width));
		}

		if ((anchor & Graphics.BOTTOM) != 0) {
			y -= digits[0].height;
		}

		for (int i = 0; i < text.length(); i++) {

			digit = 0;

			if (text.substring(i, i + 1).equals(":")) {
				digit = 11;
			} else if (text.substring(i, i + 1).equals("/")) {
				digit = 10;
			} else if (text.substring(i, i + 1).equals("-")) {
				digit = 12;
			} else if (text.substring(i, i + 1).equals(" ")) {
				digit = -1;
			} else {
				digit = Integer.parseInt(text.substring(i, i + 1));
			}

			if (digit >= 0 && digit < digits.length) {
				digits[digit].draw(g, x + shiftX, y, 0);
			}

			shiftX += digits[0].width;
		}
	}

	/**
	 * Sprite.setTarget hands the Graphics to sprite drawing before the current scene paints.
	 */
	public void paint(Graphics g) {
		Sprite.setTarget(g);

		if (this.currentState != null) {
			this.currentState.paint(g);
		}
	}

	/**
	 * Key codes are matched first, so keypad digits take priority over any game action the device
	 * maps to them; other codes fall back to game actions. Each press also copies keyState into
	 * keyStateSnapshot and restarts frameCount.
	 */
	public void keyPressed(int keyCode) {
		switch (keyCode) {
		case Canvas.KEY_NUM1:
			keyState |= 256;
			break;

		case Canvas.KEY_NUM3:
			keyState |= 512;
			break;

		case Canvas.KEY_NUM4:
			keyState |= 8;
			break;

		case Canvas.KEY_NUM6:
			keyState |= 16;
			break;

		case Canvas.KEY_NUM5:
			keyState |= 32;
			break;

		case Canvas.KEY_NUM7:
			keyState |= 1024;
			break;

		case Canvas.KEY_NUM9:
			keyState |= 2048;
			break;

		case Canvas.KEY_NUM2:
			keyState |= 2;
			break;

		case Canvas.KEY_NUM8:
			keyState |= 4;
			break;

		case Canvas.KEY_STAR:
			keyState |= 4096;
			break;

		case -6:
			keyState |= 64;
			break;

		case -7:
			keyState |= 128;
			break;

		default:
			switch (getGameAction(keyCode)) {
			case Canvas.UP:
				keyState |= 2;
				break;

			case Canvas.DOWN:
				keyState |= 4;
				break;

			case Canvas.LEFT:
				keyState |= 8;
				break;

			case Canvas.RIGHT:
				keyState |= 16;
				break;

			case Canvas.FIRE:
				keyState |= 32;
				break;

			}
			break;
		}
		keyStateSnapshot = keyState;
		frameCount = 0;
	}

	/**
	 * Allocates fresh tables, then reads record 1 of scoreStore, skipping each category label.
	 * With no record it fills defaults from 20000 down to 11000 in steps of 1000, with names
	 * alternating between even and odd places, and writes them by inserting a score of -1, which
	 * beats no entry. A read failure is printed and leaves unread entries null and 0.
	 */
	public void loadScores() {
		scores = new long[3][10];
		scoreNames = new String[3][10];

		try {
			RecordStore scoreStore = RecordStore.openRecordStore("scoreStore",
					true);

			if (scoreStore.getNumRecords() == 0) {

				for (int i = 0; i < 3; i++) {
					for (int j = 0; j < 10; j++) {
						scoreNames[i][j] = (((i * 10) + j) % 2 == 0 ? StringTable
								.getString(18) : StringTable
								.getString(17));
						scores[i][j] = (20 - j) * 1000;
					}
				}

				// Closed here because insertScore opens the store again to write the defaults.
				scoreStore.closeRecordStore();

				insertScore(-1, 1, "", true);
			} else {
				byte data[] = scoreStore.getRecord(1);

				DataInputStream input = new DataInputStream(
						new ByteArrayInputStream(data));

				for (int i = 0; i < 3; i++) {
					input.readUTF();
					for (int j = 0; j < 10; j++) {
						scoreNames[i][j] = input.readUTF();
						scores[i][j] = input.readLong();
					}
				}

				scoreStore.closeRecordStore();
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Places score before the first entry it strictly beats, so a tie ranks below the existing
	 * equal score. Example: with 20000, 19000, ... a score of 19500 gets index 1. With save set,
	 * only the first ten entries are copied back, so the last one drops; with save false, only the
	 * place is computed. Returns the zero-based place, or -1 when nothing is beaten, in which case
	 * the table is written back unchanged.
	 */
	public int insertScore(int score, int difficulty, String name, boolean save)
			throws Exception {
		Vector insertScores = new Vector();
		Vector insertNames = new Vector();

		int insertIndex = -1;

		for (int i = 0; i < scores[difficulty].length; i++) {
			if (score > scores[difficulty][i] && insertIndex == -1) {
				insertScores.insertElementAt(new Long(score), i);
				insertNames.insertElementAt(name, i);
				insertIndex = i;
			}
			insertScores.addElement(new Long(scores[difficulty][i]));
			insertNames.addElement(scoreNames[difficulty][i]);
		}

		if (save) {

			for (int i = 0; i < scores[difficulty].length; i++) {
				scores[difficulty][i] = ((Long) insertScores.elementAt(i))
						.longValue();
				scoreNames[difficulty][i] = (String) insertNames.elementAt(i);
			}

			RecordStore scoreStore = RecordStore.openRecordStore("scoreStore",
					true);

			// Record layout, which loadScores reads: for each difficulty a UTF label, then ten
			// pairs of UTF name and long score. All three tables are written even when only one
			// changed.
			ByteArrayOutputStream resultStream = new ByteArrayOutputStream();
			DataOutputStream resultOutputStream = new DataOutputStream(
					resultStream);

			for (int i = 0; i < 3; i++) {

				switch (i) {
				case 0:
					resultOutputStream.writeUTF("Easy");
					break;

				case 1:
					resultOutputStream.writeUTF("Normal");
					break;

				case 2:
					resultOutputStream.writeUTF("Hard");
					break;

				}

				for (int j = 0; j < 10; j++) {

					resultOutputStream.writeUTF(scoreNames[i][j]);

					resultOutputStream.writeLong(scores[i][j]);

				}
			}

			byte data[] = resultStream.toByteArray();

			if (scoreStore.getNumRecords() == 0) {
				scoreStore.addRecord(data, 0, data.length);
			} else {
				scoreStore.setRecord(1, data, 0, data.length);
			}

			scoreStore.closeRecordStore();
		}

		return insertIndex;
	}

	/**
	 * Clears the same bits keyPressed sets for each key; keyStateSnapshot is left as it is, so a
	 * short press stays visible until run clears it.
	 */
	public void keyReleased(int keyCode) {
		switch (keyCode) {
		case Canvas.KEY_NUM1:
			clearKey(256);
			break;

		case Canvas.KEY_NUM3:
			clearKey(512);
			break;

		case Canvas.KEY_NUM4:
			clearKey(8);
			break;

		case Canvas.KEY_NUM6:
			clearKey(16);
			break;

		case Canvas.KEY_NUM5:
			clearKey(32);
			break;

		case Canvas.KEY_NUM7:
			clearKey(1024);
			break;

		case Canvas.KEY_NUM9:
			clearKey(2048);
			break;

		case Canvas.KEY_NUM2:
			clearKey(2);
			break;

		case Canvas.KEY_NUM8:
			clearKey(4);
			break;

		case Canvas.KEY_STAR:
			clearKey(4096);
			break;

		case -6:
			clearKey(64);
			break;

		case -7:
			clearKey(128);
			break;

		default:
			switch (getGameAction(keyCode)) {
			case Canvas.UP:
				clearKey(2);
				break;

			case Canvas.DOWN:
				clearKey(4);
				break;

			case Canvas.LEFT:
				clearKey(8);
				break;

			case Canvas.RIGHT:
				clearKey(16);
				break;

			case Canvas.FIRE:
				clearKey(32);
				break;

			}
			break;
		}

	}

	/**
	 * Removes only the given bits, leaving other held keys set.
	 */
	public void clearKey(int keyMask) {
		keyState &= ~keyMask;
	}

	/**
	 * Fixed 50 ms tick in an endless loop: frameTime advances 50, the scene updates, and the
	 * thread sleeps off whatever time remains. A tick that runs over does not sleep, so frameTime
	 * then falls behind the wall clock.
	 */
	public void run() {
		long thisTime;
		for (;;) {
			thisTime = System.currentTimeMillis();

			frameTime += 50L;

			// While the canvas is hidden, held keys and the snapshot are cleared on every tick.
			if (!isShown()) {
				keyState = 0;
				keyStateSnapshot = 0;
			}

			if (this.currentState != null) {
				this.currentState.update();
			}

			this.frameCount++;

			// Trace: a press sets frameCount to 0; the next two updates see the snapshot, and
			// after the second one frameCount reaches 2 and the snapshot is cleared.
			if (frameCount == 2) {
				keyStateSnapshot = 0;
			}

			thisTime = System.currentTimeMillis() - thisTime;

			if (thisTime < 50) {
				try {
					Thread.sleep(50 - thisTime);
				} catch (Exception ex) {

				}
			}
		}
	}

	/**
	 * Reads a classpath resource fully into an array, one byte at a time; a missing resource or a
	 * read error is printed and null is returned.
	 */
	public static byte[] readResource(String resource) throws Exception {

		byte data[] = null;

		try {
			InputStream in = instance.getClass().getResourceAsStream("/" + resource);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			int ch;

			while ((ch = in.read()) != -1) {
				baos.write(ch);
			}
			in.close();

			data = baos.toByteArray();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return data;
	}
}
