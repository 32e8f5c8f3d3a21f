package tk.caltetec.laser;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/** An explosion burst that grows and fades a little on each frame it is drawn. */
public class Spark {
    public int alpha = 255;
    private final int x, y;
    private float radius;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Spark(int x, int y, int size) {
        this.x = x;
        this.y = y;
        radius = size / 2f;
        paint.setColor(Color.rgb(255, 160, 0));
    }

    public void draw(Canvas canvas) {
        paint.setAlpha(alpha);
        canvas.drawCircle(x, y, radius, paint);
        radius *= 1.06f;
        alpha -= 10;
    }
}
