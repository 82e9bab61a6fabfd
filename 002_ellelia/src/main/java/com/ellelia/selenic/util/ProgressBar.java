package com.ellelia.selenic.util;

import java.io.PrintStream;

/**
 * Console progress of a known number of steps, printed on one line as the percentage grows.
 */
public class ProgressBar {

    private static final int WIDTH = 40;

    private final long total;
    private final PrintStream out;
    private long current;
    private int shownPercent = -1;
    private boolean stopped;

    public ProgressBar(long total) {
        this.total = total;
        this.out = System.out;
    }

    /**
     * One more step is done.
     */
    public synchronized void update() {
        // Steps beyond total are ignored, so the bar never goes past 100%.
        if (!stopped && current < total) {
            current++;
            show();
        }
    }

    /**
     * All steps are done: shows 100% and ends the line.
     */
    public synchronized void done() {
        if (!stopped) {
            current = total;
            show();
            stop();
        }
    }

    /**
     * Ends the progress line where it is; later updates print nothing.
     */
    public synchronized void stop() {
        if (!stopped) {
            stopped = true;
            // A newline only when something was printed, so a bar that never showed leaves no
            // empty line.
            if (shownPercent >= 0) {
                out.println();
            }
        }
    }

    private void show() {
        // A total of zero or less shows 100% rather than dividing by zero. For example, 3 of 8
        // steps gives 37.
        int percent = total > 0 ? (int) (current * 100 / total) : 100;
        // Prints only when the whole percentage changes.
        if (percent != shownPercent) {
            shownPercent = percent;
            // At 37%, 37 * 40 / 100 = 14 of the 40 cells are filled.
            int filled = percent * WIDTH / 100;
            // The carriage return redraws the same console line.
            StringBuilder bar = new StringBuilder("\r[");
            for (int i = 0; i < WIDTH; i++) {
                bar.append(i < filled ? '#' : ' ');
            }
            bar.append("] ").append(percent).append('%');
            out.print(bar);
            out.flush();
        }
    }
}
