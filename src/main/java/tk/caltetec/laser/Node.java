package tk.caltetec.laser;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.game.engine.Sprite;

import java.util.ArrayList;
import java.util.List;

/** One cell of the puzzle grid: how many links it has and needs, and the nodes it is wired to. */
public class Node {
    public int column, row, links, requiredLinks, savedLinks, size;
    public boolean connected;
    public boolean showCount = true;
    public final List<Node> linkedNodes = new ArrayList<>();
    private final Sprite sprite = new Sprite();
    private int type, index;
    private final Paint countPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Node() {
        countPaint.setColor(Color.BLACK);
        countPaint.setTypeface(Typeface.DEFAULT_BOLD);
        countPaint.setTextAlign(Paint.Align.CENTER);
    }

    public Sprite getSprite() {
        return sprite;
    }

    /** 1..9 as on a numeric keypad: corners 1 3 7 9, edges 2 4 6 8, inside 5. */
    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void link(Node node) {
        linkedNodes.add(node);
    }

    public void unlink(Node node) {
        linkedNodes.remove(node);
    }

    /** Marks this node and, through its links, every node it reaches. */
    public void markConnected() {
        connected = true;
        for (Node node : linkedNodes) {
            if (!node.connected) node.markConnected();
        }
    }

    /**
     * Red when over its count (a lost node too), green when met, blue when cut off from node 0,
     * yellow when short. Exploded nodes are not drawn.
     */
    public void draw(Canvas canvas) {
        if (!sprite.isActive()) return;
        sprite.draw(canvas);
        Bitmap state = links > requiredLinks ? GameView.nodeRed
                : links == requiredLinks ? GameView.nodeGreen
                : !connected ? GameView.nodeBlue : GameView.nodeYellow;
        canvas.drawBitmap(state, sprite.getX() - state.getWidth() / 2f, sprite.getY() - state.getHeight() / 2f, null);
        if (showCount) {
            countPaint.setTextSize(size / 2f);
            canvas.drawText(String.valueOf(requiredLinks), sprite.getX(),
                    sprite.getY() - (countPaint.ascent() + countPaint.descent()) / 2, countPaint);
        }
    }
}
