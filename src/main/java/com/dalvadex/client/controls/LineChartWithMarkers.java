/*
 * Extends a JavaFX line chart with dashed value-marker lines, solid vertical bars, grey
 * mouse-following lines with value labels, and per-series style classes. Each add or set method
 * creates a Line, stores it as the Data item's node and adds it to the plot children. The
 * overridden layoutPlotChildren then places every line from the axes' display positions, after the
 * normal chart layout has run. Changes to the marker lists and to the mouse markers' values
 * trigger a new layout. Style classes given to setSeriesStyle are kept per series, reapplied on
 * each layout and dropped when the series leaves the chart data.
 */
package com.dalvadex.client.controls;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.chart.Axis;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.scene.text.Text;

/**
 * LineChart with ability to add horizontal and vertical {@link Data markers}
 * Supports:
 * <ul>
 * <li>horizontal/vertical marker line</li>
 * <li>horizontal/vertical mouse marker line, drawn as a grey line</li>
 * </ul>
 */
public class LineChartWithMarkers<X, Y> extends LineChart<X, Y> {

	public LineChartWithMarkers(Axis<X> xAxis, Axis<Y> yAxis) {
		super(xAxis, yAxis);

		// The extractor makes the list fire when a marker's Y value changes, not only on add or
		// remove, so moving a marker redraws it.
		horizontalMarkers = FXCollections.observableArrayList(data -> new Observable[]{data.YValueProperty()});
		horizontalMarkers.addListener((InvalidationListener) (Observable o) -> layoutPlotChildren());

		// Vertical markers are watched on their X value only; a changed Y value does not by itself
		// trigger a layout.
		verticalMarkers = FXCollections.observableArrayList(data -> new Observable[]{data.XValueProperty()});
		verticalMarkers.addListener((InvalidationListener) (Observable o) -> layoutPlotChildren());

		// A series removed from the chart also loses its stored style class, so layout stops
		// reapplying it.
		super.getData().addListener(new ListChangeListener() {
			@Override
			public void onChanged(Change change) {
				while (change.next()) {
					change.getRemoved().forEach(i -> styleClassMap.remove((XYChart.Series) i));
				}
			}
		});
	}

	public void addHorizontalValueMarker(Data<X, Y> marker) {
		addHorizontalValueMarker(marker, null, null);
	}

	/**
	 * A marker already in the list is ignored, so a second add creates no second line. A null
	 * color keeps the Line's default stroke, and a null desc installs no tooltip.
	 */
	public void addHorizontalValueMarker(Data<X, Y> marker, Color color, String desc) {
		Objects.requireNonNull(marker, "the marker must not be null");
		if (horizontalMarkers.contains(marker)) {
			return;
		}

		Line line = new Line();
		line.getStrokeDashArray().addAll(5d, 5d);
		if (color != null) {
			line.setStroke(color);
		}
		if (desc != null) {
			Tooltip.install(line, new Tooltip(desc));
		}
		// The line becomes the marker's node so layoutPlotChildren can cast getNode() back to
		// Line. Adding to the list last means the triggered layout already finds the node.
		marker.setNode(line);
		getPlotChildren().add(line);
		horizontalMarkers.add(marker);
	}

	public void removeHorizontalValueMarker(Data<X, Y> marker) {
		Objects.requireNonNull(marker, "the marker must not be null");
		if (marker.getNode() != null) {
			getPlotChildren().remove(marker.getNode());
			marker.setNode(null);
		}
		horizontalMarkers.remove(marker);
	}

	public void addVerticalValueMarker(Data<X, Y> marker, Color color, String desc) {
		Objects.requireNonNull(marker, "the marker must not be null");
		if (verticalMarkers.contains(marker)) {
			return;
		}

		Line line = new Line();
		line.setStrokeWidth(2d);
		line.getStrokeDashArray().addAll(5d, 5d);
		if (color != null) {
			line.setStroke(color);
		}
		if (desc != null) {
			Tooltip.install(line, new Tooltip(desc));
		}
		marker.setNode(line);
		getPlotChildren().add(line);
		verticalMarkers.add(marker);
	}


