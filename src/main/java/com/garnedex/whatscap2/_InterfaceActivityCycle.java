/*
 * _AbstractActivity answers it from a flag set in onStop and cleared in onStart.
 */
package com.garnedex.whatscap2;

/**
 * Lets fragments ask their activity whether it is stopped (between onStop and onStart).
 */
public interface _InterfaceActivityCycle {
	public boolean isStopped();
}
