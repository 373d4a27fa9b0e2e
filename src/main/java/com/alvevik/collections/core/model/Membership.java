/*
 * Holds one user's role in a collection. The constructor chosen decides isInvitee: the one taking
 * a user name makes a member, and the other makes an invitee whose userName stays empty.
 */
package com.alvevik.collections.core.model;

/**
 * Entry for collection roles and invitees
 */

public class Membership {
    private String uid;
    private String userName = "";
    private Role role;
    private boolean isOwner;
    private boolean isInvitee;

    public Membership(String uid, String userName, Role role, boolean isOwner) {
        this.uid = uid;
        this.userName = userName;
        this.role = role;
        this.isOwner = isOwner;
        this.isInvitee = false;
    }

    public Membership(String uid, Role role, boolean isOwner) {
        this.uid = uid;
        this.role = role;
        this.isOwner = isOwner;
        this.isInvitee = true;
    }

    /**
     * An owner always reports ADMIN, so setRole on an owner changes nothing seen through this
     * getter.
     */
    public Role getRole() {
        return isOwner ? Role.ADMIN : role;
    }

    public String getUid() {
        return uid;
    }

    public String getUserName() {
        return userName;
    }

    public boolean isInvitee() { return isInvitee; }

    public boolean isOwner() {
        return isOwner;
    }

    public void setRole(Role role) {
        this.role = role;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

}
