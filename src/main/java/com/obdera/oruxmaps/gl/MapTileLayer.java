/*
 * Keeps a grid of terrain tiles centred on a moving viewer and draws them with OpenGL ES 1.x. The
 * constructor fills the grid on a background thread, and updateView starts another background
 * shiftTiles run when the viewer turns to a new facing or moves more than half a tile from the
 * loaded centre. shiftTiles keeps tiles that stay inside the grid and queues the others in
 * pendingDeletes. It also builds meshes for the empty slots and asks the data source for their
 * images. The handler given to the data source receives BitmapDecoder messages, paints the
 * overlays onto a copy of each bitmap and attaches it to the tile with the same grid coordinates.
 * draw runs on the GL thread: it deletes queued textures, uploads the bitmaps of tiles that are
 * not loaded, and draws the tiles and the marker, while tilesLock guards the array swap that these
 * threads share.
 */
package com.obdera.oruxmaps.gl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.opengl.GLUtils;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

import unnamed.AbstractLogger;
import unnamed.BitmapDecoder;
import unnamed.MapLayer2;
import unnamed.MapTile;
import unnamed.Mesh;
import unnamed.RotatingCube;
import unnamed.TileSet;
import unnamed.Vector3;

public class MapTileLayer {

    /**
     * The facing is chosen from the view angle in updateView; each facing has its own grid anchor
     * in shiftTiles, and allDirections builds a new array on every call.
     */
    public enum ScrollDirection {
        UP, DOWN, LEFT, RIGTH;
        public static ScrollDirection[] allDirections() {
            return new ScrollDirection[] { UP, DOWN, LEFT, RIGTH };
        }
    }
    
    /**
     * Called at most once, from the constructor's loading thread, after the first fill; the
     * listener is held weakly, so a collected listener gets no call.
     */
    public interface TileLoadListener {
        public void onTilesLoaded();
    }

    /**
     * The layer is held weakly, so queued messages do not keep it alive, and a message that
     * arrives after the layer is collected is dropped; with the no-argument Handler constructor,
     * messages run on the Looper of the thread that built the layer.
     */
    private static class TileHandler extends Handler {
        private final WeakReference<MapTileLayer> ownerRef;

