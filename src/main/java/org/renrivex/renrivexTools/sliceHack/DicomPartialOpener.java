/*
 * Plugin that asks for a DICOM file and then a frame range, and has SliceHack load frames min
 * through max-1 into memory and show them.
 */
package org.renrivex.renrivexTools.sliceHack;

import ij.IJ;
import ij.gui.GenericDialog;
import ij.plugin.PlugIn;

import java.awt.TextField;
import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.swing.JFileChooser;

public class DicomPartialOpener implements PlugIn {

	public void run(String arg) {
		SliceHack sh = new SliceHack();
		JFileChooser jChooser = new JFileChooser();
		jChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		if (jChooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION)
			return;
		File file = jChooser.getSelectedFile();
		GenericDialog genDia = new GenericDialog("Select analysis type");
		genDia.addNumericField("Slice-min", 0, 0);
		genDia.addNumericField("Slice-max", 0, 0);
		genDia.showDialog();
		Vector<TextField> fields = genDia.getNumericFields();
		// Entries are parsed as doubles and truncated toward zero, so 3.9 becomes 3.
		int slice0 = (int) Double.parseDouble(fields.get(0).getText());
		int slice1 = (int) Double.parseDouble(fields.get(1).getText());
		// The range is half-open, so equal bounds would load nothing; 5 and 5, or 8 and 5, are
		// rejected here.
		if (slice0 >= slice1) {
			IJ.error("Bad input");
			return;
		}
		try {
			sh.doPartialFileOpen(file, slice0, slice1);
		} catch (IOException e) {
			IJ.error(e.getMessage());
			e.printStackTrace();
		}
	}
}
