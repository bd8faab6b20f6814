/*
 * Runs a small vertical shooter on a 320 by 480 field, one frame per update() call and one picture
 * per draw() call, each branching on gameState. Units of every kind live in fixed slot pools
 * indexed by UnitType. addUnit fills a free slot, and updateObjects moves each unit, runs its
 * per-type logic and collisions, then frees it once its life is zero or less. changeState is the
 * single way between screens: it zeroes stateFrame and drops uiman, so each state's update method
 * rebuilds its own buttons on its next frame. Lasting data (points, owned machines, settings, high
 * score) lives in MainActivity.appData and is written through rootActivity.dataSave().
 */
package com.calvenex.android.petitshooter;

import java.util.Random;

public class AppMain {

    /**
     * Slots per unit type. Once all 64 slots of a type are in use, addUnit returns null, so every
     * caller checks the result before filling it in.
     */
    private static int OBJECT_MAX = 64;

    // 座標・矩形
    public class rectf {
        /**
         * Edge offsets from the unit's pos, not a size: x and y are the left and top edges, w and
         * h the right and bottom edges, as checkCollide reads them. The enemy box -18..18 is
         * therefore 36 pixels wide.
         */
        float x,y,w,h;
    }
    public class recti {
        /**
         * Source rectangle in the texture, passed as the four texture arguments of ren.putImage;
         * drawObjects also uses w and h with scale to centre a sprite.
         */
        int x,y,w,h;
    }
    public class vec2d {
        float x,y;
    }

    // ゲーム状態
    enum GameState {
        eGameState_title,
        eGameState_ready,
        eGameState_ingame,
        eGameState_gameover,
        eGameState_pause,
        eGameState_config,
        eGameState_custom,
        eGameState_buy,
    }

    /**
     * The ordinal indexes gameUnit and unitCounter. updateObjects and drawObjects walk types in
     * this order, so effects are drawn on top and the player's collisions run after items and
     * enemies have been updated that frame. eUnitType_MAX only gives the count of types.
     */
    enum UnitType {
        eUnitType_none,
        eUnitType_item,
        eUnitType_enemy,
        eUnitType_me,
        eUnitType_mbullet,
        eUnitType_ebullet,
        eUnitType_effect,

        eUnitType_MAX,
    }

    /**
     * updateMychar moves start to rapidfire once off the title, rapidfire to charge when touch
     * ends, charge to beam or back to rapidfire on a new touch, and beam back to charge when the
     * beam time runs out.
     */
    enum PlayerState {
        ePlayerState_start,
        ePlayerState_rapidfire,
        ePlayerState_charge,
        ePlayerState_beam,
        ePlayerState_dead,
    }

    // ゲームユニット
    public class GameUnit {
        /**
         * A unit's slot is freed by updateObjects at the end of the frame in which life drops to
         * zero or below; subType and actionCycle mean different things per type.
         */
        public UnitType type = UnitType.eUnitType_none;
        public int subType = 0;
        public vec2d pos = new vec2d();
        /**
         * Null means updateObjects does not move the unit. The update methods also branch on it:
         * enemies with a move are the boss, and the beam is the one player bullet without one.
         */
        public vec2d move;
        public rectf collision = new rectf();
        public recti tex = new recti();
        public int life = 1;
        /**
         * Per-type timer: effects use it as frames per animation step, enemies as a fire
         * countdown, and the player as a shot counter whose parity picks the gun side.
         */
        public int actionCycle = 0;
        /**
         * Incremented for every live unit each frame, wrapping at 16 bits, and used for blinking
         * and firing rhythm.
         */
        public int updateCount;
        public int moveCycle = 0;
        /**
         * Draw scale for non-player units; the default 4 turns a 16 pixel texture cell into a 64
         * pixel sprite.
         */
        public float scale = 4.0f;
    }

    /**
     * Per-run player stats. changeState fills them from the selected machine's ShooterParam when a
     * run starts, and item pickups change them during the run.
     */
    class MyWork {
        int chargeTime = 0;
        int shieldMode = 0;
        int shieldLifeMax = 40;
        int shieldLife = shieldLifeMax;
        float mySpeed = 2.0f;
        /**
         * Frames between normal shots, tested with updateCount % myRapid. Each rapid item lowers
         * it by 2, but not below srcParam.rapidMin_.
         */
        float myRapid = 30;

        ShooterParam.Param srcParam = null;
    }

    // インスタンス
    private MainActivity rootActivity;
    private GameRenderer ren;
    private Random rnd = new Random();

    private GameState gameState;
    private PlayerState mystate;

    /**
     * Indexed [UnitType ordinal][slot]; a null slot is free.
     */
    public GameUnit gameUnit[][];
    /**
     * Per type, the slot where addUnit starts its search for a free slot.
     */
    public int unitCounter[];

    /**
     * Global frame counter, wrapped at 16 bits, driving background scroll, blinking and the left
     * or right drift of dropped items.
     */
    int updateFrame;

    private int score;
    /**
     * Frames since the last changeState; drives timed sequences in the game over, buy and machine
     * animation code.
     */
    private int stateFrame;

    private vec2d cursorPos;
    private GameUnit mychar;
    MyWork myWork;
    /**
     * Set by the game over share button; draw() clears it and shows the share menu in place of the
     * buttons for that frame.
     */
    int triggerShare;

    ShooterParam shooterParam;

    UIMAN uiman;

    /**
     * Countdown in frames to the next boss; updateIngame lowers it each frame but only tests it on
     * wave frames.
     */
    int manboTurn;
    int killCount;
    boolean enemyPutTrigger;
    /**
     * enemyWait counts down to the next wave, after which it is reset to enemyActionCycle. Each
     * kill shortens enemyActionCycle by one frame, but not below 16.
     */
    int enemyActionCycleBase,enemyActionCycle,enemyWait;
    int putEnemyCount;

    /**
     * Machine count, laid out 4 per row by drawMachineTable and mapped to button ids 1..12 in
     * updateCustom.
     */
    int machineMax = 12;
    /**
     * Machine picked by the buy roulette; -1 means none yet, and changeState resets it.
     */
    int gotMachine;
    int gotPoint;
    /**
     * Price set by updateCustom when it builds its buttons; 0 means every machine is owned and no
     * price is shown.
     */
    int needPoint;

    /**
     * Only stores the environment and loads machine parameters. initialize() must run before
     * draw(), because drawObjects reads gameUnit, which initializeSub creates.
     */
    AppMain(MainActivity rootAC, GameRenderer renIN)
    {
        setEnvironment(rootAC, renIN);
        shooterParam = new ShooterParam();
        shooterParam.init();
    }

    /**
     * May be called again with a new activity and renderer; an existing uiman is pointed at the
     * new renderer so the current buttons stay.
     */
    public void setEnvironment(MainActivity rootAC, GameRenderer renIN)
    {
        rootActivity = rootAC;
        ren = renIN;

        if (uiman != null) {
            uiman.setRenderer(ren);
        }
    }

    /**
     * Does nothing when the state does not change. myWork is rebuilt only when a run starts from a
     * state other than pause, so resuming keeps shield, speed and rapid-fire gains. Fire rate
     * starts at the slowest value (rapidMax_) and speed at speedMin_. Clearing uiman makes the
     * next state's update build its own buttons.
     */
    private void changeState(GameState nextState)
    {
        if (gameState != nextState) {
            if ((nextState == GameState.eGameState_ingame)
                && (gameState != GameState.eGameState_pause)
            ) {
                myWork = new MyWork();
                myWork.srcParam = shooterParam.getParam(MainActivity.appData.selectMachine);
                myWork.chargeTime = 0;
                myWork.shieldMode = 0;
                myWork.shieldLifeMax = myWork.srcParam.shieldMax_;
                myWork.shieldLife = myWork.shieldLifeMax;
                myWork.mySpeed = myWork.srcParam.speedMin_;
                myWork.myRapid = myWork.srcParam.rapidMax_;
            }

            stateFrame = 0;
            gameState = nextState;
            uiman = null;

            gotMachine = -1;
        }
    }

    /**
     * Searches the type's slots in a ring, starting at unitCounter, and places a new GameUnit with
     * per-type collision defaults in the first empty slot. Returns null when all OBJECT_MAX slots
     * are taken.
     */
    private GameUnit addUnit(UnitType type)
    {
        GameUnit pAdd, pChk;
        int i, index, typeOrg = type.ordinal();
        pAdd = null;
        for(i = 0; i < OBJECT_MAX; i++) {
            index = (unitCounter[typeOrg] + i) % OBJECT_MAX;
            pChk = gameUnit[typeOrg][index];
            if (pChk != null) {
                continue;
            }
            gameUnit[typeOrg][index] = new GameUnit();
            pAdd = gameUnit[typeOrg][index];
            pAdd.type = type;
            pAdd.subType = 0;

            if (type == UnitType.eUnitType_enemy) {
                // A 36 by 36 box centred on pos; the boss enlarges this in updateIngame.
                pAdd.collision.x = -18.f;
                pAdd.collision.y = -18.f;
                pAdd.collision.w = 18.f;
                pAdd.collision.h = 18.f;

                pAdd.actionCycle = rnd.nextInt(150);
            } else
            if (type == UnitType.eUnitType_item) {
                pAdd.collision.x = -16.f;
                pAdd.collision.y = -16.f;
                pAdd.collision.w = 16.f;
                pAdd.collision.h = 16.f;
            } else
            if (type == UnitType.eUnitType_me) {
                pAdd.collision.x = -12.f;
                pAdd.collision.y = -12.f;
                pAdd.collision.w = 12.f;
                pAdd.collision.h = 12.f;
            } else
            if (type == UnitType.eUnitType_mbullet) {
                pAdd.collision.x = -2.f;
                pAdd.collision.y = -4.f;
                pAdd.collision.w = 2.f;
                pAdd.collision.h = 4.f;
            } else
            if (type == UnitType.eUnitType_ebullet) {
                pAdd.collision.x = -4.f;
                pAdd.collision.y = -4.f;
                pAdd.collision.w = 4.f;
                pAdd.collision.h = 4.f;

                pAdd.actionCycle = 180;
            } else
            if (type == UnitType.eUnitType_effect) {
            }
            unitCounter[typeOrg] = (i + 1) % OBJECT_MAX;
            break;
        }

        return pAdd;
    }

