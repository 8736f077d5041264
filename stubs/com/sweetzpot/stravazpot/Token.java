package com.sweetzpot.stravazpot;

/** An access token; its text form is the Authorization header value "Bearer …". */
public class Token {
    private final String value;

    public Token(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "Bearer " + value;
    }
}
