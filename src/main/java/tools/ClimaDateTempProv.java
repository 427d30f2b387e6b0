/*
 * Reduces one grid cell's mx2t series to maxima over blocks of eight time steps, smooths them with
 * a three-value moving average and writes them as JSON and CSV. Spark reads mx2t, latitude,
 * longitude and time from each file under args[2] and tags each tensor with a six-character DATE
 * from its file name. On the workers, each block maximum at the cell that findFor picks for
 * args[0] and args[1] is keyed by DATE plus a two-digit block number. The driver merges the maps
 * in key order and builds parallel value and date lists. It then averages with sumToScale, pairs
 * each average with a date through joinLists and writes both files.
 */
package tools;

import edu.emory.mathcs.backport.java.util.Collections;

import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.DoubleStream;

import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.rdd.RDD;
import org.dia.core.SciSparkContext;
import org.dia.core.SciTensor;

import scala.Tuple2;
import scala.collection.JavaConversions;
import scala.collection.Seq;
import scala.collection.immutable.$colon$colon;
import scala.collection.immutable.List;
import scala.collection.immutable.Nil$;

import ucar.ma2.InvalidRangeException;

public class ClimaDateTempProv {

  public static void main(String[] args) throws IOException, InvalidRangeException {
    SparkConf conf = new SparkConf().setAppName("SciSparkTest").setMaster("local[*]");
    SciSparkContext ssc = new SciSparkContext(conf);
    List<String> varList = new $colon$colon("mx2t",
      new $colon$colon("latitude",
      new $colon$colon("longitude", new $colon$colon("time", Nil$.MODULE$))));
    RDD<SciTensor> srdd = ssc.netcdfDFSFiles(args[2], varList, 1);
    JavaRDD<SciTensor> javad = srdd.toJavaRDD();

    JavaRDD<SciTensor> labeled = javad.map(
      tensor -> {
        String[] splitted = tensor.metaData().get("SOURCE").toString().split("/");
        String last = splitted[splitted.length - 1];
        // These are the six characters ending four before the end of the file name. A name shorter
        // than ten characters throws.
        String date = last.substring(last.length() - 10, last.length() - 4);
        java.util.List metaData = new ArrayList<Tuple2<String, String>>();
        metaData.add(new Tuple2<>("DATE", date));
        Seq<Tuple2<String, String>> metaDataVar =
          JavaConversions.asScalaBuffer(metaData).seq();
        tensor.insertDictionary(metaDataVar);
        System.out.println(date);
        return tensor;
      });

    JavaRDD<Map<String, Double>> var = labeled.map(
      tensor -> {
        java.util.List<Double> dList = new ArrayList<>();
        java.util.List<Double> maxList = new ArrayList<>();
        // Time is the first dimension of mx2t. Trailing steps that do not fill a block of eight
        // are never used.
        int leng = tensor.apply("mx2t").shape()[0];
        double sum = 0;
        double[] latArray = tensor.apply("latitude").data();
        double[] lonArray = tensor.apply("longitude").data();
        double lat = Double.parseDouble(args[0]);
        double lon = Double.parseDouble(args[1]);
        int indLat = findFor(latArray, lat);
        int indLon = findFor(lonArray, lon);

        for (int i = 0; i < leng; i++) {
          java.util.List<Object> index = new ArrayList<>();
          index.add(i);
          index.add(indLat);
          index.add(indLon);
          Seq<Object> seq = JavaConversions.asScalaBuffer(index).seq();
          dList.add(tensor.apply("mx2t").apply().apply(seq));
          // every 8 time steps, keep the maximum of the collected values
          if (((i + 1) % 8) == 0) {
            // The backport max returns Object, hence the cast. Example: leng 16 gives two maxima,
            // one from steps 0 to 7 and one from steps 8 to 15.
            maxList.add((Double) Collections.max(dList));
            dList.clear();
          }
        }

        Map<String, Double> hmap = new TreeMap<>();
        // This matches maxList's length because both count complete blocks of eight.
        int size = leng / 8;

        for (int i = 1; i <= size; i++) {
          String[] splitted = tensor.metaData().get("SOURCE").toString().split("/");
          String last = splitted[splitted.length - 1];
          String date = last.substring(last.length() - 10, last.length() - 4);
          // Padding to two digits keeps the text order of the keys chronological. For DATE 201501,
          // block 5 gives 20150105.
          if (i <= 9) {
            hmap.put(date+"0"+i, maxList.get(i - 1));
          } else {
            hmap.put(date + i, maxList.get(i - 1));
          }
        }
        return hmap;
      });

    java.util.List<Map<String, Double>> listV = var.collect();
    Map<String, Double> ordered = new TreeMap<>();
    for (Map<String, Double> map : listV) {
      for (String key : map.keySet()) {
        // Keys from every file merge into one sorted map, and a duplicate key keeps the later
        // map's value.
        ordered.put(key, map.get(key));
      }
    }

    java.util.List<Double> listTmax = new ArrayList<>();
    java.util.List<String> listDates = new ArrayList<>();

    for (String key : ordered.keySet()) {
      try {
        listTmax.add(ordered.get(key));
        // SimpleDateFormat is lenient by default, so an out-of-range day such as 20150132 rolls
        // over to 20150201 when formatted back. That result can equal another key.
        DateFormat format = new SimpleDateFormat("yyyyMMdd");
        Date date = format.parse(key);
        listDates.add(format.format(date));
      } catch (ParseException e) {
        // The value was already added to listTmax, so a failed parse leaves listDates one entry
        // shorter. Every later date then pairs with a value shifted by one.
        e.printStackTrace();
      }
    }

    // Example: four values 30, 33, 36 and 27 give averages 33 and 32, which joinLists places under
    // the third and fourth dates.
    Double[] summed3d = sumToScale(listTmax);
    TreeMap<String, Double> summedMap = joinLists(summed3d, listDates);
    writeJSON(summedMap, args[0], args[1]);
    writeCSV(summedMap, args[0], args[1]);

    System.out.println("\nSTOP");
  }

