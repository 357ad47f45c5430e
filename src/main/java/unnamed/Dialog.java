/*
 * The progress popup: a message with a running gauge and a Cancel command, which hands the
 * dialog to its ScreenListener.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;

public final class Dialog extends Form implements CommandListener {
    private final ScreenListener listener;
    private final StringItem text = new StringItem(null, "");
    /**
     * Created idle with an indefinite range, so it shows activity only and never a fraction done.
     */
    private final Gauge gauge = new Gauge(null, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_IDLE);

    public Dialog(ScreenListener listener) {
        super(null);
        this.listener = listener;
        append(text);
        append(gauge);
        // Only this one command is added, so commandAction serves it alone.
        addCommand(new Command(LocalizedStrings.getString(4), Command.CANCEL, 1));
        setCommandListener(this);
    }

    public final void setMessage(String message) {
        text.setText(message);
    }

    /**
     * Starts only the gauge animation; putting the form on screen is left to the caller.
     */
    public final void show() {
        gauge.setValue(Gauge.CONTINUOUS_RUNNING);
    }

    public final void hide() {
        gauge.setValue(Gauge.CONTINUOUS_IDLE);
    }

    /**
     * Any command stops the animation before the listener is told, so a dialog shown again starts
     * idle until show() is called.
     */
    public final void commandAction(Command c, Displayable d) {
        hide();
        listener.screenDone(this);
    }
}
