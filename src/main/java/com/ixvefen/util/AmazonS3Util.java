/*
 * Uploads a local file to an S3 bucket with the AWS SDK and returns its public address.
 * Credentials and bucket come from string resources, and an optional endpoint stored under the
 * "s3" shared preference overrides the client's default.
 */
package com.ixvefen.util;

import android.content.Context;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.ixvefen.ChangeServerAddress;
import com.ixvefen.R;

import java.io.File;
import java.util.UUID;

public class AmazonS3Util {
    private static final String AMAZON_S3_URL = "https://uploads.example/";
    private static final String TAG = "AmazonS3Util";

    /**
     * Uploads the file under a fresh random UUID key, makes it publicly readable, and returns
     * AMAZON_S3_URL (or the set endpoint's bucket address) followed by that key.
     */
    public static String putObject(Context context, File fileImage) {
        String key = UUID.randomUUID().toString();

        BasicAWSCredentials credentials = new BasicAWSCredentials(context.getString(R.string.s3_access_key),
                context.getString(R.string.s3_secret_key));

        AmazonS3 s3client = new AmazonS3Client(credentials);
        // A stored endpoint also switches the returned URL to the path style endpoint/bucket/key;
        // null keeps the fixed base address.
        String endpoint = context.getSharedPreferences(ChangeServerAddress.SERVER_PREFS, Context.MODE_PRIVATE).getString("s3", null);
        if (endpoint != null) s3client.setEndpoint(endpoint);

        s3client.putObject(context.getString(R.string.s3_bucket), key, fileImage);
        // The ACL can only be set after the put has created the object; both are blocking network
        // calls, and any SDK exception reaches the caller uncaught.
        s3client.setObjectAcl(context.getString(R.string.s3_bucket), key, CannedAccessControlList.PublicRead);

        LogUtil.log(context, TAG, "AmazonS3 KEY: " + key);
        return (endpoint != null ? endpoint + "/" + context.getString(R.string.s3_bucket) + "/" : AMAZON_S3_URL) + key;
    }

}
