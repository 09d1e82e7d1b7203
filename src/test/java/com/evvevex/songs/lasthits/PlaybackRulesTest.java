/*
 * Unit checks of Playlist stepping and TimeFormatter. Three-track playlists with the fixed shuffle
 * order [2, 1, 0] are stepped through next(MANUAL), next(AUTOMATIC) and previous() in every repeat
 * and shuffle mode, and the formatter is checked at its minute and hour boundaries.
 */
package com.evvevex.songs.lasthits;

import static com.evvevex.songs.lasthits.Playlist.Advance.AUTOMATIC;
import static com.evvevex.songs.lasthits.Playlist.Advance.MANUAL;
import static com.evvevex.songs.lasthits.Playlist.RepeatMode.ONE_TRACK;
import static com.evvevex.songs.lasthits.Playlist.RepeatMode.OFF;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

/** The rules playback rests on: Playlist.next and previous in each mode, and TimeFormatter. */
public class PlaybackRulesTest {

   private static Playlist playlist(Playlist.RepeatMode mode, Playlist.ShuffleMode shuffle, int current) {
      Playlist playlist = new Playlist();
      for (int i = 0; i < 3; i++) {
         playlist.items.add(new AudioItem("track_" + i + ".wav", "", "", AudioItem.TrackType.FILE));
      }
      playlist.repeatMode = mode;
      playlist.shuffleMode = shuffle;
      // A fixed order makes shuffled steps predictable: from 2 the next is 1, from 0 it is 2, and
      // 0 is last in the order.
      playlist.shuffleOrder = new ArrayList<Integer>(Arrays.asList(2, 1, 0));
      playlist.setCurrentIndex(current);
      return playlist;
   }

   @Test
   public void sequentialStepsWrapByHandAndFollowRepeatModeAtTheEnd() {
      for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
         Playlist.ShuffleMode sequential = Playlist.ShuffleMode.SEQUENTIAL;
         // Manual steps wrap in every mode: next from the last track gives 0, and previous from 0
         // gives 2.
         assertEquals(0, playlist(mode, sequential, 2).next(MANUAL));
         assertEquals(2, playlist(mode, sequential, 0).previous());
         assertEquals(mode == ONE_TRACK ? 0 : 1, playlist(mode, sequential, 0).next(AUTOMATIC));
         Playlist last = playlist(mode, sequential, 2);
         // At the end of the list, OFF gives -1 and keeps index 2, ONE_TRACK replays 2, and any
         // other mode wraps to 0.
         assertEquals(mode == OFF ? -1 : mode == ONE_TRACK ? 2 : 0, last.next(AUTOMATIC));
         assertEquals(mode == OFF || mode == ONE_TRACK ? 2 : 0, last.getCurrentIndex());
      }
   }

   @Test
   public void shuffledStepsFollowTheShuffleOrder() {
      for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
         Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SHUFFLE;
         assertEquals(1, playlist(mode, shuffle, 2).next(MANUAL));
         assertEquals(2, playlist(mode, shuffle, 0).next(MANUAL));
         assertEquals(0, playlist(mode, shuffle, 2).previous());
         assertEquals(2, playlist(mode, shuffle, 1).previous());
         assertEquals(mode == ONE_TRACK ? 1 : 0, playlist(mode, shuffle, 1).next(AUTOMATIC));
         // Track 0 is last in the order, so OFF ends with -1, ONE_TRACK repeats 0, and other modes
         // wrap to the order's first entry, 2.
         assertEquals(mode == OFF ? -1 : mode == ONE_TRACK ? 0 : 2, playlist(mode, shuffle, 0).next(AUTOMATIC));
      }
      // A fourth item is added after the order was set; stepping must extend the order to cover
      // index 3.
      Playlist grown = playlist(OFF, Playlist.ShuffleMode.SHUFFLE, -1);
      grown.items.add(AudioItem.empty());
      grown.next(MANUAL);
      assertEquals(new HashSet<Integer>(Arrays.asList(0, 1, 2, 3)), new HashSet<Integer>(grown.shuffleOrder));
   }

   @Test
   public void timeFormatterWritesMinutesOrHours() {
      assertEquals("0:00", TimeFormatter.format(0));
      assertEquals("0:59", TimeFormatter.format(59999));
      // 3599000 ms is 59 minutes 59 seconds, the most shown without hours; one second more gives
      // 1:00:00.
      assertEquals("59:59", TimeFormatter.format(3599000));
      assertEquals("1:00:00", TimeFormatter.format(3600000));
      // 36123000 ms is 36000000 + 120000 + 3000, that is 10 hours, 2 minutes and 3 seconds.
      assertEquals("10:02:03", TimeFormatter.format(36123000));
   }
}
