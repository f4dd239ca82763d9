/*
 * Reads 16-bit frames straight out of a multi-frame DICOM file by byte offset. dcm4che parses the
 * header up to the pixel data to get Rows, Columns and the stream position, and frame k lies k
 * times 2*rows*columns bytes past that position, decoded little endian. VirtualStack reads one
 * frame from disk per request, and PartialStack copies a range of frames into memory when it is
 * built. run splits every file in a folder into single-frame DICOM files, one folder per frame.
 * Each path first checks the transfer syntax with isFileOK.
 */
package org.renrivex.renrivexTools.sliceHack;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.GenericDialog;
import ij.io.FileInfo;
import ij.plugin.DICOM;
import ij.plugin.PlugIn;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

import java.awt.TextField;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Vector;

import javax.swing.JFileChooser;

import org.dcm4che.data.Attributes;
import org.dcm4che.data.Tag;
import org.dcm4che.data.VR;
import org.dcm4che.io.DicomInputStream;
import org.dcm4che.io.DicomOutputStream;
import org.dcm4che.util.UIDUtils;

/*
 * Open a dicom file and display as a virtual stack
 * Useful for displaying tomograms without opening all slices into RAM
 */

public class SliceHack implements PlugIn {

	/**
	 * Opens frames 10 through 19 of a fixed file in memory and shows them, outside the plugin's
	 * run path.
	 */
	public static void main(String args[]) throws IOException {
		File file = new File("/home/user/Desktop/ProbFile/IM2");
		System.out.println(file);
		ImagePlus imp = new SliceHack().doPartialFileOpen(file,10,20);
		imp.show();
	}

	/**
	 * Shows a file chooser and opens the chosen file as a disk-backed stack; a cancelled chooser
	 * opens nothing, and an unsupported transfer syntax stops it with the RuntimeException from
	 * isFileOK.
	 */
	public void doVirtualFileOpen() throws IOException {
		JFileChooser jChooser = new JFileChooser();
		jChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		if (jChooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION)
			return;
		File file = jChooser.getSelectedFile();
		isFileOK(file);
		System.out.println(file);
		System.out.println("Hello World!");
		VirtualStack stack = getVirtualStack(file);
		ImagePlus imp = new ImagePlus();
		// ImageJ's DICOM reader opens the file a second time only for its header text, stored as
		// the Info property; the pixels come from the stack.
		FileInputStream is = new FileInputStream(file);
		DICOM dcm = new DICOM(is);
		System.out.println(dcm.getInfo(file.getAbsolutePath()));
		imp.setProperty("Info", dcm.getInfo(file.getAbsolutePath()));
		is.close();
		imp.setProperty("Name", file.getName());
		imp.setTitle(file.getName());
		imp.setStack(stack);
		imp.show();
	}

	/**
	 * Loads frames min to max-1 into memory. Returns null, after showing the error, if reading
	 * the file fails.
	 */
	public ImagePlus doPartialFileOpen(File file, int min, int max)
			throws IOException {
		isFileOK(file);
		try {
			DicomInputStream in = new DicomInputStream(
					new BufferedInputStream(new FileInputStream(file)));
			// Stopping at PixelData parses only the header; a missing Rows or Columns gives 0.
			Attributes attribs = in.readDataset(-1, Tag.PixelData);
			in.close();
			int height = attribs.getInt(Tag.Rows, 0);
			int width = attribs.getInt(Tag.Columns, 0);
			System.out.println(file);
			System.out.println("Hello World!");
			PartialStack stack = new PartialStack(file, min, max, width, height);
			ImagePlus imp = new ImagePlus();
			FileInputStream is = new FileInputStream(file);
			DICOM dcm = new DICOM(is);
			System.out.println(dcm.getInfo(file.getAbsolutePath()));
			imp.setProperty("Info", dcm.getInfo(file.getAbsolutePath()));
			is.close();
			imp.setProperty("Name", file.getName());
			// A fresh FileInfo gives the image an original-file record, which then holds the file
			// name and directory.
			imp.setFileInfo(new FileInfo());
			imp.getOriginalFileInfo().fileName = file.getName();
			imp.getOriginalFileInfo().directory = file.getParent();
			imp.setTitle(file.getName());
			imp.setStack(stack);
			imp.show();
			return imp;
		} catch (IOException e) {
			e.printStackTrace();
			IJ.error(e.getMessage());
		}
		return null;
	}

