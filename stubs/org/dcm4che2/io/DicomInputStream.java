/*
 * Stand-in for dcm4che2's DicomInputStream: only the members this project calls, reading as the
 * org.dcm4che stand-in does.
 */
package org.dcm4che2.io;

import java.io.File;
import java.io.IOException;

import org.dcm4che2.data.DicomObject;

public class DicomInputStream extends org.dcm4che.io.DicomInputStream
{
	private DicomInputHandler handler;
	
	public DicomInputStream(File file) throws IOException
	{
		super(file);
	}
	
	public void setHandler(DicomInputHandler handler)
	{
		this.handler = handler;
	}
	
	/**
	 * The data set with the file meta group.
	 */
	public DicomObject readDicomObject() throws IOException
	{
		return new DicomObject(read(handler == null ? -1 : handler.getStopTag()));
	}
}