        TileHandler(MapTileLayer owner) {
            this.ownerRef = new WeakReference<MapTileLayer>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            MapTileLayer layer = ownerRef.get();
            if (layer != null) {
                final BitmapDecoder decoder = (BitmapDecoder) msg.obj;
                if (decoder != null && decoder.isValid()) {
                    MapTile targetTile = null;
                    // The search runs under tilesLock because shiftTiles replaces the tiles array
                    // from a background thread; a released layer finds no tile, so the bitmap is
                    // discarded.
                    synchronized (layer.tilesLock) {
                        if (!layer.released) {
                            for (final MapTile t : layer.tiles) {
                                // Matching is by grid coordinates, so a decode for a tile that has
                                // since been shifted out of the grid finds nothing and is ignored.
                                if (t != null && t.getX() == decoder.x &&
                                        t.getY() == decoder.y && decoder.isValid()) {
                                    targetTile = t;
                                    break;
                                }
                            }
                        }
                    }
                    if (targetTile != null) {
                        try {
                            // The copy is mutable so the Canvas below can paint on it, and it is
                            // taken first, so everything after this works on the tile's own
                            // bitmap.
                            final Bitmap bitmap = decoder.getBitmap()
                                    .copy(Bitmap.Config.ARGB_8888, true);
                            decoder.prepare();
                            decoder.state = BitmapDecoder.TileRequestState.CREATED;
                            decoder.setCallback(null);
                            Canvas canvas = new Canvas(bitmap);
                            // Overlays are drawn in two passes, numbered 1 and 2, at the tile's
                            // pixel origin; for example, tile (3, 2) with tileSize 256 draws at
                            // 768, 512. The lock is taken for each pass because release clears the
                            // list from another thread.
                            for (int i = 1; i < 3; i++) {
                                synchronized (layer.overlays) {
                                    for (MapLayer2 overlay : layer.overlays) {
                                        overlay.draw(canvas, i,
                                                decoder.x * layer.tileSize,
                                                decoder.y * layer.tileSize, 0, 0, 0f);
                                    }
                                }
                            }
                            // Only the bitmap is set here; draw later turns it into a GL texture
                            // on the GL thread while the tile is not loaded.
                            targetTile.setBitmap(bitmap);
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Shared by every instance; the constructor sets it to ARGB_8888, and loadResourceTexture uses
     * it for decoding.
     */
    private static final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
    /**
     * Tiles whose GL textures must be deleted; release and shiftTiles fill it from other threads,
     * and only draw drains it, because textures can be deleted only on the GL thread.
     */
    private final ArrayList<MapTile> pendingDeletes = new ArrayList<MapTile>();
    private final ArrayList<MapLayer2> overlays = new ArrayList<MapLayer2>(5);
    private final TileSet dataSource;
    /**
     * A one-slot buffer that receives each name from glGenTextures; every upload reuses it.
     */
    private final int[] textureIds;
    private final int tileSize;
    private final float halfTileSize;
    private final int maxTextureSize;
    private final int columnCount;
    private final int meshSize;
    private final boolean blendEnabled;
    private final int rowCount;
    private final Object tilesLock = new Object();
    private final Vector3 viewPosition = new Vector3();
    /**
     * Indexed as first * columnCount + second; shiftTiles replaces the whole array under tilesLock
     * rather than editing it in place.
     */
    private MapTile[] tiles;
    private ScrollDirection scrollDirection = ScrollDirection.DOWN;
    /**
     * The anchor of the current facing; shiftTiles subtracts it from the new centre to place new
     * tiles in world space.
     */
    private float offsetX;
    private float offsetY;
    /**
     * The centre the grid was last built around, always half a tile past a multiple of tileSize;
     * updateView measures the viewer's movement against it.
     */
    private float loadedX;
    private float loadedY;
    private float angle;
    /**
     * Set when a view update arrives while a shift is running; draw then replays the last stored
     * view so the update is not lost.
     */
    private boolean pendingRedraw;
    private int filterMode = 1;
    private float scale = 0.4f;
    private boolean released;
    private boolean suspended;
    /**
     * False until the first fill ends and while any background shift runs; startAsyncUpdate clears
     * it before starting its thread, so updateView starts no second shift in the meantime.
     */
    private boolean idle = false;
    private RotatingCube indicator;
    private boolean ready;
    /**
     * Stays -1 until loadDefaultTexture runs; deleteTextures never deletes a texture with this id,
     * because every tile without its own bitmap shares it.
     */
    private int defaultTexture = -1;
    private final float initialX;
    private final float lowerY;
    private final float originX;
    private final float originY;
    private final float leftX;
    private final float midX;
    private final float rightX;
    private final float midY;

    /**
     * The grid is not drawable until the loading thread sets ready, so draw does nothing before
     * then.
     */
    public MapTileLayer(TileLoadListener listener, TileSet data, int cols, int rows, float tileSize,
                        boolean blend, int mSize, int texSize, int filter, float scale,
                        float initialX, float initialY) {
        final TileHandler handler = new TileHandler(this);
        loadOverlays();
        dataSource = data;
        this.tileSize = (int) tileSize;
        halfTileSize = tileSize / 2f;
        maxTextureSize = texSize;
        filterMode = filter;
        this.scale = scale;
        textureIds = new int[1];
        MapTileLayer.decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        columnCount = cols;
        blendEnabled = blend;
        rowCount = rows;
        meshSize = mSize;
        tiles = new MapTile[rows * cols];
        dataSource.setHandler(handler);
        // Anchors for each facing; with 3 × 3 tiles of 256 and a half tile of 128: DOWN is (384,
        // 640), UP is (384, 128), LEFT is (128, 384) and RIGTH is (640, 384).
        this.initialX = halfTileSize + (cols / 2) * this.tileSize;
        lowerY = halfTileSize + (rows - 1) * this.tileSize;
        originX = this.initialX;
        originY = halfTileSize;
        leftX = originY;
        midX = leftX + (rows / 2) * this.tileSize;
        rightX = leftX + (cols - 1) * this.tileSize;
        midY = leftX + (rows / 2) * this.tileSize;
        offsetX = originX;
        offsetY = lowerY;
        // Here initialX and initialY are the constructor parameters, which shadow the fields; the
        // centre snaps to the middle of its tile, so 1000 with tileSize 256 gives 128 + 3 * 256 =
        // 896.
        loadedX = halfTileSize + (int) (initialX / this.tileSize) * this.tileSize;
        loadedY = halfTileSize + (int) (initialY / this.tileSize) * this.tileSize;
        // load tiles and build mesh
        final WeakReference<TileLoadListener> listenerRef = new WeakReference<TileLoadListener>(listener);
        (new Thread() {
            @Override
            public void run() {
                // DOWN matches the starting facing, so no re-anchoring happens, and the offsets
                // set above already hold the DOWN anchor.
                shiftTiles(loadedX, loadedY, ScrollDirection.DOWN);
                idle = true;
                ready = true;
                final TileLoadListener lis = listenerRef.get();
                if (lis != null) {
                    lis.onTilesLoaded();
                }
            }
        }).start();
    }

    /**
     * Builds a meshSize × meshSize grid of vertices over one tile, with all heights fetched in one
     * batch; positions are relative to the tile's corner and u, v run from 0 to 1. For example,
     * meshSize 5 over 256 gives spacing 64, so vertex (2, 3) sits at (128, h, 192) with u 0.5 and
     * v 0.75. It returns null when data is null, and gives a flat mesh when no heights come back.
     */
    private static Mesh buildMesh(TileSet data, int meshSize, float meshX, float meshY,
                                  float meshWidth, float meshHeight, float scale) {
        float vertsSizeM1 = meshSize - 1;
        float vertSpaceX = meshWidth / vertsSizeM1;
        float vertSpaceZ = meshHeight / vertsSizeM1;
        Mesh mesh = null;
        if (data != null) {
            mesh = new Mesh(meshSize, meshSize);
            int size = meshSize * meshSize;
            int[] x = new int[size];
            int[] y = new int[size];
            for (int vX = 0; vX < meshSize; vX++) {
                for (int vZ = 0; vZ < meshSize; vZ++) {
                    int i = (vX * meshSize) + vZ;
                    x[i] = (int) (meshX + (vX * vertSpaceX));
                    y[i] = (int) (meshY + (vZ * vertSpaceZ));
                }
            }
            // World sample points are truncated to int, and each height is read back with the same
            // index i used to fill x and y.
            int[] heights = data.getHeights(x, y);
            for (int vX = 0; vX < meshSize; vX++) {
                float u = vX / vertsSizeM1;
                for (int vZ = 0; vZ < meshSize; vZ++) {
                    float v = vZ / vertsSizeM1;
                    mesh.setVertex(vX, vZ, vX * vertSpaceX,
                            heights != null ?
                                    heights[(vX * meshSize) + vZ] * scale : 0, vZ * vertSpaceZ, u, v);
                }
            }
        }
        return mesh;
    }

    /**
     * Collects each logger's overlay, skipping loggers that have none; the handler paints these
     * onto every tile bitmap.
     */
    private void loadOverlays() {
        SparseArray<AbstractLogger> loggers = Aplicacion.instance.services.getLoggers();
        for (int i = 0, size = loggers.size(); i < size; i++) {
            AbstractLogger logger = loggers.valueAt(i);
            if (logger.getOverlay() != null) {
                this.overlays.add(logger.getOverlay());
            }
        }
    }

    /**
     * Setting released first makes the handler ignore further decodes and stops a running
     * shiftTiles before its swap; the tiles are queued so the next draw deletes their textures.
     */
    public void release() {
        released = true;
        synchronized (tilesLock) {
            for (MapTile tile : tiles) {
                if (tile != null) {
                    synchronized (pendingDeletes) {
                        pendingDeletes.add(tile);
                    }
                    tile.release();
                }
            }
        }
        synchronized (overlays) {
            overlays.clear();
        }
    }


    /**
     * Must run on the GL thread; a texture is bound and then deleted, and the shared default
     * texture is skipped.
     */
    private void deleteTextures(GL10 gl) {
        synchronized (pendingDeletes) {
            for (MapTile tile : pendingDeletes) {
                int texId = tile.getTextureId();
                if (texId != defaultTexture) {
                    gl.glBindTexture(GL10.GL_TEXTURE_2D, texId);
                    gl.glDeleteTextures(1, new int[]{texId}, 0);
                }
            }
            pendingDeletes.clear();
        }
    }

    public void draw(GL10 gl, Vector3 cameraPos) {
        if (ready) {
            Mesh.setupBlend(gl, blendEnabled);
            // This size check is only a quick test; the list is read again under its own lock in
            // deleteTextures.
            if (pendingDeletes.size() > 0) {
                deleteTextures(gl);
            }
            synchronized (tilesLock) {
                for (MapTile t : tiles) {
                    if (t != null) {
                        // A tile with a bitmap gets a texture made from it and the flag true; a
                        // tile without one gets the shared default texture and the flag false.
                        if (!t.loaded) {
                            Bitmap bitmap = t.getBitmap();
                            if (bitmap != null) {
                                t.setTexture(createTexture(gl, bitmap), true);
                            } else {
                                t.setTexture(defaultTexture, false);
                            }
                        }
                        t.draw(gl);
                    }
                }
                if (indicator != null) {
                    indicator.draw(gl);
                }
            }
            Mesh.restoreBlend(gl);
            // Replays the last stored view: if no shift is running, updateView may start one;
            // otherwise pendingRedraw stays set for the next frame.
            if (pendingRedraw) {
                // Again if necessary
                updateView(viewPosition.x, viewPosition.y, viewPosition.z, angle);
            }
        }
    }

    /**
     * Decodes a raw resource with the shared options and uploads it; the bitmap can be recycled
     * afterwards because texImage2D copies the pixels into GL. The stream is closed even if
     * decoding throws.
     */
    private int loadResourceTexture(Context context, GL10 gl, int resourceId) {
        InputStream stream = context.getResources().openRawResource(resourceId);
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeStream(stream, null, decodeOptions);
        } finally {
            try {
                stream.close();
            } catch (IOException ignored) {
            }
        }
        int texId = createTexture(gl, bitmap);
        bitmap.recycle();
        return texId;
    }

    /**
     * When maxTextureSize is positive and the larger side differs from it, the bitmap is scaled to
     * a square of that size, so aspect is not kept. A 256 × 256 bitmap with maximum 512 becomes
     * 512 × 512, while 512 × 256 is uploaded as it is.
     */
    private int createTexture(GL10 gl, Bitmap bitmap) {
        if (maxTextureSize > 0) {
            int maxSize = maxTextureSize;
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int largerDimension = Math.max(width, height);
            if (largerDimension != maxSize) {
                return uploadTexture(gl, Bitmap.createScaledBitmap(bitmap, maxSize, maxSize, false));
            }
        }
        return uploadTexture(gl, bitmap);
    }

    /**
     * filterMode 0 selects nearest sampling and any other value selects linear; edges clamp, and
     * texels are modulated by the current colour. With a null gl it returns -1, the same value
     * defaultTexture starts with.
     */
    private int uploadTexture(GL10 gl, Bitmap bitmap) {
        if (gl != null) {
            gl.glGenTextures(1, textureIds, 0);
            int texId = textureIds[0];
            gl.glBindTexture(GL10.GL_TEXTURE_2D, texId);
            if (filterMode == 0) {
                gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
            } else {
                gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
            }
            if (filterMode == 0) {
                gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
            } else {
                gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
            }
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
            gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
            return texId;
        }
        return -1;
    }

    /**
     * Moves the grid to a new centre given in tile-middle coordinates. Kept tiles shift by the
     * movement in tiles minus the anchor change, with zPos applied to the first index and xPos to
     * the second. The first index drives Z and the second drives X when new tiles are placed.
     */
    private void shiftTiles(float newX, float newY, ScrollDirection dir) {
        MapTile[] newArr = new MapTile[columnCount * rowCount];
        // Counts the slots still to fill: it starts at the grid size and drops by one for each
        // kept tile, so the request arrays below have exactly one entry per new tile.
        int deletes = newArr.length;
        int dX = 0;
        int dZ = 0;
        // Re-anchor the grid when the viewing direction changes
        if (dir != scrollDirection) {
            // Each case sets the anchor for the new facing and, depending on the old facing, the
            // shift dX for the second index and dZ for the first; for example, on a 3 × 3 grid,
            // DOWN after UP gives dZ = 1 - 3 = -2.
            switch (dir) {
                case DOWN:
                    offsetX = initialX;
                    offsetY = lowerY;
                    switch (scrollDirection) {
                        case LEFT:
                            dX = -(columnCount / 2);
                            dZ = (-rowCount + 1) + (rowCount / 2);
                            break;
                        case RIGTH:
                            dX = (columnCount - 1) - (columnCount / 2);
                            dZ = (-rowCount + 1) + (rowCount / 2);
                            break;
                        case UP:
                            dZ = 1 - rowCount;
                            break;
                    }
                    break;
                case LEFT:
                    offsetX = leftX;
                    offsetY = midX;
                    switch (scrollDirection) {
                        case DOWN:
                            dX = columnCount / 2;
                            dZ = (rowCount - 1) - (rowCount / 2);
                            break;
                        case RIGTH:
                            dX = columnCount - 1;
                            break;
                        case UP:
                            dX = columnCount / 2;
                            dZ = -rowCount / 2;
                            break;
                    }
                    break;
                case RIGTH:
                    offsetX = rightX;
                    offsetY = midY;
                    switch (scrollDirection) {
                        case DOWN:
                            dX = -columnCount + 1 + (columnCount / 2);
                            dZ = (rowCount - 1) - (rowCount / 2);
                            break;
                        case LEFT:
                            dX = 1 - columnCount;
                            break;
                        case UP:
                            dX = -columnCount + 1 + (columnCount / 2);
                            dZ = -rowCount / 2;
                            break;
                    }
                    break;
                case UP:
                    offsetX = originX;
                    offsetY = originY;
                    switch (scrollDirection) {
                        case DOWN:
                            dZ = rowCount - 1;
                            break;
                        case LEFT:
                            dX = -columnCount / 2;
                            dZ = rowCount / 2;
                            break;
                        case RIGTH:
                            dX = (columnCount - 1) - (columnCount / 2);
                            dZ = rowCount / 2;
                            break;
                    }
                    break;
            }
            // Updated only after the switch, because the inner cases read the old facing.
            scrollDirection = dir;
        }
        // Movement is measured in whole tiles; with tileSize 256, loadedX 896 and newX 1152, xPos
        // is -1, so each kept tile's second index drops by one, index 0 leaves the grid and the
        // last one is filled.
        int xPos = ((int) ((loadedX - newX) / tileSize)) - dX;
        int zPos = ((int) ((loadedY - newY) / tileSize)) - dZ;
        for (int x = 0; x < columnCount; x++) {
            int xx = x + zPos;
            if (xx >= 0 && xx < columnCount) {
                for (int y = 0; y < rowCount; y++) {
                    int yy = y + xPos;
                    int tile = (x * columnCount) + y;
                    if (tiles[tile] != null) {
                        // Tiles that are not loaded are dropped even when they stay in range, so
                        // they are built and requested again.
                        if (!tiles[tile].loaded || yy < 0 || yy >= rowCount) {
                            synchronized (pendingDeletes) {
                                pendingDeletes.add(tiles[tile]);
                            }
                            tiles[tile].release();
                        } else {
                            newArr[(xx * columnCount) + yy] = tiles[tile];
                            deletes--;
                        }
                    }
                }
            } else {
                // Schedule all tiles for deletion
                synchronized (pendingDeletes) {
                    for (int y = 0; y < rowCount; y++) {
                        int tile = (x * columnCount) + y;
                        if (tiles[tile] != null) {
                            pendingDeletes.add(tiles[tile]);
                            tiles[tile].release();
                        }
                    }
                }
            }
        }
        // Load empty tiles
        int[][] positions = new int[2][deletes];
        int[] indexes = new int[deletes];
        int index = 0;
        for (int xx = 0; xx < columnCount; xx++) {
            for (int zz = 0; zz < rowCount; zz++) {
                if (newArr[(xx * columnCount) + zz] == null) {
                    // Create new tile
                    float localX = newX + (zz * tileSize) - offsetX;
                    float localZ = newY + (xx * tileSize) - offsetY;
                    positions[1][index] = (int) (localZ / tileSize);
                    positions[0][index] = (int) (localX / tileSize);
                    Mesh m = buildMesh(dataSource, meshSize, localX, localZ, tileSize, tileSize, scale);
                    // Mesh building can take a while, so a release during it ends the shift with
                    // no swap and no request.
                    if (released) return;
                    MapTile t = new MapTile(positions[0][index], positions[1][index], tileSize);
                    t.setMesh(m);
                    newArr[(xx * columnCount) + zz] = t;
                    indexes[index] = (xx * columnCount) + zz;
                    t.setPosition(localX, 0, localZ);
                    index++;
                }
            }
        }
        // The swap is made under the lock so the handler and draw see either the whole old grid or
        // the whole new one.
        synchronized (tilesLock) {
            tiles = newArr;
            loadedX = newX;
            loadedY = newY;
        }
        // positions[0] holds the x and positions[1] the y of each new tile, in matching order; the
        // request comes after the swap so replies find these tiles.
        dataSource.requestTiles(positions);
    }

    /**
     * Snaps x and z to their tile middles and shifts in the background; the viewer's z becomes the
     * grid's second coordinate, and y is not used.
     */
    private void startAsyncUpdate(final float nx, final float ny, final float nz,
                                  final ScrollDirection dir) {
        idle = false;
        final float x = nx;
        final float z = nz;
        final ScrollDirection d = dir;
        (new Thread() {
            @Override
            public void run() {
                int zPos = (int) (z / tileSize);
                int xPos = (int) (x / tileSize);
                shiftTiles(halfTileSize + xPos * tileSize,
                        halfTileSize + zPos * tileSize, d);
                idle = true;
            }
        }).start();
    }

    /**
     * Angles from π/4 up to 3π/4 give DOWN, up to 5π/4 LEFT, up to 7π/4 UP, and anything else,
     * including negative angles, gives RIGTH; ang 3.0 gives LEFT. A shift starts on a new facing
     * or when x or z leaves the half-tile window, for example 768 to 1024 around 896. While the
     * layer is paused, only the stored view changes.
     */
    public void updateView(float x, float y, float z, float ang) {
        viewPosition.set(x, y, z);
        angle = ang;
        final ScrollDirection dir;
        // Quadrant bounds: PI/4, 3PI/4, 5PI/4, 7PI/4
        if (ang >= 0.7853982F && ang < 2.3561945F) {
            dir = ScrollDirection.DOWN;
        } else if (ang >= 2.3561945F && ang < 3.926991F) {
            dir = ScrollDirection.LEFT;
        } else if (ang >= 3.926991F && ang < 5.4977875F) {
            dir = ScrollDirection.UP;
        } else {
            dir = ScrollDirection.RIGTH;
        }
        if (!suspended) {
            if (idle) {
                if (dir != scrollDirection) {
                    startAsyncUpdate(x, y, z, dir);
                } else if (x > (loadedX + halfTileSize) || x < (loadedX - halfTileSize)) {
                    startAsyncUpdate(x, y, z, dir);
                } else if (z < (loadedY - halfTileSize) || z > (loadedY + halfTileSize)) {
                    startAsyncUpdate(x, y, z, dir);
                }
                pendingRedraw = false;
            } else {
                pendingRedraw = true;
            }
        }
    }

    /**
     * Replaces the marker with a new one at the terrain height, with y used as the z coordinate;
     * draw draws it under tilesLock.
     */
    public void setCenter(float x, float y) {
        indicator = new RotatingCube();
        indicator.setPosition(x, heightAt(x, y), y);
    }

    /**
     * Coordinates are truncated to int, and the height uses the same scale as the meshes, so the
     * marker sits on the drawn surface.
     */
    public float heightAt(float x, float z) {
        return dataSource.heightAt((int) x, (int) z) * scale;
    }

    public void resume() {
        suspended = false;
    }

    /**
     * Needs the GL thread; until it runs, tiles without a bitmap get -1 as their texture.
     */
    public void loadDefaultTexture(Context context, GL10 gl) {
        defaultTexture = loadResourceTexture(context, gl, R.drawable.texture);
    }

    /**
     * Only stops updateView from starting shifts; a shift already running still finishes.
     */
    public void pause() {
        suspended = true;
    }
}
