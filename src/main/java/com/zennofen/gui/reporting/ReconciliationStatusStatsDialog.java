package com.zennofen.gui.reporting;

import com.zennofen.service.ReportingService;

import java.io.IOException;
import java.util.List;

import javafx.application.Platform;
import javafx.embed.swt.FXCanvas;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.layout.Pane;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Presents a dialog with a HBox and two pie charts. Styling of the charts is delayed until
 * the scene is set.
 * The dialog is non-modal.
 */
public final class ReconciliationStatusStatsDialog extends Dialog {
    private final List<ReportingService.ReconciliationStatusStats> statList;
    private FXCanvas fxCanvas;
    private ReconciliationStatusStatsController controller = null;

    /**
     * Prevent JavaFX from closing itself when no JavaFX window exists anymore.
     */
    static {
        // Any exception is swallowed so that loading this class never fails here.
        try {
            Platform.setImplicitExit(false);
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Creates an instance of this class.
     * 
     * @param shell parent shell
     * @param statList statistics to display
     */
    public ReconciliationStatusStatsDialog(Shell shell, List<ReportingService.ReconciliationStatusStats> statList) {
        super(shell);
        // No modality bit is set, which keeps the dialog non-modal; it can be resized, minimised
        // and maximised.
        this.setShellStyle(SWT.TITLE | SWT.MIN | SWT.MAX | SWT.RESIZE | SWT.CLOSE | SWT.BORDER);
        this.statList = statList;
    }

    /**
     * Creates an FXCanvas which takes the entire dialog.
     */
    @Override
    protected Control createDialogArea(Composite parent) {
        Composite container = (Composite) super.createDialogArea(parent);
        Composite composite = new Composite(container, SWT.BORDER);
        // Fills and grabs the space of the parent's grid cell, so the canvas grows with the
        // dialog.
        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
        composite.setLayoutData(gd);
        composite.setLayout(new FillLayout());
        fxCanvas = new FXCanvas(composite, SWT.NONE);
        FXMLLoader fxmlLoader = new FXMLLoader(
                ReconciliationStatusStatsDialog.class.getResource("ReconciliationStatusStatsDialog.fxml"));

        Pane root; // javafx layout root
        try {
            root = fxmlLoader.load();
        } catch (IOException e) {
            // Wrapped because createDialogArea cannot throw a checked exception.
            throw new RuntimeException(e);
        }
        // The FXML must declare ReconciliationStatusStatsController, otherwise this assignment
        // fails.
        controller = fxmlLoader.getController();

        // Needs hbox, which load() injected; the scene is set before setStyles so that the styles
        // go onto nodes that are in a scene.
        controller.setStatList(statList);
        Scene scene = new Scene(root);
        fxCanvas.setScene(scene);
        controller.setStyles();

        return container;
    }

    /**
     * Sets the initial size of the dialog.
     */
    @Override
    protected Point getInitialSize() {
        // Wide enough for the two charts side by side.
        return new Point(800, 300);
    }
}
