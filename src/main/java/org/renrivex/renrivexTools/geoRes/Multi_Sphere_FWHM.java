/*
 * Measures a grid of spheres in an image stack. setup asks for rows, columns and sphere
 * separation. run then calls analyseROI once per sphere: each call finds a sphere near the current
 * ROI, measures its X, Y and Z FWHM, appends one results row, and moves the ROI one separation
 * step along the row or down to the next row. The dialog, the image and the separation are held in
 * fields shared between setup, run and analyseROI. If a second dialog is confirmed, analyseResults
 * turns the collected coordinates, slices and Z widths into one summary row of grid spacing,
 * scaling error and slice deviation.
 */
package org.renrivex.renrivexTools.geoRes;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.GenericDialog;
import ij.gui.PointRoi;
import ij.gui.Roi;
import ij.measure.ResultsTable;
import ij.plugin.ImageCalculator;
import ij.plugin.filter.PlugInFilter;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.TextField;
import java.util.ArrayList;
import java.util.Vector;

import org.apache.commons.math3.geometry.euclidean.twod.Vector2D;

public class Multi_Sphere_FWHM extends SphereSuper implements PlugInFilter {

	/**
	 * X of the first sphere's brightest pixel, set when i is 0; each row wrap moves the ROI back
	 * to this column.
	 */
	private int initX = 0;
	private String analysisType;
	private GenericDialog genDia;
	/**
	 * Sphere spacing from setup's third field; dividing it by the pixel spacing gives the expected
	 * step in pixels.
	 */
	private double separationOfBalls;

	/**
	 * Exposes the setup dialog so the demo plugin can find and press its OK button.
	 */
	public GenericDialog getGenDia() {
		return genDia;
	}

	@Override
	public void run(ImageProcessor ip) {
		IJ.register(Multi_Sphere_FWHM.class);
		ResultsTable rt = new ResultsTable();

		Vector<TextField> fields = genDia.getNumericFields();
		// Fields are read in the order setup added them: rows, columns, separation. Values are
		// parsed as doubles and truncated, so 4.7 columns becomes 4.
		int rows = (int) Double.parseDouble(fields.get(0).getText());
		int columns = (int) Double.parseDouble(fields.get(1).getText());
		separationOfBalls = Double.parseDouble(fields.get(2).getText());

		// One call per grid position in row-major order; each call leaves the ROI for the next
		// sphere on imp.
		for (int i = 0; i < rows * columns; i++) {
			analyseROI(imp, i, rt, columns, rows);
		}

		// A second dialog; the summary is computed only if it is confirmed.
		GenericDialog analyseDia = new GenericDialog("Analyse?");
		analyseDia.setOKLabel("Analyse?");
		analyseDia.showDialog();
		if (analyseDia.wasOKed())
			analyseResults(rt, columns, rows);
		rt.showRowNumbers(true);

	}

