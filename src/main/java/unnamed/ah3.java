/*
 * CharSequence search helpers. contains and indexOf2 pass through the Default wrappers, whose bit
 * mask replaces chosen arguments with default values, into indexOfInRange. That method tries each
 * start position in a range limited to the receiver and compares the region at that position.
 * regionMatches and StringRegions.matchRegion do the character comparison, and trim strips
 * whitespace from both ends.
 */
package unnamed;

public class ah3 extends StringRegions {
    /**
     * A String argument searches from index 0 and keeps ignoreCase (mask 2); any other
     * CharSequence searches the whole receiver forward (mask 16).
     */
    public static final boolean contains(CharSequence $receiver, CharSequence other, boolean ignoreCase) {
        Preconditions2.checkNotNull($receiver, "$receiver");
        Preconditions2.checkNotNull(other, "other");
        return other instanceof String
                ? indexOf2Default($receiver, (String) other, 0, ignoreCase, 2, null) >= 0
                : indexOfInRangeDefault($receiver, other, 0, $receiver.length(), ignoreCase, false, 16, null) >= 0;
    }
    /**
     * Returns -1 for an empty sequence.
     */
    public static final int lastIndex(CharSequence $receiver) {
        Preconditions2.checkNotNull($receiver, "$receiver");
        return $receiver.length() - 1;
    }
    public static final int indexOf2(CharSequence $receiver, String string, int startIndex, boolean ignoreCase) {
        Preconditions2.checkNotNull($receiver, "$receiver");
        Preconditions2.checkNotNull(string, "string");
        // Case-sensitive searches in a String use String.indexOf directly; all others go through
        // the range search.
        return !ignoreCase && $receiver instanceof String ? ((String) $receiver).indexOf(string, startIndex) : indexOfInRangeDefault($receiver, string, startIndex, $receiver.length(), ignoreCase, false, 16, null);
    }
    public static final int indexOfInRange(CharSequence $receiver, CharSequence string, int startIndex, int endIndex, boolean ignoreCase, boolean reverse) {
        pq1 intRange;
        // A forward search runs from startIndex up to endIndex, a reverse one from startIndex down
        // to endIndex, with both ends limited to the receiver through RangeBounds.
        if (!reverse) {
            intRange = new AscendingRange(RangeBounds.atLeast(startIndex, 0), RangeBounds.atMost(endIndex, $receiver.length()));
        } else {
            intRange = RangeBounds.downTo(RangeBounds.atMost(startIndex, lastIndex($receiver)), RangeBounds.atLeast(endIndex, 0));
        }
        // Two String arguments are compared with StringRegions.matchRegion; any other mix uses
        // regionMatches below.
        if ($receiver instanceof String && string instanceof String) {
            int index = intRange.a();
            int last = intRange.b();
            int step = intRange.c();
            // An empty range skips the loop and returns -1; otherwise each index is tried in step
            // order and the first match is returned, e.g. "lo" in "hello" fails at 0, 1 and 2 and
            // returns 3.
            if (step > 0 ? index <= last : index >= last) {
                do {
                    if (!StringRegions.matchRegion((String)string, 0, (String)$receiver, index, string.length(), ignoreCase)) {
                        if (index == last) return -1;
                        index += step;
                        continue;
                    }
                    return index;
                } while (true);
            }
        } else {
            int index = intRange.a();
            int last = intRange.b();
            int step = intRange.c();
            if (step > 0 ? index <= last : index >= last) {
                do {
                    if (!regionMatches(string, 0, $receiver, index, string.length(), ignoreCase)) {
                        if (index == last) return -1;
                        index += step;
                        continue;
                    }
                    return index;
                } while (true);
            }
        }
        return -1;
    }
    public static final boolean regionMatches(CharSequence $receiver, int thisOffset, CharSequence other, int otherOffset, int length, boolean ignoreCase) {
        Preconditions2.checkNotNull($receiver, "$receiver");
        Preconditions2.checkNotNull(other, "other");
        // Negative offsets, or a length running past either sequence, return false instead of
        // throwing.
        if (otherOffset < 0 || thisOffset < 0 || thisOffset > $receiver.length() - length || otherOffset > other.length() - length) {
            return false;
        }
        for (int i = 0; i < length; ++i) {
            // CharEquality.matches compares each character pair, honouring ignoreCase.
            if (CharEquality.matches($receiver.charAt(thisOffset + i), other.charAt(otherOffset + i), ignoreCase)) continue;
            return false;
        }
        return true;
    }

    public static final CharSequence trim(CharSequence $receiver) {
        Preconditions2.checkNotNull($receiver, "$receiver");
        int start = 0;
        int end = $receiver.length() - 1;
        int startFound = 0;
        while (start <= end) {
            // startFound selects the end being tested: while 0 it checks start and skips leading
            // whitespace, once 1 it checks end and moves back over trailing whitespace.
            boolean whitespace = CharTypes.isWhitespace($receiver.charAt(startFound == 0 ? start : end));
            if (startFound == 0) {
                if (whitespace) {
                    ++start;
                    continue;
                }
                startFound = 1;
                continue;
            }
            if (!whitespace) break;
            --end;
        }
        // e.g. "  ab " ends with start 2 and end 3 and returns "ab"; an all-whitespace input ends
        // with start past end and returns an empty subsequence.
        return $receiver.subSequence(start, end + 1);
    }

    /**
     * Bit 2 of mask resets ignoreCase to false.
     */
    public static boolean containsDefault(CharSequence receiver, CharSequence other, boolean ignoreCase, int mask, Object marker) {
        if ((mask & 2) != 0) {
            ignoreCase = false;
        }
        return ah3.contains(receiver, other, ignoreCase);
    }

    /**
     * Bit 0x10 of mask resets reverse to false.
     */
    public static int indexOfInRangeDefault(CharSequence receiver, CharSequence other, int startIndex, int endIndex, boolean ignoreCase, boolean reverse, int mask, Object marker) {
        if ((mask & 0x10) != 0) {
            reverse = false;
        }
        return ah3.indexOfInRange(receiver, other, startIndex, endIndex, ignoreCase, reverse);
    }

    /**
     * Bit 2 resets startIndex to 0 and bit 4 resets ignoreCase to false; contains passes 2, so its
     * search starts at 0 and keeps the caller's ignoreCase.
     */
    public static int indexOf2Default(CharSequence receiver, String string, int startIndex, boolean ignoreCase, int mask, Object marker) {
        if ((mask & 2) != 0) {
            startIndex = 0;
        }
        if ((mask & 4) != 0) {
            ignoreCase = false;
        }
        return ah3.indexOf2(receiver, string, startIndex, ignoreCase);
    }
}
