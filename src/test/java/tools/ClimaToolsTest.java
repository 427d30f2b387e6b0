package tools;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClimaToolsTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private String[] args() {
    return new String[] {NcFiles.LAT, NcFiles.LON, folder.getRoot().getPath()};
  }

  private static String readAndDelete(String name) throws Exception {
    Path path = Paths.get(name);
    try {
      return new String(Files.readAllBytes(path));
    } finally {
      Files.deleteIfExists(path);
    }
  }

  @Test
  public void monthlyPrecipitationIsTheSumTimes1000PerMonth() throws Exception {
    NcFiles.write(new File(folder.getRoot(), "tp_201501.nc4"), "tp",
      new double[] {0.25, 0.5, 0.75});
    NcFiles.write(new File(folder.getRoot(), "tp_201502.nc4"), "tp", new double[] {1, 1.5, 0.5});
    ClimaDate.main(args());
    assertEquals("Year,Month,PrpSummed\n2015,01,1500.0\n2015,02,3000.0\n",
      readAndDelete("/MonthlyPrp_lat44.75_lon10.25.csv"));
  }

  // Steps rise in time, so a day that took a step of the day before, or lost its own, shows.
  private void writeTwoMonthsOfMx2t() throws Exception {
    double[] january = new double[16];
    double[] february = new double[16];
    for (int i = 0; i < 16; i++) {
      january[i] = 100 + i;
      february[i] = 200 + i;
    }
    NcFiles.write(new File(folder.getRoot(), "mx2t_201501.nc4"), "mx2t", january);
    NcFiles.write(new File(folder.getRoot(), "mx2t_201502.nc4"), "mx2t", february);
  }

  // Daily maxima 107, 115, 207, 215 give the averages 143 and 179 on the last day of each three.
  private static void assertThreeDayAveragesOfDailyMaxima() throws Exception {
    String json = readAndDelete("DailyMax_lat44.75_lon10.25.json");
    String csv = readAndDelete("/DailyMax_lat44.75_lon10.25.csv");
    assertEquals("{\"20150201\":143.0,\"20150202\":179.0}", json);
    assertEquals("Year,Month,Day,TmaxScaled\n2015,02,01,143.0\n2015,02,02,179.0\n", csv);
  }

  @Test
  public void dailyMaximumAveragesTheMaximaOfEachEightSteps() throws Exception {
    writeTwoMonthsOfMx2t();
    ClimaDateTemp.main(args());
    assertThreeDayAveragesOfDailyMaxima();
  }

  @Test
  public void dailyMaximumWithParsedDatesWritesTheSameAverages() throws Exception {
    writeTwoMonthsOfMx2t();
    ClimaDateTempProv.main(args());
    assertThreeDayAveragesOfDailyMaxima();
  }
}
