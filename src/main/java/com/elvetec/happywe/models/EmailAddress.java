package com.elvetec.happywe.models;

import android.content.Context;

import androidx.room.ColumnInfo;
import androidx.room.PrimaryKey;

import com.elvetec.happywe.backend.models.ApiEmailAddress;

import java.util.ArrayList;
import java.util.List;

/**
 * Row model for email addresses. id stays null until a value is assigned.
 */
public class EmailAddress {

    @PrimaryKey(autoGenerate = true)
    public Long id;
    @ColumnInfo(name = "email_address_id")
    public int emailAddressId;
    @ColumnInfo(name = "email")
    public String email;
    @ColumnInfo(name = "is_primary")
    public int isPrimary;

    public EmailAddress() {
    }

    public EmailAddress(ApiEmailAddress apiEmailAddress) {
        this.update(apiEmailAddress);
    }

    /**
     * Copies only the server id and the email. The local id and isPrimary are left unchanged.
     */
    public void update(ApiEmailAddress apiEmailAddress) {
        this.emailAddressId = apiEmailAddress.id;
        this.email = apiEmailAddress.email;
    }

    public static List<EmailAddress> getEmailAddresses() {
        List<EmailAddress> emailAddresses = new ArrayList<>();

        return emailAddresses;
    }

    public static boolean loadEmailAddressesFromServer(Context context) {
        return true;
    }
}
