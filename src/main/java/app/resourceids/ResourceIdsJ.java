/*
 * Holds two kinds of shared lookup data as static final fields: plain int values from 0 to 120,
 * and int arrays of large id values. Everything is assigned once in the static initializer, and
 * nothing in this class changes it afterwards. No method here reads or combines the fields;
 * callers read them directly, so the whole table is built in one step the first time any field is
 * touched and is then shared by every reader. Because the ints are not constant expressions, they
 * cannot be used as switch case labels or annotation values, and callers see a changed value
 * without being recompiled.
 */
package app.resourceids;

// Attribute indices and attribute id arrays, set in the static initializer so they are not inlined as compile-time constants.
public final class ResourceIdsJ {
    /**
     * Each field below is a blank final, so the static block must assign it exactly once: a
     * declaration without an assignment, or a second assignment, stops the class from compiling.
     * Many fields share a value (idA3, idD3, idE0, idE1 and idG are all 0), so the values cannot
     * tell fields apart, for example as keys in a single map.
     */
    public static final int idA;
    public static final int idA0;
    public static final int idA1;
    public static final int idA2;
    public static final int idA3;
    public static final int idB;
    public static final int idB0;
    public static final int idB1;
    public static final int idB2;
    public static final int idB3;
    public static final int idC;
    public static final int idC0;
    public static final int idC1;
    public static final int idC2;
    public static final int idD;
    public static final int idD2;
    public static final int idD3;
    public static final int idE0;
    public static final int idE1;
    public static final int idE2;
    public static final int idE3;
    public static final int idF0;
    public static final int idF1;
    public static final int idF3;
    public static final int idG;
    public static final int idG0;
    public static final int idG1;
    public static final int idG2;
    public static final int idH;
    public static final int idH0;
    public static final int idH1;
    public static final int idH2;
    public static final int idH3;
    public static final int idI;
    public static final int idI0;
    public static final int idI1;
    public static final int idI2;
    public static final int idI3;
    public static final int idJ;
    public static final int idJ0;
    public static final int idJ1;
    public static final int idJ2;
    public static final int idJ3;
    public static final int idK;
    public static final int idK0;
    public static final int idK1;
    public static final int idK2;
    public static final int idL;
    public static final int idL0;
    public static final int idL1;
    public static final int idM;
    public static final int idM0;
    public static final int idM1;
    public static final int idN;
    public static final int idN0;
    public static final int idN1;
    public static final int idO0;
    public static final int idO1;
    public static final int idP;
    public static final int idP0;
    public static final int idP1;
    public static final int idP2;
    public static final int idQ;
    public static final int idQ0;
    public static final int idQ1;
    public static final int idQ2;
    public static final int idR;
    public static final int idR0;
    public static final int idR1;
    public static final int idR2;
    public static final int idS;
    public static final int idS1;
    public static final int idS2;
    public static final int idT;
    public static final int idT0;
    public static final int idT1;
    public static final int idT2;
    public static final int idU;
    public static final int idU1;
    public static final int idU2;
    public static final int idV1;
    public static final int idV2;
    public static final int idW;
    public static final int idW0;
    public static final int idW1;
    public static final int idX;
    public static final int idX0;
    public static final int idX1;
    public static final int idX2;
    public static final int idY0;
    public static final int idY1;
    public static final int idY2;
    public static final int idZ;
    public static final int idZ1;
    public static final int idZ2;
    public static final int idLa0;
    public static final int idLa2;
    public static final int idLa3;
    public static final int idLb;
    public static final int idLb0;
    public static final int idLb3;
    public static final int idLc;
    public static final int idLc0;
    public static final int idLc2;
    public static final int idLc3;
    public static final int idLd;
    public static final int idLd2;
    public static final int idLd3;
    public static final int idLe;
    public static final int idLe0;
    public static final int idLe2;
    public static final int idLe3;
    public static final int idLf;
    public static final int idLf0;
    public static final int idLf2;
    public static final int idLf3;
    public static final int idLg;
    public static final int idLg0;
    public static final int idLg3;
    public static final int idLh;
    public static final int idLh1;
    public static final int idLh2;
    public static final int idLh3;
    public static final int idLi;
    public static final int idLi0;
    public static final int idLi1;
    public static final int idLi2;
    public static final int idLi3;
    public static final int idLj;
    public static final int idLj0;
    public static final int idLj1;
    public static final int idLj3;
    public static final int idLk;
    public static final int idLk0;
    public static final int idLk1;
    public static final int idLk3;
    public static final int idLl;
    public static final int idLl0;
    public static final int idLl1;
    public static final int idLl2;
    public static final int idLl3;
    public static final int idLm;
    public static final int idLm1;
    public static final int idLm2;
    public static final int idLm3;
    public static final int idLn;
    public static final int idLn0;
    public static final int idLn1;
    public static final int idLn3;
    public static final int idLo;
    public static final int idLo0;
    public static final int idLo1;
    public static final int idLo2;
    public static final int idLo3;
    public static final int idLp;
    public static final int idLp0;
    public static final int idLp1;
    public static final int idLp2;
    public static final int idLp3;
    public static final int idLq;
    public static final int idLq0;
    public static final int idLq2;
    public static final int idLq3;
    public static final int idLr;
    public static final int idLr0;
    public static final int idLr1;
    public static final int idLr2;
    public static final int idLr3;
    public static final int idLs;
    public static final int idLs0;
    public static final int idLs1;
    public static final int idLs2;
    public static final int idLs3;
    public static final int idLt0;
    public static final int idLt2;
    public static final int idLt3;
    public static final int idLu;
    public static final int idLu1;
    public static final int idLu2;
    public static final int idLu3;
    public static final int idLv0;
    public static final int idLv1;
    public static final int idLv2;
    public static final int idLv3;
    public static final int idLw;
    public static final int idLw0;
    public static final int idLw2;
    public static final int idLw3;
    public static final int idLx0;
    public static final int idLx1;
    public static final int idLx2;
    public static final int idLx3;
    public static final int idLy0;
    public static final int idLy1;
    public static final int idLy2;
    public static final int idLy3;
    public static final int idLz;
    public static final int idLz0;
    public static final int idLz1;
    public static final int idLz2;
    /**
     * The array fields are final references only, so their elements stay writable. Every caller
     * reads the same array object, so storing into an element changes it for all readers for as
     * long as the class is loaded. Every non-empty array below lists its values in strictly
     * ascending order.
     */
    public static final int idsA[];
    public static final int idsT[];
    public static final int idsV[];
    public static final int idsX[];
    public static final int idsY[];
    public static final int idsE[];
    public static final int idsF[];
    public static final int idsO[];
    public static final int idsVU[];
    public static final int idsYU[];
    public static final int idsD0[];
    public static final int idsH0[];
    public static final int idsM0[];
    public static final int idsU0[];
    public static final int idsDZ[];
    public static final int idsSZ[];
    public static final int idsUZ[];
    public static final int idsVZ[];
    public static final int idsZZ[];
    public static final int idsA1[];
    public static final int idsB1[];
    public static final int idsC1[];
    public static final int idsD1[];
    public static final int idsE1[];
    public static final int idsF1[];
    public static final int idsG1[];
    public static final int idsQ1[];
    public static final int idsT1[];
    public static final int idsW1[];
    public static final int idsDO[];
    public static final int idsB2[];
    public static final int idsG2[];
    public static final int idsJ2[];
    public static final int idsK2[];
    public static final int idsN2[];
    public static final int idsF2B[];
    public static final int idsL2[];
    public static final int idsM2[];
    public static final int idsN2B[];
    public static final int idsO2[];
    public static final int idsW2[];
    public static final int idsZ3[];
    public static final int idsC3[];
    public static final int idsG3[];

