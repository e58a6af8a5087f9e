// Stand-in for the Siemens phone's display light (com.siemens.mp.game.Light): the device is not
// rebuilt, each call prints one line saying what the phone would do.
package com.siemens.mp.game;

public class Light {

    public static void setLightOn() {
        System.out.println("Light: on");
    }

    public static void setLightOff() {
        System.out.println("Light: off");
    }
}
