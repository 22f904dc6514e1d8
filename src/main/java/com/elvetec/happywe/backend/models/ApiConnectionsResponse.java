/*
 * Response shape that pairs one user record with an array of group records, all held in public
 * fields.
 */
package com.elvetec.happywe.backend.models;

public class ApiConnectionsResponse {
    public ApiUser user;
    public ApiGroup[] groups;
}
