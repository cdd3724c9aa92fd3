/*
 * Bar chart that also draws square markers at numeric X positions between categories, each tied to
 * a series by name. Markers live in an observable list whose extractor watches each marker's Y
 * value, so adding, removing or moving one reruns layoutPlotChildren. Layout matches a marker to
 * the series whose name equals the description stored as its node's user data. It then
 * interpolates the marker's pixel X between the two neighbouring category values and colours the
 * marker from that series' legend symbol. When no data point lies on the opposite side of zero
 * from another, XYChart's private plotAreaClip is reached by reflection and grown by 20 pixels.
 */
package com.dalvadex.client.controls;

import java.lang.reflect.Field;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.chart.Axis;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.CategoryAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Label;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

import org.springframework.util.ReflectionUtils;

/**
 * A BarChart with a value Marker
 */
public class BarChartWithMarkers<X, Y> extends BarChart<X, Y> {

    private ObservableList<XYChart.Data<X, Y>> markers;
    /**
     * Reflective handle to XYChart's private plotAreaClip field, looked up on first need and then
     * reused.
     */
    private AtomicReference<Field> plotAreaClipField = new AtomicReference<>();
    /**
     * The pending clip height listener, replaced on each layout pass.
     */
    private ChangeListener<Number> clipListener;

    public BarChartWithMarkers(Axis<X> xAxis, Axis<Y> yAxis) {
        super(xAxis, yAxis);
        // The extractor makes a change to any marker's Y value invalidate the list, so the
        // listener below relays out the plot.
        markers = FXCollections.<XYChart.Data<X, Y>>observableArrayList(data -> new Observable[]{data.YValueProperty()});
        markers.addListener((InvalidationListener) observable -> layoutPlotChildren());
    }

    public void addValueMarker(XYChart.Data<X, Y> marker) {
        addValueMarker(marker, null);
    }

    /**
     * Add a new value Marker to the chart
     *
     * @param marker the marker to add
     */
    public void addValueMarker(XYChart.Data<X, Y> marker, String desc) {
        Objects.requireNonNull(marker, "the marker must not be null");
        // Adding the same marker twice is ignored. desc becomes the node's user data used to find
        // the series; a null desc matches no series, so such a marker is never placed.
        if (markers.contains(marker)) {
            return;
        }
        final StackPane stackPane = new StackPane();
        stackPane.setUserData(desc);
        stackPane.getStyleClass().add("barChartMarker");
        marker.setNode(stackPane);
        getPlotChildren().add(stackPane);
        markers.add(marker);
    }

    /**
     * Remove the value marker.
     *
     * @param marker the marker to remove
     */
    public void removeValueMarker(XYChart.Data<X, Y> marker) {
        Objects.requireNonNull(marker, "the marker must not be null");

        if (marker.getNode() != null) {
            getPlotChildren().remove(marker.getNode());
            marker.setNode(null);
        }

        markers.remove(marker);
    }

    private void checkAndExtendForMarker() {
        // side holds the sign seen so far (1 positive, -1 negative); zero values leave it
        // unchanged, and Y values must be Doubles for the cast below.
        boolean singleSide = true;
        int side = 0;
        // 1 greater than 0; -1 less than 0
        for (XYChart.Series<X, Y> ss : (ObservableList<XYChart.Series<X, Y>>) super.getData()) {
            for (XYChart.Data<X, Y> data : ss.getData()) {
                double yVal = (Double) data.getYValue();
                if (yVal > 0) {
                    if (side < 0) {
                        singleSide = false;
                        break;
                    }
                    side = 1;
                } else if (yVal < 0) {
                    if (side > 0) {
                        singleSide = false;
                        break;
                    }
                    side = -1;
                }
            }
        }

        if (singleSide) {
            if (plotAreaClipField.get() == null) {
                // Walks the fields declared on XYChart and keeps the one named plotAreaClip.
                ReflectionUtils.doWithFields(XYChart.class, field -> {
                    field.setAccessible(true);
                    if (field.getName().equals("plotAreaClip")) {
                        plotAreaClipField.set(field);
                    }
                });
            }
            Rectangle plotAreaClip = (Rectangle) ReflectionUtils.getField(plotAreaClipField.get(), this);
            // extend lets each listener grow the clip only once. The setHeight call fires the
            // listener again, but the flag stops a second growth; for example, height 300 becomes
            // 320 and stays there. The previous listener is removed so repeated layouts do not
            // stack growth.
            AtomicBoolean extend = new AtomicBoolean();
            int finalSide = side;
            if (clipListener != null) {
                plotAreaClip.heightProperty().removeListener(clipListener);
            }
            clipListener = (observable, oldValue, newValue) -> {
                if (extend.compareAndSet(false, true)) {
                    // With all values negative, the top edge moves up 20 pixels; otherwise only
                    // the bottom edge grows.
                    if (finalSide < 0) {
                        plotAreaClip.setY(plotAreaClip.getY() - 20);
                    }
                    plotAreaClip.setHeight(plotAreaClip.getHeight() + 20);
                }
            };
            plotAreaClip.heightProperty().addListener(clipListener);
        }
    }

