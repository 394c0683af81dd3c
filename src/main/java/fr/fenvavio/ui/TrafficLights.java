package fr.fenvavio.ui;

/**
 * Traffic light states. NVS sends a state as its ordinal in the same STATE attribute as the
 * monitoring states, so the order follows them: 0 OK green, 1 warning orange, 2 critical red,
 * 3 unknown off, 4 acknowledged or in downtime blue.
 */
public class TrafficLights {

	public enum Mode {
		GREEN, ORANGE, RED, OFF, BLUE
	}
}
