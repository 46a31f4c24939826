/*
 * Stores per-table sort order and column order plus the default main window view in a JSON file
 * named gui.conf inside the injected preferences directory. Nothing is cached: every getter and
 * setter reads the whole file again through loadGuiConfig, and each setter changes one entry and
 * writes the full config back through saveGuiConfig. Tables are keyed by the model class's
 * canonical name together with a context string, so the same model shown in two places can keep
 * separate settings.
 */
package com.zennofen.gui;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.inject.Inject;
import com.zennofen.domain.AbstractModelObject;
import com.zennofen.gson.LocalDateTimeCalendarCompatibleTypeAdapter;
import com.zennofen.license.VersionInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GuiPreferencesManagerImpl implements GuiPreferencesManager {

    private static final String GUI_CONFIG = "gui.conf";
    private final File  guiConfigPath;
    private final File  guiConfigTmpPath;

    private static final Logger log = LoggerFactory.getLogger(GuiPreferencesManagerImpl.class);

    /**
     * The maps are keyed by TableKey objects, so complex map key serialization is needed for the
     * keys to be written as JSON objects and read back, instead of as their toString text.
     */
    private static final Gson gson = new GsonBuilder().enableComplexMapKeySerialization()
                                                      .registerTypeAdapter(LocalDateTime.class, new LocalDateTimeCalendarCompatibleTypeAdapter())
                                                      .create();

    @Inject
    protected GuiPreferencesManagerImpl(@GuiPreferencesModule.PreferencesDir File preferencesDir) {
        guiConfigPath = new File(preferencesDir, GUI_CONFIG);
        guiConfigTmpPath = new File(preferencesDir, GUI_CONFIG + ".tmp");
    }

    @Override
    public void saveSortOrder(Class<? extends AbstractModelObject> modelClass, String context, String property, int direction) {

        GuiConfig guiConfig = loadGuiConfig();

        String modelName = modelClass.getCanonicalName();
        // put replaces any earlier sort order saved for the same model and context.
        guiConfig.data.sortOrder.put(new TableKey(modelName, context), new SortOrder(property, direction));

        saveGuiConfig(guiConfig);
    }

    /**
     * @return the stored sort order, or null if no sort order for modelClass and
     *         context exists
     */
    @Override
    public SortOrder getSortOrder(Class<? extends AbstractModelObject> modelClass, String context) {
        GuiConfig guiConfig = loadGuiConfig();

        // A new TableKey finds the stored entry because equality and hash use both fields; null is
        // returned when nothing was saved.
        return guiConfig.data.sortOrder.get(new TableKey(modelClass.getCanonicalName(), context));
    }

    @Override
    public void saveDefaultMainWindowView(MainWindowView mainWindowView) {
        GuiConfig guiConfig = loadGuiConfig();

        guiConfig.data.defaultMainWindowView = mainWindowView.name();

        saveGuiConfig(guiConfig);
    }

    @Override
    public MainWindowView getDefaultMainWindowView() {
        GuiConfig guiConfig = loadGuiConfig();
        String view = guiConfig.data.defaultMainWindowView;
        // Null when no default view has ever been saved.
        if (null == view) {
            return null;
        }
        try {
            // valueOf throws when the stored name matches no constant, and that case is reported
            // as null, like a missing value.
            return MainWindowView.valueOf(view);
        } catch (IllegalArgumentException e) {
            // view indeterminable
            return null;
        }
    }

    @Override
    public void saveColumnOrder(Class<? extends AbstractModelObject> modelClass, String context, List<String> order) {
        GuiConfig guiConfig = loadGuiConfig();
        guiConfig.data.columnOrder.put(new TableKey(modelClass.getCanonicalName(), context), order);
        saveGuiConfig(guiConfig);
    }

    @Override
    public List<String> getColumnOrder(Class<? extends AbstractModelObject> modelClass, String context) {
        GuiConfig guiConfig = loadGuiConfig();

        return guiConfig.data.columnOrder.get(new TableKey(modelClass.getCanonicalName(), context));
    }

    /**
     * Falls back to a fresh default config when the file is missing, unreadable, malformed or
     * empty (Gson yields null for empty input). Malformed content is only logged, so the next save
     * overwrites it with defaults plus the new entry.
     */
    private GuiConfig loadGuiConfig() {
        GuiConfig guiConfig = null;

        try (Reader reader = new FileReader(guiConfigPath)) {
            guiConfig = gson.fromJson(reader, GuiConfig.class);
        } catch (FileNotFoundException e) {
            // If the file is not found, this is not an error.
            // Simply create a new config.
            // File may not exist if it is the first time the app runs.
        } catch (Exception e) {
            log.error("Cannot read gui preferences", e);
        }
        if (null == guiConfig) {
            guiConfig = new GuiConfig();
        }

        return guiConfig;
    }

    private void saveGuiConfig(GuiConfig guiConfig) {
        // Every save stamps the current application version into the file.
        guiConfig.version = VersionInfo.getVersion();
        // Writing to the .tmp file first leaves the existing gui.conf untouched if serialization
        // or writing fails.
        try (Writer writer = new FileWriter(guiConfigTmpPath)) {
            gson.toJson(guiConfig, writer);
        } catch (IOException e) {
            log.error("Exception", e);
            return;
        }

        // renameTo may fail when the target exists on some platforms, so the old file is removed
        // first; if that removal fails the temp file is dropped and the old file kept.
        if (guiConfigPath.exists()) {
            if (!guiConfigPath.delete()) {
                log.error("Saving gui preferences failed");
                guiConfigTmpPath.delete();
                return;
            }
        }
        // If the rename fails the temp file is discarded; the old file is already gone, so the
        // next load returns defaults.
        if (!guiConfigTmpPath.renameTo(guiConfigPath)) {
            guiConfigTmpPath.delete();
        }
    }

    /**
     * Map key for both maps; equals and hashCode cover both fields and tolerate nulls, so it works
     * as a HashMap key.
     */
    private static class TableKey {
        public final String modelName;
        public final String context;

        public TableKey(String modelName, String context) {
            this.modelName = modelName;
            this.context = context;
        }

        @Override
        public int hashCode() {
            return new HashCodeBuilder().append(modelName).append(context).hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof TableKey)) {
                return false;
            }
            TableKey other = (TableKey) obj;
            return Objects.equals(modelName, other.modelName) && Objects.equals(context, other.context);
        }
    }

    /**
     * Its field names and nesting define the JSON layout, so renaming a field makes existing files
     * load without that value.
     */
    @SuppressWarnings("unused")
    private static class GuiConfig {
        private String version = VersionInfo.getVersion();

        private static class GuiConfigData {
            public Map<TableKey, SortOrder> sortOrder = new HashMap<>();
            public Map<TableKey, List<String>> columnOrder = new HashMap<>();
            public String defaultMainWindowView;
        }

        private GuiConfigData data = new GuiConfigData();

        /**
         * Gson calls this no-arg constructor, so the field initializers run and any section absent
         * from the JSON keeps an empty map instead of null.
         */
        public GuiConfig() {
        }
    }
}
