/*
 * Starts a Windows remote-support executable and brings its window to the front. launch first
 * enumerates top-level windows: a window with the support title means the tool is already running,
 * and the download is skipped; every other handle is recorded as ignored. Otherwise it builds a
 * metadata URL from the license serial, UI language and version. It then downloads the named file
 * into a new temporary directory while reporting bytes to the monitor, checks its signature and
 * starts it. waitForQS then polls for a new window whose title the metadata listed, so it relies
 * on the two sets that launch fills.
 */
package com.zennofen.gui.support;

import com.google.inject.Inject;
import com.zennofen.dao.ApplicationSettingsDao;
import com.zennofen.dao.LicenseDao;
import com.zennofen.domain.ApplicationSettings;
import com.zennofen.domain.License;
import com.zennofen.domain.UiLanguage;
import com.zennofen.gui.Messages;
import com.zennofen.license.VersionInfo;
import com.zennofen.support.SupportExecutableVerifier;
import com.sun.jna.Native;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.CountingOutputStream;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.program.Program;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of QuickSupport interface for win32 platforms.
 */
class QuickSupportWin32 extends QuickSupportBase {
    private static final Logger log = LoggerFactory.getLogger(QuickSupportWin32.class);

    private final static User32 user32 = User32.INSTANCE;

    private static final String URL_METADATA = "https://www.bankapp.example/quick-support/win32";

    /**
     * This is in milliseconds, and waitForQS compares it with the wall-clock time elapsed since
     * polling began.
     */
    private static final int WINDOW_TIMEOUT = 30000;

    private static final String ZENNOFEN_SUPPORT_TITLE = "ZENNOFEN Support";

    /**
     * Holds the titles from the latest metadata. They are cleared and refilled on each download
     * but left as they were when the download is skipped.
     */
    private Set<String> expectedWindowTitles = new HashSet<>();
    /**
     * Holds the handles of windows already open when launch began, other than one with the support
     * title. It is rebuilt on every call, so waitForQS matches only windows that appear later.
     */
    private Set<WinDef.HWND> ignoredHwnds;
    private final ApplicationSettingsDao applicationSettingsDao;
    private final LicenseDao licenseDao;

