package com.mirinix.radar;

import com.mirinix.radar.models.CimTileAdapter;

/**
 * RadarFragment passes the host's implementation into each adapter it creates.
 */
public interface RadarPresentationInterface {

    /* Theres a new tile to be presented in position index */
    void willPresentTileAtIndex(CimTileAdapter tile, int index);
}
