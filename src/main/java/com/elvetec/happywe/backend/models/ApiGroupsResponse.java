/*
 * Response shape that wraps only an array of group records.
 */
package com.elvetec.happywe.backend.models;

public class ApiGroupsResponse {
    public ApiGroup[] groups;
}
