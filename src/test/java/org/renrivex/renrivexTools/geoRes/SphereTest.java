/*
 * Runs the sphere FWHM plugins on synthetic Gaussian spots and on one sample stack, then reads
 * their Results tables back through TestIJ. Spacing comes from an Info property in ImageJ's DICOM
 * header text form at 0.1 mm per pixel, so a width in mm is its pixel width divided by ten. ImageJ
 * starts once for the class. The multi-sphere test feeds its dialog through macro options on a
 * thread of its own, and the demo test keeps its dialog centred with a helper thread.
 */
package org.renrivex.renrivexTools.geoRes;

import static org.junit.Assert.assertEquals;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.Macro;
import ij.gui.GUI;
import ij.gui.GenericDialog;
import ij.gui.Roi;
import ij.process.ShortProcessor;

import java.awt.Window;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.renrivex.common.TestIJ;

public class SphereTest
{
	private static final String PIXEL_SPACING = "0028,0030  Pixel Spacing: 0.1\\0.1\n";
	
	@BeforeClass
	public static void startImageJ()
	{
		TestIJ.start();
	}
	
	@Test
	public void singleSphereFWHMIsTheMadeWidth()
	{
		// A bright Gaussian of sigma 4 px (FWHM 0.94 mm) and 2 slices (FWHM 4.7 slices) on a
		// background of 1000, in slice 11 of 21: at (100, 90), then near the top edge at (100, 30).
		for(int centreY : new int[] {90, 30})
		{
			ImageStack stack = new ImageStack(200, 200);
			for(int z = 1; z <= 21; z++)
			{
				ShortProcessor ip = new ShortProcessor(200, 200);
				for(int y = 0; y < 200; y++)
					for(int x = 0; x < 200; x++)
						ip.set(x, y, (int) (1000 + 3000 * Math.exp(-((x - 100) * (x - 100) + (y - centreY) * (y - centreY)) / 32.0 - (z - 11) * (z - 11) / 8.0)));
				stack.addSlice(ip);
			}
			ImagePlus imp = new ImagePlus("sphere", stack);
			imp.setProperty("Info", PIXEL_SPACING);
			// An 80 px square centred on the spot; for centreY 30 its top edge is at y = 0.
			imp.setRoi(new Roi(60, centreY - 30, 80, 80));
			IJ.runPlugIn(imp, Single_Sphere_FWHM.class.getName(), "");
			
			List<String[]> results = TestIJ.results();
			assertEquals("X FWHM", results.get(0)[0]);
			assertEquals(0.94, Double.parseDouble(results.get(1)[0]), 0.02);
			assertEquals(0.94, Double.parseDouble(results.get(1)[1]), 0.02);
			assertEquals(4.7, Double.parseDouble(results.get(1)[2]), 0.2);
			// Slice 11 is where the z term of the exponent is 0.
			assertEquals("11", results.get(1)[3]);
			// The fifth column must lie within a pixel of the made centre row.
			assertEquals(centreY, Double.parseDouble(results.get(1)[5]), 1);
			// The sixth column must come out near the 1000 background.
			assertEquals(1000, Double.parseDouble(results.get(1)[6]), 5);
		}
	}
	
