/*
 * Characters to PC/AT set-1 scancodes for the US keyboard layout (keyboardLocale 1033), which is
 * what the server is told the client has.
 */
package unnamed;

public final class KeyMap
{
    // Rows of the keyboard and the scancode of each row's first key; the keys of a row have
    // consecutive scancodes.
    private static final String[] PLAIN = { "1234567890-=", "qwertyuiop[]", "asdfghjkl;'`", "\\zxcvbnm,./" };
    private static final String[] SHIFTED = { "!@#$%^&*()_+", "QWERTYUIOP{}", "ASDFGHJKL:\"~", "|ZXCVBNM<>?" };
    private static final int[] FIRST = { 2, 16, 30, 43 };

    /**
     * {character, scancode, 1 if shift must be held else 0}; 0 as scancode for a character the
     * layout lacks. Enter, backspace, tab, escape and space have their own keys.
     */
    public static int[] lookup(int ascii)
    {
        int code = 0;
        int shift = 0;
        if (ascii == '\n' || ascii == '\r') {
            code = 28;
        } else if (ascii == 8) {
            code = 14;
        } else if (ascii == '\t') {
            code = 15;
        } else if (ascii == 27) {
            code = 1;
        } else if (ascii == ' ') {
            code = 57;
        } else {
            for (int row = 0; row < PLAIN.length && code == 0; row++) {
                int i = PLAIN[row].indexOf(ascii);
                if (i >= 0) {
                    code = FIRST[row] + i;
                } else if ((i = SHIFTED[row].indexOf(ascii)) >= 0) {
                    code = FIRST[row] + i;
                    shift = 1;
                }
            }
        }
        return new int[] { ascii, code, shift };
    }
}
