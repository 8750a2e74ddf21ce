package com.stambia.md.custom;

/**
 * Stand-in for the designer's attribute reference resolver type.
 */
public interface AttributeRefResolver {
}
