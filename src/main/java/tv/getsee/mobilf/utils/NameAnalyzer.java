package tv.getsee.mobilf.utils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the file of a torrent that holds an episode, from the file names alone. Only video files
 * are considered; an index of -1 means no file fits.
 */
public final class NameAnalyzer {

    private static final Set<String> VIDEO_EXTENSIONS = new HashSet<String>(Arrays.asList(
            "3gp", "asf", "avi", "divx", "f4v", "flv", "m2ts", "m4v", "mkv", "mov", "mp4", "mpeg", "mpg",
            "mts", "ogv", "rm", "rmvb", "ts", "vob", "webm", "wmv"));

    private static final int FLAGS = Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;

    /**
     * Episode patterns, strongest first; group 1 is the episode number. The first pattern found
     * in a name gives its episode: S01E05, 1x05, E05 / Ep 5 / Episode 5, "5 серия" / "серия 5",
     * and at last a lone number ("Show - 05"), the last one in the name.
     */
    private static final Pattern[] EPISODE_PATTERNS = {
            Pattern.compile("s\\d{1,2}[ ._-]?e(\\d{1,3})(?!\\d)", FLAGS),
            Pattern.compile("(?<!\\d)\\d{1,2}x(\\d{1,3})(?!\\d)", FLAGS),
            Pattern.compile("(?<!\\p{L})e(?:p|pisode)?[ ._-]?(\\d{1,3})(?!\\d)", FLAGS),
            Pattern.compile("(?<!\\d)(\\d{1,3})(?:-?я)?[ ._-]*сери[яи]", FLAGS),
            Pattern.compile("сери[яи][ ._-]*(\\d{1,3})(?!\\d)", FLAGS),
    };

    private static final Pattern LONE_NUMBER = Pattern.compile("(?<![\\p{L}\\d])(\\d{1,3})(?![\\p{L}\\d])");

    private NameAnalyzer() {
    }

    /**
     * Index of the first video file whose name carries that episode number, or -1 when none does
     * or episode is null.
     */
    public static int findEpisodeIndex(Integer episode, List<String> names) {
        if (episode == null) {
            return -1;
        }
        for (int i = 0; i < names.size(); i++) {
            if (isVideo(names.get(i)) && episode.equals(episodeOf(names.get(i)))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * fileIndex itself when it names a video file of the list, else -1; so that a file chosen from
     * the list sent to the app (value = torrent file index) comes back to the same file.
     */
    public static int getEpisodeIndexByVideoFileIndex(Integer fileIndex, List<String> names) {
        if (fileIndex == null || fileIndex < 0 || fileIndex >= names.size() || !isVideo(names.get(fileIndex))) {
            return -1;
        }
        return fileIndex;
    }

    private static boolean isVideo(String name) {
        int dot = name == null ? -1 : name.lastIndexOf('.');
        return dot >= 0 && VIDEO_EXTENSIONS.contains(name.substring(dot + 1).toLowerCase(Locale.US));
    }

    /**
     * Episode number a file name carries, or null.
     */
    private static Integer episodeOf(String name) {
        String base = name.substring(0, name.lastIndexOf('.'));
        for (Pattern pattern : EPISODE_PATTERNS) {
            Matcher matcher = pattern.matcher(base);
            if (matcher.find()) {
                return Integer.valueOf(matcher.group(1));
            }
        }
        Integer lone = null;
        Matcher matcher = LONE_NUMBER.matcher(base);
        while (matcher.find()) {
            lone = Integer.valueOf(matcher.group(1));
        }
        return lone;
    }
}
