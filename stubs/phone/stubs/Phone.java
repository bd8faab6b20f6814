/*
 * The phone stand-in, and the start command. It launches MainActivity under Robolectric with
 * native graphics, drives the app's clock one frame (16 ms) at a time and reads from standard
 * input, one command a line, with X and Y in the game's 320 x 480 space:
 *   down X Y | move X Y | up | tap X Y | back | wait N | shot FILE
 * It prints each activity that the app starts and when the app finishes.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.calvenex.android.petitshooter.GameRenderer;
import com.calvenex.android.petitshooter.MainActivity;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

public class Phone {

    public static void main(String[] args)
    {
        Result result = JUnitCore.runClasses(Run.class);
        for(Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Run {
        private Activity activity;
        private View screen;
        private float lastX, lastY;

        @Test
        public void run() throws Exception
        {
            // The host's part: the media info for the music, an hour long.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            activity = controller.get();
            screen = activity.findViewById(android.R.id.content);

            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            boolean finished = false;
            String line;
            while ((line = in.readLine()) != null) {
                String w[] = line.trim().split("\\s+");
                switch (w[0]) {
                    case "down": touch(MotionEvent.ACTION_DOWN, w); break;
                    case "move": touch(MotionEvent.ACTION_MOVE, w); break;
                    case "up":   touch(MotionEvent.ACTION_UP, w); break;
                    // A tap holds the finger down for exactly one frame, however long a real touch
                    // would last.
                    case "tap":  touch(MotionEvent.ACTION_DOWN, w); frames(1); touch(MotionEvent.ACTION_UP, w); break;
                    case "back":
                        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                        break;
                    case "wait": frames(Integer.parseInt(w[1])); break;
                    case "shot": shot(w[1]); break;
                    case "": break;
                    default: System.out.println("unknown command: " + line);
                }
                Intent started;
                while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
                    System.out.println("started: " + describe(started));
                }
                if (!finished && activity.isFinishing()) {
                    finished = true;
                    System.out.println("finished");
                }
            }
            controller.pause().stop().destroy();
        }

        private void frames(int n)
        {
            for(int i = 0; i < n; i++) {
                // Time passes only in these fixed 16 ms steps, so between commands the app sees no
                // time go by, unlike a phone, whose clock runs on its own.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            }
        }

        private void touch(int action, String w[])
        {
            // A command without X and Y, such as up, reuses the last position given, whereas each
            // touch event on a phone carries its own.
            if (w.length >= 3) {
                lastX = Float.parseFloat(w[1]) * screen.getWidth() / GameRenderer.SCREEN_W;
                lastY = Float.parseFloat(w[2]) * screen.getHeight() / GameRenderer.SCREEN_H;
            }
            long now = SystemClock.uptimeMillis();
            MotionEvent e = MotionEvent.obtain(now, now, action, lastX, lastY, 0);
            screen.dispatchTouchEvent(e);
            e.recycle();
        }

        private void shot(String file) throws Exception
        {
            Bitmap bmp = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bmp));
            try (FileOutputStream out = new FileOutputStream(file)) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("shot: " + file);
        }

        private static String describe(Intent intent)
        {
            StringBuilder s = new StringBuilder("Intent { act=").append(intent.getAction());
            if (intent.getDataString() != null) s.append(" dat=").append(intent.getDataString());
            if (intent.getType() != null) s.append(" typ=").append(intent.getType());
            Bundle extras = intent.getExtras();
            if (extras != null) {
                for(String key : extras.keySet()) {
                    Object value = extras.get(key);
                    s.append(' ').append(key).append('=')
                        .append(value instanceof Intent ? describe((Intent) value) : value);
                }
            }
            return s.append(" }").toString();
        }
    }
}
