/*
 * Team reference holding only a numeric id; ApiGroup nests it.
 */
package com.elvetec.happywe.backend.models;

public class ApiTeam {
    public int id;
}
