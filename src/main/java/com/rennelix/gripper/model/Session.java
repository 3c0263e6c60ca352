/*
 * Holds the five strings passed to its constructor and returns them through matching getters.
 * Nothing here checks or changes them after construction.
 */
package com.rennelix.gripper.model;

/**
 * The signed-in user's credentials and name, as stored by SessionHelper.
 */
public class Session {
    private String email;
    private String token;
    private String password;
    private String firstName;
    private String lastName;

    /**
     * The argument order is email, token, password, first name, last name. All five are Strings,
     * so swapping two of them still compiles.
     */
    public Session(String email, String token, String password, String firstName, String lastName) {
        this.email = email;
        this.token = token;
        this.password = password;
        this.firstName = firstName;
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public String getToken() {
        return token;
    }

    public String getPassword() {
        return password;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }
}
