package com.ixtatec.wanted;

import JFFW.DemoMidlet;
import JFFW.GameScreen;

/**
 * Entry MIDlet that hands a GameScreen to DemoMidlet.
 */
public class M extends DemoMidlet {

    public M() {
        super(new GameScreen());
    }
}
