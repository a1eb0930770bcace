/*
 * Declares one callback that receives the index of a tile about to be presented.
 */
package com.mirinix.radar;

public interface ViewPagerPresentationInterface {
  abstract void willPresentTileAtIndex(int index);
}
