/*
 * Stand-in for dcm4che2's DicomObject: only the members this project calls, on the PixelMed
 * AttributeList of the org.dcm4che stand-in.
 */
package org.dcm4che2.data;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.DicomException;

import org.dcm4che.data.Attributes;
import org.dcm4che.data.VR;

public class DicomObject extends Attributes
{
	public DicomObject(AttributeList list)
	{
		super(list);
	}
	
	/**
	 * The element's VR, or the dictionary's for an absent element.
	 */
	public VR vrOf(int tag)
	{
		Attribute attribute = list.get(toTag(tag));
		String vr = new String(attribute != null ? attribute.getVR()
				: AttributeList.getDictionary().getValueRepresentationFromTag(toTag(tag)));
		// The dictionary gives OX (OB or OW) for Pixel Data; 16-bit pixels are OW.
		return VR.valueOf(vr.equals("OX") ? "OW" : vr);
	}
	
	public void putInt(int tag, VR vr, int value)
	{
		setString(tag, vr, Integer.toString(value));
	}
	
	public void putShorts(int tag, VR vr, short[] values)
	{
		try
		{
			newAttribute(tag, vr).setValues(values);
		}
		catch(DicomException e)
		{
			throw new IllegalArgumentException(e);
		}
	}
}
