/*
 * Int arrays of attribute ids and int index constants into them, with no methods or state beyond
 * the constants. Every array lists its ids in ascending numeric order, and an index constant is
 * only meaningful for the array its name points to: the same id can sit at different positions in
 * different arrays. Changing an array's order or length shifts later positions, so every constant
 * pointing past the change has to be renumbered to match. Several arrays share a first id and
 * differ only in length, which the name suffix tells apart.
 */
package resourceids;

/**
 * Resource ids for styleable attributes.
 * Each array is named after its first attribute id and its length; each index
 * constant after the array it points into and the position it selects.
 */
public final class StyleableResourceIds {
  /**
   * Its index constants cover only positions 0–3, 7, 9, 10, 12–15, 17, 20, 22 and 25–28; positions
   * such as 4–6, 8 and 11 have no named index.
   */
  public static final int[] styleable_2130968641_29 = {
      2130968641, 2130968643, 2130968644, 2130968783, 2130968784,
      2130968785, 2130968786, 2130968787, 2130968788, 2130968812,
      2130968829, 2130968830, 2130968854, 2130968921, 2130968926,
      2130968931, 2130968932, 2130968934, 2130968952, 2130968962,
      2130969071, 2130969121, 2130969163, 2130969167, 2130969168,
      2130969319, 2130969322, 2130969411, 2130969421
    };

  /**
   * One entry, so index 0 is the only valid position; a four-entry array starting with the same id
   * is kept separately.
   */
  public static final int[] styleable_16842931_1 = {
      16842931
    };

  public static final int[] styleable_16843071_1 = {
      16843071
    };

  /**
   * Length zero; no index constant refers to it, and any index read from it would be out of
   * bounds.
   */
  public static final int[] styleable_empty = {};

  /**
   * Five of its six ids also appear in the 29-entry array at other positions, so indices can't be
   * swapped: 2130968921 is index 3 here but index 13 there.
   */
  public static final int[] styleable_2130968641_6 = {
      2130968641, 2130968643, 2130968755, 2130968921, 2130969322, 
      2130969421
    };

  /**
   * No index constants in this class point into this array.
   */
  public static final int[] styleable_2130968861_2 = {
      2130968861, 2130968953
    };

  /**
   * Each of its eight positions has an index constant.
   */
  public static final int[] styleable_16842994_8 = {
      16842994, 2130968683, 2130968684, 2130969059, 2130969060,
      2130969117, 2130969214, 2130969215
    };

  /**
   * Same ids in the same order as styleable_16843036_6_second, but a separate array object; since
   * final only fixes the reference, writing into one array's elements leaves the other unchanged.
   */
  public static final int[] styleable_16843036_6 = {
      16843036, 16843156, 16843157, 16843158, 16843532,
      16843533
    };

  /**
   * Shares its first id with a three-entry array of different content; the length suffix separates
   * the names.
   */
  public static final int[] styleable_16842960_2 = {
      16842960, 16843161
    };

  /**
   * No index constants in this class point into this array.
   */
  public static final int[] styleable_16843161_4 = {
      16843161, 16843849, 16843850, 16843851
    };

  public static final int[] styleable_16843033_4 = {
      16843033, 2130969232, 2130969409, 2130969410
    };

  public static final int[] styleable_16843074_4 = {
      16843074, 2130969405, 2130969406, 2130969407
    };

  public static final int[] styleable_16842804_7 = {
      16842804, 16843117, 16843118, 16843119, 16843120,
      16843666, 16843667
    };

  /**
   * Shares its first id with the seven-entry array above but none of its other ids; its last four
   * ids also end the 16-entry array starting 16842901.
   */
  public static final int[] styleable_16842804_21 = {
      16842804, 2130968635, 2130968636, 2130968637, 2130968638,
      2130968639, 2130968838, 2130968839, 2130968840, 2130968841,
      2130968843, 2130968844, 2130968845, 2130968846, 2130968881,
      2130968903, 2130968912, 2130968971, 2130969053, 2130969358,
      2130969390
    };

