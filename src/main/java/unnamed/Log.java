/*
 * Both overloads of log and every alias below end in the same two writes, so the console and the
 * in-memory copy always get the same lines.
 */
package unnamed;

/**
 * Debug log: every line goes to the console and into buffer, which the debug form shows.
 */
public final class Log {

    /**
     * Grows without limit; lines appended under the Log.class lock each end with a newline.
     */
    public static StringBuffer buffer = new StringBuffer();

    public static void log(String message) {
        System.out.println(message);
        // Only the append is guarded, so lines from different threads are never interleaved within
        // the buffer.
        synchronized (Log.class) {
            buffer.append(message).append('\n');
        }
    }

    /**
     * A null throwable is ignored; otherwise only its toString() text is kept, without a stack
     * trace.
     */
    public static void log(Throwable ex) {
        if (ex != null) {
            log(ex.toString());
        }
    }

    /**
     * These aliases add no level or prefix; all of them write the same way as log.
     */
    public static void debug(String message) {
        log(message);
    }

    public static void info(String message) {
        log(message);
    }

    public static void write(String message) {
        log(message);
    }

    public static void message(String message) {
        log(message);
    }

    public static void error(Throwable ex) {
        log(ex);
    }

    public static void exception(Throwable ex) {
        log(ex);
    }
}
