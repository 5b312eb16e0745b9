/*
 * Holds image bytes and their format name. The constructor and the getter each copy the array, so
 * no caller can change the stored image; a null image throws at the copy.
 */
package com.ibm.xtools.relm.relmanalysisservices;

import com.ibm.xtools.impactanalysis.impact.provider.IInfoElement;

import java.util.Arrays;

public class RelmInfoElement implements IInfoElement {

	private byte[] image;
	private String format;

	public RelmInfoElement(byte[] image, String format) {
		super();
		this.image = Arrays.copyOf(image, image.length);
		this.format = format;
	}

	public byte[] getImage() {
		return Arrays.copyOf(image, image.length);
	}

	public String getImageFormat() {
		return format;
	}
}
