/*
 * OK button of the update dialog. It opens the download URL from the last version check with an
 * ACTION_VIEW intent, so whichever app handles that link does the download.
 */
package hi.gg.lemon;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

class UpdateOkListener implements  DialogInterface.OnClickListener{

    final TakePictureActivity activity;
    UpdateOkListener(TakePictureActivity activity){
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i){
        Log.i("TakePictureActivity", "下载apk,更新");
        Uri uri = Uri.parse(activity.downloadUrl);
        Intent downloadIntent = new Intent(Intent.ACTION_VIEW, uri);
        activity.startActivity(downloadIntent);
    }
}
