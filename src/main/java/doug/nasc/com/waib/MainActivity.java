/*
 * Hosts the game. Once consent is settled it builds the layout and registers the accelerometer. It
 * also lays the banner ad and the exit, about and policy buttons over the window as separate
 * window-manager views. A shared static game state decides what the exit button and back key do.
 * Accelerometer readings go to PaintSurface, whose round thread reads its answerState and
 * gameState, and PaintSurface in turn calls showMenu and setListeners and changes these overlay
 * views. Button listeners are attached only when PaintSurface's loading task finishes.
 */
package doug.nasc.com.waib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class MainActivity extends Activity implements SensorEventListener {

    /**
     * Set by PaintSurface to 1 while text screens are drawn and to 0 on the splash.
     */
    public static int overlayMode = 0;
    /**
     * 0 is the menu, 1 a countdown or running round, 2 the results screen and 3 the loading wait
     * after results. It is written both here and by PaintSurface.
     */
    public static int gameState = 0;
    public static boolean menuReady = false;

    PaintSurface paintSurface;
    private Display display;
    public AdView adView;
    public AdRequest.Builder adRequestBuilder;
    InterstitialAd interstitialAd;
    Button exitButton;
    Button aboutButton;
    Button policyButton;
    public WindowManager windowManager;
    boolean destroying = false;
    int stage = 0;

    /**
     * Cleared the first time startLoading takes the interstitial branch and never set again, so
     * later returns to the menu skip that branch.
     */
    boolean adPending = true;
    boolean wasLoading = false;

    ConsentManager consentManager;

    /**
     * Runs once consent is confirmed, either from the delayed check or from the dialog's accept
     * button. The four overlay windows are neither focusable nor touch-modal, so touches outside
     * them still reach the PaintSurface beneath.
     */
    public void initViews() {
        setContentView(R.layout.activity_main);
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        offset = 0.0f; gravityX = SensorManager.GRAVITY_EARTH; gravityY = SensorManager.GRAVITY_EARTH;
        // Registered here as well as in onResume, because the first onResume runs before this
        // delayed call, while sensorManager is still null.
        sensorManager.registerListener(this,accelerometer,SensorManager.SENSOR_DELAY_UI);
        paintSurface = findViewById(R.id.paint_surface);
        // PaintSurface reaches the ad view and buttons through this reference, so it must be set
        // before any splash is drawn.
        paintSurface.mainActivity = this;
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
        WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
        int w = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        wmlp.gravity = Gravity.BOTTOM;
        wmlp.x = 0;
        wmlp.y = 0;
        wmlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        wmlp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        wmlp.flags = w;
        wmlp.format = PixelFormat.TRANSLUCENT;
        wmlp.windowAnimations = 0;
        adView = new AdView(this);
        adView.setAdSize(AdSize.a);
        adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
        adRequestBuilder = new AdRequest.Builder();
        // The banner is its own overlay window at the bottom edge, outside the layout.
        windowManager.addView(adView, wmlp);
        wmlp = new WindowManager.LayoutParams();
        w = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        // The exit and about buttons are pushed down by the status bar height so that they sit
        // below the bar.
        int stat = getStatusBarHeight();
        wmlp.gravity = Gravity.TOP | Gravity.RIGHT ;
        wmlp.x = 0;
        wmlp.y = stat;
        wmlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        wmlp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        wmlp.flags = w;
        wmlp.format = PixelFormat.TRANSLUCENT;
        wmlp.windowAnimations = 0;
        exitButton = new Button(this);
        exitButton.setText("EXIT");
        exitButton.setEms(4);
        windowManager.addView(exitButton, wmlp);
        wmlp = new WindowManager.LayoutParams();
        int w2 = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        wmlp.gravity = Gravity.TOP | Gravity.LEFT ;
        wmlp.x = 0;
        wmlp.y = stat;
        wmlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        wmlp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        wmlp.flags = w2;
        wmlp.format = PixelFormat.TRANSLUCENT;
        wmlp.windowAnimations = 0;
        aboutButton = new Button(this);
        aboutButton.setText("ABOUT");
        aboutButton.setEms(4);
        windowManager.addView(aboutButton, wmlp);

        // The policy button is added with the about button's params object, changed only to
        // centred gravity, so it keeps the same status-bar offset and flags.
        policyButton = new Button(this);
        policyButton.setText("Policy/Revoke");
        wmlp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL ;
        windowManager.addView(policyButton, wmlp);

    }

    /**
     * Runs when leaving the results screen. Setting paintSurface.running makes handleTap ignore
     * taps during the 3 s wait. After the wait, the interstitial branch returns to the menu later
     * through the listener's c() callback, and the other branch calls showMenu at once.
     */
    public void startLoading() {
        gameState = 3;
        paintSurface.running = true;
        adView.setVisibility(View.GONE);
        exitButton.setVisibility(View.GONE);
        paintSurface.drawScreen("loading...", "");
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if(adPending && interstitialAd.a()) {
                    interstitialAd.b();
                    adPending = false;
                } else {
                    showMenu();
                }
            }
        }, 3000);

    }

    /**
     * Called once, from PaintSurface's loading task after the welcome dialog; until then the
     * overlay buttons do nothing when pressed.
     */
    public void setListeners() {
        exitButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // Same mapping as the back key, except that a round is never interrupted from
                // here; gameState 3 does nothing.
                if(gameState == 0) {
                    onDestroy();
                } else if(gameState == 1) {
                    // no action while a round is running
                } else if(gameState == 2) {
                    startLoading();
                }
            }
        });
        final MainActivity mainActivity = this;
        interstitialAd.setAdListener(new AdListener() {
            public void c() {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        showMenu();
                    }
                }, 200);
            }
        });
        aboutButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                new AlertDialog.Builder(mainActivity)
                        .setTitle("About")
                        .setMessage("This game contains a list of " + paintSurface.wordBank.nameCount + " differents Bible names. Have fun!")
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).setCancelable(false).show();
            }
        });
        policyButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // REVOKE becomes the refusal button, which stores false and exits; accepting only
                // stores true.
                consentManager.showConsentDialog("REVOKE", "YES, Continue.", false);
            }
        });

    }

    /**
     * Builds a fresh request for the interstitial, apart from adRequestBuilder, which drawScreen
     * uses for the banner.
     */
    public void loadAdRequest() {
        AdRequest adRequest = new AdRequest.Builder().a();
        interstitialAd.loadAd(adRequest);
    }

    /**
     * Returns to the menu after loading or the interstitial. stopTimer zeroes secondsLeft, so a
     * round loop still running would end, and quitRequested stops a countdown thread at its next
     * check. running ends false so that the next tap on the surface starts a countdown.
     */
    public void showMenu() {
            adView.setVisibility(View.VISIBLE);
            exitButton.setVisibility(View.VISIBLE);
            exitButton.setText("EXIT");
            menuReady = true;
            paintSurface.quitRequested = true;
            paintSurface.stopTimer();
            paintSurface.drawScreen("", null);
            paintSurface.running = false;
            gameState = 0;
            aboutButton.setVisibility(View.VISIBLE);
           policyButton.setVisibility(View.VISIBLE);
    }

    /**
     * Looks up the platform's status_bar_height dimension by name. When it is not found the result
     * stays 0 and the buttons sit at the top edge.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if(resourceId > 0)
            result = getResources().getDimensionPixelSize(resourceId);
        return result;
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    /**
     * During a countdown or round the player must confirm first. Yes sets quitRequested, which the
     * countdown thread checks after each second, and zeroes secondsLeft, which ends the round
     * loop. Both paths then reach showResults.
     */
    @Override
    public void onBackPressed() {
        wasLoading = paintSurface.running;
        if(paintSurface.running) {
        }
        if(gameState == 0) {
            onDestroy();
        } else if(gameState == 1) {
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setTitle("Confirm")
                    .setMessage("Stop Game?")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Checked again because the round may have ended while the dialog was
                            // open.
                            if(gameState == 1) {
                                paintSurface.quitRequested = true;
                                if(paintSurface.secondsLeft > 0) {
                                    paintSurface.secondsLeft = 0;
                                }
                            }
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if(wasLoading) {
                            }
                        }
                    }).setCancelable(false).show();
        } else if(gameState == 2) {
            startLoading();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        consentManager = new ConsentManager(this);
        consentManager.checkConsent();
    }

    /**
     * Called directly by the exit button, the back key and consent refusal. System.exit ends the
     * whole process, including any round thread. When the system destroys the activity to recreate
     * it, as on a configuration change, only the activity ends, and a consent check still pending
     * is dropped so that it builds no views on it.
     */
    @Override
    protected void onDestroy() {
        destroying = !isChangingConfigurations();
        if(destroying) {
            System.gc();
            super.onDestroy();
            super.finish();
            System.exit(0);
        } else {
            consentManager.handler.removeCallbacksAndMessages(null);
            super.onDestroy();
        }
    }

    /**
     * The accelerometer is only listened to while the activity is in the foreground; before
     * initViews there is no listener to stop or start.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if(sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(sensorManager != null) {
            sensorManager.registerListener(this,accelerometer,SensorManager.SENSOR_DELAY_UI);
        }
    }

    private SensorManager sensorManager;
    private Sensor accelerometer;
    private float[] sensorValues;
    private float offset;
    private float gravityX;
    private float gravityY;

    /**
     * Delivered on the main thread at UI rate. Z is near +9.8 with the screen facing up and near
     * -9.8 facing down. While a word is armed (roundActive) and the round thread shows words, face
     * up is a pass (answerState 2) and face down a correct answer (answerState 1). Setting
     * gameState to BUSY tells the round thread to score it.
     */
    public void onSensorChanged(SensorEvent event) {
        if(paintSurface.roundActive && paintSurface.gameState == PaintSurface.GAMESTATE_RUNNING) {
            sensorValues=event.values.clone();
            paintSurface.accelX = sensorValues[0];
            paintSurface.accelY = sensorValues[1];
            paintSurface.accelZ = sensorValues[2];
            if(paintSurface.accelZ > 8.0) {
                paintSurface.gameState = PaintSurface.GAMESTATE_BUSY;
                paintSurface.answerState = 2;
                paintSurface.tiltLocked = false;
            } else if(paintSurface.accelZ < -8.0) {
                paintSurface.gameState = PaintSurface.GAMESTATE_BUSY;
                paintSurface.answerState = 1;
                paintSurface.tiltLocked = false;
            } else {
                paintSurface.tiltLocked = true;
            }
        } else if(paintSurface.gameState == PaintSurface.GAMESTATE_RUNNING) {
            sensorValues=event.values.clone();
            paintSurface.accelX = sensorValues[0];
            paintSurface.accelY = sensorValues[1];
            paintSurface.accelZ = sensorValues[2];
            if(paintSurface.accelZ > 8.0) {
                paintSurface.tiltLocked = false;
            } else if(paintSurface.accelZ < -8.0) {
                paintSurface.tiltLocked = false;
            } else {
                paintSurface.tiltLocked = true;
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

}
