package org.renrivex.nccpmtools.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import ij.IJ;
import ij.ImagePlus;

import java.awt.Frame;
import java.io.File;
import java.nio.file.Files;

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
	
	@Test
	public void walkExpandsEachTomoButTheResultsFolder() throws Exception
	{
		short[][] frames = new short[3][32];
		for(int n = 0; n < 3; n++)
			frames[n][5] = (short) (100 * n);
		File root = folder.getRoot();
		TestDicom.write(new File(root, "a.dcm"), 8, 4, frames);
		TestDicom.write(new File(folder.newFolder("sub dir"), "b.dcm"), 8, 4, frames);
		TestDicom.write(new File(folder.newFolder("results"), "c.dcm"), 8, 4, frames);
		Files.write(new File(root, "notes.txt").toPath(), "not an image\n".getBytes());
		
		TestIJ.answer(root, JOptionPane.YES_OPTION);
		TomoExpander expander = new TomoExpander();
		expander.walk();
		
		assertEquals(3, new File(root, "a.dcm_res").list().length);
		assertEquals(3, new File(root, "subdir/b.dcm_res").list().length);
		assertFalse(new File(root, "results/c.dcm_res").exists());
		File frame = new File(root, "a.dcm_res").listFiles()[0];
		ImagePlus imp = IJ.openImage(frame.getPath());
		assertEquals(100 * (frame.getName().charAt(frame.getName().length() - 1) - '1'), imp.getProcessor().get(5, 0));
		String text = null;
		for(Frame window : Frame.getFrames())
			if(window.isShowing() && window.getTitle().startsWith("ExpandTomo"))
			{
				text = TestIJ.find(window, JLabel.class).getText();
				window.dispose();
			}
		assertEquals("Completed - successfully expanded 2/2 images", text);
	}
}