	/**
	 * Shares the verticalMarkers list with value markers, so removeVerticalValueMarker and
	 * clearVerticalValueMarker also remove these bars.
	 */
	public void addVerticalBarLine(Data<X, Y> marker, Color color) {
		Objects.requireNonNull(marker, "the marker must not be null");
		if (verticalMarkers.contains(marker)) {
			return;
		}

		Line line = new Line();
		line.setStrokeWidth(5d);
		if (color != null) {
			line.setStroke(color);
		}

		marker.setNode(line);
		getPlotChildren().add(line);
		verticalMarkers.add(marker);
	}

	public void removeVerticalValueMarker(Data<X, Y> marker) {
		Objects.requireNonNull(marker, "the marker must not be null");
		if (marker.getNode() != null) {
			getPlotChildren().remove(marker.getNode());
			marker.setNode(null);
		}
		verticalMarkers.remove(marker);
	}

	public void clearVerticalValueMarker() {
		for (Data<X, Y> verticalMarker : verticalMarkers) {
			getPlotChildren().remove(verticalMarker.getNode());
			verticalMarker.setNode(null);
		}
		verticalMarkers.clear();
	}

	/**
	 * The initial text is overwritten by the X value on every layout.
	 */
	public void setVerticalMouseMarker(Data<X, Y> marker) {
		Objects.requireNonNull(marker, "the marker must not be null");
		Line line = new Line();
		line.setStroke(Color.GRAY);
		marker.setNode(line);
		getPlotChildren().add(line);
		verticalMouseMarker = marker;
		verticalMouseMarker.XValueProperty().addListener((InvalidationListener) (Observable o) -> layoutPlotChildren());
		verticalMouseText = new Text("hhhhhhhh");
		getPlotChildren().add(verticalMouseText);
	}

	public void setHorizontalMouseMarker(Data<X, Y> marker) {
		setHorizontalMouseMarker(marker, true, Pos.BOTTOM_LEFT);
	}

	/**
	 * A textPos other than BOTTOM_LEFT or BOTTOM_RIGHT leaves the label's position unchanged. With
	 * showHorizontalMouseMarkerLine false the line is still added but never positioned.
	 */
	public void setHorizontalMouseMarker(Data<X, Y> marker, boolean showHorizontalMouseMarkerLine, Pos textPos) {
		Objects.requireNonNull(marker, "the marker must not be null");
		this.showHorizontalMouseMarkerLine = showHorizontalMouseMarkerLine;
		this.horizontalMouseMarkerTextPos = textPos;
		Line line = new Line();
		line.setStroke(Color.GRAY);
		marker.setNode(line);
		getPlotChildren().add(line);
		horizontalMouseMarker = marker;
		horizontalMouseMarker.YValueProperty().addListener((InvalidationListener) (Observable o) -> layoutPlotChildren());
		horizontalMouseText = new Text();
		getPlotChildren().add(horizontalMouseText);
	}

