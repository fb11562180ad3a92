/*
 * Has a single constant, so every screen plays the same way.
 */
package com.welvirex.lagurohani;

/**
 * How a screen plays its tracks, as read from the preferences. The PLAYER_TYPE extra sent to
 * AudioService is its ordinal (0, STREAM).
 */
public enum PlayerType {
	STREAM
}
