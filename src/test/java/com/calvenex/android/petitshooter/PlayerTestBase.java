/*
 * Tests launch MainActivity under Robolectric with native graphics, so drawn pixels can be read
 * back. launch gives each test a fresh process state, frames advances the main looper's clock so
 * the activity's 16 ms tick runs once per frame, and touches are given in game space and scaled to
 * view pixels so GameRenderer scales them back. Reflection reaches AppMain's private fields and
 * addUnit, and play and die set up a run with no random waves.
 */
package com.calvenex.android.petitshooter;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Drives MainActivity as a player does: touches in the game's 320 x 480 space, the back key
 * and the clock, one 16 ms frame at a time.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class PlayerTestBase {
    ActivityController<MainActivity> controller;
    MainActivity activity;
    AppMain app;

    @Before
    public void launch()
    {
        // A fresh process: AppMain and the flags are static.
        MainActivity.appMain = null;
        AppWork.isReturnTriggered = AppWork.isPauseTriggered = false;
        // Every MediaPlayer source gets an hour-long duration and no preparation delay, so
        // MediaPlayer.create succeeds under the shadow.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
        // setup runs create, start, postCreate, resume and visible, so the tick is already posted.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        app = MainActivity.appMain;
    }

    /** Closes the app and starts it again in a new process. */
    void relaunch()
    {
        // Shared preferences survive within the test, so a relaunch reads back what the last run
        // saved.
        controller.pause().stop().destroy();
        launch();
    }

    SharedPreferences prefs()
    {
        return activity.getSharedPreferences("appData", 0);
    }

    void frames(int n)
    {
        // Runs every task due within 16 * n ms; tick reposts itself 16 ms ahead, so it runs n
        // times.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16L * n));
    }

    void touch(int action, float x, float y)
    {
        View screen = activity.findViewById(android.R.id.content);
        long now = SystemClock.uptimeMillis();
        // Example: on a 640 x 960 view, game point (160, 240) is sent at pixel (320, 480).
        MotionEvent e = MotionEvent.obtain(now, now, action, x * screen.getWidth() / GameRenderer.SCREEN_W, y * screen.getHeight() / GameRenderer.SCREEN_H, 0);
        screen.dispatchTouchEvent(e);
        e.recycle();
    }
    void down(float x, float y) { touch(MotionEvent.ACTION_DOWN, x, y); }
    void move(float x, float y) { touch(MotionEvent.ACTION_MOVE, x, y); }
    void up() { touch(MotionEvent.ACTION_UP, 0, 0); }
    /**
     * One frame between down and up lets exactly one update see state 1, which is when a button
     * acts.
     */
    void tap(float x, float y)
    {
        down(x, y);
        frames(1);
        up();
    }

    void back()
    {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // onKeyDown only raises a flag, so one frame lets the game act on it.
        frames(1);
    }

    /** The colour that the screen shows at (x,y) of the game's space. */
    int pixel(int x, int y)
    {
        View screen = activity.findViewById(android.R.id.content);
        Bitmap bmp = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bmp));
        // Draws the whole content view as the screen shows it, then drops alpha to match the RGB
        // constants in tests.
        return bmp.getPixel(x * screen.getWidth() / GameRenderer.SCREEN_W, y * screen.getHeight() / GameRenderer.SCREEN_H) & 0xFFFFFF;
    }

    boolean played(MainActivity.eSeID id)
    {
        return shadowOf(activity.soundPool).wasResourcePlayed(id.resID);
    }

    Object get(String name) throws Exception
    {
        Field f = AppMain.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(app);
    }
    void set(String name, Object value) throws Exception
    {
        Field f = AppMain.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(app, value);
    }
    AppMain.GameState state() throws Exception
    {
        return (AppMain.GameState) get("gameState");
    }
    AppMain.GameUnit ship() throws Exception
    {
        return (AppMain.GameUnit) get("mychar");
    }
    AppMain.GameUnit[] row(AppMain.UnitType type)
    {
        return app.gameUnit[type.ordinal()];
    }

    int count(AppMain.UnitType type)
    {
        int n = 0;
        for(AppMain.GameUnit u : row(type)) if (u != null) n++;
        return n;
    }
    AppMain.GameUnit first(AppMain.UnitType type)
    {
        for(AppMain.GameUnit u : row(type)) if (u != null) return u;
        return null;
    }

    /** Puts a unit where chance would have put one. */
    AppMain.GameUnit unit(AppMain.UnitType type, int subType, float x, float y) throws Exception
    {
        // Uses AppMain's own addUnit so the unit takes a slot of its row just as a spawned one
        // would; fields other than subType and pos are those addUnit gives.
        Method add = AppMain.class.getDeclaredMethod("addUnit", AppMain.UnitType.class);
        add.setAccessible(true);
        AppMain.GameUnit u = (AppMain.GameUnit) add.invoke(app, type);
        u.subType = subType;
        u.pos.x = x;
        u.pos.y = y;
        return u;
    }

    /** Taps Start, then keeps waves away and clears the field, so each test places its own units. */
    void play() throws Exception
    {
        tap(160, 416);
        frames(2);
        // 1 << 20 frames is over four and a half hours at 16 ms a frame, so no wave comes during a
        // test.
        app.enemyWait = 1 << 20;
        // Clears whatever the two frames after Start already spawned.
        Arrays.fill(row(AppMain.UnitType.eUnitType_enemy), null);
        Arrays.fill(row(AppMain.UnitType.eUnitType_effect), null);
    }

    /** Plays, and is hit with no shield. */
    void die() throws Exception
    {
        play();
        // With no shield the bullet hits the ship itself, and two frames reach the game over
        // state.
        app.myWork.shieldLife = 0;
        unit(AppMain.UnitType.eUnitType_ebullet, 0, ship().pos.x, ship().pos.y);
        frames(2);
    }
}
