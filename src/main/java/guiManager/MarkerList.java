/*
 * Keeps the window's markers in an ordered list and mirrors that list into a tree table whose
 * hidden root holds one title item per marker, each with one child item per marked trace. Every
 * method that changes the list calls update. update flattens the rows the table shows and the rows
 * the markers want, and rebuilds the items only when the two differ. It saves the selected row
 * value in lostSelection and selects it again with reselect once a row with that same value
 * exists. updateSeries rebuilds the trace rows of a single title item without touching the other
 * rows.
 */
package guiManager;

import guiManager.markers.IChartMarker;
import guiManager.markers.MarkerSeries;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableView;

/**
 * The markers of the main window, in list order, shown in the marker list table: one title row per marker with one
 * child row per marked trace. Every change of the list refreshes the table.
 */
public class MarkerList {
	/**
	 * The table showing the markers; its root must be set.
	 */
	private final TreeTableView<MarkerSeries> table;
	/**
	 * The markers, in list order.
	 */
	private final ArrayList<IChartMarker> markers = new ArrayList<>();
	/**
	 * Value of the selected row when the rows were last rebuilt and it could not be selected again, e.g. while its
	 * marker is taken out of the list to change its traces; selected again once it is back.
	 */
	private MarkerSeries lostSelection = null;

	/**
	 * Creates an empty marker list shown in a table.
	 * @param table The table, whose root item is already set.
	 */
	public MarkerList(TreeTableView<MarkerSeries> table) {
		this.table = table;
		// The root item is only a container: hiding it puts the marker title rows at the top level
		// of the table.
		table.setShowRoot(false);
	}

	/**
	 * Adds a marker at the end of the list.
	 * @param marker The marker.
	 */
	public void add(IChartMarker marker) {
		markers.add(marker);
		update();
	}

	/**
	 * Adds a marker at a position of the list.
	 * @param marker The marker.
	 * @param index The position.
	 */
	public void addAt(IChartMarker marker, int index) {
		// ArrayList requires 0 <= index <= size(); any other index throws
		// IndexOutOfBoundsException before the table is touched.
		markers.add(index, marker);
		update();
	}

	/**
	 * Returns a marker of the list.
	 * @param index The position of the marker.
	 * @return The marker.
	 */
	public IChartMarker get(int index) {
		return markers.get(index);
	}

	/**
	 * Takes a marker out of the list (not off the charts).
	 * @param index The position of the marker.
	 */
	public void remove(int index) {
		// This is the index overload of ArrayList.remove, so an index outside 0..size()-1 throws
		// before update runs.
		markers.remove(index);
		update();
	}

	/**
	 * Returns how many markers the list holds.
	 * @return The amount of markers.
	 */
	public int size() {
		return markers.size();
	}

	/**
	 * Empties the list (the markers stay on the charts).
	 */
	public void clear() {
		markers.clear();
		update();
	}

	/**
	 * Returns the markers.
	 * @return The markers, in list order.
	 */
	public List<IChartMarker> getAllMarkers() {
		// The live list is returned, so a change made through it is not shown in the table until
		// update is called.
		return markers;
	}

	/**
	 * Finds a marker by its number.
	 * @param number The marker number.
	 * @return The marker, or {@code null} if none has that number.
	 */
	public IChartMarker getByMarkerNumber(int number) {
		// The first match in list order wins, so if two markers share a number the earlier one is
		// returned.
		for (IChartMarker marker : markers) if (marker.getMarkerNumber() == number) return marker;
		return null;
	}

	/**
	 * Refreshes the table: its rows are rebuilt (keeping the selected row) when markers or marked traces changed,
	 * and the shown values are read again.
	 */
	public void update() {
		// Both lists are flattened in table order, a title value followed by its trace values:
		// markers A (traces a1, a2) and B (trace b1) give [A, a1, a2, B, b1].
		ArrayList<MarkerSeries> shown = new ArrayList<>(), wanted = new ArrayList<>();
		for (TreeItem<MarkerSeries> title : table.getRoot().getChildren()) {
			shown.add(title.getValue());
			for (TreeItem<MarkerSeries> row : title.getChildren()) shown.add(row.getValue());
		}
		for (IChartMarker marker : markers) {
			wanted.add(marker.getTitleRow());
			wanted.addAll(marker.getSeriesRows());
		}

		// The lists are compared element by element with equals, so a change in the order, in the
		// number of traces or in which markers are present triggers a rebuild.
		if (!shown.equals(wanted)) {
			TreeItem<MarkerSeries> selected = table.getSelectionModel().getSelectedItem();
			// When nothing is selected, an older lost value is kept, so a selection lost in one
			// rebuild can still come back after later ones.
			if (selected != null) lostSelection = selected.getValue();
			// The selection is cleared first because the old items are about to be replaced and
			// could not stay selected.
			table.getSelectionModel().clearSelection();
			ArrayList<TreeItem<MarkerSeries>> titles = new ArrayList<>();
			for (IChartMarker marker : markers) {
				TreeItem<MarkerSeries> title = new TreeItem<>(marker.getTitleRow());
				// Title items are expanded so that their trace rows are visible without a click.
				title.setExpanded(true);
				titles.add(title);
				updateRows(title, marker);
			}
			// setAll replaces every title item in one list change.
			table.getRoot().getChildren().setAll(titles);
			// reselect compares by identity; if no row shows the value yet, lostSelection stays
			// set and a later update tries again, for example once the marker is back in the list.
			if (lostSelection != null && reselect(lostSelection)) lostSelection = null;
		}
		// This runs even when no row changed, so cells re-read values that changed inside the same
		// row objects.
		table.refresh();
	}

	/**
	 * Rebuilds the trace rows of one marker.
	 * @param marker The marker.
	 */
	public void updateSeries(IChartMarker marker) {
		for (TreeItem<MarkerSeries> title : table.getRoot().getChildren()) {
			// The match is by identity with the title row object the marker returns; the children
			// are rebuilt as new items, so a selected trace row of this marker loses its
			// selection.
			if (title.getValue() == marker.getTitleRow()) updateRows(title, marker);
		}
	}

	/**
	 * Gives a title row item one child item per marked trace of its marker.
	 * @param title The title row item.
	 * @param marker Its marker.
	 */
	private static void updateRows(TreeItem<MarkerSeries> title, IChartMarker marker) {
		// Old child items are dropped and new ones created, one per trace, in the marker's order.
		title.getChildren().clear();
		for (MarkerSeries row : marker.getSeriesRows()) title.getChildren().add(new TreeItem<>(row));
	}

	/**
	 * Selects the table row showing a given row value, if any.
	 * @param value The row value.
	 * @return {@code true} if a row was selected.
	 */
	private boolean reselect(MarkerSeries value) {
		for (TreeItem<MarkerSeries> title : table.getRoot().getChildren()) {
			// The children are copied into a new list before the title is appended, so the title
			// item itself is checked after its trace rows.
			ArrayList<TreeItem<MarkerSeries>> items = new ArrayList<>(title.getChildren());
			items.add(title);
			for (TreeItem<MarkerSeries> item : items) {
				if (item.getValue() != value) continue;
				table.getSelectionModel().select(item);
				return true;
			}
		}
		return false;
	}
}
