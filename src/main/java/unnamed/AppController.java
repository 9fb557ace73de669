/*
 * Keeps the MIDlet's shared UI state and drives its screens. init creates the display, the canvas
 * and a root controller. run then loops: it refreshes the soft keys of the current controller and
 * asks it for nextScreen, until state becomes 0 or null comes back, and then exits. The dialog
 * helpers put a Form on screen and block the calling thread until commandAction sets dialogDone,
 * with choice telling which kind of command was pressed. exit stops sound, may show a closing
 * alert depending on the authorization status, and destroys the MIDlet.
 */
package unnamed;

import au.Authorize;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class AppController implements Runnable, CommandListener{

    private int[][] cells = null;

    private boolean exiting = false;

    public static MIDlet midlet;
    public static Display display;

    public static Canvas canvas;

    public static Object lock = new int[0];
    public static int lastEvent = -1; 
    public static boolean fatalError = false;
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static boolean active = true;
    
    public static int canvasWidth ;
    public static int canvasHeight;

    /**
     * Written by setTouch from the command callback and read from other threads, hence volatile;
     * clearTouch puts both back to 0, and soft-key presses store -6 or -7 in touchX.
     */
    public static volatile int touchX = 0;
    public static volatile int touchY = 0;
    
    public static int pointerX;
    public static int pointerY;
    
    public static boolean pointerPressed = false;

    private static boolean running=true;

    private static Random random = new Random(System.currentTimeMillis());
    
    public static AppController currentScreen;
    public static AppController rootScreen;
    
    public static volatile int state;

    /**
     * The parameters shadow the static fields, so this.touchX writes the static value that every
     * controller shares.
     */
    public void setTouch(int touchX,int touchY){
        this.touchX=touchX;
        this.touchY=touchY;
    }

    public void clearTouch() {
        this.touchX=0;
        this.touchY=0;
    }

    public void onPause(){

    }

    public void onPointerPressed(int x,int y){
        pointerX=x; pointerY=y;
        pointerPressed=true;
    }

    public void onPointerMoved(int x,int y){

    }

    public void paint(Graphics g){

    }

    /**
     * The base controller returns null, which ends the run loop after its single pass.
     */
    public AppController nextScreen() throws Exception{
        return null;
    }

    /**
     * setCurrent can take effect later, so this polls every 100 ms and returns only once the
     * display reports the requested screen.
     */
    public static void showScreen(Displayable screen) {
        display.setCurrent(screen);
        while (display.getCurrent() != screen) {
            sleep(100);
        }
    }

    public static void alert(String text) {
        showDialog("\u8baf\u606f", text, "\u786e\u5b9a", null);
    }

    /**
     * With needCancel the dialog has OK and Cancel buttons, and getChoice afterwards gives 1 or 2;
     * otherwise only OK is offered.
     */
    public static void confirm(String text, boolean needCancel) {
        if (needCancel) {
            showChoiceDialog("\u8baf\u606f", text, "\u786e\u5b9a", "\u53d6\u6d88", null);
        } else {
            showDialog("\u8baf\u606f", text, "\u786e\u5b9a", null);
        }
    }

    /**
     * volatile because commandAction sets it on the event thread while a dialog thread polls it.
     */
    private static volatile boolean dialogDone;
    /**
     * 1 after an OK-type command and 2 after a CANCEL-type one; any other command type leaves the
     * previous value.
     */
    private static int choice;

    public static int getChoice() {
        return choice;
    }

    /**
     * When action is null, the form's only command is handled by rootScreen.commandAction, and the
     * caller blocks until dialogDone is set, so the wait needs commandAction to run on another
     * thread. When action is given, the form stays up while action runs on the calling thread. In
     * both cases the displayable that was current before is put back.
     */
    public static void showDialog(String title, String text, String okLabel, Runnable action) {
        Displayable previous = display.getCurrent();
        sleep(200);

        Form form = new Form(title);
        form.append(text);

        if (action == null) {
            form.addCommand(new Command(okLabel, Command.OK, 1));
            form.setCommandListener(AppController.rootScreen);
            // Reset before showing the form, so that a press left over from an earlier dialog
            // cannot end this wait.
            dialogDone = false;
            showScreen(form);
            while (!dialogDone) {
                sleep(200);
            }
        } else {
            showScreen(form);
            action.run();
        }
        showScreen(previous);
    }

    public static void showChoiceDialog(String title, String text, String okLabel, String cancelLabel, Runnable action) {
        Displayable previous = display.getCurrent();
        sleep(200);

        Form form = new Form(title);
        form.append(text);

        if (action == null) {
            form.addCommand(new Command(okLabel, Command.OK, 1));
            form.addCommand(new Command(cancelLabel, Command.CANCEL, 2));
            form.setCommandListener(AppController.rootScreen);
            dialogDone = false;
            showScreen(form);
            while (!dialogDone) {
                sleep(200);
            }
        } else {
            showScreen(form);
            action.run();
        }
        showScreen(previous);
    }

    /**
     * Must run before the other static helpers, because display, canvas and rootScreen are all
     * used by them; the canvas size is read once, here.
     */
    public static void init(MIDlet midlet) {
        display = Display.getDisplay(midlet);
        AppController.midlet = midlet;

        canvas = new MainCanvas();
        canvasWidth  = canvas.getWidth();
        canvasHeight = canvas.getHeight();

        currentScreen = rootScreen = new AppController();
    }

    /**
     * A state of 0 makes the run loop stop after the current nextScreen returns; the current
     * screen is told via onPause on every change, and state 2 also enables LoadListener.
     */
    public static void changeState(int state)  {
        AppController.state = state;
        currentScreen.onPause();
        if (state == 2) {
            LoadListener.setEnabled(true);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {}
    }

    /**
     * serviceRepaints blocks until the queued paint has finished, so the frame is drawn when this
     * returns.
     */
    public static void repaintNow() {
        canvas.repaint();
        canvas.serviceRepaints();
    }

    public Displayable getDisplayable() {
        return AppController.canvas;
    }


    public String leftLabel;
    public String rightLabel;


    public static Command okCommand;
    public static Command cancelCommand;

    /**
     * Rebuilds the soft keys only when a label differs from this screen's leftLabel or rightLabel,
     * where a null command matches only a null label. For example, with okCommand labelled "Menu"
     * and leftLabel "Menu", the left key is kept. A null label is shown as a single space.
     */
    public void refreshCommands() {
        clearTouch();
        if (!((okCommand == null) ? (leftLabel == null) : okCommand.getLabel().equals(leftLabel)) ||
                !((cancelCommand == null) ? (rightLabel == null) : cancelCommand.getLabel().equals(rightLabel))) {

            canvas.removeCommand(okCommand);
            canvas.removeCommand(cancelCommand);
            okCommand = null;
            cancelCommand = null;

            canvas.addCommand(okCommand = new Command(leftLabel == null ? " " : leftLabel, Command.SCREEN, 1));
            canvas.addCommand(cancelCommand = new Command(rightLabel == null ? " " : rightLabel, Command.SCREEN, 2));

            // Points the canvas callbacks at this screen, though commandAction itself writes only
            // static state.
            canvas.setCommandListener(AppController.this);
        }
        // Brings the canvas back if a dialog form or another displayable is still showing.
        if (display.getCurrent() != AppController.canvas) {
            showScreen(canvas);
        }
    }

    public AppController next;
    public int backgroundColor;
    
    /**
     * Runs on its own thread. nextScreen is expected to block while its screen is active and then
     * return its successor. Any Throwable shows two alerts and sets fatalError, which suppresses
     * the closing alert in exit; exit is reached on both paths.
     */
    public void run() {
        state = 1;
        try {
            AppController screen = currentScreen;
            do {
                screen.refreshCommands();
                currentScreen = screen;
                screen = screen.nextScreen();
            } while ((state != 0) && (screen != null));

            currentScreen = rootScreen;
        } catch (Throwable e) {
            e.printStackTrace();
            alert("\u8bb0\u5fc6\u4f53\u4e0d\u8db3, \u65e0\u6cd5\u7ee7\u7eed\u6267\u884c\u7a0b\u5e8f");
            AppController.fatalError = true;
            alert("示例工作室\n客服电话：\n000-00000000\n服务时间：\nAM9:30~PM6:30");
        }
        exit();
    }
    
    /**
     * Authorized unless Authorize.authorize() returns more than 9: a return of 9 gives true, and
     * 10 gives false.
     */
    public static boolean isAuthorized() throws Exception{
        //在此设定返回值
        if(Authorize.authorize() > 9){
            return false;
        }

        return true;
    }
    
     /**
      * Serves both the dialog forms and the canvas. The command type sets choice, while identity
      * with okCommand or cancelCommand sets the touch code. Canvas commands are SCREEN type, so
      * they leave choice alone. Every command sets dialogDone.
      */
     public void commandAction(Command command, Displayable displayable) {
        if (command.getCommandType() == Command.OK) {
            choice = 1;
        }else if(command.getCommandType() == Command.CANCEL){
            choice = 2;
        }

        if(command == okCommand){
            setTouch(-6, 0);
        }else if (command == cancelCommand){
            setTouch(-7, 0);
        }
        
        dialogDone = true;
    }

    /**
     * Code 0 takes auth field 4 as the URL and keeps resText as given. Code 1 takes field 2 and
     * fills in a default text when resText is null. Any other code leaves the URL empty.
     */
    public static void handleAuthResult(int resCode, String resText) {
        String url = "";
        switch (resCode) {
            case 0:
                url = Authorize.getAuthField(4);
                break;
            case 1:
                if (resText == null) {
                    resText = "打的不过癮吗? 快到\"示例游戏城\", 快去下载最超值好玩的游戏.";
                }
                url = Authorize.getAuthField(2);
                break;
            default:
                break;
        }
        exitWithUrl(url, resText );
    }

    /**
     * With a text, an OK/Cancel dialog decides whether the URL is opened. With a null text, the
     * last stored choice decides instead, and 0 or 1 both open it. fatalError is set so that exit
     * skips its own alert.
     */
    public static void exitWithUrl(String url, String alertStr) {
        if (alertStr!=null){
            confirm(alertStr, true);
        }

        try {
            if (getChoice() != 2) {
                AppController.midlet.platformRequest(url);
            }
        } catch (Throwable t) {}
        fatalError = true;
        exit();
    }
    /**
     * Setting state to 0 first ends the run loop; the promotional alert appears only when no fatal
     * error occurred and the status code is 1.
     */
    public static void exit() {
        state = 0;
        SoundPlayer.stopCurrent();
        if(!fatalError){
            if(Authorize.getStatusCode() == 1){
                alert("打的不过癮吗? 快到\"示例游戏城\", 快去下载最超值好玩的游戏.");
            }
        }
        midlet.notifyDestroyed();
    }

    /**
     * Returns null for null or empty input and keeps empty pieces: "a,,b" gives ["a","","b"], and
     * "a," gives ["a",""] because the last substring(2) is empty.
     */
    public static final String[] split(String original, char separator) {
        if(original == null || original.length() == 0){
            return null;
        }
        Vector nodes = new Vector();
        // Parse nodes into vector
        int oldIndex = 0;
        while ( oldIndex != -1 ) {
            int index = original.indexOf(separator, oldIndex);
            if(index == -1) {
                nodes.addElement(original.substring(oldIndex));
                oldIndex = -1;
                continue;
            }
            nodes.addElement( original.substring(oldIndex, index) );
            oldIndex = index + 1;
        }
        // Create splitted string array
        String[] result = new String[ nodes.size() ];
        for (int i=0; i<nodes.size(); i++){
            result[i] = (String)nodes.elementAt(i);
        }
        return result;
    }
}
