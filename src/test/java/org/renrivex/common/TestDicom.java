/*
 * Builds a PixelMed AttributeList of fixed 16-bit unsigned monochrome image attributes plus the
 * caller's tags, adds the enhanced-image functional groups when there are several frames, packs
 * all frames into one Pixel Data word array, and writes the file with its file meta information.
 * The private put helper turns a backslash-separated string into the values of a new attribute,
 * and write uses it for every text element. The fixed study date and the UID built from the file
 * name are values that UniformityTest asserts on.
 */
package org.renrivex.common;

import java.io.File;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeFactory;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.AttributeTag;
import com.pixelmed.dicom.FileMetaInformation;
import com.pixelmed.dicom.OtherWordAttribute;
import com.pixelmed.dicom.SequenceAttribute;
import com.pixelmed.dicom.TagFromName;
import com.pixelmed.dicom.TransferSyntax;

/**
 * Writes 16-bit DICOM test files through PixelMed, in explicit VR little endian.
 */
public class TestDicom
{
	/**
	 * frames[n] holds frame n, row by row. tags are pairs of "gggg,eeee" and value. With more than
	 * one frame the file is an enhanced one: its Pixel Spacing 0.1\0.1 lies only in the Shared
	 * Functional Groups, and the Per-frame Functional Groups hold an empty item per frame.
	 */
	public static File write(File file, int width, int height, short[][] frames, String... tags) throws Exception
	{
		AttributeList list = new AttributeList();
		put(list, TagFromName.SOPClassUID, "1.2.840.10008.5.1.4.1.1.1.2");
		// The UID depends only on the file name, so the same name gives the same UID on every run;
		// UniformityTest rebuilds it the same way for header.dcm.
		put(list, TagFromName.SOPInstanceUID, "1.2.3." + Math.abs(file.getName().hashCode()));
		put(list, TagFromName.Rows, "" + height);
		put(list, TagFromName.Columns, "" + width);
		put(list, TagFromName.SamplesPerPixel, "1");
		put(list, TagFromName.PhotometricInterpretation, "MONOCHROME2");
		put(list, TagFromName.BitsAllocated, "16");
		put(list, TagFromName.BitsStored, "16");
		put(list, TagFromName.HighBit, "15");
		put(list, TagFromName.PixelRepresentation, "0");
		put(list, TagFromName.StudyDate, "20260101");
		// tags must come in pairs, or tags[i + 1] runs past the array. Caller tags are put after
		// the fixed ones, so a caller tag equal to a fixed one replaces it in the list.
		for(int i = 0; i < tags.length; i += 2)
		{
			// Both halves are read as hex: "0028,0030" gives group 0x0028, element 0x0030.
			String[] ge = tags[i].split(",");
			put(list, new AttributeTag(Integer.parseInt(ge[0], 16), Integer.parseInt(ge[1], 16)), tags[i + 1]);
		}
		// A single frame gets none of these elements, so it has a Pixel Spacing only if the caller
		// passes "0028,0030".
		if(frames.length > 1)
		{
			put(list, TagFromName.NumberOfFrames, "" + frames.length);
			AttributeList measures = new AttributeList();
			// The Java literal holds one backslash, which put splits into the two values 0.1 and
			// 0.1.
			put(measures, TagFromName.PixelSpacing, "0.1\\0.1");
			SequenceAttribute measuresSeq = new SequenceAttribute(TagFromName.PixelMeasuresSequence);
			measuresSeq.addItem(measures);
			AttributeList shared = new AttributeList();
			shared.put(measuresSeq);
			SequenceAttribute sharedSeq = new SequenceAttribute(TagFromName.SharedFunctionalGroupsSequence);
			sharedSeq.addItem(shared);
			list.put(sharedSeq);
			SequenceAttribute perFrame = new SequenceAttribute(TagFromName.PerFrameFunctionalGroupsSequence);
			for(int n = 0; n < frames.length; n++)
				perFrame.addItem(new AttributeList());
			list.put(perFrame);
		}
		// Frames lie end to end, frame n starting at n * width * height: for 8 x 4 and three
		// frames, 96 words with frame 2 at 64. Each frames[n] needs at least width * height
		// values.
		short[] pixels = new short[width * height * frames.length];
		for(int n = 0; n < frames.length; n++)
			System.arraycopy(frames[n], 0, pixels, n * width * height, width * height);
		OtherWordAttribute pixelData = new OtherWordAttribute(TagFromName.PixelData);
		pixelData.setValues(pixels);
		list.put(pixelData);
		// The meta information must be in the list before write is asked to write a meta header.
		FileMetaInformation.addFileMetaInformation(list, TransferSyntax.ExplicitVRLittleEndian, "TEST");
		list.write(file, TransferSyntax.ExplicitVRLittleEndian, true, true);
		return file;
	}
	
	private static void put(AttributeList list, AttributeTag tag, String value) throws Exception
	{
		Attribute attribute = AttributeFactory.newAttribute(tag);
		// The regex "\\\\" matches one backslash, so "0.1\\0.1" becomes two values.
		for(String v : value.split("\\\\"))
			attribute.addValue(v);
		list.put(attribute);
	}
}
