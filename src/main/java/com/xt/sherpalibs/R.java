package com.xt.sherpalibs;

public final class R {
    private R() {
    }
}
