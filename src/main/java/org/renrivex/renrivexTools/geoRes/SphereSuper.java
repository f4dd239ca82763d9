/*
 * Locates a bright or dark round object in an ImageJ image or stack, estimates its background and
 * measures its full width at half maximum (FWHM) along x and y. Search helpers return an extreme
 * pixel, the best-matching oval position or the best slice. The FWHM methods build a
 * one-dimensional intensity profile, shift it so the half-height level sits at zero, fit a spline
 * and solve for the crossing on each side of the extreme. Many methods set the image's ROI and
 * read statistics or a profile through it, so the ROI present before a call can be an input and
 * the ROI left afterwards is seen by later calls. The reslicing methods copy the ROI's bounding
 * box out of a 16-bit stack into new XY, XZ or YZ stacks.
 */
package org.renrivex.renrivexTools.geoRes;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.OvalRoi;
import ij.gui.PointRoi;
import ij.gui.ProfilePlot;
import ij.gui.Roi;
import ij.process.ImageProcessor;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.TreeMap;

import org.apache.commons.math3.analysis.interpolation.SplineInterpolator;
import org.apache.commons.math3.analysis.polynomials.PolynomialSplineFunction;
import org.apache.commons.math3.analysis.solvers.UnivariateSolverUtils;
import org.renrivex.renrivexTools.core.Analysis;

public abstract class SphereSuper extends Analysis
{
	/**
	 * Image slot for subclasses; every method below takes its own ImagePlus parameter named imp,
	 * which shadows this field inside that method.
	 */
	protected ImagePlus imp;
	
	/**
	 * Values keyed by string and kept in key order by the TreeMap; the methods below neither read
	 * nor write it.
	 */
	protected TreeMap <String, Double> fwhmVals = new TreeMap <String, Double>(); 
	
	public SphereSuper()
	{
		super();
	}
	
	/**
	 * Scans slice i (1-based, as ImageStack.getProcessor expects) after converting it to float, so
	 * any bit depth can be read. Strict > keeps the first maximum in row-major order, and because
	 * the search starts at 0, a slice with no positive pixel yields (0,0).
	 */
	public Point getPixelWithHighestValue(ImagePlus imp, int i)
	{
		float maxOnImage = 0F;
		Point maxPixel = new Point(0,0);
		int xCoord;
		int yCoord;
		ImageStack is = imp.getImageStack();
		ImageProcessor ip = is.getProcessor(i);
		ip = ip.convertToFloat();
		float pixels[] = (float[])ip.getPixels();
		for (int j = 0; j < pixels.length; j++)
		{
			if (pixels[j] > maxOnImage)
			{
				// Row-major index to coordinates: with width 512, j = 1025 gives y = 2, x = 1. The
				// slice width is taken to equal the image width.
				yCoord = j / imp.getWidth();
				xCoord = j % imp.getWidth();
				maxOnImage = pixels[j];
				maxPixel = new Point(xCoord, yCoord);
			}
		}
		return maxPixel;
	}
	
	
	/**
	 * The starting threshold is the maximum of the image's current processor, not of slice i, so
	 * the current slice decides which pixels can qualify. Ties keep the first in row-major order,
	 * and if no pixel qualifies the result stays (0,0).
	 */
	public Point getPixelWithLowestValue(ImagePlus imp, int i)
	{
		// The search starts at the processor's max value, so only strictly lower pixels are
		// picked. The cast below needs a 16-bit slice, whose pixels are read unsigned.
		double minOnImage = imp.getProcessor().maxValue();
		Point minPixel = new Point(0,0);
		int xCoord;
		int yCoord;
		ImageStack is = imp.getImageStack();
		ImageProcessor ip = is.getProcessor(i);
		short pixels[] = (short[])ip.getPixels();
		for (int j = 0; j < pixels.length; j++)
		{
			if ((pixels[j] & 0xffff) < minOnImage)
			{
				yCoord = j / imp.getWidth();
				xCoord = j % imp.getWidth();
				minOnImage = pixels[j] & 0xffff;
				minPixel = new Point(xCoord, yCoord);
			}
		}
		return minPixel;
	}
	
	/**
	 * Returns a Dimension whose width holds x and whose height holds y. Strict > from 0 keeps the
	 * first maximum found and returns (0,0) if the searched band has no non-zero pixel.
	 */
	protected Dimension getCentralPixelWithHighestValue(ImagePlus imp, int i)
	{
		int maxOnImage = 0;
		Dimension maxPixel = new Dimension(0,0);
		int xCoord;
		int yCoord;
		ImageStack is = imp.getImageStack();
		ImageProcessor ip = is.getProcessor(i);
		short pixels[] = (short[])ip.getPixels();
		// The middle third of the row-major array is the middle third of the rows at full width.
		// Example: 300 rows gives rows 100 to 199. Pixels are read unsigned.
		for (int j = (pixels.length / 3); j < (2 * pixels.length / 3); j++)
		{
			if ((pixels[j] & 0xffff) > maxOnImage)
			{
				yCoord = j / imp.getWidth();
				xCoord = j % imp.getWidth();
				maxOnImage = pixels[j] & 0xffff;
				maxPixel = new Dimension(xCoord, yCoord);
			}
		}
		return maxPixel;
	}
	