    static {
        // None of these assignments reads another field, so their order does not change any
        // result. The block runs once, when the class is first initialized, under the JVM's
        // class-initialization lock, so threads that race to a first read all see the finished
        // values.
        idA = 2;
        idA0 = 6;
        idA1 = 3;
        // idA2 through idE2 form the run 12, 13, 14, 15, 16. Later, idG2 restarts at 0 and counts
        // up again to idK2 = 4.
        idA2 = 12;
        idA3 = 0;
        idB = 3;
        idB0 = 8;
        idB1 = 4;
        idB2 = 13;
        idB3 = 4;
        idC = 4;
        idC0 = 9;
        idC1 = 5;
        idC2 = 14;
        idD = 5;
        idD2 = 15;
        idD3 = 0;
        idE0 = 0;
        // idE1 through idZ1 climb by exactly one from 0 to 21, 22 values in a row. idLa2 = 22 then
        // carries the same count one step further.
        idE1 = 0;
        idE2 = 16;
        idE3 = 1;
        idF0 = 1;
        idF1 = 1;
        idF3 = 2;
        idG = 0;
        // idG0 = 80 stands apart, and idH0 through idR0 then climb by one from 110 to 120. Of the
        // arrays below, only idsDZ, with 121 entries, is long enough to be indexed by values this
        // high. Any other array would throw ArrayIndexOutOfBoundsException if indexed with them.
        idG0 = 80;
        idG1 = 2;
        idG2 = 0;
        idH = 1;
        idH0 = 110;
        idH1 = 3;
        idH2 = 1;
        idH3 = 0;
        idI = 2;
        idI0 = 111;
        idI1 = 4;
        idI2 = 2;
        idI3 = 1;
        idJ = 3;
        idJ0 = 112;
        idJ1 = 5;
        idJ2 = 3;
        idJ3 = 2;
        idK = 4;
        idK0 = 113;
        idK1 = 6;
        idK2 = 4;
        idL = 5;
        idL0 = 114;
        idL1 = 7;
        idM = 6;
        idM0 = 115;
        idM1 = 8;
        idN = 7;
        idN0 = 116;
        idN1 = 9;
        idO0 = 117;
        idO1 = 10;
        idP = 0;
        idP0 = 118;
        idP1 = 11;
        idP2 = 0;
        idQ = 1;
        idQ0 = 119;
        idQ1 = 12;
        idQ2 = 1;
        idR = 2;
        idR0 = 120;
        idR1 = 13;
        idR2 = 2;
        idS = 3;
        idS1 = 14;
        idS2 = 3;
        idT = 4;
        // idT0 drops back to 0 after idR0 = 120. From here on, every suffix-0 value stays between
        // 0 and 6.
        idT0 = 0;
        idT1 = 15;
        idT2 = 10;
        idU = 5;
        idU1 = 16;
        idU2 = 11;
        idV1 = 17;
        idV2 = 12;
        idW = 0;
        idW0 = 0;
        idW1 = 18;
        idX = 1;
        idX0 = 1;
        idX1 = 19;
        idX2 = 0;
        idY0 = 2;
        idY1 = 20;
        idY2 = 2;
        idZ = 0;
        idZ1 = 21;
        idZ2 = 3;
        idLa0 = 1;
        idLa2 = 22;
        // idLa3 through idLy3 climb by one from 4 to 28 without a gap, 25 values in all. Together
        // with the earlier suffix-3 values 0, 1, 2 and 4, this leaves 3 as the only number in
        // 0..28 that no suffix-3 field holds.
        idLa3 = 4;
        // idLb through idLe run 0 to 3. After that, the unsuffixed values skip numbers: 7, 9, 10,
        // 12 to 15, 17, 20, 22, then 25 to 28. So a field's value cannot be derived by adding one
        // to the one before it.
        idLb = 0;
        idLb0 = 2;
        idLb3 = 5;
        idLc = 1;
        idLc0 = 3;
        idLc2 = 1;
        idLc3 = 6;
        idLd = 2;
        idLd2 = 5;
        idLd3 = 7;
        idLe = 3;
        idLe0 = 1;
        idLe2 = 7;
        idLe3 = 8;
        idLf = 7;
        idLf0 = 2;
        idLf2 = 8;
        idLf3 = 9;
        idLg = 9;
        idLg0 = 3;
        idLg3 = 10;
        idLh = 10;
        idLh1 = 0;
        idLh2 = 0;
        idLh3 = 11;
        idLi = 12;
        idLi0 = 0;
        idLi1 = 1;
        idLi2 = 2;
        idLi3 = 12;
        idLj = 13;
        idLj0 = 1;
        idLj1 = 2;
        idLj3 = 13;
        idLk = 14;
        idLk0 = 2;
        idLk1 = 3;
        idLk3 = 14;
        idLl = 15;
        idLl0 = 3;
        idLl1 = 4;
        idLl2 = 0;
        idLl3 = 15;
        idLm = 17;
        idLm1 = 5;
        idLm2 = 1;
        idLm3 = 16;
        idLn = 20;
        idLn0 = 0;
        idLn1 = 6;
        idLn3 = 17;
        idLo = 22;
        idLo0 = 1;
        idLo1 = 7;
        idLo2 = 0;
        idLo3 = 18;
        idLp = 25;
        idLp0 = 2;
        idLp1 = 8;
        idLp2 = 1;
        idLp3 = 19;
        idLq = 26;
        idLq0 = 3;
        idLq2 = 2;
        idLq3 = 20;
        idLr = 27;
        idLr0 = 4;
        idLr1 = 0;
        idLr2 = 3;
        idLr3 = 21;
        // idLs = 28 is the highest unsuffixed value. It is the last valid position of the two
        // 29-entry arrays, idsA and idsW2, and lies past the end of every other array except
        // idsDZ.
        idLs = 28;
        idLs0 = 5;
        idLs1 = 3;
        idLs2 = 4;
        idLs3 = 22;
        idLt0 = 6;
        idLt2 = 5;
        idLt3 = 23;
        // idLu, idLw and idLz each fall back to 0 after the run that ends at idLs = 28.
        idLu = 0;
        idLu1 = 0;
        idLu2 = 6;
        idLu3 = 24;
        idLv0 = 1;
        idLv1 = 1;
        idLv2 = 7;
        idLv3 = 25;
        idLw = 0;
        idLw0 = 2;
        idLw2 = 8;
        idLw3 = 26;
        idLx0 = 3;
        idLx1 = 0;
        idLx2 = 9;
        idLx3 = 27;
        idLy0 = 4;
        idLy1 = 1;
        idLy2 = 10;
        idLy3 = 28;
        idLz = 0;
        idLz0 = 5;
        idLz1 = 2;
        idLz2 = 11;
        // idsA has 29 entries, at positions 0 to 28. Inserting or removing an entry shifts every
        // later position by one, so any int field holding one of those positions would then reach
        // a different value.
        idsA = new int[]{2130903093, 2130903094, 2130903095, 2130903207, 2130903208, 2130903209, 2130903210, 2130903211,
                2130903212, 2130903226, 2130903231, 2130903232, 2130903243, 2130903289, 2130903294, 2130903299,
                2130903300, 2130903302, 2130903314, 2130903324, 2130903415, 2130903428, 2130903447, 2130903452,
                2130903453, 2130903810, 2130903813, 2130903882, 2130903892};
        // A one-entry array whose only valid position is 0. The same value also opens idsA1 and
        // idsQ1, but each new int[] makes a separate array, so writing into one leaves the others
        // unchanged.
        idsT = new int[]{16842931};
        idsV = new int[]{16843071};
        // idsX is empty: indexing it at any position, even 0, throws
        // ArrayIndexOutOfBoundsException, and a loop over it runs zero times.
        idsX = new int[0];
        // The first two values of idsY, 2130903093 and 2130903094, are also the first two entries
        // of idsA.
        idsY = new int[]{2130903093, 2130903094, 2130903183, 2130903289, 2130903813, 2130903892};
        idsE = new int[]{2130903249, 2130903315};
        idsF = new int[]{16842994, 2130903128, 2130903129, 2130903405, 2130903406, 2130903425, 2130903490, 2130903491};
        idsO = new int[]{16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
        idsVU = new int[]{16842960, 16843161};
        idsYU = new int[]{16843161, 16843849, 16843850, 16843851};
        idsD0 = new int[]{16843033, 2130903797, 2130903880, 2130903881};
        idsH0 = new int[]{16843074, 2130903877, 2130903878, 2130903879};
        // idsM0 and idsU0 both start with 16842804. After that first entry their contents differ,
        // and so do their lengths (7 and 11).
        idsM0 = new int[]{16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667};
        idsU0 = new int[]{16842804, 2130903088, 2130903089, 2130903090, 2130903091, 2130903092, 2130903271, 2130903274,
                2130903333, 2130903401, 2130903845};
        // idsDZ has 121 entries: two lower values followed by 119 higher ones, kept ascending.
        // Positions 0 to 120 are valid.
        idsDZ = new int[]{16842839, 16842926, 2130903040, 2130903041, 2130903042, 2130903043, 2130903044, 2130903045,
                2130903046, 2130903047, 2130903048, 2130903049, 2130903050, 2130903051, 2130903052, 2130903054,
                2130903055, 2130903056, 2130903057, 2130903058, 2130903059, 2130903060, 2130903061, 2130903062,
                2130903063, 2130903064, 2130903065, 2130903066, 2130903067, 2130903068, 2130903069, 2130903070,
                2130903074, 2130903076, 2130903077, 2130903078, 2130903079, 2130903087, 2130903108, 2130903122,
                2130903123, 2130903124, 2130903125, 2130903126, 2130903131, 2130903132, 2130903150, 2130903155,
                2130903189, 2130903190, 2130903191, 2130903192, 2130903193, 2130903194, 2130903195, 2130903196,
                2130903197, 2130903200, 2130903219, 2130903228, 2130903229, 2130903230, 2130903233, 2130903235,
                2130903238, 2130903239, 2130903240, 2130903241, 2130903242, 2130903299, 2130903313, 2130903403,
                2130903404, 2130903407, 2130903408, 2130903409, 2130903410, 2130903411, 2130903412, 2130903413,
                2130903437, 2130903438, 2130903439, 2130903446, 2130903448, 2130903457, 2130903458, 2130903459,
                2130903460, 2130903479, 2130903482, 2130903483, 2130903484, 2130903790, 2130903791, 2130903817,
                2130903856, 2130903857, 2130903858, 2130903859, 2130903861, 2130903862, 2130903863, 2130903864,
                2130903867, 2130903868, 2130903894, 2130903895, 2130903896, 2130903897, 2130903913, 2130903921,
                2130903922, 2130903923, 2130903924, 2130903925, 2130903926, 2130903927, 2130903928, 2130903929,
                2130903930};
        // A one-entry array, like idsT, idsV, idsJ2 and idsM2; only position 0 is valid.
        idsSZ = new int[]{2130903080};
        idsUZ = new int[]{16843173, 16843551, 16844359, 2130903081, 2130903331};
        idsVZ = new int[]{16843015, 2130903133, 2130903134};
        idsZZ = new int[]{2130903330, 2130903804};
        idsA1 = new int[]{16842931, 2130903340, 2130903341, 2130903342, 2130903386, 2130903395, 2130903396};
        idsB1 = new int[]{2130903085, 2130903086, 2130903098, 2130903188, 2130903236, 2130903286, 2130903789, 2130903873};
        idsC1 = new int[]{2130903275, 2130903276, 2130903277, 2130903278, 2130903279, 2130903280, 2130903281};
        idsD1 = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130903273, 2130903282, 2130903283, 2130903284,
                2130903902};
        idsE1 = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048,
                16844049, 16844050, 16844051};
        idsF1 = new int[]{16843173, 16844052};
        // idsG1 ends with 2130903232, which also appears in idsA, but the two arrays otherwise
        // hold different values.
        idsG1 = new int[]{16842927, 16842948, 16843046, 16843047, 16843048, 2130903232, 2130903234, 2130903423, 2130903487};
        idsQ1 = new int[]{16842931, 16842996, 16842997, 16843137};
        idsT1 = new int[]{16843436, 16843437};
        idsW1 = new int[]{16842766, 16842960, 16843156, 16843230, 16843231, 16843232};
        // idsDO has 23 entries: thirteen lower values first, then ten higher ones.
        idsDO = new int[]{16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234,
                16843235, 16843236, 16843237, 16843375, 2130903053, 2130903071, 2130903072, 2130903082, 2130903206,
                2130903308, 2130903309, 2130903431, 2130903486, 2130903898};
        // The first value of idsB2, 16842926, is also the second entry of idsDZ.
        idsB2 = new int[]{16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130903449, 2130903808};
        idsG2 = new int[]{16843126, 16843465, 2130903432};
        idsJ2 = new int[]{2130903799};
        idsK2 = new int[]{2130903433, 2130903436};
        // idsN2 has 17 entries: four lower values, then thirteen higher ones.
        idsN2 = new int[]{16842970, 16843039, 16843296, 16843364, 2130903176, 2130903202, 2130903227, 2130903287,
                2130903310, 2130903338, 2130903454, 2130903455, 2130903477, 2130903478, 2130903809, 2130903814,
                2130903920};
        idsF2B = new int[]{16842930, 16843126, 16843131, 16843362, 2130903447};
        // idsL2 holds exactly the same six values, in the same order, as idsO, yet it is a
        // distinct array. So idsL2 == idsO is false while Arrays.equals(idsL2, idsO) is true, and
        // a write into one does not show up in the other.
        idsL2 = new int[]{16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
        // The single value of idsM2 is also the first entry of idsYU and the second entry of
        // idsVU.
        idsM2 = new int[]{16843161};
        idsN2B = new int[]{16843044, 16843045, 16843074, 2130903489, 2130903796, 2130903815, 2130903816, 2130903818,
                2130903874, 2130903875, 2130903876, 2130903899, 2130903900, 2130903901};
        idsO2 = new int[]{16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107,
                16843108, 16843692, 2130903274, 2130903845};
        // idsW2 has 29 entries, the same count as idsA, and shares several values with it
        // (2130903207 through 2130903212, 2130903415, 2130903447 among them). The two still differ
        // elsewhere, so one cannot stand in for the other.
        idsW2 = new int[]{16842927, 16843072, 2130903127, 2130903184, 2130903185, 2130903207, 2130903208, 2130903209,
                2130903210, 2130903211, 2130903212, 2130903415, 2130903416, 2130903421, 2130903426, 2130903427,
                2130903447, 2130903810, 2130903811, 2130903812, 2130903882, 2130903884, 2130903885, 2130903886,
                2130903887, 2130903888, 2130903889, 2130903890, 2130903891};
        idsZ3 = new int[]{16842752, 16842970, 2130903434, 2130903435, 2130903872};
        idsC3 = new int[]{16842964, 2130903096, 2130903097};
        // idsG3 has three entries. Its first value, 16842960, also appears in idsVU, idsW1 and
        // idsDO.
        idsG3 = new int[]{16842960, 16842994, 16842995};
    }
}