	/**
	 * Each line of rt holds one sphere in row-major order, so result i sits at grid row i /
	 * columns and column i % columns.
	 */
	private void analyseResults(ResultsTable rt, int columns, int rows) {
		// Column indices follow the order in which analyseROI adds its headings: 4 is Z FWHM, 5
		// slice, 6 X coord, 7 Y coord.
		float[] slices = rt.getColumn(5);
		float[] xs = rt.getColumn(6);
		float[] ys = rt.getColumn(7);
		float[] zs = rt.getColumn(4);

		// Mean Z FWHM over all spheres, summed as each value divided by the count.
		double zRes = 0;
		for (double f : zs)
			zRes += f / zs.length;

		ArrayList<Vector2D> vectorList = new ArrayList<Vector2D>();
		for (int i = 0; i < rows * columns; i++) {
			Vector2D vect = new Vector2D(xs[i], ys[i]);
			vectorList.add(vect);
		}

		// Differences between consecutive results inside each block of `columns` entries, one row
		// of spheres. With 5 rows and 4 columns this gives 5 * 3 = 15 vectors.
		Vector2D[] diffx = new Vector2D[(columns - 1) * rows];
		for (int j = 0; j < rows; j++) {
			for (int i = 0; i < columns - 1; i++) {
				diffx[i + j * (columns - 1)] = vectorList.get(i + 1 + j * columns).subtract(
						vectorList.get(i + j * columns));
			}
		}

		// Same-column steps from one row to the next. With 5 rows and 4 columns this gives 4 * 4 =
		// 16 vectors; entry i + j * columns is position i + (j + 1) * columns minus position i + j
		// * columns.
		Vector2D[] diffy = new Vector2D[columns * (rows - 1)];
		for (int j = 0; j < rows - 1; j++) {
			for (int i = 0; i < columns; i++) {
				diffy[i + j * columns] = vectorList.get(i + (j + 1) * columns).subtract(
						vectorList.get(i + j * columns));
			}
		}

		// check the angle between the vectors are by and large orthogonal
		double[] theta = new double[(rows - 1) * (columns - 1)];

		// now see how much the points deviate
		double maxTheta = 0;
		for (int i = 0; i < rows - 1; i++) {
			for (int j = 0; j < columns - 1; j++) {
				double cosine = diffx[i + j * (rows - 1)]
						.dotProduct(diffy[i + j * (rows)]);
				cosine /= diffx[i + j * (rows - 1)].getNorm()
						* diffy[i + j * (rows)].getNorm();
				// The normalised dot product gives the angle between a row step and a column step.
				// Subtracting π/2 and scaling by 360 / 2π gives the departure from a right angle
				// in degrees, so 88° yields 2.
				theta[i + j * (rows - 1)] = Math.abs(
						(Math.acos(cosine) - Math.PI / 2.0) * 360 / (2 * Math.PI));
				if (maxTheta < theta[i + j * (rows - 1)])
					maxTheta = theta[i + j * (rows - 1)];
				System.out.println(theta[i + j * (rows - 1)]);
			}
		}

		// calculate the centre of all sphere positions
		Vector2D centreVect = new Vector2D(0, 0);
		// Mean of all sphere positions, found by summing them and scaling by 1 / count.
		for (Vector2D vect : vectorList)
			centreVect = vect.add(centreVect);
		double scalar = 1 / (double) vectorList.size();
		centreVect = centreVect.scalarMultiply(scalar);
		// calculate angle of all vectors relative to x-axis
		double angle = 0;
		Vector2D unitNormX = new Vector2D(1, 0);
		for (Vector2D vect : diffx) {
			Vector2D unitVect = vect.scalarMultiply(1 / vect.getNorm());
			double cosAngle = unitVect.dotProduct(unitNormX);
			angle += Math.acos(cosAngle);
		}
		angle /= (double) vectorList.size();
		// calculate average scalar difference in px
		double normAvg = 0;
		Vector2D avgDiffX = new Vector2D(0, 0);
		for (Vector2D vectX : diffx) {
			normAvg += vectX.getNorm();
			avgDiffX = avgDiffX.add(vectX);
		}
		avgDiffX = avgDiffX.scalarMultiply(1 / (double) diffx.length);
		Vector2D avgDiffY = new Vector2D(0, 0);
		for (Vector2D vectY : diffy) {
			normAvg += vectY.getNorm();
			avgDiffY = avgDiffY.add(vectY);
		}
		avgDiffY = avgDiffY.scalarMultiply(1 / (double) diffy.length);
		// normAvg ends as the mean length over both row and column steps; the summary reports the
		// lengths of the averaged vectors instead.
		normAvg /= (double) (diffy.length + diffx.length);

		Vector2D topLeftPosition = new Vector2D(0, 0);

		topLeftPosition = topLeftPosition.add(centreVect);
		System.out.println(topLeftPosition);

		// calculate maximum deviation in x
		double maxDiffX = 0;
		for (Vector2D vectX : diffx) {
			// Largest gap between any single step length and the length of the averaged step.
			double maxVal = Math.abs(avgDiffX.getNorm() - vectX.getNorm());
			if (maxDiffX < maxVal)
				maxDiffX = maxVal;
		}
		// calculate maximum deviation in y
		double maxDiffY = 0;
		for (Vector2D vectY : diffy) {
			double maxVal = Math.abs(avgDiffY.getNorm() - vectY.getNorm());
			if (maxDiffY < maxVal)
				maxDiffY = maxVal;
		}

		ResultsTable rt_final = new ResultsTable();
		rt_final.incrementCounter();
		rt_final.addValue("Average X sep/pixels", avgDiffX.getNorm());
		rt_final.addValue("Max deviation X/pixels", maxDiffX);
		double xSpacing = getXSpacing(imp);
		// Expected spacing in pixels. With separation 55 and 0.5 per pixel this is 110 px, and a
		// measured 108 px gives |1 - 108/110| * 100 ≈ 1.8 %.
		double expectedSpacingX = separationOfBalls / xSpacing;
		rt_final.addValue("% Scaling error X",
				Math.abs(1 - avgDiffX.getNorm() / expectedSpacingX) * 100);
		rt_final.addValue("Average Y sep/pixels", avgDiffY.getNorm());
		rt_final.addValue("Max deviation Y", maxDiffY);
		double ySpacing = getYSpacing(imp);
		double expectedSpacingY = separationOfBalls / ySpacing;
		rt_final.addValue("% Scaling error Y ",
				Math.abs(1 - avgDiffY.getNorm() / expectedSpacingY) * 100);
		double avgSlice = 0;
		for (double d : slices)
			avgSlice += d;
		avgSlice /= slices.length;
		// Largest distance of any sphere's chosen slice from the mean slice.
		double maxDevSlice = 0;
		for (double d : slices) {
			double maxVal = Math.abs(d - avgSlice);
			if (maxDevSlice < maxVal)
				maxDevSlice = maxVal;
		}
		rt_final.addValue("Avg slice", avgSlice);
		rt_final.addValue("dev slice", maxDevSlice);
		rt_final.addValue("z Res", zRes);
		rt_final.showRowNumbers(false);
		rt_final.addResults();
		rt_final.updateResults();

	}

