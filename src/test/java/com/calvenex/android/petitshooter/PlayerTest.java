/*
 * Each test begins on the title screen of a freshly launched app and acts through taps, drags, the
 * back key, lifecycle calls and elapsing frames, apart from fields set to place units or force a
 * wave. Checks read AppMain's state, the screen's pixels, sounds played, started intents and the
 * saved preferences. The tap points are the buttons' places on each screen: (16, 16) opens config
 * on the title and pauses in play, (160, 416) starts, (160, 352) opens custom and (288, 448) leads
 * back.
 */
package com.calvenex.android.petitshooter;

import static com.calvenex.android.petitshooter.AppMain.GameState.*;
import static com.calvenex.android.petitshooter.AppMain.UnitType.*;
import static com.calvenex.android.petitshooter.MainActivity.eSeID;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.util.List;
import java.util.Random;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSoundPool;

/** One test for each thing that a player does, driven as a player would. */
public class PlayerTest extends PlayerTestBase {

    /**
     * RGB without alpha, as pixel() returns it.
     */
    static final int BLACK = 0x000000, WHITE = 0xFFFFFF, RED = 0xFF0000;

    @Test
    public void launchShowsTitleWithMusic() throws Exception
    {
        // Saved before the relaunch so the new run reads it: 4 / 8 gives the 0.5 volume checked
        // below.
        prefs().edit().putInt("bgmSetting", 4).commit();
        relaunch();
        assertEquals(eGameState_title, state());
        assertEquals(3, app.uiman.root.child.size());
        assertEquals(WHITE, pixel(160, 240));
        assertTrue(activity.bgm.isPlaying());
        assertTrue(activity.bgm.isLooping());
        assertEquals(0.5f, shadowOf(activity.bgm).getLeftVolume(), 0.001f);
    }

    @Test
    public void startFliesTheShipUp() throws Exception
    {
        play();
        assertTrue(played(eSeID.start));
        assertEquals(eGameState_ingame, state());
        frames(10);
        // The ship rises from below: partway after 10 frames, and settled at (160, 384) by 110.
        assertTrue(ship().pos.y < 544 && ship().pos.y > 384);
        frames(100);
        assertEquals(160, ship().pos.x, 0.01f);
        assertEquals(384, ship().pos.y, 0.01f);
    }

    @Test
    public void dragSteersTheCursorAndShip() throws Exception
    {
        play();
        frames(80);
        down(160, 300);
        frames(1);
        // A drag of 10 right and 10 up in one frame leaves the cursor at (180, 364).
        move(170, 290);
        frames(1);
        AppMain.vec2d cursor = (AppMain.vec2d) get("cursorPos");
        assertEquals(180, cursor.x, 0.01f);
        assertEquals(364, cursor.y, 0.01f);
        // A drag toward the top right corner stops the cursor at (288, 32), 32 px inside the right
        // and top edges, while the ship closes on it by only 2 px in one frame.
        move(300, 0);
        float x = ship().pos.x;
        frames(1);
        assertEquals(288, cursor.x, 0.01f);
        assertEquals(32, cursor.y, 0.01f);
        assertEquals(x + 2, ship().pos.x, 0.01f);
    }

    @Test
    public void heldFingerFiresAndKills() throws Exception
    {
        set("rnd", new Random() { public int nextInt(int n) { return 0; } });
        play();
        down(160, 300);
        frames(90);
        ShadowSoundPool pool = shadowOf(activity.soundPool);
        assertEquals(3, pool.getResourcePlaybacks(eSeID.mShot.resID).size());

        AppMain.GameUnit enemy = unit(eUnitType_enemy, 0, 144, 250);
        // Both sit in the path of the shots. The boss, with 7 life and a 24 x 24 box, loses one,
        // while the ordinary enemy dies and alone adds 10 to score and 1 to killCount.
        AppMain.GameUnit boss = unit(eUnitType_enemy, 4, 172, 250);
        boss.life = 7;
        boss.collision.x = boss.collision.y = -24;
        boss.collision.w = boss.collision.h = 24;
        frames(60);
        assertEquals(0, enemy.life);
        assertEquals(6, boss.life);
        assertEquals(10, get("score"));
        assertEquals(1, app.killCount);
        assertTrue(played(eSeID.explosion));
        assertEquals(0, first(eUnitType_item).subType);
    }

