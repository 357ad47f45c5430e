/*
 * Settings for VNC connections that are not kept per entry: an SSH tunnel used for every VNC
 * connection ("sshtunnel", "sshhost", "sshport", "sshusername", "sshpassword") and whether the
 * whole remote screen is kept in memory ("usecachedcanvas"). Save stores them (a ticked tunnel
 * needs an SSH host and port), Cancel drops the edits; both hand back to the ScreenListener.
 */
package unnamed;

import com.eldano.mobiledesktop.MobileDesktop;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Shows the shared VNC settings as a form and writes them back to SettingsStore. The constructor
 * loads each value with a default (tunnel off, empty host, port 22, caching on) and appends the
 * controls. commandAction runs when a command is chosen: Save checks the tunnel fields, shows an
 * error alert and stores nothing if a check fails, and otherwise writes every value and then calls
 * screenDone. Cancel calls screenDone without writing anything.
 */
public final class SettingsScreen extends Form implements CommandListener {

    /**
     * Gets screenDone(this) after a successful Save or after Cancel, never after a failed check.
     */
    private final ScreenListener listener;
    private final ChoiceGroup tunnelGroup;
    private final TextField hostField;
    private final TextField portField;
    private final TextField userField;
    private final TextField passwordField;
    private final ChoiceGroup cacheGroup;
    private final Command saveCommand;
    private final Command cancelCommand;

    public SettingsScreen(MobileDesktop midlet, ScreenListener listener) {
        super(LocalizedStrings.getString(120));
        this.listener = listener;

        // A MULTIPLE group with one item works as a single checkbox, and index 0 is its only
        // entry.
        this.tunnelGroup = new ChoiceGroup(null, ChoiceGroup.MULTIPLE, new String[] {LocalizedStrings.getString(20)}, null);
        this.tunnelGroup.setSelectedIndex(0, SettingsStore.getBoolean("sshtunnel", false));
        append(this.tunnelGroup);
        this.hostField = new TextField(LocalizedStrings.getString(177), SettingsStore.getString("sshhost", ""), 1000,
                TextField.URL);
        append(this.hostField);
        // The port is edited as text of at most five characters, so any value the field holds fits
        // in an int.
        this.portField = new TextField(LocalizedStrings.getString(178), String.valueOf(SettingsStore.getInt("sshport", 22)), 5,
                TextField.NUMERIC);
        append(this.portField);
        this.userField = new TextField(LocalizedStrings.getString(179), SettingsStore.getString("sshusername", ""), 255,
                TextField.ANY);
        append(this.userField);
        this.passwordField = new TextField(LocalizedStrings.getString(180), SettingsStore.getString("sshpassword", ""), 255,
                TextField.PASSWORD);
        append(this.passwordField);
        this.cacheGroup = new ChoiceGroup(null, ChoiceGroup.MULTIPLE, new String[] {LocalizedStrings.getString(21)}, null);
        this.cacheGroup.setSelectedIndex(0, SettingsStore.getBoolean("usecachedcanvas", true));
        append(this.cacheGroup);

        this.saveCommand = new Command(LocalizedStrings.getString(181), Command.OK, 1);
        addCommand(this.saveCommand);
        this.cancelCommand = new Command(LocalizedStrings.getString(4), Command.CANCEL, 2);
        addCommand(this.cancelCommand);
        setCommandListener(this);
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == this.saveCommand) {
            boolean tunnel = this.tunnelGroup.isSelected(0);
            String port = this.portField.getString().trim();
            // Holds a LocalizedStrings key for the error text, and 0 means no error was found.
            int error = 0;
            // The host is checked first, so with both host and port empty only message 185 shows.
            // With the tunnel unticked, an empty host or port is accepted.
            if (tunnel && this.hostField.getString().trim().length() == 0) {
                error = 185;
            } else if (tunnel && port.length() == 0) {
                error = 186;
            }
            if (error != 0) {
                Alert alert = new Alert(LocalizedStrings.getString(82), LocalizedStrings.getString(error), null, AlertType.ERROR);
                alert.setTimeout(Alert.FOREVER);
                MobileDesktop.setDisplay(alert);
                return;
            }

            SettingsStore.putBoolean("sshtunnel", tunnel);
            SettingsStore.putString("sshhost", this.hostField.getString().trim());
            // An empty port can only get here with the tunnel off, and then the earlier sshport
            // value is kept rather than overwritten.
            if (port.length() > 0) {
                SettingsStore.putInt("sshport", Integer.parseInt(port));
            }
            // The username and password are stored exactly as typed, while the host is trimmed.
            SettingsStore.putString("sshusername", this.userField.getString());
            SettingsStore.putString("sshpassword", this.passwordField.getString());
            SettingsStore.putBoolean("usecachedcanvas", this.cacheGroup.isSelected(0));
            // This is reached only after every put above has run.
            this.listener.screenDone(this);
        } else if (c == this.cancelCommand) {
            this.listener.screenDone(this);
        }
    }
}
