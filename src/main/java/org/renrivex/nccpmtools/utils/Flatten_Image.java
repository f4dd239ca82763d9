/*
 * Flattens the background of a folder of 16-bit DICOM images by dividing each one by a low-pass
 * estimate of itself. setup records the selected image, its ROI (the whole image if none is set)
 * and its folder. run hands over to doAnalysis, which opens each entry of that folder, crops it
 * with the same ROI and calls filtering. filtering pads the crop to a power-of-two square whose
 * border setPadded fills with a fade-out, multiplies its Hartley transform by a Butterworth
 * low-pass mask, and returns the smoothed crop through doInverseTransform. doAnalysis then
 * rescales each pixel by that smoothed image and writes the original header with the new pixels
 * into a Flat subfolder.
 */
package org.renrivex.nccpmtools.utils;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.Roi;
import ij.io.Opener;
import ij.plugin.filter.PlugInFilter;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.FHT;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.io.DicomInputHandler;
import org.dcm4che2.io.DicomInputStream;
import org.dcm4che2.io.DicomOutputStream;
import org.dcm4che2.io.StopTagInputHandler;
import org.renrivex.renrivexTools.core.Analysis;

/*
 * Adapts the FFT filtering of ImageJ to flatten tomosynthesis images
 * of the CDMAM phantom.
 */
public class Flatten_Image extends  Analysis  implements PlugInFilter {
        
       
        /**
         * Set in setup from the image the plugin was run on. The ROI crops every file of the
         * folder, and doInverseTransform reads imp for the output title and for a fallback bit
         * depth.
         */
        private ImagePlus imp;
        private Roi roi;
        private String startingDir;
	
        public Flatten_Image() {
		}
        public Flatten_Image(ImagePlus imp){
            super(imp);
        }
	
