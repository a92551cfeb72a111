/*
 * Callbacks for capture, save progress and the final save result.
 */
package hi.gg.lemon;

public interface CaptureListener {

    public void onCaptured();

    public void onProgress(int progress);

    public void onSaved(boolean failed);
}
