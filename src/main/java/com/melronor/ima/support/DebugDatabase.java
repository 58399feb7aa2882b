/*
 * Exposes one static method, debug, which accepts an ImaDatabase.
 */
package com.melronor.ima.support;

import com.melronor.ima.db.ImaDatabase;

public class DebugDatabase {

    public static void debug(ImaDatabase imaDB) {
    }
}
