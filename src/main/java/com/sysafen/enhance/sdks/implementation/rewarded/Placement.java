package com.sysafen.enhance.sdks.implementation.rewarded;

/** Where in the game a rewarded ad is offered. */
public enum Placement {
	NEUTRAL,
	ANY
}
