package com.siemens.mp.game;

/**
 * Stand-in for the Siemens S55 API's com.siemens.mp.game.Light.
 * The backlight is the phone's device: this prints what it would do.
 */
public class Light {
    public static void setLightOn() {
        // Prints, unlike the phone's Light, which switches the backlight.
        System.out.println("light on");
    }

    public static void setLightOff() {
        System.out.println("light off");
    }
}
