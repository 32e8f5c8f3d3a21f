package tk.caltetec.laser;

import android.content.Context;
import android.graphics.Canvas;

import com.game.engine.GameButton;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The six grid-size buttons of the level select screen; GameView places and draws them. */
public class LevelMenu {
    /** Touches walk this list from the UI thread, from the first touch on. */
    public static final List<GameButton> buttons = new CopyOnWriteArrayList<>();
    public GameButton level1Button, level2Button, level3Button, level4Button, level5Button, level6Button;

    public LevelMenu(Context context, Canvas canvas) {
        buttons.clear();
        int side = canvas.getWidth() / 4;
        level1Button = add(side);
        level2Button = add(side);
        level3Button = add(side);
        level4Button = add(side);
        level5Button = add(side);
        level6Button = add(side);
    }

    private static GameButton add(int side) {
        GameButton button = new GameButton(22, null, GameView.buttonSquareOff, 0, 0, side, side, 255, "", 0, 0, null);
        buttons.add(button);
        return button;
    }

    /** Lets go of all six, so a stale press can't pick a level. */
    public void resetButtons() {
        for (GameButton button : buttons) button.release();
    }
}
