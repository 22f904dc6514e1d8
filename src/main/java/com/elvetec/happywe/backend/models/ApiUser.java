/*
 * Serializable user profile with names, contact data, email addresses and an optional avatar. The
 * two feature switches arrive as ints, and their boolean methods treat only the value 1 as true,
 * so 0, 2 or -1 all read as false. The avatar is private and is reached through hasAvatar and
 * getAvatar.
 */
package com.elvetec.happywe.backend.models;

import java.io.Serializable;

public class ApiUser implements Serializable {
    public int id;
    public int isOneGoodThingCafeEnabled;
    public int isUnhappyAlertEnabled;
    public String firstName;
    public String lastName;
    public String zipcode;
    public String sex;
    public String birthdate;

    public String email;
    public ApiEmailAddress primaryEmailAddress;
    public ApiEmailAddress[] emailAddresses;
    private ApiAvatar avatar;
    public String phone;
    public String ogtLang;
    public String fullname() {
        // A null part prints as the text null; for example, firstName Sam with no lastName gives
        // "Sam null".
        return String.format("%s %s", firstName, lastName);
    }

    public boolean hasAvatar() { return avatar != null; }

    public ApiAvatar getAvatar() { return avatar; }

    public boolean isOGTCafeEnabled(){
        return (isOneGoodThingCafeEnabled == 1);
    }

    public boolean isUnhappyAlertEnabled(){
        return (isUnhappyAlertEnabled == 1);
    }
}
