// Stand-in for the DashBoard host's Swing library: a panel shown while something loads.
package com.tallarix.swingbean;

public interface ILoaderPanel {
}
