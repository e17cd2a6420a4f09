package com.garnedex.whatscap2.taker;

/**
 * Marks the takers that return photo lists.
 */
public interface _InterfacePhotoTaker {
}
