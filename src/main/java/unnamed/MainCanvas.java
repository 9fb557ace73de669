/*
 * Passes display events to AppController.currentScreen: paint draws an optional background, then
 * the screen's next and the screen itself, while key presses, releases and size changes go to its
 * handlers and visibility goes to AppController.changeState.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class MainCanvas extends GameCanvas {
    public static String primaryText = "";
    public static String secondaryText = "";

    public void paint(Graphics graphics) {
        try {
            // A background colour of -1 skips the fill. Otherwise the RGB colour is filled 2 px
            // beyond each edge.
            if (AppController.currentScreen.backgroundColor != -1) {
                graphics.setClip(-2, -2, AppController.canvas.getWidth() + 4, AppController.canvas.getHeight() + 4);
                graphics.setColor(AppController.currentScreen.backgroundColor);
                graphics.fillRect(-2, -2, AppController.canvas.getWidth() + 4, AppController.canvas.getHeight() + 4);
            }
            graphics.setFont(AppController.font);
            // next is painted first so the current screen draws over it.
            if (AppController.currentScreen.next != null) {
                AppController.currentScreen.next.paint(graphics);
            }
            AppController.currentScreen.paint(graphics);
        } catch (Exception e) {
        }
    }

    public void keyPressed(int keyCode) {
        int gameAction;
        try {
            gameAction = getGameAction(keyCode);
        } catch (Exception e) {
            gameAction = 0;
        }
        AppController.currentScreen.setTouch(keyCode, gameAction);
    }

    public void keyReleased(int keyCode) {
        int gameAction;
        try {
            gameAction = getGameAction(keyCode);
        } catch (Exception e) {
            gameAction = 0;
        }
        AppController.currentScreen.onPointerMoved(keyCode, gameAction);
    }

    public void hideNotify() {
        // Hiding changes state only when this canvas is the current screen's displayable; showing
        // always changes state to 1.
        if (AppController.currentScreen.getDisplayable() == this) {
            AppController.changeState(2);
        }
    }

    public void showNotify() {
        AppController.changeState(1);
    }

    public void sizeChanged(int w, int h) {
        AppController.currentScreen.onPointerPressed(w, h);
    }

    public MainCanvas() {
        // Passing false keeps key events flowing to keyPressed and keyReleased.
        super(false);
    }
}
