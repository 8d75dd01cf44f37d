/*
 * A friend's chat presence; ParseOnlinePresence maps every unrecognized value to Offline.
 */
package com.dravetor.facebook.friends;

public enum OnlinePresence { Active, Idle, Offline };
