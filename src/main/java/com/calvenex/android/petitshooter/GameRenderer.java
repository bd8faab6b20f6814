/*
 * Game code draws each frame into an offscreen 320 x 480 bitmap through putImage, onDraw stretches
 * that bitmap over the whole view, and onTouchEvent scales touch positions back into the same 320
 * x 480 space. One TouchWork is shared: onTouchEvent writes it as events arrive and nextFrame ages
 * it once per frame, so a new touch reads state 1 on just one frame. showShareMenu saves that same
 * offscreen bitmap as a PNG.
 */
package com.calvenex.android.petitshooter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Draws the game into a 320 x 480 frame, shows it scaled to the view, and takes the touches
 * back into the 320 x 480 space.
 */
public class GameRenderer extends View {

    public static final int SCREEN_W = 320;
    public static final int SCREEN_H = 480;

    public class TouchWork {
        // touchState is 0 with no finger, 1 on the frame that a touch begins, and counts up while
        // it is held.
        public int touchState = 0;
        public float touchX, touchY;
        /**
         * The position at the last nextFrame, so touchX - touchPrevX is this frame's drag; a new
         * touch sets both to the same point, giving a zero first delta.
         */
        public float touchPrevX, touchPrevY;
    }

    private TouchWork touchWork = new TouchWork();

    /**
     * Nothing in this class clears the frame, so each frame's drawing lands on what the last one
     * left.
     */
    private Bitmap frame = Bitmap.createBitmap(SCREEN_W, SCREEN_H, Bitmap.Config.ARGB_8888);
    private Canvas frameCanvas = new Canvas(frame);
    private Bitmap texture[];
    private Paint paint = new Paint();
    /**
     * Color.rgb always sets alpha to 255, so no colour it makes equals this 0, and the first
     * putImage always builds a filter.
     */
    private int paintColor = 0;
    private Rect src = new Rect();
    private RectF dst = new RectF();

    public GameRenderer(Context context)
    {
        super(context);
        // drawable-nodpi keeps the sheet at its 512 x 512 texels.
        texture = new Bitmap[] {
            BitmapFactory.decodeResource(context.getResources(), R.drawable.tex0),
        };
    }

    /**
     * Draws the w x h texels at (u,v) of texture tex at (x,y), w*scaleX wide and h*scaleY tall.
     * The colour is multiplied by (r,g,b), and a is the opacity.
     */
    public void putImage(int tex, float x, float y, float scaleX, float scaleY, int u, int v, int w, int h, float r, float g, float b, float a)
    {
        if (a <= 0.f) return ;
        src.set(u, v, u + w, v + h);
        dst.set(x, y, x + w * scaleX, y + h * scaleY);
        // r, g and b run from 0 to 1: 1.0 gives 255, which leaves the texels as they are under
        // LightingColorFilter, while 0.5 gives 127 and halves that channel.
        int color = Color.rgb((int)(r * 255), (int)(g * 255), (int)(b * 255));
        // Most images are drawn white: a filter is only made when the colour changes.
        if (color != paintColor) {
            paintColor = color;
            paint.setColorFilter(new LightingColorFilter(color, 0));
        }
        // Opacity 0.5 gives alpha 127; the alpha is set on every call, unlike the filter.
        paint.setAlpha((int)(a * 255));
        frameCanvas.drawBitmap(texture[tex], src, dst, paint);
    }

    public TouchWork getTouchWork()
    {
        return touchWork;
    }

    /**
     * Moves the touch state on by one frame. Called after each frame is drawn.
     */
    public void nextFrame()
    {
        touchWork.touchPrevX = touchWork.touchX;
        touchWork.touchPrevY = touchWork.touchY;
        // State 1 becomes 2 here, after update has seen it once, so code that tests for 1 acts
        // once per touch however long it is held.
        if (touchWork.touchState > 0) {
            touchWork.touchState++;
        }
    }

    /**
     * Shares the frame drawn so far as a PNG.
     */
    public void showShareMenu()
    {
        File file = new File(getContext().getExternalCacheDir(), "share.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            frame.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            // If the PNG can't be written, no menu is shown.
            return ;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/png");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        getContext().startActivity(Intent.createChooser(intent, null));
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // The frame fills the view's whole size, so its aspect ratio is not kept.
        dst.set(0, 0, getWidth(), getHeight());
        canvas.drawBitmap(frame, null, dst, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Example: on a 640 px wide view, a touch at x 320 gives 160. Coordinates are taken for
        // every action, so a move only updates them.
        touchWork.touchX = event.getX() * SCREEN_W / getWidth();
        touchWork.touchY = event.getY() * SCREEN_H / getHeight();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchWork.touchState = 1;
                touchWork.touchPrevX = touchWork.touchX;
                touchWork.touchPrevY = touchWork.touchY;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touchWork.touchState = 0;
                break;
        }
        // Returning true claims the gesture, so the view keeps receiving its move and up events.
        return true;
    }
}

