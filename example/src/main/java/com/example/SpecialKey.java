/*
 * Empty subclass of BaseKey, used as map key and list element type.
 */
package com.example;

public class SpecialKey extends BaseKey {
}
