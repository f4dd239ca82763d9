/*
 * Measures sixteen dark spots in a 4 by 4 grid on a single image slice. setup reads the pixel
 * spacing from the DICOM Pixel Spacing tag, and run calls analyseROI for each position in
 * row-major order. Each call takes the darkest pixel in the current ROI as the spot and measures X
 * and Y FWHM with the inverted profile methods. It writes coordinates and widths scaled by the
 * pixel spacing into one row, then moves the ROI 50 units right, or back to the first column and
 * down a row.
 */
package org.renrivex.renrivexTools.geoRes;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.Roi;
import ij.measure.ResultsTable;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;
import ij.util.DicomTools;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.Scanner;

public class TwoD_Multi_Sphere extends SphereSuper implements PlugInFilter {

	private ImagePlus imp;
	private double xSpacing;
	private double ySpacing;
	private int initX;
	/**
	 * Fixed spot spacing, in the units of the Pixel Spacing tag.
	 */
	private double separationOfBalls = 50;

	@Override
	public void run(ImageProcessor ip) {
		IJ.register(TwoD_Multi_Sphere.class);
		ResultsTable rt = new ResultsTable();
		// The counter is opened here and again after each spot, so every analyseROI call fills the
		// row opened before it.
		rt.incrementCounter();

		for (int i = 0; i < 16; i++)
			analyseROI(imp, i, rt, 4, 4);
		rt.showRowNumbers(true);

	}

	@Override
	public int setup(String arg, ImagePlus imp) {
		Roi roi = imp.getRoi();
		boolean noRoi = roi == null;
		System.out.println(noRoi);
		// A missing ROI is only reported; setup continues.
		if (noRoi)
			IJ.error("No roi chosen");

		this.imp = imp;
		System.out.println("Setup");

		String pixelSpacing = DicomTools.getTag(imp, "0028,0030");
		if (pixelSpacing == null) {
			IJ.error("No Pixel Spacing (0028,0030)");
			return DONE;
		}
		Scanner scanner = new Scanner(pixelSpacing);
		System.out.println("Pixelspacing = " + pixelSpacing);
		// Pixel Spacing holds two values separated by a backslash, and this regex matches that
		// single character; the first value is used for X, the second for Y.
		scanner.useDelimiter("\\\\");
		this.xSpacing = Double.parseDouble(scanner.next());
		this.ySpacing = Double.parseDouble(scanner.next());
		System.out.println(xSpacing);
		System.out.println(ySpacing);
		scanner.close();

		return DOES_ALL;
	}

	@Override
	public void doAnalysis(ImageProcessor ip) {
	}

	private void analyseROI(ImagePlus imp, int i, ResultsTable rt, int noX, int noY) {

		// Each spot is taken as the lowest-valued pixel in slice 1 of the current ROI.
		Point centre = getPixelWithLowestValueInRoi(imp, 1);
		if (i == 0)
			initX = (int) centre.getX();
		Roi roi = new Roi((int) (centre.getX() - 50), (int) (centre.getY() - 50), 100, 100);
		imp.setRoi(roi);
		double curY = centre.getY();
		Rectangle rect = roi.getBounds();

		int size = (int) (0.5 / getPixelSpacing(this.imp));

		// obtain imageplus and analyse
		ImagePlus impXY = getXYStackFromROI(imp);
		impXY.setSlice(1);
		Point centreGuess = getPixelWithLowestValue(impXY, 1);
		double backGround = getBackGroundInRoi(imp);

		Point pXY = findCentreOfSphereInRoiTwoD(impXY, centreGuess, size, size);
		double fwhmXonXY = findFWHMLineProfileXInv(impXY, pXY, "XY", backGround);

		double fwhmYonXY = findFWHMLineProfileYInv(impXY, pXY, "XY", backGround);

		rt.addValue("X coord", centre.getX() * this.xSpacing);
		rt.addValue("Y coord", centre.getY() * this.ySpacing);
		rt.addValue("FWHM X", fwhmXonXY * this.xSpacing);
		rt.addValue("FWHM Y", fwhmYonXY * this.ySpacing);
		rt.addValue("Background", backGround);

		rt.addResults();
		rt.updateResults();
		rt.incrementCounter();
		// make a roi for the next sphere

		if (i < noX * noY) {
			int x = (i + 1) % noX;
			double delX = separationOfBalls / this.xSpacing;
			double delY = separationOfBalls / this.ySpacing;
			// (i + 1) % noX is 0 after the last spot of a row, so the box moves to initX - 25 and
			// down by delY. Otherwise it moves right by delX, e.g. 50 / 0.5 = 100 px.
			if (x == 0)
				rect.setLocation(initX - 25, (int) (delY + curY - 25));
			else
				rect.translate((int) delX, 0);
			Roi roiNew = new Roi(rect);
			imp.setRoi(roiNew);
		}

	}

}
