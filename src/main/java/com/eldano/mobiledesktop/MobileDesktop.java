/*
 * MIDlet that keeps its one instance in a static field so the static helpers can reach its
 * Display, and shows a ConnectionListScreen built in the constructor. onReady stores a start date
 * under DataUsageStart only when none is saved yet, then onCreated removes the upgrade command and
 * shows the list. Every static helper goes through instance, so none of them may run before the
 * constructor has.
 */
package com.eldano.mobiledesktop;

import java.util.Date;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import unnamed.BaseMidlet;
import unnamed.ConnectionListScreen;
import unnamed.SettingsStore;

public class MobileDesktop extends BaseMidlet {

    private ConnectionListScreen canvas;
    private static MobileDesktop instance;

    public MobileDesktop() {
        super("Mobile Desktop");
        // Assigned before the screen is built, because the screen is handed this same instance.
        instance = this;
        canvas = new ConnectionListScreen(instance);
    }

    public final void onReady() {
        if (SettingsStore.getDate("DataUsageStart") == null) {
            SettingsStore.putDate("DataUsageStart", new Date());
        }

        this.onCreated();
    }

    public final void onCreated() {
        canvas.removeUpgradeCommand();
        setDisplay(canvas);
    }

    public static int checkLicense() {
        return 1000;
    }

    /*
     * Switch to a specific screen.
     */
    public static void setDisplay(Displayable canvas) {
        Display.getDisplay(instance).setCurrent(canvas);
    }

    /**
     * Show the main canvas.
     */
    public static void showMainCanvas() {
        setDisplay(instance.canvas);
    }

    public static Display getDisplay2() {
        return Display.getDisplay(instance);
    }

    public final int getTrialDays() {
        return 45;
    }

    public static void runOnUiThread(Runnable runnable) {
        Display.getDisplay(instance).callSerially(runnable);
    }
}
