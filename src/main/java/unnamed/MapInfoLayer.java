/*
 * Serves map tiles from a local image store chosen by cache type, opening that store on a
 * background task. For the secure store it asks a separate installer package for the decryption
 * key through an encrypted ordered broadcast. openSource sets busy and submits initCache, which
 * opens the store, may call sendMapInfo, and then clears busy. handleTile and closeCache poll busy
 * before they touch the store. enabled2 gates tile reads: it is cleared when opening fails or
 * while a key request is pending, and set again only when a reply passes the receiver's checks.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Base64;

import com.obdera.oruxmaps.Aplicacion;

import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

public class MapInfoLayer extends MapTileLoader {
    public static final String[] REQUEST_ACTIONS = new String[] {"com.oruxmaps.INTENT_MAP_INFO_REQUEST"};
    public static final String[] INSTALLER_PACKAGES = new String[] {"com.obdera.oruxmaps.mapinstaller"};
    /**
     * Written by the background opening task and polled on other threads, hence volatile.
     */
    public volatile boolean busy;
    public boolean enabled2 = true;
    public final MapInfoLayer.CacheType type;
    public final ImageDatabase cache4;

    public MapInfoLayer(MapSource mapSource, MapInfoLayer.CacheType type) {
        super(mapSource);
        this.type = type;
        // SIMPLE and SECURE each pick a fixed store class. NONE falls through to default, which
        // uses an MBTiles reader for MBTILES sources and an image database file otherwise.
        switch (type) {
            case SIMPLE:
                this.cache4 = new EncryptedPrefs(mapSource.getPath() + "OruxMapsImages.db");
                break;
            case SECURE:
                this.cache4 = new EncryptedTileCache(this.mapSource.getPath(), this.mapSource.getAttribution(), this.mapSource.getMapId());
                break;
            default:
                this.cache4 = mapSource.getType() == MapSource.MapType.MBTILES
                        ? new MbTilesReader(mapSource.getPath())
                        : new ImageDatabase(mapSource.getPath() + "OruxMapsImages.db");
                break;
        }
    }

    private void closeCache() {
        // Waits in 100 ms steps for initCache to finish, so the store is never closed while it is
        // opening. Close errors are ignored.
        while (this.busy) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException interruptedException) {
            }
        }
        try {
            ImageDatabase currentCache = this.cache4;
            if (currentCache != null)
                currentCache.close();
        } catch (Exception exception) {
        }
    }

    private void initCache() {
        try {
            this.cache4.open();
            // A secure store with no attribution has no key yet, so a key request is sent. A store
            // that already has one is used directly.
            if (this.type == MapInfoLayer.CacheType.SECURE && this.mapSource.getAttribution() == null)
                sendMapInfo();
        } catch (Exception exception) {
            // Any failure while opening disables tile reads for this layer.
            this.enabled2 = false;
        }
        // Cleared even after a failure, so waiting tile and close calls are released.
        this.busy = false;
    }

    /**
     * Only packageName is compared; the other three arguments are not read.
     */
    public final boolean isInstallerPackage(String origin, String packageName, String userId, String extra) {
        for (String installerPackage : INSTALLER_PACKAGES) {
            if (installerPackage.equals(packageName))
                return true;
        }
        return false;
    }

    public final boolean isMapInfoAction(String action) {
        for (String requestAction : REQUEST_ACTIONS) {
            if (requestAction.equals(action))
                return true;
        }
        return false;
    }

    // Asks the installer app for the map key through an ordered broadcast; tiles stay disabled until it answers.
    public final void sendMapInfo() {
        this.enabled2 = false;
        String payloadKey = "XOR_KEY_PLACEHOLDER";
        // The broadcast action is the store's tile at (-1, 0, 0), XOR-decoded with payloadKey. If
        // it is not in REQUEST_ACTIONS, no request is sent and tiles stay disabled.
        String action = XorCodec.xorDecrypt(new String(this.cache4.getTileData(-1, 0, 0)), payloadKey);
        // initCache calls this only for the SECURE type, whose store is an EncryptedTileCache, so
        // the cast holds on that path.
        byte[] thumbnail = ((EncryptedTileCache) this.cache4).readMidSample();
        if (!isMapInfoAction(action))
            return;
        EncryptedPrefs.PbeCipher cipher = new EncryptedPrefs.PbeCipher("PBE_PASSWORD_PLACEHOLDER");
        // Flag 32 is FLAG_INCLUDE_STOPPED_PACKAGES, so the installer package receives the
        // broadcast even when it is in the stopped state.
        Intent intent = (new Intent()).setFlags(32);
        intent.setAction(action);
        intent.setPackage(INSTALLER_PACKAGES[0]);
        MultitrackUser profile = Aplicacion.instance.getProfile();
        // The payload is six pipe-separated fields: current date, this package name, profile user
        // or empty, sample bytes in Base64 without line breaks (flag 2), install id, and a random
        // long.
        StringBuilder builder = new StringBuilder();
        builder.append((new Date()).toString());
        builder.append("|");
        builder.append(Aplicacion.instance.getPackageName());
        builder.append("|");
        builder.append(profile != null ? profile.user : "");
        builder.append("|");
        builder.append(Base64.encodeToString(thumbnail, 2));
        builder.append("|");
        builder.append(Aplicacion.instance.getInstallId());
        builder.append("|");
        builder.append((new Random()).nextLong());
        byte[] payload = builder.toString().getBytes();
        intent.putExtra("data", cipher.encrypt(payload));
        // The sum is taken over the plain payload, not the encrypted bytes, so a receiver must
        // decrypt before checking it.
        intent.putExtra("sign", computeChecksum(payload));
        // This receiver runs last in the ordered broadcast and reads the result extras the
        // installer set.
        Aplicacion.instance.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle extras = getResultExtras(true);
                byte[] response = extras.getByteArray("response");
                String signature = extras.getString("sign");
                if (response == null)
                    return;
                byte[] decrypted = cipher.decrypt(response);
                String[] parts = (new String(decrypted)).split("\\|");
                // Replies with fewer than six fields, or whose sign does not match the byte sum of
                // the decrypted data, are dropped.
                if (parts.length < 6 || !signature.equals(MapInfoLayer.this.computeChecksum(decrypted)))
                    return;
                String platform = parts[0];
                String packageName = parts[1];
                String deviceName = parts[2];
                String authToken = parts[3];

                String encodedAttribution = parts[4];
                // The fifth field is XOR-encoded with payloadKey. The result becomes both the map
                // attribution and the store's key.
                String key = XorCodec.xorEncrypt(encodedAttribution, payloadKey);
                // The key is applied only if the layer is still running and the replying package
                // is listed in INSTALLER_PACKAGES; a MapInfoEvent is then posted on initNotifier.
                if (MapInfoLayer.this.running && MapInfoLayer.this.cache4 != null && MapInfoLayer.this.isInstallerPackage(platform, packageName, deviceName, authToken)) {
                    MapInfoLayer.this.enabled2 = true;
                    MapInfoLayer.this.mapSource.setAttribution(key);
                    ((EncryptedTileCache) MapInfoLayer.this.cache4).setKey(key);
                    Aplicacion.instance.initNotifier.post(new MapInfoEvent());
                }
            }
        }, null, -1, null, null);
    }

    // Simple byte sum used as the message signature.
    public final String computeChecksum(byte[] payload) {
        // Bytes are signed, so values above 127 count as negative: bytes 0x41 and 0xFF sum to 65 +
        // (-1) = 64.
        long sum = 0L;
        for (byte b : payload)
            sum += b;
        return String.valueOf(sum);
    }

    @Override
    public void releaseResources() {
        ImageDatabase currentCache = this.cache4;
        // While the store is still opening, closing is handed to a background task that waits on
        // busy; otherwise the store is closed at once.
        if (this.busy) {
            Runnable task = () -> this.closeCache();
            Aplicacion.instance.getExecutor().submit(task);
        } else if (currentCache != null) {
            try {
                currentCache.close();
            } catch (Exception exception) {
            }
        }
    }

    @Override
    public void handleTile(BitmapDecoder decoder) {
        // Tile requests block in 200 ms steps until the store has finished opening.
        while (this.busy) {
            try {
                Thread.sleep(200L);
            } catch (InterruptedException interruptedException) {
            }
        }
        // No tile is delivered while reads are disabled. Tiles are fetched at the first layer's
        // tile size.
        Bitmap bitmap = this.enabled2 ? this.cache4.getBitmap(decoder.x, decoder.y, decoder.zoom, this.mapSource.layers[0].tileSize) : null;
        if (bitmap != null)
            onTileLoaded(bitmap, decoder);
    }

    @Override
    public boolean openSource() {
        try {
            // busy is set before submitting, so no tile is read before initCache has run.
            this.busy = true;
            Runnable initialize = () -> this.initCache();
            Aplicacion.instance.getExecutor().submit(initialize);
        } catch (Exception exception) {
            // initCache clears busy once the tile store is open; tiles wait for it.
            this.busy = false;
            return false;
        }
        return true;
    }

    @Override
    public void loadTiles(ArrayList<BitmapDecoder> arrayList) {
        // This layer does not support batch loading or a listener; both calls throw.
        throw new RuntimeException("no implementado");
    }

    @Override
    public void setListener(MapEvent hi) {
        throw new RuntimeException("no implementado");
    }

    @Override
    public void stopWorker() {
    }

    public enum CacheType {
        NONE,
        SIMPLE,
        SECURE;

        /**
         * Builds a new array on each call, in declaration order.
         */
        public static MapInfoLayer.CacheType[] getAll() {
            return new MapInfoLayer.CacheType[] {NONE, SIMPLE, SECURE};
        }
    }
}
