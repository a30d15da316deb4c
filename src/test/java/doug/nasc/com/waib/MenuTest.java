/*
 * Follows the menu: the welcome, the loading dialog, the menu's splash and buttons, the about
 * text, leaving by EXIT or back, and the way back from the results. Loading runs against real
 * time, so these tests mix sleep and idle with Player's waitFor, which moves both clocks on
 * together.
 */
package doug.nasc.com.waib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.robolectric.Shadows;

import java.util.Arrays;

public class MenuTest extends Player {

    @Test
    public void welcomeLoadsForFourSecondsThenShowsTheMenu() {
        launch(true);
        assertEquals("Welcome", title(dialog()));
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        ProgressDialog loading = (ProgressDialog) dialog();
        assertEquals("loading...", Shadows.shadowOf(loading).getMessage());
        // 3.5 s of real time followed by an idle still leaves the loading dialog showing, so the
        // loading lasts longer than that. waitFor then runs until it closes.
        sleep(3500);
        idle(0);
        assertTrue(loading.isShowing());
        waitFor(() -> !loading.isShowing());

        assertNotEquals(Color.BLUE, centre());
        assertEquals(Color.BLUE, screen().pixel(0, 0));
        assertFalse("banner requested", surface.firstSplash);
        assertEquals("EXIT", activity.exitButton.getText());
        for (View shown : Arrays.asList(activity.adView, activity.exitButton, activity.aboutButton, activity.policyButton)) {
            assertEquals(View.VISIBLE, shown.getVisibility());
        }
    }

    @Test
    public void aboutCountsTheNames() {
        toMenu();
        activity.aboutButton.performClick();
        assertEquals("This game contains a list of 504 differents Bible names. Have fun!",
                Shadows.shadowOf(dialog()).getMessage());
    }

    /** A rotation rebuilds the game instead of ending the process. */
    @Test
    public void exitAndBackLeaveFromTheMenuButARotationDoesNot() {
        toMenu();
        // recreate must not end the process, so exitStatus gives null. The rebuilt activity is
        // then taken from the controller, waits out the 500 ms check, and gets OK on its new
        // welcome before the exits are tried.
        assertNull(exitStatus(() -> controller.recreate()));
        activity = controller.get();
        idle(500);
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> activity.exitButton.hasOnClickListeners());
        assertExits(() -> activity.exitButton.performClick());
        assertExits(() -> activity.onBackPressed());
    }

    /** MENU, then back, on the results: the loading screen, the ad the first time, the menu. */
    @Test
    public void resultsGoBackToTheMenuThroughTheLoadingScreen() {
        toMenu();
        for (int round = 0; round < 2; round++) {
            startRound();
            // Setting the clock to zero ends the round, so its results can be awaited.
            surface.secondsLeft = 0;
            resultsShown();
            assertEquals("MENU", activity.exitButton.getText());
            // Round 0 leaves by the MENU button and round 1 by the back key, so both paths are
            // covered.
            if (round == 0) {
                activity.exitButton.performClick();
            } else {
                activity.onBackPressed();
            }
            // While the loading screen shows, gameState reads 3. After the loading it reads 0 and
            // the menu is back.
            assertEquals(3, MainActivity.gameState);
            assertEquals(Arrays.asList("", "loading..."), screen().texts());
            assertEquals(View.GONE, activity.exitButton.getVisibility());
            // 2900 ms of looper time alone does not end the loading, so the wait that follows also
            // lets real time pass.
            idle(2900);
            assertEquals(3, MainActivity.gameState);
            waitFor(() -> MainActivity.gameState == 0);
            // This is checked after both rounds, so no ad is still pending after the second return
            // either.
            assertFalse("the ad is shown once", activity.adPending);
            assertEquals("EXIT", activity.exitButton.getText());
            assertEquals(View.VISIBLE, activity.exitButton.getVisibility());
            assertNotEquals(Color.BLUE, centre());
        }
    }
}
