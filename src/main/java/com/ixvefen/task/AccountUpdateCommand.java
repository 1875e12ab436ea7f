/*
 * Sends a profile update to account/update/ with only the fields of the given user that are set.
 * Before posting, it marks in app settings that the friend list needs refreshing when a social
 * token is part of the update. The constructor fills params, and execute reads them back to decide
 * the flag before deferring to the base POST.
 */
package com.ixvefen.task;

import android.content.Context;
import android.os.ResultReceiver;

import com.ixvefen.App;
import com.ixvefen.data.CannonballUserData;
import com.ixvefen.parser.AccountUpdateParser;

/**
 * Covers {@code /Account/Update/ } command.
 *
 * Uses POST method.
 *
 */
public class AccountUpdateCommand extends CannonballRestCommand<CannonballUserData> {

    /**
     * These parameter names are kept as constants because execute checks for them after the
     * constructor has added them.
     */
    private static final String TW_KEY = "twkey";
    private static final String TW_TOKEN = "twtoken";
    private static final String FS_TOKEN = "fstoken";
    private static final String FB_TOKEN = "fbtoken";

    public AccountUpdateCommand(final Context context, final CannonballUserData user) {

        super("account/update/", context);

        this.parser = new AccountUpdateParser();

        // Profile text fields are sent only when non-null and non-empty, so a blank value is
        // simply not sent.
        if ( (user.getFirstName() != null) && (!user.getFirstName().equals("")) ) {
            this.params.add("firstname", user.getFirstName());
        }

        if ( (user.getLastName() != null) && (!user.getLastName().equals("")) ) {
            this.params.add("lastname", user.getLastName());
        }

        if ( (user.getEmail() != null) && (!user.getEmail().equals("")) ) {
            this.params.add("email", user.getEmail());
        }

        if ( (user.getNewPassword() != null) && (!user.getNewPassword().equals("")) ) {
            this.params.add("newpass", user.getNewPassword());
        }

        if ( (user.getOldPassword() != null) && (!user.getOldPassword().equals("")) ) {
            this.params.add("oldpass", user.getOldPassword());
        }

        if ( (user.getPhoto() != null) && (!user.getPhoto().equals("")) ) {
            this.params.add("photo", user.getPhoto());
        }

        if ( (user.getMobilenum() != null) && (!user.getMobilenum().equals("")) ) {
            this.params.add("mobilenum", user.getMobilenum());
        }

        // Social ids and tokens are only checked for null, so an empty string is still sent.
        if ( user.getFbid() != null ) {
            this.params.add("fbid", user.getFbid());
        }

        if ( user.getFbtoken() != null ) {
            this.params.add(FB_TOKEN, user.getFbtoken());
        }

        if ( user.getFsid() != null ) {
            this.params.add("fsid", user.getFsid());
        }

        if ( user.getFstoken() != null ) {
            this.params.add(FS_TOKEN, user.getFstoken());
        }

        if ( user.getTwid() != null ) {
            this.params.add("twid", user.getTwid());
        }

        if ( user.getTwkey() != null ) {
            this.params.add(TW_KEY, user.getTwkey());
        }

        if ( user.getTwtoken() != null ) {
            this.params.add(TW_TOKEN, user.getTwtoken());
        }
    }

    @Override
    public CannonballUserData execute(ResultReceiver receiver) {

        // The flag is set when fbtoken or fstoken is present, or when twkey and twtoken are both
        // present. It is written before the request runs, so it stays set even if the request then
        // fails.
        if ( params.containsKey(FB_TOKEN) || params.containsKey(FS_TOKEN)
                || (params.containsKey(TW_KEY) && params.containsKey(TW_TOKEN)) ) {
            App.getAppSettings().putBoolean("need_update_friends", true);
        }
        return super.execute(receiver);
    }
}
