/* SKELETON: replaced by the Google Voice client (issue 7). */
package me.quavorix.voipmessages;

import java.util.ArrayList;

final class GVoice {
    GVoice(Config cfg) { }

    static final class Failure extends Exception {
        final int status;
        Failure(int status, String message) { super(message); this.status = status; }
    }

    static final class Thread {
        String id;
        final ArrayList<Pb> messages = new ArrayList<>();
    }

    Thread getThread(int count, String id) throws Failure { throw new Failure(0, "TODO"); }

    String[] sendSms(String thread, ArrayList<String> roster, String body, String mime, byte[] media, long stamp, String jwt) throws Failure { throw new Failure(0, "TODO"); }

    static long messageId(String id) { return 0; }

    void markRead(String thread) throws Failure { }

    Object[] download(String ref) throws Failure { throw new Failure(0, "TODO"); }
}
