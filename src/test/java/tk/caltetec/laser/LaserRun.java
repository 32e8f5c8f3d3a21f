/*
 * Drives the Laser activity under Robolectric as a player would. It builds the activity and gives
 * its view a bitmap-backed surface holder sized to the display. It then performs each step in turn
 * as frames, touches, lifecycle calls or PNG snapshots. After every step it prints the activities
 * the app started, and it stops early once the app has killed its own process. Progress is printed
 * to standard output as STEP, SHOT, ACTIVITY and EXIT lines.
 */
package tk.caltetec.laser;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Process;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command: runs the app as a player would, with Robolectric as the host and a Bitmap
 * as the screen. Steps come from -Dsteps, separated by ';': wait N, tap X Y, swipe X1 Y1 X2 Y2,
 * back, pause, resume, shot NAME (writes target/run/NAME.png). The run ends when the app ends its process.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SurfaceShadow.class, qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaserRun {
    private ActivityController<Laser> controller;
    private View view;
    private SurfaceShadow.BitmapHolder holder;
    private int width, height;

    @Test
    public void run() throws Exception {
        // This sends Android Log output to standard output, next to the step lines.
        ShadowLog.stream = System.out;
        // Robolectric's MediaPlayer needs media info for each source it opens. Every source gets a
        // 2500 ms length and no preparation delay, so the music can be created.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2500, 0));
        controller = Robolectric.buildActivity(Laser.class).setup();
        view = ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        // SurfaceShadow is registered in @Config, so extracting the view's shadow yields it and
        // its holder.
        holder = ((SurfaceShadow) Shadow.extract(view)).holder;
        DisplayMetrics metrics = controller.get().getResources().getDisplayMetrics();
        width = metrics.widthPixels;
        height = metrics.heightPixels;
        // The surface exists before the first step, so frames can be drawn from the start.
        holder.create(width, height);
        String steps = System.getProperty("steps", "").trim();
        if (steps.isEmpty()) steps = "wait 70; shot start";
        for (String step : steps.split(";")) {
            // Each step splits on runs of whitespace, so "swipe 10 20 300 20" gives five words
            // with the verb first. A step with too few numbers throws.
            String[] word = step.trim().split("\\s+");
            System.out.println("STEP " + step.trim());
            switch (word[0]) {
                case "wait": frames(Integer.parseInt(word[1])); break;
                case "tap": gesture(num(word[1]), num(word[2]), num(word[1]), num(word[2])); break;
                case "swipe": gesture(num(word[1]), num(word[2]), num(word[3]), num(word[4])); break;
                // Back only sets a flag that GameView reads on a frame, so two frames follow to
                // let it act.
                case "back": controller.get().onBackPressed(); frames(2); break;
                // The surface goes away after pause and stop, as it does when the app leaves the
                // screen.
                case "pause": controller.pause().stop(); holder.destroy(); break;
                // The surface comes back before any frames are drawn, so the game has something to
                // draw on.
                case "resume": controller.restart().resume(); holder.create(width, height); frames(2); break;
                case "shot": shot(word[1]); break;
                default: throw new IllegalArgumentException("unknown step: " + step);
            }
            reportStartedActivities();
            // Robolectric records killProcess instead of ending the JVM, so the loop checks for it
            // and stops.
            if (ShadowProcess.wasKilled(Process.myPid())) {
                System.out.println("EXIT the app ended its process");
                break;
            }
        }
        // Pausing the activity lets GameView end its drawing thread before the test returns.
        controller.pause();
    }

    private static float num(String text) {
        return Float.parseFloat(text);
    }

    private void frames(int n) throws InterruptedException {
        holder.awaitFrames(n);
        // Idling the main looper runs any work the frames posted to the UI thread.
        shadowOf(controller.get().getMainLooper()).idle();
    }

    private void gesture(float x1, float y1, float x2, float y2) throws InterruptedException {
        long down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, x1, y1);
        // Three frames pass between down and move so the game sees the press first. A tap moves
        // and lifts at the same point, and all three events share one down time.
        frames(3);
        touch(down, MotionEvent.ACTION_MOVE, x2, y2);
        frames(1);
        touch(down, MotionEvent.ACTION_UP, x2, y2);
        frames(2);
    }

    private void touch(long downTime, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private void shot(String name) throws Exception {
        File file = new File("target/run/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            holder.lastFrame().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("SHOT " + file.getPath());
    }

    private void reportStartedActivities() {
        Intent intent;
        while ((intent = shadowOf(controller.get()).getNextStartedActivity()) != null) {
            // A chooser carries the real intent in EXTRA_INTENT, so the shared text is read from
            // that inner intent.
            Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            Intent shown = inner != null ? inner : intent;
            System.out.println("ACTIVITY " + intent.getAction() + " data=" + shown.getData()
                    + " text=" + shown.getStringExtra(Intent.EXTRA_TEXT));
        }
    }
}
