import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TitleTest {
    @Test
    public void introEndsOnTheTitleCarousel() throws Exception {
        Game.start();
        assertArrayEquals(new String[]{"开始旅程", "继续旅程", "游戏帮助", "游戏设置", "关于我们", GameData.qqCenterLabel, "退出游戏"},
                (String[]) Game.get(GameScreen.instance.menuScene, "currentItems"));
        assertEquals("开始旅程", Game.menuItem());
    }
}
