/*
 * Runs the Flatten_Image plugin on a.dcm in a temporary folder that also holds b.dcm and a text
 * file. It then expects a 512 x 512 copy Flat/flat<name> for each DICOM file whose spread,
 * relative to its mean, is less than half that of its input away from the edges. ImageJ starts
 * once for the class.
 */
package org.renrivex.nccpmtools.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.Roi;
import ij.process.ImageStatistics;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.renrivex.common.TestDicom;
import org.renrivex.common.TestIJ;

public class Flatten_ImageTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	
	@BeforeClass
	public static void startImageJ()
	{
		TestIJ.start();
	}
	
	@Test
	public void everyDicomFileOfTheFolderGetsAFlatCopy() throws Exception
	{
		// A steep background gradient with small bright details every 64 px; in b.dcm it crosses
		// 32767, which 16-bit unsigned pixels hold as negative shorts.
		short[][] pixels = new short[2][512 * 512];
		for(int y = 0; y < 512; y++)
			for(int x = 0; x < 512; x++)
				for(int offset = 0; offset < 2; offset++)
					pixels[offset][y * 512 + x] = (short) (2000 + 28000 * offset + 8 * x + 2 * y + (x % 64 < 4 && y % 64 < 4 ? 300 : 0));
		File dir = folder.getRoot();
		TestDicom.write(new File(dir, "a.dcm"), 512, 512, new short[][] {pixels[0]}, "0028,0030", "0.1\\0.1");
		TestDicom.write(new File(dir, "b.dcm"), 512, 512, new short[][] {pixels[1]}, "0028,0030", "0.1\\0.1");
		Files.write(new File(dir, "notes.txt").toPath(), "not an image\n".getBytes());
		ImagePlus imp = IJ.openImage(new File(dir, "a.dcm").getPath());
		// ImageJ's Opener says that it can't open the Flat folder.
		TestIJ.answer("Opener");
		// Only a.dcm is passed, yet both files are checked, so the run is expected to cover the
		// image's whole folder.
		IJ.runPlugIn(imp, Flatten_Image.class.getName(), "");
		
		for(String name : new String[] {"a.dcm", "b.dcm"})
		{
			ImagePlus flat = IJ.openImage(new File(dir, "Flat/flat" + name).getPath());
			assertEquals(512, flat.getWidth());
			assertEquals(512, flat.getHeight());
			// relative spread away from the edges
			ImagePlus input = IJ.openImage(new File(dir, name).getPath());
			// The same 412 px square leaves a 50 px margin on every side of both images.
			flat.setRoi(new Roi(50, 50, 412, 412));
			input.setRoi(new Roi(50, 50, 412, 412));
			ImageStatistics flatStats = flat.getStatistics();
			ImageStatistics stats = input.getStatistics();
			// stdDev / mean is the coefficient of variation, so the check holds whatever the
			// flattened copy's overall level.
			assertTrue(flatStats.stdDev / flatStats.mean < stats.stdDev / stats.mean / 2);
		}
	}
}
