/*
 * Stand-in for the JSR-184 (M3G) 3D renderer, which no package registry serves. A plain holder:
 * it keeps what it is given and draws nothing. Only the members the game calls are here.
 */
package javax.microedition.m3g;

public class Light extends Node {

    private int mode;
    private int color = 0xffffff;
    private float intensity = 1;
    private float spotAngle;
    private float spotExponent;
    private final float[] attenuation = {1, 0, 0};

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }

    public void setSpotAngle(float angle) {
        spotAngle = angle;
    }

    public void setSpotExponent(float exponent) {
        spotExponent = exponent;
    }

    public void setAttenuation(float constant, float linear, float quadratic) {
        attenuation[0] = constant;
        attenuation[1] = linear;
        attenuation[2] = quadratic;
    }
}
