/*
 * Declares SimHelpers, an empty abstract class with no members.
 */
package me.quavorix.voipmessages;

public abstract class SimHelpers {
}
