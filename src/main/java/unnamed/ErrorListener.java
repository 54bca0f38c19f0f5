/*
 * Receives coded error reports with a cause, plus leveled status, message and timed notifications.
 */
package unnamed;

public interface ErrorListener {
    void reportError(short code, String message, Throwable error);

    void notifyStatus(short level, short code);

    void notifyMessage(short level, short code, String message);

    void notifyTimed(short level, short code, String message, long value);
}
