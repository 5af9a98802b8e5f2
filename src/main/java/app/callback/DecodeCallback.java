/*
 * Told on the UI thread whether a decode or compress job produced its output file.
 */
package app.callback;

public interface DecodeCallback {
    void onComplete(boolean success);
}
