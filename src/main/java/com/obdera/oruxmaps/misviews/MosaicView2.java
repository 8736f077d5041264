/*
 * Draws a tiled map around a focus point, optionally rotated and zoomed, and then draws the
 * registered layers over it. setupTiles installs a tile provider and grid and moves the focus.
 * applyOffset places mainRect (the map area around the focus) and zoomRect (the part actually
 * shown), and onSizeChanged and setImageZoom resize them. On draw, when a refresh is pending,
 * getNewSetOfTiles asks the provider for a new tile set whenever the visible range has grown past
 * the covered one. Each tile is drawn from its own bitmap, from a parent up to three levels up, or
 * as a placeholder, while paused, interacting and filtering control drawing, refresh and
 * smoothing.
 */
package com.obdera.oruxmaps.misviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import java.util.TreeSet;

import unnamed.TileProvider;
import unnamed.ActionBarHelper;
import unnamed.BitmapDecoder;
import unnamed.NamedTileProvider;
import unnamed.MapLayer2;

public class MosaicView2 extends View {

    /**
     * Tile requests: coords[0][j] and coords[1][j] are the x and y of the j-th tile, and count
     * says how many entries are valid.
     */
    public class TileBuffer {
        public int[][] coords;
        public int count;
    }

    public final TileBuffer tileBuffer = new TileBuffer();
    public TileProvider tileProvider;
    /**
     * onDraw reads entries 0 to tileBuffer.count - 1 in the same order as tileBuffer. The array is
     * sized by tileProvider.getZoomLevel() in setupTiles and clearTiles.
     */
    public BitmapDecoder[] tiles = new BitmapDecoder[0];
    public boolean filtering = true, oruxMap = true, needsTileUpdate = true, paused, interacting;
    public float angle; // el angulo de rotacion del mapa
    /**
     * For example, a height of 800 and posTop of 600 give diffM = 600 - 400 = 200.
     */
    public int diffM; // la diferencia en pixeles entre el centro de la pantalla y el sitio a centrar en el mapa
    public ChangeListener changeListener;
    public ScrollCallback scrollCallback;
    public int translateX, translateY;
    public int width, height;

    public void setPosTop(float pOffPos) {
        // pOffPos is a fraction of the height, so 0.75 with a height of 800 puts posTop at 600.
        posTop = (int) (height * pOffPos);

        computeDiffM();
        updateRects(width, height);

    }

    public int offsetX, offsetY, centerX, centerY, posTop;
    /**
     * With minTileX 0 and maxTileX -1 the covered range starts empty, so the first refresh always
     * finds the visible range outside it.
     */
    public int minTileX, maxTileX = -1, minTileY, maxTileY;
    public int centerTileX, centerTileY; // tile central
    public int zoomLevel, tileCountX, tileCountY;
    public int tileSize = 512, maxTiles = 9, tileSpan = 3, halfTileSize = 256;
    public boolean wrapping;
    public int wrapWidth;
    public int halfWidth, halfHeight, zoomHalfWidth, zoomHalfHeight;

    public float imageZoom = 1;
    // el rectangulo es el tamaño del mapa, la zoomrect es lo que se ve en pantalla
    public final Rect mainRect = new Rect(), zoomRect = new Rect(), clipRect = new Rect();
    public final Rect destRect = new Rect(), srcRect = new Rect();
    public Bitmap placeholder;
    public final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public int zoomOffset;

    public MosaicView2(Context context) {
        super(context);
        initView(context);
    }

