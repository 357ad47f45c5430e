/*
 * MIDlet that keeps its one instance in a static field so the static helpers can reach its
 * Display, and shows a ConnectionListScreen built in the constructor. onReady stores a start date
 * under DataUsageStart only when none is saved yet, then onCreated removes the upgrade command and
 * shows the list. Every static helper goes through instance, so none of them may run before the
 * constructor has.
 */
package com.eldano.mobiledesktop;

import java.util.Date;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import unnamed.BaseMidlet;
import unnamed.ConnectionListScreen;
import unnamed.LocalizedStrings;
import unnamed.NetConnection;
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

    public static Display getMidletDisplay() {
        return Display.getDisplay(instance);
    }

    public final int getTrialDays() {
        return 45;
    }

    public static void runOnUiThread(Runnable runnable) {
        Display.getDisplay(instance).callSerially(runnable);
    }

    /**
     * Shows the help text for the connection list; Back returns to the list.
     */
    public final void showHelp() {
        Form form = new Form(LocalizedStrings.getString(216));
        form.append(LocalizedStrings.getString(210));
        showWithBack(form);
    }

    /**
     * Shows that this copy is bought, with the phone's activation code; Back returns to the list.
     */
    public final void showPurchaseScreen() {
        Form form = new Form(LocalizedStrings.getString(214));
        form.append(LocalizedStrings.getStringWithArg(211, title));
        form.append(new StringItem(LocalizedStrings.getString(15), NetConnection.getDeviceId()));
        showWithBack(form);
    }

    private static void showWithBack(Form form) {
        form.addCommand(new Command(LocalizedStrings.getString(0), Command.BACK, 1));
        form.setCommandListener(new CommandListener() {
            public final void commandAction(Command c, Displayable d) {
                showMainCanvas();
            }
        });
        setDisplay(form);
    }
}
