/*
 * Provides the shared base for ImageJ plugin filters that analyse DICOM images. populateDBValues
 * stores imp and reads header tags from it into three sorted maps of DBValue entries, for centre,
 * acquisition-unit and image records. It must run before any tag getter, since every getter reads
 * from imp. The class also finds pixel spacing, reading the file with dcm4che when the ImageJ
 * header lacks the tags, and builds a bounding-box ROI that trims empty or saturated border rows
 * and columns. It also compares two side strips to pick a side, and leaves doAnalysis to
 * subclasses.
 */
package org.renrivex.renrivexTools.core;

import ij.ImagePlus;
import ij.gui.Roi;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;
import ij.util.DicomTools;

import java.awt.Rectangle;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.sql.Types;
import java.util.Scanner;
import java.util.TreeMap;

import org.dcm4che.data.Attributes;
import org.dcm4che.data.Tag;
import org.dcm4che.io.DicomInputStream;
import org.dcm4che2.data.ElementDictionary;
import org.renrivex.common.db.DBValue;

public abstract class Analysis implements PlugInFilter
{
	protected ImagePlus imp;
	protected TreeMap<String, DBValue> centreDBValues;
	protected TreeMap<String, DBValue> acquisitionDBValues;
	/**
	 * Map keys and the names inside the DBValues differ in some entries: key "date" holds a
	 * DBValue named "Date", and key "AcquisitionUnit_manufacturer" holds one named
	 * "acquisitionUnit_manufacturer".
	 */
	protected TreeMap<String, DBValue> imageDBValues;
	
	/**
	 * imp stays unset and the maps stay empty until populateDBValues is called.
	 */
	public Analysis()
	{
		centreDBValues = new TreeMap<String, DBValue>();
		acquisitionDBValues = new TreeMap<String, DBValue>();
		imageDBValues = new TreeMap<String, DBValue>();
	}
	
	public Analysis(ImagePlus imp)
	{
		centreDBValues = new TreeMap<String, DBValue>();
		acquisitionDBValues = new TreeMap<String, DBValue>();
		imageDBValues = new TreeMap<String, DBValue>();
		// The maps are created first because this call fills them.
		populateDBValues(imp);
	}
	
	public void populateDBValues(ImagePlus imp)
	{
		// imp is assigned before any put, because every getter below reads it.
		this.imp = imp;
		// The centre is lower-cased with spaces removed, so "City Hospital" becomes
		// "cityhospital". The same normalised text is stored as the acquisition record's
		// centre_centre.
		centreDBValues.put("centre", new DBValue("centre", getCentre().toLowerCase().replaceAll(" ", ""), Types.VARCHAR));
		acquisitionDBValues.put("centre_centre", new DBValue("centre_centre", getCentre().toLowerCase().replaceAll(" ", ""), Types.VARCHAR));
		acquisitionDBValues.put("manufacturer", new DBValue("manufacturer", getManufacturer(), Types.VARCHAR));
		acquisitionDBValues.put("deviceSerialNumber", new DBValue("deviceSerialNumber", getDeviceSerialNumber(), Types.VARCHAR));
		acquisitionDBValues.put("manufacturersModelName", new DBValue("manufacturersModelName", getManufacturersModelName(), Types.VARCHAR));
		acquisitionDBValues.put("StationName", new DBValue("StationName", getStationName(), Types.VARCHAR));
		imageDBValues.put("AcquisitionUnit_manufacturer", new DBValue("acquisitionUnit_manufacturer", getManufacturer(), Types.VARCHAR));
		imageDBValues.put("AcquisitionUnit_deviceSerialNumber", new DBValue("acquisitionUnit_deviceSerialNumber", getDeviceSerialNumber(), Types.VARCHAR));
		imageDBValues.put("imageSOPIUID", new DBValue("imageSOPIUID", getSOPIUID(), Types.VARCHAR));
		imageDBValues.put("date", new DBValue("Date", getStudyDate(), Types.VARCHAR));
		imageDBValues.put("seriesTime", new DBValue("SeriesTime", getImageTime(), Types.VARCHAR));
		// getMAS, getKVP and getThickness parse the tag text with Double.parseDouble, so a missing
		// or non-numeric tag throws here and leaves imageDBValues partly filled.
		imageDBValues.put("mAs", new DBValue("mAs", getMAS(), Types.DOUBLE));
		imageDBValues.put("kVp", new DBValue("kVp", getKVP(), Types.DOUBLE));
		imageDBValues.put("thickness", new DBValue("Thickness", getThickness(), Types.DOUBLE));
		imageDBValues.put("operatorName", new DBValue("OperatorName", getOperator(), Types.VARCHAR));
	}
	

