/*
 * Renders a textured terrain layer with OpenGL ES 1 on the GL thread while other threads move the
 * camera. The setters write eye and target under the instance lock, and onDrawFrame reads both
 * under that same lock, so a frame never pairs an old eye with a new target.
 */
package unnamed;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;

import com.obdera.oruxmaps.gl.MapTileLayer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the height map layer in perspective from the camera position (setEye) looking at the target
 * (setTarget), both set by the camera controller.
 */
public class HeightMapGlRenderer implements GLSurfaceView.Renderer {
    private final Context context;
    private final MapTileLayer layer;
    private final Vector3 eye = new Vector3();
    private final Vector3 target = new Vector3();

    public HeightMapGlRenderer(Context context, MapTileLayer layer) {
        this.context = context;
        this.layer = layer;
    }

    /** Sets the point the camera looks at. */
    public synchronized void setTarget(float x, float y, float z) {
        target.set(x, y, z);
    }

    /** Sets the camera position. */
    public synchronized void setEye(float x, float y, float z) {
        eye.set(x, y, z);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        gl.glClearColor(0.6f, 0.8f, 1f, 1f);
        gl.glEnable(GL10.GL_DEPTH_TEST);
        gl.glShadeModel(GL10.GL_SMOOTH);
        // Textures belong to the GL context, so the default texture is loaded again whenever a
        // surface is created.
        layer.loadDefaultTexture(context, gl);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        gl.glViewport(0, 0, width, height);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        // Math.max avoids dividing by a zero height; 1080 by 1920 gives an aspect of 0.5625.
        GLU.gluPerspective(gl, 45f, (float) width / Math.max(height, 1), 1f, 20000f);
        // Left in modelview mode so the glLoadIdentity in onDrawFrame resets the camera, not the
        // projection.
        gl.glMatrixMode(GL10.GL_MODELVIEW);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
        gl.glLoadIdentity();
        Vector3 cameraPos = new Vector3();
        synchronized (this) {
            // Filled under the lock, so layer.draw gets the same eye that gluLookAt used; the up
            // vector makes +y point up.
            cameraPos.copyFrom(eye);
            GLU.gluLookAt(gl, eye.x, eye.y, eye.z, target.x, target.y, target.z, 0f, 1f, 0f);
        }
        layer.draw(gl, cameraPos);
    }
}
