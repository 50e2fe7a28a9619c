/*
 * Groups integer constants as interface fields; each scalar comes from a static method returning a
 * literal, and Java sets them in declaration order when Palette is first initialized. The FIRST
 * and SECOND values match pair by pair, and FIRST_Z, SECOND_Z and BASE_Z all equal -6553600, which
 * is -100 × 65536.
 */
package com.solsatra.android.GAND.GloftMPL3.S400x240;

interface Palette {
   int FIRST_START = initFirstStart();

   static int initFirstStart() {
      return 2;
   }

   int FIRST_END = initFirstEnd();

   static int initFirstEnd() {
      return 14;
   }

   int SECOND_START = initSecondStart();

   static int initSecondStart() {
      return 2;
   }

   int SECOND_END = initSecondEnd();

   static int initSecondEnd() {
      return 14;
   }

   int FIRST_X = initFirstX();

   static int initFirstX() {
      return 4358144;
   }

   int FIRST_Z = initFirstZ();

   static int initFirstZ() {
      return -6553600;
   }

   int SECOND_X = initSecondX();

   static int initSecondX() {
      return 4358144;
   }

   int SECOND_Z = initSecondZ();

   static int initSecondZ() {
      return -6553600;
   }

   int BASE_Z = initBaseZ();

   static int initBaseZ() {
      return -6553600;
   }

   /**
    * Both tables hold six rows of three values; every POSITIONS row ends in -1754626, and every
    * ROTATIONS row starts with -6437 and has 0 in the middle.
    */
   int[][] POSITIONS = new int[][]{{1451069, -1353051, -1754626}, {7173632, -1292635, -1754626}, {1206333, -6621614, -1754626}, {7590912, -6646701, -1754626}, {1541181, -11834880, -1754626}, {7256576, -11769344, -1754626}};
   int[][] ROTATIONS = new int[][]{{-6437, 0, 6358}, {-6437, 0, -6679}, {-6437, 0, 3763}, {-6437, 0, -3860}, {-6437, 0, 1502}, {-6437, 0, -1834}};
   int DISTANCE = initDistance();

   static int initDistance() {
      return 2457600;
   }

   int MAX_DISTANCE = initMaxDistance();

   static int initMaxDistance() {
      return 2621440;
   }

   /**
    * 16384 is one quarter of 65536.
    */
   int SCALE = initScale();

   static int initScale() {
      return 16384;
   }

   int HEIGHT = initHeight();

   static int initHeight() {
      return 393216;
   }
}
