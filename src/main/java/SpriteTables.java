/**
 * Sprite set ids, sorted ascending. drawWorld draws frontSets in a second pass, on top, and frees
 * the images of cachedSets that a frame did not draw.
 */
class SpriteTables
{
   static final int frontSets[] = {
      1, 2, 7, 9, 10, 11, 12, 13, 14};

   static final int cachedSets[] = {
      8, 9, 10, 11, 12, 13, 14, 23};

   static final int tileIds[] = {
      0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11,
      20, 21, 22, 23, 24, 25,
      46, 47, 48, 49, 60, 61, 64, 65, 66, 67,
      104, 105, 106, 107,
      115, 117};
}
