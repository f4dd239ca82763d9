/*
 * Tests SliceHack, DicomVSOpener and DicomPartialOpener on an enhanced five-frame file that
 * makeFile writes into a tomo folder before each test, answering their file choosers and
 * GenericDialogs through TestIJ. Frame values are 1000 * (n + 1) + x, so reading pixel (7, 5)
 * tells which frame a slice came from: 1007 for the first, 5007 for the fifth.
 */
package org.renrivex.renrivexTools.sliceHack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import ij.IJ;
import ij.ImagePlus;
import ij.util.DicomTools;

import java.io.File;

import javax.swing.JFileChooser;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.renrivex.common.TestDicom;
import org.renrivex.common.TestIJ;

import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.FileMetaInformation;
import com.pixelmed.dicom.TransferSyntax;

public class SliceHackTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	
	/**
	 * Rewritten before each test into that test's own temporary folder.
	 */
	private File file;
	
	@BeforeClass
	public static void startImageJ()
	{
		TestIJ.start();
	}
	
	/**
	 * An enhanced 64 x 48 file of 5 frames; pixel x of frame n is 1000 * (n + 1) + x.
	 */
	@Before
	public void makeFile() throws Exception
	{
		short[][] frames = new short[5][64 * 48];
		for(int n = 0; n < 5; n++)
			for(int i = 0; i < 64 * 48; i++)
				frames[n][i] = (short) (1000 * (n + 1) + i % 64);
		file = TestDicom.write(new File(folder.newFolder("tomo"), "tomo.dcm"), 64, 48, frames);
	}
	
	@Test
	public void batchWritesEachSliceOfTheRangeAsItsOwnFile()
	{
		// The dialog gets 3 and 2 in its numeric fields, and the folder chooser the tomo folder;
		// the checks expect slices 2 and 3, each in its own Mammo<slice> folder.
		TestIJ.answer(new String[] {"3", "2"}, file.getParentFile());
		new SliceHack().run("");
		
		for(int slice = 2; slice <= 3; slice++)
		{
			ImagePlus imp = IJ.openImage(new File(file.getParent(), "Mammo" + slice + "/tomo.dcm").getPath());
			// Mammo2 must read 3007, the third frame's value, so these slice numbers count frames
			// from 0.
			assertEquals(1000 * (slice + 1) + 7, imp.getProcessor().get(7, 5));
			// The spacing sits only in the shared functional groups of the input, yet each written
			// file must carry it under 0028,0030.
			assertEquals("0.1\\0.1", DicomTools.getTag(imp, "0028,0030").trim());
		}
	}
	
	@Test
	public void virtualStackSliceNIsFrameN()
	{
		TestIJ.answer(file);
		new DicomVSOpener().run("");
		
		ImagePlus imp = IJ.getImage();
		assertEquals(5, imp.getStackSize());
		assertEquals(1007, imp.getStack().getProcessor(1).get(7, 5));
		assertEquals(5007, imp.getStack().getProcessor(5).get(7, 5));
	}
	
	@Test
	public void bigEndianFileIsRefused() throws Exception
	{
		AttributeList list = new AttributeList();
		// The enhanced file is read back and written again with big-endian meta information and
		// encoding.
		list.read(file);
		FileMetaInformation.addFileMetaInformation(list, TransferSyntax.ExplicitVRBigEndian, "TEST");
		File bigEndian = new File(file.getParent(), "big.dcm");
		list.write(bigEndian, TransferSyntax.ExplicitVRBigEndian, true, true);
		TestIJ.answer(bigEndian);
		// With redirection on, the error is kept for IJ.getErrorMessage instead of waiting in a
		// dialog.
		IJ.redirectErrorMessages(true);
		try
		{
			new DicomVSOpener().run("");
			fail();
		}
		catch(RuntimeException e)
		{
		}
		assertEquals("Unsupported transfer syntax for file:big.dcm", IJ.getErrorMessage());
	}
	
	@Test
	public void partialOpenerLoadsFramesMinToMaxLessOne()
	{
		// With 1 and 3 the expected frames are 0-based indices 1 and 2, which read 2007 and 3007.
		TestIJ.answer(file, new String[] {"1", "3"});
		new DicomPartialOpener().run("");
		
		ImagePlus imp = IJ.getImage();
		assertEquals(2, imp.getStackSize());
		assertEquals(2007, imp.getStack().getProcessor(1).get(7, 5));
		assertEquals(3007, imp.getStack().getProcessor(2).get(7, 5));
		
		// Equal bounds select no frames and must be refused with "Bad input".
		TestIJ.answer(file, new String[] {"2", "2"});
		IJ.redirectErrorMessages(true);
		new DicomPartialOpener().run("");
		assertEquals("Bad input", IJ.getErrorMessage());
		
		// A cancelled file chooser ends the command: no dialog for the slices follows.
		Thread answers = TestIJ.answer(JFileChooser.CANCEL_SELECTION, new String[] {"1", "3"});
		new DicomPartialOpener().run("");
		// Interrupting drops the unused String[] answer, so it can't answer a dialog of a later
		// test.
		answers.interrupt();
	}
}
