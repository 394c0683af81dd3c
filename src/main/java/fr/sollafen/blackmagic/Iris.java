package fr.sollafen.blackmagic;

/**
 * Iris sent in camera control as a 16-bit fixed-point value, 2048 being 1.0: the default is
 * half open.
 */
public class Iris {

    public static int getDefault() {
        return 1024;
    }
}
