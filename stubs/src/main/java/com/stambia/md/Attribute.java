package com.stambia.md;

/**
 * Stand-in for the designer's metadata attribute type.
 */
public interface Attribute {
}
