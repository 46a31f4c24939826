package com.zennofen.gui.support;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Obtain via QuickSupportModule, and call launch only when isSupported returns true, since the
 * base implementation throws.
 */
public interface QuickSupport {
    /**
     * Checks whether the current platform is supported
     *
     * @return True if supported, False otherwise
     */
    boolean isSupported();

    /**
     * Retrieves meta data files, downloads EXE, and launch it.
     *
     * @param monitor the progress monitor against which the download progress is reported
     * @return True if there were no errors
     */
    boolean launch(IProgressMonitor monitor);
}
