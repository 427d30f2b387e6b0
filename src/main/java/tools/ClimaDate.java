/*
 * Sums one grid cell's precipitation over every time step of each input file and writes the sums
 * to a CSV table by year and month. Spark reads tp, latitude and longitude from each file under
 * args[2]. Each tensor is tagged with a six-character DATE taken from its file name. On the
 * workers, findFor picks grid indices at or above args[0] and args[1], and tp is added up at that
 * cell. The driver collects one single-entry map per file, merges them in key order and passes
 * them to writeCSV.
 */
package tools;

import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.ArrayList;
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

public class ClimaDate {

  public static void main(String[] args) throws IOException, InvalidRangeException {
    SparkConf conf = new SparkConf().setAppName("SciSparkTest").setMaster("local[*]");
    SciSparkContext ssc = new SciSparkContext(conf);
    List<String> varList = new $colon$colon("tp",
      new $colon$colon("latitude", new $colon$colon("longitude", Nil$.MODULE$)));
    RDD<SciTensor> srdd = ssc.netcdfDFSFiles(args[2], varList, 1);
    JavaRDD<SciTensor> javad = srdd.toJavaRDD();

    JavaRDD<SciTensor> labeled = javad.map(
      tensor -> {
        // Only the last path segment of SOURCE is used. A name shorter than ten characters makes
        // the substring below throw StringIndexOutOfBoundsException.
        String[] splitted = tensor.metaData().get("SOURCE").toString().split("/");
        String last = splitted[splitted.length - 1];
        System.out.println(tensor.metaData().get("SOURCE"));
        System.out.println(last);
        // Takes the six characters that end four before the end of the name; for a 20-character
        // name these are indices 10 to 15. writeCSV later reads them as a four-digit year followed
        // by a two-digit month.
        String date = last.substring(last.length() - 10, last.length() - 4);
        java.util.List metaData = new ArrayList<Tuple2<String, String>>();
        metaData.add(new Tuple2<>("DATE", date));
        Seq<Tuple2<String, String>> metaDataVar =
          JavaConversions.asScalaBuffer(metaData).seq();
        // The DATE entry stored here is read back by the next map as the key of its result.
        tensor.insertDictionary(metaDataVar);
        System.out.println(date);
        return tensor;
      });

    JavaRDD<TreeMap<String, Double>> var = labeled.map(
      tensor -> {
        java.util.List<Double> dList = new ArrayList<Double>();
        // The first dimension of tp is taken as time, and every step is read at the same latitude
        // and longitude indices.
        int leng = tensor.apply("tp").shape()[0];
        double sum = 0;
        double[] latArray = tensor.apply("latitude").data();
        double[] lonArray = tensor.apply("longitude").data();
        // The coordinates are parsed from args[0] and args[1], and findFor runs again, once per
        // tensor inside the task.
        double lat = Double.parseDouble(args[0]);
        double lon = Double.parseDouble(args[1]);
        int indLat = findFor(latArray, lat);
        int indLon = findFor(lonArray, lon);
        for (int i = 0; i < leng; i++) {
          java.util.List<Object> index = new ArrayList<Object>();
          index.add(i);
          index.add(indLat);
          index.add(indLon);
          Seq<Object> seq = JavaConversions.asScalaBuffer(index).seq();
          // The Seq (i, indLat, indLon) addresses one element of tp, so its order must follow tp's
          // dimension order.
          dList.add(tensor.apply("tp").apply().apply(seq));
        }
        for (Double d : dList) {
          sum += d;
        }
        TreeMap<String, Double> hmap = new TreeMap<>();
        // The sum is scaled by 1000 before it is stored. The map holds exactly one entry, keyed by
        // this file's DATE.
        hmap.put(tensor.metaData().get("DATE").toString(), sum * 1000);
        System.out.println(sum*1000);
        return hmap;
      });

    java.util.List<TreeMap<String, Double>> listV = var.collect();

    TreeMap<String, Double> unionMap = new TreeMap<>();
    for (TreeMap<String, Double> map : listV) {
      // Each collected map has one entry, so firstKey is its only key. Files with equal DATE keep
      // the later value in collect order, and the TreeMap sorts the six-digit keys
      // chronologically.
      unionMap.put(map.firstKey(), map.get(map.firstKey()));
    }
    writeCSV(unionMap, args[0], args[1]);

    System.out.println("\nSTOP");
  }

  // Steps the coordinate by 0.25 until a grid value lies in [coord, coord + 0.25), then returns
  // its index. A coordinate above every grid value throws.
  private static int findFor(double[] coordArray, double coord) {
    // The loop below returns the lowest index inside the window, so duplicate grid values resolve
    // to the first one.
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
      // Example: for grid {10.0, 10.5, 11.0} and coord 10.1, no value lies in [10.1, 10.35) and
      // not every value is below 10.1. The search retries at 10.35 and returns index 1 for 10.5.
      // Each step adds 0.25, so the recursion ends once a window holds a value or coord passes the
      // largest value.
      return findFor(coordArray, coord + 0.25);
    }
  }

  private static void writeCSV(TreeMap<String, Double> summedMap, String lat,
                               String lon) {
    StringBuilder sb = new StringBuilder();
    sb.append("Year,Month,PrpSummed\n");
    // Each key needs at least six characters. Characters 0 to 3 become Year and 4 to 5 become
    // Month, and rows follow ascending key order.
    for (String key : summedMap.keySet()) {
      sb.append(key.substring(0, 4)+",");
      sb.append(key.substring(4, 6)+",");
      sb.append(summedMap.get(key).toString()+"\n");
    }
    Writer writer;
    try {
      // The file is written at the filesystem root, and the raw argument strings are used in its
      // name. An IOException stops the program.
      writer = new FileWriter("/MonthlyPrp_lat" + lat + "_lon" + lon+ ".csv");
      writer.append(sb);
      writer.close();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
