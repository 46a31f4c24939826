/*
 * Assisted-inject factory building the composite either for all tasks or for one given group.
 */
package com.zennofen.gui.scheduledtasks;

import com.zennofen.domain.PeerBankAccountGroup;

import org.eclipse.swt.widgets.Composite;

public interface ScheduledTaskGuiFactory {
    public ScheduledTaskComposite createScheduledTaskComposite(Composite parent, int style);

    public ScheduledTaskComposite createScheduledTaskComposite(Composite parent, int style, PeerBankAccountGroup peerBankAccountGroup);
}
