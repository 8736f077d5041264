package unnamed;

import com.obdera.oruxmaps.Aplicacion;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Reads the datums asset: one datum a line as
 * name|region|ellipsoid|dx|dy|dz|rx|ry|rz|scale, shifts to WGS84 in metres, rotations in arc
 * seconds and the scale in parts per million; lines starting with '#' are comments.
 */
public class DatumFileReader {
    public BufferedReader reader;

    public void open() throws IOException {
        reader = new BufferedReader(new InputStreamReader(Aplicacion.instance.getAssets().open("datums.txt")));
    }

    public Datum[] readDatums() throws IOException {
        ArrayList<Datum> list = new ArrayList<>();
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.length() == 0 || line.startsWith("#")) {
                continue;
            }
            String[] v = line.split("\\|");
            if (v.length != 10) {
                continue;
            }
            double toRadians = Math.PI / 3600 / 180;
            list.add(new Datum(v[0], v[1], v[2].trim(),
                    Double.parseDouble(v[3].trim()), Double.parseDouble(v[4].trim()), Double.parseDouble(v[5].trim()),
                    Double.parseDouble(v[6].trim()) * toRadians, Double.parseDouble(v[7].trim()) * toRadians,
                    Double.parseDouble(v[8].trim()) * toRadians, Double.parseDouble(v[9].trim()) * 1e-6));
        }
        return list.toArray(new Datum[0]);
    }

    public void close() throws IOException {
        if (reader != null) {
            reader.close();
        }
    }
}
