package com.game.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

/**
 * A touchable button: a background, an icon and a text, each drawn into a width x height box
 * centred on x, y. Touches arrive from the UI thread and are read by the game thread each frame.
 */
public class GameButton {
    private Bitmap background, icon;
    private int x, y, alpha;
    private final int width, height;
    private final String text;
    private final Paint backgroundPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private volatile boolean pressed, clicked, locked;

    /**
     * kind is the caller's own tag for the button and does not change how it works. A textColor
     * or textSize of 0 and a null typeface take the defaults: white, half the height, bold.
     */
    public GameButton(int kind, Bitmap background, Bitmap icon, int x, int y, int width, int height,
                      int alpha, String text, int textColor, int textSize, Typeface typeface) {
        this.background = background;
        this.icon = icon;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.alpha = alpha;
        this.text = text;
        textPaint.setColor(textColor == 0 ? Color.WHITE : textColor);
        textPaint.setTextSize(textSize == 0 ? height / 2f : textSize);
        textPaint.setTypeface(typeface == null ? Typeface.DEFAULT_BOLD : typeface);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public void setIcon(Bitmap icon) {
        this.icon = icon;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    /** Ends a lock: the button takes touches again from this frame on. */
    public void update() {
        locked = false;
    }

    /** A pressed button is drawn a tenth smaller on each side, so a press shows. */
    public void draw(Canvas canvas, int dx, int dy) {
        int inset = pressed ? width / 10 : 0;
        Rect box = new Rect(x - width / 2 + dx + inset, y - height / 2 + dy + inset,
                x + width / 2 + dx - inset, y + height / 2 + dy - inset);
        if (background != null) {
            backgroundPaint.setAlpha(alpha);
            canvas.drawBitmap(background, null, box, backgroundPaint);
        }
        if (icon != null) canvas.drawBitmap(icon, null, box, null);
        if (text != null && !text.isEmpty()) {
            canvas.drawText(text, box.exactCenterX(),
                    box.exactCenterY() - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
        }
    }

    public boolean contains(int touchX, int touchY) {
        return Math.abs(touchX - x) <= width / 2 && Math.abs(touchY - y) <= height / 2;
    }

    /** action: 1 down, 2 move, 3 up. A down inside presses, an up inside a pressed button clicks. */
    public void onTouch(int touchX, int touchY, int action) {
        if (locked) return;
        if (action == 1 && contains(touchX, touchY)) pressed = true;
        if (action == 3) {
            if (pressed && contains(touchX, touchY)) clicked = true;
            pressed = false;
        }
    }

    public boolean isClicked() {
        return clicked;
    }

    public void release() {
        pressed = false;
        clicked = false;
    }

    /** Ignores touches until the next update(). */
    public void lock() {
        locked = true;
    }
}
