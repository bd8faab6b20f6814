/*
 * Checks the game's rules at their exact bounds. Each test sets fields of app, app.myWork and
 * MainActivity.appData directly, drives play through the PlayerTestBase helpers that spawn units,
 * touch and step frames, and then reads those fields, the saved prefs or the sounds played. The
 * collision check is called by reflection, so two units can be tested at fixed positions without a
 * frame running.
 */
package com.calvenex.android.petitshooter;

import static com.calvenex.android.petitshooter.AppMain.GameState.*;
import static com.calvenex.android.petitshooter.AppMain.UnitType.*;
import static com.calvenex.android.petitshooter.MainActivity.eSeID;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Method;

import org.junit.Test;

/** The rules that play rests on, at their bounds. */
public class RulesTest extends PlayerTestBase {

    boolean collide(AppMain.GameUnit a, AppMain.GameUnit b) throws Exception
    {
        // getDeclaredMethod also finds methods that are not public, and setAccessible lets invoke
        // call such a method; the Boolean result is unboxed on return.
        Method m = AppMain.class.getDeclaredMethod("checkCollide", AppMain.GameUnit.class, AppMain.GameUnit.class);
        m.setAccessible(true);
        return (Boolean) m.invoke(app, a, b);
    }

    boolean hasButton(int id)
    {
        // Only the direct children of the UI root are searched, not deeper ones.
        for(UIMAN.UIUnit u : app.uiman.root.child) if (u.id == id) return true;
        return false;
    }

    /** Lifts the finger for a frame, sets the charge, and touches again. */
    void release(int chargeTime)
    {
        up();
        frames(1);
        app.myWork.chargeTime = chargeTime;
        down(160, 300);
        frames(1);
    }

    void hit() throws Exception
    {
        unit(eUnitType_ebullet, 0, ship().pos.x, ship().pos.y);
        frames(1);
    }

    @Test
    public void collisionCountsTouchingEdgesAndSkipsDeadUnits() throws Exception
    {
        // Units 36 apart on each axis still collide; 37 on either axis (137 - 100 or 87 - 50) does
        // not.
        AppMain.GameUnit a = unit(eUnitType_enemy, 0, 100, 50);
        AppMain.GameUnit b = unit(eUnitType_enemy, 0, 136, 86);
        assertTrue(collide(a, b));
        b.pos.x = 137;
        assertFalse(collide(a, b));
        b.pos.x = 136;
        b.pos.y = 87;
        assertFalse(collide(a, b));
        b.pos.y = 86;
        // Life 0 on either side means no collision, whichever argument order is used.
        b.life = 0;
        assertFalse(collide(a, b));
        assertFalse(collide(b, a));
    }

    @Test
    public void itemsStopAtRapidMinAndSpeedMax() throws Exception
    {
        play();
        down(160, 300);
        // Each value starts one step past its cap; both rounds of pickups must leave exactly 15
        // and 4.
        app.myWork.myRapid = 16;
        app.myWork.mySpeed = 3.5f;
        for(int i = 0; i < 2; i++) {
            unit(eUnitType_item, 1, ship().pos.x, ship().pos.y);
            unit(eUnitType_item, 2, ship().pos.x, ship().pos.y);
            frames(1);
            assertEquals(15, app.myWork.myRapid, 0.01f);
            assertEquals(4, app.myWork.mySpeed, 0.01f);
        }
    }

    @Test
    public void withAnEmptyShieldOnlyTheBeamSavesTheShip() throws Exception
    {
        play();
        frames(10);
        app.myWork.shieldLife = 0;
        // A full charge of 60 fires the long beam, which keeps the ship alive through a hit even
        // with shieldLife at 0.
        release(60);
        hit();
        assertTrue(ship().life > 0);
        // 125 frames outlast the chargeTime of 120 that a full release sets, so this hit meets no
        // beam.
        frames(125);
        hit();
        assertEquals(0, ship().life);
        assertTrue(played(eSeID.explosion));
    }

