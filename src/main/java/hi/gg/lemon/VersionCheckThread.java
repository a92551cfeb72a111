/*
 * Fetches version text on a background thread, then always posts the dialog task to the UI thread.
 */
package hi.gg.lemon;

class VersionCheckThread extends Thread{

    final TakePictureActivity activity;
    VersionCheckThread(TakePictureActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        String versionMsg = activity.fetchFromServer(activity.versionPath);
        if(versionMsg != null) {
            String[] versionInfo = versionMsg.split("\n");
            // At least two lines are needed. The first line, with literal \n sequences turned into
            // line breaks, becomes the message, and the second becomes the URL. Otherwise the
            // fields keep their earlier values.
            if (versionInfo.length > 1 && versionInfo[0] != null) {
                activity.newVersion = versionInfo[0].replace("\\n", "\n");
                activity.downloadUrl = versionInfo[1];
            }
        }
        activity.runOnUiThread(new ShowDialogTask(activity));
    }
}
