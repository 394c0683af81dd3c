package fr.sollafen.blackmagic;

/**
 * White balance sent in camera control in kelvin: the default is daylight, 5600 K.
 */
public class WhiteBalance {

    public static int getDefault() {
        return 5600;
    }
}
