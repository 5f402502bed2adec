/*
 * Declares an empty class with no fields or methods.
 */
package com.drarivia.app.classes;

public class GlideConfiguration {
}
