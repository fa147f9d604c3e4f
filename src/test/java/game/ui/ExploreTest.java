package game.ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h384dp-land-mdpi")
public class ExploreTest {
    @Test
    public void explore() {
        Play p = new Play();
        p.startFirstGate();
        System.out.println("XX mode=" + Game.sceneState + " scene=" + Game.sceneId + " msgOpen=" + Game.messageOpen + " inDialog=" + Game.inDialog + " dlgActive=" + Game.screen.dialogActive);
        for (int i = 0; i < Game.actors.length; i++) {
            Actor a = Game.actors[i];
            if (a != null) System.out.println("XX actor " + i + " type=" + a.type + " state=" + a.state + " x=" + (a.x >> 8) + " y=" + (a.y >> 8) + " hp=" + a.hp + " beh=" + a.behavior + " flags3=" + a.flags[3]);
        }
        System.out.println("XX player=" + Game.playerIndex + " cam=" + Game.cameraX + "," + Game.cameraY + " hp=" + GameState.hp);
        p.frames(20);
        System.out.println("XX mode=" + Game.sceneState + " scene=" + Game.sceneId + " msgOpen=" + Game.messageOpen + " inDialog=" + Game.inDialog + " dlgActive=" + Game.screen.dialogActive + " busy=" + Game.busy);
        for (int i = 0; i < Game.actors.length; i++) {
            Actor a = Game.actors[i];
            if (a != null) System.out.println("XX actor " + i + " type=" + a.type + " state=" + a.state + " x=" + (a.x >> 8) + " y=" + (a.y >> 8) + " hp=" + a.hp + " beh=" + a.behavior + " flags3=" + a.flags[3]);
        }
    }
}
