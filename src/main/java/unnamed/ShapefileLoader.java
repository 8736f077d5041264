/*
 * Reads a shapefile into a Track. Point shapes become waypoints, and multipoint shapes become one
 * waypoint per point. Polyline and polygon shapes become one closed track segment per part.
 * Coordinates are reprojected through a CrsTransformer built from the sibling .prj file, or from
 * EPSG:4326 after showing a message when no .prj exists. Attribute records from the sibling .dbf
 * file are read first and matched to shapes by position to give descriptions. The method returns
 * null if no reference system could be built.
 */
package unnamed;

import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.CRSFactory;

import android.widget.Toast;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ShapefileLoader {

  public static Track loadShapefile(String fileName) throws IOException, MapLoadException {

    Track mapDef = new Track();

    ShapeReader reader;
    Session sp;

    FileInputStream input = new FileInputStream(fileName);
    try {

    RecordSpec recordSpec = new RecordSpec();
    recordSpec.setLimit(500000);
    reader = new ShapeReader(input, recordSpec);

    int counter;

    // The .prj path comes from swapping the extension in lower or upper case only, so roads.shp
    // gives roads.prj, while a mixed-case .Shp name is left unchanged and its .prj is not found.
    String prjName = fileName.replace(".shp",".prj").replace(".SHP",".PRJ");
    CoordinateReferenceSystem useThisCrs;
    File prjFile = new File(prjName);
    if (prjFile.exists()){
      useThisCrs = readProjectionFile(prjFile);
    } else{
      Aplicacion.instance.showResourceMessage(R.string.using_4326, Toast.LENGTH_LONG);
      Aplicacion.instance.showResourceMessage(R.string.using_4326_2, Toast.LENGTH_LONG);
      CRSFactory crsFactory = new CRSFactory();
      useThisCrs = crsFactory.createFromName("EPSG:4326");
    }
    // readProjectionFile yields null when no line of the .prj parses or the file cannot be read,
    // and the load then returns null instead of a Track.
    if (useThisCrs==null) {
      input.close();
      return null;
    }

    CrsTransformer crs = new CrsTransformer(useThisCrs);

    // Load database in order to assign the description to waypoints
    String dbName = fileName.replace(".shp",".dbf").replace(".SHP",".DBF");
    File dbFile = new File(dbName);
    // All .dbf records are held in memory so the shape loop can look them up by shape index.
    List<DbfRecord> records = new ArrayList<DbfRecord>();
    if (dbFile.exists()) {
      DbfReader dbfReader = new DbfReader(dbFile);
      try {
        dbfReader.getHeader(); // read the header before the records
        DbfRecord t;
        while ((t = dbfReader.readRecord()) != null) {
          records.add(t);
        }
      } finally {
        dbfReader.close();
      }
    }

    int records_size = records.size();
    ArrayList<Waypoint3> listw = new ArrayList<>();

    counter = 0;
    int indexPoint;
    ShapePolyline polyline;
    double[] polyOut = new double[2];
    ArrayList<TrackPoint2> arrayTPoint2;

    // counter is the shape's position in the file and indexes records; it advances for every
    // shape, including types the switch does not handle, so records stay aligned with shapes.
    while (null != (sp=reader.next())) {
      // Reset for each shape so a previous shape's record value never carries over when the
      // records run out.
      String name = "";
      switch (sp.getType()){
        case POINT:
        case POINT_M:
        case POINT_Z:
          ShapePoint g = (ShapePoint)sp;
          // polyOut is a reused two-slot buffer holding the result of each conversion step, so its
          // values are read into the waypoint before the next point overwrites them.
          crs.unproject(g.getX(),g.getY(),polyOut);
          crs.forwardSwapped(polyOut[0],polyOut[1],polyOut);
          Waypoint3 wp = new PlacedWaypoint(mapDef, 0, 0, polyOut[1], polyOut[0], 0, new Date(), 0, "", "");

          // Shapes past the last .dbf record, or whose record value throws, keep an empty
          // description.
          if (counter < records_size){
            try{
              wp.setDescription(records.get(counter).getValue());
            } catch (Exception e){
              // keep the waypoint without a description
            }

          }
          listw.add(wp);
          break;

        case MULTIPOINT:
        case MULTIPOINT_Z:
        case MULTIPOINT_M:
          BoundedShape bp =(BoundedShape)sp;

          if (counter < records_size){
            try{
              name = records.get(counter).getValue();
            } catch (Exception e){
              name = "";
            }

          }

          ArrayList<Waypoint3> listw2 = new ArrayList<>();
          Waypoint3 wp2;

          for(ShapePointXY point : bp.getPoints()){

            crs.unproject(point.getX(),point.getY(),polyOut);
            crs.forwardSwapped(polyOut[0],polyOut[1],polyOut);
            wp2 = new PlacedWaypoint(mapDef, 0, 0, polyOut[1], polyOut[0], 0, new Date(), 0, "", "");

            wp2.setDescription(name);
            listw2.add(wp2);

          }
          listw.addAll(listw2);

          break;

        case POLYLINE_M:
        case POLYLINE_Z:
        case POLYGON:
        case POLYGON_M:
        case POLYGON_Z:
        case POLYLINE:


          polyline = (ShapePolyline)sp;

          if (counter < records_size){
            try{
              name = records.get(counter).getValue();
            } catch (Exception e){
              name = "";
            }

          }

          for (indexPoint=0;indexPoint<polyline.getNumParts();indexPoint++){

            ShapePointXY[] spoint = polyline.getPart(indexPoint);

            TrackPoint2 tp;

            // The part's points are gathered into a new list and put into the segment in one
            // replacePoints call, after which the segment is closed; every segment of this shape
            // carries the same record name.
            Track.Segment segment = mapDef.ensureOpenSegment();
            segment.description = name;

            arrayTPoint2 = new ArrayList<>();

            for (ShapePointXY point : spoint){
              crs.unproject(point.getX(),point.getY(),polyOut);
              crs.forwardSwapped(polyOut[0],polyOut[1],polyOut);

              tp = new TrackPoint2(polyOut[1], polyOut[0], 0, 0);
              arrayTPoint2.add(tp);
            }
            segment.replacePoints(arrayTPoint2);
            segment.markClosed();
          }

          break;
      }

      counter++;

    }
    input.close();
    // Waypoints are attached only after all shapes are read, and stats are recomputed last so they
    // cover every segment and waypoint.
    mapDef.setWaypoints(listw);
    mapDef.recomputeStats(true, false);
    return mapDef;
    } finally {
      input.close();
    }
  }


  /**
   * Builds a reference system from the first line of the file that WktToProj turns into a proj4
   * fragment, skipping lines it cannot parse. Read errors are printed and, like a file with no
   * usable line, give null.
   */
  public static CoordinateReferenceSystem readProjectionFile(File f){
    try (BufferedReader br = new BufferedReader(new FileReader(f))) {
      String line;
      while ((line=br.readLine())!=null){
        WktToProj.Proj4Fragment proj4Fragment = WktToProj.parseWkt(line);
        if (proj4Fragment==null) continue;
        String proj4def = proj4Fragment.toProj4();
        CRSFactory crsFactory = new CRSFactory();
        return crsFactory.createFromParameters("noname", proj4def);
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    return null;
  }
}
