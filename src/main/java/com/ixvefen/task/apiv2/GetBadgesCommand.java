/*
 * Requests the current user's badges from a fixed path with no placeholders and parses the reply
 * into a Badge list; execute adds nothing to the base request.
 */
package com.ixvefen.task.apiv2;

import android.content.Context;
import android.os.ResultReceiver;

import com.ixvefen.data.Badge;
import com.ixvefen.parser.apiv2.GetBadgesParser;

import java.util.ArrayList;

public class GetBadgesCommand extends GetCannonballRestCommand<ArrayList<Badge>> {

    public GetBadgesCommand(final Context context) {
        super("users/index/badges/me", context);
        parser = new GetBadgesParser();
    }
    
    @Override
    public ArrayList<Badge> execute(final ResultReceiver receiver) {
        return super.execute(receiver);
    }
}
