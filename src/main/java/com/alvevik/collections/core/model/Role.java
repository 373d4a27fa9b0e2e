package com.alvevik.collections.core.model;

/**
 * READ, WRITE and ADMIN each grant more than the one before. REMOVE only marks an intent to
 * revoke.
 */
public enum Role {
    /** Read only */         READ("role_read"),
    /** Read / Write */      WRITE("role_write"),
    /** Read / Write / Admin */ADMIN("role_admin"),
    /** Intent to revoke */   REMOVE("");

    private String roleName;
    Role(String roleName) {
        this.roleName = roleName;
    }
    public String getRoleName() { return roleName; }
}
