package com.game.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

/** A bitmap centred on x, y that can be touched while active; a touch selects it with a ring. */
public class Sprite {
    public Bitmap bitmap;
    private int x, y, size;
    private boolean active, selected, touched;
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Sprite() {
        ring.setStyle(Paint.Style.STROKE);
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public void setSize(int size) {
        this.size = size;
    }

    /** The colour of the selection ring. */
    public void setColor(int color) {
        ring.setColor(color);
    }

    public void setBorderWidth(int width) {
        ring.setStrokeWidth(width);
    }

    public void activate() {
        active = true;
    }

    public void deactivate() {
        active = false;
    }

    public boolean isActive() {
        return active;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /** An active sprite is touched, and selected, when x, y lies in the size x size square around its centre. */
    public void checkTouch(int touchX, int touchY) {
        touched = active && Math.abs(touchX - x) <= size / 2 && Math.abs(touchY - y) <= size / 2;
        if (touched) selected = true;
    }

    public boolean isTouched() {
        return touched;
    }

    public void draw(Canvas canvas) {
        if (bitmap != null) canvas.drawBitmap(bitmap, x - bitmap.getWidth() / 2f, y - bitmap.getHeight() / 2f, null);
        if (selected) canvas.drawCircle(x, y, size / 2f, ring);
    }
}
