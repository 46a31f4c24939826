/*
 * Immutable holder of a single MainWindowView value, set once in the constructor.
 */
package com.zennofen.gui;

public class MainWindowChangeViewCommand {
    public final MainWindowView view;

    public MainWindowChangeViewCommand(MainWindowView view) {
        this.view = view;
    }
}
