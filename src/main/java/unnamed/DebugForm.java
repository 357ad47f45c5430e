/*
 * Screen that shows the accumulated log text followed by total memory and the device platform
 * property. It has a command to go back and another to clear the log.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class DebugForm extends Form implements CommandListener {
	public DebugForm(Displayable previousScreen, Display display) {
		super("Debug");

		String text = Log.buffer.toString();
		text = text + "\nTotal Memory: " + Runtime.getRuntime().totalMemory() + "\nDevice: " + System.getProperty("microedition.platform");
		this.append(text);
		this.previousScreen = previousScreen;
		this.display = display;
		this.addCommand(new Command(LocalizedStrings.getString(4), Command.CANCEL, 1));
		this.addCommand(new Command(LocalizedStrings.getString(5), Command.SCREEN, 1));
		this.setCommandListener(this);
	}

	public void commandAction(Command command, Displayable displayable) {
		// A Cancel command returns to the previous screen when both it and the display are known;
		// any other command empties the shared log and redraws the form.
		if(command.getCommandType() == Command.CANCEL) {
			if(this.previousScreen != null && this.display != null) {
				this.display.setCurrent(this.previousScreen);
				return;
			}

			return;
		}

		Log.buffer = new StringBuffer();
		this.deleteAll();
		this.append(Log.buffer.toString());
	}

	private Displayable previousScreen;
	private Display display;
}
