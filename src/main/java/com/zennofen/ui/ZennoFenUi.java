package com.zennofen.ui;

/** The program's user interface, started by App once the database and the licence are ready. */
public interface ZennoFenUi {
	void start() throws Exception;
}
