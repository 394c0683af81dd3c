package fr.sollafen.blackmagic;

/**
 * Shutter speed sent in camera control in microseconds: the default is 1/50 s.
 */
public class Shutter {

    public static int getDefault() {
        return 20000;
    }
}
