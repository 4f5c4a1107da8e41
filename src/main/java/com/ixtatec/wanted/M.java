package com.ixtatec.wanted;

import game.DemoMidlet;
import game.RandomSource;

/**
 * Entry MIDlet that hands a RandomSource to DemoMidlet.
 */
public class M extends DemoMidlet {

    public M() {
        super(new RandomSource());
    }
}