    @Test
    public void chargeThenBeam() throws Exception
    {
        play();
        // Charge sounds mark stages: small within 2 frames, medium between 2 and 31, large between
        // 31 and 61, which also raises the shield.
        frames(2);
        assertTrue(played(eSeID.chargeS));
        assertFalse(played(eSeID.chargeM));
        frames(29);
        assertTrue(played(eSeID.chargeM));
        assertFalse(played(eSeID.chargeL));
        frames(30);
        assertTrue(played(eSeID.chargeL));
        assertTrue(app.myWork.shieldMode > 0);
        // The gauge under the ship is red at full charge.
        assertEquals(RED, pixel(140, (int) ship().pos.y + 30));

        AppMain.GameUnit enemy = unit(eUnitType_enemy, 0, 160, 100);
        // Touching releases the charge: the large beam sound plays and chargeTime is set to 120,
        // machine 0's laserTime.
        down(160, 300);
        frames(1);
        assertTrue(played(eSeID.mBeamL));
        assertEquals(120, app.myWork.chargeTime);
        frames(2);
        assertEquals(0, enemy.life);
        assertEquals(1, first(eUnitType_mbullet).subType);
    }

    @Test
    public void shieldTakesHitsThenBreaks() throws Exception
    {
        play();
        frames(10);
        // Machine 0's 40 shield takes 10 per enemy bullet: three hits play the shield sound and
        // the fourth, reaching 0, plays the break sound, with the ship's life untouched.
        for(int hit = 1; hit <= 4; hit++) {
            unit(eUnitType_ebullet, 0, ship().pos.x, ship().pos.y);
            frames(1);
            assertEquals(40 - hit * 10, app.myWork.shieldLife);
        }
        ShadowSoundPool pool = shadowOf(activity.soundPool);
        assertEquals(3, pool.getResourcePlaybacks(eSeID.shield.resID).size());
        assertEquals(1, pool.getResourcePlaybacks(eSeID.shieldBreak.resID).size());
        assertTrue(ship().life > 0);
    }

    @Test
    public void wavesShootersAndBoss() throws Exception
    {
        play();
        // enemyWait 0 forces a wave on the next frame, announced by an effect whose subType, less
        // 4, is the enemy that appears 30 frames later at y 32.
        app.enemyWait = 0;
        frames(1);
        AppMain.GameUnit warning = first(eUnitType_effect);
        assertTrue(warning.subType >= 4);
        frames(30);
        AppMain.GameUnit enemy = first(eUnitType_enemy);
        assertEquals(warning.subType - 4, enemy.subType);
        assertEquals(32, enemy.pos.y, 0.01f);
        app.enemyWait = 0;
        frames(20);
        assertEquals(96, enemy.pos.y, 0.01f);

        AppMain.GameUnit aimed = unit(eUnitType_enemy, 1, 100, 100);
        // actionCycle 180 makes each fire on the next frame: subType 1 aims at the ship, which
        // lies down and to the right, at speed 2, and subType 2 fires straight down at 4.
        aimed.actionCycle = 180;
        AppMain.GameUnit straight = unit(eUnitType_enemy, 2, 200, 100);
        straight.actionCycle = 180;
        frames(1);
        assertTrue(played(eSeID.eShot01));
        assertTrue(played(eSeID.eShot02));
        for(AppMain.GameUnit b : row(eUnitType_ebullet)) {
            if (b == null) continue;
            if (b.subType == 1) {
                assertEquals(2, Math.hypot(b.move.x, b.move.y), 0.01);
                assertTrue(b.move.x > 0 && b.move.y > 0);
            } else {
                assertEquals(0, b.move.x, 0.01f);
                assertEquals(4, b.move.y, 0.01f);
            }
        }
        // An enemy shot down the frame before its timer runs out fires nothing.
        int bullets = count(eUnitType_ebullet);
        // At 179 the enemy would fire a frame later, but the player bullet placed on it destroys
        // it first.
        unit(eUnitType_enemy, 1, 60, 100).actionCycle = 179;
        unit(eUnitType_mbullet, 0, 60, 100);
        frames(2);
        assertEquals(bullets, count(eUnitType_ebullet));

        // manboTurn 0 with enemyWait 0 brings the boss, subType 4, in from the left edge moving
        // right.
        app.manboTurn = 0;
        app.enemyWait = 0;
        frames(2);
        assertTrue(played(eSeID.manboAppear));
        boolean boss = false;
        for(AppMain.GameUnit u : row(eUnitType_enemy)) {
            boss |= (u != null) && (u.subType == 4) && (u.move.x > 0) && (u.pos.x < 0);
        }
        assertTrue(boss);
    }

