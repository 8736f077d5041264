/*
 * Serves map tiles from an MBTiles file over HTTP/1.0 on port 8998, one connection at a time on
 * the thread that start() launches. A request line mentioning .json gets the bundled style asset
 * and, if its path names a .mbtiles file, also switches the shared reader to that file inside the
 * calibration directory. Other requests are parsed as z/x/y tile paths and answered from that
 * reader, so a style request must come before tiles can be served. stop() clears the static
 * running flag and closes the static server socket to end the accept loop.
 */
package unnamed;

import com.obdera.oruxmaps.Aplicacion;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;

public final class TileHttpServer implements Runnable {
    public static volatile boolean running;
    public static ServerSocket serverSocket;
    public MbTilesReader mbtiles;

    public final void handleRequest(Socket socket) {
        PrintStream out = null;
        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            String requestUri = null;
            String requestLine;
            // Reads header lines until the first GET line; other lines are skipped.
            while ((requestLine = in.readLine()) != null) {

                if (requestLine.startsWith("GET")) {
                    int start = requestLine.indexOf("GET /");
                    int end = requestLine.lastIndexOf(" ");
                    // Cuts between "GET /" and the last space: "GET /city.mbtiles/14/8192/5461.pbf
                    // HTTP/1.1" gives "city.mbtiles/14/8192/5461.pbf".
                    requestUri = requestLine.trim().substring(start + 5, end).trim();
                    break;
                }

            }

            out = new PrintStream(socket.getOutputStream());
            // Input that ends before any GET line gets the error status.
            if (requestUri == null) {
                sendError(out);
                return;
            }
            // The same style asset is sent for any .json request, whatever file it names.
            if(requestLine.contains(".json")){
                InputStream is = Aplicacion.instance.getAssets().open("osm-bright.json");

                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                int nRead;
                byte[] data = new byte[16384];
                while ((nRead = is.read(data, 0, data.length)) != -1) {
                    buffer.write(data, 0, nRead);
                }
                is.close();
                byte[] text =  buffer.toByteArray();
                out.println("HTTP/1.0 200 OK");
                out.println("Content-Type: application/json");
                // buffer.size() equals the length of the text array written below.
                out.println("Content-Length: " + buffer.size());
                out.println();
                out.write(text);
                out.flush();
                // the style request names the mbtiles file whose tiles follow
                if(requestUri.contains(".mbtiles")){
                    // The part before the last slash is the file name: "city.mbtiles/style.json"
                    // opens city.mbtiles.
                    String mbTilesName = requestUri.substring(0,requestUri.lastIndexOf("/"));
                    File mbTilesFile = new File(Aplicacion.instance.settings.dirCalibration,mbTilesName);
                    // Canonical paths resolve ".." and links, so a name leading outside the
                    // calibration directory leaves the current reader in place.
                    if (!isInsideDir(new File(Aplicacion.instance.settings.dirCalibration, ""), mbTilesFile)) {
                        return;
                    }
                    // The previous reader is closed before being replaced; the new one serves all
                    // later tile requests.
                    if (mbtiles != null) mbtiles.close();
                    mbtiles = new MbTilesReader(mbTilesFile.getAbsolutePath());
                    mbtiles.open();

                }

                return;
            }
            String fileExtension = requestUri.substring(requestUri.lastIndexOf(".") + 1, requestUri.length());
            // This check ignores letter case, while contentType matches extensions exactly.
            boolean compressed = fileExtension.equalsIgnoreCase("pbf") || fileExtension.equalsIgnoreCase("mvt");

            final byte[] tile = loadTile(requestUri);
            if (tile != null) {
                out.println("HTTP/1.0 200 OK");
                out.println("Content-Type: " + contentType(fileExtension));
                out.println("Content-Length: " + tile.length);
                // The stored bytes for these types are sent unchanged under a gzip encoding
                // header.
                if(compressed) out.println("Content-Encoding: gzip");
                out.println();
                out.write(tile);

                out.flush();
            } else {
                // Also reached when no reader is open yet, since loadTile then returns null.
                sendError(out);
            }
        } catch (Exception e) {
            if (out != null) out.close();
        } finally {
            if (out != null) out.close();
            if (in != null)
                try {
                    in.close();
                } catch (final IOException e) {
                    e.printStackTrace();
                }
        }
    }

    private static boolean isInsideDir(File baseDir, File file) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        // The trailing separator keeps a sibling such as "maps2" from matching base "maps".
        if (!basePath.endsWith(File.separator)) basePath += File.separator;
        return file.getCanonicalPath().startsWith(basePath);
    }

    // request path ends in .../{z}/{x}/{y}.pbf
    public final byte[] loadTile(final String requestUri) {
        // y sits between the last slash and the last dot, and x and z are the two segments before
        // it: "14/8192/5461.pbf" gives y=5461, x=8192, z=14, where a missing earlier slash gives
        // index -1+1=0. A non-numeric segment throws out to handleRequest, which closes the stream
        // without a reply.
        final int y = Integer.parseInt(
                requestUri.substring(requestUri.lastIndexOf("/") + 1,
                        requestUri.lastIndexOf(".")));
        final int x = Integer.parseInt(
                requestUri.substring(requestUri.substring(0, requestUri.lastIndexOf("/")).lastIndexOf("/") + 1,
                        requestUri.substring(0, requestUri.lastIndexOf("/")).length()));
        final int z = Integer.parseInt(
                requestUri.substring(requestUri.substring(0, requestUri.substring(0, requestUri.lastIndexOf("/")).lastIndexOf("/")).lastIndexOf("/") + 1,
                        requestUri.substring(0, requestUri.substring(0, requestUri.lastIndexOf("/")).lastIndexOf("/")).length()));
        byte[] tile;
        try {
            // A null reader throws here and becomes a null tile.
            tile = mbtiles.getTileData(x, y, z);
        } catch (Exception e) {
            e.printStackTrace();
            tile = null;
        }
        return tile;
    }

    public final void start() {
        running = true;
        new Thread(this).start();
    }

    public final void stop() {
        // Closing the socket makes a blocked accept() throw, which ends run().
        running = false;
        if(serverSocket != null)
            try {
                serverSocket.close();
            } catch (final IOException e) {
                e.printStackTrace();
            }
        serverSocket = null;
    }

    public final void sendError(PrintStream out) {
        out.println("HTTP/1.0 500 Internal Server Error");
        out.flush();
    }

    @Override
    public void run() {
        ServerSocket ss = null;
        try {
            // Kept in the static field so stop() can close it from another thread.
            serverSocket = ss = new ServerSocket(8998);
            while (running) {
                if (serverSocket == null) break;
                Socket socket = serverSocket.accept();
                if (socket == null) break;
                // Requests are handled on this thread, so a slow client delays the next
                // connection.
                handleRequest(socket);
                socket.close();
            }
        } catch (final Exception e) {
            // stop() closes the server socket, which ends accept() with an exception
        } finally {
            // The current reader is closed when the loop ends.
            if (mbtiles != null) mbtiles.close();
            if (ss != null)
                try {
                    ss.close();
                } catch (final IOException e) {
                    e.printStackTrace();
                }
        }
    }
    public final String contentType(String fileExtension) {
        // Unknown or differently cased extensions fall back to octet-stream.
        switch (fileExtension) {
            case "png": {
                return "image/png";
            }
            case "jpg": {
                return "image/jpeg";
            }
            case "pbf":
            case "mvt": {
                return "application/x-protobuf";
            }
            default: {
                return "application/octet-stream";
            }
        }

    }
}
