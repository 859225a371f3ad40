/*
 * Reuses MarkerSeries for the colour, visibility and comment of the marker's own line and label,
 * and reads the number and frequency from the marker each time they are asked for.
 */
package guiManager.markers;

/**
 * The marker list row of a marker itself: its number and frequency, and the colour, visibility and comment of its
 * line and number label.
 */
public class MarkerSeriesTitle extends MarkerSeries {
	/**
	 * Creates the title row of a marker.
	 * @param marker The marker.
	 */
	MarkerSeriesTitle(ChartMarkerManager marker) {
		// Index -1 matches no trace. The null colour lets setMarkerNumber give the marker its
		// palette colour.
		super(marker, -1, null);
	}

	/**
	 * Returns the number of the marker.
	 * @return The marker number.
	 */
	public int getNumber() {
		return marker.getMarkerNumber();
	}

	/**
	 * Returns the frequency of the marker.
	 * @return The frequency in Hz.
	 */
	public long getFrequency() {
		return marker.getXAxisPinPoint();
	}

	/**
	 * A title row points at no trace.
	 * @param type Ignored.
	 * @return {@code null}.
	 */
	@Override
	public Double[] getPointedValue(int type) {
		return null;
	}
}
