/*
 * Posted to the UI thread after a version check, so the dialog or toast is built there.
 */
package hi.gg.lemon;

class ShowDialogTask implements Runnable{

    final TakePictureActivity activity;
    ShowDialogTask(TakePictureActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.showUpdateDialog();
    }
}
