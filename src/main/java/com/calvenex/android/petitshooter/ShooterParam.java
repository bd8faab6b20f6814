/*
 * init copies each TABLE row into a Param, and getParam returns the row for a machine number such
 * as appData.selectMachine. init must run before getParam, which reads the array that init builds.
 */
package com.calvenex.android.petitshooter;

/**
 * The parameters of each selectable machine.
 */
public class ShooterParam {

    public class Param {
        int shieldMax_;
        float speedMin_, speedMax_;
        float rapidMin_, rapidMax_;
        float chargeSpeed_;
        float laserTime_;
        int laserType_;
    }

    private Param param[];

    // 機体パラメータ
    // Machine 0 is the base that drawCustom scales every bar against. Shields are multiples of
    // 10, the damage of one hit, and speeds are whole steps of 0.5, an item's gain.
    private static final float TABLE[][] = {
        // shield, speedMin, speedMax, rapidMin, rapidMax, chargeSpeed, laserTime, laserType
        {  40, 2.0f, 4.0f, 15, 30,  60, 120, 0 },
        {  60, 1.5f, 3.0f, 18, 36,  60, 120, 0 },
        {  20, 3.0f, 6.0f, 15, 30,  75,  90, 1 },
        {  30, 2.0f, 4.0f,  8, 24,  90,  90, 0 },
        {  40, 2.0f, 3.5f, 20, 40,  30,  80, 1 },
        {  50, 2.0f, 4.0f, 15, 30,  90, 240, 1 },
        {  30, 2.5f, 5.0f, 12, 24,  60, 100, 0 },
        {  80, 1.0f, 2.5f, 20, 40,  75, 150, 0 },
        {  20, 4.0f, 7.0f, 10, 20,  90,  60, 1 },
        {  40, 2.0f, 4.5f, 10, 30,  45, 120, 1 },
        { 100, 1.5f, 3.0f, 24, 48, 120, 360, 1 },
        {  30, 3.0f, 5.0f,  6, 16,  50, 180, 0 },
    };

    public void init()
    {
        param = new Param[TABLE.length];
        for(int i = 0; i < TABLE.length; i++) {
            float t[] = TABLE[i];
            Param p = new Param();
            // The table is float throughout, so the integer columns are cast back; their values
            // are whole.
            p.shieldMax_ = (int)t[0];
            p.speedMin_ = t[1];
            p.speedMax_ = t[2];
            p.rapidMin_ = t[3];
            p.rapidMax_ = t[4];
            p.chargeSpeed_ = t[5];
            p.laserTime_ = t[6];
            p.laserType_ = (int)t[7];
            param[i] = p;
        }
    }

    public Param getParam(int id)
    {
        // No range check: id must lie from 0 to TABLE.length - 1, which is 11 for this table.
        return param[id];
    }
}
