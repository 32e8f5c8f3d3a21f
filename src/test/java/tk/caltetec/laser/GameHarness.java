package tk.caltetec.laser;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.game.engine.PrivacyPolicy;
import com.game.engine.SoundPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;

import java.lang.reflect.Field;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Starts the Laser activity and plays its GameView frame by frame on a 360 x 640 Bitmap. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class GameHarness {
    final Bitmap screen = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
    final Canvas canvas = new Canvas(screen);
    ActivityController<Laser> controller;
    GameView view;
    MediaPlayer music;

    @Before
    public void resetStatics() {
        PrivacyPolicy.accepted = false;
        PrivacyPolicy.acceptButton = null;
        GameView.reset = false;
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> music = player);
    }

    @After
    public void stopGame() {
        if (controller != null) controller.pause();
    }

    static SharedPreferences prefs() {
        Context app = RuntimeEnvironment.getApplication();
        return app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
    }

    /** Starts the activity as the system does, with its surface. */
    void launch() {
        if (controller != null) controller.pause();
        controller = Robolectric.buildActivity(Laser.class).setup();
        view = (GameView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        view.surfaceCreated(view.getHolder());
    }

    /** Launches and plays the splash and the first fade. */
    void restart() {
        launch();
        frames(62);
        settle();
    }

    void start(boolean policyAccepted) {
        prefs().edit().putBoolean("politicaDatos", policyAccepted).commit();
        restart();
    }

    void frames(int n) {
        for (int i = 0; i < n; i++) view.update(canvas);
    }

    /** Long enough for a fade out and back in. */
    void settle() {
        frames(30);
    }

    void touch(int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    void swipe(float x1, float y1, float x2, float y2) {
        touch(MotionEvent.ACTION_DOWN, x1, y1);
        frames(1);
        touch(MotionEvent.ACTION_UP, x2, y2);
        frames(2);
    }

    void tap(float x, float y) {
        swipe(x, y, x, y);
    }

    void tapAndSettle(float x, float y) {
        tap(x, y);
        settle();
    }

    /** From the main menu: play, a mode button, then (non-clock modes) a level button. */
    void play(float modeX, float modeY, float... level) {
        tapAndSettle(180, 417);
        tapAndSettle(modeX, modeY);
        if (level.length > 0) tapAndSettle(level[0], level[1]);
    }

    /** The clock runs out on the next frame, and another second passes during the defeat banner. */
    void timeOut() {
        view.countdown = 1;
        view.lastTickMillis = 0;
        frames(1);
        view.lastTickMillis = 0;
        frames(139);
    }

    /** Links the nodes of a (columns)-wide grid row by row in a snake and sets every count to match. */
    void solveWithSnake(int columns) {
        List<Node> nodes = nodes();
        int previous = 0;
        for (int i = 1; i < nodes.size(); i++) {
            int row = i / columns, column = row % 2 == 0 ? i % columns : columns - 1 - i % columns;
            int index = row * columns + column;
            view.toggleWire(previous, index);
            previous = index;
        }
        for (Node node : nodes) node.requiredLinks = node.links;
    }

    int state() {
        return (Integer) field("state");
    }

    @SuppressWarnings("unchecked")
    List<Node> nodes() {
        return (List<Node>) field("nodes");
    }

    @SuppressWarnings("unchecked")
    List<Wire> wires() {
        return (List<Wire>) field("wires");
    }

    /** The effects the game's SoundPool has played. */
    static ShadowSoundPool sounds() {
        return shadowOf((SoundPool) field(SoundPlayer.class, null, "pool"));
    }

    Object field(String name) {
        return field(GameView.class, view, name);
    }

    static Object field(Class<?> type, Object owner, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
