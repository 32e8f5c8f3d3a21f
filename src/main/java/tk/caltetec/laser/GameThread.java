package tk.caltetec.laser;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

import java.util.Locale;

/**
 * Draws one frame of the GameView on its surface every frameDelay ms. It wraps a Thread rather
 * than extending it, because Thread.stop() is final and throws on Android.
 */
public class GameThread implements Runnable {
    private static final int FPS_FRAMES = 50;
    private final SurfaceHolder holder;
    private final GameView gameView;
    private final Thread thread = new Thread(this, "GameThread");
    private volatile boolean running;

    public GameThread(SurfaceHolder holder, GameView gameView) {
        this.holder = holder;
        this.gameView = gameView;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public void start() {
        thread.start();
    }

    /** Ends the loop and waits for the thread to finish its frame. */
    public void stop() {
        running = false;
        thread.interrupt();
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void run() {
        long since = System.currentTimeMillis();
        int frames = 0;
        while (running) {
            Canvas canvas = holder.lockCanvas();
            if (canvas != null) {
                try {
                    gameView.update(canvas);
                } finally {
                    holder.unlockCanvasAndPost(canvas);
                }
            }
            try {
                Thread.sleep(gameView.frameDelay);
            } catch (InterruptedException e) {
                return;
            }
            if (++frames == FPS_FRAMES) {
                long now = System.currentTimeMillis();
                gameView.setAvgFps(String.format(Locale.US, "%.1f", frames * 1000f / Math.max(1, now - since)));
                frames = 0;
                since = now;
            }
        }
    }
}
