// Stand-in for the impact analysis engine's info element: an image describing an artifact.
package com.ibm.xtools.impactanalysis.impact.provider;

public interface IInfoElement {

	byte[] getImage();

	String getImageFormat();
}
