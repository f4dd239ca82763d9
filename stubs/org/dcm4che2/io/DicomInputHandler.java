/*
 * Stand-in for dcm4che2's DicomInputHandler: tells the DicomInputStream stand-in where to stop.
 */
package org.dcm4che2.io;

public interface DicomInputHandler
{
	/**
	 * The tag before which reading stops, or -1 to read to the end.
	 */
	int getStopTag();
}
