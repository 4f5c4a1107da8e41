package game;

/** "Wanted Demo": com.ixtatec.wanted.M behind DemoMidlet. */
public class WantedTest extends TowerGate {
    public WantedTest() {
        super("Wanted Demo", "UN_Wanted", "UN_Jenga", "UN_Wanted_URL");
    }
}
