/*
 * Runs a grid puzzle on a SurfaceView: nodes laid out in rows and columns must be joined by
 * straight links to their eight neighbours until each node has exactly its required number of
 * links, no two links cross and, outside the explosion modes, every node is reachable from node 0.
 * Each call to update(Canvas) draws one frame: a logo splash and one-time setup first, then a
 * privacy gate, then the screen picked by state. Screens never switch state directly; they set
 * nextState and start a fade, and the fade step at the end of update swaps the state at full
 * darkness and builds a fresh level when newGame is set. Touches arrive through onTouchEvent,
 * which only stores coordinates and flags for the frame code, and a finger lift makes drawGame
 * toggle the link in the swipe direction. Levels are made by randomly linking a grid until it is
 * solved, keeping each node's link count as its requirement and then removing the links.
 */
package tk.caltetec.laser;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.game.engine.GameButton;
import com.game.engine.Prefs;
import com.game.engine.PrivacyPolicy;
import com.game.engine.SoundPlayer;
import com.game.engine.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Touch fields are written from onTouchEvent and read by the frame code, and several fields
 * (reset, level, the shared bitmaps) are static, so they are shared by every instance and
 * reachable without one.
 */
public class GameView extends SurfaceView implements SurfaceHolder.Callback {

    private GameThread gameThread;
    /**
     * Gates every Log.d call in the class; when false nothing here is logged.
     */
    private boolean debug = true;

    private LevelMenu levelMenu;
    public Bitmap normalModeIcon, blindModeIcon, normalExplosionIcon, normalClockIcon, clockExplosionIcon, blindClockIcon;
    int bestClockLevel, bestBlindLevel, bestExplosionLevel;
    /**
     * One-shot request to leave the current screen; each screen that sees it clears it and fades
     * out: help, level select, mode select, the state 6 screen and the game go to the main menu,
     * the main menu goes to state 8, which exits, and on the privacy screen it quits the app at
     * once. The help screen's OK button raises it itself.
     */
    public static boolean reset;
    /**
     * Grid size parameter: level n has n+3 rows and n+2 columns, so level 1 is 4 rows of 3. The 5
     * here is replaced at setup by the saved "nivel" value, with 0 raised to 1.
     */
    public static int level = 5;
    public static int recordScore, gamesPlayed;
    public static Bitmap buttonCircle, buttonSquareOff, buttonSquareOn;
    public GameButton playButton, soundButton, backButton, okButton, forwardButton, reloadButton, planeButton, privacyButton, helpButton, shareButton;
    /**
     * Frames the logo splash stays up before setup runs; update lowers it by one per call.
     */
    private int splashFrames = 60;

    public static Context context;
    /**
     * Frames left in the victory banner: set to 100 on a win and counted down each frame; at 1 the
     * fade to the next screen starts.
     */
    int victoryTimer;
    /**
     * The same countdown for the defeat banner, started when lost is raised; it stops at 1, where
     * the fade out begins.
     */
    int defeatTimer;
    /**
     * Last touch position and its action code (1 down, 2 move, 3 up), forwarded to every button.
     */
    int touchX, touchY, touchAction;
    /**
     * Point where the current press began; node selection and the privacy screen test this point,
     * not the lift point.
     */
    private int touchDownX = 0;
    private int touchDownY = 0;
    /**
     * Point where the last press ended; together with the down point it gives the swipe direction.
     */
    private int touchUpX = 0;
    private int touchUpY = 0;
    /**
     * touchPressed is true between down and up; touchReleased is raised on up and cleared by
     * drawGame when it handles the swipe; inTouchEvent makes onTouchEvent skip processing while it
     * is already set.
     */
    boolean touchPressed = false;
    boolean touchMoveFlag = false;
    boolean touchReleased = false;
    boolean inTouchEvent = false;
    private int animTick = 0;
    /**
     * State changes only at the fade peak in update, where nextState is copied in.
     */
    private int state = 0; //0 menu principal, 1 juego, 4 sel_nivel, 5 seleccion modo, 6 menu tras partida, 7 ayuda, 8 salida
    /**
     * Fade level and direction for the full-screen black overlay. A negative step lightens the
     * overlay each frame and stops at 1; a screen starts a fade out by making the step positive
     * and adding twice the step, because with alpha at 1 and step 18 the test alpha > step in
     * update would fail and the fade would never begin. Once alpha passes 250 the state switches
     * and the step turns negative again. Starting at 220 with -18 makes the first screen fade in.
     */
    private int fadeAlpha = 220;
    private int fadeStep = -18;
    /**
     * Screen to show once the current fade out reaches full darkness.
     */
    private int nextState = 0;
    /**
     * Index into nodes of the node under the swipe start, or -1 when the press hit no node.
     */
    int selectedNode = -1;
    /**
     * Grid nodes in row-major order; a node's position in this list is its identity, used as nodeA
     * and nodeB in every Wire and passed to toggleWire. generateLevel rebuilds it.
     */
    private List<Node> nodes;
    /**
     * Current links; toggleWire keeps at most one wire per node pair, in either order.
     */
    private List<Wire> wires;
    /**
     * Explosion effects, each removed once its alpha drops below 5.
     */
    private List<Spark> sparks;
    private List<Wire> unusedWires;
    /**
     * Set once the splash has ended and the setup step in update has run.
     */
    private boolean initialized = false;
    /**
     * While true, toggleWire changes both nodes' requiredLinks along with their links and plays no
     * sound, which is how generateLevel builds requirements and how explosions lower them; at the
     * fade peak it also makes update build a new level and then clear it.
     */
    private boolean newGame = false;
    boolean paused = false;
    Paint paint;
    /**
     * Every button made in loadMenuBitmaps; each gets touch events and is released and locked
     * while the fade overlay is visible.
     */
    public List<GameButton> buttons = new ArrayList<>();
    private String avgFps;
    Bitmap logoImage, backgroundImage, rotatingBackground, titleImage,
    node1Bitmap, node2Bitmap, node3Bitmap, node4Bitmap, node6Bitmap, node7Bitmap, node8Bitmap, node9Bitmap,
    redButtonLarge, blueButton, blueButtonSmall, greenButton, cannonImage;
    static Bitmap node5Bitmap, nodeRed, nodeBlue, nodeGreen, nodeOrange, nodeYellow,
            reloadIcon, forwardIcon, backIcon;
    public static Bitmap planeIcon, privacyIcon, playIcon, soundIcon, soundOffIcon, startIcon, nodeOrangeIcon, shareIcon, helpIcon;
    /**
     * At the fade peak, when it is below 1, it is refilled to 3 and
     * Laser.instance.onAttemptsExhausted() is called.
     */
    int attemptsLeft = 3; //se descuenta en victoria y derrota, al llegar a 0 se recarga a 3
    int gameMode = 0; //0 ninguno, 1 normal, 2 ciego, 4 reloj, 5 explosion, 6 reloj-explosion, 7 reloj-ciego
    Bitmap laserSmoke, verticalSmoke, diagonalSmoke, diagonalSmokeAlt;
    Random random;
    /**
     * Seconds left in clock modes, set to level * 30 + 30; level 3 gives 120.
     */
    int countdown = 0;
    /**
     * Time of the last countdown tick; the next tick comes once more than 1000 ms have passed.
     */
    long lastTickMillis;
    boolean won = false;
    boolean lost = false;
    /**
     * Beam from the top edge to node 0, made on first use by drawCannon and moved onto node 0
     * every frame.
     */
    Wire cannon = null;
    /**
     * Top edge of the cannon image; reset to minus its height for each new level so it slides down
     * from above the screen.
     */
    int cannonY = 0;
    /**
     * Grows by 0.03 per frame in drawRotatingBackground and resets to 0 once past 360.
     */
    float angle = 0; //angulo en radianes para el fondo rotatorio
    int frameDelay = 20;

    public GameView(Context context) {

        // A statement may not come before super(...), so the static context is set inside the
        // argument; Prefs, Utils and sound calls elsewhere use it.
        super(GameView.context = context);

        if (debug) Log.d("LASER-INICIADO  ", "Main");

        // Registers this view for surface callbacks, so surfaceCreated starts the game thread.
        getHolder().addCallback(this);

        setFocusable(true);
    }

