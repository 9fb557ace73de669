/*
 * Drives the game's screens on a thread of its own: run loops over a state machine that shows an
 * intro and a timed scene once, then returns to a title menu whose choice leads to a scoring pass,
 * a ranking view or scrolling help text. Each screen draws into the shared GameScreen buffer,
 * reads input through handleActions once per frame and paces itself with frameWait; fire ends the
 * menu, help and ranking screens. Any exception sets screen.stopped, which ends the loop and calls
 * notifyDestroyed. Subclasses supply the help lines, the timed scene and the score.
 */
package unnamed;

import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class SceneThread extends AppController {

    public GameMain game;
    public static GameScreen screen;
    private Thread thread;
    public String firstLabel = null;
    public String secondLabel = null;
    public String thirdLabel = null;
    public String fourthLabel = null;
    /**
     * Target frame period in ms, used by frameWait and, times 22, by runTimedFrame.
     */
    public long frameDelayMs = 120;
    private long lastFrameTime = 0;
    public static Random random = new Random();
    public static int[] sineTable;
    public static int[] cosTable;
    /**
     * For 90 degrees tableSize is 91 (0 to 90 inclusive), halfTableSize 180 and fullTableSize 360.
     */
    public static int tableSize;
    public static int halfTableSize;
    public static int fullTableSize;

    public abstract String[] getMenuItems();

    public abstract void runSceneFrame() throws Exception;

    public abstract int computeScore() throws Exception;

    // Quarter-wave sine/cosine tables in one-degree steps, scaled by 10000,
    // built by incremental rotation (10/574 is roughly one degree in radians)
    static {
        int degrees = 90;
        tableSize = degrees + 1;
        halfTableSize = degrees * 2;
        fullTableSize = halfTableSize * 2;
        sineTable = new int[tableSize];
        cosTable = new int[tableSize];
        int sin = 0;
        int cos = 10000;
        for (int i = 0; i < tableSize; i++) {
            sineTable[i] = sin;
            // From sin 0 and cos 10000 the first step gives dy 174, so sineTable[1] is 174; then
            // dx is 1740 / 574 = 3 and cos becomes 9997. Each array stores the value held at the
            // start of its step.
            int dy = (cos * 10) / 574;
            sin += dy;
            cosTable[i] = cos;
            int dx = (sin * 10) / 574;
            cos -= dx;
        }
    }

    public SceneThread(GameMain g) {
        this.game = g;
        screen = this.game.gameCanvas;
    }

    public void startThread() {
        this.thread = new Thread(this);
        this.thread.start();
    }

    @Override
    public void run() {
        while (screen.bufferGraphics == null) {
        }
        int state = 0;
        int[] choiceHolder = new int[1];
        do {
            System.gc();
            repaintScreen();
            // Only case 0 runs once; every other case leads back to 5, and the menu's result 1, 2
            // or 4 picks the next pass.
            switch (state) {
                case 0:
                    showIntro();
                    System.gc();
                    runTimedFrame();
                    state = 5;
                    break;
                case 1:
                    // frameWait paces at 70 ms while saveScore runs, and 120 ms is restored
                    // afterwards.
                    this.frameDelayMs = 70;
                    saveScore();
                    this.frameDelayMs = 120;
                    state = 5;
                    break;
                case 2:
                    runRanking();
                    state = 5;
                    break;
                case 4:
                    runHelpScroll();
                    state = 5;
                    break;
                case 5:
                    state = runTitleMenu(choiceHolder);
                    break;
                case 6:
                    state = 5;
                    break;
            }
        } while (!screen.stopped);
        this.game.notifyDestroyed();
    }

    private void showIntro() {
        try {
            Calendar now = Calendar.getInstance();
            // At mm:30 ss:20, 25 random values are discarded so the sequence depends on the start
            // time.
            int seed = (now.get(Calendar.MINUTE) + now.get(Calendar.SECOND)) / 2;
            for (int i = 0; i < seed; i++) {
                randomRange(0, 100);
            }
            Image logo = loadImage("GL");
            screen.clearBuffer();
            screen.bufferGraphics.drawImage(logo, 33, 100, 0);
            screen.drawText("Presents", 120, 140, 255, 255, 255);
            frameWait(0L);
            // The 2200 ms start after the logo first shows and include the time spent loading the
            // score board.
            long startTime = System.currentTimeMillis();
            GameMain.scoreBoard.load();
            while (System.currentTimeMillis() < startTime + 2200 && !screen.stopped) {
                screen.clearBuffer();
                screen.bufferGraphics.drawImage(logo, 33, 100, 0);
                screen.drawText("Presents", 120, 140, 255, 255, 255);
                frameWait(0L);
            }
        } catch (Exception e) {
            screen.stopped = true;
        }
    }

    private void runTimedFrame() {
        try {
            long frameStart = System.currentTimeMillis();
            runSceneFrame();
            // Busy-waits without sleeping until frameDelayMs times 22 has passed since the scene
            // began, 2640 ms at the default, scene time included.
            while (System.currentTimeMillis() - frameStart < this.frameDelayMs * 22) {
            }
        } catch (Exception e) {
            screen.stopped = true;
        }
    }

    private int runTitleMenu(int[] selectHolder) {
        Image titleImg;
        Image[] menuImgs;
        Image[] arrows;
        int[] menuCodes = {1, 2, 4};
        int selectIndex = selectHolder[0];
        int blinkPhase = 0;
        int tick = 0;
        try {
            titleImg = loadImage("title");
            menuImgs = new Image[menuCodes.length];
            for (int i = 0; i < menuCodes.length; i++) {
                menuImgs[i] = loadImage("m" + menuCodes[i]);
            }
            arrows = new Image[2];
            arrows[0] = loadImage("arw1");
            arrows[1] = loadImage("arw2");
            // Clearing first stops the fire press that closed the previous screen from closing the
            // menu at once.
            clearKeys();
            while (true) {
                // Fire is tested before handleActions, so the frame after a fire press is still
                // drawn and the loop ends on the next pass.
                if (!screen.pressedActions[0]) {
                    screen.handleActions();
                    // One random value is used up per frame, so later values depend on how long
                    // the menu stays open.
                    randomRange(0, 100);
                    if (screen.pressedActions[1]) {
                        screen.pressedActions[1] = false;
                        selectIndex--;
                        if (selectIndex < 0) {
                            selectIndex = menuCodes.length - 1;
                        }
                    }
                    if (screen.pressedActions[2]) {
                        screen.pressedActions[2] = false;
                        selectIndex++;
                        if (selectIndex >= menuCodes.length) {
                            selectIndex = 0;
                        }
                    }
                    tick++;
                    // blinkPhase flips every second frame, moving the upper arrow from y 152 to
                    // 150 and the lower from 202 to 204, then back.
                    if (tick > 1) {
                        tick = 0;
                        blinkPhase++;
                        if (blinkPhase > 1) {
                            blinkPhase = 0;
                        }
                    }
                    screen.bufferGraphics.drawImage(titleImg, 0, 0, 0);
                    screen.bufferGraphics.drawImage(arrows[0], 96, (76 - blinkPhase) * 2, 0);
                    screen.bufferGraphics.drawImage(arrows[1], 96, (101 + blinkPhase) * 2, 0);
                    screen.bufferGraphics.drawImage(menuImgs[selectIndex], 15, 172, 0);
                    frameWait(0L);
                } else {
                    break;
                }
            }
        } catch (Exception e) {
            screen.stopped = true;
        }
        // Stored even after an exception, so run still receives a code from menuCodes before it
        // sees screen.stopped.
        selectHolder[0] = selectIndex;
        return menuCodes[selectIndex];
    }

    private void runHelpScroll() {
        String[] lines = getMenuItems();
        int scrollY = 0;
        try {
            Image asoBody = loadImage("asobikata");
            Image asoBottom = loadImage("aso");
            Image[] arrows = new Image[2];
            arrows[0] = loadImage("arw1");
            arrows[1] = loadImage("arw2");
            int animTick = 0;
            clearKeys();
            int lineHeight = screen.font.getHeight() + 1;
            int footerHeight = asoBottom.getHeight();
            while (true) {
                if (screen.pressedActions[0] || screen.stopped) {
                    return;
                }
                screen.handleActions();
                // heldKeys keeps scrolling while the key is down and pressedActions makes a short
                // tap scroll once, half a line per step.
                if (screen.heldKeys[1] || screen.pressedActions[1]) {
                    screen.pressedActions[1] = false;
                    scrollY += lineHeight / 2;
                    if (scrollY > 0) {
                        scrollY = 0;
                    }
                }
                if (screen.heldKeys[2] || screen.pressedActions[2]) {
                    screen.pressedActions[2] = false;
                    scrollY -= lineHeight / 2;
                    // With lineHeight 20, footerHeight 40 and a 240 px buffer, 10 lines fit; 25
                    // lines give a lower limit of -300, and 10 or fewer give 0, so the text stays
                    // put.
                    int visibleLines = (screen.bufferHeight - footerHeight) / lineHeight;
                    if (scrollY < (-(lines.length - visibleLines)) * lineHeight) {
                        scrollY = Math.min(0, (-(lines.length - visibleLines)) * lineHeight);
                    }
                }
                screen.bufferGraphics.drawImage(asoBody, 0, 48, 0);
                for (int i = 0; i < lines.length; i++) {
                    int lineY = scrollY + footerHeight + (i * lineHeight);
                    // Only lines that can overlap the visible area are drawn.
                    if (lineY > footerHeight - lineHeight + 1 && lineY < screen.bufferHeight) {
                        screen.drawText(lines[i], 10, lineY, 0, 0, 0, Graphics.TOP | Graphics.LEFT);
                    }
                }
                // Drawn at the top after the text, so it covers lines scrolled above the list.
                screen.bufferGraphics.drawImage(asoBottom, 0, 0, 0);
                animTick++;
                if (animTick >= 10) {
                    animTick = 0;
                }
                // animTick runs 0 to 9, so the arrows show for five frames and hide for five; the
                // down arrow shows until the lower limit is reached.
                if (animTick < 5) {
                    if (scrollY != 0) {
                        screen.bufferGraphics.drawImage(arrows[0], 96, 48, 0);
                    }
                    int visibleLines = (screen.bufferHeight - footerHeight) / lineHeight;
                    if (scrollY != Math.min(0, (-(lines.length - visibleLines)) * lineHeight)) {
                        screen.bufferGraphics.drawImage(arrows[1], 96, 222, 0);
                    }
                }
                frameWait(0L);
            }
        } catch (Exception e) {
            screen.stopped = true;
        }
    }

    private void runRanking() {
        try {
            Image headerImg = loadImage("kiroku");
            Image[] digits = new Image[10];
            for (int i = 0; i < 10; i++) {
                digits[i] = loadImage("h" + i);
            }
            clearKeys();
            while (!screen.pressedActions[0] && !screen.stopped) {
                screen.handleActions();
                screen.bufferGraphics.drawImage(headerImg, 0, 0, 0);
                for (int i = 0; i < 5; i++) {
                    drawNumber(72, 34 + (i * 11), (int) GameMain.scoreBoard.scores[i], 3, digits, 9);
                }
                drawNumber(72, 106, (int) GameMain.scoreBoard.scores[5], 5, digits, 9);
                frameWait(0L);
            }
        } catch (Exception e) {
            screen.stopped = true;
        }
    }

    private void saveScore() {
        try {
            // The count rises before computeScore runs, so a pass that throws is still counted;
            // only positive scores are added.
            GameMain.scoreBoard.incrementCount();
            int score = computeScore();
            if (score > 0) {
                GameMain.scoreBoard.addScore(score);
            }
            GameMain.scoreBoard.save();
        } catch (Exception e) {
            screen.stopped = true;
        }
    }

    public void drawScaled(Image img, int x, int y) {
        // Scales by 15/8 in integers: 64 maps to 120 and 128 to 240.
        screen.bufferGraphics.drawImage(img, (x * 1875) / 1000, (y * 1875) / 1000, 0);
    }

    public void clearKeys() {
        screen.clearKeys();
    }

    public void repaintScreen() {
        screen.repaint();
        screen.serviceRepaints();
    }

    public void frameWait(long extraMs) {
        repaintScreen();
        long now = System.currentTimeMillis();
        long elapsed = now - this.lastFrameTime;
        // With 120 ms and 50 ms since the last frame, 70 ms are added; a gap of 120 ms or more, or
        // a negative one after a clock change, adds nothing, and the first call sleeps the 10 ms
        // floor because lastFrameTime is 0.
        if (elapsed < this.frameDelayMs && elapsed >= 0) {
            extraMs += this.frameDelayMs - elapsed;
        }
        if (extraMs < 10) {
            extraMs = 10;
        }
        try {
            Thread.sleep(extraMs);
        } catch (InterruptedException e) {
        }
        this.lastFrameTime = System.currentTimeMillis();
    }

    /**
     * Draws the lowest digit at x and steps left by spacing, doubling both coordinates: 57 with
     * three digits at x 72, spacing 9, puts 7 at 144, 5 at 126 and a leading 0 at 108, and 1234
     * shows as 234.
     */
    public void drawNumber(int x, int y, int value, int digits, Image[] digitImgs, int spacing) {
        int divisor = 1;
        for (int i = 0; i < digits; i++) {
            screen.bufferGraphics.drawImage(digitImgs[(value / divisor) % 10], x * 2, y * 2, 0);
            divisor *= 10;
            x -= spacing;
        }
    }

    public static int randomRange(int min, int max) {
        // The unsigned shift clears the sign bit so the remainder is never negative; both ends are
        // included, so 0 to 100 gives 101 values.
        return ((random.nextInt() >>> 1) % ((max - min) + 1)) + min;
    }

    public Image loadImage(String baseName) {
        // Loops until /name.png loads, so a resource that never loads keeps the caller here.
        while (true) {
            try {
                return Image.createImage("/" + baseName + ".png");
            } catch (Exception e) {
            }
        }
    }

    public static int sinLookup(int nDegree) {
        while (nDegree >= 360) {
            nDegree -= 360;
        }
        while (nDegree < 0) {
            nDegree += 360;
        }
        // idx equals the folded angle and the case is its quadrant: 120 reads sineTable[60], 200
        // gives -sineTable[20], 300 gives -sineTable[60]; every index stays within 0 to 90.
        int idx = (fullTableSize * nDegree) / 360;
        switch ((4 * nDegree) / 360) {
            case 0:
                return sineTable[idx];
            case 1:
                return sineTable[halfTableSize - idx];
            case 2:
                return -sineTable[(-halfTableSize) + idx];
            default:
                return -sineTable[fullTableSize - idx];
        }
    }
}