	 /**Inverse transform of the filtered FHT, cropped back to the original region. */
	private ImagePlus doInverseTransform(FHT fht,int posX,int posY,int width,int height) {
		// Works on a copy, so the caller's FHT keeps its filtered spectrum in the frequency
		// domain.
		fht = fht.getCopy();
		fht.inverseTransform();
		fht.resetMinAndMax();
		// The inverse holds the whole padded square; this ROI cuts out the region where filtering
		// inserted the crop, so the output has the crop's width and height.
		fht.setRoi(posX, posY, width, height);
		ImageProcessor ip3 = fht.crop();
		// filtering always sets originalBitDepth from the image it processes; the imp field is
		// used only when that value is 0 or below.
		int bitDepth = fht.originalBitDepth>0?fht.originalBitDepth:imp.getBitDepth();
		switch (bitDepth) {
			// 8-bit output is rescaled into 0-255, while 16-bit output is converted without
			// rescaling.
			case 8: ip3 = ip3.convertToByte(true); break;
			case 16: ip3 = ip3.convertToShort(false); break;
			case 24: // color
				if (fht.rgb==null||ip3==null) {
					IJ.error("FFT", "Unable to set brightness");
					return null;
				}
				// For colour input, the filtered float result becomes the brightness of a copy of
				// the stored RGB image, and rgb is then cleared on this copied FHT.
				ColorProcessor rgb = (ColorProcessor)fht.rgb.duplicate();
				rgb.setBrightness((FloatProcessor)ip3);
				ip3 = rgb;
				fht.rgb = null;
				break;
		}
		if (bitDepth!=24 && fht.originalColorModel!=null)
			ip3.setColorModel(fht.originalColorModel);
		String title = imp.getTitle();
		// Strips a leading "FFT of ", which is 7 characters, so a title "FFT of a.dcm" gives
		// "Inverse FFT of a.dcm".
		if (title.startsWith("FFT of "))
			title = title.substring(7, title.length());
		return new ImagePlus("Inverse FFT of " +title, ip3);
			
	}
	/**Return a Butterworth low-pass mask, placed at (posX, posY) in a size x size image.
	   
	*/
	private ByteProcessor Butterworth(int n, int posX, int posY, int width,int height,int threshold,int size) {
			ByteProcessor ip = new ByteProcessor(width,height);
			double value = 0.0;
			double d = 0.0;
			// The centre sits at (width/2+1, height/2+1); for a 1000 x 800 crop that is (501,
			// 401).
			int xc = width/2+1;
			int yc = height/2+1;
                        
			for (int y=0; y<height; y++) {
				for (int x=0; x<width; x++) {
					d = 1.0*(x-xc)*(x-xc)+(y-yc)*(y-yc);
					d = Math.sqrt(d);
                                        double parz = Math.pow(d/threshold, 2*n);
                                        // The gain is 255/(1+(d/threshold)^(2n)). That is 255 at
                                        // the centre and 255/2 at d = threshold; for n = 4 it is
                                        // 255/257, about 1, at d = 2*threshold.
                                        value = 255.0*(1.0/(1 + parz));
					ip.putPixelValue(x, y, value);	
				}
			}
                        // The mask block goes at the crop's offset inside a size x size square,
                        // and cells outside it keep what fill() wrote.
                        ByteProcessor ip2 = new ByteProcessor(size, size);
                        ip2.fill();
                        ip2.insert(ip, posX, posY);
			return ip2;
	}
        /**
         * Fills each pixel of the padded square that lies outside the inserted crop, working on ip
         * in place and returning it. Corner regions fade from a 3x3 background mean near the
         * matching crop corner. Edge bands fade from the brighter of the two outermost crop pixels
         * in the same row or column. Both fall linearly toward 0 with distance from the crop, so
         * the crop must already be inserted at (posXcdmam, posYcdmam).
         */
        private ImageProcessor setPadded(ImageProcessor ip, ImageProcessor ipInserted, int posXcdmam, int posYcdmam){
                int cdmamWidth = ipInserted.getWidth();
                int cdmamHeight = ipInserted.getHeight();
                int mean = (int) ipInserted.getStatistics().min;
                
                // The fade target is 0: t = 0 at the crop border keeps the border value, and t = 1
                // reaches 0.
                mean = 0;
                Rectangle rect = new Rectangle(posXcdmam, posYcdmam, ipInserted.getWidth(), ipInserted.getHeight());
                // Corner distances are scaled by the larger of the two offsets, edge distances by
                // the offset on their own axis.
                int maxWH = Math.max(posXcdmam, posYcdmam);
                int x0 = posXcdmam;
                int y0 = posYcdmam;
                int x1 = x0 + cdmamWidth - 1;
                int y1 = y0 + cdmamHeight - 1;
                // extract background info around the corners of the CDMAM
                ip.setRoi(x0+4, y0+4, 3, 3);
                int topLeftMean = (int) ip.getStatistics().mean;
                ip.setRoi(x0+4, y1-4, 3, 3);
                int bottomLeftMean = (int) ip.getStatistics().mean;
                ip.setRoi(x1-4, y1-4, 3, 3);
                int bottomRightMean = (int) ip.getStatistics().mean;
                ip.setRoi(x1-4, y0+4, 3, 3);
                int topRightMean = (int) ip.getStatistics().mean;
                
                
                // fill the padding with values extrapolated from the corners and edges
                for(int i=0; i < ip.getWidth(); i++){
                    for(int j=0; j < ip.getHeight(); j++){
                        
                        // Pixels inside the crop rectangle are left unchanged.
                        if(!rect.contains(new Point(i, j))){
                           if (i < x0 & j < y0){
                               // Example: with x0 = 12, y0 = 112, maxWH = 112 and a mean of 1000,
                               // pixel (6, 56) lies about 56.3 from the corner, so t is about 0.50
                               // and the value is about 497.
                               double t = Math.sqrt((i-x0)*(i-x0)+(j-y0)*(j-y0)) / maxWH;
                               int pixelValue = (int) (topLeftMean * (1 - t) + t * mean);
                               ip.putPixel(i, j, pixelValue);
                           } else if(i < x0 & j > y1 ){
                               double t = Math.sqrt((i-posXcdmam)*(i-posXcdmam)+(j-y1)*(j-y1)) / maxWH;
                               int pixelValue = (int) (bottomLeftMean * (1 - t) + t * mean);
                               ip.putPixel(i, j, pixelValue);
                           } else if(i > x1 & j > y1 ){
                               double t = Math.sqrt((i-x1)*(i-x1)+(j-y1)*(j-y1)) / maxWH;
                               int pixelValue = (int) (bottomRightMean * (1 - t) + t * mean);
                               ip.putPixel(i, j, pixelValue);
                           } else if (i > x1 & j < y0){
                               double t = Math.sqrt((i-x1)*(i-x1)+(j-y0)*(j-y0)) / maxWH;
                               int pixelValue = (int) (topRightMean * (1 - t) + t * mean);
                               ip.putPixel(i, j, pixelValue);
                           } else if(i  < x0 & j >= y0 & j <= y1){
                               // Left band: with posXcdmam = 12, column 6 gets half of the
                               // brighter of the first two crop pixels in its row, and column 0
                               // gets 0.
                               double t = Math.sqrt((i-x0)*(i-x0))/posXcdmam;
                               int pixelToExtrapolate = Math.max(ip.getPixel(x0,j), ip.getPixel(x0+1,j));
                               int pixelValue = (int) (pixelToExtrapolate * (1 - t) + t * mean);
                               ip.putPixel(i, j, pixelValue);
                           }else if( i > x1 & j >= y0 & j <= y1){
                               double t = Math.sqrt((i-x1)*(i-x1))/posXcdmam;
                               int pixelToExtrapolate = Math.max(ip.getPixel(x1,j), ip.getPixel(x1-1,j));
                               int pixelValue = (int) (pixelToExtrapolate * (1 - t) + t * mean);
                               ip.putPixel(i, j, pixelValue); 
                           } else if (i >= x0 & i <= x1 & j < y0){
                               double t = Math.sqrt((j-y0)*(j-y0))/posYcdmam;
                               // The top band uses the brighter of the crop's first two rows in
                               // this column.
                               int pixelToExtrapolate = Math.max(ip.getPixel(i,y0), ip.getPixel(i,y0+1));
                               int pixelValue = (int) (pixelToExtrapolate * (1 - t) + t * mean);
                               ip.putPixel(i, j, pixelValue);
                           } else if (i >= x0 & i <= x1 & j > y1){
                               double t = Math.sqrt((j-y1)*(j-y1))/posYcdmam;
                               int pixelToExtrapolate = Math.max(ip.getPixel(i,y1), ip.getPixel(i,y1-1));
                               int pixelValue = (int) (pixelToExtrapolate * (1 - t) + t * mean);
                               ip.putPixel(i, j, pixelValue);
                           }
                        }
                         
                    }
                }
                return ip;
        }
        
