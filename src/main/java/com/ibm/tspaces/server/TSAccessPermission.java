package com.ibm.tspaces.server;

import java.io.Serializable;
import java.security.BasicPermission;

/**
 * Named permission for TSpaces access: get, set or invoke.
 */
public class TSAccessPermission extends BasicPermission implements
        Serializable {
    static final long serialVersionUID = -6820254394819214155L;

    /**
     * Shared instances for the three access names. BasicPermission matches by name only.
     */
    public static final TSAccessPermission _pGet = new TSAccessPermission("get");

    public static final TSAccessPermission _pSet = new TSAccessPermission("set");

    public static final TSAccessPermission _pInvoke = new TSAccessPermission(
            "invoke");

    public TSAccessPermission(String name) {
        super(name);
    }

    /**
     * BasicPermission ignores the action string.
     */
    public TSAccessPermission(String name, String action) {
        super(name, action);
    }

    /**
     * Only the name is shown, since actions carry no meaning here.
     */
    public String toString() {
        return "TSAccessPermission: " + getName();
    }
}
// end public class TSAccessPermission extends BasicPermission implements Serializable