	@Override
	protected void layoutPlotChildren() {
		// The base layout runs first so that the axes have current display positions before the
		// markers are placed.
		super.layoutPlotChildren();
		for (Data<X, Y> horizontalMarker : horizontalMarkers) {
			Line line = (Line) horizontalMarker.getNode();
			line.setStartX(0.0);
			line.setEndX(getBoundsInLocal().getWidth());
			// The half-pixel offset aligns a one-pixel line with pixel centres.
			line.setStartY(getYAxis().getDisplayPosition(horizontalMarker.getYValue()) + 0.5);
			line.setEndY(line.getStartY());
			line.toFront();
		}

		for (Data<X, Y> verticalMarker : verticalMarkers) {
			Line line = (Line) verticalMarker.getNode();
			line.setStartX(getXAxis().getDisplayPosition(verticalMarker.getXValue()) + 0.5);
			line.setEndX(line.getStartX());
			// Without a Y value the line spans the full height. With one, it is drawn as a bar
			// from the zero line toward the value, and the Y value must be a Number or the cast
			// fails.
			if (verticalMarker.getYValue() == null) {
				line.setStartY(0.0);
				line.setEndY(getBoundsInLocal().getHeight());
			} else {
				line.setVisible(true);
				// Screen Y grows downward, so a positive value sits above zero. Example: zero at
				// 200 and value at 120 give start 198.5 and end 119.5. If end fell below start,
				// the line collapses to zero length at start.
				if (((Number) verticalMarker.getYValue()).doubleValue() > 0) {
					double start = getYAxis().getZeroPosition() - 1.5;
					double end = getYAxis().getDisplayPosition(verticalMarker.getYValue()) - 0.5;
					if (start < end) {
						line.setStartY(start);
						line.setEndY(start);
					} else {
						line.setStartY(start);
						line.setEndY(end);
					}
				} else if (((Number) verticalMarker.getYValue()).doubleValue() < 0) {
					double start = getYAxis().getZeroPosition() + 1.5;
					double end = getYAxis().getDisplayPosition(verticalMarker.getYValue()) + 0.5;
					if (start > end) {
						line.setStartY(start);
						line.setEndY(start);
					} else {
						line.setStartY(start);
						line.setEndY(end);
					}
				} else {
					// A zero value hides the bar and skips the opacity and toFront steps.
					line.setVisible(false);
					continue;
				}
				line.setOpacity(0.8);
			}
			line.toFront();
		}

		if (verticalMouseMarker != null) {
			Line line = (Line) verticalMouseMarker.getNode();
			double x = getXAxis().getDisplayPosition(verticalMouseMarker.getXValue()) + 0.5;
			line.setStartX(x);
			line.setEndX(line.getStartX());
			line.setStartY(0);
			line.setEndY(getBoundsInLocal().getHeight());
			line.toFront();

			// The label sits 10 pixels above the bottom of the Y axis bounds and 8 pixels right of
			// the line.
			double y = getYAxis().getBoundsInLocal().getMaxY() - 10;
			String text;
			// The axis formatter is used only for a numeric axis with a formatter set. Otherwise
			// the value is turned into a string by concatenation, which yields "null" for a null
			// value.
			if (getXAxis() instanceof NumberAxis && verticalMouseMarker.getXValue() instanceof Number
					&& ((NumberAxis) getXAxis()).getTickLabelFormatter() != null) {
				text = ((NumberAxis) getXAxis()).getTickLabelFormatter().toString((Number) verticalMouseMarker.getXValue());
			} else {
				text = verticalMouseMarker.getXValue() + "";
			}
			verticalMouseText.setText(text);
			verticalMouseText.setX(x + 8);
			verticalMouseText.setY(y);
			verticalMouseText.toFront();
		}

		if (horizontalMouseMarker != null) {
			double y = getYAxis().getDisplayPosition(horizontalMouseMarker.getYValue()) + 0.5;
			if (showHorizontalMouseMarkerLine) {
				Line line = (Line) horizontalMouseMarker.getNode();
				line.setStartX(0.0);
				line.setEndX(getBoundsInLocal().getWidth());
				line.setStartY(y);
				line.setEndY(line.getStartY());
				line.toFront();
			}
			String text;
			if (getYAxis() instanceof NumberAxis && horizontalMouseMarker.getYValue() instanceof Number
					&& ((NumberAxis) getYAxis()).getTickLabelFormatter() != null) {
				text = ((NumberAxis) getYAxis()).getTickLabelFormatter().toString((Number) horizontalMouseMarker.getYValue());
			} else {
				text = horizontalMouseMarker.getYValue() + "";
			}
			if (horizontalMouseMarkerTextPos == Pos.BOTTOM_RIGHT) {
				// Requires a NumberAxis for X and places the label 40 pixels left of the axis
				// upper bound.
				horizontalMouseText.setX(((NumberAxis) getXAxis()).getDisplayPosition(((NumberAxis) getXAxis()).getUpperBound()) - 40);
				horizontalMouseText.setY(y + 10);
			} else if (horizontalMouseMarkerTextPos == Pos.BOTTOM_LEFT) {
				horizontalMouseText.setX(10);
				horizontalMouseText.setY(y + 10);
			}
			horizontalMouseText.setText(text);
			horizontalMouseText.toFront();
		}

		// reapply the stored style class of each series
		super.getData().forEach(i -> {
			XYChart.Series series = (XYChart.Series) i;
			if (styleClassMap.containsKey(series)) {
				changeSeriesStyle(series, styleClassMap.get(series));
			}
		});
	}

