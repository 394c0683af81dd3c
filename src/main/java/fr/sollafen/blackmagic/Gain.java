package fr.sollafen.blackmagic;

/**
 * Camera gain: changeCameraControl accepts only 512, 1024, 2048 and 4096, each step doubling the
 * gain. The default is 1024.
 */
public class Gain {

    public static int getDefault() {
        return 1024;
    }
}