  /**
   * With 127 entries this is the largest array here; only positions 0, 1, 86 and 116–126 have
   * index constants.
   */
  public static final int[] styleable_16842839_127 = {
      16842839, 16842926, 2130968579, 2130968580, 2130968581,
      2130968582, 2130968583, 2130968584, 2130968585, 2130968586,
      2130968587, 2130968588, 2130968589, 2130968590, 2130968591,
      2130968593, 2130968594, 2130968595, 2130968596, 2130968597,
      2130968598, 2130968599, 2130968600, 2130968601, 2130968602,
      2130968603, 2130968604, 2130968605, 2130968606, 2130968607,
      2130968608, 2130968609, 2130968610, 2130968611, 2130968614,
      2130968615, 2130968616, 2130968617, 2130968618, 2130968634,
      2130968661, 2130968676, 2130968677, 2130968678, 2130968679,
      2130968680, 2130968686, 2130968687, 2130968715, 2130968720,
      2130968761, 2130968762, 2130968763, 2130968764, 2130968765,
      2130968766, 2130968767, 2130968768, 2130968769, 2130968772,
      2130968796, 2130968826, 2130968827, 2130968828, 2130968831,
      2130968833, 2130968848, 2130968849, 2130968851, 2130968852,
      2130968853, 2130968931, 2130968947, 2130969055, 2130969056,
      2130969057, 2130969058, 2130969061, 2130969062, 2130969063,
      2130969064, 2130969065, 2130969066, 2130969067, 2130969068,
      2130969069, 2130969140, 2130969141, 2130969142, 2130969162,
      2130969164, 2130969178, 2130969179, 2130969180, 2130969181,
      2130969204, 2130969205, 2130969206, 2130969207, 2130969223,
      2130969224, 2130969326, 2130969369, 2130969370, 2130969371,
      2130969372, 2130969374, 2130969375, 2130969376, 2130969377,
      2130969385, 2130969386, 2130969423, 2130969424, 2130969425,
      2130969426, 2130969471, 2130969485, 2130969486, 2130969487,
      2130969488, 2130969489, 2130969490, 2130969491, 2130969492,
      2130969493, 2130969494
    };

  public static final int[] styleable_2130968619_1 = {
      2130968619
    };

  /**
   * No index constants point into this array or the two-entry array with the same first id.
   */
  public static final int[] styleable_16843173_3 = {
      16843173, 16843551, 2130968620
    };

  public static final int[] styleable_16843015_4 = {
      16843015, 2130968681, 2130968688, 2130968689
    };

  /**
   * No index constants in this class point into this array.
   */
  public static final int[] styleable_2130968629_8 = {
      2130968629, 2130968630, 2130968647, 2130968760, 2130968842,
      2130968916, 2130969222, 2130969401
    };

  public static final int[] styleable_2130968904_7 = {
      2130968904, 2130968905, 2130968906, 2130968907, 2130968908,
      2130968909, 2130968910
    };

  /**
   * Contains 2130968912, which also appears in the 21- and 16-entry arrays at other positions.
   */
  public static final int[] styleable_16844082_10 = {
      16844082, 16844083, 16844095, 16844143, 16844144,
      2130968902, 2130968911, 2130968912, 2130968913, 2130969442
    };

  /**
   * Differs from the two-entry array below only by the middle id 16842960, so the id 16842961 is
   * at index 2 here and index 1 there.
   */
  public static final int[] styleable_16842755_3 = {
      16842755, 16842960, 16842961
    };

  public static final int[] styleable_16842755_2 = {
      16842755, 16842961
    };

  /**
   * No index constants in this class point into this array.
   */
  public static final int[] styleable_16843165_12 = {
      16843165, 16843166, 16843169, 16843170, 16843171,
      16843172, 16843265, 16843275, 16844048, 16844049,
      16844050, 16844051
    };

  public static final int[] styleable_16843173_2 = {
      16843173, 16844052
    };

  /**
   * Shares its first id with the 30-entry array further down; their other ids differ.
   */
  public static final int[] styleable_16842927_9 = {
      16842927, 16842948, 16843046, 16843047, 16843048,
      2130968830, 2130968832, 2130969084, 2130969210
    };

  /**
   * No index constants point into this array; the index constant for first id 16842931 belongs to
   * the one-entry array.
   */
  public static final int[] styleable_16842931_4 = {
      16842931, 16842996, 16842997, 16843137
    };

  public static final int[] styleable_16843436_2 = {
      16843436, 16843437
    };

  public static final int[] styleable_16842766_6 = {
      16842766, 16842960, 16843156, 16843230, 16843231,
      16843232
    };

