package com.game.engine;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import tk.caltetec.laser.R;

/**
 * The data policy screen. It blocks the game until the player presses Accept, which is saved
 * under "politicaDatos".
 */
public final class PrivacyPolicy {
    public static boolean accepted;
    public static GameButton acceptButton;
    private static final String[] LINES = {
            "This game keeps your settings",
            "and progress on this device.",
            "Your levels and games played",
            "go to the game service's",
            "leaderboards. Ads are shown",
            "between rounds.",
    };

    private PrivacyPolicy() {
    }

    /** Draws the policy; a press at x, y inside the accept button accepts it. */
    public static void draw(Context context, Canvas canvas, boolean pressed, int x, int y) {
        int width = canvas.getWidth(), height = canvas.getHeight();
        if (acceptButton == null) {
            acceptButton = new GameButton(22, null, BitmapFactory.decodeResource(context.getResources(), R.drawable.botonverder),
                    width / 2, height * 3 / 4, width / 2, height / 12, 255, "Accept", 0, 0, null);
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(Color.WHITE);
        paint.setTextSize(width / 10f);
        canvas.drawText("Privacy", width / 2f, height / 6f, paint);
        paint.setTextSize(width / 16f);
        for (int i = 0; i < LINES.length; i++) {
            canvas.drawText(LINES[i], width / 2f, height * (5 + i) / 18f, paint);
        }
        acceptButton.setX(width / 2);
        acceptButton.setY(height * 3 / 4);
        acceptButton.update();
        acceptButton.draw(canvas, 0, 0);
        if (pressed && acceptButton.contains(x, y)) {
            accepted = true;
            Prefs.putBoolean(context, "politicaDatos", true);
        }
    }

    /** Lets go of the accept button, so a press it caught while hidden does not show later. */
    public static void update() {
        if (acceptButton != null) acceptButton.release();
    }
}