    @Test
    public void beamNeedsHalfChargeAndFullForTheLongOne() throws Exception
    {
        play();
        // 29 is one short of the half charge of 30, so no beam fires.
        release(29);
        assertEquals(AppMain.PlayerState.ePlayerState_rapidfire, get("mystate"));
        assertFalse(played(eSeID.mBeamS));

        release(30);
        assertTrue(played(eSeID.mBeamS));
        assertEquals(12, app.myWork.chargeTime);
        // Fifteen frames outlast the chargeTime of 12, so rapid fire returns.
        frames(15);
        assertEquals(AppMain.PlayerState.ePlayerState_rapidfire, get("mystate"));

        release(59);
        assertFalse(played(eSeID.mBeamL));
        frames(15);
        release(60);
        assertTrue(played(eSeID.mBeamL));
        assertEquals(120, app.myWork.chargeTime);
    }

    @Test
    public void pointsOnDeathKeepTheHighScoreAndStopAt50000() throws Exception
    {
        MainActivity.appData.highscore = 5000;
        MainActivity.appData.point = 49990;
        play();
        set("score", 1000);
        app.killCount = 10;
        app.myWork.shieldLife = 0;
        hit();
        frames(1);
        // The 20 points would take 49990 to 50010, so the saved total stops at 50000; a score of
        // 1000 leaves the highscore of 5000 standing.
        assertEquals(20, app.gotPoint);
        assertEquals(50000, prefs().getInt("point", 0));
        assertEquals(5000, prefs().getInt("highscore", 0));
    }

    @Test
    public void buyButtonNeedsThePrice() throws Exception
    {
        prefs().edit().putInt("point", 174).putInt("machine1", 1).commit();
        relaunch();
        tap(160, 352);
        frames(1);
        // 174 points are short of the 250 needed, so button 65 is not added.
        assertEquals(250, app.needPoint);
        assertFalse(hasButton(65));
        // The greyed buy button stands in its place.
        assertEquals(0x7F7F7F, pixel(100, 470));

        // With all 12 machines owned the price is 0 and still no button appears, even with 50000
        // points.
        for(int i = 0; i < 12; i++) MainActivity.appData.machineList[i] = 1;
        MainActivity.appData.point = 50000;
        back();
        tap(160, 352);
        frames(1);
        assertEquals(0, app.needPoint);
        assertFalse(hasButton(65));
    }

    @Test
    public void volumesStayWithin0To8() throws Exception
    {
        MainActivity.appData.seSetting = 0;
        // These taps must leave bgmSetting at its top of 8, playing at volume 1.0, and seSetting
        // at its floor of 0.
        tap(16, 16);
        tap(304, 272);
        tap(144, 336);
        assertEquals(8, MainActivity.appData.bgmSetting);
        assertEquals(1.f, shadowOf(activity.bgm).getLeftVolume(), 0.001f);
        assertEquals(0, MainActivity.appData.seSetting);
    }

    @Test
    public void backKeyInEachState() throws Exception
    {
        tap(16, 16);
        back();
        assertEquals(eGameState_title, state());
        tap(160, 352);
        back();
        assertEquals(eGameState_title, state());

        play();
        back();
        assertEquals(eGameState_pause, state());
        back();
        assertEquals(eGameState_ingame, state());

        app.myWork.shieldLife = 0;
        hit();
        frames(1);
        // After the ship dies, back shows game over and keeps the activity open.
        back();
        assertEquals(eGameState_gameover, state());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void bossAlwaysDropsAnItemAndItemsLeaveAtTheBottom() throws Exception
    {
        play();
        down(160, 300);
        AppMain.GameUnit boss = unit(eUnitType_enemy, 4, 100, 100);
        // The mbullet kills the type 4 enemy in one frame, and the item it drops moves with a y
        // speed of 0.5.
        unit(eUnitType_mbullet, 0, 100, 100);
        frames(1);
        assertTrue(played(eSeID.manboDead));
        AppMain.GameUnit item = first(eUnitType_item);
        assertEquals(0.5f, item.move.y, 0.01f);

        // 512 lies below the 480-high screen, so the item is removed.
        item.pos.y = 512;
        frames(2);
        assertEquals(0, count(eUnitType_item));
    }
}
