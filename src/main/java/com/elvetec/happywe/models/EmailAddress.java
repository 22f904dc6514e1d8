package com.elvetec.happywe.models;

import android.content.Context;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.elvetec.happywe.backend.CoroutineBackend;
import com.elvetec.happywe.backend.models.ApiEmailAddress;
import com.elvetec.happywe.backend.models.ApiUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

/**
 * Row model for email addresses. id stays null until a value is assigned.
 */
@Entity(tableName = "emailaddresses")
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

    /**
     * The stored addresses, the primary one first.
     */
    public static List<EmailAddress> getEmailAddresses() {
        List<EmailAddress> emailAddresses = new ArrayList<>();
        if (AppDatabase.getContext() == null) return emailAddresses;
        emailAddresses.addAll(AppDatabase.getInstance(AppDatabase.getContext()).emailAddressDao().getAll());
        // The sort is stable, so the other addresses keep their stored order.
        Collections.sort(emailAddresses, (a, b) -> Integer.compare(b.isPrimary, a.isPrimary));
        return emailAddresses;
    }

    /**
     * Fetches the user (GET /user) and makes the stored addresses equal the user's: addresses whose
     * email is gone are deleted, the others inserted or updated by server id, and the one equal to
     * the primary email is marked. Blocks, so it must run off the main thread; false when the call
     * fails, and the stored addresses are then left as they were.
     */
    public static boolean loadEmailAddressesFromServer(Context context) {
        ApiUser user;
        try {
            user = BuildersKt.<ApiUser>runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) ->
                    CoroutineBackend.INSTANCE.<ApiUser>execute(context,
                            userContinuation -> CoroutineBackend.INSTANCE.getInstance(context).user(userContinuation),
                            continuation));
        } catch (Exception e) {
            return false;
        }
        ApiEmailAddress[] remoteEmailAddresses = user.emailAddresses != null ? user.emailAddresses : new ApiEmailAddress[0];
        String primaryEmail = user.primaryEmailAddress != null ? user.primaryEmailAddress.email : null;
        AppDatabase db = AppDatabase.getInstance(context);
        db.runInTransaction(() -> {
            for (EmailAddress local : db.emailAddressDao().getAll()) {
                boolean remote = false;
                for (ApiEmailAddress apiEmailAddress : remoteEmailAddresses) {
                    remote |= apiEmailAddress.email != null && apiEmailAddress.email.equals(local.email);
                }
                if (!remote) {
                    db.emailAddressDao().delete(local);
                }
            }
            for (ApiEmailAddress apiEmailAddress : remoteEmailAddresses) {
                EmailAddress address = db.emailAddressDao().getEmailAddress(apiEmailAddress.id);
                if (address == null) {
                    address = new EmailAddress(apiEmailAddress);
                }
                address.update(apiEmailAddress);
                address.isPrimary = address.email != null && address.email.equals(primaryEmail) ? 1 : 0;
                if (address.id == null) {
                    db.emailAddressDao().insert(address);
                } else {
                    db.emailAddressDao().update(address);
                }
            }
        });
        return true;
    }
}
