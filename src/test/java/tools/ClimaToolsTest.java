/*
 * Runs three climate programs end to end on tiny NetCDF files in a temporary folder and checks the
 * CSV and JSON files they leave. Each test writes input through NcFiles, calls a program's main
 * through the Program interface, then reads and deletes every output so no later test can pass on
 * a leftover file. CSVs are read from the filesystem root and JSON files from the working
 * directory. Shared helpers cover stepping off-grid coordinates up to the grid, the failure above
 * the grid, and an unwritable CSV.
 */
package tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.spark.SparkException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClimaToolsTest {

  /**
   * Each test gets a fresh folder that is removed afterwards, so one test's input files never
   * reach another test's run.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Lets each program's static main be passed as a method reference, so one helper can drive all
   * three programs.
   */
  private interface Program {
    void main(String[] args) throws Exception;
  }

  private String[] args() {
    // 44.75 is not a grid latitude; it steps up to 45.0, where NcFiles stores the series.
    return args(NcFiles.LAT, NcFiles.LON);
  }

  private String[] args(String lat, String lon) {
    return new String[] {lat, lon, folder.getRoot().getPath()};
  }

  // 44.8 and 10.1 step up to the grid point at 45.0 and 10.25; 45.5 lies above every latitude.
  private void runOffGridThenAboveGrid(Program program) throws Exception {
    program.main(args("44.8", "10.1"));
    try {
      program.main(args("45.5", NcFiles.LON));
      fail("a latitude above the grid must fail");
    } catch (SparkException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("No grid value at or above 45.5"));
    }
  }

  private static String readAndDelete(String name) throws Exception {
    Path path = Paths.get(name);
    try {
      return new String(Files.readAllBytes(path));
    } finally {
      // Deleting in finally removes the file even when reading fails.
      Files.deleteIfExists(path);
    }
  }

  @Test
  public void monthlyPrecipitationIsTheSumTimes1000PerMonth() throws Exception {
    NcFiles.write(new File(folder.getRoot(), "tp_201501.nc4"), "tp",
      new double[] {0.25, 0.5, 0.75});
    NcFiles.write(new File(folder.getRoot(), "tp_201502.nc4"), "tp", new double[] {1, 1.5, 0.5});
    ClimaDate.main(args());
    // January sums to 0.25+0.5+0.75 = 1.5 and February to 1+1.5+0.5 = 3.0, each times 1000; the
    // file name keeps the requested 44.75, not the grid's 45.0.
    assertEquals("Year,Month,PrpSummed\n2015,01,1500.0\n2015,02,3000.0\n",
      readAndDelete("/MonthlyPrp_lat44.75_lon10.25.csv"));
  }

  @Test
  public void monthlyPrecipitationStepsOffGridCoordinatesUpToTheGrid() throws Exception {
    NcFiles.write(new File(folder.getRoot(), "tp_201501.nc4"), "tp", new double[] {1, 2});
    runOffGridThenAboveGrid(ClimaDate::main);
    // Steps 1 and 2 sum to 3, times 1000, and only January has a file, so there is one row.
    assertEquals("Year,Month,PrpSummed\n2015,01,3000.0\n",
      readAndDelete("/MonthlyPrp_lat44.8_lon10.1.csv"));
  }

  // Steps rise in time, so a day that took a step of the day before, or lost its own, shows.
  private void writeTwoMonthsOfMx2t() throws Exception {
    double[] january = new double[16];
    double[] february = new double[16];
    // Sixteen steps three apart give two days per month, eight steps per day.
    for (int i = 0; i < 16; i++) {
      january[i] = 100 + i;
      february[i] = 200 + i;
    }
    NcFiles.write(new File(folder.getRoot(), "mx2t_201501.nc4"), "mx2t", january);
    NcFiles.write(new File(folder.getRoot(), "mx2t_201502.nc4"), "mx2t", february);
  }

  // Daily maxima 107, 115, 207, 215 give the averages 143 and 179 on the last day of each three.
  private static void assertThreeDayAveragesOfDailyMaxima(String point) throws Exception {
    String json = readAndDelete("DailyMax_" + point + ".json");
    String csv = readAndDelete("/DailyMax_" + point + ".csv");
    // (107+115+207)/3 = 143 and (115+207+215)/3 = 179; only the two February days have two days
    // before them, so January gets no average.
    assertEquals("{\"20150201\":143.0,\"20150202\":179.0}", json);
    assertEquals("Year,Month,Day,TmaxScaled\n2015,02,01,143.0\n2015,02,02,179.0\n", csv);
  }

  // A folder where the CSV goes makes the CSV unwritable; the run must not end as if it was written.
  private void runWithTheCsvPathTaken(Program program) throws Exception {
    File taken = new File("/DailyMax_lat44.75_lon10.25.csv");
    // Fails the test up front if the folder already exists or cannot be made, since the run would
    // then prove nothing.
    assertTrue(taken.mkdir());
    try {
      program.main(args());
      fail("an unwritable CSV must fail the run");
    } catch (UncheckedIOException expected) {
      // the JSON, written before the CSV, is deleted below
    } finally {
      // Removes the folder whether or not the run threw, so other tests can write the real CSV
      // there.
      taken.delete();
      Files.deleteIfExists(Paths.get("DailyMax_lat44.75_lon10.25.json"));
    }
  }

  @Test
  public void dailyMaximumAveragesTheMaximaOfEachEightSteps() throws Exception {
    writeTwoMonthsOfMx2t();
    ClimaDateTemp.main(args());
    assertThreeDayAveragesOfDailyMaxima("lat44.75_lon10.25");
  }

  @Test
  public void dailyMaximumStepsOffGridCoordinatesUpToTheGrid() throws Exception {
    writeTwoMonthsOfMx2t();
    runOffGridThenAboveGrid(ClimaDateTemp::main);
    assertThreeDayAveragesOfDailyMaxima("lat44.8_lon10.1");
  }

  @Test
  public void dailyMaximumFailsWhenTheCsvCannotBeWritten() throws Exception {
    writeTwoMonthsOfMx2t();
    runWithTheCsvPathTaken(ClimaDateTemp::main);
  }

  @Test
  public void dailyMaximumWithParsedDatesWritesTheSameAverages() throws Exception {
    writeTwoMonthsOfMx2t();
    // Uses the same input and expected files as ClimaDateTemp, so both programs must agree
    // exactly.
    ClimaDateTempProv.main(args());
    assertThreeDayAveragesOfDailyMaxima("lat44.75_lon10.25");
  }

  @Test
  public void dailyMaximumWithParsedDatesStepsOffGridCoordinatesUpToTheGrid() throws Exception {
    writeTwoMonthsOfMx2t();
    runOffGridThenAboveGrid(ClimaDateTempProv::main);
    assertThreeDayAveragesOfDailyMaxima("lat44.8_lon10.1");
  }

  @Test
  public void dailyMaximumWithParsedDatesFailsWhenTheCsvCannotBeWritten() throws Exception {
    writeTwoMonthsOfMx2t();
    runWithTheCsvPathTaken(ClimaDateTempProv::main);
  }
}
