package tk.caltetec.laser;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.concurrent.locks.ReentrantLock;

/** The host's display for a SurfaceView under Robolectric: a surface backed by a Bitmap. */
@Implements(SurfaceView.class)
public class SurfaceShadow extends ShadowSurfaceView {
    public final BitmapHolder holder = new BitmapHolder();

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    public static class BitmapHolder extends FakeSurfaceHolder {
        private final ReentrantLock lock = new ReentrantLock();
        private Bitmap bitmap;
        private volatile boolean valid;
        private int posted;

        /** Creates the surface and tells the callbacks, as the system does when a window shows. */
        public void create(int width, int height) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            valid = true;
            for (SurfaceHolder.Callback callback : getCallbacks()) {
                callback.surfaceCreated(this);
                callback.surfaceChanged(this, PixelFormat.RGBA_8888, width, height);
            }
        }

        public void destroy() {
            valid = false;
            for (SurfaceHolder.Callback callback : getCallbacks()) callback.surfaceDestroyed(this);
        }

        @Override
        public Canvas lockCanvas() {
            if (!valid) return null;
            lock.lock();
            return new Canvas(bitmap);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            synchronized (this) {
                posted++;
                notifyAll();
            }
            lock.unlock();
        }

        /** Waits until the game thread has posted n more frames. */
        public synchronized void awaitFrames(int n) throws InterruptedException {
            int target = posted + n;
            while (posted < target) wait(10_000);
        }

        /** A copy of the last posted frame. */
        public Bitmap lastFrame() {
            lock.lock();
            try {
                return bitmap.copy(Bitmap.Config.ARGB_8888, false);
            } finally {
                lock.unlock();
            }
        }
    }
}
