/*
 * Holds a height grid in direct native-order buffers that GL10 reads straight from. The
 * constructor builds the index list once. setVertex fills positions and texture coordinates in any
 * order. draw must run between setupBlend and restoreBlend, with the tile's texture already bound.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * A textured grid of columns x rows vertices, drawn as two triangles per cell. Vertex (vX, vZ)
 * sits at index vX * rows + vZ.
 */
public class Mesh {
    private final int rows;
    private final FloatBuffer vertices;
    private final FloatBuffer texCoords;
    private final ShortBuffer indices;
    private final int indexCount;

    public Mesh(int columns, int rows) {
        this.rows = rows;
        int count = columns * rows;
        vertices = floatBuffer(count * 3);
        texCoords = floatBuffer(count * 2);
        // Each of the (columns-1)*(rows-1) cells needs 6 indices. For example, 3 x 3 vertices give
        // 4 cells and 24 indices.
        indexCount = (columns - 1) * (rows - 1) * 6;
        indices = ByteBuffer.allocateDirect(indexCount * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
        for (int x = 0; x < columns - 1; x++) {
            for (int z = 0; z < rows - 1; z++) {
                // a is the cell's corner and b = a + rows is the same row in the next column. The
                // cell is split into triangles (a, a+1, b) and (b, a+1, b+1).
                short a = (short) (x * rows + z);
                // Indices are 16-bit and read as GL_UNSIGNED_SHORT, so columns * rows must stay at
                // or below 65536.
                short b = (short) (a + rows);
                indices.put(a).put((short) (a + 1)).put(b);
                indices.put(b).put((short) (a + 1)).put((short) (b + 1));
            }
        }
        // Rewinds so glDrawElements reads the indices from the start rather than past the last
        // put.
        indices.position(0);
    }

    private static FloatBuffer floatBuffer(int floats) {
        return ByteBuffer.allocateDirect(floats * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    public void setVertex(int vX, int vZ, float x, float y, float z, float u, float v) {
        int i = vX * rows + vZ;
        // Absolute puts leave the buffer positions at 0, which draw relies on.
        vertices.put(i * 3, x).put(i * 3 + 1, y).put(i * 3 + 2, z);
        texCoords.put(i * 2, u).put(i * 2 + 1, v);
    }

    /** The texture must be bound and the arrays enabled by setupBlend. */
    public void draw(GL10 gl) {
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertices);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoords);
        gl.glDrawElements(GL10.GL_TRIANGLES, indexCount, GL10.GL_UNSIGNED_SHORT, indices);
    }

    /** Enables texturing and the vertex arrays, and alpha blending when blend is set. */
    public static void setupBlend(GL10 gl, boolean blend) {
        gl.glEnable(GL10.GL_TEXTURE_2D);
        if (blend) {
            gl.glEnable(GL10.GL_BLEND);
            gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        }
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
    }

    /** Undoes setupBlend. */
    public static void restoreBlend(GL10 gl) {
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        // Blending is switched off even when setupBlend was called with blend false.
        gl.glDisable(GL10.GL_BLEND);
        gl.glDisable(GL10.GL_TEXTURE_2D);
    }
}
