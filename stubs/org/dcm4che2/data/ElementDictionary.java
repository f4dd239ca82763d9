/*
 * Stand-in for dcm4che2's ElementDictionary: the names come from ImageJ's DICOM dictionary, as
 * ImageJ's DICOM header text writes them.
 */
package org.dcm4che2.data;

import ij.util.DicomTools;

public class ElementDictionary
{
	private static final ElementDictionary dictionary = new ElementDictionary();
	
	public static ElementDictionary getDictionary()
	{
		return dictionary;
	}
	
	/**
	 * For example "SOP Class UID" for 0x00080016.
	 */
	public String nameOf(int tag)
	{
		return DicomTools.getTagName(String.format("%04X,%04X", tag >>> 16, tag & 0xFFFF));
	}
}
