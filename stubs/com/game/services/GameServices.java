/*
 * STAND-IN for the ad and game services (interstitial ads and leaderboards), which are not
 * rebuilt here. It logs each interstitial it would show and keeps each leaderboard's best figure,
 * logging every submission with its value.
 */
package com.game.services;

import android.app.Activity;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public final class GameServices {
    private static final String TAG = "LASER-services";
    private static final Map<String, Long> best = new HashMap<>();

    private GameServices() {
    }

    public static void showInterstitial(Activity activity) {
        Log.i(TAG, "interstitial shown over " + activity.getClass().getSimpleName());
    }

    public static synchronized void submitScore(String board, long value) {
        Long old = best.get(board);
        if (old == null || value > old) best.put(board, value);
        Log.i(TAG, "leaderboard " + board + " <- " + value + " (best " + best.get(board) + ")");
    }
}
