/*
 * Builds ChartSeries x and y float arrays for track charts from track points or waypoints:
 * elevation, sensor values, a windowed elevation-per-distance ratio and a windowed speed. Each
 * builder takes a flag x, where 0 puts cumulative distance on the x axis and any other value puts
 * time elapsed since the first point. Long lists are thinned by a stride of size/1000+1, which
 * keeps at most 1000 samples. Min and max are tracked as values are written, and most builders
 * then run smooth over the y values, so the stored bounds describe the unsmoothed values.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SeriesBuilder {

    /**
     * Plots elevation for every downSampleFactor-th point. On the distance path, distance is
     * summed only between consecutive sampled points, so the points skipped in between add nothing
     * to the total; the first step measures point 0 against itself.
     */
    public static ChartSeries buildProfileSeries(List<TrackPoint2> trackpoints, int x) {
        ChartSeries series = new ChartSeries();

        if (trackpoints.size() > 0) {
            int downSampleFactor = trackpoints.size() / 1000 + 1;
            // Example: 2500 points give a stride of 3 and (2500+2)/3 = 834 samples at indices 0,
            // 3, ..., 2499. The ceiling division keeps the last sampled index inside the list.
            int childrenCount = (trackpoints.size() + downSampleFactor - 1) / downSampleFactor;

            float totalDistance = 0;
            long startTime = 0;

            series.xValues = new float[childrenCount];
            series.yValues = new float[childrenCount];

            TrackPoint2 lastPoint = trackpoints.get(0);

            if (x == 0) {
                //distance chart
                for (int i = 0; i < childrenCount; ++i) {
                    TrackPoint2 currPoint = trackpoints.get(i * downSampleFactor);

                    double d = GeoMath.distance(lastPoint.latitude, lastPoint.longitude, currPoint.latitude, currPoint.longitude);
                    totalDistance += d;

                    series.xValues[i] = totalDistance;
                    series.yValues[i] = currPoint.elevation;

                    if (series.yValues[i] > series.maxValue) {
                        series.maxValue = series.yValues[i];
                    }

                    if (series.yValues[i] < series.minValue) {
                        series.minValue = series.yValues[i];
                    }

                    lastPoint = currPoint;
                }

            } else {
                //time chart
                startTime = trackpoints.get(0).time;

                for (int i = 0; i < childrenCount; ++i) {
                    TrackPoint2 currPoint = trackpoints.get(i * downSampleFactor);

                    series.xValues[i] = currPoint.time - startTime;
                    series.yValues[i] = currPoint.elevation;

                    if (series.yValues[i] > series.maxValue) {
                        series.maxValue = series.yValues[i];
                    }

                    if (series.yValues[i] < series.minValue) {
                        series.minValue = series.yValues[i];
                    }
                }
            }
        }

        // Radius 2 averages up to five neighbouring elevations; with fewer than five samples the
        // array is left as is.
        smooth(series.yValues, 2);

        return series;
    }

    /**
     * Plots one entry per waypoint and needs both a first track point and at least one waypoint;
     * otherwise the series is returned untouched. No smoothing is applied here.
     */
    public static ChartSeries buildRouteSeries(Track track, int x) {
        ChartSeries series = new ChartSeries();
        TrackPoint2 firstPoint = track.firstTrackPoint();
        List<Waypoint3> waypoints = track.getWaypoints();

        // Six-slot buffer handed to computeDistancesInto; each call's return value replaces it, so
        // whatever array that call hands back is what gets read and passed on next time.
        double[] distances = new double[]{0, 0, 0, 0, 0, 0};

        if (firstPoint != null && waypoints.size() > 0) {

            int count = waypoints.size();
            series.xValues = new float[count];
            series.yValues = new float[count];

            if (x == 0) {
                //distance chart
                for (int i = 0; i < count; ++i) {
                    Waypoint3 wp = waypoints.get(i);

                    distances = track.computeDistancesInto(
                            firstPoint.longitude,
                            firstPoint.latitude,
                            wp.longitude,
                            wp.latitude,
                            true,
                            distances
                    );

                    // Slot 0 of the computed distances becomes x and slot 2 becomes y, both
                    // measured from the first track point to the waypoint.
                    series.xValues[i] = (float) distances[0];
                    series.yValues[i] = (float) distances[2];

                    if (series.yValues[i] > series.maxValue) {
                        series.maxValue = series.yValues[i];
                    }

                    if (series.yValues[i] < series.minValue) {
                        series.minValue = series.yValues[i];
                    }
                }

            } else {
                //time chart
                long startTime = firstPoint.time;
                // State carried from one waypoint to the next: segmentStart and endTime bound the
                // current segment, currSegment is its index, and padding sums the gaps skipped so
                // far. Because this state only moves forward, an out-of-order waypoint is never
                // matched to an earlier segment. If every segment is empty, endTime stays at
                // startTime.
                long endTime = startTime;
                long padding = 0L;
                int currSegment = 0;
                long segmentStart = startTime;

                //find the end of the first non-empty segment
                for (int i = 0; i < track.getSegments().size(); i++) {
                    TrackPoint2 last = track.getSegments().get(i).lastPoint();
                    if (last != null) {
                        currSegment = i;
                        endTime = last.time;
                        break;
                    }
                }

                // A skipped waypoint (no date, or past the last segment) leaves 0 in both arrays
                // at its index and does not affect min or max.
                for (int i = 0; i < count; ++i) {
                    Waypoint3 wp = waypoints.get(i);

                    //some waypoints have no Date set, skip them for now
                    if (wp.date == null) continue;

                    //get Waypoint Date and convert it to ms
                    long targetTime = wp.date.getTime();

                    //waypoints before the current segment start are placed at that start
                    long pointTime = segmentStart;

                    if (targetTime >= segmentStart) {

                        //if targetTime is after the current segment end, look for the segment
                        //containing it and add the gaps between segments to the padding
                        if (targetTime > endTime) {

                            // Example with segments spanning times 0-100 and 150-300: a waypoint
                            // at 200 moves the search to the second segment, padding becomes
                            // 150-100 = 50, and x = 200-0-50 = 150. A waypoint at 120 falls in the
                            // gap, is clamped to 150 and plots at 150-50 = 100, the end of the
                            // first segment on the gap-free axis.
                            boolean found = false;

                            for (int j = currSegment + 1; j < track.getSegments().size(); ++j) {
                                Track.Segment currentSegment = track.getSegments().get(j);
                                TrackPoint2 lastSegPoint = currentSegment.lastPoint();
                                TrackPoint2 firstSegPoint = currentSegment.firstPoint();

                                //skip any empty segments
                                if (lastSegPoint == null) continue;

                                // Each non-empty segment passed adds its gap after the previous
                                // segment's end to padding, whether or not it turns out to contain
                                // the target.
                                segmentStart = firstSegPoint.time;
                                padding += segmentStart - endTime;
                                endTime = lastSegPoint.time;

                                if (targetTime < segmentStart) {
                                    targetTime = segmentStart;
                                }

                                // currSegment advances even when the search fails, so a waypoint
                                // past the track end leaves the state at the last non-empty
                                // segment for the waypoints that follow.
                                currSegment = j;

                                if (targetTime <= endTime) {
                                    found = true;
                                    break;
                                }
                            }

                            //this implies the waypoint is beyond track end, we can safely skip it
                            if (!found) continue;
                        }

                        pointTime = targetTime;
                    }

                    // Subtracting padding removes the time between segments from the axis; the
                    // long difference is stored as a float.
                    series.xValues[i] = pointTime - startTime - padding;
                    series.yValues[i] = wp.elevation;

                    if (series.yValues[i] > series.maxValue) {
                        series.maxValue = series.yValues[i];
                    }

                    if (series.yValues[i] < series.minValue) {
                        series.minValue = series.yValues[i];
                    }
                }
            }
        }

        return series;
    }

    /**
     * Plots one sensor column from PacketMeta points: mode 0 and 1 read columns 0 and 1, and any
     * other mode reads column 2. Points that are not PacketMeta, have no sensor values, or whose
     * value is not above the threshold are dropped. The output length therefore varies, so values
     * are gathered in accumulators first.
     */
    public static ChartSeries buildGradeSeries(int mode, List<TrackPoint2> trackpoints, int x) {
        int column = 0;
        float threshold = 0;

        if (mode == 0) column = 0;
        else if (mode == 1) column = 1;
        else column = 2;

        // Only mode 2 lowers the threshold to -273.16. Other modes, including modes above 2 that
        // also read column 2, keep a value only when it is strictly positive.
        if (mode == 2) threshold = -273.16f;

        ChartSeries series = new ChartSeries();
        FloatAccumulator xAccumulator = new FloatAccumulator();
        FloatAccumulator yAccumulator = new FloatAccumulator();

        float totalDistance = 0;
        long startTime = 0;

        // If no point passes the filter, these sentinels are stored unchanged, leaving empty
        // arrays with maxValue -Float.MAX_VALUE below minValue Float.MAX_VALUE.
        float maxValue = -Float.MAX_VALUE;
        float minValue = Float.MAX_VALUE;

        if (trackpoints.size() > 0) {
            int downSampleFactor = trackpoints.size() / 1000 + 1;
            int childrenCount = (trackpoints.size() + downSampleFactor - 1) / downSampleFactor;

            TrackPoint2 lastPoint = trackpoints.get(0);

            if (x == 0) {
                //distance chart
                for (int i = 0; i < childrenCount; ++i) {
                    TrackPoint2 currPoint = trackpoints.get(i * downSampleFactor);

                    if (currPoint instanceof PacketMeta) {
                        float[] values = ((PacketMeta) currPoint).getSensorValues();

                        //skip points without a valid value in the selected column
                        if (values != null && values[column] > threshold) {
                            double d = GeoMath.distance(lastPoint.latitude, lastPoint.longitude, currPoint.latitude, currPoint.longitude);
                            totalDistance += d;

                            xAccumulator.add(totalDistance);
                            yAccumulator.add(values[column]);

                            if (values[column] > maxValue) {
                                maxValue = values[column];
                            }
                            if (values[column] < minValue) {
                                minValue = values[column];
                            }
                            // lastPoint moves only on kept points, so each distance step runs from
                            // the previous kept point across any dropped ones.
                            lastPoint = currPoint;
                        }
                    }
                }

            } else {
                //time chart
                startTime = trackpoints.get(0).time;

                for (int i = 0; i < childrenCount; ++i) {
                    TrackPoint2 currPoint = trackpoints.get(i * downSampleFactor);

                    if (currPoint instanceof PacketMeta) {
                        float[] values = ((PacketMeta) currPoint).getSensorValues();

                        //skip points without a valid value in the selected column
                        if (values != null && values[column] > threshold) {
                            xAccumulator.add(currPoint.time - startTime);
                            yAccumulator.add(values[column]);

                            if (values[column] > maxValue) {
                                maxValue = values[column];
                            }
                            if (values[column] < minValue) {
                                minValue = values[column];
                            }
                        }
                    }
                }
            }
        }

        series.xValues = new float[xAccumulator.size()];
        series.yValues = new float[xAccumulator.size()];

        series.maxValue = maxValue;
        series.minValue = minValue;

        xAccumulator.copyTo(series.xValues);
        yAccumulator.copyTo(series.yValues);

        //smooth the series
        smooth(series.yValues, 2);

        return series;
    }

    /**
     * For each sampled index from 1 on, widens a window symmetrically around the point until its
     * path length reaches 30. It then records the elevation difference across the window divided
     * by that length. A point whose window hits either end of the list first gives no entry, so
     * index 0 and the last index never appear. Needs at least two points; otherwise the series is
     * returned unchanged.
     */
    public static ChartSeries buildPaceSeries(List<TrackPoint2> trackpoints, int x) {
        ChartSeries series = new ChartSeries();

        double[] distanceToPrevious;
        long[] time;
        long startTime = 0L;
        float[] ele;
        double[] distanceSum;
        double distanceInWindow = 0;

        if (trackpoints.size() > 1) {
            //the window around each point spans at least 30 units of distance

            ArrayList<Float> x1 = new ArrayList<Float>();
            ArrayList<Float> y1 = new ArrayList<Float>();

            // Slot 0 of distanceToPrevious and distanceSum stays 0, so distanceSum[i] is the path
            // length from the first point to point i.
            distanceToPrevious = new double[trackpoints.size()];
            distanceSum = new double[trackpoints.size()];
            ele = new float[trackpoints.size()];
            time = new long[trackpoints.size()];

            int downSampleFactor = trackpoints.size() / 1000 + 1;

            TrackPoint2 firstPoint = trackpoints.get(0);
            startTime = firstPoint.time;

            //set the starting zero element
            ele[0] = firstPoint.elevation;
            time[0] = startTime;

            for (int i = 1; i < trackpoints.size(); ++i) {
                TrackPoint2 prevPoint = trackpoints.get(i - 1);
                TrackPoint2 currPoint = trackpoints.get(i);

                distanceToPrevious[i] = GeoMath.distance(prevPoint.latitude, prevPoint.longitude, currPoint.latitude, currPoint.longitude);
                ele[i] = currPoint.elevation;
                distanceSum[i] = distanceSum[i - 1] + distanceToPrevious[i];
                time[i] = currPoint.time;
            }

            for (int i = 1; i < trackpoints.size(); i += downSampleFactor) {
                double winDist = distanceInWindow;

                //loop back and forward simultaneously
                int currAdj = -1, nextAdj = 1;

                while (true) {
                    if ((i + currAdj) < 0)
                        break;
                    if ((i + nextAdj) >= trackpoints.size())
                        break;

                    // Each step adds the segment reaching the new left edge and the one reaching
                    // the new right edge, so winDist is the path length from i+currAdj to
                    // i+nextAdj. Example with 10 between each pair of points and i=5: the first
                    // step gives 20 over indices 4..6, and the second gives 40 over 3..7, which
                    // passes 30.
                    winDist += distanceToPrevious[i + currAdj + 1] + distanceToPrevious[i + nextAdj];

                    if (winDist >= 30) {
                        if (x == 0) {
                            x1.add((float) distanceSum[i]);
                        } else {
                            //time chart
                            x1.add((float) (time[i] - startTime));
                        }

                        // Continuing the example, elevations of 100 at index 3 and 104 at index 7
                        // give (104-100)/40 = 0.1.
                        float currentEle = (float) ((double) (ele[i + nextAdj] - ele[i + currAdj]) / winDist);

                        y1.add(currentEle);
                        break;
                    } else {
                        //if not keep looping
                        nextAdj++;
                        currAdj--;
                    }
                }
            }

            series.xValues = new float[x1.size()];
            series.yValues = new float[y1.size()];

            //all done, get the value for chart
            for (int i = 0; i < series.xValues.length; i++) {
                series.xValues[i] = x1.get(i);
                series.yValues[i] = y1.get(i);

                if (series.yValues[i] > series.maxValue)
                    series.maxValue = series.yValues[i];
                if (series.yValues[i] < series.minValue)
                    series.minValue = series.yValues[i];
            }
        }

        // Radius 3 averages up to seven values; with fewer than seven entries the array is left as
        // is.
        smooth(series.yValues, 3);

        return series;
    }

    /**
     * Uses the same symmetric 30-unit window as buildPaceSeries, but records window length times
     * 1000 divided by the time between the window's edge points.
     */
    public static ChartSeries buildSpeedSeries(List<TrackPoint2> trackpoints, int x) {
        ChartSeries series = new ChartSeries();

        double[] distanceToPrevious;
        long[] time;
        long startTime;
        double[] distanceSum;
        double distanceInWindow = 0;

        if (trackpoints.size() > 1) {
            //the window around each point spans at least 30 units of distance

            ArrayList<Float> x1 = new ArrayList<Float>();
            ArrayList<Float> y1 = new ArrayList<Float>();

            distanceToPrevious = new double[trackpoints.size()];
            distanceSum = new double[trackpoints.size()];
            time = new long[trackpoints.size()];

            int downSampleFactor = trackpoints.size() / 1000 + 1;

            startTime = trackpoints.get(0).time;

            //set the starting zero element
            time[0] = startTime;

            for (int i = 1; i < trackpoints.size(); ++i) {
                TrackPoint2 prevPoint = trackpoints.get(i - 1);
                TrackPoint2 currPoint = trackpoints.get(i);

                distanceToPrevious[i] = GeoMath.distance(prevPoint.latitude, prevPoint.longitude, currPoint.latitude, currPoint.longitude);
                distanceSum[i] = distanceSum[i - 1] + distanceToPrevious[i];
                time[i] = currPoint.time;
            }

            for (int i = 1; i < trackpoints.size(); i += downSampleFactor) {
                double winDist = distanceInWindow;

                //loop back and forward simultaneously
                int currAdj = -1, nextAdj = 1;

                while (true) {
                    if ((i + currAdj) < 0)
                        break;
                    if ((i + nextAdj) >= trackpoints.size())
                        break;

                    winDist += distanceToPrevious[i + currAdj + 1] + distanceToPrevious[i + nextAdj];

                    if (winDist >= 30) {
                        //if it's enough, compute the speed
                        double timeDelta = time[i + nextAdj] - time[i + currAdj];

                        // Example: 40 units of distance over a time difference of 8000 gives
                        // 40*1000/8000 = 5. Equal edge times make timeDelta 0, and since winDist
                        // is at least 30 the double division yields positive infinity rather than
                        // throwing.
                        float currentPace = (float) (winDist * 1000.0 / timeDelta);

                        if (x == 0) {
                            x1.add((float) distanceSum[i]);
                        } else {
                            //time chart
                            x1.add((float) (time[i] - startTime));
                        }

                        y1.add(currentPace);
                        break;
                    } else {
                        //if not keep looping
                        nextAdj++;
                        currAdj--;
                    }
                }
            }

            series.xValues = new float[x1.size()];
            series.yValues = new float[y1.size()];

            //all done, get the value for chart
            for (int i = 0; i < series.xValues.length; i++) {
                series.xValues[i] = x1.get(i);
                series.yValues[i] = y1.get(i);

                if (series.yValues[i] > series.maxValue)
                    series.maxValue = series.yValues[i];
                if (series.yValues[i] < series.minValue)
                    series.minValue = series.yValues[i];
            }
        }

        // Radius 4 spans nine values; with fewer than nine entries the array is left as is.
        smooth(series.yValues, 4);

        return series;
    }

    /**
     * Smooths the values of the input series using the moving average method.
     *
     * @param data          The original data.
     * @param windowRadius  Radius of the window used for smoothing. For example
     *                      if you pass 2 as the radius, the actual equation will include
     *                      5 points (2 at the back, 2 at front and one at the center).
     */
    public static void smooth(float[] data, int windowRadius) {
        // Together with the check below, smoothing only happens when data holds at least
        // 2*windowRadius+1 values; shorter arrays are left untouched.
        if (windowRadius <= 0 || data.length < 2 * windowRadius)
            return;

        int winSize = 2 * windowRadius + 1;
        //first index at the end whose window would run past the data
        int lastCenter = data.length - windowRadius;
        int lastStart1 = lastCenter - 1;
        int lastIndex = data.length - 1;

        if (lastCenter - windowRadius <= 0) {
            return;
        }

        // Reads come from this copy because data is overwritten in place while later windows still
        // need the original neighbours.
        float[] in = Arrays.copyOf(data, data.length);

        //start from beginning up to the first full window, the window grows as you go
        for (int i = 0; i < windowRadius; i++) {
            float currSum = 0;
            // For head index i the window covers in[0..i+windowRadius]; with radius 2, data[0]
            // averages the first 3 values and data[1] the first 4.
            for (int j = 0; j < i + windowRadius + 1; j++) {
                currSum += in[j];
            }

            data[i] = currSum / (i + windowRadius + 1);
        }

        //now run from the last element down to lastCenter, the window shrinks towards the end
        for (int i = lastIndex; i >= lastCenter; --i) {
            float currSum = 0;

            // With length 5 and radius 2, i=4 sums in[2..4] and divides by 5-4+2 = 3, while i=3
            // sums in[1..4] and divides by 4.
            for (int j = lastIndex; j > i - windowRadius - 1; j--) {
                currSum += in[j];
            }

            // The divisor equals the number of values summed, in[i - windowRadius..lastIndex].
            data[i] = currSum / (data.length - i + windowRadius);
        }

        //now that edges are done, move window over and compute values
        float currSum = 0;
        // Seeds the running sum with in[0..winSize-1], the full window centred at windowRadius.
        for (int j = 0; j < winSize; j++) {
            currSum += in[j];
        }

        for (int i = windowRadius; i < lastCenter; i++) {
            data[i] = currSum / winSize;

            // The update is skipped at the last centre, where adding in[i+windowRadius+1] would
            // read in[data.length], one past the end.
            if (i < lastStart1) {
                //remove left side element and add right side element
                currSum = currSum - in[i - windowRadius] + in[i + windowRadius + 1];
            }
        }
    }
}
