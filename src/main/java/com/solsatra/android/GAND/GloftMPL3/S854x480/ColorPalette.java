/*
 * Holds colour values, two six-row tables and panel size values as interface constants. Each
 * scalar comes from a static helper that returns a fixed literal, run once when the interface is
 * initialised. Several helpers return the same literal, so highlightColor equals borderColor and
 * shadowColor, dimColor and hoverColor are equal.
 */
package com.solsatra.android.GAND.GloftMPL3.S854x480;

interface ColorPalette {
   int highlightColor = initHighlightColor();
   int shadowColor = initShadowColor();
   int borderColor = initBorderColor();
   int dimColor = initDimColor();
   int hoverColor = initHoverColor();
   /**
    * Six rows of three ints; every row ends with -1754626.
    */
   int[][] cardColors = new int[][]{
      {1451069, -1353051, -1754626}, {7173632, -1292635, -1754626}, {1206333, -6621614, -1754626}, {7590912, -6646701, -1754626}, {1541181, -11834880, -1754626}, {7256576, -11769344, -1754626}
   };
   /**
    * Every row starts with -6437 and 0; only the third entry differs.
    */
   int[][] cardBounds = new int[][]{
      {-6437, 0, 6358}, {-6437, 0, -6679}, {-6437, 0, 3763}, {-6437, 0, -3860}, {-6437, 0, 1502}, {-6437, 0, -1834}
   };
   int panelWidth = initPanelWidth();
   int panelHeight = initPanelHeight();
   int margin = initMargin();
   int gapSize = initGapSize();

   static int initHighlightColor() {
      return 4358144;
   }

   static int initShadowColor() {
      return -6553600;
   }

   static int initBorderColor() {
      return 4358144;
   }

   static int initDimColor() {
      return -6553600;
   }

   static int initHoverColor() {
      return -6553600;
   }

   static int initPanelWidth() {
      return 2457600;
   }

   static int initPanelHeight() {
      return 2621440;
   }

   static int initGapSize() {
      return 16384;
   }

   static int initMargin() {
      return 393216;
   }
}