    @Test
    public void itemsGiveScoreAndPower() throws Exception
    {
        play();
        frames(80);
        down(160, 300);
        // Shield at 10 so the shield item's refill to 40 shows.
        app.myWork.shieldLife = 10;
        // Item 0 scores 300 and the others 50 each; speed rises by 0.5 from 2.0, and myRapid ends
        // 2 under machine 0's rapidMax of 30.
        int scores[] = { 300, 50, 50, 50 };
        int score = 0;
        for(int type = 0; type < 4; type++) {
            unit(eUnitType_item, type, ship().pos.x, ship().pos.y);
            frames(1);
            score += scores[type];
            assertEquals(score, get("score"));
        }
        assertEquals(28, app.myWork.myRapid, 0.01f);
        assertEquals(2.5f, app.myWork.mySpeed, 0.01f);
        assertEquals(40, app.myWork.shieldLife);
        assertEquals(4, shadowOf(activity.soundPool).getResourcePlaybacks(eSeID.item.resID).size());
    }

    @Test
    public void deathEndsTheGame() throws Exception
    {
        play();
        set("score", 2350);
        app.killCount = 45;
        app.myWork.shieldLife = 0;
        unit(eUnitType_ebullet, 0, ship().pos.x, ship().pos.y);
        frames(2);
        assertEquals(eGameState_gameover, state());
        assertEquals(2350, prefs().getInt("highscore", 0));
        assertEquals(68, prefs().getInt("point", 0));
        assertEquals(68, app.gotPoint);
        // The game over sound and its two-button screen come between 40 and 50 frames later; until
        // then there are no buttons.
        frames(40);
        assertFalse(played(eSeID.gameOver));
        assertNull(app.uiman);
        frames(10);
        assertTrue(played(eSeID.gameOver));
        assertEquals(2, app.uiman.root.child.size());
        assertEquals(BLACK, pixel(10, 200));
    }

    @Test
    public void shareSendsTheFrame() throws Exception
    {
        die();
        frames(50);
        // The share button at (32, 448) sends a 320 x 480 PNG holding the same pixels as the
        // screen: black at (10, 200) and white at (10, 100).
        tap(32, 448);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        Bitmap image = BitmapFactory.decodeFile(uri.getPath());
        assertEquals(GameRenderer.SCREEN_W, image.getWidth());
        assertEquals(GameRenderer.SCREEN_H, image.getHeight());
        assertEquals(BLACK, image.getPixel(10, 200) & 0xFFFFFF);
        assertEquals(WHITE, image.getPixel(10, 100) & 0xFFFFFF);
    }

    @Test
    public void backToTitleAsksForAnAd() throws Exception
    {
        die();
        frames(50);
        // The back button at (288, 448) resets the run to the title, leaving only the ship, and
        // asks for an ad, which logs under the AdService tag.
        tap(288, 448);
        frames(1);
        assertEquals(eGameState_title, state());
        assertEquals(0, get("score"));
        assertEquals(1, count(eUnitType_me));
        assertEquals(0, count(eUnitType_enemy) + count(eUnitType_ebullet) + count(eUnitType_effect));
        assertFalse(ShadowLog.getLogsForTag("AdService").isEmpty());
    }

    @Test
    public void pauseAndResumeKeepTheRun() throws Exception
    {
        play();
        frames(20);
        AppMain.MyWork work = app.myWork;
        // Pausing freezes both the ship and the charge for 30 frames and darkens the screen.
        tap(16, 16);
        assertEquals(eGameState_pause, state());
        float y = ship().pos.y;
        int charge = work.chargeTime;
        frames(30);
        assertEquals(y, ship().pos.y, 0.01f);
        assertEquals(charge, work.chargeTime);
        assertEquals(BLACK, pixel(10, 240));

        // Back resumes the same MyWork. Leaving the foreground pauses again on the next frame, and
        // the pause button resumes with the charge kept.
        back();
        assertEquals(eGameState_ingame, state());
        assertSame(work, app.myWork);
        controller.pause();
        controller.resume();
        frames(1);
        assertEquals(eGameState_pause, state());
        tap(16, 16);
        assertEquals(eGameState_ingame, state());
        assertSame(work, app.myWork);
        assertTrue(work.chargeTime >= charge);
        assertEquals(4, work.shieldMode);
    }

