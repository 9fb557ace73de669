/*
 * Keeps a fixed 240 by 240 off-screen image that scene code draws into through bufferGraphics and
 * the drawing helpers, and paint copies it, centred, onto the display. Each handleActions call
 * takes one mask from the inherited key queue and turns it into flags in three arrays that scene
 * code reads and consumes; keyReleased clears the held flags. Mask 1, from the left command,
 * toggles sound, and mask 2 calls AppController.handleAuthResult; the soft-key labels are
 * refreshed through updateSoundLabel.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends BaseCanvas {
    public final String soundOnText = "音O";
    public final String soundOffText = "音X";
    /**
     * Compared with GameMain.soundEnabled in updateSoundLabel to notice a sound toggle since the
     * labels were last set.
     */
    public boolean soundChanged = true;
    private GameMain game;
    private boolean drawing;
    public Graphics bufferGraphics;
    public Font font;
    public Image bufferImage;
    public boolean stopped;
    public boolean needsRedraw;
    public boolean painted;
    /**
     * Index 0 is fire, 1 up, 2 down, 3 left and 4 right; set on a press and cleared by whoever
     * reads it.
     */
    public boolean[] pressedActions;
    /**
     * Same indices as pressedActions but cleared by keyReleased, so they stay true while a key is
     * held.
     */
    public boolean[] heldKeys;
    /**
     * Indexed by the keypad digit that yields the same mask: 2 up, 4 left, 5 fire, 6 right, 8
     * down; only clearKeys resets them.
     */
    public boolean[] latchedKeys;
    public int bufferWidth;
    public int bufferHeight;
    public int offsetY;
    public int offsetX;
    public int screenWidth;
    public int screenHeight;
    public short[] backgroundColor;
    public final String moreGamesText;

    public void onVisibilityChange() {
    }

    public GameScreen(GameMain g) {
        this.stopped = false;
        this.needsRedraw = true;
        this.painted = true;
        this.pressedActions = new boolean[5];
        this.heldKeys = new boolean[5];
        this.latchedKeys = new boolean[10];
        this.bufferWidth = 240;
        this.bufferHeight = 240;
        this.bufferGraphics = null;
        this.backgroundColor = new short[]{0, 0, 0};
        this.moreGamesText = "玩更多";
        this.game = g;
        this.screenWidth = getWidth();
        this.screenHeight = getHeight();
        // On a 240 by 320 screen offsetX is 0 and offsetY is 40; a screen smaller than the buffer
        // gives a negative offset and its edges are cut off.
        this.offsetX = (this.screenWidth - this.bufferWidth) / 2;
        this.offsetY = (this.screenHeight - this.bufferHeight) / 2;
        this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        clearKeys();
        try {
            this.bufferImage = Image.createImage(this.bufferWidth, this.bufferHeight);
        } catch (Exception e) {
        }
        this.bufferGraphics = this.bufferImage.getGraphics();
        this.bufferGraphics.setClip(0, 0, this.bufferWidth, this.bufferHeight);
        this.bufferGraphics.setColor(this.backgroundColor[0], this.backgroundColor[1], this.backgroundColor[2]);
        this.bufferGraphics.fillRect(0, 0, this.bufferWidth, this.bufferHeight);
        repaint();
    }

    public void updateSoundLabel() {
        // Runs once per sound toggle: with soundChanged true and soundEnabled true the labels are
        // set and soundChanged becomes false, so later calls skip until soundEnabled turns false,
        // which matches again and sets soundChanged back to true. The label text follows
        // SoundPlayer.isMuted, not soundEnabled.
        if (this.soundChanged == GameMain.soundEnabled) {
            if (!SoundPlayer.isMuted()) {
                setSoftKeys(this.soundOnText, this.moreGamesText);
            } else {
                setSoftKeys(this.soundOffText, this.moreGamesText);
            }
            this.soundChanged = !GameMain.soundEnabled;
        }
    }

    /**
     * Only the flag arrays are reset; masks already in the inherited queue still arrive through
     * later handleActions calls.
     */
    public void clearKeys() {
        for (int i = 0; i < 5; i++) {
            this.pressedActions[i] = false;
            this.heldKeys[i] = false;
        }
        for (int i = 0; i < 10; i++) {
            this.latchedKeys[i] = false;
        }
    }

    public void clearBuffer() {
        fillBuffer(this.backgroundColor[0], this.backgroundColor[1], this.backgroundColor[2]);
    }

    public void fillBuffer(int col_red, int col_green, int col_blue) {
        this.bufferGraphics.setColor(col_red, col_green, col_blue);
        this.bufferGraphics.fillRect(0, 0, this.bufferWidth, this.bufferHeight);
    }

    public void drawText(String text, int x, int y, int col_red, int col_green, int col_blue) {
        // x is the centre of the text.
        drawText(text, x, y, col_red, col_green, col_blue, Graphics.HCENTER | Graphics.TOP);
    }

    public void drawText(String text, int x, int y, int col_red, int col_green, int col_blue, int anchor) {
        this.bufferGraphics.setFont(this.font);
        this.bufferGraphics.setColor(col_red, col_green, col_blue);
        this.bufferGraphics.drawString(text, x, y, anchor);
    }

    public void requestRedraw() {
        this.needsRedraw = true;
        clearKeys();
    }

    public void onIdle() {
    }

    public void paint(Graphics g) {
        if (!GameMain.running) {
            return;
        }
        g.translate(0, 0);
        g.setColor(this.backgroundColor[0], this.backgroundColor[1], this.backgroundColor[2]);
        // The whole screen is filled first so the area outside the centred buffer shows the
        // background colour.
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        this.drawing = true;
        this.needsRedraw = false;
        g.drawImage(this.bufferImage, this.offsetX, this.offsetY, 0);
        this.painted = true;
    }

    public void handleActions() {
        // One mask is handled per call, so callers poll once per frame; masks with no case, such
        // as those from star, 1, 3, 7 or 9, are dropped.
        int key = pollKey();
        // The label check runs before the switch, so a toggle handled below reaches the soft keys
        // only on the next call.
        updateSoundLabel();
        switch (key) {
            case 1:
                GameMain.soundEnabled = !GameMain.soundEnabled;
                SoundPlayer.setMuted(!SoundPlayer.isMuted());
                break;
            case 2:
                AppController.handleAuthResult(0, null);
                break;
            case 4:
                this.latchedKeys[2] = true;
                this.pressedActions[1] = true;
                this.heldKeys[1] = true;
                break;
            case 8:
                this.latchedKeys[8] = true;
                this.pressedActions[2] = true;
                this.heldKeys[2] = true;
                break;
            case 16:
                this.latchedKeys[4] = true;
                this.pressedActions[3] = true;
                this.heldKeys[3] = true;
                break;
            case 32:
                this.latchedKeys[6] = true;
                this.pressedActions[4] = true;
                this.heldKeys[4] = true;
                break;
            case 64:
                this.latchedKeys[5] = true;
                this.pressedActions[0] = true;
                this.heldKeys[0] = true;
                break;
        }
    }

    /**
     * Replaces the inherited keyReleased without calling it, so heldMask and anyKeyDown are not
     * updated for this canvas. The digit switch and the game-action switch can both match one key
     * and clear the same flag; pressedActions is left for its reader to clear.
     */
    public synchronized void keyReleased(int keyCode) {
        switch (keyCode) {
            case KEY_NUM2:
                this.heldKeys[1] = false;
                break;
            case KEY_NUM4:
                this.heldKeys[3] = false;
                break;
            case KEY_NUM5:
                this.heldKeys[0] = false;
                break;
            case KEY_NUM6:
                this.heldKeys[4] = false;
                break;
            case KEY_NUM8:
                this.heldKeys[2] = false;
                break;
        }
        switch (getGameAction(keyCode)) {
            case UP:
                this.heldKeys[1] = false;
                return;
            case LEFT:
                this.heldKeys[3] = false;
                return;
            case RIGHT:
                this.heldKeys[4] = false;
                return;
            case DOWN:
                this.heldKeys[2] = false;
                return;
            case FIRE:
                this.heldKeys[0] = false;
                return;
            default:
                return;
        }
    }
}
