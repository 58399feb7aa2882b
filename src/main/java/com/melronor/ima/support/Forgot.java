/*
 * Keeps the username passed to its constructor in a private field.
 */
package com.melronor.ima.support;

public class Forgot {

    private String username;

    public Forgot(String username) {
        this.username = username;
    }
}
