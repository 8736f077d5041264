package com.sweetzpot.stravazpot;

/** The logged-in athlete. */
public class Athlete {
    long id;
    String firstname;
    String lastname;
    String email;
    String profile;

    public long getId() {
        return id;
    }

    public String getFirstName() {
        return firstname;
    }

    public String getLastName() {
        return lastname;
    }

    public String getEmail() {
        return email;
    }

    /** The URL of the athlete's picture. */
    public String getProfile() {
        return profile;
    }
}