	@Override
	public int setup(String arg, ImagePlus imp) {
		// Keeps the image in the inherited field that run and analyseROI read.
		this.imp = imp;

		// The dialog is shown here and kept in genDia; run reads its fields later, so setup must
		// run first.
		genDia = new GenericDialog("Select analysis type");
		genDia.addMessage(
				"Pixel values of the spheres should be higher than background.\nIf not invert using Edit > Invert.");

		genDia.addNumericField("Rows", 5, 0);
		genDia.addNumericField("Columns", 4, 0);
		genDia.addNumericField("Separation", 55, 1);

		genDia.showDialog();

		// Returning DONE on cancel tells ImageJ not to call run.
		if (genDia.wasCanceled()) {

			return DONE;
		}

		return DOES_ALL;

	}

	@Override
	public void doAnalysis(ImageProcessor ip) {

	}

	/**
	 * Measures sphere i of a grid with noX columns and noY rows and appends one row to rt. It
	 * works on the ROI currently set on imp and replaces it with the ROI for the next sphere.
	 */
	private void analyseROI(ImagePlus imp, int i, ResultsTable rt, int noX, int noY) {

		// find the slice in best focus
		int noOfSliceInFocusParent = getSliceWithBestResolutionInRoi(imp);
		imp.setSlice(noOfSliceInFocusParent);
		double xSpacing = getXSpacing(this.imp);
		double ySpacing = getYSpacing(this.imp);

		// The brightest pixel in the best-focus slice is the first estimate of the sphere centre.
		Point centreGuess = getPixelWithHighestValueInRoi(imp, noOfSliceInFocusParent);
		// ImageRoi in XY plane around centre to ensure one point is found
		Roi roi = new Roi((int) (centreGuess.getX() - 50), (int) (centreGuess.getY() - 50), 100, 100);
		Rectangle rect = roi.getBounds();
		// Clipping to the image keeps the 100 px box valid for spheres near an edge; rect itself
		// stays unclipped and is what gets moved for the next sphere.
		Rectangle intersectedRect = rect.intersection(new Rectangle(0, 0, this.imp.getWidth(), this.imp.getHeight()));
		imp.setRoi(intersectedRect);

		// get the background in the roi
		double backGround = getBackGroundInRoi(imp);

		// find the centre of the ROI
		int size = (int) (0.5 / getPixelSpacing(this.imp));
		Point centre = findCentreOfSphereInRoi(imp, centreGuess, size, size);

		// mark the centre found
		imp.setRoi(new PointRoi(centre.x, centre.y));
		// Set the roi back to what it was before
		imp.setRoi(intersectedRect);

		// Only the first sphere fixes initX, but curY comes from every sphere, so each row wrap
		// steps down from the last sphere's Y.
		if (i == 0)
			initX = (int) centreGuess.getX();
		double curY = centreGuess.getY();

		// obtain imageplus and analyse
		ImagePlus impXY = getXYStackFromROI(imp);
		ImagePlus compXY = createComposite(impXY);

		// find the slice with the maximum standard deviation within the ROI
		int sliceFromMaxStdDev = findSliceWithMaxStdDev(impXY, noOfSliceInFocusParent, backGround);
		centreGuess = getPixelWithHighestValueInRoi(impXY, noOfSliceInFocusParent);
		// set the image to the slice where the maximum standard deviation is
		// found.
		impXY.setSlice(sliceFromMaxStdDev);
		Point pXY = findCentreOfSphereInRoi(impXY, centreGuess, size, size);

		// find the line profile in the z direction.
		ImagePlus impXZ = getXZStackFromROI(imp);
		ImagePlus compXZ = createComposite(impXZ);

		ImagePlus impYZ = getYZStackFromROI(imp);
		createComposite(impYZ);

		int noOfSliceInFocus = (int) centre.getX();
		impXZ.setSlice(noOfSliceInFocus);

		noOfSliceInFocus = (int) pXY.getX();
		impYZ.setSlice(noOfSliceInFocus);
		Point dimYZ = new Point((int) pXY.getY(), noOfSliceInFocus);

		// The Z width is taken on the maximum projection of the XZ stack at pXY's Y and the chosen
		// slice number, and is left in slice units.
		double fwhmZonXZ_compFull = findLineProfileYMaxPix(compXZ, dimYZ, "XZ", backGround);

		double fwhmXonXY = findLineProfileX(impXY, pXY, "XY", backGround);
		double fwhmXonXY_comp = findLineProfileXMaxPix(compXY, pXY, "XY", backGround);

		double fwhmYonXY = findLineProfileY(impXY, pXY, "XY", backGround);
		double fwhmYonXY_comp = findLineProfileYMaxPix(compXY, pXY, "XY", backGround);

		rt.incrementCounter();

		// Pixel widths are scaled by the inherited pixel spacings; the all-planes widths come from
		// the maximum projections.
		rt.addValue("X FWHM single plane/mm", fwhmXonXY * xSpacing);
		rt.addValue("Y FWHM single plane/mm", fwhmYonXY * ySpacing);
		rt.addValue("X FWHM all planes/mm", fwhmXonXY_comp * xSpacing);
		rt.addValue("Y FWHM all planes/mm", fwhmYonXY_comp * ySpacing);
		rt.addValue("Z FWHM/slices", fwhmZonXZ_compFull);
		rt.addValue("slice", sliceFromMaxStdDev);
		rt.addValue("X coord", centre.getX());
		rt.addValue("Y coord", centre.getY());
		rt.addValue("Background", backGround);

		rt.addResults();
		rt.updateResults();

		// make an RoI for the next ROI

		if (i < noX * noY) {
			// x is the column of the next sphere, and 0 means the current sphere ended a row. With
			// separation 55 and spacing 0.5, delX is 110 px, so the box shifts right 110 px, or on
			// a wrap moves to initX - 25 and curY + 110 - 25.
			int x = (i + 1) % noX;
			double delX = separationOfBalls / xSpacing;
			double delY = separationOfBalls / ySpacing;
			if (x == 0)
				rect.setLocation(initX - 25, (int) (delY + curY - 25.0));
			else
				rect.translate((int) delX, 0);
			Roi roiNew = new Roi(rect);
			imp.setRoi(roiNew);
		}

	}

	// maximum intensity projection of all slices of the stack
	private ImagePlus createComposite(ImagePlus imp) {
		// Starting from a zero-filled float image, the per-pixel max with each slice yields the
		// projection; each slice is converted to float so both operands share a type.
		FloatProcessor ip = new FloatProcessor(imp.getWidth(), imp.getHeight());
		ImagePlus compositeImage = new ImagePlus();
		compositeImage.setProcessor(ip);
		ImageCalculator calc = new ImageCalculator();
		for (int i = 1; i <= imp.getStackSize(); i++) {
			ImagePlus slice = new ImagePlus(null, imp.getStack().getProcessor(i).convertToFloat());
			calc.run("max", compositeImage, slice);
		}

		return compositeImage;
	}
}
