// Stands in for the SciSpark library's tensor, which no registry serves: the variables of one
// NetCDF file, with a map of metadata.
package org.dia.core;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import scala.Tuple2;
import scala.collection.JavaConverters;
import scala.collection.Seq;

public class SciTensor implements Serializable {

  private final Map<String, Data> variables;
  private final Map<String, String> metaData = new HashMap<>();

  public SciTensor(Map<String, Data> variables) {
    this.variables = variables;
  }

  public Map<String, String> metaData() {
    return metaData;
  }

  public void insertDictionary(Seq<Tuple2<String, String>> pairs) {
    for (Tuple2<String, String> pair : JavaConverters.seqAsJavaList(pairs)) {
      metaData.put(pair._1(), pair._2());
    }
  }

  public Data apply(String name) {
    return variables.get(name);
  }

  /** One variable: its shape and its values in row-major order. */
  public static class Data implements Serializable {

    private final int[] shape;
    private final double[] data;

    public Data(int[] shape, double[] data) {
      this.shape = shape;
      this.data = data;
    }

    public int[] shape() {
      return shape;
    }

    public double[] data() {
      return data;
    }

    public Data apply() {
      return this;
    }

    public double apply(Seq<Object> index) {
      int flat = 0;
      java.util.List<Object> indices = JavaConverters.seqAsJavaList(index);
      for (int axis = 0; axis < shape.length; axis++) {
        flat = flat * shape[axis] + (Integer) indices.get(axis);
      }
      return data[flat];
    }
  }
}
