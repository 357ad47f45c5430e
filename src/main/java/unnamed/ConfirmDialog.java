package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * A modal dialog with two buttons - one to confirm and one to cancel an operation.
 *
 */
public abstract class ConfirmDialog extends Alert implements CommandListener {

    /** Confirm command. */
    public static final Command okCommand = new Command(LocalizedStrings.getString(208), Command.OK, 1);

    /** Cancel command. */
    public static final Command cancelCommand = new Command(LocalizedStrings.getString(209), Command.CANCEL, 2);

	/**
     * Creates a confirmation dialog.
     *
	 * @param msg Message to display in the dialog.
     */
    public ConfirmDialog(String msg) {
        // Set properties and subscribe to events
        super(LocalizedStrings.getString(2), msg, null, AlertType.CONFIRMATION);
        this.addCommand(ConfirmDialog.okCommand);
        this.addCommand(ConfirmDialog.cancelCommand);
        this.setCommandListener(this);
    }

    /**
     * Handles a click of the OK or cancel buttons.
     *
     * @param c The command executed.
     * @param d the displayable item
     */
    public void commandAction(Command c, Displayable d) {
        // Process the appropriate function
        if (c == ConfirmDialog.okCommand) {
            this.onConfirm();
        } else if (c == ConfirmDialog.cancelCommand) {
            this.onCancel();
        }
    }

    /**
     * Called when the confirm command is chosen.
     */
    public abstract void onConfirm();

    /**
     * Called when the cancel command is chosen.
     */
    public abstract void onCancel();
}
