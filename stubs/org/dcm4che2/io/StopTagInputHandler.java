/*
 * Stand-in for dcm4che2's StopTagInputHandler: reading stops before the given tag.
 */
package org.dcm4che2.io;

public class StopTagInputHandler implements DicomInputHandler
{
	private int stopTag;
	
	public StopTagInputHandler(int tag)
	{
		stopTag = tag;
	}
	
	public int getStopTag()
	{
		return stopTag;
	}
}