	/**
	 * Returns a low-pass estimate of the ROI of imp, the same size as that ROI. The crop is padded
	 * to a power-of-two square, since ImageJ's FHT needs one, and setPadded fills the border. The
	 * transform is then multiplied by an order-4 Butterworth mask, and doInverseTransform cuts the
	 * result back out at the crop's place.
	 */
	public ImagePlus filtering(ImagePlus imp) {
		
               
                // Applies the ROI recorded in setup, so every file is cropped at the same place.
                imp.setRoi(roi);
                ImageProcessor cdmamCrop = imp.getProcessor().crop(); 
                int cdmamWidth = cdmamCrop.getWidth();
                int cdmamHeight = cdmamCrop.getHeight();
                
		// dim is half the shorter side of the crop.
		int dim = 0;
		if (cdmamWidth != cdmamHeight) {
			dim = Math.min(cdmamWidth,cdmamHeight)/2;
		} else {
			dim = cdmamWidth/2;
		}
		double thresholdIn_mm = 5.0;
		double pixelSpacing = getPixelSpacing(imp);
                // Example: a 1000 x 800 crop with 0.1 mm pixels gives dim = 400,
                // thresholdIn_pixels = 50 and threshold = 8, with truncation at both steps. A
                // spacing above 5 mm makes thresholdIn_pixels 0, and the next line then throws
                // ArithmeticException.
                int thresholdIn_pixels = (int)(thresholdIn_mm/pixelSpacing);
		int threshold = dim/thresholdIn_pixels;
                System.out.println(thresholdIn_pixels);
		int order = 4;
		
                //Padding image to the smallest power of 2 containing cdmamCrop
                int maxN = Math.max(cdmamWidth, cdmamHeight);
                int size; 
               // Finds the smallest power of two, at least 2, that is not below maxN; 1000 gives
               // 1024.
               for (size=2; size<maxN; size*=2);
               // Integer division centres the crop, rounding down: (1024 - 1000)/2 = 12 and (1024
               // - 800)/2 = 112.
               int posXcdmam = Math.round((size - cdmamWidth)/2);
               int posYcdmam = Math.round((size - cdmamHeight)/2);
                ImageProcessor ipPadded = cdmamCrop.createProcessor(size, size);
                ipPadded.fill();                
                // setPadded reads the crop's edge pixels, so the crop must be inserted first.
                ipPadded.insert(cdmamCrop, posXcdmam, posYcdmam);
                // pad extrapolating real data background to the external areas
                ipPadded = setPadded(ipPadded, cdmamCrop, posXcdmam, posYcdmam);
                ipPadded.insert(cdmamCrop, posXcdmam, posYcdmam);
               // set FHT image
                FHT fht = new FHT(ipPadded);
                
		fht.originalColorModel = cdmamCrop.getColorModel();
                
		// Records the bit depth and colour model so that doInverseTransform can convert the result
		// back.
		fht.originalBitDepth = imp.getBitDepth();
		
		fht.transform();
                ByteProcessor ipFilter = Butterworth(order,posXcdmam,posYcdmam,cdmamWidth, cdmamHeight,threshold,size);
             
		// swapQuadrants moves the mask's centre to the corners, where the unswapped FHT keeps its
		// low frequencies, so the mask lines up with the spectrum pixel for pixel.
		fht.swapQuadrants(ipFilter);
		 byte[] pixels_id = (byte[])ipFilter.getPixels();
		 float[] pixels_fht = (float[])fht.getPixels();
		// Each coefficient is scaled by mask/255, so 255 keeps it and 0 removes it.
		for (int i=0; i<size*size; i++) {
			pixels_fht[i] = (float)(pixels_fht[i]*(pixels_id[i]&0xff)/255.0);
		}	
	    
		// The power spectrum of the filtered transform goes into imp2 with the FHT attached; the
		// value returned is the inverse transform below.
		ImageProcessor mask = fht.getPowerSpectrum();
		ImagePlus imp2 = new ImagePlus("inverse FFT of "+imp.getTitle(), mask);
		imp2.setProperty("FHT", fht);
		imp2.setCalibration(imp.getCalibration());
		return doInverseTransform(fht,posXcdmam,posYcdmam,cdmamWidth, cdmamHeight);
	}
         @Override
        public void run(ImageProcessor ip){
            
                doAnalysis(ip);
            
            
        }
	
