package com.zennofen.ui;

/** The splash window shown while the program starts. */
public interface ZennoFenSplash {
	void open();

	void close();
}