	/**
	 * Searches the ROI's bounding rectangle, not its shape, or the whole slice when no ROI is set.
	 * Only values below 2^12 = 4096 can be picked. Because x is the outer loop, ties keep the
	 * smallest x, then the smallest y. The image's ROI is replaced as a side effect.
	 */
	protected Point getPixelWithLowestValueInRoi(ImagePlus imp, int i)
	{
		float minInRoi = (float)Math.pow(2, 12);
		Point minPixel = new Point(0,0);
		ImageStack is = imp.getImageStack();
		ImageProcessor ip = is.getProcessor(i);
		float pixel = 0;		
		Roi roi = imp.getRoi();
		Rectangle rect;
		
		if (roi != null)
		{
			rect = roi.getBounds();
		} else
		{
			rect = new Rectangle(imp.getWidth(), imp.getHeight());
		}
	
		for (int x = (int)rect.getMinX(); x <  rect.getMaxX(); x++)
		{
			for (int y = (int)rect.getMinY(); y <  rect.getMaxY(); y++)
			{
				 pixel = ip.getPixelValue(x, y);
				 if (pixel < minInRoi)
				 {
					 minInRoi = pixel;
					 minPixel = new Point (x, y);
				 }
			}
		}	
		// Centres a 100 x 100 box on the found pixel: (120, 80) gives corners (70, 30) and (170,
		// 130). Near an edge the box extends past the image.
		Rectangle newRect = new Rectangle((int)minPixel.getX() - 50, (int)minPixel.getY() - 50, 100, 100);
		imp.setRoi(newRect);
		return minPixel;
	}
	
	/**
	 * Mirror of the lowest-value search. Any value above 0 can win, ties keep the smallest x then
	 * y, and the same 100 x 100 ROI is left centred on the result.
	 */
	protected Point getPixelWithHighestValueInRoi(ImagePlus imp, int i)
	{
		float maxInRoi = 0;
		Point maxPixel = new Point(0,0);
		ImageStack is = imp.getImageStack();
		ImageProcessor ip = is.getProcessor(i);
		float pixel = 0;		
		Roi roi = imp.getRoi();
		Rectangle rect;
		
		if (roi != null)
		{
			rect = roi.getBounds();
		} else
		{
			rect = new Rectangle(imp.getWidth(), imp.getHeight());
		}
	
		for (int x = (int)rect.getMinX(); x <  rect.getMaxX(); x++)
		{
			for (int y = (int)rect.getMinY(); y <  rect.getMaxY(); y++)
			{
				 pixel = ip.getPixelValue(x, y);
				 if (pixel > maxInRoi)
				 {
					 maxInRoi = pixel;
					 maxPixel = new Point (x, y);
				 }
			}
		}	
		Rectangle newRect = new Rectangle((int)maxPixel.getX() - 50, (int)maxPixel.getY() - 50, 100, 100);
		imp.setRoi(newRect);
		return maxPixel;
	}
	
	/**
	 * Slides an oval of diameter sizeOfDetail over every position in a square of side 2 *
	 * sizeOfRegionToSearch around centralGuess. It keeps the position whose oval has the highest
	 * mean. Example: guess (100, 100) with region 5 tests x and y from 95 to 104, 100 positions in
	 * all. Because the search starts at 0, if every mean is at or below 0 the result is (0,0).
	 */
	public Point findCentreOfSphereInRoi(ImagePlus imp, Point centralGuess, int sizeOfRegionToSearch, int sizeOfDetail)
	{
		Point sphereCentre = new Point(0,0);
		// Reads the processor's ROI rectangle. The guess is used only when this rectangle is
		// non-null; otherwise the search centres on (0,0).
		Rectangle bounds = imp.getProcessor().getRoi().getBounds();

		int xVal = 0;
		int yVal = 0;

		if (bounds != null)
		{
			xVal = centralGuess.x;
			yVal = centralGuess.y;
		}

		double maxAverage = 0;
		for (int y = yVal - sizeOfRegionToSearch; y < yVal + sizeOfRegionToSearch; y++)
		{
			for (int x = xVal - sizeOfRegionToSearch; x <  xVal + sizeOfRegionToSearch; x++)
			{
				Point dim = new Point(x, y);
				// The top-left corner is the centre minus half the diameter, truncated: detail 7
				// at x = 100 gives 96.5, cast to 96.
				OvalRoi oval = new OvalRoi( (int)(x - (0.5 * sizeOfDetail)), (int)(y - (0.5 * sizeOfDetail)), sizeOfDetail, sizeOfDetail);
				imp.setRoi(oval);
				double averagedVal = imp.getStatistics().mean;
				if (averagedVal > maxAverage)
				{
					maxAverage = averagedVal;
					dim.setLocation(x, y);
					sphereCentre = dim;
					PointRoi point = new PointRoi(x, y);
					// Each later pass sets a new oval over this point, so the point ROI stays only
					// if the final position is the best; otherwise the last oval is left on the
					// image.
					imp.setRoi(point);
				}
			}
		}		

		return sphereCentre;
	}
	