	/**
	 * ImageJ calls this before run. It records the image, its ROI (or a ROI covering the whole
	 * image) and the folder the image was opened from. DOES_ALL accepts every image type.
	 */
	@Override
    public int setup(String arg, ImagePlus imp) {
    this.imp = imp;
    roi = imp.getRoi();
    if(roi == null){
        roi = new Roi(0,0, imp.getWidth(), imp.getHeight());
    }
    startingDir = imp.getOriginalFileInfo().directory;
    return  DOES_ALL;
        
    }
        /**
         * Processes each entry of the starting folder in turn and writes each result as "flat" +
         * name into startingDir/Flat. An entry that throws outside the inner try blocks is
         * reported as not processed, and the loop moves on. System.gc runs after each entry.
         */
        @Override
        public void doAnalysis(ImageProcessor ip) {
            ImagePlus filteredImage;
            File flatDir = new File(startingDir + "/Flat/");
            // mkdir leaves an existing Flat folder alone. The folder is created before the
            // listing, so the listing includes it too.
            flatDir.mkdir();
            int p = 0;
        
            File[] files = new File(startingDir).listFiles();
            for(File f : files){
                IJ.showProgress((double)p / files.length);
                p++;
                try {
                    
                    Opener opener = new Opener();
                    // This local image shadows the field; doInverseTransform still reads the field
                    // set in setup.
                    ImagePlus imp = opener.openImage(f.getAbsolutePath());
                    filteredImage = filtering(imp);
                    //creates Dicom from image
                    
                    DicomInputStream dis = new DicomInputStream(f);
                    DicomObject dcmOb;
                    try{
                        // Reading stops at the pixel data tag, so dcmOb holds only the header
                        // elements, to which the new pixels are added below.
                        DicomInputHandler handler = new StopTagInputHandler(Tag.PixelData);
                        dis.setHandler(handler);
                        dcmOb = dis.readDicomObject();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                        // Only this file is passed over; the loop goes on with the next one.
                        continue;
                    }finally{
                        dis.close();
                    }
                    //reset values of pixels
                    
                    imp.setRoi(roi);
                    // Cropped again with the same ROI, so its pixels line up one to one with the
                    // filtered image.
                    ImageProcessor croppedProcessor = imp.getProcessor().crop();
                    
                    ImagePlus croppedImage = new ImagePlus();
                    croppedImage.setProcessor(croppedProcessor);
                    // The cast needs 16-bit pixels; other types throw ClassCastException, which
                    // the outer catch reports.
                    short[] pixels = (short[])croppedProcessor.getPixels();                   
                    byte[] bytes = new byte[pixels.length * 2];
                    
                    double calval = filteredImage.getStatistics().max;
                    //set littleEndian or bigEndian
                    boolean littleEndian = false;
                    boolean bigEndian = true;
                    for(int i = 0; i < pixels.length; i++){
                            
                            // Each pixel is divided by filtered/max, which is 1 where the filtered
                            // background peaks. For example, pixel 1000, filtered 800 and max 1000
                            // give 1250. Pixels are read unsigned; the short cast wraps results
                            // above 65535.
                            double cal = filteredImage.getProcessor().getPixel(i%filteredImage.getWidth(), i/filteredImage.getWidth())/calval;
                            pixels[i] = (short)((pixels[i] & 0xffff) / cal);
                            if(littleEndian) {
                                    bytes[2*i] = (byte)(pixels[i] & 0xff);
                                    bytes[2*i + 1] = (byte) ((pixels[i] >> 8) & 0xff);
                            } else if(bigEndian) {
                                    bytes[2*i + 1] = (byte)(pixels[i] & 0xff);
                                    bytes[2*i] = (byte)((pixels[i] >> 8) & 0xff);
                            }
                    }
                    try{

                        // Rows and Columns are set to the crop size, because only the crop's
                        // pixels are written. A write failure shows an error, and the loop carries
                        // on.
                        dcmOb.putInt(Tag.Columns, dcmOb.vrOf(Tag.Columns), filteredImage.getWidth());
                        dcmOb.putInt(Tag.Rows, dcmOb.vrOf(Tag.Rows), filteredImage.getHeight());
                        dcmOb.putShorts(Tag.PixelData, dcmOb.vrOf(Tag.PixelData), pixels);
                        DicomOutputStream dout = new DicomOutputStream(new File(flatDir.getAbsolutePath() + "/" + "flat" +  f.getName()));
                        dout.writeDicomFile(dcmOb);
                        dout.close();
                       
                    } catch(Exception e){
                        IJ.error(e.getMessage());
                    }
                    // Closes the image opened for this entry.
                    imp.close();
                    
                }catch (Exception e){
                    e.printStackTrace();
                    System.out.println("File not processed " + f.getName());
                }
                System.gc();
            }
           
            
        }
        
        
}