	@Test
	public void twoDSpheresAreFoundOnTheGrid()
	{
		// Dark spheres of sigma 5 px, 500 px (50 mm) apart, the first at (120, 110).
		ShortProcessor ip = new ShortProcessor(1750, 1750);
		for(int y = 0; y < 1750; y++)
			for(int x = 0; x < 1750; x++)
			{
				// x - 120 + 250 is always positive here, so % wraps it to the nearest grid centre:
				// x = 620 gives 750 % 500 - 250 = 0.
				int dx = (x - 120 + 250) % 500 - 250;
				int dy = (y - 110 + 250) % 500 - 250;
				// Dividing by 50 = 2 * 5² gives sigma 5 px, an FWHM of 11.8 px or 1.18 mm, as a
				// 9000 dip below 10000.
				ip.set(x, y, (int) (10000 - 9000 * Math.exp(-(dx * dx + dy * dy) / 50.0)));
			}
		ImagePlus imp = new ImagePlus("grid", ip);
		imp.setProperty("Info", PIXEL_SPACING);
		// The ROI encloses the first sphere at (120, 110).
		imp.setRoi(new Roi(70, 60, 100, 100));
		IJ.runPlugIn(imp, TwoD_Multi_Sphere.class.getName(), "");
		
		List<String[]> results = TestIJ.results();
		// Centres at 120, 620, 1120 and 1620 on each axis fit in 1750 px, so 16 spheres plus the
		// heading row.
		assertEquals(17, results.size());
		for(int i = 0; i < 16; i++)
		{
			String[] row = results.get(i + 1);
			// Rows run along x first: row i lies at column i % 4 and grid row i / 4, 50 mm apart.
			assertEquals(12 + 50 * (i % 4), Double.parseDouble(row[0]), 0.2);
			assertEquals(11 + 50 * (i / 4), Double.parseDouble(row[1]), 0.2);
			assertEquals(1.18, Double.parseDouble(row[2]), 0.05);
		}
	}
	
	@Test
	public void multiSphereSummaryFindsTheSampleGrid() throws Exception
	{
		final ImagePlus imp = IJ.openImage("../TestImages/sampleStack.zip");
		imp.setRoi(new Roi(20, 20, 100, 100));
		// ImageJ's Macro.getOptions returns options only on a thread whose name starts with
		// "Run$_", and setOptions is called inside run so that it applies to this same thread.
		Thread thread = new Thread("Run$_Multi_Sphere_FWHM")
		{
			public void run()
			{
				Macro.setOptions("rows=5 columns=4 separation=55");
				IJ.runPlugIn(imp, Multi_Sphere_FWHM.class.getName(), "");
			}
		};
		thread.start();
		// join waits until the plugin has filled the table.
		thread.join();
		
		List<String[]> results = TestIJ.results();
		assertEquals("Average X sep/pixels", results.get(0)[0]);
		assertEquals(550, Double.parseDouble(results.get(1)[0]), 1);
		assertEquals(0, Double.parseDouble(results.get(1)[2]), 0.2);
		assertEquals(550, Double.parseDouble(results.get(1)[3]), 1);
		assertEquals(0, Double.parseDouble(results.get(1)[5]), 0.2);
	}
	
	@Test
	public void demoShowsTheTableOfTwentySpheres()
	{
		// With no window manager, AWT can lose the position that ImageJ gives a dialog and keep its
		// first one, (0, 0), where the demo's robot then clicks. Centring the dialog again sets it.
		Thread centre = new Thread()
		{
			public void run()
			{
				// The loop ends once the first showing GenericDialog is centred; until then it
				// polls every 20 ms.
				while(true)
				{
					for(Window window : Window.getWindows())
						if(window instanceof GenericDialog && window.isShowing())
						{
							GUI.centerOnImageJScreen(window);
							return;
						}
					IJ.wait(20);
				}
			}
		};
		// As a daemon it can't keep the JVM alive if no dialog ever shows.
		centre.setDaemon(true);
		centre.start();
		new Multi_Sphere_FWHM_Demo().run("");
		long end = System.currentTimeMillis() + 60000;
		// Results appear after run returns, so the table is polled for up to 60 s until it holds
		// 20 lines.
		while(System.currentTimeMillis() < end && IJ.getTextPanel().getLineCount() < 20)
			IJ.wait(500);
		
		List<String[]> results = TestIJ.results();
		assertEquals("X FWHM single plane/mm", results.get(0)[0]);
		// The 20 sphere rows plus the heading row.
		assertEquals(21, results.size());
		assertEquals(0.94, Double.parseDouble(results.get(20)[0]), 0.02);
		// An empty array fills no fields and presses OK on the dialog the demo leaves showing.
		TestIJ.answer((Object) new String[0]);
	}
}
