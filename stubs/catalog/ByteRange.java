// Part of the catalog stand-in: the Range header rule by which it and the streaming server stand-in serve files.
package catalog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The span of a file that a request's Range header asks for.
 */
public final class ByteRange {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    /** True when the header named a span; else the span is the whole file. */
    public final boolean partial;
    public final long start;
    /** The last byte; below start when a partial span can't be satisfied. */
    public final long end;

    private ByteRange(boolean partial, long start, long end) {
        this.partial = partial;
        this.start = start;
        this.end = end;
    }

    /**
     * Reads "bytes=start-end", "bytes=start-" or "bytes=-suffix"; without a header, or with
     * one it doesn't read, the whole file of this length.
     */
    public static ByteRange of(String header, long length) {
        Matcher matcher = header == null ? null : RANGE.matcher(header.trim());
        if (matcher == null || !matcher.matches() || (matcher.group(1).isEmpty() && matcher.group(2).isEmpty())) {
            return new ByteRange(false, 0, length - 1);
        }
        if (matcher.group(1).isEmpty()) {
            return new ByteRange(true, Math.max(0, length - Long.parseLong(matcher.group(2))), length - 1);
        }
        long end = matcher.group(2).isEmpty() ? length - 1 : Math.min(length - 1, Long.parseLong(matcher.group(2)));
        return new ByteRange(true, Long.parseLong(matcher.group(1)), end);
    }
}
