// Stand-in for the DashBoard host's OGLML library: makes loader panels.
package com.tallarix.common.oglml.utils;

import com.tallarix.swingbean.ILoaderPanel;

public interface ILoaderPanelFactory {

	ILoaderPanel createLoaderPanel();
}
