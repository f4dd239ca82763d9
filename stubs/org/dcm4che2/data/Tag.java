/*
 * Stand-in for dcm4che2's Tag: the same tag values as the org.dcm4che stand-in.
 */
package org.dcm4che2.data;

public class Tag extends org.dcm4che.data.Tag
{
}