	/**
	 * Returns the larger of the two spacing values. Two header tags are tried in turn through
	 * DicomTools. If neither is present, the file is read again with dcm4che and the spacing is
	 * taken from the first item of the shared functional groups sequence and its first pixel
	 * measures item.
	 */
	public double getPixelSpacing(ImagePlus imp)
	{
		String pixelTag = DicomTools.getTag(imp, "0028,0030");
		if(pixelTag==null)
			pixelTag = DicomTools.getTag(imp, "0018,1164");
		if(pixelTag==null)
		{
			//try dcm4che
			String fileName = imp.getOriginalFileInfo().directory + "/" + imp.getOriginalFileInfo().fileName;
			System.out.println(imp.getFileInfo());
			try
			{
				DicomInputStream in = new DicomInputStream(
						new BufferedInputStream(new FileInputStream(new File(fileName))));
				// Reading stops at the Pixel Data tag, so the file is read only up to that tag.
				Attributes attribs = in.readDataset(-1, Tag.PixelData);
				in.close();
				double[] pixSpacing = attribs.getSequence(Tag.SharedFunctionalGroupsSequence).get(0)
						.getSequence(Tag.PixelMeasuresSequence).get(0)
						.getDoubles(Tag.PixelSpacing);
				// For spacing values 0.1 and 0.085 this returns 0.1.
				return Math.max(pixSpacing[0],pixSpacing[1]);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		Scanner scanner = new Scanner(pixelTag);
		System.out.println("Pixelspacing = " + pixelTag);
		// The tag text separates its values with one backslash, as in "0.1\0.085", which gives x
		// 0.1 and y 0.085. The regex needs four backslashes in source to match one.
		scanner.useDelimiter("\\\\");
		double xSpacing = Double.parseDouble(scanner.next());
		double ySpacing = Double.parseDouble(scanner.next());
		
		scanner.close();
		return Math.max(xSpacing,ySpacing);
	}
	
	/**
	 * Uses the same lookup order as getPixelSpacing but returns only the first value.
	 */
	protected double getXSpacing(ImagePlus imp)
	{
		String pixelTag = DicomTools.getTag(imp, "0028,0030");
		if(pixelTag==null)
			pixelTag = DicomTools.getTag(imp, "0018,1164");
		if(pixelTag==null)
		{
			//try dcm4che
			String fileName = imp.getOriginalFileInfo().directory + "/" + imp.getOriginalFileInfo().fileName;
			System.out.println(imp.getFileInfo());
			try
			{
				DicomInputStream in = new DicomInputStream(
						new BufferedInputStream(new FileInputStream(new File(fileName))));
				Attributes attribs = in.readDataset(-1, Tag.PixelData);
				in.close();
				return attribs.getSequence(Tag.SharedFunctionalGroupsSequence).get(0)
						.getSequence(Tag.PixelMeasuresSequence).get(0)
						.getDoubles(Tag.PixelSpacing)[0];
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		Scanner scanner = new Scanner(pixelTag);
		scanner.useDelimiter("\\\\");
		double xSpacing = Double.parseDouble(scanner.next());
		return xSpacing;
	}
	
	/**
	 * Uses the same lookup order but returns the second value. The first token is read and
	 * discarded.
	 */
	protected double getYSpacing(ImagePlus imp)
	{
		String pixelTag = DicomTools.getTag(imp, "0028,0030");
		if(pixelTag==null)
			pixelTag = DicomTools.getTag(imp, "0018,1164");
		if(pixelTag==null)
		{
			//try dcm4che
			String fileName = imp.getOriginalFileInfo().directory + "/" + imp.getOriginalFileInfo().fileName;
			System.out.println(fileName);
			try
			{
				DicomInputStream in = new DicomInputStream(
						new BufferedInputStream(new FileInputStream(new File(fileName))));
				Attributes attribs = in.readDataset(-1, Tag.PixelData);
				in.close();
				return attribs.getSequence(Tag.SharedFunctionalGroupsSequence).get(0)
						.getSequence(Tag.PixelMeasuresSequence).get(0)
						.getDoubles(Tag.PixelSpacing)[1];
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		System.out.println(pixelTag);
		Scanner scanner = new Scanner(pixelTag);
		
		scanner.useDelimiter("\\\\");
		
		scanner.next();
		double ySpacing = Double.parseDouble(scanner.next());
		
		return ySpacing;
	}
	
	/**
	 * Each getter reads one header tag of imp through DicomTools, so populateDBValues or a
	 * constructor must have set imp.
	 */
	protected String getCentre()
	{
		return DicomTools.getTag(imp, "0008,0080");
	}
	
	protected String getManufacturer()
	{
		return DicomTools.getTag(imp, "0008,0070");
	}
	
	protected String getDeviceSerialNumber()
	{
		return DicomTools.getTag(imp, "0018,1000");
	}
	
	protected String getManufacturersModelName()
	{
		return DicomTools.getTag(imp, "0008,1090");
	}
	
	protected String getStudyIUID()
	{
		return DicomTools.getTag(imp, "0020,000D");
	}
	
	public String getSOPIUID()
	{
		return DicomTools.getTag(imp, "0008,0018");
	}
	
	/**
	 * Double.parseDouble throws on a null or non-numeric tag.
	 */
	protected Double getKVP()
	{
		return Double.parseDouble(DicomTools.getTag(imp, "0018,0060"));
	}
	
	protected Double getMAS()
	{
		return Double.parseDouble(DicomTools.getTag(imp, "0018,1152"));
	}
	
	/**
	 * All spaces are stripped from the date text.
	 */
	protected String getStudyDate()
	{
		return DicomTools.getTag(imp, "0008,0020").replaceAll(" ", "");
	}
	
	protected String getImageTime()
	{
		return DicomTools.getTag(imp, "0008,0033");
	}
	
	protected Double getThickness()
	{
		return Double.parseDouble(DicomTools.getTag(imp, "0018,11A0"));
	}
	
	protected String getStationName()
	{
		return DicomTools.getTag(imp, "0008,1010");
	}
	
	protected String getOperator()
	{
		return DicomTools.getTag(imp, "0008,1070");
	}
	
	/**
	 * Returns the field itself, not a copy, so changes made by a caller show up in this object.
	 */
	public TreeMap<String, DBValue> getCentreDBValues()
	{
		return centreDBValues;
	}
	
	public TreeMap<String, DBValue> getAcquisitionDBValues()
	{
		return acquisitionDBValues;
	}
	
	public TreeMap<String, DBValue> getImageDBValues()
	{
		return imageDBValues;
	}
	
	/**
	 * Each bound scan moves the processor's ROI, leaving it on the last strip examined. Example:
	 * in a 100-wide image whose columns 0 to 9 and 90 to 99 are zero, minX is 10, maxX is 89 and
	 * the width is 89 - 10 + 1 = 80.
	 */
	public Roi getROIwithoutPadding(ImagePlus imp)
	{
		ImageProcessor ip = imp.getProcessor();
		int minX = getROIminX(ip);
		int maxX = getROImaxX(ip);
		int minY = getROIminY(ip);
		int maxY = getROImaxY(ip);
		
		// bounding box of the rows and columns that are neither empty nor saturated
		Roi roi = new Roi(new Rectangle(minX, minY, maxX - minX + 1, maxY - minY + 1));
		
		return roi;
	}
	
	/**
	 * max is the maximum of the whole image, taken after resetRoi so that no earlier ROI limits
	 * it. A row qualifies when its mean is neither 0 nor that maximum, so rows that are all black
	 * or all at the peak count as padding.
	 */
	private int getROIminY(ImageProcessor ip)
	{
		Rectangle rect;
		ip.resetRoi();
		double max = ip.getStatistics().max;
		for(int j = 0; j < ip.getHeight(); j++)
		{
			rect = new Rectangle(0, j, ip.getWidth(), 1);
			ip.setRoi(rect);
			if(ip.getStatistics().mean != 0 && ip.getStatistics().mean != max)
				return j;
		}
		return 0;
	}
	
	/**
	 * Scans upward from the bottom row with the same test.
	 */
	private int getROImaxY(ImageProcessor ip)
	{
		Rectangle rect;
		ip.resetRoi();
		double max = ip.getStatistics().max;
		for(int j = ip.getHeight() - 1; j >= 0; j--)
		{
			rect = new Rectangle(0, j, ip.getWidth(), 1);
			ip.setRoi(rect);
			if(ip.getStatistics().mean != 0 && ip.getStatistics().mean != max)
				return j;
		}
		return 0;
	}
	
	private int getROIminX(ImageProcessor ip)
	{
		Rectangle rect;
		ip.resetRoi();
		double max = ip.getStatistics().max;
		for(int i = 0; i < ip.getWidth(); i++)
		{
			rect = new Rectangle(i, 0, 1, ip.getHeight());
			ip.setRoi(rect);
			if(ip.getStatistics().mean != 0 && ip.getStatistics().mean != max)
				return i;
		}
		// If no column qualifies, this returns 0, as getROImaxX does: a blank image gives a
		// 1-pixel-wide ROI, as getROIminY and getROImaxY give a 1-pixel-high one.
		return 0;
	}
	
	/**
	 * Scans leftward from the last column with the same test.
	 */
	private int getROImaxX(ImageProcessor ip)
	{
		Rectangle rect;
		ip.resetRoi();
		double max = ip.getStatistics().max;
		for(int i = ip.getWidth() - 1; i >= 0; i--)
		{
			rect = new Rectangle(i, 0, 1, ip.getHeight());
			ip.setRoi(rect);
			if(ip.getStatistics().mean != 0 && ip.getStatistics().mean != max)
				return i;
		}
		return 0;
	}
	
	/**
	 * The default run only prints a marker; Uniformity overrides it.
	 */
	public void run(ImageProcessor ip)
	{
		System.out.println("ran");
	}
	
	/**
	 * Every image type is accepted.
	 */
	public int setup(String command, ImagePlus imp)
	{
		return DOES_ALL;
	}
	

	
	/**
	 * Dividing 20 and 10 by the x spacing of imp gives a margin and a strip width in pixels. At
	 * spacing 0.1 that is 200 and 100 pixels. Each strip is four widths tall and centred on the
	 * middle row, one strip in from each side edge.
	 */
	public boolean isChestWallOnLeft(ImageProcessor ip)
	{
		int midHeight = ip.getHeight() / 2;
		int pixelMargin = (int) (20 / getXSpacing(imp));
		int widthOfRoi = (int) (10 / getXSpacing(imp));
		Roi roi = new Roi(new Rectangle(pixelMargin, midHeight - 4
				* widthOfRoi / 2, widthOfRoi, 4 * widthOfRoi));
		ip.setRoi(roi);
		double leftStdDev = ip.getStatistics().stdDev;
		double leftSignal = ip.getStatistics().mean;
		roi = new Roi(new Rectangle(ip.getWidth() - pixelMargin
				- widthOfRoi, midHeight - 4 * widthOfRoi / 2, widthOfRoi,
				4 * widthOfRoi));
		ip.setRoi(roi);
		double rightStdDev = ip.getStatistics().stdDev;
		double rightSignal = ip.getStatistics().mean;
		
		// A strip with zero spread decides the answer for the other side. The right strip is
		// checked first, so two flat strips give true.
		if(rightStdDev == 0)
			return true;
		else if(leftStdDev == 0)
			return false;
		
		// The difference is a percentage of the average of both means. Left 300 and right 200 give
		// 100 * 100 / 250 = 40, which is not above 40, so the spread comparison decides.
		double percentDiffSignal = 100 * (leftSignal - rightSignal)
				/ ((rightSignal + leftSignal) / 2);
		System.out.println(percentDiffSignal);
		if(percentDiffSignal > 40)
			return false;
		if(percentDiffSignal < -40)
			return true;
		
		// Otherwise this returns true when the right strip varies more than the left.
		return rightStdDev > leftStdDev;
	}
	
	/**
	 * Subclasses compute their measurements from the processor here.
	 */
	public abstract void doAnalysis(ImageProcessor ip);
	
	/**
	 * The tag is looked up by its dictionary name, not by a "gggg,eeee" string.
	 */
	protected String getSOPClassUID()
	{
		ElementDictionary dic = ElementDictionary.getDictionary();
		return DicomTools.getTag(imp, dic.nameOf(Tag.SOPClassUID));
	}
	
	protected String getModality()
	{
		ElementDictionary dic = ElementDictionary.getDictionary();
		// Uses the same dictionary-name lookup as getSOPClassUID.
		return DicomTools.getTag(imp, dic.nameOf(Tag.Modality));
	}
	
	
}
