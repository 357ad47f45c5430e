/*
 * Edits the update delay, the splash option and an optional password, then stores them through
 * SettingsStore. Item indices are fixed: 0 is the delay field, 1 the splash choice and 2 the
 * password choice. The password and confirm fields are appended as items 3 and 4 only while the
 * password option is ticked. Both the constructor and itemStateChanged rely on that layout through
 * size() checks.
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
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

public final class SettingsForm extends Form implements CommandListener, ItemStateListener {

    /**
     * Created with the field declarations, so it is already item 0 when the constructor appends
     * the rest.
     */
    private TextField bufferField = new TextField(LocalizedStrings.getString(192), "0", 7, TextField.NUMERIC);

    private ChoiceGroup splashGroup;
    private ChoiceGroup passwordGroup;
    private TextField passwordField;
    private TextField confirmField;

    private Command okCommand;
    private Command cancelCommand;

    public SettingsForm() {
        super(LocalizedStrings.getString(191));
        append(this.bufferField);

        String[] items = new String[1];

        items[0] = LocalizedStrings.getString(193);
        this.splashGroup = new ChoiceGroup(null, ChoiceGroup.MULTIPLE, items, null);
        append(this.splashGroup);

        items = new String[1];

        items[0] = LocalizedStrings.getString(194);
        this.passwordGroup = new ChoiceGroup(null, ChoiceGroup.MULTIPLE, items, null);
        append(this.passwordGroup);

        this.passwordField = new TextField(LocalizedStrings.getString(195), "", 256,
                TextField.PASSWORD);
        this.confirmField = new TextField(LocalizedStrings.getString(196), "", 256,
                TextField.PASSWORD);

        this.okCommand = new Command(LocalizedStrings.getString(181), Command.OK, 1);
        addCommand(this.okCommand);

        this.cancelCommand = new Command(LocalizedStrings.getString(4), Command.CANCEL, 2);
        addCommand(this.cancelCommand);

        setItemStateListener(this);
        setCommandListener(this);

        // When no delay is stored, the field shows the int returned by the application's static
        // checkLicense().
        this.bufferField.setString(String.valueOf(SettingsStore.getInt("bufferupdate",
                MobileDesktop.checkLicense())));
        this.splashGroup.setSelectedIndex(0, SettingsStore.getBoolean("showsplash", true));
        this.passwordGroup.setSelectedIndex(0, SettingsStore.getBoolean("enablepassword", false));
        this.passwordField.setString(SettingsStore.getString("password", ""));
        this.confirmField.setString(SettingsStore.getString("password", ""));

        // Three items means the password pair is absent, and five means it occupies indices 3 and
        // 4.
        if (this.passwordGroup.isSelected(0) && size() == 3) {
            append(this.passwordField);
            append(this.confirmField);
        } else if (!this.passwordGroup.isSelected(0) && size() == 5) {
            delete(4);
            delete(3);
        }
    }

    public final void itemStateChanged(Item paramItem) {
        if (paramItem == this.passwordGroup) {
            if (this.passwordGroup.isSelected(0)) {
                // The size check prevents appending the pair a second time.
                if (size() == 3) {
                    append(this.passwordField);
                    append(this.confirmField);
                }
            } else if (size() == 5) {
                // Deleting index 4 before 3 keeps both indices valid. Deleting 3 first would leave
                // four items and put index 4 out of range.
                delete(4);
                delete(3);
            }
        }
    }

    public final void commandAction(Command paramCommand, Displayable paramDisplayable) {
        if (paramCommand == this.okCommand) {
            // Stops at the first failed check, passing an error alert with no timeout to
            // setDisplay and returning before anything is saved. The blank check trims, but the
            // match compares the raw texts.
            if (this.passwordGroup.isSelected(0)) {
                if (this.passwordField.getString().trim().length() == 0) {
                    Alert localAlert = new Alert(LocalizedStrings.getString(82), LocalizedStrings
                            .getString(197), null, AlertType.ERROR);

                    localAlert.setTimeout(Alert.FOREVER);
                    MobileDesktop.setDisplay(localAlert);

                    return;
                }

                if (this.passwordField.getString().compareTo(this.confirmField.getString()) != 0) {
                    Alert localAlert = new Alert(LocalizedStrings.getString(82), LocalizedStrings
                            .getString(198), null, AlertType.ERROR);

                    localAlert.setTimeout(Alert.FOREVER);
                    MobileDesktop.setDisplay(localAlert);

                    return;
                }

                SettingsStore.putBoolean("enablepassword", true);
                SettingsStore.putString("password", this.passwordField.getString());
            } else {
                SettingsStore.putBoolean("enablepassword", false);
                // Unticking the option clears the stored password as well as the flag.
                SettingsStore.putString("password", "");
            }

            // A blank delay keeps the stored one.
            if (this.bufferField.getString().trim().length() > 0) {
                SettingsStore.putInt("bufferupdate", Integer.parseInt(this.bufferField.getString()));
            }
            SettingsStore.putBoolean("showsplash", this.splashGroup.isSelected(0));

            MobileDesktop.showMainCanvas();
        } else if (paramCommand == this.cancelCommand) {
            // Cancel discards every edit, since nothing is written to the store before OK passes
            // validation.
            MobileDesktop.showMainCanvas();
        }
    }
}