	/**
	 * Orders the two entries so either order works, e.g. 7 and 3 give frames 3 through 7
	 * inclusive, then converts each of those frames of every regular file in the chosen folder.
	 */
	public void run(String arg) {
		GenericDialog genDia = new GenericDialog("Select analysis type");
		genDia.addNumericField("Slice-min", 0, 0);
		genDia.addNumericField("Slice-max", 0, 0);
		genDia.showDialog();
		Vector<TextField> fields = genDia.getNumericFields();
		int slice0 = (int) Double.parseDouble(fields.get(0).getText());
		int slice1 = (int) Double.parseDouble(fields.get(1).getText());
		int minSlice = Math.min(slice0, slice1);
		int maxSlice = Math.max(slice0, slice1);
		JFileChooser jChooser = new JFileChooser();
		jChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		if (jChooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION)
			return;
		File dir = jChooser.getSelectedFile();
		int i = 0;
		for (File f : dir.listFiles()) {
			// The fraction is taken before i is incremented, so it runs from 0 up to
			// (count-1)/count.
			IJ.showProgress(((double) i) / dir.listFiles().length);
			i++;
			if (f.isFile()) {
				// An unsupported file throws from isFileOK and ends the whole loop, while an
				// IOException on one frame is printed and the next frame is tried.
				isFileOK(f);
				for (int slice = minSlice; slice <= maxSlice; slice++)
					try {
						btoToMammo(f, slice);
					} catch (IOException e) {
						e.printStackTrace();
					}
			}
		}
	}

	/**
	 * Opens the file afresh on each call, so every frame read costs an open plus a skip to the
	 * offset.
	 */
	private byte[] pullBytes(File f, long off, int len) throws IOException {
		FileInputStream in = new FileInputStream(f);
		byte[] b = new byte[len];
		in.skip(off);
		in.read(b);
		in.close();
		return b;
	}

