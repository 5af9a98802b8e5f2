/*
 * Told on the UI thread whether an export job copied the file to its destination.
 */
package app.export;

public interface ExportCallback {
    void onComplete(boolean success);
}
