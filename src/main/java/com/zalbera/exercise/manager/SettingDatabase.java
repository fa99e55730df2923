/*
 * Declares an empty public class with no fields or methods.
 */
package com.zalbera.exercise.manager;

public class SettingDatabase {

}
