package com.calvenex.android.petitshooter;

/**
 * Flags raised outside the frame tick and taken by AppMain.update on the next frame.
 */
public class AppWork {
    // The back key.
    public static boolean isReturnTriggered = false;
    // The pause button, or the app leaving the foreground.
    public static boolean isPauseTriggered = false;
}
