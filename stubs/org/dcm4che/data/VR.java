/*
 * Stand-in for dcm4che's VR: the value representations this project uses, by their DICOM names.
 */
package org.dcm4che.data;

public enum VR
{
	CS, DS, DT, OW, UI, US
}
