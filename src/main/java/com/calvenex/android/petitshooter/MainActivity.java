/*
 * Runs the game on the main thread: onCreate loads the saved data, builds the renderer and either
 * creates the static AppMain or hands it the new activity, then loads the sound effects and the
 * looping music. A Handler reposts tick every 16 ms between onResume and onPause, and each tick
 * runs update, draw, nextFrame and invalidate in that order. Key and pause events only set AppWork
 * flags for the next tick to act on, and the public methods are the sound, volume, link, ad and
 * save services the game calls back into.
 */
package com.calvenex.android.petitshooter;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import stubs.AdService;

public class MainActivity extends Activity {

    /**
     * What is saved between runs.
     */
    public static class AppData {
        int highscore = 0;
        int point = 0;
        int selectMachine = 0;
        // One per machine, above 0 when owned.
        int machineList[] = { 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        /**
         * Volumes are eighths: callSE and updateBgmVolume divide by 8, so 8 plays at full volume
         * and 4 at half.
         */
        int bgmSetting = 8;
        int seSetting = 8;
    }
    public static AppData appData;

    /**
     * Each entry's ordinal indexes seHandle, which is sized from values(), so entries can be added
     * without touching the array.
     */
    enum eSeID {
        mShot(R.raw.mshot),
        mBeamL(R.raw.mbeaml),
        mBeamS(R.raw.mbeams),
        chargeS(R.raw.charges),
        chargeM(R.raw.chargem),
        chargeL(R.raw.chargel),
        eShot01(R.raw.eshot01),
        eShot02(R.raw.eshot02),
        item(R.raw.item),
        shieldBreak(R.raw.shieldbreak),
        shield(R.raw.shield),
        explosion(R.raw.explosion),
        manboDead(R.raw.manbodead),
        manboAppear(R.raw.manboappear),
        start(R.raw.start),
        uiOK(R.raw.uiok),
        uiCancel(R.raw.uicancel),
        gameOver(R.raw.gameover);

        final int resID;
        eSeID(int resID) { this.resID = resID; }
    }

    // AppMain outlives the activity: a new activity hands itself and its renderer to it.
    static AppMain appMain;

    GameRenderer ren;
    SoundPool soundPool;
    int seHandle[] = new int[eSeID.values().length];
    MediaPlayer bgm;

    private Handler handler = new Handler(Looper.getMainLooper());
    private Runnable tick = new Runnable() {
        @Override
        public void run() {
            // update comes first so input and flags are acted on before draw paints the frame;
            // nextFrame follows both so a new touch is seen as state 1 by exactly this update, and
            // invalidate then shows the new frame through onDraw.
            appMain.update();
            appMain.draw();
            ren.nextFrame();
            ren.invalidate();
            // The delay is counted from the end of this tick's work, so frames are at least 16 ms
            // apart.
            handler.postDelayed(this, 16);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        dataLoad();

        ren = new GameRenderer(this);
        setContentView(ren);

        // appMain is null only on the first create in a process; later activities keep the running
        // game and its state.
        if (appMain == null) {
            appMain = new AppMain(this, ren);
            appMain.initialize();
        } else {
            appMain.setEnvironment(this, ren);
        }

        soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
        for(eSeID id : eSeID.values()) {
            seHandle[id.ordinal()] = soundPool.load(this, id.resID, 1);
        }

        bgm = MediaPlayer.create(this, R.raw.bgm);
        bgm.setLooping(true);
        updateBgmVolume();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        bgm.start();
        // Paired with removeCallbacks in onPause, so at most one tick loop is queued.
        handler.post(tick);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        handler.removeCallbacks(tick);
        // The loop is stopped here, so the game sees this flag on the first tick after onResume.
        AppWork.isPauseTriggered = true;
        bgm.pause();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        bgm.release();
        soundPool.release();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AppWork.isReturnTriggered = true;
            // Back is consumed here and never finishes the activity by itself; the game reacts to
            // the flag on its next tick.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void callSE(eSeID id)
    {
        float volume = appData.seSetting / 8.f;
        // Priority 0, no loop, normal rate; seSetting 7 gives 0.875 on both sides.
        soundPool.play(seHandle[id.ordinal()], volume, volume, 0, 0, 1.f);
    }

    public void updateBgmVolume()
    {
        float volume = appData.bgmSetting / 8.f;
        bgm.setVolume(volume, volume);
    }

    public void requestOpenURL(String url)
    {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public void onHopedAd()
    {
        AdService.requestInterstitial(this);
    }

    private void dataLoad()
    {
        SharedPreferences pref = getSharedPreferences("appData", MODE_PRIVATE);
        // A first start keeps AppData's defaults: only machine 0 is owned, and it is selected.
        appData = new AppData();
        // Each key missing from the file keeps the default set just above.
        appData.highscore = pref.getInt("highscore", appData.highscore);
        appData.point = pref.getInt("point", appData.point);
        appData.selectMachine = pref.getInt("selectMachine", appData.selectMachine);
        appData.bgmSetting = pref.getInt("bgmSetting", appData.bgmSetting);
        appData.seSetting = pref.getInt("seSetting", appData.seSetting);
        for(int i = 0; i < appData.machineList.length; i++) {
            appData.machineList[i] = pref.getInt("machine" + i, appData.machineList[i]);
        }
    }

    public void dataSave()
    {
        SharedPreferences.Editor edit = getSharedPreferences("appData", MODE_PRIVATE).edit();
        edit.putInt("highscore", appData.highscore);
        edit.putInt("point", appData.point);
        edit.putInt("selectMachine", appData.selectMachine);
        edit.putInt("bgmSetting", appData.bgmSetting);
        edit.putInt("seSetting", appData.seSetting);
        for(int i = 0; i < appData.machineList.length; i++) {
            edit.putInt("machine" + i, appData.machineList[i]);
        }
        // commit writes before it returns, so the data is stored when dataSave ends.
        edit.commit();
    }
}
