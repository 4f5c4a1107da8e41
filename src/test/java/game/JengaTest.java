package game;

/** "Jenga Demo": com.ixtatec.jenga.Jenga behind DemoMidlet2. */
public class JengaTest extends TowerGate {
    public JengaTest() {
        super("Jenga Demo", "UN_Jenga", "UN_Wanted", "UN_Jenga_URL");
    }
}
