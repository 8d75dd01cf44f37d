/*
 * Callback receiving per-user status tables, keyed by string, for UI updates.
 */
package com.dravetor.imonline;

import java.util.Hashtable;

public interface ServiceUpdateUIListener {
    
    public void updateUI(Hashtable<String, Hashtable<String, String>> usersStatuses);
}
