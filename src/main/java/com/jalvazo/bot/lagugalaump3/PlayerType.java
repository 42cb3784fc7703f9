package com.jalvazo.bot.lagugalaump3;

/**
 * How tracks are played.
 */
enum PlayerType {
	STREAM
}
