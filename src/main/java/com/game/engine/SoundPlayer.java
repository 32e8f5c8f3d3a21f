package com.game.engine;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.SoundPool;

import tk.caltetec.laser.R;

/** Sound effects from a SoundPool and the looping music, all silent while disabled. */
public final class SoundPlayer {
    public static final int LINK = 0, UNLINK = 1, EXPLOSION = 2, VICTORY = 3, DEFEAT = 4;
    private static final int[] EFFECTS = {R.raw.link, R.raw.unlink, R.raw.explosion, R.raw.victory, R.raw.defeat};
    private static final int[] soundIds = new int[EFFECTS.length];
    private static SoundPool pool;
    private static MediaPlayer music;
    private static boolean enabled;

    private SoundPlayer() {
    }

    /** Loads the effects once, then starts or pauses the music to match the setting. */
    public static void load(Context context) {
        if (pool == null) {
            pool = new SoundPool.Builder().setMaxStreams(4).build();
            for (int i = 0; i < EFFECTS.length; i++) soundIds[i] = pool.load(context, EFFECTS[i], 1);
        }
        updateMusic(context);
    }

    public static void play(int effect) {
        if (enabled && pool != null) pool.play(soundIds[effect], 1, 1, 0, 0, 1);
    }

    public static void setEnabled(boolean on) {
        enabled = on;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void toggle() {
        enabled = !enabled;
    }

    /** MediaPlayer.create gives null where the music can't be opened; the game goes on silent. */
    public static void updateMusic(Context context) {
        if (enabled) {
            if (music == null) {
                music = MediaPlayer.create(context, R.raw.musica);
                if (music == null) return;
                music.setLooping(true);
            }
            if (!music.isPlaying()) music.start();
        } else if (music != null && music.isPlaying()) {
            music.pause();
        }
    }

    public static void stop() {
        if (music != null) {
            music.stop();
            music.release();
            music = null;
        }
    }
}