    @Override
    protected void layoutPlotChildren() {
        super.layoutPlotChildren();
        // With no series there is nothing to place markers against.
        if (super.getData().size() == 0) {
            return;
        }
        checkAndExtendForMarker();
        for (XYChart.Data<X, Y> marker : markers) {
            XYChart.Series<X, Y> series = null;
            for (XYChart.Series<X, Y> ss : (ObservableList<XYChart.Series<X, Y>>) super.getData()) {
                if (ss.getName() != null && ss.getName().equals(marker.getNode().getUserData())) {
                    series = ss;
                    break;
                }
            }
            if (series != null) {
                int len = series.getData().size();
                // Marker and series X values must be numeric strings, and the series is scanned as
                // if sorted ascending by that number.
                double currX = Double.valueOf((String) marker.getXValue());
                // i and j close in from both ends to the points around currX
                int i = 0, j = len - 1;
                // Example: with Xs 1, 2 and 3 and currX 2.5, i stops at index 2 and j at index 1,
                // so j < i brackets the marker. A marker exactly on a category value ends with i
                // equal to j and is not placed.
                while (j > i) {
                    while (i <= len - 1 && Double.valueOf((String) series.getData().get(i).getXValue()) < currX) {
                        i += 1;
                    }
                    while (j >= 0 && Double.valueOf((String) series.getData().get(j).getXValue()) > currX) {
                        j -= 1;
                    }
                    if (j > i) {
                        break;
                    }
                }
                if (j >= 0 && i <= len - 1 && j < i) {
                    StackPane stackPane = (StackPane) marker.getNode();
                    final XYChart.Data<X, Y> start = series.getData().get(j);
                    final XYChart.Data<X, Y> end = series.getData().get(i);
                    double startLayoutX = getXAxis().getDisplayPosition(start.getXValue());
                    double endLayoutX = getXAxis().getDisplayPosition(end.getXValue());
                    final double startX = Double.valueOf((String) start.getXValue());
                    final double endX = Double.valueOf((String) end.getXValue());
                    // Linear interpolation between the two category positions: with startX 2 at
                    // 100 px, endX 3 at 160 px and currX 2.5, the result is 130 px.
                    stackPane.setLayoutX((currX - startX) / (endX - startX) * (endLayoutX - startLayoutX) + startLayoutX);
                    stackPane.setLayoutY(getYAxis().getDisplayPosition(marker.getYValue()));
                    double categorySpacing = ((CategoryAxis) getXAxis()).getCategorySpacing();
                    // Size is half the category spacing clamped to 10–40 px, and the border is
                    // size/40 clamped to 0.2–2; spacing 30 gives size 15 and a border of 0.375.
                    double size = Math.min(40.d, Math.max(10.d, categorySpacing / 2.d));
                    double borderWidth = Math.min(2.d, Math.max(0.2d, size / 40.d));
                    final Border border = new Border(new BorderStroke(Color.BLACK, BorderStrokeStyle.SOLID, null, new BorderWidths(borderWidth)));
                    // Centres the square on the computed point.
                    stackPane.resizeRelocate(stackPane.getLayoutX() - size / 2.d, stackPane.getLayoutY() - size / 2.d, size, size);
                    stackPane.setBorder(border);
                    // The background is copied once, from the first fill of the legend symbol
                    // whose label text equals the marker's description.
                    if (stackPane.getBackground() == null) {
                        getLegend().lookupAll("Label").forEach(node -> {
                            final Label label = (Label) node;
                            if (label.getText().equals(stackPane.getUserData())) {
                                final Background background = ((Region) label.getGraphic()).getBackground();
                                if (background != null && background.getFills().size() > 0) {
                                    stackPane.setBackground(new Background(new BackgroundFill[]{background.getFills().get(0)}));
                                }
                            }
                        });
                    }
                    stackPane.toFront();
                }
            }
        }
    }

    /**
     * Clears the series and removes every marker node, so the next layout sees no markers.
     */
    public void clear() {
        getData().clear();
        for (XYChart.Data<X, Y> data : markers) {
            getPlotChildren().remove(data.getNode());
        }
        markers.clear();
    }
}
