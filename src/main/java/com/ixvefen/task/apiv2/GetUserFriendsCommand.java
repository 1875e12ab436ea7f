/*
 * Loads one page of a user's friend data and fills each entry with full user details. The server
 * response gives IDs for friends and requests. Those IDs are fetched in one batch through
 * GetAllUsersCommand and sorted into friends, external stream friends, and requests. Invites are
 * resolved one by one through GetUserCommand, which reads the local cache first. When the standard
 * parser was used, the filled lists are then stored in the local database.
 */
package com.ixvefen.task.apiv2;

import android.content.Context;
import android.os.ResultReceiver;

import com.ixvefen.App;
import com.ixvefen.data.CannonballUserData;
import com.ixvefen.data.FriendUserData;
import com.ixvefen.data.FriendsData;
import com.ixvefen.db.DatabaseHelper;
import com.ixvefen.parser.apiv2.GetFriendsOfFriendParser;
import com.ixvefen.parser.apiv2.GetUserFriendsParser;
import com.ixvefen.util.DateUtil;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class GetUserFriendsCommand extends GetCannonballRestCommand<FriendsData> {

    public static final int NUMBER_OF_FRIENDS_FOR_REQUEST = 200;

    /**
     * Chooses the parser in the constructor and later decides whether the results are persisted.
     */
    private boolean isFriend;

    public GetUserFriendsCommand(Context context, String uuid, int friendsFromOffsetNum, int friendsNumber, boolean isFriend) {
        // The path is built by string concatenation. For example, uuid "u1", offset 0 and length
        // 200 give "friends/index/id/u1/offset/0/length/200".
        super("friends/index/id/" + uuid + "/offset/" + friendsFromOffsetNum + "/length/" + friendsNumber, context);

        this.isFriend = isFriend;

        if (isFriend){
            parser = new GetFriendsOfFriendParser();
        } else {
            parser = new GetUserFriendsParser();
        }
    }

    @Override
    public FriendsData execute(ResultReceiver resultReceiver) {
        DatabaseHelper dbHelper = OpenHelperManager.getHelper(App.getContext(), DatabaseHelper.class);

        FriendsData result;

        try {
            new FriendsData();
            // The parsed result is expected to hold non-null friend, request, streams and invite
            // lists, which are all read and rewritten below.
            result = super.execute(resultReceiver);

            ArrayList<String> cannonballIDs = new ArrayList<>();

            List<FriendUserData> tempList = new ArrayList<>();

            // Friends and requests are merged so that one batch call fetches full records for
            // both.
            tempList.addAll(result.cannonballFriendList);
            tempList.addAll(result.requestsList);

            for (FriendUserData friend : tempList) {
                cannonballIDs.add(friend.getUuid());
            }

            GetAllUsersCommand getAllUsersCommand = new GetAllUsersCommand(context, cannonballIDs);

            ArrayList<CannonballUserData> cannonballUsers = getAllUsersCommand.execute(resultReceiver);

            ArrayList<FriendUserData> cannonballFilledIDs = new ArrayList<>(), streamFriends = new ArrayList<>(), cannonballFilledRequests = new ArrayList<>();

            // Each fetched user is matched by uuid against the friend list. A match counts as a
            // friend, and anyone else in the batch is treated as a request.
            for (CannonballUserData user : cannonballUsers) {

                boolean isFriend = false;

                for (FriendUserData friend : result.cannonballFriendList) {

                    if (user.getUuid().equals(friend.getUuid())) {
                        // A default avatar of 0 means none is assigned yet. A random avatar is
                        // picked and written back, so the user keeps the same avatar on later
                        // loads.
                        if (user.getDefaultAvatar() == 0){
                            user.setDefaultAvatar(DateUtil.getRandomAvatar());
                            dbHelper.getUserDao().update(user);
                        }
                        // External users are moved into the streams list, not the friend list.
                        if (user.getIsExternal()) {
                            streamFriends.add(adapter(user));
                        } else {
                            cannonballFilledIDs.add(adapter(user));
                        }
                        isFriend = true;
                        break;
                    }
                }

                if (!isFriend) {
                    FriendUserData cannonballUserObj = adapter(user);
                    cannonballFilledRequests.add(cannonballUserObj);

                }
            }
            // The lists are cleared and refilled in place, so the returned object holds only the
            // adapted records. Anything the server put in streamsList is replaced by the external
            // friends found above.
            result.requestsList.clear();
            result.cannonballFriendList.clear();
            result.streamsList.clear();

            result.requestsList.addAll(cannonballFilledRequests);
            result.cannonballFriendList.addAll(cannonballFilledIDs);
            result.streamsList.addAll(streamFriends);

            ArrayList<FriendUserData> invitesFilledList = new ArrayList<>();
            // Each invite costs its own GetUserCommand call, which uses the cache when it can.
            for (FriendUserData user : result.invitesList) {
                String uuid = user.getUuid();

                GetUserCommand getUserCommand = new GetUserCommand(context, uuid);

                CannonballUserData cUser = getUserCommand.execute(resultReceiver);

                if (cUser.getDefaultAvatar() == 0) {
                    cUser.setDefaultAvatar(DateUtil.getRandomAvatar());
                    dbHelper.getUserDao().update(cUser);
                }

                FriendUserData inviteAdaptedUser = adapter(cUser);
                invitesFilledList.add(inviteAdaptedUser);
            }

            result.invitesList.clear();
            result.invitesList.addAll(invitesFilledList);

            // This reads the field isFriend, because the loop's local variable of the same name is
            // out of scope here. The lists are therefore stored only when GetUserFriendsParser was
            // used.
            if (!isFriend) {
                dbHelper.getFriendsUserDao().insertUsers(result.cannonballFriendList);
                dbHelper.getFriendsUserDao().insertUsers(result.facebookFriendList);
                dbHelper.getFriendsUserDao().insertUsers(result.twitterFriendList);
                dbHelper.getFriendsUserDao().insertUsers(result.streamsList);
            }

        } catch (SQLException e) {
            e.printStackTrace();
            // On a database error the whole request is repeated, and the raw parsed result is
            // returned without any enrichment.
            result = super.execute(resultReceiver);
        } finally {
            OpenHelperManager.releaseHelper();
        }

        return result;
    }

    /**
     * Copies the display fields of a full user into a friend-user record, and always tags it with
     * the cb medium type.
     */
    private FriendUserData adapter(CannonballUserData user) {
        FriendUserData stream = new FriendUserData();
        stream.setUuid(user.getUuid());
        stream.setName(user.getFullName());
        stream.setPhoto(user.getPhoto());
        stream.setDefaultAvatar(user.getDefaultAvatar());
        stream.setMediumType(FriendUserData.MediumType.cb);
        stream.setIsExternal(user.getIsExternal());
        return stream;
    }
}
