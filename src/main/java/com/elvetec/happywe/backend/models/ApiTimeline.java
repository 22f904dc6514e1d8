/*
 * Response shape that wraps only an array of update records.
 */
package com.elvetec.happywe.backend.models;

public class ApiTimeline {
    public ApiUpdate[] updates;
}
