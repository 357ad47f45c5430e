/*
 * Supplies the user name, password, extra prompt answers and host-key decisions to the connection
 * code, showing a form or alert only when no value is known yet. Each inner form stores its result
 * in the outer object's fields and then raises its done flag. The outer
 * methods show the form and poll that flag every 100 ms, so they block the calling thread until
 * the user answers. Once a value is stored, later calls return it without asking again. statusSink
 * must be set before any dialog is shown, because a popup is sent to it afterwards.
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

public abstract class CredentialPrompt implements Host {
	/**
	 * Form with one text field of up to 256 characters; any command stores its text as the user
	 * name.
	 */
	final class UsernamePrompt extends Form implements CommandListener {
		private TextField usernameField;
		public final CredentialPrompt owner;
		public boolean done;

		public UsernamePrompt() {
			super(LocalizedStrings.getString(205));

			this.owner = CredentialPrompt.this;
			this.done = false;
			this.usernameField = new TextField(LocalizedStrings.getString(179), "", 256, 0);
			append(this.usernameField);
			addCommand(new Command(LocalizedStrings.getString(3), 4, 1));
			setCommandListener(this);
		}

		public void commandAction(Command command, Displayable displayable) {
			this.owner.usernameValue = this.usernameField.getString();
			this.done = true;
		}
	}

	/**
	 * Masked password field of up to 20 characters; the save option is added to the form only when
	 * saving is allowed.
	 */
	final class PasswordPrompt extends Form implements CommandListener {
		private TextField passwordField;
		private ChoiceGroup saveChoice;
		public final CredentialPrompt owner;
		public boolean done = false;

		public PasswordPrompt() {
			super(LocalizedStrings.getString(205));
			this.owner = CredentialPrompt.this;
			this.done = false;
			this.passwordField = new TextField(LocalizedStrings.getString(180), "", 20, 65536);
			append(this.passwordField);
			this.saveChoice = new ChoiceGroup(null, 2, new String[] {"Save password"}, null);
			if(CredentialPrompt.this.allowSavePassword) {
				append(this.saveChoice);
			}

			addCommand(new Command(LocalizedStrings.getString(3), 4, 1));
			setCommandListener(this);
		}

		public void commandAction(Command command, Displayable displayable) {
			this.owner.passwordValue = this.passwordField.getString();
			// When save is ticked, the current user name and the new password are passed to the
			// abstract savePassword.
			if(this.saveChoice.isSelected(0)) {
				this.owner.savePassword(this.owner.usernameValue, this.owner.passwordValue);
			}

			this.done = true;
		}
	}

	/**
	 * Builds one text field per label, masked where masked[i] is true, so masked must be at least
	 * as long as labels; each label gets a trailing space.
	 */
	final class MultiPrompt extends Form implements CommandListener {
		private TextField[] answerFields;
		public final CredentialPrompt owner;
		public boolean done = false;

		public MultiPrompt(String title, String message, String[] labels, boolean[] masked) {
			super(title);
			this.owner = CredentialPrompt.this;
			this.done = false;
			this.append(message);
			this.answerFields = new TextField[labels.length];
			int i;
			for(i = 0; i < labels.length; ++i) {
				if(!masked[i]) {
					this.answerFields[i] = new TextField(new StringBuffer(String.valueOf(labels[i])).append(" ").toString(), "", 2000, 0);
				}
				else {
					this.answerFields[i] = new TextField(new StringBuffer(String.valueOf(labels[i])).append(" ").toString(), "", 2000, 65536);
				}

				this.append(this.answerFields[i]);
			}

			this.addCommand(new Command(LocalizedStrings.getString(3), 4, 1));
			this.setCommandListener(this);
		}

		public void commandAction(Command command, Displayable displayable) {
			// A new array is stored first and then filled in place in the owner's field, so the
			// owner ends up with one answer per field, in label order.
			this.owner.promptAnswers = new String[this.answerFields.length];
			int i;
			for(i = 0; i < this.answerFields.length; ++i) {
				this.owner.promptAnswers[i] = this.answerFields[i].getString();
			}

			this.done = true;
		}
	}

	/**
	 * Confirmation alert with accept, reject and cancel commands; result becomes 1 for accept, 2
	 * for reject and 0 for any other command.
	 */
	final class HostKeyAlert extends Alert implements CommandListener {
		private Command acceptCommand;
		private Command rejectCommand;
		private Command cancelCommand;
		private int result;
		private boolean answered;

		public HostKeyAlert(String message) {
			super(null, message, null, AlertType.CONFIRMATION);
			this.acceptCommand = new Command(LocalizedStrings.getString(206), 4, 1);
			this.rejectCommand = new Command(LocalizedStrings.getString(207), 1, 1);
			this.cancelCommand = new Command(LocalizedStrings.getString(4), 3, 1);
			this.result = 0;
			this.addCommand(this.acceptCommand);
			this.addCommand(this.rejectCommand);
			this.addCommand(this.cancelCommand);
			this.setCommandListener(this);
		}

		public void commandAction(Command command, Displayable displayable) {
			if(command == this.acceptCommand) {
				this.result = 1;
			}
			else if(command == this.rejectCommand) {
				this.result = 2;
			}
			else {
				this.result = 0;
			}

			this.signalResult();
		}

		private synchronized void signalResult() {
			this.answered = true;
			this.notify();
		}

		/**
		 * Blocks on this alert's monitor until commandAction has answered (at once if it already
		 * has), then returns the stored result; an interrupt ends the wait early and returns
		 * whatever result holds.
		 */
		public synchronized int waitForResult() {
			try {
				while(!this.answered) {
					this.wait();
				}
			}
			catch(InterruptedException e) {
			}

			return this.result;
		}
	}

	private byte[] hostKey;
	private String hostName;
	private String usernameValue;
	private String passwordValue;
	private boolean allowSavePassword;
	private String presetUsername;
	private String presetPassword;
	public boolean busy;
	private MultiPrompt promptDialog;
	private UsernamePrompt usernamePrompt;
	private String[] promptAnswers;
	public MapCanvas statusSink;
	private PasswordPrompt passwordPrompt;
	private HostKeyAlert hostKeyAlert;

	/**
	 * presetUsername and presetPassword must be non-null; an empty string means the user is asked.
	 */
	public CredentialPrompt(String hostName, String presetUsername, String presetPassword, boolean allowSavePassword) {
		super();
		this.hostKey = null;
		this.hostName = null;
		this.usernameValue = null;
		this.passwordValue = null;
		this.presetUsername = null;
		this.presetPassword = null;
		this.promptAnswers = null;
		this.busy = false;

		this.hostName = hostName;
		this.presetUsername = presetUsername;
		this.presetPassword = presetPassword;
		this.allowSavePassword = allowSavePassword;
	}

	/**
	 * Returns at once after setting busy; execute runs on a new thread.
	 */
	public final void tunnelOpened() {
		this.busy = true;
		Thread thread = new Thread(new Runnable() {
			public final void run() {
				CredentialPrompt.this.execute();
			}

		});
		thread.start();
	}

	public abstract void execute();

	public abstract void reportError(String message, Exception exception, boolean fatal);

	public abstract void onTunnelData(byte[] data);

	/**
	 * Decides whether a host key is acceptable. A key that matches the one accepted earlier in
	 * this object, or the one stored under "SSHKey-" plus the host name, passes without asking.
	 * Otherwise the user is asked, with message 199 when a different key is stored and 200 when
	 * none is. The call blocks until the alert is answered and returns false only when the result
	 * is 0.
	 */
	public final boolean acceptHostKey(String keyDescription, byte[] key) {
		if(this.hostKey != null && CredentialPrompt.isSame(this.hostKey, key)) {
		    return true;
		}

		byte[] storedKey = SettingsStore.getBytes("SSHKey-" + this.hostName, (byte[]) null);
		if(storedKey != null) {
			if(CredentialPrompt.isSame(storedKey, key)) {
				return true;
			}

			this.hostKeyAlert = new HostKeyAlert(LocalizedStrings.getStringWithArg(199, keyDescription));
		}
		else {
			this.hostKeyAlert = new HostKeyAlert(LocalizedStrings.getStringWithArg(200, keyDescription));
		}

		MobileDesktop.setDisplay(this.hostKeyAlert);
		int choice = this.hostKeyAlert.waitForResult();
		this.statusSink.showPopup(LocalizedStrings.getString(201));
		this.hostKeyAlert = null;
		// 0: key refused, 2: key accepted and stored, otherwise accepted for this session only
		if(choice == 0) {
		    return false;
		}

		if(choice == 2) {
			this.hostKey = key;
			SettingsStore.putBytes("SSHKey-" + this.hostName, this.hostKey);
		}
		else {
			this.hostKey = key;
		}

		return true;
	}

	/**
	 * Compares byte by byte after a length check; neither array may be null.
	 */
	private static boolean isSame(byte[] first, byte[] second) {
		if(first.length != second.length) {
		    return false;
		}

		int i;
		for(i = 0; i < first.length; ++i) {
			if(first[i] != second[i]) {
			    return false;
			}
		}

		return true;
	}

	public abstract void setTitle(String title);

	/**
	 * Returns the cached name, else a non-empty preset, else asks with UsernamePrompt and waits;
	 * the dialog field is cleared afterwards.
	 */
	public final String getUsername() {
		if(this.usernameValue == null) {
			if(this.presetUsername.length() > 0) {
				this.usernameValue = this.presetUsername;
			}
			else {
				this.usernamePrompt = new UsernamePrompt();
				MobileDesktop.setDisplay(this.usernamePrompt);

				try {
					// Polls rather than waits; an exception, such as an interrupt during sleep,
					// ends the loop early, and usernameValue may then still be null.
					while(!this.usernamePrompt.done) {
						Thread.sleep(100);
					}
				}
				catch(Exception e) {
				}

				this.usernamePrompt = null;
				this.statusSink.showPopup(LocalizedStrings.getString(202));
			}
		}

		return this.usernameValue;
	}

	/**
	 * Same pattern as getUsername, applied to the password.
	 */
	public final String getPassword() {
		if(this.passwordValue == null) {
			if(this.presetPassword.length() > 0) {
				this.passwordValue = this.presetPassword;
			}
			else {
				this.passwordPrompt = new PasswordPrompt();
				MobileDesktop.setDisplay(this.passwordPrompt);

				try {
					while(!this.passwordPrompt.done) {
						Thread.sleep(100);
					}
				}
				catch(Exception e) {
				}

				this.passwordPrompt = null;
				this.statusSink.showPopup(LocalizedStrings.getString(203));
			}
		}

		return this.passwordValue;
	}

	/**
	 * Asks only while no answers are cached, so after the first answer later calls return the same
	 * array whatever title, message, labels or masks they pass.
	 */
	public final String[] promptFields(String title, String message, String[] labels, boolean[] masked) {
		if(this.promptAnswers == null) {
			this.promptDialog = new MultiPrompt(title, message, labels, masked);
			MobileDesktop.setDisplay(this.promptDialog);

			try {
				while(!this.promptDialog.done) {
					Thread.sleep(100);
				}
			}
			catch(Exception e) {
			}

			this.promptDialog = null;
			this.statusSink.showPopup(LocalizedStrings.getString(204));
		}

		return this.promptAnswers;
	}

	/**
	 * Always null; no domain is ever asked for.
	 */
	public final String getDomain() {
	    return null;
	}

	public abstract void savePassword(String username, String password);
}
