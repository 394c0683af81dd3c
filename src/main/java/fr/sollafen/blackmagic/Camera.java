package fr.sollafen.blackmagic;

/**
 * Camera control values of one camera, as reported by CCdP or given as a default configuration.
 * Iris, shutter, gain and white balance start at their defaults.
 */
public class Camera {

    private int focus;
    private int iris = Iris.getDefault();
    private int zoomSpeed;
    private int gain = Gain.getDefault();
    private int whiteBalance = WhiteBalance.getDefault();
    private int shutter = Shutter.getDefault();
    private int liftR, liftG, liftB, liftY;
    private int gammaR, gammaG, gammaB, gammaY;
    private int gainR, gainG, gainB, gainY;
    private int aperture;
    private int contrast;
    private int lumMix;
    private int hue;
    private int saturation;

    public int getIris() { return iris; }
    public int getShutter() { return shutter; }
    public int getGain() { return gain; }
    public int getWhiteBalance() { return whiteBalance; }

    public void setFocus(int focus) { this.focus = focus; }
    public void setIris(int iris) { this.iris = iris; }
    public void setZoomSpeed(int zoomSpeed) { this.zoomSpeed = zoomSpeed; }
    public void setGain(int gain) { this.gain = gain; }
    public void setWhiteBalance(int whiteBalance) { this.whiteBalance = whiteBalance; }
    public void setShutter(int shutter) { this.shutter = shutter; }
    public void setLiftR(int liftR) { this.liftR = liftR; }
    public void setLiftG(int liftG) { this.liftG = liftG; }
    public void setLiftB(int liftB) { this.liftB = liftB; }
    public void setLiftY(int liftY) { this.liftY = liftY; }
    public void setGammaR(int gammaR) { this.gammaR = gammaR; }
    public void setGammaG(int gammaG) { this.gammaG = gammaG; }
    public void setGammaB(int gammaB) { this.gammaB = gammaB; }
    public void setGammaY(int gammaY) { this.gammaY = gammaY; }
    public void setGainR(int gainR) { this.gainR = gainR; }
    public void setGainG(int gainG) { this.gainG = gainG; }
    public void setGainB(int gainB) { this.gainB = gainB; }
    public void setGainY(int gainY) { this.gainY = gainY; }
    public void setAperture(int aperture) { this.aperture = aperture; }
    public void setContrast(int contrast) { this.contrast = contrast; }
    public void setLumMix(int lumMix) { this.lumMix = lumMix; }
    public void setHue(int hue) { this.hue = hue; }
    public void setSaturation(int saturation) { this.saturation = saturation; }
}
