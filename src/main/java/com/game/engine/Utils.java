/*
 * Stateless static helpers: angle math, bitmap scaling and rotation, share and store intents,
 * ending the process, and sending play figures to leaderboards through GameServices. Each method
 * stands alone and none depends on another being called first.
 */
package com.game.engine;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Process;

import com.game.services.GameServices;

import tk.caltetec.laser.R;

public final class Utils {
    private Utils() {
    }

    /** The direction of dx, dy in 0..360 degrees, counter-clockwise from right; screen y grows down. */
    public static float angleDegrees(float dx, float dy) {
        // The sign of dy is flipped so that up on screen counts as positive: dx 0, dy -10 gives
        // atan2(10, 0) = 90, and dx -1, dy 1 gives -135, which becomes 225.
        float degrees = (float) Math.toDegrees(Math.atan2(-dy, dx));
        return degrees < 0 ? degrees + 360 : degrees;
    }

    public static Bitmap loadScaled(Context context, int resId, float ratioX, float ratioY) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
        // Each side is held to at least one pixel because createScaledBitmap rejects a zero size.
        // For example, a 3-pixel-wide bitmap at ratio 0.1 rounds to 0 and is drawn 1 wide.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * ratioX)),
                Math.max(1, Math.round(bitmap.getHeight() * ratioY)), true);
    }

    public static Bitmap rotate(Bitmap bitmap, float degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // This returns a new bitmap sized to the bounds of the turned image, so a 90-degree turn
        // swaps width and height; filtering smooths the edges.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static void share(Context context, String text) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        // FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an activity; the
        // chooser gets no title.
        context.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** Opens the maker's page on the app store. */
    public static void openMoreApps(Context context) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.urlmasapps)))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public static void exitApp() {
        // This ends the process at once, so no activity lifecycle callbacks run afterwards.
        Process.killProcess(Process.myPid());
    }

    /** Hands each figure to its own leaderboard; the two unnamed figures go to boards 6 and 7. */
    public static void submitStats(Context context, int level, int record, int clockLevel, int clockBlindLevel,
                                   int clockExplosionLevel, int board6, int board7, int gamesPlayed) {
        GameServices.submitScore("nivel", level);
        GameServices.submitScore("record", record);
        GameServices.submitScore("nivelreloj", clockLevel);
        GameServices.submitScore("nivelrelojblind", clockBlindLevel);
        GameServices.submitScore("nivelrelojexplosion", clockExplosionLevel);
        GameServices.submitScore("board6", board6);
        GameServices.submitScore("board7", board7);
        GameServices.submitScore("partidas", gamesPlayed);
    }
}
