package org.renrivex.common.dicomUtils;

import java.io.File;

import org.dcm4che.io.DicomInputStream;

public class DicomUtils
{
	/**
	 * True when the file reads as a DICOM object up to stopTag. Any other file, text, empty or
	 * truncated, gives false.
	 */
	public static boolean isDicomObject(File file, int stopTag)
	{
		try
		{
			DicomInputStream in = new DicomInputStream(file);
			try
			{
				in.readDataset(-1, stopTag);
			}
			finally
			{
				in.close();
			}
			return true;
		}
		catch(Exception e)
		{
			return false;
		}
	}
}
