/*
 * Stand-in for dcm4che's UIDUtils: PixelMed makes the UIDs.
 */
package org.dcm4che.util;

import com.pixelmed.dicom.DicomException;
import com.pixelmed.dicom.UIDGenerator;

public class UIDUtils
{
	/**
	 * A new UID each call.
	 */
	public static String createUID()
	{
		try
		{
			return new UIDGenerator().getNewUID();
		}
		catch(DicomException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