    // 初期化
    public int initialize()
    {
        initializeSub();

        return 0;
    }
    /**
     * Resets a run to the title state. The unit pools are recreated, which drops every unit. The
     * player is placed at y 544, below the 480-high field, and the cursor at 160,384. It is also
     * called after leaving game over, so high score and points, which live in appData, are not
     * touched here.
     */
    private void initializeSub()
    {
        gameState = GameState.eGameState_title;
        score = 0;
        updateFrame = 0;

        enemyActionCycleBase = 120;
        enemyActionCycle = enemyActionCycleBase;
        enemyWait = 0;
        putEnemyCount = 0;

        manboTurn = 1200;
        killCount = 0;
        enemyPutTrigger = false;

        cursorPos = new vec2d();
        mystate = PlayerState.ePlayerState_start;
        myWork = new MyWork();
        triggerShare = 0;

        gotMachine = -1;
        gotPoint = 0;

        // One counter and one pool row per type before eUnitType_MAX, so seven of each.
        unitCounter = new int[UnitType.eUnitType_MAX.ordinal()];
        gameUnit = new GameUnit[unitCounter.length][OBJECT_MAX];
        mychar = addUnit(UnitType.eUnitType_me);
        mychar.pos.x = 160;
        mychar.pos.y = 480 + 64;

        cursorPos.x = 160;
        cursorPos.y = 384;
    }

