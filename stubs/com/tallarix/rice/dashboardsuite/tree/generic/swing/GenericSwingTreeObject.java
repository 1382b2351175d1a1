// Stand-in for the DashBoard host's tree API: a tree node showing a Swing panel.
package com.tallarix.rice.dashboardsuite.tree.generic.swing;

import com.tallarix.rice.dashboardsuite.tree.TreeObject;

import javax.swing.JPanel;

public class GenericSwingTreeObject extends TreeObject {
	private final JPanel panel;

	public GenericSwingTreeObject(JPanel panel) {
		super(panel.getName());
		this.panel = panel;
	}

	public JPanel getPanel() {
		return panel;
	}
}
