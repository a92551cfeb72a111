/*
 * Main camera screen. It hosts the CameraView and wires six raw parameter bars, three user bars
 * and five tabs to the renderer. It also owns the package-visible state that the helper runnables
 * and listeners read and write directly. Tabs 0 to 3 select a renderer effect and load its preset
 * into paramsA and paramsB; the last tab downloads a shader instead. Taking a picture builds a
 * dated path, gives it to the renderer and polls until the renderer is idle, while CaptureListener
 * callbacks drive the progress dialog and the save result. Update checks run on request, or at
 * most once a week at start.
 */
package hi.gg.lemon;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import hi.gg.lemon.preset.PresetTable;

public class TakePictureActivity extends Activity implements SeekBar.OnSeekBarChangeListener, CaptureListener, View.OnClickListener {

    CameraView glView;
    CameraRenderer renderer;

    private ViewGroup glPanel;
    /**
     * Raw bars: indexes 0 to 2 write paramsA and indexes 3 to 5 write paramsB, scaled by mode in
     * onProgressChanged.
     */
    private SeekBar[] seekBars = new SeekBar[6];
    private ViewGroup userSeekBarPanel;
    private ImageButton userSettingButton;
    private SeekBar[] userSeekBars = new SeekBar[3];
    /**
     * Five tabs. The last one, index 4, is the server-shader tab that selectTab, CameraToggler and
     * TouchListener test for.
     */
    TextView[] tabViews = new TextView[5];
    private ImageButton advSettingButton;
    ViewGroup bottomPanel;
    private ViewGroup rootPanel, seekBarPanel, imagePanel, aboutPanel;
    ViewGroup effectPanel;
    Animation slideOutAnimation;
    private TextView aboutText;
    private TextView infoText;

    int[] tslResources = {R.drawable.tsl1, R.drawable.tsl2, R.drawable.tsl3, R.drawable.tsl4};
    int counter = 0;
    boolean updating = false;

    /**
     * The two triples are always sent together through renderer.setPoints. TouchListener may
     * overwrite paramsA[0] and paramsA[1] with touch coordinates.
     */
    float[] paramsA = {1.0f, 1.0f, 1.0f};
    private float[] paramsB = {1.0f, 1.1f, 1.0f};
    private float[] paramsC = {1.0f, 1.0f, 1.0f};
    /**
     * Scaling level for raw bars, shown as U in the info text. Below 2 the progress is divided by
     * 3, and below 1 it is also divided by 10.
     */
    private int mode = 0;

    String picturePath;
    /**
     * When true, the next CameraToggler run selects the front camera; each run inverts it.
     */
    boolean flipped = true;
    /**
     * Created while the activity is constructed on the main thread, so everything posted to it
     * runs on the UI thread.
     */
    Handler handler = new Handler();
    private Runnable previewPollTask = new PreviewPoller(this);
    private Runnable panelHideTask = new PanelHider(this);
    /**
     * Millisecond precision gives distinct file names to pictures taken within the same second.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss_SSS");

    /**
     * Refreshed on tab clicks, bar moves and panel toggles; it is package-visible so other classes
     * can read it.
     */
    long lastInteractionTime = System.currentTimeMillis();
    /**
     * lastTapTime and tapCount drive the rapid-tap gesture in onClick that shows or hides
     * advSettingButton.
     */
    private long lastTapTime = 0;
    private long tapCount = 0;
    int selectedTab = 0;

    /**
     * Set by the manual check so that showUpdateDialog also reports an up-to-date result. Once
     * set, it stays true.
     */
    private boolean forceCheck = false;

    String newVersion;
    String downloadUrl;

    /**
     * Returns the external storage root only while media is mounted, otherwise null.
     */
    public static String getSdCardPath()
    {
        boolean exist = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        File path = Environment.getExternalStorageDirectory();
        if (!exist)
        {
            return null;
        }
        else
        {
            return path.toString();
        }
    }

