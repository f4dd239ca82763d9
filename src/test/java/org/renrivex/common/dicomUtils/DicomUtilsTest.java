/*
 * Checks DicomUtils.isDicomObject, read up to the Pixel Data tag 0x7FE00010, on a one-frame file
 * written by TestDicom, a text file, and the first 400 bytes of that DICOM file.
 */
package org.renrivex.common.dicomUtils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.renrivex.common.TestDicom;

public class DicomUtilsTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	
	@Test
	public void onlyADicomFileIsADicomObject() throws Exception
	{
		// One frame of 8 x 4 zero pixels.
		File dicom = TestDicom.write(folder.newFile("image.dcm"), 8, 4, new short[1][32]);
		File text = folder.newFile("notes.txt");
		Files.write(text.toPath(), "not an image\n".getBytes());
		File truncated = folder.newFile("truncated.dcm");
		Files.write(truncated.toPath(), Arrays.copyOf(Files.readAllBytes(dicom.toPath()), 400));
		
		assertTrue(DicomUtils.isDicomObject(dicom, 0x7FE00010));
		assertFalse(DicomUtils.isDicomObject(text, 0x7FE00010));
		assertFalse(DicomUtils.isDicomObject(truncated, 0x7FE00010));
	}
}