    public MosaicView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public MosaicView2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    public void setupTiles(TileProvider pTileProvider, int currTotalZoom, int pTileCountX, int pTileCountY, int[] pCoordCentrado,
                           int pMaxTiles, int pTileSize, int pTileSpan, boolean hWrapping) {

        interacting = false;

        tileProvider = pTileProvider;
        tiles = new BitmapDecoder[tileProvider.getZoomLevel()];
        zoomLevel = currTotalZoom;
        tileCountX = pTileCountX;
        tileCountY = pTileCountY;
        tileSize = pTileSize;
        wrapping = hWrapping;
        // Three tiles of 512 give a wrapWidth of 2048, and applyOffset keeps offsetX in [0, 2048)
        // when wrapping.
        wrapWidth = (tileCountX + 1) * tileSize;
        halfTileSize = tileSize >> 1;
        maxTiles = pMaxTiles;
        tileSpan = pTileSpan;
        minTileX = Integer.MAX_VALUE; // fuerza el recalculo de los mosaicos

        moveTo(pCoordCentrado[0], pCoordCentrado[1]);
    }

    public final void initView(Context context) {

        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // Under forced rotation the angle starts at 0.1 degrees rather than 0; updateRects,
        // setAngulo and setRotacion keep the same floor.
        angle = Aplicacion.instance.settings.forceRotation ? 0.1f : 0;

        // Holds up to 900 tile coordinates per axis.
        tileBuffer.coords = new int[2][900];
        placeholder = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_menu_refresh);

    }

    public void addOverlay(MapLayer2 overlay) {
        overlays.add(overlay);
    }

    public void invalidateTiles() {
        needsTileUpdate = true;
        // Setting maxTileX to -Integer.MAX_VALUE makes any visible range exceed the covered one,
        // so the next refresh requests tiles again.
        maxTileX = -Integer.MAX_VALUE;
    }

    public final void computeTileBounds(int pMinTileX, int pMaxTileX, int pMinTileY, int pMaxTileY) {
        // tile central
        if (rotationEnabled && diffM != 0) {
            // 0.017453293 turns degrees into radians. The centre tile is the one under the focus
            // point shifted diffM pixels along the rotated vertical, so at angle 0 it is (offsetX
            // / tileSize, (offsetY - diffM) / tileSize).
            centerTileX = (int) (offsetX + diffM * Math.sin(angle * 0.017453293)) / tileSize;
            centerTileY = (int) (offsetY - diffM * Math.cos(angle * 0.017453293)) / tileSize;
        } else {
            // Without rotation the centre is the midpoint of the bounds, so 2..6 gives 4.
            centerTileX = (pMinTileX + pMaxTileX) >> 1;
            centerTileY = (pMinTileY + pMaxTileY) >> 1;
        }
        // calcula el max de mosaicos que entran en la pantalla
        int tilecount = (pMaxTileX - pMinTileX + 1) * (pMaxTileY - pMinTileY + 1);
        // si se pasan de los tiles recalcula los limites
        if (tilecount > this.maxTiles) {
            // A range holding too many tiles is cut to a square tileSpan wide around the centre:
            // with tileSpan 3 and centre 4 the bounds become 3..5, and the count is capped at
            // maxTiles.
            int span = this.tileSpan >> 1;
            pMaxTileX = centerTileX + span;
            pMaxTileY = centerTileY + span;
            pMinTileX = centerTileX - span;
            pMinTileY = centerTileY - span;
            tilecount = this.maxTiles;
        }
        int j = 0;
        // The shift makes the first offset land on the centre tile, so the loop tries the centre
        // first, then follows the order of tileOffsets.
        int cx = centerTileX - tileOffsets[0][0];
        int cy = centerTileY - tileOffsets[1][0];
        // recorre los desplazamientos y guarda los que caen dentro de los limites
        for (int i = 0; i < tileOffsets[0].length; ++i) {
            int tileX = cx + tileOffsets[0][i];
            int tileY = cy + tileOffsets[1][i];
            if (tileX < pMinTileX || tileX > pMaxTileX || tileY < pMinTileY || tileY > pMaxTileY) {
                continue;
            }
            this.tileBuffer.coords[0][j] = tileX;
            this.tileBuffer.coords[1][j] = tileY;
            ++j;
            // The loop stops once tilecount tiles are stored, and tiles outside the bounds are
            // skipped without using a slot.
            if (j != tilecount) {
                continue;
            }
            break;
        }
        // These bounds are what getNewSetOfTiles later compares against to decide whether a new
        // request is needed.
        this.maxTileX = pMaxTileX;
        this.maxTileY = pMaxTileY;
        minTileX = pMinTileX;
        minTileY = pMinTileY;
        tileBuffer.count = j;
    }

    private void getNewSetOfTiles() {
        // los minimos y maximos pantalla
        int localMinTileX = Math.max(wrapping ? -Integer.MAX_VALUE : 0, zoomRect.left / tileSize - 1);
        int localMaxTileX = Math.min(zoomRect.right / tileSize + 1, wrapping ? Integer.MAX_VALUE : tileCountX);
        int localMinTileY = Math.max(0, zoomRect.top / tileSize - 1);
        int localMaxTileY = Math.min(tileCountY, zoomRect.bottom / tileSize + 1);
        // A new set is requested only when the visible range reaches beyond the covered one;
        // pending requests are cancelled first, and a shrinking range keeps the current tiles.
        if (localMinTileX < minTileX || localMinTileY < minTileY || localMaxTileX > this.maxTileX
                || localMaxTileY > maxTileY) {
            tileProvider.cancelRequests();
            computeTileBounds(localMinTileX, localMaxTileX, localMinTileY, localMaxTileY);
            tileProvider.requestTiles(this.zoomLevel, this.tileBuffer.coords, this.tiles, this.tileBuffer.count,
                    null, -1);
        }
        this.needsTileUpdate = false;
    }

    public int getDiffM() {
        return diffM;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (paused || tileProvider == null)
            return;
        int rest = 0;
        if (rotationEnabled || Aplicacion.instance.settings.forceRotation) {
            // The canvas turns around the screen point of the focus, which sits diffM pixels below
            // the view centre.
            canvas.rotate(-angle, centerX, centerY + diffM);
        }
        // centro el lienzo al punto a centrar, el centro en pantalla esta en centerx,centery
        canvas.translate(translateX, translateY);

        if (oruxMap) {
            // Tiles are requested only with filtering on and no interaction under way; meanwhile
            // the tiles already loaded are drawn.
            if (needsTileUpdate && filtering && !interacting) {
                this.needsTileUpdate = false;
                getNewSetOfTiles();
            }

            if (this.tiles.length > 0) {
                for (int i = 0; i < tileBuffer.count && i < this.tiles.length; ++i) {
                    BitmapDecoder tile = this.tiles[i];
                    if (tile != null)
                        if (clipRect.setIntersect(tile.rect, zoomRect)) {
                            Bitmap image = tile.getBitmap();
                            int ancestorScale = 1, diffx = 0, diffy = 0;
                            BitmapDecoder ancestor = null; // mosaico cuya imagen se dibuja (el propio o un padre)
                            // With no bitmap of its own, the tile walks up to three parents and
                            // uses the first one with a bitmap; ancestor ends up null when none
                            // has one.
                            if (image == null) {
                                ancestor = tile.parent;
                                if (ancestor != null) {
                                    image = ancestor.getBitmap();
                                    if (image == null) {
                                        ancestor = ancestor.parent;
                                        if (ancestor != null) {
                                            image = ancestor.getBitmap();
                                            if (image == null) {
                                                ancestor = ancestor.parent;
                                                if (ancestor != null) {
                                                    image = ancestor.getBitmap();
                                                    if (image == null)
                                                        ancestor = null;
                                                } else {
                                                    ancestor = null;
                                                }
                                            }
                                        } else {
                                            ancestor = null;
                                        }
                                    }
                                    if (image != null) {
                                        // Example: a tile at zoom 10 and a parent at zoom 8 give a
                                        // scale of 4. With 512-pixel tiles rest is 128, and tile x
                                        // 13 reads from x offset (13 % 4) * 128 = 128 in the
                                        // parent bitmap.
                                        ancestorScale = 1 << (tile.zoom - ancestor.zoom);
                                        rest = tileSize / ancestorScale;
                                        diffx = (tile.x % ancestorScale) * rest;
                                        diffy = (tile.y % ancestorScale) * rest;
                                    }
                                }
                            } else {
                                ancestor = tile;
                            }
                            if (image != null && !image.isRecycled()) {
                                drawTile(image, canvas, -tile.rect.left, -tile.rect.top, ancestorScale, diffx, diffy);

                            } else {
                                // The placeholder's corner is put at the tile centre relative to
                                // zoomRect, scaled by imageZoom to screen pixels.
                                float cleft = tile.rect.left + halfTileSize - zoomRect.left;
                                float ctop = tile.rect.top + halfTileSize - zoomRect.top;
                                canvas.drawBitmap(placeholder, cleft * imageZoom, ctop * imageZoom, null);

                            }

                            // ancestor is whichever tile supplied the drawn bitmap, the tile
                            // itself or a parent, and it is released after drawing.
                            if (ancestor != null)
                                ancestor.release();

                        }
                }
            }
        }
        // Layers are drawn after scaling by imageZoom, and every overlay is called twice, with
        // pass 1 and then pass 2.
        canvas.scale(imageZoom, imageZoom);
        // dibuja las capas
        for (int i = 1; i < 3; ++i) {
            for (MapLayer2 overlay : overlays) {
                overlay.draw(canvas, i, zoomRect.left, zoomRect.top, translateX, translateY, angle);
            }
        }

    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        width = w;
        height = h;
        centerX = w >> 1;
        centerY = h >> 1;
        computeDiffM();
        updateRects(w, h);
        // The listener fires only once the view has a real size.
        if (w != 0 && h != 0) {
            // No es hasta que el onSizeChanged es != de cero que buscamos la
            // correspondencia
            fireChangeListener();
        }
    }

    public final int computeDiffM() {
        diffM = (posTop - (height >> 1));
        // zoomOffset is diffM in map pixels at the current zoom, e.g. 200 at zoom 2 gives 100.
        zoomOffset = (int) (diffM / imageZoom);
        return diffM;
    }

    public final void fireChangeListener() {
        ChangeListener changeListener = this.changeListener;
        if (changeListener != null) {
            changeListener.onChanged();
        }
    }

    // se define el rectangulo normal y el zoom
    public final void updateRects(int pWidth, int pHeight) {

        int dimX = pWidth, dimY = pHeight;
        if (rotationEnabled) {
            // The sum is (w/2)^2 + (h/2 + diffM)^2, the squared distance from the focus to the top
            // corners. Twice that distance is used as a square side so the view stays covered at
            // any angle, e.g. 600 by 800 with diffM 0 gives 2 * 500 = 1000.
            dimX = dimY = (int) Math.sqrt((dimX * dimX >> 2) + (dimY * dimY >> 2) + diffM * diffM + dimY * diffM) << 1;
        } else {
            angle = Aplicacion.instance.settings.forceRotation ? 0.1f : 0;
        }

        halfWidth = dimX >> 1;
        zoomHalfWidth = halfWidth;
        halfHeight = dimY >> 1;
        zoomHalfHeight = halfHeight;
        // aqui se calcula cual es el tamaño del rectangulo que utilizara de los
        // mosaicos
        mainRect.set(mainRect.left, mainRect.top, mainRect.left + dimX, mainRect.top + dimY);

        zoomRect.set(mainRect.left, mainRect.top, mainRect.right, mainRect.bottom + zoomOffset);
        // desplazamiento de la pantalla en coordenadas canvas (negativo)
        translateX = -((dimX - width) >> 1);
        translateY = -((dimY - height) >> 1);

        // imageZoom is reset to 1 so the rects are placed at full size, and a zoom is reapplied
        // only if it differs from 1 by more than 0.1.
        float ImageZoomSave = imageZoom;
        imageZoom = 1;
        mainRect.offsetTo(offsetX - halfWidth, offsetY - halfHeight);
        zoomRect.offsetTo(offsetX - zoomHalfWidth, offsetY - zoomHalfHeight);
        if (ImageZoomSave > 1.1f || ImageZoomSave < 0.9f) {
            setImageZoom(ImageZoomSave);
        }
        // Stores the larger side in the shared settings.
        Aplicacion.instance.settings.maxViewSize = Math.max(dimX, dimY);
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        ScrollCallback scrollCallback = this.scrollCallback;
        if (scrollCallback != null) {
            scrollCallback.onScrollComputed();
        }
    }

    /**
     * Layers are kept in TreeSet order, so MapLayer2 must be comparable, and layers that compare
     * equal are kept only once.
     */
    public final TreeSet<MapLayer2> overlays = new TreeSet<MapLayer2>();

    public void moveTo(int pCx, int pCy) {

        applyOffset(pCx, pCy);
    }

    // Posa el foco en el punto que se indique
    public final void applyOffset(int pX, int pY) {
        needsTileUpdate = true;

        if (wrapping) {
            // When wrapping, negative x is raised by whole wrap widths and then reduced, so -100
            // with a width of 2048 becomes 1948.
            while (pX < 0) {
                pX += wrapWidth;
            }
            this.offsetX = pX % wrapWidth;
        } else {
            this.offsetX = pX;
        }
        this.offsetY = pY;

        // The rects are placed so the focus point lies diffM map pixels below their centre, or
        // zoomOffset for zoomRect, matching the rotation point used in onDraw.
        mainRect.offsetTo(offsetX - halfWidth, offsetY - diffM - halfHeight);
        zoomRect.offsetTo(offsetX - zoomHalfWidth, offsetY - zoomOffset - zoomHalfHeight);

    }

    public Rect getRectPantallaZoom() {
        return zoomRect;
    }

    public void removeOverlay(MapLayer2 overlay) {
        overlays.remove(overlay);
    }

    public interface ChangeListener {
        void onChanged();
    }

    public interface ScrollCallback {
        void onScrollComputed();
    }

    public final void drawTile(Bitmap pImage, Canvas pCanvas, int x, int y, int ancestorScale, int diffx, int diffy) {

        // destRect becomes the visible part in the tile's own bitmap coordinates and is used as
        // the area read from the bitmap. srcRect becomes the same part relative to zoomRect,
        // scaled by imageZoom, and is used as the canvas area.
        destRect.set(clipRect);
        destRect.offset(x, y);

        srcRect.set(clipRect);
        srcRect.offset(-zoomRect.left, -zoomRect.top);
        srcRect.set((int) (srcRect.left * imageZoom), (int) (srcRect.top * imageZoom), (int) (srcRect.right * imageZoom),
                (int) (srcRect.bottom * imageZoom));

        // For an ancestor bitmap the read area is divided by ancestorScale and moved to the part belonging
        // to this tile.
        if (ancestorScale > 1) {
            // Example: a 512-pixel read area at scale 4 shrinks to 128 and then moves by diffx and
            // diffy to this tile's part of the parent bitmap.
            destRect.left /= ancestorScale;
            destRect.right /= ancestorScale;
            destRect.top /= ancestorScale;
            destRect.bottom /= ancestorScale;
            destRect.offset(diffx, diffy);
        }

        // sin filtrado mientras se interactua
        try {
            // Bitmap smoothing is used only with filtering on and no interaction under way.
            pCanvas.drawBitmap(pImage, destRect, srcRect, filtering && !interacting ? paint : null);
        } catch (Exception ex) {
            // The new exception's message names the provider class, the provider name when it has
            // one, and the original message.
            String amsg = "";
            if (tileProvider != null) {
                amsg += tileProvider.getClass().getSimpleName();
                if (tileProvider instanceof NamedTileProvider) {
                    amsg += ((NamedTileProvider) tileProvider).getName();
                }
            }
            if (ex.getMessage() != null)
                amsg += ": " + ex.getMessage();
            throw new RuntimeException(amsg);
        }

    }

    public void clearTiles() {
        // Forces a full recompute of bounds on the next refresh and drops pending requests, loaded
        // tiles and the slot array.
        minTileX = Integer.MAX_VALUE;
        if (tileProvider != null) {
            tileProvider.cancelRequests();
            tileProvider.clearTiles();
            tiles = new BitmapDecoder[tileProvider.getZoomLevel()];
        }
        needsTileUpdate = true;
    }

    public void beginInteraction() {
        interacting = true;
    }

    public void endInteraction() {
        interacting = false;
    }

    public float getImageZoom() {
        return imageZoom;
    }

    public void pause() {
        this.paused = true;
        // resume only clears the flag, and the tiles are requested again on the next draw because
        // clearTiles left a refresh pending.
        clearTiles();
    }

    public void resume() {
        this.paused = false;
    }

    public void setAngulo(float angulo) {
        // Without rotation the angle stays as it is, unless forced rotation applies, which raises
        // angles below 0.1 in size to 0.1.
        if (rotationEnabled)
            this.angle = angulo;
        if (Aplicacion.instance.settings.forceRotation) {
            if (Math.abs(angulo) < 0.1f)
                this.angle = 0.1f;
        }
        // Moving to the same offset puts the rects back in place and marks the tiles for refresh.
        moveTo(this.offsetX, this.offsetY);
    }

    public void setCallWhenComputedScroll(ScrollCallback pCall) {
        scrollCallback = pCall;
    }

    // por defecto deshabilitado
    public boolean rotationEnabled = false;

    public void setRotacion(boolean enabled) {
        if (enabled == rotationEnabled)
            return;
        rotationEnabled = enabled;
        // Running the size logic again switches the rects between the rotation square and the
        // plain view size.
        onSizeChanged(width, height, width, height);
        angle = Aplicacion.instance.settings.forceRotation ? 0.1f : 0;
    }

    public void setOnChangeSizeListener(ChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    public void setImageZoom(float z) {
        zoomOffset = (int) (diffM / z);
        // r is the share cut from each side, so zoomRect is mainRect's size divided by z: z = 2
        // gives r = 0.25 and turns 1000 into 500, while z = 0.5 gives r = -0.5 and widens 1000 to
        // 2000.
        float r = (z - 1) / (2 * z);

        int dx = (int) (mainRect.width() * r);
        int dy = (int) (mainRect.height() * r);
        // aqui se calcula el zoom
        zoomRect.set(mainRect.left + dx, mainRect.top + dy, mainRect.right - dx, mainRect.bottom - dy);
        // The half sizes are taken before zoomOffset is added to the bottom, so applyOffset
        // centres zoomRect on its unextended size.
        zoomHalfWidth = zoomRect.width() >> 1;
        zoomHalfHeight = zoomRect.height() >> 1;
        zoomRect.set(mainRect.left + dx, mainRect.top + dy, mainRect.right - dx, mainRect.bottom - dy + zoomOffset);
        imageZoom = z;
        applyOffset(offsetX, offsetY);
        needsTileUpdate = true;

    }

    public void setFiltering(boolean bFiltering) {
        filtering = bFiltering;
    }

    public void setOruxMap(boolean os) {
        oruxMap = os;
    }

    public void updateTiles() {
        // Requests a new set without checking needsTileUpdate, filtering or interaction.
        getNewSetOfTiles();
    }

    ///// Constantes
    public static final int[][] tileOffsets = ActionBarHelper.getTileOffsets();
    public static final int tileCount = ActionBarHelper.getTileCount();


}
