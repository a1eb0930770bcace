package com.mirinix.radar;

/**
 * Marker interface for Radar data.
 */
public interface RadarDataInterface {

}
