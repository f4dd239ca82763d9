/*
 * Stand-in for dcm4che's Attributes: only the members this project calls. The elements are held in
 * a PixelMed AttributeList, and PixelMed does the DICOM work.
 */
package org.dcm4che.data;

import java.util.ArrayList;
import java.util.List;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeFactory;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.AttributeTag;
import com.pixelmed.dicom.DicomException;
import com.pixelmed.dicom.SequenceAttribute;

import org.dcm4che.io.DicomOutputStream;

public class Attributes
{
	protected AttributeList list;
	
	public Attributes()
	{
		this(new AttributeList());
	}
	
	public Attributes(AttributeList list)
	{
		this.list = list;
	}
	
	protected static AttributeTag toTag(int tag)
	{
		return new AttributeTag(tag >>> 16, tag & 0xFFFF);
	}
	
	protected Attribute newAttribute(int tag, VR vr)
	{
		try
		{
			Attribute attribute = AttributeFactory.newAttribute(toTag(tag), vr.name().getBytes());
			list.put(attribute);
			return attribute;
		}
		catch(DicomException e)
		{
			throw new IllegalArgumentException(e);
		}
	}
	
	public int getInt(int tag, int defVal)
	{
		return Attribute.getSingleIntegerValueOrDefault(list, toTag(tag), defVal);
	}
	
	/**
	 * The first value of a multi-valued element, or null when the element is absent or empty.
	 */
	public String getString(int tag)
	{
		return Attribute.getSingleStringValueOrNull(list, toTag(tag));
	}
	
	public double[] getDoubles(int tag)
	{
		return Attribute.getDoubleValues(list, toTag(tag));
	}
	
	/**
	 * The items of a sequence, or null when the sequence is absent.
	 */
	public List<Attributes> getSequence(int tag)
	{
		Attribute attribute = list.get(toTag(tag));
		if(!(attribute instanceof SequenceAttribute))
			return null;
		SequenceAttribute sequence = (SequenceAttribute) attribute;
		List<Attributes> items = new ArrayList<Attributes>();
		for(int i = 0; i < sequence.getNumberOfItems(); i++)
			items.add(new Attributes(sequence.getItem(i).getAttributeList()));
		return items;
	}
	
	/**
	 * A backslash in value separates the values of a multi-valued element.
	 */
	public void setString(int tag, VR vr, String value)
	{
		Attribute attribute = newAttribute(tag, vr);
		try
		{
			if(value != null)
				for(String v : value.split("\\\\"))
					attribute.addValue(v);
		}
		catch(DicomException e)
		{
			throw new IllegalArgumentException(e);
		}
	}
	
	/**
	 * bytes are little endian.
	 */
	public void setBytes(int tag, VR vr, byte[] bytes)
	{
		try
		{
			newAttribute(tag, vr).setValues(bytes, false);
		}
		catch(DicomException e)
		{
			throw new IllegalArgumentException(e);
		}
	}
	
	public void addSelected(Attributes other, int... tags)
	{
		for(int tag : tags)
		{
			Attribute attribute = other.list.get(toTag(tag));
			if(attribute != null)
				list.put(attribute);
		}
	}
	
	public void writeTo(DicomOutputStream out)
	{
		out.getAttributeList().putAll(list);
	}
}
