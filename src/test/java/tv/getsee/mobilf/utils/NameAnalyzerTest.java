/*
 * Checks NameAnalyzer.findEpisodeIndex, which gives the position in a name list of the video file
 * for an episode number, across several naming styles, or -1 when none fits.
 * getEpisodeIndexByVideoFileIndex is checked on a list of one video and one non-video name.
 */
package tv.getsee.mobilf.utils;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/**
 * Episode lookup by file name, as downloads and streams choose the file of a torrent.
 */
@RunWith(RobolectricTestRunner.class)
public class NameAnalyzerTest {

    @Test
    public void findsTheEpisodeInEachNamingStyle() {
        assertEquals(1, NameAnalyzer.findEpisodeIndex(5, Arrays.asList("Show.S01E04.mkv", "Show.S01E05.720p.x264.mkv")));
        assertEquals(1, NameAnalyzer.findEpisodeIndex(5, Arrays.asList("show 1x04.avi", "show 1x05.avi")));
        assertEquals(0, NameAnalyzer.findEpisodeIndex(12, Arrays.asList("Show.E12.mp4", "Show.E13.mp4")));
        assertEquals(1, NameAnalyzer.findEpisodeIndex(5, Arrays.asList("4 серия.avi", "5 серия.avi")));
        assertEquals(0, NameAnalyzer.findEpisodeIndex(5, Arrays.asList("Серия 05.mkv")));
        assertEquals(2, NameAnalyzer.findEpisodeIndex(3, Arrays.asList("Show 2019 - 01 [1080p].mkv",
                "Show 2019 - 02 [1080p].mkv", "Show 2019 - 03 [1080p].mkv")));
    }

    @Test
    public void skipsOtherNumbersAndFilesThatAreNoVideo() {
        // the season number and the resolution are not the episode
        assertEquals(-1, NameAnalyzer.findEpisodeIndex(1, Arrays.asList("Show.S01E02.1280x720.mkv")));
        // A subtitle and a video both carry S01E02; the video at index 1 is chosen.
        assertEquals(1, NameAnalyzer.findEpisodeIndex(2, Arrays.asList("Show.S01E02.srt", "Show.S01E02.mkv")));
    }

    @Test
    public void answersMinusOneWhenNothingFits() {
        List<String> names = Arrays.asList("Movie.mkv", "Movie.nfo");
        assertEquals(-1, NameAnalyzer.findEpisodeIndex(3, names));
        // A null episode gives -1.
        assertEquals(-1, NameAnalyzer.findEpisodeIndex(null, names));
        // Index 0, the only video, maps to 0. Index 1, the .nfo, and index 2, past the end, both
        // give -1.
        assertEquals(0, NameAnalyzer.getEpisodeIndexByVideoFileIndex(0, names));
        assertEquals(-1, NameAnalyzer.getEpisodeIndexByVideoFileIndex(1, names));
        assertEquals(-1, NameAnalyzer.getEpisodeIndexByVideoFileIndex(2, names));
    }
}
