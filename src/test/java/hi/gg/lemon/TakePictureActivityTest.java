/*
 * Drives the camera activity end to end under Robolectric. Each test launches it, plays the GL
 * thread's surface and first frame, then acts as a user through Host, by tapping the preview and
 * clicking views by their text, and checks views, saved files, sent intents and the renderer's
 * private state read by reflection. The main looper's clock moves only when a test calls later(),
 * so posted hiders, pollers and animations run at exactly those points. Effect parameters are
 * compared as six floats, point1 then point2, against PresetTable.
 */
package hi.gg.lemon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Set;

import hi.gg.lemon.preset.PresetTable;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TakePictureActivityTest {

    private static final float E = 1e-5f;

    /**
     * This is the state right after start-up: the activity is launched, a 1080x1920 surface is
     * created, and one camera frame is drawn.
     */
    private TakePictureActivity started() {
        TakePictureActivity activity = Host.launch();
        Host.createSurface(activity);
        Host.drawFrame(activity);
        return activity;
    }

    private static int visibility(TakePictureActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    /**
     * The paused main looper moves its clock only when told, so posted hiders, pollers and
     * animation steps due within millis run here and none later.
     */
    private static void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Joins the first three values of a and of b into PresetTable's six-float layout; copyOf pads
     * to six, then b's values overwrite slots 3 to 5.
     */
    private static float[] cat(float[] a, float[] b) {
        float[] all = Arrays.copyOf(a, 6);
        System.arraycopy(b, 0, all, 3, 3);
        return all;
    }

    private static float[] params(TakePictureActivity activity) throws Exception {
        return cat(Host.field(activity.renderer, "point1"), Host.field(activity.renderer, "point2"));
    }

    @Test
    public void startsAndDrawsEffectOneWithPresetOne() throws Exception {
        TakePictureActivity activity = started();

        // Slots 0 to 4 hold linked programs once the first frame has been drawn.
        int[] programs = Host.field(activity.renderer, "programIds");
        for (int i = 0; i <= 4; i++) {
            assertTrue("program " + i, programs[i] > 0);
        }
        // Camera 0, the back one in Host's setup, is the one opened at start.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertFalse("the frame was drawn", Host.<Boolean>field(activity.renderer, "frameAvailable"));
        assertEquals(1, activity.renderer.effectIndex);
        // At start the sliders sit at 50, and the values equal preset 1's base unchanged.
        assertArrayEquals(PresetTable.getBase(1), params(activity), E);
    }

    @Test
    public void effectTabSelectsProgramPresetAndResetsSliders() throws Exception {
        TakePictureActivity activity = started();
        SeekBar strength = activity.findViewById(R.id.userSeekBar3);
        // The slider is moved away from 50 so that the reset checked below can be seen.
        strength.setProgress(80);

        // Host.click only finds visible views, so the tap first shows the effect panel that holds
        // the tabs.
        Host.tap(activity, 10, 10);
        Host.click(activity, "Mosaic");

        TextView[] tabs = activity.tabViews;
        int selected = activity.getColor(R.color.lable_text_selected);
        int normal = activity.getColor(R.color.panel_text_nomal);
        assertEquals(selected, tabs[1].getCurrentTextColor());
        assertEquals(activity.getColor(R.color.panel_lighter_gray), ((ColorDrawable) tabs[1].getBackground()).getColor());
        assertEquals(normal, tabs[0].getCurrentTextColor());
        assertEquals(normal, tabs[4].getCurrentTextColor());
        // The effect index is the tab's position plus one, so tab 1 selects effect 2 and its base
        // preset.
        assertEquals(2, activity.renderer.effectIndex);
        assertArrayEquals(PresetTable.getBase(2), params(activity), E);
        // Every user slider, including the strength set to 80 above, is back at 50.
        for (int id : new int[] {R.id.userSeekBar1, R.id.userSeekBar2, R.id.userSeekBar3}) {
            assertEquals(50, ((SeekBar) activity.findViewById(id)).getProgress());
        }
    }

    @Test
    public void takePictureSavesWatermarkedJpegAndShowsIt() throws Exception {
        TakePictureActivity activity = started();

        Host.click(activity, "Shoot");
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        later(200); // the poller waits for the GL thread's save
        assertTrue(progress.isShowing());
        // A GL-side frame performs the pending save, after which the dialog closes and the picture
        // is shown.
        activity.renderer.onDrawFrame(null);

        File picture = new File(activity.picturePath);
        assertEquals(new File(Environment.getExternalStorageDirectory(), "DCIM/LemonCamera"), picture.getParentFile());
        Bitmap saved = BitmapFactory.decodeFile(picture.getPath());
        // The saved picture has the surface's 1080-pixel width.
        assertEquals(1080, saved.getWidth());
        // The frame reads back black here; the watermark's white shadow lights pixels at its baseline.
        boolean lit = false;
        // The loops search a strip near the bottom-left of the picture; & 0xff keeps the low byte
        // of the ARGB pixel, its blue channel, so a pixel counts as lit when blue is above 128.
        for (int x = 43; x < 600 && !lit; x++) {
            for (int y = 1850; y < 1885 && !lit; y++) {
                lit = (saved.getPixel(x, y) & 0xff) > 128;
            }
        }
        assertTrue("watermark drawn", lit);
        assertEquals(100, progress.getProgress());
        assertFalse(progress.isShowing());
        assertEquals(View.VISIBLE, visibility(activity, R.id.imagePanel));
        // The first broadcast asks the media scanner to index the new file by its file URI.
        Intent scan = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(picture), scan.getData());
    }

    @Test
    public void picturesTwelveHoursOrAMomentApartGetTheirOwnNames() throws Exception {
        SimpleDateFormat names = Host.field(started(), "dateFormat");
        long morning = new GregorianCalendar(2026, Calendar.JANUARY, 5, 1, 0, 0).getTimeInMillis();
        Set<String> taken = new HashSet<>();
        // The first two times clash under a 12-hour clock with no marker, and the last two clash
        // without milliseconds, so three distinct names require the pattern to separate both.
        for (long time : new long[] {morning, morning + 12 * 3600 * 1000, morning + 100}) {
            String name = names.format(new Date(time));
            assertFalse(name, name.contains(":")); // no colon on the memory card's file system
            taken.add(name);
        }
        assertEquals(3, taken.size());
    }

    @Test
    public void unwritablePictureToastsFailure() throws Exception {
        TakePictureActivity activity = started();
        File folder = new File(Environment.getExternalStorageDirectory(), "DCIM/LemonCamera");
        folder.getParentFile().mkdirs();
        assertTrue(folder.createNewFile()); // a file where the folder should be

        // The folder cannot be made over a plain file, so the save fails, a toast reports it, and
        // the image panel stays hidden.
        Host.click(activity, "Shoot");
        activity.renderer.onDrawFrame(null);

        assertEquals("Faild to save picture", ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, visibility(activity, R.id.imagePanel));
    }

    @Test
    public void sharesAndClosesThePicture() throws Exception {
        TakePictureActivity activity = started();
        Host.click(activity, "Shoot");
        activity.renderer.onDrawFrame(null);

        Host.click(activity, "Share");
        // The share goes through a chooser whose inner intent sends the saved file as a JPEG
        // stream.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/jpeg", share.getType());
        assertEquals(Uri.fromFile(new File(activity.picturePath)), share.getParcelableExtra(Intent.EXTRA_STREAM));

        // Host.click takes the first visible view with that text, so with only the image panel
        // open this reaches its close button.
        Host.click(activity, "Close");
        assertEquals(View.INVISIBLE, visibility(activity, R.id.imagePanel));
    }

    @Test
    public void changeCameraSwitchesBetweenBackAndFront() throws Exception {
        TakePictureActivity activity = started();
        activity.updating = true; // the last tab, without a download
        Host.tap(activity, 10, 10);
        // The last tab is selected so that the switch below has a non-default tab to reset.
        Host.click(activity, "Online");
        Camera back = Host.field(activity.renderer, "camera");

        Host.click(activity, "Switch");
        // The switch completes on the main looper, and 100 ms of clock lets it run before the
        // release is checked.
        later(100);
        assertTrue(shadowOf(back).isReleased());
        assertEquals(0, activity.selectedTab);
        assertEquals(1, activity.renderer.effectIndex);
        // A new surface opens the other camera, id 1, the front one, with its mirrored quad.
        Host.createSurface(activity);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        float[] quad = new float[8];
        Host.<java.nio.FloatBuffer>field(activity.renderer, "positionBuffer").get(quad);
        assertArrayEquals(new float[] {-1, 1, -1, -1, 1, 1, 1, -1}, quad, E);

        Host.click(activity, "Switch");
        later(100);
        Host.createSurface(activity);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void userSlidersSetContrastBrightnessAndStrength() throws Exception {
        TakePictureActivity activity = started();
        View button = activity.findViewById(R.id.btnUserSetting);
        button.performClick();
        assertEquals(View.VISIBLE, visibility(activity, R.id.userSeekBarPanel));
        assertTrue(button.isSelected());
        SeekBar contrast = activity.findViewById(R.id.userSeekBar1);
        SeekBar brightness = activity.findViewById(R.id.userSeekBar2);
        SeekBar strength = activity.findViewById(R.id.userSeekBar3);

        contrast.setProgress(75);
        brightness.setProgress(60);
        brightness.setProgress(50);
        // Strength 100 is factor 1, so every value starts out as base plus delta before contrast
        // and brightness are set apart.
        strength.setProgress(100);
        float[] expected = PresetTable.getBase(1);
        float[] delta = PresetTable.getDelta(1);
        for (int i = 0; i < 6; i++) {
            expected[i] += delta[i];
        }
        // Contrast 75 matches 1 + (75 − 50) / 50 = 1.5, and brightness, moved to 60 and back to
        // 50, is expected at 0.99 rather than the base 1.1.
        expected[3] = 1.5f;
        expected[4] = 0.99f;
        assertArrayEquals(expected, params(activity), E);

        activity.updating = true; // the last tab, without a download
        Host.tap(activity, 10, 10);
        Host.click(activity, "Online");
        // On the last tab, a tap's position lands in point1's x and y in view pixels, and the
        // strength slider leaves it there.
        Host.tap(activity, 100, 200);
        strength.setProgress(20);
        float[] touched = Host.field(activity.renderer, "point1");
        assertEquals(100, touched[0], E);
        assertEquals(200, touched[1], E);

        button.performClick();
        // The slide-out runs on the looper clock; after 1000 ms the panel is hidden and the button
        // is deselected.
        later(1000);
        assertEquals(View.INVISIBLE, visibility(activity, R.id.userSeekBarPanel));
        assertFalse(button.isSelected());
    }

    @Test
    public void quickTapsShowAdvancedSliders() throws Exception {
        TakePictureActivity activity = started();
        View advanced = activity.findViewById(R.id.btnAdvSetting);
        Host.tap(activity, 10, 10);
        // Six clicks with no clock movement keep the advanced button gone, and the seventh reveals
        // it.
        for (int i = 0; i < 6; i++) {
            Host.click(activity, "Sketch");
        }
        assertEquals(View.GONE, advanced.getVisibility());
        Host.click(activity, "Sketch");
        assertEquals(View.VISIBLE, advanced.getVisibility());
        later(100); // laid out again: the bottom row's labels still take one line each
        ViewGroup row = activity.findViewById(R.id.bottomPanel);
        for (int i = 0; i < row.getChildCount(); i++) {
            if (row.getChildAt(i) instanceof Button) {
                assertEquals(1, ((Button) row.getChildAt(i)).getLineCount());
            }
        }

        advanced.performClick();
        assertEquals(View.VISIBLE, visibility(activity, R.id.seekBarPanel));
        ((SeekBar) activity.findViewById(R.id.seekBar1)).setProgress(30);
        ((SeekBar) activity.findViewById(R.id.seekBar6)).setProgress(60);
        // seekBar1 at 30 and seekBar6 at 60 give p1.x 1.0 and p2.z 2.0.
        float[] values = params(activity);
        assertEquals(1.0f, values[0], E);
        assertEquals(2.0f, values[5], E);
        String text = ((TextView) activity.findViewById(R.id.textView)).getText().toString();
        // The readout shows p1 first and p2 last, each value with two decimals.
        assertTrue(text, text.startsWith("P1:(1.00,") && text.contains(",2.00) U:0"));
        advanced.performClick();
        assertEquals(View.INVISIBLE, visibility(activity, R.id.seekBarPanel));
    }

    @Test
    public void aboutPanelAndFeedbackMail() throws Exception {
        TakePictureActivity activity = started();
        Host.click(activity, "About");
        assertEquals(View.VISIBLE, visibility(activity, R.id.aboutPanel));

        // Feedback opens a chooser around a send intent with a fixed recipient and subject.
        Host.click(activity, "Feedback");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"feedback@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Suggest for LemonCamera", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        Host.click(activity, "Close");
        // Close hides the about panel once its animation has had 1000 ms of clock.
        later(1000);
        assertEquals(View.INVISIBLE, visibility(activity, R.id.aboutPanel));
    }

    @Test
    public void autoFocusTakesContinuousFocusOnlyOnSuccess() throws Exception {
        TakePictureActivity activity = started();
        Camera camera = Host.field(activity.renderer, "camera");
        String before = camera.getParameters().getFocusMode();

        shadowOf(camera).invokeAutoFocusCallback(false, camera);
        assertFalse(activity.renderer.autoFocus);
        assertEquals(before, camera.getParameters().getFocusMode());

        // A fresh FocusCallback is registered so that the success reaches the renderer, and
        // success turns on the flag and continuous-picture focus.
        camera.autoFocus(new FocusCallback(activity.renderer));
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        assertTrue(activity.renderer.autoFocus);
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, camera.getParameters().getFocusMode());
    }

    @Test
    @Config(instrumentedPackages = "hi.gg.lemon") // the app reads the looper's clock as System.currentTimeMillis
    public void tapShowsEffectPanelUntilIdleAndMenuHoldsSettings() throws Exception {
        TakePictureActivity activity = started();
        assertEquals(View.INVISIBLE, visibility(activity, R.id.effectPanel));
        Host.tap(activity, 10, 10);
        assertEquals(View.VISIBLE, visibility(activity, R.id.effectPanel));
        // The click at 2000 ms counts as interaction and restarts the idle count.
        later(2000);
        Host.click(activity, "Pencil");
        later(2000);
        // Only 2000 ms have passed since the click, which is under PanelHider's 3000 ms.
        assertEquals(View.VISIBLE, visibility(activity, R.id.effectPanel));
        later(1500); // 3 s without interaction, then the slide out
        // 3500 ms since the click is past IDLE_TIME, so PanelHider has started the slide-out and
        // its listener has made the panel invisible.
        assertEquals(View.INVISIBLE, visibility(activity, R.id.effectPanel));

        RoboMenu menu = new RoboMenu(activity);
        // The menu the activity builds must hold the settings item, and selecting it is reported
        // as handled.
        activity.onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.action_settings));
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.action_settings)));
    }
}
