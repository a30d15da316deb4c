/*
 * Decides at startup whether the app may build its main views, based on a consent flag kept in
 * shared preferences. checkConsent waits 500 ms on a main-thread Handler. If the flag is true it
 * calls MainActivity.initViews directly; otherwise it shows the consent dialog. Accepting stores
 * true and builds the views, while refusing stores false and calls the activity's onDestroy. The
 * policy button reuses the same dialog with startOnAccept false, so accepting there only saves the
 * flag again.
 */
package doug.nasc.com.waib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Gravity;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

public class ConsentManager {

    /**
     * Two- and three-letter country codes, each country listed in both forms; it is read only in
     * the location branch of checkConsent.
     */
    ArrayList<String> euCountries = new ArrayList<>(Arrays.asList("AT", "AUT", "BE", "BEL", "BG", "BGR", "HR", "HRV", "CY", "CYP", "CZ", "CZE", "DK",
            "DNK", "EE", "EST", "FI", "FIN", "FR", "FRA", "DE", "DEU", "GR", "GRC", "HU", "HUN", "IS", "ISL", "IE", "IRL", "IT", "ITA",
            "LV", "LVA", "LI", "LIE", "LT", "LTU", "LU", "LUX", "MT", "MLT", "NL", "NLD", "NO", "NOR", "PL", "POL", "PT", "PRT", "RO", "ROU",
            "SK", "SVK", "SI", "SVN", "ES", "ESP", "SE", "SWE", "GB", "GBR"));

    MainActivity activity;

    public ConsentManager(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Created with the manager on the main thread, so the delayed check runs there;
     * MainActivity.onDestroy clears its queue when the activity is being recreated.
     */
    Handler handler = new Handler();

    public void checkConsent() {
        handler.postDelayed(new Runnable() {
            public void run() {
                if(!hasConsent()) {
                    // locationKnown starts false, so whenever no consent is stored the dialog is
                    // shown with startOnAccept true.
                    boolean locationKnown = false;
                    if(!locationKnown) {
                        showConsentDialog("NO, Leave.", "YES, Continue.", true);
                    } else {
                        String cc = null;
                        if(!euCountries.contains(cc) && cc.length() >= 2) {
                            activity.initViews();
                        } else {
                            showConsentDialog("NO, Leave.", "YES, Continue.", true);
                        }
                    }
                } else {
                    activity.initViews();
                }
            }
        }, 500);
    }

    /**
     * The text comes from the raw consent resource, with web URLs made clickable. The dialog is
     * not cancelable, so back and outside touches do not close it and one of the two buttons must
     * be pressed. nodisplay and yesdisplay are the button labels.
     */
    public void showConsentDialog(final String nodisplay, final String yesdisplay, final boolean startOnAccept) {
        String termo = "";
        try {
            InputStream raw = activity.getResources().openRawResource(R.raw.consent);
            byte[] b = new byte[raw.available()];
            raw.read(b);
            raw.close();
            termo = new String(b);
            AlertDialog.Builder ts = new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_LIGHT);
            ts.setTitle(activity.getString(R.string.app_name));
            ts.setCancelable(false);
            TextView tv = new TextView(activity);
            tv.setPadding(5, 0, 4, 0);
            tv.setGravity(Gravity.CENTER);
            tv.setText(termo);
            SpannableString s = new SpannableString(termo);
            Linkify.addLinks(s, Linkify.WEB_URLS);
            tv.setText(s);
            tv.setMovementMethod(LinkMovementMethod.getInstance());
            ts.setView(tv);
            ts.setNegativeButton(nodisplay, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // The refusal is stored first, so hasConsent is false at the next launch, and
                    // then onDestroy ends the process.
                    saveConsent(false);
                    activity.onDestroy();
                }
            });
            ts.setPositiveButton(yesdisplay, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    saveConsent(true);
                    // This is false when the dialog is opened from the policy button, because
                    // initViews would add a second set of overlay views to the window manager.
                    if(startOnAccept) {
                        activity.initViews();
                    }
                }
            });
            ts.show();
        } catch(Exception oi) {

        }
    }

    /**
     * commit writes synchronously, so the value is stored before the refusal path goes on to end
     * the process.
     */
    public void saveConsent(boolean isConsenting) {
        SharedPreferences pref = activity.getSharedPreferences("GDPR", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("OKTERMO", isConsenting); // Storing boolean - true/false
        editor.commit();
    }

    /**
     * Reads the same file and key that saveConsent writes, and returns false when nothing has been
     * saved yet, as on a first launch.
     */
    public boolean hasConsent() {
        SharedPreferences prefs = activity.getSharedPreferences("GDPR", Context.MODE_PRIVATE);
        boolean consent = prefs.getBoolean("OKTERMO", false);
        return consent;
    }
}
