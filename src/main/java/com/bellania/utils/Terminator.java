/*
 * Watchdog thread that posts a terminate message to a handler after about thirty seconds, unless
 * doStop is called first.
 */
package com.bellania.utils;

import android.os.Handler;

import com.bellania.BellaNiaApp;

/**
 * Sends message 9999 to the handler unless stopped before the timeout elapses.
 */
public class Terminator extends Thread {
    /**
     * Volatile so that run sees the write made by doStop from another thread.
     */
    volatile boolean isStop = false;
    long timeOut = 30000;
    long interval = 500;
    /**
     * 30000 / 500 gives 60 sleep ticks.
     */
    long timeCount = timeOut / interval;
    Handler handler;

    public Terminator(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        int count = 0;
        while (!isStop) {
            try {
                if (count >= timeCount) {
                    break;
                }
                count++;
                sleep(interval);
            } catch (InterruptedException e) {}
        }
        // Rechecking isStop suppresses the message if stop arrives during the last sleep.
        if (count >= timeCount && !isStop) {
            handler.obtainMessage(BellaNiaApp.RESULT_TERMINATE).sendToTarget();
        }
    }

    public void doStop() {
        isStop = true;
    }
}
