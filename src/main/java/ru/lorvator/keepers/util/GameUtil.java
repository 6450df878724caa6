/*
 * Holds the game page address, which carries VERSION 3 as its v parameter, and the billing API
 * address.
 */
package ru.lorvator.keepers.util;

public class GameUtil {
    private static final int VERSION = 3;
    public static final String URL = "https://game-service.example?google=1&v="+VERSION;
    public static final String BILLING_API_URL = "https://game-service.example/google/api";
}
