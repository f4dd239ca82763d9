/*
 * Drives TomoExpander.walk through its dialogs with TestIJ.answer, then checks the files it leaves
 * and the text of its status window. The first test builds a tree of three-frame DICOM files,
 * answers the folder chooser with the root and the following question with YES. It expects spaces
 * dropped from folder names, each image expanded into a <name>_res folder of one file per frame,
 * and the results folder skipped. The second test cancels the chooser.
 */
package org.renrivex.nccpmtools.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;

import java.awt.Frame;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.renrivex.common.TestDicom;
import org.renrivex.common.TestIJ;

public class TomoExpanderTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	
	@Test(timeout = 60000)
	public void walkExpandsEachTomoButTheResultsFolder() throws Exception
	{
		short[][] frames = new short[3][32];
		for(int n = 0; n < 3; n++)
			frames[n][5] = (short) (100 * n);
		// The chosen folder has a space too, and "x y" can't lose its space: "xy" stands beside it.
		File chosen = folder.newFolder("tomo root");
		TestDicom.write(new File(chosen, "a.dcm"), 8, 4, frames);
		TestDicom.write(new File(folder.newFolder("tomo root", "sub dir"), "b.dcm"), 8, 4, frames);
		TestDicom.write(new File(folder.newFolder("tomo root", "results"), "c.dcm"), 8, 4, frames);
		folder.newFolder("tomo root", "x y");
		folder.newFolder("tomo root", "xy");
		Files.write(new File(chosen, "notes.txt").toPath(), "not an image\n".getBytes());
		
		// The answers are queued before walk because walk blocks on its dialogs; the Integer
		// answers the JOptionPane that follows the chooser.
		TestIJ.answer(chosen, JOptionPane.YES_OPTION);
		TomoExpander expander = new TomoExpander();
		expander.walk();
		
		// "tomo root" is expected back as "tomoroot".
		File root = new File(folder.getRoot(), "tomoroot");
		assertTrue(new File(root, "x y").isDirectory());
		// Three frames give three files.
		assertEquals(3, new File(root, "a.dcm_res").list().length);
		assertEquals(3, new File(root, "subdir/b.dcm_res").list().length);
		assertFalse(new File(root, "results/c.dcm_res").exists());
		File frame = new File(root, "a.dcm_res").listFiles()[0];
		ImagePlus imp = IJ.openImage(frame.getPath());
		// The last character of the frame file's name is taken as its 1-based frame number: a name
		// ending in '3' gives 2, so pixel (5, 0) must read 200.
		assertEquals(100 * (frame.getName().charAt(frame.getName().length() - 1) - '1'), imp.getProcessor().get(5, 0));
		// Two of the three images count, because c.dcm lies under results.
		assertEquals("Completed - successfully expanded 2/2 images", statusText());
	}
	
	@Test
	public void cancelledFolderChooserEndsTheRun()
	{
		// No question on spaces follows.
		Thread answers = TestIJ.answer(JFileChooser.CANCEL_SELECTION, JOptionPane.YES_OPTION);
		new TomoExpander().walk();
		// Interrupting drops the unused YES, so it can't answer a dialog of a later test.
		answers.interrupt();
		
		assertEquals("Finished - you cancelled the run", statusText());
	}
	
	/**
	 * The status window's text; the window is closed.
	 */
	private String statusText()
	{
		String text = null;
		// Each showing frame whose title starts with ExpandTomo is disposed, and the text of the
		// last one found is returned; with none, the result is null.
		for(Frame window : Frame.getFrames())
			if(window.isShowing() && window.getTitle().startsWith("ExpandTomo"))
			{
				text = TestIJ.find(window, JLabel.class).getText();
				window.dispose();
			}
		return text;
	}
}
