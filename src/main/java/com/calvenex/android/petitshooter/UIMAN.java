/*
 * Buttons are a flat list under root: update hit-tests the touch that began this frame against
 * them, and draw renders each one at full colour from texture 0. setRenderer points both at a new
 * renderer when a new activity builds one.
 */
package com.calvenex.android.petitshooter;

import java.util.ArrayList;

/**
 * The buttons of one screen. A button is pressed by the touch that begins on it.
 */
public class UIMAN {

    public class UIUnit {
        int id;
        int x, y, w, h;
        int tx, ty, tw, th;
        int scaleX, scaleY;
        /**
         * Only root's children are hit-tested and drawn; a button's own child list is not read
         * here.
         */
        ArrayList<UIUnit> child = new ArrayList<UIUnit>();

        /**
         * (x,y,w,h) is the touch area in game space. The image is the tw x th texels at (tx,ty),
         * drawn at (x,y) scaled by scaleX and scaleY.
         */
        public UIUnit addUnit(int id, int x, int y, int w, int h, int tx, int ty, int tw, int th, int scaleX, int scaleY)
        {
            UIUnit add = new UIUnit();
            add.id = id;
            add.x = x; add.y = y; add.w = w; add.h = h;
            add.tx = tx; add.ty = ty; add.tw = tw; add.th = th;
            add.scaleX = scaleX; add.scaleY = scaleY;
            child.add(add);
            return add;
        }
    }

    public UIUnit root = new UIUnit();
    private GameRenderer ren;

    UIMAN(GameRenderer renIN)
    {
        ren = renIN;
    }

    public void setRenderer(GameRenderer renIN)
    {
        ren = renIN;
    }

    /**
     * Returns the id of the button that a touch began on this frame, else 0.
     */
    public int update()
    {
        GameRenderer.TouchWork touch = ren.getTouchWork();
        // Only the first frame of a touch counts, so a held finger presses once.
        if (touch.touchState != 1) {
            return 0;
        }
        for(UIUnit now : root.child) {
            // Half-open bounds: a button at x 0 with w 32 takes x 0 to 31.99 but not 32. Where
            // buttons overlap, the one added first wins.
            if ((touch.touchX >= now.x) && (touch.touchX < now.x + now.w)
                && (touch.touchY >= now.y) && (touch.touchY < now.y + now.h)
            ) {
                // An id of 0 can't be told apart from no press.
                return now.id;
            }
        }
        return 0;
    }

    public void draw()
    {
        for(UIUnit now : root.child) {
            ren.putImage(0,now.x,now.y,now.scaleX,now.scaleY,now.tx,now.ty,now.tw,now.th,1.f,1.f,1.f,1.f);
        }
    }
}
