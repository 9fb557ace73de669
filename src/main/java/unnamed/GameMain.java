/*
 * MIDlet entry point. The constructor creates the canvas, AppController, the ski scene and the
 * scoreboard. startApp shows the canvas and waits until it is visible. On the first start only, it
 * opens storage, loads sounds, exits unless AppController.isAuthorized() holds, and then starts
 * the scene thread.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMain extends MIDlet {
	private static SnowSkiScreen scene;
	public static ScoreBoard scoreBoard;
	private static Command commands[]= new Command[2];
	public static int speed = 12;
	public static SoundPlayer soundClips[];
	public static boolean soundEnabled = true;
	private long startTime = 0;
	public static boolean running = false;
	public GameScreen gameCanvas;
	private boolean started = false;
	private Display display;

	public GameMain() {
		display = Display.getDisplay(this);
		gameCanvas = new GameScreen(this);
		AppController.init(this);

		AppController.canvas = gameCanvas;

		scene = new SnowSkiScreen(this);
		scoreBoard = new ScoreBoard();
	}

	public void startApp() {
		running = true;
		display.setCurrent(gameCanvas);
		// Polls every 100 ms until the canvas is actually on screen, so the redraw below reaches a
		// visible canvas.
		while (!gameCanvas.isShown()) {
			try {
				Thread.sleep(100);
			} catch (Exception e) {

			}
		}
		gameCanvas.requestRedraw();

		// The started flag keeps this setup to the first start; a resume after pauseApp only shows
		// the canvas and redraws.
		if (!started) {
			try {
				RecordStorage.open(200, null, null);
				soundClips = RecordStorage.loadSounds("mid", null);
			} catch (Exception e) {
			}

			try {
				// Quit unless authorized
				if (!AppController.isAuthorized()) {
					AppController.exit();
					return;
				}
			} catch (Exception e) {
			}

			scene.startThread();
			started = true;
			SoundPlayer.setAutoReplay(true);
		}
	}

	public void pauseApp() {
		gameCanvas.onIdle();
	}

	public void destroyApp(boolean x) {

	}
}