  private static void calcSHI() {
  }

  private static void writeCSV(TreeMap<String, Double> summedMap, String lat,
                               String lon) {
    StringBuilder sb = new StringBuilder();
    sb.append("Year,Month,Day,TmaxScaled\n");
    for (String key : summedMap.keySet()) {
      // Each key needs at least eight characters, split into Year, Month and Day columns.
      sb.append(key.substring(0, 4) + ",");
      sb.append(key.substring(4, 6) + ",");
      sb.append(key.substring(6, 8) + ",");
      sb.append(summedMap.get(key).toString() + "\n");
    }
    Writer writer;
    try {
      // The path is absolute at the filesystem root and contains the raw lat and lon strings. A
      // write failure becomes an UncheckedIOException.
      writer = new FileWriter("/DailyMax_lat" + lat + "_lon" + lon + ".csv");
      writer.append(sb);
      writer.close();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private static void writeJSON(TreeMap<String, Double> summedMap, String lat,
                                String lon) {
    StringBuilder sb = new StringBuilder();
    sb.append("{");
    for (String key : summedMap.keySet()) {
      sb.append("\"" + key + "\":" + summedMap.get(key) + ",");
    }
    // Removes the comma after the last entry. For an empty map, lastIndexOf returns -1 and
    // deleteCharAt throws StringIndexOutOfBoundsException.
    sb.deleteCharAt(sb.lastIndexOf(","));
    sb.append("}");
    Writer writer;
    try {
      // This JSON file is written relative to the working directory, unlike the CSV.
      writer = new FileWriter("DailyMax_lat" + lat + "_lon" + lon + ".json");
      writer.append(sb);
      writer.close();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  // Pairs each moving average with the date of the last of its three values.
  private static TreeMap<String, Double> joinLists(Double[] summed3d,
                                                   java.util.List<String> listDates) {
    TreeMap<String, Double> returnMap = new TreeMap<>();
    // Date i receives the average of values i - 2 to i, so the first two dates get no entry. A
    // duplicate date keeps the later average.
    for (int i = 2; i < listDates.size(); i++) {
      returnMap.put(listDates.get(i), summed3d[i - 2]);
    }
    return returnMap;
  }

  // Three-value moving average.
  private static Double[] sumToScale(java.util.List<Double> listTmax) {
    // Fewer than two values give a negative size and a NegativeArraySizeException. Exactly two
    // values give an empty array.
    Double[] summedTmax = new Double[listTmax.size() - 2];
    for (int i = 2; i < listTmax.size(); i++) {
      summedTmax[i - 2] = (listTmax.get(i) + listTmax.get(i - 1) +
        listTmax.get(i - 2)) / 3;
    }
    return summedTmax;
  }

  // Steps the coordinate by 0.25 until a grid value lies in [coord, coord + 0.25), then returns
  // its index. A coordinate above every grid value throws.
  private static int findFor(double[] coordArray, double coord) {
    // The loop below returns the lowest matching index, so duplicate grid values resolve to the
    // first.
    if (DoubleStream.of(coordArray).anyMatch(x -> x >= coord && x < coord + 0.25)) {
      for (int i = 0; i < coordArray.length; i++) {
        if (coordArray[i] >= coord && coordArray[i] < coord + 0.25) {
          return i; // index found
        }
      }
      return 0;
    } else if (DoubleStream.of(coordArray).allMatch(x -> x < coord)) {
      throw new IllegalArgumentException("No grid value at or above " + coord);
    } else {
      // Example: for grid {10.0, 10.5} and coord 10.1, the first window [10.1, 10.35) is empty, so
      // the search retries at 10.35 and returns index 1. Each retry adds 0.25 until a window holds
      // a value or coord passes the largest value and throws.
      return findFor(coordArray, coord + 0.25);
    }
  }
}
