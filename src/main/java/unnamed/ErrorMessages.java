package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * Message helper functions.
 *
 */
public final class ErrorMessages {

    // The remote desktop's clipboard text, as the VNC server last sent it
    private static String clipboardText = null;

    public static String identity(String s) {
        return s;
    }

    /**
     * Returns a string that corresponds to a given exception or error.
     *
     * @param ex The exception that caused the error
     * @return A string with a message corresponding to the exception.
     */
    public static String errorMessage(Exception ex) {
        Log.exception(ex);

        if (ex instanceof EOFException) {
            return LocalizedStrings.getString(85);
        } else if (ex instanceof SecurityException) {
            return LocalizedStrings.getString(86);
        } else if (ex instanceof InterruptedIOException) {
          return LocalizedStrings.getString(87);
        } else if (ex instanceof IOException) {
            if (ex.toString().toLowerCase().indexOf("symbianos error = -36") >= 0) {
                return LocalizedStrings.getString(85);
            } else if (ex.toString().toLowerCase().indexOf("symbianos error = -5120") >= 0) {
                return LocalizedStrings.getString(88);
            } else if (ex.toString().toLowerCase().indexOf("symbianos error = -34") >= 0) {
              return LocalizedStrings.getString(89);
            } else if (ex.toString().toLowerCase().indexOf("symbianos error = -33") >= 0) {
                return LocalizedStrings.getString(90);
            } else if (ex.toString().toLowerCase().indexOf("symbianos error = -4161") >= 0) {
                return LocalizedStrings.getString(91);
            } else if (ex.toString().toLowerCase().indexOf("symbianos error") >= 0) {
                String errStr = ex.toString().substring(ex.toString().toLowerCase().indexOf("symbianos error") + 17);
                errStr = errStr.substring(0, errStr.indexOf(":"));
                return LocalizedStrings.getStringWithArg(92, ex.toString().substring(ex.toString().lastIndexOf(':') + 1) + " (" + errStr + ")");
            } else {
                return LocalizedStrings.getStringWithArg(92, ex.toString());
            }
        } else if (ex instanceof ArrayIndexOutOfBoundsException) {
            return LocalizedStrings.getString(93);
        } else {
            return LocalizedStrings.getStringWithArg(92, ex.toString());
        }
    }

    /**
     * Creates a new connection object.
     *
     * @return The new object.
     */
    public static NetConnection createNetConnection() {
        return new NetConnection();
    }

    /**
     * Returns the clipboard text.
     * @return The clipboard text, or null before any came.
     */
    public static String getClipboardText() {
        return clipboardText;
    }

    /**
     * Sets the clipboard text.
     *
     * @param s The clipboard text.
     */
    public static void setClipboardText(String s) {
        ErrorMessages.clipboardText = s;
    }

}
