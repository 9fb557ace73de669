/*
 * Turns key input into bit masks: keyPressed and the two soft-key commands map a key through
 * mapKeyToMask, OR the mask into heldMask and queue it for pollKey, while keyReleased clears those
 * bits. Platform visibility changes are stored in lastVisibility as 1 for shown and 2 for hidden
 * and passed to the subclass hook of the newest instance. All key state is static, so every
 * instance shares it.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.game.GameCanvas;

public abstract class BaseCanvas extends GameCanvas implements CommandListener {
    /**
     * Any release clears it, even while another key is still down.
     */
    public static boolean anyKeyDown = false;
    public static int heldMask = 0;
    public static int[] keyQueue = new int[4];
    public static int queueHead = 0;
    public static int queueTail = 0;
    public int canvasWidth;
    public int canvasHeight;
    public Command leftCommand;
    public Command rightCommand;
    public static int lastVisibility;
    /**
     * Each constructor overwrites it, so setVisibility reaches only the newest canvas.
     */
    public static BaseCanvas instance;

    public abstract void onVisibilityChange();

    public BaseCanvas() {
        // Passing false keeps key events flowing to keyPressed and keyReleased.
        super(false);
        instance = this;
        this.canvasWidth = getWidth();
        this.canvasHeight = getHeight();
        setCommandListener(this);
    }

    public static void setVisibility(int visibility) {
        lastVisibility = visibility;
        if (instance != null) {
            instance.onVisibilityChange();
        }
    }

    public void hideNotify() {
        setVisibility(2);
    }

    public void showNotify() {
        setVisibility(1);
    }

    public void setSoftKeys(String leftText, String rightText) {
        // Removing the old pair first keeps a single left and right command attached however often
        // this is called.
        removeCommand(this.leftCommand);
        removeCommand(this.rightCommand);
        this.rightCommand = null;
        this.leftCommand = null;
        // Command rejects a null label, so a space is used instead. Priority 1 is left and 2 is
        // right.
        this.leftCommand = new Command(leftText == null ? " " : leftText, Command.SCREEN, 1);
        addCommand(this.leftCommand);
        this.rightCommand = new Command(rightText == null ? " " : rightText, Command.SCREEN, 2);
        addCommand(this.rightCommand);
    }

    public void keyPressed(int keyCode) {
        anyKeyDown = true;
        // An unmapped key gives mask 0, which is still queued; pollKey returns 0 for an empty
        // queue as well.
        int mask = mapKeyToMask(keyCode, getGameAction(keyCode));
        heldMask |= mask;
        pushKey(mask);
    }

    public void pressKey(int keyCode, int gameAction) {
        anyKeyDown = true;
        int mask = mapKeyToMask(keyCode, gameAction);
        heldMask |= mask;
        pushKey(mask);
    }

    public void keyReleased(int keyCode) {
        anyKeyDown = false;
        int mask = mapKeyToMask(keyCode, getGameAction(keyCode));
        heldMask &= ~mask;
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == this.leftCommand) {
            // Codes -6 and -7 map to masks 1 and 2, the same masks a raw soft-key press produces.
            pressKey(-6, 0);
        } else if (command == this.rightCommand) {
            pressKey(-7, 0);
        }
    }

    public synchronized int mapKeyToMask(int keyCode, int gameAction) {
        int mask = 0;
        // Soft-key codes are tested first; otherwise a recognised game action wins, so a digit the
        // platform reports as UP gives 4 without reaching the keypad table.
        if (keyCode == -6) {
            mask = 1;
        } else if (keyCode == -7) {
            mask = 2;
        } else {
            switch (gameAction) {
                case UP:
                    mask = 4;
                    break;
                case LEFT:
                    mask = 16;
                    break;
                case RIGHT:
                    mask = 32;
                    break;
                case DOWN:
                    mask = 8;
                    break;
                case FIRE:
                    mask = 64;
                    break;
                default:
                    // Reached only when the game action is none of the five above: digits 2, 4, 5,
                    // 6 and 8 repeat the direction and fire masks, while star, 1, 3, 7 and 9 give
                    // masks with bit 256 set, for example 288 for 1, which is 256 plus 32.
                    switch (keyCode) {
                        case -7:
                            mask = 2;
                            break;
                        case -6:
                            mask = 1;
                            break;
                        case KEY_STAR:
                            mask = 256;
                            break;
                        case KEY_NUM1:
                            mask = 288;
                            break;
                        case KEY_NUM2:
                            mask = 4;
                            break;
                        case KEY_NUM3:
                            mask = 320;
                            break;
                        case KEY_NUM4:
                            mask = 16;
                            break;
                        case KEY_NUM5:
                            mask = 64;
                            break;
                        case KEY_NUM6:
                            mask = 32;
                            break;
                        case KEY_NUM7:
                            mask = 352;
                            break;
                        case KEY_NUM8:
                            mask = 8;
                            break;
                        case KEY_NUM9:
                            mask = 384;
                            break;
                    }
            }
        }
        return mask;
    }

    public int pollKey() {
        // Equal indices mean empty; since pushKey stops at two entries, the ring never fills and a
        // full queue is never read as empty.
        if (queueHead == queueTail) {
            return 0;
        }
        int r = keyQueue[queueHead];
        queueHead++;
        queueHead &= 3;
        return r;
    }

    // Four-slot ring buffer; at most two keys are queued at a time
    public void pushKey(int mask) {
        int i = queueHead & 3;
        // Masking the difference counts entries across the wrap: head 3, tail 0 gives 1 and the
        // mask is stored; head 1, tail 3 gives 2 and the mask is dropped.
        if (((queueTail - i) & 3) < 2) {
            keyQueue[queueTail] = mask;
            queueTail++;
            queueTail &= 3;
        }
    }
}
