/*
 * Fallback QuickSupport for platforms with no support launcher: it reports itself unsupported and
 * refuses to launch, and it gives subclasses a helper that checks a downloaded file against a
 * detached signature through the injected verifier.
 */
package com.zennofen.gui.support;

import com.google.inject.Inject;
import com.zennofen.support.SupportExecutableVerifier;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class QuickSupportBase implements QuickSupport {
    private final SupportExecutableVerifier supportExecutableVerifier;
    private Logger log = LoggerFactory.getLogger(getClass());

    @Inject
    QuickSupportBase(SupportExecutableVerifier supportExecutableVerifier) {
        this.supportExecutableVerifier = supportExecutableVerifier;
    }

    /**
     * Reads the whole file into memory first. Any exception, including a read failure, is logged
     * and counted as an invalid signature, so callers only ever see true or false.
     */
    boolean verifySignature(File file, byte[] signatureData) {
        try {
            byte[] fileData = FileUtils.readFileToByteArray(file);
            return supportExecutableVerifier.verify(fileData, signatureData);
        } catch (Exception e) {
            log.error("Cannot verify signature of " + file.toString());
            return false;
        }
    }

    //region QuickSupport
    @Override
    public boolean isSupported() {
        return false;
    }

    @Override
    public boolean launch(IProgressMonitor iProgressMonitor) {
        // This always throws here, so callers must check isSupported first.
        throw new RuntimeException("Operation not supported");
    }
    //endregion
}
