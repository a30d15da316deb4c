/*
 * Replaces SurfaceView's holder under Robolectric with a Screen that draws into a real Bitmap. The
 * game's drawing thread can then lock, draw and post frames, and tests can read both pixels and
 * the drawn texts. Player extracts this shadow from the game surface and calls screen(). Calls to
 * lockCanvas and unlockCanvasAndPost must come in pairs, because the permit taken by one is given
 * back only by the other.
 */
package doug.nasc.com.waib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * Host part, standing in for the phone: Robolectric's own SurfaceView holder never gives a
 * Canvas, where a phone's surface does. This holder locks a Canvas on a Bitmap of the display's
 * size, one thread at a time, and keeps the texts of the last frame posted.
 */
@Implements(SurfaceView.class)
public class PhoneSurfaceView extends ShadowSurfaceView {

    private Screen screen;

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        // The Screen is built on the first request, at the default display's size, and reused
        // after that, so every frame and every test read uses the same bitmap.
        if (screen == null) {
            Point size = new Point();
            ((WindowManager) realView.getContext().getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay().getSize(size);
            screen = new Screen(size.x, size.y);
        }
        return screen;
    }

    public Screen screen() {
        // Goes through getHolder so that a test reading before the game asked for a holder still
        // gets a screen.
        getHolder();
        return screen;
    }

    public static class Screen extends FakeSurfaceHolder {

        public final Bitmap bitmap;
        /**
         * A single permit means one thread draws at a time, and the drawing list is touched only
         * while the permit is held.
         */
        private final Semaphore lock = new Semaphore(1);
        private final List<String> drawing = new ArrayList<>();
        /**
         * Replaced whole at each post and volatile, so a test thread gets the list of a finished
         * frame and never the one being filled.
         */
        private volatile List<String> shown = Collections.emptyList();
        /** Run once by the drawing thread as it posts its next frame. */
        volatile Runnable whilePosting;

        Screen(int width, int height) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            lock.acquireUninterruptibly();
            // Each frame starts empty, so texts() reports only what the latest frame drew.
            drawing.clear();
            return new Canvas(bitmap) {
                @Override
                public void drawText(String text, float x, float y, Paint paint) {
                    // Only this drawText overload is recorded; text drawn through the other
                    // overloads is not listed.
                    drawing.add(text);
                    super.drawText(text, x, y, paint);
                }
            };
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            shown = new ArrayList<>(drawing);
            Runnable hook = whilePosting;
            // Cleared before it runs, so the hook fires on one post only. It runs while the permit
            // is still held, that is, while the frame is being posted.
            whilePosting = null;
            if (hook != null) {
                hook.run();
            }
            // Released last, so the next lockCanvas waits for both the copy and the hook.
            lock.release();
        }

        /** The texts of the last frame posted, in the order drawn. */
        public List<String> texts() {
            return shown;
        }

        public int pixel(int x, int y) {
            return bitmap.getPixel(x, y);
        }
    }
}
