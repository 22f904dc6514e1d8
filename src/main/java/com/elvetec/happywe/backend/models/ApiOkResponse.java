/*
 * Response carrying an ok code and an integer streak count.
 */
package com.elvetec.happywe.backend.models;

public class ApiOkResponse {
    public int ok;
    public int oneGoodThingStreak;
}
