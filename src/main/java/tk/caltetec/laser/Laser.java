package tk.caltetec.laser;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;

import com.game.services.GameServices;

/** The launcher activity: a full-screen GameView. */
public class Laser extends Activity {
    public static Laser instance;
    public static Typeface font;
    private GameView gameView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        font = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
        gameView = new GameView(this);
        setContentView(gameView);
    }

    @Override
    protected void onPause() {
        super.onPause();
        gameView.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        gameView.resume();
    }

    /** GameView handles back itself on its next frame. */
    @Override
    public void onBackPressed() {
        GameView.reset = true;
    }

    /** Runs at every third finished round, while the screen is black: an interstitial ad. */
    public void onAttemptsExhausted() {
        GameServices.showInterstitial(this);
    }
}
