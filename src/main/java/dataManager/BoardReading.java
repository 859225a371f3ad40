/*
 * Holds one reading as a [parameter][sample] grid with a sweep mode and an optional file name. A
 * one-parameter reading is wrapped into a grid with a single row, so callers always walk the same
 * two-level array. The frequency span comes from scanning every point of every parameter.
 */
package dataManager;

/**
 * A reading: one or more parameters (S11, S12, S21, S22 for two-port readings), each an array of points.
 */
public class BoardReading {
    /**
     * The one-parameter constructor stores its points as the only row, index 0.
     */
    private final GraphData[][] reading;
    private final int sweepMode;
    /**
     * Never null: it starts as "" and setFileName turns null into "".
     */
    private String fileName = "";

    /**
     * Creates a one-parameter reading.
     * @param data the points.
     * @param sweepMode 0 for transmission, 1 for reflection.
     */
    public BoardReading(GraphData[] data, int sweepMode) {
        // The caller's array becomes row 0 without being copied, so later changes to it show in
        // this reading.
        this.reading = new GraphData[][] {data};
        this.sweepMode = sweepMode;
    }

    /**
     * Creates a reading of several parameters, with sweep mode -1.
     * @param data the points, [parameter][sample].
     */
    public BoardReading(GraphData[][] data) {
        this.reading = data;
        this.sweepMode = -1;
    }

    /**
     * Creates a reading of several parameters read from a file, with sweep mode -1.
     * @param data the points, [parameter][sample].
     * @param fileName the path of the file it was read from.
     */
    public BoardReading(GraphData[][] data, String fileName) {
        this(data);
        setFileName(fileName);
    }

    /**
     * Gets the points.
     * @return the points, [parameter][sample].
     */
    public GraphData[][] getReading() {
        return reading;
    }

    /**
     * Gets the sweep mode.
     * @return 0 transmission, 1 reflection, -1 several parameters.
     */
    public int getSweepMode() {
        return sweepMode;
    }

    /**
     * Gets the name of the file of this reading.
     * @return the file name, "" when the reading has no file.
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * Sets the name of the file of this reading.
     * @param fileName the file name, null for none.
     */
    public void setFileName(String fileName) {
        this.fileName = fileName == null ? "" : fileName;
    }

    /**
     * Gets the lowest frequency of the reading.
     * @return the lowest frequency in Hz.
     */
    public long getMinFreq() {
        long min = Long.MAX_VALUE;
        // Every point of every parameter is scanned, so parameters with different spans still give
        // the overall lowest. For example, S11 at 1 and 3 MHz with S21 at 2 MHz gives 1 MHz. With
        // no points, Long.MAX_VALUE is returned.
        for (GraphData[] parameter : reading) for (GraphData point : parameter) min = Math.min(min, point.getFrequency());
        return min;
    }

    /**
     * Gets the highest frequency of the reading.
     * @return the highest frequency in Hz.
     */
    public long getMaxFreq() {
        long max = Long.MIN_VALUE;
        // This is the same scan as getMinFreq. With no points, Long.MIN_VALUE is returned, so a
        // minimum above the maximum marks an empty reading.
        for (GraphData[] parameter : reading) for (GraphData point : parameter) max = Math.max(max, point.getFrequency());
        return max;
    }
}
