/*
 * Plays the Laser activity end to end, one test per player action, through the harness's launch,
 * tap, swipe and frame helpers. Each test drives input and then checks the screen state number,
 * the saved preferences, the sounds played, the live game thread and the service log. The two
 * helpers read shared global state, the thread table and the log buffer, so their counts cover
 * everything the activity has done so far.
 */
package tk.caltetec.laser;

import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Process;

import com.game.engine.PrivacyPolicy;
import com.game.engine.SoundPlayer;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each thing a player does, played through the Laser activity. */
public class PlayTest extends GameHarness {

    /**
     * Counts live threads named "GameThread"; a count of 1 means the game loop is running, and 0
     * means it has stopped.
     */
    static long gameThreadsAlive() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("GameThread") && t.isAlive()).count();
    }

    /**
     * Counts log lines under the services tag whose message contains the text. A leaderboard line
     * reads "leaderboard <board> <- <value> (best …)", so a trailing space in the text matches the
     * value exactly: "<- 8 " does not match "<- 80".
     */
    static long logged(String text) {
        return ShadowLog.getLogsForTag("LASER-services").stream().filter(item -> item.msg.contains(text)).count();
    }

    @Test
    public void startRunsTheThreadAndTheSplashThenThePolicy() {
        launch();
        assertEquals(1, gameThreadsAlive());
        // Sixty frames are still too early for the policy dialog, but two more frames are enough.
        frames(60);
        assertNull(PrivacyPolicy.acceptButton);
        frames(2);
        assertNotNull(PrivacyPolicy.acceptButton);
        assertFalse(PrivacyPolicy.accepted);
    }

    @Test
    public void policyBlocksUntilAcceptedIsRememberedAndBackExits() {
        start(false);
        // Before the policy is accepted, this tap is ignored and the state stays 0.
        tap(180, 417);
        settle();
        assertEquals(0, state());
        assertFalse(PrivacyPolicy.accepted);
        // Accepting sets the static flag and also saves "politicaDatos", which is what a restart
        // reads.
        tapAndSettle(180, 480);
        assertTrue(PrivacyPolicy.accepted);
        assertTrue(prefs().getBoolean("politicaDatos", false));
        tapAndSettle(180, 417);
        assertEquals(5, state());
        // Clears the static flag by hand, so the true value seen after restart can only come from
        // the saved preference.
        PrivacyPolicy.accepted = false;
        restart();
        assertTrue(PrivacyPolicy.accepted);
        // This tap withdraws consent again, and Back from there kills the process.
        tap(90, 182);
        assertFalse(PrivacyPolicy.accepted);
        controller.get().onBackPressed();
        frames(1);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void mainMenuSoundHelpShareMoreAppsAndBack() {
        start(true);
        assertTrue(SoundPlayer.isEnabled() && music.isPlaying());
        // The pixel at (180, 160) shows the sound setting: green when it is on, red when it is
        // off.
        assertEquals(Color.rgb(0x2E, 0x7D, 0x32), screen.getPixel(180, 160));
        tap(180, 182);
        frames(1);
        assertFalse(SoundPlayer.isEnabled() || music.isPlaying() || prefs().getBoolean("sonido", true));
        assertEquals(Color.rgb(0xB7, 0x1C, 0x1C), screen.getPixel(180, 160));
        // With sound off, playing a sample must not reach the sound pool.
        sounds().clearPlayed();
        SoundPlayer.play(SoundPlayer.LINK);
        assertFalse(sounds().wasResourcePlayed(R.raw.link));
        tapAndSettle(270, 182);
        assertEquals(7, state());
        tapAndSettle(180, 528);
        assertEquals(0, state());
        tap(240, 259);
        Intent chooser = shadowOf(controller.get()).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is the share string, a figure, and the store link, with two spaces on
        // each side of the figure.
        assertEquals(view.getResources().getString(R.string.cadena_compartir) + "  1  "
                + view.getResources().getString(R.string.urlplay), send.getStringExtra(Intent.EXTRA_TEXT));
        tap(120, 259);
        Intent store = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(view.getResources().getString(R.string.urlmasapps), store.getDataString());
        // Back from the main menu moves to state 8 and kills the process.
        controller.get().onBackPressed();
        settle();
        assertEquals(8, state());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void modeSelectOpensLevelsOrClockPlay() {
        start(true);
        play(120, 160);
        assertEquals(4, state());
        controller.get().onBackPressed();
        settle();
        assertEquals(0, state());
        // After the level select, a different point opens state 1, and its first node does not
        // show its count.
        play(240, 480);
        assertEquals(1, state());
        assertFalse(nodes().get(0).showCount);
        controller.get().onBackPressed();
        settle();
        // Saves clock level 3 before opening clock play, which starts with a countdown of 120.
        prefs().edit().putInt("nivelreloj", 3).commit();
        play(120, 320);
        assertEquals(6, state());
        assertEquals(120, view.countdown);
    }

    @Test
    public void levelSelectGeneratesThatGridSize() {
        start(true);
        play(120, 160, 240, 480);
        assertEquals(1, state());
        // The largest grid has 72 nodes, and the last node is in column 7, so rows are 8 wide and
        // there are 9 of them; the pick is saved as "nivel" 6.
        assertEquals(8 * 9, nodes().size());
        assertEquals(7, nodes().get(nodes().size() - 1).column);
        assertEquals(6, prefs().getInt("nivel", 0));
    }

    @Test
    public void swipesLinkAndUnlinkAndACompleteGridWins() {
        start(true);
        play(120, 160, 120, 160);
        List<Node> nodes = nodes();
        Node first = nodes.get(0);
        sounds().clearPlayed();
        // A 40-pixel swipe right from node 0 links it to node 1. The same swipe again removes the
        // wire and leaves node 0 with no links.
        swipe(first.getSprite().getX(), first.getSprite().getY(), first.getSprite().getX() + 40, first.getSprite().getY());
        assertEquals(1, wires().size());
        assertEquals(List.of(nodes.get(1)), first.linkedNodes);
        assertTrue(sounds().wasResourcePlayed(R.raw.link));
        swipe(first.getSprite().getX(), first.getSprite().getY(), first.getSprite().getX() + 40, first.getSprite().getY());
        assertEquals(0, wires().size() + first.links);
        assertTrue(sounds().wasResourcePlayed(R.raw.unlink));
        solveWithSnake(3);
        frames(1);
        assertTrue(view.won);
        assertTrue(sounds().wasResourcePlayed(R.raw.victory));
        // After the win, 130 frames take play back to state 0.
        frames(130);
        assertEquals(0, state());
    }

    @Test
    public void explosionsLowerNeighboursAndAnUnreachableCountLoses() {
        start(true);
        play(240, 320, 120, 160);
        List<Node> nodes = nodes();
        // Every count is set to 1, so linking node 0 to node 1 fills node 0. It explodes and
        // lowers node 1 from 2 to 1. Nodes 3 and 4, given 5 and 8, are expected to read 10 links
        // afterwards.
        for (Node node : nodes) node.requiredLinks = 1;
        nodes.get(1).requiredLinks = 2;
        nodes.get(3).requiredLinks = 5;
        nodes.get(4).requiredLinks = 8;
        sounds().clearPlayed();
        Node first = nodes.get(0);
        swipe(first.getSprite().getX(), first.getSprite().getY(), first.getSprite().getX() + 40, first.getSprite().getY());
        frames(1);
        assertFalse(first.getSprite().isActive());
        assertEquals(1, nodes.get(1).requiredLinks);
        assertTrue(sounds().wasResourcePlayed(R.raw.explosion));
        assertTrue(nodes.get(3).links == 10 && nodes.get(4).links == 10);
        // The board can no longer be solved, so after 140 frames it is lost: the defeat sound
        // plays, the state becomes 6, and 2 attempts are left.
        frames(140);
        assertTrue(sounds().wasResourcePlayed(R.raw.defeat));
        assertEquals(6, state());
        assertEquals(2, view.attemptsLeft);
    }

    @Test
    public void clockWinAdvancesAndSavesTheLevelAndTimeOutLoses() {
        start(true);
        play(120, 320);
        // Puts the last tick at the far future, so the clock does not run out while the snake
        // solves the board.
        view.lastTickMillis = Long.MAX_VALUE;
        assertEquals(12, nodes().size());
        solveWithSnake(3);
        frames(140);
        assertEquals(1, state());
        // A clock win moves on from level 1 to 2: it saves "nivelreloj" 2, resets the countdown to
        // 90, and grows the board from 12 nodes to 20.
        assertEquals(2, prefs().getInt("nivelreloj", 0));
        assertEquals(90, view.countdown);
        assertEquals(4 * 5, nodes().size());
        timeOut();
        assertEquals(6, state());
    }

    @Test
    public void screenSixForwardReplaysReloadRestartsBackLeaves() {
        start(true);
        play(240, 320, 120, 160);
        // Node 0 cannot meet a count of 4, so the board is lost; replaying it must restore every
        // count from savedLinks and reactivate every sprite.
        nodes().get(0).requiredLinks = 4;
        frames(140);
        assertEquals(6, state());
        tapAndSettle(270, 320);
        assertEquals(1, state());
        for (Node node : nodes()) assertTrue(node.requiredLinks == node.savedLinks && node.getSprite().isActive());
        controller.get().onBackPressed();
        settle();
        prefs().edit().putInt("nivelrelojexplosion", 3).commit();
        play(120, 480);
        tapAndSettle(270, 320);
        assertEquals(5 * 6, nodes().size());
        timeOut();
        // The middle button starts over: the board is back to 12 nodes and "nivelrelojexplosion"
        // is reset from 3 to 1.
        tapAndSettle(180, 320);
        assertEquals(1, state());
        assertEquals(12, nodes().size());
        assertEquals(1, prefs().getInt("nivelrelojexplosion", 0));
        timeOut();
        tapAndSettle(90, 320);
        assertEquals(0, state());
    }

    @Test
    public void everyThirdRoundRunsTheAttemptsHook() {
        start(true);
        play(120, 320);
        timeOut();
        tapAndSettle(270, 320);
        timeOut();
        tapAndSettle(270, 320);
        assertEquals(0, logged("interstitial"));
        // The first two timeouts log no interstitial, and the third logs exactly one.
        timeOut();
        assertEquals(1, logged("interstitial"));
    }

    @Test
    public void statsReachTheLeaderboardsFromTheSavedKeys() {
        // Stats saved before start are sent as they are when the game starts. The games count is
        // sent only when play begins, raised from 7 to 8.
        prefs().edit().putInt("nivelrelojblind", 4).putInt("nivelrelojexplosion", 3).putInt("partidas", 7).commit();
        start(true);
        assertEquals(1, logged("leaderboard nivelrelojblind <- 4 "));
        assertEquals(1, logged("leaderboard nivelrelojexplosion <- 3 "));
        play(120, 160);
        assertEquals(1, logged("leaderboard partidas <- 8 "));
    }

    @Test
    public void pauseStopsThreadAndMusicResumeBringsItBackSavedSoundApplies() {
        start(true);
        MediaPlayer first = music;
        assertTrue(gameThreadsAlive() == 1 && first.isPlaying());
        controller.pause();
        assertEquals(0, gameThreadsAlive());
        // Pausing stops the thread and releases the music player completely, so resume must make a
        // new one.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        controller.resume();
        assertTrue(music != first && music.isPlaying());
        assertEquals(1, gameThreadsAlive()); // the surface was kept: resume alone restarts the thread
        // Turning sound off in preferences and starting again leaves the sound player off and the
        // music silent.
        prefs().edit().putBoolean("sonido", false).commit();
        start(true);
        assertFalse(SoundPlayer.isEnabled() || music.isPlaying());
    }
}
