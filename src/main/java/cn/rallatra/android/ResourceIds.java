/*
 * Integer resource identifiers kept as constants: three single values, and two arrays of seven
 * identifiers each. The index constants hold 0 to 6, which covers every position of a
 * seven-element array.
 */
package cn.rallatra.android;

public final class ResourceIds {

    public final static class ValueIds {
        public static final int valueA = 0x7f07000e;
        public static final int valueB = 0x7f07000d;
        public static final int valueC = 0x7f07000c;
    }

    public final static class StyleableIds {

        /**
         * The index constants below go from 0 to 6, one for each of this array's seven entries, so
         * a lookup with indexSix reads the last entry.
         */
        public static final int idsFirst[] = {
            0x7f01001a, 0x7f01001b, 0x7f01001c, 0x7f01001d,
            0x7f01001e, 0x7f01001f, 0x7f010020
        };
        public static final int indexZero = 0;
        public static final int indexOne = 1;
        public static final int indexTwo = 2;
        public static final int indexThree = 3;
        public static final int indexFour = 4;
        public static final int indexFive = 5;
        public static final int indexSix = 6;

        public static final int idsSecond[] = {
            0x7f010013, 0x7f010014, 0x7f010015, 0x7f010016,
            0x7f010017, 0x7f010018, 0x7f010019
        };
    }
}