    /**
     * Forwards renderer progress, which runs 0 to 100 per the max set in showProgress, to the most
     * recent dialog.
     */
    private void setDialogProgress(int value){
        progressDialog.setProgress(value);
    }

    private ProgressDialog progressDialog;
    /**
     * Builds a new non-cancelable horizontal dialog on each call and keeps it for
     * setDialogProgress and dismissProgress.
     */
    private void showProgress(String msg){
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(msg);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setProgress(0);
        progressDialog.setMax(100);
        Drawable drawable = this.getResources().getDrawable(R.drawable.custom_progressbar);
        progressDialog.setProgressDrawable(drawable);
        progressDialog.show();
    }

    /**
     * Blocking GET, so callers run it off the UI thread. It returns the UTF-8 body for status 200
     * and null for any other status or any exception.
     */
    private String httpGet(String url){
        HttpGet get = new HttpGet(url);
        try {
            HttpResponse response = new DefaultHttpClient().execute(get);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                return EntityUtils.toString(response.getEntity(), "UTF-8");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Highlights the chosen tab and clears the others. The last tab starts a shader download; any
     * other tab applies its effect and preset. Effect numbers are one-based, so tab 0 selects
     * effect 1.
     */
    private void selectTab(int index){
        for(int i = 0; i < tabViews.length; i++){
            if(i == index) {
                tabViews[i].setBackgroundResource(R.color.panel_lighter_gray);
                tabViews[i].setTextColor(getResources().getColorStateList(R.color.lable_text_selected));
            }else {
                tabViews[i].setBackgroundColor(Color.TRANSPARENT);
                tabViews[i].setTextColor(getResources().getColorStateList(R.color.panel_text_nomal));
            }
        }

        // Only the last of the five tabs passes. While a download is running, a second one is not
        // started.
        if(index > 3){
            if(updating){
                Toast.makeText(this, "wait....", Toast.LENGTH_SHORT).show();
            }else {
                Toast.makeText(this, "update unknow....", Toast.LENGTH_SHORT).show();
                new ServerSyncThread(this).start();
            }
        }else {
            // Callers set selectedTab first, because applyParams reads it to choose the preset.
            renderer.setEffectIndex(index + 1);
            applyParams();
            // If a bar was not already at 50, setProgress reports the change to onProgressChanged,
            // where 50 gives factor 0. Bar 0 then sets paramsB[0] to 1, bar 1 sets paramsB[1] to
            // 0.99, and bar 2 adds nothing to the preset.
            userSeekBars[0].setProgress(50);
            userSeekBars[1].setProgress(50);
            userSeekBars[2].setProgress(50);
        }
    }

    private void startUpdateCheck(){
        new VersionCheckThread(this).start();
    }

    /**
     * Must run after setContentView and after glView exists, because it adds glView to the layout
     * and takes its renderer.
     */
    private void initViews(){
        glPanel = findViewById(R.id.glPanel);
        glPanel.addView(glView);

        renderer = glView.getRenderer();
        renderer.setProgressListener(this);
        // Clicks on the GL surface go to the no-op listener; touches are handled by TouchListener
        // below.
        glView.setOnClickListener(clickListener);

        rootPanel = findViewById(R.id.rootPanel);
        bottomPanel = findViewById(R.id.bottomPanel);
        seekBarPanel = findViewById(R.id.seekBarPanel);
        imagePanel = findViewById(R.id.imagePanel);
        infoText = findViewById(R.id.textView);

        seekBars[0] = findViewById(R.id.seekBar1);
        seekBars[1] = findViewById(R.id.seekBar2);
        seekBars[2] = findViewById(R.id.seekBar3);
        seekBars[3] = findViewById(R.id.seekBar4);
        seekBars[4] = findViewById(R.id.seekBar5);
        seekBars[5] = findViewById(R.id.seekBar6);

        seekBars[0].setOnSeekBarChangeListener(this);
        seekBars[1].setOnSeekBarChangeListener(this);
        seekBars[2].setOnSeekBarChangeListener(this);
        seekBars[3].setOnSeekBarChangeListener(this);
        seekBars[4].setOnSeekBarChangeListener(this);
        seekBars[5].setOnSeekBarChangeListener(this);

        userSeekBars[0] = findViewById(R.id.userSeekBar1);
        userSeekBars[1] = findViewById(R.id.userSeekBar2);
        userSeekBars[2] = findViewById(R.id.userSeekBar3);

        userSeekBars[0].setOnSeekBarChangeListener(this);
        userSeekBars[1].setOnSeekBarChangeListener(this);
        userSeekBars[2].setOnSeekBarChangeListener(this);

        tabViews[0] = findViewById(R.id.tvTX0);
        tabViews[1] = findViewById(R.id.tvTX1);
        tabViews[2] = findViewById(R.id.tvTX2);
        tabViews[3] = findViewById(R.id.tvTX3);
        tabViews[4] = findViewById(R.id.tvTX4);

        tabViews[0].setOnClickListener(this);
        tabViews[1].setOnClickListener(this);
        tabViews[2].setOnClickListener(this);
        tabViews[3].setOnClickListener(this);
        tabViews[4].setOnClickListener(this);

        advSettingButton = findViewById(R.id.btnAdvSetting);

        userSeekBarPanel = findViewById(R.id.userSeekBarPanel);
        userSettingButton = findViewById(R.id.btnUserSetting);
        // The user bar panel starts hidden and openSetting toggles it. The advanced button stays
        // gone until the rapid-tap gesture in onClick.
        userSeekBarPanel.setVisibility(View.INVISIBLE);

        advSettingButton.setVisibility(View.GONE);

        aboutPanel = findViewById(R.id.aboutPanel);
        aboutText = findViewById(R.id.tvAbout);
        aboutText.setMovementMethod(ScrollingMovementMethod.getInstance());
        effectPanel = findViewById(R.id.effectPanel);

        slideOutAnimation = AnimationUtils.loadAnimation(this, R.anim.push_top_out);

        // The detector must exist before the first touch, because TouchListener passes every event
        // to it.
        gestureDetector = new GestureDetector(this, new GestureListener(this));
        glView.setOnTouchListener(new TouchListener(this));

        // Starts the first idle countdown for panelHideTask.
        onPanelUpdated();
    }

    /**
     * Does nothing before the first showProgress; after that it dismisses the latest dialog.
     */
    final void dismissProgress(){
        if(progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Makes sure DCIM/LemonCamera exists under external storage and returns a new path there of
     * the form <timestamp>.jpg. If the folder cannot be created, it shows a toast and returns
     * null.
     */
    private String buildSavePath(){
        File dirPath = new File(getSdCardPath() + File.separator + "DCIM/LemonCamera/");
        if(!dirPath.exists()){
            // The result of mkdirs is not used; the folder's existence is checked again instead.
            dirPath.mkdirs();
            if(!dirPath.exists()){
                Toast.makeText(this, "Can't save image path:" + dirPath.getAbsolutePath(), Toast.LENGTH_SHORT).show();
                return null;
            }
        }
        String fileName = dateFormat.format(new Date());
        return dirPath.getAbsolutePath() +File.separator + fileName + ".jpg";
    }

    private void schedulePoll(){
        // The first poll comes 10 ms after the save request, and PreviewPoller then repeats every
        // 100 ms.
        handler.postDelayed(previewPollTask, 10);
    }

    /**
     * Does nothing until takePicture has set a path.
     */
    final void showPicture(){
        if(picturePath != null){
            ImageView imageView = findViewById(R.id.imageView);
            imageView.setImageURI(Uri.fromFile(new File(picturePath)));
            imagePanel.setVisibility(View.VISIBLE);
            imagePanel.startAnimation(AnimationUtils.loadAnimation(this, R.anim.push_top_in));
        }
    }

    private void updateParamText(){
        // With the default arrays and mode 0, in a locale that uses a dot, this gives
        // P1:(1.00,1.00,1.00) P2:(1.00,1.10,1.00) U:0.
        String text = String.format("P1:(%.02f,%.02f,%.02f) P2:(%.02f,%.02f,%.02f) U:%d", paramsA[0], paramsA[1], paramsA[2],  paramsB[0], paramsB[1], paramsB[2], mode);
        infoText.setText(text);
    }

    /**
     * The first run only stores the current time and does not check. Later runs check, and store
     * the time again, once more than seven days have passed.
     */
    private void checkUpdateIfDue(){
        final String SP_KEY_CHECK_DATE = "SP_KEY_CHECK_DATE";
        Date dateNow = new Date();
        SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
        long lastCheckTime = sharedPreferences.getLong(SP_KEY_CHECK_DATE, 0);
        if(lastCheckTime <= 0){
            sharedPreferences.edit().putLong(SP_KEY_CHECK_DATE, dateNow.getTime()).commit();
        }else {
            long duration = dateNow.getTime() - lastCheckTime;
            // 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms, which still fits in an int.
            if(duration > 7 * 24 * 60 * 60 * 1000){ //> 7 days, check update
                startUpdateCheck();
                sharedPreferences.edit().putLong(SP_KEY_CHECK_DATE, dateNow.getTime()).commit();
            }
        }
    }

    /**
     * With both fields null, it stays silent unless the check was manual. If either field is set,
     * it offers OK, which opens the download, and Cancel.
     */
    final void showUpdateDialog(){
        if(newVersion == null && downloadUrl == null){
            if(forceCheck){
                Toast.makeText(this, "Already latest version.", Toast.LENGTH_SHORT).show();
            }
        }else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("New version");
            builder.setMessage(newVersion);
            builder.setPositiveButton("OK", new UpdateOkListener(this));
            builder.setNegativeButton("Cancel", new UpdateCancelListener(this));
            builder.create().show();
        }
    }

    public String fetchFromServer(String path){
        String ip = httpGet("http://" + dnsHost + "/d?dn=" + host);
        String directUrl = "http://" + host + path;
        if(ip !=null && ip.length() > 7){ // use the resolved IP
            directUrl = "http://" + ip + path;
        }
        return httpGet(directUrl);
    }

    /**
     * Each path begins with the port, so fetchFromServer can append it to either a host name or an
     * address.
     */
    String dnsHost = "119.29.29.29";
    String host  ="v1.camera-host.example";
    String lemonPath = ":8080/lemon_fs?v=1";
    String versionPath = ":8080/lemon.version?v=1";

    @Override
    public void onCaptured() {
        // Reloads the current tab's preset, replacing any manual bar values.
        applyParams();
    }

    @Override
    public void onProgress(final int progress) {
        setDialogProgress(progress);
    }

    @Override
    public void onSaved(boolean failed) {
        // Posted through runOnUiThread, so the dialog, toast and picture work run on the UI thread
        // whichever thread reports the save.
        runOnUiThread(new SaveResultTask(this, failed));
    }

    /**
     * Copies the six preset values for effect selectedTab + 1: the first three go to paramsA and
     * the last three to paramsB. Both arrays are then sent to the renderer. getBase must return at
     * least six values here.
     */
    public void applyParams(){
        float[] presetBase = PresetTable.getBase(selectedTab + 1);
        paramsA[0] = presetBase[0];
        paramsA[1] = presetBase[1];
        paramsA[2] = presetBase[2];

        paramsB[0] = presetBase[3];
        paramsB[1] = presetBase[4];
        paramsB[2] = presetBase[5];

        renderer.setPoints(paramsA, paramsB);
    }

    public void changeCamera(View view){
        // CameraToggler runs 100 ms later on the UI handler.
        handler.postDelayed(new CameraToggler(this), 100);
    }

    public void checkUpdate(View view){
        // Marks the check as manual so that an up-to-date result is also shown.
        forceCheck = true;
        startUpdateCheck();
    }

    public void clickSetting(View view){
        // The text is refreshed first, so the panel opens showing the current values.
        updateParamText();
        boolean visible = seekBarPanel.getVisibility() == View.VISIBLE;
        if(visible){
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.push_top_out);
            seekBarPanel.startAnimation(animation);
        }else {
            seekBarPanel.startAnimation(AnimationUtils.loadAnimation(this, R.anim.push_top_in));
        }
        seekBarPanel.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
        lastInteractionTime = System.currentTimeMillis();
    }

    public void closeAbout(View view){
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.push_top_out);
        // The listener receives aboutPanel, which lets it act on the panel when the slide-out
        // animation ends.
        animation.setAnimationListener(new PanelHideListener(this, aboutPanel));
        aboutPanel.startAnimation(animation);
    }

    public void closeDisplayPicture(View view){
        imagePanel.setVisibility(View.INVISIBLE);
    }

    public void commitSuggest(View view){
        // Opens a mail chooser with a fixed recipient and subject.
        String[] mailto ={"feedback@mail.example"};
        String subject = "Suggest for LemonCamera";
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("plain/text");
        sendIntent.putExtra(Intent.EXTRA_EMAIL, mailto);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        startActivity(Intent.createChooser(sendIntent, "mail"));
    }

    public void showEffectPanel(){
        effectPanel.setVisibility(View.VISIBLE);
        effectPanel.startAnimation(AnimationUtils.loadAnimation(this, R.anim.push_top_in));
        // Also restarts the idle countdown that hides panels.
        lastInteractionTime = System.currentTimeMillis();
        onPanelUpdated();
    }

    public void onPanelUpdated(){
        // Removing the task before posting keeps at most one pending, so each call restarts the
        // full IDLE_TIME countdown.
        handler.removeCallbacks(panelHideTask);
        handler.postDelayed(panelHideTask, PanelHider.IDLE_TIME);
    }

    @Override
    public void onClick(View view) {
        // Any click routed here is matched against the tabs, and then counted for the rapid-tap
        // gesture.
        int index = -1;
        for(int i=0;i<tabViews.length;i++){
            if(view == tabViews[i]){
                index = i;
                break;
            }
        }
        if(index >= 0){
            selectedTab = index;
            selectTab(index);
        }

        lastInteractionTime = System.currentTimeMillis();
        // The window is measured from the click that reset the count. Clicks 2 to 6 within 2 s
        // raise tapCount from 0 to 5 without effect. Click 7 sees 5 > 4 and toggles the button,
        // and each later click inside the window toggles it again.
        if(System.currentTimeMillis() - lastTapTime > 2000){
            tapCount = 0;
            lastTapTime = System.currentTimeMillis();
        }else if (tapCount++ > 4){
            advSettingButton.setVisibility(advSettingButton.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on while this screen is visible.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_take_picture);

        glView = new CameraView(this);
        // The layout must be set and glView created before initViews adds glView to glPanel.
        initViews();

        this.checkUpdateIfDue();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_take_picture, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // CameraView.onPause also releases the renderer.
        glView.onPause();
        super.onPause();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        int index = -1;
        float fp = progress;
        for(int i=0;i<seekBars.length;i++){
            if(seekBar == seekBars[i]){
                index = i;
                break;
            }
        }
        if(index >= 0) {
            // Mode 0 applies both divisions, so progress 30 gives 30 / 3 / 10 = 1.0. Mode 1
            // divides only by 3, and mode 2 or higher uses progress unchanged.
            if(mode < 2) fp = fp / 3.0f;
            if(mode < 1) fp = fp / 10.0f;

            if(index > 2){
                // Indexes 3 to 5 map to paramsB[0] to paramsB[2].
                paramsB[index - 3] = fp;
            }else {
                paramsA[index] = fp;
            }

            updateParamText();
            renderer.setPoints(paramsA, paramsB);
            lastInteractionTime = System.currentTimeMillis();
        }

        index = -1;
        for(int i=0;i<userSeekBars.length;i++){
            if(seekBar == userSeekBars[i]){
                index = i;
                break;
            }
        }
        if(index >= 0){
            // A user bar matched no raw bar, so fp is the unscaled progress here. Progress 0, 50
            // and 100 give factor -1, 0 and 1; for example, 75 gives 0.5.
            float factor = (float) (((double)fp * 2 - 100) / 100);
            float[] base = PresetTable.getBase(selectedTab + 1);
            float[] delta = PresetTable.getDelta(selectedTab + 1);
            switch(index){
                case 0:
                    factor += 1;
                    // Bar 0 maps progress 0 to 100 onto 0 to 2.
                    paramsB[0] = factor;
                    break;
                case 1:
                    factor += 1;
                    // Bar 1 also covers 0 to 2, but a value of 1 becomes 0.99, so the midpoint
                    // sends 0.99.
                    if(factor > 0.999 && factor < 1.0001){
                        factor = 0.99f;
                    }
                    paramsB[1] = factor;
                    break;
                case 2:
                    // Bar 2 adds delta × factor to each base value. Indexes 0 to 2 go to paramsA
                    // and 3 to 5 to paramsB. Entries whose offset is near zero keep their current
                    // value. For example, base 1.0 with delta 0.4 at progress 75 gives 1.2.
                    if(base != null && delta != null){
                        for(int i=0;i < base.length; i++){
                            float u = delta[i] * factor;
                            if(u > -0.0001 && u < 0.00001){
                                continue;
                            }
                            float value = base[i] + u;
                            if(i > 2){
                                paramsB[i - 3] = value;
                            }else {
                                paramsA[i] = value;
                            }
                        }
                    }
                    break;
                default:

            }
            if(base == null || delta == null){
                // no preset: pass the last touch position instead
                float x = 0,y = 0;
                // Before the first touch, touchEvent is null and the position is (0, 0).
                if(touchEvent != null){
                    x = touchEvent.getX();
                    y = touchEvent.getY();
                }
                paramsA[0] = x;
                paramsA[1] = y;
            }
            renderer.setPoints(paramsA, paramsB);
        }
    }

    /**
     * Last event stored by TouchListener; this class reads only its coordinates.
     */
    MotionEvent touchEvent;

    GestureDetector gestureDetector;

    /**
     * Attached to the GL view in initViews, so clicks on the surface have no effect.
     */
    View.OnClickListener clickListener = new NoOpClickListener(this);

    @Override
    protected void onResume() {
        super.onResume();
        // Resuming only the view; the renderer's own state is handled inside CameraView.
        glView.onResume();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    public void openSetting(View view){
        // The button's selected state tracks whether the user bar panel is shown. Hiding waits for
        // the slide-out through PanelHideListener; showing makes the panel visible first so the
        // slide-in can be seen.
        if(userSettingButton.isSelected()) {

            Animation animation = AnimationUtils.loadAnimation(this, R.anim.push_bottom_out);
            animation.setAnimationListener(new PanelHideListener(this, userSeekBarPanel));

            userSeekBarPanel.startAnimation(animation);

            userSettingButton.setSelected(false);
        }else {
            userSeekBarPanel.setVisibility(View.VISIBLE);
            userSeekBarPanel.startAnimation(AnimationUtils.loadAnimation(this, R.anim.push_bottom_in));
            userSettingButton.setSelected(true);
        }
    }

    public void sharePicture(View view){
        // Shares the file at picturePath as a JPEG stream, so takePicture must have set
        // picturePath first.
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(picturePath)));
        shareIntent.setType("image/jpeg");
        startActivity(Intent.createChooser(shareIntent, "Share"));
    }

    public void showAbout(View view){
        aboutPanel.startAnimation(AnimationUtils.loadAnimation(this, R.anim.push_top_in));
        aboutPanel.setVisibility(View.VISIBLE);
    }

    public void takePicture(View view){
        // Progress then comes through onProgress and the result through onSaved. The poller closes
        // the dialog and shows the bottom panel once the renderer is idle.
        showProgress("Waiting...");
        picturePath = buildSavePath();
        renderer.setSavePath(picturePath);
        Toast.makeText(this, "Save to :" + picturePath, Toast.LENGTH_SHORT).show();
        schedulePoll();
    }
}
