/*
 * Tests helper methods of the abstract Analysis class through an anonymous subclass whose
 * doAnalysis does nothing: border trimming, the chest-wall side, pixel spacing from an enhanced
 * file, and header lookups by name.
 */
package org.renrivex.renrivexTools.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

import java.awt.Rectangle;
import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.renrivex.common.TestDicom;

public class AnalysisTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	
	/**
	 * JUnit makes a new test instance for each test, so every test gets a fresh analysis.
	 */
	private Analysis analysis = new Analysis()
	{
		public void doAnalysis(ImageProcessor ip)
		{
		}
	};
	
	@Test
	public void roiWithoutPaddingLeavesOutZeroAndSaturatedBorders()
	{
		ShortProcessor ip = new ShortProcessor(100, 60);
		// Columns 0 to 9 stay 0 and columns 90 to 99 are a flat 4000, so the expected bounds start
		// at x = 10 and are 80 wide and the full 60 high.
		for(int y = 0; y < 60; y++)
			for(int x = 10; x < 100; x++)
				ip.set(x, y, x < 90 ? 1000 + x + y : 4000);
		
		assertEquals(new Rectangle(10, 0, 80, 60), analysis.getROIwithoutPadding(new ImagePlus("padded", ip)).getBounds());
	}
	
	@Test
	public void chestWallIsOnTheDarkerSide()
	{
		// With 0.1 mm pixels the two strips lie 200 px in from each side.
		ShortProcessor ip = new ShortProcessor(1000, 800);
		for(int y = 0; y < 800; y++)
			for(int x = 0; x < 1000; x++)
				ip.set(x, y, (x < 500 ? 3000 : 1000) + (x + y) % 7);
		analysis.imp = new ImagePlus("breast", ip);
		// ImageJ's DICOM header text form, giving 0.1 mm per pixel.
		analysis.imp.setProperty("Info", "0028,0030  Pixel Spacing: 0.1\\0.1\n");
		assertFalse(analysis.isChestWallOnLeft(ip));
		
		// flipHorizontal acts only inside the processor's ROI, so resetRoi makes the flip cover
		// the whole image.
		ip.resetRoi();
		ip.flipHorizontal();
		assertTrue(analysis.isChestWallOnLeft(ip));
	}
	
	@Test
	public void pixelSpacingFallsBackToTheSharedFunctionalGroups() throws Exception
	{
		File file = TestDicom.write(folder.newFile("enhanced.dcm"), 8, 4, new short[3][32]);
		
		// Three frames make TestDicom write an enhanced file, where the spacing lies only in the
		// shared functional groups.
		assertEquals(0.1, analysis.getPixelSpacing(IJ.openImage(file.getPath())), 1e-9);
	}
	
	@Test
	public void sopClassUIDAndModalityAreFoundByName() throws Exception
	{
		File file = TestDicom.write(folder.newFile("mg.dcm"), 8, 4, new short[1][32], "0008,0060", "MG");
		analysis.imp = IJ.openImage(file.getPath());
		
		// Header strings are trimmed before they are compared.
		assertEquals("1.2.840.10008.5.1.4.1.1.1.2", analysis.getSOPClassUID().trim());
		assertEquals("MG", analysis.getModality().trim());
	}
}