  /**
   * Each of its 23 positions has an index constant.
   */
  public static final int[] styleable_16842754_23 = {
      16842754, 16842766, 16842960, 16843014, 16843156,
      16843230, 16843231, 16843233, 16843234, 16843235,
      16843236, 16843237, 16843375, 2130968592, 2130968612,
      2130968613, 2130968621, 2130968782, 2130968940, 2130968941,
      2130969125, 2130969209, 2130969427
    };

  /**
   * Only positions 1, 5, 7 and 8 have index constants.
   */
  public static final int[] styleable_16842926_9 = {
      16842926, 16843052, 16843053, 16843054, 16843055,
      16843056, 16843057, 2130969165, 2130969317
    };

  public static final int[] styleable_16843126_3 = {
      16843126, 16843465, 2130969133
    };

  /**
   * One entry with no index constant pointing into it.
   */
  public static final int[] styleable_2130969307_1 = {
      2130969307
    };

  public static final int[] styleable_2130969135_2 = {
      2130969135, 2130969138
    };

  /**
   * Each of its 17 positions has an index constant.
   */
  public static final int[] styleable_16842970_17 = {
      16842970, 16843039, 16843296, 16843364, 2130968748,
      2130968773, 2130968820, 2130968917, 2130968942, 2130968977,
      2130969175, 2130969176, 2130969202, 2130969203, 2130969318,
      2130969323, 2130969477
    };

  public static final int[] styleable_16842930_5 = {
      16842930, 16843126, 16843131, 16843362, 2130969163
    };

  /**
   * The suffix keeps this name distinct from the earlier array with the same first id and length,
   * whose content it repeats.
   */
  public static final int[] styleable_16843036_6_second = {
      16843036, 16843156, 16843157, 16843158, 16843532,
      16843533
    };

  /**
   * One entry with no index constant; the four-entry array above starts with the same id.
   */
  public static final int[] styleable_16843161_1 = {
      16843161
    };

  /**
   * No index constants in this class point into this array.
   */
  public static final int[] styleable_16843044_14 = {
      16843044, 16843045, 16843074, 2130969213, 2130969225,
      2130969324, 2130969325, 2130969327, 2130969402, 2130969403,
      2130969404, 2130969431, 2130969432, 2130969433
    };

  /**
   * Positions 6–9 have no index constants; the rest do.
   */
  public static final int[] styleable_16842901_16 = {
      16842901, 16842902, 16842903, 16842904, 16842906,
      16842907, 16843105, 16843106, 16843107, 16843108,
      16843692, 16844165, 2130968903, 2130968912, 2130969358,
      2130969390
    };

  /**
   * Every position except 1 has an index constant.
   */
  public static final int[] styleable_16842927_30 = {
      16842927, 16843072, 2130968682, 2130968756, 2130968757,
      2130968783, 2130968784, 2130968785, 2130968786, 2130968787,
      2130968788, 2130969071, 2130969072, 2130969079, 2130969085,
      2130969119, 2130969120, 2130969163, 2130969319, 2130969320,
      2130969321, 2130969411, 2130969413, 2130969414, 2130969415,
      2130969416, 2130969417, 2130969418, 2130969419, 2130969420
    };

  /**
   * Only its first and last positions have index constants.
   */
  public static final int[] styleable_16842752_5 = {
      16842752, 16842970, 2130969136, 2130969137, 2130969400
    };

  public static final int[] styleable_16842964_3 = {
      16842964, 2130968645, 2130968646
    };

  public static final int[] styleable_16842960_3 = {
      16842960, 16842994, 16842995
    };

  /**
   * Positions 4–6, 8, 11, 16, 18, 19, 21, 23 and 24 have no constant here; reading one of those
   * needs a new constant with the exact position.
   */
  public static final int styleable_2130968641_29_index0 = 0;
  public static final int styleable_2130968641_29_index1 = 1;
  public static final int styleable_2130968641_29_index2 = 2;
  public static final int styleable_2130968641_29_index3 = 3;
  public static final int styleable_2130968641_29_index7 = 7;
  public static final int styleable_2130968641_29_index9 = 9;
  public static final int styleable_2130968641_29_index10 = 10;
  public static final int styleable_2130968641_29_index12 = 12;
  public static final int styleable_2130968641_29_index13 = 13;
  public static final int styleable_2130968641_29_index14 = 14;
  public static final int styleable_2130968641_29_index15 = 15;
  public static final int styleable_2130968641_29_index17 = 17;
  public static final int styleable_2130968641_29_index20 = 20;
  public static final int styleable_2130968641_29_index22 = 22;
  public static final int styleable_2130968641_29_index25 = 25;
  public static final int styleable_2130968641_29_index26 = 26;
  public static final int styleable_2130968641_29_index27 = 27;
  public static final int styleable_2130968641_29_index28 = 28;

