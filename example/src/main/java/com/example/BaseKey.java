/*
 * Empty class serving as SpecialKey's superclass and as a map key type.
 */
package com.example;

public class BaseKey {
}
