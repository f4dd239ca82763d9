/*
 * Stand-in for dcm4che2's DicomOutputStream: only the members this project calls, writing as the
 * org.dcm4che stand-in does.
 */
package org.dcm4che2.io;

import java.io.File;
import java.io.IOException;

import org.dcm4che2.data.DicomObject;

public class DicomOutputStream extends org.dcm4che.io.DicomOutputStream
{
	public DicomOutputStream(File file)
	{
		super(file);
	}
	
	public void writeDicomFile(DicomObject object) throws IOException
	{
		object.writeTo(this);
		finish();
	}
}
