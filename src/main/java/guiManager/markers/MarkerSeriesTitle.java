package guiManager.markers;

/**
 * SKELETON (issue 3).
 */
public class MarkerSeriesTitle extends MarkerSeries {
	public int getNumber() { return 0; }
	public long getFrequency() { return 0; }
}