	/**
	 * The same sliding-oval search, but for the lowest mean, as for a dark object. The start of
	 * 2^16 = 65536 lies above any 16-bit mean, so on a 16-bit image the first position is always
	 * taken and is replaced only by a strictly lower mean. The guess is used directly, with no
	 * look at the current ROI.
	 */
	public Point findCentreOfSphereInRoiTwoD(ImagePlus imp, Point centralGuess, int sizeOfRegionToSearch, int sizeOfDetail)
	{
		Point sphereCentre = new Point(0,0);
		
		double minAverage = Math.pow(2, 16);
		for (int y = (int)(centralGuess.getY() - sizeOfRegionToSearch); y < centralGuess.getY() + sizeOfRegionToSearch; y++)
		{
			for (int x = (int)(centralGuess.getX() - sizeOfRegionToSearch); x <  centralGuess.getX() + sizeOfRegionToSearch; x++)
			{
				Point dim = new Point(x, y);
				OvalRoi oval = new OvalRoi( (int)(x - (0.5 * sizeOfDetail)), (int)(y - (0.5 * sizeOfDetail)), sizeOfDetail, sizeOfDetail);
				imp.setRoi(oval);
				double averagedVal = imp.getStatistics().mean;
				if (averagedVal < minAverage)
				{
					minAverage = averagedVal;
					dim.setLocation(x, y);
					sphereCentre = dim;
					PointRoi point = new PointRoi(x, y);
					imp.setRoi(point);
				}
			}
		}		

		return sphereCentre;
	}

	
	/**
	 * Returns the 1-based slice holding the single brightest pixel within the ROI's bounding box
	 * across the stack. An ROI must be set, because its bounds are read without a null check.
	 * Strict > keeps the earliest slice on ties, and 0 means no pixel above 0 was found.
	 */
	protected int getSliceWithBestResolutionInRoi(ImagePlus imp)
	{
		int intToReturn = 0;
		float maxInStack = 0;
		for (int i = 1; i <= imp.getImageStackSize(); i++)
		{
			ImageProcessor ip = imp.getImageStack().getProcessor(i);
			float pixel = 0;	
			Roi roi = imp.getRoi();
			Rectangle rect = roi.getBounds();
			for (int x = (int)rect.getMinX(); x <  rect.getMaxX(); x++)
			{
				for (int y = (int)rect.getMinY(); y <  rect.getMaxY(); y++)
				{
					 pixel = ip.getPixelValue(x, y);
					if (pixel > maxInStack)
					{
						maxInStack = pixel;
						intToReturn = i;
					}
				}
			}	
		}
		return intToReturn;
	}
	
	/**
	 * Same as the ROI version, but over every pixel of each slice, so no ROI is needed.
	 */
	protected int getSliceWithBestResolution(ImagePlus imp)
	{
		int intToReturn = 0;
		double maxInStack = 0;
		for (int i = 1; i <= imp.getImageStackSize(); i++)
		{
			ImageProcessor ip = imp.getImageStack().getProcessor(i);
			float pixel = 0;	
			for (int x = 0; x <  ip.getWidth(); x++)
			{
				for (int y = 0; y <  ip.getHeight(); y++)
				{
					 pixel = ip.getPixelValue(x, y);
					if (pixel > maxInStack)
					{
						maxInStack = pixel;
						intToReturn = i;
					}
				}
			}	
		}
		return intToReturn;
	}
	
	

	
	
