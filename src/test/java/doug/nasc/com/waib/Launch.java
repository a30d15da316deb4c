/*
 * Walks the launch once, from a start with no stored choice to the menu, and prints what each step
 * shows instead of asserting it. It relies on Player for launching, clicking dialog buttons and
 * waiting for the menu.
 */
package doug.nasc.com.waib;

import android.app.AlertDialog;
import android.graphics.Color;

import org.junit.Test;
import org.robolectric.Shadows;

/**
 * The README's start: MainActivity launched as Android's launcher does, consent accepted and
 * the welcome confirmed, printing each screen it reaches up to the menu. Not part of the tests.
 */
public class Launch extends Player {

    @Test
    public void start() {
        launch(null);
        System.out.println("started " + activity.getComponentName().flattenToShortString());
        AlertDialog consent = dialog();
        System.out.println("consent dialog: " + title(consent) + " ["
                + consent.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "] ["
                + consent.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "]");
        click(consent, AlertDialog.BUTTON_POSITIVE);
        System.out.println("pressed YES; stored consent: " + storedConsent());
        AlertDialog welcome = dialog();
        System.out.println("dialog: " + title(welcome) + ": " + Shadows.shadowOf(welcome).getMessage());
        click(welcome, AlertDialog.BUTTON_POSITIVE);
        System.out.println("pressed OK; " + Shadows.shadowOf(dialog()).getMessage());
        // launch(null) left surface null, because the surface appears only once consent is stored,
        // so it is read again here for screen() and firstSplash.
        surface = activity.paintSurface;
        waitFor(() -> activity.exitButton.hasOnClickListeners());
        // The pixel at (0, 0) being blue while the centre is not blue means the splash was drawn
        // over a blue screen. A false firstSplash is printed as the banner having been requested.
        System.out.println("menu: splash drawn on blue: "
                + (screen().pixel(0, 0) == Color.BLUE && centre() != Color.BLUE) + ", banner requested: " + !surface.firstSplash + ", buttons: "
                + activity.exitButton.getText() + " / " + activity.aboutButton.getText() + " / "
                + activity.policyButton.getText());
    }
}
