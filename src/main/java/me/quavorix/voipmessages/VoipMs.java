/* SKELETON: replaced by the voip.ms client (issue 6). */
package me.quavorix.voipmessages;

import java.util.ArrayList;

final class VoipMs {
    VoipMs(String user, String pass) { }

    static final class Failure extends Exception {
        final String status;
        Failure(String status) { super(status); this.status = status; }
    }

    long sendSms(String did, String dst, String body) throws java.io.IOException, Failure { throw new Failure("TODO"); }

    long sendMms(String did, String dst, String body, ArrayList<String> media) throws java.io.IOException, Failure { throw new Failure("TODO"); }
}
