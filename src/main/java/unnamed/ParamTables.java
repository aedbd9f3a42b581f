/*
 * Holds fixed int arrays that any class can read by name or by implementing the interface. Most
 * tables are inline literals of two, three or four values. Seven are built by static helper
 * methods during interface initialization, and each helper returns a new two- or three-element
 * array. Many tables repeat the same values, but every field points to its own array, so a write
 * into one table changes no other. The fields are final but the array elements are not, so a write
 * to any element is seen by every later reader.
 */
package unnamed;

/**
 * Fields declared here are implicitly public, static and final even without those modifiers, and
 * static methods in an interface are implicitly public.
 */
public interface ParamTables {
    /**
     * paramTable1 and paramTable2 both have four values, and they differ only in the first value.
     */
    public static final int[] paramTable1 = {80, 20, 20, 20};
    public static final int[] paramTable2 = {20, 20, 20, 20};
    /**
     * paramTable3 and paramTable4 have five values each, so code that indexes them can use indexes
     * 0 to 4.
     */
    public static final int[] paramTable3 = {20, 105, 190, 135, 185};
    public static final int[] paramTable4 = {2, 47, 93, 139, 174};
    /**
     * paramTable5 is the only seven-value table, rising from 0 to 142 in steps of 23 or 24.
     */
    public static final int[] paramTable5 = {0, 24, 47, 70, 94, 118, 142};
    /**
     * paramTable6 holds -24, the only negative value in these tables, so readers cannot assume
     * every entry is zero or more.
     */
    public static final int[] paramTable6 = {30, 137, 84, -24, 180};
    public static final int[] paramTable7 = {60, 58, 62, 78, 90};
    /**
     * Filled by calling initParamTable8 while the interface initializes; the result is a new array
     * of three values.
     */
    public static final int[] paramTable8 = initParamTable8();
    public static final int[] paramTable9 = {155, 100, 120};
    public static final int[] paramTable10 = {6, 3, 6, 16};
    public static final int[] paramTable11 = {30, 180, 100};
    public static final int[] paramTable12 = {140, 180, 80};
    public static final int[] paramTable13 = {143, 30, 60};
    public static final int[] paramTable14 = {6, 12, 6, 6};
    public static final int[] paramTable15 = {40, 180, 110};
    public static final int[] paramTable16 = {180, 90, 80};
    public static final int[] paramTable17 = {6, 6, 6, 17};
    public static final int[] paramTable18 = {30, 180, 35};
    public static final int[] paramTable19 = {4, 2, 2, 6};
    public static final int[] paramTable20 = {68, 180, 222};
    public static final int[] paramTable21 = {7, 5, 5, 25};
    public static final int[] paramTable22 = {6, 2, 2, 40};
    public static final int[] paramTable23 = {20, 180, 35};
    public static final int[] paramTable24 = {3, 3, 3, 6};
    public static final int[] paramTable25 = {60, 180, 200};
    /**
     * The pair {200, 260} also appears in paramTable60, 61, 117 and 118, and initParamTable116
     * returns it too. These are separate arrays, so comparing any two of them with == gives false.
     */
    public static final int[] paramTable26 = {200, 260};
    /**
     * Built by initParamTable27, and its contents equal paramTable49, though it is a different
     * array object.
     */
    public static final int[] paramTable27 = initParamTable27();
    public static final int[] paramTable28 = {8, 8, 8, 16};
    public static final int[] paramTable29 = {5, 180, 80};
    public static final int[] paramTable30 = {4, 4, 4, 6};
    public static final int[] paramTable31 = {90, 180, 180};
    public static final int[] paramTable32 = {140, 80, 80};
    public static final int[] paramTable33 = {5, 5, 5, 25};
    /**
     * paramTable34 and paramTable35 repeat paramTable32 and paramTable33 value for value.
     */
    public static final int[] paramTable34 = {140, 80, 80};
    public static final int[] paramTable35 = {5, 5, 5, 25};
    public static final int[] paramTable36 = {90, 180, 100};
    public static final int[] paramTable37 = {18, 4, 4, 6};
    public static final int[] paramTable38 = {16, 15, 16, 15};
    public static final int[] paramTable39 = {80, 180};
    public static final int[] paramTable40 = {10, 10, 10, 10};
    public static final int[] paramTable41 = {8, 8, 8, 8};
    public static final int[] paramTable42 = {93, 132, 28};
    public static final int[] paramTable43 = {4, 0, 0, 18};
    public static final int[] paramTable44 = {125, 132, 165};
    public static final int[] paramTable45 = {16, 8, 16, 18};
    public static final int[] paramTable46 = {8, 8, 8, 8};
    public static final int[] paramTable47 = {50, 190, 100};
    public static final int[] paramTable48 = {8, 8, 8, 8};
    public static final int[] paramTable49 = {155, 80, 120};
    public static final int[] paramTable50 = {8, 8, 8, 8};
    public static final int[] paramTable51 = {8, 8, 8, 8};
    /**
     * paramTable52 is null, so reading its length or any element throws NullPointerException
     * unless the caller checks for null first.
     */
    public static final int[] paramTable52 = null;
    public static final int[] paramTable53 = {80, 180, 200};
    public static final int[] paramTable54 = {8, 8, 8, 8};
    public static final int[] paramTable55 = {40, 180, 35};
    public static final int[] paramTable56 = {5, 5, 5, 5};
    public static final int[] paramTable57 = {10, 70, 130};
    public static final int[] paramTable58 = {20, 180, 30};
    public static final int[] paramTable59 = {55, 180, 240};
    public static final int[] paramTable60 = {200, 260};
    public static final int[] paramTable61 = {200, 260};
    public static final int[] paramTable62 = {120, 94};
    public static final int[] paramTable63 = initParamTable63();
    public static final int[] paramTable64 = {160, 110, 100};
    public static final int[] paramTable65 = {11, 8, 8, 8};
    public static final int[] paramTable66 = {10, 8, 8, 16};
    /**
     * The pair {180, 220} recurs in paramTable83, 88, 95 and 103 and in the helper-built
     * paramTable106, and {180, 100} recurs in paramTable68, 84, 89, 96, 104 and 107.
     */
    public static final int[] paramTable67 = {180, 220};
    public static final int[] paramTable68 = {180, 100};
    public static final int[] paramTable69 = {8, 8, 8, 8};
    public static final int[] paramTable70 = {20, 180, 180};
    public static final int[] paramTable71 = {220, 180, 50};
    public static final int[] paramTable72 = {8, 8, 8, 8};
    public static final int[] paramTable73 = {12, 8, 8, 8};
    public static final int[] paramTable74 = {50, 60, 40, 65};
    public static final int[] paramTable75 = {20, 180, 80};
    public static final int[] paramTable76 = {120, 80, 80};
    public static final int[] paramTable77 = {8, 8, 8, 8};
    public static final int[] paramTable78 = {8, 8, 8, 16};
    /**
     * paramTable79 to paramTable82 repeat paramTable75 to paramTable78 value for value.
     */
    public static final int[] paramTable79 = {20, 180, 80};
    public static final int[] paramTable80 = {120, 80, 80};
    public static final int[] paramTable81 = {8, 8, 8, 8};
    public static final int[] paramTable82 = {8, 8, 8, 16};
    public static final int[] paramTable83 = {180, 220};
    public static final int[] paramTable84 = {180, 100};
    public static final int[] paramTable85 = {8, 8, 8, 8};
    public static final int[] paramTable86 = {20, 180, 80};
    public static final int[] paramTable87 = {8, 8, 8, 8};
    public static final int[] paramTable88 = {180, 220};
    public static final int[] paramTable89 = {180, 100};
    public static final int[] paramTable90 = {8, 8, 8, 8};
    public static final int[] paramTable91 = {40, 180, 100};
    /**
     * paramTable92 to paramTable102 repeat paramTable64 to paramTable74, except that the first
     * values of the second and third tables are swapped: 10 and 11 here, against 11 and 10 there.
     */
    public static final int[] paramTable92 = {160, 110, 100};
    public static final int[] paramTable93 = {10, 8, 8, 8};
    public static final int[] paramTable94 = {11, 8, 8, 16};
    public static final int[] paramTable95 = {180, 220};
    public static final int[] paramTable96 = {180, 100};
    public static final int[] paramTable97 = {8, 8, 8, 8};
    public static final int[] paramTable98 = {20, 180, 180};
    public static final int[] paramTable99 = {220, 180, 50};
    public static final int[] paramTable100 = {8, 8, 8, 8};
    public static final int[] paramTable101 = {12, 8, 8, 8};
    public static final int[] paramTable102 = {50, 60, 40, 65};
    public static final int[] paramTable103 = {180, 220};
    public static final int[] paramTable104 = {180, 100};
    public static final int[] paramTable105 = {8, 8, 8, 8};
    public static final int[] paramTable106 = initParamTable106();
    public static final int[] paramTable107 = {180, 100};
    public static final int[] paramTable108 = {8, 8, 8, 8};
    public static final int[] paramTable109 = {25, 105, 200};
    public static final int[] paramTable110 = {50, 190, 100};
    /**
     * The helper-built paramTable111 and paramTable126 have equal contents, {155, 80, 100}, but
     * they are separate arrays.
     */
    public static final int[] paramTable111 = initParamTable111();
    public static final int[] paramTable112 = {16, 8, 8, 20};
    public static final int[] paramTable113 = {140, 184};
    public static final int[] paramTable114 = {8, 8, 8, 16};
    public static final int[] paramTable115 = {120, 110};
    public static final int[] paramTable116 = initParamTable116();
    public static final int[] paramTable117 = {200, 260};
    public static final int[] paramTable118 = {200, 260};
    public static final int[] paramTable119 = {8, 8, 8, 16};
    public static final int[] paramTable120 = {100, 70, 150};
    public static final int[] paramTable121 = {8, 8, 8, 16};
    public static final int[] paramTable122 = {40, 180, 100};
    public static final int[] paramTable123 = {160, 110, 80};
    public static final int[] paramTable124 = {8, 8, 8, 16};
    public static final int[] paramTable125 = {50, 190, 100};
    public static final int[] paramTable126 = initParamTable126();
    public static final int[] paramTable127 = {16, 8, 8, 20};
    public static final int[] paramTable128 = {200, 160};

    /**
     * Each helper reads no other field, so the textual order in which the interface runs them does
     * not change any result. Calling a helper again returns a further new array with the same
     * values.
     */
    static int[] initParamTable8() {
        int[] table = {6, 6, 6, 16};
        return new int[]{30, 180, 120};
    }

    static int[] initParamTable27() {
        int[] table = {50, 190, 100};
        int[] otherTable = {8, 8, 8, 8};
        return new int[]{155, 80, 120};
    }

    static int[] initParamTable63() {
        int[] table = {8, 8, 8, 16};
        return new int[]{40, 180, 100};
    }

    static int[] initParamTable106() {
        int[] table = {20, 180, 80};
        int[] otherTable = {8, 8, 8, 8};
        return new int[]{180, 220};
    }

    static int[] initParamTable111() {
        int[] table = {8, 8, 8, 8};
        return new int[]{155, 80, 100};
    }

    static int[] initParamTable116() {
        int[] table = {8, 8, 8, 16};
        return new int[]{200, 260};
    }

    static int[] initParamTable126() {
        int[] table = {8, 8, 8, 8};
        return new int[]{155, 80, 100};
    }
}