    @Inject
    protected QuickSupportWin32(SupportExecutableVerifier supportExecutableVerifier, ApplicationSettingsDao applicationSettingsDao, LicenseDao licenseDao) {
        super(supportExecutableVerifier);
        this.applicationSettingsDao = applicationSettingsDao;
        this.licenseDao = licenseDao;
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    /**
     * Reads the metadata of the quicksupport installation from the web site
     *
     * @return the metadata, or null if it cannot be read
     */
    private QuickSupportWin32MetaData getMetaData(URL urlMeta) {
        // Reads the whole body as UTF-8 before parsing. Any network, read or JSON failure is
        // logged and yields null, which launch treats as a reason to stop.
        URLConnection conn = null;
        try {
            conn = urlMeta.openConnection();
            try (InputStream is = conn.getInputStream()) {
                String mdStr = IOUtils.toString(is, StandardCharsets.UTF_8);
                return QuickSupportWin32MetaData.fromJson(mdStr);
            }
        } catch (Exception e) {
            log.error("Cannot read metadata", e);
        }
        return null;
    }

    /**
     * Form-encodes a query key or value, so a space becomes '+' and '&' becomes %26. UTF-8 is a
     * standard charset, so the catch is not expected to run.
     */
    private static String urlEncodeUTF8(String s) {
        try {
            return URLEncoder.encode(s, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            throw new UnsupportedOperationException(e);
        }
    }

    //region QuickSupport
    @Override
    public boolean launch(IProgressMonitor monitor) {
        // The total is unknown until the metadata gives the file size, so the task starts
        // indeterminate and is restarted once the size is known.
        monitor.beginTask(Messages.MainWindow_waitAMoment, IProgressMonitor.UNKNOWN);
        // An AtomicReference lets the enumeration callback set a flag, since a lambda can only
        // capture effectively final locals.
        AtomicReference<Boolean> skipDownload = new AtomicReference<>(false);
        ignoredHwnds = new HashSet<>();
        user32.EnumWindows((hwnd, pointer) -> {
            // Titles longer than the 1024-char buffer are cut off, and Native.toString stops at
            // the first NUL.
            int maxLen = 1024;
            char[] data = new char[maxLen];
            user32.GetWindowText(hwnd, data, maxLen);
            String title = Native.toString(data);
            if (title.equals(ZENNOFEN_SUPPORT_TITLE))
                skipDownload.set(true);
            else
                ignoredHwnds.add(hwnd);
            // Returning true keeps EnumWindows going, so every top-level window is either matched
            // or added to the ignored set.
            return true;
        }, null);

        if (!skipDownload.get()) {
            QuickSupportWin32MetaData md = null;
            try {
                URL url = buildMetaDataUrl(getSerial(), getUiLanguage(), VersionInfo.getVersion());
                log.info("Retrieving metadata from " + url);
                md = getMetaData(url);
            } catch (MalformedURLException | URISyntaxException e) {
                log.error("Metadata URL is incorrect", e);
                assert false;
            }

            // A null here means the fetch or parse failed, so launch reports failure before
            // anything is written to disk.
            if (null == md) {
                return false;
            }

            // Restarts the task with the byte count as its total, matching the per-byte progress
            // reported during the copy.
            monitor.beginTask(Messages.MainWindow_waitAMoment, (int) (md.fileSize));

            expectedWindowTitles.clear();
            Collections.addAll(expectedWindowTitles, md.windowTitles);

            File tmpDir;
            try {
                tmpDir = Files.createTempDirectory("zennofen-support").toFile();
            } catch (IOException ex) {
                log.error("Cannot create temporary directory for quicksupport executable file");
                return false;
            }

            // A filename holding a directory part, such as sub/x.exe, gives a parent other than
            // tmpDir. Such a name is rejected before anything is written.
            File file = new File(tmpDir, md.filename);
            boolean parentMatches = file.getParentFile().compareTo(tmpDir) == 0;
            if (!parentMatches) {
                log.error("Unexpected parent of temporary quicksupport executable file");
                return false;
            }

            URL url;
            try {
                url = new URI(md.url).toURL();
            } catch (MalformedURLException | URISyntaxException e) {
                log.error("Exception", e);
                return false;
            }

            HttpURLConnection connection;
            try {
                connection = (HttpURLConnection) url.openConnection();
            } catch (IOException e) {
                log.error("Cannot open connection", e);
                return false;
            }
            log.info("Saving file to " + file);
            try (OutputStream stream = new FileOutputStream(file)) {
                // CountingOutputStream calls beforeWrite with the number of bytes about to be
                // written, so the monitor advances by bytes copied toward the file size set above.
                CountingOutputStream countingOutputStream = new CountingOutputStream(stream) {
                    @Override
                    protected synchronized void beforeWrite(int n) {
                        super.beforeWrite(n);
                        monitor.worked(n);
                    }
                };
                IOUtils.copy(connection.getInputStream(), countingOutputStream);
            } catch (IOException e) {
                log.error("Cannot download file", e);
                return false;
            }

            // The metadata carries the signature in Base64, and the file is started only if the
            // verifier accepts the downloaded bytes.
            if (!verifySignature(file, Base64.decodeBase64(md.signature))) {
                log.error("Invalid signature");
                return false;
            }

            // Hands the path to the operating system to open with its associated program.
            Program.launch(file.toString());
        }
        // This runs whether the tool was just started or was already running. In the skipped case,
        // the expected titles come from an earlier launch or are empty.
        boolean ok = waitForQS();
        if (!ok) {
            log.warn("QS window not found");
        }
        // Not finding the window is only logged. The result is still true because the executable
        // was started or was already running.
        return true;
    }

    /**
     * The LinkedHashMap keeps parameters in insertion order. With lang nl, serial "AB 12" and
     * version 3.1, the query is lang=nl&serial=AB+12&version=3.1. The orElse branch does not apply
     * here because the map always holds three entries.
     */
    private URL buildMetaDataUrl(String serial, UiLanguage lang, String version) throws MalformedURLException, URISyntaxException {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("lang", lang.name());
        params.put("serial", serial);
        params.put("version", version);

        String query = params.entrySet().stream()
                .map(p -> urlEncodeUTF8(p.getKey()) + "=" + urlEncodeUTF8(p.getValue()))
                .reduce((p1, p2) -> p1 + "&" + p2)
                .orElse("");
        return new URI(URL_METADATA + "?" + query).toURL();
    }

    /**
     * Without a stored license, the serial parameter is still sent but blank.
     */
    private String getSerial() {
        License license = licenseDao.getLicense();
        String serial;
        if (license != null) {
            serial = license.getSerial();
        } else
            serial = "";
        return serial;
    }

    /**
     * Falls back to nl when there are no settings or no language stored in them.
     */
    private UiLanguage getUiLanguage() {
        ApplicationSettings settings = applicationSettingsDao.getApplicationSettings(false);
        UiLanguage lang = UiLanguage.nl;
        if (settings != null && settings.getUiLanguage() != null) {
            lang = settings.getUiLanguage();
        }
        return lang;
    }

    /**
     * Polls the window list about once a second until a window outside ignoredHwnds has a title
     * from expectedWindowTitles, or until more than WINDOW_TIMEOUT ms have passed. It then brings
     * the match to the front.
     */
    private boolean waitForQS() {
        long start = new Date().getTime();
        AtomicReference<WinDef.HWND> hWndRef = new AtomicReference<>();
        boolean notFound;
        do {
            // The callback returns false only on a match, which stops EnumWindows and makes it
            // return false, so notFound stays true after a full pass with no match.
            notFound = user32.EnumWindows((hWnd, pointer) -> {
                if (ignoredHwnds.contains(hWnd)) return true;
                int maxLen = 1024;
                char[] data = new char[maxLen];
                user32.GetWindowText(hWnd, data, maxLen);
                String title = Native.toString(data);
                if (expectedWindowTitles.contains(title)) {
                    hWndRef.set(hWnd);
                    return false;
                }
                return true;
            }, null);

            if (!notFound) break;
            long now = new Date().getTime();
            // The timeout is checked only after a pass with no match, so at least one pass always
            // runs.
            if (now - start > WINDOW_TIMEOUT) break;
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ignored) {

            }
        }
        while (true);

        if (!notFound) {
            user32.SetForegroundWindow(hWndRef.get());
        }
        return !notFound;
    }
    //endregion
}
