/*
 * Checks the renderer's geometry and frame logic with no device: each test launches the activity,
 * plays surface creation, and calls renderer methods directly, reading private fields through
 * Host's reflection helpers. Preview sizes are fed through the shadow camera's parameters, and one
 * test swaps the render target and drawer for fakes that record the order of calls.
 */
package hi.gg.lemon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import hi.gg.lemon.gl.RenderTarget;
import hi.gg.lemon.gl.ScreenDrawer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraRendererTest {

    private static final float E = 1e-5f;
    private TakePictureActivity activity;
    private CameraRenderer renderer;
    private Camera.Parameters parameters;

    @Before
    public void start() throws Exception {
        activity = Host.launch();
        renderer = activity.renderer;
        Host.createSurface(activity);
        // The tests change and read this Parameters object and expect the renderer's preview
        // choice to show in it.
        parameters = Host.<Camera>field(renderer, "camera").getParameters();
    }

    private void previewSizes(int... widthsAndHeights) {
        // The supported list starts empty and then gets the width/height pairs in the given order,
        // and the cases below depend on that order.
        shadowOf(parameters).initSupportedPreviewSizes();
        for (int i = 0; i < widthsAndHeights.length; i += 2) {
            shadowOf(parameters).addSupportedPreviewSize(widthsAndHeights[i], widthsAndHeights[i + 1]);
        }
    }

    private float[] corners(String buffer) throws Exception {
        float[] corners = new float[8];
        // duplicate reads the eight floats without moving the renderer's own buffer position,
        // which GL reads from later.
        Host.<FloatBuffer>field(renderer, buffer).duplicate().get(corners);
        return corners;
    }

    @Test
    public void previewSizeIsTheOneBeforeTheFirstSmallerThanTheSurface() {
        previewSizes(1920, 1080, 1280, 720, 640, 480);

        // Neither 1920x1080 nor 1280x720 is smaller than 1280x720, but 640x480 is, so the size
        // before it, 1280x720, is chosen.
        renderer.onSurfaceChanged(null, 1280, 720);
        assertEquals(1280, parameters.getPreviewSize().width);
        renderer.onSurfaceChanged(null, 2000, 2000); // the first is already smaller
        assertEquals(1920, parameters.getPreviewSize().width);
        renderer.onSurfaceChanged(null, 600, 400); // none is smaller
        assertEquals(640, parameters.getPreviewSize().width);
    }

    @Test
    public void textureIsCroppedToTheSurfaceShape() throws Exception {
        previewSizes(1280, 720);

        renderer.onSurfaceChanged(null, 1080, 2160); // taller than the preview: y is trimmed
        // y keeps 0.96875 − 0.03125 = 0.9375 of the texture, centred, while x spans the full 0 to
        // 1.
        assertArrayEquals(new float[] {1, 0.96875f, 0, 0.96875f, 1, 0.03125f, 0, 0.03125f},
                corners("texCoordBuffer"), E);
        renderer.onSurfaceChanged(null, 1000, 1000); // wider: x is trimmed
        // The width kept is 0.78125 − 0.21875 = 0.5625, which is 720/1280, centred on the frame.
        assertArrayEquals(new float[] {0.78125f, 1, 0.21875f, 1, 0.78125f, 0, 0.21875f, 0},
                corners("texCoordBuffer"), E);
    }

    @Test
    public void backQuadIsTurnedAQuarterAndFrontQuadIsMirrored() throws Exception {
        renderer.onSurfaceChanged(null, 1080, 1920);
        // The back camera is the default, and its strip runs (-1,-1), (-1,1), (1,-1), (1,1):
        // ScreenDrawer's full quad with x and y swapped.
        assertArrayEquals(new float[] {-1, -1, -1, 1, 1, -1, 1, 1}, corners("positionBuffer"), E);

        renderer.setCameraFacing(Camera.CameraInfo.CAMERA_FACING_FRONT);
        // onSurfaceChanged is called again so the quad is rebuilt for the front facing.
        renderer.onSurfaceChanged(null, 1080, 1920);
        // Each y of the back corners is negated, which mirrors the picture.
        assertArrayEquals(new float[] {-1, 1, -1, -1, 1, 1, 1, -1}, corners("positionBuffer"), E);
    }

    @Test
    public void effectFiveDrawsThroughTheRenderTarget() throws Exception {
        List<String> calls = new ArrayList<>();
        // The fakes record their calls in order, and the real RenderTarget constructor still runs
        // its GL setup.
        Host.set(renderer, "pingBuffer", new RenderTarget(512) {
            @Override public void bind() { calls.add("bind"); }
            @Override public void unbind() { calls.add("unbind"); }
            @Override public int getTextureId() { return 42; }
        });
        Host.set(renderer, "drawer", new ScreenDrawer() {
            @Override public void draw(int texture, FloatBuffer vertices, FloatBuffer texCoords) {
                calls.add("draw " + texture + " " + vertices + " " + texCoords);
            }
            @Override public void finish() { calls.add("finish"); }
        });

        renderer.setEffectIndex(5);
        Host.drawFrame(activity);
        renderer.setEffectIndex(1);
        Host.drawFrame(activity);
        // Effect 1's frame adds nothing, so only effect 5 goes through the target and drawer: it
        // renders into the target, returns to the screen, then draws texture 42 with null buffers,
        // which means the full-screen quad.
        assertEquals(Arrays.asList("bind", "unbind", "draw 42 null null", "finish"), calls);
        assertTrue("effect 5 has its program", Host.<int[]>field(renderer, "programIds")[5] > 0);
    }

    @Test
    public void workIsPendingOnlyUntilTheNextFrame() {
        Host.drawFrame(activity);
        assertFalse(renderer.hasPendingWork());

        Host.click(activity, "Shoot");
        // Both a pending shot and a new fragment shader count as work until a frame runs.
        renderer.setFragmentShader("void main() {}");
        assertTrue(renderer.hasPendingWork());
        Host.drawFrame(activity);
        assertFalse(renderer.hasPendingWork());
    }

    @Test
    public void releaseForgetsTheSlotSixProgramOfTheDeadContext() throws Exception {
        renderer.setFragmentShader("void main() {}");
        Host.drawFrame(activity);
        int[] programs = Host.field(renderer, "programIds");
        assertTrue(programs[6] > 0);

        renderer.release();
        // programs is the array read before release, so the 0 shows that release clears the slot
        // in that same array.
        assertEquals(0, programs[6]);
        assertFalse(Host.<Boolean>field(renderer, "initialized"));
    }
}
