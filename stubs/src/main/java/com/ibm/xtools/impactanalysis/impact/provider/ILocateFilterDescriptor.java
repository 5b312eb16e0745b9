// Stand-in for the impact analysis engine's locate filter descriptor: a filter a locate provider offers.
package com.ibm.xtools.impactanalysis.impact.provider;

public interface ILocateFilterDescriptor {
}
