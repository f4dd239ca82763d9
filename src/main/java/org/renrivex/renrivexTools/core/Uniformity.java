/*
 * Measures uniformity on 16-bit images by taking the mean pixel value of five 80-pixel square
 * ROIs: four set in from the corners and one at the centre. The means go into a sorted map
 * together with the image's SOP instance UID. run builds the map through getUniformityValues and
 * shows its numeric entries as one ImageJ results row. doAnalysis builds the same map into
 * uniformityDBValues without showing anything. imp must be set, by the constructor or by setup,
 * before either runs.
 */
package org.renrivex.renrivexTools.core;

import ij.ImagePlus;
import ij.measure.ResultsTable;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

import java.awt.Rectangle;
import java.sql.Types;
import java.util.TreeMap;

import org.renrivex.common.db.DBValue;

public class Uniformity extends Analysis implements PlugInFilter
{
	private ImagePlus uniformityImage;
	/**
	 * Null until run or doAnalysis fills it.
	 */
	private TreeMap<String, DBValue> uniformityDBValues;
	
	/**
	 * Returns the uniformity image
	 */
	public ImagePlus getUniformityImage()
	{
		return uniformityImage;
	}
	

	public Uniformity()
	{
		// imp stays unset until setup stores it.
		super();
	}
	
	public Uniformity(ImagePlus imp)
	{
		super(imp);
		// super(imp) has already stored imp and filled the header maps through populateDBValues.
		this.imp = imp;
	}
	
	@Override
	public void run(ImageProcessor proc)
	{
		// proc is not used; the statistics come from imp, whose ROI gets changed along the way.
		uniformityDBValues = getUniformityValues(imp);
		ResultsTable rt = new ResultsTable();
		// incrementCounter opens the single row that the addValue calls fill.
		rt.incrementCounter();
		for(String key : uniformityDBValues.keySet())
		{
			DBValue dbVal = uniformityDBValues.get(key);
			// Only DOUBLE entries go into the table, and their values are cast to Double. TreeMap
			// iteration adds the columns in alphabetical key order.
			if(dbVal.getType() == Types.DOUBLE)
				rt.addValue(key, (Double) dbVal.getValue());
		}	
		rt.addResults();
		rt.updateResults();
	}

	/**
	 * Only 16-bit images are accepted. imp is stored here because run receives only the processor.
	 */
	@Override
	public int setup(String command, ImagePlus imp)
	{
		this.imp = imp;
		return DOES_16;
	}
	

	/**
	 * For a 1000 by 800 image, the corner squares start at x 160 or 760 and y 160 or 560, so each
	 * lies two ROI widths in from its edges. The centre square starts at (460, 360).
	 */
	private TreeMap<String, DBValue> getUniformityValues(ImagePlus imp)
	{
		TreeMap<String, DBValue> values = new TreeMap<String, DBValue>();
		
		int width = imp.getWidth();
		int height = imp.getHeight();
		int sizeOfRoi = 80;
		Rectangle rect = new Rectangle(2 * sizeOfRoi, 2 * sizeOfRoi,
				sizeOfRoi, sizeOfRoi);
		// Setting the ROI on imp limits getStatistics to that square. The last ROI, the centre
		// square, stays on the image afterwards.
		imp.setRoi(rect);
		double mean = imp.getStatistics().mean;
		String name = "TopLeft";
		DBValue value = new DBValue(name, mean, Types.DOUBLE);
		values.put(name, value);
		
		rect = new Rectangle(width - 3 * sizeOfRoi, 2 * sizeOfRoi,
				sizeOfRoi, sizeOfRoi);
		imp.setRoi(rect);
		mean = imp.getStatistics().mean;
		name = "TopRight";
		value = new DBValue(name, mean, Types.DOUBLE);
		values.put(name, value);
		
		rect = new Rectangle(2 * sizeOfRoi, height - 3 * sizeOfRoi,
				sizeOfRoi, sizeOfRoi);
		imp.setRoi(rect);
		mean = imp.getStatistics().mean;
		name = "BottomLeft";
		value = new DBValue(name, mean, Types.DOUBLE);
		values.put(name, value);
		
		rect = new Rectangle(width - 3 * sizeOfRoi, height - 3
				* sizeOfRoi, sizeOfRoi, sizeOfRoi);
		imp.setRoi(rect);
		mean = imp.getStatistics().mean;
		name = "BottomRight";
		value = new DBValue(name, mean, Types.DOUBLE);
		values.put(name, value);
		
		rect = new Rectangle(width / 2 - sizeOfRoi / 2, height / 2
				- sizeOfRoi / 2, sizeOfRoi, sizeOfRoi);
		imp.setRoi(rect);
		mean = imp.getStatistics().mean;
		name = "Centre";
		value = new DBValue(name, mean, Types.DOUBLE);
		values.put(name, value);
		
		// The UID is stored as VARCHAR, so run leaves it out of the results table.
		values.put("image_ImageSOPIUID", new DBValue("image_ImageSOPIUID",getSOPIUID(), Types.VARCHAR));
		return values;
	}
	
	public TreeMap<String, DBValue> getUniformityDBValues()
	{
		return uniformityDBValues;
	}


	/**
	 * Builds the same five means and UID as getUniformityValues but stores them in
	 * uniformityDBValues instead of returning them. ip is not used.
	 */
	@Override
	public void doAnalysis(ImageProcessor ip)
	{
		TreeMap<String, DBValue> values = new TreeMap<String, DBValue>();
		
		int width = imp.getWidth();
		int height = imp.getHeight();
		int sizeOfRoi = 80;
		Rectangle rect = new Rectangle(2 * sizeOfRoi, 2 * sizeOfRoi,
				sizeOfRoi, sizeOfRoi);
		imp.setRoi(rect);
		double mean = imp.getStatistics().mean;
		String name = "TopLeft";
		DBValue value = new DBValue(name, mean, Types.DOUBLE);
		values.put(name, value);
		
		rect = new Rectangle(width - 3 * sizeOfRoi, 2 * sizeOfRoi,
				sizeOfRoi, sizeOfRoi);
		imp.setRoi(rect);
		mean = imp.getStatistics().mean;
		name = "TopRight";
		value = new DBValue(name, mean, Types.DOUBLE);
		values.put(name, value);
		
		rect = new Rectangle(2 * sizeOfRoi, height - 3 * sizeOfRoi,
				sizeOfRoi, sizeOfRoi);
		imp.setRoi(rect);
		mean = imp.getStatistics().mean;
		name = "BottomLeft";
		value = new DBValue(name, mean, Types.DOUBLE);
		values.put(name, value);
		
		rect = new Rectangle(width - 3 * sizeOfRoi, height - 3
				* sizeOfRoi, sizeOfRoi, sizeOfRoi);
		imp.setRoi(rect);
		mean = imp.getStatistics().mean;
		name = "BottomRight";
		value = new DBValue(name, mean, Types.DOUBLE);
		values.put(name, value);
		
		rect = new Rectangle(width / 2 - sizeOfRoi / 2, height / 2
				- sizeOfRoi / 2, sizeOfRoi, sizeOfRoi);
		imp.setRoi(rect);
		mean = imp.getStatistics().mean;
		name = "Centre";
		value = new DBValue(name, mean, Types.DOUBLE);
		values.put(name, value);
		
		values.put("image_ImageSOPIUID", new DBValue("image_ImageSOPIUID",getSOPIUID(), Types.VARCHAR));
		this.uniformityDBValues = values;
	}
}
