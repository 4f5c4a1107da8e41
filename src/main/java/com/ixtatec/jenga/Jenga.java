/*
 * MIDlet entry point that builds DemoMidlet2 around a new RandomSource and defers destroyApp to
 * it.
 */
package com.ixtatec.jenga;

import game.DemoMidlet2;
import game.RandomSource;

public class Jenga extends DemoMidlet2 {

    public Jenga() {
        super(new RandomSource());
    }

    public void destroyApp(boolean b) {
        super.destroyApp(b);
    }
}
