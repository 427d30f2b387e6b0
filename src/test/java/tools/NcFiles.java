/*
 * Writes one NetCDF-3 file per call with one data variable over time, latitude and longitude, plus
 * the three coordinate variables, so a test controls which grid cell carries its series.
 */
package tools;

import java.io.File;
import java.util.Arrays;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.nc2.NetcdfFileWriter;
import ucar.nc2.Variable;

/** Writes small NetCDF files on a grid of latitude 45.0, 45.25 and longitude 10.0, 10.25. */
final class NcFiles {

  /**
   * Lies below every grid latitude, so it steps up to 45.0; LON is itself a grid value.
   */
  static final String LAT = "44.75";
  static final String LON = "10.25";

  private NcFiles() {
  }

  /** name(time, latitude, longitude) holds series at latitude 45.0, longitude 10.25, else -1. */
  static void write(File file, String name, double[] series) throws Exception {
    NetcdfFileWriter writer =
      NetcdfFileWriter.createNew(NetcdfFileWriter.Version.netcdf3, file.getPath());
    // Dimensions and variables must be declared before create(), and data is written only after
    // it.
    writer.addDimension(null, "time", series.length);
    writer.addDimension(null, "latitude", 2);
    writer.addDimension(null, "longitude", 2);
    Variable time = writer.addVariable(null, "time", DataType.DOUBLE, "time");
    Variable lat = writer.addVariable(null, "latitude", DataType.DOUBLE, "latitude");
    Variable lon = writer.addVariable(null, "longitude", DataType.DOUBLE, "longitude");
    Variable var = writer.addVariable(null, name, DataType.DOUBLE, "time latitude longitude");
    writer.create();
    double[] values = new double[series.length * 4];
    double[] steps = new double[series.length];
    Arrays.fill(values, -1);
    for (int t = 0; t < series.length; t++) {
      // Row-major offset is t*4 + lat*2 + lon, so offset 1 is latitude 45.0, longitude 10.25; a
      // 3-step series lands at 1, 5 and 9 of 12 values.
      values[t * 4 + 1] = series[t];
      // Time values run 0, 3, 6 and on, three apart.
      steps[t] = 3 * t;
    }
    writer.write(time, Array.factory(steps));
    writer.write(lat, Array.factory(new double[] {45.0, 45.25}));
    writer.write(lon, Array.factory(new double[] {10.0, 10.25}));
    writer.write(var, Array.factory(DataType.DOUBLE, new int[] {series.length, 2, 2}, values));
    writer.close();
  }
}