	/**
	 * Builds a profile along y in which sample i is the maximum of row i, so the object's x
	 * position does not matter. The FWHM is the distance between the two half-height crossings on
	 * either side of the peak, where the half-height lies midway between backGround and the peak.
	 * When one crossing is missing, twice the distance from the peak to the other is used and a
	 * dialog warns; when both are missing, 0 is returned.
	 */
	protected double findLineProfileYMaxPix(ImagePlus imp, Point p, String title, double backGround)
	{
		double fwhm = 0;
		double[] yValues = new double[imp.getHeight()];
		for (int i = 0; i < imp.getHeight(); i++)
		{
			Roi roi = new Roi(0, i, imp.getWidth(), 1);
			imp.setRoi(roi);
			// A full-width, one-row ROI makes getStatistics().max the row maximum. The last such
			// ROI is left set on the image.
			yValues[i] = imp.getStatistics().max;
		}

		// find max y
		double[] xValues = new double[yValues.length];
		double maxY = 0.0;
		double xAtWhichYMax = 0.0;
		double minY = backGround;
		for (int x = 0; x < xValues.length; x++)
		{
			xValues[x] = x;
			double d = yValues[x];
			if (d > maxY)
			{
				maxY = d;
				xAtWhichYMax = x;
			}
		}

		//all values - 0.5 * max (= 0 indicates the boundaries of interest
		double[] yValuesLessHalfMax = new double[yValues.length];
		for (int i = 0; i < yValues.length; i++)
		{
			// Zero marks the half-height: backGround 100 and peak 900 give level 500, so a sample
			// of 700 becomes 200 and a sample of 300 becomes -200.
			yValuesLessHalfMax[i] = yValues[i] - (0.5 * (maxY - minY)) - minY;
		}

		SplineInterpolator spline = new SplineInterpolator();
		// The x values 0 to n-1 are strictly increasing, as the interpolator requires; it also
		// needs at least three samples.
		PolynomialSplineFunction function = spline.interpolate(xValues, yValuesLessHalfMax);

		Double lowerXVal = null;
		try 
		{
			// The solver needs a sign change across the bracket. The peak sample is positive when
			// the peak exceeds backGround, so this side has a root only if the profile lies below
			// half-height at index 0. Otherwise the exception is logged and the value stays null.
			lowerXVal = UnivariateSolverUtils.solve(function, 0, xAtWhichYMax);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		Double higherXVal = null;
		try
		{
			higherXVal = UnivariateSolverUtils.solve(function, xAtWhichYMax, imp.getHeight() - 1);
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		if ((higherXVal == null) & (lowerXVal == null))
		{
			IJ.error("FWHM not found");
			return fwhm;
		} else if (higherXVal == null)
		{
			IJ.error("FWHM may be inaccurate - object too near boundary");
			// Assumes a symmetric peak: a peak at 40 with the lower crossing at 35.2 gives 2 * 4.8
			// = 9.6.
			fwhm = 2 * (xAtWhichYMax - lowerXVal);
		} else if (lowerXVal == null)
		{
			IJ.error("FWHM may be inaccurate - object too near boundary");
			fwhm = 2 * (higherXVal - xAtWhichYMax);
		} else
		{
			fwhm = higherXVal - lowerXVal;
			
		}

		return fwhm;
	}


	
	/**
	 * Profiles a one-pixel-wide vertical line at column p.x over the full height. Passing true
	 * makes ProfilePlot average each row of the rectangle, giving one value per row. The
	 * half-height and crossing logic is the same as in the row-maximum version, but a one-sided
	 * result is returned without a warning.
	 */
	protected double findLineProfileY(ImagePlus imp, Point p, String title, double backGround)
	{
		double fwhm = 0;
		Roi roi = new Roi((int)p.getX(), 0, 1, imp.getHeight());
		imp.setRoi(roi);
		ProfilePlot pp = new ProfilePlot(imp, true);
		double[] yValues = pp.getProfile();

		// find max y
		double[] xValues = new double[yValues.length];
		double maxY = 0.0;
		double xAtWhichYMax = 0.0;
		double minY = backGround;
		for (int x = 0; x < xValues.length; x++)
		{
			xValues[x] = x;
			double d = yValues[x];
			if (d > maxY)
			{
				maxY = d;
				xAtWhichYMax = x;
			}
		}

		//all values - 0.5 * max (= 0 indicates the boundaries of interest
		double[] yValuesLessHalfMax = new double[yValues.length];
		for (int i = 0; i < yValues.length; i++)
		{
			yValuesLessHalfMax[i] = yValues[i] - (0.5 * (maxY - minY)) - minY;
		}

		SplineInterpolator spline = new SplineInterpolator();
		PolynomialSplineFunction function = spline.interpolate(xValues, yValuesLessHalfMax);

		Double lowerXVal = null;
		try 
		{
			lowerXVal = UnivariateSolverUtils.solve(function, 0, xAtWhichYMax);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		Double higherXVal = null;
		try
		{
			higherXVal = UnivariateSolverUtils.solve(function, xAtWhichYMax, imp.getHeight() - 1);
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		if ((higherXVal == null) & (lowerXVal == null))
		{
			IJ.error("FWHM not found");
		} else if (higherXVal == null)
		{
			fwhm = 2 * (xAtWhichYMax - lowerXVal);
		} else if (lowerXVal == null)
		{
			fwhm = 2 * (higherXVal - xAtWhichYMax);
		} else
		{
			fwhm = higherXVal - lowerXVal;
		}

		return fwhm;
	}

	/**
	 * Like the row-maximum profile, but starting at row 1, so sample i is row i + 1 and there are
	 * height - 1 samples. The one-row offset cancels in every width formula, since each is a
	 * difference of positions.
	 */
	protected double findLineProfileYFullROI(ImagePlus imp, Point p, String title, double backGround)
	{
		double fwhm = 0;

		double[] yValues = new double[imp.getHeight() - 1];
		double[] xValues = new double[imp.getHeight() - 1];
		for (int i = 0; i < imp.getHeight() - 1; i++)
		{

			Roi roi = new Roi(0, i + 1, imp.getWidth(), 1);
			imp.setRoi(roi);
			yValues[i] = imp.getStatistics().max;
			xValues[i] = i;
		}

		// find max y
		double maxY = 0.0;
		double xAtWhichYMax = 0.0;
		double minY = backGround;
		for (int x = 0; x < xValues.length; x++)
		{
			xValues[x] = x;
			double d = yValues[x];
			if (d > maxY)
			{
				maxY = d;
				xAtWhichYMax = x;
			}
		}

		//all values - 0.5 * max (= 0 indicates the boundaries of interest
		double[] yValuesLessHalfMax = new double[yValues.length];
		for (int i = 0; i < yValues.length; i++)
		{
			yValuesLessHalfMax[i] = yValues[i] - (0.5 * (maxY - minY)) - minY;
		}

		SplineInterpolator spline = new SplineInterpolator();
		PolynomialSplineFunction function = spline.interpolate(xValues, yValuesLessHalfMax);

		Double lowerXVal = null;
		try 
		{
			lowerXVal = UnivariateSolverUtils.solve(function, 0, xAtWhichYMax);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		Double higherXVal = null;
		try
		{
			// The last knot is the last sample, xValues.length - 1.
			higherXVal = UnivariateSolverUtils.solve(function, xAtWhichYMax, xValues.length - 1);
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		if ((higherXVal == null) & (lowerXVal == null))
		{
			IJ.error("FWHM not found");
		} else if (higherXVal == null)
		{
			fwhm = 2 * (xAtWhichYMax - lowerXVal);
		} else if (lowerXVal == null)
		{
			fwhm = 2 * (higherXVal - xAtWhichYMax);
		} else
		{
			fwhm = higherXVal - lowerXVal;
		}

		return fwhm;
	}


	/**
	 * FWHM of a dark object: finds the minimum of the profile along column p.x, starting from the
	 * current processor's maximum, and treats backGround as the top level. The level is midway
	 * between the two: a minimum of 200 and backGround 1000 give 600. The solver calls are not
	 * wrapped, so a missing crossing throws to the caller instead of giving 0.
	 */
	protected double findFWHMLineProfileYInv(ImagePlus imp, Point p, String title, double backGround)
	{
		double fwhm = 0;
		Roi roi = new Roi((int)p.getX(), 0, 1, imp.getHeight());
		imp.setRoi(roi);
		ProfilePlot pp = new ProfilePlot(imp, true);
		double[] yValues = pp.getProfile();

		// find min y
		double[] xValues = new double[yValues.length];
		double minY = imp.getProcessor().maxValue();
		double xAtWhichYMin = 0.0;
		double maxY = backGround;
		for (int x = 0; x < xValues.length; x++)
		{
			xValues[x] = x;
			double d = yValues[x];
			if (d < minY)
			{
				minY = d;
				xAtWhichYMin = x;
			}
		}

		//all values - 0.5 * max (= 0 indicates the boundaries of interest
		double[] yValuesLessHalfMax = new double[yValues.length];
		for (int i = 0; i < yValues.length; i++)
		{
			yValuesLessHalfMax[i] = yValues[i] -  (0.5 * (maxY - minY)) - minY;
		}

		SplineInterpolator spline = new SplineInterpolator();
		PolynomialSplineFunction function = spline.interpolate(xValues, yValuesLessHalfMax);
		double lowerXVal = UnivariateSolverUtils.solve(function, 0, xAtWhichYMin);
		double higherXVal = UnivariateSolverUtils.solve(function, xAtWhichYMin, imp.getHeight() - 1);
		fwhm = higherXVal - lowerXVal;
		return fwhm;
	}

	

	/**
	 * Mean of the pixels outside a central square of about one third of each dimension, read from
	 * the current processor, which must be 16-bit for the cast. The pixel array is used only for
	 * its length; the values come from getPixel.
	 */
	protected double getBackGround(ImagePlus imp)
	{
		double backGround = 0;

			short pixels[] = (short[])imp.getProcessor().getPixels();

			for (int i = 0; i < pixels.length; i++) {
				int x = i % imp.getWidth();
				int y = (i / imp.getWidth());
				
				
				// only pixels outside the central third in x or y count as background
				if ((Math.abs(x - (0.5 * imp.getWidth())) > (imp.getWidth() /6 )) | 
						(Math.abs(y - (0.5 * imp.getHeight())) > (imp.getHeight() / 6)))
				{
					backGround += imp.getProcessor().getPixel(x, y);
				}

				
			}
			// The factor assumes the outer area is 8/9 of the image. Strict > keeps a central band
			// of 2 * (size / 6) + 1 pixels, so for 300 x 300 the inner square is 101 x 101, and
			// the result is close to, but not exactly, the outer mean.
			backGround = (9 * backGround) / (8 * pixels.length);
		return backGround;
	}
	
	/**
	 * Mean of the pixels in the ROI's bounding box that lie more than 20 px from its centre. The
	 * tests x > 0 and y > 0 also leave out image column 0 and row 0. An ROI must be set, and
	 * values come from the current processor via getPixelValue.
	 */
	protected double getBackGroundInRoi(ImagePlus imp)
	{
		double backGround = 0;
		float pixel = 0;		
		Roi roi = imp.getRoi();
		Rectangle rect = roi.getBounds();
		int n = 0;
		int x1 = (int) rect.getCenterX();
		int y1 = (int) rect.getCenterY();
		double pixelSum = 0;

		for (int x = (int)rect.getMinX(); x <  rect.getMaxX(); x++)
		{
			for (int y = (int)rect.getMinY(); y <  rect.getMaxY(); y++)
			{
				 pixel = imp.getProcessor().getPixelValue(x, y);
				 // Only pixels more than 20 px from the ROI centre are summed. If none pass, 0.0 / 0
				 // yields NaN.
				 double radiusOfpixel = Math.sqrt(Math.pow((x - x1), 2) + Math.pow((y - y1), 2));
				 // & on booleans evaluates all three tests; the result is the same as with &&.
				 if ((radiusOfpixel > 20) & (x > 0) & (y > 0))
				 {
					 pixelSum += pixel;
					 n++;
				 }
			}
		}	
		
		// Prints the count of pixels used to standard output.
		System.out.println(n);

		backGround = pixelSum / n;
		return backGround;
	}



	/**
	 * Profile along x in which sample i is the maximum of column i, found with a full-height,
	 * one-column ROI. The crossings are solved without a catch, so a profile that never drops
	 * below half-height on one side throws. The title, backGround, peak and width are printed to
	 * standard output.
	 */
	protected double findLineProfileXMaxPix(ImagePlus imp, Point p, String title, double backGround)
	{
		double fwhm = 0;
		double[] yValues = new double[imp.getWidth()];
		for (int i = 0; i < imp.getWidth(); i++)
		{
			Roi roi = new Roi(i, 0, 1, imp.getHeight());
			imp.setRoi(roi);
			yValues[i] = imp.getStatistics().max;  //using Max Pixel
		}

		// find max y
		double[] xValues = new double[yValues.length];
		double maxY = 0.0;
		double xAtWhichYMax = 0.0;
		double minY = backGround;
		for (int x = 0; x < xValues.length; x++)
		{
			xValues[x] = x;
			double d = yValues[x];
			if (d > maxY)
			{
				maxY = d;
				xAtWhichYMax = x;
			}
		}

		//all values - 0.5 * max (= 0 indicates the boundaries of interest
		double[] yValuesLessHalfMax = new double[yValues.length];
		for (int i = 0; i < yValues.length; i++)
		{
			yValuesLessHalfMax[i] = yValues[i] -  (0.5 * (maxY - minY)) - minY;
		}

		SplineInterpolator spline = new SplineInterpolator();
		PolynomialSplineFunction function = spline.interpolate(xValues, yValuesLessHalfMax);
		double lowerXVal = UnivariateSolverUtils.solve(function, 0, xAtWhichYMax);
		double higherXVal = UnivariateSolverUtils.solve(function, xAtWhichYMax, imp.getWidth() - 1);

		System.out.print(title + " ");
		System.out.print(minY + " ");
		System.out.print(maxY + " ");
		System.out.println(higherXVal - lowerXVal);		

		fwhm = higherXVal - lowerXVal;
		return fwhm;
	}

	
	/**
	 * Profile of row p.y across the full width. With the default setting, ProfilePlot averages
	 * down each column of a rectangle ROI, which for a one-row ROI is the pixel itself. Crossings
	 * are solved as in the y version, but a missing one throws rather than being estimated.
	 */
	protected double findLineProfileX(ImagePlus imp, Point p, String title, double backGround)
	{
		double fwhm = 0;
		Roi roi = new Roi(0, (int)p.getY(), imp.getWidth(), 1);
		imp.setRoi(roi);
		ProfilePlot pp = new ProfilePlot(imp);
		double[] yValues = pp.getProfile();

		// find max y
		double[] xValues = new double[yValues.length];
		double maxY = 0.0;
		double xAtWhichYMax = 0.0;
		double minY = backGround;
		for (int x = 0; x < xValues.length; x++)
		{
			xValues[x] = x;
			double d = yValues[x];
			if (d > maxY)
			{
				maxY = d;
				xAtWhichYMax = x;
			}
		}

		//all values - 0.5 * max (= 0 indicates the boundaries of interest
		double[] yValuesLessHalfMax = new double[yValues.length];
		for (int i = 0; i < yValues.length; i++)
		{
			yValuesLessHalfMax[i] = yValues[i] -  (0.5 * (maxY - minY)) - minY;
		}

		SplineInterpolator spline = new SplineInterpolator();
		PolynomialSplineFunction function = spline.interpolate(xValues, yValuesLessHalfMax);
		double lowerXVal = UnivariateSolverUtils.solve(function, 0, xAtWhichYMax);
		double higherXVal = UnivariateSolverUtils.solve(function, xAtWhichYMax, imp.getWidth() - 1);

		System.out.print(title + " ");
		System.out.print(minY + " ");
		System.out.print(maxY + " ");
		System.out.println(higherXVal - lowerXVal);		

		fwhm = higherXVal - lowerXVal;
		return fwhm;
	}
	
	/**
	 * Row p.y counterpart of the dark-object FWHM: the minimum is found starting from the current
	 * processor's maximum, the level sits midway between that minimum and backGround, solver
	 * exceptions pass to the caller, and the result is printed.
	 */
	protected double findFWHMLineProfileXInv(ImagePlus imp, Point p, String title, double backGround)
	{
		double fwhm = 0;
		Roi roi = new Roi(0, (int)p.getY(), imp.getWidth(), 1);
		imp.setRoi(roi);
		ProfilePlot pp = new ProfilePlot(imp);
		double[] yValues = pp.getProfile();

		// find min y
		double[] xValues = new double[yValues.length];
		double minY = imp.getProcessor().maxValue();
		double xAtWhichYMin = 0.0;
		double maxY = backGround;
		for (int x = 0; x < xValues.length; x++)
		{
			xValues[x] = x;
			double d = yValues[x];
			if (d < minY)
			{
				minY = d;
				xAtWhichYMin = x;
			}
		}

		//all values - 0.5 * max (= 0 indicates the boundaries of interest
		double[] yValuesLessHalfMax = new double[yValues.length];
		for (int i = 0; i < yValues.length; i++)
		{
			yValuesLessHalfMax[i] = yValues[i] -  (0.5 * (maxY - minY)) - minY;
		}

		SplineInterpolator spline = new SplineInterpolator();
		PolynomialSplineFunction function = spline.interpolate(xValues, yValuesLessHalfMax);
		double lowerXVal = UnivariateSolverUtils.solve(function, 0, xAtWhichYMin);
		double higherXVal = UnivariateSolverUtils.solve(function, xAtWhichYMin, imp.getWidth() - 1);

		System.out.print(title + " ");
		System.out.print(minY + " ");
		System.out.print(maxY + " ");
		System.out.println(higherXVal - lowerXVal);		

		fwhm = higherXVal - lowerXVal;

		return fwhm;
	}


	/**
	 * Reslices the ROI's bounding box, clipped to the image, into an XZ stack. There is one output
	 * slice per ROI row, each as wide as the ROI and as tall as the input stack has slices, so
	 * output row k comes from input slice k + 1. Input slices must be 16-bit.
	 */
	protected ImagePlus getXZStackFromROI(ImagePlus imp) {
		Rectangle imageRect = new Rectangle(0, 0, imp.getWidth(), imp.getHeight());
		Roi roi = imp.getRoi();
		Rectangle bounds = roi.getBounds().intersection(imageRect);

		int size = (int)bounds.getHeight();
		int width = (int)bounds.getWidth();
		int height = imp.getImageStackSize();

		ImagePlus newImp = new ImagePlus();
		ImageStack newIS = new ImageStack(width, height, size);
		short[] pixels  = new short[width * height * size];
		
		for (int k = 0; k < imp.getStackSize(); k++) {
			ImageStack oldStack = imp.getImageStack();
			short[] oldPixels = (short[]) oldStack.getPixels(k+1);

			for (int i = 0; i < width; i++) {			
				for (int j = 0; j < size; j++){		
				
					// Flat index of output slice j, row k, column i. With ROI width 40 and 30
					// input slices a plane holds 1200 pixels, so i = 3, k = 2, j = 5 gives 5 *
					// 1200 + 80 + 3 = 6083.
					int p = j * (width * height) + k * width +  i;
					int x = (i + (int)bounds.getMinX());
					int y = j + (int)bounds.getMinY();
					
					pixels[p] = oldPixels[x + y * imp.getWidth()];
				}
			}
		}
			
		// Splits the flat array into one array per output slice, because setPixels takes a whole
		// plane.
		for (int k = 0; k < newIS.getSize(); k++) {
			short[] pixelsSlice = new short[width * height];
			
			for (int p = 0; p < width * height; p++) {
				pixelsSlice[p] = pixels[p + k * (width * height)];
			}
			newIS.setPixels(pixelsSlice, k + 1);
		}
		
		newImp.setStack("XZ", newIS);
		
		return newImp;
	}
	
	/**
	 * YZ reslice with one output slice per ROI column x = minX + j. Within each slice, column i is
	 * image row minY + i and row k is input slice k + 1. The stack gets no title, unlike the XZ
	 * and XY versions.
	 */
	protected ImagePlus getYZStackFromROI(ImagePlus imp) {
		Rectangle imageRect = new Rectangle(0, 0, imp.getWidth(), imp.getHeight());
		Roi roi = imp.getRoi();
		Rectangle bounds = roi.getBounds().intersection(imageRect);

		int size =(int) bounds.getWidth();
		int width = (int) bounds.getHeight();
		int height = imp.getImageStackSize();

		ImagePlus newImp = new ImagePlus();
		ImageStack newIS = new ImageStack(width, height, size);
		short[] pixels  = new short[width * height * size];
		
		for (int k = 0; k < imp.getStackSize(); k++) {
			ImageStack oldStack = imp.getImageStack();
			short[] oldPixels = (short[]) oldStack.getPixels(k+1);

			for (int i = 0; i < width; i++) {			
				for (int j = 0; j < size; j++){		
				
					int p = j * (width * height) + k * width +  i;
					int y = (int) (i + bounds.getMinY());
					int x = (int) (j + bounds.getMinX());
					
					pixels[p] = oldPixels[x + y * imp.getWidth()];
				}
			}
		}
			
		for (int k = 0; k < newIS.getSize(); k++) {
			short[] pixelsSlice = new short[width * height];
			
			for (int p = 0; p < width * height; p++) {
				pixelsSlice[p] = pixels[p + k * (width * height)];
			}
			newIS.setPixels(pixelsSlice, k + 1);
		}
		
		newImp.setStack(newIS);
		
		return newImp;
	}
	
	/**
	 * Crops every slice to the clipped ROI bounds and keeps the slice count. Each output index p
	 * maps to row p / width and column p % width, offset by the box corner.
	 */
	protected ImagePlus getXYStackFromROI(ImagePlus imp) {
		Rectangle imageRect = new Rectangle(0, 0, imp.getWidth(), imp.getHeight());
		Roi roi = imp.getRoi();
		Rectangle bounds = roi.getBounds().intersection(imageRect);

		int height = (int)bounds.getHeight();
		int width = (int)bounds.getWidth();
		int size = imp.getImageStackSize();

		ImagePlus newImp = new ImagePlus();
		ImageStack newIS = new ImageStack(width, height, size);
		
		for (int k = 1; k <= newIS.getSize(); k++) {
			short[] pixels  = new short[width * height];
			ImageStack oldStack = imp.getStack();
			short[] oldPixels = (short[]) oldStack.getPixels(k);
			for (int p = 0; p < width * height; p++) {
					int y = p / width;
					y = y + (int)bounds.getMinY();
					int i = p % width;		
					int x = i + (int)bounds.getMinX();	
					pixels[p] = oldPixels[x + y * imp.getWidth()];
			}
			
			newIS.setPixels(pixels, k);

		}
		newImp.setStack("XY", newIS);
		
		return newImp;
	}
	
	/**
	 * setSlice is needed because findLineProfileY reads the current slice through its ROI; the
	 * image is left on the last slice scanned. Ties keep the lowest z, and 0 means every fit
	 * failed or was 10000 or wider. The slice numbers and whole-slice standard deviations are only
	 * printed.
	 */
	protected int findSliceWithMaxY_FWHM(ImagePlus imp, Point centre, int sliceInFocus, double backGround)
	{
		int intToReturn = 0;
		double minInStack = 10000;
		// Scans 21 slices around sliceInFocus with no clamping, so the caller must keep
		// sliceInFocus - 10 to + 10 inside 1 to stackSize. The narrowest FWHM wins. A failed fit
		// gives 0 and is passed over. Widths of 10000 or more are never chosen.
		for (int z = sliceInFocus - 10; z <= sliceInFocus + 10; z++)
		{
			imp.setSlice(z);
			double fwhm = findLineProfileY(imp, centre, Integer.toString(z), backGround);
			double stdDev = imp.getStack().getProcessor(z).getStatistics().stdDev;
			System.out.println(z);
			System.out.println(stdDev);
	
			if (fwhm > 0 && fwhm < minInStack)
			{
				minInStack = fwhm;
				intToReturn = z;
			}
		}	
		return intToReturn;
	}
	
	/**
	 * Picks the slice with the highest whole-slice standard deviation within 10 slices of
	 * sliceInFocus, clamped to 1 to stackSize: with 15 slices and focus 12, z runs from 2 to 15.
	 * Ties keep the lowest z, and 0 means no slice had a positive deviation. The image is left on
	 * the last slice scanned.
	 */
	protected int findSliceWithMaxStdDev(ImagePlus imp, int sliceInFocus, double backGround)
	{
		int intToReturn = 0;
		double stdDevMax = 0;
		int lowZ = Math.max(1, (sliceInFocus - 10));
		int highZ = Math.min(imp.getStackSize(), (sliceInFocus + 10));
		for (int z = lowZ; z <= highZ; z++)
		{
			imp.setSlice(z);
			double stdDev = imp.getStack().getProcessor(z).getStatistics().stdDev;
			System.out.println(z);
			System.out.println(stdDev);
			if (stdDev > stdDevMax)
			{
				stdDevMax = stdDev;
				intToReturn = z;
			}
		}	
		return intToReturn;
	}

	


}
