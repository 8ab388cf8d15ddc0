/*
 * Turns an incoming "send to" intent into a conversation screen. contact() reduces the intent's
 * URI to a conversation key. onCreate then looks for shared text in the extras or the URI, saves
 * it as a draft under that key, and picks a DID before opening the chat. Without a recognizable
 * recipient it opens the new-chat screen instead, and it always finishes itself once the next
 * screen is started.
 */
package me.quavorix.voipmessages;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

// Opens VoipMessages when another app picks 'send to' on text.
public final class SendToActivity extends Activity {
    // The conversation key for the recipients a URI addresses.
    static String contact(Uri uri) {
        // For an address like smsto:5551234?body=hi, the scheme-specific part is 5551234?body=hi.
        // Everything from the first '?' on is cut, so only recipients remain.
        String part = uri.getSchemeSpecificPart();
        if (part == null) return "";
        int cut = part.indexOf('?');
        if (cut >= 0) {
            part = part.substring(0, cut);
        }
        java.util.ArrayList<String> people = new java.util.ArrayList<>();
        // Recipients may be separated by commas or semicolons. Any number that Sim.contactFor maps
        // to an empty string is dropped.
        for (String number : part.split("[,;]")) {
            String contact = Sim.contactFor(number);
            if (!contact.isEmpty()) {
                people.add(contact);
            }
        }
        if (people.isEmpty()) return "";
        // A single recipient is its own key and several are combined by Ui.groupKey. An empty
        // result means no usable recipient, which onCreate sends to the new-chat screen.
        return people.size() == 1 ? people.get(0) : Ui.groupKey(people);
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        Intent heard = getIntent();
        Uri target = heard.getData();
        String contact = target == null ? "" : contact(target);
        // Some senders carry the text as an extra rather than the address.
        String shared = heard.getStringExtra("sms_body");
        // The first non-null source wins, checked in this order: sms_body, EXTRA_TEXT, a body
        // query parameter, then a plain text search.
        if (shared == null) {
            shared = heard.getStringExtra(Intent.EXTRA_TEXT);
        }
        if (shared == null && target != null && target.isHierarchical()) {
            shared = target.getQueryParameter("body");
        }
        if (shared == null && target != null) {
            String raw = target.getSchemeSpecificPart();
            // Opaque URIs such as sms:123?body=x have no parsable query. So the text after the
            // five characters of body= is URL-decoded, including any parameters that follow it.
            int at = raw == null ? -1 : raw.indexOf("body=");
            if (at >= 0) {
                shared = Uri.decode(raw.substring(at + 5));
            }
        }
        Intent land;
        if (contact.isEmpty()) {
            land = new Intent(this, NewChatActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            // Blank or missing text saves nothing, so an existing draft for this key is kept.
            if (shared != null && !shared.trim().isEmpty()) {
                // Save the text as a draft for this conversation.
                getSharedPreferences("drafts", MODE_PRIVATE)
                    .edit().putString(contact, shared).apply();
            }
            String did = null;
            // The DID of the first stored conversation whose contact equals the key exactly is
            // reused.
            for (Store.Conv c : Store.get(this).conversations(null)) {
                if (c.contact.equals(contact)) {
                    did = c.did; break;
                }
            }
            if (did == null) {
                // No conversation yet: prefer a SIM DID, then the default one.
                Config cfg = Config.get(this);
                for (Config.Did d : cfg.dids) {
                    if (d.sim) { did = d.did; break; }
                }
                if (did == null) did = cfg.defaultDid;
                if (did == null) did = "sim";
            }
            land = ChatActivity.intent(this, did, contact);
        }
        startActivity(land);
        finish();
    }
}