	/**
	 * Accepts only the two uncompressed little endian DICOM transfer syntaxes, as the pixels are
	 * read little endian. Others show an error and throw a RuntimeException; an IOException while
	 * reading is only printed.
	 */
	private void isFileOK(File file) {
		try {
			DicomInputStream in = new DicomInputStream(file);
			Attributes attribs = in.getFileMetaInformation();
			String ts = attribs.getString(Tag.TransferSyntaxUID);
			in.close();
			boolean supported = ts.equals("1.2.840.10008.1.2.1")
					|| ts.equals("1.2.840.10008.1.2");
			if (!supported) {
				IJ.error("Unsupported transfer syntax for file:"
						+ file.getName());
				throw new RuntimeException();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes 0-based frame slice of btoFile as a new single-frame DICOM file with the same name in
	 * a sibling folder, e.g. slice 3 of dir/IM2 goes to dir/Mammo3/IM2, and returns that file.
	 */
	private File btoToMammo(File btoFile, long slice) throws IOException {
		File dir = new File(btoFile.getParent() + "/Mammo"
				+ Long.toString(slice) + "/");
		dir.mkdirs();
		File mammoFile = new File(btoFile.getParent() + "/Mammo"
				+ Long.toString(slice) + "/" + btoFile.getName());
		DicomOutputStream out = new DicomOutputStream(mammoFile);
		DicomInputStream in = new DicomInputStream(btoFile);
		Attributes attribs = in.readDataset(-1, Tag.PixelData);
		int rows = attribs.getInt(Tag.Rows, 0);
		int columns = attribs.getInt(Tag.Columns, 0);
		// Two bytes per pixel: a 100 by 200 frame is 40000 bytes, and slice 3 starts 120000 bytes
		// past the pixel-data position.
		int len = 2 * rows * columns;
		long lenSlice = 2 * rows * columns * slice;
		System.out.println(len);
		// The position where header parsing stopped is taken as the start of the pixel values.
		byte[] pixelBytes = pullBytes(btoFile, in.getPosition() + lenSlice,
				len);
		String pixelSpacing = null;
		// falls back to the shared functional group when there is no per-frame entry
		try {
			pixelSpacing = attribs.getSequence(Tag.PerFrameFunctionalGroupsSequence).get((int)slice).getSequence(Tag.PixelMeasuresSequence).get(0).getString(Tag.PixelSpacing);
		} catch (NullPointerException e) {
			pixelSpacing = attribs.getSequence(Tag.SharedFunctionalGroupsSequence).get(0).getSequence(Tag.PixelMeasuresSequence).get(0).getString(Tag.PixelSpacing);
		}
		// The new dataset carries only a fixed SOP class, a fresh instance UID, size and bit depth
		// copied from the source, the spacing, a character set, the study date and this frame's
		// pixels.
		Attributes mammoDcmO = new Attributes();
		mammoDcmO.setString(Tag.SOPClassUID, VR.UI,
				"1.2.840.10008.5.1.4.1.1.1.2.1");
		mammoDcmO.setString(Tag.SOPInstanceUID, VR.UI,
				UIDUtils.createUID());
		mammoDcmO.addSelected(attribs, Tag.Rows, Tag.Columns,
				Tag.BitsAllocated, Tag.BitsStored);
		// The one spacing value read is written for both directions, joined by DICOM's backslash
		// multi-value separator.
		mammoDcmO.setString(Tag.PixelSpacing, VR.DS, pixelSpacing + "\\"
				+ pixelSpacing);
		mammoDcmO.setString(Tag.SpecificCharacterSet, VR.CS, "ISO_IR 100");
		mammoDcmO.setString(Tag.StudyDate, VR.DA,
				attribs.getString(Tag.StudyDate));
		mammoDcmO.setBytes(Tag.PixelData, VR.OW, pixelBytes);
		// The output always declares explicit VR little endian, whatever the source syntax, and
		// the new object's UIDs; the meta information is written before the dataset.
		Attributes metaInfo = in.readFileMetaInformation();
		metaInfo.setString(Tag.TransferSyntaxUID, VR.UI,
				"1.2.840.10008.1.2.1");
		metaInfo.setString(Tag.MediaStorageSOPClassUID, VR.UI,
				mammoDcmO.getString(Tag.SOPClassUID));
		metaInfo.setString(Tag.MediaStorageSOPInstanceUID, VR.UI,
				mammoDcmO.getString(Tag.SOPInstanceUID));
		metaInfo.writeTo(out);
		in.close();
		mammoDcmO.writeTo(out);
		out.finish();
		out.flush();
		out.close();
		return mammoFile;
	}

	public VirtualStack getVirtualStack(File file) throws IOException {
		return new VirtualStack(file);
	}

	/**
	 * Holds no pixels: its size comes from the file length, and each request for 1-based slice n
	 * reads that frame from disk; writes, labels and trimming are ignored.
	 */
	class VirtualStack extends ImageStack {
		static final int INITIAL_SIZE = 100;
		String path;
		int nSlices;
		String[] names;
		private File file;
		/**
		 * Byte offset where header parsing stopped, used as the start of frame 1; it stays 0 if
		 * the header read fails.
		 */
		private long pos;
		private int rows;
		private int columns;

		public VirtualStack(File file) {
			this.file = file;
			try {
				DicomInputStream in;
				in = new DicomInputStream(new BufferedInputStream(
						new FileInputStream(file)));
				Attributes attribs = in.readDataset(-1, Tag.PixelData);
				System.out.println(pos);
				pos = in.getPosition();
				in.close();
				rows = attribs.getInt(Tag.Rows, 0);
				columns = attribs.getInt(Tag.Columns, 0);
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The frame count needs rows, columns and pos, so it must follow the header read.
			nSlices = getNSlices(file);
			getProcessor(1);
		}

		@Override
		public Object getPixels(int n) {
			try {
				// Slice n starts n - 1 frame lengths past pos; the frame length is widened to long
				// before it is multiplied by n - 1.
				long lenSlice = (long) (2 * rows * columns) * (n - 1);
				int len = 2 * rows * columns;
				byte[] pixelBytes = pullBytes(file, pos + lenSlice, len);
				// Two bytes form each little endian short, matching the syntaxes isFileOK accepts;
				// any exception makes this return null.
				short[] shorts = new short[pixelBytes.length / 2];
				ByteBuffer.wrap(pixelBytes).order(ByteOrder.LITTLE_ENDIAN)
						.asShortBuffer().get(shorts);
				System.gc();
				return shorts;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		/**
		 * Returns the number of whole frames after pos: 25 full frames give 25. If Rows
		 * or Columns is 0, len is 0 and the division throws an ArithmeticException, which is not
		 * caught here.
		 */
		private int getNSlices(File file) {
			int len;
			DicomInputStream in;
			try {
				in = new DicomInputStream(file);
				len = 2 * rows * columns;
				long n = file.length() - pos;
				n = n / len;
				System.out.println(n);
				System.out.println(len);
				in.close();
				return (int) n;
			} catch (IOException e) {
				e.printStackTrace();
			}
			return 0;
		}

		@Override
		public ImageProcessor getProcessor(int n) {
			try {
				long lenSlice = (long) (2 * rows * columns) * (n - 1);
				int len = 2 * rows * columns;
				System.out.println(pos);
				System.out.println(lenSlice);
				System.out.println(Long.MAX_VALUE);
				byte[] pixelBytes = pullBytes(file, pos + lenSlice, len);
				// ShortProcessor takes width first, so columns comes before rows.
				ImageProcessor ip = new ShortProcessor(columns, rows);
				short[] shorts = new short[pixelBytes.length / 2];
				ByteBuffer.wrap(pixelBytes).order(ByteOrder.LITTLE_ENDIAN)
						.asShortBuffer().get(shorts);
				ip.setPixels(shorts);
				System.gc();
				return ip;
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		public void setPixels(Object pixels, int n) {
			System.out.println("Called");
		}

		@Override
		public int getSize() {
			return nSlices;
		}

		/**
		 * Labels are only the slice index as text, e.g. "4".
		 */
		public String getSliceLabel(int n) {
			return Integer.toString(n);
		}

		/**
		 * No array of slices exists, as every slice is read from disk on request.
		 */
		public Object[] getImageArray() {
			return null;
		}

		public void setSliceLabel(String label, int n) {
		};

		public boolean isVirtual() {
			return true;
		}
		public void trim(){
			
		}
	}
	
	/**
	 * Copies frames min through max-1 into ordinary in-memory slices when it is built, after which
	 * it works as a regular ImageStack. The super(width, height) call sets the size that the added
	 * processors must match.
	 */
	class PartialStack extends ImageStack{
		String path;
		int nSlices;
		String[] names;
		private File file;
		private long pos;
		private int rows;
		private int columns;

		public PartialStack(File file,int min, int max, int width, int height) {
			super(width, height);
			this.file = file;
			try {
				DicomInputStream in;
				in = new DicomInputStream(new BufferedInputStream(
						new FileInputStream(file)));
				Attributes attribs = in.readDataset(-1, Tag.PixelData);
				System.out.println(pos);
				pos = in.getPosition();
				in.close();
				rows = attribs.getInt(Tag.Rows, 0);
				columns = attribs.getInt(Tag.Columns, 0);
			} catch (IOException e) {
				e.printStackTrace();
			}
			// This field is not read by getSize, which is inherited and counts the slices actually
			// added.
			nSlices = (max-min);
			loadSlices(min,max);
		}

		private void loadSlices(int min,int max) {
			// Frames here are 0-based: i = 10 reads from pos plus 10 frame lengths, unlike
			// VirtualStack's 1-based n. A frame whose read fails is skipped, so the stack can end
			// with fewer than max-min slices.
			for(int i=min;i<max;i++){
				IJ.showProgress(((double)(i-min))/(max-min));
				try{
				long lenSlice = (long) (2 * rows * columns) * i;
				int len = 2 * rows * columns;
				System.out.println(pos);
				System.out.println(lenSlice);
				System.out.println(Long.MAX_VALUE);
				byte[] pixelBytes = pullBytes(file, pos + lenSlice, len);
				ImageProcessor ip = new ShortProcessor(columns, rows);
				short[] shorts = new short[pixelBytes.length / 2];
				ByteBuffer.wrap(pixelBytes).order(ByteOrder.LITTLE_ENDIAN)
						.asShortBuffer().get(shorts);
				ip.setPixels(shorts);
				addSlice(ip);
				System.gc();
				}
			catch (IOException e) {
				e.printStackTrace();
			}
			}
		}
	}
}