    /**
     * Runs once, in the setup step of update after the splash, so greenButton has already been
     * scaled by loadUiBitmaps. Icons are decoded at native size and each button is built with a
     * canvas-relative size; the positions passed here are overwritten every frame by the screens
     * that draw the buttons. A second call would add a second set of buttons to the list.
     */
    void loadMenuBitmaps(Canvas canvas) {
        int canvasWidth = canvas.getWidth(), canvasHeight = canvas.getHeight();
        titleImage = BitmapFactory.decodeResource(getResources(), R.drawable.fondotitulo);
        playIcon = BitmapFactory.decodeResource(getResources(), R.drawable.playaz);
        soundIcon = BitmapFactory.decodeResource(getResources(), R.drawable.sonido);
        soundOffIcon = BitmapFactory.decodeResource(getResources(), R.drawable.sonidono);
        privacyIcon = BitmapFactory.decodeResource(getResources(), R.drawable.privacidad);
        planeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.pisplayavioncin);
        shareIcon = BitmapFactory.decodeResource(getResources(), R.drawable.share);
        helpIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ayuda);
        nodeOrangeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.bnaranja);
        reloadIcon = BitmapFactory.decodeResource(getResources(), R.drawable.reload);
        forwardIcon = BitmapFactory.decodeResource(getResources(), R.drawable.forward);
        backIcon = BitmapFactory.decodeResource(getResources(), R.drawable.back);
        normalModeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.normal);
        blindModeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.blind);
        normalExplosionIcon = BitmapFactory.decodeResource(getResources(), R.drawable.normalexplosion);
        normalClockIcon = BitmapFactory.decodeResource(getResources(), R.drawable.normalreloj);
        clockExplosionIcon = BitmapFactory.decodeResource(getResources(), R.drawable.relojexplosion);
        blindClockIcon = BitmapFactory.decodeResource(getResources(), R.drawable.blindreloj);
        buttonCircle = BitmapFactory.decodeResource(getResources(), R.drawable.fbotonredondotech);
        buttonSquareOff = BitmapFactory.decodeResource(getResources(), R.drawable.fbotoncuadradotechoff);
        buttonSquareOn = BitmapFactory.decodeResource(getResources(), R.drawable.fbotoncuadradotechon);
        //botones se crean aquí según el tamaño del canvas
        buttons.add(playButton = new GameButton(21, startIcon, playIcon, canvasWidth / 2, canvasHeight * 10/13, canvasWidth / 4, canvasWidth / 4, 200, "", 0, 0, null));
        buttons.add(planeButton = new GameButton(22, buttonCircle, planeIcon, canvasWidth / 5, canvasHeight * 7/13, canvasWidth / 4, canvasWidth / 4, 80, "", 0, 0, null));
        buttons.add(shareButton = new GameButton(22, buttonCircle, shareIcon, canvasWidth * 2/5, canvasHeight * 7/13, canvasWidth / 4, canvasWidth / 4, 80, "", 0, 0, null));
        buttons.add(privacyButton = new GameButton(22, buttonCircle, privacyIcon, canvasWidth * 3/5, canvasHeight * 7/13, canvasWidth / 4, canvasWidth / 4, 80, "", 0, 0, null));
        buttons.add(soundButton = new GameButton(22, buttonCircle, soundIcon, canvasWidth * 4/5, canvasHeight * 7/13, canvasWidth / 4, canvasWidth / 4, 80, "", 0, 0, null));
        buttons.add(helpButton = new GameButton(22, buttonCircle, helpIcon, canvasWidth * 4/5, canvasHeight * 7/13, canvasWidth / 4, canvasWidth / 4, 80, "", 0, 0, null));
        buttons.add(reloadButton = new GameButton(22, buttonSquareOn, reloadIcon, canvasWidth * 4/5, canvasHeight * 7/14, canvasWidth / 4, canvasWidth / 4, 80, "", 0, 0, null));
        buttons.add(forwardButton = new GameButton(22, buttonSquareOn, forwardIcon, canvasWidth * 4/5, canvasHeight * 7/14, canvasWidth / 4, canvasWidth / 4, 80, "", 0, 0, null));
        buttons.add(backButton = new GameButton(22, buttonSquareOn, backIcon, canvasWidth * 4/5, canvasHeight * 7/14, canvasWidth / 4, canvasWidth / 4, 80, "", 0, 0, null));
        // OK carries its text from resources and uses greenButton as its image, sized half the
        // width by a twelfth of the height.
        buttons.add(okButton = new GameButton(22, null, greenButton, canvasWidth * 4/5, canvasHeight * 7/14, canvasWidth / 2, canvasHeight / 12, 80, getResources().getString(R.string.ok), 0, 0, null));
        buttons.add(normalModeButton = new GameButton(22, buttonSquareOn, normalModeIcon, canvasWidth * 4/5, canvasHeight * 7/14, canvasWidth / 3, canvasWidth / 3, 80, "", 0, 0, null));
        buttons.add(blindModeButton = new GameButton(22, buttonSquareOn, blindModeIcon, canvasWidth * 4/5, canvasHeight * 7/14, canvasWidth / 3, canvasWidth / 3, 80, "", 0, 0, null));
        buttons.add(explosionModeButton = new GameButton(22, buttonSquareOn, normalExplosionIcon, canvasWidth * 4/5, canvasHeight * 7/14, canvasWidth / 3, canvasWidth / 3, 80, "", 0, 0, null));
        buttons.add(clockModeButton = new GameButton(22, buttonSquareOn, normalClockIcon, canvasWidth * 4/5, canvasHeight * 7/14, canvasWidth / 3, canvasWidth / 3, 80, "", 0, 0, null));
        buttons.add(clockExplosionButton = new GameButton(22, buttonSquareOn, clockExplosionIcon, canvasWidth * 4/5, canvasHeight * 7/14, canvasWidth / 3, canvasWidth / 3, 80, "", 0, 0, null));
        buttons.add(clockBlindButton = new GameButton(22, buttonSquareOn, blindClockIcon, canvasWidth * 4/5, canvasHeight * 7/14, canvasWidth / 3, canvasWidth / 3, 80, "", 0, 0, null));
    }

    /**
     * Mode buttons, assigned in loadMenuBitmaps and placed in a two-by-three grid by
     * drawModeSelect.
     */
    GameButton normalModeButton, blindModeButton, explosionModeButton, clockModeButton, clockExplosionButton, clockBlindButton;

    /**
     * Scans all nodes for the active node in the same column one row up; returns null on the top
     * row or when that node has exploded. Each of the eight lookups is a linear scan, so one full
     * neighbour count costs eight passes over the grid.
     */
    Node neighborAbove(Node node) {
        for (Node neighbor : nodes) {
            if (node.column == neighbor.column && node.row - 1 == neighbor.row && neighbor.getSprite().isActive()) return neighbor;
        }
        return null;
    }

    /**
     * Same scan one row down; null on the bottom row or when that node is inactive.
     */
    Node neighborBelow(Node node) {
        for (Node neighbor : nodes) {
            if (node.column == neighbor.column && node.row + 1 == neighbor.row && neighbor.getSprite().isActive()) return neighbor;
        }
        return null;
    }

    /**
     * Same scan one column left in the same row.
     */
    Node neighborLeft(Node node) {
        for (Node neighbor : nodes) {
            if (node.column - 1 == neighbor.column && node.row == neighbor.row && neighbor.getSprite().isActive()) return neighbor;
        }
        return null;
    }

    /**
     * Same scan one column right in the same row.
     */
    Node neighborRight(Node node) {
        for (Node neighbor : nodes) {
            if (node.column + 1 == neighbor.column && node.row == neighbor.row && neighbor.getSprite().isActive()) return neighbor;
        }
        return null;
    }

    /**
     * Diagonal scan one column left and one row up; the other three diagonal lookups differ only
     * in the signs of the offsets.
     */
    Node neighborTopLeft(Node node) {
        for (Node neighbor : nodes) {
            if (node.column - 1 == neighbor.column && node.row - 1 == neighbor.row && neighbor.getSprite().isActive()) return neighbor;
        }
        return null;
    }

    Node neighborTopRight(Node node) {
        for (Node neighbor : nodes) {
            if (node.column + 1 == neighbor.column && node.row - 1 == neighbor.row && neighbor.getSprite().isActive()) return neighbor;
        }
        return null;
    }

    Node neighborBottomLeft(Node node) {
        for (Node neighbor : nodes) {
            if (node.column - 1 == neighbor.column && node.row + 1 == neighbor.row && neighbor.getSprite().isActive()) return neighbor;
        }
        return null;
    }

    Node neighborBottomRight(Node node) {
        for (Node neighbor : nodes) {
            if (node.column + 1 == neighbor.column && node.row + 1 == neighbor.row && neighbor.getSprite().isActive()) return neighbor;
        }
        return null;
    }

    /**
     * Called during generation, while newGame is true, so every toggle also changes both nodes'
     * requiredLinks. For each of the eight directions a coin flip decides whether to toggle the
     * link to that neighbour, which may add or remove it. Orthogonal toggles are kept as they are;
     * each diagonal toggle is tested with checkNoCrossings over all wires and toggled back when
     * any crossing exists.
     */
    void shuffleWires(Node node) {
        Node neighbor;
        if (random.nextBoolean()) {
            neighbor = neighborRight(node);
            if (neighbor != null) {
                // nodes.indexOf returns the list position, which is the index toggleWire expects.
                toggleWire(nodes.indexOf(node), nodes.indexOf(neighbor));
            }
        }
        if (random.nextBoolean()) {
            neighbor = neighborBelow(node);
            if (neighbor != null) {
                toggleWire(nodes.indexOf(node), nodes.indexOf(neighbor));
            }
        }
        if (random.nextBoolean()) {
            neighbor = neighborLeft(node);
            if (neighbor != null) {
                toggleWire(nodes.indexOf(node), nodes.indexOf(neighbor));
            }
        }
        if (random.nextBoolean()) {
            neighbor = neighborAbove(node);
            if (neighbor != null) {
                toggleWire(nodes.indexOf(node), nodes.indexOf(neighbor));
            }
        }
        //para probar los check se prueba uno, si cruza se hace toggle de nuevo para quitar
        if (random.nextBoolean()) {
            neighbor = neighborBottomRight(node);
            if (neighbor != null) {
                toggleWire(nodes.indexOf(node), nodes.indexOf(neighbor));
                // A second toggle restores the previous state exactly, undoing a link just added
                // or restoring one just removed, together with the counts and link lists.
                if (!checkNoCrossings()) toggleWire(nodes.indexOf(node), nodes.indexOf(neighbor));
            }
        }
        if (random.nextBoolean()) {
            neighbor = neighborBottomLeft(node);
            if (neighbor != null) {
                toggleWire(nodes.indexOf(node), nodes.indexOf(neighbor));
                if (!checkNoCrossings()) toggleWire(nodes.indexOf(node), nodes.indexOf(neighbor));
            }
        }
        if (random.nextBoolean()) {
            neighbor = neighborTopLeft(node);
            if (neighbor != null) {
                toggleWire(nodes.indexOf(node), nodes.indexOf(neighbor));
                if (!checkNoCrossings()) toggleWire(nodes.indexOf(node), nodes.indexOf(neighbor));
            }
        }
        if (random.nextBoolean()) {
            neighbor = neighborTopRight(node);
            if (neighbor != null) {
                toggleWire(nodes.indexOf(node), nodes.indexOf(neighbor));
                if (!checkNoCrossings()) toggleWire(nodes.indexOf(node), nodes.indexOf(neighbor));
            }
        }
    }

    /**
     * Matches the pair in either order, so (3,7) and (7,3) are the same link. An existing link is
     * removed and both nodes' counts drop; otherwise a wire is added between the two sprite
     * positions and both counts rise. The new wire's thickness is a tenth of the corner bitmap's
     * height, so loadLevelBitmaps must have run first.
     */
    void toggleWire(int indexA, int indexB) {
        for (Wire wire : wires) { //si ya quedó conectado borra conexión
            if ((wire.nodeA == indexA && wire.nodeB == indexB) || (wire.nodeA == indexB && wire.nodeB == indexA)) { //conexión definida por los índices de los nodos
                // The method returns right after this removal; carrying on with the for-each loop
                // over a list that was just changed would throw ConcurrentModificationException.
                wires.remove(wire);
                nodes.get(indexA).links--;
                nodes.get(indexB).links--;
                // During generation the requirement follows the link, so when generation ends each
                // node's requiredLinks equals its link count in the solved grid.
                if (newGame) {
                    nodes.get(indexA).requiredLinks--;
                    nodes.get(indexB).requiredLinks--;
                } else {
                    SoundPlayer.play(SoundPlayer.UNLINK); //sound
                }
                // Both sides are updated so the link relation stays symmetric.
                nodes.get(indexA).unlink(nodes.get(indexB));
                nodes.get(indexB).unlink(nodes.get(indexA));
                return; //return también sale del método si se cumple la condición en la lista
            }
        }
        //no encontró conexión y por eso sigue en ejecución -> crea conexión entre dos puntos
        wires.add(new Wire(indexA,
                indexB,
                node1Bitmap.getHeight() / 10,
                nodes.get(indexA).getSprite().getX(), nodes.get(indexA).getSprite().getY(),
                nodes.get(indexB).getSprite().getX(), nodes.get(indexB).getSprite().getY()));
        nodes.get(indexA).links++;
        nodes.get(indexB).links++;
        if (newGame) {
            nodes.get(indexA).requiredLinks++;
            nodes.get(indexB).requiredLinks++;
        } else {
            SoundPlayer.play(SoundPlayer.LINK); //sound
        }
        nodes.get(indexA).link(nodes.get(indexB));
        nodes.get(indexB).link(nodes.get(indexA));
    }

    /**
     * Explodes one node: adds a spark at its position, plays the explosion sound, removes every
     * wire touching it and deactivates it so neighbour lookups skip it. newGame is forced true for
     * the removals so each toggle lowers requiredLinks with links and stays silent, then put back.
     * For a node needing 2 links that has 2, both wires go and it ends at 0 of 0, while each
     * linked neighbour loses one link and one requirement, leaving its gap between the two
     * unchanged.
     */
    void removeNodeWires(int index, Canvas canvas) { //explota el nodo y borra sus conexiones
        boolean wasNewGame = newGame;
        sparks.add(new Spark(nodes.get(index).getSprite().getX(), nodes.get(index).getSprite().getY(), node5Bitmap.getWidth()));
        SoundPlayer.play(SoundPlayer.EXPLOSION); //sonido de explosión
        newGame = true;
        // Walks backwards because toggleWire removes the matching wire from this list; removing
        // the wire at i leaves the lower indices where they were.
        for (int i = wires.size() - 1; i >= 0; i--) {
            if (wires.get(i).nodeA == index || wires.get(i).nodeB == index) toggleWire(wires.get(i).nodeA, wires.get(i).nodeB);
        }
        newGame = wasNewGame; //porque la explosion pone a true y puede estar en false
        nodes.get(index).getSprite().deactivate();
    }

    /**
     * Clears every node's selected flag, lets each sprite test the press point, and keeps the
     * index of the last node that reports a touch; selectedNode stays -1 when no node was hit.
     */
    void updateSelection() {
        selectedNode = -1;
        for (Node node : nodes) {
            node.getSprite().setSelected(false);
            node.getSprite().checkTouch(touchDownX, touchDownY);
            if (node.getSprite().isTouched()) selectedNode = nodes.indexOf(node); //selectedNode indica el índice dentro de la lista

        }
    }

    /**
     * Turns the last swipe into one link toggle. The node under the press point is the source, and
     * the angle from Utils.angleDegrees on the press-to-lift vector picks one of eight sectors, so
     * at most one branch runs. The right sector covers above 333 or below 23 (50 degrees),
     * bottom-right 293 to 333 inclusive (40 degrees), and the other six 45 degrees each. An angle
     * of 100 lands in 68 to 113 and toggles the link to neighborAbove. Nothing happens when the
     * press missed every node or no active neighbour lies that way.
     */
    void processSwipe() {
        updateSelection();
        if (selectedNode != -1) {
            Node neighbor;

            float angle = Utils.angleDegrees(touchUpX - touchDownX, touchUpY - touchDownY);
            if (angle < 23 || angle > 333) {
                neighbor = neighborRight(nodes.get(selectedNode)); //controla si el nodo tiene un vecino a la derecha
                if (neighbor != null) toggleWire(selectedNode, nodes.indexOf(neighbor));
            }
            if (angle >= 23 && angle < 68) {
                neighbor = neighborTopRight(nodes.get(selectedNode));
                if (neighbor != null) toggleWire(selectedNode, nodes.indexOf(neighbor));
            }
            if (angle >= 68 && angle < 113) {
                neighbor = neighborAbove(nodes.get(selectedNode));
                if (neighbor != null) toggleWire(selectedNode, nodes.indexOf(neighbor));
            }
            if (angle >= 113 && angle < 158) {
                neighbor = neighborTopLeft(nodes.get(selectedNode));
                if (neighbor != null) toggleWire(selectedNode, nodes.indexOf(neighbor));
            }
            if (angle >= 158 && angle < 203) {
                neighbor = neighborLeft(nodes.get(selectedNode));
                if (neighbor != null) toggleWire(selectedNode, nodes.indexOf(neighbor));
            }
            if (angle >= 203 && angle < 248) {
                neighbor = neighborBottomLeft(nodes.get(selectedNode));
                if (neighbor != null) toggleWire(selectedNode, nodes.indexOf(neighbor));
            }
            if (angle >= 248 && angle < 293) {
                neighbor = neighborBelow(nodes.get(selectedNode));
                if (neighbor != null) toggleWire(selectedNode, nodes.indexOf(neighbor));
            }
            if (angle >= 293 && angle <= 333) {
                neighbor = neighborBottomRight(nodes.get(selectedNode));
                if (neighbor != null) toggleWire(selectedNode, nodes.indexOf(neighbor));
            }
        }
    }

    /**
     * Scales the splash and UI images to the canvas; the null check on logoImage means only the
     * first splash frame does the work. The logo is decoded once just to read its width, then
     * reloaded at a ratio that makes it half the canvas width: a 540-pixel logo on a 1080-wide
     * canvas gives 1.0. The same ratio sizes the buttons. The background is stretched to fill the
     * canvas exactly, the rotating image to 4.1 times that, and the cannon to half.
     */
    void loadUiBitmaps(Canvas canvas) {
        if (logoImage == null) {
            logoImage = BitmapFactory.decodeResource(getResources(), R.drawable.caltetec);
            float ratio = canvas.getWidth() / 2f / logoImage.getWidth();
            logoImage = Utils.loadScaled(context, R.drawable.caltetec, ratio, ratio);
            redButtonLarge = Utils.loadScaled(context, R.drawable.botonrojo, ratio * 2, ratio * 2);
            blueButton = Utils.loadScaled(context, R.drawable.botonazul, ratio, ratio);
            greenButton = Utils.loadScaled(context, R.drawable.botonverder, ratio, ratio);
            blueButtonSmall = Utils.loadScaled(context, R.drawable.botonazul, ratio * 3 / 4, ratio * 3 / 4);
            backgroundImage = BitmapFactory.decodeResource(getResources(), R.drawable.fondo);
            float ratioWidth = (float) canvas.getWidth() / backgroundImage.getWidth();
            float ratioHeight = (float) canvas.getHeight() / backgroundImage.getHeight();
            backgroundImage = Utils.loadScaled(context, R.drawable.fondo, ratioWidth, ratioHeight);
            rotatingBackground = Utils.loadScaled(context, R.drawable.bverde, ratioWidth * 4.1f, ratioHeight * 4.1f);
            cannonImage = Utils.loadScaled(context, R.drawable.canon, ratioWidth / 2, ratioHeight / 2);
        }
    }

    /**
     * Sizes the node art so a node is canvasWidth / (level + 6) wide: at level 1 on a 1080-wide
     * canvas that is about 154 pixels, smaller than the column spacing of 1080 / 4 = 270. The
     * horizontal smoke is one column spacing wide and a fifth of a row spacing tall, the vertical
     * smoke is that image turned 90 degrees, and the diagonal smokes are one column spacing by one
     * row spacing. Each image is first decoded unscaled only to read its native size.
     */
    public void loadLevelBitmaps(Canvas canvas, int level) {
        //carga los bitmap del juego según el nivel y los escala para ocupar todo el ancho
        node5Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bnodo5);
        float ratio = (float) canvas.getWidth() / (level + 6) / node5Bitmap.getWidth();
        node1Bitmap = Utils.loadScaled(context, R.drawable.bnodo1, ratio, ratio);
        node2Bitmap = Utils.loadScaled(context, R.drawable.bnodo2, ratio, ratio);
        node3Bitmap = Utils.loadScaled(context, R.drawable.bnodo3, ratio, ratio);
        node4Bitmap = Utils.loadScaled(context, R.drawable.bnodo4, ratio, ratio);
        node5Bitmap = Utils.loadScaled(context, R.drawable.bnodo5, ratio, ratio);
        node6Bitmap = Utils.loadScaled(context, R.drawable.bnodo6, ratio, ratio);
        node7Bitmap = Utils.loadScaled(context, R.drawable.bnodo7, ratio, ratio);
        node8Bitmap = Utils.loadScaled(context, R.drawable.bnodo8, ratio, ratio);
        node9Bitmap = Utils.loadScaled(context, R.drawable.bnodo9, ratio, ratio);
        nodeYellow = Utils.loadScaled(context, R.drawable.bamarilla, ratio, ratio);
        nodeRed = Utils.loadScaled(context, R.drawable.broja, ratio, ratio);
        nodeBlue = Utils.loadScaled(context, R.drawable.bazul, ratio, ratio);
        nodeOrange = Utils.loadScaled(context, R.drawable.bnaranja, ratio, ratio);
        nodeGreen = Utils.loadScaled(context, R.drawable.bverde, ratio, ratio);
        laserSmoke = BitmapFactory.decodeResource(getResources(), R.drawable.humolaser);
        float ratioW = (float) canvas.getWidth() / (level + 3) / laserSmoke.getWidth();
        float ratioH = (float) canvas.getHeight() / ((level + 6) * 5) / laserSmoke.getHeight();
        laserSmoke = Utils.loadScaled(context, R.drawable.humolaser, ratioW, ratioH);
        verticalSmoke = Utils.rotate(laserSmoke, 90);
        diagonalSmoke = BitmapFactory.decodeResource(getResources(), R.drawable.humolaserd);
        ratioW = (float) canvas.getWidth() / (level + 3) / diagonalSmoke.getWidth();
        ratioH = (float) canvas.getHeight() / (level + 6) / diagonalSmoke.getHeight();
        diagonalSmoke = Utils.loadScaled(context, R.drawable.humolaserd, ratioW, ratioH);
        diagonalSmokeAlt = Utils.loadScaled(context, R.drawable.humolaserd2, ratioW, ratioH);
    }

    /**
     * Builds a random solvable level, giving up with false after one second so the caller can loop
     * until one try succeeds. The level is read from the saved "nivel" value rather than the
     * field, so every path that starts a game saves the level first. newGame must be true while it
     * runs, since shuffleWires relies on toggleWire raising requiredLinks. After linking until
     * every node reaches node 0, it saves each requirement in savedLinks, zeroes the links and
     * clears the wires, leaving the requirements as the puzzle.
     */
    boolean generateLevel(Canvas canvas) { //recibe canvas para ubicar los nodos según su tamaño

        if (debug) Log.d("LASER-crearNodos", "inicio");

        long startTime = System.currentTimeMillis();
        level = Prefs.getInt(context, "nivel");
        if (level < 1) level = 1;
        loadLevelBitmaps(canvas, level);
        nodes.clear(); //reinicia la secuencia
        wires.clear(); //reinicia la secuencia
        // Rows run from 0 to level+2 and columns from 0 to level+1, so level 2 gives 5 rows of 4.
        for (int i = 0; i < level + 3; i++) { //filas
            for (int j = 0; j < level + 2; j++) { //columnas
                if (System.currentTimeMillis() - startTime > 1000) return false; //sale y reinicia la generación de niveles si tarda más de 1 segundo
                Node node = new Node();
                node.column = j;
                node.row = i;
                // Column j sits at (j+1)/(level+3) of the width, leaving one spacing of margin at
                // each side; row i sits at (i+2)/(level+6) of the height, leaving two spacings
                // above and two below. At level 1 on a 1920-high canvas the rows fall at 548, 822,
                // 1097 and 1371.
                node.getSprite().setX(canvas.getWidth() * (j + 1) / (level + 3));
                node.getSprite().setY(canvas.getHeight() * (i + 2) / (level + 6));
                node.getSprite().setSize(node5Bitmap.getWidth());
                node.getSprite().setColor(Color.RED);
                node.getSprite().setBorderWidth(5);
                node.getSprite().activate();
                if (gameMode == 2 || gameMode == 7) node.showCount = false; //modos ciegos
                node.setType(5); //(5) middle, (1,3,7,9) corners, (2,4,6,8) edges
                node.size = node5Bitmap.getWidth();
                // Later checks override earlier ones, so a top-left node is first set to 2 and
                // then to 1.
                if (i == 0) {
                    node.setType(2);
                    if (j == 0) node.setType(1);
                    if (j == level + 1) node.setType(3);
                } else if (i == level + 2) {
                    node.setType(8);
                    if (j == 0) node.setType(7);
                    if (j == level + 1) node.setType(9);
                } else {
                    if (j == 0) node.setType(4);
                    if (j == level + 1) node.setType(6);
                }
                nodes.add(node);
            }
        }
        // setIndex stores the list position, the same value toggleWire and Wire use.
        for (Node node : nodes) {
            node.setIndex(nodes.indexOf(node));
            switch (node.getType()) {
                case 1:
                    node.getSprite().bitmap = node1Bitmap;
                    break;
                case 2:
                    node.getSprite().bitmap = node2Bitmap;
                    break;
                case 3:
                    node.getSprite().bitmap = node3Bitmap;
                    break;
                case 4:
                    node.getSprite().bitmap = node4Bitmap;
                    break;
                case 5:
                    node.getSprite().bitmap = node5Bitmap;
                    break;
                case 6:
                    node.getSprite().bitmap = node6Bitmap;
                    break;
                case 7:
                    node.getSprite().bitmap = node7Bitmap;
                    break;
                case 8:
                    node.getSprite().bitmap = node8Bitmap;
                    break;
                case 9:
                    node.getSprite().bitmap = node9Bitmap;
                    break;
            }
        }
        // Only nodes with fewer than two requirements are chosen as the source of a shuffle; a
        // pass may also toggle links off, and the loop repeats until isConnected sees every node
        // reachable from node 0 or the time budget runs out.
        while (!isConnected()) { //mientras halla nodos sin conectar permite modificarlos
            if (System.currentTimeMillis() - startTime > 1000) return false; //sale y reinicia la generación si tarda más de 1 segundo
            for (Node node : nodes) {
                if (node.requiredLinks < 2) shuffleWires(node); //nodos con menos de dos conexiones
            }
        }
        checkNoCrossings();
        // Turns the solved grid into the puzzle: requirements stay, links and link lists go, and
        // savedLinks lets the state 6 screen replay this same layout.
        for (Node node : nodes) {
            node.links = 0; //vacía el contador de conexiones
            node.savedLinks = node.requiredLinks; //guarda las conexiones pedidas
            node.linkedNodes.clear();
        }
        wires.clear();
        touchPressed = false; //no capta la pulsación durante el fadein
        touchMoveFlag = false;
        touchReleased = false;
        won = false;
        lost = false;
        if (debug) Log.d("LASER-crearNodos", "fin-ok");
        return true;
    }

    /**
     * Counts active neighbours in all eight directions, the most links a node can still gain;
     * explosion modes compare it with requiredLinks to detect a lost round.
     */
    int countNeighbors(Node node) {
        int count = 0;
        if (neighborRight(node) != null) count++;
        if (neighborLeft(node) != null) count++;
        if (neighborAbove(node) != null) count++;
        if (neighborBelow(node) != null) count++;
        if (neighborTopRight(node) != null) count++;
        if (neighborBottomRight(node) != null) count++;
        if (neighborTopLeft(node) != null) count++;
        if (neighborBottomLeft(node) != null) count++;
        return count;
    }

    /**
     * Passes only when every active node has exactly its required links, no wires cross and,
     * outside modes 5 and 6, every node reaches node 0. Connectivity is skipped in explosion modes
     * because isConnected also checks inactive nodes, and an exploded node has had all its wires
     * removed. A pass sets won and spends one attempt; drawGame calls this only while won is
     * false, so each win costs one attempt.
     */
    boolean checkVictory() {
        //verifica que todos los nodos tengan la cantidad de conexiones pedidas y que no haya cruces
        won = false;
        for (Node node : nodes) {
            if (node.getSprite().isActive()) { //activo
                if (node.requiredLinks != node.links) return false; //conexiones pedidas distintas a las registradas
            }
        }
        if (!checkNoCrossings()) return false;
        if (gameMode != 5 && gameMode != 6) {
            if (!isConnected()) return false;
        }
        won = true;
        attemptsLeft--;
        if (debug) Log.d("LASER-victoria  ", "true");
        return true;
    }

    /**
     * Draws two faint copies of the large rotating image on separate orbits, then the full-canvas
     * background over them. The paint's 0x44 alpha makes the copies about 27 percent opaque. The
     * angle, in radians, grows 0.03 each frame, so one orbit takes about 209 frames; the copies
     * are 3 radians apart, one placed from the top edge and one from the bottom.
     */
    void drawRotatingBackground(Canvas canvas) {
        Paint backgroundPaint = new Paint();
        backgroundPaint.setColor(0x44000000);
        angle += 0.03f;
        if (angle > 360) angle = 0;
        canvas.drawColor(Color.BLACK);
        int centerX = canvas.getWidth() / 2;
        canvas.drawBitmap(rotatingBackground, (float) (centerX - ((Math.sin(angle + 3) * canvas.getWidth()) / 2) - (rotatingBackground.getWidth() / 2)), (float) ((Math.cos(angle + 3) * canvas.getHeight()) / 2 - (rotatingBackground.getHeight() / 2)), backgroundPaint);
        canvas.drawBitmap(rotatingBackground, (float) (centerX - ((Math.sin(angle) * canvas.getWidth()) / 2) - (rotatingBackground.getWidth() / 2)), (float) (canvas.getHeight() - (Math.cos(angle) * canvas.getHeight()) / 2 - (rotatingBackground.getHeight() / 2)), backgroundPaint);
        canvas.drawBitmap(backgroundImage, 0, 0, null);
    }

    /**
     * Shared by every screen, so a change to the backdrop here changes all of them.
     */
    void drawBackground(Canvas canvas) {
        drawRotatingBackground(canvas);
    }

    /**
     * Level select: six buttons in two columns by three rows for levels 1 to 6, each labelled with
     * its grid as columns by rows (level 1 gives 3x4), the current level showing the lit frame. A
     * tap sets the level, saves it as "nivel" for generateLevel, sets newGame and fades to the
     * game.
     */
    void drawLevelSelect(Canvas canvas) {
        drawBackground(canvas);
        Paint paint = new Paint();
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(canvas.getWidth() / 15); //letras
        paint.setARGB(255, 0, 0, 0);
        levelMenu.level1Button.setX(canvas.getWidth() / 3);
        levelMenu.level1Button.setY(canvas.getHeight() / 4);
        levelMenu.level1Button.setIcon(level == 1 ? buttonSquareOn : buttonSquareOff);
        levelMenu.level1Button.update();
        levelMenu.level1Button.draw(canvas, 0, 0);
        canvas.drawText("3x4", canvas.getWidth() / 3, canvas.getHeight() / 4 + (canvas.getHeight() / 80), paint);
        if (levelMenu.level1Button.isClicked()) {
            levelMenu.level1Button.release();
            touchPressed = false;
            level = 1;
            if (fadeStep < 0) fadeStep = -fadeStep;
            fadeAlpha += fadeStep * 2;
            touchPressed = false;
            nextState = 1;
            newGame = true;
            Prefs.putInt(context, "nivel", level);
        }
        levelMenu.level2Button.setX(canvas.getWidth() * 2 / 3);
        levelMenu.level2Button.setY(canvas.getHeight() / 4);
        levelMenu.level2Button.setIcon(level == 2 ? buttonSquareOn : buttonSquareOff);
        levelMenu.level2Button.update();
        levelMenu.level2Button.draw(canvas, 0, 0);
        canvas.drawText("4x5", canvas.getWidth() * 2 / 3, canvas.getHeight() / 4 + (canvas.getHeight() / 80), paint);
        if (levelMenu.level2Button.isClicked()) {
            levelMenu.level2Button.release();
            touchPressed = false;
            level = 2;
            if (fadeStep < 0) fadeStep = -fadeStep;
            fadeAlpha += fadeStep * 2;
            touchPressed = false;
            nextState = 1;
            newGame = true;
            Prefs.putInt(context, "nivel", level);
        }
        levelMenu.level3Button.setX(canvas.getWidth() / 3);
        levelMenu.level3Button.setY(canvas.getHeight() * 2 / 4);
        levelMenu.level3Button.setIcon(level == 3 ? buttonSquareOn : buttonSquareOff);
        levelMenu.level3Button.update();
        levelMenu.level3Button.draw(canvas, 0, 0);
        canvas.drawText("5x6", canvas.getWidth() / 3, canvas.getHeight() * 2 / 4 + (canvas.getHeight() / 80), paint);
        if (levelMenu.level3Button.isClicked()) {
            levelMenu.level3Button.release();
            touchPressed = false;
            level = 3;
            if (fadeStep < 0) fadeStep = -fadeStep;
            fadeAlpha += fadeStep * 2;
            touchPressed = false;
            nextState = 1;
            newGame = true;
            Prefs.putInt(context, "nivel", level);
        }
        levelMenu.level4Button.setX(canvas.getWidth() * 2 / 3);
        levelMenu.level4Button.setY(canvas.getHeight() * 2 / 4);
        levelMenu.level4Button.setIcon(level == 4 ? buttonSquareOn : buttonSquareOff);
        levelMenu.level4Button.update();
        levelMenu.level4Button.draw(canvas, 0, 0);
        canvas.drawText("6x7", canvas.getWidth() * 2 / 3, canvas.getHeight() * 2 / 4 + (canvas.getHeight() / 80), paint);
        if (levelMenu.level4Button.isClicked()) {
            levelMenu.level4Button.release();
            touchPressed = false;
            level = 4;
            if (fadeStep < 0) fadeStep = -fadeStep;
            fadeAlpha += fadeStep * 2;
            touchPressed = false;
            nextState = 1;
            newGame = true;
            Prefs.putInt(context, "nivel", level);
        }
        levelMenu.level5Button.setX(canvas.getWidth() / 3);
        levelMenu.level5Button.setY(canvas.getHeight() * 3 / 4);
        levelMenu.level5Button.setIcon(level == 5 ? buttonSquareOn : buttonSquareOff);
        levelMenu.level5Button.update();
        levelMenu.level5Button.draw(canvas, 0, 0);
        canvas.drawText("7x8", canvas.getWidth() / 3, canvas.getHeight() * 3 / 4 + (canvas.getHeight() / 80), paint);
        if (levelMenu.level5Button.isClicked()) {
            levelMenu.level5Button.release();
            touchPressed = false;
            level = 5;
            if (fadeStep < 0) fadeStep = -fadeStep;
            fadeAlpha += fadeStep * 2;
            touchPressed = false;
            nextState = 1;
            newGame = true;
            Prefs.putInt(context, "nivel", level);
        }
        levelMenu.level6Button.setX(canvas.getWidth() * 2 / 3);
        levelMenu.level6Button.setY(canvas.getHeight() * 3 / 4);
        levelMenu.level6Button.setIcon(level == 6 ? buttonSquareOn : buttonSquareOff);
        levelMenu.level6Button.update();
        levelMenu.level6Button.draw(canvas, 0, 0);
        canvas.drawText("8x9", canvas.getWidth() * 2 / 3, canvas.getHeight() * 3 / 4 + (canvas.getHeight() / 80), paint);
        if (levelMenu.level6Button.isClicked()) {
            levelMenu.level6Button.release();
            touchPressed = false;
            level = 6;
            if (fadeStep < 0) fadeStep = -fadeStep;
            fadeAlpha += fadeStep * 2;
            touchPressed = false;
            nextState = 1;
            newGame = true;
            Prefs.putInt(context, "nivel", level);
        }
        // Back to the main menu; gameMode returns to 0, so a mode must be chosen again.
        if (reset) {
            reset = false;
            touchPressed = false;
            if (fadeStep < 0) fadeStep = -fadeStep;
            fadeAlpha += fadeStep * 2;
            nextState = 0;
            gameMode = 0;
            Prefs.putInt(context, "nivel", level);
        }
    }

    /**
     * Help screen: five lines of text under a heading in the game font, plus an OK button. reset
     * is handled at the top of the frame, so an OK tap, which raises reset at the bottom, starts
     * the fade to the main menu on the next frame.
     */
    void drawHelp(Canvas canvas) {
        if (reset) {
            reset = false;
            if (fadeStep < 0) fadeStep = -fadeStep;
            fadeAlpha += fadeStep * 2;
            touchPressed = false;
            touchReleased = false;
            nextState = 0;
        }
        drawBackground(canvas);
        Paint paint = new Paint();
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setARGB(255, 100, 255, 100);
        paint.setTextSize(canvas.getWidth() / 16); //letras
        canvas.drawText(getResources().getString(R.string.ayuda1), canvas.getWidth() / 2, canvas.getHeight() * 5 / 12, paint);
        canvas.drawText(getResources().getString(R.string.ayuda2), canvas.getWidth() / 2, canvas.getHeight() * 6 / 12, paint);
        canvas.drawText(getResources().getString(R.string.ayuda3), canvas.getWidth() / 2, canvas.getHeight() * 7 / 12, paint);
        canvas.drawText(getResources().getString(R.string.ayuda4), canvas.getWidth() / 2, canvas.getHeight() * 8 / 12, paint);
        canvas.drawText(getResources().getString(R.string.ayuda5), canvas.getWidth() / 2, canvas.getHeight() * 9 / 12, paint);
        paint.setTypeface(Laser.font);
        paint.setTextSize(canvas.getWidth() / 8); //letras
        canvas.drawText(getResources().getString(R.string.ayuda), canvas.getWidth() / 2, canvas.getHeight() * 3 / 12, paint);
        okButton.setX(canvas.getWidth() / 2);
        okButton.setY(canvas.getHeight() * 33 / 40);
        okButton.setAlpha(70);
        okButton.update();
        okButton.draw(canvas, 0, 0);
        if (okButton.isClicked()) {
            okButton.release();
            touchPressed = false;
            reset = true;
        }
    }

    /**
     * Mode select, drawn every frame: six buttons in a two-by-three grid, each setting gameMode,
     * with the LevelMenu buttons reset first. Once a mode is picked the transition below runs.
     */
    void drawModeSelect(Canvas canvas) {
        levelMenu.resetButtons();
        drawBackground(canvas);
        normalModeButton.setX(canvas.getWidth() / 3);
        normalModeButton.setY(canvas.getHeight() * 5 / 20);
        normalModeButton.update();
        normalModeButton.draw(canvas, 0, 0);
        if (normalModeButton.isClicked()) {
            normalModeButton.release();
            touchPressed = false;
            gameMode = 1;
        }
        blindModeButton.setX(canvas.getWidth() * 2 / 3);
        blindModeButton.setY(canvas.getHeight() * 5 / 20);
        blindModeButton.update();
        blindModeButton.draw(canvas, 0, 0);
        if (blindModeButton.isClicked()) {
            blindModeButton.release();
            touchPressed = false;
            gameMode = 2;
        }
        clockModeButton.setX(canvas.getWidth() / 3);
        clockModeButton.setY(canvas.getHeight() * 10 / 20);
        clockModeButton.update();
        clockModeButton.draw(canvas, 0, 0);
        if (clockModeButton.isClicked()) {
            clockModeButton.release();
            touchPressed = false;
            gameMode = 4;
        }
        explosionModeButton.setX(canvas.getWidth() * 2 / 3);
        explosionModeButton.setY(canvas.getHeight() * 10 / 20);
        explosionModeButton.update();
        explosionModeButton.draw(canvas, 0, 0);
        if (explosionModeButton.isClicked()) {
            explosionModeButton.release();
            touchPressed = false;
            gameMode = 5;
        }
        clockExplosionButton.setX(canvas.getWidth() / 3);
        clockExplosionButton.setY(canvas.getHeight() * 15 / 20);
        clockExplosionButton.update();
        clockExplosionButton.draw(canvas, 0, 0);
        if (clockExplosionButton.isClicked()) {
            clockExplosionButton.release();
            touchPressed = false;
            gameMode = 6;
        }
        clockBlindButton.setX(canvas.getWidth() * 2 / 3);
        clockBlindButton.setY(canvas.getHeight() * 15 / 20);
        clockBlindButton.update();
        clockBlindButton.draw(canvas, 0, 0);
        if (clockBlindButton.isClicked()) {
            clockBlindButton.release();
            touchPressed = false;
            gameMode = 7;
        }
        // The nextState test makes this block run once per choice: it sets nextState to 4, 1 or 6,
        // so later frames of the same fade skip it and gamesPlayed is counted once. Normal, blind
        // and explosion modes go to level select; clock modes resume at the level saved under
        // their own key, going straight into play at level 1 and to the state 6 screen above it,
        // where level 2 gives a countdown of 90 seconds.
        if (nextState != 4 && nextState != 1 && nextState != 6) {
            if (gameMode == 1 || gameMode == 2 || gameMode == 5)
                nextState = 4;
            if (gameMode == 4 || gameMode == 7 || gameMode == 6) {
                if (gameMode == 4) level = Prefs.getInt(getContext(), "nivelreloj");
                if (gameMode == 7) level = Prefs.getInt(getContext(), "nivelrelojblind");
                if (gameMode == 6) level = Prefs.getInt(getContext(), "nivelrelojexplosion");
                if (level == 0) level++;
                if (level == 1) nextState = 1;
                else nextState = 6;
                countdown = (level * 30) + 30;
            }
            // Starting any mode: begin the fade, drop pending touches, ask for a new level,
            // restart the countdown clock, then save and report the games count along with the
            // saved level.
            if (gameMode != 0) {
                if (fadeStep < 0) fadeStep = -fadeStep;
                fadeAlpha += fadeStep * 2;
                touchPressed = false;
                touchReleased = false;
                newGame = true;
                lastTickMillis = System.currentTimeMillis();
                gamesPlayed++;
                Prefs.putInt(context, "partidas", gamesPlayed);
                Prefs.putInt(context, "nivel", level);
                Utils.submitStats(context, level, recordScore, bestClockLevel, bestBlindLevel, bestExplosionLevel, 0, 0, gamesPlayed);
            }
        }
        if (reset) {
            reset = false;
            touchPressed = false;
            if (fadeStep < 0) fadeStep = -fadeStep;
            fadeAlpha += fadeStep * 2;
            nextState = 0;
            Prefs.putInt(context, "nivel", level);

        }
    }

    /**
     * Screen for state 6, reached after a defeat in explosion or clock modes and when a clock mode
     * resumes above level 1. Back returns to the main menu without a new level; reload, shown only
     * in clock modes, restarts that mode at level 1 with a new grid; forward replays the same
     * layout or, in clock modes, continues at the saved level with a new grid. Each button clears
     * wires, sparks, banners and pending touches so nothing from the last round carries over.
     */
    void drawPauseMenu(Canvas canvas) {
        if (reset) {
            reset = false;
            if (fadeStep < 0) fadeStep = -fadeStep;
            fadeAlpha += fadeStep * 2;
            touchPressed = false;
            touchReleased = false;
            nextState = 0;
        }
        levelMenu.resetButtons();
        drawBackground(canvas);
        backButton.setX(canvas.getWidth() / 4);
        backButton.setY(canvas.getHeight() * 10 / 20);
        backButton.update();
        backButton.draw(canvas, 0, 0);
        if (backButton.isClicked()) {
            backButton.release();
            if (fadeStep < 0) fadeStep = -fadeStep;
            fadeAlpha += fadeStep * 2;
            touchPressed = false;
            touchReleased = false;
            nextState = 0;
            Prefs.putInt(context, "nivel", level);
            wires.clear();
            sparks.clear();
            newGame = false;
            touchPressed = false;
            touchMoveFlag = false;
            touchReleased = false;
            won = false;
            lost = false;
            victoryTimer = 0;
            defeatTimer = 0;
        }
        if (gameMode == 4 || gameMode == 7 || gameMode == 6) {
            reloadButton.setX(canvas.getWidth() * 2 / 4);
            reloadButton.setY(canvas.getHeight() * 10 / 20);
            reloadButton.update();
            reloadButton.draw(canvas, 0, 0);
            if (reloadButton.isClicked()) {
                reloadButton.release();
                if (fadeStep < 0) fadeStep = -fadeStep;
                fadeAlpha += fadeStep * 2;
                touchPressed = false;
                touchReleased = false;
                //reinicia el modo reloj desde el nivel 1
                if (gameMode == 4) {
                    level = 1;
                    Prefs.putInt(getContext(), "nivelreloj", level);
                    nextState = 1;
                } else if (gameMode == 6) {
                    level = 1;
                    Prefs.putInt(getContext(), "nivelrelojexplosion", level);
                    nextState = 1;
                } else if (gameMode == 7) {
                    level = 1;
                    Prefs.putInt(getContext(), "nivelrelojblind", level);
                    nextState = 1;
                }
                Prefs.putInt(context, "nivel", level);
                wires.clear();
                sparks.clear();
                newGame = true;
                touchPressed = false;
                touchMoveFlag = false;
                touchReleased = false;
                won = false;
                lost = false;
                victoryTimer = 0;
                defeatTimer = 0;
            }
        }
        forwardButton.setX(canvas.getWidth() * 3 / 4);
        forwardButton.setY(canvas.getHeight() * 10 / 20);
        forwardButton.update();
        forwardButton.draw(canvas, 0, 0);
        if (forwardButton.isClicked()) {
            forwardButton.release();
            if (fadeStep < 0) fadeStep = -fadeStep;
            fadeAlpha += fadeStep * 2;
            // Replays the last layout: each node gets its saved requirement back, loses its links
            // and is reactivated, so exploded nodes return; newGame is not set here, so the grid
            // is reused.
            if (gameMode != 4 && gameMode != 7 && gameMode != 6) {
                //repite el mismo nivel con las conexiones pedidas guardadas
                nextState = 1;
                wires.clear();
                sparks.clear();
                for (int i = nodes.size() - 1; i >= 0; i--) {
                    nodes.get(i).links = 0;
                    nodes.get(i).requiredLinks = nodes.get(i).savedLinks;
                    nodes.get(i).linkedNodes.clear();
                    nodes.get(i).getSprite().activate();
                }
            } else {
                if (gameMode == 4) {
                    level = Prefs.getInt(getContext(), "nivelreloj");
                    nextState = 1;
                } else if (gameMode == 6) {
                    level = Prefs.getInt(getContext(), "nivelrelojexplosion");
                    nextState = 1;
                } else if (gameMode == 7) {
                    level = Prefs.getInt(getContext(), "nivelrelojblind");
                    nextState = 1;
                }
                // A mode not played yet has 0 saved and starts at level 1.
                if (level == 0) level++;
                Prefs.putInt(context, "nivel", level);
                wires.clear();
                sparks.clear();
                newGame = true;
            }
            touchPressed = false;
            touchMoveFlag = false;
            touchReleased = false;
            won = false;
            lost = false;
            victoryTimer = 0;
            defeatTimer = 0;
        }
        // Recomputed every frame this screen shows, so the game that follows starts with the full
        // time for whatever level the buttons chose: level 4 gives 150 seconds.
        countdown = (level * 30) + 30;
    }

    /**
     * One frame. During the splash it only draws the logo and loads the UI images; the first frame
     * after that runs setup once, loading menu art, saved counts and levels and creating the
     * lists. Until the privacy policy is accepted every frame goes to the policy screen; after
     * that the screen for state draws, and the fade step runs last so its overlay covers
     * everything.
     */
    public void update(Canvas canvas) {
        animTick++;
        if (!initialized) {
            if (splashFrames > 0) {
                loadUiBitmaps(canvas);
                splashFrames--;
                canvas.drawColor(Color.BLACK);
                canvas.drawBitmap(logoImage, canvas.getWidth() / 2 - logoImage.getWidth() / 2, canvas.getHeight() / 2 - logoImage.getHeight() / 2, null);
                return;
            } else {
                // accepted is restored from the saved "politicaDatos" flag.
                PrivacyPolicy.accepted = Prefs.getBoolean(getContext(), "politicaDatos");
                initialized = true;
                loadMenuBitmaps(canvas);
                attemptsLeft = 3;
                levelMenu = new LevelMenu(getContext(), canvas);
                random = new Random();
                paint = new Paint();
                recordScore = Prefs.getInt(context, "record");
                gamesPlayed = Prefs.getInt(context, "partidas");
                level = Prefs.getInt(context, "nivel");
                bestClockLevel = Prefs.getInt(context, "nivelreloj");
                bestBlindLevel = Prefs.getInt(context, "nivelrelojblind");
                bestExplosionLevel = Prefs.getInt(context, "nivelrelojexplosion");
                if (level == 0) level++;
                nodes = new ArrayList<>();
                wires = new ArrayList<>();
                sparks = new ArrayList<>();
                unusedWires = new ArrayList<>();
                Utils.submitStats(context, level, recordScore, bestClockLevel, bestBlindLevel, bestExplosionLevel, 0, 0, gamesPlayed);
            }
        }

        if (!PrivacyPolicy.accepted) {
            drawBackground(canvas);
            PrivacyPolicy.draw(getContext(), canvas, touchPressed, touchDownX, touchDownY);
            // On the frame the policy is accepted every button is released, so the accepting tap
            // does not also press a menu button underneath.
            if (PrivacyPolicy.accepted) for (GameButton button : buttons) button.release();
            // reset on the policy screen quits the app; reset and touchPressed are then cleared so
            // neither carries into the next frame.
            if (reset) Utils.exitApp();
            reset = false;
            touchPressed = false;
            return;
        } else {
            PrivacyPolicy.update();
            switch (state) {
                case 0:
                    drawMainMenu(canvas);
                    break;
                case 1:
                    drawGame(canvas);
                    break;
                case 4:
                    drawLevelSelect(canvas);
                    break;
                case 5:
                    drawModeSelect(canvas);
                    break;
                case 6:
                    drawPauseMenu(canvas);
                    break;
                case 7:
                    drawHelp(canvas);
                    break;
                // State 8 is requested only from the main menu.
                case 8:
                    if (debug) Log.d("LASER-FINALIZADO       ", "");
                    Utils.exitApp();
                    drawMainMenu(canvas);
                    break;
            }
        }
        //fadein

        if (fadeAlpha > fadeStep) {
            // One fade step per frame, fading in or out; alpha never drops below 1.
            fadeAlpha += fadeStep;
            if (fadeAlpha < 1) fadeAlpha = 1;
            // Full darkness: the screen switches here and nowhere else, the step turns negative to
            // fade back in, spent attempts are refilled, and a pending new level is built behind
            // the dark overlay.
            if (fadeAlpha > 250) {

                fadeAlpha = 250;
                if (debug) Log.d("LASER-fadein    ", 250 + "");

                if (attemptsLeft < 1) {
                    attemptsLeft = 3;
                    Laser.instance.onAttemptsExhausted();
                }
                state = nextState;
                fadeStep = -fadeStep;
                // Banners and timers are cleared, the cannon moves back above the screen, and
                // generateLevel is retried until one try finishes within its one-second budget.
                if (newGame) {
                    if (debug) Log.d("LASER-nuevoJuego", "estado tras fadein");
                    won = false;
                    lost = false;
                    victoryTimer = 0;
                    defeatTimer = 0;
                    cannonY = -cannonImage.getHeight(); //cannon is delayed
                    sparks.clear();
                    while (!generateLevel(canvas));
                    newGame = false;
                }
            }
            paint.setARGB(fadeAlpha, 0, 0, 0);
            // At 20 or below the overlay is not drawn and buttons are left alone; above it every
            // button is released and locked each frame.
            if (fadeAlpha > 20) {
                canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), paint);
                for (GameButton button : buttons) {
                    button.release();
                    button.lock();
                }
            }
        }
    }

    /**
     * Empty, so the view's own draw pass paints nothing; frames come only from update(Canvas).
     */
    public void draw(Canvas canvas) {
    }

    /**
     * Stores the event for the frame code instead of acting on it. Down records the press point
     * and raises touchPressed; up records the lift point and raises touchReleased, which drawGame
     * turns into a swipe; move only changes touchAction. Actions that getAction() reports with
     * pointer index bits, from extra fingers, match no case and leave the flags as they were.
     * Every button list gets the position and action, and returning true keeps the rest of the
     * gesture coming to this view.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) { //touchAction: 1 down, 2 move, 3 up
        boolean actionDown = false;
        if (!inTouchEvent) {
            inTouchEvent = true;
            this.touchX = (int) event.getX();
            this.touchY = (int) event.getY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    this.touchAction = 1;
                    this.touchDownX = (int) event.getX();
                    this.touchDownY = (int) event.getY();
                    this.touchMoveFlag = false;
                    this.touchPressed = true;
                    this.touchReleased = false;
                    actionDown = true;
                    break;
                case MotionEvent.ACTION_MOVE:
                    this.touchAction = 2;
                    break;
                case MotionEvent.ACTION_UP:
                    this.touchAction = 3;
                    this.touchPressed = false;
                    this.touchReleased = true;
                    this.touchMoveFlag = false;
                    this.touchUpX = (int) event.getX();
                    this.touchUpY = (int) event.getY();
                    break;
            }
            for (GameButton button : LevelMenu.buttons) {
                button.onTouch(this.touchX, this.touchY, this.touchAction);
            }
            for (GameButton button : buttons) {
                button.onTouch(this.touchX, this.touchY, this.touchAction);
            }
            if (PrivacyPolicy.acceptButton != null) PrivacyPolicy.acceptButton.onTouch(this.touchX, this.touchY, this.touchAction);
        }
        if (actionDown) // Are we calling performClick?
        {
            super.performClick(); // Yes this calls OnClickListener and Accessibility events
        }
        inTouchEvent = false;
        return true;

    }
    /**
     * Holds a frame rate string set by other code; nothing in this class reads it.
     */
    public String getAvgFps() {
        return avgFps;
    }
    public void setAvgFps(String avgFps) {
        this.avgFps = avgFps;
    }

    /**
     * Only logs; sizes are read from the canvas on every frame instead.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        if (debug) Log.d("LASER-surface   ", "changed");
    }
    /**
     * Each new surface starts a fresh game thread in place of the one resume() started, and touch
     * flags are cleared so an earlier touch does not fire. "sonido" is read with a default of true.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (gameThread != null) gameThread.stop();
        this.gameThread = new GameThread(getHolder(), this);
        gameThread.setRunning(true);
        gameThread.start();
        touchPressed = false;
        touchMoveFlag = false;
        touchReleased = false;
        SoundPlayer.setEnabled(Prefs.getBoolean(context, "sonido", true));
        SoundPlayer.load(getContext());
    }
    /**
     * Only logs; the thread is stopped by pause() and by the next surfaceCreated.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (debug) Log.d("LASER-surface   ", "destroyed");
        if (debug) Log.d("LASER-FINALIZADO       ", "");
    }
    /**
     * Reuses an existing thread by marking it running again and builds and starts a new one only
     * when pause() has dropped the old one; music is refreshed either way.
     */
    public void resume() {
        boolean fresh = gameThread == null;
        if (fresh) gameThread = new GameThread(getHolder(), this);
        gameThread.setRunning(true);
        if (fresh) gameThread.start();
        SoundPlayer.updateMusic(getContext());
    }
    /**
     * Stops the thread and drops it; resume() builds and starts a new one when none is left.
     */
    public void pause() {
        // Sound stops first, then the thread is told to stop and dropped.
        SoundPlayer.stop();
        if (gameThread != null) {
            gameThread.setRunning(false);
            gameThread.stop();
            gameThread = null;
        }
    }

    /**
     * Main menu: title, round buttons for privacy, sound and help, a second row for other apps and
     * sharing, and the play button. Privacy clears the accepted flag, so the next frame shows the
     * policy screen again; sound flips, saves the setting and updates music; sharing sends a text
     * with the current level; help fades to state 7; play fades to mode select with gameMode 0, so
     * a mode must be picked. reset fades to state 8, which exits.
     */
    void drawMainMenu(Canvas canvas) {
        drawBackground(canvas);
        drawTitle(canvas);
        privacyButton.setX(canvas.getWidth() / 4);
        privacyButton.setY(canvas.getHeight() * 12 / 42);
        privacyButton.setAlpha(75);
        privacyButton.update();
        privacyButton.draw(canvas, 0, 0);
        if (privacyButton.isClicked()) {
            privacyButton.release();
            PrivacyPolicy.accepted = false;
            PrivacyPolicy.update();
        }
        planeButton.setX(canvas.getWidth() / 3);
        planeButton.setY(canvas.getHeight() * 17 / 42);
        planeButton.setAlpha(75);
        planeButton.update();
        planeButton.draw(canvas, 0, 0);
        if (planeButton.isClicked()) {
            planeButton.release();
            touchPressed = false;
            Utils.openMoreApps(context);
        }
        shareButton.setX(canvas.getWidth() * 2 / 3);
        shareButton.setY(canvas.getHeight() * 17 / 42);
        shareButton.setAlpha(75);
        shareButton.update();
        shareButton.draw(canvas, 0, 0);
        if (shareButton.isClicked()) {
            shareButton.release();
            touchPressed = false;
            Utils.share(context, getResources().getString(R.string.cadena_compartir) + "  " + level + "  " + getResources().getString(R.string.urlplay));
        }
        soundButton.setX(canvas.getWidth() * 2 / 4);
        soundButton.setY(canvas.getHeight() * 12 / 42);
        soundButton.setAlpha(75);
        soundButton.update();
        // Set after update and before drawing, so the icon follows the current sound setting every
        // frame.
        soundButton.setIcon(SoundPlayer.isEnabled() ? soundIcon : soundOffIcon);
        soundButton.draw(canvas, 0, 0);
        if (soundButton.isClicked()) {
            soundButton.release();
            SoundPlayer.toggle();
            SoundPlayer.updateMusic(getContext());
            touchPressed = false;
            Prefs.putBoolean(context, "sonido", SoundPlayer.isEnabled());
        }
        helpButton.setX(canvas.getWidth() * 3 / 4);
        helpButton.setY(canvas.getHeight() * 12 / 42);
        helpButton.setAlpha(75);
        helpButton.update();
        helpButton.draw(canvas, 0, 0);
        if (helpButton.isClicked()) {
            helpButton.release();
            if (fadeStep < 0) fadeStep = -fadeStep;
            fadeAlpha += fadeStep * 2;
            nextState = 7;
            touchPressed = false;
        }
        playButton.setX(canvas.getWidth() / 2);
        playButton.setY(canvas.getHeight() * 15 / 23);
        playButton.update();
        playButton.draw(canvas, 0, 0);
        if (playButton.isClicked()) {
            if (fadeStep < 0) fadeStep = -fadeStep;
            fadeAlpha += fadeStep * 2;
            touchPressed = false;
            gameMode = 0;
            nextState = 5;
            playButton.release();
            levelMenu.resetButtons();
        }
        if (reset) {
            reset = false;
            if (fadeStep < 0) fadeStep = -fadeStep;
            fadeAlpha += fadeStep * 2;
            touchPressed = false;
            nextState = 8;
            Utils.submitStats(context, level, recordScore, bestClockLevel, bestBlindLevel, bestExplosionLevel, 0, 0, gamesPlayed);

        }
    }

    /**
     * Stretches the title bitmap across the top band, from a twentieth to nineteen twentieths of
     * the width and from 1/32 to 1/5 of the height, then draws the app name twice: a slightly
     * larger green copy that swings up to 5 pixels left and right, one cycle per 72 frames, under
     * a yellow copy that stays centred.
     */
    void drawTitle(Canvas canvas) {
        canvas.drawBitmap(titleImage, new Rect(0, 0, titleImage.getWidth(), titleImage.getHeight()),
                new Rect(canvas.getWidth() / 20,
                        canvas.getHeight() / 32,
                        canvas.getWidth() * 19 / 20,
                        canvas.getHeight() * 3 / 15), null);
        Paint paint = new Paint();
        paint.setTypeface(Laser.font);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(canvas.getWidth() / 6 + 2); //letras
        paint.setStrokeWidth(canvas.getWidth() / 100);
        paint.setARGB(255, 0, 255, 0);
        canvas.drawText(getResources().getString(R.string.app_name), canvas.getWidth() / 2 + (int) (Math.sin(Math.toRadians(animTick * 5)) * 5), canvas.getHeight() / 7, paint);
        paint.setTextSize(canvas.getWidth() / 6); //letras
        paint.setARGB(255, 255, 255, 0);
        canvas.drawText(getResources().getString(R.string.app_name), canvas.getWidth() / 2, canvas.getHeight() / 7, paint);
        paint.setTextSize(canvas.getWidth() / 10); //letras
    }

    /**
     * Draws the beam from the top edge to node 0 and the cannon image at cannonY. While the image
     * is more than a fifth of its height above the screen it slides down by a fifteenth of its
     * height per frame and the beam is hidden. A 150-pixel image starts at -150, moves 10 a frame
     * and stops at -30 after 12 frames, after which the beam is drawn. Needs at least one node and
     * loaded level art.
     */
    void drawCannon(Canvas canvas) {
        if (cannon == null)
            cannon = new Wire(0, 0, node1Bitmap.getHeight() / 6, nodes.get(0).getSprite().getX(), 0, nodes.get(0).getSprite().getX(), nodes.get(0).getSprite().getY());
        cannon.start.x = nodes.get(0).getSprite().getX();
        cannon.start.y = 0;
        cannon.end.x = nodes.get(0).getSprite().getX();
        cannon.end.y = nodes.get(0).getSprite().getY(); //el segundo punto tiene la posición del nodo 0
        cannon.setColor(Color.GREEN);
        if (cannonY < -cannonImage.getHeight() / 5) cannonY += cannonImage.getHeight() / 15;
        else cannon.draw(canvas);
        canvas.drawBitmap(cannonImage, nodes.get(0).getSprite().getX() - cannonImage.getWidth() / 2, cannonY,
                null);
    }

    /**
     * Clears every node's connected flag, inactive nodes included, marks from node 0, and fails if
     * any node is left unmarked. Assumes the node list is not empty.
     */
    boolean isConnected() { //comprueba que todos los nodos estén conectados al nodo 0
        for (Node node : nodes) {
            node.connected = false; //inicia todos como off para chequearlos desde el primero
        }
        nodes.get(0).markConnected(); //siempre inicia en el nodo 0 para chequear recursivamente
        for (Node node : nodes) {
            if (!node.connected) return false;
        }
        return true;
    }

    /**
     * Recolours every wire, green by default and red if it crosses another wire or its first node
     * is not reachable from node 0, and sets each wire's crossed flag. Returns false when any
     * crossing exists; unreachable wires turn red without changing the result. Each pair is tested
     * once: with 3 wires the pairs are (2,1), (2,0) and (1,0).
     */
    boolean checkNoCrossings() {
        // Refreshes the connected flags that the last loop below reads.
        isConnected(); //marca los nodos conectados
        boolean noCrossings = true;
        for (Wire wire : wires) {
            wire.setColor(Color.GREEN);
            wire.setCrossed(false);
        }
        for (int i = wires.size() - 1; i > 0; i--) {
            for (int j = i - 1; j >= 0; j--) {
                if (wires.get(i).crosses(wires.get(j))) {
                    wires.get(i).setColor(Color.RED);
                    wires.get(j).setColor(Color.RED);
                    wires.get(i).setCrossed(true);
                    wires.get(j).setCrossed(true);
                    noCrossings = false;
                }
            }
        }
        for (int i = wires.size() - 1; i >= 0; i--) {
            if (!nodes.get(wires.get(i).nodeA).connected) wires.get(i).setColor(Color.RED);
        }
        return noCrossings;
    }


    /**
     * One frame of play. In order it handles a back request, the win check, the victory and defeat
     * banners, explosions, the clock, drawing of wires, nodes and sparks, and last the swipe from
     * the most recent lift, so a link made this frame is judged on the next one.
     */
    void drawGame(Canvas canvas) {
        if (reset) {
            reset = false;
            if (fadeStep < 0) fadeStep = -fadeStep;
            fadeAlpha += fadeStep * 2;
            touchPressed = false;
            nextState = 0;
            Utils.submitStats(context, level, recordScore, bestClockLevel, bestBlindLevel, bestExplosionLevel, 0, 0, gamesPlayed);
        }
        // The win is checked only while no victory banner runs and won is false. Clock modes move
        // up a level and save it under both the mode key and "nivel", with newGame set so the fade
        // builds the larger grid.
        if (victoryTimer < 1 && !won) {
            if (checkVictory()) {
                switch (gameMode) {
                    case 4: { //clock mode
                        level++;
                        Prefs.putInt(getContext(), "nivelreloj", level);
                        Prefs.putInt(context, "nivel", level);
                        newGame = true;
                        countdown = (level * 30) + 30;
                        break;
                    }
                    case 6: { //explosion clock
                        level++;
                        Prefs.putInt(getContext(), "nivelrelojexplosion", level);
                        Prefs.putInt(context, "nivel", level);
                        newGame = true;
                        countdown = (level * 30) + 30;
                        break;
                    }
                    case 7: { //blind clock
                        level++;
                        Prefs.putInt(getContext(), "nivelrelojblind", level);
                        Prefs.putInt(context, "nivel", level);
                        newGame = true;
                        countdown = (level * 30) + 30;
                        break;
                    }
                }
                victoryTimer = 100;
                SoundPlayer.play(SoundPlayer.VICTORY);
            }
        } else victoryTimer--;
        if (victoryTimer == 1) {
            victoryTimer--;
            if (fadeStep < 0) fadeStep = -fadeStep;
            fadeAlpha += fadeStep * 2;
            touchPressed = false;
            if (gameMode == 4 || gameMode == 7 || gameMode == 6)
                nextState = 1;
            else nextState = 0;
        }
        // Starts the defeat banner once per loss and clears lost so it is not started again.
        if (lost && defeatTimer < 1) {
            defeatTimer = 100;
            lost = false;
            SoundPlayer.play(SoundPlayer.DEFEAT);
        }
        // Stays at 1, so the block below runs on each frame until the fade peak switches the
        // state.
        if (defeatTimer > 1) defeatTimer--;
        if (defeatTimer == 1) {
            if (fadeStep < 0) fadeStep = -fadeStep;
            fadeAlpha += fadeStep * 2;
            touchPressed = false;
            if (gameMode == 5 || gameMode == 4 || gameMode == 7 || gameMode == 6)
                nextState = 6; //va al menú tras la partida
            else nextState = 0;
        }
        // Explosion modes. Any active node whose links meet its requirement explodes at once,
        // which lowers its neighbours' requirements and can set them off in turn. A node that
        // needs more links than it has active neighbours can never be satisfied, so finding one
        // ends the round as lost. It spends one attempt, however many nodes fail, and none while
        // its defeat banner runs.
        if (gameMode == 5 || gameMode == 6) {
            // After a satisfied active node explodes it is inactive with both counts at 0.
            for (int i = nodes.size() - 1; i >= 0; i--) {
                if (nodes.get(i).getSprite().isActive()) {
                    if (nodes.get(i).requiredLinks == nodes.get(i).links) {
                        removeNodeWires(i, canvas);
                    }
                }
            }
            // Inactive nodes end with a requirement of 0 after exploding, so they never fail this
            // test. A failing node gets links set to 10, above any requirement eight neighbours
            // allow, so it can neither explode nor pass checkVictory.
            if (!lost && defeatTimer < 1) {
                for (int i = nodes.size() - 1; i >= 0; i--) {
                    if (countNeighbors(nodes.get(i)) < nodes.get(i).requiredLinks) {
                        nodes.get(i).links = 10;
                        lost = true;
                    }
                }
                if (lost) {
                    attemptsLeft--; // deduct attempts
                    if (debug) Log.d("LASER-derrota   ", "true");
                }
            }
        }
        drawBackground(canvas);
        if (gameMode != 5 && gameMode != 6) drawCannon(canvas); //draw before nodes array
        // The countdown loses a second once more than 1000 ms have passed, plays a tick in the
        // last 10 seconds and counts as a loss at 0; the defeat sequence that follows picks the
        // final target screen. It stops once the round is won.
        if (gameMode == 4 || gameMode == 7 || gameMode == 6) {
            if (!won && System.currentTimeMillis() - lastTickMillis > 1000) {
                lastTickMillis = System.currentTimeMillis();
                countdown--;
                if (countdown < 11 && countdown > 0) SoundPlayer.play(SoundPlayer.LINK);
                if (countdown == 0) {
                    touchPressed = false;
                    nextState = 0;
                    lost = true;
                    attemptsLeft--; // deduct attempts
                }
            }
            // The number shows only while the overlay is almost clear and the round is undecided,
            // turning red below 11.
            if (fadeAlpha < 20 && !won && !lost) {
                Paint paint = new Paint();
                paint.setTypeface(Laser.font);
                paint.setColor(Color.GREEN);
                if (countdown < 11) paint.setColor(Color.RED);
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setTextSize(canvas.getHeight() / 15); //letras
                canvas.drawText(String.valueOf(countdown), canvas.getWidth() / 2, canvas.getHeight() / 15, paint);
            }
        }
        // Recolours the wires before drawing so crossings and unreachable links show this frame.
        checkNoCrossings();
        for (int i = wires.size() - 1; i >= 0; i--) {
            wires.get(i).draw(canvas);
            // Random offset from -5 to 4 pixels that makes the smoke jitter.
            int flicker = random.nextInt(10) - 5;
            // Wire.direction, computed by Wire, chooses which smoke image is drawn and at which
            // end of the wire; a value outside 0 to 7 draws no smoke.
            switch (wires.get(i).direction) {
                case 0:
                    canvas.drawBitmap(laserSmoke, wires.get(i).start.x + flicker, wires.get(i).start.y - laserSmoke.getHeight() / 2, null);
                    break;
                case 1:
                    canvas.drawBitmap(diagonalSmokeAlt, wires.get(i).start.x - flicker, wires.get(i).end.y + flicker, null);
                    break;
                case 2:
                    canvas.drawBitmap(verticalSmoke, wires.get(i).start.x - verticalSmoke.getWidth() / 2, wires.get(i).end.y + flicker, null);
                    break;
                case 3:
                    canvas.drawBitmap(diagonalSmoke, wires.get(i).end.x + flicker, wires.get(i).end.y + flicker, null);
                    break;
                case 4:
                    canvas.drawBitmap(laserSmoke, wires.get(i).end.x + flicker, wires.get(i).end.y - laserSmoke.getHeight() / 2, null);
                    break;
                case 5:
                    canvas.drawBitmap(diagonalSmokeAlt, wires.get(i).end.x - flicker, wires.get(i).start.y + flicker, null);
                    break;
                case 6:
                    canvas.drawBitmap(verticalSmoke, wires.get(i).start.x - verticalSmoke.getWidth() / 2, wires.get(i).start.y + flicker, null);
                    break;
                case 7:
                    canvas.drawBitmap(diagonalSmoke, wires.get(i).start.x + flicker, wires.get(i).start.y + flicker, null);
                    break;
            }
        }
        // Nodes are drawn after the wires so their sprites sit over the wire ends.
        for (int i = nodes.size() - 1; i >= 0; i--) {
            nodes.get(i).draw(canvas);
        }
        for (int i = sparks.size() - 1; i >= 0; i--) {
            sparks.get(i).draw(canvas);
            if (sparks.get(i).alpha < 5) sparks.remove(i); //remove when alpha drops below 5
        }
        // The banner slides in from the right: its x works out to width * timer / 100, so 100 puts
        // it at the right edge and 50 at mid-screen.
        if (victoryTimer > 1) {
            Paint paint = new Paint();
            paint.setTypeface(Laser.font);
            paint.setColor(Color.GREEN);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setStrokeWidth(canvas.getWidth() / 150);
            paint.setTextSize(canvas.getWidth() / 6); //letras
            canvas.drawText(getResources().getString(R.string.victoria), canvas.getWidth() - ((100 - victoryTimer) * canvas.getWidth() / 100), canvas.getHeight() / 3, paint);
        }
        if (defeatTimer > 1) {
            Paint paint = new Paint();
            paint.setTypeface(Laser.font);
            paint.setColor(Color.RED);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setStrokeWidth(canvas.getWidth() / 150);
            paint.setTextSize(canvas.getWidth() / 6); //letras
            canvas.drawText(getResources().getString(R.string.derrota), canvas.getWidth() - ((100 - defeatTimer) * canvas.getWidth() / 100), canvas.getHeight() / 3, paint);
        }
        // Each lift is handled once: the flag is cleared before the swipe is processed.
        if (touchReleased) {
            touchReleased = false;
            processSwipe();
        }
    }
}