  /**
   * Index 0 is the only valid position in a one-entry array.
   */
  public static final int styleable_16842931_1_index0 = 0;

  public static final int styleable_16843071_1_index0 = 0;

  /**
   * There is no index1; index2 selects 2130968755, the one id of this array missing from the
   * 29-entry array.
   */
  public static final int styleable_2130968641_6_index0 = 0;
  public static final int styleable_2130968641_6_index2 = 2;
  public static final int styleable_2130968641_6_index3 = 3;
  public static final int styleable_2130968641_6_index4 = 4;
  public static final int styleable_2130968641_6_index5 = 5;

  /**
   * Covers all eight positions, 0 through 7.
   */
  public static final int styleable_16842994_8_index0 = 0;
  public static final int styleable_16842994_8_index1 = 1;
  public static final int styleable_16842994_8_index2 = 2;
  public static final int styleable_16842994_8_index3 = 3;
  public static final int styleable_16842994_8_index4 = 4;
  public static final int styleable_16842994_8_index5 = 5;
  public static final int styleable_16842994_8_index6 = 6;
  public static final int styleable_16842994_8_index7 = 7;

  /**
   * Starts at 1, so the first id, 16843033, has no named index.
   */
  public static final int styleable_16843033_4_index1 = 1;
  public static final int styleable_16843033_4_index2 = 2;
  public static final int styleable_16843033_4_index3 = 3;

  /**
   * Covers all four positions.
   */
  public static final int styleable_16843074_4_index0 = 0;
  public static final int styleable_16843074_4_index1 = 1;
  public static final int styleable_16843074_4_index2 = 2;
  public static final int styleable_16843074_4_index3 = 3;

  /**
   * Covers all seven positions, 0 through 6.
   */
  public static final int styleable_16842804_7_index0 = 0;
  public static final int styleable_16842804_7_index1 = 1;
  public static final int styleable_16842804_7_index2 = 2;
  public static final int styleable_16842804_7_index3 = 3;
  public static final int styleable_16842804_7_index4 = 4;
  public static final int styleable_16842804_7_index5 = 5;
  public static final int styleable_16842804_7_index6 = 6;

  /**
   * Positions 0, 15, 16, 19 and 20 have no constant; counting the array in rows of five, index17
   * selects 2130968971 and index18 selects 2130969053.
   */
  public static final int styleable_16842804_21_index1 = 1;
  public static final int styleable_16842804_21_index2 = 2;
  public static final int styleable_16842804_21_index3 = 3;
  public static final int styleable_16842804_21_index4 = 4;
  public static final int styleable_16842804_21_index5 = 5;
  public static final int styleable_16842804_21_index6 = 6;
  public static final int styleable_16842804_21_index7 = 7;
  public static final int styleable_16842804_21_index8 = 8;
  public static final int styleable_16842804_21_index9 = 9;
  public static final int styleable_16842804_21_index10 = 10;
  public static final int styleable_16842804_21_index11 = 11;
  public static final int styleable_16842804_21_index12 = 12;
  public static final int styleable_16842804_21_index13 = 13;
  public static final int styleable_16842804_21_index14 = 14;
  public static final int styleable_16842804_21_index17 = 17;
  public static final int styleable_16842804_21_index18 = 18;

  /**
   * Counting the array in rows of five, index86 selects 2130969140, and index116 through index126
   * select 2130969471 and then 2130969485 through 2130969494, the last eleven entries.
   */
  public static final int styleable_16842839_127_index0 = 0;
  public static final int styleable_16842839_127_index1 = 1;
  public static final int styleable_16842839_127_index86 = 86;
  public static final int styleable_16842839_127_index116 = 116;
  public static final int styleable_16842839_127_index117 = 117;
  public static final int styleable_16842839_127_index118 = 118;
  public static final int styleable_16842839_127_index119 = 119;
  public static final int styleable_16842839_127_index120 = 120;
  public static final int styleable_16842839_127_index121 = 121;
  public static final int styleable_16842839_127_index122 = 122;
  public static final int styleable_16842839_127_index123 = 123;
  public static final int styleable_16842839_127_index124 = 124;
  public static final int styleable_16842839_127_index125 = 125;
  public static final int styleable_16842839_127_index126 = 126;

