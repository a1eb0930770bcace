package com.mirinix.radar;

import java.util.ArrayList;

public class CimTilesListInSlider extends CimTilesList {

    public CimTilesListInSlider(ArrayList adapters) {
        super(adapters);
    }

    @Override
    protected ArrayList sortAndReorderTiles(ArrayList adapters) {
        // Tiles in a slider keep their order.
        return adapters;
    }
}
