/*
 * Base for the game's Robolectric tests, which play MainActivity through these helpers with taps,
 * tilts, buttons and dialogs, and wait on the state the game's threads change. launch must come
 * first, because it sets controller, activity and surface, which the other helpers read. toMenu,
 * startRound, roundShown, resultsShown and answer follow in the order of play. Waiting moves real
 * time and the main looper's clock on together. Exits are caught through a SecurityManager so that
 * a test can assert them.
 */
package doug.nasc.com.waib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.content.Context;
import android.hardware.Sensor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.security.Permission;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Starts MainActivity as Android does and plays it as a person would: taps, the back key,
 * buttons, dialogs and tilts. The main looper's clock is moved on with real time while waiting,
 * as the countdown and round run on their own threads.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class Player {

    /**
     * Accelerometer z readings of about one standard gravity. RoundTest shows face down scored as
     * RIGHT! and face up as PASS!.
     */
    static final float FACE_DOWN = -9.8f;
    static final float UPRIGHT = 0f;
    static final float FACE_UP = 9.8f;

    ActivityController<MainActivity> controller;
    MainActivity activity;
    PaintSurface surface;

    @Before
    public void newProcess() {
        // gameState is static, so it carries over from one activity to the next within the
        // process. It is reset before each test.
        MainActivity.gameState = 0;
    }

    /** Ends any countdown or round, so that no thread of this test draws into the next. */
    @After
    public void endRound() {
        // surface stays null when no consent was stored, and then there is no round to stop.
        if (surface != null) {
            surface.quitRequested = true;
            surface.secondsLeft = 0;
            // RoundTest reads gameState 1 during a countdown or a round, so this waits until
            // neither is running.
            waitFor(() -> MainActivity.gameState != 1);
        }
    }

    /**
     * Launches with the given stored choice (null: none) and waits out the 500 ms check; the
     * game surface is there once consent is stored.
     */
    void launch(Boolean storedConsent) {
        if (storedConsent != null) {
            // commit writes the choice at once, before setup() builds the activity that reads it.
            RuntimeEnvironment.getApplication().getSharedPreferences("GDPR", Context.MODE_PRIVATE)
                    .edit().putBoolean("OKTERMO", storedConsent).commit();
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // 500 ms of looper time covers the consent check. After it, surface holds the game's
        // surface, or null when no consent is stored.
        idle(500);
        surface = activity.paintSurface;
    }

    /** Consent stored, OK on the welcome, then the loading until the menu's buttons work. */
    void toMenu() {
        launch(true);
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> activity.exitButton.hasOnClickListeners());
    }

    /** From the menu or the results: a tap, the countdown, and the round's first word. */
    void startRound() {
        tap();
        roundShown();
    }

    /** The round's first frame: its first word at 60 seconds. */
    void roundShown() {
        waitFor(() -> surface.roundActive && screen().texts().contains("60"));
    }

    /** The results drawn and, on the main thread, their MENU button shown. */
    void resultsShown() {
        waitFor(() -> screen().texts().contains("tap to play again")
                && activity.exitButton.getVisibility() == View.VISIBLE);
    }

    /** The round's thread on its own, as the countdown's end starts it. */
    void startGame() {
        launch(true);
        surface.startGame();
        roundShown();
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static CharSequence title(AlertDialog dialog) {
        return Shadow.<ShadowAlertDialog>extract(dialog).getTitle();
    }

    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // idle(0) runs what the click posted to the main looper, such as the next dialog.
        idle(0);
    }

    void tap() {
        long now = SystemClock.uptimeMillis();
        // Only a down event at (10, 10) is sent, straight to the surface; no up event follows.
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
    }

    void tilt(float z) {
        // The activity's listener is called directly rather than through SensorManager, with only
        // z set.
        activity.onSensorChanged(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[] {0f, 0f, z}).build());
    }

    /** Upright until an answer is taken, then the tilt, until the round has counted it. */
    void answer(float z) {
        // Waiting for RUNNING lets the previous answer finish. The upright tilt and the wait for
        // roundActive come before the scoring tilt. The last wait holds until the tilt has left
        // BUSY.
        waitFor(() -> surface.gameState == PaintSurface.GAMESTATE_RUNNING);
        tilt(UPRIGHT);
        waitFor(() -> surface.roundActive);
        tilt(z);
        waitFor(() -> surface.gameState != PaintSurface.GAMESTATE_BUSY);
    }

    PhoneSurfaceView.Screen screen() {
        return Shadow.<PhoneSurfaceView>extract(surface).screen();
    }

    /** The colour where the word and the splash stand. */
    int centre() {
        PhoneSurfaceView.Screen screen = screen();
        // The point is halfway across and a third of the way down, where the word and the splash
        // are drawn.
        return screen.pixel(screen.bitmap.getWidth() / 2, screen.bitmap.getHeight() / 3);
    }

    static void idle(long millis) {
        // This only moves the main looper's clock and runs what falls due; the game's own threads
        // are not held.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /** Real time and the main looper's clock go on together until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        // The condition is checked before each 20 ms step, so a condition that already holds costs
        // no time. The wait fails after 751 steps, just over 15 s, without it.
        for (int waited = 0; !condition.getAsBoolean(); waited += 20) {
            if (waited > 15000) {
                fail("not reached in 15 s");
            }
            sleep(20);
            idle(20);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Wrapped as an AssertionError, so callers need no throws clause and JUnit reports it
            // as a failure.
            throw new AssertionError(e);
        }
    }

    /** Runs the action and asserts that it ends the process with status 0. */
    static void assertExits(Runnable action) {
        assertEquals(Integer.valueOf(0), exitStatus(action));
    }

    /** The status the action ends the process with, null when it does not. */
    static Integer exitStatus(Runnable action) {
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                // System.exit asks checkExit first, so throwing here stops the exit and carries
                // its status out of the action.
                throw new Exit(status);
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            action.run();
            return null;
        } catch (Exit exit) {
            return exit.status;
        } finally {
            System.setSecurityManager(before);
        }
    }

    /** The stored choice, null when there is none. */
    static Object storedConsent() {
        // getAll().get gives null for a missing key, unlike getBoolean with a default, so "no
        // choice" can be told apart from false.
        return RuntimeEnvironment.getApplication().getSharedPreferences("GDPR", Context.MODE_PRIVATE)
                .getAll().get("OKTERMO");
    }

    /**
     * Extends SecurityException because checkExit may throw only that kind. It passes up through
     * System.exit and the action to exitStatus.
     */
    static class Exit extends SecurityException {
        final int status;

        Exit(int status) {
            this.status = status;
        }
    }
}
