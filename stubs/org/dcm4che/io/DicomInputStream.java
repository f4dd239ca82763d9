/*
 * Stand-in for dcm4che's DicomInputStream: only the members this project calls. It reads a DICOM
 * Part-10 file (preamble, "DICM", file meta group) through PixelMed.
 */
package org.dcm4che.io;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.AttributeTag;
import com.pixelmed.dicom.DicomException;

import org.dcm4che.data.Attributes;

public class DicomInputStream
{
	private com.pixelmed.dicom.DicomInputStream in;
	private Attributes fileMetaInformation;
	private long position;
	
	public DicomInputStream(InputStream in) throws IOException
	{
		this.in = new com.pixelmed.dicom.DicomInputStream(in);
		if(!this.in.haveMetaHeader())
		{
			this.in.close();
			throw new IOException("Not a DICOM Part-10 file");
		}
	}
	
	public DicomInputStream(File file) throws IOException
	{
		this(new BufferedInputStream(new FileInputStream(file)));
	}
	
	/**
	 * Reads the file meta group and the data set up to stopTag (-1: to the end) into one list.
	 */
	protected AttributeList read(int stopTag) throws IOException
	{
		AttributeList list = new AttributeList();
		try
		{
			if(stopTag == -1)
				position = list.read(in);
			else
			{
				// PixelMed stops just past the stop element's tag; its value starts after the VR and
				// length that follow: 8 bytes for Pixel Data in explicit VR, 4 in implicit VR.
				position = list.read(in, new AttributeTag(stopTag >>> 16, stopTag & 0xFFFF));
				// PixelMed stops quietly at the end of the file too: a file that ends before the stop
				// tag is truncated.
				if(in.available() == 0)
					throw new EOFException("The file ends before the stop tag");
				position += in.getTransferSyntaxToReadDataSet().isExplicitVR() ? 8 : 4;
			}
		}
		catch(DicomException e)
		{
			throw new IOException(e);
		}
		AttributeList meta = new AttributeList();
		meta.putAll(list.headMap(new AttributeTag(0x0003, 0)));
		fileMetaInformation = new Attributes(meta);
		return list;
	}
	
	/**
	 * The data set without the file meta group.
	 */
	public Attributes readDataset(int len, int stopTag) throws IOException
	{
		AttributeList list = read(stopTag);
		list.removeMetaInformationHeaderAttributes();
		return new Attributes(list);
	}
	
	public Attributes getFileMetaInformation() throws IOException
	{
		if(fileMetaInformation == null)
		{
			AttributeList meta = new AttributeList();
			try
			{
				meta.readOnlyMetaInformationHeader(in);
			}
			catch(DicomException e)
			{
				throw new IOException(e);
			}
			fileMetaInformation = new Attributes(meta);
		}
		return fileMetaInformation;
	}
	
	public Attributes readFileMetaInformation() throws IOException
	{
		return getFileMetaInformation();
	}
	
	/**
	 * The byte offset from the start of the file where reading stopped.
	 */
	public long getPosition()
	{
		return position;
	}
	
	public void close() throws IOException
	{
		in.close();
	}
}
