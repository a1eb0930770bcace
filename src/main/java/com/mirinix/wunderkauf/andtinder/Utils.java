/*
 * Returns |current − d| / d, where d is half minus start; for example, half 500 and start 100 give
 * d 400, so current 400 gives 0 and current 0 gives 1.
 */
package com.mirinix.wunderkauf.andtinder;

public class Utils {

    public static float functionNormalize(int halfOfTotalDistance, int startPosition, int currentPosition) {
        return Math.abs((float) (currentPosition - (halfOfTotalDistance - startPosition)) / (halfOfTotalDistance - startPosition));
    }

}
