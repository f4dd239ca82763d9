/*
 * Stand-in for dcm4che's VR: the value representations this project uses, by their DICOM names.
 */
package org.dcm4che.data;

public enum VR
{
	CS, DA, DS, OW, UI, US
}
