/*
 * Integer ids 0 to 4 for the IFD kinds; TYPE_IFD_COUNT equals how many kinds there are.
 */
package com.ralreria.gallerynext.exif;

public interface IfdId {
    public static final int TYPE_IFD_0 = 0;
    public static final int TYPE_IFD_1 = 1;
    public static final int TYPE_IFD_EXIF = 2;
    public static final int TYPE_IFD_INTEROPERABILITY = 3;
    public static final int TYPE_IFD_GPS = 4;
    public static final int TYPE_IFD_COUNT = 5;
}
