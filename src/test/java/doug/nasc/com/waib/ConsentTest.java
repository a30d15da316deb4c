/*
 * Checks the consent step that MainActivity runs before the game: when the dialog appears, its
 * text and buttons, what YES and NO store under the GDPR preferences, and the policy dialog that
 * asks again from the menu. Each test starts through Player's launch or toMenu. The main looper is
 * moved on by hand, and System.exit is caught as a status so that leaving can be asserted without
 * ending the test JVM.
 */
package doug.nasc.com.waib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.nio.file.Files;
import java.nio.file.Paths;

public class ConsentTest extends Player {

    @Test
    public void firstLaunchAsksAfterHalfASecondAndYesBuildsTheGame() throws Exception {
        // The activity is built here rather than through launch(), so that the 500 ms wait can be
        // split: at 450 ms there is still no dialog, and at 500 ms there is one.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(450);
        assertNull(dialog());
        idle(50);
        AlertDialog consent = dialog();
        assertEquals("Who Am I? Bible", title(consent));
        // The expected text is read from the raw resource on disk through a relative path, so the
        // test must run with the module folder as its working directory.
        assertEquals(new String(Files.readAllBytes(Paths.get("src/main/res/raw/consent.txt"))),
                ((TextView) Shadows.shadowOf(consent).getView()).getText().toString());
        assertEquals("NO, Leave.", consent.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        assertEquals("YES, Continue.", consent.getButton(AlertDialog.BUTTON_POSITIVE).getText());

        click(consent, AlertDialog.BUTTON_POSITIVE);
        assertEquals(true, storedConsent());
        assertEquals("Welcome", title(dialog()));
        assertNotNull(activity.paintSurface);
    }

    @Test
    public void noStoresTheRefusalAndExits() {
        launch(null);
        assertExits(() -> click(dialog(), AlertDialog.BUTTON_NEGATIVE));
        assertEquals(false, storedConsent());
    }

    @Test
    public void storedConsentGoesStraightToTheGame() {
        launch(true);
        assertEquals("Welcome", title(dialog()));
        assertNotNull(activity.paintSurface);
    }

    @Test
    public void policyYesKeepsTheGameAndRevokeExits() {
        toMenu();
        activity.policyButton.performClick();
        AlertDialog policy = dialog();
        assertEquals("REVOKE", policy.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        click(policy, AlertDialog.BUTTON_POSITIVE);
        assertEquals(true, storedConsent());
        // The latest dialog is still the policy dialog, so accepting again opened nothing new,
        // such as a second welcome.
        assertSame(policy, dialog());
        // The surface kept by launch is still the one in the layout, so YES did not rebuild the
        // game.
        assertSame(surface, activity.findViewById(R.id.paint_surface));

        activity.policyButton.performClick();
        assertExits(() -> click(dialog(), AlertDialog.BUTTON_NEGATIVE));
        assertEquals(false, storedConsent());
    }
}
