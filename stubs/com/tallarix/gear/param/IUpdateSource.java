// Stand-in for the DashBoard host's device model: marks whatever writes a parameter value.
package com.tallarix.gear.param;

public interface IUpdateSource {
}
