/*
 * Tests the app's update check and its online effect download against a local HTTP server process
 * started per test from stubs/UpdateServer.java. serve launches that process and reads its port,
 * point aims the activity's lookup host and paths at it, and the helpers then drive the activity
 * through Host. Each helper joins the background thread that does the network work, then idles or
 * draws so the results reach the UI or renderer before the asserts run. The process lives in a
 * field and is destroyed after each test.
 */
package hi.gg.lemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;

/** The update check and the downloaded effect against the update server's stand-in, stubs/UpdateServer.java. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

    private Process server;

    /** Starts the stand-in on a free port, serving that folder, and returns the port. */
    private int serve(File folder) throws Exception {
        // Uses the java binary of the JVM running the tests to launch the server source file
        // directly.
        String java = new File(System.getProperty("java.home"), "bin/java").getPath();
        // Port "0" makes the server bind a free port. Merged stderr means an error line would be
        // read instead of the port line, and parseInt would then throw.
        server = new ProcessBuilder(java, "stubs/UpdateServer.java", "0", folder.getPath())
                .redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        // The server's first line is "Serving <folder> on port N", so the text after the last
        // space is the port; "Serving stubs on port 51234" gives 51234.
        return Integer.parseInt(line.substring(line.lastIndexOf(' ') + 1));
    }

    /** Points the DNS service and the update server at this machine. */
    private static void point(TakePictureActivity activity, int port) {
        // The server answers /d?dn= queries through this machine's resolver, so "localhost"
        // resolves to a loopback address. The paths carry the port and name files in the served
        // folder.
        activity.dnsHost = "127.0.0.1:" + port;
        activity.host = "localhost";
        activity.versionPath = ":" + port + "/lemon.version?v=1";
        activity.lemonPath = ":" + port + "/lemon_fs?v=1";
    }

    /**
     * point must run before the clicks, because the check starts on "Check update". Joining
     * VersionCheckThread and idling lets the dialog or toast appear before the asserts.
     */
    private static TakePictureActivity checkedByHand(int port) throws Exception {
        TakePictureActivity activity = Host.launch();
        point(activity, port);
        Host.click(activity, "About");
        Host.click(activity, "Check update");
        Host.join(VersionCheckThread.class);
        Host.idle();
        return activity;
    }

    @After
    public void stop() {
        // Null only when no server was started.
        if (server != null) {
            server.destroy();
        }
    }

    @Test
    public void newVersionShowsDialogAndOkOpensTheDownload() throws Exception {
        TakePictureActivity activity = checkedByHand(serve(new File("stubs")));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("New version", shadowOf(dialog).getTitle());
        // Line one of lemon.version is the dialog text with literal \n escapes, and line two is
        // the URL the OK button opens.
        String[] file = Files.readAllLines(new File("stubs/lemon.version").toPath()).toArray(new String[0]);
        assertEquals(file[0].replace("\\n", "\n"), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(file[1], download.getDataString());
    }

    @Test
    public void noVersionOnTheServerToastsLatest() throws Exception {
        // An empty folder makes lemon.version a 404.
        checkedByHand(serve(Files.createTempDirectory("empty").toFile()));

        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Already latest version.", ShadowToast.getTextOfLatestToast());
    }

    /** Launches with the last check that many days ago and says whether the update dialog came. */
    private boolean checkedAtStart(int port, int daysAgo) throws Exception {
        ActivityController<TakePictureActivity> controller = Host.controller();
        // Written before setup so the launch reads it. 24L keeps the product in long; 6 days is
        // 518,400,000 ms.
        controller.get().getSharedPreferences("TakePictureActivity", Context.MODE_PRIVATE).edit()
                .putLong("SP_KEY_CHECK_DATE", System.currentTimeMillis() - daysAgo * 24L * 3600 * 1000).commit();
        point(controller.get(), port);
        controller.setup();
        Host.join(VersionCheckThread.class);
        Host.idle();
        return ShadowAlertDialog.getLatestAlertDialog() != null;
    }

    @Test
    public void startChecksOnlyWhenTheLastCheckIsOverAWeekOld() throws Exception {
        int port = serve(new File("stubs"));
        assertFalse(checkedAtStart(port, 6));
        long lastCheck = RuntimeEnvironment.getApplication().getSharedPreferences("TakePictureActivity", Context.MODE_PRIVATE)
                .getLong("SP_KEY_CHECK_DATE", 0);
        // Proves the skipped start did not overwrite the stored date with the current time.
        assertTrue("a start without a check keeps its date", System.currentTimeMillis() - lastCheck > 5 * 24L * 3600 * 1000);
        assertTrue(checkedAtStart(port, 8));
    }

    /** Opens the last tab, lets its download finish, and draws the next frame. */
    private static TakePictureActivity lastTabWithServerAt(int port) throws Exception {
        TakePictureActivity activity = Host.launch();
        // A surface and a first frame must exist before the tap. The frame after the join compiles
        // the downloaded shader.
        Host.createSurface(activity);
        Host.drawFrame(activity);
        point(activity, port);
        Host.tap(activity, 10, 10);
        Host.click(activity, "Online");
        Host.join(ServerSyncThread.class);
        Host.drawFrame(activity);
        return activity;
    }

    @Test
    public void lastTabCompilesTheDownloadedShaderIntoSlotSix() throws Exception {
        TakePictureActivity activity = lastTabWithServerAt(serve(new File("stubs")));

        assertEquals(6, activity.renderer.effectIndex);
        assertTrue(Host.<int[]>field(activity.renderer, "programIds")[6] > 0);
    }

    @Test
    public void lastTabKeepsTheEffectWhenTheServerIsDown() throws Exception {
        int closed;
        // The port is bound and released at once, so nothing listens on it and connections are
        // refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        TakePictureActivity activity = lastTabWithServerAt(closed);

        // The effect stays at index 1, and program slot 6 is never filled.
        assertEquals(1, activity.renderer.effectIndex);
        assertEquals(0, Host.<int[]>field(activity.renderer, "programIds")[6]);
    }
}
