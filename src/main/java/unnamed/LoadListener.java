/*
 * Counts loading steps against total and repaints through AppController each time the percentage
 * reaches the next 10-point step.
 */
package unnamed;

public class LoadListener {
    public AppController controller;
    public int total;
    public int progress;
    public int nextPercent;
    public static boolean enabled;

    public void notifyOwner() {
        AppController.repaintNow();
    }

    // Advances progress and notifies every further 10 percent
    public void advance(Object obj) {
        this.progress++;
        if (this.progress > this.total) {
            this.progress = this.total;
        }
        // A total of zero throws ArithmeticException here, and nextPercent rises by only 10 per
        // call however far progress jumps.
        if ((this.progress * 100) / this.total >= this.nextPercent) {
            this.nextPercent += 10;
            notifyOwner();
        }
    }

    public static void setEnabled(boolean enabled) {
        LoadListener.enabled = enabled;
    }
}
