/*
 * MIDlet entry point that hands a new GameCanvas2 to GameMidlet and defers destroyApp to it.
 */
package com.ixtatec.motogp;

import unnamed.GameCanvas2;
import unnamed.GameMidlet;

public class M extends GameMidlet {

    public M() {
        super(new GameCanvas2());
    }

    public void destroyApp(boolean b) {
        super.destroyApp(b);
    }
}
