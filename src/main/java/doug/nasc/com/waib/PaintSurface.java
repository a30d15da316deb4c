/*
 * Draws every game screen on a SurfaceView and runs the timed rounds. A tap starts a worker thread
 * for a five-second countdown, which then starts a second thread running run(). That thread takes
 * 20 names from the word bank, redraws every 200 ms and counts down 60 s. It scores the answers
 * that MainActivity's accelerometer callback signals through gameState and answerState. Results
 * are drawn when time runs out, the words run out or a quit is requested, and the overlay changes
 * are posted back to the main thread.
 */
package doug.nasc.com.waib;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class PaintSurface extends SurfaceView implements SurfaceHolder.Callback, Runnable {

    private SoundPool soundPool = null;
    /**
     * Last accelerometer axes written by MainActivity; each is -100 until the first reading.
     */
    float accelX = -100.0f; float accelY = -100.0f; float accelZ = -100.0f;

    Context context;

    private SurfaceHolder surfaceHolder;
    private float touchX;
    private float touchY;

    public final static int GAMESTATE_RUNNING = 0;
    public final static int GAMESTATE_BUSY = 1;

    /**
     * Besides these two values, the round thread advances gameState from 2 up to 5 as feedback
     * frames.
     */
    public int gameState = GAMESTATE_RUNNING;
    String status = "";

    /**
     * 0 means none, 1 correct and 2 pass; MainActivity's sensor callback sets it and run reads it.
     */
    public int answerState = 0;

    ArrayList<String> passedWords;
    ArrayList<String> correctWords;
    BibleNames wordBank;

    public List<String> roundWords;

    /**
     * True from the start of a countdown until results, and also while MainActivity is loading;
     * handleTap ignores taps while it is set.
     */
    public boolean running = false;

    private Thread gameThread;
    int secondsLeft = 60;

    public Paint bigPaint;
    public Paint smallPaint;
    int currentIndex = 0;
    /**
     * Where the next round starts reading the word bank. It is kept across rounds, so consecutive
     * rounds draw different names.
     */
    int nextWordIndex = 0;
    /**
     * roundActive marks a word shown and armed for an answer, and tiltLocked marks the device as
     * upright. Both are written here and by MainActivity's sensor callback.
     */
    boolean roundActive = false;
    boolean tiltLocked = false;
    public boolean quitRequested = false;
    private float centerX;
    private float centerY;
    private float textY;
    private float timerY;
    MainActivity mainActivity;
    /**
     * Created with the view on the main thread; worker threads post overlay changes through it.
     */
    Handler handler = new Handler();
    String titleText;

    int tickSound;
    int coinSound;
    int passSound;
    int endSound;

    public PaintSurface(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        surfaceHolder = getHolder();
        touchX = -100; touchY = -100;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        passedWords = new ArrayList<>();
        correctWords = new ArrayList<>();
        wordBank = new BibleNames();
        roundWords = new ArrayList<>();
        nextWordIndex = 0;
        roundActive = false;
        tiltLocked = false;
        bigPaint = new Paint();
        bigPaint.setTextSize(160);
        bigPaint.setColor(Color.WHITE);
        smallPaint = new Paint();
        smallPaint.setTextSize(120);
        smallPaint.setColor(Color.WHITE);
        // Text sizes follow screen width: 160/120 px at 1000 px or wider, 90/50 from 800 to 999,
        // and 55/40 below 800.
        if(size.x >= 800 && size.x < 1000) {
            bigPaint.setTextSize(90);
            smallPaint.setTextSize(50);
        }
        if(size.x < 800) {
            bigPaint.setTextSize(55);
            smallPaint.setTextSize(40);
        }
        currentIndex = 0;
        // Positions use integer division. On a 1080x1920 screen this gives centerX 540, centerY
        // 640, textY 936 and timerY 456.
        centerX = size.x / 2;
        centerY = size.y / 3;
        textY = size.y / 2 - 24;
        timerY = (textY / 2) - 12;
        // At most two sounds play at once.
        soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
        tickSound = soundPool.load(context, R.raw.tic, 1);
        coinSound = soundPool.load(context, R.raw.coin, 1);
        passSound = soundPool.load(context, R.raw.pass, 1);
        endSound = soundPool.load(context, R.raw.end_game, 1);
        titleText = "RADAR DETECTOR";
        // The welcome dialog cannot be cancelled. Its OK starts the 4 s loading task and draws the
        // splash, which loads the banner the first time.
        new AlertDialog.Builder(context)
                .setTitle("Welcome")
                .setMessage("Welcome to Who Am I? Bible!")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        new LoadingTask(1).execute("");
                        drawScreen("", null);
                    }
                }).setCancelable(false).show();
    }

    /**
     * Returns the left x that centres text: with centerX 540 and text 200 px wide, drawing starts
     * at 440.
     */
    public float centerTextX(String text, Paint paint) {
        return centerX - (paint.measureText(text) / 2);
    }

    public void startGame() {
        // The running check keeps a second round thread from starting; startCountdown clears
        // running just before calling this.
        if(!running) {
            gameThread = new Thread(this);
            running = true;
            gameThread.start();
        }
    }

    /**
     * A non-null header draws two centred lines, the header at half of textY above the main text.
     * A null header draws the splash.png asset instead and shows the banner and exit button,
     * loading the banner only on the first splash. Any exception leaves the screen unchanged, and
     * the canvas is posted only if it was locked.
     */
    public void drawScreen(String mainText, String headerText) {
        Canvas canvas = null;
        try {
            canvas = surfaceHolder.lockCanvas(null);
            canvas.drawColor(Color.BLUE);
            if(headerText != null) {
                canvas.drawText(headerText, centerTextX(headerText, smallPaint), textY - (textY / 2), smallPaint);
                canvas.drawText(mainText, centerTextX(mainText, smallPaint), textY, smallPaint);
                MainActivity.overlayMode = 1;
            }
            if(headerText == null) {
                Bitmap backGroundImage;
                AssetManager assetManager = context.getAssets();
                final InputStream istr;
                istr = assetManager.open("splash.png");
                backGroundImage = BitmapFactory.decodeStream(istr);
                istr.close();
                canvas.drawBitmap(backGroundImage, centerX - (backGroundImage.getWidth() / 2), centerY - (backGroundImage.getHeight() / 2), null);
                MainActivity.overlayMode = 0;
                if(firstSplash) {
                    mainActivity.adView.loadAd(mainActivity.adRequestBuilder.a());
                    firstSplash = false;
                } else {
                    mainActivity.adView.setVisibility(View.VISIBLE);
                    mainActivity.exitButton.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception ies) {

        } finally {
            if (canvas != null) {
                surfaceHolder.unlockCanvasAndPost(canvas);
            }
        }

    }

    /**
     * Zeroing secondsLeft makes a running round loop exit after its current frame. running is set
     * true here, and showMenu clears it afterwards.
     */
    public void stopTimer() {
        running = true;
        secondsLeft = 0;
    }

    /**
     * Taps start a countdown only when nothing is running, which means on the menu or on the
     * results screen.
     */
    public void handleTap() {
        if(running) {

        } else {
            startCountdown();
        }
    }

    /**
     * Hides the overlays and sets the shared gameState to 1 before the thread starts, so back and
     * exit during the countdown act as in a round.
     */
    public void startCountdown() {
            mainActivity.adView.setVisibility(GONE);
            mainActivity.exitButton.setVisibility(GONE);
            mainActivity.aboutButton.setVisibility(GONE);
            mainActivity.policyButton.setVisibility(GONE);
            MainActivity.gameState = 1;
            if(!running) {
                quitRequested = false;
                running = true;
                Thread newthread = new Thread() {
                    public void run() {
                        // Counts 5 down to 1, one second each with a tick. quitRequested is
                        // checked after each second, so a confirmed back press ends at the results
                        // screen.
                        for (int x = 5; x > 0; x--) {
                            drawScreen("" + x, "Ready!");
                            soundPool.play(tickSound, 1f, 1f, 0, 0, 1f);
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                            }
                            if (quitRequested) {
                                showResults();
                                return;
                            }
                        }
                        // running must be false here, or startGame would not start the round
                        // thread.
                        running = false;
                        startGame();
                    }
                };
                newthread.start();
            }

    }

    /**
     * Runs on the countdown or round thread. Clearing running lets the next tap start another
     * countdown, and gameState 2 makes exit and back lead to loading. The total is the size of
     * correctWords.
     */
    public void showResults() {
        Canvas canvas = null;
        quitRequested = false;
        roundActive = false;
        answerState = 0;
        running = false;
        MainActivity.gameState = 2;
        soundPool.play(endSound, 1f, 1f, 0, 0, 1f);
        Paint infoPaint = new Paint();
        infoPaint.setTextSize(30);
        infoPaint.setColor(Color.WHITE);
        MainActivity.overlayMode = 1;
        try {
            canvas = surfaceHolder.lockCanvas(null);
            canvas.drawColor(Color.BLUE);
            String total = "total = " + correctWords.size();
            canvas.drawText(total, centerTextX(total, smallPaint), textY, smallPaint);
            String info = "tap to play again";
            canvas.drawText(info, centerTextX(info, infoPaint), textY - (textY / 2), infoPaint);
        } catch (Exception ies) {
        } finally {
            if (canvas != null) {
                surfaceHolder.unlockCanvasAndPost(canvas);
            }
        }
        // Posted through the handler created on the main thread, so the overlay label and visibility
        // changes run there rather than on this worker thread.
        handler.postDelayed(showMenuButtons, 1);
    }

    /**
     * Relabels exit to MENU; from gameState 2 that button leads to startLoading.
     */
    Runnable showMenuButtons = new Runnable() {
        public void run() {
            mainActivity.exitButton.setText("MENU");
            mainActivity.adView.setVisibility(View.VISIBLE);
            mainActivity.exitButton.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Both a first finger and any further finger going down count as a tap. Returning true keeps
     * the rest of the gesture coming to this view.
     */
    public boolean onTouchEvent(MotionEvent ev) {
        touchX = ev.getX(); touchY = ev.getY();
        final int action = ev.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                handleTap();
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN: {
                handleTap();
                break;
            }
            case MotionEvent.ACTION_UP: {
                break;
            }
        }
        return true;
    }

    public void surfaceCreated(SurfaceHolder holder) {
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    public void run() {
        roundActive = true;
        gameState = GAMESTATE_RUNNING;
        secondsLeft = 60;
        correctWords.clear();
        passedWords.clear();
        currentIndex = 0;
        answerState = 0;
        roundWords.clear();
        tiltLocked = false;
        // Takes 20 names, cycling from nextWordIndex. With 50 names and nextWordIndex 40, it takes
        // 40 to 49, then 0 to 9, and leaves nextWordIndex at 10. With fewer than 20 names, some
        // names appear twice.
        int wordCount = wordBank.names.size();
        for(int x = 0; x < 20; x++) {
            if(nextWordIndex == wordCount) {
                nextWordIndex = 0;
            }
            roundWords.add(wordBank.names.get(nextWordIndex));
            nextWordIndex++;
        }
        int frameDelay = 5;
        int elapsed = 0;
        while(secondsLeft > 0) {
            Canvas canvas = null;
            try {
                canvas = surfaceHolder.lockCanvas(null);
                // An answer or feedback frame. Clearing roundActive means no new tilt is taken
                // until the word is shown again.
                if (gameState > GAMESTATE_RUNNING) {
                    roundActive = false;
                    if(answerState == 1) {
                        canvas.drawColor(Color.GREEN);
                        canvas.drawText("RIGHT!", centerTextX("RIGHT!", bigPaint), textY, bigPaint);
                        // Scoring happens only on the BUSY frame; the later feedback frames only
                        // draw.
                        if(gameState == GAMESTATE_BUSY) {
                            correctWords.add(roundWords.get(currentIndex));
                            // Removing the word leaves currentIndex on the next one, and an index
                            // past the end wraps to 0. For example, removing index 2 of 3 words
                            // leaves 2 words and index 0. Emptying the list ends the round.
                            roundWords.remove(currentIndex);
                            if(roundWords.size() == 0) {
                                secondsLeft = 0;
                            }
                            if(currentIndex >= roundWords.size()) {
                                currentIndex = 0;
                            }
                            soundPool.play(coinSound, 1f, 1f, 0, 0, 1f);
                        }
                    } else {
                        canvas.drawColor(Color.RED);
                        canvas.drawText("PASS!", centerTextX("PASS!", bigPaint), textY, bigPaint);
                        if(gameState == GAMESTATE_BUSY) {
                            // A word is recorded as passed only once, however many times it comes
                            // round.
                            if(!passedWords.contains(roundWords.get(currentIndex))) {
                                passedWords.add(roundWords.get(currentIndex));
                            }
                            if((currentIndex + 1) < roundWords.size()) {
                                currentIndex++;
                            } else {
                                currentIndex = 0;
                            }
                            if(currentIndex >= roundWords.size()) {
                                currentIndex = 0;
                            }
                            soundPool.play(passSound, 1f, 1f, 0, 0, 1f);
                        }
                    }
                } else {
                    canvas.drawColor(Color.BLUE);
                    try {
                        if(roundWords.size() > 0) {
                            // Answers are re-armed only after the sensor callback reports the
                            // device upright.
                            if(tiltLocked) {
                                roundActive = true;
                            }
                            String word = roundWords.get(currentIndex);
                            canvas.drawText(word, centerTextX(word, bigPaint), textY, bigPaint);
                            String secondsStr = "" + secondsLeft;
                            canvas.drawText(secondsStr, centerTextX(secondsStr, smallPaint), timerY, smallPaint);
                        }
                    } catch(Exception ex) {
                    }
                }
            } catch(Exception e) {
            } finally {
                if (canvas != null) {
                    surfaceHolder.unlockCanvasAndPost(canvas);
                }
            }
            // Feedback is drawn for gameState 1 through 5. That is five frames of 200 ms, about
            // one second, before the word shows again. A tilt taken during a word's frame leaves
            // roundActive set, so its gameState 1 waits for the next frame, which scores it.
            if(gameState == 5) {
                gameState = GAMESTATE_RUNNING;
            }
            if(gameState > GAMESTATE_RUNNING && !roundActive) {
                gameState++;
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
            }
            // Five 200 ms frames make one second. A tick plays after each decrement that leaves
            // fewer than six seconds, so for 5 down to 0.
            elapsed++;
            if(elapsed == frameDelay) {
                secondsLeft--;
                if(secondsLeft < 6) {
                    soundPool.play(tickSound, 1f, 1f, 0, 0, 1f);
                }
                elapsed = 0;
            }
        }
        showResults();
    }

    /**
     * Cleared by the first splash draw, which loads the banner; later splashes only show it.
     */
    public boolean firstSplash = true;

    /**
     * Shows a spinner for 4 s. Then, on the main thread, it attaches MainActivity's button
     * listeners and loads the interstitial.
     */
    class LoadingTask extends AsyncTask<String, Void, String> {

        ProgressDialog pd;
        int loadCount = 0;

        public LoadingTask(int type) {
            pd = new ProgressDialog(mainActivity);
            pd.setMessage("loading...");
            pd.setCancelable(false);
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }

        @Override
        protected String doInBackground(String... args) {
            try {
                Thread.sleep(4000);
            } catch (InterruptedException e) {
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            pd.dismiss();
            pd = null;
            mainActivity.setListeners();
            mainActivity.loadAdRequest();
        }

        @Override
        public void onPreExecute() {
            pd.show();
        }
    }
}
