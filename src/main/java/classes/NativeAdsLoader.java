/*
 * Declares an empty class with no fields or methods.
 */
package classes;

public class NativeAdsLoader {}