  /**
   * Index 0 is the only valid position in this one-entry array.
   */
  public static final int styleable_2130968619_1_index0 = 0;

  /**
   * Covers all four positions.
   */
  public static final int styleable_16843015_4_index0 = 0;
  public static final int styleable_16843015_4_index1 = 1;
  public static final int styleable_16843015_4_index2 = 2;
  public static final int styleable_16843015_4_index3 = 3;

  /**
   * Covers all nine positions of the nine-entry array, not the 30-entry one with the same first
   * id.
   */
  public static final int styleable_16842927_9_index0 = 0;
  public static final int styleable_16842927_9_index1 = 1;
  public static final int styleable_16842927_9_index2 = 2;
  public static final int styleable_16842927_9_index3 = 3;
  public static final int styleable_16842927_9_index4 = 4;
  public static final int styleable_16842927_9_index5 = 5;
  public static final int styleable_16842927_9_index6 = 6;
  public static final int styleable_16842927_9_index7 = 7;
  public static final int styleable_16842927_9_index8 = 8;

  /**
   * Covers both positions.
   */
  public static final int styleable_16843436_2_index0 = 0;
  public static final int styleable_16843436_2_index1 = 1;

  /**
   * Covers all six positions.
   */
  public static final int styleable_16842766_6_index0 = 0;
  public static final int styleable_16842766_6_index1 = 1;
  public static final int styleable_16842766_6_index2 = 2;
  public static final int styleable_16842766_6_index3 = 3;
  public static final int styleable_16842766_6_index4 = 4;
  public static final int styleable_16842766_6_index5 = 5;

  /**
   * Covers all 23 positions, 0 through 22.
   */
  public static final int styleable_16842754_23_index0 = 0;
  public static final int styleable_16842754_23_index1 = 1;
  public static final int styleable_16842754_23_index2 = 2;
  public static final int styleable_16842754_23_index3 = 3;
  public static final int styleable_16842754_23_index4 = 4;
  public static final int styleable_16842754_23_index5 = 5;
  public static final int styleable_16842754_23_index6 = 6;
  public static final int styleable_16842754_23_index7 = 7;
  public static final int styleable_16842754_23_index8 = 8;
  public static final int styleable_16842754_23_index9 = 9;
  public static final int styleable_16842754_23_index10 = 10;
  public static final int styleable_16842754_23_index11 = 11;
  public static final int styleable_16842754_23_index12 = 12;
  public static final int styleable_16842754_23_index13 = 13;
  public static final int styleable_16842754_23_index14 = 14;
  public static final int styleable_16842754_23_index15 = 15;
  public static final int styleable_16842754_23_index16 = 16;
  public static final int styleable_16842754_23_index17 = 17;
  public static final int styleable_16842754_23_index18 = 18;
  public static final int styleable_16842754_23_index19 = 19;
  public static final int styleable_16842754_23_index20 = 20;
  public static final int styleable_16842754_23_index21 = 21;
  public static final int styleable_16842754_23_index22 = 22;

  /**
   * Only four positions are named; index7 and index8 select the last two ids, 2130969165 and
   * 2130969317.
   */
  public static final int styleable_16842926_9_index1 = 1;
  public static final int styleable_16842926_9_index5 = 5;
  public static final int styleable_16842926_9_index7 = 7;
  public static final int styleable_16842926_9_index8 = 8;

  /**
   * Index 1 has no constant; index2 selects the last id, 2130969133.
   */
  public static final int styleable_16843126_3_index0 = 0;
  public static final int styleable_16843126_3_index2 = 2;

  /**
   * Covers both positions.
   */
  public static final int styleable_2130969135_2_index0 = 0;
  public static final int styleable_2130969135_2_index1 = 1;

