import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class StoryMapTest {
    /**
     * The first story start shows the demo, the map loader and the intro text; on the map
     * the marker moves between cities (with its sound), a locked city can't be entered, and back
     * returns to the main menu. A later start goes straight to the map.
     */
    @Test
    public void firstStartShowsTheDemoThenTheMapWhichMovesAndGoesBack() throws Exception {
        GameDriver.start(GameDriver.LEFT_SOFT);
        GameDriver.pressUntil(GameDriver.FIRE, () -> GameCanvas.currentState == 2, 30000);
        GameDriver.choose(1);
        // State 7 is the demo, shown only on the first story start.
        assertEquals(7, GameCanvas.currentState);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(() -> GameCanvas.currentState == 22 && GameCanvas.storyTextMode == 2, 10000);
        GameDriver.pressUntil(GameDriver.FIRE, () -> GameCanvas.currentState == 15, 20000);
        assertEquals(0, GameCanvas.selectedCity);

        // City 1 lies on the other map page and is locked on a new game.
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(1, GameCanvas.selectedCity);
        // Once the page has turned and the marker stands on the city.
        GameDriver.waitFor(() -> GameCanvas.mapPage == GameCanvas.cityMapPage[1] && !GameCanvas.mapScrolling
                && GameCanvas.markerX == GameCanvas.cityMarkerX[1]
                && GameCanvas.markerY == GameCanvas.cityMarkerY[1], 5000);
        GameDriver.press(GameDriver.FIRE);
        // Still on the map: the locked city was not entered.
        assertEquals(15, GameCanvas.currentState);
        GameDriver.press(GameDriver.LEFT);
        assertEquals(0, GameCanvas.selectedCity);

        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor(() -> GameCanvas.currentState == 2, 10000);
        assertSame(GameCanvas.mainMenu, GameCanvas.currentMenu);
        GameDriver.choose(1);
        // State 23, the map loader, leads straight to the map with no demo or intro text.
        assertEquals(23, GameCanvas.currentState);
        GameDriver.waitFor(() -> GameCanvas.currentState == 15, 10000);
    }
}
