/*
 * Checks the rules that play rests on: wires crossing, the direction sector of a swipe, neighbour
 * linking, the conditions for victory, the shape of generated puzzles, and button clicks. Some
 * tests call the game view directly, with no input, so that each rule is tested apart from the
 * screen flow.
 */
package tk.caltetec.laser;

import android.view.MotionEvent;

import com.game.engine.GameButton;
import com.game.engine.Prefs;
import com.game.engine.Utils;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules that play rests on. */
public class RulesTest extends GameHarness {

    /**
     * Builds a wire between two points; the first three arguments are fixed and do not matter to
     * these checks.
     */
    static Wire wire(int x1, int y1, int x2, int y2) {
        return new Wire(0, 1, 4, x1, y1, x2, y2);
    }

    @Test
    public void wiresCrossOnlyWhenTheSegmentsCross() {
        // An X shape crosses. Segments that share only the endpoint (10,10), parallel segments,
        // and collinear segments that meet end to end do not cross.
        assertTrue(wire(0, 0, 10, 10).crosses(wire(10, 0, 0, 10)));
        assertFalse(wire(0, 0, 10, 10).crosses(wire(10, 10, 20, 0)));
        assertFalse(wire(0, 0, 10, 0).crosses(wire(0, 10, 10, 10)));
        assertFalse(wire(0, 0, 10, 0).crosses(wire(10, 0, 20, 0)));
    }

    @Test
    public void wireDirectionIsTheSectorWithScreenYDown() {
        // Sectors run counterclockwise from +x in steps of 45°. With screen y pointing down,
        // (0,-10) is straight up, which is sector 2 and 90°.
        int[][] ends = {{10, 0}, {10, -10}, {0, -10}, {-10, -10}, {-10, 0}, {-10, 10}, {0, 10}, {10, 10}};
        for (int sector = 0; sector < 8; sector++) {
            assertEquals(sector, wire(50, 50, 50 + ends[sector][0], 50 + ends[sector][1]).direction);
        }
        assertEquals(90f, Utils.angleDegrees(0, -10), 0.01f);
        assertEquals(225f, Utils.angleDegrees(-10, 10), 0.01f);
        assertEquals(315f, Utils.angleDegrees(10, 10), 0.01f);
    }

    @Test
    public void swipesInTheEightDirectionsLinkThoseNeighbours() {
        start(true);
        play(120, 160, 120, 160);
        // Node 4 is the middle of a board three nodes wide, so it has all eight neighbours.
        Node centre = nodes().get(4);
        int[][] steps = {{1, 0}, {1, -1}, {0, -1}, {-1, -1}, {-1, 0}, {-1, 1}, {0, 1}, {1, 1}};
        for (int[] step : steps) {
            swipe(centre.getSprite().getX(), centre.getSprite().getY(),
                    centre.getSprite().getX() + 40 * step[0], centre.getSprite().getY() + 40 * step[1]);
            // The last linked node is the one the swipe just reached; its column and row differ
            // from the centre by that step.
            Node linked = centre.linkedNodes.get(centre.linkedNodes.size() - 1);
            assertEquals(centre.column + step[0], linked.column);
            assertEquals(centre.row + step[1], linked.row);
        }
    }

    @Test
    public void victoryNeedsCountsNoCrossingAndNodeZeroReach() {
        start(true);
        play(120, 160, 120, 160);
        List<Node> nodes = nodes();
        solveWithSnake(3);
        assertTrue(view.isConnected());
        assertTrue(view.checkVictory());
        nodes.get(7).requiredLinks++;
        assertFalse(view.checkVictory());
        nodes.get(7).requiredLinks--;
        // Node 0 at (0,0) to node 4 at (1,1), and node 1 at (1,0) to node 3 at (0,1), are crossing
        // diagonals. The board is refused even after the counts are set to match.
        view.toggleWire(0, 4);
        view.toggleWire(1, 3);
        for (Node node : nodes) node.requiredLinks = node.links;
        assertFalse(view.checkVictory());
        view.toggleWire(0, 4);
        view.toggleWire(1, 3);
        // Removing the 4–5 wire splits the board, so the connection check fails. Mode 5 still
        // accepts the board without it.
        view.toggleWire(4, 5);
        for (Node node : nodes) node.requiredLinks = node.links;
        assertFalse(view.isConnected());
        assertFalse(view.checkVictory());
        view.gameMode = 5;
        assertTrue(view.checkVictory());
    }

    @Test
    public void generatedPuzzlesFitTheGridAndKeepTheirCounts() throws Exception {
        start(true);
        play(120, 160, 120, 160);
        // Sets the private newGame flag through reflection, so that generateLevel builds a fresh
        // board for each level. Generation is retried until it returns true.
        java.lang.reflect.Field newGame = GameView.class.getDeclaredField("newGame");
        newGame.setAccessible(true);
        for (int level = 1; level <= 6; level++) {
            Prefs.putInt(view.getContext(), "nivel", level);
            newGame.set(view, true);
            while (!view.generateLevel(canvas)) ;
            List<Node> nodes = nodes();
            // The board has (level+3)·(level+2) nodes: 12 at level 1 and 72 at level 6. The last
            // node is type 9.
            assertEquals((level + 3) * (level + 2), nodes.size());
            assertEquals(9, nodes.get(nodes.size() - 1).getType());
            assertTrue(wires().isEmpty());
            int sum = 0;
            for (Node node : nodes) {
                assertTrue(node.requiredLinks >= 1 && node.requiredLinks <= view.countNeighbors(node));
                assertEquals(node.requiredLinks, node.savedLinks);
                assertEquals(0, node.links);
                sum += node.requiredLinks;
            }
            // Each wire adds one link to both of its ends, so the required counts of a solvable
            // board always add up to an even number.
            assertEquals(0, sum % 2);
        }
    }

    @Test
    public void buttonsClickOncePerTapAndIgnoreTapsWhileLocked() {
        // A 20×20 button centred at (50,50).
        GameButton button = new GameButton(22, null, null, 50, 50, 20, 20, 255, "", 0, 0, null);
        button.onTouch(50, 50, 1);
        // A release at (80,80) lands outside the button, so there is no click. A press and release
        // both inside make a click, and release() clears it.
        button.onTouch(80, 80, 3);
        assertFalse(button.isClicked());
        button.onTouch(45, 55, 1);
        button.onTouch(55, 45, 3);
        assertTrue(button.isClicked());
        button.release();
        assertFalse(button.isClicked());
        // While the button is locked, taps are ignored; update() makes it respond again.
        button.lock();
        button.onTouch(50, 50, 1);
        button.onTouch(50, 50, 3);
        assertFalse(button.isClicked());
        button.update();
        button.onTouch(50, 50, 1);
        button.onTouch(50, 50, 3);
        assertTrue(button.isClicked());
    }

    @Test
    public void aTapDuringAFadeIsDropped() {
        start(true);
        // A tap three frames into a fade is dropped, so play ends in state 5, not the state that
        // the second tap would open.
        tap(180, 417);
        frames(3);
        tap(270, 182);
        settle();
        assertEquals(5, state());
    }
}
