/*
 * Builds a four-sided pyramid with its apex at the origin, sized by screen density, and draws it
 * with OpenGL ES, turning it a little further about the Y axis on every draw call. The constructor
 * fills direct native-order vertex, colour and index buffers once. draw then translates to the
 * position given by setPosition, applies the accumulated angle and renders the triangles.
 */
package unnamed;

import com.obdera.oruxmaps.Aplicacion;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class RotatingCube {
    public final float size;
    public float angle;
    public final byte[] indices;
    public final FloatBuffer vertices;
    public final FloatBuffer colors;
    public final ByteBuffer indexBuffer;
    public final Vector3 position = new Vector3();
    public final float halfSize;

    public RotatingCube() {
        float density = Aplicacion.instance.settings.screenDensity;
        // halfSize is three times size; at density 2.0 size is 20 and halfSize 60, so the base
        // spans 40 by 40 at a height of 60.
        this.halfSize = 3.0f * 10.0f * density;
        this.size = 10.0f * density;
        // Four triangles of three indices each, and every triangle uses vertex 4, the apex; the
        // square base itself is never drawn.
        this.indices = new byte[]{2, 4, 3, 1, 4, 2, 0, 4, 1, 4, 0, 3};
        // four base corners at height halfSize plus the apex at the origin
        float[] v = new float[]{
                -this.size, this.halfSize, -this.size,
                this.size, this.halfSize, -this.size,
                this.size, this.halfSize, this.size,
                -this.size, this.halfSize, this.size,
                0.0f, 0.0f, 0.0f
        };
        // Four bytes per float, in native byte order so GL reads the values as written;
        // position(0) rewinds after filling so drawing starts at the first vertex.
        ByteBuffer vbb = ByteBuffer.allocateDirect(v.length * 4);
        vbb.order(ByteOrder.nativeOrder());
        this.vertices = vbb.asFloatBuffer();
        this.vertices.put(v);
        this.vertices.position(0);
        // Twenty floats make five RGBA colours, one per vertex: base corners alternate blue and
        // green, and the apex is red.
        ByteBuffer cbb = ByteBuffer.allocateDirect(20 * 4);
        cbb.order(ByteOrder.nativeOrder());
        this.colors = cbb.asFloatBuffer();
        this.colors.put(new float[]{
                0.0f, 0.0f, 1.0f, 1.0f,
                0.0f, 1.0f, 0.0f, 1.0f,
                0.0f, 0.0f, 1.0f, 1.0f,
                0.0f, 1.0f, 0.0f, 1.0f,
                1.0f, 0.0f, 0.0f, 1.0f
        });
        this.colors.position(0);
        this.indexBuffer = ByteBuffer.allocateDirect(this.indices.length);
        this.indexBuffer.put(this.indices);
        this.indexBuffer.position(0);
    }

    public final void setPosition(float x, float y, float z) {
        this.position.set(x, y, z);
    }

    public void draw(GL10 gl) {
        // Push and pop keep this translation and rotation from affecting whatever is drawn
        // afterwards.
        gl.glPushMatrix();
        gl.glTranslatef(this.position.x, this.position.y, this.position.z);
        // The angle grows by 0.6 degrees per call, so the turning speed follows the frame rate.
        this.angle += 0.6f;
        gl.glRotatef(this.angle, 0.0f, 1.0f, -0.0f);
        gl.glFrontFace(2305);
        gl.glVertexPointer(3, 5126, 0, this.vertices);
        gl.glEnableClientState(32886);
        gl.glColorPointer(4, 5126, 0, this.colors);
        gl.glDrawElements(4, this.indices.length, 5121, this.indexBuffer);
        gl.glDisableClientState(32886);
        gl.glPopMatrix();
    }
}
