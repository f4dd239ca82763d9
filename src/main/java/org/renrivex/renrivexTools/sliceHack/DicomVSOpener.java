/*
 * Plugin entry that opens a chosen DICOM file as a disk-backed virtual stack and reports read
 * errors.
 */
package org.renrivex.renrivexTools.sliceHack;

import ij.IJ;
import ij.plugin.PlugIn;

import java.io.IOException;

public class DicomVSOpener implements PlugIn{
	
	public void run(String arg){
		SliceHack sh = new SliceHack();
		try {
			sh.doVirtualFileOpen();
		} catch (IOException e) {
			IJ.error(e.getMessage());
			e.printStackTrace();
		}
	}

}
