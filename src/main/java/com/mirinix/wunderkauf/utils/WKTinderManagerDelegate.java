/*
 * Callbacks reporting fetched cards, the end of cards, a skippable card and new miracle counts.
 */
package com.mirinix.wunderkauf.utils;

import com.mirinix.wunderkauf.TinderCard;

import java.util.List;

public interface WKTinderManagerDelegate {
    void didFetchNewCards(List<TinderCard> resultCards);

    void didReachEndOfCards();

    void didReachSkippableCard();

    void didReceiveNewMiracle(int numberOfNewMiracles);

}