  /**
   * Covers all 17 positions.
   */
  public static final int styleable_16842970_17_index0 = 0;
  public static final int styleable_16842970_17_index1 = 1;
  public static final int styleable_16842970_17_index2 = 2;
  public static final int styleable_16842970_17_index3 = 3;
  public static final int styleable_16842970_17_index4 = 4;
  public static final int styleable_16842970_17_index5 = 5;
  public static final int styleable_16842970_17_index6 = 6;
  public static final int styleable_16842970_17_index7 = 7;
  public static final int styleable_16842970_17_index8 = 8;
  public static final int styleable_16842970_17_index9 = 9;
  public static final int styleable_16842970_17_index10 = 10;
  public static final int styleable_16842970_17_index11 = 11;
  public static final int styleable_16842970_17_index12 = 12;
  public static final int styleable_16842970_17_index13 = 13;
  public static final int styleable_16842970_17_index14 = 14;
  public static final int styleable_16842970_17_index15 = 15;
  public static final int styleable_16842970_17_index16 = 16;

  /**
   * Covers all five positions.
   */
  public static final int styleable_16842930_5_index0 = 0;
  public static final int styleable_16842930_5_index1 = 1;
  public static final int styleable_16842930_5_index2 = 2;
  public static final int styleable_16842930_5_index3 = 3;
  public static final int styleable_16842930_5_index4 = 4;

  /**
   * Positions 6–9 are skipped; index10 selects 16843692 and index12 selects 2130968903.
   */
  public static final int styleable_16842901_16_index0 = 0;
  public static final int styleable_16842901_16_index1 = 1;
  public static final int styleable_16842901_16_index2 = 2;
  public static final int styleable_16842901_16_index3 = 3;
  public static final int styleable_16842901_16_index4 = 4;
  public static final int styleable_16842901_16_index5 = 5;
  public static final int styleable_16842901_16_index10 = 10;
  public static final int styleable_16842901_16_index11 = 11;
  public static final int styleable_16842901_16_index12 = 12;
  public static final int styleable_16842901_16_index13 = 13;
  public static final int styleable_16842901_16_index14 = 14;
  public static final int styleable_16842901_16_index15 = 15;

  /**
   * Index 1 has no constant, so the id 16843072 at that position is never named.
   */
  public static final int styleable_16842927_30_index0 = 0;
  public static final int styleable_16842927_30_index2 = 2;
  public static final int styleable_16842927_30_index3 = 3;
  public static final int styleable_16842927_30_index4 = 4;
  public static final int styleable_16842927_30_index5 = 5;
  public static final int styleable_16842927_30_index6 = 6;
  public static final int styleable_16842927_30_index7 = 7;
  public static final int styleable_16842927_30_index8 = 8;
  public static final int styleable_16842927_30_index9 = 9;
  public static final int styleable_16842927_30_index10 = 10;
  public static final int styleable_16842927_30_index11 = 11;
  public static final int styleable_16842927_30_index12 = 12;
  public static final int styleable_16842927_30_index13 = 13;
  public static final int styleable_16842927_30_index14 = 14;
  public static final int styleable_16842927_30_index15 = 15;
  public static final int styleable_16842927_30_index16 = 16;
  public static final int styleable_16842927_30_index17 = 17;
  public static final int styleable_16842927_30_index18 = 18;
  public static final int styleable_16842927_30_index19 = 19;
  public static final int styleable_16842927_30_index20 = 20;
  public static final int styleable_16842927_30_index21 = 21;
  public static final int styleable_16842927_30_index22 = 22;
  public static final int styleable_16842927_30_index23 = 23;
  public static final int styleable_16842927_30_index24 = 24;
  public static final int styleable_16842927_30_index25 = 25;
  public static final int styleable_16842927_30_index26 = 26;
  public static final int styleable_16842927_30_index27 = 27;
  public static final int styleable_16842927_30_index28 = 28;
  public static final int styleable_16842927_30_index29 = 29;

  /**
   * Only the first and last positions; index4 selects 2130969400.
   */
  public static final int styleable_16842752_5_index0 = 0;
  public static final int styleable_16842752_5_index4 = 4;

  /**
   * Covers all three positions.
   */
  public static final int styleable_16842964_3_index0 = 0;
  public static final int styleable_16842964_3_index1 = 1;
  public static final int styleable_16842964_3_index2 = 2;

  /**
   * Covers all three positions of the three-entry array, not the two-entry array with the same
   * first id.
   */
  public static final int styleable_16842960_3_index0 = 0;
  public static final int styleable_16842960_3_index1 = 1;
  public static final int styleable_16842960_3_index2 = 2;
}
