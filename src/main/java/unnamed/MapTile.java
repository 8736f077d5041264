package unnamed;

import android.graphics.Bitmap;

import javax.microedition.khronos.opengles.GL10;

/**
 * One tile of the 3D height map: its tile coordinates, the height mesh, the decoded map bitmap
 * and, once made on the GL thread, the texture it is drawn with. loaded is set when the texture
 * comes from the tile's own bitmap.
 */
public class MapTile {
    private final int x;
    private final int y;
    private final Vector3 position = new Vector3();
    public volatile boolean loaded;
    private volatile Bitmap bitmap;
    private int textureId = -1;
    private Mesh mesh;

    public MapTile(int x, int y, int tileSize) {
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public void setMesh(Mesh mesh) {
        this.mesh = mesh;
    }

    public void setPosition(float x, float y, float z) {
        position.set(x, y, z);
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public int getTextureId() {
        return textureId;
    }

    /** The bitmap is dropped once it is uploaded as the tile's own texture. */
    public void setTexture(int textureId, boolean loaded) {
        this.textureId = textureId;
        this.loaded = loaded;
        if (loaded) {
            bitmap = null;
        }
    }

    public void release() {
        bitmap = null;
    }

    public void draw(GL10 gl) {
        if (mesh != null) {
            gl.glPushMatrix();
            gl.glTranslatef(position.x, position.y, position.z);
            gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
            mesh.draw(gl);
            gl.glPopMatrix();
        }
    }
}
