/*
 * Renders a live camera preview through a GLSurfaceView. The camera writes into an external OES
 * texture through a SurfaceTexture, and each frame is drawn as a four-vertex triangle strip
 * through one of seven shader programs picked by effectIndex. onSurfaceCreated compiles programs 0
 * to 5 and then calls startCamera. onSurfaceChanged picks a preview size and builds the position
 * and cropped texture-coordinate buffers. onFrameAvailable raises a flag and asks for a render,
 * which onDrawFrame consumes. The setters only store values, such as the save path, the custom
 * fragment shader and the points, and the next onDrawFrame reads them on the GL thread.
 */
package hi.gg.lemon;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;

import hi.gg.lemon.gl.GlUtil;
import hi.gg.lemon.gl.RenderTarget;
import hi.gg.lemon.gl.ScreenDrawer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Serves both as the GLSurfaceView renderer, whose callbacks run on the GL thread, and as the
 * SurfaceTexture frame listener. The two sides meet only through frameAvailable, which is guarded
 * by this object's monitor.
 */
public class CameraRenderer
        implements SurfaceTexture.OnFrameAvailableListener, GLSurfaceView.Renderer{

    /**
     * Shared by every program. It passes each 2D position straight to clip space with z 0 and w 1
     * and forwards the per-vertex texture coordinate unchanged, so every effect happens in the
     * fragment stage. A custom fragment shader must read the varying texCoord to line up with it.
     */
    private final String vertexShader =
            "attribute vec2 vPosition;\n"
                    + "attribute vec2 vTexCoord;\n"
                    + "varying vec2 texCoord;\n"
                    + "void main() {\n"
                    + "  texCoord = vTexCoord;\n"
                    + "  gl_Position = vec4 ( vPosition.x, vPosition.y, 0.0, 1.0 );\n"
                    + "}";
    /**
     * Plain pass-through that samples the external camera texture at texCoord; programs 0 and 5
     * use it.
     */
    private final String fragmentShader =
            "#extension GL_OES_EGL_image_external : require\n"
                    + "precision mediump float;\n"
                    + "uniform samplerExternalOES sTexture;\n"
                    + "varying vec2 texCoord;\n"
                    + "void main() {\n"
                    + "  gl_FragColor = texture2D(sTexture,texCoord);\n"
                    + "}";
    /**
     * Index into programIds, read by every onDrawFrame; valid values are 0 to 6. Slot 5 renders
     * through pingBuffer. Slot 6 is the custom shader slot, which onDrawFrame selects on its own
     * after compiling a pending fragment shader.
     */
    int effectIndex = 1;
    /**
     * Program names by effect. onSurfaceCreated fills slots 0 to 5, and onDrawFrame fills slot 6
     * from pendingFragmentShader. clearState resets slot 6 to 0, so the delete guarded by a
     * positive id skips the old name.
     */
    private int[] programIds = new int[7];
    private int cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
    private CameraView glView;
    /**
     * Opened in startCamera and set to null by release; onSurfaceChanged reads and restarts it.
     */
    private Camera camera;
    /**
     * Wraps cameraTextures[0]; created in startCamera and released and nulled by release.
     */
    private SurfaceTexture surfaceTexture;
    /**
     * Single texture name bound as GL_TEXTURE_EXTERNAL_OES. The SurfaceTexture streams camera
     * frames into it, and onDrawFrame samples it on unit 0.
     */
    private int[] cameraTextures;
    /**
     * Set by onFrameAvailable and cleared by onDrawFrame, both under this object's monitor.
     * onDrawFrame draws nothing while it is false.
     */
    private boolean frameAvailable = false;
    /**
     * Chosen preview size, used only to derive camRatio in onSurfaceChanged. Both stay 0 until a
     * supported size is picked.
     */
    private int previewWidth;
    private int previewHeight;
    /**
     * Last surface size from onSurfaceChanged; captures read exactly this rectangle.
     */
    private int surfaceWidth;
    private int surfaceHeight;
    /**
     * Built in onSurfaceChanged, so that callback must run before the first onDrawFrame. Each
     * holds four vertices of two floats, matched by index: vertex k of texCoordBuffer is drawn at
     * vertex k of positionBuffer.
     */
    private FloatBuffer positionBuffer;
    private FloatBuffer texCoordBuffer;
    /**
     * Scatter maps for permuteCoords that move whole (x, y) vertices; row k serves a rotation of
     * (k+1)*90 degrees. Row 0 sends vertex 0 to slot 2, 1 to 0, 2 to 3 and 3 to 1. Row 1 reverses
     * the vertex order. Row 2 sends 0 to 1, 1 to 3, 2 to 0 and 3 to 2.
     */
    private static int[][] rotationMaps = new int[][]{
            {4, 5, 0, 1, 6, 7, 2, 3},
            {6, 7, 4, 5, 2, 3, 0, 1},
            {2, 3, 6, 7, 0, 1, 4, 5}
    };
    /**
     * Scatter maps for mirrorCoords, indexed by rotation/90. Rows 0 and 2 swap only the x values
     * of vertices 0 and 2 and of vertices 1 and 3, leaving every y in place. Rows 1 and 3 swap the
     * y values of the same pairs instead.
     */
    private static int[][] flipMaps = new int[][]{
            {4, 1, 6, 3, 0, 5, 2, 7},
            {0, 5, 2, 7, 4, 1, 6, 3},
            {4, 1, 6, 3, 0, 5, 2, 7},
            {0, 5, 2, 7, 4, 1, 6, 3}
    };
    /**
     * Offscreen target for effect 5. onDrawFrame binds it, draws the camera image into it, unbinds
     * it and hands its texture to drawer.
     */
    private RenderTarget pingBuffer;
    private RenderTarget pongBuffer;
    private ScreenDrawer drawer;
    /**
     * Overlay texture names. Slot k is bound to texture unit k+1 for the uniform ext_tex (k = 0)
     * or ext_tex1 to ext_tex4. All stay -1 until initTextures loads them.
     */
    private int[] overlayTextures = new int[] {-1, -1, -1, -1, -1};

    /**
     * Three-float arrays sent as the uniforms p1 and p2. Programs 1 to 4 read p2.x as contrast and
     * p2.y as brightness. setPoints keeps the caller's arrays. Under effect 6, onDrawFrame writes
     * the elapsed seconds into point1[2], so the caller's array changes and must have at least
     * three entries.
     */
    private float[] point1;
    private float[] point2;
    /**
     * Uniform screen_size. onSurfaceChanged replaces the first two entries with the surface width
     * and height; the third stays 0.
     */
    private float[] screenSize = new float[] {1000.0f,2000.0f,0.0f};

    /**
     * Construction time; onDrawFrame turns the time since then into seconds for effect 6.
     */
    private long startTime;
    /**
     * End of the previous frame's pacing, used to keep frames at least 50 ms apart. It is 0 before
     * the first frame, so the first frame never sleeps.
     */
    private long lastFrameTime;
    /**
     * Optional. During a save it receives progress 10, 50, 99 and 100, then onSaved; it also
     * receives onCaptured at the end of onSurfaceCreated.
     */
    CaptureListener progressListener;
    /**
     * Non-null while a save is requested; the next onDrawFrame writes the JPEG there and clears
     * it.
     */
    private String pendingSavePath = null;

    /**
     * Set true at the end of onSurfaceCreated and false by clearState.
     */
    private boolean initialized = false;
    /**
     * Drawable resource to load into overlay slot 0 on the next frame that has a camera image.
     * Values of 0 or below mean none, and -1 is the idle value.
     */
    private int pendingOverlayResId = -1;

    boolean enabled = false;
    boolean autoFocus = false;
    /**
     * Scans ids from 0 and returns the first camera whose facing matches, or -1 when none does.
     */
    private int findCameraId(int facing){
        int n = Camera.getNumberOfCameras();
        for (int i = 0; i < n; i++) {
            Camera.CameraInfo ci = new Camera.CameraInfo();
            Camera.getCameraInfo(i, ci);
            if (ci.facing == facing){
                Log.d("CameraRenderer", "Camera found");
                return i;
            }
        }
        return -1;
    }

    /**
     * Rotation must be 0, 90, 180 or 270. A rotation of 0 returns the very same array; 90, 180 and
     * 270 pick rotationMaps rows 0, 1 and 2 and return a new array.
     */
    private float[] rotateCoords(float[] in,int rotation){
        if (rotation == 0) return in;
        final int idx=rotation/90-1;
        return permuteCoords(in,rotationMaps[idx]);
    }

    /**
     * Rotation picks the flipMaps row, with 0 to 270 mapping to rows 0 to 3. With mirrorX false,
     * the input array itself comes back.
     */
    private float[] mirrorCoords(float[] in, boolean mirrorX, int rotation){
        if (mirrorX){
            final int idx = rotation/90;
            return permuteCoords(in,flipMaps[idx]);
        }
        return in;
    }

    /**
     * Scatters rather than gathers: entry i lands at index corder[i]. corder must be a permutation
     * of 0 to in.length-1, or some result slots stay 0. Example: in {a,b,c,d,e,f,g,h} with
     * rotationMaps[0] gives {c,d,g,h,a,b,e,f}.
     */
    private float[] permuteCoords(float[] in, int[] corder){
        float[] res=new float[in.length];
        for (int i = 0 ; i < in.length ; i++){
            res[corder[i]]=in[i];
        }
        return res;
    }

    /**
     * Keeps the view for texture loading and render requests, and starts the clock behind effect
     * 6's time value.
     */
    CameraRenderer(CameraView v){
        glView = v;
        startTime = System.currentTimeMillis();
    }

    /**
     * Draws the caption onto the bitmap in place, so the bitmap must be mutable. Text size is
     * height/50 and x is width/25, both using integer division. A 1080x1920 bitmap gives 38 px
     * text at x 43, with its baseline at y 1881.6, which is 98% of the height.
     */
    private void drawWatermark(Bitmap bitmap) {
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        int textSize = bitmap.getHeight() / 50;
        float x = bitmap.getWidth() / 25;
        float y = (float) (bitmap.getHeight() * 0.98);
        // A transparent fill leaves the pixels as they are under the default source-over mode.
        canvas.drawColor(Color.TRANSPARENT);
        paint.setColor(Color.BLACK);
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        // Gives the black text a white shadow of radius 2, offset one pixel right and down.
        paint.setShadowLayer(2, 1, 1, Color.WHITE);
        paint.setTextSize(textSize);
        canvas.drawText("来自:柠檬相机", x, y, paint);
    }

    /**
     * Needs a current GL context, so it runs only from startCamera on the GL thread. It creates
     * the external camera texture with linear filtering, then loads five drawables as overlay
     * textures.
     */
    private void initTextures(){
        cameraTextures = new int[1];
        GLES20.glGenTextures(1, cameraTextures, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, cameraTextures[0]);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                GL10.GL_TEXTURE_WRAP_S,GL10.GL_REPEAT);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                GL10.GL_TEXTURE_WRAP_T,GL10.GL_REPEAT);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                GL10.GL_TEXTURE_MIN_FILTER,GL10.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                GL10.GL_TEXTURE_MAG_FILTER,GL10.GL_LINEAR);

        // Loading order fixes which drawable each sampler sees. Programs 1 and 3 use slots 3, 2, 1
        // and 0 for luma bands from dark to light, and program 4 reads slot 0 for its background
        // and outline.
        overlayTextures[0] = GlUtil.loadTexture(glView, R.drawable.tsl1);
        overlayTextures[1] = GlUtil.loadTexture(glView, R.drawable.tsl2);
        overlayTextures[2] = GlUtil.loadTexture(glView, R.drawable.tsl3);
        overlayTextures[3] = GlUtil.loadTexture(glView, R.drawable.tsl4);
        overlayTextures[4] = GlUtil.loadTexture(glView, R.drawable.tsl5);
    }

    /**
     * Marks the renderer uninitialized and forgets the custom program id without deleting the
     * program object. The 0 keeps onDrawFrame from deleting that id when the next custom shader
     * arrives.
     */
    private void clearState(){
        initialized = false;
        programIds[6] = 0;
    }

    /**
     * Reads a w-by-h block from the current framebuffer, with its bottom-left corner at (x, y) in
     * GL window coordinates, so it must run on the GL thread. It returns a mutable top-down
     * ARGB_8888 bitmap.
     */
    public Bitmap readPixels(final int x,final int y,final int w,final int h){
        int[] glPixels = new int[w * h];
        int[] bitmapPixels = new int[w * h];
        IntBuffer ib = IntBuffer.wrap(glPixels);
        ib.position(0);
        GLES20.glReadPixels(x, y, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ib);
        // swap red and blue channels and flip the image vertically
        for (int i = 0; i < h; i++) {
            for (int j = 0; j < w; j++) {
                int pix = glPixels[i * w + j];
                // GL writes the bytes R, G, B, A in order. On a little-endian device these read
                // back as the int 0xAABBGGRR, while Bitmap expects 0xAARRGGBB. Example: bytes 11
                // 22 33 FF read as 0xFF332211 and become 0xFF112233. The signed right shift cannot
                // spread a sign bit, because the mask has already cleared the top byte.
                pix =  (pix & 0xFF00FF00) | ((pix & 0xFF) << 16)
                        | ((pix & 0xFF0000) >> 16);
                // GL returns rows bottom-up, so GL row i becomes bitmap row h-i-1; with h = 3, row
                // 0 goes to row 2.
                bitmapPixels[(h - i - 1) * w + j] = pix;

            }
        }
        // createBitmap from an int array yields an immutable bitmap, and drawWatermark's Canvas
        // needs a mutable one, hence the copy.
        return Bitmap.createBitmap(bitmapPixels, w, h, Bitmap.Config.ARGB_8888)
                .copy(Bitmap.Config.ARGB_8888 , true);
    }

    /**
     * Must follow startCamera, since it dereferences surfaceTexture and camera. The listener is
     * detached first so no further frame callback requests a render against a released texture. GL
     * programs and textures are left in place.
     */
    public void release(){
        frameAvailable = false;
        surfaceTexture.setOnFrameAvailableListener(null);
        surfaceTexture.release();
        surfaceTexture = null;
        // Preview stops before the camera is released. Pending shader and overlay requests are
        // then dropped, so they do not apply after a restart.
        camera.stopPreview();
        camera.release();
        camera = null;
        pendingFragmentShader = null;
        pendingOverlayResId = -1;
        clearState();
    }

    /**
     * Stored only; the next onDrawFrame uses it to index programIds, so it must be 0 to 6.
     */
    public void setEffectIndex(final int i) {
        effectIndex = i;
    }

    public void setProgressListener(final CaptureListener p) {
        progressListener = p;
    }

    /**
     * The save runs at the start of the next onDrawFrame, before that call clears or draws
     * anything. It therefore reads whatever the framebuffer holds at that moment.
     */
    public void setSavePath(final String path) {
        pendingSavePath = path;
    }

    /**
     * Both arrays are kept by reference, so later changes to them reach the next draw.
     */
    public void setPoints(final float[] p1, final float[] p2) {
        point1 = p1;
        point2 = p2;
    }

    /**
     * Returns false only when opening the file or compressing throws. Errors from flush or close
     * are printed, and the result stays true. JPEG quality is 50. Progress goes to 50 after the
     * read and caption, 99 after compression and 100 at the end.
     */
    public boolean captureFrame(final int x, final int y, final int w, final int h, final String path) {
        Bitmap freezeFrame = readPixels( x, y, w, h);
        drawWatermark(freezeFrame);
        if (progressListener != null) {
            progressListener.onProgress(50);
        }
        try {
            FileOutputStream out = new FileOutputStream(path);
            freezeFrame.compress(Bitmap.CompressFormat.JPEG, 50, out);
            if (progressListener != null) {
                progressListener.onProgress(99);
            }
            try {
                out.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        if (progressListener != null) {
            progressListener.onProgress(100);
        }
        return true;
    }


    /**
     * Takes effect at the next startCamera and onSurfaceChanged. onSurfaceChanged mirrors the
     * image only for CAMERA_FACING_FRONT.
     */
    public void setCameraFacing(final int facing) {
        cameraFacing = facing;
    }

    /**
     * Fragment source for slot 6. The next onDrawFrame that has a camera frame links it with
     * vertexShader on the GL thread. It can declare samplerExternalOES sTexture and the optional
     * uniforms ext_tex to ext_tex4, p1, p2 and screen_size. Any it omits are skipped, because
     * their locations come back as -1.
     */
    private String pendingFragmentShader;

    /**
     * Stored only, because shader compilation needs the GL thread.
     */
    public void setFragmentShader(final String shader) {
        pendingFragmentShader = shader;
    }

    /**
     * Runs on the GL thread from onSurfaceCreated. The texture must exist before the
     * SurfaceTexture wraps it, and the listener is set before the preview starts, so the first
     * frame already raises frameAvailable. Returns false only when setPreviewTexture throws
     * IOException; a RuntimeException from Camera.open propagates.
     */
    public boolean startCamera() {
        initTextures();
        surfaceTexture = new SurfaceTexture(cameraTextures[0]);
        surfaceTexture.setOnFrameAvailableListener(this);

        try {
            final int id = findCameraId(cameraFacing);
            camera = Camera.open(id);
            camera.setPreviewTexture(surfaceTexture);
            camera.startPreview();
        } catch (IOException ioe){
            return false;
        }
        // Autofocus is requested only after startPreview, because the camera accepts it only while
        // the preview runs.
        camera.autoFocus(new FocusCallback(this));
        // Opaque yellow; glClear fills the frame with it before each draw.
        GLES20.glClearColor(1.0f, 1.0f, 0.0f, 1.0f);
        return true;
    }

    /**
     * True while a save path, a positive overlay resource id or a custom shader still waits for
     * onDrawFrame.
     */
    public boolean hasPendingWork() {
        return pendingSavePath != null || pendingOverlayResId > 0 || pendingFragmentShader != null;
    }

    /**
     * Serves a pending save first, then latches the newest camera image or returns if there is
     * none. It then applies a pending overlay or shader, sets up the chosen program and draws the
     * strip. Because the early return comes after the save, a save runs even without a new camera
     * frame, while overlay and shader changes wait for one.
     */
    @Override
    public void onDrawFrame(final GL10 glUnused){
        if (pendingSavePath != null) {
            if (progressListener != null) {
                progressListener.onProgress(10);
            }
            // Captures the whole surface from its bottom-left corner.
            boolean saved = captureFrame(0, 0, surfaceWidth, surfaceHeight, pendingSavePath);
            // Cleared even when the save failed, so a failed save is not retried.
            pendingSavePath = null;
            if (progressListener != null) {
                // onSaved receives true when the save failed.
                progressListener.onSaved(!saved);
            }
        }
        // Shares the monitor with onFrameAvailable, so a callback cannot slip between reading and
        // clearing the flag. A callback that arrives meanwhile waits and sets the flag for the
        // next draw. The pacing sleep below also holds this monitor, so frame callbacks block
        // during it.
        synchronized(this){
            if (!frameAvailable) return;
            // Latches the newest camera image into cameraTextures[0]; this must run on the GL
            // thread that owns the texture.
            surfaceTexture.updateTexImage();
            frameAvailable = false;
            long frameTimeMillis = System.currentTimeMillis() - lastFrameTime;
            // Caps the rate near 20 frames per second: if 30 ms have passed since the last frame,
            // it sleeps 20 ms. A difference of 0 or below skips the sleep.
            if(frameTimeMillis < 50 && frameTimeMillis>0) {
                try {
                    Thread.sleep(50 - frameTimeMillis);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            lastFrameTime = System.currentTimeMillis();
        }
        // Only overlay slot 0 can be replaced. The old texture is deleted only when its name is
        // positive, so the -1 placeholder never reaches glDeleteTextures.
        if(pendingOverlayResId > 0) {
            if(overlayTextures[0]>0)GLES20.glDeleteTextures(1, overlayTextures,0);
            overlayTextures[0] = GlUtil.loadTexture(glView,pendingOverlayResId);
            pendingOverlayResId = -1;
        }
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // Compiled here because compilation needs the GL context. The previous custom program is
        // deleted first, and the effect switches to slot 6 so the new shader shows at once.
        if (pendingFragmentShader != null){
            if (programIds[6] > 0) {
                GLES20.glDeleteProgram(programIds[6]);
            }
            programIds[6] = GlUtil.createProgram(vertexShader, pendingFragmentShader);
            pendingFragmentShader = null;
            effectIndex = 6;
        }
        // Chosen after the switch above, so a freshly compiled custom shader is used in this same
        // frame.
        int program=programIds[effectIndex];
        // Effect 5 draws into pingBuffer first; the result reaches the screen after glDrawArrays.
        if (5 == effectIndex) {
            pingBuffer.bind();
        }
        if (effectIndex == 6 ){
            // Seconds since construction for a custom shader's p1.z: 2500 ms gives 2.5. Effect 6
            // therefore needs setPoints called first, with a point1 of at least three entries.
            point1[2] = (float) ((float)(System.currentTimeMillis() - startTime)/1000.0);
        }
        GlUtil.checkGlError();
        GLES20.glUseProgram(program);
        // Locations are looked up every frame because the program can change between frames.
        final int aPosition = GLES20.glGetAttribLocation ( program, "vPosition" );
        final int aTexture= GLES20.glGetAttribLocation ( program, "vTexCoord" );
        final int uSampler = GLES20.glGetUniformLocation ( program, "sTexture" );

        // The camera texture always sits on unit 0 as sTexture.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, cameraTextures[0]);
        GLES20.glUniform1i ( uSampler, 0 );
        // A stride of 8 bytes is two floats per vertex; both attributes read the four vertices
        // built in onSurfaceChanged.
        GLES20.glVertexAttribPointer ( aPosition, 2, GLES20.GL_FLOAT, false, 8, positionBuffer);
        GLES20.glVertexAttribPointer ( aTexture, 2, GLES20.GL_FLOAT, false, 8, texCoordBuffer);
        GLES20.glEnableVertexAttribArray ( aPosition );
        GLES20.glEnableVertexAttribArray ( aTexture );


        // Each overlay is bound only when the program declares the sampler, since
        // glGetUniformLocation returns -1 for absent or unused uniforms. Overlay slot k goes to
        // unit k+1, leaving unit 0 to the camera.
        int overlaySampler0 = GLES20.glGetUniformLocation ( program, "ext_tex" );
        if(overlaySampler0>=0){
            GLES20.glActiveTexture ( GLES20.GL_TEXTURE1 );
            GLES20.glBindTexture ( GLES20.GL_TEXTURE_2D, overlayTextures[0] );
            GLES20.glUniform1i ( overlaySampler0, 1 );
        }
        int overlaySampler1 = GLES20.glGetUniformLocation ( program, "ext_tex1" );
        if(overlaySampler1>=0){
            GLES20.glActiveTexture ( GLES20.GL_TEXTURE2 );
            GLES20.glBindTexture ( GLES20.GL_TEXTURE_2D, overlayTextures[1] );
            GLES20.glUniform1i ( overlaySampler1, 2 );
        }
        int overlaySampler2 = GLES20.glGetUniformLocation ( program, "ext_tex2" );
        if(overlaySampler2>=0){
            GLES20.glActiveTexture ( GLES20.GL_TEXTURE3 );
            GLES20.glBindTexture ( GLES20.GL_TEXTURE_2D, overlayTextures[2] );
            GLES20.glUniform1i ( overlaySampler2, 3 );
        }

        int overlaySampler3 = GLES20.glGetUniformLocation ( program, "ext_tex3" );
        if(overlaySampler3>=0){
            GLES20.glActiveTexture ( GLES20.GL_TEXTURE4 );
            GLES20.glBindTexture ( GLES20.GL_TEXTURE_2D, overlayTextures[3] );
            GLES20.glUniform1i ( overlaySampler3, 4 );
        }

        int overlaySampler4 = GLES20.glGetUniformLocation ( program, "ext_tex4" );
        if(overlaySampler4>=0){
            GLES20.glActiveTexture ( GLES20.GL_TEXTURE5 );
            GLES20.glBindTexture ( GLES20.GL_TEXTURE_2D, overlayTextures[4] );
            GLES20.glUniform1i ( overlaySampler4, 5 );
        }

        // p1 and p2 are sent only when the program uses them and setPoints has provided arrays.
        // Otherwise the uniforms keep the last value set in that program, which is 0 after
        // linking.
        int p1 = GLES20.glGetUniformLocation ( program, "p1" );
        int p2 = GLES20.glGetUniformLocation ( program, "p2" );
        if (p1 >= 0 && point1 != null){
            GLES20.glUniform3fv ( p1, 1, point1 , 0);
        }
        if (p2>=0 && point2 != null){
            GLES20.glUniform3fv ( p2, 1, point2 , 0);
        }
        int screenSizeUniform = GLES20.glGetUniformLocation ( program, "screen_size" );
        if (screenSizeUniform >= 0 && screenSize != null){
            GLES20.glUniform3fv ( screenSizeUniform, 1, screenSize , 0);
        }
        // Four vertices at the ±1 corners make a strip that covers the whole viewport.
        GLES20.glDrawArrays ( GLES20.GL_TRIANGLE_STRIP, 0, 4 );
        // Returns to the default framebuffer, then drawer draws pingBuffer's texture to the
        // screen.
        if( 5 == effectIndex ){
            pingBuffer.unbind();
            drawer.draw(pingBuffer.getTextureId(),null,null);
            drawer.finish();
        }
        GlUtil.checkGlError();
        // Submits the queued commands; GLSurfaceView swaps buffers after onDrawFrame returns.
        GLES20.glFlush();
    }

    @Override
    public synchronized void onFrameAvailable(final SurfaceTexture st) {
        frameAvailable = true;
        glView.requestRender();
    }

    @Override
    public void onSurfaceChanged(final GL10 glUnused, final int width, final int height){
        GLES20.glViewport(0, 0, width, height);
        float camRatio;
        float screenRatio;
        final Camera.Parameters parms = camera.getParameters();
        List<Camera.Size> previewSizes = parms.getSupportedPreviewSizes();
        // Walks the supported sizes in the camera's list order until one is smaller than the
        // surface in either dimension, then steps back one. With sizes 1920x1080, 1280x720 and
        // 640x480 and a 1280x720 surface, the walk stops at 640x480 and picks 1280x720. With a
        // 1080x1920 surface it stops at once and keeps 1920x1080. If every size fits, the last one
        // is picked.
        if (previewSizes.size() > 0) {
            int i = 0;
            for(;i < previewSizes.size(); i++){
                Camera.Size sz = previewSizes.get(i);
                if (sz.width < width || sz.height < height){
                    break;
                }
            }
            if (i > 0)
                i--;
            Camera.Size sz = previewSizes.get(i);
            parms.setPreviewSize(sz.width, sz.height);
            previewHeight = sz.height;
            previewWidth = sz.width;
            Log.d("CameraRenderer", "SURFACE CHANGE WIDTH:=" + width + "*" + height +"(cam:" + sz.width + "*" + sz.height + ")");
        }
        // Stored for captures and sent to shaders as screen_size.
        surfaceWidth = width;
        surfaceHeight = height;
        screenSize[0] = width;
        screenSize[1] = height;
        parms.set("orientation", "landscape");
        // The preview size may only change while the preview is stopped.
        camera.stopPreview();
        camera.setParameters(parms);
        camera.startPreview();
        // camRatio is preview height over width, and screenRatio is surface width over height, so
        // a landscape preview is compared with a portrait surface. The side with the surplus is
        // trimmed at each end by half the raw ratio difference. Example: a 1920x1080 preview
        // (0.5625) on a 1200x1920 surface (0.625) gives xmin 0.03125 and xmax 0.96875.
        camRatio = (float) previewHeight / (float) previewWidth;
        screenRatio= (float) surfaceWidth / (float) surfaceHeight;
        float xmin,ymin,xmax,ymax;
        if ( screenRatio > camRatio ){
            ymin = 0.0f;
            ymax = 1.0f;
            float camU = (screenRatio - camRatio) / 2.0f;
            xmin = 0.0f + camU;
            xmax = 1.0f - camU;
        }
        else{
            xmin = 0.0f;
            xmax = 1.0f;
            // Example: a 1920x1080 preview (0.5625) on a 1080x2160 surface (0.5) gives ymin
            // 0.03125 and ymax 0.96875. Equal ratios give the full 0 to 1 range.
            float camU = (camRatio - screenRatio) / 2.0f;
            ymin = 0.0f + camU;
            ymax = 1.0f - camU;
        }

        // Before reordering, vertices 0 to 3 are right-bottom, left-bottom, right-top and left-top
        // in clip space, the order GL_TRIANGLE_STRIP needs to cover the quad.
        float[] positionData = {
                1.0f, -1.0f,
                -1.0f, -1.0f,
                1.0f,  1.0f,
                -1.0f,  1.0f
        };

        float[] textureData = {
                xmax, ymax, // right, top
                xmin, ymax, // left, top
                xmax, ymin, // right, bottom
                xmin, ymin, // left, bottom
        };
        // Both branches only reorder the corner positions; texture coordinates keep their order.
        // Rotating by 90 turns the corners (1,-1),(-1,-1),(1,1),(-1,1) into
        // (-1,-1),(-1,1),(1,-1),(1,1). The texture corner (xmax, ymax) therefore lands at the
        // bottom left of the screen. Front-facing is rotated 270 and then has its x
        // values swapped by flipMaps[0].
        if ( Camera.CameraInfo.CAMERA_FACING_FRONT == cameraFacing ) positionData = mirrorCoords(rotateCoords(positionData,270),true,0);
        else positionData = rotateCoords(positionData,90);
        // For the front camera the result is (-1,1), (-1,-1), (1,1), (1,-1). This is the
        // back-camera layout with every y negated, so the image is mirrored top to bottom on
        // screen.
        positionBuffer = GlUtil.createFloatBuffer(positionData);
        texCoordBuffer = GlUtil.createFloatBuffer(textureData);
    }

    @Override
    public void onSurfaceCreated(final GL10 glUnused, final EGLConfig config) {

        // Slot 0 shows the camera image unchanged.
        programIds[0] = GlUtil.createProgram(vertexShader, fragmentShader);
        // Effect 5 draws the camera image into pingBuffer, which onDrawFrame then copies to the
        // screen.
        programIds[5] = GlUtil.createProgram(vertexShader, fragmentShader);
        // Builds a Sobel edge magnitude from the luma of eight neighbours spaced p1.z/screen_size
        // apart and scaled by p2.z. It boosts chroma by p1.x+1 and quantizes luma in steps of
        // 0.01562+p1.y*0.515; with p1.y = 0, luma 0.5 becomes 32 steps, or 0.49984. It picks a
        // stroke texture by luma band, from ext_tex3 below 0.2 up to ext_tex from 0.6, tiled 5x5.
        // Finally it blends 35% pastel-tinted quantized colour with 65% edges and strokes, then
        // applies contrast p2.x and brightness p2.y.
        programIds[1] = GlUtil.createProgram(vertexShader,
                "#extension GL_OES_EGL_image_external : require\n"
                        + "precision mediump float;\n"
                        + "varying vec2 texCoord;\n"
                        + "uniform samplerExternalOES sTexture;\n"
                        + "uniform sampler2D ext_tex;\n"
                        + "uniform vec3 p1;\n"
                        + "uniform vec3 p2;\n"
                        + "uniform vec3 screen_size;\n"
                        + "uniform sampler2D ext_tex1;\n"
                        + "uniform sampler2D ext_tex2;\n"
                        + "uniform sampler2D ext_tex3;\n"
                        + "vec4 pvalues;\n"
                        + "vec4 pextravalues;\n"
                        + "vec4 textureSize;\n"
                        + "#define effectTexture ext_tex\n"
                        + "#define v_effectTexCoord texCoord\n"
                        + "const vec3 C0 = vec3(1.596, -0.813, 0.0);\n"
                        + "const vec3 C1 = vec3(0.0, -0.391, 2.018);\n"
                        + "const vec3 PASTEL = vec3(0.898, 0.666, 0.431);\n"
                        + "float yDecode(vec2 texCoord)\n"
                        + "{\n"
                        + " vec3 rgb = vec3(texture2D(sTexture, texCoord).rgb);\n"
                        + " float f = 0.299 * rgb.r + 0.587 * rgb.g + 0.114 * rgb.b;\n"
                        + " return (1.164 * ( f - 0.0627 ));\n"
                        + "}\n"
                        + "vec3 lumaQuant(vec3 yuv, float howmuch)\n"
                        + "{\n"
                        + " float y = (yuv.r * 256.0 / howmuch);\n"
                        + " y += 0.5;\n"
                        + " y = floor(y);\n"
                        + " y *= howmuch;\n"
                        + " y /= 256.0;\n"
                        + " vec3 color = vec3(y);\n"
                        + " color.r += 1.403 * yuv.b;\n"
                        + " color.g -= ( 0.344 * yuv.g + 0.714 * yuv.b );\n"
                        + " color.b += 1.770 * yuv.g;\n"
                        + " return color;\n"
                        + "}\n"

                        + "float edgeDetection(vec2 texCoords)\n"
                        + "{\n"
                        + " vec2 xdisp = vec2(1.0/textureSize.x, 0.0);\n"
                        + " vec2 ydisp = vec2(0.0, 1.0/textureSize.y);\n"
                        + " xdisp *= pextravalues.z;\n"
                        + " ydisp *= pextravalues.z;\n"
                        + " float tl = yDecode(texCoords - xdisp - ydisp);\n"
                        + " float l = yDecode(texCoords - xdisp);\n"
                        + " float bl = yDecode(texCoords - xdisp + ydisp);\n"
                        + " float t = yDecode(texCoords - ydisp);\n"
                        + " float b = yDecode(texCoords + ydisp);\n"
                        + " float tr = yDecode(texCoords + xdisp - ydisp);\n"
                        + " float r = yDecode(texCoords + xdisp);\n"
                        + " float br = yDecode(texCoords + xdisp + ydisp);\n"
                        + " float brMinusTl = br - tl;\n"
                        + " float trMinusBl = tr - bl;\n"
                        + " float dX = 2.0 * (r - l) + brMinusTl + trMinusBl;\n"
                        + " float dY = 2.0 * (b - t) + brMinusTl - trMinusBl;\n"
                        + " //compute the magnitude\n"
                        + " float grad = abs(dX) + abs(dY);\n"
                        + " return clamp(grad*pvalues.z, 0.0, 1.0);\n"
                        + "}\n"
                        +"void main() {\n"
                        +" textureSize = vec4 (screen_size,0.);\n"
                        +" pextravalues = vec4 (p1,1.00);\n"
                        +" pvalues = vec4(p2,1.00);\n"
                        +" float grad = edgeDetection(texCoord.xy);\n"
                        +" vec3 colors = vec3(texture2D(sTexture, texCoord).rgb);\n"
                        +" float y = 0.299 * colors.r + 0.587 * colors.g + 0.114 * colors.b;\n"
                        +" y -= 0.0627;\n"
                        +" y *= 1.164;\n"
                        +" vec2 uv;\n"
                        +" uv.y = (colors.b-y)*0.492;;\n"
                        +" uv.x = (colors.r-y)*0.877;\n"
                        +" uv *= (pextravalues.x + 1.0);\n"
                        +" vec3 color = vec3(y);\n"
                        +" color += C0 * uv.x;\n"
                        +" color += C1 * uv.y;\n"
                        +" float quantization = 0.01562 + pextravalues.y * 0.515;\n"
                        +" float quantY = y / quantization;\n"
                        +" quantY += 0.5;\n"
                        +" quantY = floor(quantY);\n"
                        +" quantY *= quantization;\n"
                        +" vec3 colorC = C0 * uv.x + quantY;\n"
                        +" colorC += C1 * uv.y;\n"
                        +" grad = mix(grad, 0.5, grad); //加重黑色边缘\n"
                        +" color = vec3(1.0 - grad);\n"
                        +" vec4 strokesRgba = texture2D( ext_tex, texCoord.xy );\n"
                        +" float strokesY;\n"
                        +" if ( y < 0.2 ){\n"
                        +" strokesY = texture2D( ext_tex3, v_effectTexCoord.xy * vec2(5.0, 5.) ).r\n"
                        +" ;\n"
                        +" }\n"
                        +" else if ( y < 0.4 ){\n"
                        +" strokesY = texture2D( ext_tex2, v_effectTexCoord.xy * vec2(5.0, 5.) ).r;\n"
                        +" }\n"
                        +" else if ( y < 0.6 ){\n"
                        +" strokesY = texture2D( ext_tex1, v_effectTexCoord.xy * vec2(5.0, 5.) ).r;\n"
                        +" }\n"
                        +" else{\n"
                        +" strokesY = texture2D( ext_tex, v_effectTexCoord.xy * vec2(5.0, 5.0) ).r ;\n"
                        +" }\n"
                        +" color -= vec3(1.0 - strokesY);\n"
                        +" color = mix(colorC * vec3(PASTEL), color, 0.65);\n"
                        +" color = (color - 0.5) * pvalues.x + 0.5;\n"
                        +" color *= pvalues.y ;\n"
                        +" gl_FragColor = vec4( color,1.0);\n"
                        +"}");
        // Splits the image into cells p2.z*10+3 steps wide, where one step is 0.0015625 in x and
        // 1.78 times that in y. Each cell takes the colour at its minimum corner, with blue
        // replaced by green. It is raised to level 0.3*ceil(mean/0.3)+0.3 and blends to grey 0.1
        // where the squared distance from the cell centre passes 0.1025 to 0.3025. Example: p2.z =
        // 0 gives cells 0.0046875 wide, and a mean of 0.5 gives level 0.9. Contrast p2.x and
        // brightness p2.y follow.
        programIds[2] = GlUtil.createProgram(vertexShader,
                "#extension GL_OES_EGL_image_external : require\n"
                        +"precision mediump float;\n"
                        +"varying vec2 texCoord;\n"
                        +"uniform samplerExternalOES sTexture;\n"
                        +"uniform sampler2D ext_tex;\n"
                        +"uniform vec3 p1;\n"
                        +"uniform vec3 p2;\n"
                        +"uniform vec3 screen_size;\n"
                        +"#define rgba_tex sTexture\n"
                        +"#define interp_tc texCoord\n"
                        +"float yVar;\n"
                        +"vec3 bg(vec2 uv)\n"
                        +"{\n"
                        +" return texture2D(sTexture, uv).rgg;\n"
                        +"}\n"
                        +"vec3 effect(vec2 uv, vec3 col)\n"
                        +"{\n"
                        +" float grid = yVar * 10.+3.;\n"
                        +" float step_x = 0.0015625;\n"
                        +" float step_y = step_x * 1.78;//(screen_size.y/screen_size.x);\n"
                        +" float offx = floor(uv.x / (grid * step_x));\n"
                        +" float offy = floor(uv.y / (grid * step_y));\n"
                        +" vec3 res = bg(vec2(offx * grid * step_x , offy * grid * step_y));\n"
                        +" vec2 prc = fract(uv / vec2(grid * step_x, grid * step_y));\n"
                        +" vec2 pw = pow(abs(prc - 0.5), vec2(2.0));\n"
                        +" float rs = pow(0.45, 2.0);\n"
                        +" float gr = smoothstep(rs - 0.1, rs + 0.1, pw.x + pw.y);\n"
                        +" float y = (res.r + res.g + res.b) / 3.0;\n"
                        +" vec3 ra = res / y;\n"
                        +" float ls = 0.3;\n"
                        +" float lb = ceil(y / ls);\n"
                        +" float lf = ls * lb + 0.3;\n"
                        +" res = lf * res;\n"
                        +" col = mix(res, vec3(0.1, 0.1, 0.1), gr);\n"
                        +" return col;\n"
                        +"}\n"
                        +"void main( ){\n"
                        +" yVar = p2.z;\n"
                        +" vec2 uv = texCoord; \n"
                        +" vec3 tex = bg(uv);\n"
                        +" vec3 col = effect(uv,tex);\n"
                        +" vec3 color = col;\n"
                        +" color = (color - 0.5) * p2.x + 0.5;\n"
                        +" color *= p2.y;\n"
                        +" gl_FragColor = vec4( color,1.0);\n"
                        +"}\n");
        // Normalizes the camera colour as a four-channel vector, scales it by p2.z*4+4 and cuts it
        // to five gamma-0.65 levels. Sobel outlines at 1/1000 offsets, with squared strength above
        // 0.04, subtract 1 from every channel. The grey result is tinted by luma band. A
        // green-dominant channel above GREEN_BIAS adds a red-only background from ext_tex. With
        // p2.z = 0 the scale is 4 and green cannot pass 4 after posterizing, so the background
        // term is 0 everywhere.
        programIds[4] = GlUtil.createProgram(vertexShader,
                "#extension GL_OES_EGL_image_external : require\n"
                        + "precision mediump float;\n"
                        + "\n"
                        + "varying vec2 texCoord;\n"
                        + "uniform samplerExternalOES sTexture;\n"
                        + "uniform sampler2D ext_tex;\n"
                        + "uniform sampler2D ext_tex4;\n"
                        + "uniform vec3 p1;\n"
                        + "uniform vec3 p2;\n"
                        + "vec4 pvalues;\n"
                        + "vec4 pextravalues;\n"
                        + "vec4 textureSize;\n"
                        + "\n"
                        + "#define GAMMA 0.65\n"
                        + "#define REGIONS 5.\n"
                        + "#define LINES 1.5\n"
                        + "#define BASE 4.\n"
                        + "#define GREEN_BIAS 12.8\n"
                        + "\n"
                        + "vec3 OutlineWhyCantIPassASampler(vec2 fragCoord)\n"
                        + "{\n"
                        + " vec2 uv = fragCoord.xy ;\n"
                        + " uv.y = 1.-uv.y;\n"
                        + " vec4 lines= vec4(0.30, 0.59, 0.11, 1.0);\n"
                        + " \n"
                        + " lines.rgb = lines.rgb * LINES*1.5;\n"
                        + " \n"
                        + " float s11 = dot(texture2D(ext_tex, uv + vec2(-1.0 / 1000., -1.0 / 1000.)), lines); // LEFT\n"
                        + " float s12 = dot(texture2D(ext_tex, uv + vec2(0, -1.0 / 1000.)), lines); // MIDDLE\n"
                        + " float s13 = dot(texture2D(ext_tex, uv + vec2(1.0 / 1000., -1.0 / 1000.)), lines); // RIGHT\n"
                        + " \n"
                        + " \n"
                        + " float s21 = dot(texture2D(ext_tex, uv + vec2(-1.0 / 1000., 0.0)), lines); // LEFT\n"
                        + " // Omit center\n"
                        + " float s23 = dot(texture2D(ext_tex, uv + vec2(1.0 / 1000., 0.0)), lines); // RIGHT\n"
                        + " \n"
                        + " float s31 = dot(texture2D(ext_tex, uv + vec2(-1.0 / 1000., 1.0 / 1000.)), lines); // LEFT\n"
                        + " float s32 = dot(texture2D(ext_tex, uv + vec2(0, 1.0 / 1000.)), lines); // MIDDLE\n"
                        + " float s33 = dot(texture2D(ext_tex, uv + vec2(1.0 / 1000., 1.0 / 1000.)), lines); // RIGHT\n"
                        + " \n"
                        + " float t1 = s13 + s33 + (2.0 * s23) - s11 - (2.0 * s21) - s31;\n"
                        + " float t2 = s31 + (2.0 * s32) + s33 - s11 - (2.0 * s12) - s13;\n"
                        + " \n"
                        + " vec3 col;\n"
                        + " \n"
                        + " if (((t1 * t1) + (t2* t2)) > 0.04)\n"
                        + " {\n"
                        + " col = vec3(-1.,-1.,-1.);\n"
                        + " }\n"
                        + " else\n"
                        + " {\n"
                        + " col = vec3(0.,0.,0.);\n"
                        + " }\n"
                        + " \n"
                        + " return col;\n"
                        + "}\n"
                        + "\n"
                        + "\n"
                        + "vec3 RecolorForeground(vec3 color)\n"
                        + "{\n"
                        + " if(color.g > (color.r + color.b)*GREEN_BIAS)\n"
                        + " {\n"
                        + " color.rgb = vec3(0.,0.,0.);\n"
                        + " }\n"
                        + " \n"
                        + " \n"
                        + " color.rgb = 0.2126*color.rrr + 0.7152*color.ggg + 0.0722*color.bbb;\n"
                        + " \n"
                        + " if(color.r > 0.95)\n"
                        + " {\n"
                        + " \n"
                        + " }\n"
                        + " else if(color .r > 0.75)\n"
                        + " {\n"
                        + " color.r *= 0.9;\n"
                        + " }\n"
                        + " else if(color.r > 0.5)\n"
                        + " {\n"
                        + " color.r *= 0.7;\n"
                        + " color.g *=0.9;\n"
                        + " }\n"
                        + " else if (color.r > 0.25)\n"
                        + " {\n"
                        + " color.r *=0.5;\n"
                        + " color.g *=0.75;\n"
                        + " }\n"
                        + " else\n"
                        + " {\n"
                        + " color.r *= 0.25;\n"
                        + " color.g *= 0.5;\n"
                        + " }\n"
                        + " \n"
                        + " \n"
                        + " return color;\n"
                        + "}\n"
                        + "\n"
                        + "\n"
                        + "vec3 Posterize(vec3 color)\n"
                        + "{\n"
                        + " color = pow(color, vec3(GAMMA, GAMMA, GAMMA));\n"
                        + " color = floor(color * REGIONS)/REGIONS;\n"
                        + " color = pow(color, vec3(1.0/GAMMA));\n"
                        + " return color.rgb;\n"
                        + "}\n"
                        + "\n"
                        + "vec3 ReplaceBackground(vec3 color,vec2 uv,vec2 fragCoord)\n"
                        + "{\n"
                        + " if((color.g > color.r && color.g > color.b) && color.g > GREEN_BIAS)\n"
                        + " {\n"
                        + " color.r = texture2D(ext_tex,vec2(uv.x,1.-uv.y)).r-0.6;\n"
                        + " color.r = (0.5-0.5*uv.x+uv.y)*0.75 +color.r;\n"
                        + " color = Posterize(color.rrr);\n"
                        + " color.b = 0.;\n"
                        + " color.g = 0.;\n"
                        + " color += OutlineWhyCantIPassASampler(fragCoord);\n"
                        + " \n"
                        + " }\n"
                        + " else\n"
                        + " {\n"
                        + " color = vec3(0.,0.,0.);\n"
                        + " \n"
                        + " }\n"
                        + " \n"
                        + " return color;\n"
                        + " \n"
                        + "}\n"
                        + "\n"
                        + "vec3 Outline(vec2 uv)\n"
                        + "{\n"
                        + " vec4 lines= vec4(0.30, 0.59, 0.11, 1.0);\n"
                        + " \n"
                        + " lines.rgb = lines.rgb * LINES;\n"
                        + " if(1000. < 300.)\n"
                        + " {\n"
                        + " lines /= 4.0; // improves thumbnail look\n"
                        + " }\n"
                        + " else if(1000. > 1000.)\n"
                        + " {\n"
                        + " lines *= 1.5;\n"
                        + " }\n"
                        + " \n"
                        + " \n"
                        + " float s11 = dot(texture2D(sTexture, uv + vec2(-1.0 / 1000., -1.0 / 1000.)), lines); // LEFT\n"
                        + " float s12 = dot(texture2D(sTexture, uv + vec2(0, -1.0 / 1000.)), lines); // MIDDLE\n"
                        + " float s13 = dot(texture2D(sTexture, uv + vec2(1.0 / 1000., -1.0 / 1000.)), lines); // RIGHT\n"
                        + " \n"
                        + " \n"
                        + " float s21 = dot(texture2D(sTexture, uv + vec2(-1.0 / 1000., 0.0)), lines); // LEFT\n"
                        + " // Omit center\n"
                        + " float s23 = dot(texture2D(sTexture, uv + vec2(1.0 / 1000., 0.0)), lines); // RIGHT\n"
                        + " \n"
                        + " float s31 = dot(texture2D(sTexture, uv + vec2(-1.0 / 1000., 1.0 / 1000.)), lines); // LEFT\n"
                        + " float s32 = dot(texture2D(sTexture, uv + vec2(0, 1.0 / 1000.)), lines); // MIDDLE\n"
                        + " float s33 = dot(texture2D(sTexture, uv + vec2(1.0 / 1000., 1.0 / 1000.)), lines); // RIGHT\n"
                        + " \n"
                        + " float t1 = s13 + s33 + (2.0 * s23) - s11 - (2.0 * s21) - s31;\n"
                        + " float t2 = s31 + (2.0 * s32) + s33 - s11 - (2.0 * s12) - s13;\n"
                        + " \n"
                        + " vec3 col;\n"
                        + " \n"
                        + " if (((t1 * t1) + (t2* t2)) > 0.04)\n"
                        + " {\n"
                        + " col = vec3(-1.,-1.,-1.);\n"
                        + " }\n"
                        + " else\n"
                        + " {\n"
                        + " col = vec3(0.,0.,0.);\n"
                        + " }\n"
                        + " \n"
                        + " return col;\n"
                        + "}\n"
                        + "\n"
                        + "void main() {\n"
                        + " \n"
                        + " textureSize = vec4 (2000.,1000.,0.,0.);\n"
                        + "\n"
                        + " pextravalues = vec4 (p1,1.00);\n"
                        + " pvalues = vec4(p2,1.00);\n"
                        + " vec2 uv = texCoord.xy;\n"
                        + " vec3 color = normalize(texture2D(sTexture,uv)).rgb*(pvalues.z*4.+4.);\n"
                        + " color = Posterize(color);\n"
                        + " vec3 background = ReplaceBackground(color,uv,texCoord);\n"
                        + " color.rgb += Outline(uv);\n"
                        + " color = RecolorForeground(color)+ background;\n"
                        + "\n"
                        + " color = (color - 0.5) * pvalues.x + 0.5;\n"
                        + " // Brightness\n"
                        + " color *= pvalues.y;\n"
                        + " \n"
                        + " gl_FragColor = vec4(color,1.);\n"
                        + "}"
        );
        // Grey-only variant of program 1. Its textureSize is fixed at 2000x1000, so neighbours sit
        // p1.z/2000 apart horizontally and p1.z/1000 vertically. Luma is scaled by 0.5+p1.x before
        // the stroke band is chosen, and strokes are tiled 3.5 by 2.5. Example: luma 0.5 with p1.x
        // = 0 becomes 0.25 and picks ext_tex2. No camera colour reaches the output, only edges
        // minus strokes, followed by contrast p2.x and brightness p2.y.
        programIds[3] = GlUtil.createProgram(vertexShader,
                "#extension GL_OES_EGL_image_external : require\n"
                        + "precision mediump float;\n"
                        + "varying vec2 texCoord;\n"
                        + "uniform samplerExternalOES sTexture;\n"
                        + "uniform sampler2D ext_tex;\n"
                        + "uniform vec3 p1;\n"
                        + "uniform vec3 p2;\n"
                        + "uniform sampler2D ext_tex1;\n"
                        + "uniform sampler2D ext_tex2;\n"
                        + "uniform sampler2D ext_tex3;\n"
                        + "vec4 pvalues;\n"
                        + "vec4 pextravalues;\n"
                        + "vec4 textureSize;\n"
                        + "#define effectTexture ext_tex\n"
                        + "#define v_effectTexCoord texCoord\n"
                        + "const vec3 C0 = vec3(1.596, -0.813, 0.0);\n"
                        + "const vec3 C1 = vec3(0.0, -0.391, 2.018);\n"
                        + "const vec3 PASTEL = vec3(0.898, 0.666, 0.431);\n"
                        + "float yDecode(vec2 texCoord)\n"
                        + "{\n"
                        + " vec3 rgb = vec3(texture2D(sTexture, texCoord).rgb);\n"
                        + " float f = 0.299 * rgb.r + 0.587 * rgb.g + 0.114 * rgb.b;\n"
                        + " // return f;\n"
                        + " return (1.164 * ( f - 0.0627 ));\n"
                        + "}\n"
                        + "vec3 lumaQuant(vec3 yuv, float howmuch)\n"
                        + "{\n"
                        + " float y = (yuv.r * 256.0 / howmuch);\n"
                        + " y += 0.5;\n"
                        + " y = floor(y);\n"
                        + " y *= howmuch;\n"
                        + " y /= 256.0;\n"
                        + " vec3 color = vec3(y);\n"
                        + " color.r += 1.403 * yuv.b;\n"
                        + " color.g -= ( 0.344 * yuv.g + 0.714 * yuv.b );\n"
                        + " color.b += 1.770 * yuv.g;\n"
                        + " return color;\n"
                        + "}\n"

                        + "float edgeDetection(vec2 texCoords)\n"
                        + "{\n"
                        + " vec2 xdisp = vec2(1.0/textureSize.x, 0.0);\n"
                        + " vec2 ydisp = vec2(0.0, 1.0/textureSize.y);\n"
                        + " xdisp *= pextravalues.z;\n"
                        + " ydisp *= pextravalues.z;\n"
                        + " //grab surrounding px colors\n"
                        + " float tl = yDecode(texCoords - xdisp - ydisp);\n"
                        + " float l = yDecode(texCoords - xdisp);\n"
                        + " float bl = yDecode(texCoords - xdisp + ydisp);\n"
                        + " float t = yDecode(texCoords - ydisp);\n"
                        + " float b = yDecode(texCoords + ydisp);\n"
                        + " float tr = yDecode(texCoords + xdisp - ydisp);\n"
                        + " float r = yDecode(texCoords + xdisp);\n"
                        + " float br = yDecode(texCoords + xdisp + ydisp);\n"
                        + " float brMinusTl = br - tl;\n"
                        + " float trMinusBl = tr - bl;\n"
                        + " float dX = 2.0 * (r - l) + brMinusTl + trMinusBl;\n"
                        + " float dY = 2.0 * (b - t) + brMinusTl - trMinusBl;\n"
                        + " //compute the magnitude\n"
                        + " float grad = abs(dX) + abs(dY);\n"
                        + " return clamp(grad*pvalues.z, 0.0, 1.0);\n"
                        + "}\n"
                        +"void main() {\n"
                        +" textureSize = vec4 (2000.,1000.,0.,0.);\n"
                        +" // pextravalues = vec4 (1.0,1.00,1.00,1.00);\n"
                        +" // pvalues = vec4(1.0,2.0,2.0,1.00);\n"
                        +" pextravalues = vec4 (p1,1.00);\n"
                        +" pvalues = vec4(p2,1.00);\n"
                        +" float grad = edgeDetection(texCoord.xy);\n"
                        + " \n"
                        + " // ************* The effect itself ************\n"
                        +" vec3 colors = vec3(texture2D(sTexture, texCoord).rgb);\n"
                        +" float y = 0.299 * colors.r + 0.587 * colors.g + 0.114 * colors.b;\n"
                        +" y -= 0.0627;\n"
                        +" y *= 1.164;\n"
                        +" grad = mix(grad, 0.5, grad);\n"
                        +" vec3 color = vec3(1.0 - grad);\n"
                        +" vec4 strokesRgba = texture2D( ext_tex, v_effectTexCoord.xy );\n"
                        +" float strokesY;\n"
                        +" y *= 0.5 + pextravalues.x;\n"
                        +" if ( y < 0.2 ){\n"
                        +" strokesY = texture2D( ext_tex3, v_effectTexCoord.xy * vec2(3.5, 2.5) ).r\n"
                        +" ;\n"
                        +" }\n"
                        +" else if ( y < 0.4 ){\n"
                        +" strokesY = texture2D( ext_tex2, v_effectTexCoord.xy * vec2(3.5, 2.5) ).r;\n"
                        +" }\n"
                        +" else if ( y < 0.6 ){\n"
                        +" strokesY = texture2D( ext_tex1, v_effectTexCoord.xy * vec2(3.5, 2.5) ).r;\n"
                        +" }\n"
                        +" else{\n"
                        +" strokesY = texture2D( ext_tex, v_effectTexCoord.xy * vec2(3.5, 2.5) ).r ;\n"
                        +" }\n"
                        +" color -= vec3(1.0 - strokesY);\n"
                        +" color = (color - 0.5) * pvalues.x + 0.5;\n"
                        +" // Brightness\n"
                        +" color *= pvalues.y;\n"
                        +" gl_FragColor = vec4( color,1.0);\n"
                        +"}");
        // pingBuffer receives effect 5's draw, and drawer copies its texture to the screen.
        pingBuffer = new RenderTarget(512);
        pongBuffer = new RenderTarget(512);
        drawer = new ScreenDrawer();
        initialized = true;
        startCamera();
        if (progressListener!=null)progressListener.onCaptured();
    }
}
