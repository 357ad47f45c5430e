/*
 * The licence screen: says the copy is not activated and shows this phone's activation code.
 * Register opens the registration form (ActivationScreen$4, whose commands come here), and Submit
 * posts the form to the licence server named by the JAD property Licence-Server (the vendor's
 * address when unset) on a worker thread, then shows the server's answer over the form. Nothing
 * here stores a licence. Exit leaves the program; while the licence holds (BaseMidlet's
 * isLicensed) Back returns to the connection list instead.
 */
package unnamed;

import com.eldano.mobiledesktop.MobileDesktop;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public final class ActivationScreen extends Form implements CommandListener {

    public static final Command submitCommand = new Command(LocalizedStrings.getString(18), Command.OK, 1);
    public static final Command cancelCommand = new Command(LocalizedStrings.getString(4), Command.CANCEL, 2);

    private static final String DEFAULT_SERVER = "http://mobile.vendor.example/activate";

    private final BaseMidlet midlet;
    private final boolean licensed;
    private final Command registerCommand;
    private final Command leaveCommand;
    private ActivationScreen$4 registrationForm;

    public ActivationScreen(BaseMidlet midlet) {
        super(LocalizedStrings.getString(9));
        this.midlet = midlet;
        this.licensed = midlet.isLicensed();

        append(new StringItem(null, LocalizedStrings.getStringWithArg(10, midlet.title)));
        append(new StringItem(LocalizedStrings.getString(15), getActivationCode()));

        this.registerCommand = new Command(LocalizedStrings.getString(11), Command.SCREEN, 1);
        addCommand(this.registerCommand);
        if (this.licensed) {
            this.leaveCommand = new Command(LocalizedStrings.getString(0), Command.BACK, 2);
        } else {
            this.leaveCommand = new Command(LocalizedStrings.getString(8), Command.EXIT, 2);
        }
        addCommand(this.leaveCommand);
        setCommandListener(this);
    }

    public final void show() {
        this.midlet.getDisplay().setCurrent(this);
    }

    /**
     * The code the licence server knows this phone by: the device identifier.
     */
    public final String getActivationCode() {
        return NetConnection.getDeviceId();
    }

    /**
     * URL-encodes the UTF-8 bytes of s: letters, digits and -_.~ stay, everything else becomes %XX.
     * Null gives "".
     */
    public static String encode(String s) {
        if (s == null) {
            return "";
        }
        byte[] bytes;
        try {
            bytes = s.getBytes("UTF-8");
        } catch (Exception ex) {
            bytes = s.getBytes();
        }
        String hex = "0123456789ABCDEF";
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            int c = bytes[i] & 0xFF;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '_' || c == '.' || c == '~') {
                sb.append((char) c);
            } else {
                sb.append('%').append(hex.charAt(c >> 4)).append(hex.charAt(c & 15));
            }
        }
        return sb.toString();
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == this.registerCommand) {
            if (this.registrationForm == null) {
                this.registrationForm = new ActivationScreen$4(this, this.midlet.title);
                this.registrationForm.setCommandListener(this);
            }
            this.midlet.getDisplay().setCurrent(this.registrationForm);
        } else if (c == this.leaveCommand) {
            if (this.licensed) {
                MobileDesktop.showMainCanvas();
            } else {
                this.midlet.notifyDestroyed();
            }
        } else if (c == cancelCommand) {
            this.midlet.getDisplay().setCurrent(this);
        } else if (c == submitCommand) {
            Form wait = new Form(LocalizedStrings.getString(9));
            wait.append(LocalizedStrings.getString(12));
            this.midlet.getDisplay().setCurrent(wait);
            // Compiles to ActivationScreen$1: the registration form is the top-level class
            // ActivationScreen$4, so this file must keep fewer than four anonymous classes.
            new Thread(new Runnable() {
                public void run() {
                    submit();
                }
            }).start();
        }
    }

    /**
     * Posts the registration and shows what came back: the server's text when it answers 200, a
     * refusal with its text for any other status, or the network error.
     */
    final void submit() {
        ActivationScreen$4 form = this.registrationForm;
        String body = "app=" + encode("Vendor " + this.midlet.title)
                + "&version=" + encode(this.midlet.getAppProperty("MIDlet-Version"))
                + "&firstname=" + encode(form.firstNameField.getString())
                + "&lastname=" + encode(form.lastNameField.getString())
                + "&company=" + encode(form.companyField.getString())
                + "&email=" + encode(form.emailField.getString())
                + "&code=" + encode(getActivationCode());
        String url = this.midlet.getAppProperty("Licence-Server");
        if (url == null || url.trim().length() == 0) {
            url = DEFAULT_SERVER;
        }

        String message;
        AlertType type;
        HttpConnection connection = null;
        try {
            Log.info("Registering at " + url);
            connection = (HttpConnection) Connector.open(url.trim(), Connector.READ_WRITE);
            connection.setRequestMethod(HttpConnection.POST);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            byte[] data = body.getBytes();
            connection.setRequestProperty("Content-Length", String.valueOf(data.length));
            OutputStream out = connection.openOutputStream();
            out.write(data);
            out.close();

            int status = connection.getResponseCode();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            try {
                InputStream in = connection.openInputStream();
                int b;
                while ((b = in.read()) >= 0) {
                    reply.write(b);
                }
                in.close();
            } catch (Exception ex) {
                // an error status may come without a body
            }
            String text = new String(reply.toByteArray()).trim();
            if (text.length() == 0) {
                text = "HTTP " + status + " " + connection.getResponseMessage();
            }
            if (status == HttpConnection.HTTP_OK) {
                message = LocalizedStrings.getStringWithArg(14, text);
                type = AlertType.INFO;
            } else {
                message = LocalizedStrings.getStringWithArg(13, text);
                type = AlertType.ERROR;
            }
        } catch (Exception ex) {
            Log.error(ex);
            message = LocalizedStrings.getStringWithArg(16, ex.getMessage() != null ? ex.getMessage() : ex.toString());
            type = AlertType.ERROR;
        } finally {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception ex) {
                // ignore
            }
        }
        Log.info(message);

        Alert alert = new Alert(LocalizedStrings.getString(9), message, null, type);
        alert.setTimeout(Alert.FOREVER);
        this.midlet.getDisplay().setCurrent(alert, form);
    }
}
