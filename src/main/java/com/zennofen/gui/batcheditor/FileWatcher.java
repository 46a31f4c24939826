package com.zennofen.gui.batcheditor;

import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells listeners when a file is created, changed or deleted, from a thread of its own that watches the
 * files' directories until {@link #cancel()}.
 */
final class FileWatcher {

	private final WatchService service = FileSystems.getDefault().newWatchService();
	private final Map<Path, List<PathChangedListener>> listeners = new ConcurrentHashMap<>();
	private final Thread thread = new Thread(this::watch, "FileWatcher");

	FileWatcher() throws IOException {
		thread.setDaemon(true);
		thread.start();
	}

	void addPathChangedListener(final Path path, final PathChangedListener listener) throws IOException {
		final Path file = path.toAbsolutePath();
		file.getParent().register(service, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_DELETE,
				StandardWatchEventKinds.ENTRY_MODIFY);
		listeners.computeIfAbsent(file, p -> new CopyOnWriteArrayList<>()).add(listener);
	}

	private void watch() {
		try {
			while (true) {
				final WatchKey key = service.take();
				for (final WatchEvent<?> event : key.pollEvents()) {
					if (event.context() instanceof Path name) {
						listeners.getOrDefault(((Path) key.watchable()).resolve(name), List.of())
								.forEach(PathChangedListener::pathChanged);
					}
				}
				key.reset();
			}
		} catch (InterruptedException | ClosedWatchServiceException e) {
			// cancelled
		}
	}

	/** Stops watching; waits a moment for the watching thread to end */
	void cancel() throws InterruptedException, IOException {
		service.close();
		thread.join(1000);
	}
}
