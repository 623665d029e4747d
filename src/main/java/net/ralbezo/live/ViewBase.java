/*
 * Declares an empty abstract class with no fields or methods.
 */
package net.ralbezo.live;

public abstract class ViewBase {}
