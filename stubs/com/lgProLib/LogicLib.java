/*
 * Stand-in for the camera maker's SDK entry com.lgProLib.LogicLib (not served): it hands out the
 * one lgPro, the in-process camera stand-in.
 */
package com.lgProLib;

public class LogicLib {
    private static lgPro instance;

    public static synchronized lgPro getLogicInstance() {
        if (instance == null) {
            instance = new lgPro();
        }
        return instance;
    }
}
