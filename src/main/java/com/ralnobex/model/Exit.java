/*
 * Empty model class with no fields or behavior.
 */
package com.ralnobex.model;

public class Exit {
}