    @Test
    public void configVolumesAndLink() throws Exception
    {
        tap(16, 16);
        assertEquals(eGameState_config, state());
        // A button takes the touch that begins on it, once however long it is held.
        down(144, 272);
        frames(5);
        up();
        assertEquals(7, MainActivity.appData.bgmSetting);
        // The player's volume follows at once: 7 / 8 = 0.875.
        assertEquals(7 / 8.f, shadowOf(activity.bgm).getLeftVolume(), 0.001f);
        // (144, 336) lowers the effects one step, and the next uiOK plays at the new 0.875.
        tap(144, 336);
        assertEquals(7, MainActivity.appData.seSetting);
        List<ShadowSoundPool.Playback> ok = shadowOf(activity.soundPool).getResourcePlaybacks(eSeID.uiOK.resID);
        assertEquals(7 / 8.f, ok.get(ok.size() - 1).leftVolume, 0.001f);

        // (160, 400) opens the link as an ACTION_VIEW intent.
        tap(160, 400);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://developer.example/games/app", view.getDataString());

        // Leaving config returns to the title and saves both settings.
        tap(16, 16);
        assertEquals(eGameState_title, state());
        assertEquals(7, prefs().getInt("bgmSetting", 0));
        assertEquals(7, prefs().getInt("seSetting", 0));
    }

    @Test
    public void customSelectsAMachine() throws Exception
    {
        // Owning machine 3 in the saved data makes its button selectable; (280, 192) selects it
        // and saves the choice at once.
        prefs().edit().putInt("machine3", 1).commit();
        relaunch();
        tap(160, 352);
        frames(1);
        assertEquals(eGameState_custom, state());
        assertEquals(3, app.uiman.root.child.size());
        tap(280, 192);
        assertEquals(3, prefs().getInt("selectMachine", 0));
        frames(1);
        // Machine 3's shield is 30 against machine 0's 40: a 12 px bar from x 208.
        assertEquals(0x7FFF7F, pixel(217, 70));
        assertEquals(BLACK, pixel(222, 70));

        tap(288, 448);
        assertEquals(eGameState_title, state());
        play();
        // The run uses machine 3's row: its shield of 30 and a starting myRapid of 24, its
        // rapidMax.
        assertSame(app.shooterParam.getParam(3), app.myWork.srcParam);
        assertEquals(30, app.myWork.shieldLife);
        assertEquals(24, app.myWork.myRapid, 0.01f);
    }

    @Test
    public void buyAMachine() throws Exception
    {
        // 200 points against a price of 175 leave 25 once (64, 448) starts the purchase.
        prefs().edit().putInt("point", 200).commit();
        relaunch();
        tap(160, 352);
        frames(1);
        assertEquals(175, app.needPoint);
        tap(64, 448);
        assertEquals(eGameState_buy, state());
        assertEquals(25, MainActivity.appData.point);
        // After the buy animation the screen returns to custom with a newly owned machine selected
        // and saved, and the points saved at 25.
        frames(11 * 16 + 62);
        assertEquals(eGameState_custom, state());
        int got = MainActivity.appData.selectMachine;
        assertTrue(got > 0);
        assertEquals(1, MainActivity.appData.machineList[got]);
        assertEquals(1, prefs().getInt("machine" + got, 0));
        assertEquals(got, prefs().getInt("selectMachine", 0));
        assertEquals(25, prefs().getInt("point", 0));
    }

    @Test
    public void backOnTitleExits() throws Exception
    {
        // On the title the back key finishes the activity.
        back();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void savedDataSurvivesARestart() throws Exception
    {
        // Data set straight on appData is saved when config is left, alongside the volume taps,
        // which end with both at 7.
        MainActivity.AppData data = MainActivity.appData;
        data.highscore = 1234;
        data.point = 99;
        data.machineList[5] = 1;
        data.selectMachine = 5;
        tap(16, 16);
        tap(144, 272);
        tap(304, 336);
        tap(144, 336);
        tap(16, 16);
        // A relaunch reads everything back from the preferences; machine 4 stays unowned.
        relaunch();
        data = MainActivity.appData;
        assertEquals(1234, data.highscore);
        assertEquals(99, data.point);
        assertEquals(1, data.machineList[5]);
        assertEquals(0, data.machineList[4]);
        assertEquals(5, data.selectMachine);
        assertEquals(7, data.bgmSetting);
        assertEquals(7, data.seSetting);
    }
}
