/*
 * A GLSurfaceView that builds a CameraRenderer bound to itself, asks for an OpenGL ES 2 context
 * and draws only when asked. Pausing it also releases the renderer; the other overrides just
 * forward to GLSurfaceView.
 */
package hi.gg.lemon;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

public class CameraView extends GLSurfaceView {

    CameraRenderer renderer;

    CameraView(Context context) {
        super(context);

        renderer = new CameraRenderer(this);
        // GLSurfaceView requires the client version to be set before setRenderer.
        setEGLContextClientVersion(2);
        setRenderer(renderer);
        // Frames are drawn on requestRender or surface changes, not in a continuous loop.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    public CameraRenderer getRenderer() {
        return renderer;
    }

    @Override
    public void onPause() {
        super.onPause();
        renderer.release();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        super.surfaceChanged(holder, format, w, h);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        super.surfaceCreated(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        super.surfaceDestroyed(holder);
    }


}
