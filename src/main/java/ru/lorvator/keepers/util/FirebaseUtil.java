/*
 * Declares an empty utility class with no fields or methods.
 */
package ru.lorvator.keepers.util;

public class FirebaseUtil {
}
