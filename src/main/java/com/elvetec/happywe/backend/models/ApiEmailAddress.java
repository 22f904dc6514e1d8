/*
 * Serializable record of one email address and its numeric id, used both singly and in arrays by
 * ApiUser.
 */
package com.elvetec.happywe.backend.models;

import java.io.Serializable;

public class ApiEmailAddress implements Serializable {
    public int id;
    public String email;
}
