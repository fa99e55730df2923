/*
 * Holds two public string constants, each set to its own name.
 */
package com.zalbera.exercise.manager;

public class UserDatabase {

    public static final String history = "history";
    public static final String xxxxxxx = "xxxxxxx";

}
