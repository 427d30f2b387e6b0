// Stands in for the SciSpark library's context, which no registry serves: it reads each NetCDF
// file through Spark and netCDF-Java.
package org.dia.core;

import java.util.HashMap;
import java.util.Map;

import org.apache.spark.SparkConf;
import org.apache.spark.SparkContext;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.rdd.RDD;

import scala.collection.JavaConverters;
import scala.collection.immutable.List;

import ucar.ma2.Array;
import ucar.nc2.NetcdfFile;
import ucar.nc2.dataset.NetcdfDataset;

public class SciSparkContext {

  private final JavaSparkContext jsc;

  public SciSparkContext(SparkConf conf) {
    // The programs never stop their context, so a running one is taken up again.
    jsc = JavaSparkContext.fromSparkContext(SparkContext.getOrCreate(conf));
  }

  /** One SciTensor per file in the folder path, holding the named variables as doubles. */
  public RDD<SciTensor> netcdfDFSFiles(String path, List<String> vars, int partitions) {
    java.util.List<String> names = JavaConverters.seqAsJavaList(vars);
    return jsc.binaryFiles(path, partitions).map(file -> {
      Map<String, SciTensor.Data> variables = new HashMap<>();
      try (NetcdfFile raw = NetcdfFile.openInMemory(file._1(), file._2().toArray());
           NetcdfDataset dataset = new NetcdfDataset(raw, true)) {
        for (String name : names) {
          Array array = dataset.findVariable(name).read();
          variables.put(name, new SciTensor.Data(array.getShape(),
            (double[]) array.get1DJavaArray(double.class)));
        }
      }
      SciTensor tensor = new SciTensor(variables);
      tensor.metaData().put("SOURCE", file._1());
      return tensor;
    }).rdd();
  }
}
