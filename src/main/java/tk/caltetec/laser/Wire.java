package tk.caltetec.laser;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.game.engine.Utils;

/** A laser link between nodes nodeA and nodeB (their indices), drawn from start to end. */
public class Wire {
    public int nodeA, nodeB;
    public final Point start, end;
    /** The 45-degree sector from start to end: 0 right, 2 up, 4 left, 6 down. */
    public final int direction;
    private boolean crossed;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Wire(int nodeA, int nodeB, int width, int x1, int y1, int x2, int y2) {
        this.nodeA = nodeA;
        this.nodeB = nodeB;
        start = new Point(x1, y1);
        end = new Point(x2, y2);
        direction = Math.round(Utils.angleDegrees(x2 - x1, y2 - y1) / 45) % 8;
        paint.setStrokeWidth(width);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    public void setCrossed(boolean crossed) {
        this.crossed = crossed;
    }

    /** True when the two segments cross; wires that only share an end do not. */
    public boolean crosses(Wire other) {
        return side(other.start, other.end, start) * side(other.start, other.end, end) < 0
                && side(start, end, other.start) * side(start, end, other.end) < 0;
    }

    /** The sign tells on which side of the line a-b the point p lies; 0 is on it. */
    private static long side(Point a, Point b, Point p) {
        return Long.signum((long) (b.x - a.x) * (p.y - a.y) - (long) (b.y - a.y) * (p.x - a.x));
    }

    public void draw(Canvas canvas) {
        canvas.drawLine(start.x, start.y, end.x, end.y, paint);
    }
}
