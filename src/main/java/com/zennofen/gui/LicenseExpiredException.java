/*
 * Checked exception that carries no message or data; callers distinguish it by its type alone.
 */
package com.zennofen.gui;

public class LicenseExpiredException extends Exception {

    private static final long serialVersionUID = 1L;

}
