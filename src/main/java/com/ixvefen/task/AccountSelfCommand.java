/*
 * Requests the logged-in account's own profile by posting no parameters to account/self/ with the
 * default auth headers, and parses the reply into CannonballUserData.
 */
package com.ixvefen.task;

import android.content.Context;

import com.ixvefen.data.CannonballUserData;
import com.ixvefen.parser.AccountSelfParser;

/**
 * Covers {@code /Account/Self/ } command.
 */
public class AccountSelfCommand extends CannonballRestCommand<CannonballUserData> {
    public AccountSelfCommand(final Context context, final CannonballUserData userData) {

        super("account/self/", context);

        this.parser = new AccountSelfParser();
    }
}