    // アップデート処理
    private void updateCursor()
    {
        // The cursor moves only in play. A drag moves it by twice the finger's motion, so a 10
        // pixel drag moves it 20. It is then clamped to x 32..288 and y 32..384.
        if (gameState != GameState.eGameState_ingame) {
            return ;
        }
        GameRenderer.TouchWork touch = ren.getTouchWork();

        // Movement is only applied while touchState is above 1; other touch states leave the
        // cursor where it is.
        if (touch.touchState > 1) {
            cursorPos.x += (touch.touchX - touch.touchPrevX) * 2;
            cursorPos.y += (touch.touchY - touch.touchPrevY) * 2;
        }
        if (cursorPos.x <  32) cursorPos.x =  32;
        if (cursorPos.x > 288) cursorPos.x = 288;
        if (cursorPos.y <  32) cursorPos.y =  32;
        if (cursorPos.y > 384) cursorPos.y = 384;
    }
    /**
     * The player ship chases the cursor at mySpeed per frame and snaps onto it instead of
     * overshooting. For example, with speed 2 and the cursor 1.5 pixels to the right, one step
     * would pass it, so pos.x is set to cursor.x. The state machine below fires bullets, charges
     * and releases the beam, and raises the shield only while charging.
     */
    private void updateMychar()
    {
        if (mychar == null) return ;
        if (mychar.life <= 0) return ;

        GameRenderer.TouchWork touch = ren.getTouchWork();
        GameUnit bullet = null;

        // tex.x picks the lean frame: 64 when the cursor is more than 4 pixels to the left, 32
        // when it is more than 4 to the right, otherwise 0. Gaps of 1 pixel or less cause no move.
        mychar.tex.x = 0;
        if ((mystate != PlayerState.ePlayerState_start)
            && (mystate != PlayerState.ePlayerState_dead)
        ) {
            if ((cursorPos.x - mychar.pos.x) < -1.f) {
                if ((cursorPos.x - mychar.pos.x) < -4.f) {
                    mychar.tex.x = 64;
                }
                mychar.pos.x -= myWork.mySpeed;
                if (cursorPos.x > mychar.pos.x) mychar.pos.x = cursorPos.x;
            }
            if ((cursorPos.x - mychar.pos.x) > 1.f) {
                if ((cursorPos.x - mychar.pos.x) > 4.f) {
                    mychar.tex.x = 32;
                }
                mychar.pos.x += myWork.mySpeed;
                if (cursorPos.x < mychar.pos.x) mychar.pos.x = cursorPos.x;
            }
            if ((cursorPos.y - mychar.pos.y) < -1.f) {
                mychar.pos.y -= myWork.mySpeed;
                if (cursorPos.y > mychar.pos.y) mychar.pos.y = cursorPos.y;
            }
            if ((cursorPos.y - mychar.pos.y) > 1.f) {
                mychar.pos.y += myWork.mySpeed;
                if (cursorPos.y < mychar.pos.y) mychar.pos.y = cursorPos.y;
            }
        }

        // Only the charge state sets this, so the shield rises while the finger is up and drops
        // while shooting or beaming.
        boolean triggerShield = false;
        if (mystate == PlayerState.ePlayerState_start) {
            if (gameState != GameState.eGameState_title) {
                mystate = PlayerState.ePlayerState_rapidfire;
            }
        } else
        if (mystate == PlayerState.ePlayerState_rapidfire) {
            // Lifting the finger switches to charging, but the shot check below still runs in this
            // same frame.
            if (touch.touchState <= 0) {
                mystate = PlayerState.ePlayerState_charge;
            }

            // With myRapid 30, a bullet fires whenever updateCount is a multiple of 30; a full
            // pool just skips that shot.
            if ((mychar.updateCount % myWork.myRapid) == 0) {
                bullet = addUnit(UnitType.eUnitType_mbullet);
                if (bullet != null) {
                    rootActivity.callSE(MainActivity.eSeID.mShot);

                    // actionCycle parity alternates the muzzle between 16 pixels left and 12
                    // pixels right of the ship.
                    bullet.pos.x = mychar.pos.x + ((mychar.actionCycle % 2) == 0 ? -16 : +12);
                    bullet.pos.y = mychar.pos.y - 24;
                    bullet.move = new vec2d();
                    bullet.move.y = -6.f;
                    bullet.tex.x = 112;
                    bullet.tex.y = 176;
                    bullet.tex.w = 16;
                    bullet.tex.h = 16;

                    mychar.actionCycle++;
                }
            }

            // Charging always starts counting from zero after a period of rapid fire.
            myWork.chargeTime = 0;
        } else
        if (mystate == PlayerState.ePlayerState_charge) {   // チャージ処理
            triggerShield = true;
            // A new touch lower than y 32 ends the charge; touches at y 32 or above let it
            // continue.
            if ((touch.touchState > 0) && (touch.touchY > 32)) {
                // At least half charge releases a beam; less returns to rapid fire. With
                // chargeSpeed_ 60, chargeTime 45 gives a short beam of laserTime_/10 frames, and
                // 60 gives the full laserTime_. chargeTime then holds the remaining beam frames.
                if (myWork.chargeTime >= (int)myWork.srcParam.chargeSpeed_/2) {
                    if (myWork.chargeTime >= (int)myWork.srcParam.chargeSpeed_) {
                        rootActivity.callSE(MainActivity.eSeID.mBeamL);
                        myWork.chargeTime = (int)myWork.srcParam.laserTime_;
                    } else {
                        rootActivity.callSE(MainActivity.eSeID.mBeamS);
                        myWork.chargeTime = (int)myWork.srcParam.laserTime_ / 10;
                    }

                    // Shot
                    bullet = addUnit(UnitType.eUnitType_mbullet);
                    // The beam has move null, so updateObjectMBullet pins it to the ship. Its life
                    // of 1000 lets it survive one point of damage per enemy hit. Its box spans
                    // from 480 pixels above the ship to 32 below.
                    if (bullet != null) {
                        bullet.actionCycle = myWork.chargeTime;
                        bullet.subType = 1;
                        bullet.life = 1000;
                        bullet.collision.x = -32.f;
                        bullet.collision.y = -256.f;
                        bullet.collision.w = 32.f;
                        bullet.collision.h = 256.f;

                        bullet.pos.x = mychar.pos.x;
                        bullet.pos.y = mychar.pos.y - 256 + 32;
                        bullet.tex.x = 96;
                        bullet.tex.y = 0;
                        bullet.tex.w = 16;
                        bullet.tex.h = 128;
                    }

                    mystate = PlayerState.ePlayerState_beam;
                    // Both branches return early, so the shield step at the end is skipped for
                    // this frame.
                    return;
                } else {
                    mystate = PlayerState.ePlayerState_rapidfire;
                    return;
                }
            } else {
                // Sounds mark the first frame, half charge and full charge. The count then holds
                // at chargeSpeed_, which drawObjects reads as full.
                myWork.chargeTime ++;
                if (myWork.chargeTime == 1) {
                    rootActivity.callSE(MainActivity.eSeID.chargeS);
                } else
                if (myWork.chargeTime == (int)myWork.srcParam.chargeSpeed_/2) {
                    rootActivity.callSE(MainActivity.eSeID.chargeM);
                } else
                if (myWork.chargeTime == (int)myWork.srcParam.chargeSpeed_) {
                    rootActivity.callSE(MainActivity.eSeID.chargeL);
                }
                if (myWork.chargeTime >= (int)myWork.srcParam.chargeSpeed_) {
                    myWork.chargeTime = (int)myWork.srcParam.chargeSpeed_;
                }
            }
        } else
        if (mystate == PlayerState.ePlayerState_beam) {
            // The beam unit ends itself once chargeTime is zero or less. The state returns to
            // charge one frame later, when the count goes negative and is reset to 0.
            myWork.chargeTime--;
            if (myWork.chargeTime < 0) {
                myWork.chargeTime = 0;
                mystate = PlayerState.ePlayerState_charge;
            }
        }

        // A broken shield cannot be raised until a shield item refills shieldLife.
        if (myWork.shieldLife <= 0) {
            triggerShield = false;
        }
        // shieldMode climbs or falls one step per frame between 0 and 4; any value above 0 counts
        // as raised for damage and drawing.
        if (triggerShield) {
            if (myWork.shieldMode < 4) {
                myWork.shieldMode ++;
            }
        } else {
            if (myWork.shieldMode > 0) {
                myWork.shieldMode--;
            }
        }
    }
    private void addScore(int add)
    {
        score += add;
    }
    /**
     * Normal bullets die once above y -32. The beam (subType 1) dies when chargeTime reaches 0 or
     * the player is dead, and otherwise follows the ship.
     */
    private void updateObjectMBullet(GameUnit now)
    {
        if (
            (now.move != null)
            && ((now.pos.y < (0-32))
            )
        ) {
            now.life = 0;
        }
        
        if (now.subType == 1) {
            if (myWork.chargeTime <= 0) {
                now.life = 0;
            } else {
                if ((mychar != null) && (mychar.life > 0)) {
                    now.pos.y = mychar.pos.y - 256 + 32;
                    now.pos.x = mychar.pos.x;
                } else {
                    now.life = 0;
                }

                // The beam flickers between base and +16 every 3 frames, then shows +32 and
                // finally +48 during its last frames. For example, laserType_ 1 and chargeTime 10
                // give 10 % 6 = 4, so addtex is 0 and tex.x is 160.
                int addtex = 0;
                if (myWork.chargeTime > 6) {
                    if (myWork.chargeTime % 6 < 3) {
                        addtex =  16;
                    }
                } else {
                    addtex = 32;
                    if (myWork.chargeTime < 3) {
                        addtex = 48;
                    }
                }

                now.tex.x = myWork.srcParam.laserType_ * 64 + 96 + addtex;
            }
        }
    }
    /**
     * Cycles three animation frames 0, 16, 32 every 10 frames; updateCount 25 gives 25/10 = 2, so
     * tex.x is 32. A moving item bounces off x 16 and x 304 and dies below y 512.
     */
    private void updateObjectItem(GameUnit now)
    {
        now.tex.x = now.updateCount/10 % 3 * 16;

        if (now.move != null) {
            if (now.pos.y > (480+32)) {
                now.life = 0;
            }

            if ((now.pos.x < 16) && (now.move.x < 0)) {
                now.move.x *= -1;
            }
            if ((now.pos.x > 320-16) && (now.move.x > 0)) {
                now.move.x *= -1;
            }
        }
    }
    /**
     * Blinks between two frames every 15 frames; dies past the bottom at y 512 or more than 16
     * pixels beyond either side.
     */
    private void updateObjectEBullet(GameUnit now)
    {
        if ((now.updateCount % 30) < 15) {
            now.tex.x = 112;
        } else {
            now.tex.x = 128;
        }
        if (now.pos.y > 512) {
            now.life = 0;
        }
        if (now.pos.x < (0-16)) {
            now.life = 0;
        }
        if (now.pos.x > (320+16)) {
            now.life = 0;
        }
    }
    /**
     * Each time updateCount exceeds actionCycle, the effect moves to the next texture frame and
     * loses one life, so actionCycle 8 gives one step per 9 frames. An effect with subType 4 or
     * more is a spawn warning: when its life runs out, it leaves an enemy of subType minus 4, with
     * life subType minus 3, at the same spot.
     */
    private void updateObjectEffect(GameUnit now)
    {
        // 処理
        if (now.updateCount > now.actionCycle) {
            now.life --;
            now.updateCount = 0;
            now.tex.x += now.tex.w;
            if (now.life <= 0) {
                if (now.subType >= 4) {
                    int subtype = now.subType - 4;
                    // Enemy slots come before effects in the walk, so the new enemy is first
                    // updated on the next frame.
                    GameUnit add = addUnit(UnitType.eUnitType_enemy);
                    if (add != null) {
                        add.subType = subtype;
                        add.life = subtype + 1;
                        add.pos.x = now.pos.x;
                        add.pos.y = now.pos.y;
                        add.tex.x = 0; add.tex.y = 192 + subtype * 16; add.tex.w = 16; add.tex.h = 16;
                    }
                }
            }
        }
    }
    /**
     * The moving branch handles the boss, which flies right and dies past x 352 or y 512. Standing
     * enemies slide down 4 pixels per frame for 16 frames on each wave frame, which is one 64
     * pixel row. They die below y 512 and fire only while both they and the player are alive.
     */
    private void updateObjectEnemy(GameUnit now)
    {
        if (now.move != null) {
            if ((now.pos.y > 480 + 32)
                || (now.pos.x > 320 + 32)
            ) {
                now.life = 0;
            }

            if ((now.updateCount % 30) < 15) {
                now.tex.x = 112;
            } else {
                now.tex.x = 144;
            }
        } else {
            // enemyPutTrigger is true for a single frame per wave, so each standing enemy restarts
            // its 16-frame slide once per wave.
            if (enemyPutTrigger == true) {
                now.moveCycle = 16;
            }
            if (now.moveCycle > 0) {
                now.moveCycle --;
                now.pos.y += 4.f;
            }

            if (now.pos.y > 480 + 32) {
                now.life = 0;
            }

            if ((now.updateCount % 60) < 30) {
                now.tex.x = 0;
            } else {
                now.tex.x = 16;
            }

            if ((mychar != null) && (mychar.life > 0) && (now.life > 0)) {
                now.actionCycle ++;
                // actionCycle starts at a random 0..149 in addUnit, so enemies fire out of step.
                // After that, each one fires every 181 updates while it and the player are alive.
                if (now.actionCycle > 180) {
                    now.actionCycle = 0;
                    // Only types 1 and 2 shoot, and only when the player is more than 8 pixels
                    // below the muzzle 24 pixels under the enemy.
                    if ((now.subType == 1) || (now.subType == 2)) {
                        float vx = mychar.pos.x - now.pos.x, vy = mychar.pos.y - (now.pos.y + 24);
                        if (vy > 8) {
                            GameUnit bullet = addUnit(UnitType.eUnitType_ebullet);
                            if (bullet != null) {
                                bullet.subType = now.subType;
                                bullet.move = new vec2d();
                                if (now.subType == 1) {
                                    rootActivity.callSE(MainActivity.eSeID.eShot01);
                                    // Aimed shots travel at speed 2 toward the player. For
                                    // example, vx 30 and vy 40 give dist 50 and a move of 1.2,
                                    // 1.6. Type 2 shots fall straight down at 4.
                                    double dist = Math.sqrt(vx*vx + vy*vy);
                                    bullet.move.x = vx * 2 / (float) dist;
                                    bullet.move.y = vy * 2 / (float) dist;
                                } else {
                                    rootActivity.callSE(MainActivity.eSeID.eShot02);
                                    bullet.move.x = 0.f;
                                    bullet.move.y = 4.f;
                                }
                                bullet.pos.x = now.pos.x;
                                bullet.pos.y = now.pos.y + 24;
                                bullet.tex.x = 112;
                                bullet.tex.y = now.tex.y;
                                bullet.tex.w = 16;
                                bullet.tex.h = 16;
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * Walks every slot in type order. Each live unit is moved by its move vector, passed to its
     * type's update, then checked for collisions if it is the player or a player bullet. The slot
     * is set to null if life ended. A unit added during the walk in a later slot or type is
     * visited in the same frame.
     */
    private void updateObjects()
    {
        GameUnit now, tmp;
        GameUnit eff;
        int index, unitNum, typeOrg;

        unitNum = UnitType.eUnitType_MAX.ordinal();
        for(typeOrg = 0; typeOrg < unitNum; typeOrg++) {
            for(index = 0; index < OBJECT_MAX; index++) {
                now = gameUnit[typeOrg][index];
                if (now == null) continue;

                now.updateCount = (now.updateCount + 1) & 0xFFFF;

                if (now.move != null) {
                    now.pos.x += now.move.x;
                    now.pos.y += now.move.y;
                }

                if (now.type == UnitType.eUnitType_mbullet) {
                    updateObjectMBullet(now);
                } else
                if (now.type == UnitType.eUnitType_item) {
                    updateObjectItem(now);
                } else
                if (now.type == UnitType.eUnitType_ebullet) {
                    updateObjectEBullet(now);
                } else
                if (now.type == UnitType.eUnitType_effect) {
                    updateObjectEffect(now);
                } else
                if (now.type == UnitType.eUnitType_enemy) {
                    updateObjectEnemy(now);
                }

                // Player against items: each touched item gives points, with subType 1 cutting the
                // fire delay, 2 adding 0.5 speed while below speedMax_, and 3 refilling the
                // shield. Items come before the player in the walk, so a collected item's slot is
                // freed on the next frame.
                if (typeOrg == UnitType.eUnitType_me.ordinal()) {
                    for(int jj = 0; jj < OBJECT_MAX; jj++) {
                        tmp = gameUnit[UnitType.eUnitType_item.ordinal()][jj];
                        if ((tmp != null)
                            && checkCollide(now,tmp)
                            ) {
                            switch (tmp.subType) {
                                case 0:
                                    addScore(300);
                                    break;
                                case 1:
                                    addScore(50);
                                    myWork.myRapid -=2;
                                    if (myWork.myRapid < myWork.srcParam.rapidMin_) {
                                        myWork.myRapid = myWork.srcParam.rapidMin_;
                                    }
                                    break;
                                case 2:
                                    addScore(50);
                                    if (myWork.mySpeed < myWork.srcParam.speedMax_) {
                                        myWork.mySpeed += 0.5f;
                                    }
                                    break;
                                case 3:
                                    addScore(50);
                                    myWork.shieldLife = myWork.shieldLifeMax;
                                    break;
                            }
                            tmp.life = 0;
                            rootActivity.callSE(MainActivity.eSeID.item);

                            eff = addUnit(UnitType.eUnitType_effect);
                            if (eff != null) {
                                eff.subType = 3;
                                eff.tex.x = 48;
                                eff.tex.y = tmp.tex.y;
                                eff.tex.w = 32;
                                eff.tex.h = 16;

                                eff.pos.x = tmp.pos.x;
                                eff.pos.y = tmp.pos.y;
                                eff.life = 1;
                                eff.actionCycle = 30;
                                // A pickup effect has one step of 31 frames and is drawn at half
                                // the default scale.
                                eff.scale = 2.f;
                            }
                        }
                    }

                    // Only the first enemy or enemy bullet touched, in slot order, counts, so the
                    // player takes at most one hit per frame. The thing touched is removed with no
                    // score.
                    boolean trigger_damage = false;
                    for(int jj = 0; jj < OBJECT_MAX; jj++) {
                        tmp = gameUnit[UnitType.eUnitType_enemy.ordinal()][jj];
                        if ((tmp != null)
                            && checkCollide(now,tmp)
                            ) {
                            {
                                tmp.life = 0;
                            }
                            trigger_damage = true;
                            break;
                        }
                        tmp = gameUnit[UnitType.eUnitType_ebullet.ordinal()][jj];
                        if ((tmp != null)
                            && checkCollide(now,tmp)
                            ) {
                            {
                                tmp.life = 0;
                            }
                            trigger_damage = true;
                            break;
                        }
                    }

                    // A raised shield with life left absorbs the hit for 10 life, so the default
                    // 40 takes four hits, and breaking it plays an effect. Otherwise the player
                    // dies, unless a beam is active. updateIngame sees the zero life on the next
                    // frame and ends the run.
                    if (trigger_damage == true) {
                        if ((myWork.shieldMode > 0)
                            && (myWork.shieldLife > 0)
                        ) {
                            myWork.shieldLife -= 10;
                            if (myWork.shieldLife <= 0) {
                                eff = addUnit(UnitType.eUnitType_effect);
                                if (eff != null) {
                                    rootActivity.callSE(MainActivity.eSeID.shieldBreak);

                                    eff.subType = 2;
                                    eff.tex.x = 64;
                                    eff.tex.y = 144;
                                    eff.tex.w = 32;
                                    eff.tex.h = 32;

                                    eff.pos.x = now.pos.x;
                                    eff.pos.y = now.pos.y;
                                    eff.life = 3;
                                    eff.actionCycle = 4;
                                }
                            } else {
                                rootActivity.callSE(MainActivity.eSeID.shield);
                            }
                        } else {
                            if (mystate != PlayerState.ePlayerState_beam) {
                                now.life = 0;

                                eff = addUnit(UnitType.eUnitType_effect);
                                if (eff != null) {
                                    rootActivity.callSE(MainActivity.eSeID.explosion);

                                    eff.subType = 1;
                                    eff.tex.x = 48;
                                    eff.tex.y = 176;
                                    eff.tex.w = 16;
                                    eff.tex.h = 16;

                                    eff.pos.x = now.pos.x;
                                    eff.pos.y = now.pos.y;
                                    eff.life = 4;
                                    eff.actionCycle = 4;
                                }
                            }
                        }
                    }
                } else
                if (typeOrg == UnitType.eUnitType_mbullet.ordinal()) {
                    // Each player bullet damages at most one enemy per frame. Both lose one life,
                    // so a normal bullet is spent and the beam keeps going.
                    for(int jj = 0; jj < OBJECT_MAX; jj++) {
                        tmp = gameUnit[UnitType.eUnitType_enemy.ordinal()][jj];
                        if ((tmp != null)
                            && checkCollide(now,tmp)
                            ) {
                            tmp.life --;
                            now.life --;
                            // The enemy survived. A spark goes at the bullet, or at the enemy for
                            // the beam, since the beam's pos is far above the hit.
                            if (tmp.life > 0) {
                                eff = addUnit(UnitType.eUnitType_effect);
                                if (eff != null) {
                                    eff.subType = 0;
                                    eff.tex.x = 0;
                                    eff.tex.y = 176;
                                    eff.tex.w = 16;
                                    eff.tex.h = 16;

                                    if (now.move != null) {
                                        eff.pos.x = now.pos.x;
                                        eff.pos.y = now.pos.y;
                                    } else {
                                        eff.pos.x = tmp.pos.x;
                                        eff.pos.y = tmp.pos.y;
                                    }
                                    eff.life = 3;
                                    eff.actionCycle = 4;
                                }
                                break;
                            }
                            // Score per enemy type: 10, 20, 30, 50, and 300 for the boss. Each
                            // kill also shortens the time between waves.
                            int getScore = 0;
                            switch (tmp.subType) {
                                case 0:
                                    getScore = 10;
                                    break;
                                case 1:
                                    getScore = 20;
                                    break;
                                case 2:
                                    getScore = 30;
                                    break;
                                case 3:
                                    getScore = 50;
                                    break;
                                case 4:
                                    getScore = 300;
                                    break;
                            }
                            killCount ++;
                            if (enemyActionCycle > 16) {
                                enemyActionCycle --;
                            }

                            addScore(getScore);
                            eff = addUnit(UnitType.eUnitType_effect);
                            if (eff != null) {
                                eff.subType = 1;
                                eff.tex.x = 48;
                                eff.tex.y = 176;
                                eff.tex.w = 16;
                                eff.tex.h = 16;

                                eff.pos.x = tmp.pos.x;
                                eff.pos.y = tmp.pos.y;
                                eff.life = 4;
                                eff.actionCycle = 4;
                            }
                            // The boss always drops one of the four item types. Other enemies drop
                            // the item matching their own subType one time in ten.
                            int itemtype = -1;
                            if (tmp.subType == 4) {// boss
                                itemtype = rnd.nextInt(4);
                                rootActivity.callSE(MainActivity.eSeID.manboDead);
                            } else {
                                rootActivity.callSE(MainActivity.eSeID.explosion);
                                if (rnd.nextInt(10) == 0) {
                                    itemtype = tmp.subType;
                                }
                            }

                            if ((itemtype >= 0) && (itemtype < 4)) {
                                GameUnit item_object = addUnit(UnitType.eUnitType_item);
                                if (item_object != null) {
                                    item_object.subType = itemtype;
                                    item_object.tex.x = 0;
                                    item_object.tex.y = itemtype * 16 + 256;
                                    item_object.tex.w = 16;
                                    item_object.tex.h = 16;

                                    item_object.pos.x = tmp.pos.x;
                                    item_object.pos.y = tmp.pos.y;
                                    // Items fall at 0.5 pixels per frame and drift 0.25 left or
                                    // right depending on whether updateFrame is even or odd.
                                    item_object.move = new vec2d();
                                    item_object.move.y += 0.5f;
                                    item_object.move.x = ((updateFrame % 2) == 0) ? 0.25f : -0.25f;
                                }
                            }
                            break;
                        }
                    }
                }

                if (now.life <= 0) {
                    gameUnit[typeOrg][index] = null;
                }
            }
        }
    }
    /**
     * Box overlap test on the edge offsets; boxes that only touch still overlap, because only
     * strict comparisons reject. Units with life zero or less never collide, so a unit killed
     * earlier in the frame cannot be hit again. Example: src at x 100 with -12..12 spans 88..112,
     * dst at 125 with -18..18 spans 107..143, so they overlap in x.
     */
    private boolean checkCollide(GameUnit src, GameUnit dst)
    {
        if (src.life <= 0) return false;
        if (dst.life <= 0) return false;

        if ((src.pos.x + src.collision.x) > (dst.pos.x + dst.collision.w)) return false;
        if ((src.pos.x + src.collision.w) < (dst.pos.x + dst.collision.x)) return false;
        if ((src.pos.y + src.collision.y) > (dst.pos.y + dst.collision.h)) return false;
        if ((src.pos.y + src.collision.h) < (dst.pos.y + dst.collision.y)) return false;
        return true;
    }
    /**
     * Returns the button id reported by uiman, or 0 when the current state has no buttons yet.
     */
    private int updateUI()
    {
        int buttonID = 0;
        if (uiman != null) {
            buttonID = uiman.update();
        }
        return buttonID;
    }
    /**
     * Advances one frame. updateFrame wraps at 16 bits, and stateFrame stops advancing while
     * updateFrame is 60000 or more. After the state's update, the back key pauses play, resumes
     * from pause, closes the activity on the title, and returns to the title from config or
     * custom.
     */
    public int update() {
        updateFrame = (updateFrame + 1) & 0xFFFF;
        if (updateFrame < 60000) {
            stateFrame++;
        }

        // ゲームシーン更新
        if (gameState == GameState.eGameState_title) {
            updateTitle();
        } else
        if (gameState == GameState.eGameState_ready) {
            updateReady();
        } else
        if (gameState == GameState.eGameState_ingame) {
            updateIngame();
        } else
        if (gameState == GameState.eGameState_gameover) {
            updateGameover();
        } else
        if (gameState == GameState.eGameState_pause) {
            updatePause();
        } else
        if (gameState == GameState.eGameState_config) {
            updateConfig();
        } else
        if (gameState == GameState.eGameState_custom) {
            updateCustom();
        } else
        if (gameState == GameState.eGameState_buy) {
            updateBuy();
        }

        if (AppWork.isReturnTriggered) {
            AppWork.isReturnTriggered = false;
            if (gameState == GameState.eGameState_ingame) {
                // Pausing is only requested here; the check below turns it into the pause state in
                // this same frame.
                AppWork.isPauseTriggered = true;
            } else
            if (gameState == GameState.eGameState_pause) {
                changeState(GameState.eGameState_ingame);
            } else
            if (gameState == GameState.eGameState_title) {
                rootActivity.finish();
            } else
            if (gameState == GameState.eGameState_config) {
                changeState(GameState.eGameState_title);
            } else
            if (gameState == GameState.eGameState_custom) {
                changeState(GameState.eGameState_title);
            }
        }
        // Set by the back key or the in-game pause button, and acted on only during play; the flag
        // is cleared either way.
        if (AppWork.isPauseTriggered) {
            AppWork.isPauseTriggered = false;
            if (gameState == GameState.eGameState_ingame) {
                changeState(GameState.eGameState_pause);
            }
        }

        return 0;
    }
    /**
     * Draws back to front: scrolling background, cursor, all units, the state's overlay, then the
     * buttons. Custom draws its buttons itself before its panels.
     */
    public int draw() {
        // 背景・オブジェクト描画
        drawBG();
        drawCursor();

        drawObjects();

        // UI描画
        if (gameState == GameState.eGameState_title) {
            drawTitle();
        } else
        if (gameState == GameState.eGameState_ready) {
            drawReady();
        } else
        if (gameState == GameState.eGameState_ingame) {
            drawIngame();
        } else
        if (gameState == GameState.eGameState_gameover) {
            drawGameover();
        } else
        if (gameState == GameState.eGameState_pause) {
            drawPause();
        } else
        if (gameState == GameState.eGameState_config) {
            drawConfig();
        } else
        if (gameState == GameState.eGameState_custom) {
            drawCustom();
        } else
        if (gameState == GameState.eGameState_buy) {
            drawBuy();
        } 

        // On the frame the share menu opens, the buttons are not drawn.
        if (triggerShare > 0) {
            triggerShare = 0;
            ren.showShareMenu();
        } else {
            if (gameState != GameState.eGameState_custom) {
                drawUI();
            }
        }
        return 0;
    }
    private void drawUI()
    {
        if (uiman != null) {
            uiman.draw();
        }
    }
    /**
     * The bar's width argument is shieldLife/shieldLifeMax times 40, so 20 of 40 shield gives 20.
     */
    private void drawShield()
    {
        ren.putImage(0,32,8,2,2,64,128,32,16,1.f,1.f,1.f,1.f);
        ren.putImage(0,104,12,myWork.shieldLife / (float)myWork.shieldLifeMax*40,8,0,0,1,1,1.f,1.f,1.f,1.f);
    }
    private void drawTitle()
    {
        drawLogo();
        drawScore(320,0,true);

        ren.putImage(0,0,448,2,2,0,432,160,16,1.f,1.f,1.f,1.f);

        drawSelectedMachine(64,256,0.f);
    }
    /**
     * Animates the machine's sprite: +16 on four of every eight frames, plus 0, 32, 0 or 64 for
     * each quarter of a 120-frame cycle. stateFrame 70, for example, gives tx 224. Four offset
     * copies of the row below draw an outline whose alpha is select, so the title's 0 hides it. A
     * black copy and the sprite row id*32 are drawn on top.
     */
    private void drawSelectedMachine(int x,int y,float select)
    {
        int id = MainActivity.appData.selectMachine;
        int tx = 224, ty = 0;

        if ((stateFrame%8) < 4) {
            tx += 16;
        }
        if ((stateFrame%120) < 30) {
            tx += 0;
        } else
        if ((stateFrame%120) < 60) {
            tx += 32;
        } else
        if ((stateFrame%120) < 90) {
            tx += 0;
        } else {
            tx += 64;
        }

        int esGp = 5;
        ren.putImage(0,x-40 - (esGp), y-40, esGp,esGp, tx,id*32 + ty + 16, 16,16, 1.f,1.f,1.f,select);
        ren.putImage(0,x-40 + (esGp), y-40, esGp,esGp, tx,id*32 + ty + 16, 16,16, 1.f,1.f,1.f,select);
        ren.putImage(0,x-40, y-40 - (esGp), esGp,esGp, tx,id*32 + ty + 16, 16,16, 1.f,1.f,1.f,select);
        ren.putImage(0,x-40, y-40 + (esGp), esGp,esGp, tx,id*32 + ty + 16, 16,16, 1.f,1.f,1.f,select);
        ren.putImage(0,x-40, y-40         , esGp,esGp, tx,id*32 + ty + 16, 16,16, 0.f,0.f,0.f,1.f);
        ren.putImage(0,x-40, y-40         , esGp,esGp, tx,id*32 + ty, 16,16, 1.f,1.f,1.f,1.f);
    }
    private void drawReady()
    {
        drawScore(320,0,false);
        drawShield();
    }
    private void drawIngame()
    {
        drawScore(320,0,false);
        drawShield();
    }
    /**
     * Nothing is shown for 30 frames. A black panel then opens outward from y 240 over 15 frames;
     * at stateFrame 36, p is 0.4, the top is at 201.6 and the height is 76.8. From frame 45 the
     * result screen shows machine, high score, score and points earned.
     */
    private void drawGameover()
    {
        if (stateFrame >= 30) {
            if (stateFrame < 45) {
                float p = (stateFrame - 30) / 15.f;
                ren.putImage(0,0,240-96*p,320,192*p,0,0,1,1, 0.f,0.f,0.f,1.f);
            } else {
                ren.putImage(0,0,144,320,192,0,0,1,1, 0.f,0.f,0.f,1.f);
                ren.putImage(0,96,160,4,4,32,112,32,16,1.f,1.f,1.f,1.f);

                ren.putImage(0,112,432-16,2,2,0,432+16,48,32,1.f,1.f,1.f,1.f);

                drawSelectedMachine(64,240,1.f);
                drawScore(320,240,true);
                drawScore(320,264,false);

                drawNum(288,288,gotPoint);
                ren.putImage(0,288,285,3,3,32,96,16,16,1.f,1.f,1.f,1.f);
            }
        }
    }
    /**
     * Dims a band across the middle and blinks the pause label every 30 frames.
     */
    private void drawPause()
    {
        drawScore(320,0,false);
        drawShield();
        ren.putImage(0,0,216,320,48,0,0,1,1, 0.f,0.f,0.f,1.f);
        if ((updateFrame % 60) < 30) {
            ren.putImage(0,96,208,4,4,48,464,32,16,1.f,1.f,1.f,1.f);
        }
    }
    /**
     * Each volume bar is 8 texture pixels wide per setting step, for settings 0..8.
     */
    private void drawConfig()
    {
        ren.putImage(0,0,224,320,256,0,0,1,1, 0.f,0.f,0.f,1.f);

        ren.putImage(0,0,240,4,4,64,496,32,16,1.f,1.f,1.f,1.f);
        ren.putImage(0,0,240+64,4,4,96,496,32,16,1.f,1.f,1.f,1.f);

        if (MainActivity.appData.bgmSetting > 0) {
            ren.putImage(0,160,240,2,4,112,464,8*MainActivity.appData.bgmSetting,16,1.f,1.f,1.f,1.f);
        }
        if (MainActivity.appData.seSetting > 0) {
            ren.putImage(0,160,304,2,4,112,464,8*MainActivity.appData.seSetting,16,1.f,1.f,1.f,1.f);
        }

        ren.putImage(0,0,0,2,2,0,336,160,96,1.f,1.f,1.f,1.f);
        ren.putImage(0,0,448,2,2,0,432,160,16,1.f,1.f,1.f,1.f);
    }
    /**
     * Stat bars compare the selected machine with machine 0. Shield and laser time grow with the
     * value. Rapid fire and charge grow as the frame counts fall, and speed is drawn as both min
     * and max. Shield 60 against a base of 40 gives a width of 24. When points fall short of the
     * price, a grey image sits where the buy button would be.
     */
    private void drawCustom()
    {
        drawUI();

        ren.putImage(0,0,32,320,128,0,0,1,1, 0.f,0.f,0.f,1.f);
        ren.putImage(0,8,32,3,3,176,128+MainActivity.appData.selectMachine*16,48,16,1.f,1.f,1.f,1.f);

        ShooterParam.Param s = shooterParam.getParam(0);
        ShooterParam.Param d = shooterParam.getParam(MainActivity.appData.selectMachine);

        ren.putImage(0,96,48,3,3,80,256,32,16,0.5f,1.f,0.5f,1.f);
        ren.putImage(0,208,63,16 * ((float)d.shieldMax_/(float)s.shieldMax_),16,0,0,1,1, 0.5f,1.f,0.5f,1.f);

        ren.putImage(0,96,72,3,3,80,256+16,32,16,1.f,1.f,1.f,1.f);
        ren.putImage(0,208,87,16 / (d.rapidMin_/(float)s.rapidMax_),16,0,0,1,1,  1.f,0.f,0.f,1.f);
        ren.putImage(0,208,87,16 / (d.rapidMax_/(float)s.rapidMax_),16,0,0,1,1,  1.f,0.5f,0.5f,1.f);

        ren.putImage(0,96,96,3,3,80,256+32,32,16,1.f,1.f,1.f,1.f);
        ren.putImage(0,208,111,16 * (d.speedMax_/(float)s.speedMin_),16,0,0,1,1,  0.f,0.f,1.f,1.f);
        ren.putImage(0,208,111,16 * (d.speedMin_/(float)s.speedMin_),16,0,0,1,1,  0.5f,0.5f,1.f,1.f);

        ren.putImage(0,96,120,3,3,80,256+48,32,16,1.f,1.f,1.f,1.f);
        ren.putImage(0,208,135,16 / ( (float) d.chargeSpeed_ / s.chargeSpeed_ ), 8,0,0,1,1,
            0.75f,0.75f,0.5f,1.f
        );
        ren.putImage(0,208,143,16 * (d.laserTime_/(float)s.laserTime_),8,0,0,1,1,  1.f,1.f,0.5f,1.f);

        ren.putImage(0,288,0,3,3,32,96,16,16,1.f,1.f,1.f,1.f);
        drawNum(288,3,MainActivity.appData.point);

        if (needPoint > 0) {
            if (MainActivity.appData.point < needPoint) {
                ren.putImage(0,0,416,4,4,128,496,32,16,0.5f,0.5f,0.5f,1.f);
            }

            int x = drawNum(80,392,needPoint);
            ren.putImage(0,80,389,3,3,32,96,16,16,1.f,1.f,1.f,1.f);
            ren.putImage(0,x-40,389,3,3,48,96,16,16,1.f,1.f,1.f,1.f);
        }

        drawSelectedMachine(48,96,1.f);
        drawMachineTable(MainActivity.appData.selectMachine);
    }
    private void drawBuy()
    {
        drawMachineTable(gotMachine);
    }
    /**
     * Lays machines in a 4-column grid with 80 pixel columns and 64 pixel rows from 8,160; id 6 is
     * at 168,224. The selected cell gets four offset reddish copies as a highlight. Unowned
     * machines, whose machineList value is zero or less, appear as black on grey.
     */
    private void drawMachineTable(int select)
    {
        int tx = 224, ty = 0;
        int id;
        float backR,backG,backB;
        float colorR,colorG,colorB;

        for(id = 0; id < machineMax; id++) {
            if (select == id) {
                ren.putImage(0,(id % 4)*80 + 8 - 4,(id / 4)*64 + 160 - 4,4,4,160,496,16,16,1.f,0.5f,0.5f,1.f);
                ren.putImage(0,(id % 4)*80 + 8 - 4,(id / 4)*64 + 160 + 4,4,4,160,496,16,16,1.f,0.5f,0.5f,1.f);
                ren.putImage(0,(id % 4)*80 + 8 + 4,(id / 4)*64 + 160 - 4,4,4,160,496,16,16,1.f,0.5f,0.5f,1.f);
                ren.putImage(0,(id % 4)*80 + 8 + 4,(id / 4)*64 + 160 + 4,4,4,160,496,16,16,1.f,0.5f,0.5f,1.f);
            }

            backR = backG = backB = 0.f;
            colorR = colorG = colorB = 1.f;
            if (MainActivity.appData.machineList[id] <= 0) {
                backR = backG = backB = 0.5f;
                colorR = colorG = colorB = 0.f;
            }
            ren.putImage(0,(id % 4)*80 + 8,(id / 4)*64 + 160,4,4,tx,id*32 + ty + 16,16,16,backR,backG,backB,1.f);
            ren.putImage(0,(id % 4)*80 + 8,(id / 4)*64 + 160,4,4,tx,ty + id*32,16,16,colorR,colorG,colorB,1.f);
        }
    }
    private void drawLogo()
    {
        ren.putImage(0,0,32,4,4,0,16,80,64, 1.f,1.f,1.f,1.f);
    }
    /**
     * Two copies 1024 pixels apart scroll down one pixel per frame, and the second fills the gap
     * above the first.
     */
    private void drawBG()
    {
        int y;
        y = updateFrame % 1024;
        ren.putImage(0,0,y,2,2,352,0,160,512, 1.f,1.f,1.f,1.f);
        ren.putImage(0,0,y-1024,2,2,352,0,160,512, 1.f,1.f,1.f,1.f);
    }
    /**
     * Blinks the cursor every 30 frames and only in play.
     */
    private void drawCursor()
    {
        if (gameState != GameState.eGameState_ingame) return ;

        int tx = 0;
        if ((updateFrame % 60) < 30) {
            tx = 16;
        }
        ren.putImage(0,cursorPos.x-32,cursorPos.y-32,4,4,tx+0,96,16,16, 1.f,1.f,1.f,1.f);
    }
    /**
     * Draws pools in type order, so later types are drawn on top. The player gets a two-frame bob,
     * the lean frame and the machine's sprite row. The outline flashes black and white below half
     * charge, black and green up to full, and alternates two green frames at full. A shield
     * overlay and a charge gauge under the ship follow. Other units are centred by tex size times
     * scale over 2.
     */
    private void drawObjects()
    {
        GameUnit[] pUnitList;
        GameUnit now;
        int index, unitNum, typeOrg;

        unitNum = UnitType.eUnitType_MAX.ordinal();
        for(typeOrg = 0; typeOrg < unitNum; typeOrg++) {
            pUnitList = gameUnit[typeOrg];
            for (index = 0; index < OBJECT_MAX; index++) {
                now = pUnitList[index];
                if (now == null) continue;
                if (now.type == UnitType.eUnitType_none) continue;

                if (now.type == UnitType.eUnitType_me) {
                    int tx = 224;
                    if (now.updateCount % 8 < 4) {
                        tx = 240;
                    }

                    int ty = MainActivity.appData.selectMachine * 32;

                    if (mystate == PlayerState.ePlayerState_charge) {
                        if (myWork.chargeTime < (int) myWork.srcParam.chargeSpeed_/2) {
                            if ((updateFrame % 16) < 8) {
                                ren.putImage(0, now.pos.x-32, now.pos.y-32, 4,4, tx + now.tex.x, ty + 16, 16, 16, 0.f, 0.f, 0.f, 1.f);
                            } else {
                                ren.putImage(0, now.pos.x-32, now.pos.y-32, 4,4, tx + now.tex.x, ty + 16, 16, 16, 1.f, 1.f, 1.f, 1.f);
                            }
                        } else
                        if (myWork.chargeTime < (int)myWork.srcParam.chargeSpeed_) {
                            if ((updateFrame % 8) < 4) {
                                ren.putImage(0, now.pos.x-32, now.pos.y-32, 4,4, tx + now.tex.x, ty + 16, 16,16, 0.f,0.f,0.f,1.f);
                            } else {
                                ren.putImage(0, now.pos.x-32, now.pos.y-32, 4,4, tx + now.tex.x, ty + 16, 16,16, 0.25f,1.f,0.25f,1.f);
                            }
                        } else {
                            if ((updateFrame % 8) < 4) {
                                ren.putImage(0,now.pos.x-32,now.pos.y-32,4,4, 224,ty + 16,16,16,0.25f,1.f,0.25f,1.f);
                            } else {
                                ren.putImage(0,now.pos.x-32,now.pos.y-32,4,4, 320,ty + 16,16,16,0.25f,1.f,0.25f,1.f);
                            }
                        }
                    } else {
                        ren.putImage(0,now.pos.x-32,now.pos.y-32,4,4, tx + now.tex.x,ty + 16,16,16,0.f,0.f,0.f,1.f);
                    }
                    ren.putImage(0,now.pos.x-32,now.pos.y-32,4,4, tx + now.tex.x,ty,16,16,1.f,1.f,1.f,1.f);

                    if (myWork.shieldMode > 0) {
                        if ((updateFrame % 8) < 4) {
                            ren.putImage(0,now.pos.x-64,now.pos.y-64,4,4, 0,144,32,32,1.f,1.f,1.f,1.f);
                        } else {
                            ren.putImage(0,now.pos.x-64,now.pos.y-64,4,4, 32,144,32,32,1.f,1.f,1.f,1.f);
                        }
                    }

                    if ((mystate == PlayerState.ePlayerState_charge) && (myWork.chargeTime > 0)) {
                        // With chargeSpeed_ 60 and chargeTime 45, the rate is 0.75 and the gauge
                        // is 48 wide, in green because it is past half; light green shows below
                        // half and red at full.
                        float chargerate = (float)myWork.chargeTime / (float)myWork.srcParam.chargeSpeed_;
                        ren.putImage(0,now.pos.x-32,now.pos.y+28,64,4,0,0,1,1,0.f,0.f,0.f,1.f);

                        float r = 0.5f,g = 1.f,b = 0.5f;

                        if (myWork.chargeTime >= (int)myWork.srcParam.chargeSpeed_/2) {
                            r = 0.f;
                            g = 1.f;
                            b = 0.f;

                            if (myWork.chargeTime >= (int)myWork.srcParam.chargeSpeed_) {
                                r = 1.f;
                                g = 0.f;
                                b = 0.f;
                            }
                        }
                        ren.putImage(0,now.pos.x-32,now.pos.y+28,64*chargerate,4,0,0,1,1,r,g,b,1.f);
                    }
                } else {
                    ren.putImage(0,now.pos.x-(now.tex.w*(now.scale / 2)),now.pos.y-(now.tex.h*(now.scale / 2)),
                            now.scale,now.scale,
                        now.tex.x,now.tex.y,now.tex.w,now.tex.h, 1.f,1.f,1.f,1.f
                    );
                }
            }
        }
    }
    /**
     * Draws the number right-aligned at x, then its label 96 pixels left of the leftmost digit;
     * the high score reads appData and uses label column 0.
     */
    private void drawScore(int x,int y,boolean isHighscore)
    {
        int score_tex = 32;
        int score_work = score;
        if (isHighscore) {
            score_work = MainActivity.appData.highscore;
            score_tex = 0;
        }

        x = drawNum(x,y,score_work);
        ren.putImage(0,x-96,y,3,3,score_tex,128,32,16,1.f,1.f,1.f,1.f);
    }
    /**
     * Draws digits right to left, starting 28 pixels left of x and stepping 12 pixels per digit,
     * and returns the leftmost digit's x. The do-while makes 0 draw one digit. Example: x 320 and
     * 345 put digits at 292, 280 and 268 and return 268.
     */
    private int drawNum(int x,int y,int work)
    {
        int now = 0;
        x -= 16;
        do {
            x -= 12;
            now = work % 10; work /= 10;
            ren.putImage(0,x,y,3,3,now*8 + 16,0,8,16,1.f,1.f,1.f,1.f);
        } while(work > 0);
        return x;
    }
    /**
     * Buttons are built once per visit: 1 starts a run, 2 opens machine custom, 3 opens config.
     */
    private void updateTitle()
    {
        if (uiman == null) {
            uiman = new UIMAN(ren);
            int w = 192;
            uiman.root.addUnit(1,0+64,480-96,w,64, 80,480,48,16, 4,4);
            uiman.root.addUnit(2,0+64,480-96-64,w,64, 128,480,48,16, 4,4);
            uiman.root.addUnit(3, 0,0,  32,32, 48,496,16,16, 2,2);
        }
        int bt = updateUI();
        switch (bt) {
            case 1: // start
                rootActivity.callSE(MainActivity.eSeID.start);
                changeState(GameState.eGameState_ready);
                break;
            case 2: // Custom
                rootActivity.callSE(MainActivity.eSeID.uiOK);
                changeState(GameState.eGameState_custom);
                break;
            case 3: // Config
                rootActivity.callSE(MainActivity.eSeID.uiOK);
                changeState(GameState.eGameState_config);
                break;
        }
    }
    /**
     * Passes straight to play on the next update. Because the previous state is ready, changeState
     * builds a fresh myWork.
     */
    private void updateReady()
    {
        changeState(GameState.eGameState_ingame);
    }
    /**
     * Each frame of play handles buttons, death, the wave timer and spawning, then cursor, player
     * and units in that order. The death check sees a life ended in the previous frame's
     * updateObjects. Points earned are kills plus score/100; for example, score 2350 and 30 kills
     * give 53. The total is capped at 50000 and saved.
     */
    private void updateIngame()
    {
        if (uiman == null) {
            uiman = new UIMAN(ren);
            uiman.root.addUnit(2,   0, 0,  32,32, 32,496,16,16, 2,2);
        }
        int bt = updateUI();
        switch (bt) {
            case 2: // pause
                rootActivity.callSE(MainActivity.eSeID.uiOK);
                AppWork.isPauseTriggered = true;
                break;
        }

        if ((mychar == null) || (mychar.life <= 0)) {
            if (score > MainActivity.appData.highscore) {
                MainActivity.appData.highscore = score;
            }

            gotPoint = 0;
            gotPoint += killCount;
            gotPoint += score/100;

            MainActivity.appData.point += gotPoint;
            if (MainActivity.appData.point > 50000) {
                MainActivity.appData.point = 50000;
            }

            rootActivity.dataSave();
            changeState(GameState.eGameState_gameover);
        }

        manboTurn --;
        // enemyWait starts at 0, so the first wave comes on the first frame of play. After that a
        // wave comes every enemyActionCycle + 1 frames, 121 at the start.
        if (enemyWait > 0) {
            enemyWait --;
        } else {
            enemyPutTrigger = true;
            enemyWait = enemyActionCycle;
        }
        if (enemyPutTrigger) {
            putEnemyCount ++;

            // Columns 0..4 are mixed by random swaps, and each of the first num entries becomes a
            // spawn column at x = column*64 + 32, from 32 to 288.
            int[] putX = new int[5];
            int i,j,tmp,chance;
            putX[1] = 1;
            putX[2] = 2;
            putX[3] = 3;
            putX[4] = 4;
            for(i = 0; i < ( putX.length ); i++) {
                tmp = putX[i];
                j = rnd.nextInt(4);
                putX[i] = putX[j];
                putX[j] = tmp;
            }

            // Wave size: killCount/20 clamped to 1..5, then a random pick below that, with 0
            // raised to 1. 65 kills give a limit of 3 and one or two enemies.
            chance = killCount / 20;
            if (chance <= 0) {
                chance = 1;
            } else
            if (chance > 5) {
                chance = 5;
            }
            int num = rnd.nextInt(chance);
            if (num <= 0) {
                num = 1;
            }

            // Later waves open more of the type table: putEnemyCount/4 + 1 clamped to 1..8, then
            // doubled, gives 2 to 16 entries. Wave 1 can only give type 0; wave 4 has four entries
            // and gives type 0 or 2.
            chance = putEnemyCount / 4 + 1;
            if (chance < 1) {
                chance = 1;
            } else
            if (chance > 8) {
                chance = 8;
            }

            chance *= 2;
            for(i = 0; i < num; i++) {
                int type = 0;
                int rslt = rnd.nextInt(chance);
                switch (rslt) {
                    case 0:     type = 0;    break;
                    case 1:     type = 0;    break;
                    case 2:     type = 2;    break;
                    case 3:     type = 0;    break;
                    case 4:     type = 3;    break;
                    case 5:     type = 2;    break;
                    case 6:     type = 0;    break;
                    case 7:     type = 1;    break;
                    case 8:     type = 3;    break;
                    case 9:     type = 2;    break;
                    case 10:    type = 3;    break;
                    case 11:    type = 1;    break;
                    case 12:    type = 2;    break;
                    case 13:    type = 3;    break;
                    case 14:    type = 1;    break;
                    case 15:    type = 1;    break;
                }
                // A warning effect rather than the enemy itself. With life 3 and steps of 9
                // frames, updateObjectEffect turns it into the enemy after 27 frames.
                GameUnit pEff = addUnit(UnitType.eUnitType_effect);
                if (pEff != null) {
                    pEff.subType = type + 4;
                    pEff.pos.x = putX[i] * 64 + 32;
                    pEff.pos.y = 0+32;
                    pEff.tex.x = 64; pEff.tex.y = 192 + type * 16; pEff.tex.w = 16; pEff.tex.h = 16;
                    pEff.life = 3;
                    pEff.actionCycle = 8;
                }
            }

            // boss
            if (manboTurn < 0) {
                // On the first wave after the countdown drops below 0, a boss with 7 life enters
                // from x -32 at y 64, moving right one pixel per frame with a 48 by 48 box. A full
                // pool skips it until the next 1200-frame countdown.
                manboTurn = 1200;
                GameUnit pBoss = addUnit(UnitType.eUnitType_enemy);
                if (pBoss != null) {
                    rootActivity.callSE(MainActivity.eSeID.manboAppear);
                    pBoss.subType = 4;
                    pBoss.life = pBoss.subType + 3;
                    pBoss.pos.x = 0-32;
                    pBoss.pos.y = 64;
                    pBoss.collision.x = -24;
                    pBoss.collision.y = -24;
                    pBoss.collision.w = 24;
                    pBoss.collision.h = 24;
                    pBoss.move = new vec2d();
                    pBoss.move.x = 1.f;
                    pBoss.tex.x = 112; pBoss.tex.y = 256; pBoss.tex.w = 32; pBoss.tex.h = 32;
                }
            }
        }

        // The cursor is updated before the ship so the ship chases this frame's cursor.
        updateCursor();
        updateMychar();

        updateObjects();
        // Cleared after updateObjects, so standing enemies see the wave signal in exactly one
        // frame.
        enemyPutTrigger = false;
    }
    /**
     * Units keep moving behind the result screen. Buttons appear once the 45-frame opening has
     * finished: 1 asks draw() to open sharing, and 2 returns to the title with a full reset by
     * initializeSub before calling onHopedAd.
     */
    private void updateGameover()
    {
        updateObjects();

        if (stateFrame < 45) {
            // hide anim
        } else {
            if (uiman == null) {
                rootActivity.callSE(MainActivity.eSeID.gameOver);
                uiman = new UIMAN(ren);
                uiman.root.addUnit(1,   0, 480-64, 64,64, 0,496,16,16, 4,4);
                uiman.root.addUnit(2, 320-64, 480-64, 64,64, 16,496,16,16, 4,4);
            }
            int bt = updateUI();
            switch (bt) {
                case 1: // share
                    rootActivity.callSE(MainActivity.eSeID.uiOK);
                    triggerShare = 1;
                    break;
                case 2: // finish game
                    rootActivity.callSE(MainActivity.eSeID.uiOK);
                    changeState(GameState.eGameState_title);
                    initializeSub();
                    rootActivity.onHopedAd();
                    break;
            }
        }
    }
    /**
     * Units are not updated here, so play is frozen. Button 2 resumes, and changeState keeps
     * myWork because the previous state is pause.
     */
    private void updatePause()
    {
        if (uiman == null) {
            uiman = new UIMAN(ren);
            uiman.root.addUnit(2,   0, 0,  32,32, 32,496,16,16, 2,2);
        }
        int bt = updateUI();
        switch (bt) {
            case 2:
                rootActivity.callSE(MainActivity.eSeID.uiOK);
                changeState(GameState.eGameState_ingame);
                break;
        }
    }
    /**
     * Button 1 saves and returns to the title. Buttons 2 to 5 step music and effect volume within
     * 0..8, and only music changes are passed on through updateBgmVolume. Button 6 opens an
     * external page.
     */
    private void updateConfig()
    {
        if (uiman == null) {
            uiman = new UIMAN(ren);

            uiman.root.addUnit(1, 0, 0, 32,32, 16,496,16,16, 2,2);
            uiman.root.addUnit(2, 128, 256, 32,32, 96,464,16,16, 2,2);
            uiman.root.addUnit(3, 288, 256, 32,32, 80,464,16,16, 2,2);
            uiman.root.addUnit(4, 128, 320, 32,32, 96,464,16,16, 2,2);
            uiman.root.addUnit(5, 288, 320, 32,32, 80,464,16,16, 2,2);
            uiman.root.addUnit(6, 0, 368, 320,64, 0,480,80,16, 4,4);
        }
        int bt = updateUI();
        switch (bt) {
            case 1:
                rootActivity.dataSave();
                changeState(GameState.eGameState_title);
                rootActivity.callSE(MainActivity.eSeID.uiCancel);
                break;
            case 2: // bgm-
                if (MainActivity.appData.bgmSetting > 0) {
                    MainActivity.appData.bgmSetting--;
                    rootActivity.updateBgmVolume();
                } else {
                    MainActivity.appData.bgmSetting = 0;
                }
                rootActivity.callSE(MainActivity.eSeID.uiOK);
                break;
            case 3: // bgm+
                if (MainActivity.appData.bgmSetting < 8) {
                    MainActivity.appData.bgmSetting++;
                    rootActivity.updateBgmVolume();
                } else {
                    MainActivity.appData.bgmSetting = 8;
                }
                rootActivity.callSE(MainActivity.eSeID.uiOK);
                break;
            case 4: // se-
                if (MainActivity.appData.seSetting > 0) {
                    MainActivity.appData.seSetting--;
                } else {
                    MainActivity.appData.seSetting = 0;
                }
                rootActivity.callSE(MainActivity.eSeID.uiOK);
                break;
            case 5: // se+
                if (MainActivity.appData.seSetting < 8) {
                    MainActivity.appData.seSetting++;
                } else {
                    MainActivity.appData.seSetting = 8;
                }
                rootActivity.callSE(MainActivity.eSeID.uiOK);
                break;
            case 6:
                rootActivity.requestOpenURL("http://developer.example/games/app");
                rootActivity.callSE(MainActivity.eSeID.uiOK);
                break;
        }
    }
    /**
     * Builds one button per owned machine with id i+1 at its grid cell, 64 for back, and 65 for
     * buy. Buy appears only when an unowned machine remains and the points cover the price of 100
     * plus 75 per owned machine; owning 3 costs 325. The price is set when the buttons are built,
     * so it is recalculated on each return from the buy screen.
     */
    private void updateCustom()
    {
        if (uiman == null) {
            uiman = new UIMAN(ren);
            int i,count;

            for(count = i = 0; i < machineMax; i++) {
                if (MainActivity.appData.machineList[i] > 0) {
                    count ++;
                    uiman.root.addUnit(i+1,
                        (i % 4)*80 + 8,(i / 4)*64 + 160, 64, 64, 160,496,16,16, 4,4);
                }
            }
            uiman.root.addUnit(64,    256, 480-64, 64,64, 16,496,16,16, 4,4);
            int cost = (100 + 75 * count);
            needPoint = cost;
            if (count < machineMax) {
                if (MainActivity.appData.point >= cost) {
                    uiman.root.addUnit(65,    0, 480-64, 128,64, 128,496,32,16, 4,4);
                }
            } else {
                needPoint = 0;
            }
        }

        int bt = updateUI();
        switch (bt) {
            case 64: // back to title
                rootActivity.callSE(MainActivity.eSeID.uiCancel);
                changeState(GameState.eGameState_title);
                break;
            case 65: // buy
                // Points are checked again before the price is taken and the roulette starts.
                if (MainActivity.appData.point >= needPoint) {
                    rootActivity.callSE(MainActivity.eSeID.uiOK);
                    MainActivity.appData.point -= needPoint;
                    changeState(GameState.eGameState_buy);
                }
                break;
            default:
                // Ids 1..12 pick a machine and save the choice straight away.
                if ((bt >= 1) && (bt <= machineMax)) {
                    rootActivity.callSE(MainActivity.eSeID.uiOK);
                    MainActivity.appData.selectMachine = bt - 1;
                    rootActivity.dataSave();
                }
                break;
        }
    }
    /**
     * Machine roulette. While stateFrame is at most 16 frames per unowned machine, every fourth
     * frame picks a random unowned machine into gotMachine, which drawBuy highlights. Once 60 more
     * frames have passed, that machine is marked owned, selected and saved. With 4 unowned, picks
     * stop after frame 64 and the award comes at frame 125.
     */
    private void updateBuy()
    {
        int unlock = 0,rslt,id;
        for(id = 0; id < machineMax; id++) {
            if (MainActivity.appData.machineList[id] <= 0) {
                unlock ++;
            }
        }

        // With nothing left to unlock, it returns to custom at once.
        if (unlock <= 0) {
            changeState(GameState.eGameState_custom);
        } else if (stateFrame > unlock*16) {
            if (stateFrame > unlock*16 + 60) {
                if ((gotMachine >= 0) && (gotMachine < machineMax)) {
                    rootActivity.callSE(MainActivity.eSeID.manboDead);
                    MainActivity.appData.machineList[gotMachine] = 1;
                    MainActivity.appData.selectMachine = gotMachine;

                    changeState(GameState.eGameState_custom);
                    rootActivity.dataSave();
                }
            }
        } else {
            if (((stateFrame % 4) == 0) && (unlock > 0)) {
                // Counts down through the unowned machines only, so rslt 0 picks the first unowned
                // id.
                rslt = rnd.nextInt(unlock);
                for(id = 0; id < machineMax; id++) {
                    if (MainActivity.appData.machineList[id] <= 0) {
                        rslt --;
                        if (rslt < 0) {
                            rootActivity.callSE(MainActivity.eSeID.mShot);
                            gotMachine = id;
                            break;
                        }
                    }
                }
            }
        }
    }
}
