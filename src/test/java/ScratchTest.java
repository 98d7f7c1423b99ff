import org.junit.Test;
public class ScratchTest {
    static void st(String s) throws Exception { Object[] ps = ThrillCanvas.playState;
          System.out.println(s + " scr=" + Game.screen() + (ps==null?"":" seg=" + ((int[]) ps[5])[0] + " x=" + (((int[]) ps[2])[0]>>12) + " y=" + (((int[]) ps[3])[0]>>12) + " st=" + ((int[]) ps[6])[18] + " score=" + ((int[]) ps[6])[21]) + " phase=" + Game.field(ThrillCanvas.class, "phase") + " dlg=" + Game.field(GameMidlet.class, "screen")); }
    @Test public void explore() throws Exception {
        Game.toMainMenu();
        Game.toRace(1);
        Game.driveToEnd(8000);
        Game.waitFor(34, 15000);
        st("results");
        Game.press(Game.LEFT_SOFT);
        Game.waitFor(4, 3000);
        st("race over");
        Game.select(0);
        Game.waitFor(29, 3000);
        st("stages");
        System.out.println("unlocked " + java.util.Arrays.toString((int[]) Game.field(ThrillCanvas.class, "stageUnlocked")) + " stage=" + Game.field(ThrillCanvas.class, "stage"));
        Game.press(Game.FIRE);
        Game.waitFor(26, 5000);
        Thread.sleep(300); Game.press(Game.FIRE); Thread.sleep(200);
        Game.keyPressed(Game.RIGHT);
        for (int i = 0; i < 60; i++) { Thread.sleep(250); st("" + i); if (Game.screen() != 26 && Game.screen() != -1) break; }
        Game.keyReleased(Game.RIGHT);
        Thread.sleep(500); st("after");
    }
}
