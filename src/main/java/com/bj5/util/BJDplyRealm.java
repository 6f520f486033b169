/*
 * Plain bean for one realm: an int id, a name, a flag and a hint string, each read and written
 * through its own getter and setter with no checks, so nulls and any int are stored as given.
 */
package com.bj5.util;

public class BJDplyRealm {
    private int     uniqueId;
    private String  realmName;
    private boolean encyrptionIsSet;
    private String  encryptHint;

    public String getEncryptHint() {
        return encryptHint;
    }

    public void setEncryptHint(String encryptHint) {
        this.encryptHint = encryptHint;
    }

    public boolean isEncyrptionIsSet() {
        return encyrptionIsSet;
    }

    public void setEncyrptionIsSet(boolean encyrptionIsSet) {
        this.encyrptionIsSet = encyrptionIsSet;
    }

    public String getRealmName() {
        return realmName;
    }

    public void setRealmName(String realmName) {
        this.realmName = realmName;
    }

    public int getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(int uniqueId) {
        this.uniqueId = uniqueId;
    }
}
