/*
 * Builds two pie charts from a list of per-status statistics, one sized by record count and one by
 * total amount, and puts them side by side in the injected pane. Each slice's colour rule comes
 * from the static status-to-style map and is stored per slice in deferredStyle, because styling
 * waits until the pane is in a scene. So setStatList must run first, then the pane is placed in a
 * scene, and only then setStyles.
 */
package com.zennofen.gui.reporting;

import com.zennofen.domain.ReconciliationStatus;
import com.zennofen.gui.Messages;
import com.zennofen.service.ReportingService;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.chart.PieChart;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;

/**
 * Shows reconciliation status statistics in a stylized form.
 */
public class ReconciliationStatusStatsController {
    @FXML
    private Pane hbox;

    private PieChart chartNumber;
    private PieChart chartAmount;
    /**
     * Keyed by the slice objects themselves, so a slice in each chart finds its own style.
     */
    private Map<PieChart.Data, String> deferredStyle = new HashMap<PieChart.Data, String>();

    public void setStatList(List<ReportingService.ReconciliationStatusStats> statList) {
        // delay setting style until in scene

        // chart for number of records
        ObservableList<PieChart.Data> pieChartData = FXCollections.observableArrayList(
                statList.stream()
                        .map(e -> {
                            // The label joins the translated status and the count, such as " (3)"
                            // for a count of 3, and the slice size is that same count.
                            PieChart.Data data = new PieChart.Data(
                                    Messages.getEnumTranslation(e.reconciliationStatus) + 
                                    String.format(" (%d)", e.count),
                                    e.count);
                            // A status with no entry in styleMap stores null here, so that slice
                            // keeps the chart's default colour.
                            deferredStyle.put(data, styleMap.get(e.reconciliationStatus));
                            return data;
                        }).collect(Collectors.toList()));
        chartNumber = new PieChart(pieChartData);
        chartNumber.setTitle(Messages.ReconciliationStatusStatsController_chartNumberTitle_text);
        chartNumber.setLegendVisible(false);
        // Clearing first means a repeated call replaces both charts instead of adding more beside
        // them.
        hbox.getChildren().clear(); // clear previous content
        hbox.getChildren().add(chartNumber);
        // Both charts get ALWAYS, so they share the extra width of the pane.
        HBox.setHgrow(chartNumber, Priority.ALWAYS);

        // chart for amount 
        NumberFormat df = DecimalFormat.getInstance();
        // With five fixed fraction digits, an amount of 12.5 is shown as 12.50000, using the
        // locale's separators.
        df.setMinimumFractionDigits(5);
        df.setMaximumFractionDigits(5);
        ObservableList<PieChart.Data> pieChartData2 = FXCollections.observableArrayList(
                statList.stream()
                        .map(e -> {
                            PieChart.Data data = new PieChart.Data(
                                    Messages.getEnumTranslation(e.reconciliationStatus) + " (" + df.format(e.totalAmount) + ")",
                                    e.totalAmount.doubleValue());
                            deferredStyle.put(data, styleMap.get(e.reconciliationStatus));
                            return data;
                        }).collect(Collectors.toList()));
        chartAmount = new PieChart(pieChartData2);
        chartAmount.setTitle(Messages.ReconciliationStatusStatsController_chartAmountTitle_text);
        chartAmount.setLegendVisible(false);
        hbox.getChildren().add(chartAmount);
        HBox.setHgrow(chartAmount, Priority.ALWAYS);
   }

    /**
     * Throws if setStatList has not run yet, because both chart fields are still null.
     */
    public void setStyles() {
        for (PieChart.Data data : chartNumber.getData()) {
            data.getNode().setStyle(deferredStyle.get(data));
        }
        for (PieChart.Data data : chartAmount.getData()) {
            data.getNode().setStyle(deferredStyle.get(data));
        }
    }

    /**
     * Maps each status to a CSS rule that sets the colour of a pie slice.
     */
    private static Map<ReconciliationStatus, String> styleMap = new HashMap<ReconciliationStatus, String>();

    static {
        styleMap.put(ReconciliationStatus.ERROR, "-fx-pie-color: red;");
        styleMap.put(ReconciliationStatus.NONE, "-fx-pie-color: lightgrey;");
        styleMap.put(ReconciliationStatus.OK, "-fx-pie-color: green;");
        styleMap.put(ReconciliationStatus.RESCHEDULED, "-fx-pie-color: lightgreen;");
        styleMap.put(ReconciliationStatus.REVERSED_OK, "-fx-pie-color: orange;");
        styleMap.put(ReconciliationStatus.REVERSED, "-fx-pie-color: orangered;");
    }
}
