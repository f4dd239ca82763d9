package org.renrivex.renrivexTools.geoRes;

import ij.ImagePlus;
import ij.gui.Roi;
import ij.measure.ResultsTable;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

import java.awt.Point;

/**
 * Plugin filter that measures one sphere: X and Y FWHM in mm, Z FWHM in slices.
 */
public class Single_Sphere_FWHM extends SphereSuper implements PlugInFilter {

	@Override
	public void run(ImageProcessor ip) {
		ResultsTable rt = new ResultsTable();

		// find the slice in best focus
		int noOfSliceInFocusParent = getSliceWithBestResolutionInRoi(imp);
		imp.setSlice(noOfSliceInFocusParent);

		Point centreGuess = getPixelWithHighestValueInRoi(imp, noOfSliceInFocusParent);
		// ImageRoi in XY plane around centre to ensure one point is found
		Roi roi = new Roi((int) (centreGuess.getX() - 50), (int) (centreGuess.getY() - 50), 100, 100);
		imp.setRoi(roi);

		// get the background in the roi
		double backGround = getBackGroundInRoi(imp);

		// find the centre of the ROI
		int size = (int) (0.5 / getPixelSpacing(imp));
		Point centre = findCentreOfSphereInRoi(imp, centreGuess, size, size);

		// set the roi back to what it was before
		imp.setRoi(roi);

		// obtain imageplus and analyse
		ImagePlus impXY = getXYStackFromROI(imp);

		// find the slice with the maximum standard deviation within the ROI
		int sliceFromMaxStdDev = findSliceWithMaxStdDev(impXY, noOfSliceInFocusParent, backGround);
		// set the image to the slice where the maximum standard deviation is
		// found.
		impXY.setSlice(sliceFromMaxStdDev);
		centreGuess = getPixelWithHighestValueInRoi(impXY, noOfSliceInFocusParent);
		Point pXY = findCentreOfSphereInRoi(impXY, centreGuess, size, size);

		// find the line profile in the z direction.
		ImagePlus impYZ = getYZStackFromROI(imp);

		int noOfSliceInFocus = (int) pXY.getX();
		impYZ.setSlice(noOfSliceInFocus);
		Point dimYZ = new Point((int) pXY.getY(), noOfSliceInFocus);

		// Along the YZ image's Y direction, this profile runs through the slices, so the result
		// stays in slices.
		double fwhmZonYZ = findLineProfileY(impYZ, dimYZ, "YZ", backGround);

		double fwhmXonXY = findLineProfileX(impXY, pXY, "XY", backGround);

		double fwhmYonXY = findLineProfileY(impXY, pXY, "XY", backGround);

		double xSpacing = getXSpacing(imp);
		double ySpacing = getYSpacing(imp);
		rt.incrementCounter();
		rt.addValue("X FWHM", fwhmXonXY * xSpacing);
		rt.addValue("Y FWHM", fwhmYonXY * ySpacing);
		rt.addValue("Z FWHM", fwhmZonYZ);
		rt.addValue("slice", sliceFromMaxStdDev);
		rt.addValue("X coord", centre.getX());
		rt.addValue("Y coord", centre.getY());
		rt.addValue("Background", backGround);
		rt.addResults();
		rt.updateResults();
		rt.showRowNumbers(true);

	}

	@Override
	public int setup(String arg, ImagePlus imp) {
		this.imp = imp;
		// With no open image, no capability flags are returned.
		if (imp == null)
			return 0;
		return DOES_ALL;
	}

	@Override
	public void doAnalysis(ImageProcessor ip) {

	}

}
