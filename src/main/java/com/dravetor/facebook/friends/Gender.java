/*
 * The gender values available to the friends package: male or female.
 */
package com.dravetor.facebook.friends;

public enum Gender { Male, Female };
