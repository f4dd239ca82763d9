/*
 * Stand-in for dcm4che's DicomOutputStream: only the members this project calls. What is written to
 * it is gathered, and finish writes the file through PixelMed: preamble, "DICM", the file meta
 * group, then the data set in the meta group's transfer syntax.
 */
package org.dcm4che.io;

import java.io.File;
import java.io.IOException;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.DicomException;
import com.pixelmed.dicom.FileMetaInformation;
import com.pixelmed.dicom.TagFromName;
import com.pixelmed.dicom.TransferSyntax;

public class DicomOutputStream
{
	private File file;
	private AttributeList list = new AttributeList();
	
	public DicomOutputStream(File file)
	{
		this.file = file;
	}
	
	public AttributeList getAttributeList()
	{
		return list;
	}
	
	public void finish() throws IOException
	{
		String transferSyntax = Attribute.getSingleStringValueOrDefault(list,
				TagFromName.TransferSyntaxUID, TransferSyntax.ExplicitVRLittleEndian);
		try
		{
			// A new meta group, its group length and media storage UIDs matching the data set.
			FileMetaInformation.addFileMetaInformation(list, transferSyntax, "STANDIN");
			list.write(file, transferSyntax, true, true);
		}
		catch(DicomException e)
		{
			throw new IOException(e);
		}
	}
	
	public void flush()
	{
	}
	
	public void close()
	{
	}
}
