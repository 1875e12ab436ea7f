/*
 * Holds two long timestamps, a dirty flag and a token and uid string behind plain getters and
 * setters, with no logic of its own; each value stays 0, false or null until a caller sets it.
 * CannonballUserData extends it, so every user object carries these fields too.
 */
package com.ixvefen.data;

public class CacheObject {

    private long createdAt;
    private long lastModifyAt;
    private boolean isDirty;
    private String loggedInToken;
    private String loggedInUid;

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public long getLastModifyAt() {
        return lastModifyAt;
    }

    public void setLastModifyAt(long lastModifyAt) {
        this.lastModifyAt = lastModifyAt;
    }

    public boolean isDirty() {
        return isDirty;
    }

    public void setDirty(boolean isDirty) {
        this.isDirty = isDirty;
    }

    public String getLoggedInToken() {
        return loggedInToken;
    }

    public void setLoggedInToken(String loggedInToken) {
        this.loggedInToken = loggedInToken;
    }

    public String getLoggedInUid() {
        return loggedInUid;
    }

    public void setLoggedInUid(String loggedInUid) {
        this.loggedInUid = loggedInUid;
    }
}