	/**
	 * Adds the class, at most once each, to every data node, to the series node and to the series'
	 * legend symbol.
	 */
	private void changeSeriesStyle(XYChart.Series series, String styleClass) {
		series.getData().forEach(i -> {
			ObservableList<String> styleClassList = ((Data) i).getNode().getStyleClass();
			if (!styleClassList.contains(styleClass)) {
				((Data) i).getNode().getStyleClass().add(styleClass);
			}
		});

		ObservableList<String> seriesStyleClassList = series.getNode().getStyleClass();
		if (!seriesStyleClassList.contains(styleClass)) {
			seriesStyleClassList.add(styleClass);
		}

		// Legend items are matched to the series by label text, so two series with the same name
		// both receive the class.
		if (series.getChart().isLegendVisible() && series.getName() != null) {
			series.getChart().lookupAll(".chart-legend-item").forEach(legendItem -> {
				if (((Label) legendItem).getText().equals(series.getName())) {
					ObservableList<Node> children = ((Label) legendItem).getChildrenUnmodifiable();
					// A legend label with no children yet has no symbol to style, so a listener
					// adds the class once its children change.
					if (children.isEmpty()) {
						((Label) legendItem).getChildrenUnmodifiable().addListener(new ListChangeListener<Node>() {
							@Override
							public void onChanged(Change<? extends Node> change) {
								ObservableList styleClassList = legendItem.lookup(".chart-legend-item-symbol").getStyleClass();
								if (!styleClassList.contains(styleClass)) {
									styleClassList.add(styleClass);
								}
							}
						});
					} else {
						ObservableList<String> styleClassList = legendItem.lookup(".chart-legend-item-symbol").getStyleClass();
						if (!styleClassList.contains(styleClass)) {
							styleClassList.add(styleClass);
						}
					}
				}
			});
		}
	}

	/**
	 * Storing the class lets each layout reapply it to data nodes that did not exist at this call.
	 */
	public void setSeriesStyle(XYChart.Series series, String styleClass) {
		changeSeriesStyle(series, styleClass);
		styleClassMap.put(series, styleClass);
	}

	/**
	 * Clearing the series also drops their style entries through the constructor's listener. Only
	 * the value and bar marker lines are removed here; the mouse markers stay.
	 */
	public void clear() {
		getData().clear();
		for (Data<X, Y> data : horizontalMarkers) {
			getPlotChildren().remove(data.getNode());
		}
		for (Data<X, Y> data : verticalMarkers) {
			getPlotChildren().remove(data.getNode());
		}
		horizontalMarkers.clear();
		verticalMarkers.clear();
	}

	/**
	 * Maps each series to the style class last given to it through setSeriesStyle.
	 */
	private Map<XYChart.Series, String> styleClassMap = new HashMap<>();

	private ObservableList<Data<X, Y>> horizontalMarkers;
	private ObservableList<Data<X, Y>> verticalMarkers;

	/**
	 * The mouse marker fields stay null until the matching setter runs, and layout skips any that
	 * are null.
	 */
	private Data<X, Y> horizontalMouseMarker;
	private boolean showHorizontalMouseMarkerLine;
	private Pos horizontalMouseMarkerTextPos;
	private Data<X, Y> verticalMouseMarker;
	private Text horizontalMouseText;
	private Text verticalMouseText;
}
