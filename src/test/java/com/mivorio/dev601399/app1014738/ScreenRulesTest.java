/*
 * ShoutcastMetadata.parse reads the comma-separated body of a statistics page in order: current
 * listeners, status, peak, listener limit, a fifth value not checked here, bitrate, then the song
 * title, which keeps any later commas. A non-numeric field, or a body without the fields, gives
 * null rather than partly filled values.
 */
package com.mivorio.dev601399.app1014738;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The rules the audio screen's stream information rests on. */
public class ScreenRulesTest
{
    @Test
    public void aStatisticsPageGivesItsValuesAndATitleThatMayHoldCommas()
    {
        ShoutcastMetadata metadata = ShoutcastMetadata.parse("<HTML><meta http-equiv=\"Pragma\"><body>2,1,7,50,3,128,Artist - Song, live</body></html>");
        assertEquals(2, metadata.currentListeners);
        assertEquals(1, metadata.status);
        assertEquals(7, metadata.peakListeners);
        assertEquals(50, metadata.listenerLimit);
        assertEquals(128, metadata.bitrate);
        assertEquals("Artist - Song, live", metadata.getSongTitle());
        assertNull(ShoutcastMetadata.parse("<html><body>2,1,x,50,3,128,Song</body></html>"));
        assertNull(ShoutcastMetadata.parse("<html><body>Server busy</body></html>"));
    }
}
