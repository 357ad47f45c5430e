package unnamed;

/**
 * Splits a text into the pieces between delimiter characters. With returnDelimiters false, runs of
 * delimiters are skipped and only non-empty words are returned; with true, each delimiter is also
 * returned as a one-character piece.
 */
public final class WordTokenizer {

    private final String text;
    private final String delimiters;
    private final boolean returnDelimiters;
    private int position;

    public WordTokenizer(String text, String delimiters, boolean returnDelimiters) {
        this.text = text;
        this.delimiters = delimiters;
        this.returnDelimiters = returnDelimiters;
        this.position = 0;
    }

    /**
     * Returns the next piece, or null when the text is used up.
     */
    public String next() {
        int length = this.text.length();
        if (!this.returnDelimiters) {
            while (this.position < length && this.delimiters.indexOf(this.text.charAt(this.position)) >= 0) {
                this.position++;
            }
        }
        if (this.position >= length) {
            return null;
        }
        int start = this.position;
        if (this.delimiters.indexOf(this.text.charAt(start)) >= 0) {
            this.position++;
            return this.text.substring(start, start + 1);
        }
        while (this.position < length && this.delimiters.indexOf(this.text.charAt(this.position)) < 0) {
            this.position++;
        }
        return this.text.substring(start, this.position);
    }
}
