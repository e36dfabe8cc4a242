package com.zalnodor.alquran.abdurrahmanassudais;

import android.os.Handler;

/**
 * Its runnable runs the given one every interval milliseconds while running is set, posting
 * itself again on handler.
 */
final class Blinker {
    final Handler handler = new Handler();
    final long interval = 500;
    boolean running;
    final Runnable runnable;

    Blinker(final Runnable blink) {
        runnable = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    blink.run();
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
