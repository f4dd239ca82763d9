/*
 * Checks the Uniformity plugin on an 800 x 800 image with five 80 px squares of known value. Run
 * as a plugin, it must fill the Results table with one column per square holding that square's
 * mean. Built from a DICOM file with header tags and made to run doAnalysis, it must return
 * DBValue maps with those header values and the same means. ImageJ starts once for the class so
 * that a Results window exists.
 */
package org.renrivex.renrivexTools.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import ij.IJ;
import ij.ImagePlus;
import ij.process.ShortProcessor;

import java.io.File;
import java.util.List;
import java.util.TreeMap;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.renrivex.common.TestDicom;
import org.renrivex.common.TestIJ;
import org.renrivex.common.db.DBValue;

public class UniformityTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	
	@BeforeClass
	public static void startImageJ()
	{
		TestIJ.start();
	}
	
	/**
	 * An 800 px image, 100 but for the five squares: 1000 top left, 2000 top right, 3000 bottom
	 * left, 4000 bottom right, 5000 in the centre.
	 */
	static short[] squares()
	{
		// The corner squares span x and y 160 to 239 and 560 to 639, and the centre square spans
		// 360 to 439.
		short[] pixels = new short[800 * 800];
		for(int y = 0; y < 800; y++)
			for(int x = 0; x < 800; x++)
			{
				int value = 100;
				// The centre is tested first; it overlaps none of the corners.
				if(x >= 360 && x < 440 && y >= 360 && y < 440)
					value = 5000;
				else if((x >= 160 && x < 240 || x >= 560 && x < 640) && (y >= 160 && y < 240 || y >= 560 && y < 640))
					value = 1000 * (1 + (x >= 560 ? 1 : 0) + (y >= 560 ? 2 : 0));
				// Every value is at most 5000, so the short cast keeps it.
				pixels[y * 800 + x] = (short) value;
			}
		return pixels;
	}
	
	@Test
	public void tableShowsTheMeanOfEachSquare()
	{
		// The processor wraps the pixel array, with no colour model.
		ImagePlus imp = new ImagePlus("uniformity", new ShortProcessor(800, 800, squares(), null));
		IJ.runPlugIn(imp, Uniformity.class.getName(), "");
		
		List<String[]> results = TestIJ.results();
		// The headings come sorted alphabetically, and the value row follows the same order.
		assertArrayEquals(new String[] {"BottomLeft", "BottomRight", "Centre", "TopLeft", "TopRight"}, results.get(0));
		assertArrayEquals(new String[] {"3000", "4000", "5000", "1000", "2000"}, results.get(1));
	}
	
	@Test
	public void dbValuesHoldTheHeaderAndTheMeans() throws Exception
	{
		// Each value is sought below under its own key. "North Centre" must come back lower case
		// without the space, as "northcentre".
		File file = TestDicom.write(folder.newFile("header.dcm"), 800, 800, new short[][] {squares()},
				"0008,0080", "North Centre", "0008,0070", "ACME", "0018,1000", "SN42", "0008,1090", "Model9",
				"0008,1010", "STATION1", "0008,0033", "101500", "0018,0060", "28", "0018,1152", "63.5",
				"0018,11A0", "45", "0008,1070", "Smith^J");
		ImagePlus imp = IJ.openImage(file.getPath());
		// Here doAnalysis is called directly on the opened file rather than through a plugin run,
		// so the DBValue maps can be read afterwards.
		Uniformity uniformity = new Uniformity(imp);
		uniformity.doAnalysis(imp.getProcessor());
		
		assertEquals("northcentre", uniformity.getCentreDBValues().get("centre").getValue());
		TreeMap<String, DBValue> acquisition = uniformity.getAcquisitionDBValues();
		assertEquals("northcentre", acquisition.get("centre_centre").getValue());
		// String values are trimmed first, since a header value may carry padding.
		assertEquals("ACME", acquisition.get("manufacturer").getValue().toString().trim());
		assertEquals("SN42", acquisition.get("deviceSerialNumber").getValue().toString().trim());
		assertEquals("Model9", acquisition.get("manufacturersModelName").getValue().toString().trim());
		assertEquals("STATION1", acquisition.get("StationName").getValue().toString().trim());
		TreeMap<String, DBValue> image = uniformity.getImageDBValues();
		// The UID is rebuilt as TestDicom made it from the file name.
		assertEquals("1.2.3." + Math.abs("header.dcm".hashCode()), image.get("imageSOPIUID").getValue().toString().trim());
		// The date is the fixed StudyDate that TestDicom writes, compared without trimming.
		assertEquals("20260101", image.get("date").getValue());
		assertEquals("101500", image.get("seriesTime").getValue().toString().trim());
		// Numeric header strings come back as Double: "63.5" gives 63.5 and "28" gives 28.0.
		assertEquals(63.5, (Double) image.get("mAs").getValue(), 0);
		assertEquals(28, (Double) image.get("kVp").getValue(), 0);
		assertEquals(45, (Double) image.get("thickness").getValue(), 0);
		// 8 is the DOUBLE code named in DBValue's comment.
		assertEquals(8, image.get("thickness").getType());
		assertEquals("Smith^J", image.get("operatorName").getValue().toString().trim());
		TreeMap<String, DBValue> means = uniformity.getUniformityDBValues();
		// Each square is uniform, so its mean is exact and the tolerance is 0.
		assertEquals(1000, (Double) means.get("TopLeft").getValue(), 0);
		assertEquals(2000, (Double) means.get("TopRight").getValue(), 0);
		assertEquals(3000, (Double) means.get("BottomLeft").getValue(), 0);
		assertEquals(4000, (Double) means.get("BottomRight").getValue(), 0);
		assertEquals(5000, (Double) means.get("Centre").getValue(), 0);
	}
}
