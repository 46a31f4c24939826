/*
 * Runs an update check against the web service inside a cancellable progress dialog, then shows
 * UpdateConfirmationDialog with what came back. The worker fills three AtomicReferences, which the
 * UI thread reads once the progress dialog returns. When the stored license verifies, it is
 * replaced with the one the service returns. On a failure the user sees a connection error and the
 * cause is logged; a cancel ends the method with no message.
 */
package com.zennofen.gui.license;

import com.google.inject.Provider;
import com.google.inject.assistedinject.Assisted;
import com.google.inject.assistedinject.AssistedInject;
import com.zennofen.dao.LicenseDao;
import com.zennofen.domain.License;
import com.zennofen.gui.Messages;
import com.zennofen.license.VersionInfo;
import com.zennofen.license.update.ZennofenWsClient;
import com.zennofen.license.update.Updater;
import com.zennofen.service.UpdateService;

import jakarta.persistence.EntityManager;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdaterGui {

	private final Shell shell;
	private final UpdateService updateService;
	private final LicenseDao licenseDao;
	private final Provider<EntityManager> emProvider;
	private final ZennofenWsClient wsClient;
	private static final Logger log = LoggerFactory.getLogger(UpdaterGui.class);

	protected Shell getShell() {
		return shell;
	}

	@AssistedInject
	protected UpdaterGui(LicenseDao licenseDao, UpdateService updateService, ZennofenWsClient wsClient, Provider<EntityManager> emProvider, @Assisted Shell shell) {
		this.shell = shell;
		this.licenseDao = licenseDao;
		this.updateService = updateService;
		this.wsClient = wsClient;
		this.emProvider = emProvider;
	}

	public void open() {
		try {
			// These holders let the anonymous runnable hand its results back from the worker
			// thread to the code after run, which local variables could not do.
			AtomicReference<String> latestVersion = new AtomicReference<>();
			AtomicReference<String> allowedVersion = new AtomicReference<>();
			AtomicReference<String> downloadUrl = new AtomicReference<>();
			
			// With fork and cancelable both true, the runnable runs off the UI thread and can be
			// cancelled, and run blocks until it finishes.
			new ProgressMonitorDialog(getShell()).run(true, true, new IRunnableWithProgress() {
				@Override
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					monitor.beginTask(Messages.MainWindow_waitAMoment, IProgressMonitor.UNKNOWN);
					try {
						Updater updater = wsClient.getUpdater();
						License lic = licenseDao.getLicense();
						License newLic = null;
						String licStr = null;
						String newLicStr = null;
						// If the license is missing or does not verify, the latest version is
						// requested with a null license. licStr and newLic then stay null for the
						// update and the remaining requests.
						if (lic == null || !lic.verify()) {
							latestVersion.set(updater.getLatestVersion2(null, updateService.getMetaData().toJson()));
						} else {
							licStr = lic.toJson();
							latestVersion.set(updater.getLatestVersion2(licStr, updateService.getMetaData().toJson()));
							newLicStr = updater.getLicense(licStr, updateService.getMetaData().toJson());
							// A blank license answer ends the task early, so the license is not
							// updated and allowedVersion and downloadUrl stay null. The dialog
							// still opens, and its constructor turns those nulls into empty
							// strings.
							if (StringUtils.isBlank(newLicStr)) {
								return;
							}
							newLic = License.fromJson(newLicStr);
						}
						
						// In the unverified branch this is called with newLic null, and with lic
						// null if no license was stored.
						licenseDao.updateLicense(lic, newLic);
						allowedVersion.set(updater.getAllowedVersion(licStr, updateService.getMetaData().toJson()));
						
						// The SWT platform name is sent along with the license and the metadata.
						downloadUrl.set(updater.getInstallerUrl(licStr, updateService.getMetaData().toJson(), SWT.getPlatform()));
					} catch (Exception e) {
						// Wrapping the exception lets ProgressMonitorDialog.run rethrow it, so the
						// outer catch shows the connection error.
						throw new InvocationTargetException(e);
					}
				}
			});
			
			// The persistence context is cleared and the second-level cache evicted after the
			// license may have changed, so later reads go to the database.
			emProvider.get().clear();
			emProvider.get().getEntityManagerFactory().getCache().evictAll();

			// VersionInfo.getVersion() supplies the running version as the current version.
			UpdateConfirmationDialog dlg = new UpdateConfirmationDialog(getShell(), VersionInfo.getVersion(), allowedVersion.get(), latestVersion.get(), downloadUrl.get());
			dlg.open();
		} catch (InvocationTargetException e) {
			MessageDialog.openError(getShell(), Messages.RegisterComposite_ConnectionProblem_title, Messages.RegisterComposite_ConnectionProblem_text);
			// The wrapped cause is logged, not the InvocationTargetException itself.
			log.error("Cannot get update information.", e.getTargetException());
		} catch (InterruptedException e1) {
			// do nothing here
		}
	}
}
