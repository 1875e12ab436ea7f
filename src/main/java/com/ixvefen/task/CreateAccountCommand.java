/*
 * Registers a new account at login/monster/ from a CreateAccountCommandData. It posts without the
 * uuid and token headers (needHeaders false) and parses the reply into CannonballUserData.
 */
package com.ixvefen.task;

import android.content.Context;

import com.ixvefen.data.CannonballUserData;
import com.ixvefen.data.SocialNetworkData;
import com.ixvefen.parser.CannonballUserDataParser;

/**
 * Covers {@code Login/Monster/ } command.
 */
public class CreateAccountCommand extends CannonballRestCommand<CannonballUserData> {

    public CreateAccountCommand(final CreateAccountCommandData data, final Context context) {

        super("login/monster/", context, false);

        this.parser = new CannonballUserDataParser();

        // firstName, lastName and emailAddress must be non-null because they are trimmed; the
        // password is sent as entered.
        this.params.add("firstName", data.firstName.trim());
        this.params.add("lastName", data.lastName.trim());
        this.params.add("email", data.emailAddress.trim());
        this.params.add("pass", data.password);
        // mobile is always sent, as an empty string when no phone number was given.
        if (data.phoneNumber != null) {
            this.params.add("mobile", data.phoneNumber.trim());
        } else {
            this.params.add("mobile", "");
        }
        // The device fields go out as a pair, and only when deviceId is non-empty; deviceType then
        // carries its default "android".
        if ((data.deviceId != null) && !data.deviceId.equals("")) {
            this.params.add("deviceType", data.deviceType);
            this.params.add("deviceId", data.deviceId);
        }

        // socialNetworkData must be non-null. Only the FACEBOOK registration type adds fbid and
        // fbtoken.
        if (data.socialNetworkData.getRegistrationType().equals(SocialNetworkData.RegistrationType.FACEBOOK)) {
            this.params.add("fbid", data.socialNetworkData.getSocialId());
            this.params.add("fbtoken", data.socialNetworkData.getSocialOAuthToken());
        }
    }


    /**
     * Plain holder for sign-up input. deviceType is not a constructor argument and keeps its
     * default unless changed through the public field.
     */
    public static class CreateAccountCommandData {
        public String deviceType = "android";

        public String deviceId;
        public String firstName;
        public String lastName;
        public String emailAddress;
        public String password;
        public String phoneNumber;
        public SocialNetworkData socialNetworkData;

        public CreateAccountCommandData(final String firstName, final String lastName, final String emailAddress, final String password, final String phoneNumber, final SocialNetworkData socialNetworkData, String deviceId) {
            this.deviceId = deviceId;
            this.firstName = firstName;
            this.lastName = lastName;
            this.emailAddress = emailAddress;
            this.password = password;
            this.phoneNumber = phoneNumber;
            this.socialNetworkData = socialNetworkData;
        }

    }
}
