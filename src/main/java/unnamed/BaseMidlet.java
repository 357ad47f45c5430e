/*
 * Runs a startup sequence: an optional splash screen, an optional password prompt, then a licence
 * check. The licence check either calls the subclass's onReady or opens the activation screen. The
 * flags showsplash and enablepassword and the licence values paid, activatedversion and expiry are
 * read from SettingsStore. The inner PasswordScreen re-enters the sequence through checkActivation
 * once the typed password matches.
 */
package unnamed;

import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public abstract class BaseMidlet extends MIDlet {

    private SplashCanvas splash;
    public String title = "";

    public BaseMidlet(String title) {
        this.title = title;
    }

    public void startApp() throws MIDletStateChangeException {
        Log.info("Started");

        // When the splash is enabled (the default), this method returns after showing it and does
        // not start the password or licence steps. Without the splash, checkPassword runs at once.
        if (SettingsStore.getBoolean("showsplash", true)) {
            this.splash = new SplashCanvas(this);

            // On BlackBerry or RIM platforms, an alert titled with string 217 formatted with the
            // title comes first. Its -2 timeout is Alert.FOREVER, and setCurrent(alert, splash)
            // shows the splash once the alert is dismissed.
            if (System.getProperty("microedition.platform").startsWith("BlackBerry")
                    || System.getProperty("microedition.platform").startsWith("RIM ")) {
                Alert alert = new Alert(LocalizedStrings.getStringWithArg(217, this.title));
                alert.setTimeout(-2);
                getDisplay().setCurrent(alert, this.splash);
            } else {
                getDisplay().setCurrent(this.splash);
            }

            return;
        }

        checkPassword();
    }

    public void pauseApp() {
    }

    public abstract void onReady();

    public void onCreated() {
    }

    public final void checkPassword() {
        // Password protection is off unless enablepassword was stored as true.
        if (SettingsStore.getBoolean("enablepassword", false)) {
            PasswordScreen form = new PasswordScreen();
            Display display = getDisplay();
            display.setCurrent(form);
        } else {
            checkLicense();
        }
    }

    public final void openWebsite() {
        try {
            // Asks the platform to open a page whose query carries the encoded name and version
            // plus the stored serial and activation code, each empty when unset. Any exception,
            // including a refused request, is swallowed.
            platformRequest("http://mobile.vendor.example?app="
                    + ActivationScreen.encode("Vendor " + this.title) + "&version="
                    + ActivationScreen.encode(getAppProperty("MIDlet-Version")) + "&serial="
                    + SettingsStore.getString("serial", "") + "&code="
                    + SettingsStore.getString("activationcode", ""));
        } catch (Exception ex) {
            // ignore
        }
    }

    public final Display getDisplay() {
        return Display.getDisplay(this);
    }

    public final void showActivation() {
        ActivationScreen activationForm = new ActivationScreen(this);
        activationForm.show();
    }

    /**
     * The licence check: a paid copy must be activated for this version, a trial must not have
     * expired.
     */
    final boolean isLicensed() {
        // Example: a copy activated while MIDlet-Version was 1.2 fails this check once the
        // installed version reports 1.3, so checkLicense sends the user back to activation.
        if (SettingsStore.getBoolean("paid", false)) {
            return SettingsStore.getString("activatedversion", "").equals(getAppProperty("MIDlet-Version"));
        }
        // A trial passes only while the stored expiry, in milliseconds since the epoch, is later
        // than now. With no expiry stored, the default of -1 fails.
        return SettingsStore.getLong("expiry", -1) > new Date().getTime();
    }

    private void checkLicense() {
        // On success this calls onReady; otherwise an ActivationScreen replaces the current
        // screen.
        if (isLicensed()) {
            onReady();
        } else {
            ActivationScreen form = new ActivationScreen(this);
            Display display = getDisplay();
            display.setCurrent(form);
        }
    }

    public int getTrialDays() {
        // Returns -1 unless a subclass overrides it.
        return -1;
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    }

    public final void wrapCurrent() {
        Display display = getDisplay();
        // Replaces the current screen with a DebugForm that is given that screen and the display.
        display.setCurrent(new DebugForm(display.getCurrent(), display));
    }

    /**
     * Static route to the private licence check, used by PasswordScreen after a correct password.
     */
    public static void checkActivation(BaseMidlet midlet) {
        midlet.checkLicense();
    }

    /**
     * Password prompt titled with the enclosing midlet's title. OK continues to the licence check
     * or shows an error, and Cancel ends the MIDlet.
     */
    final class PasswordScreen extends Form implements CommandListener {

        private TextField passwordField;
        private Command okCommand;
        private Command cancelCommand;
        public final BaseMidlet midlet;

        public PasswordScreen() {
            super(title);

            this.midlet = BaseMidlet.this;
            this.passwordField = new TextField(LocalizedStrings.getString(6), "", 256,
                    TextField.PASSWORD);

            append(this.passwordField);

            this.okCommand = new Command(LocalizedStrings.getString(3), Command.OK, 1);
            addCommand(this.okCommand);
            this.cancelCommand = new Command(LocalizedStrings.getString(4), Command.CANCEL, 2);
            addCommand(this.cancelCommand);
            setCommandListener(this);
        }

        public final void commandAction(Command command, Displayable displayable) {
            if (command == this.okCommand) {
                String password = SettingsStore.getString("password");
                // The typed text is trimmed but the stored password is not. A compareTo result of
                // 0 means the two strings are equal.
                if (password.compareTo(this.passwordField.getString().trim()) == 0) {
                    checkActivation(this.midlet);
                } else {
                    Alert alert = new Alert(midlet.title, LocalizedStrings.getString(7), null, AlertType.ERROR);
                    // With no next screen given, the display returns to this form after the alert
                    // is dismissed, so the user can try again.
                    alert.setTimeout(-2);
                    Display display = getDisplay();
                    display.setCurrent(alert);
                }
            } else if (command == this.cancelCommand) {
                this.midlet.notifyDestroyed();
            }
        }
    }
}
