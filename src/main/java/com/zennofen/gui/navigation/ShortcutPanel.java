/*
 * Embeds the JavaFX shortcut navigation panel in an SWT composite through an FXCanvas. The panel
 * is loaded from shortcuts.fxml with the application's message bundle, and its controller comes
 * from the Guice injector. The constructor hands the parent's shell to that controller. It then
 * removes the links for features that the feature switcher or license manager reports as
 * unavailable.
 */
package com.zennofen.gui.navigation;

import com.google.inject.Injector;
import com.google.inject.Provider;
import com.google.inject.assistedinject.Assisted;
import com.google.inject.assistedinject.AssistedInject;
import com.zennofen.license.FeatureManager;
import com.zennofen.license.FeatureSwitcher;

import java.io.IOException;
import java.util.ResourceBundle;

import javafx.embed.swt.FXCanvas;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.layout.Pane;
import javafx.util.Callback;

import org.eclipse.swt.widgets.Composite;

public class ShortcutPanel {
	
	private FXCanvas fxCanvas;
	private final ShortcutPanelController controller;

	@AssistedInject
	public ShortcutPanel( Provider<Injector> injectorProvider, FeatureSwitcher featureSwitcher, FeatureManager featureManager, @Assisted Composite parent, @Assisted int style ) throws IOException {
		this.fxCanvas = new FXCanvas( parent, style );
		Injector injector = injectorProvider.get();
		// FXMLLoader asks the injector for the controller class, so the controller receives its
		// EventBus and ScheduledTaskService by injection instead of being built with a no-arg
		// constructor.
		Callback<Class<?>, Object> controllerFactory = injector::getInstance;

		var fxmlLoader = new FXMLLoader( ShortcutPanel.class.getResource( "shortcuts.fxml" ), null, null, controllerFactory );
		fxmlLoader.setResources( ResourceBundle.getBundle("com.zennofen.gui.messages") );
		Pane root = fxmlLoader.load();
		controller = fxmlLoader.getController();
		// setShell throws if the controller already has a shell, so each controller instance may
		// pass through here only once.
		controller.setShell( parent.getShell() );

		Scene scene = new Scene( root );
		fxCanvas.setScene( scene );
		
		// Link removal has to come after load(), because the link panes are only populated by the
		// loader.
		if( !featureSwitcher.hasScheduledTasks() )
			controller.removeLinkScheduledTasks();

		if( !featureManager.canReconcile() )
			controller.removeLinkBankStatements();
		if( !featureManager.isBackupAllowed() )
			controller.removeLinkBackups();
	}

	public ShortcutPanelController getController(){
		return controller;
	}
	
	public FXCanvas getComposite(){
		return fxCanvas;
	}
	
}
