/*
 * Stand-in for the JSR-184 (M3G) 3D renderer, which no package registry serves. A plain holder:
 * it keeps what it is given and draws nothing. Only the members the game calls are here.
 */
package javax.microedition.m3g;

public class Group extends Node {

    private final java.util.Vector children = new java.util.Vector();

    public void addChild(Node child) {
        children.addElement(child);
    }
}
