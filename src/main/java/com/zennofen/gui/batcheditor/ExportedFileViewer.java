/*
 * Shows exported files in a table and refreshes a file's row when that file changes on disk. Every
 * refresh rebuilds the FileWatcher: the previous watcher is cancelled, and the new one gets one
 * listener per file that has a path. Each listener redraws its own row on the UI thread and is
 * called once right away. Disposing the widget cancels the watcher.
 */
package com.zennofen.gui.batcheditor;

import com.zennofen.controller.Controller;
import com.zennofen.domain.ExportedFile;
import com.zennofen.gui.domainobject.DomainObjectTableViewer;
import com.zennofen.listprovider.DomainObjectListProvider;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;

import org.eclipse.core.databinding.validation.IValidator;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Composite;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ExportedFileViewer<T extends ExportedFile> extends DomainObjectTableViewer<T> {

	/**
	 * Owned by this viewer. It is replaced on each refresh and cancelled on dispose.
	 */
	private FileWatcher fileWatcher;
	private static final Logger log = LoggerFactory.getLogger(ExportedFileViewer.class);

	public ExportedFileViewer(Composite parent, int style, DomainObjectListProvider<T> listProvider, Class<T> clazz, Controller controller,
			IValidator<T> validator) {
		super(parent, style, listProvider, clazz, controller, validator, null, true, false);
		addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent event) {
				if (fileWatcher != null) {
					try {
						fileWatcher.cancel();
					} catch (InterruptedException | IOException e) {
						// ignored
					}
					fileWatcher = null;
				}
			}
		});
	}

	private void initFileWatcher() {
		try {
			if (fileWatcher != null) {
				fileWatcher.cancel();
				fileWatcher = null;
			}
			if (listProvider == null) {
				return;
			}
			fileWatcher = new FileWatcher();
			for (var f : listProvider.getList()) {
				// Files without a path are neither refreshed nor watched.
				if (f.getPath() == null) {
					continue;
				}
				var listener = new PathChangedListener() {
					@Override
					public void pathChanged() {
						getDisplay().syncExec(new Runnable() {
							@Override
							public void run() {
								// Change events can arrive after the widget is disposed; this
								// check keeps them from touching a disposed table.
								if (isDisposed()) {
									return;
								}
								getTableViewer().refresh(f, true);
							}
						});
					}
				};
				// The row is refreshed once at registration, even if watching its path fails
				// below.
				listener.pathChanged();
				try {
					Path path = FileSystems.getDefault().getPath(f.getPath());
					fileWatcher.addPathChangedListener(path, listener);
				} catch (Exception e) {
					// ignored
				}
			}
		} catch (IOException | InterruptedException e) {
			log.error("", e); //$NON-NLS-1$
		}
	}

	@Override
	public void refresh() {
		super.refresh();
		initFileWatcher();
	}
}
