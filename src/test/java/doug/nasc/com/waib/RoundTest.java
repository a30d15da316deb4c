/*
 * Plays rounds end to end: the tap's five-second countdown, tilts scored as right or pass, the
 * results and replay, the back key's confirmation, sensor registration, word-bank wrapping, and
 * ignored taps. Tests read PaintSurface's fields and Screen's texts and pixels directly, and use
 * Player's waits because the countdown and the round run on other threads. sounds reaches the
 * private soundPool field by reflection, so renaming that field breaks these tests.
 */
package doug.nasc.com.waib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.hardware.SensorManager;
import android.media.SoundPool;
import android.view.View;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSoundPool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RoundTest extends Player {

    ShadowSoundPool sounds() throws Exception {
        java.lang.reflect.Field field = PaintSurface.class.getDeclaredField("soundPool");
        field.setAccessible(true);
        return Shadows.shadowOf((SoundPool) field.get(surface));
    }

    List<String> bank(int from, int count) {
        List<String> words = new ArrayList<>();
        for (int i = from; i < from + count; i++) {
            // The index is taken modulo the bank's size, so a window past the end wraps around.
            // For example, from 500 with 504 names, the window is names 500 to 503, then 0 to 15.
            words.add(surface.wordBank.names.get(i % surface.wordBank.names.size()));
        }
        return words;
    }

    @Test
    public void aTapCountsDownFromFiveThenARoundTakesTilts() throws Exception {
        toMenu();
        tap();
        assertEquals(1, MainActivity.gameState);
        for (View hidden : Arrays.asList(activity.adView, activity.exitButton, activity.aboutButton, activity.policyButton)) {
            assertEquals(View.GONE, hidden.getVisibility());
        }
        // The countdown frames are matched exactly, first showing 5 and later showing 1.
        waitFor(() -> screen().texts().equals(Arrays.asList("Ready!", "5")));
        waitFor(() -> screen().texts().equals(Arrays.asList("Ready!", "1")));

        roundShown();
        // Five tics sound, one for each counted second.
        assertEquals(5, sounds().getResourcePlaybacks(R.raw.tic).size());
        // The first round after launch takes bank indices 0 to 19.
        List<String> words = bank(0, 20);
        assertEquals(words, surface.roundWords);
        assertEquals(Arrays.asList(words.get(0), "60"), screen().texts());

        // Face down scores the first word as right: it moves from roundWords to correctWords, and
        // the frame shows RIGHT! on green.
        answer(FACE_DOWN);
        assertEquals(Arrays.asList("RIGHT!"), screen().texts());
        assertEquals(Color.GREEN, centre());
        assertEquals(words.subList(0, 1), surface.correctWords);
        assertFalse(surface.roundWords.contains(words.get(0)));
        assertTrue(sounds().wasResourcePlayed(R.raw.coin));

        // The word that is passed stays in roundWords, so only the right answer lowered the count
        // from 20 to 19.
        answer(FACE_UP);
        assertEquals(Arrays.asList("PASS!"), screen().texts());
        assertEquals(Color.RED, centre());
        assertEquals(words.subList(1, 2), surface.passedWords);
        assertEquals(19, surface.roundWords.size());
        waitFor(() -> surface.gameState == PaintSurface.GAMESTATE_RUNNING);
        // The word after the two answered ones comes up next.
        waitFor(() -> screen().texts().get(0).equals(words.get(2)));
    }

    @Test
    public void resultsTotalTheRoundAndATapPlaysOnInTheBank() throws Exception {
        toMenu();
        startRound();
        answer(FACE_DOWN);
        // The played sounds are cleared so that the tic count covers only the last three seconds.
        sounds().clearPlayed();
        // With 3 seconds left, three tics sound before end_game.
        surface.secondsLeft = 3;
        resultsShown();
        assertEquals(Arrays.asList("total = 1", "tap to play again"), screen().texts());
        assertEquals(3, sounds().getResourcePlaybacks(R.raw.tic).size());
        assertTrue(sounds().wasResourcePlayed(R.raw.end_game));
        assertEquals("MENU", activity.exitButton.getText());
        assertEquals(View.VISIBLE, activity.exitButton.getVisibility());

        startRound();
        // The replay continues the bank at index 20 rather than starting again at 0.
        assertEquals(bank(20, 20), surface.roundWords);
    }

    @Test
    public void backAsksBeforeStoppingACountdownOrARound() {
        toMenu();
        tap();
        // Back during the countdown, answered YES, stops it straight to the results with nothing
        // scored.
        activity.onBackPressed();
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        resultsShown();
        assertEquals("total = 0", screen().texts().get(0));

        startRound();
        activity.onBackPressed();
        AlertDialog confirm = dialog();
        assertEquals("Stop Game?", Shadows.shadowOf(confirm).getMessage());
        // NO keeps the round going: the clock keeps falling and gameState stays 1.
        click(confirm, AlertDialog.BUTTON_NEGATIVE);
        int secondsLeft = surface.secondsLeft;
        waitFor(() -> surface.secondsLeft < secondsLeft);
        assertEquals(1, MainActivity.gameState);

        activity.onBackPressed();
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        resultsShown();
        assertEquals("total = 0", screen().texts().get(0));
    }

    @Test
    public void theAccelerometerIsHeardOnlyWhileTheGameShows() {
        launch(true);
        ShadowSensorManager sensors = Shadows.shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
        assertTrue(sensors.hasListener(activity));
        // Pausing drops the activity's sensor listener, and resuming adds it again.
        controller.pause();
        assertFalse(sensors.hasListener(activity));
        controller.resume();
        assertTrue(sensors.hasListener(activity));
    }

    /** A tilt that lands while a word's frame is being posted still scores. */
    @Test
    public void aTiltDuringAWordsFrameScores() {
        startGame();
        String word = surface.roundWords.get(0);
        tilt(UPRIGHT);
        waitFor(() -> surface.roundActive);
        // The tilt is made from the posting hook, while the frame's permit is held.
        screen().whilePosting = () -> tilt(FACE_DOWN);
        waitFor(() -> surface.gameState == 3);
        assertEquals(Arrays.asList(word), surface.correctWords);
    }

    /** A tilt counts once until the phone is upright; a pass is kept, recorded once and wraps. */
    @Test
    public void tiltsScoreOnceAndAllRightEndsTheRoundEarly() {
        startGame();
        // Only the first three words are kept, so the answers below can finish the round.
        surface.roundWords.subList(3, 20).clear();
        List<String> words = new ArrayList<>(surface.roundWords);

        answer(FACE_DOWN);
        // A second face-down tilt without first coming upright is not scored, and after 1.5 s the
        // round is still not taking answers.
        tilt(FACE_DOWN);
        sleep(1500);
        assertEquals(words.subList(0, 1), surface.correctWords);
        assertFalse(surface.roundActive);

        // Three passes over the two words left: the third pass wraps back to the first passed
        // word. passedWords records each word once, and roundWords still holds both.
        answer(FACE_UP);
        answer(FACE_UP);
        answer(FACE_UP);
        assertEquals(words.subList(1, 3), surface.passedWords);
        assertEquals(words.subList(1, 3), surface.roundWords);

        // The two right answers come in the order word 2, then word 1. Three right out of three
        // ends the round before the clock runs out.
        answer(FACE_DOWN);
        answer(FACE_DOWN);
        resultsShown();
        assertEquals(Arrays.asList(words.get(0), words.get(2), words.get(1)), surface.correctWords);
        assertEquals("total = 3", screen().texts().get(0));
    }

    @Test
    public void roundsTakeTheNextTwentyWordsWrappingPastTheBanksEnd() {
        launch(true);
        // Starts at 500, so the first round wraps after four names and the next round starts at
        // 16.
        surface.nextWordIndex = 500;
        for (int start : new int[] {500, 16}) {
            surface.startGame();
            roundShown();
            assertEquals(bank(start, 20), surface.roundWords);
            surface.secondsLeft = 0;
            // The next startGame waits until the previous round has stopped running.
            waitFor(() -> !surface.running);
        }
    }

    @Test
    public void tapsAndExitDoNothingDuringACountdownOrARound() {
        toMenu();
        // Taps and EXIT during the countdown start nothing new.
        tap();
        tap();
        activity.exitButton.performClick();
        roundShown();
        String word = surface.roundWords.get(0);
        tap();
        activity.exitButton.performClick();
        // 1.2 s gives any tap or EXIT time to act. The same word, state 1 and the untouched bank
        // then show that none did.
        sleep(1200);
        assertEquals(word, screen().texts().get(0));
        assertEquals(1, MainActivity.gameState);
        assertEquals(bank(0, 20), surface.roundWords);
    }
}
