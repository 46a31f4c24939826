/*
 * Composite that holds a check-style table viewer over a fixed list of payment group templates,
 * laid out in a single column.
 */
package com.zennofen.gui.batcheditor;

import com.zennofen.controller.Controller;
import com.zennofen.domain.PaymentGroupInformationModelTemplate;
import com.zennofen.gui.AutoPackingDialog;
import com.zennofen.gui.domainobject.DomainObjectTableViewer;
import com.zennofen.listprovider.DomainObjectListProvider;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public final class PaymentGroupInformationViewer extends Composite {

	private DomainObjectTableViewer<PaymentGroupInformationModelTemplate> domainObjectTableViewer;

	public PaymentGroupInformationViewer(Composite parent, Controller controller, List<PaymentGroupInformationModelTemplate> groups) {
		super(parent, SWT.NONE);
		setLayout(new GridLayout(1, false));

		// The provider returns the list passed to the constructor on every call, so later changes
		// to that list show up on the next refresh.
		var groupsListProvider = new DomainObjectListProvider<PaymentGroupInformationModelTemplate>() {
			@Override
			public List<PaymentGroupInformationModelTemplate> getList() {
				return groups;
			}
		};

		domainObjectTableViewer = new DomainObjectTableViewer<>(this, SWT.CHECK, groupsListProvider,
				PaymentGroupInformationModelTemplate.class, controller, null, null, false, false);
		GridData gridData = AutoPackingDialog.getDefaultGridData();
		// Asks the layout for a preferred width of 800 pixels, so the columns are visible when the
		// dialog packs itself.
		gridData.widthHint = 800;
		domainObjectTableViewer.setLayoutData(gridData);
	}

}
