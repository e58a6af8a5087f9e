import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void startReachesMainMenu() throws Exception {
        GameCanvas canvas = Phone.start();
        assertNotNull(Phone.get(canvas, "mainMenu"));
    }
}
