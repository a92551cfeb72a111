/*
 * Runs on the UI thread after a save attempt. It always closes the progress dialog, then either
 * shows a failure toast or displays the picture and asks the media scanner to index the file.
 */
package hi.gg.lemon;

import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.io.File;

class SaveResultTask implements Runnable{

    final TakePictureActivity activity;
    final boolean failed;
    SaveResultTask(TakePictureActivity activity, boolean failed) {
        this.activity = activity;
        this.failed = failed;
    }

    @Override
    public void run() {
        activity.dismissProgress();
        if(failed) {
            Toast.makeText(activity, "Faild to save picture", Toast.LENGTH_SHORT).show();
        }else {
            activity.showPicture();
            activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(activity.picturePath))));
        }
    }
}
